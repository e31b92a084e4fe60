package com.galtero.origin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.StatFs;
import android.util.Log;

import com.galtero.GalteRoApplication;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.StringTokenizer;
import java.util.UUID;

/****************************************************************
 * <h1>Overview</h1>
 * <P>
 * The File Cash  a Singleton pattern. The main asks of the cash are the following:
 * </p>
 * <Ul>
 * <LI> provide the API for storing/retrieving/checking/cleaning up the cache
 * <LI> store entries in cached
 * <LI> retrieve entries from cache
 * <LI> check the availability of the free space
 * <LI> clean up temporal storage
 * <LI> clean up persistent storage by an Issue (Delete issue)
 * </Ul>
 */

public class FileCache {
	private static FileCache inst = null;
	private final String TAG = "FileCache";
	// This section contains the set of fields, required for  DB t manipulations
	// *******************************************************************
	// SELECT statement of added table
	private static final String[] checkFile_request1 = {"filename", "filesize",
		"persist", "issueid",
		"cnttype", "cntencoding"};
	// SELECT statements to delete details from 'File Cache'
	private static final String[] clearTemporaries_request = {"issueid", "resource_url", "filename"};
	private static final String[] clearIssue_request = {"resource_url", "filename"};
	// Requests to resume downloader cache logic
	private static final String[] isResumeDownloadInfoExists_request = {"resource_local", "partlen"};
	private static final String[] setExpirationHeadersOnRequest_request = {"etag", "lastmoddate"};
	private static final String[] setResumeDownloadHeadersOnRequest_request = {"partlen"};
	private static final String[] proceedHTTPResponse_request = {"partlen", "contlen"};
	private static final String[] getPartialLength_request = {"partlen"};
	// *******************************************************************

	private StatFs tempCacheStat;
	private StatFs persistentCacheStat;

	/**
	 * Class constructor.
	 * It retrieves required information about free space on device by EXTERNAL CACHE or PERSISTENT
	 * STORAGE and keep it for future use.
	 *
	 */

	protected FileCache() {
		String cachePath = GalteRoApplication.getExternalCache().getAbsolutePath();
		try {
			tempCacheStat = new StatFs(cachePath);
		} catch (Exception e) {
			Log.e(TAG, "temporary Statfs failed!!!!!!!!!!!!!!!!!!! ");
		}
		try {
			persistentCacheStat = new StatFs(GalteRoApplication.getExternalFiles().getAbsolutePath());
		} catch (Exception e) {
			Log.e(TAG, "persistent Statfs failed!!!!!!!!!!!!!!!!!!! ");
		}
	}

	/**
	 * Method returns FileCache object
	 *
	 * @return the FileCash instance
	 */
	public static FileCache getInstance() {
		if (inst == null) {
			inst = new FileCache();
		}
		return inst;
	}

	public void shutdown() {

	}

	/**
	 * Evaluated if there enough free space on device  for specified file size
	 *
	 * @param fileSize   - file size in bytes
	 * @param isPersitent - if TRUE - we are evaluating the persistent storage
	 * @return if there is enough space for fileSize
	 */
	public boolean isFreeSpaceOnStorage(long fileSize, boolean isPersitent) {
		long blocks, size;
		if (isPersitent) {
			if (persistentCacheStat == null) {
				return true;
			}
			persistentCacheStat.restat(GalteRoApplication.getExternalFiles().getAbsolutePath());
			blocks = persistentCacheStat.getAvailableBlocks();
			size = persistentCacheStat.getBlockSize();
		} else {
			if (tempCacheStat == null) {
				return true;
			}
			tempCacheStat.restat(GalteRoApplication.getExternalCache().getAbsolutePath());
			blocks = tempCacheStat.getAvailableBlocks();
			size = tempCacheStat.getBlockSize();
		}
		return (fileSize >= blocks * size) ? false : true;
	}

	/**
	 * Stores information about file in Cache
	 * Does nothing if the file size is unknown.
	 *
	 * @param fi -  FileInfo object of file
	 */
	public void storeFileInCache(CachedFileInfo fi) {
		ContentValues cv;
		SQLiteDatabase db_cack = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		if (fi.isCacheable()) {
			cv = new ContentValues();
			cv.put("resource_url", fi.getUrl());
			cv.put("filename", fi.getShortFileName());
			cv.put("persist", fi.getPersistentCacheFlag() ? 1 : 0);
			fi.updateFileSize();
			cv.put("filesize", fi.getFileSize());
			cv.put("issueid", fi.getIssueId());// id of the issue
			if (fi.hasMimeType()) {
				cv.put("cnttype", fi.getMimetype());
			} else {
				cv.putNull("cnttype");
			}
			if (fi.hasContentEncoding()) {
				cv.put("cntencoding", fi.getContentEncoding());
			} else {
				cv.putNull("cntencoding");
			}
			// issueid==-1 then temporal still can not be persistent
			if ((fi.getIssueId() == -1 && fi.getPersistentCacheFlag()) || ((fi.getIssueId() > 0 && (!fi.getPersistentCacheFlag())))) {
				Log.e(TAG, "Logical error on file writing\n" + fi.toString());
			}
			long debugRt = -1;
			try {
				debugRt = db_cack.replace("newcache", null, cv);
			} catch (Exception ex) {
				Log.e(TAG, " Failed to close DB propely");
			}
			if (debugRt < 0) {
				Log.e(TAG, "Replace failed on cache update!");
			}
		}
	}

	/**
	 * Check information about specified URL in DB and in Storage
	 *
	 * @param String url
	 * @return FileInfo object or null if entry doesn't exists
	 */
	public CachedFileInfo checkFile(String url) {
		Cursor c = null;
		CachedFileInfo ret = null;
		SQLiteDatabase dbFilecache = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		if (dbFilecache != null) {
			try {
				c = dbFilecache.query("newcache", checkFile_request1, "resource_url=?", new String[]{url}, null, null,
					"issueid");
				if (c != null) {
					c.moveToFirst();
					if (c.getCount() > 0) {
						int issueId = c.getInt(3);
						boolean inPersitentCache = (c.getInt(2) != 0);
						String nativeFileName = c.getString(0);
						if (issueId >= 0) {
							ret = new CachedFileInfo(issueId, inPersitentCache, url, nativeFileName);
						} else {// logical error;
							if (c.getCount() == 1) {
								ret = new CachedFileInfo(url, nativeFileName);
							} else {
								c.moveToNext();
								ret = new CachedFileInfo(issueId, inPersitentCache, url, nativeFileName);
							}
						}
						ret.setFileSize(c.getLong(1));
						ret.setContentType(c.getString(4));
						ret.setContentEncoding(c.getString(5));
						if (!ret.verifyFile()) {
							ret = null;
						}
					}
					c.close();
				}
			} catch (SQLiteException le) {
				ret = null;
			} finally {
				if (c != null) {
					c.close();
				}

			}
		}
		return ret;
	}

	/**
	 * Removes temporal cached files according to DB information about already downloaded copies.
	 */

	public void clearTemporaries() {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		Cursor c = db.query("newcache", clearTemporaries_request, "persist=0", null, null, null, null);
		if (c != null) {
			c.moveToFirst();
			if (c.getCount() > 0) {
				// something is here, let's remove the files
				do {
					String cachedFileName = c.getString(2);
					File cachedFile = new File(cachedFileName);
					if (cachedFile.exists()) {
						cachedFile.delete();
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		db.delete("newcache", "persist=0", null);
		File cacheDirectory = GalteRoApplication.getExternalCache();
		File[] arrayFiles = cacheDirectory.listFiles();
		if (arrayFiles != null) {
			for (int c1 = 0; c1 < arrayFiles.length; c1++) {
				arrayFiles[c1].delete();
			}
		}
	}

	/**
	 * Removes specified issue cached files according to DB information
	 *
	 * @param issueId - issue whose persistent files are removed
	 */

	public void clearIssue(int issueId) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		Cursor c = db.query("newcache", clearIssue_request, "persist=1 AND issueid=" + issueId,
			null, null, null, null);
		if (c != null) {
			c.moveToFirst();
			if (c.getCount() > 0) {
				// something is here, let's remove the files
				do {
					String cachedFileName = c.getString(1);
					File cachedFile = new File(GalteRoApplication.getExternalFiles(), cachedFileName);
					if (cachedFile.exists()) {
						cachedFile.delete();
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		db.delete("newcache", "persist=1 AND issueid=" + issueId, null);
	}

	/**
	 * Removes information about specified file from FileCache
	 *
	 * @param fi
	 */
	public void drop(CachedFileInfo fi) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		int n = db.delete("newcache", "resource_url=?", new String[]{fi.getUrl()});
		if (n <= 0) {
			Log.e(TAG, "Error on removing single file from cache");
			Log.e(TAG, fi.toString());
		}
	}

	/**
	 * Check the existence of the requested resource in Resumed Download cache
	 * information.
	 *
	 * @param String url - resource URL to check
	 * @return 'true' - if there is information in DB, 'false' - if there is no
	 *         such entry in DB or DB is corrupted
	 */
	public boolean isResumeDownloadInfoExists(String resourceUrl) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		Cursor cr = null;
		boolean ret;
		String localFileName = null;
		try {
			long locaLength = -1;
			cr = db.query("resumedcache", isResumeDownloadInfoExists_request, "resource_url=?", new String[]{resourceUrl},
				null, null, null);
			cr.moveToFirst();
			ret = (cr.getCount() == 0) ? false : true;
			if (ret) {
				localFileName = cr.getString(0);
				locaLength = cr.getLong(1);
			}
			if (ret && localFileName != null) {
				if (!localFileName.equals("")) {
					File localFile = new File(localFileName);
					ret = localFile.length() == locaLength ? true : false;
					if (!ret) {
						localFile.delete();
						db.delete("resumedcache", "resource_url=?", new String[]{resourceUrl});
					}

				} else {
					ret = false;
				}
			} else { // no valid entries
				ret = false;
			}
		} catch (SQLiteException se) {
			ret = false;
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		return ret;
	}

	/**
	 * Sets HTTP header for resource fetch on Expiration basis
	 * 
	 * @param String url
	 * @param HttpURLConnection httpURLConn
	 */
	public void setExpirationHeadersOnRequest(String url, HttpURLConnection httpURLConn) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = null;
		try {
			cr = db.query("resumedcache", setExpirationHeadersOnRequest_request, "resource_url=?",
				new String[]{url}, null, null, null);
			cr.moveToFirst();
			if (!cr.isNull(0)) {
				httpURLConn.setRequestProperty("If-None-Match", cr.getString(0));
			}
			if (!cr.isNull(1)) {
				httpURLConn.setIfModifiedSince(cr.getLong(1));
			}
		} catch (SQLiteException se) {
			;
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
	}

	/**
	 * Sets the HTTP Range header to resume a partially downloaded resource
	 * 
	 * @param String url
	 * @param HttpURLConnection httpURLConn
	 */
	public void setResumeDownloadHeadersOnRequest(String url, HttpURLConnection httpURLConn) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = null;
		try {
			cr = db.query("resumedcache", setResumeDownloadHeadersOnRequest_request, "resource_url=?",
				new String[]{url}, null, null, null);
			cr.moveToFirst();
			if (!cr.isNull(0)) {
				long resumeFrom = cr.getLong(0);
				if (resumeFrom > 0) {
					httpURLConn.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
				}
			}
		} catch (SQLiteException se) {
			;
		} finally {
			if (cr != null) {
				cr.close();
			}
		}

	}

	/**
	 * Will decide if Resumed download may happen.
	 * 
	 * @param url
	 *            - URL which opened connection response
	 * @param HttpURLConnection
	 *            httpURLConn - opened connection
	 * @return true if resume may happen
	 */
	public boolean proceedHTTPResponse(String url, HttpURLConnection httpURLConn) {
		boolean ret, rowExists;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		String acceptRanges = httpURLConn.getHeaderField("Accept-Ranges");
		String ETag = httpURLConn.getHeaderField("ETag");
		long lastModified = httpURLConn.getLastModified();
		int contentLength = httpURLConn.getContentLength();
		rowExists = false;
		ret = false;
		Cursor cr = null;
		ret = (acceptRanges != null && acceptRanges.equals("bytes") && contentLength > 0) && ((ETag != null && !ETag.equals("")) || (lastModified > 0)) ? true
			: false;
		if (ret) {// if not an acceptable response then we must delete old record
			try {
				cr = db.query("resumedcache", proceedHTTPResponse_request, "resource_url=?", new String[]{url}, null, null,
					null);
				cr.moveToFirst();
				rowExists = (cr.getCount() == 0) ? false : true;
				long partiaLength, totaLength;
				if (rowExists) {
					partiaLength = cr.getLong(0);
					totaLength = cr.getLong(1);
				} else {
					partiaLength = 0;
					totaLength = contentLength;
				}
				ret = partiaLength + contentLength == totaLength;
			} catch (SQLiteException sle) {
				;
			} finally {
				if (cr != null) // just because we don't like memory leak
				{
					cr.close();
				}
			}
		}
		if (!ret) {
			db.delete("resumedcache", "resource_url=?", new String[]{url});
		} else {
			ContentValues cv = new ContentValues();
			if (ETag != null && !ETag.equals("")) {
				cv.put("etag", ETag);
			}
			if (lastModified != 0) {
				cv.put("lastmoddate", lastModified);
			}
			if (rowExists) {
				db.update("resumedcache", cv, "resource_url=?", new String[]{url});
			} else {
				cv.put("contlen", contentLength);
				cv.put("partlen", 0);
				cv.put("resource_url", url);
				db.insert("resumedcache", null, cv);
			}
		}
		return ret;
	}

	/**
	 * Removes information from resume download cache.
	 * 
	 * @param url
	 *            - Resource URL
	 */
	public void removeResumeDownloadInfo(String url) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		db.delete("resumedcache", "resource_url=?", new String[]{url});
	}

	/**
	 * return length of downloaded part for specified URL
	 * 
	 * @param url
	 *            - entry
	 * @return length
	 */
	public long getPartialLength(String url) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cr = null;
		long ret = 0;
		try {
			cr = db.query("resumedcache", getPartialLength_request, "resource_url=?", new String[]{url}, null, null, null);
			cr.moveToFirst();
			if (cr.getCount() > 0) {
				ret = cr.getLong(0);
			}
		} catch (SQLiteException se) {
			;
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		return ret;
	}

	/**
	 * Updates information on partial length for specified URL
	 * 
	 * @param String
	 *            url - resource URL
	 * @param String
	 *            localFileName - .part file name for partial file
	 */
	public void updatePartialLength(String url, String localFileName) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		File f = new File(localFileName);
		long len = f.length();
		ContentValues cv = new ContentValues();

		boolean hasRow = false;
		Cursor cr = null;
		try {
			cr = db.query("resumedcache", new String[]{"count() "}, "resource_url=?", new String[]{url}, null, null, null);
			cr.moveToFirst();
			if (cr.getInt(0) != 0) {
				hasRow = true;
			}
		} catch (SQLiteException se) {
			// exception means a single row does not exists;
		} finally {
			if (cr != null) {
				cr.close(); // plug the memory leak
			}
		}
		if (hasRow) { // There we are only update partial length
			if (len != 0) { // OK we can store this information. But for zero
							// length we must just delete this entry
				cv.put("resource_local", localFileName);
				cv.put("partlen", len);
				try {
					db.update("resumedcache", cv, "resource_url=?", new String[]{url});
				} catch (Exception e) {
					// not able to store the partial file length
				}
			} else {
				try {
					db.delete("resumedcache", "resource_url=?", new String[]{url});
				} catch (Exception e) {
					// not able to drop the obsolete partial file entry
				}
			}
		}
	}

	/**
	 * Adds the content type and content encoding columns to the file cache
	 * table if they are missing.
	 * 
	 * @param db
	 */
	public static synchronized void addContentColumnsToFileCacheTable(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		boolean hasCE = false, hasCType = false;
		Cursor c = db.query("newcache", new String[]{" * "}, null, null, null, null, "issueid LIMIT 1");
		c.moveToFirst();
		if (c.getCount() == 1) {
			String[] colNames = c.getColumnNames();
			if (colNames == null || colNames.length < 0) {
				;// do nothing. there is a problem with table checker
			} else {
				for (int i = 0; i < colNames.length; i++) {
					if (colNames[i].equals("cnttype")) {
						hasCType = true;
					} else if (colNames[i].equals("cntencoding")) {
						hasCE = true;
					}
				}
			}
		}
		c.close();
		if (!hasCType) {
			try {
				db.execSQL("ALTER TABLE newcache ADD COLUMN cnttype TEXT ");
			} catch (Throwable ne) {
				;
			}
		}

		if (!hasCE) {
			try {
				db.execSQL("ALTER TABLE newcache ADD COLUMN cntencoding TEXT ");
			} catch (Throwable ne) {
				;
			}
		}
	}

	/**
	 * This class represents container for some additional information that may
	 * be dis/associated with a downloaded file. Additional information may
	 * comes with DB
	 */
	public class CachedFileInfo {
		private int id;// Issue ID. This ID is remote using scheme. We never use
						// in a local paths and we use it in DB entries.
		private String localPathFragment = "";// path in cache distribution
												// where url resource was
												// stored
												// Path always begins from
												// SLASH (/) symbol
		private String mURL; // Remote location of the file
		private long mSize; // Size in bytes. (-1 means non-valid file)
		private String mNativeFileName; // Relative path to the file
		private boolean mPersistent; // True if it's a persistent cache element.
		private String mContenType;
		private boolean mHasContenType;
		private String mContentEncoding;
		private boolean mHasContentEncoding;

		/**
		 * Creates unique object Info class for the file.
		 * 
		 * @param suffix
		 *            - suffix fragment for the file name. Set null if no suffix
		 *            must be applied
		 * @param localPathFragment
		 *            - java style (separator '/')path fragment of locally'
		 *            stored resource
		 * @param uuid
		 *            - indicates if usage.fo UUID-based naming
		 */

		public CachedFileInfo(int issueId, boolean toPersitentCache, String url, String suffix, String localPathFragment, boolean uuid) {
			mPersistent = toPersitentCache;
			mSize = -1;
			id = -1;// Shows that there is no local issue
			mHasContenType = mHasContentEncoding = false; // we are going to
															// work with
															// defaults only
			id = issueId;
			mURL = url;
			this.localPathFragment = localPathFragment;
			if (!uuid) { // classic logic
				StringTokenizer st = new StringTokenizer(url, "/");
				String prefix = "";
				do {
					if (localPathFragment.equals("")) {
						prefix = mNativeFileName;
					}
					mNativeFileName = st.nextToken();
				} while (st.hasMoreTokens());
				StringBuffer sb = new StringBuffer(prefix + mNativeFileName);
				// char '?' does not let read/write from file from the url
				for (int i = 0; i < sb.length(); i++) {
					if (sb.charAt(i) == '?') {
						sb.deleteCharAt(i);
					}
				}
				mNativeFileName = sb.toString();
				if (suffix != null) {
					mNativeFileName = mNativeFileName.concat(suffix);
				}
			} else {
				mNativeFileName = UUID.nameUUIDFromBytes(url.getBytes()).toString();// this
																					// is
																					// a
																					// valid
																					// filename
																					// for
																					// Unix
																					// and
																					// Windows.
			}
			// the folder for files is not present, let's create it
			if (!localPathFragment.equals("")) {
				File fr = new File(GalteRoApplication.getExternalFiles().getAbsolutePath() + localPathFragment);
				if (!fr.exists()) {
					fr = new File(GalteRoApplication.getExternalFiles().getAbsolutePath() + localPathFragment);
					fr.mkdir();
				}
			}
		}

		/**
		 * Creates unique object Info class for the file.
		 * 
		 * @param url
		 *            URL of the file
		 * @param fileName
		 *            name of the file
		 */
		public CachedFileInfo(String url, String fileName) {
			this(-1, false, url, fileName);
		}

		/**
		 * Creates unique object Info class for the file.
		 * 
		 * @param url
		 *            URL of the file
		 * @param fileName
		 *            name of the file
		 * @param toPersistentCache
		 *            - file is stored in Persistent ( not-evicted) cache
		 * @param issueId
		 *            - issue ID this cached object created for (-1 means the
		 *            file was never be a part of the issue)
		 */
		public CachedFileInfo(int issueId, boolean toPersistentCache, String url, String fileName) {
			mPersistent = toPersistentCache;
			mSize = -1;
			id = -1;
			mHasContentEncoding = mHasContenType = false;
			id = issueId;
			mURL = url;
			mNativeFileName = fileName;
		}

		/**
		 * Returns flag for persistent cache
		 * 
		 * @return true if persistent flag is set
		 */
		public boolean getPersistentCacheFlag() {
			return mPersistent;
		}

		/**
		 * Get URL of the file
		 * 
		 * @return - URL of the file
		 */
		public String getUrl() {
			return mURL;
		}

		/**
		 * Tells if this element can be stored in cache
		 * 
		 * @return true if we have a size for this object
		 */
		public boolean isCacheable() {
			return mSize >= 0;
		}

		protected void setFileSize(long size) {
			mSize = size;
		}

		private String getCachePath() {
			File file = mPersistent ? GalteRoApplication.getExternalFiles() : GalteRoApplication.getExternalCache();
			return file.getAbsolutePath() + localPathFragment;
		}

		public void updateFileSize() {
			File f = new File(getCachePath() + "/" + mNativeFileName);
			mSize = -1;
			if (f.exists()) {
				mSize = f.length();
			}
		}

		public final boolean verifyFile() {
			File f = new File(getCachePath() + "/" + mNativeFileName);
			boolean ret = false;
			if (f.exists()) {
				ret = true;
				if (mSize < 0) {
					updateFileSize(); // size unknown, take it from the file
				} else if (f.length() != mSize) {
					ret = false;// the file was modified
				}
			}
			return ret;
		}

		/**
		 * Returns the file size of this element.
		 * 
		 * @return the file size of this element, in bytes
		 */
		public long getFileSize() {
			return mSize;
		}

		/**
		 * Gets the issue id of this element.
		 * 
		 * @return the issue id of this element
		 */
		public int getIssueId() {
			return id;
		}

		public void setIssueId(int id) {
			this.id = id;
		}

		/**
		 * Returns name of the file, with the local path fragment it is stored under
		 * 
		 * @return
		 */
		protected String getShortFileName() {
			return (localPathFragment + "/" + mNativeFileName).substring(1);
		}

		/**
		 * Returns the local file name where the file is stored.
		 * 
		 * @return the local filename of the file
		 */
		public String getFileName() {
			return getCachePath() + "/" + mNativeFileName;
		}

		/**
		 * String represenatation of the object
		 */
		@Override
		public String toString() {
			StringBuilder ret = new StringBuilder();
			ret.append("Issue ");
			ret.append(id);
			ret.append("\n");
			ret.append("URL [");
			ret.append(mURL);
			ret.append("]\n");
			ret.append("Localfile [");
			ret.append(mNativeFileName);
			ret.append("]\n");
			ret.append("Size ");
			ret.append(mSize);
			ret.append(" bytes\n");
			ret.append("In ");
			ret.append((mPersistent ? "persistent" : "temporary"));
			ret.append("cache\n");

			return ret.toString();
		}

		public void setContentType(String contentType) {
			if (contentType != null && !contentType.trim().equals("")) {
				mHasContenType = true;
				mContenType = contentType.trim();
			} else {
				mHasContenType = false;
				mContenType = null;// strongly set a content type to be null
			}
		}

		public void setContentEncoding(String contentEncoding) {
			if (contentEncoding != null && !contentEncoding.trim().equals("")) {
				mHasContentEncoding = true;
				mContentEncoding = contentEncoding.trim();
			} else {
				mHasContentEncoding = false;
				mContentEncoding = null;// strongly set a content encoding to be
										// null
			}
		}

		public boolean hasMimeType() {
			return mHasContenType;
		}

		public boolean hasContentEncoding() {
			return mHasContentEncoding;
		}

		public String getMimetype() {
			if (mHasContenType) {
				return mContenType;
			} else {
				throw new IllegalStateException("No MIME type for file cache element!");
			}
		}

		public String getContentEncoding() {
			if (mHasContentEncoding) {
				return mContentEncoding;
			} else {
				throw new IllegalStateException("No Content-Encoding for file cache element!");
			}
		}
	}

}
