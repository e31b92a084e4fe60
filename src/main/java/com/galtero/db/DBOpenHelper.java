/*
 * Defines the local SQLite schema as column-name and CREATE-statement constants, then drives its
 * lifecycle through the SQLiteOpenHelper callbacks: onCreate builds every table and index on a new
 * file, onUpgrade walks a stored version forward step by step, and onOpen re-runs every CREATE ...
 * IF NOT EXISTS so any table missing at open time is rebuilt. Other code reads and writes the
 * tables by these public names, so renaming a constant renames a column. The file name joins
 * "bluetoad" with the magazine_id string resource, giving each magazine build its own database
 * file. reorganizeFileCache is called separately with a writable database. It repairs the
 * file-cache table when one URL has more than one row, using the files on external storage to
 * decide which rows to keep.
 */
package com.galtero.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.GalneRen.GalneRen.R;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;

import java.io.File;

/**
 * The framework calls onCreate only when the file does not exist yet and onUpgrade only when the
 * stored version is lower than DB_VERSION; both run inside a transaction it opens. onOpen runs on
 * every open, after either of them.
 */
public class DBOpenHelper extends SQLiteOpenHelper {
	/**
	 * Only a prefix: both constructors append "_" and the magazine_id resource, so with
	 * magazine_id "123" the file is named "bluetoad_123".
	 */
	private static final String DB_NAME = "bluetoad";
	/**
	 * Compared with the version stored in the file. When this is raised, onUpgrade runs with the
	 * old stored value; a new column reaches existing databases only through an ALTER step there,
	 * because the IF NOT EXISTS statements in onOpen add missing tables but never missing columns.
	 */
	private static final int DB_VERSION = 7;

	/**
	 * One blob per issue id; the id column is INTEGER PRIMARY KEY, so it is the rowid and a plain
	 * insert of an existing id fails.
	 */
	public static final String PARSEDISSUES_TABLE_NAME = "issues";
	public static final String PARSEDISSUES_FIELD_ISSUEID = "id";
	public static final String PARSEDISSUES_FIELD_BINARYPARSEDISSUE = "value";

	/**
	 * The binary value is stored opaque; this class never reads it.
	 */
	private static final String CREATE_PARSEDISSUES_TABLE = "CREATE TABLE IF NOT EXISTS " + PARSEDISSUES_TABLE_NAME + " ("
						+ PARSEDISSUES_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " + PARSEDISSUES_FIELD_BINARYPARSEDISSUE + " BLOB)";
	/**
	 * The articles table has no primary key, so the same article can be stored more than once for
	 * an issue.
	 */
	public static final String ARTICLES_TABLE_NAME = "articles";
	public static final String ARTICLES_FIELD_ISSUEID = "issueid";
	public static final String ARTICLES_FIELD_ARTICLEID = "articleid";
	public static final String ARTICLES_FIELD_SHAREDURL = "sharedurl";
	public static final String ARTICLES_FIELD_TITLE = "title";
	public static final String ARTICLES_FIELD_AUTHOR = "author";
	public static final String ARTICLES_FIELD_PAGENUM = "pagenumber";
	public static final String ARTICLES_FIELD_NOTE = "note";

	/**
	 * Column order here differs from the constant order (sharedurl comes before articleid), which
	 * matters only to code that reads columns by position.
	 */
	private static final String CREATE_ARTICLES_TABLE = "CREATE TABLE IF NOT EXISTS " + ARTICLES_TABLE_NAME + " (" + ARTICLES_FIELD_ISSUEID
			+ " INTEGER, " + ARTICLES_FIELD_SHAREDURL + " TEXT, " + ARTICLES_FIELD_ARTICLEID + " INTEGER, " + ARTICLES_FIELD_TITLE
			+ " TEXT, " + ARTICLES_FIELD_AUTHOR + " TEXT, " + ARTICLES_FIELD_PAGENUM + " INTEGER, " + ARTICLES_FIELD_NOTE + " TEXT)";
	/**
	 * Non-unique index whose leading column is issueid, so lookups filtered by issue, or by issue
	 * and article, can use it.
	 */
	private static final String CREATE_ARTICLES_INDEX = "CREATE INDEX IF NOT EXISTS articleidx ON " + ARTICLES_TABLE_NAME + " ( "
			+ ARTICLES_FIELD_ISSUEID + "," + ARTICLES_FIELD_ARTICLEID + "," + ARTICLES_FIELD_PAGENUM + " )";

	/**
	 * Same shape as the issues table: one blob per issue id, with id as the rowid alias.
	 */
	public static final String PARSEDADVERTISERS_TABLE_NAME = "advertisers";
	public static final String PARSEDADVERTISERS_FIELD_ISSUEID = "id";
	public static final String PARSEDADVERTISERS_FIELD_BINARYPARSEDADVERTISERS = "value";

	private static final String CREATE_ADVERTISERS_TABLE = "CREATE TABLE IF NOT EXISTS " + PARSEDADVERTISERS_TABLE_NAME + " ("
		+ PARSEDADVERTISERS_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " + PARSEDADVERTISERS_FIELD_BINARYPARSEDADVERTISERS + " BLOB)";

	/**
	 * Page names for a full issue, one row per (issue_id, pageidx) pair, enforced by the composite
	 * primary key.
	 */
	public static final String FULLISSUEPAGES_TABLE_NAME = "fullissuepages";
	public static final String FULLISSUEPAGES_FIELD_ID = "issue_id";
	public static final String FULLISSUEPAGES_FIELD_PAGEIDX = "pageidx";
	public static final String FULLISSUEPAGES_FIELD_PAGENAME = "pagename";

	private static final String CREATE_FULLISSUEPAGES_TABLE = "CREATE TABLE IF NOT EXISTS " + FULLISSUEPAGES_TABLE_NAME + " ("
		+ FULLISSUEPAGES_FIELD_ID + " INTEGER, " + FULLISSUEPAGES_FIELD_PAGEIDX + " INTEGER, " + FULLISSUEPAGES_FIELD_PAGENAME + " TEXT, PRIMARY KEY ( "
		+ FULLISSUEPAGES_FIELD_ID + ", " + FULLISSUEPAGES_FIELD_PAGEIDX + " ))";

	/**
	 * One row per offline-searchable issue, keyed by id, holding display names used with the
	 * keyword rows below.
	 */
	public static final String OFFLINESEARCHES_TABLE = "offline";
	public static final String OFFLINESEARCHES_FIELD_ID = "id";
	public static final String OFFLINESEARCHES_FIELD_NAME = "issuename";
	public static final String OFFLINESEARCHES_FIELD_PUBLICATION = "pubname";

	public static final String CREATE_OFFLINESEARCHES_TABLE = "CREATE TABLE IF NOT EXISTS " + OFFLINESEARCHES_TABLE + " ("
		+ OFFLINESEARCHES_FIELD_ID + " INTEGER PRIMARY KEY, " + OFFLINESEARCHES_FIELD_NAME + " TEXT, " + OFFLINESEARCHES_FIELD_PUBLICATION
		+ " TEXT)";

	/**
	 * No primary key: an issue id repeats once per page, and nothing stops duplicate (id, pageidx)
	 * rows.
	 */
	public static final String OFFLINESEARCHDATA_TABLE = "offline_keywords";
	public static final String OFFLINESEARCHDATA_FIELD_ID = "id";
	public static final String OFFLINESEARCHDATA_FIELD_PAGEINDEX = "pageidx";
	public static final String OFFLINESEARCHDATA_FIELD_PICURL = "picurl";
	public static final String OFFLINESEARCHDATA_FIELD_TITLE = "title";
	public static final String OFFLINESEARCHDATA_FIELD_KEYWORDS = "keywords";
	public static final String CREATE_OFFLINESEARCHDATA_TABLE = "CREATE TABLE IF NOT EXISTS " + OFFLINESEARCHDATA_TABLE + " ("
		+ OFFLINESEARCHDATA_FIELD_ID + " INTEGER, " + OFFLINESEARCHDATA_FIELD_PAGEINDEX + " INTEGER, " + OFFLINESEARCHDATA_FIELD_PICURL + " TEXT, "
		+ OFFLINESEARCHDATA_FIELD_TITLE + " TEXT, " + OFFLINESEARCHDATA_FIELD_KEYWORDS + " TEXT)";

	/**
	 * The primary key is (mid, issueid), so only one current page is kept per magazine and issue;
	 * the authprefs blob sits beside it.
	 */
	public static final String CURRENTPAGE_TABLE_NAME = "current_page";
	public static final String CURRENTPAGE_FIELD_MID = "mid";
	public static final String CURRENTPAGE_FIELD_ISSUEID = "issueid";
	public static final String CURRENTPAGE_FIELD_PAGENUM = "pagenum";
	public static final String CURRENTPAGE_FIELD_BINAUTHPREFS = "authprefs";

	private static final String CREATE_CURRENTPAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + CURRENTPAGE_TABLE_NAME + " ("
		+ CURRENTPAGE_FIELD_MID + " INTEGER," + CURRENTPAGE_FIELD_ISSUEID + " INTEGER," + CURRENTPAGE_FIELD_PAGENUM + " INTEGER, "
		+ CURRENTPAGE_FIELD_BINAUTHPREFS + " BLOB, PRIMARY KEY (" + CURRENTPAGE_FIELD_MID + "," + CURRENTPAGE_FIELD_ISSUEID + "))";

	/**
	 * One authorization-preferences blob per issue id, the issueid column being the rowid alias.
	 */
	public static final String AUTHPREFS_TABLE_NAME = "authoriztionpreferences";
	public static final String AUTHPREFS_FIELD_ISSUEID = "issueid";
	public static final String AUTHPREFS_FIELD_BINARYPREFS = "binauthprefs";

	private static final String CREATE_AUTHPREFS_TABLE = "CREATE TABLE IF NOT EXISTS " + AUTHPREFS_TABLE_NAME + " ( "
		+ AUTHPREFS_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " + AUTHPREFS_FIELD_BINARYPREFS + " BLOB )";

	/**
	 * Thumbnail bytes keyed by their picture URL, so a URL can appear only once.
	 */
	public static final String SEARCHRESULTSTHUMB_TABLE = "search_thumbs";
	public static final String SEARCHRESULTSTHUMB_FIELD_URL = "picurl";
	public static final String SEARCHRESULTSTHUMB_FIELD_THUMB = "data";

	public static final String CREATE_SEARCHRESULTSTHUMB_TABLE = "CREATE TABLE IF NOT EXISTS " + SEARCHRESULTSTHUMB_TABLE + " ( "
			+ SEARCHRESULTSTHUMB_FIELD_URL + " TEXT PRIMARY KEY, " + SEARCHRESULTSTHUMB_FIELD_THUMB + " BLOB )";

	/**
	 * File-cache index mapping resource URLs to local file names. It has no primary key or unique
	 * index, so duplicate URLs can accumulate; reorganizeFileCache detects and removes them.
	 */
	public static final String CACHE_TABLE_NAME = "newcache";
	public static final String CACHE_FIELD_URL = "resource_url";
	/**
	 * Bare file name, resolved by reorganizeFileCache against the external cache directory when
	 * persist is 0 and against the external files directory when persist is greater than 0.
	 */
	public static final String CACHE_FIELD_LOCAL = "filename";
	/**
	 * Expected byte length; reorganizeFileCache compares it with File.length() and discards rows
	 * whose file size differs.
	 */
	public static final String CACHE_FIELD_SIZE = "filesize";
	public static final String CACHE_FIELD_ISSUEID = "issueid";
	/**
	 * Stored as an integer; 0 marks a disposable cache entry and values above 0 mark entries
	 * reorganizeFileCache keeps.
	 */
	public static final String CACHE_FIELD_ISPERSISTENT = "persist";
	/**
	 * The column is already in CREATE_CACHE_TABLE; onOpen additionally passes the database to
	 * FileCache.addContentColumnsToFileCacheTable after the table exists.
	 */
	public static final String CACHE_FIELD_MIMETYPE = "cnttype";
	public static final String CACHE_FIELD_CONTENTENCODING = "cntencoding";

	public static final String CREATE_CACHE_TABLE = "CREATE TABLE IF NOT EXISTS " + CACHE_TABLE_NAME + " ( " + CACHE_FIELD_URL + " TEXT, "
			+ CACHE_FIELD_LOCAL + " TEXT, " + CACHE_FIELD_ISPERSISTENT + " INTEGER, " + CACHE_FIELD_SIZE + " INTEGER, " + CACHE_FIELD_ISSUEID
			+ " INTEGER, " + CACHE_FIELD_MIMETYPE + " TEXT, " + CACHE_FIELD_CONTENTENCODING + " TEXT )";

	/**
	 * Non-unique index on (resource_url, issueid); it speeds up lookups but does not prevent
	 * duplicate URLs.
	 */
	public static final String CREATE_CACHE_INDEX = "CREATE INDEX IF NOT EXISTS newcacheidx ON " + CACHE_TABLE_NAME + " ( " + CACHE_FIELD_URL
			+ " , " + CACHE_FIELD_ISSUEID + " )";

	/**
	 * State for partially downloaded files, one row per URL: bytes received so far, total length,
	 * and the validators (last-modified, ETag) used to resume.
	 */
	public static final String RESUMEDFILES_CACHE_TABLE_NAME = "resumedcache";
	public static final String RESUMEDFILES_CACHE_FIELD_URL = "resource_url";
	public static final String RESUMEDFILES_CACHE_FIELD_LOCAL = "resource_local";
	public static final String RESUMEDFILES_CACHE_FIELD_PARTIALENGTH = "partlen";
	public static final String RESUMEDFILES_CACHE_FIELD_CONTENTLENGTH = "contlen";
	public static final String RESUMEDFILES_CACHE_FIELD_LASTMODIFIED = "lastmoddate";
	public static final String RESUMEDFILES_CACHE_FIELD_ETAG = "etag";

	/**
	 * partlen and contlen are NOT NULL, so an insert must supply both counts or it fails.
	 */
	public static final String CREATE_RESUMEDFILES_CACHE_TABLE = "CREATE TABLE IF NOT EXISTS " + RESUMEDFILES_CACHE_TABLE_NAME + " ( "
			+ RESUMEDFILES_CACHE_FIELD_URL + " TEXT PRIMARY KEY, " + RESUMEDFILES_CACHE_FIELD_LOCAL + " TEXT, "
			+ RESUMEDFILES_CACHE_FIELD_PARTIALENGTH + " INTEGER NOT NULL, " + RESUMEDFILES_CACHE_FIELD_CONTENTLENGTH + " INTEGER NOT NULL, "
			+ RESUMEDFILES_CACHE_FIELD_LASTMODIFIED + " INTEGER, " + RESUMEDFILES_CACHE_FIELD_ETAG + " TEXT )";

	/**
	 * Bookmarked pages, unique per (mid, issueid, pagenum), with an optional note, name and URL.
	 */
	public static final String FAVORITES_TABLE_NAME = "favorites";
	public static final String FAVORITE_FIELD_MID = "mid";
	public static final String FAVORITE_FIELD_ISSUEID = "issueid";
	public static final String FAVORITE_FIELD_PAGENUM = "pagenum";
	public static final String FAVORITE_FIELD_NOTE = "note";
	public static final String FAVORITE_FIELD_NAME = "pagename";
	public static final String FAVORITE_FIELD_URL = "url";

	private static final String CREATE_FAVORITE_TABLE = "create table if not exists " + FAVORITES_TABLE_NAME + " ("
		+ FAVORITE_FIELD_MID + " INTEGER," + FAVORITE_FIELD_ISSUEID + " INTEGER," + FAVORITE_FIELD_PAGENUM + " INTEGER,"
		+ FAVORITE_FIELD_NOTE + " TEXT," + FAVORITE_FIELD_NAME + " TEXT," + FAVORITE_FIELD_URL + " TEXT,PRIMARY KEY ("
		+ FAVORITE_FIELD_MID + "," + FAVORITE_FIELD_ISSUEID + "," + FAVORITE_FIELD_PAGENUM + "))";

	/**
	 * Rich-media links per page; the primary key (issueid, sequentialpage, linkid) allows one row
	 * per link on a page.
	 */
	public static final String ISSUEMEDIA_TABLE = "richmedia";
	public static final String ISSUEMEDIA_FIELD_ID = "issueid";
	public static final String ISSUEMEDIA_FIELD_PAGE = "sequentialpage";
	public static final String ISSUEMEDIA_FIELD_LINKID = "linkid";

	public static final String ISSUEMEDIA_FIELD_URL = "url";
	public static final String ISSUEMEDIA_FIELD_MP4URL = "mp4url";
	public static final String ISSUEMEDIA_FIELD_POPUP = "ispopup";
	public static final String ISSUEMEDIA_FIELD_NAME = "name";

	/**
	 * Stored as INTEGER, so media types are numeric codes.
	 */
	public static final String ISSUEMEDIA_FIELD_TYPE = "mediatype";

	public static final String CREATE_ISSUERICHMEDIAPRESENCE_TABLE = "CREATE TABLE IF NOT EXISTS " + ISSUEMEDIA_TABLE + " ( " + ISSUEMEDIA_FIELD_ID + " INTEGER, "
		+ ISSUEMEDIA_FIELD_PAGE + " INTEGER, " + ISSUEMEDIA_FIELD_LINKID + " INTEGER, "
		+ ISSUEMEDIA_FIELD_URL + " TEXT, " + ISSUEMEDIA_FIELD_MP4URL + " TEXT, " + ISSUEMEDIA_FIELD_POPUP + " INTEGER, "
		+ ISSUEMEDIA_FIELD_NAME + " TEXT, " + ISSUEMEDIA_FIELD_TYPE + " INTEGER, PRIMARY KEY ("
		+ ISSUEMEDIA_FIELD_ID + "," + ISSUEMEDIA_FIELD_PAGE + "," + ISSUEMEDIA_FIELD_LINKID + ") )";

	/**
	 * Help images per issue; the same URL can be stored once per issue because of the (issueid,
	 * helpimageurl) key.
	 */
	public static final String ISSUEHELP_TABLE = "help";
	public static final String ISSUEHELP_FIELD_ISSUEID = "issueid";
	public static final String ISSUEHELP_FIELD_HELPIMAGEURL = "helpimageurl";
	public static final String ISSUEHELP_FIELD_HELPIMAGEWIDTH = "helpimage_width";
	public static final String ISSUEHELP_FIELD_HELPIMAGEHEIGHT = "helpimage_height";

	public static final String CREATE_ISSUEHELP_TABLE = "CREATE TABLE IF NOT EXISTS " + ISSUEHELP_TABLE + " ( "
			 + ISSUEHELP_FIELD_ISSUEID + " INTEGER, " + ISSUEHELP_FIELD_HELPIMAGEURL + " TEXT, "
			 + ISSUEHELP_FIELD_HELPIMAGEWIDTH + " INTEGER, " + ISSUEHELP_FIELD_HELPIMAGEHEIGHT + " INTEGER, " + " PRIMARY KEY ( "
			 + ISSUEHELP_FIELD_ISSUEID + " , " + ISSUEHELP_FIELD_HELPIMAGEURL + " )" + ")";

	/**
	 * Every column is part of the key, so a row records only the presence of one interstitial type
	 * after a parent page.
	 */
	public static final String INTERSTITIAL_TABLE = "interstitials";
	public static final String INTERSTITIAL_FIELD_ISSUEID = "issueid";
	public static final String INTERSTITIAL_FIELD_PARENTPAGEID = "parentpage";
	public static final String INTERSTITIAL_FIELD_TYPE = "type";

	public static final String CREATE_INTERSTITIAL_TABLE = "CREATE TABLE IF NOT EXISTS " + INTERSTITIAL_TABLE + " ( "
			 + INTERSTITIAL_FIELD_ISSUEID + " INTEGER, " + INTERSTITIAL_FIELD_PARENTPAGEID + " INTEGER, " + INTERSTITIAL_FIELD_TYPE + " TEXT, "
			 + "PRIMARY KEY ( " + INTERSTITIAL_FIELD_ISSUEID + " , " + INTERSTITIAL_FIELD_PARENTPAGEID + " , " + INTERSTITIAL_FIELD_TYPE + " )" + ")";
	
	/**
	 * Per-page metadata; the table has no primary key, and the two indexes below serve lookups by
	 * page id and by sequential page.
	 */
	public static final String PAGE_TABLE = "pages";

	/** Page's magazine id */
	public static final String PAGE_FIELD_MAGAZINEID = "mid";
	/** Page's issue id */
	public static final String PAGE_FIELD_ISSUEID = "iid";
	/**
	 * Type of the page.
	 */
	public static final String PAGE_FIELD_TYPE = "type";
	/** Page id */
	public static final String PAGE_FIELD_ID = "id";
	/**
	 * URL of the zipped JPEG image for showing the page.
	 */
	public static final String PAGE_FIELD_URL = "url";
	/** URL of the page thumbnail JPEG */
	public static final String PAGE_FIELD_THUMBURL = "thumb";
	/**
	 * URL of the page PDF.
	 */
	public static final String PAGE_FIELD_PDFURL = "pdf";
	/**
	 * Sequence number in issue. This number excludes the hard pages and ad-hoc
	 * (interstitial) pages
	 */
	public static final String PAGE_FIELD_SEQPAGE = "sequential_page";
	/**
	 * Sequence number in the group.
	 */
	public static final String PAGE_FIELD_SEQUENCE = "sequence";
	/**
	 * Page name. WARNING! UNICODE db
	 */
	public static final String PAGE_FIELD_NAME = "name";
	/** Page width, pt */
	public static final String PAGE_FIELD_WIDTH = "width";
	/** Page height, pt */
	public static final String PAGE_FIELD_HEIGHT = "height";
	/** URL to the page flash if any */
	public static final String PAGE_FIELD_LINKURL = "xml";
	/**
	 * Page content type for displaying on the clients, i.e. usually the values
	 * are image/jpeg or text/html"
	 */
	public static final String PAGE_FIELD_CONTENT_TYPE = "contentType";
	/**
	 * Advertiser for the page.
	 */
	public static final String PAGE_FIELD_ADVERTISERNAME = "advertiser";
	/**
	 * Page status. Following values are possible: SAVED, ARCHIVED, APPROVED,
	 * CLEARED.
	 */
	public static final String PAGE_FIELD_STATUS = "status";
	/**
	 * 1 if page belongs to hard pages
	 */
	public static final String PAGE_FIELD_HARDPAGE_FLAG = "hardpage";
	/**
	 * Rotation the page by, used for screen portrait and landscape.
	 */
	public static final String PAGE_FIELD_ROTATION = "rotation";
	/**
	 * The large image URL
	 */
	public static final String PAGE_FIELD_LARGEIMAGEURL = "iphoneImage";
	/**
	 * Display corner message
	 */
	public static final String PAGE_FIELD_CORNERMESSAGE_FLAG = "cornerMessage";
	/**
	 * Close audio on page transition
	 */
	public static final String PAGE_FIELD_CLOSEAUDIOONFLIP_FLAG = "closeAudioOnFlip";
	/**
	 * Page size type
	 */
	public static final String PAGE_FIELD_SIZETYPE = "sizetype";
	/**
	 * Page horizontal position in case of double page
	 */
	public static final String PAGE_FIELD_HPOS = "hPos";
	/**
	 * Page vertical position in case of double page
	 */
	public static final String PAGE_FIELD_VPOS = "vPos";

	/**
	 * Added with DEFAULT 0, so rows inserted without it read as no autostart.
	 */
	public static final String PAGE_FIELD_AUDIOAUTOSTART = "audioautostart";
	/**
	 * Defaults to -5 when not supplied, which keeps it distinct from any real page number of 0 or
	 * more.
	 */
	public static final String PAGE_FIELD_AUDIOEND = "audio_sequentialpage_end";
	public static final String PAGE_FIELD_AUDIO_URL = "audio_url";

	/**
	 * vPos is declared last, after the audio columns, even though its constant is defined before
	 * them.
	 */
	private static final String CREATE_PAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + PAGE_TABLE + " ( " + PAGE_FIELD_MAGAZINEID
			+ " INTEGER NOT NULL, " + PAGE_FIELD_ISSUEID + " INTEGER NOT NULL, " + PAGE_FIELD_TYPE + " INTEGER NOT NULL, " + PAGE_FIELD_ID
			+ " INTEGER NOT NULL, " + PAGE_FIELD_URL + " TEXT, " + PAGE_FIELD_THUMBURL + " TEXT, " + PAGE_FIELD_PDFURL + " TEXT, "
			+ PAGE_FIELD_SEQPAGE + " INTEGER, " + PAGE_FIELD_SEQUENCE + " INTEGER, " + PAGE_FIELD_NAME + " TEXT, " + PAGE_FIELD_WIDTH
			+ " REAL, " + PAGE_FIELD_HEIGHT + " REAL, " + PAGE_FIELD_LINKURL + " TEXT, " + PAGE_FIELD_CONTENT_TYPE + " TEXT, "
			+ PAGE_FIELD_ADVERTISERNAME + " TEXT, " + PAGE_FIELD_STATUS + " TEXT, " + PAGE_FIELD_HARDPAGE_FLAG + " INTEGER, " + PAGE_FIELD_ROTATION + " INTEGER, "
			+ PAGE_FIELD_LARGEIMAGEURL + " TEXT, " + PAGE_FIELD_CORNERMESSAGE_FLAG + " INTEGER, " + PAGE_FIELD_CLOSEAUDIOONFLIP_FLAG + " INTEGER, "
			+ PAGE_FIELD_SIZETYPE + " TEXT, " + PAGE_FIELD_HPOS + " TEXT, " + PAGE_FIELD_AUDIOAUTOSTART + " INTEGER DEFAULT 0, " + PAGE_FIELD_AUDIOEND + " INTEGER DEFAULT -5, "+ PAGE_FIELD_AUDIO_URL + " TEXT, " +
			PAGE_FIELD_VPOS + " TEXT )";

	/**
	 * Index on (mid, iid, id): a page lookup must supply the magazine and issue ids for the index
	 * to apply.
	 */
	private static final String CREATE_PAGEID_INDEX = "CREATE INDEX IF NOT EXISTS pageidIndex ON " + PAGE_TABLE + " ( " + PAGE_FIELD_MAGAZINEID
			+ " , " + PAGE_FIELD_ISSUEID + " , " + PAGE_FIELD_ID + " )";

	/**
	 * Index on (mid, iid, sequential_page) for stepping through an issue in reading order.
	 */
	private static final String CREATE_SEQPAGE_INDEX = "CREATE INDEX IF NOT EXISTS sequentialPageIndex ON " + PAGE_TABLE + " ( " + PAGE_FIELD_MAGAZINEID
		+ " , " + PAGE_FIELD_ISSUEID + " , " + PAGE_FIELD_SEQPAGE + " ) ";

	/**
	 * Clickable regions on pages; the primary key (iid, pageid, link_id) makes a link id unique
	 * only within one page of one issue.
	 */
	public static final String LINK_TABLE_NAME = "links";

	/**
	 * Issue id of the link. Links table contains links of the whole
	 * magazine and several issues. To get the links for an issue one should
	 * specify the issue id by which they are filtered.
	 */
	public static final String LINK_FIELD_ISSUEID = "iid";
	/** ID of the page working with link */
	public static final String LINK_FIELD_PAGEID = "pageid";
	/**
	 * ID of the link. It is unique across such argument set: MID,ISSUE,PAGE
	 */
	public static final String LINK_FIELD_LINKID = "link_id";
	/**
	 * URL of the report page for this link, should be notified when user make
	 * click on this link.
	 */
	public static final String LINK_FIELD_REPORTURL = "report_url";
	/**
	 * URL of the resource which user will see if he makes click on this link.
	 * In most cases it is an ad page which user will see after clicking on this
	 * link.
	 */
	public static final String LINK_FIELD_URL = "url";
	/**
	 * ID of an article which user will see if visits all the links from this
	 * article
	 */
	public static final String LINK_FIELD_ARTICLEID = "article_id";
	/**
	 * Name of the advertiser, if any is assigned to this link Dep Name
	 */
	public static final String LINK_FIELD_ADVERTISERNAME = "advertiser_name";
	/**
	 * ID of the thermostat ad that should be downloaded and shown when user
	 * clicks on this link. Dep adId
	 */
	public static final String LINK_FIELD_ADVERTISERID = "advertiser_id";
	/**
	 * Popup size like '468 x 90' or '960 x 442'
	 */
	public static final String LINK_FIELD_POPUPSIZE = "popup_size";
	/**
	 * This flag indicates whether this link a popup link or it is not
	 */
	public static final String LINK_FIELD_POPUPFLAG = "popup";
	/**
	 * This is an URL of MP4 video for this link (if is defined)
	 */
	public static final String LINK_FIELD_VIDEOMP4URL = "mp4_url";
	/**
	 * Preview thumbnail for the link
	 */
	public static final String LINK_FIELD_PREVIEWURL = "preview";
	/**
	 * Target name for the link
	 */
	public static final String LINK_FIELD_TARGET = "target";
	/**
	 * Coordinates of the link
	 */
	public static final String LINK_FIELD_X1 = "x1";
	/**
	 * x1, y1, x2 and y2 are REAL NOT NULL in the CREATE statement below, so every link row needs
	 * all four corners.
	 */
	public static final String LINK_FIELD_Y1 = "y1";
	public static final String LINK_FIELD_X2 = "x2";
	public static final String LINK_FIELD_Y2 = "y2";
	public static final String LINK_FIELD_COLOR = "color";
	public static final String LINK_FIELD_ALPHA = "alpha";
	public static final String LINK_FIELD_ICONURL = "jpeg_url";
	/**
	 * Stored as an INTEGER NOT NULL code.
	 */
	public static final String LINK_FIELD_LINKTYPE = "type";
	/**
	 * Defaults to -1 when absent, matching the -1 defaults of article_id and advertiser_id.
	 */
	public static final String LINK_FIELD_ROLLOVERID = "rollover_id";
	public static final String LINK_FIELD_LINKDESCRIPTION = "description";
	public static final String LINK_FIELD_ADVTHERMOSTATSTRING = "advertiser";
	public static final String LINK_FIELD_KEEPORIGINALSIZE = "keeporiginalsize";
	public static final String LINK_FIELD_NONADNAME = "non_ad_name";
	public static final String LINK_FIELD_NAME = "name";
	public static final String LINK_FIELD_AUTOSTARTFLAG = "autostart";
	public static final String LINK_FIELD_CALLBACKTOPMESSAGE = "callbackTopMessage";
	public static final String LINK_FIELD_CALLBACKEXTRAFIELD1 = "callbackExtraField1";
	public static final String LINK_FIELD_CALLBACKEXTRAFIELD2 = "callbackExtraField2";
	public static final String LINK_FIELD_FLASHVARS = "vars";
	public static final String LINK_FIELD_CLOSEONFLIPFLAG = "closeOnFlip";

	/**
	 * The NOT NULL columns are link_id, the four coordinates, alpha, color and type; an insert
	 * that leaves any of them out fails, while the other columns take the listed defaults.
	 */
	private static final String CREATE_LINKS_TABLE = "CREATE TABLE IF NOT EXISTS " + LINK_TABLE_NAME + " ( " + LINK_FIELD_ISSUEID
			+ " INTEGER, " + LINK_FIELD_PAGEID + " INTEGER, " + LINK_FIELD_REPORTURL + " TEXT, " + LINK_FIELD_URL + " TEXT, "
			+ LINK_FIELD_ARTICLEID + " INTEGER DEFAULT -1, " + LINK_FIELD_LINKID + " INTEGER NOT NULL, " + LINK_FIELD_ADVERTISERNAME
			+ " TEXT DEFAULT NULL, " + LINK_FIELD_ADVERTISERID + " INTEGER DEFAULT -1, " + LINK_FIELD_POPUPSIZE
			+ " TEXT DEFAULT NULL, " + LINK_FIELD_POPUPFLAG + " INTEGER DEFAULT 0, " + LINK_FIELD_VIDEOMP4URL + " TEXT DEFAULT NULL, " + LINK_FIELD_PREVIEWURL
			+ " TEXT DEFAULT NULL, " + LINK_FIELD_NAME + " TEXT, " + LINK_FIELD_AUTOSTARTFLAG + " INTEGER DEFAULT 0, " + LINK_FIELD_CLOSEONFLIPFLAG + " INTEGER DEFAULT 0, "
			+ LINK_FIELD_FLASHVARS + " TEXT, " + LINK_FIELD_CALLBACKTOPMESSAGE + " TEXT DEFAULT NULL, " + LINK_FIELD_CALLBACKEXTRAFIELD1 + " TEXT DEFAULT NULL, "
			+ LINK_FIELD_CALLBACKEXTRAFIELD2 + " TEXT DEFAULT NULL, " + LINK_FIELD_TARGET
			+ " TEXT, " + LINK_FIELD_X1 + " REAL NOT NULL, "
			+ LINK_FIELD_Y1 + " REAL NOT NULL, " + LINK_FIELD_X2 + " REAL NOT NULL, " + LINK_FIELD_Y2 + " REAL NOT NULL, " + LINK_FIELD_ICONURL
			+ " TEXT DEFAULT NULL, " + LINK_FIELD_ALPHA + " REAL NOT NULL, " + LINK_FIELD_COLOR + " INTEGER NOT NULL, " + LINK_FIELD_LINKTYPE
			+ " INTEGER NOT NULL, " + LINK_FIELD_ROLLOVERID + " INTEGER DEFAULT -1, " + LINK_FIELD_LINKDESCRIPTION + " TEXT, " + LINK_FIELD_ADVTHERMOSTATSTRING
			+ " TEXT DEFAULT NULL, " + LINK_FIELD_KEEPORIGINALSIZE + " INTEGER DEFAULT 0, " + LINK_FIELD_NONADNAME
			+ " TEXT DEFAULT NULL, " + " PRIMARY KEY ( " + LINK_FIELD_ISSUEID + " , " + LINK_FIELD_PAGEID + " , " + LINK_FIELD_LINKID
			+ " )  )" + " ";

	/**
	 * HTML payload for a link, keyed by the same (issue, page, link) triple as the links table but
	 * with its own column names.
	 */
	public static final String HTML_LINK_TABLE_NAME = "html_link";
	public static final String HTML_LINK_FIELD_ISSUEID = "hiid";
	public static final String HTML_LINK_FIELD_PAGEID = "hpid";
	public static final String HTML_LINK_FIELD_LINKID = "hlink_id";
	public static final String HTML_LINK_FIELD_HTMLRESOURSE = "html_resourse";

	private static final String CREATE_HTML_LINK_TABLE = "CREATE TABLE IF NOT EXISTS " + HTML_LINK_TABLE_NAME + " ( " + HTML_LINK_FIELD_ISSUEID
			+ " INTEGER, " + HTML_LINK_FIELD_PAGEID + " INTEGER, " + HTML_LINK_FIELD_LINKID + " INTEGER, " + HTML_LINK_FIELD_HTMLRESOURSE
			+ " TEXT, " + " PRIMARY KEY ( " + HTML_LINK_FIELD_ISSUEID + " , " + HTML_LINK_FIELD_PAGEID + " , " + HTML_LINK_FIELD_LINKID
			+ " )  )" + " ";

	/**
	 * One JSON text per link id; link_id is the rowid alias and the content column is NOT NULL.
	 */
	public static final String PANELANIMATION_TABLE_NAME = "panim";
	public static final String PANELANIMATION_FIELD_LINKID = "link_id";
	public static final String PANELANIMATION_FIELD_JSONCONTENT = "jspresentation";

	private static final String CREATE_PANELANIMATION_TABLE = "CREATE TABLE IF NOT EXISTS " + PANELANIMATION_TABLE_NAME + " ( " + PANELANIMATION_FIELD_LINKID
			+ " INTEGER PRIMARY KEY, " + PANELANIMATION_FIELD_JSONCONTENT + " TEXT NOT NULL" + " )";

	/**
	 * Slideshow settings per link, keyed by (slideshow_iid, slideshow_pid, slideshow_lid).
	 */
	public static final String SLIDESHOW_LINK_TABLE_NAME = "slide_show_table";
	public static final String SLIDESHOWLINK_AUTOSLIDE = "slideshow_autoslide";
	public static final String SLIDESHOWLINK_DELAY = "slideshow_delay";
	public static final String SLIDESHOWLINK_LASTPAGEOPTION = "slideshow_lpo";
	public static final String SLIDESHOWLINK_LEFTICON = "slideshow_lefticon";
	public static final String SLIDESHOWLINK_RIGHTICON = "slideshow_righticon";
	public static final String SLIDESHOWLINK_FULLSCREENICON = "slideshow_fullscreenicon";
	public static final String SLIDESHOWLINK_JPEGWIDTH = "slideshow_jpegwidth";
	public static final String SLIDESHOWLINK_JPEGHEIGHT = "slideshow_jpegheight";
	/**
	 * Defaults to -1, so a row stored without a link id still gets a key value.
	 */
	public static final String SLIDESHOWLINK_LINKID = "slideshow_lid";
	public static final String SLIDESHOWLINK_ISSUEID = "slideshow_iid";
	public static final String SLIDESHOW_LINK_PAGEID = "slideshow_pid";


	private static final String CREATE_SLIDESHOW_LINK_TABLE = "CREATE TABLE IF NOT EXISTS " + SLIDESHOW_LINK_TABLE_NAME + " ( "
		+ SLIDESHOWLINK_AUTOSLIDE + " TEXT DEFAULT NULL, " + SLIDESHOWLINK_DELAY + " INTEGER DEFAULT -1, "
		+ SLIDESHOWLINK_LASTPAGEOPTION + " TEXT DEFAULT NULL, " + SLIDESHOWLINK_LEFTICON + " TEXT DEFAULT NULL, "
		+ SLIDESHOWLINK_RIGHTICON + " TEXT DEFAULT NULL, " + SLIDESHOWLINK_FULLSCREENICON + " TEXT DEFAULT NULL, "
		+ SLIDESHOWLINK_JPEGWIDTH + " INTEGER, " + SLIDESHOWLINK_JPEGHEIGHT + " INTEGER, " + SLIDESHOWLINK_LINKID
		+ " INTEGER DEFAULT -1, "
		+ " " + SLIDESHOWLINK_ISSUEID + " INTEGER, " + SLIDESHOW_LINK_PAGEID + " INTEGER, "
		+ " PRIMARY KEY ( " + SLIDESHOWLINK_ISSUEID + " , " + SLIDESHOW_LINK_PAGEID + " , "
		+ SLIDESHOWLINK_LINKID + " )  )" + " ";

	/**
	 * Individual slides, addressed by a link id and a slide id.
	 */
	public static final String SLIDE_LINK_TABLE_NAME = "slide_table";
	public static final String SLIDE_LINK_SOURCE = "slide_source";
	public static final String SLIDE_LINK_TEXT = "slide_text";
	public static final String SLIDE_LINK_URL = "slide_url";
	/**
	 * Also added by an ALTER TABLE step in onUpgrade, for slide tables that were created before
	 * the column existed.
	 */
	public static final String SLIDE_LINK_REPORTURL = "slide_report_url";
	public static final String SLIDE_LINKID = "slide_lid";
	public static final String SLIDE_SLIDEID = "slide_sid";

	private static final String CREATE_SLIDES_LINK_TABLE = "CREATE TABLE IF NOT EXISTS " + SLIDE_LINK_TABLE_NAME + " ( "
		+ SLIDE_LINK_SOURCE + " TEXT DEFAULT NULL, " + SLIDE_LINK_TEXT + " TEXT DEFAULT NULL, " + SLIDE_LINK_URL + " TEXT DEFAULT NULL, "
		+ SLIDE_LINK_REPORTURL + " TEXT DEFAULT NULL, "
		+ SLIDE_LINKID + " INTEGER, " + SLIDE_SLIDEID + " INTEGER, "
		+ " PRIMARY KEY ( " + SLIDE_LINKID + " , " + SLIDE_SLIDEID + " , "
		+ SLIDE_SLIDEID + " )  )" + " ";

	/**
	 * Special pages hang off a parent page in the pages table; the column set mirrors the pages
	 * table without the audio columns, plus parent and specpagetype.
	 */
	public static final String SPECIALPAGE_TABLE_NAME = "specpages";

	/** Page's magazine id */
	public static final String SPECIALPAGE_FIELD_MAGAZINEID = "mid";
	/** Page's issue id */
	public static final String SPECIALPAGE_FIELD_ISSUEID = "iid";
	/** Parent page id */
	public static final String SPECIALPAGE_FIELD_PARENTPAGEID = "parent";
	/**
	 * Special page type
	 */
	public static final String SPECIALPAGE_FIELD_SPECPAGETYPE = "specpagetype";

	/** Page id */
	public static final String SPECIALPAGE_FIELD_ID = "id";
	/**
	 * URL of the zipped JPEG image for showing the page.
	 */
	public static final String SPECIALPAGE_FIELD_URL = "url";
	/** URL of the page thumbnail JPEG */
	public static final String SPECIALPAGE_FIELD_THUMBURL = "thumb";
	/**
	 * URL of the page PDF.
	 */
	public static final String SPECIALPAGE_FIELD_PDFURL = "pdf";
	/**
	 * Sequence number in issue. This number excludes the hard pages and ad-hoc
	 * (interstitial) pages
	 */
	public static final String SPECIALPAGE_FIELD_SEQPAGE = "sequential_page";
	/**
	 * Sequence number in the group.
	 */
	public static final String SPECIALPAGE_FIELD_SEQUENCE = "sequence";
	/**
	 * Page name
	 */
	public static final String SPECIALPAGE_FIELD_NAME = "name";
	/** Page width, pt */
	public static final String SPECIALPAGE_FIELD_WIDTH = "width";
	/** Page height, pt */
	public static final String SPECIALPAGE_FIELD_HEIGHT = "height";
	/** URL to the page flash if any */
	public static final String SPECIALPAGE_FIELD_LINKURL = "xml";
	/**
	 * Page content type for displaying on the clients, i.e. usually the values
	 * are image/jpeg or text/html"
	 */
	public static final String SPECIALPAGE_FIELD_CONTENT_TYPE = "contentType";
	/**
	 * Advertiser for the page.
	 */
	public static final String SPECIALPAGE_FIELD_ADVERTISERNAME = "advertiser";
	/**
	 * Page status. Following values are possible: SAVED, ARCHIVED, APPROVED,
	 * CLEARED.
	 */
	public static final String SPECIALPAGE_FIELD_STATUS = "status";
	/**
	 * 1 if page belongs to hard pages
	 */
	public static final String SPECIALPAGE_FIELD_HARDPAGE_FLAG = "hardpage";
	/**
	 * Rotation the page by, used for screen portrait and landscape.
	 */
	public static final String SPECIALPAGE_FIELD_ROTATION = "rotation";
	/**
	 * The large image URL
	 */
	public static final String SPECIALPAGE_FIELD_LARGEIMAGEURL = "iphoneImage";
	/**
	 * Display corner message
	 */
	public static final String SPECIALPAGE_FIELD_CORNERMESSAGE_FLAG = "cornerMessage";
	/**
	 * Close audio on page transition
	 */
	public static final String SPECIALPAGE_FIELD_CLOSEAUDIOONFLIP_FLAG = "closeAudioOnFlip";
	/**
	 * Page size type
	 */
	public static final String SPECIALPAGE_FIELD_SIZETYPE = "sizetype";
	/**
	 * Page horizontal position in case of double page
	 */
	public static final String SPECIALPAGE_FIELD_HPOS = "hPos";
	/**
	 * Page vertical position in case of double page
	 */
	public static final String SPECIALPAGE_FIELD_VPOS = "vPos";

	/**
	 * The six-column key (mid, iid, parent, specpagetype, sequential_page, sequence) lets one
	 * parent page hold several special pages of one type, distinguished by their sequence values.
	 */
	private static final String CREATE_SPECIALPAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + SPECIALPAGE_TABLE_NAME + " ( " + SPECIALPAGE_FIELD_MAGAZINEID
			+ " INTEGER NOT NULL, " + SPECIALPAGE_FIELD_ISSUEID + " INTEGER NOT NULL, " + SPECIALPAGE_FIELD_PARENTPAGEID + " INTEGER NOT NULL, " + SPECIALPAGE_FIELD_SPECPAGETYPE + " TEXT NOT NULL, " 
			+ SPECIALPAGE_FIELD_ID + " INTEGER NOT NULL, " + SPECIALPAGE_FIELD_URL + " TEXT, " + SPECIALPAGE_FIELD_THUMBURL + " TEXT, " + SPECIALPAGE_FIELD_PDFURL + " TEXT, "
			+ SPECIALPAGE_FIELD_SEQPAGE + " INTEGER, " + SPECIALPAGE_FIELD_SEQUENCE + " INTEGER, " + SPECIALPAGE_FIELD_NAME + " TEXT, " + SPECIALPAGE_FIELD_WIDTH
			+ " REAL, " + SPECIALPAGE_FIELD_HEIGHT + " REAL, " + SPECIALPAGE_FIELD_LINKURL + " TEXT, " + SPECIALPAGE_FIELD_CONTENT_TYPE + " TEXT, "
			+ SPECIALPAGE_FIELD_ADVERTISERNAME + " TEXT, " + SPECIALPAGE_FIELD_STATUS + " TEXT, " + SPECIALPAGE_FIELD_HARDPAGE_FLAG + " INTEGER, " + SPECIALPAGE_FIELD_ROTATION + " INTEGER, "
			+ SPECIALPAGE_FIELD_LARGEIMAGEURL + " TEXT, " + SPECIALPAGE_FIELD_CORNERMESSAGE_FLAG + " INTEGER, " + SPECIALPAGE_FIELD_CLOSEAUDIOONFLIP_FLAG + " INTEGER, "
			+ SPECIALPAGE_FIELD_SIZETYPE + " TEXT, " + SPECIALPAGE_FIELD_HPOS + " TEXT, " +
			SPECIALPAGE_FIELD_VPOS + " TEXT,  PRIMARY KEY ("
			+ SPECIALPAGE_FIELD_MAGAZINEID + " , " + SPECIALPAGE_FIELD_ISSUEID + " , " + SPECIALPAGE_FIELD_PARENTPAGEID + " , " + SPECIALPAGE_FIELD_SPECPAGETYPE + " , "
			+ SPECIALPAGE_FIELD_SEQPAGE + " , " + SPECIALPAGE_FIELD_SEQUENCE +  " )  )" + " ";


	/**
	 * Wish-list entries, one per (issue, page, rollover) triple.
	 */
	public static final String WISHLIST_TABLE_NAME = "wishlist";
	public static final String WISHLIST_FIELD_ISSUEID = "wiid";
	public static final String WISHLIST_FIELD_PAGEID = "wpid";
	public static final String WISHLIST_FIELD_ROLLOVERID = "wrolloverid";
	
	private static final String CREATE_WISHLIST_TABLE_NAME = "CREATE TABLE IF NOT EXISTS " + WISHLIST_TABLE_NAME + " ( "
		+ WISHLIST_FIELD_ISSUEID + " INTEGER, " + WISHLIST_FIELD_PAGEID + " INTEGER, " + WISHLIST_FIELD_ROLLOVERID + " INTEGER, "
		+ " PRIMARY KEY ( "
		+ WISHLIST_FIELD_ISSUEID + " , " + WISHLIST_FIELD_PAGEID + " , " + WISHLIST_FIELD_ROLLOVERID
		+ " )  )" + " ";


	/**
	 * A single presence string per rollover id, the only key column.
	 */
	public static final String WISHLIST_CHECKBOX_TABLE_NAME = "wishlist_checkbox";
	public static final String WISHLIST_CHECKBOX_ROLLOVER_ID = "w_checkbox_rid";
	public static final String WISHLIST_CHECKBOX_PRESENCE = "w_checkbox_presence";
	
	private static final String CREATE_WISHLIST_CHECKBOX_TABLE_NAME = "CREATE TABLE IF NOT EXISTS " + WISHLIST_CHECKBOX_TABLE_NAME + " ( "
		+ WISHLIST_CHECKBOX_ROLLOVER_ID + " INTEGER, " + WISHLIST_CHECKBOX_PRESENCE + " TEXT DEFAUT NULL, "
		+ " PRIMARY KEY ( "
		+ WISHLIST_CHECKBOX_ROLLOVER_ID
		+ " )  )" + " ";

	/**
	 * A single number per (issue, page) pair, held in a column that shares the table's name.
	 */
	public static final String LINKPRESENCE_TABLE_NAME = "linksize";
	public static final String LINKPRESENCE_FIELD_ISSUEID = "iid";
	public static final String LINKPRESENCE_FIELD_PAGEID = "pageid";
	public static final String LINKPRESENCE_FIELD_LINKNO = "linksize";
	
	private static final String CREATE_LINKPRESENCE_TABLE = "CREATE TABLE IF NOT EXISTS " + LINKPRESENCE_TABLE_NAME + " ( "
		+ LINKPRESENCE_FIELD_ISSUEID + " INTEGER, " + LINKPRESENCE_FIELD_PAGEID + " INTEGER, " + LINKPRESENCE_FIELD_LINKNO + " INTEGER, "
		+ " PRIMARY KEY ( "
		+ LINKPRESENCE_FIELD_ISSUEID + " , " + LINKPRESENCE_FIELD_PAGEID
		+ " )  )" + " ";

	/**
	 * Preview limits per issue: page count, first page, registration URL and a NOT NULL
	 * allowed-payments string.
	 */
	public static final String ISSUEPREVIEWSETTINGS_TABLE = "issuepreviewsettings";
	public static final String ISSUEPREVIEWSETTINGS_FIELD_ISSUEID = "issueid";
	public static final String ISSUEPREVIEWSETTINGS_FIELD_NUMPAGES = "previewpages";
	public static final String ISSUEPREVIEWSETTINGS_FIELD_FIRSTPAGE = "previewbegin";
	public static final String ISSUEPREVIEWSETTINGS_FIELD_REGISTRATIONURL = "regurl";
	public static final String ISSUEPREVIEWSETTINGS_FIELD_ALLOWEDPAYMENTS = "allowedpayments";

	/**
	 * Login data rows, numbered by an AUTOINCREMENT key so that a deleted refid is never handed
	 * out again.
	 */
	public static final String ISSUEAUTHORIZATIONDATA_TABLE = "issueauthdata";
	public static final String ISSUEAUTHORIZATIONDATA_FIELD_REFID = "authrefid";
	public static final String ISSUEAUTHORIZATIONDATA_FIELD_LOGINDATA = "authlogin";

	public static final String CREATE_ISSUEAUTHORIZATIONDATA_TABLE = "CREATE TABLE IF NOT EXISTS " + ISSUEAUTHORIZATIONDATA_TABLE + " ( "
		+ ISSUEAUTHORIZATIONDATA_FIELD_REFID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + ISSUEAUTHORIZATIONDATA_FIELD_LOGINDATA + " TEXT"
		+ " )";

	/**
	 * Maps an issue to a login row by refid. refid is not unique here, so several issues can point
	 * at the same login row.
	 */
	public static final String ISSUEAUTHREFERENCES_TABLE = "issueauthref";
	public static final String ISSUEAUTHREFERENCES_FIELD_ISSUEID = "issueid";
	public static final String ISSUEAUTHREFERENCES_FIELD_REFID = "authrefid";

	public static final String CREATE_ISSUEAUTHREFERENCES_TABLE = "CREATE TABLE IF NOT EXISTS " + ISSUEAUTHREFERENCES_TABLE + " ( "
		+ ISSUEAUTHREFERENCES_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " + ISSUEAUTHREFERENCES_FIELD_REFID + " INTEGER NOT NULL"
		+ " )";

	/**
	 * allowedpayments is NOT NULL, so every inserted row must carry a value for it.
	 */
	public static final String CREATE_ISSUEPREVIEWSETTINGS_TABLE = "CREATE TABLE IF NOT EXISTS " + ISSUEPREVIEWSETTINGS_TABLE + " ( "
		+ ISSUEPREVIEWSETTINGS_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " + ISSUEPREVIEWSETTINGS_FIELD_NUMPAGES + " INTEGER, "
		+ ISSUEPREVIEWSETTINGS_FIELD_FIRSTPAGE + " INTEGER, " + ISSUEPREVIEWSETTINGS_FIELD_REGISTRATIONURL + " TEXT, " + ISSUEPREVIEWSETTINGS_FIELD_ALLOWEDPAYMENTS + " TEXT NOT NULL" + " )";

	public static final String ISSUEAUTHDATA_TABLE = "auth";
	public static final String ISSUEAUTHDATA_FIELD_ID = "issueid";
	public static final String ISSUEAUTHDATA_FIELD_LOGIN = "login";
	public static final String ISSUEAUTHDATA_FIELD_PASSWORD = "password";
	public static final String ISSUEAUTHDATA_FIELD_COUPONID = "couponid";
	public static final String ISSUEAUTHDATA_FIELD_FREEACCESS = "isfree";
	public static final String ISSUEAUTHDATA_FIELD_MAGID = "magazineid_forauth";

	/**
	 * Resolved redirect targets, keyed by (issue_id, link_id, source_url), with every column NOT
	 * NULL.
	 */
	public static final String URLREDIRECTS_TABLE_NAME = "redirect2";
	public static final String URLREDIRECTS_FIELD_ISSUEID = "issue_id";
	public static final String URLREDIRECTS_FIELD_LINKID = "link_id";
	public static final String URLREDIRECTS_FIELD_SOURCEURL = "source_url";
	public static final String URLREDIRECTS_FIELD_DIRECTURL = "resource_url";

	public static final String CREATE_REDIRECTS_TABLE = "CREATE TABLE IF NOT EXISTS " + URLREDIRECTS_TABLE_NAME + " ( "
		+ URLREDIRECTS_FIELD_ISSUEID + " INTEGER NOT NULL, " + URLREDIRECTS_FIELD_LINKID
		+ " INTEGER NOT NULL, " + URLREDIRECTS_FIELD_SOURCEURL + " TEXT NOT NULL, " + URLREDIRECTS_FIELD_DIRECTURL + " TEXT NOT NULL, "
		+ "PRIMARY KEY ( "
		+ URLREDIRECTS_FIELD_ISSUEID + ", " + URLREDIRECTS_FIELD_LINKID + ", " + URLREDIRECTS_FIELD_SOURCEURL
		+ " )" + ")";

	/**
	 * Opaque preloader blob per issue id, the id being the rowid alias.
	 */
	public static final String PRELOADER_TABLE_NAME = "preloader";
	public static final String PRELOADER_FIELD_ISSUEID = "preloader_issueid";
	public static final String PRELOADER_FIELD_DATA = "preloader_data";

	private static final String CREATE_PRELOADER_TABLE = "CREATE TABLE IF NOT EXISTS " + PRELOADER_TABLE_NAME + " ( "
							+ PRELOADER_FIELD_ISSUEID + " INTEGER PRIMARY KEY, " + PRELOADER_FIELD_DATA + " BLOB )";

	/**
	 * The database name is read from resources here, so the context must be able to resolve
	 * R.string.magazine_id; getString throws if the resource is missing.
	 */
	public DBOpenHelper(final Context context, final SQLiteDatabase.CursorFactory factory) {
		super(context, DB_NAME + "_" + context.getResources().getString(R.string.magazine_id), factory, DB_VERSION);
	}

	/**
	 * Same naming as the other constructor, with the default cursor factory.
	 */
	public DBOpenHelper(final Context context) {
		super(context, DB_NAME  + "_" + context.getResources().getString(R.string.magazine_id), null, DB_VERSION);
	}

	/**
	 * Statement order matters only where an index follows its table: articles, cache and pages
	 * must exist before their indexes are created.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.execSQL(CREATE_FAVORITE_TABLE);
		db.execSQL(CREATE_PARSEDISSUES_TABLE);
		db.execSQL(CREATE_ARTICLES_TABLE);
		db.execSQL(CREATE_ARTICLES_INDEX);
		db.execSQL(CREATE_ADVERTISERS_TABLE);
		db.execSQL(CREATE_FULLISSUEPAGES_TABLE);
		db.execSQL(CREATE_OFFLINESEARCHES_TABLE);
		db.execSQL(CREATE_OFFLINESEARCHDATA_TABLE);
		db.execSQL(CREATE_CURRENTPAGE_TABLE);
		db.execSQL(CREATE_SEARCHRESULTSTHUMB_TABLE);
		db.execSQL(CREATE_CACHE_TABLE);
		db.execSQL(CREATE_CACHE_INDEX);
		db.execSQL(CREATE_RESUMEDFILES_CACHE_TABLE);
		db.execSQL(CREATE_ISSUERICHMEDIAPRESENCE_TABLE);
		db.execSQL(CREATE_ISSUEHELP_TABLE);
		db.execSQL(CREATE_INTERSTITIAL_TABLE);
		db.execSQL(CREATE_PAGE_TABLE);
		db.execSQL(CREATE_PAGEID_INDEX);
		db.execSQL(CREATE_SEQPAGE_INDEX);
		db.execSQL(CREATE_LINKS_TABLE);
		db.execSQL(CREATE_HTML_LINK_TABLE);
		db.execSQL(CREATE_SLIDESHOW_LINK_TABLE);
		db.execSQL(CREATE_SLIDES_LINK_TABLE);
		db.execSQL(CREATE_WISHLIST_TABLE_NAME);
		db.execSQL(CREATE_WISHLIST_CHECKBOX_TABLE_NAME);
		db.execSQL(CREATE_LINKPRESENCE_TABLE);
		db.execSQL(CREATE_SPECIALPAGE_TABLE);
		db.execSQL(CREATE_AUTHPREFS_TABLE);
		db.execSQL(CREATE_ISSUEAUTHREFERENCES_TABLE);
		db.execSQL(CREATE_ISSUEAUTHORIZATIONDATA_TABLE);
		db.execSQL(CREATE_ISSUEPREVIEWSETTINGS_TABLE);
		db.execSQL(CREATE_REDIRECTS_TABLE);
		db.execSQL(CREATE_PANELANIMATION_TABLE);
		db.execSQL(CREATE_PRELOADER_TABLE);
	}

	/**
	 * Migration walks forward by reassigning old, so one call can chain several steps: a stored
	 * version of 5 with newV 7 sets old to 6, then the 6→7 step adds the slide report column. The
	 * catch at the end ends the walk at the first failing statement without logging; later steps
	 * are skipped, and the framework still records the new version because the method returns
	 * normally.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, int old, final int newV) {
		try {
			// Only a database stored at version 1 enters here; it rebuilds the cache table and
			// clears old issue data.
			if ((old == 1) && (newV >= 2)) {
				db.execSQL("DROP INDEX IF EXISTS newcacheidx");
				db.execSQL("DROP TABLE IF EXISTS newcache");
				db.execSQL(CREATE_CACHE_TABLE);
				db.execSQL(CREATE_CACHE_INDEX);
				// The where clause "1" is true for every row, so all parsed issues are deleted
				// while the table itself stays.
				db.delete("issues", "1", null);
				// Drops the index and table of the older link storage before the current
				// link-related tables are created.
				db.execSQL("DROP INDEX IF EXISTS linkidx");
				db.execSQL("DROP TABLE IF EXISTS issuelinks");
				db.execSQL(CREATE_LINKS_TABLE);
				db.execSQL(CREATE_HTML_LINK_TABLE);
				db.execSQL(CREATE_SLIDESHOW_LINK_TABLE);
				db.execSQL(CREATE_SLIDES_LINK_TABLE);
				db.execSQL(CREATE_WISHLIST_TABLE_NAME);
				db.execSQL(CREATE_WISHLIST_CHECKBOX_TABLE_NAME);
				db.execSQL(CREATE_LINKPRESENCE_TABLE);
				// Clears the full-issue rows but keeps both tables; fullissues is dropped later in
				// the 4→5 step.
				db.delete("fullissues", "1", null);
				db.delete("fullissuepages", "1", null);
				db.execSQL(CREATE_SPECIALPAGE_TABLE);
				// Jumps straight to 4, so the 4→5 step below runs next within the same call.
				old = 4;
			}

			if ((old == 4) && (newV >= 5)) {
				db.execSQL("DROP TABLE IF EXISTS ic_table");
				db.execSQL("DROP TABLE IF EXISTS fullissuequeue");
				// Runs before fullissues is dropped on the next line, so anything copyTable reads
				// from that table is still present.
				AuxDB.FullIssueDBHelper.copyTable(db);
				db.execSQL("DROP TABLE IF EXISTS fullissues");
				old = 5;
			}

			// No schema work at this step; it only advances old so that the 6→7 step can run.
			if ((old == 5) && (newV >= 6)) {
				old = 6;
			}

			// Compares with DB_VERSION rather than a literal. For a slide table just created by
			// CREATE_SLIDES_LINK_TABLE, which already holds slide_report_url, this ALTER fails as
			// a duplicate column, and the catch below swallows it.
			if ((old == 6) && (newV >= DB_VERSION)) {
				db.execSQL("ALTER TABLE " + SLIDE_LINK_TABLE_NAME + " ADD COLUMN " + SLIDE_LINK_REPORTURL + " TEXT");
			}
		} catch (SQLiteException se) {
		}
	}



	/**
	 * Every statement is IF NOT EXISTS, so on an existing file this is mostly a no-op, but any
	 * table dropped or never created (for example after an aborted upgrade) is rebuilt. Exceptions
	 * are not caught here and propagate to whoever opened the database.
	 */
	@Override
	public void onOpen(final SQLiteDatabase db) {
		super.onOpen(db);

		db.execSQL(CREATE_FAVORITE_TABLE);
		db.execSQL(CREATE_PARSEDISSUES_TABLE);
		db.execSQL(CREATE_ARTICLES_TABLE);
		db.execSQL(CREATE_ARTICLES_INDEX);
		db.execSQL(CREATE_ADVERTISERS_TABLE);
		db.execSQL(CREATE_FULLISSUEPAGES_TABLE);
		db.execSQL(CREATE_OFFLINESEARCHES_TABLE);
		db.execSQL(CREATE_OFFLINESEARCHDATA_TABLE);
		db.execSQL(CREATE_CURRENTPAGE_TABLE);
		db.execSQL(CREATE_SEARCHRESULTSTHUMB_TABLE);
		db.execSQL(CREATE_CACHE_TABLE);
		db.execSQL(CREATE_CACHE_INDEX);
		// Called after CREATE_CACHE_TABLE and CREATE_CACHE_INDEX so that the cache table exists
		// when FileCache receives the database.
		FileCache.addContentColumnsToFileCacheTable(db);
		db.execSQL(CREATE_RESUMEDFILES_CACHE_TABLE);
		db.execSQL(CREATE_ISSUERICHMEDIAPRESENCE_TABLE);
		db.execSQL(CREATE_ISSUEHELP_TABLE);
		db.execSQL(CREATE_INTERSTITIAL_TABLE);
		db.execSQL(CREATE_PAGE_TABLE);
		db.execSQL(CREATE_PAGEID_INDEX);
		db.execSQL(CREATE_SEQPAGE_INDEX);
		db.execSQL(CREATE_LINKS_TABLE);
		db.execSQL(CREATE_HTML_LINK_TABLE);
		db.execSQL(CREATE_SLIDESHOW_LINK_TABLE);
		db.execSQL(CREATE_SLIDES_LINK_TABLE);
		db.execSQL(CREATE_WISHLIST_TABLE_NAME);
		db.execSQL(CREATE_WISHLIST_CHECKBOX_TABLE_NAME);
		db.execSQL(CREATE_LINKPRESENCE_TABLE);
		db.execSQL(CREATE_SPECIALPAGE_TABLE);
		db.execSQL(CREATE_AUTHPREFS_TABLE);
		db.execSQL(CREATE_ISSUEAUTHREFERENCES_TABLE);
		db.execSQL(CREATE_ISSUEAUTHORIZATIONDATA_TABLE);
		db.execSQL(CREATE_ISSUEPREVIEWSETTINGS_TABLE);
		db.execSQL(CREATE_REDIRECTS_TABLE);
		db.execSQL(CREATE_PANELANIMATION_TABLE);
		db.execSQL(CREATE_PRELOADER_TABLE);
	}

	/**
	 * If the cache table holds duplicate URLs: remove all files and rows with
	 * persist=0 and clear the cache directory. For every persistent row check
	 * the file size measured on the fs and drop rows whose file is missing or
	 * has a mismatching size. Keep the remaining persistent rows in memory,
	 * recreate the cache table and index and re-insert those rows.
	 */
	public void reorganizeFileCache(final SQLiteDatabase wdb) {
		// Local copies of the drop statements, used only after the surviving rows have been read
		// into memory.
		final String DELETE_CACHE_INDEX = "DROP INDEX IF EXISTS newcacheidx";
		final String DELETE_CACHE_TABLE = "DROP TABLE IF EXISTS newcache";
		Cursor cr = null;
		int i;
		int nRows;
		int nDistinctRows;
		// xdir holds files of rows with persist 0, and xfiles holds files of persistent rows; the
		// checks below resolve the local file name against the matching directory.
		final File xdir = GalteRoApplication.getExternalCache();
		final File xfiles = GalteRoApplication.getExternalFiles();
		final ContentValues cv = new ContentValues();
		// Stays null unless the persistent-row query returns at least one group.
		CFInfo[] persistentRows = null;

		// Get total number of rows in the cache table.
		try {
			// count(column) skips NULLs, so rows without a URL are not counted. Example: URLs a,
			// a, b give nRows 3; the distinct count below gives 2, so the repair runs.
			cr = wdb.query(CACHE_TABLE_NAME, new String[] { "count(" + CACHE_FIELD_URL + ")" }, null, null, null, null, null);
			// An aggregate query with no GROUP BY returns exactly one row, so moveToFirst always
			// lands on the count.
			cr.moveToFirst();
			nRows = cr.getInt(0);
		} catch (final SQLiteException e) {
			// A failed query, for example because the table is missing, counts as zero; if both
			// counts fail they are equal and nothing is done.
			nRows = 0;
		} finally {
			if (cr != null) {
				cr.close();
			}
		}

		// Test whether resource_url column contains duplicates (nDistinctRows<nRows).
		try {
			// count(distinct ...) also ignores NULLs, so NULL URLs never create a mismatch by
			// themselves.
			cr = wdb.query(CACHE_TABLE_NAME, new String[] { "count(distinct " + CACHE_FIELD_URL + ")" }, null, null, null, null, null);
			cr.moveToFirst();
			nDistinctRows = cr.getInt(0);
		} catch (final SQLiteException e) {
			nDistinctRows = 0;
		} finally {
			if (cr != null) {
				cr.close();
			}
		}


		// Equal counts mean every non-NULL URL appears once; the method then returns without
		// touching files or rows.
		if (nDistinctRows != nRows) {

			// Remove from FS all files with persistence=0.
			try {
				// Only the local names of disposable rows are read; each is resolved against the
				// external cache directory.
				cr = wdb.query(CACHE_TABLE_NAME, new String[] { CACHE_FIELD_LOCAL }, CACHE_FIELD_ISPERSISTENT + "=0", null, null, null, null);
				cr.moveToFirst();
				// The count check guards the do-while, which would otherwise read the first row of
				// an empty cursor.
				if (cr.getCount() > 0) {
					do {
						final File f = new File(xdir, cr.getString(0));
						// The boolean result is ignored, so a file that is already gone or cannot
						// be deleted is skipped without notice.
						f.delete();
					}
					while (cr.moveToNext());
				}
			} catch (final SQLiteException e) {
			} finally {
				if (cr != null) {
					cr.close();
				}
			}

			// Remove all rows with persistence=0.
			wdb.delete(CACHE_TABLE_NAME, CACHE_FIELD_ISPERSISTENT + "=0", null);

			// Delete everything left under the cache directory.
			final File[] files = xdir.listFiles();
			// Empties the cache directory, including files that no row names, while the directory
			// itself is kept.
			for (final File child : files) {
				// Children are removed depth-first by deleteRecursive, so nested directories are
				// emptied before they are deleted.
				deleteRecursive(child);
			}

			// Collect persistent rows with a known file size.
			try {
				// GROUP BY URL gives one row per distinct URL among rows with persist > 0 and
				// filesize > 0; for duplicates, SQLite takes the other columns from one row of the
				// group. Rows whose size is 0 or NULL fail the filter and are dropped.
				cr = wdb.query(CACHE_TABLE_NAME, new String[] { CACHE_FIELD_URL, CACHE_FIELD_LOCAL, CACHE_FIELD_SIZE, CACHE_FIELD_ISSUEID }, CACHE_FIELD_ISPERSISTENT + ">0 AND " + CACHE_FIELD_SIZE
							+ ">0", null, CACHE_FIELD_URL, null, null);
				// The cursor is placed on the first group before the count check, as in the
				// earlier loop.
				cr.moveToFirst();
				if (cr.getCount() > 0) {
					Log.d("DBOpenHelper", "Unique persistent rows: " + cr.getCount());
					// Sized to the number of groups, but i advances only past valid rows, so an
					// erased entry is overwritten by the next one. Example: rows A valid, B
					// missing, C valid fill slot 0 with A; B lands in slot 1 and is flagged; C
					// overwrites slot 1. i ends at 2 and slot 2 stays null.
					persistentRows = new CFInfo[cr.getCount()];
					i = 0;
					do {
						persistentRows[i] = new CFInfo();
						persistentRows[i].issueId = cr.getInt(3);
						persistentRows[i].url = cr.getString(0);
						persistentRows[i].local = cr.getString(1);
						persistentRows[i].size = cr.getInt(2);
						// Persistent files are checked under the external files directory, not the
						// cache directory cleared above.
						final File tmpFile = new File(xfiles, persistentRows[i].local);
						if (!tmpFile.exists()) {
							// Mark rows with absent files with isErased flag.
							persistentRows[i].isErased = true;
						} else if (tmpFile.length() != persistentRows[i].size) {
							// Delete files with size not equal to an value recorded in table.
							// Mark rows with files of wrong size with isErased flag.
							persistentRows[i].isErased = true;
							// A file whose length differs from the recorded size is deleted as
							// well as flagged; a missing file needs no deletion.
							tmpFile.delete();
						} else {
							// Only here does the slot keep its entry; flagged entries remain only
							// when no later row overwrites them, and the insert loop skips them.
							i++;
						}
					}
					while (cr.moveToNext());
				}
			} catch (final SQLiteException e) {
				// On a query failure nothing is re-inserted, so the recreated cache table ends up
				// empty.
				persistentRows = null;
			} finally {
				if (cr != null) {
					cr.close();
				}
			}

			// Delete and recreate main cache table and index.
			wdb.execSQL(DELETE_CACHE_INDEX);
			// Dropping and recreating the table removes every old row, persistent or not; only the
			// copies held in persistentRows survive. These statements run outside the transaction
			// started just below.
			wdb.execSQL(DELETE_CACHE_TABLE);
			wdb.execSQL(CREATE_CACHE_TABLE);
			wdb.execSQL(CREATE_CACHE_INDEX);

			// Re-insert rows for persistent files into main cache table.
			wdb.beginTransaction();
			// persistentRows is null when no persistent group was found or the query failed; the
			// transaction is still opened and committed with no inserts.
			if ((persistentRows != null) && (persistentRows.length > 0)) {
				for (i = 0; i < persistentRows.length; i++) {
					// Null slots come from erased rows that shifted i, and flagged slots from an
					// erased last row; both are skipped.
					if ((persistentRows[i] != null) && (!persistentRows[i].isErased)) {
						// The values are cleared for each row, so nothing leaks from the previous
						// row. Mimetype and encoding are never put, so they are NULL in the
						// rebuilt rows.
						cv.clear();
						// Any persist value above 0 is written back as 1.
						cv.put(CACHE_FIELD_ISPERSISTENT, 1);
						cv.put(CACHE_FIELD_URL, persistentRows[i].url);
						cv.put(CACHE_FIELD_LOCAL, persistentRows[i].local);
						cv.put(CACHE_FIELD_SIZE, persistentRows[i].size);
						cv.put(CACHE_FIELD_ISSUEID, persistentRows[i].issueId);
						// insert reports failure by returning -1 instead of throwing; the result
						// is not checked, so a failed row is silently lost.
						wdb.insert(CACHE_TABLE_NAME, null, cv);
					}
				}
			}
			// All inserts commit together at endTransaction.
			wdb.setTransactionSuccessful();
			wdb.endTransaction();
		}
	}

	/**
	 * Deletes a file or a whole directory tree, children first, because File.delete fails on a
	 * directory that still has entries. Each delete result is ignored.
	 */
	private void deleteRecursive(final File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (final File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}

		fileOrDirectory.delete();
	}

	/**
	 * In-memory copy of one cache row, held while the table is dropped and recreated.
	 */
	private class CFInfo {
		public String url;
		public String local;
		/**
		 * Read with getInt from the filesize column and compared with File.length() to validate
		 * the file on disk.
		 */
		public int size;
		public int issueId;
		/**
		 * Set when the file is missing or its length does not match size; flagged entries are not
		 * re-inserted.
		 */
		public boolean isErased;

		/**
		 * Every entry starts unflagged and is marked only when a file check fails.
		 */
		public CFInfo() {
			isErased = false;
		}
	}
}
