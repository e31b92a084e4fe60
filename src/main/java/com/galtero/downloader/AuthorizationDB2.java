package com.galtero.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.GalteRoApplication;
import com.galtero.db.DBOpenHelper;

/**
 * Store of the authorization data sent to iLogin.php / iLogin_pub.php and of the preview
 * settings of paid issues (main database, see DBOpenHelper):
 * <ul>
 * <li>issueauthref (issueid -&gt; authrefid) and issueauthdata (authrefid -&gt; authlogin): the
 * authorization string of an issue, "&amp;name=value&amp;name=value". Several issues may share one
 * string (an authorized issue group). The publication-level string is kept under issue id -1.</li>
 * <li>issuepreviewsettings: the &lt;settings&gt; of the last iLogin answer per issue.</li>
 * </ul>
 * The methods are synchronous and thread-safe (they are called from worker threads too).
 */
public class AuthorizationDB2 {
	/** Issue id under which the publication-level authorization string is stored. */
	private static final int MAGAZINE_AUTH_ID = -1;

	/** Request parameter names of the login form and of a coupon. */
	private static final String PARAM_LOGIN = "login";
	private static final String PARAM_PASSWORD = "password";
	private static final String PARAM_COUPON = "coupon";

	/**
	 * Preview settings of an issue: the pages a reader without authorization may see, the web
	 * subscription page and the payment methods the publisher allows.
	 */
	public static class AuthorizationSettingsForPreview {
		private final int mIssueId;
		private final int mPreviewFirstPage;
		private final int mPreviewNumPages;
		private final String mRegistrationUrl;
		private final String mAllowedPayments;

		/**
		 * @param previewBegin 1-based first preview page
		 * @param allowedPayments "all" when null
		 */
		public AuthorizationSettingsForPreview(int issueId, int previewBegin, int previewNumPages, String registrationUrl, String allowedPayments) {
			mIssueId = issueId;
			mPreviewFirstPage = previewBegin;
			mPreviewNumPages = previewNumPages;
			mRegistrationUrl = registrationUrl;
			// Defaults to "all" here and in putAuthSettingsForPreview, so a null written and a
			// null read give the same value.
			mAllowedPayments = allowedPayments == null ? "all" : allowedPayments;
		}

		/** @return the 1-based first preview page */
		public int getPreviewFirstPage() {
			return mPreviewFirstPage;
		}

		public int getPreviewNumPages() {
			return mPreviewNumPages;
		}

		/** @return the web subscription URL, may be null or blank */
		public String getRegistrationUrl() {
			return mRegistrationUrl;
		}

		/** @return "all", "paypal", "itunes", "amazon", "play" or "none"; never null */
		public String getAllowedPayments() {
			return mAllowedPayments;
		}
	}

	private AuthorizationDB2() {
	}

	private static SQLiteDatabase getDB() {
		return GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
	}

	/** @return the authorization string of an issue, or null */
	public static synchronized String getIssueAuthorizationString(int issueId) {
		return readAuthString(issueId);
	}

	/** @return the publication-level authorization string, or null when there is none */
	public static synchronized String getMagazineAuthorizationString() {
		return readAuthString(MAGAZINE_AUTH_ID);
	}

	/** Stores an authorization string as it is ("&amp;name=value..."); null is ignored. */
	public static synchronized void setIssueAuthorizationStringRaw(int issueId, String authString) {
		if (authString == null) {
			return;
		}
		SQLiteDatabase db = getDB();
		db.beginTransaction();
		try {
			int refId = readRefId(db, issueId);
			// Updating the shared data row changes the string of every issue pointing at this
			// refId. A missing reference, or a reference whose data row is gone, gets a fresh row.
			if (refId >= 0 && hasData(db, refId)) {
				// update in place: the issues of the same group share the string
				ContentValues cv = new ContentValues();
				cv.put(DBOpenHelper.ISSUEAUTHORIZATIONDATA_FIELD_LOGINDATA, authString);
				db.update(DBOpenHelper.ISSUEAUTHORIZATIONDATA_TABLE, cv,
						DBOpenHelper.ISSUEAUTHORIZATIONDATA_FIELD_REFID + "=" + refId, null);
			} else {
				// In this branch the old refId has no data row, so there is nothing left to
				// delete.
				putNewAuthString(db, issueId, authString);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Stores the login form data of an issue (detached from any issue group). */
	public static synchronized void setIssueAuthorizationString(int issueId, String login, String password) {
		// A null part becomes empty: login null and password "pw" give "&login=&password=pw".
		StringBuilder sb = new StringBuilder();
		sb.append('&').append(PARAM_LOGIN).append('=').append(login == null ? "" : login);
		sb.append('&').append(PARAM_PASSWORD).append('=').append(password == null ? "" : password);
		putDetached(issueId, sb.toString());
	}

	/** Stores the coupon of an issue (detached from any issue group); an empty coupon clears the issue. */
	public static synchronized void setIssueAuthorizationString(int issueId, String couponId) {
		// A whitespace-only coupon counts as empty and clears the issue. Any other coupon is
		// stored untrimmed.
		if (couponId == null || couponId.trim().length() == 0) {
			clearIssue(issueId);
			return;
		}
		putDetached(issueId, "&" + PARAM_COUPON + "=" + couponId);
	}

	/** Forgets the publication-level authorization string. */
	public static synchronized void clearMagazine() {
		clearIssue(MAGAZINE_AUTH_ID);
	}

	/** Forgets the authorization string of an issue (the other issues of its group keep theirs). */
	public static synchronized void clearIssue(int issueId) {
		SQLiteDatabase db = getDB();
		db.beginTransaction();
		try {
			// Read before the reference is deleted. Afterwards readRefId would return -1 and the
			// data row could no longer be found.
			int refId = readRefId(db, issueId);
			db.delete(DBOpenHelper.ISSUEAUTHREFERENCES_TABLE, DBOpenHelper.ISSUEAUTHREFERENCES_FIELD_ISSUEID + "=" + issueId, null);
			if (refId >= 0) {
				// The data row goes only when no other issue still points at it, so the rest of
				// the group keeps the string.
				deleteDataIfOrphan(db, refId);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Makes the given issues share one authorization string: the string of the first of them
	 * that has one (the others are re-pointed to it). Nothing happens when none has a string.
	 */
	public static synchronized void setAuthorizedIssueGroup(int[] issueIds) {
		if (issueIds == null || issueIds.length == 0) {
			return;
		}
		SQLiteDatabase db = getDB();
		db.beginTransaction();
		try {
			int groupRefId = -1;
			// Stops at the first issue that has a data row, so the order of issueIds decides whose
			// string wins. Example: {5, 7} where only 7 has a string (refId 3) leaves both
			// pointing at 3.
			for (int i = 0; i < issueIds.length && groupRefId < 0; i++) {
				int refId = readRefId(db, issueIds[i]);
				if (refId >= 0 && hasData(db, refId)) {
					groupRefId = refId;
				}
			}
			if (groupRefId >= 0) {
				for (int i = 0; i < issueIds.length; i++) {
					int oldRefId = readRefId(db, issueIds[i]);
					// Issues already in the group are skipped, so their row is never checked as an
					// orphan.
					if (oldRefId == groupRefId) {
						continue;
					}
					// Re-point first, then check the old row. While the issue still referenced it,
					// the row could never count as an orphan.
					putRef(db, issueIds[i], groupRefId);
					if (oldRefId >= 0) {
						deleteDataIfOrphan(db, oldRefId);
					}
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Stores the preview settings of an issue (the &lt;settings&gt; of an iLogin answer). */
	public static synchronized void putAuthSettingsForPreview(int issueId, int previewBegin, int previewNumPages, String registrationUrl, String allowedPayments) {
		ContentValues cv = new ContentValues();
		cv.put(DBOpenHelper.ISSUEPREVIEWSETTINGS_FIELD_ISSUEID, issueId);
		cv.put(DBOpenHelper.ISSUEPREVIEWSETTINGS_FIELD_FIRSTPAGE, previewBegin);
		cv.put(DBOpenHelper.ISSUEPREVIEWSETTINGS_FIELD_NUMPAGES, previewNumPages);
		cv.put(DBOpenHelper.ISSUEPREVIEWSETTINGS_FIELD_REGISTRATIONURL, registrationUrl);
		cv.put(DBOpenHelper.ISSUEPREVIEWSETTINGS_FIELD_ALLOWEDPAYMENTS, allowedPayments == null ? "all" : allowedPayments);
		getDB().replace(DBOpenHelper.ISSUEPREVIEWSETTINGS_TABLE, null, cv);
	}

	/** @return the stored preview settings of an issue, or null */
	public static synchronized AuthorizationSettingsForPreview getAuthSettingsForPreview(int issueId) {
		AuthorizationSettingsForPreview ret = null;
		Cursor cr = getDB().query(DBOpenHelper.ISSUEPREVIEWSETTINGS_TABLE,
				new String[] {
					DBOpenHelper.ISSUEPREVIEWSETTINGS_FIELD_FIRSTPAGE,
					DBOpenHelper.ISSUEPREVIEWSETTINGS_FIELD_NUMPAGES,
					DBOpenHelper.ISSUEPREVIEWSETTINGS_FIELD_REGISTRATIONURL,
					DBOpenHelper.ISSUEPREVIEWSETTINGS_FIELD_ALLOWEDPAYMENTS
				},
				DBOpenHelper.ISSUEPREVIEWSETTINGS_FIELD_ISSUEID + "=" + issueId, null, null, null, null);
		if (cr.moveToFirst()) {
			ret = new AuthorizationSettingsForPreview(issueId, cr.getInt(0), cr.getInt(1), cr.getString(2), cr.getString(3));
		}
		cr.close();
		return ret;
	}

	/**
	 * Always inserts a new row instead of updating a shared one, so other issues of the old group
	 * keep the old string.
	 */
	private static void putDetached(int issueId, String authString) {
		SQLiteDatabase db = getDB();
		db.beginTransaction();
		try {
			// Read before putNewAuthString, which re-points the issue and hides the old refId.
			int oldRefId = readRefId(db, issueId);
			putNewAuthString(db, issueId, authString);
			if (oldRefId >= 0) {
				deleteDataIfOrphan(db, oldRefId);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * A reference whose data row is missing yields null, the same as no reference.
	 */
	private static String readAuthString(int issueId) {
		String ret = null;
		Cursor cr = getDB().rawQuery("SELECT d." + DBOpenHelper.ISSUEAUTHORIZATIONDATA_FIELD_LOGINDATA
				+ " FROM " + DBOpenHelper.ISSUEAUTHREFERENCES_TABLE + " r, " + DBOpenHelper.ISSUEAUTHORIZATIONDATA_TABLE + " d"
				+ " WHERE r." + DBOpenHelper.ISSUEAUTHREFERENCES_FIELD_REFID + "=d." + DBOpenHelper.ISSUEAUTHORIZATIONDATA_FIELD_REFID
				+ " AND r." + DBOpenHelper.ISSUEAUTHREFERENCES_FIELD_ISSUEID + "=" + issueId, null);
		if (cr.moveToFirst()) {
			ret = cr.getString(0);
		}
		cr.close();
		return ret;
	}

	/**
	 * -1 means the issue has no reference. Callers test refId >= 0.
	 */
	private static int readRefId(SQLiteDatabase db, int issueId) {
		int ret = -1;
		Cursor cr = db.query(DBOpenHelper.ISSUEAUTHREFERENCES_TABLE, new String[] { DBOpenHelper.ISSUEAUTHREFERENCES_FIELD_REFID },
				DBOpenHelper.ISSUEAUTHREFERENCES_FIELD_ISSUEID + "=" + issueId, null, null, null, null);
		if (cr.moveToFirst()) {
			ret = cr.getInt(0);
		}
		cr.close();
		return ret;
	}

	private static boolean hasData(SQLiteDatabase db, int refId) {
		Cursor cr = db.query(DBOpenHelper.ISSUEAUTHORIZATIONDATA_TABLE, new String[] { DBOpenHelper.ISSUEAUTHORIZATIONDATA_FIELD_REFID },
				DBOpenHelper.ISSUEAUTHORIZATIONDATA_FIELD_REFID + "=" + refId, null, null, null, null);
		boolean ret = cr.getCount() > 0;
		cr.close();
		return ret;
	}

	private static void putNewAuthString(SQLiteDatabase db, int issueId, String authString) {
		ContentValues cv = new ContentValues();
		cv.put(DBOpenHelper.ISSUEAUTHORIZATIONDATA_FIELD_LOGINDATA, authString);
		long refId = db.insert(DBOpenHelper.ISSUEAUTHORIZATIONDATA_TABLE, null, cv);
		// insert returns -1 on failure. Then no reference is written and the issue keeps its
		// current one.
		if (refId >= 0) {
			putRef(db, issueId, (int) refId);
		}
	}

	private static void putRef(SQLiteDatabase db, int issueId, int refId) {
		ContentValues cv = new ContentValues();
		cv.put(DBOpenHelper.ISSUEAUTHREFERENCES_FIELD_ISSUEID, issueId);
		cv.put(DBOpenHelper.ISSUEAUTHREFERENCES_FIELD_REFID, refId);
		db.replace(DBOpenHelper.ISSUEAUTHREFERENCES_TABLE, null, cv);
	}

	private static void deleteDataIfOrphan(SQLiteDatabase db, int refId) {
		Cursor cr = db.query(DBOpenHelper.ISSUEAUTHREFERENCES_TABLE, new String[] { DBOpenHelper.ISSUEAUTHREFERENCES_FIELD_ISSUEID },
				DBOpenHelper.ISSUEAUTHREFERENCES_FIELD_REFID + "=" + refId, null, null, null, null);
		// Orphan means no issue references refId any more.
		boolean orphan = cr.getCount() == 0;
		cr.close();
		if (orphan) {
			db.delete(DBOpenHelper.ISSUEAUTHORIZATIONDATA_TABLE, DBOpenHelper.ISSUEAUTHORIZATIONDATA_FIELD_REFID + "=" + refId, null);
		}
	}
}
