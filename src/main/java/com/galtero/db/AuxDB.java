package com.galtero.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.util.SparseIntArray;

import com.GalneRen.GalneRen.R;
import com.galtero.GoogleIAPHandler;
import com.galtero.GalteRoApplication;
import com.galtero.downloader.AuthorizationDB2;
import com.galtero.structure.links.RolloverLink;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds no state of its own and only namespaces the helpers below; each helper is built with no
 * arguments, because every constructor fetches the application instance and the magazine id
 * itself.
 */
public class AuxDB 
{
	/**
	 * Keeps four tables in one database: an authorization type and data id per issue, the text of
	 * each authorization data record, reader ids per issue with a remaining-view count, and
	 * preview settings per issue. It adds no query methods, so every read and write goes through
	 * the column-name constants.
	 */
	public static class TwoWayAuthorizationDBHelper extends SQLiteOpenHelper
	{
		/**
		 * Left at 1 with an empty onUpgrade, so a changed CREATE statement reaches existing
		 * installs only for tables that do not exist yet, through the IF NOT EXISTS statements run
		 * in onOpen.
		 */
		private static final int DB_VERSION = 1;
		private static final String DB_NAME = "bt_auth";
		
		/**
		 * The issue id is the INTEGER PRIMARY KEY, so each issue has at most one type row, and
		 * that row points at a data record through the required dataid column.
		 */
		public static final String AUTHTYPES_TABLE_NAME = "types";
		public static final String AUTHTYPES_FIELD_ISSUEID = "_ID";
		public static final String AUTHTYPES_FIELD_AUTHDATATYPE = "type"; 
		public static final String AUTHTYPES_FIELD_AUTHDATAID = "dataid";

		/**
		 * Type codes 0 to 3, meant for the INTEGER type column; the column itself accepts any
		 * integer or NULL, so keeping stored values in this range is up to the code that writes
		 * them.
		 */
		public static final int AUTHORIZATION_TYPE_NO_DATA = 0;
		public static final int AUTHORIZATION_TYPE_NOT_REQUIRED = 1;
		public static final int AUTHORIZATION_TYPE_LOGINPASSWORD = 2;
		public static final int AUTHORIZATION_TYPE_VARIABLE_FORM = 3;
		
		/**
		 * The table name is the same text as the dataid column used in the types and data tables;
		 * SQLite keeps table names and column names apart, so the two do not clash.
		 */
		public static final String AUTHDATA_TABLE_NAME = "dataid";
		public static final String AUTHDATA_FIELD_AUTHDATAID = "dataid";
		public static final String AUTHDATA_FIELD_AUTHDATA = "data";
		
		/**
		 * The composite key on issue and reader id lets one issue hold many reader ids while
		 * refusing the same pair twice; the remaining-views column may be NULL.
		 */
		public static final String READERID_TABLE_NAME = "readerids";
		public static final String READERID_FIELD_ISSUEID = "_ID";
		public static final String READERID_FIELD_READERID = "readerid";
		public static final String READERID_FIELD_REMAININGVIEWS = "rv";
		
		/**
		 * One row per issue; the registration URL and payment type are NOT NULL, so a write that
		 * leaves out either one fails, while the start index and page count may be NULL.
		 */
		public static final String PREVIEWDATA_TABLE_NAME = "previewdata";
		public static final String PREVIEWDATA_FIELD_ISSUEID = "_ID";
		public static final String PREVIEWDATA_FIELD_STARTONPAGEINDEX = "pvstart";
		public static final String PREVIEWDATA_FIELD_NUMPAGES = "pvnum";
		public static final String PREVIEWDATA_FIELD_REGISTRATIONURL = "regurl";
		public static final String PREVIEWDATA_FIELD_PAYMENTTYPE = "pmtype";
		
		/**
		 * The file name joins DB_NAME and the magazine id resource; a magazine_id of "42" gives
		 * the file bt_auth_42.
		 */
		public TwoWayAuthorizationDBHelper()
		{
			super(GalteRoApplication.getInstance(), 
					DB_NAME + "_" + GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id),
					null, DB_VERSION);
		}

		/**
		 * An INTEGER PRIMARY KEY column aliases the rowid, so an insert that leaves out the issue
		 * id gets the next free id.
		 */
		private static final String CREATE_AUTHTYPES_TABLE = "CREATE TABLE IF NOT EXISTS " + AUTHTYPES_TABLE_NAME + " ( " +
																AUTHTYPES_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " +
																AUTHTYPES_FIELD_AUTHDATATYPE + " INTEGER, " +
																AUTHTYPES_FIELD_AUTHDATAID + " INTEGER NOT NULL )";
		
		/**
		 * dataid is the key that the types table refers to; the data text is required.
		 */
		private static final String CREATE_AUTHDATA_TABLE = "CREATE TABLE IF NOT EXISTS " + AUTHDATA_TABLE_NAME + " ( " +
	                AUTHDATA_FIELD_AUTHDATAID + " INTEGER PRIMARY KEY, " +
	                AUTHDATA_FIELD_AUTHDATA + " TEXT NOT NULL )";

		private static final String CREATE_READERID_TABLE = "CREATE TABLE IF NOT EXISTS " + READERID_TABLE_NAME + " ( " +
	                READERID_FIELD_ISSUEID + " INTEGER NOT NULL, " +
	                READERID_FIELD_READERID + " INTEGER NOT NULL, " +
	                READERID_FIELD_REMAININGVIEWS + " INTEGER, " +
	                "PRIMARY KEY ( " + READERID_FIELD_ISSUEID + " , " + READERID_FIELD_READERID + " )" +
	                ")";
		
		private static final String CREATE_PREVIEWDATA_TABLE = "CREATE TABLE IF NOT EXISTS " + PREVIEWDATA_TABLE_NAME + " ( " +
                PREVIEWDATA_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " +
                PREVIEWDATA_FIELD_STARTONPAGEINDEX + " INTEGER, " +
                PREVIEWDATA_FIELD_NUMPAGES + " INTEGER, " +
                PREVIEWDATA_FIELD_REGISTRATIONURL + " TEXT NOT NULL, " +
                PREVIEWDATA_FIELD_PAYMENTTYPE + " TEXT NOT NULL" +
                " )";
		
		/**
		 * Runs only when the file is first created; onOpen then runs the same statements again,
		 * and IF NOT EXISTS turns them into no-ops.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_AUTHTYPES_TABLE);
			db.execSQL(CREATE_AUTHDATA_TABLE);
			db.execSQL(CREATE_READERID_TABLE);
			db.execSQL(CREATE_PREVIEWDATA_TABLE);
		}

		/**
		 * With DB_VERSION at 1 this never runs; raising the version without adding migration code
		 * here would leave existing tables with their old columns.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
		/**
		 * Runs on every open and recreates any of the four tables that is missing; it cannot
		 * change the columns of a table that already exists.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) 
		{
			super.onOpen(db);
			db.execSQL(CREATE_AUTHTYPES_TABLE);
			db.execSQL(CREATE_AUTHDATA_TABLE);
			db.execSQL(CREATE_READERID_TABLE);
			db.execSQL(CREATE_PREVIEWDATA_TABLE);
		}
	}
	
	/**
	 * Tracks one row per issue with an integer flag; copyTable moves those rows from another
	 * database into this helper's own file.
	 */
	public static class FullIssueDBHelper extends SQLiteOpenHelper
	{
		/**
		 * oldBase must already hold a fullissues table with both columns, or the query throws.
		 * Rows go in with insert, which returns -1 instead of throwing when the issue id is
		 * already in the target, so existing target rows keep their values. Example: source rows
		 * (3,1) and (4,0) copied into a target that already holds (3,0) leave (3,0) and (4,0).
		 */
		public static void copyTable(SQLiteDatabase oldBase) 
		{
			Cursor cr = oldBase.query(
					ISSUEFULL_TABLE_NAME,
					new String[] {ISSUEFULL_FIELD_ISSUEID, ISSUEFULL_FIELD_COVERINTERSTITIALSVIEWFLAG},
					null, null, null, null, null);
			// On an empty cursor moveToFirst just returns false; the count check that follows
			// skips the loop, so no target database is opened at all.
			cr.moveToFirst();
			if(cr.getCount() > 0)
			{
				// A new helper is built here, so the target file is opened and closed within this
				// call and the caller's source database stays open.
				FullIssueDBHelper bc = new FullIssueDBHelper();
				SQLiteDatabase newTable = bc.getWritableDatabase();
				ContentValues cv = new ContentValues();
				do 
				{
					// Cleared on each pass so the ContentValues carries only the current row's two
					// columns, read in the projection's order: issue id, then flag.
					cv.clear();
					cv.put(ISSUEFULL_FIELD_ISSUEID, cr.getInt(0));
					cv.put(ISSUEFULL_FIELD_COVERINTERSTITIALSVIEWFLAG, cr.getInt(1));
					newTable.insert(ISSUEFULL_TABLE_NAME, null, cv);
				}while(cr.moveToNext());
				
				// Both the target database and its helper are closed; the cursor is closed after
				// the if block, so it is released on the empty path as well.
				newTable.close();
				bc.close();
			}
			cr.close();
		}
		
		private static final int DB_VERSION = 1;
		private static final String DB_NAME = "bt_fi";
		
		public static final String ISSUEFULL_TABLE_NAME = "fullissues";
		public static final String ISSUEFULL_FIELD_ISSUEID = "issue_id";
		public static final String ISSUEFULL_FIELD_COVERINTERSTITIALSVIEWFLAG = "interstitial";
		
		public FullIssueDBHelper()
		{
			super(GalteRoApplication.getInstance(), DB_NAME + "_" + GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id), 
					null, DB_VERSION);
		}
		
		/**
		 * The issue id is the primary key, so an issue can appear only once; the interstitial flag
		 * may be NULL.
		 */
		private static final String CREATE_FULLISSUES_TABLE = "CREATE TABLE IF NOT EXISTS " + ISSUEFULL_TABLE_NAME + 
				" (" + 
				ISSUEFULL_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " + 
				ISSUEFULL_FIELD_COVERINTERSTITIALSVIEWFLAG + " INTEGER " + 
				")";

		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_FULLISSUES_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			db.execSQL(CREATE_FULLISSUES_TABLE);
		}
	}
	
	/**
	 * One required TEXT payload per issue id; the class only defines the schema, so reading and
	 * writing entries is done through its constants.
	 */
	public static class CoverSizeHintCacheHelper extends SQLiteOpenHelper
	{
		private static final int DB_VERSION = 1;
		private static final String DB_NAME = "bt_cshcache";
		
		public static final String COVERSIZEHINTCACHE_TABLE_NAME = "coversizehintcache";
		public static final String COVERSIZEHINTCACHE_FIELD_ISSUEID = "issueid";
		public static final String COVERSIZEHINTCACHE_FIELD_DATA = "cshcachedata";
		
		public CoverSizeHintCacheHelper()
		{
			super(GalteRoApplication.getInstance(), DB_NAME + "_" + GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id), 
					null, DB_VERSION);
		}
		
		private static final String CREATE_COVERSIZEHINTCACHE_TABLE = "CREATE TABLE IF NOT EXISTS " + COVERSIZEHINTCACHE_TABLE_NAME + 
				" ( " + 
				COVERSIZEHINTCACHE_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " + 
				COVERSIZEHINTCACHE_FIELD_DATA + " TEXT NOT NULL " + 
				")";
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_COVERSIZEHINTCACHE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			db.execSQL(CREATE_COVERSIZEHINTCACHE_TABLE);
		}
	}
	
	/**
	 * Stores one purchase record per SKU: the purchase data text and its signature. The write
	 * methods take a writable database from the caller, so several of them can run inside one
	 * caller transaction, while getPurchaseDataBySKUId opens its own readable database.
	 */
	public static class GoogleIAPDBHelper extends SQLiteOpenHelper
	{
		private static final int DB_VERSION = 1;
		private static final String DB_NAME = "google_iap";
		
		public static final String GOOGLE_PURCHASES_TABLE_NAME = "purchases";
		public static final String GOOGLE_PURCHASES_FIELD_SKU = "skuId";
		public static final String GOOGLE_PURCHASES_FIELD_DATA = "purchaseData";
		public static final String GOOGLE_PURCHASES_FIELD_SIGNATURE = "signature";
		
		public GoogleIAPDBHelper()
		{
			super(GalteRoApplication.getInstance(), DB_NAME + "_" + GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id), 
					null, DB_VERSION);
		}
		
		/**
		 * skuId is the TEXT primary key, and data and signature are both NOT NULL.
		 */
		private static final String CREATE_GOOGLE_PURCHASES_TABLE = "CREATE TABLE IF NOT EXISTS " + GOOGLE_PURCHASES_TABLE_NAME +
				" ( " + 
				GOOGLE_PURCHASES_FIELD_SKU + " TEXT PRIMARY KEY, " + 
				GOOGLE_PURCHASES_FIELD_DATA + " TEXT NOT NULL, " + 
				GOOGLE_PURCHASES_FIELD_SIGNATURE + " TEXT NOT NULL" + 
				" )";

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_GOOGLE_PURCHASES_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			db.execSQL(CREATE_GOOGLE_PURCHASES_TABLE);
		}
		
		/**
		 * A null where clause deletes every row of the purchases table.
		 */
		public void clearPurchasesTable(SQLiteDatabase wdb)
		{
			wdb.delete(GOOGLE_PURCHASES_TABLE_NAME, null, null);
		}
		
		/**
		 * skuId is the primary key, so replace deletes any row with the same SKU before inserting;
		 * two calls for one SKU leave only the second data and signature. Data and signature are
		 * NOT NULL columns, and replace reports a failed write by returning -1, which this method
		 * does not pass on.
		 */
		public void replaceSkuInPurchasesTable(SQLiteDatabase wdb, String sku, String data, String signature)
		{
			ContentValues cv = new ContentValues();
			cv.put(GOOGLE_PURCHASES_FIELD_SKU, sku);
			cv.put(GOOGLE_PURCHASES_FIELD_DATA, data);
			cv.put(GOOGLE_PURCHASES_FIELD_SIGNATURE, signature);
			wdb.replace(GOOGLE_PURCHASES_TABLE_NAME, null, cv);
		}
		
		public void deleteSkuInPurchasesTable(SQLiteDatabase wdb, String sku)
		{
			// The SKU is bound as an argument, so quotes inside it need no escaping;
			// String.valueOf turns a null sku into the text "null", which matches only a row
			// stored under that literal.
			wdb.delete(GOOGLE_PURCHASES_TABLE_NAME, GOOGLE_PURCHASES_FIELD_SKU + "=?", new String[]{String.valueOf(sku)});
		}
		
		private static final String[] GETPURCHASEBYSKUID_COLUMNS = new String[]{GOOGLE_PURCHASES_FIELD_DATA};
		/**
		 * Returns the parsed purchase for the SKU, or null. skuId is unique, so at most one row
		 * matches; a stored string that the BuyingSubscriptionResult constructor rejects with
		 * JSONException also gives null, so a caller cannot tell a bad entry from a missing one.
		 */
		public GoogleIAPHandler.BuyingSubscriptionResult getPurchaseDataBySKUId(String skuId)
		{
			SQLiteDatabase db = getReadableDatabase();
			GoogleIAPHandler.BuyingSubscriptionResult ret = null;
			Cursor cr = db.query(GOOGLE_PURCHASES_TABLE_NAME, GETPURCHASEBYSKUID_COLUMNS, GOOGLE_PURCHASES_FIELD_SKU + "=?", new String[]{String.valueOf(skuId)}, null, null, null);
			cr.moveToFirst();
			if(cr.getCount() > 0)
			{
				// Column 0 is purchaseData, the only column in GETPURCHASEBYSKUID_COLUMNS.
				String jsonString = cr.getString(0);
				try {
					ret = new GoogleIAPHandler.BuyingSubscriptionResult(jsonString);
				} catch (JSONException e) {
					ret = null;
				}
			}
			cr.close();
			return ret;
		}
	}
	
	/**
	 * Version 2 purchase bookkeeping. Request rows are keyed by magazine and issue, with issue -1
	 * standing for a whole-magazine request, and each carries a subscription id that a unique
	 * index keeps to one row. A completed purchase replaces its request row in one transaction and
	 * stays until checkSubscriptionsEndDate finds its end date past. Three cache tables hold
	 * purchase-update responses by offset, their receipts and revoked SKUs, read by
	 * isSubscriptionInPurchaseUpdateResponses.
	 */
	public static class AmazonIAPDBHelper extends SQLiteOpenHelper
	{
		private static final int DB_VERSION = 2;
		private static final String DB_NAME = "amazon_iap";
		
		public AmazonIAPDBHelper()
		{
			super(GalteRoApplication.getInstance(), DB_NAME + "_" + GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id), 
					null, DB_VERSION);
		}
		
		/**
		 * Field initializers run after the super constructor, so mMagId is parsed once per helper;
		 * a magazine_id resource that is not a decimal integer makes construction throw
		 * NumberFormatException. Every request query and write below is scoped by this value.
		 */
		private int mMagId = Integer.parseInt(GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id));
		
		public static final String AMAZON_PURCHASE_REQUESTS_TABLE_NAME = "purchaserequest";
		public static final String AMAZON_PURCHASE_REQUESTS_MAGAZINEID = "magId";
		public static final String AMAZON_PURCHASE_REQUESTS_ISSUEID = "issueId";
		public static final String AMAZON_PURCHASE_REQUESTS_SUBSCRIPTIONID = "subId";
		public static final String AMAZON_COMPLETED_PURCHASE_TABLE = "completedpurchases";
		public static final String AMAZON_COMPLETED_PURCHASE_FIELD_MAGAZINEID = "cMagId";
		public static final String AMAZON_COMPLETED_PURCHASE_FIELD_ISSUEID = "cIssueId";
		public static final String AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONID = "cSubId";
		public static final String AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONENDDATE = "cEndDate";
		public static final String AMAZON_COMPLETED_PURCHASE_FIELD_SUBIMPORTPOSTEDXML = "cXml";

		/**
		 * The primary key (magId, issueId) allows one pending request per issue of a magazine plus
		 * one magazine-wide request stored with issue -1.
		 */
		private static final String CREATE_AMAZON_PURCHASE_REQUESTS_TABLE = "CREATE TABLE IF NOT EXISTS " + AMAZON_PURCHASE_REQUESTS_TABLE_NAME + " ( " + 
				AMAZON_PURCHASE_REQUESTS_MAGAZINEID + " INTEGER NOT NULL, " + 
				AMAZON_PURCHASE_REQUESTS_ISSUEID + " INTEGER NOT NULL, " + 
				AMAZON_PURCHASE_REQUESTS_SUBSCRIPTIONID + " INTEGER NOT NULL, " + 
				"PRIMARY KEY ( " + AMAZON_PURCHASE_REQUESTS_MAGAZINEID + " , " + AMAZON_PURCHASE_REQUESTS_ISSUEID + 
				" )" + 
				")";
		/**
		 * The unique index keeps each subscription id in at most one request row; a replace that
		 * carries a subscription id already present deletes that older row, even when its issue
		 * differs.
		 */
		private static final String CREATE_SUBSCRIPTIONID_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS subIds ON " + AMAZON_PURCHASE_REQUESTS_TABLE_NAME + 
				" ( " + AMAZON_PURCHASE_REQUESTS_SUBSCRIPTIONID + " ) ";

		/**
		 * subId is the INTEGER PRIMARY KEY, so a subscription has at most one completed row;
		 * cEndDate holds milliseconds since the epoch, or NULL for no end.
		 */
		private static final String CREATE_AMAZON_COMPLETED_PURCHASE_TABLE = "CREATE TABLE IF NOT EXISTS " + AMAZON_COMPLETED_PURCHASE_TABLE + " ( " + 
				AMAZON_COMPLETED_PURCHASE_FIELD_MAGAZINEID + " INTEGER NOT NULL, " + 
				AMAZON_COMPLETED_PURCHASE_FIELD_ISSUEID + " INTEGER NOT NULL, " + 
				AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONID + " INTEGER PRIMARY KEY, " + 
				AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONENDDATE + " INTEGER, " + 
				AMAZON_COMPLETED_PURCHASE_FIELD_SUBIMPORTPOSTEDXML + " TEXT NOT NULL" + 
				" )";
		
		public static final String PURCHASEUPDATERESPONSE_TABLE = "purchaseUpdatesCache";
		public static final String PURCHASEUPDATERESPONSE_FIELD_OFFSET = "offset";
		public static final String PURCHASEUPDATERESPONSE_FIELD_STATUS = "status";
		public static final String PURCHASEUPDATERESPONSE_FIELD_REQUESTID = "requestId";
		public static final String PURCHASEUPDATERESPONSE_FIELD_USERID = "userId";
		/**
		 * offset is the primary key, so there is one cached response per offset; lookups use only
		 * rows whose status is exactly "successful".
		 */
		private static final String CREATE_PURCHASEUPDATERESPONSE_TABLE = "CREATE TABLE IF NOT EXISTS " + PURCHASEUPDATERESPONSE_TABLE + 
				" ( " + 
				PURCHASEUPDATERESPONSE_FIELD_OFFSET + " TEXT PRIMARY KEY, " + 
				PURCHASEUPDATERESPONSE_FIELD_STATUS + " TEXT NOT NULL, " + 
				PURCHASEUPDATERESPONSE_FIELD_REQUESTID + " TEXT NOT NULL, " + 
				PURCHASEUPDATERESPONSE_FIELD_USERID + " TEXT NOT NULL" + 
				" ) ";
		
		public static final String PURCHASEUPDATERESPONSE_RECEIPT_TABLE = "receiptCache";
		public static final String PURCHASEUPDATERESPONSE_RECEIPT_FIELD_OFFSET = "offset";
		public static final String PURCHASEUPDATERESPONSE_RECEIPT_FIELD_TYPE = "itemType";
		public static final String PURCHASEUPDATERESPONSE_RECEIPT_FIELD_TOKEN = "token";
		public static final String PURCHASEUPDATERESPONSE_RECEIPT_FIELD_SKU = "skuId";
		public static final String PURCHASEUPDATERESPONSE_RECEIPT_FIELD_STARTDATE = "subStartDate";
		public static final String PURCHASEUPDATERESPONSE_RECEIPT_FIELD_ENDDATE = "subEndDate";
		/**
		 * With no primary key, the same receipt can be cached more than once; the index spans
		 * offset, SKU and both dates. Start and end dates are TEXT, so sorting on them compares
		 * strings.
		 */
		private static final String CREATE_PURCHASEUPDATERESPONSE_RECEIPT_TABLE = "CREATE TABLE IF NOT EXISTS " + PURCHASEUPDATERESPONSE_RECEIPT_TABLE + 
				" ( " + 
				PURCHASEUPDATERESPONSE_RECEIPT_FIELD_OFFSET + " TEXT NOT NULL, " + 
				PURCHASEUPDATERESPONSE_RECEIPT_FIELD_TYPE + " TEXT NOT NULL, " + 
				PURCHASEUPDATERESPONSE_RECEIPT_FIELD_TOKEN + " TEXT NOT NULL, " + 
				PURCHASEUPDATERESPONSE_RECEIPT_FIELD_SKU + " TEXT NOT NULL, " + 
				PURCHASEUPDATERESPONSE_RECEIPT_FIELD_STARTDATE + " TEXT, " + 
				PURCHASEUPDATERESPONSE_RECEIPT_FIELD_ENDDATE + " TEXT" + 
				" ) ";
		private static final String CREATE_PURCHASEUPDATERESPONSE_RECEIPT_INDEX = "CREATE INDEX IF NOT EXISTS receipt1 ON " + 
				PURCHASEUPDATERESPONSE_RECEIPT_TABLE + " ( " + 
				PURCHASEUPDATERESPONSE_RECEIPT_FIELD_OFFSET + " , " + 
				PURCHASEUPDATERESPONSE_RECEIPT_FIELD_SKU + " , " + 
				PURCHASEUPDATERESPONSE_RECEIPT_FIELD_STARTDATE + " , " + 
				PURCHASEUPDATERESPONSE_RECEIPT_FIELD_ENDDATE + 
				" ) ";
		
		/**
		 * Any row for a SKU counts as a revocation; duplicate rows are allowed and matter only as
		 * a count above zero.
		 */
		public static final String PURCHASEUPDATERESPONSE_REVOKEDSKU_TABLE = "revokedCache";
		public static final String PURCHASEUPDATERESPONSE_REVOKEDSKU_FIELD_OFFSET = "offset";
		public static final String PURCHASEUPDATERESPONSE_REVOKEDSKU_FIELD_SKU = "sku";
		private static final String CREATE_PURCHASEUPDATERESPONSE_REVOKEDSKU_TABLE = "CREATE TABLE IF NOT EXISTS " + PURCHASEUPDATERESPONSE_REVOKEDSKU_TABLE + 
				" ( " + 
				PURCHASEUPDATERESPONSE_REVOKEDSKU_FIELD_OFFSET + " TEXT NOT NULL, " + 
				PURCHASEUPDATERESPONSE_REVOKEDSKU_FIELD_SKU + " TEXT NOT NULL" + 
				" )";
		private static final String CREATE_PURCHASEUPDATERESPONSE_REVOKEDSKU_INDEX1 = "CREATE INDEX IF NOT EXISTS revoked1 ON " + PURCHASEUPDATERESPONSE_REVOKEDSKU_TABLE +
				" ( " + 
				PURCHASEUPDATERESPONSE_REVOKEDSKU_FIELD_OFFSET + " , " + 
				PURCHASEUPDATERESPONSE_REVOKEDSKU_FIELD_SKU + 
				" ) ";
		
		/**
		 * Each table is created before its index, since CREATE INDEX needs the table to exist.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_AMAZON_PURCHASE_REQUESTS_TABLE);
			db.execSQL(CREATE_SUBSCRIPTIONID_INDEX);
			db.execSQL(CREATE_AMAZON_COMPLETED_PURCHASE_TABLE);
			db.execSQL(CREATE_PURCHASEUPDATERESPONSE_TABLE);
			db.execSQL(CREATE_PURCHASEUPDATERESPONSE_RECEIPT_TABLE);
			db.execSQL(CREATE_PURCHASEUPDATERESPONSE_RECEIPT_INDEX);
			db.execSQL(CREATE_PURCHASEUPDATERESPONSE_REVOKEDSKU_TABLE);
			db.execSQL(CREATE_PURCHASEUPDATERESPONSE_REVOKEDSKU_INDEX1);
		}

		/**
		 * A version-1 file lacks cEndDate, and onOpen's CREATE TABLE IF NOT EXISTS leaves an
		 * existing table as it is, so the column is added here; fresh installs get it from
		 * onCreate and never reach this. Only a start at version 1 is handled, for any target of 2
		 * or more.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			if(newVersion >= 2)
				if(oldVersion == 1)
				{
					db.execSQL("ALTER TABLE " + AMAZON_COMPLETED_PURCHASE_TABLE + " ADD COLUMN " + AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONENDDATE + " INTEGER");
				}
		}

		/**
		 * Runs after onCreate or onUpgrade on every open, in the same order as onCreate, so each
		 * index follows its table.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			db.execSQL(CREATE_AMAZON_PURCHASE_REQUESTS_TABLE);
			db.execSQL(CREATE_SUBSCRIPTIONID_INDEX);
			db.execSQL(CREATE_AMAZON_COMPLETED_PURCHASE_TABLE);
			db.execSQL(CREATE_PURCHASEUPDATERESPONSE_TABLE);
			db.execSQL(CREATE_PURCHASEUPDATERESPONSE_RECEIPT_TABLE);
			db.execSQL(CREATE_PURCHASEUPDATERESPONSE_RECEIPT_INDEX);
			db.execSQL(CREATE_PURCHASEUPDATERESPONSE_REVOKEDSKU_TABLE);
			db.execSQL(CREATE_PURCHASEUPDATERESPONSE_REVOKEDSKU_INDEX1);
		}
		
		/**
		 * Single-column projection shared by both isRequestExists overloads, read as column 0.
		 */
		private static final String[] isRequestExists_FIELDS = new String[] {AMAZON_PURCHASE_REQUESTS_SUBSCRIPTIONID};
		/**
		 * Returns the subscription id of this magazine's whole-magazine request (issue -1), or -1
		 * when none is pending. The primary key allows at most one matching row, so the count is 0
		 * or 1. The method is synchronized on the helper, as markRequest is, so on one instance a
		 * lookup cannot run while a markRequest call is in progress.
		 */
		public synchronized int isRequestExists()
		{
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = db.query(AMAZON_PURCHASE_REQUESTS_TABLE_NAME, 
					isRequestExists_FIELDS, 
					AMAZON_PURCHASE_REQUESTS_MAGAZINEID + "=" + mMagId + " AND " + AMAZON_PURCHASE_REQUESTS_ISSUEID + "=-1", 
					null, null, null, null);
			int ret = -1;
			c.moveToFirst();
			if(c.getCount() == 1)
				ret = c.getInt(0);
			c.close();
			return ret;
		}
		
		/**
		 * Same lookup for a single issue; isRequestExists(-1) gives the same result as the
		 * no-argument form. The issue id is written into the SQL as a decimal number.
		 */
		public synchronized int isRequestExists(int issueId)
		{
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = db.query(AMAZON_PURCHASE_REQUESTS_TABLE_NAME, 
					isRequestExists_FIELDS, 
					AMAZON_PURCHASE_REQUESTS_MAGAZINEID + "=" + mMagId + " AND " + AMAZON_PURCHASE_REQUESTS_ISSUEID + "=" + issueId, 
					null, null, null, null);
			int ret = -1;
			c.moveToFirst();
			if(c.getCount() == 1)
				ret = c.getInt(0);
			c.close();
			return ret;
		}
		
		/**
		 * Starts a magazine-wide request: in one transaction it deletes all of this magazine's
		 * request rows, per-issue ones included, and then inserts (mMagId, -1, subscriptionId).
		 * Example: rows (m,5,11) and (m,7,12) followed by markRequest(20) leave only (m,-1,20). If
		 * another magazine's row already holds subscriptionId, replace removes that row through
		 * the unique index.
		 */
		public synchronized void markRequest(int subscriptionId)
		{
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			
			db.beginTransaction();

			db.delete(AMAZON_PURCHASE_REQUESTS_TABLE_NAME, AMAZON_PURCHASE_REQUESTS_MAGAZINEID + "=" + mMagId, null);

			cv.put(AMAZON_PURCHASE_REQUESTS_MAGAZINEID, mMagId);
			cv.put(AMAZON_PURCHASE_REQUESTS_ISSUEID, -1);
			cv.put(AMAZON_PURCHASE_REQUESTS_SUBSCRIPTIONID, subscriptionId);
			db.replace(AMAZON_PURCHASE_REQUESTS_TABLE_NAME, null, cv);

			db.setTransactionSuccessful();
			db.endTransaction();
		}
		
		/**
		 * Records a request for one issue and leaves the others alone; replace overwrites the row
		 * for the same issue and, through the unique subscription index, any row already holding
		 * subscriptionId. Example: from (m,5,11), markRequest(7,11) leaves only (m,7,11), while
		 * markRequest(5,12) would turn (m,5,11) into (m,5,12).
		 */
		public synchronized void markRequest(int issueId, int subscriptionId)
		{
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			db.beginTransaction();
			
			cv.put(AMAZON_PURCHASE_REQUESTS_MAGAZINEID, mMagId);
			cv.put(AMAZON_PURCHASE_REQUESTS_ISSUEID, issueId);
			cv.put(AMAZON_PURCHASE_REQUESTS_SUBSCRIPTIONID, subscriptionId);
			db.replace(AMAZON_PURCHASE_REQUESTS_TABLE_NAME, null, cv);
			
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		
		private static final String[] isRequestIdExists_FIELDS = new String[] {AMAZON_PURCHASE_REQUESTS_MAGAZINEID, AMAZON_PURCHASE_REQUESTS_ISSUEID};
		/**
		 * Plain pair of ids returned by isRequestIdExists; as a non-static inner class, each
		 * instance also refers to its helper.
		 */
		public class CheckRequestIdResult
		{
			public int magazineId;
			public int issueId;
		}
		/**
		 * Looks the subscription up across all magazines, not only mMagId; the unique index keeps
		 * the match to one row. Returns null when nothing matches. Column 0 is magId and column 1
		 * is issueId, as listed in isRequestIdExists_FIELDS; issueId is -1 for a whole-magazine
		 * request.
		 */
		public CheckRequestIdResult isRequestIdExists(int subscriptionId)
		{
			CheckRequestIdResult ret = null;
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = db.query(AMAZON_PURCHASE_REQUESTS_TABLE_NAME, 
					isRequestIdExists_FIELDS, 
					AMAZON_PURCHASE_REQUESTS_SUBSCRIPTIONID + "=" + subscriptionId, 
					null, null, null, null);
			c.moveToFirst();
			if(c.getCount() == 1)
			{
				ret = new CheckRequestIdResult();
				ret.issueId = c.getInt(1);
				ret.magazineId = c.getInt(0);
			}
			c.close();
			return ret;
		}
		
		/**
		 * Deletes the pending request that holds subscriptionId; when no row matches, nothing
		 * changes.
		 */
		public void deleteRequestId(int subscriptionId)
		{
			SQLiteDatabase db = getWritableDatabase();
			db.delete(AMAZON_PURCHASE_REQUESTS_TABLE_NAME, AMAZON_PURCHASE_REQUESTS_SUBSCRIPTIONID + "=" + subscriptionId, null);
		}
		
		/**
		 * Moves a subscription from pending to completed. It builds the completed row, then in one
		 * transaction replaces it and deletes the request row with the same subscription id;
		 * because subId is the key, marking again overwrites the earlier XML and date.
		 * completionDate goes into cEndDate as epoch milliseconds, and null stores SQL NULL, which
		 * checkSubscriptionsEndDate never treats as expired.
		 */
		public void markRequestIdAsCompletedPurchase(int subscriptionId, int issueId, String subscriptionImportPostXML, Date completionDate)
		{
			SQLiteDatabase db = getWritableDatabase();
			
			// Parsed from the same resource as mMagId, so it has the same value as that field.
			int magazineId = Integer.parseInt(GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id));
			
			ContentValues cv = new ContentValues();
			cv.put(AMAZON_COMPLETED_PURCHASE_FIELD_MAGAZINEID, magazineId);
			cv.put(AMAZON_COMPLETED_PURCHASE_FIELD_ISSUEID, issueId);
			cv.put(AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONID, subscriptionId);
			cv.put(AMAZON_COMPLETED_PURCHASE_FIELD_SUBIMPORTPOSTEDXML, subscriptionImportPostXML);
			// The cast selects the ContentValues.put(String, Long) overload; a bare null would be
			// ambiguous among the reference-typed put overloads.
			if(completionDate == null)
				cv.put(AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONENDDATE, (Long)null);
			else
				cv.put(AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONENDDATE, completionDate.getTime());
			
			// The transaction starts only after the values are built, so the replace and the
			// delete commit together.
			db.beginTransaction();
			db.replace(AMAZON_COMPLETED_PURCHASE_TABLE, null, cv);
			db.delete(AMAZON_PURCHASE_REQUESTS_TABLE_NAME, AMAZON_PURCHASE_REQUESTS_SUBSCRIPTIONID + "=" + subscriptionId, null);
			db.setTransactionSuccessful();
			db.endTransaction();
		}

		private static final String[] markRequestIdAsCompletedPurchase_columns = new String[]{AMAZON_PURCHASE_REQUESTS_MAGAZINEID, AMAZON_PURCHASE_REQUESTS_ISSUEID};
		/**
		 * count() with no argument counts rows, and an aggregate without GROUP BY always returns
		 * exactly one row, so the read below needs no getCount check.
		 */
		private static final String[] isRequestIDMarksCompletedPurchase_columns = new String[]{"count()"};
		/**
		 * True only when the count is exactly 1; subId is the completed table's primary key, so
		 * the count is 0 or 1 and the result means the row exists.
		 */
		public boolean isSKUMarksAsCompletedPurchase(int subscriptionID)
		{
			SQLiteDatabase db = getReadableDatabase();
			Cursor cr = db.query(AMAZON_COMPLETED_PURCHASE_TABLE, 
					isRequestIDMarksCompletedPurchase_columns, 
					AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONID + "=" + subscriptionID, 
					null, null, null, null);
			cr.moveToFirst();
			boolean ret = cr.getInt(0) == 1;
			cr.close();
			return ret;
		}
		
		private static final String[] getCompletedPurchaseRequestData_columns = new String[]{
			AMAZON_COMPLETED_PURCHASE_FIELD_MAGAZINEID,
			AMAZON_COMPLETED_PURCHASE_FIELD_ISSUEID,
			AMAZON_COMPLETED_PURCHASE_FIELD_SUBIMPORTPOSTEDXML,
			AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONENDDATE
			};
		public class CheckCompletedPurchaseResult
		{
			public int magazineId;
			public int issueId;
			public String xmlToPost;
			public Date mSubscriptionEndDate;
		}
		/**
		 * Returns the stored magazine, issue, XML and end date, or null when the subscription has
		 * no completed row. Columns follow getCompletedPurchaseRequestData_columns: 0 magazine, 1
		 * issue, 2 XML, 3 end date. isNull is checked before getLong, so a NULL end date comes
		 * back as a null Date and not as a Date built from whatever getLong returns for NULL.
		 */
		public CheckCompletedPurchaseResult getCompletedPurchaseRequestDataForSKU(int subscriptionID)
		{
			CheckCompletedPurchaseResult result = null;
			SQLiteDatabase db = getReadableDatabase();
			Cursor cr = db.query(AMAZON_COMPLETED_PURCHASE_TABLE, 
					getCompletedPurchaseRequestData_columns, 
					AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONID + "=" + subscriptionID, 
					null, null, null, null);
			cr.moveToFirst();
			if(cr.getCount() == 1)
			{
				result = new CheckCompletedPurchaseResult();
				result.magazineId = cr.getInt(0);
				result.issueId = cr.getInt(1);
				result.xmlToPost = cr.getString(2);
				if(cr.isNull(3))
					result.mSubscriptionEndDate = null;
				else
					result.mSubscriptionEndDate = new Date(cr.getLong(3));
			}
			cr.close();
			return result;
		}
		
		/**
		 * Deletes only the completed row; unlike checkSubscriptionsEndDate, it leaves the receipt
		 * cache and authorization data alone.
		 */
		public void deleteCompletedRequestData(int subscriptionID)
		{
			SQLiteDatabase db = getWritableDatabase();
			db.delete(AMAZON_COMPLETED_PURCHASE_TABLE, 
					AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONID + "=" + subscriptionID, 
					null);
		}
		
		/**
		 * Read by index in checkSubscriptionsEndDate: column 1 is the issue, 3 the end date and 4
		 * the subscription id.
		 */
		private static final String[] checkSubscriptionsEndDate_columns = new String[]{
			AMAZON_COMPLETED_PURCHASE_FIELD_MAGAZINEID,
			AMAZON_COMPLETED_PURCHASE_FIELD_ISSUEID,
			AMAZON_COMPLETED_PURCHASE_FIELD_SUBIMPORTPOSTEDXML,
			AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONENDDATE,
			AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONID
		};
		// Removes expired subscriptions together with their cached receipts and authorizations
		public void checkSubscriptionsEndDate()
		{
			// Expiry is measured against the device clock at call time; because before is strict,
			// a row whose end date equals the current instant is kept.
			Date curr = new java.util.Date();
			SQLiteDatabase db = getReadableDatabase();
			Cursor cr = db.query(AMAZON_COMPLETED_PURCHASE_TABLE, 
					checkSubscriptionsEndDate_columns, 
					null, 
					null, null, null, null);
			// Both arrays use the same sequential keys 0, 1, 2 and so on, so valueAt(i) in each
			// refers to the same expired row, and iteration follows cursor order.
			int subRemoveIndex = 0;
			SparseIntArray removeSubs = new SparseIntArray();
			SparseIntArray removeIssues = new SparseIntArray();
			cr.moveToFirst();
			if(cr.getCount() > 0)
			{
				do
				{
					int subId = cr.getInt(4);
					int issueId = cr.getInt(1);
					// A NULL end date never expires, so such rows are never removed here.
					if(!cr.isNull(3))
					{
						long subEndDateRaw = cr.getLong(3);
						Date subEndDate = new Date(subEndDateRaw);
						if(subEndDate.before(curr))
						{
							removeSubs.put(subRemoveIndex, subId);
							removeIssues.put(subRemoveIndex, issueId);
							++subRemoveIndex;
						}
					}
				}while(cr.moveToNext());
				// Builds two OR chains. Example: expired subscriptions 11 and 12 give cSubId=11 OR
				// cSubId=12 for the completed table and skuId="Android_11" OR skuId="Android_12"
				// for the receipt cache, the same SKU form that convertParentToItemSku and
				// isSubscriptionInPurchaseUpdateResponses produce.
				StringBuilder deleteSubsBuilder = new StringBuilder();
				StringBuilder deleteSKUBuilder = new StringBuilder();
				for(int i = 0; i < removeSubs.size(); ++i)
				{
					deleteSubsBuilder.append(AMAZON_COMPLETED_PURCHASE_FIELD_SUBSCRIPTIONID);
					deleteSubsBuilder.append('=');
					deleteSubsBuilder.append(removeSubs.valueAt(i));
					deleteSKUBuilder.append(PURCHASEUPDATERESPONSE_RECEIPT_FIELD_SKU);
					deleteSKUBuilder.append("=\"Android_");
					deleteSKUBuilder.append(removeSubs.valueAt(i));
					deleteSKUBuilder.append("\"");
					// Adds the separator only between terms, never after the last one.
					if(i < removeSubs.size() - 1)
					{
						deleteSubsBuilder.append(" OR ");
						deleteSKUBuilder.append(" OR ");
					}
					// Authorization is cleared for each expired row inside this loop, before
					// either delete and outside the transaction. A positive issue id clears that
					// issue; any other value, such as the -1 of a whole-magazine request, clears
					// the whole magazine.
					if(removeIssues.valueAt(i) > 0)
					{
						AuthorizationDB2.clearIssue(removeIssues.valueAt(i));
					}
					else
						AuthorizationDB2.clearMagazine();
				}
				// Skipped when nothing has expired, because delete with an empty where clause
				// would remove every row of both tables.
				if(removeSubs.size() > 0)
				{
					// The two deletes share one transaction, so the completed rows and their
					// cached receipts are removed together.
					db = getWritableDatabase();
					db.beginTransaction();
					db.delete(AMAZON_COMPLETED_PURCHASE_TABLE, deleteSubsBuilder.toString(), null);
					db.delete(PURCHASEUPDATERESPONSE_RECEIPT_TABLE, deleteSKUBuilder.toString(), null);
					db.setTransactionSuccessful();
					db.endTransaction();
				}
			}
			// The cursor stays open across the deletes and is closed only here, on both the empty
			// and the non-empty path.
			cr.close();
		}
		
		/**
		 * Parses the number after the first underscore: "Android_42" gives 42. "_42" throws
		 * IllegalArgumentException because the underscore is at index 0. With no underscore,
		 * indexOf gives -1 and the whole string is parsed, so "42" gives 42 and "abc" throws
		 * NumberFormatException.
		 */
		public static int getSubscriptionIdFromSKU(String SKU)
		{
			int n = SKU.indexOf('_');
			if(n == 0)
			{
				throw new IllegalArgumentException("Malformed SKU!");
			}else
			{
				String s = SKU.substring(n + 1);
				return Integer.parseInt(s);
			}
		}
		
		/**
		 * Finds the first "Android_" or "Parent_" followed by digits anywhere in the text and
		 * rebuilds it as "Android_" plus the number. "Parent_0042" gives "Android_42", since
		 * parseInt drops leading zeros, and "x-Parent_7-y" gives "Android_7". No match throws
		 * IllegalArgumentException, and a digit run beyond the int range throws
		 * NumberFormatException.
		 */
		public static String convertParentToItemSku(String purchaseUpdResponseSku)
		{
			Pattern p = Pattern.compile("(Android|Parent)_(\\d+)");
			Matcher m = p.matcher(purchaseUpdResponseSku);
			// The pattern always has two groups, so the test depends only on find.
			if(m.find() && m.groupCount() >= 2)
			{
				m.group(1);
				String vs = m.group(2);
				int subscriptionId = Integer.parseInt(vs);
				return "Android_" + subscriptionId;
			}
			else
			{
				throw new IllegalArgumentException("convertParentToItemSku(...) crashed on argument " + purchaseUpdResponseSku);
			}
		}

		/**
		 * Result of isSubscriptionInPurchaseUpdateResponses: the receipt token and the user id of
		 * the successful response that the receipt came with.
		 */
		public static class PurchaseUpdateResponsesData
		{
			public String mPurchaseToken;
			public String mAmazonUserId;
		}
		
		/**
		 * Returns the token and user id for the subscription's SKU "Android_" plus its id. It
		 * returns null when any revoked row exists for that SKU, when no receipt is cached, or
		 * when the chosen receipt's offset has no successful response row. The SKU is written into
		 * the SQL inside double quotes.
		 */
		public PurchaseUpdateResponsesData isSubscriptionInPurchaseUpdateResponses(int subscriptionId)
		{
			String skuId = "Android_" + subscriptionId;
			PurchaseUpdateResponsesData ret = null;
			SQLiteDatabase db = getReadableDatabase();
			Cursor cr = db.query(PURCHASEUPDATERESPONSE_REVOKEDSKU_TABLE, 
					new String[]{"count()"}, 
					PURCHASEUPDATERESPONSE_REVOKEDSKU_FIELD_SKU+"=\"" + skuId + "\"", 
					null, null, null, null);
			cr.moveToFirst();
			boolean isRevoked = cr.getInt(0) > 0;
			cr.close();
			if(isRevoked)
			{
				return null;
			}
			// The latest receipt by start date wins
			cr = db.query(PURCHASEUPDATERESPONSE_RECEIPT_TABLE, 
					new String[]{PURCHASEUPDATERESPONSE_RECEIPT_FIELD_OFFSET, 
					                PURCHASEUPDATERESPONSE_RECEIPT_FIELD_TOKEN,
					                PURCHASEUPDATERESPONSE_RECEIPT_FIELD_ENDDATE }, 
					                PURCHASEUPDATERESPONSE_RECEIPT_FIELD_SKU+"=\"" + skuId + "\"", 
					                null, null, null, PURCHASEUPDATERESPONSE_RECEIPT_FIELD_STARTDATE);
			// Receipts come sorted ascending by the start-date text, so moveToLast takes the
			// greatest; SQLite sorts NULL first in ascending order, so a receipt with no start
			// date is picked only when every receipt for the SKU lacks one.
			cr.moveToFirst();
			String offsetString = null;
			if(cr.getCount() > 0)
			{
				cr.moveToLast();
				ret = new PurchaseUpdateResponsesData();
				ret.mPurchaseToken = cr.getString(1);
				offsetString = cr.getString(0);
			}
			cr.close();
			if(null != ret)
			{
				// The offset is bound as an argument and must match a response whose status is
				// exactly "successful"; if none does, the whole result becomes null even though a
				// receipt was found.
				cr = db.query(PURCHASEUPDATERESPONSE_TABLE, 
						new String[]{PURCHASEUPDATERESPONSE_FIELD_USERID}, 
						"offset=?" + 
						" AND " + PURCHASEUPDATERESPONSE_FIELD_STATUS+"=\"successful\"", 
						new String[]{offsetString}, null, null,null);
				cr.moveToFirst();
				if(cr.getCount() > 0)
				{
					ret.mAmazonUserId = cr.getString(0);
				}
				else
					ret = null;
				cr.close();
			}
			return ret;
		}
		
	}
		
	/**
	 * Stores rollover details per (page, link, rollover id) and their SKU rows per (page, rollover
	 * id, SKU id). Both data methods take the caller's database, so opening and transactions stay
	 * with the caller; RolloverXMLHandler wraps insertLink in a transaction.
	 */
	public static class RolloverHelper extends SQLiteOpenHelper
	{
		private static final int DB_VERSION = 1;
		private static final String DB_NAME = "bt_rollovers";
				
		public static final String ROLLOVER_TABLE_NAME = "rollovers";
		public static final String ROLLOVER_FIELD_PARENTLINKID = "roll_linkid";
		public static final String ROLLOVER_FIELD_ROLLOVERID = "roll_id";
		public static final String ROLLOVER_FIELD_PARENTPAGEID = "roll_page_id";
		public static final String ROLLOVER_FIELD_OUTLINECOLOR = "roll_outline\u00d4\u00f8\u03a9olor";
		public static final String ROLLOVER_FIELD_STICKY = "roll_sticky";
		public static final String ROLLOVER_FIELD_BOXFILLCOLOR = "roll_boxfillColor";
		public static final String ROLLOVER_FIELD_TITLECOLOR = "roll_titleColor";
		public static final String ROLLOVER_FIELD_DESCRIPTIONCOLOR = "roll_descriptionColor";
		public static final String ROLLOVER_FIELD_PRICECOLOR = "roll_priceColor";
		public static final String ROLLOVER_FIELD_LINKSCOLOR = "roll_linksColor";
		public static final String ROLLOVER_FIELD_DISPLAYSHADOW = "roll_shadow";
		public static final String ROLLOVER_FIELD_PRICE = "roll_price";
		public static final String ROLLOVER_FIELD_IMAGEURL = "roll_imageURL";
		public static final String ROLLOVER_FIELD_IMAGEURLARGE = "roll_imageURL_large";
		public static final String ROLLOVER_FIELD_TITLE = "roll_title";
		public static final String ROLLOVER_FIELD_DESCRIPTION = "roll_description";
		public static final String ROLLOVER_FIELD_DESCRIPTIONLONG = "roll_description_long";
		public static final String ROLLOVER_FIELD_FEATURED = "roll_featured";
		public static final String ROLLOVER_FIELD_PURCHASEURL = "roll_purchase_url";
		public static final String ROLLOVER_FIELD_JPGWIDTH = "roll_jpg_width";
		public static final String ROLLOVER_FIELD_JPGHEIGHT = "roll_jpg_height";
		public static final String ROLLOVER_FIELD_SKUCATEGORYNAME = "roll_sku_category_name";
		public static final String ROLLOVER_FIELD_BRANDNAME = "roll_brand_name";
		public static final String ROLLOVER_FIELD_SKUCATEGORYID = "roll_sku_category_id";
		public static final String ROLLOVER_FIELD_BRANDID = "roll_brand_id";
		public static final String ROLLOVER_FIELD_FOOTER = "roll_footer";
		public static final String ROLLOVER_FIELD_FOOTERURL = "roll_footer_url";
		public static final String ROLLOVER_FIELD_WISHLIST = "roll_wishlist";
		public static final String ROLLOVER_FIELD_MOBILELINKTEXT = "roll_mobileLinkText"; 
		public static final String ROLLOVER_FIELD_ISADDEDTOWISHLIST = "roll_addedtowishlist";

		public static final String SKU_TABLE_NAME = "rollover_skus";
		public static final String SKU_FIELD_PARENTROLLOVERID = "sku_rolloverid";
		public static final String SKU_FIELD_PAGEPAGEIDID = "sku_page_id";
		public static final String SKU_FIELD_ID = "sku_id";
		public static final String SKU_FIELD_OLDID = "sku_old_id";
		public static final String SKU_FIELD_SKU = "sku_sku";
		public static final String SKU_FIELD_NAME = "sku_name";
		public static final String SKU_FIELD_DESCRIPTION = "sku_description";
		public static final String SKU_FIELD_UNITTYPE = "sku_unit_type";
		public static final String SKU_FIELD_PRICE = "sku_price";
		public static final String SKU_FIELD_BRANDID = "sku_brand_id";
		public static final String SKU_FIELD_SKUCATEGORYID = "sku_sku_category_id";
		public static final String SKU_FIELD_LOCALPATH = "sku_local_path";
		public static final String SKU_FIELD_FILENAME = "sku_filename";
		public static final String SKU_FIELD_URL = "sku_url";
		public static final String SKU_FIELD_CURRENCY = "sku_currency";
		public static final String SKU_FIELD_PRICEDESC = "sku_price_desc";
		public static final String SKU_FIELD_FEATURED = "sku_featured";
		public static final String SKU_FIELD_BRANDNAME = "sku_brand_name";
		public static final String SKU_FIELD_SKUCATEGORYNAME = "sku_sku_category_name";
		public static final String SKU_FIELD_IMAGEURL = "sku_imageURL";
		
		public RolloverHelper()
		{
			super(GalteRoApplication.getInstance(), DB_NAME + "_" + GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id), 
					null, DB_VERSION);
		}
		
		/**
		 * Image URL and title are NOT NULL, so a link whose title or image URL is null cannot be
		 * stored; replace in insertLink then returns -1.
		 */
		private static final String CREATE_ROLLOVER_TABLE = "CREATE TABLE IF NOT EXISTS " + ROLLOVER_TABLE_NAME + " ( " +
				ROLLOVER_FIELD_PARENTLINKID + " INTEGER NOT NULL, " + 
				ROLLOVER_FIELD_ROLLOVERID + " INTEGER NOT NULL, " + 
				ROLLOVER_FIELD_PARENTPAGEID + " INTEGER NOT NULL, " + 
				ROLLOVER_FIELD_OUTLINECOLOR + " INTEGER, " + 
				ROLLOVER_FIELD_STICKY + " INTEGER, " + 
				ROLLOVER_FIELD_BOXFILLCOLOR + " INTEGER, " + 
				ROLLOVER_FIELD_TITLECOLOR + " INTEGER, " + 
				ROLLOVER_FIELD_DESCRIPTIONCOLOR + " INTEGER, " + 
				ROLLOVER_FIELD_PRICECOLOR + " INTEGER, " + 
				ROLLOVER_FIELD_LINKSCOLOR + " INTEGER, " + 
				ROLLOVER_FIELD_DISPLAYSHADOW + " INTEGER, " + 
				ROLLOVER_FIELD_PRICE + " TEXT, " + 
				ROLLOVER_FIELD_IMAGEURL + " TEXT NOT NULL, " + 
				ROLLOVER_FIELD_IMAGEURLARGE + " TEXT, " + 
				ROLLOVER_FIELD_TITLE + " TEXT NOT NULL, " + 
				ROLLOVER_FIELD_DESCRIPTION + " TEXT, " + 
				ROLLOVER_FIELD_DESCRIPTIONLONG + " TEXT, " + 
				ROLLOVER_FIELD_FEATURED + " INTEGER, " + 
				ROLLOVER_FIELD_PURCHASEURL + " TEXT, " + 
				ROLLOVER_FIELD_JPGWIDTH + " INTEGER NOT NULL, " + 
				ROLLOVER_FIELD_JPGHEIGHT + " INTEGER NOT NULL, " + 
				ROLLOVER_FIELD_SKUCATEGORYNAME + " TEXT, " + 
				ROLLOVER_FIELD_BRANDNAME + " TEXT, " + 
				ROLLOVER_FIELD_SKUCATEGORYID + " INTEGER, " + 
				ROLLOVER_FIELD_BRANDID + " INTEGER, " +
				ROLLOVER_FIELD_FOOTER + " TEXT, " +
				ROLLOVER_FIELD_FOOTERURL + " TEXT, " +
				ROLLOVER_FIELD_WISHLIST + " TEXT, " +
				ROLLOVER_FIELD_MOBILELINKTEXT + " TEXT, " +
				ROLLOVER_FIELD_ISADDEDTOWISHLIST + " INTEGER, " +
				"PRIMARY KEY ( " +
				ROLLOVER_FIELD_PARENTPAGEID + " , " + 
				ROLLOVER_FIELD_PARENTLINKID + " , " + 
				ROLLOVER_FIELD_ROLLOVERID +
				" )" +
				")";
		
		/**
		 * SKU rows are keyed by page and parent rollover id and carry no link id, so
		 * initializeRolloverLink matches SKUs on those two columns only.
		 */
		private static final String CREATE_SKU_TABLE = "CREATE TABLE IF NOT EXISTS " + SKU_TABLE_NAME + " ( " +
				SKU_FIELD_PARENTROLLOVERID + " INTEGER NOT NULL, " + 
				SKU_FIELD_PAGEPAGEIDID + " INTEGER NOT NULL, " +
				SKU_FIELD_ID + " INTEGER NOT NULL, " + 
				SKU_FIELD_OLDID + " INTEGER, " + 
				SKU_FIELD_SKU + " TEXT, " + 
				SKU_FIELD_NAME + " TEXT NOT NULL, " +
				SKU_FIELD_DESCRIPTION + " TEXT, " + 
				SKU_FIELD_UNITTYPE + " INTEGER, " +
				SKU_FIELD_PRICE + " TEXT NOT NULL, " + 
				SKU_FIELD_BRANDID + " INTEGER, " + 
				SKU_FIELD_SKUCATEGORYID + " INTEGER, " + 
				SKU_FIELD_LOCALPATH + " TEXT NOT NULL, " + 
				SKU_FIELD_FILENAME + " TEXT NOT NULL, " +
				SKU_FIELD_URL + " TEXT, " +
				SKU_FIELD_CURRENCY + " TEXT, " +
				SKU_FIELD_PRICEDESC + " TEXT, " +
				SKU_FIELD_FEATURED + " INTEGER, " + 
				SKU_FIELD_BRANDNAME + " TEXT, " +
				SKU_FIELD_SKUCATEGORYNAME + " TEXT, " +
				SKU_FIELD_IMAGEURL + " TEXT NOT NULL, " +
				"PRIMARY KEY ( " +
				SKU_FIELD_PAGEPAGEIDID + " , " + 
				SKU_FIELD_PARENTROLLOVERID + " , " + 
				SKU_FIELD_ID +
				" )" +
				") ";
		
		/**
		 * The rollover table is created before the SKU table, and onOpen follows the same order.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_ROLLOVER_TABLE);
			db.execSQL(CREATE_SKU_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			db.execSQL(CREATE_ROLLOVER_TABLE);
			db.execSQL(CREATE_SKU_TABLE);
		}
		
		
		/**
		 * Fills rl from its stored row, matched on rl.getId() as the link id plus page and
		 * rollover id, and only when exactly one row matches; otherwise rl keeps its current
		 * fields. NULL color columns are skipped, so rl keeps its unset state, which matches
		 * insertLink writing NULL for an absent color. SKU rows are loaded whether or not the
		 * rollover row was found.
		 */
		public void initializeRolloverLink(SQLiteDatabase db, RolloverLink rl)
		{
			Cursor cr = db.query(ROLLOVER_TABLE_NAME, 
					new String[] {
						ROLLOVER_FIELD_OUTLINECOLOR,
						ROLLOVER_FIELD_STICKY,
						ROLLOVER_FIELD_BOXFILLCOLOR,
						ROLLOVER_FIELD_TITLECOLOR,
						ROLLOVER_FIELD_DESCRIPTIONCOLOR,
						ROLLOVER_FIELD_PRICECOLOR,
						ROLLOVER_FIELD_LINKSCOLOR,
						ROLLOVER_FIELD_DISPLAYSHADOW,
						ROLLOVER_FIELD_PRICE,
						ROLLOVER_FIELD_IMAGEURL,
						ROLLOVER_FIELD_IMAGEURLARGE,
						ROLLOVER_FIELD_TITLE,
						ROLLOVER_FIELD_DESCRIPTION,
						ROLLOVER_FIELD_DESCRIPTIONLONG,
						ROLLOVER_FIELD_FEATURED,
						ROLLOVER_FIELD_PURCHASEURL,
						ROLLOVER_FIELD_JPGWIDTH,
						ROLLOVER_FIELD_JPGHEIGHT,
						ROLLOVER_FIELD_SKUCATEGORYNAME,
						ROLLOVER_FIELD_BRANDNAME,
						ROLLOVER_FIELD_SKUCATEGORYID,
						ROLLOVER_FIELD_BRANDID,
						ROLLOVER_FIELD_FOOTER,
						ROLLOVER_FIELD_FOOTERURL,
						ROLLOVER_FIELD_WISHLIST,
						ROLLOVER_FIELD_MOBILELINKTEXT,
						ROLLOVER_FIELD_ISADDEDTOWISHLIST
						}, 
					ROLLOVER_FIELD_PARENTLINKID + "=" + rl.getId() + 
					" AND " + RolloverHelper.ROLLOVER_FIELD_PARENTPAGEID + "=" + rl.getPageId() + 
					" AND " + RolloverHelper.ROLLOVER_FIELD_ROLLOVERID + "=" + rl.getRolloverId(), 
					null, null, null, 
					ROLLOVER_FIELD_ROLLOVERID);
			// The primary key covers all three filter columns, so at most one row can match.
			cr.moveToFirst();
			if(cr.getCount() == 1)
			{
				if(!cr.isNull(0))
					rl.setOutlineColor(cr.getInt(0));
				// Sticky and shadow are stored as 1 or 0 by insertLink and read back as non-zero
				// tests.
				rl.setSticky(cr.getInt(1) != 0);
				if(!cr.isNull(2))
					rl.setBoxfillColor(cr.getInt(2));
				if(!cr.isNull(3))
					rl.setTitleColor(cr.getInt(3));
				if(!cr.isNull(4))
					rl.setDescriptionColor(cr.getInt(4));
				if(!cr.isNull(5))
					rl.setPriceColor(cr.getInt(5));
				if(!cr.isNull(6))
					rl.setLinksColor(cr.getInt(6));
				rl.setShadowed(cr.getInt(7) != 0);
				rl.setPrice(cr.getString(8));
				rl.setImageUrl(cr.getString(9));
				rl.setLargeImageUrl(cr.getString(10));
				rl.setTitle(cr.getString(11));
				rl.setRolloverDescription(cr.getString(12));
				rl.setDescriptionLong(cr.getString(13));
				rl.setFeatured(cr.getInt(14));
				rl.setPurchaseUrl(cr.getString(15));
				rl.setJpgWidth(cr.getInt(16));
				rl.setJpgHeight(cr.getInt(17));
				rl.setSkuCategoryName(cr.getString(18));
				rl.setBrandName(cr.getString(19));
				rl.setSkuCategoryId(cr.getInt(20));
				rl.setBrandId(cr.getInt(21));
				rl.setFooter(cr.getString(22));
				rl.setFooterUrl(cr.getString(23));
				rl.setWishlist(cr.getString(24));
				// The mobileLinkText column feeds setViewDetailsText, the reverse of the mapping
				// in insertLink.
				rl.setViewDetailsText(cr.getString(25));
				rl.setAddedToWishlist(cr.getInt(26) != 0);
			}
			cr.close();
			// SKU rows match on rollover id and page id, sorted by SKU id, and each is appended to
			// rl in that order through addSkuElement.
			cr = db.query(SKU_TABLE_NAME, 
					new String[] {
								SKU_FIELD_ID,
								SKU_FIELD_OLDID,
								SKU_FIELD_SKU,
								SKU_FIELD_NAME,
								SKU_FIELD_DESCRIPTION,
								SKU_FIELD_UNITTYPE,
								SKU_FIELD_PRICE,
								SKU_FIELD_BRANDID,
								SKU_FIELD_SKUCATEGORYID,
								SKU_FIELD_LOCALPATH,
								SKU_FIELD_FILENAME,
								SKU_FIELD_URL,
								SKU_FIELD_CURRENCY,
								SKU_FIELD_PRICEDESC,
								SKU_FIELD_FEATURED,
								SKU_FIELD_BRANDNAME,
								SKU_FIELD_SKUCATEGORYNAME,
								SKU_FIELD_IMAGEURL
								}, 
								SKU_FIELD_PARENTROLLOVERID + "=" + rl.getRolloverId() + 
								" AND " + SKU_FIELD_PAGEPAGEIDID + "=" + rl.getPageId(), 
								null, null, null, 
								SKU_FIELD_ID);
			// Here getCount is checked before moveToFirst; the do-while reads the current row
			// before advancing, so without this guard it would read an empty cursor.
			if(cr.getCount() > 0)
			{
				cr.moveToFirst();
				do 
				{
					// SKUElement is an inner class of RolloverLink, so each new element is bound
					// to rl.
					RolloverLink.SKUElement newSKU = rl.new SKUElement();
					newSKU.setSkuId(cr.getInt(0));
					newSKU.setOldId(cr.getInt(1));
					newSKU.setSku(cr.getString(2));
					newSKU.setName(cr.getString(3));
					newSKU.setDesc(cr.getString(4));
					newSKU.setUnitType(cr.getInt(5));
					newSKU.setPrice(cr.getString(6));
					newSKU.setBrandId(cr.getInt(7));
					newSKU.setSKUCategoryId(cr.getInt(8));
					newSKU.setLocalPath(cr.getString(9));
					newSKU.setFilename(cr.getString(10));
					newSKU.setSKUUrl(cr.getString(11));
					newSKU.setCurrency(cr.getString(12));
					newSKU.setPriceDesc(cr.getString(13));
					newSKU.setFeatured(cr.getInt(14));
					newSKU.setBrandName(cr.getString(15));
					newSKU.setSKUCategoryName(cr.getString(16));
					newSKU.setImageURL(cr.getString(17));
					rl.addSkuElement(newSKU);
				}while(cr.moveToNext());
			}
			cr.close();
		}
		
		/**
		 * Writes rl and each of its SKU elements with replace, so an existing row with the same
		 * key is overwritten and not duplicated. The caller supplies the database and any
		 * transaction; RolloverXMLHandler wraps this call in one, so the rollover and its SKUs
		 * commit together.
		 */
		public void insertLink(SQLiteDatabase db, RolloverLink rl)
		{
			ContentValues cv = new ContentValues();
			cv.put(ROLLOVER_FIELD_PARENTLINKID, rl.getLinkId());
			cv.put(ROLLOVER_FIELD_ROLLOVERID, rl.getRolloverId());
			cv.put(ROLLOVER_FIELD_PARENTPAGEID, rl.getPageId());
			// An absent color becomes SQL NULL, so initializeRolloverLink leaves it unset on
			// reload instead of loading a value.
			if(rl.hasOutlineColor())
			{
				cv.put(ROLLOVER_FIELD_OUTLINECOLOR, rl.getOutlineColor());
			}
			else
			{
				cv.putNull(ROLLOVER_FIELD_OUTLINECOLOR);
			}
			// Booleans are stored as 1 or 0, which initializeRolloverLink reads back with non-zero
			// tests.
			cv.put(ROLLOVER_FIELD_STICKY, rl.isSticky() ? 1 : 0);
			if(rl.hasBoxfillColor())
			{
				cv.put(ROLLOVER_FIELD_BOXFILLCOLOR, rl.getBoxfillColor());
			}
			else
			{
				cv.putNull(ROLLOVER_FIELD_BOXFILLCOLOR);
			}
			if(rl.hasTitleColor())
			{
				cv.put(ROLLOVER_FIELD_TITLECOLOR, rl.getTitleColor());
			}
			else
			{
				cv.putNull(ROLLOVER_FIELD_TITLECOLOR);
			}
			if(rl.hasDescriptionColor())
			{
				cv.put(ROLLOVER_FIELD_DESCRIPTIONCOLOR, rl.getDescriptionColor());
			}
			else
			{
				cv.putNull(ROLLOVER_FIELD_DESCRIPTIONCOLOR);
			}
			if(rl.hasPriceColor())
			{
				cv.put(ROLLOVER_FIELD_PRICECOLOR, rl.getPriceColor());
			}
			else
			{
				cv.putNull(ROLLOVER_FIELD_PRICECOLOR);
			}
			if(rl.hasLinksColor())
			{
				cv.put(ROLLOVER_FIELD_LINKSCOLOR, rl.getLinksColor());
			}
			else
			{
				cv.putNull(ROLLOVER_FIELD_LINKSCOLOR);
			}
			cv.put(ROLLOVER_FIELD_DISPLAYSHADOW, rl.isShadowed() ? 1 : 0);
			cv.put(ROLLOVER_FIELD_PRICE, rl.getPrice());
			cv.put(ROLLOVER_FIELD_IMAGEURL, rl.getImageUrl());
			cv.put(ROLLOVER_FIELD_IMAGEURLARGE, rl.getLargeImageUrl());
			cv.put(ROLLOVER_FIELD_TITLE, rl.getTitle());
			cv.put(ROLLOVER_FIELD_DESCRIPTION, rl.getRolloverDescription());
			cv.put(ROLLOVER_FIELD_DESCRIPTIONLONG, rl.getDescriptionLong());
			cv.put(ROLLOVER_FIELD_FEATURED, rl.getFeatured());
			cv.put(ROLLOVER_FIELD_PURCHASEURL, rl.getPurchaseUrl());
			cv.put(ROLLOVER_FIELD_JPGWIDTH, rl.getJpgWidth());
			cv.put(ROLLOVER_FIELD_JPGHEIGHT, rl.getJpgHeight());
			cv.put(ROLLOVER_FIELD_SKUCATEGORYNAME, rl.getSkuCategoryName());
			cv.put(ROLLOVER_FIELD_BRANDNAME, rl.getBrandName());
			cv.put(ROLLOVER_FIELD_SKUCATEGORYID, rl.getSkuCategoryId());
			cv.put(ROLLOVER_FIELD_BRANDID, rl.getBrandId());
			cv.put(ROLLOVER_FIELD_FOOTER, rl.getFooter());
			cv.put(ROLLOVER_FIELD_FOOTERURL, rl.getFooterUrl());
			cv.put(ROLLOVER_FIELD_WISHLIST, rl.getWishList());
			cv.put(ROLLOVER_FIELD_MOBILELINKTEXT, rl.getViewDetailsText());
			// ContentValues stores a Boolean here, which SQLite keeps as 1 or 0 and which is read
			// back as getInt(26) != 0.
			cv.put(ROLLOVER_FIELD_ISADDEDTOWISHLIST, rl.isAddedToWishlist());
			db.replace(ROLLOVER_TABLE_NAME, null, cv);
			int n = rl.getSkuListSize();
			if(n > 0)
			{
				for(int i = 0; i < n; ++i)
				{
					// Cleared for each SKU, so neither the rollover columns set above nor the
					// previous SKU's values reach this SKU's row.
					cv.clear();
					RolloverLink.SKUElement nextSKU = rl.getSkuElement(i);
					cv.put(SKU_FIELD_PARENTROLLOVERID, rl.getRolloverId());
					// A SKU without its own page id, zero or negative, is stored under the link's
					// page. Example: parentPageId 0 on a link for page 12 stores sku_page_id 12;
					// parentPageId 30 stores 30.
					if(nextSKU.getParentPageId() <= 0)
					{
						cv.put(SKU_FIELD_PAGEPAGEIDID, rl.getPageId());
					}else
					{
						cv.put(SKU_FIELD_PAGEPAGEIDID, nextSKU.getParentPageId());
					}
					cv.put(SKU_FIELD_ID, nextSKU.getSkuId());
					// A negative old id, like a negative unit type below, is stored as NULL.
					if(nextSKU.getOldId() < 0)
						cv.putNull(SKU_FIELD_OLDID);
					else
						cv.put(SKU_FIELD_OLDID, nextSKU.getOldId());
					cv.put(SKU_FIELD_SKU, nextSKU.getSku());
					cv.put(SKU_FIELD_NAME, nextSKU.getName());
					cv.put(SKU_FIELD_DESCRIPTION, nextSKU.getDesc());
					if(nextSKU.getUnitType() < 0)
						cv.putNull(SKU_FIELD_UNITTYPE);
					else
						cv.put(SKU_FIELD_UNITTYPE, nextSKU.getUnitType());
					cv.put(SKU_FIELD_PRICE, nextSKU.getPrice());
					cv.put(SKU_FIELD_BRANDID, nextSKU.getBrandId());
					cv.put(SKU_FIELD_SKUCATEGORYID, nextSKU.getSKUCategoryId());
					cv.put(SKU_FIELD_LOCALPATH, nextSKU.getLocalPath());
					cv.put(SKU_FIELD_FILENAME, nextSKU.getFilename());
					cv.put(SKU_FIELD_URL, nextSKU.getSKUUrl());
					cv.put(SKU_FIELD_CURRENCY, nextSKU.getCurrency());
					cv.put(SKU_FIELD_PRICEDESC, nextSKU.getPriceDesc());
					cv.put(SKU_FIELD_FEATURED, nextSKU.getFeatured());
					cv.put(SKU_FIELD_BRANDNAME, nextSKU.getBrandName());
					cv.put(SKU_FIELD_SKUCATEGORYNAME, nextSKU.getSKUCategoryName());
					cv.put(SKU_FIELD_IMAGEURL, nextSKU.getImageURL());
					db.replace(SKU_TABLE_NAME, null, cv);
				}
			}
		}

		/**
		 * Parses a rollovers document for one page. Each rollover element fills a scratch
		 * RolloverLink from its child elements, and nested sku elements fill scratch SKUElements
		 * that are added to it. At the end of each rollover the scratch data is copied into the
		 * link in mRolloversToInitialize whose id equals the parsed link_id, and that link is
		 * written to the database. A rollover that matches no link is parsed and then dropped.
		 */
		public static class RolloverXMLHandler extends DefaultHandler
		{
			/**
			 * The caller's list; matched links are updated in place and written out.
			 */
			private List<RolloverLink> mRolloversToInitialize;
			// 0 = rollover level, 1 = inside a sku element, 2 = inside its nested sku tag
			private int mSkuTagLevel = 0;
			/**
			 * Holds text only while an element has set mAccumulateChars; startElement empties it,
			 * so text from one element never leaks into the next.
			 */
			private StringBuilder mChars = new StringBuilder();
			/**
			 * Set once the root "rollovers" start tag is seen and never reset; a rollover tag that
			 * comes first aborts the parse with SAXException.
			 */
			private boolean mIsValid = false;
			private int mIssueId;
			private int mPageId;
			/**
			 * True from the start tag to the end tag of a recognised value element; endElement
			 * turns it off after taking the text.
			 */
			private boolean mAccumulateChars = false;
			
			/**
			 * Scratch link for the rollover being parsed; it is set to null after a match and
			 * replaced at the next rollover start tag.
			 */
			private RolloverLink mFakeLink;
			/**
			 * Scratch SKU for the current sku element; it is null between SKUs.
			 */
			private RolloverLink.SKUElement mFakeSKU;
			
			/**
			 * issueId and pageId seed every scratch link the handler creates.
			 */
			public RolloverXMLHandler(int issueId, int pageId, List<RolloverLink>pageRollovers) 
			{
				mIssueId = issueId;
				mPageId = pageId;
				mRolloversToInitialize = pageRollovers;
			}
			
			// Parses a hex color without '#', left-padding short values with zeros; "G"/"GGGGGG" mean the default blue
			private int parseCustomColor(String s)
			{
				int ret;
				if(s.length() == 6 && !s.equals("GGGGGG"))
				{
					ret = Color.parseColor('#' + s);
				}
				else
				{
					if(s.equals("G") || s.equals("GGGGGG"))
					{
						ret = Color.parseColor("#0066ff");
					}
					else
					{
						// Example: "fff" gets three zeros in front, giving "#000fff". A string
						// longer than six characters makes count negative, so new char[count]
						// throws NegativeArraySizeException; non-hex text makes Color.parseColor
						// throw IllegalArgumentException.
						int count = 6 - s.length();
						char[] nul = new char[count];
						Arrays.fill(nul, '0');
						s = String.valueOf(nul) + s;
						ret = Color.parseColor('#' + s);
					}
				}
				return ret;
			}
			
			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				// SAX may deliver one element's text in several chunks, so the chunks are appended
				// here and joined only in endElement.
				if(mAccumulateChars)
					mChars.append(ch, start, length);
				super.characters(ch, start, length);
			}
			
			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException 
			{
				// Text is taken only when accumulation was on; it is trimmed, and blank text
				// becomes null so the null checks below leave the field unset. Example: a title
				// element holding only spaces leaves the title untouched.
				String acChars = null;
				if(mAccumulateChars)
				{
					mAccumulateChars = false;
					acChars = mChars.toString().trim();
					mChars.setLength(0);
					if(acChars.length() == 0)
						acChars = null;
				}
				// The end of an inner sku (level 2) sets the SKU code; the end of an outer sku
				// (level 1) attaches the finished SKU to the scratch link. Trace: an outer sku
				// holding id 5 and an inner sku "AB" goes to level 1, sets id 5, goes to level 2,
				// sets "AB" and drops to 1 at the inner end, then adds the element and drops to 0
				// at the outer end.
				if(localName.equals("sku"))
				{
					if(mSkuTagLevel == 2)
					{
						mFakeSKU.setSku(acChars);
					}else if(mSkuTagLevel == 1)
					{
						mFakeLink.addSkuElement(mFakeSKU);
						mFakeSKU = null;
					}
				}
				if(mSkuTagLevel == 0)
				{
					// Only the first link in the list with a matching id is updated, each in its
					// own transaction, through the application's shared RolloverHelper.
					if(localName.equals("rollover"))
					{
						RolloverLink nextOrigLink;

						RolloverHelper dbh = GalteRoApplication.getInstance().getDatabaseHelper().getRolloverHelper();
						SQLiteDatabase db = dbh.getWritableDatabase();
						for(Iterator<RolloverLink> origIt = mRolloversToInitialize.iterator(); origIt.hasNext();)
						{
							nextOrigLink = origIt.next();
							// Compares each link's getId with the link_id parsed into the scratch
							// link, so the link_id element decides which list entry receives the
							// data.
							if(nextOrigLink.getId() == mFakeLink.getLinkId())
							{
								nextOrigLink.copyRolloverData(mFakeLink);
								db.beginTransaction();
								dbh.insertLink(db, nextOrigLink);
								db.setTransactionSuccessful();
								db.endTransaction();
								mFakeLink = null;
								break;
							}
						}
					}
					else if(localName.equals("id"))
					{
						// At rollover level, "id" is the rollover id; the same tag inside a sku is
						// the SKU id. id and page_id are parsed without a null check, so an empty
						// element makes parseInt throw NumberFormatException and ends the parse.
						int iv = Integer.parseInt(acChars);
						mFakeLink.setRolloverId(iv);
					}
					else if(localName.equals("page_id"))
					{
						int iv = Integer.parseInt(acChars);
						mFakeLink.setPageId(iv);
					}
					else if(localName.equals("outlineColor"))
					{
						if(acChars != null)
						{
							int c = parseCustomColor(acChars);
							mFakeLink.setOutlineColor(c);
						}
					}else if(localName.equals("sticky"))
					{
						if(acChars != null)
						{
							// Boolean.parseBoolean is true only for "true", ignoring case; "1" or
							// "yes" give false.
							mFakeLink.setSticky(Boolean.parseBoolean(acChars));
						}
					}
					else if(localName.equals("boxfillColor"))
					{
						if(acChars != null)
						{
							int c = parseCustomColor(acChars);
							mFakeLink.setBoxfillColor(c);
						}
					}
					else if(localName.equals("titleColor"))
					{
						if(acChars != null)
						{
							int c = parseCustomColor(acChars);
							mFakeLink.setTitleColor(c);
						}
					}
					else if(localName.equals("descriptionColor"))
					{
						if(acChars != null)
						{
							int c = parseCustomColor(acChars);
							mFakeLink.setDescriptionColor(c);
						}
					}
					else if(localName.equals("priceColor"))
					{
						if(acChars != null)
						{
							int c = parseCustomColor(acChars);
							mFakeLink.setPriceColor(c);
						}
					}
					else if(localName.equals("linksColor"))
					{
						if(acChars != null)
						{
							int c = parseCustomColor(acChars);
							mFakeLink.setLinksColor(c);
						}
					}
					else if(localName.equals("shadow"))
					{
						if(acChars != null)
						{
							mFakeLink.setShadowed(Boolean.parseBoolean(acChars));
						}
					}
					else if(localName.equals("price"))
					{
						if(acChars != null)
						{
							mFakeLink.setPrice(acChars);
						}
					}
					else if(localName.equals("imageURL"))
					{
						if(acChars != null)
						{
							mFakeLink.setImageUrl(acChars);
						}
					}
					else if(localName.equals("imageURL_large"))
					{
						if(acChars != null)
						{
							mFakeLink.setLargeImageUrl(acChars);
						}
					}
					else if(localName.equals("title"))
					{
						if(acChars != null)
						{
							mFakeLink.setTitle(acChars);
						}
					}
					else if(localName.equals("description"))
					{
						if(acChars != null)
						{
							mFakeLink.setRolloverDescription(acChars);
						}
					}
					else if(localName.equals("description_long"))
					{
						if(acChars != null)
						{
							mFakeLink.setDescriptionLong(acChars);
						}
					}
					else if(localName.equals("link_id"))
					{
						if(acChars != null)
						{
							// Numeric fields with text that is not a decimal int throw
							// NumberFormatException out of the parse.
							int iv = Integer.parseInt(acChars);
							mFakeLink.setLinkId(iv);
						}
					}
					else if(localName.equals("featured"))
					{
						if(acChars != null)
						{
							int iv = Integer.parseInt(acChars);
							mFakeLink.setFeatured(iv);
						}
					}
					else if(localName.equals("purchase_url"))
					{
						if(acChars != null)
						{
							mFakeLink.setPurchaseUrl(acChars);
						}
					}
					else if(localName.equals("jpg_width"))
					{
						if(acChars != null)
						{
							int iv = Integer.parseInt(acChars);
							mFakeLink.setJpgWidth(iv);
						}
					}
					else if(localName.equals("jpg_height"))
					{
						if(acChars != null)
						{
							int iv = Integer.parseInt(acChars);
							mFakeLink.setJpgHeight(iv);
						}
					}
					else if(localName.equals("sku_category_name"))
					{
						if(acChars != null)
						{
							mFakeLink.setSkuCategoryName(acChars);
						}
					}
					else if(localName.equals("brand_name"))
					{
						if(acChars != null)
						{
							mFakeLink.setBrandName(acChars);
						}
					}
					else if(localName.equals("sku_category_id"))
					{
						if(acChars != null)
						{
							int iv = Integer.parseInt(acChars);
							mFakeLink.setSkuCategoryId(iv);
						}
					}
					else if(localName.equals("brand_id"))
					{
						if(acChars != null)
						{
							int iv = Integer.parseInt(acChars);
							mFakeLink.setBrandId(iv);
						}
					}
					else if(localName.equals("footer"))
					{
						if(acChars != null)
						{
							mFakeLink.setFooter(acChars);
						}
					}
					else if(localName.equals("wishlist"))
					{
						if(acChars != null)
						{
							mFakeLink.setWishlist(acChars);
						}
					}
					else if(localName.equals("mobileLinkText"))
					{
						if(acChars != null)
						{
							mFakeLink.setViewDetailsText(acChars);
						}
					}
				}
				else if(mSkuTagLevel == 1)
				{
					// All SKU fields share one null check, so a blank SKU field leaves the
					// element's value unchanged.
					if(acChars != null)
					{
						if(localName.equals("old_id"))
						{
							mFakeSKU.setOldId(Integer.parseInt(acChars));
						}else if(localName.equals("id"))
						{
							int iv = Integer.parseInt(acChars);
							mFakeSKU.setSkuId(iv);
						}else if(localName.equals("name"))
						{
							mFakeSKU.setName(acChars);
						}else if(localName.equals("description"))
						{
							mFakeSKU.setDesc(acChars);
						}else if(localName.equals("unit_type"))
						{
							mFakeSKU.setUnitType(Integer.parseInt(acChars));
						}else if(localName.equals("price"))
						{
							mFakeSKU.setPrice(acChars);
						}else if(localName.equals("page_id"))
						{
							int iv = Integer.parseInt(acChars);
							mFakeSKU.setParentPageId(iv);
						}else if(localName.equals("brand_id"))
						{
							int iv = Integer.parseInt(acChars);
							mFakeSKU.setBrandId(iv);
						}else if(localName.equals("sku_category_id"))
						{
							int iv = Integer.parseInt(acChars);
							mFakeSKU.setSKUCategoryId(iv);
						}else if(localName.equals("local_path"))
						{
							mFakeSKU.setLocalPath(acChars);
						}else if(localName.equals("filename"))
						{
							mFakeSKU.setFilename(acChars);
						}else if(localName.equals("url"))
						{
							mFakeSKU.setSKUUrl(acChars);
						}else if(localName.equals("currency"))
						{
							mFakeSKU.setCurrency(acChars);
						}else if(localName.equals("price_desc"))
						{
							mFakeSKU.setPriceDesc(acChars);
						}else if(localName.equals("featured"))
						{
							int iv = Integer.parseInt(acChars);
							mFakeSKU.setFeatured(iv);
						}else if(localName.equals("brand_name"))
						{
							mFakeSKU.setBrandName(acChars);
						}else if(localName.equals("sku_category_name"))
						{
							mFakeSKU.setSKUCategoryName(acChars);
						}else if(localName.equals("imageURL"))
						{
							mFakeSKU.setImageURL(acChars);
						}
					}
				}
				// The decrement comes after the level tests above, so each end tag is handled at
				// the level where its start tag was seen.
				if(localName.equals("sku"))
				{
					--mSkuTagLevel;
				}
				super.endElement(uri, localName, qName);
			}
			
			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException 
			{
				// Clears any leftover text, so accumulation for this element starts empty.
				mChars.setLength(0);
				if(mSkuTagLevel == 0)
				{
					if(localName.equals("rollovers"))
					{
						mIsValid = true;
					}else if(localName.equals("rollover"))
					{
						if(!mIsValid)
							throw new SAXException("Invalid rollovers list structure");
						else
						{
							// Each rollover gets a fresh scratch link for the handler's issue and
							// page, replacing any unmatched one from before.
							mFakeLink = new RolloverLink(mIssueId, mPageId);
						}
					}
					else if(localName.equals("id") || localName.equals("page_id") || localName.equals("outlineColor") || localName.equals("sticky") || localName.equals("boxfillColor") || 
							localName.equals("titleColor") || localName.equals("descriptionColor") || localName.equals("priceColor") || localName.equals("linksColor") || localName.equals("shadow") || 
							localName.equals("price") || localName.equals("imageURL") || 
							localName.equals("imageURL_large") || 
							localName.equals("title") || localName.equals("description") || 
							localName.equals("description_long") || localName.equals("link_id") || localName.equals("featured") || localName.equals("purchase_url") || 
							localName.equals("jpg_width") || localName.equals("jpg_height") || localName.equals("sku_category_name") || 
							localName.equals("brand_name") || localName.equals("sku_category_id") || localName.equals("brand_id") || localName.equals("footer") || localName.equals("wishlist") || 
							localName.equals("mobileLinkText"))
					{
						// Only these names collect text; the text of any other element is ignored.
						mAccumulateChars = true;
					}
					else if(localName.equals("sku"))
					{
						// A sku tag at rollover level opens a new scratch SKU bound to the current
						// scratch link and moves to level 1.
						mFakeSKU = mFakeLink.new SKUElement();
						++mSkuTagLevel;
					}
					// The footer's URL comes from its url attribute here, while its text arrives
					// in endElement; only the first url attribute is used.
					if(localName.equals("footer"))
					{
						for(int i = 0; i < attributes.getLength(); ++i)
						{
							String attrName = attributes.getLocalName(i);
							String attrValue = attributes.getValue(i);
							if(attrName.equals("url"))
							{
								mFakeLink.setFooterUrl(attrValue);
								break;
							}
						}
					}
				}else if(mSkuTagLevel == 1)
				{
					// Inside a SKU, a nested sku collects its text as the SKU code and raises the
					// level to 2, where no tag starts accumulation.
					if(localName.equals("sku") || localName.equals("old_id") || localName.equals("id") || localName.equals("name") || localName.equals("description") || localName.equals("unit_type") || localName.equals("price") || localName.equals("page_id") || localName.equals("brand_id") || localName.equals("sku_category_id") || localName.equals("local_path") || localName.equals("filename") || localName.equals("url") || localName.equals("currency") || localName.equals("price_desc") || localName.equals("featured") || localName.equals("brand_name") || localName.equals("sku_category_name") || localName.equals("imageURL"))
					{
						mAccumulateChars = true;
					}
					if(localName.equals("sku"))
					{
						++mSkuTagLevel;
					}
				}
				super.startElement(uri, localName, qName, attributes);
			}
			
			
		}
	}
	
	/**
	 * One row per issue, enforced by the unique ids index, with an order index, deleted and active
	 * flags and a required text payload; ordndx is not unique, so several rows may share an order
	 * value.
	 */
	public static class PartialIssueListHelper extends SQLiteOpenHelper
	{
		private static final int DB_VERSION = 1;
		private static final String DB_NAME = "bt_partissuelist";

		public static final String PARTIALISSUELIST_TABLE = "partissuelist";
		public static final String PARTIALISSUELIST_FIELD_ISSUEID = "issueid";
		public static final String PARTIALISSUELIST_FIELD_ORDERINDEX = "order_index";
		public static final String PARTIALISSUELIST_FIELD_DELETED = "deleted";
		public static final String PARTIALISSUELIST_FIELD_ACTIVE = "active";
		public static final String PARTIALISSUELIST_FIELD_ISSUEDATA = "issuedata";
		
		public PartialIssueListHelper()
		{
			super(GalteRoApplication.getInstance(), DB_NAME + "_" + GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id), 
					null, DB_VERSION);
		}
		
		public static final String CREATE_PARTIALISSUELIST_TABLE = "CREATE TABLE IF NOT EXISTS " + PARTIALISSUELIST_TABLE + 
				" ( " + 
				PARTIALISSUELIST_FIELD_ISSUEID + " INTEGER NOT NULL, " + 
				PARTIALISSUELIST_FIELD_ORDERINDEX + " INTEGER NOT NULL, " +
				PARTIALISSUELIST_FIELD_DELETED + " INTEGER, " +
				PARTIALISSUELIST_FIELD_ACTIVE + " INTEGER, " +
				PARTIALISSUELIST_FIELD_ISSUEDATA + " TEXT NOT NULL " + 
				") ";
		public static final String CREATE_ISSUEID_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS ids ON " + PARTIALISSUELIST_TABLE + " ( " + PARTIALISSUELIST_FIELD_ISSUEID + " ) ";
		public static final String CREATE_ORDERINDEX = "CREATE INDEX IF NOT EXISTS ordndx ON " + PARTIALISSUELIST_TABLE + " ( " + PARTIALISSUELIST_FIELD_ORDERINDEX + " ) ";
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_PARTIALISSUELIST_TABLE);
			db.execSQL(CREATE_ISSUEID_INDEX);
			// Dropping ordndx before creating it makes any index of that name follow
			// CREATE_ORDERINDEX's definition, at the cost of re-indexing the table each time this
			// runs.
			db.execSQL("DROP INDEX IF EXISTS ordndx");
			db.execSQL(CREATE_ORDERINDEX);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			db.execSQL(CREATE_PARTIALISSUELIST_TABLE);
			db.execSQL(CREATE_ISSUEID_INDEX);
			// onOpen repeats the drop and create, so the order index is rebuilt on every open, not
			// only on first creation.
			db.execSQL("DROP INDEX IF EXISTS ordndx");
			db.execSQL(CREATE_ORDERINDEX);
		}
	}
	
	/**
	 * One cached element per issue id, with a required ordering index and two required flag
	 * columns; the element is a BLOB and may be NULL. The ic_index index covers the ordering
	 * column.
	 */
	public static class IssueCacheDBHelper extends SQLiteOpenHelper
	{
		private static final int DB_VERSION = 1;
		private static final String DB_NAME = "bt_ic";
		
		public static final String ISSUECACHE_TABLE_NAME = "ic_table";
		public static final String ISSUECACHE_FIELD_ISSUEID = "ic_issueid";
		public static final String ISSUECACHE_FIELD_INDEX = "ic_index";
		public static final String ISSUECACHE_FIELD_ISFULLYLOADED = "ic_isfullload";
		public static final String ISSUECACHE_FIELD_ISNEWISSUE = "ic_isnew";
		public static final String ISSUECACHE_FIELD_ISSUEELEMENT = "ic_element";
		
		public IssueCacheDBHelper()
		{
			super(GalteRoApplication.getInstance(), DB_NAME + "_" + GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id), 
					null, DB_VERSION);
		}
		
		private static final String CREATE_ISSUECACHE_TABLE = "CREATE TABLE IF NOT EXISTS " + ISSUECACHE_TABLE_NAME + " ( " +
				ISSUECACHE_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " +
				ISSUECACHE_FIELD_INDEX + " INTEGER NOT NULL, " +
				ISSUECACHE_FIELD_ISFULLYLOADED + " INTEGER NOT NULL, " +
				ISSUECACHE_FIELD_ISNEWISSUE + " INTEGER NOT NULL, " +
				ISSUECACHE_FIELD_ISSUEELEMENT + " BLOB " +
				")";
		private static final String CREATE_ISSUECACHE_INDEX = "CREATE INDEX IF NOT EXISTS ic_index ON " + ISSUECACHE_TABLE_NAME + " ( " + ISSUECACHE_FIELD_INDEX + " )";
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_ISSUECACHE_TABLE);
			db.execSQL(CREATE_ISSUECACHE_INDEX);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			db.execSQL(CREATE_ISSUECACHE_TABLE);
			db.execSQL(CREATE_ISSUECACHE_INDEX);
		}
	}
	
	/**
	 * For each (issue, page, link), the root table holds one HTML URL with an optional revision
	 * number, and the resources table holds any number of resource URLs; each URL appears at most
	 * once per link because it is part of the key.
	 */
	public static class HTMLinkDescriptionHelper extends SQLiteOpenHelper
	{
		private static final int DB_VERSION = 1;
		private static final String DB_NAME = "bt_htmldesc";
		
		public static final String HTMLDESCROOT_TABLE_NAME = "htmldescroot";
		public static final String HTMLDESCROOT_FIELD_ISSUEID = "issueid";
		public static final String HTMLDESCROOT_FIELD_PAGEID = "pageid";
		public static final String HTMLDESCROOT_FIELD_LINKID = "linkid";
		public static final String HTMLDESCROOT_FIELD_URL = "htmlurl";
		public static final String HTMLDESCROOT_FIELD_REV = "htmlrev";
		
		public static final String HTMLDESCRESOURCES_TABLE_NAME = "htmldescresources";
		public static final String HTMLDESCRESOURCES_FIELD_ISSUEID = "issueid";
		public static final String HTMLDESCRESOURCES_FIELD_PAGEID = "pageid";
		public static final String HTMLDESCRESOURCES_FIELD_LINKID = "linkid";
		public static final String HTMLDESCRESOURCES_FIELD_URL = "resourceurl";
		
		
		public HTMLinkDescriptionHelper()
		{
			super(GalteRoApplication.getInstance(), DB_NAME + "_" + GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id), 
					null, DB_VERSION);
		}
		
		private static final String CREATE_HTMLDESCROOT_TABLE = "CREATE TABLE IF NOT EXISTS " + HTMLDESCROOT_TABLE_NAME + " ( " +
				HTMLDESCROOT_FIELD_ISSUEID + " INTEGER NOT NULL, " + 
				HTMLDESCROOT_FIELD_PAGEID + " INTEGER NOT NULL, " + 
				HTMLDESCROOT_FIELD_LINKID + " INTEGER NOT NULL, " + 
				HTMLDESCROOT_FIELD_URL + " TEXT NOT NULL, " +
				HTMLDESCROOT_FIELD_REV + " INTEGER, " +
				"PRIMARY KEY ( " +
				HTMLDESCROOT_FIELD_ISSUEID + ", " +
				HTMLDESCROOT_FIELD_PAGEID + ", " +
				HTMLDESCROOT_FIELD_LINKID +
				" )" +
				")";
		private static final String CREATE_HTMLDESCRESOURCES_TABLE = "CREATE TABLE IF NOT EXISTS " + HTMLDESCRESOURCES_TABLE_NAME + " ( " +
				HTMLDESCRESOURCES_FIELD_ISSUEID + " INTEGER NOT NULL, " + 
				HTMLDESCRESOURCES_FIELD_PAGEID + " INTEGER NOT NULL, " + 
				HTMLDESCRESOURCES_FIELD_LINKID + " INTEGER NOT NULL, " + 
				HTMLDESCRESOURCES_FIELD_URL + " TEXT NOT NULL, " +
				"PRIMARY KEY ( " +
				HTMLDESCRESOURCES_FIELD_ISSUEID + ", " +
				HTMLDESCRESOURCES_FIELD_PAGEID + ", " +
				HTMLDESCRESOURCES_FIELD_LINKID + ", " +
				HTMLDESCRESOURCES_FIELD_URL +
				" ))";
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_HTMLDESCROOT_TABLE);
			db.execSQL(CREATE_HTMLDESCRESOURCES_TABLE);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			db.execSQL(CREATE_HTMLDESCROOT_TABLE);
			db.execSQL(CREATE_HTMLDESCRESOURCES_TABLE);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
	
	/**
	 * Queue of issues keyed by issue id, with magazine id, start page, page count, media flag and
	 * insertion time; time_index covers the insertion time. Version 2 carries the instime column,
	 * which onUpgrade adds to version-1 files.
	 */
	public static class QueuedIssueDBHelper extends SQLiteOpenHelper
	{
		private static final int DB_VERSION = 2;
		private static final String DB_NAME = "bt_qi";
		
		public static final String ISSUEQUEUE_TABLE_NAME = "fullissuequeue";
		public static final String ISSUEQUEUE_FIELD_ID = "issue_id";
		public static final String ISSUEQUEUE_FIELD_MAGID = "issuequeue_magid";
		public static final String ISSUEQUEUE_FIELD_STARTPAGE = "startpage";
		public static final String ISSUEQUEUE_FIELD_PAGESPERISSUE = "numpages";
		public static final String ISSUEQUEUE_FIELD_WITHMEDIA = "ismediaload";
		public static final String ISSUEQUEUE_FIELD_INSERTIONTIME = "instime";
		
		public QueuedIssueDBHelper()
		{
			super(GalteRoApplication.getInstance(),
					DB_NAME + "_" + GalteRoApplication.getInstance().getResources().getString(R.string.magazine_id),
					null, DB_VERSION);
		}
		
		private static final String CREATE_FULLISSUESQUEUE_TABLE = "CREATE TABLE IF NOT EXISTS " + ISSUEQUEUE_TABLE_NAME + 
				" (" + 
				ISSUEQUEUE_FIELD_ID + " INTEGER PRIMARY KEY, " + 
				ISSUEQUEUE_FIELD_MAGID + " INTEGER, " + 
				ISSUEQUEUE_FIELD_STARTPAGE + " INTEGER, " + 
				ISSUEQUEUE_FIELD_PAGESPERISSUE + " INTEGER, " + 
				ISSUEQUEUE_FIELD_WITHMEDIA + " INTEGER, " + 
				ISSUEQUEUE_FIELD_INSERTIONTIME + " INTEGER " +
				")";
		
		private static final String CREATE_FULLISSUESQUEUE_TABLE_TIME_INDEX = "CREATE INDEX IF NOT EXISTS time_index ON " + ISSUEQUEUE_TABLE_NAME + " ( " +
				ISSUEQUEUE_FIELD_INSERTIONTIME +
				" )";
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_FULLISSUESQUEUE_TABLE);
			db.execSQL(CREATE_FULLISSUESQUEUE_TABLE_TIME_INDEX);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The ALTER must come before the index, because the index names instime; without it,
			// onOpen's CREATE INDEX would fail on a version-1 table that lacks the column. Rows
			// from version 1 keep NULL insertion times.
			if(oldVersion == 1)
			{
				if(newVersion >= 2)
				{
					db.execSQL("ALTER TABLE " + ISSUEQUEUE_TABLE_NAME + " ADD COLUMN " + ISSUEQUEUE_FIELD_INSERTIONTIME + " INTEGER");
					db.execSQL(CREATE_FULLISSUESQUEUE_TABLE_TIME_INDEX);
				}
			}
		}

		/**
		 * Runs after onCreate or onUpgrade, so by the time it creates time_index the instime
		 * column exists.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			db.execSQL(CREATE_FULLISSUESQUEUE_TABLE);
			db.execSQL(CREATE_FULLISSUESQUEUE_TABLE_TIME_INDEX);
		}
	}
}
