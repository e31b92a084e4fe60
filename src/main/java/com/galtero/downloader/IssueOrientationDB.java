package com.galtero.downloader;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.Pair;

import com.galtero.GalteRoApplication;
import com.galtero.db.AuxDB;
import com.galtero.db.DBHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps portrait (main) and landscape issue ids onto each other. The orientation data of an
 * issue (OrientationXMLHandler) is kept with the issue list entry, as JSON in the
 * partial issue list database (keys mIsDualOrientation / mLandscapeIssueId).
 * An id that is not in the list is treated as a single-orientation issue.
 */
public class IssueOrientationDB {
	private static final String LOG_TAG = "IssueOrientationDB";

	private static final String[] COLUMNS = new String[] {
		AuxDB.PartialIssueListHelper.PARTIALISSUELIST_FIELD_ISSUEID,
		AuxDB.PartialIssueListHelper.PARTIALISSUELIST_FIELD_ISSUEDATA
	};

	private IssueOrientationDB() {
	}

	/**
	 * @param issueId a portrait (main) or landscape issue id
	 * @return the main (portrait) issue id
	 */
	public static int getMainIssueId(int issueId) {
		SQLiteDatabase db = getDB();
		if (db == null) {
			// Without the list database every id is its own main id.
			return issueId;
		}
		int ret = issueId;
		Cursor cr = null;
		try {
			// An id that has its own list entry is a main id and is returned unchanged.
			cr = db.query(AuxDB.PartialIssueListHelper.PARTIALISSUELIST_TABLE, COLUMNS,
					AuxDB.PartialIssueListHelper.PARTIALISSUELIST_FIELD_ISSUEID + "=" + issueId, null, null, null, null);
			if (cr.getCount() == 0) {
				cr.close();
				// LIKE on the JSON text is only a prefilter: for id 12 it also matches
				// "mLandscapeIssueId":123, so each candidate is checked exactly below.
				cr = db.query(AuxDB.PartialIssueListHelper.PARTIALISSUELIST_TABLE, COLUMNS,
						AuxDB.PartialIssueListHelper.PARTIALISSUELIST_FIELD_ISSUEDATA + " LIKE '%\"mLandscapeIssueId\":" + issueId + "%'",
						null, null, null, null);
				while (cr.moveToNext()) {
					if (readLandscapeId(cr.getInt(0), cr.getString(1)) == issueId) {
						ret = cr.getInt(0);
						break;
					}
				}
			}
		} catch (SQLiteException e) {
			Log.e(LOG_TAG, "getMainIssueId()", e);
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		return ret;
	}

	/**
	 * @param mainIssueId an issue id (a landscape id is mapped to its main id first)
	 * @return (portrait id, landscape id); both are the same for a single-orientation issue
	 */
	public static Pair<Integer, Integer> getDualIssueInfo(int mainIssueId) {
		int mainId = getMainIssueId(mainIssueId);
		// A single-orientation issue, or a lookup that fails, gives the main id for both
		// orientations.
		int landscapeId = mainId;
		SQLiteDatabase db = getDB();
		if (db != null) {
			Cursor cr = null;
			try {
				cr = db.query(AuxDB.PartialIssueListHelper.PARTIALISSUELIST_TABLE, COLUMNS,
						AuxDB.PartialIssueListHelper.PARTIALISSUELIST_FIELD_ISSUEID + "=" + mainId, null, null, null, null);
				if (cr.moveToFirst()) {
					landscapeId = readLandscapeId(mainId, cr.getString(1));
				}
			} catch (SQLiteException e) {
				Log.e(LOG_TAG, "getDualIssueInfo()", e);
			} finally {
				if (cr != null) {
					cr.close();
				}
			}
		}
		return new Pair<Integer, Integer>(Integer.valueOf(mainId), Integer.valueOf(landscapeId));
	}

	/**
	 * @return the id of the issue variant for the current screen orientation of ctx
	 */
	public static int getIssueIdByOrientation(int issueId, Context ctx) {
		Pair<Integer, Integer> ids = getDualIssueInfo(issueId);
		int orientation = ctx.getResources().getConfiguration().orientation;
		// Any orientation other than landscape, including undefined, selects the portrait id.
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? ids.second.intValue() : ids.first.intValue();
	}

	/** @return the landscape id stored in the issue JSON, or issueId for a single-orientation issue */
	private static int readLandscapeId(int issueId, String json) {
		if (json == null) {
			return issueId;
		}
		try {
			JSONObject obj = new JSONObject(json);
			// A landscape id counts only when mIsDualOrientation is true; without it the issue is
			// single-orientation.
			if (obj.optBoolean("mIsDualOrientation", false) && obj.has("mLandscapeIssueId")) {
				return obj.getInt("mLandscapeIssueId");
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "readLandscapeId()", e);
		}
		return issueId;
	}

	private static SQLiteDatabase getDB() {
		GalteRoApplication app = GalteRoApplication.getInstance();
		DBHelper dbh = app == null ? null : app.getDatabaseHelper();
		return dbh == null ? null : dbh.getPartialIssueListDB();
	}
}
