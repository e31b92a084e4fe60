package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import com.GalneRen.GalneRen.R;
import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.db.DBOpenHelper;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Loads the list of audio and video links of an issue and caches it in table richmedia.
 * Listeners are called on the UI thread.
 * <p>
 * Request: MEDIAPRESENCEDETECT_URL + "?id_issue=-" + issueId (with the issue cookies). Answer:
 * <pre>
 * &lt;richmedia&gt;
 *   &lt;media link_id="7" page="3" type="2" name="Trailer" url="" mp4_url="http://host/v.mp4" popup="0"/&gt;
 *   &lt;media link_id="8" page="4" type="5" name="Interview" url="http://host/a.mp3" mp4_url="" popup="1"/&gt;
 * &lt;/richmedia&gt;
 * </pre>
 * type is the link type code: 2 = video (mp4_url), 5 = audio (url); page is the sequential page.
 * An issue without media answers "&lt;richmedia/&gt;".
 */
public class MediaLinksDownloader {
	private static final String LOG_TAG = "MediaLinksDownloader";

	/** Link type code of a video (VideoMP4Link). */
	private static final int MEDIATYPE_VIDEO = 2;
	/** Link type code of an audio link (AudioLink). */
	private static final int MEDIATYPE_AUDIO = 5;
	/** Row that marks the list of an issue as loaded (also when it is empty). */
	private static final int MEDIATYPE_LOADEDMARK = 0;

	public interface IOnMediaDataLoadFinishListener {
		void onMediaListReceived(List<MediaLinksDownloader.MediaDescription> media);

		void onMediaListReceiveFail();
	}

	/** One audio or video link of the issue. */
	public static class MediaDescription {
		private final int mSequentialPage;
		private final int mLinkId;
		private final String mUrl;
		private final String mMp4Url;
		private final boolean mIsPopup;
		private final String mName;
		private final int mMediaType;

		MediaDescription(int sequentialPage, int linkId, String url, String mp4Url, boolean isPopup, String name, int mediaType) {
			mSequentialPage = sequentialPage;
			mLinkId = linkId;
			mUrl = url;
			mMp4Url = mp4Url;
			mIsPopup = isPopup;
			mName = name;
			mMediaType = mediaType;
		}

		public boolean isVideo() {
			return mMediaType == MEDIATYPE_VIDEO;
		}

		public boolean isAudio() {
			return mMediaType == MEDIATYPE_AUDIO;
		}

		public String getName() {
			return mName;
		}

		/** @return the sequential page of the link */
		public int getSequentialPage() {
			return mSequentialPage;
		}

		/** @return the video URL */
		public String getMp4Url() {
			return mMp4Url;
		}

		/** @return the audio URL */
		public String getUrl() {
			return mUrl;
		}
	}

	private final int mIssueId;
	private final ArrayList<IOnMediaDataLoadFinishListener> mListeners = new ArrayList<IOnMediaDataLoadFinishListener>();
	/**
	 * Listeners run on the main thread, whichever thread calls start() or delivers the download.
	 */
	private final Handler mUIHandler = new Handler(Looper.getMainLooper());
	private ParallelDownloader mDL;
	/**
	 * -1 means no download is running; any other value is the group id returned by
	 * downloadToMemoryWithCookies.
	 */
	private int mGroupId = -1;

	private final IOnDownloadToMemoryCompleteListener mDownloadListener = new IOnDownloadToMemoryCompleteListener() {
		@Override
		public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
			// The downloader is shared, so results of other groups arrive here too. The -1 check
			// also drops a late callback after shutdown() or finishDownload().
			if (mGroupId == -1 || dmi.groupId != mGroupId) {
				return;
			}
			// Cleared before parsing so that every path below leaves no listener registered and a
			// later start() may download again.
			finishDownload();
			List<MediaDescription> result = null;
			// Missing or empty data reports a failure and caches nothing. "<richmedia/>" is not
			// empty, so it caches an empty list.
			if (dmi.data != null && dmi.data.length > 0) {
				try {
					MediaXMLHandler h = new MediaXMLHandler();
					// Decodes the bytes with the platform default charset.
					Xml.parse(new String(dmi.data), h);
					result = h.getResult();
					// Stored only after a complete parse, so an invalid answer leaves the cache as
					// it was and the next start() downloads again.
					store(mIssueId, result);
				} catch (SAXException e) {
					Log.e(LOG_TAG, "Invalid media XML of issue " + mIssueId, e);
					result = null;
				} catch (RuntimeException e) {
					Log.e(LOG_TAG, "Can't process media list of issue " + mIssueId, e);
					result = null;
				}
			}
			postResult(result);
		}

		@Override
		public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
			if (mGroupId == -1 || dmi.groupId != mGroupId) {
				return;
			}
			finishDownload();
			postResult(null);
		}
	};

	public MediaLinksDownloader(int issueId) {
		mIssueId = issueId;
	}

	/**
	 * @return the cached media list of the issue, or null when it was never loaded
	 */
	public List<MediaDescription> checkDB(int issueId) {
		return readDB(issueId);
	}

	public synchronized void addListener(IOnMediaDataLoadFinishListener l) {
		if (l != null && !mListeners.contains(l)) {
			mListeners.add(l);
		}
	}

	public synchronized void removeListener(IOnMediaDataLoadFinishListener l) {
		mListeners.remove(l);
	}

	/** Delivers the cached list, or downloads it when it is not cached. */
	public void start() {
		// A non-null list, even an empty one, counts as loaded, so an issue without media is
		// downloaded only once.
		List<MediaDescription> cached = readDB(mIssueId);
		if (cached != null) {
			postResult(cached);
			return;
		}
		// A download is already running; its result reaches every listener, including ones added
		// since.
		if (mGroupId != -1) {
			return;
		}
		mDL = ParallelDownloader.getInstance();
		mDL.addMemoryDownloadListener(mDownloadListener);
		// For issue 1002 the query is "?id_issue=-1002".
		mGroupId = mDL.downloadToMemoryWithCookies(
				Config.generateAbsServerURL(R.string.MEDIAPRESENCEDETECT_URL) + "?id_issue=-" + mIssueId,
				null,
				GalteRoApplication.getInstance().getCookieString(mIssueId));
	}

	/** Stops a running download; no listener is called afterwards. */
	public void shutdown() {
		if (mDL != null && mGroupId >= 0) {
			mDL.removeGroup(mGroupId);
		}
		// Resets the group id so that a callback for the removed group is ignored.
		finishDownload();
		synchronized (this) {
			// Results posted but not yet run reach nobody, since postResult reads the listeners
			// only when its runnable runs.
			mListeners.clear();
		}
	}

	/** @return true when the cached media list of the issue has an audio link */
	public static boolean hasAudio(int issueId) {
		return countMedia(issueId, MEDIATYPE_AUDIO) > 0;
	}

	/** @return true when the cached media list of the issue has a video link */
	public static boolean hasVideo(int issueId) {
		return countMedia(issueId, MEDIATYPE_VIDEO) > 0;
	}

	private void finishDownload() {
		mGroupId = -1;
		if (mDL != null) {
			mDL.removeMemoryDownloadListener(mDownloadListener);
			mDL = null;
		}
	}

	private void postResult(final List<MediaDescription> result) {
		mUIHandler.post(new Runnable() {
			public void run() {
				IOnMediaDataLoadFinishListener[] ls;
				synchronized (MediaLinksDownloader.this) {
					// Copied under the lock and called without it, so a listener may add or remove
					// listeners from its callback.
					ls = mListeners.toArray(new IOnMediaDataLoadFinishListener[mListeners.size()]);
				}
				for (IOnMediaDataLoadFinishListener l : ls) {
					if (result != null) {
						l.onMediaListReceived(result);
					} else {
						l.onMediaListReceiveFail();
					}
				}
			}
		});
	}

	private static int countMedia(int issueId, int mediaType) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		// The loaded-mark row has type 0, so it is never counted; an issue that was never loaded
		// counts 0.
		Cursor cr = db.query(DBOpenHelper.ISSUEMEDIA_TABLE, new String[] { DBOpenHelper.ISSUEMEDIA_FIELD_LINKID },
				DBOpenHelper.ISSUEMEDIA_FIELD_ID + "=" + issueId + " AND " + DBOpenHelper.ISSUEMEDIA_FIELD_TYPE + "=" + mediaType,
				null, null, null, null);
		int ret = cr.getCount();
		cr.close();
		return ret;
	}

	private static List<MediaDescription> readDB(int issueId) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		// Ordered by page, then link id, so the list does not depend on insertion order.
		Cursor cr = db.query(DBOpenHelper.ISSUEMEDIA_TABLE,
				new String[] {
					DBOpenHelper.ISSUEMEDIA_FIELD_PAGE,
					DBOpenHelper.ISSUEMEDIA_FIELD_LINKID,
					DBOpenHelper.ISSUEMEDIA_FIELD_URL,
					DBOpenHelper.ISSUEMEDIA_FIELD_MP4URL,
					DBOpenHelper.ISSUEMEDIA_FIELD_POPUP,
					DBOpenHelper.ISSUEMEDIA_FIELD_NAME,
					DBOpenHelper.ISSUEMEDIA_FIELD_TYPE
				},
				DBOpenHelper.ISSUEMEDIA_FIELD_ID + "=" + issueId, null, null, null,
				DBOpenHelper.ISSUEMEDIA_FIELD_PAGE + "," + DBOpenHelper.ISSUEMEDIA_FIELD_LINKID);
		List<MediaDescription> ret = null;
		// No rows means the list was never loaded (null). The loaded-mark row alone gives an empty
		// list.
		if (cr.getCount() > 0) {
			ret = new ArrayList<MediaDescription>(cr.getCount());
			while (cr.moveToNext()) {
				// Column indices follow the projection order above; 6 is the type.
				int type = cr.getInt(6);
				if (type == MEDIATYPE_LOADEDMARK) {
					continue;
				}
				ret.add(new MediaDescription(cr.getInt(0), cr.getInt(1), cr.getString(2), cr.getString(3),
						cr.getInt(4) != 0, cr.getString(5), type));
			}
		}
		cr.close();
		return ret;
	}

	private static void store(int issueId, List<MediaDescription> media) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		// The delete and the inserts share one transaction; a failure before
		// setTransactionSuccessful keeps the previous cache.
		db.beginTransaction();
		try {
			// Deleting first makes links removed on the server leave the cache.
			db.delete(DBOpenHelper.ISSUEMEDIA_TABLE, DBOpenHelper.ISSUEMEDIA_FIELD_ID + "=" + issueId, null);
			ContentValues cv = new ContentValues();
			cv.put(DBOpenHelper.ISSUEMEDIA_FIELD_ID, issueId);
			// The loaded-mark row is written even for an empty list; this is how readDB tells "no
			// media" from "never loaded".
			cv.put(DBOpenHelper.ISSUEMEDIA_FIELD_PAGE, -1);
			cv.put(DBOpenHelper.ISSUEMEDIA_FIELD_LINKID, -1);
			cv.put(DBOpenHelper.ISSUEMEDIA_FIELD_TYPE, MEDIATYPE_LOADEDMARK);
			db.insert(DBOpenHelper.ISSUEMEDIA_TABLE, null, cv);
			for (MediaDescription md : media) {
				cv.clear();
				cv.put(DBOpenHelper.ISSUEMEDIA_FIELD_ID, issueId);
				cv.put(DBOpenHelper.ISSUEMEDIA_FIELD_PAGE, md.mSequentialPage);
				cv.put(DBOpenHelper.ISSUEMEDIA_FIELD_LINKID, md.mLinkId);
				cv.put(DBOpenHelper.ISSUEMEDIA_FIELD_URL, md.mUrl);
				cv.put(DBOpenHelper.ISSUEMEDIA_FIELD_MP4URL, md.mMp4Url);
				cv.put(DBOpenHelper.ISSUEMEDIA_FIELD_POPUP, md.mIsPopup ? 1 : 0);
				cv.put(DBOpenHelper.ISSUEMEDIA_FIELD_NAME, md.mName);
				cv.put(DBOpenHelper.ISSUEMEDIA_FIELD_TYPE, md.mMediaType);
				// replace() overwrites a row that conflicts under the table's constraints instead
				// of failing the transaction.
				db.replace(DBOpenHelper.ISSUEMEDIA_TABLE, null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Parses the media list answer; only audio and video entries are kept. */
	private static class MediaXMLHandler extends AbstractInterruptibleXMLHandler {
		private final List<MediaDescription> mResult = new ArrayList<MediaDescription>();

		public List<MediaDescription> getResult() {
			return mResult;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals("media")) {
				// A missing type gives -1, so the entry is dropped like any type other than 2 or
				// 5.
				int type = parseInt(attributes.getValue("type"), -1);
				if (type != MEDIATYPE_VIDEO && type != MEDIATYPE_AUDIO) {
					return;
				}
				mResult.add(new MediaDescription(
						parseInt(attributes.getValue("page"), 0),
						parseInt(attributes.getValue("link_id"), mResult.size()),
						trim(attributes.getValue("url")),
						trim(attributes.getValue("mp4_url")),
						parseInt(attributes.getValue("popup"), 0) != 0,
						attributes.getValue("name"),
						type));
			}
		}

		private static String trim(String s) {
			return s == null ? null : s.trim();
		}

		/**
		 * Missing or blank gives the default, and " 7 " gives 7. Anything non-numeric throws and
		 * fails the whole list, not just one entry.
		 */
		private static int parseInt(String value, int defaultValue) throws SAXException {
			if (value == null || value.trim().length() == 0) {
				return defaultValue;
			}
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				throw new SAXException("Invalid number in media XML: " + value);
			}
		}
	}
}
