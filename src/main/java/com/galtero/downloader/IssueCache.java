package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.galtero.GalteRoApplication;
import com.galtero.db.AuxDB;
import com.galtero.db.DBHelper;

/**
 * Per-issue "downloaded or queued for download" flags of the issue shelf.
 * The flags are kept in memory (read while drawing covers) and mirrored in the
 * issue cache database (AuxDB.IssueCacheDBHelper). All methods are thread-safe.
 */
public class IssueCache {
	private static final String LOG_TAG = "IssueCache";

	/**
	 * Created lazily under the class lock; the constructor reads every flag from the database
	 * once.
	 */
	private static IssueCache mInstance;

	private final SparseBooleanArray mDownloaded = new SparseBooleanArray();

	private IssueCache() {
		loadFromDB();
	}

	public static synchronized IssueCache getInstance() {
		if (mInstance == null) {
			mInstance = new IssueCache();
		}
		return mInstance;
	}

	/** Drops the instance (the database is about to be closed). */
	public static synchronized void shutdown() {
		// The next getInstance() builds a new instance and reloads the flags from the database.
		mInstance = null;
	}

	/** Forgets every flag. */
	public synchronized void clear() {
		mDownloaded.clear();
		SQLiteDatabase db = getWritableDB();
		if (db != null) {
			try {
				db.delete(AuxDB.IssueCacheDBHelper.ISSUECACHE_TABLE_NAME, null, null);
			} catch (SQLiteException e) {
				Log.e(LOG_TAG, "clear()", e);
			}
		}
	}

	/** Sets the "downloaded" flag of an issue. */
	public synchronized void setDownloaded(int issueId, boolean downloaded) {
		// Memory is updated first, so the flag holds for this run even without a database or when
		// the write fails.
		mDownloaded.put(issueId, downloaded);
		SQLiteDatabase db = getWritableDB();
		if (db != null) {
			ContentValues cv = new ContentValues();
			cv.put(AuxDB.IssueCacheDBHelper.ISSUECACHE_FIELD_ISSUEID, issueId);
			// replace() rewrites the whole row, so the index and new-issue columns are reset to 0
			// on every write.
			cv.put(AuxDB.IssueCacheDBHelper.ISSUECACHE_FIELD_INDEX, 0);
			cv.put(AuxDB.IssueCacheDBHelper.ISSUECACHE_FIELD_ISFULLYLOADED, downloaded ? 1 : 0);
			cv.put(AuxDB.IssueCacheDBHelper.ISSUECACHE_FIELD_ISNEWISSUE, 0);
			try {
				db.replace(AuxDB.IssueCacheDBHelper.ISSUECACHE_TABLE_NAME, null, cv);
			} catch (SQLiteException e) {
				Log.e(LOG_TAG, "setDownloaded()", e);
			}
		}
	}

	/** @return the "downloaded" flag of an issue (false when unknown) */
	public synchronized boolean isDownloaded(int issueId) {
		return mDownloaded.get(issueId, false);
	}

	private void loadFromDB() {
		DBHelper dbh = GalteRoApplication.getInstance().getDatabaseHelper();
		// Without a database the cache starts empty and every issue reads as not downloaded.
		SQLiteDatabase db = dbh == null ? null : dbh.getIssueCacheDB();
		if (db == null) {
			return;
		}
		try {
			Cursor cr = db.query(AuxDB.IssueCacheDBHelper.ISSUECACHE_TABLE_NAME,
					new String[] { AuxDB.IssueCacheDBHelper.ISSUECACHE_FIELD_ISSUEID, AuxDB.IssueCacheDBHelper.ISSUECACHE_FIELD_ISFULLYLOADED },
					null, null, null, null, null);
			while (cr.moveToNext()) {
				mDownloaded.put(cr.getInt(0), cr.getInt(1) != 0);
			}
			cr.close();
		} catch (SQLiteException e) {
			Log.e(LOG_TAG, "loadFromDB()", e);
		}
	}

	private SQLiteDatabase getWritableDB() {
		DBHelper dbh = GalteRoApplication.getInstance().getDatabaseHelper();
		return dbh == null ? null : dbh.getIssueCacheWritableDB();
	}
}
