package com.galtero.downloader;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import com.GalneRen.GalneRen.R;
import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.db.DBOpenHelper;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.SAXParserFactory;

/**
 * Loads the help images (portrait and landscape) of an issue and decodes the one for the
 * current orientation. Listeners are called on the loader's thread.
 * <p>
 * Request: PUBLICATION_URL + HELP_URL + "?id_issue=-" + issueId. Answer (attribute names follow the
 * columns of table help; an image is landscape when its width is larger than its height, otherwise
 * portrait; without sizes the first image is the portrait one, the second the landscape one):
 * <pre>
 * &lt;help&gt;
 *   &lt;helpimage helpimageurl="http://localhost:8089/pub/help/portrait.jpg" helpimage_width="600" helpimage_height="800"/&gt;
 *   &lt;helpimage helpimageurl="http://localhost:8089/pub/help/landscape.jpg" helpimage_width="800" helpimage_height="600"/&gt;
 * &lt;/help&gt;
 * </pre>
 * A relative helpimageurl is resolved like other server data ({@link Config#formAbsoluteUrl}). The
 * answer is stored in table help; when the server cannot be reached the stored one is used. The
 * images are then downloaded (cached) with ParallelDownloader.
 */
public class HelpDownloader extends Thread {
	private static final String LOG_TAG = "HelpDownloader";

	public interface IOnHelpDownloadCompleteListener {
		void onHelpDownloadComplete(String portraitFN, String lanscapeFN, Bitmap currentModeHelpBitmap);

		void onHelpDownloadFail();
	}

	/** One help image as the server (or table help) describes it. */
	private static class HelpImage {
		final String mUrl;
		final int mWidth;
		final int mHeight;

		HelpImage(String url, int width, int height) {
			mUrl = url;
			mWidth = width;
			mHeight = height;
		}

		/**
		 * Equal sizes, including 0x0 when no sizes were sent, are neither landscape nor portrait.
		 * Such images are handled as unsized.
		 */
		boolean isLandscape() {
			return mWidth > mHeight;
		}

		boolean isPortrait() {
			return mHeight > mWidth;
		}
	}

	private final CopyOnWriteArrayList<IOnHelpDownloadCompleteListener> mListeners = new CopyOnWriteArrayList<IOnHelpDownloadCompleteListener>();
	private final ParallelDownloader mLD;
	private volatile int mIssueId;
	private volatile boolean mIsShutdown = false;

	// description download
	private volatile int mXmlGroup = -1;
	private volatile byte[] mXmlData;
	private CountDownLatch mXmlLatch;
	private XMLDownloadListener mXmlListener;

	// image downloads
	private final List<Integer> mImageGroups = new ArrayList<Integer>();
	private final List<String> mImageUrls = new ArrayList<String>();
	private final List<String> mImageFiles = new ArrayList<String>();
	private CountDownLatch mImageLatch;
	private ImageDownloadListener mImageListener;

	public HelpDownloader() {
		super("HelpDownloader");
		mLD = GalteRoApplication.getParallelDownloaderInstance();
	}

	public void setIssueId(int issueId) {
		mIssueId = issueId;
	}

	public void addListener(IOnHelpDownloadCompleteListener l) {
		if (l != null) {
			mListeners.addIfAbsent(l);
		}
	}

	public void removeListener(IOnHelpDownloadCompleteListener l) {
		mListeners.remove(l);
	}

	/** Stops the loader. */
	public void shutdown() {
		mIsShutdown = true;
		interrupt();
		releaseDownloads();
	}

	@Override
	public void run() {
		try {
			List<HelpImage> images = loadDescription();
			if (mIsShutdown) {
				return;
			}
			if (images == null || images.isEmpty()) {
				Log.w(LOG_TAG, "No help images for issue " + mIssueId);
				callFail();
				return;
			}

			// portrait and landscape image
			HelpImage portrait = null;
			HelpImage landscape = null;
			for (HelpImage hi : images) {
				// The first landscape and the first portrait image of the answer win.
				if (hi.isLandscape() && landscape == null) {
					landscape = hi;
				} else if (hi.isPortrait() && portrait == null) {
					portrait = hi;
				}
			}
			// Examples: A 0x0 and B 800x600 give landscape B, portrait A. A 0x0 and C 0x0 give
			// portrait A, landscape C.
			for (HelpImage hi : images) { // images without sizes keep the order of the answer
				if (hi != portrait && hi != landscape && !hi.isLandscape() && !hi.isPortrait()) {
					if (portrait == null) {
						portrait = hi;
					} else if (landscape == null) {
						landscape = hi;
					}
				}
			}
			// With one usable image, both orientations use it.
			if (portrait == null) {
				portrait = landscape;
			}
			if (landscape == null) {
				landscape = portrait;
			}

			// download them
			List<String> urls = new ArrayList<String>();
			urls.add(portrait.mUrl);
			// A shared URL is downloaded once. The latch count equals the number of distinct URLs,
			// and getImageFile finds the one entry for both orientations.
			if (!landscape.mUrl.equals(portrait.mUrl)) {
				urls.add(landscape.mUrl);
			}
			downloadImages(urls);
			if (mIsShutdown) {
				return;
			}
			String portraitFN = getImageFile(portrait.mUrl);
			String landscapeFN = getImageFile(landscape.mUrl);

			// decode the one of the current orientation
			DisplayMetrics dm = GalteRoApplication.getInstance().getResources().getDisplayMetrics();
			// A square screen counts as portrait.
			boolean isLandscapeMode = dm.widthPixels > dm.heightPixels;
			String currentFN = isLandscapeMode ? landscapeFN : portraitFN;
			// currentFN is null when its download failed. A null bitmap reports failure rather
			// than success.
			Bitmap bm = currentFN != null ? decode(currentFN, dm.widthPixels, dm.heightPixels) : null;
			if (mIsShutdown) {
				return;
			}
			if (bm == null) {
				Log.w(LOG_TAG, "Help image of issue " + mIssueId + " not available");
				callFail();
				return;
			}
			// CopyOnWriteArrayList lets a listener remove itself while this loop runs.
			for (IOnHelpDownloadCompleteListener l : mListeners) {
				l.onHelpDownloadComplete(portraitFN, landscapeFN, bm);
			}
		} catch (InterruptedException e) {
			// shut down
		} finally {
			// Listeners and pending groups are released on every exit, including interruption and
			// early returns.
			releaseDownloads();
		}
	}

	private void callFail() {
		for (IOnHelpDownloadCompleteListener l : mListeners) {
			l.onHelpDownloadFail();
		}
	}

	/** The help description from the server (then stored), or else the stored one; null when there is none. */
	private List<HelpImage> loadDescription() throws InterruptedException {
		String url = null;
		try {
			// The minus is part of the parameter: issue 12 gives "...?id_issue=-12".
			url = Config.generateAbsServerURL(R.string.HELP_URL) + "?id_issue=-" + mIssueId;
		} catch (Resources.NotFoundException e) {
			Log.e(LOG_TAG, "HELP_URL is not configured", e);
		}

		List<HelpImage> images = null;
		if (url != null) {
			mXmlLatch = new CountDownLatch(1);
			mXmlListener = new XMLDownloadListener();
			// Registered before the request starts, so a quick completion reaches the listener.
			mLD.addMemoryDownloadListener(mXmlListener);
			mXmlGroup = mLD.downloadToMemory(url, null);
			// Skips the wait after shutdown. shutdown also interrupts, so a wait already under way
			// ends with InterruptedException.
			if (mIsShutdown) {
				return null;
			}
			mXmlLatch.await();

			byte[] data = mXmlData;
			if (data != null && data.length > 0) {
				images = parse(data);
				// An unparsable answer keeps the stored rows. A help element without images is
				// stored as none and leads to failure, not to the stored copy.
				if (images != null) {
					storeDescription(images);
				}
			}
		}
		if (images == null) {
			images = loadStoredDescription();
		}
		return images;
	}

	/** Parses the help description; null when it is not one. */
	private List<HelpImage> parse(byte[] data) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			XMLReader xr = spf.newSAXParser().getXMLReader();
			HelpXMLHandler h = new HelpXMLHandler();
			xr.setContentHandler(h);
			xr.parse(new InputSource(new ByteArrayInputStream(data)));
			// null when the answer has no help element, so the stored description is used.
			return h.getImages();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Cannot parse the help of issue " + mIssueId, e);
			return null;
		}
	}

	/** Replaces the stored help images of the issue. */
	private void storeDescription(List<HelpImage> images) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		db.beginTransaction();
		try {
			// Delete and insert share one transaction. On an error it is rolled back and the old
			// rows stay.
			db.delete(DBOpenHelper.ISSUEHELP_TABLE, DBOpenHelper.ISSUEHELP_FIELD_ISSUEID + "=" + mIssueId, null);
			for (HelpImage hi : images) {
				ContentValues cv = new ContentValues();
				cv.put(DBOpenHelper.ISSUEHELP_FIELD_ISSUEID, mIssueId);
				cv.put(DBOpenHelper.ISSUEHELP_FIELD_HELPIMAGEURL, hi.mUrl);
				cv.put(DBOpenHelper.ISSUEHELP_FIELD_HELPIMAGEWIDTH, hi.mWidth);
				cv.put(DBOpenHelper.ISSUEHELP_FIELD_HELPIMAGEHEIGHT, hi.mHeight);
				db.replace(DBOpenHelper.ISSUEHELP_TABLE, null, cv);
			}
			db.setTransactionSuccessful();
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Cannot store the help of issue " + mIssueId, e);
		} finally {
			db.endTransaction();
		}
	}

	/** The stored help images of the issue, in the order of the answer; null when none are stored. */
	private List<HelpImage> loadStoredDescription() {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = null;
		List<HelpImage> ret = new ArrayList<HelpImage>();
		try {
			cr = db.query(DBOpenHelper.ISSUEHELP_TABLE, new String[] { DBOpenHelper.ISSUEHELP_FIELD_HELPIMAGEURL,
					DBOpenHelper.ISSUEHELP_FIELD_HELPIMAGEWIDTH, DBOpenHelper.ISSUEHELP_FIELD_HELPIMAGEHEIGHT },
					DBOpenHelper.ISSUEHELP_FIELD_ISSUEID + "=" + mIssueId, null, null, null, "rowid ASC");
			while (cr.moveToNext()) {
				ret.add(new HelpImage(cr.getString(0), cr.getInt(1), cr.getInt(2)));
			}
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Cannot read the help of issue " + mIssueId, e);
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		// An empty result becomes null, so callers treat it like a missing description.
		return ret.isEmpty() ? null : ret;
	}

	/** Downloads the images and waits until each one is loaded or failed. */
	private void downloadImages(List<String> urls) throws InterruptedException {
		// Group ids are added under the same lock the callbacks take. A callback for a group not
		// yet listed just returns without counting down.
		synchronized (mImageGroups) {
			mImageLatch = new CountDownLatch(urls.size());
			mImageListener = new ImageDownloadListener();
			mLD.addListener(mImageListener);
			for (String u : urls) {
				mImageUrls.add(u);
				mImageFiles.add(null);
				mImageGroups.add(mLD.download(u, true, -1));
			}
		}
		if (mIsShutdown) {
			return;
		}
		// Counted down once per URL, whether it loaded or failed.
		mImageLatch.await();
	}

	/** Local file of a downloaded image, or null when it failed. */
	private String getImageFile(String url) {
		synchronized (mImageGroups) {
			int i = mImageUrls.indexOf(url);
			return i < 0 ? null : mImageFiles.get(i);
		}
	}

	/** Decodes the image, shrunk to the screen size when it is larger. */
	private static Bitmap decode(String path, int screenW, int screenH) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		BitmapHelper.getFileDimensions(path, o);
		if (o.outWidth <= 0 || o.outHeight <= 0) {
			return null;
		}
		// Shrinks only when larger than the screen in either dimension. Unknown screen sizes (0)
		// decode at full size.
		if (screenW > 0 && screenH > 0 && (o.outWidth > screenW || o.outHeight > screenH)) {
			return BitmapHelper.loadFromFile(path, null, screenW, screenH, false);
		}
		return BitmapHelper.loadFromFile(path, null);
	}

	private void releaseDownloads() {
		XMLDownloadListener xl = mXmlListener;
		if (xl != null) {
			mLD.removeMemoryDownloadListener(xl);
			mXmlListener = null;
		}
		// Only a request still pending is removed. onDone sets the group to -1 once it is done.
		if (mXmlGroup != -1) {
			mLD.removeGroup(mXmlGroup);
			mXmlGroup = -1;
		}
		synchronized (mImageGroups) {
			if (mImageListener != null) {
				mLD.removeListener(mImageListener);
				mImageListener = null;
			}
			for (int i = 0; i < mImageGroups.size(); i++) {
				int g = mImageGroups.get(i);
				if (g != -1) {
					mLD.removeGroup(g);
					mImageGroups.set(i, -1);
				}
			}
		}
	}

	/** Receives the description (on the downloader's handler thread). */
	private class XMLDownloadListener implements IOnDownloadToMemoryCompleteListener {

		public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
			onDone(dmi, dmi.data);
		}

		public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
			onDone(dmi, null);
		}

		private void onDone(ParallelDownloader.DownloadMemoryInfo dmi, byte[] data) {
			// The downloader is shared, so results of other groups are ignored. After completion
			// or release mXmlGroup is -1, so late callbacks are dropped too.
			if (mXmlGroup == -1 || dmi.groupId != mXmlGroup) {
				return;
			}
			mXmlGroup = -1;
			mXmlData = data;
			mLD.removeMemoryDownloadListener(this);
			mXmlListener = null;
			mXmlLatch.countDown();
		}
	}

	/** Receives the images (on the downloader's handler thread). */
	private class ImageDownloadListener implements IOnDownloadCompleteListener {

		public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
			onDone(dsi, dsi.local);
		}

		public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
			Log.w(LOG_TAG, "Help image failed: " + dsi.url);
			onDone(dsi, null);
		}

		public void onNoSDCardListener() {
		}

		private void onDone(ParallelDownloader.DownloadStreamInfo dsi, String local) {
			synchronized (mImageGroups) {
				// Looks up the id by value. Finished entries hold -1, so a repeated callback for
				// the same group finds nothing and does not count down twice.
				int i = mImageGroups.indexOf(Integer.valueOf(dsi.groupId));
				if (i < 0) {
					return;
				}
				// -1 keeps releaseDownloads from removing a finished group.
				mImageGroups.set(i, -1);
				mImageFiles.set(i, local);
			}
			mImageLatch.countDown();
		}
	}

	/** SAX handler of the help description. */
	private class HelpXMLHandler extends DefaultHandler {
		private List<HelpImage> mImages;

		List<HelpImage> getImages() {
			return mImages;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes a) throws SAXException {
			// localName can be empty from a parser that does not report namespaces, so qName is
			// used instead.
			String n = (localName == null || localName.length() == 0) ? qName : localName;
			if (n.equals("help")) {
				mImages = new ArrayList<HelpImage>();
			} else if (n.equals("helpimage") && mImages != null) {
				String u = a.getValue(DBOpenHelper.ISSUEHELP_FIELD_HELPIMAGEURL);
				if (u != null && u.trim().length() > 0) {
					u = u.trim();
					// Only http and https URLs are taken as they are. Everything else is resolved
					// against the issue.
					if (!u.startsWith("http://") && !u.startsWith("https://")) {
						u = Config.formAbsoluteUrl(mIssueId, u);
					}
					mImages.add(new HelpImage(u, getInt(a, DBOpenHelper.ISSUEHELP_FIELD_HELPIMAGEWIDTH),
							getInt(a, DBOpenHelper.ISSUEHELP_FIELD_HELPIMAGEHEIGHT)));
				}
			}
		}

		/**
		 * Missing gives 0, "600.6" gives 601, and text that is not a number gives 0. A 0 makes the
		 * image unsized.
		 */
		private int getInt(Attributes a, String name) {
			String v = a.getValue(name);
			if (v == null) {
				return 0;
			}
			try {
				return Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
				try {
					return Math.round(Float.parseFloat(v.trim()));
				} catch (NumberFormatException e2) {
					return 0;
				}
			}
		}
	}
}
