/*
 * Builds one shared object that opens the main application database and every auxiliary database
 * helper, keeping a readable and a writable handle for most of them so callers reuse open
 * connections. getDBInstance creates it lazily, and all opening happens in the constructor, so the
 * first caller pays for every database. The Amazon and Google purchase helpers are handed out as
 * helpers rather than handles. shutdown closes everything and drops the instance, after which
 * getDBInstance builds and reopens a fresh one.
 */
package com.galtero.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.galtero.GalteRoApplication;

public class DBHelper {

	/**
	 * Helper for the main database, whose handles are mDB and mWDB.
	 */
	private DBOpenHelper mDBHelper;

	private AuxDB.QueuedIssueDBHelper mQueuedIssueDBHelper;

	private AuxDB.IssueCacheDBHelper mIssueCacheDBHelper;

	private AuxDB.FullIssueDBHelper mFullIssueDBHelper;

	private AuxDB.TwoWayAuthorizationDBHelper mTwoWayAuthorizationHelper;

	private AuxDB.AmazonIAPDBHelper mAmazonIAPDBHelper;

	private AuxDB.CoverSizeHintCacheHelper mCoverSizeHintCacheHelper;

	private AuxDB.PartialIssueListHelper mPartialIssueListHelper;

	private AuxDB.RolloverHelper mRolloverHelper;

	private AuxDB.HTMLinkDescriptionHelper mHTMLDescriptionHelper;
	
	private AuxDB.GoogleIAPDBHelper mGoogleIAPDBHelper;

	/**
	 * These handle pairs are assigned only in the constructor, so they stay fixed for the life of
	 * this instance.
	 */
	private SQLiteDatabase mDB;
	private SQLiteDatabase mWDB;
	

	private SQLiteDatabase mQueuedIssueDB;
	private SQLiteDatabase mQueuedIssueWritableDB;

	private SQLiteDatabase mIssueCacheDB;
	private SQLiteDatabase mIssueCacheWritableDB;

	private SQLiteDatabase mFullIssueDB;
	private SQLiteDatabase mFullIssueWritableDB;

	private SQLiteDatabase mTwoWayAuthorizationDB;
	private SQLiteDatabase mTwoWayAuthorizationWritableDB;

	private SQLiteDatabase mCoverSizeHintCacheDB;
	private SQLiteDatabase mCoverSizeHintCacheWritableDB;

	private SQLiteDatabase mPartialIssueListDB;
	private SQLiteDatabase mPartialIssueListWritableDB;

	private SQLiteDatabase mRolloverDB;
	private SQLiteDatabase mRolloverWritableDB;

	private SQLiteDatabase mHTMLDescDB;
	private SQLiteDatabase mHTMLDescWritableDB;
	
	/**
	 * Cleared by shutdown so the next getDBInstance constructs a new helper.
	 */
	private static DBHelper mInstance = null;
	
	public static DBHelper getDBInstance(){
		if(mInstance == null){
			mInstance = new DBHelper();
		}
		return mInstance;
	}	

	/**
	 * Readable handle of the main database, obtained after the writable one in the constructor.
	 */
	public SQLiteDatabase getReadableDB() {
		return mDB;
	}

	public SQLiteDatabase getWritableDB() {
		return mWDB;
	}

	public SQLiteDatabase getQueuedIssueDB() {
		return mQueuedIssueDB;
	}

	public SQLiteDatabase getQueuedIssueWritableDB() {
		return mQueuedIssueWritableDB;
	}

	public SQLiteDatabase getIssueCacheDB() {
		return mIssueCacheDB;
	}

	public SQLiteDatabase getIssueCacheWritableDB() {
		return mIssueCacheWritableDB;
	}

	public SQLiteDatabase getFullIssueDB() {
		return mFullIssueDB;
	}

	public SQLiteDatabase getFullIssueWritableDB() {
		return mFullIssueWritableDB;
	}

	public SQLiteDatabase getTwoWayAuthorizationDB() {
		return mTwoWayAuthorizationDB;
	}

	public SQLiteDatabase getTwoWayAuthorizationWritableDB() {
		return mTwoWayAuthorizationWritableDB;
	}

	public AuxDB.AmazonIAPDBHelper getIAPHelper() {
		return mAmazonIAPDBHelper;
	}

	public SQLiteDatabase getCoverSizeHintCacheDB() {
		return mCoverSizeHintCacheDB;
	}

	public SQLiteDatabase getCoverSizeHintCacheWritableDB() {
		return mCoverSizeHintCacheWritableDB;
	}

	public SQLiteDatabase getPartialIssueListDB() {
		return mPartialIssueListDB;
	}

	public SQLiteDatabase getPartialIssueListWritableDB() {
		return mPartialIssueListWritableDB;
	}

	public AuxDB.RolloverHelper getRolloverHelper() {
		return mRolloverHelper;
	}

	public SQLiteDatabase getRolloverDB() {
		return mRolloverDB;
	}

	public SQLiteDatabase getRolloverWritableDB() {
		return mRolloverWritableDB;
	}

	public AuxDB.HTMLinkDescriptionHelper getHTMLDescriptionHelper() {
		return mHTMLDescriptionHelper;
	}

	public SQLiteDatabase getHTMLDescriptionDB() {
		return mHTMLDescDB;
	}

	public SQLiteDatabase getHTMLDescriptionWritableDB() {
		return mHTMLDescWritableDB;
	}
	
	/** Получение Helper'а для управления Google In-App Billing.*/
	public AuxDB.GoogleIAPDBHelper getGoogleIAPHelper(){
		return mGoogleIAPDBHelper;
	}

	/**
	 * Closes the readable handle, the writable handle and then the helper of each database in
	 * turn. The first SQLiteException ends the sequence and is discarded, leaving later databases
	 * open, but mInstance is cleared either way.
	 */
	public void shutdown() {
		try {
			mDB.close();
			mWDB.close();
			mDBHelper.close();

			mQueuedIssueDB.close();
			mQueuedIssueWritableDB.close();
			mQueuedIssueDBHelper.close();

			mIssueCacheDB.close();
			mIssueCacheWritableDB.close();
			mIssueCacheDBHelper.close();

			mFullIssueDB.close();
			mFullIssueWritableDB.close();
			mFullIssueDBHelper.close();

			mTwoWayAuthorizationDB.close();
			mTwoWayAuthorizationWritableDB.close();
			mTwoWayAuthorizationHelper.close();

			// No handles are cached for this helper, so its databases are fetched here just to
			// close them; the Google helper below is handled the same way.
			mAmazonIAPDBHelper.getReadableDatabase().close();
			mAmazonIAPDBHelper.getWritableDatabase().close();
			mAmazonIAPDBHelper.close();

			mCoverSizeHintCacheDB.close();
			mCoverSizeHintCacheWritableDB.close();
			mCoverSizeHintCacheHelper.close();
			
			mPartialIssueListDB.close();
			mPartialIssueListWritableDB.close();
			mPartialIssueListHelper.close();
			
			// Rollover and HTML description close the writable handle before the readable one, the
			// reverse order of the databases above.
			mRolloverWritableDB.close();
			mRolloverDB.close();
			mRolloverHelper.close();
			
			mHTMLDescWritableDB.close();
			mHTMLDescDB.close();
			mHTMLDescriptionHelper.close();
			
			mGoogleIAPDBHelper.getReadableDatabase().close();
			mGoogleIAPDBHelper.getWritableDatabase().close();
			mGoogleIAPDBHelper.close();	
					
		}
		catch (SQLiteException e) {
		}
		
		mInstance = null;
	}

	/**
	 * Runs on the first getDBInstance call and opens every database at once;
	 * GalteRoApplication.getInstance() must already return the application, since it is the
	 * context for the main helper.
	 */
	private DBHelper() {

		mDBHelper = new DBOpenHelper(GalteRoApplication.getInstance());
		// The writable handle is taken first and passed to reorganizeFileCache before any
		// auxiliary database is opened.
		mWDB = mDBHelper.getWritableDatabase();
		mDB = mDBHelper.getReadableDatabase();
		mDBHelper.reorganizeFileCache(mWDB);

		// Auxiliary helpers take no context; each is asked for a readable and then a writable
		// handle.
		mQueuedIssueDBHelper = new AuxDB.QueuedIssueDBHelper();
		mQueuedIssueDB = mQueuedIssueDBHelper.getReadableDatabase();
		mQueuedIssueWritableDB = mQueuedIssueDBHelper.getWritableDatabase();

		mIssueCacheDBHelper = new AuxDB.IssueCacheDBHelper();
		mIssueCacheDB = mIssueCacheDBHelper.getReadableDatabase();
		mIssueCacheWritableDB = mIssueCacheDBHelper.getWritableDatabase();

		mFullIssueDBHelper = new AuxDB.FullIssueDBHelper();
		mFullIssueDB = mFullIssueDBHelper.getReadableDatabase();
		mFullIssueWritableDB = mFullIssueDBHelper.getWritableDatabase();

		mTwoWayAuthorizationHelper = new AuxDB.TwoWayAuthorizationDBHelper();
		mTwoWayAuthorizationDB = mTwoWayAuthorizationHelper.getReadableDatabase();
		mTwoWayAuthorizationWritableDB = mTwoWayAuthorizationHelper.getWritableDatabase();

		// Only the helper is kept and returned by getIAPHelper; no handles are cached for it.
		mAmazonIAPDBHelper = new AuxDB.AmazonIAPDBHelper();

		mCoverSizeHintCacheHelper = new AuxDB.CoverSizeHintCacheHelper();
		mCoverSizeHintCacheDB = mCoverSizeHintCacheHelper.getReadableDatabase();
		mCoverSizeHintCacheWritableDB = mCoverSizeHintCacheHelper.getWritableDatabase();
		
		mPartialIssueListHelper = new AuxDB.PartialIssueListHelper();
		mPartialIssueListDB = mPartialIssueListHelper.getReadableDatabase();
		mPartialIssueListWritableDB = mPartialIssueListHelper.getWritableDatabase();
		
		mRolloverHelper = new AuxDB.RolloverHelper();
		mRolloverDB = mRolloverHelper.getReadableDatabase();
		mRolloverWritableDB = mRolloverHelper.getWritableDatabase();
		
		mHTMLDescriptionHelper = new AuxDB.HTMLinkDescriptionHelper();
		mHTMLDescDB = mHTMLDescriptionHelper.getReadableDatabase();
		mHTMLDescWritableDB = mHTMLDescriptionHelper.getWritableDatabase();		
		
		// Likewise kept as a helper only and returned by getGoogleIAPHelper.
		mGoogleIAPDBHelper = new AuxDB.GoogleIAPDBHelper();
	}
}
