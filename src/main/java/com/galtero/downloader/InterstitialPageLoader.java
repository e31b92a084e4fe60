package com.galtero.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galtero.GalteRoApplication;
import com.galtero.db.DBOpenHelper;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.Issue;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;

import java.util.List;

/**
 * Loads the first usable "Android" interstitial of a page and reports it as a Page.
 * Failed interstitials are recorded per (issue, parent page, type) in table interstitials.
 * <p>
 * The interstitial's image ({@link Issue.Page#getPageUrl()}) is downloaded with ParallelDownloader and its
 * links are loaded by a {@link LinkDownloader} with the interstitial's id as page id. The result is
 * delivered on the UI thread: the Page (image file, links, size), or null when the page has no usable
 * interstitial or its image cannot be loaded.
 */
public class InterstitialPageLoader implements IOnDownloadCompleteListener, LinkDownloader.ILinkLoadListener {
	private static final String LOG_TAG = "InterstitialPageLoader";

	/** The only interstitial platform type this app shows. */
	private static final String TYPE_ANDROID = "Android";

	public interface IOnInterstitialPageLoadListener {
		/** @param result the interstitial page, or null */
		void onInterstitialPageLoadSuccess(int parentPageId, Page result);
	}

	private final int mIssueId;
	private final int mParentPageId;
	private final Handler mUIHandler = new Handler(Looper.getMainLooper());
	private final ParallelDownloader mLD;
	private volatile IOnInterstitialPageLoadListener mListener;
	private volatile boolean mIsStopped = false;

	/** the interstitial being loaded, null when there is none */
	private Issue.Page mInterstitial;
	private int mImageGroup = -1;
	private LinkDownloader mLinksLoader;

	// load state, touched on the UI thread only
	private boolean mImageLoaded = false;
	private boolean mLinksLoaded = false;
	private boolean mIsReported = false;
	private String mImageFile;
	private List<Link> mLinks;

	/**
	 * Starts loading.
	 * @param ctx context of the link loader
	 * @param issueId issue of the parent page
	 * @param parentPageId page the interstitials belong to
	 * @param isRightToLeft page order of the issue (the interstitial is a single page, so it needs no mirroring)
	 * @param startIndex first index in interstitials to look at
	 * @param interstitials interstitials of the page, may be null
	 * @param l receives the result on the UI thread
	 */
	public InterstitialPageLoader(Context ctx, int issueId, int parentPageId, boolean isRightToLeft, int startIndex,
			Issue.Page[] interstitials, IOnInterstitialPageLoadListener l) {
		mIssueId = issueId;
		mParentPageId = parentPageId;
		mListener = l;
		mLD = GalteRoApplication.getParallelDownloaderInstance();

		// report() only posts to the UI thread, so even these early exits reach the listener after
		// the constructor has returned and the caller holds the loader.
		mInterstitial = findAndroidInterstitial(interstitials, startIndex);
		if (mInterstitial == null) {
			report(null);
			return;
		}
		// An interstitial recorded as failed is skipped for good, so a broken one is not
		// downloaded again on every visit to the page.
		if (isInterstitialLoadingFailed(issueId, parentPageId, mInterstitial.getPageType())) {
			Log.d(LOG_TAG, "Interstitial of page " + parentPageId + " failed before, skipped");
			mInterstitial = null;
			report(null);
			return;
		}
		String imageUrl = mInterstitial.getPageUrl();
		// A blank image URL counts as no interstitial; it is not recorded as failed.
		if (imageUrl.trim().length() == 0) {
			Log.w(LOG_TAG, "Interstitial " + mInterstitial.getId() + " of page " + parentPageId + " has no image");
			mInterstitial = null;
			report(null);
			return;
		}

		// the image
		mLD.addListener(this);
		mImageGroup = mLD.download(imageUrl, true, issueId);

		// the links of the interstitial page
		mLinksLoader = new LinkDownloader(ctx, issueId, LinkDownloader.MEDIA_PROCESSING_NONE);
		mLinksLoader.addListener(this);
		mLinksLoader.start(mInterstitial.getId());
	}

	/** Stops the loading; the listener is not called afterwards. */
	public void stop() {
		// A result already posted but not yet run is dropped too, because report() checks
		// mIsStopped on the UI thread.
		mIsStopped = true;
		mListener = null;
		releaseLoaders();
	}

	/** @return true when loading of this interstitial has failed before */
	public static boolean isInterstitialLoadingFailed(int issueId, int pageId, String pageType) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = null;
		try {
			// Issue and page ids are ints concatenated into the selection; the type is a bound
			// argument, with null stored and looked up as "" in both methods, so the two match.
			cr = db.query(DBOpenHelper.INTERSTITIAL_TABLE, new String[] { DBOpenHelper.INTERSTITIAL_FIELD_ISSUEID },
					DBOpenHelper.INTERSTITIAL_FIELD_ISSUEID + "=" + issueId + " AND " + DBOpenHelper.INTERSTITIAL_FIELD_PARENTPAGEID
							+ "=" + pageId + " AND " + DBOpenHelper.INTERSTITIAL_FIELD_TYPE + "=?",
					new String[] { pageType == null ? "" : pageType }, null, null, null, "1");
			return cr.moveToFirst();
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Cannot read failed interstitials", e);
			// A read error counts as "not failed", so the interstitial is tried again.
			return false;
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
	}

	/** Records that loading of this interstitial failed. */
	public static void setFailedInterstitial(int issueId, int pageId, String pageType) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		ContentValues cv = new ContentValues();
		cv.put(DBOpenHelper.INTERSTITIAL_FIELD_ISSUEID, issueId);
		cv.put(DBOpenHelper.INTERSTITIAL_FIELD_PARENTPAGEID, pageId);
		cv.put(DBOpenHelper.INTERSTITIAL_FIELD_TYPE, pageType == null ? "" : pageType);
		try {
			db.replace(DBOpenHelper.INTERSTITIAL_TABLE, null, cv);
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Cannot record failed interstitial of page " + pageId, e);
		}
	}

	/** First "Android" interstitial at or after startIndex, or null. */
	private static Issue.Page findAndroidInterstitial(Issue.Page[] interstitials, int startIndex) {
		if (interstitials == null) {
			return null;
		}
		// A negative startIndex is treated as 0.
		for (int i = Math.max(0, startIndex); i < interstitials.length; i++) {
			Issue.Page p = interstitials[i];
			if (p != null && TYPE_ANDROID.equals(p.getPageType())) {
				return p;
			}
		}
		return null;
	}

	// ParallelDownloader callbacks (UI thread)

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// The downloader is shared and reports every group; only this loader's image group counts.
		// -1 means the group has already been handled or released.
		if (mIsStopped || mImageGroup == -1 || dsi.groupId != mImageGroup) {
			return;
		}
		// Reset first so releaseLoaders() does not remove a group that has already finished.
		mImageGroup = -1;
		mLD.removeListener(this);
		mImageFile = dsi.local;
		mImageLoaded = true;
		checkCompletion();
	}

	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if (mIsStopped || mImageGroup == -1 || dsi.groupId != mImageGroup) {
			return;
		}
		mImageGroup = -1;
		Log.w(LOG_TAG, "Interstitial image of page " + mParentPageId + " failed: " + dsi.url);
		// without a connection the failure says nothing about the interstitial itself
		if (ConnectivityMon.getInstance().isConnected()) {
			setFailedInterstitial(mIssueId, mParentPageId, mInterstitial.getPageType());
		}
		// The link loader is dropped as well, so its later answer is not delivered and the result
		// stays null.
		releaseLoaders();
		report(null);
	}

	@Override
	public void onNoSDCardListener() {
	}

	// LinkDownloader callbacks (UI thread)

	@Override
	public void onLinksLoaded(int pageId, List<Link> links) {
		// Links of other pages and answers after stop() or a null result are ignored.
		if (mIsStopped || mInterstitial == null || pageId != mInterstitial.getId()) {
			return;
		}
		if (mLinksLoader != null) {
			mLinksLoader.removeListener(this);
			mLinksLoader = null;
		}
		Issue current = GalteRoApplication.getInstance().getCurrentIssue();
		// Link positions are adjusted only when the interstitial's issue is the one currently
		// open.
		if (current != null && current.getIssueId() == mIssueId) {
			Link.adjustPageLinksByIssue(links, current);
		}
		mLinks = links;
		mLinksLoaded = true;
		checkCompletion();
	}

	@Override
	public void onLinksLoadFails(int pageId) {
		// the interstitial is shown without links
		onLinksLoaded(pageId, null);
	}

	@Override
	public boolean checkLoadResources(int pageId, Link link, List<String> files) {
		// Every link is accepted without checking its resources.
		return true;
	}

	private void checkCompletion() {
		// Both the image and the links must be in; mIsReported keeps a second completion from
		// building a second Page.
		if (!mImageLoaded || !mLinksLoaded || mIsReported) {
			return;
		}
		Issue.Page it = mInterstitial;
		Page p = new Page(mIssueId, it.getId(), it.getSequentialPage(), it.getPageName());
		p.setLargeUrl(it.getPageUrl());
		p.setSmallUrl(it.getPageThumbUrl());
		p.setPdfUrl(it.getPagePdfUrl());
		p.setContentType(it.getContentType());
		p.setLargeFileName(mImageFile);

		// the size is the coordinate space of the links; without one the image size is used
		int w = it.getPageWidth();
		int h = it.getPageHeight();
		// inJustDecodeBounds reads only the image header. If decoding fails, Android leaves
		// outWidth and outHeight at -1.
		if ((w <= 0 || h <= 0) && mImageFile != null) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mImageFile, o);
			w = o.outWidth;
			h = o.outHeight;
		}
		p.setLargeViewWidth(w);
		p.setLargeViewHeight(h);
		p.setLinks(mLinks);
		report(p);
	}

	private void releaseLoaders() {
		mLD.removeListener(this);
		if (mImageGroup != -1) {
			mLD.removeGroup(mImageGroup);
			mImageGroup = -1;
		}
		LinkDownloader ld = mLinksLoader;
		if (ld != null) {
			ld.removeListener(this);
			mLinksLoader = null;
		}
	}

	/** Delivers the result once, on the UI thread, unless stopped. */
	private void report(final Page result) {
		// Set before posting, so a completion arriving after an early null report cannot post
		// again.
		mIsReported = true;
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				IOnInterstitialPageLoadListener l = mListener;
				if (!mIsStopped && l != null) {
					// Cleared before the call, so the listener is called at most once, even if two
					// reports are posted.
					mListener = null;
					l.onInterstitialPageLoadSuccess(mParentPageId, result);
				}
			}
		});
	}
}
