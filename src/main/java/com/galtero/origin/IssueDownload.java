/*
 * Fetches an issue descriptor from the content server, turns the XML into an Issue and keeps it in
 * the database. The constructor asks the shared ParallelDownloader for the descriptor of each
 * orientation variant and records each download group in mGroups. The completion and error
 * callbacks both pass through onGroupDone, which fills mReceived; the callback that finishes the
 * last group starts a worker thread running storeAndReply. For each variant, storeAndReply parses
 * and stores the new data or falls back to the stored copy, then posts one reply. shutdown sets a
 * flag that every later step checks. The static methods read stored issues and page ids back.
 */
package com.galtero.origin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.GalneRen.GalneRen.R;
import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.db.DBOpenHelper;
import com.galtero.downloader.IssueOrientationDB;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

/**
 * Loads the descriptor of an issue (its pages) from the content server, stores it in the DB
 * and replies to the caller's handler: {@link #MSG_ISSUE_RECEIVED} with obj = {@link Issue},
 * or {@link #MSG_ISSUE_RECEIVE_FAILED}. The work starts in the constructor.
 * <p>
 * For a dual-orientation issue both variants are loaded and stored before the reply, so
 * that {@link #loadIssueFromDB(int)} finds either of them afterwards. When the server cannot be
 * reached, the stored issue (if any) is the answer.
 * <p>
 * Request: GLOBAL_URL + "?id_issue=-" + issueId. Answer (attribute names follow the DB columns):
 * <pre>
 * &lt;issue id="1002" magazine_id="123" printer_id="1" publisher_id="1" publication_name="Sample Mag"
 *        issue_name="June 2015" rightToLeft="false" wishlist="false" single_mode="false"
 *        offline_search="/pub/search_offline.php?id_issue=1002"
 *        publisher_mail="" news="" news_url="" news_icon=""&gt;
 *   &lt;search name="This issue" url="/pub/search.php?scope=issue"/&gt;
 *   &lt;left_addon id=".." .. page attributes ../&gt;
 *   &lt;page id="50001" sequential_page="1" name="Cover" width="612" height="792" contentType="image/jpeg"
 *         iphoneImage="..." thumb="..." pdf="..." audioautostart="0" audio_url="" audio_sequentialpage_end="-5"&gt;
 *     &lt;interstitial id="60001" type="Android" url="http://.../i1.jpg" width="612" height="792"/&gt;
 *   &lt;/page&gt;
 *   &lt;right_addon id=".." .. page attributes ../&gt;
 * &lt;/issue&gt;
 * </pre>
 */
public class IssueDownload implements IOnDownloadToMemoryCompleteListener {
	private static final String LOG_TAG = "IssueDownload";

	public static final int MSG_ISSUE_RECEIVED = 16;
	public static final int MSG_ISSUE_RECEIVE_FAILED = 17;

	/** Values of the pages.type column. */
	private static final int PAGE_TYPE_REGULAR = 0;
	/**
	 * Add-on rows get sequence -1 (left) or pages.length (right), so their sequence numbers do not
	 * collide with the regular positions 0..pages.length-1.
	 */
	private static final int PAGE_TYPE_LEFTADDON = 1;
	private static final int PAGE_TYPE_RIGHTADDON = 2;

	/**
	 * The variant the caller asked for; the reply carries only this variant's Issue, even when two
	 * variants are loaded.
	 */
	private final int mIssueId;
	/**
	 * Volatile because shutdown clears it on the caller's thread while the store thread reads it
	 * before replying.
	 */
	private volatile Handler mCallback;
	private volatile boolean mIsShutdown = false;

	/**
	 * Shared singleton: this object also receives callbacks for other clients' groups, and
	 * onGroupDone drops them because their ids are not in mGroups.
	 */
	private final ParallelDownloader mLD;
	/** issue id by download group id, for the requests still running */
	private final SparseArray<Integer> mGroups = new SparseArray<Integer>();
	/** downloaded descriptors by issue id (null data = failed) */
	private final SparseArray<byte[]> mReceived = new SparseArray<byte[]>();
	/**
	 * Requested id first, then the other orientation variant if there is one.
	 */
	private int[] mIssueIds;
	/**
	 * Assigned only after the last group finishes; shutdown interrupts it.
	 */
	private Thread mStoreThread;

	/**
	 * Starts loading the issue.
	 * @param issueId the issue (portrait or landscape variant) to load
	 * @param callback receives what=16 (obj = Issue) or what=17
	 */
	public IssueDownload(int issueId, Handler callback) {
		mIssueId = issueId;
		mCallback = callback;
		// Looks up the orientation tables synchronously on the constructor's thread.
		mIssueIds = getVariantIds(issueId);

		mLD = ParallelDownloader.getInstance();
		mLD.addMemoryDownloadListener(this);
		GalteRoApplication app = GalteRoApplication.getInstance();
		for (int id : mIssueIds) {
			// For example, id 1002 requests GLOBAL_URL + "?id_issue=-1002".
			String url = Config.getGlobalUrl(app) + "?id_issue=-" + id;
			// The returned group id is the key the callbacks report back in dmi.groupId.
			int g = mLD.downloadToMemoryWithCookies(url, Integer.valueOf(id), app.getCookieString(id));
			synchronized (mGroups) {
				mGroups.put(g, id);
			}
		}
	}

	/** Cancels the load: no reply is sent afterwards. */
	public void shutdown() {
		// Set first so that a callback arriving from now on returns at once in onGroupDone.
		mIsShutdown = true;
		mCallback = null;
		mLD.removeMemoryDownloadListener(this);
		synchronized (mGroups) {
			// Asks the downloader to drop each group that has not finished yet.
			for (int i = 0; i < mGroups.size(); i++) {
				mLD.removeGroup(mGroups.keyAt(i));
			}
			mGroups.clear();
		}
		// Read once into a local because mStoreThread is written by the downloader's callback
		// thread.
		Thread t = mStoreThread;
		if (t != null) {
			t.interrupt();
		}
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		// Success and failure share one path: a failure is recorded as null data, so storeAndReply
		// falls back to the database for that variant.
		onGroupDone(dmi.groupId, dmi.data);
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		onGroupDone(dmi.groupId, null);
	}

	private void onGroupDone(int groupId, byte[] data) {
		boolean allDone;
		synchronized (mGroups) {
			Integer id = mGroups.get(groupId);
			// An unknown group belongs to another client of the downloader or was already handled.
			if (id == null || mIsShutdown) {
				return;
			}
			mGroups.remove(groupId);
			// An empty body counts as a failure, the same as an error callback.
			mReceived.put(id, (data != null && data.length > 0) ? data : null);
			// Computed under the lock, so only the callback that removes the last group starts the
			// store thread.
			allDone = mGroups.size() == 0;
		}
		if (allDone) {
			// Every group is finished, so no further callbacks are needed.
			mLD.removeMemoryDownloadListener(this);
			// parsing and the DB writes stay off the downloader's (UI) thread
			mStoreThread = new Thread(new Runnable() {
				@Override
				public void run() {
					storeAndReply();
				}
			}, "IssueDownload(" + mIssueId + ")");
			mStoreThread.start();
		}
	}

	/**
	 * Success needs the requested variant and every other variant, each from the network or the
	 * database. Example: portrait 1002 arrives and is stored, but landscape 1003 neither arrives
	 * nor is stored; the reply is what=17 even though 1002 was saved.
	 */
	private void storeAndReply() {
		Issue result = null;
		boolean allAvailable = true;
		for (int id : mIssueIds) {
			// Checked only between variants: a variant whose parsing or storing has begun runs to
			// the end.
			if (mIsShutdown) {
				return;
			}
			byte[] data = mReceived.get(id);
			Issue issue = null;
			if (data != null) {
				issue = parse(id, data);
				if (issue != null) {
					// Stored before the reply, so loadIssueFromDB can find this variant once the
					// caller hears back.
					storeIssue(issue);
				}
			}
			if (issue == null) {
				Log.w(LOG_TAG, "Issue " + id + " not received, trying the stored one");
				// Covers a failed download and unparsable data alike.
				issue = loadIssueFromDB(id);
			}
			if (issue == null) {
				allAvailable = false;
			}
			if (id == mIssueId) {
				result = issue;
			}
		}

		// Read once into a local: shutdown may clear the field between the check and the send.
		Handler cb = mCallback;
		if (mIsShutdown || cb == null) {
			return;
		}
		if (result != null && allAvailable) {
			cb.obtainMessage(MSG_ISSUE_RECEIVED, result).sendToTarget();
		} else {
			Log.e(LOG_TAG, "Issue " + mIssueId + " receive failed");
			cb.obtainMessage(MSG_ISSUE_RECEIVE_FAILED).sendToTarget();
		}
	}

	/** The requested issue id first, then the other orientation variant of a dual issue. */
	private static int[] getVariantIds(int issueId) {
		// Example: dual pair (1002, 1003) with issueId 1003 gives {1003, 1002}. A failed lookup, a
		// missing pair or equal ids give just {issueId}.
		try {
			int mainId = IssueOrientationDB.getMainIssueId(issueId);
			Pair<Integer, Integer> dual = IssueOrientationDB.getDualIssueInfo(mainId);
			if (dual != null && dual.first != null && dual.second != null
					&& dual.first.intValue() != dual.second.intValue()) {
				int other = (issueId == dual.first.intValue()) ? dual.second.intValue() : dual.first.intValue();
				if (other != issueId) {
					return new int[] { issueId, other };
				}
			}
		} catch (RuntimeException e) {
			Log.w(LOG_TAG, "No orientation info for issue " + issueId + ": " + e);
		}
		return new int[] { issueId };
	}

	private static int getDefaultMagazineId() {
		try {
			// Default for a descriptor without magazine_id; a resource value that is not a number
			// yields 0.
			return Integer.parseInt(GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** Parses an issue descriptor; null when it is not one. */
	static Issue parse(int issueId, byte[] data) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// With namespace awareness the parser fills localName; IssueXMLHandler.name falls back
			// to qName if it is empty.
			spf.setNamespaceAware(true);
			XMLReader xr = spf.newSAXParser().getXMLReader();
			IssueXMLHandler h = new IssueXMLHandler(issueId);
			xr.setContentHandler(h);
			xr.parse(new InputSource(new ByteArrayInputStream(data)));
			return h.getIssue();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Cannot parse issue " + issueId, e);
			return null;
		}
	}

	/** Writes the issue into the issues table (serialized), and its pages into pages / specpages. */
	private static void storeIssue(Issue issue) {
		// The whole Issue object graph, pages and interstitials included, goes into the blob that
		// loadIssueFromDB later restores.
		byte[] blob;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(issue);
			oos.close();
			blob = bos.toByteArray();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Cannot serialize issue " + issue.getIssueId(), e);
			return;
		}

		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		int iid = issue.getIssueId();
		int mid = issue.getMagazineId();
		// One transaction: if any step throws, endTransaction runs without success and the earlier
		// blob and page rows stay as they were.
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put(DBOpenHelper.PARSEDISSUES_FIELD_ISSUEID, iid);
			cv.put(DBOpenHelper.PARSEDISSUES_FIELD_BINARYPARSEDISSUE, blob);
			// replace is SQLite's INSERT OR REPLACE, so storing the same issue again keeps one
			// blob row per issue id.
			db.replace(DBOpenHelper.PARSEDISSUES_TABLE_NAME, null, cv);

			// Old rows are removed first so that pages missing from a new descriptor do not
			// survive.
			db.delete(DBOpenHelper.PAGE_TABLE, DBOpenHelper.PAGE_FIELD_ISSUEID + "=" + iid, null);
			db.delete(DBOpenHelper.SPECIALPAGE_TABLE_NAME, DBOpenHelper.SPECIALPAGE_FIELD_ISSUEID + "=" + iid, null);

			Issue.Page[] pages = issue.mPages;
			for (int i = 0; i < pages.length; i++) {
				// The sequence is the 0-based position in mPages, which is what getIdByIndex
				// queries.
				insertPage(db, mid, iid, PAGE_TYPE_REGULAR, i, pages[i]);
			}
			if (issue.mLeftAddon != null) {
				insertPage(db, mid, iid, PAGE_TYPE_LEFTADDON, -1, issue.mLeftAddon);
			}
			if (issue.mRightAddon != null) {
				insertPage(db, mid, iid, PAGE_TYPE_RIGHTADDON, pages.length, issue.mRightAddon);
			}
			db.setTransactionSuccessful();
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Cannot store issue " + iid, e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Writes one pages row, then one specpages row for each interstitial, reusing the same
	 * ContentValues.
	 */
	private static void insertPage(SQLiteDatabase db, int mid, int iid, int type, int sequence, Issue.Page p) {
		ContentValues cv = new ContentValues();
		cv.put(DBOpenHelper.PAGE_FIELD_MAGAZINEID, mid);
		cv.put(DBOpenHelper.PAGE_FIELD_ISSUEID, iid);
		cv.put(DBOpenHelper.PAGE_FIELD_TYPE, type);
		cv.put(DBOpenHelper.PAGE_FIELD_ID, p.mId);
		cv.put(DBOpenHelper.PAGE_FIELD_URL, p.mPageUrl);
		cv.put(DBOpenHelper.PAGE_FIELD_THUMBURL, p.mPageThumbUrl);
		cv.put(DBOpenHelper.PAGE_FIELD_PDFURL, p.mPagePdfUrl);
		cv.put(DBOpenHelper.PAGE_FIELD_SEQPAGE, p.mSequentialPage);
		cv.put(DBOpenHelper.PAGE_FIELD_SEQUENCE, sequence);
		cv.put(DBOpenHelper.PAGE_FIELD_NAME, p.mPageName);
		// Width and height are stored as the raw floats, not the rounded values the getters
		// return.
		cv.put(DBOpenHelper.PAGE_FIELD_WIDTH, p.mPageWidth);
		cv.put(DBOpenHelper.PAGE_FIELD_HEIGHT, p.mPageHeight);
		cv.put(DBOpenHelper.PAGE_FIELD_CONTENT_TYPE, p.mContentType);
		cv.put(DBOpenHelper.PAGE_FIELD_LARGEIMAGEURL, p.mIPhoneImageUrl);
		cv.put(DBOpenHelper.PAGE_FIELD_AUDIOAUTOSTART, p.mMusicAutostart ? 1 : 0);
		cv.put(DBOpenHelper.PAGE_FIELD_AUDIOEND, p.mMusicSequentialPageEnd);
		cv.put(DBOpenHelper.PAGE_FIELD_AUDIO_URL, p.mMusicUrl);
		db.insert(DBOpenHelper.PAGE_TABLE, null, cv);

		if (p.mInterstitials != null) {
			for (int k = 0; k < p.mInterstitials.length; k++) {
				Issue.Page ip = p.mInterstitials[k];
				// Cleared because the page-only keys would otherwise be written into the specpages
				// row as well.
				cv.clear();
				cv.put(DBOpenHelper.SPECIALPAGE_FIELD_MAGAZINEID, mid);
				cv.put(DBOpenHelper.SPECIALPAGE_FIELD_ISSUEID, iid);
				cv.put(DBOpenHelper.SPECIALPAGE_FIELD_PARENTPAGEID, p.mId);
				// getPageType turns a missing type into an empty string; the other interstitial
				// fields are stored raw.
				cv.put(DBOpenHelper.SPECIALPAGE_FIELD_SPECPAGETYPE, ip.getPageType());
				cv.put(DBOpenHelper.SPECIALPAGE_FIELD_ID, ip.mId);
				cv.put(DBOpenHelper.SPECIALPAGE_FIELD_URL, ip.mPageUrl);
				cv.put(DBOpenHelper.SPECIALPAGE_FIELD_THUMBURL, ip.mPageThumbUrl);
				cv.put(DBOpenHelper.SPECIALPAGE_FIELD_PDFURL, ip.mPagePdfUrl);
				// An interstitial row carries its parent page's sequential number, and its own
				// position k among the parent's interstitials.
				cv.put(DBOpenHelper.SPECIALPAGE_FIELD_SEQPAGE, p.mSequentialPage);
				cv.put(DBOpenHelper.SPECIALPAGE_FIELD_SEQUENCE, k);
				cv.put(DBOpenHelper.SPECIALPAGE_FIELD_NAME, ip.mPageName);
				cv.put(DBOpenHelper.SPECIALPAGE_FIELD_WIDTH, ip.mPageWidth);
				cv.put(DBOpenHelper.SPECIALPAGE_FIELD_HEIGHT, ip.mPageHeight);
				cv.put(DBOpenHelper.SPECIALPAGE_FIELD_CONTENT_TYPE, ip.mContentType);
				cv.put(DBOpenHelper.SPECIALPAGE_FIELD_LARGEIMAGEURL, ip.mIPhoneImageUrl);
				db.insert(DBOpenHelper.SPECIALPAGE_TABLE_NAME, null, cv);
			}
		}
	}

	/**
	 * Reads a stored issue synchronously.
	 * @return the issue, or null when it is not stored
	 */
	public static Issue loadIssueFromDB(int issueId) {
		// Reads on the calling thread, so a caller on the UI thread waits for the database.
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = null;
		byte[] blob = null;
		try {
			cr = db.query(DBOpenHelper.PARSEDISSUES_TABLE_NAME, new String[] { DBOpenHelper.PARSEDISSUES_FIELD_BINARYPARSEDISSUE },
					DBOpenHelper.PARSEDISSUES_FIELD_ISSUEID + "=" + issueId, null, null, null, null);
			// Query errors are logged, and the method then returns null as if the issue were not
			// stored.
			if (cr.moveToFirst()) {
				blob = cr.getBlob(0);
			}
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Cannot read issue " + issueId, e);
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		if (blob == null || blob.length == 0) {
			return null;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(blob));
			Object o = ois.readObject();
			ois.close();
			// A blob that holds some other object is treated as not stored.
			return (o instanceof Issue) ? (Issue) o : null;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Cannot restore issue " + issueId, e);
			return null;
		}
	}

	/**
	 * Reads a stored issue on a background thread. When it is stored, l is called on the
	 * thread of h; when it is not, a network {@link IssueDownload} is started on the thread of h,
	 * which then receives its what=16 / what=17 reply. Nothing is reported once the returned
	 * thread was interrupted.
	 */
	public static Thread loadIssueFromDBAsync(int issueId, Handler h, IOnLoadIssueDataFromDBListener l) {
		IssuePagesLoadDBThread t = new IssuePagesLoadDBThread(issueId, h, l);
		t.start();
		return t;
	}

	/** Id of the page at pageIndex of the stored issue (add-ons excluded), or -1. */
	public static int getIdByIndex(int issueId, int pageIndex) {
		// The type filter leaves out the add-on rows, so pageIndex addresses regular pages only.
		return queryPageId(DBOpenHelper.PAGE_FIELD_ISSUEID + "=" + issueId + " AND " + DBOpenHelper.PAGE_FIELD_TYPE + "="
				+ PAGE_TYPE_REGULAR + " AND " + DBOpenHelper.PAGE_FIELD_SEQUENCE + "=" + pageIndex);
	}

	/** Id of the stored page with the given sequential page number, or -1. */
	public static int getIdBySequentialPage(int issueId, int sequentialPage) {
		// Add-on rows can match here too; the ascending type order with limit 1 picks the regular
		// row (type 0) when one exists.
		return queryPageId(DBOpenHelper.PAGE_FIELD_ISSUEID + "=" + issueId + " AND " + DBOpenHelper.PAGE_FIELD_SEQPAGE + "="
				+ sequentialPage);
	}

	private static int queryPageId(String where) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = null;
		int ret = -1;
		try {
			// Returns the id column of the first matching row, or -1 when no row matches or the
			// query throws.
			cr = db.query(DBOpenHelper.PAGE_TABLE, new String[] { DBOpenHelper.PAGE_FIELD_ID }, where, null, null, null,
					DBOpenHelper.PAGE_FIELD_TYPE + " ASC", "1");
			if (cr.moveToFirst()) {
				ret = cr.getInt(0);
			}
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Cannot query page id: " + where, e);
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		return ret;
	}

	/** Receives the issue read by {@link #loadIssueFromDBAsync}; called on the thread of its handler. */
	public interface IOnLoadIssueDataFromDBListener {
		void onLoadIssueDataFromDB(Issue issue);
	}

	/** Background reader of a stored issue, see {@link #loadIssueFromDBAsync}. */
	static class IssuePagesLoadDBThread extends Thread {
		final int mIssueId;
		final Handler mCallbackHandler;
		private final IOnLoadIssueDataFromDBListener mListener;
		/** set by interrupt(); it stays visible after the thread has ended */
		private volatile boolean mIsCancelled = false;
		/** network load started when the issue was not stored */
		volatile IssueDownload mDownload;

		IssuePagesLoadDBThread(int issueId, Handler callbackHandler, IOnLoadIssueDataFromDBListener listener) {
			super("IssuePagesLoadDBThread(" + issueId + ")");
			mIssueId = issueId;
			mCallbackHandler = callbackHandler;
			mListener = listener;
		}

		@Override
		public void interrupt() {
			// Set before looking at mDownload: if no download exists yet, the posted runnable sees
			// the flag and does not start one.
			mIsCancelled = true;
			IssueDownload d = mDownload;
			if (d != null) {
				d.shutdown();
			}
			// Calls the framework interrupt as well, after the flag and the download are handled.
			super.interrupt();
		}

		@Override
		public void run() {
			// The database read itself is not interrupted; cancellation is checked only after it
			// returns.
			final Issue issue = loadIssueFromDB(mIssueId);
			if (mIsCancelled) {
				return;
			}
			if (issue != null) {
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the handler thread, because the cancel can come after
						// posting but before this runs.
						if (!mIsCancelled && mListener != null) {
							mListener.onLoadIssueDataFromDB(issue);
						}
					}
				});
			} else {
				// Builds the network load on the handler thread with the same handler, so the
				// caller gets what=16 or what=17 there.
				final Runnable download = new IssueDownloadIssuePagesLoadDBThreadClosure2(this);
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mIsCancelled) {
							download.run();
						}
						// Handles an interrupt that races the check above: if interrupt ran before
						// mDownload was assigned, the new download is shut down here.
						IssueDownload d = mDownload;
						if (mIsCancelled && d != null) {
							d.shutdown();
						}
					}
				});
			}
		}
	}

	/** SAX handler of the issue descriptor. */
	private static class IssueXMLHandler extends DefaultHandler {
		private final int mRequestedId;
		private Issue mIssue;
		private final ArrayList<Issue.Page> mPages = new ArrayList<Issue.Page>();
		private final ArrayList<Issue.SearchType> mSearches = new ArrayList<Issue.SearchType>();
		/**
		 * Interstitials of the page that is open; cleared at each page, add-on start and end, so
		 * one page's entries never reach the next.
		 */
		private final ArrayList<Issue.Page> mInterstitials = new ArrayList<Issue.Page>();
		/** page whose interstitials are being read */
		private Issue.Page mOpenPage;

		IssueXMLHandler(int requestedId) {
			mRequestedId = requestedId;
		}

		Issue getIssue() {
			return mIssue;
		}

		/**
		 * Uses localName when the parser fills it and qName otherwise, so both parser modes match
		 * the same element names.
		 */
		private static String name(String localName, String qName) {
			return (localName == null || localName.length() == 0) ? qName : localName;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes a) throws SAXException {
			String n = name(localName, qName);
			if (n.equals("issue")) {
				mIssue = new Issue();
				// A missing id falls back to the requested id; the other attributes get fixed
				// defaults.
				mIssue.mIssueId = getInt(a, "id", mRequestedId);
				mIssue.mMagazineId = getInt(a, "magazine_id", getDefaultMagazineId());
				mIssue.mPrinterId = getInt(a, "printer_id", -1);
				mIssue.mPublisherId = getInt(a, "publisher_id", -1);
				mIssue.mPublicationName = getString(a, "publication_name", "");
				mIssue.mIssueName = getString(a, "issue_name", "");
				mIssue.mPublisherMail = getString(a, "publisher_mail", null);
				mIssue.mIsRightToLeft = getBool(a, "rightToLeft");
				mIssue.mIsWishlistEnabled = getBool(a, "wishlist");
				mIssue.mHasSingleMode = getBool(a, "single_mode");
				mIssue.mOfflineSearch = getString(a, "offline_search", "");
				mIssue.mNewsText = getString(a, "news", null);
				mIssue.mNewsUrl = getString(a, "news_url", null);
				mIssue.mNewsIconUrl = getString(a, "news_icon", null);
			} else if (mIssue == null) {
				// Elements before the issue element are ignored.
				return;
			} else if (n.equals("search")) {
				mSearches.add(new Issue.SearchType(getString(a, "name", ""), getString(a, "url", "")));
			} else if (n.equals("page")) {
				// Pages are appended in document order, and that order becomes their index in
				// mPages.
				mOpenPage = readPage(a);
				mInterstitials.clear();
				mPages.add(mOpenPage);
			} else if (n.equals("left_addon")) {
				mOpenPage = readPage(a);
				mInterstitials.clear();
				// A second left_addon replaces the first; the same holds for right_addon.
				mIssue.mLeftAddon = mOpenPage;
			} else if (n.equals("right_addon")) {
				mOpenPage = readPage(a);
				mInterstitials.clear();
				mIssue.mRightAddon = mOpenPage;
			} else if (n.equals("interstitial")) {
				// An interstitial outside a page or add-on is ignored.
				if (mOpenPage != null) {
					mInterstitials.add(readPage(a));
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			String n = name(localName, qName);
			if (mIssue == null) {
				return;
			}
			if (n.equals("page") || n.equals("left_addon") || n.equals("right_addon")) {
				// A page without interstitials keeps a null array, which getInterstitials reports
				// as none.
				if (mOpenPage != null && mInterstitials.size() > 0) {
					mOpenPage.mInterstitials = mInterstitials.toArray(new Issue.Page[mInterstitials.size()]);
				}
				mInterstitials.clear();
				mOpenPage = null;
			} else if (n.equals("issue")) {
				// The page and search arrays are built only when the issue element closes.
				mIssue.mPages = mPages.toArray(new Issue.Page[mPages.size()]);
				// No search elements gives null rather than an empty array, matching
				// getSearchTypes.
				mIssue.mSearchTypes = mSearches.size() > 0 ? mSearches.toArray(new Issue.SearchType[mSearches.size()]) : null;
			}
		}

		/**
		 * Reads pages, add-ons and interstitials alike; an absent audio_sequentialpage_end gives
		 * -5 and an absent contentType gives "image/jpeg".
		 */
		private static Issue.Page readPage(Attributes a) {
			Issue.Page p = new Issue.Page();
			p.mId = getInt(a, "id", -1);
			p.mSequentialPage = getInt(a, "sequential_page", 0);
			p.mPageName = getString(a, "name", "");
			p.mPageWidth = getFloat(a, "width", 0f);
			p.mPageHeight = getFloat(a, "height", 0f);
			p.mContentType = getString(a, "contentType", "image/jpeg");
			p.mIPhoneImageUrl = getString(a, "iphoneImage", null);
			p.mPageThumbUrl = getString(a, "thumb", null);
			p.mPagePdfUrl = getString(a, "pdf", null);
			p.mMusicAutostart = getBool(a, "audioautostart");
			p.mMusicSequentialPageEnd = getInt(a, "audio_sequentialpage_end", -5);
			p.mMusicUrl = getString(a, "audio_url", null);
			p.mPageType = getString(a, "type", "");
			p.mPageUrl = getString(a, "url", "");
			return p;
		}

		private static String getString(Attributes a, String name, String def) {
			// Tries the attribute without a namespace first, then by qualified name.
			String v = a.getValue("", name);
			if (v == null) {
				v = a.getValue(name);
			}
			return v == null ? def : v;
		}

		private static int getInt(Attributes a, String name, int def) {
			String v = getString(a, name, null);
			if (v == null) {
				return def;
			}
			// Example: "612.6" fails parseInt, parses as a float and rounds to 613; "abc" fails
			// both and yields def.
			try {
				return Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
				try {
					return Math.round(Float.parseFloat(v.trim()));
				} catch (NumberFormatException e2) {
					return def;
				}
			}
		}

		private static float getFloat(Attributes a, String name, float def) {
			String v = getString(a, name, null);
			if (v == null) {
				return def;
			}
			try {
				return Float.parseFloat(v.trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/**
		 * After trimming, "1", "true" or "yes" in any case is true; anything else, including an
		 * absent attribute, is false.
		 */
		private static boolean getBool(Attributes a, String name) {
			String v = getString(a, name, null);
			if (v == null) {
				return false;
			}
			v = v.trim();
			return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes");
		}
	}
}

/**
 * Posted to the handler thread by IssuePagesLoadDBThread when the issue is not stored.
 */
class IssueDownloadIssuePagesLoadDBThreadClosure2 implements Runnable {

    final IssueDownload.IssuePagesLoadDBThread outerThread;

    IssueDownloadIssuePagesLoadDBThreadClosure2(IssueDownload.IssuePagesLoadDBThread outerthread) {
        this.outerThread = outerthread;
    }

    @Override
    public void run() {
        // Stored in mDownload so that a later interrupt of the thread can shut the network load
        // down.
        outerThread.mDownload = new IssueDownload(outerThread.mIssueId, outerThread.mCallbackHandler);
    }
}
