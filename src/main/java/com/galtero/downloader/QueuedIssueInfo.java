/*
 * Keeps the per-issue download queue in the "fullissuequeue" SQLite table: magazine id, issue id,
 * next page to fetch, total pages, a media flag and an insertion time. Each public request method
 * posts a Runnable to one background HandlerThread, so these database reads and writes run one at
 * a time in the order they were posted. Query results go back through a second Handler on the main
 * looper, so callbacks run on the UI thread. A static helper, which the caller runs synchronously,
 * marks issues as downloaded in the main activity's issue cache using both the queue table and the
 * "fullissues" table.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.GalneRen.GalneRen.R;
import com.galtero.GalteRoApplication;
import com.galtero.db.DBHelper;

import java.util.Date;

/**
 *
 * Full issue download queue.
 */

public class QueuedIssueInfo {

	private static final String LOG_TAG = "QueuedIssueInfo";
	private static final boolean DEBUG = false;

	private HandlerThread mQueuedIssueInfoThread = null;
	private Handler mQueuedIssueInfoHandler = null;
	/**
	 * Bound to the main looper, so every callback interface method runs on the UI thread rather
	 * than on the worker.
	 */
	private Handler mQueuedIssueInfoCallbacksHandler = null;

	/**
	 * Created on the first getInstance() call and then reused, so all callers share one worker
	 * thread and its ordering.
	 */
	private static QueuedIssueInfo mInstance = null;

	/**
	 * Cursor readers fetch these columns by index: 0 magazine id, 1 starting page, 2 page count, 3
	 * media flag stored as 0/1, 4 issue id. Reordering this array silently changes what every
	 * getInt call returns.
	 */
	private static final String[] QUERYISSUEDOWNLOADINFO = {
		"issuequeue_magid",
		"startpage",
		"numpages",
		"ismediaload",
		"issue_id"};


	private QueuedIssueInfo() {
		mQueuedIssueInfoThread = new HandlerThread("QueuedIssueInfo");
		// start() must come before getLooper(), which waits until the new thread has created its
		// looper.
		mQueuedIssueInfoThread.start();

		Looper looper = mQueuedIssueInfoThread.getLooper();
		mQueuedIssueInfoHandler = new Handler(looper);	// data manipulation

		// source of callbacks from worker thread
		mQueuedIssueInfoCallbacksHandler = new Handler(Looper.getMainLooper());
	}

	public static QueuedIssueInfo getInstance() {
		if (mInstance == null) {
			mInstance = new QueuedIssueInfo();
		}

		return mInstance;
	}

	/**
	 * Returns at once; the callback later receives null data when the issue has no queue row.
	 */
	public void getQueuedIssueInfo(int issueId, IOnQueuedIssueInfoCallback cbk) {
		mQueuedIssueInfoHandler.post(new GetQueuedIssueInfoRunnable(issueId, cbk));
	}

	/**
	 * The callback receives the row with the smallest insertion time, or null when the queue is
	 * empty.
	 */
	public void getQueuedIssueInfoFirstElement(IOnQueuedIssueInfoFirstElementCallback cbk) {
		mQueuedIssueInfoHandler.post(new GetQueuedIssueInfoFirstElementRunnable(cbk));
	}

	public void getQueuedIssueInfoQueueEmptyFlag(IOnQueueEmptyCallback cbk) {
		mQueuedIssueInfoHandler.post(new GetQueuedIssueInfoQueueEmptyFlagRunnable(cbk));
	}

	public void setIssueDownloadParameters(int magazineId,
											int issueId,
											int startPage,
											int totalPages,
											boolean isMediaRequired)
	{
		// Writes the row asynchronously, so a read posted after this call still sees the new
		// values, because both run in posting order on the same thread.
		mQueuedIssueInfoHandler.post(new SetIssueDownloadParametersRunnable(magazineId,
				issueId, startPage, totalPages, isMediaRequired));
	}

	public void updateDownloadStartingPage(int issueId) {
		// Advances the issue's stored starting page by one; see the runnable for the missing-row
		// case.
		mQueuedIssueInfoHandler.post(new UpdateDownloadStartingPageRunnable(issueId));
	}

	public void deleteQueuedIssueInfo(int issueId) {
		// Matches on issue id only, so rows for that issue under any magazine id are removed.
		mQueuedIssueInfoHandler.post(new DeleteQueuedIssueInfoRunnable(issueId));
	}

	public void resetStartingDownloadPage(int issueId) {
		// Sets the starting page back to 0 only if a row exists for the configured magazine;
		// otherwise it does nothing.
		mQueuedIssueInfoHandler.post(new ResetQueuedIssueInfoStartingDownloadPageRunnable(issueId));
	}

	/**
	 * Set fully downloaded flags in main activity issue cache according to what is in issue DB.
	 *
	 * This is synchronous Db call and must be run in background thread.
	 *
	 */
	public static void setDownloadedFlagsInMainActivityIssueCache() {
		
		// Runs on the caller's thread, not the worker, so it may read while a posted write is
		// still pending.
		SQLiteDatabase db = DBHelper.getDBInstance().getQueuedIssueDB();

		Cursor cr = db.query("fullissuequeue",
				QUERYISSUEDOWNLOADINFO, null, null, null, null, "instime");

		IssueCache mainActivityIC = GalteRoApplication.getInstance().getMainActivityIssueCache();
		// moveToFirst is followed by a count check, because the do-while body would read from an
		// empty cursor otherwise.
		cr.moveToFirst();
		if (cr.getCount() > 0) {
			do {
				int issueId = cr.getInt(4); // issue_id

				mainActivityIC.setDownloaded(issueId, true);

			} while (cr.moveToNext());
		}
		cr.close();

        // Issues that are fully downloaded are kept in a separate database, so both sources are
        // merged into the cache.
        db = DBHelper.getDBInstance().getFullIssueDB();
        cr = db.query("fullissues",
                new String[] {"issue_id"}, null, null, null, null, null);
        cr.moveToFirst();
        if (cr.getCount() > 0) {
            do {
                int issueId = cr.getInt(0); // issue_id

                mainActivityIC.setDownloaded(issueId, true);

            } while (cr.moveToNext());
        }
        cr.close();

	}

	/**
	 * Its fields are filled only by this class's runnables; outside code can only read them
	 * through the getters.
	 */
	public static class QueuedIssueData {
		private int magazineId;
		private int issueId;
		private int downloadStartingPage;
		private int issueTotalPages;
		private boolean isMediaLoadRequired;

		public int getMagazineId() {
			return magazineId;
		}

		public int getIssueId() {
			return issueId;
		}

		public int getDownloadStartingPage() {
			return downloadStartingPage;
		}

		public int getIssueTotalPages() {
			return issueTotalPages;
		}

		public boolean isMediaLoadRequired() {
			return isMediaLoadRequired;
		}

		@Override
		public String toString() {
			return "{"
					+ " issueId==" + issueId
					+ ", magazineId==" + magazineId
					+ ", pages " + downloadStartingPage + "/" + issueTotalPages
					+ ", media load required==" + isMediaLoadRequired
					+ " }";
		}
	}

	public interface IOnQueuedIssueInfoCallback
	{
		void onQueuedIssueInfoObtained(int issueId, QueuedIssueData data);
	}

	public interface IOnQueuedIssueInfoFirstElementCallback
	{
		void onQueuedIssueInfoFirstElementObtained(QueuedIssueData data);
	}

	public interface IOnQueueEmptyCallback
	{
		void onQueuedIssueInfoEmpty(boolean isEmpty);
	}


	/**
	 * Queries on the worker thread, then hands the result to a nested runnable that invokes the
	 * caller's callback on the main thread.
	 */
	private class GetQueuedIssueInfoRunnable implements Runnable {

		private IOnQueuedIssueInfoCallback mCbk = null;
		private int mIssueId = -1;

		public GetQueuedIssueInfoRunnable(int issueId, IOnQueuedIssueInfoCallback cbk) {
			mIssueId = issueId;
			mCbk = cbk;
		}

		@Override
		public void run() {

			QueuedIssueData result = null;
			SQLiteDatabase db = GalteRoApplication.getInstance()
															.getDatabaseHelper()
															.getQueuedIssueDB();
			// The issue id is an int, so concatenating it into the selection always yields a
			// numeric comparison.
			Cursor cr = db.query("fullissuequeue", QUERYISSUEDOWNLOADINFO,
					"issue_id=" + mIssueId, null, null, null, null);
			cr.moveToFirst();
			if (cr.getCount() > 0) {
				result = new QueuedIssueData();
				result.magazineId = cr.getInt(0); //"issuequeue_magid"
				result.issueId = mIssueId;
				result.downloadStartingPage = cr.getInt(1); //"startpage"
				result.issueTotalPages = cr.getInt(2); //"numpages"
				// The media flag is stored as an integer; any nonzero value counts as true.
				result.isMediaLoadRequired = (cr.getInt(3) != 0); //"ismediaload"
			}

			cr.close();

			mQueuedIssueInfoCallbacksHandler.post(new GetQueuedIssueInfoCallbackRunnable(result));
		}

		private class GetQueuedIssueInfoCallbackRunnable implements Runnable {
			private QueuedIssueData mRet = null;

			public GetQueuedIssueInfoCallbackRunnable(QueuedIssueData ret) {
				mRet = ret;
			}

			@Override
			public void run() {
				if (mCbk != null) {
					mCbk.onQueuedIssueInfoObtained(mIssueId, mRet);
					// Clearing the reference makes the callback fire at most once and releases the
					// caller's listener.
					mCbk = null;
				}

			}
		}
	}

	private class GetQueuedIssueInfoFirstElementRunnable implements Runnable {

		private IOnQueuedIssueInfoFirstElementCallback mCbk = null;
		public GetQueuedIssueInfoFirstElementRunnable(IOnQueuedIssueInfoFirstElementCallback cbk) {
			mCbk = cbk;
		}

		@Override
		public void run() {

			QueuedIssueData result = null;

			SQLiteDatabase db = DBHelper.getDBInstance().getQueuedIssueDB();

			// The LIMIT clause is appended to the order-by argument, so only the earliest-inserted
			// row comes back.
			Cursor cr = db.query("fullissuequeue", QUERYISSUEDOWNLOADINFO, null, null, null, null, "instime LIMIT 1");
			cr.moveToFirst();
			if (cr.getCount() > 0) {
				result = new QueuedIssueData();
				// The issue id here comes from column 4, because no issue id is supplied to this
				// request.
				result.issueId = cr.getInt(4);	//"issue_id"
				result.magazineId = cr.getInt(0); //"issuequeue_magid"
				result.downloadStartingPage = cr.getInt(1); //"startpage"
				result.issueTotalPages = cr.getInt(2); //"numpages"
				result.isMediaLoadRequired = (cr.getInt(3) != 0); //"ismediaload"
			}
			cr.close();

			mQueuedIssueInfoCallbacksHandler.post(new GetQueuedIssueInfoFirstElementCallbackRunnable(result));
		}

		private class GetQueuedIssueInfoFirstElementCallbackRunnable implements Runnable {

			private QueuedIssueData mRet = null;

			public GetQueuedIssueInfoFirstElementCallbackRunnable(QueuedIssueData ret) {
				mRet = ret;
			}

			@Override
			public void run() {
				if (mCbk != null) {
					mCbk.onQueuedIssueInfoFirstElementObtained(mRet);
					mCbk = null;
				}
			}
		}
	}

	private class GetQueuedIssueInfoQueueEmptyFlagRunnable implements Runnable {

		IOnQueueEmptyCallback mCbk = null;
		public GetQueuedIssueInfoQueueEmptyFlagRunnable(IOnQueueEmptyCallback cbk) {
			mCbk = cbk;
		}

		@Override
		public void run() {
			SQLiteDatabase db = DBHelper.getDBInstance().getQueuedIssueDB();

			// An aggregate count() query always returns exactly one row, so moveToFirst is not
			// checked before reading.
			Cursor cr = db.query("fullissuequeue",
								 new String[] {"count()"},
								 null, null, null, null, null);

			cr.moveToFirst();

			boolean isEmpty = (cr.getInt(0) == 0);
			cr.close();

			mQueuedIssueInfoCallbacksHandler.post(new GetQueuedIssueInfoQueueEmptyFlagCallbackRunnable(isEmpty));
		}

		private class GetQueuedIssueInfoQueueEmptyFlagCallbackRunnable implements Runnable {

			private boolean mRet = false;

			public GetQueuedIssueInfoQueueEmptyFlagCallbackRunnable(boolean ret) {
				mRet = ret;
			}

			@Override
			public void run() {
				if (mCbk != null) {
					mCbk.onQueuedIssueInfoEmpty(mRet);
					mCbk = null;
				}
			}
		}

	}

	private class SetIssueDownloadParametersRunnable implements Runnable {

		private int mMagazineId;
		private int mIssueId;
		private int mStartPage;
		private int mTotalPages;
		private boolean mIsMediaRequired;

		public SetIssueDownloadParametersRunnable(int magazineId,
												int issueId,
												int startPage,
												int totalPages,
												boolean isMediaRequired)
		{
			this.mMagazineId = magazineId;
			this.mIssueId = issueId;
			this.mStartPage = startPage;
			this.mTotalPages = totalPages;
			this.mIsMediaRequired = isMediaRequired;
		}

		@Override
		public void run() {
			ContentValues ucv = new ContentValues();

			Date dt = new Date();
			// Milliseconds since the epoch; this value orders the queue for the first-element
			// query and for the cache helper.
			long dtRaw = dt.getTime();

			ucv.put("issuequeue_magid", mMagazineId);
			ucv.put("issue_id", mIssueId);
			ucv.put("startpage", mStartPage);
			ucv.put("numpages", mTotalPages);
			ucv.put("ismediaload", (mIsMediaRequired ? 1 : 0));
			ucv.put("instime", dtRaw);

			SQLiteDatabase db = DBHelper.getDBInstance().getQueuedIssueWritableDB();
			// replace inserts a row, or on a uniqueness conflict deletes the clashing row and
			// inserts this one; the outcome depends on the table's constraints.
			db.replace("fullissuequeue", null, ucv);
		}
	}

	private class UpdateDownloadStartingPageRunnable implements Runnable {

		private int mIssueId;

		public UpdateDownloadStartingPageRunnable(int issueId) {
			this.mIssueId = issueId;
		}

		@Override
		public void run() {
			SQLiteDatabase db = DBHelper.getDBInstance().getQueuedIssueWritableDB();

			ContentValues ucv = new ContentValues();

			GalteRoApplication app = GalteRoApplication.getInstance();
			// The magazine id comes from a string resource and is parsed as an int; a non-numeric
			// value throws NumberFormatException on the worker thread.
			int magazineId =  Integer.valueOf (app.getResources().getString(R.string.magazine_id));

			Cursor cr = db.query("fullissuequeue",
					new String[] {"startpage"},
					"issuequeue_magid=? AND issue_id=?",
					new String[] {String.valueOf(magazineId), String.valueOf(mIssueId)},
					null, null, null);

			cr.moveToFirst();
			// -1 marks a missing row, so the increment below produces 0 for a new row.
			int oldStartPage = -1;
			boolean exists = (cr.getCount() > 0);
			if (exists) {
				oldStartPage = cr.getInt(0);
			}
			cr.close();

			// Example: a stored starting page of 4 becomes 5; with no row, -1 + 1 gives 0.
			ucv.put("startpage", oldStartPage + 1);

			if (exists) {
				db.update("fullissuequeue", ucv, "issuequeue_magid=? AND issue_id=?",
						new String[] {String.valueOf(magazineId), String.valueOf(mIssueId)});
			} else {
				// A row created here holds only the magazine id, issue id and starting page;
				// numpages, ismediaload and instime are not set.
				ucv.put("issuequeue_magid", magazineId);
				ucv.put("issue_id", mIssueId);
				int newRowId = (int)db.insert("fullissuequeue", null, ucv);
			}
		}
	}

	private class DeleteQueuedIssueInfoRunnable implements Runnable {
		private int mIssueId;

		public DeleteQueuedIssueInfoRunnable(int issueId) {
			mIssueId = issueId;
		}

		@Override
		public void run() {
			SQLiteDatabase db = DBHelper.getDBInstance().getQueuedIssueWritableDB();
			// Unlike the update and reset runnables, this delete ignores the configured magazine
			// id.
			db.delete("fullissuequeue", "issue_id=?", new String[] {String.valueOf(mIssueId)});
		}
	}

	private class ResetQueuedIssueInfoStartingDownloadPageRunnable implements Runnable {

		private int mIssueId;

		public ResetQueuedIssueInfoStartingDownloadPageRunnable(int issueId) {
			mIssueId = issueId;
		}

		@Override
		public void run() {

			SQLiteDatabase db = DBHelper.getDBInstance().getQueuedIssueWritableDB();

			ContentValues ucv = new ContentValues();

			GalteRoApplication app = GalteRoApplication.getInstance();
			int magazineId =  Integer.valueOf (app.getResources().getString(R.string.magazine_id));

			Cursor cr = db.query("fullissuequeue",
					new String[] {"count()"},
					"issuequeue_magid=? AND issue_id=?",
					new String[] {String.valueOf(magazineId), String.valueOf(mIssueId)},
					null, null, null);

			cr.moveToFirst();
			// Counting instead of fetching gives a single row, even when no row matches.
			boolean rowExists = (cr.getInt(0) > 0);
			cr.close();

			ucv.put("startpage", 0);

			if (rowExists) {
				// Nothing is inserted when the row is missing, so resetting a page for an issue
				// that is not queued has no effect.
				db.update("fullissuequeue", ucv, "issuequeue_magid=? AND issue_id=?",
						new String[] {String.valueOf(magazineId), String.valueOf(mIssueId)});
			}
		}
	}

}
