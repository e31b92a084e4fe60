/*
 * Keeps an in-memory map of the last page read for each mid and issue pair. The map is loaded once
 * from the current_page table when the singleton is built and is written back through Runnables
 * posted to a Handler. postCurrentPage records a page and queues either an update or an insert,
 * handing the row to the task through the shared updateCacheItem field. getCurrentPage answers
 * from the map alone, while isNewIssue queries the table directly.
 */
package com.galtero.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.util.Log;

import com.galtero.GalteRoApplication;
import com.galtero.downloader.IssueOrientationDB;

import java.util.HashMap;
import java.util.Map;

public class CurrentPageHelper {

	/**
	 * Created lazily by getInstance; shutdown only clears this reference, so the next getInstance
	 * reloads the map from the table.
	 */
	static private CurrentPageHelper instance;

	static private String TAG = "CurrentPageHelper";

	/**
	 * Keys are the two ids joined by a dash, so mid 7 and issue 42 become "7-42"; values are
	 * changed in place when the page moves.
	 */
	private Map<String, CacheItem> cache;

	/**
	 * Row awaiting a database write: postCurrentPage sets it just before posting a task, and the
	 * task resets it to null after trying the write, so a task that finds null does nothing.
	 */
	private CacheItem updateCacheItem;

	private CurrentPageHelper(Context context) {
		cache = new HashMap<String, CacheItem>();
		updateCacheItem = null;

		this.init();
	}

	public void shutdown() {
		instance = null;
	}

	public static CurrentPageHelper getInstance(Context context) {
		if (instance == null) {
			instance = new CurrentPageHelper(context);
		}
		return instance;
	}

	/**
	 * Sets the new page number on the row matching both ids and resets authprefs to an empty blob;
	 * a failure is only logged and the pending item is still cleared.
	 */
	private Runnable updateTask = new Runnable() {

		@Override
		public void run() {
			if (updateCacheItem != null) {
				ContentValues cvs = new ContentValues();
				cvs.put("pagenum", Integer.valueOf(updateCacheItem.getPageNumber()));
				cvs.put("authprefs", new byte[0]);
				StringBuffer whereClause = new StringBuffer();
				whereClause.append("mid");
				whereClause.append('=');
				whereClause.append(String.valueOf(updateCacheItem.getMid()));
				whereClause.append(" and ");
				whereClause.append("issueid");
				whereClause.append('=');
				whereClause.append(String.valueOf(updateCacheItem.getIssueId()));
				try {
					SQLiteDatabase wdb = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
					wdb.update("current_page", cvs, whereClause.toString(), null);
				}
				catch (Exception e) {
					Log.e(TAG, "Can't update current page. ERROR: " + e.getMessage());
				}
				updateCacheItem = null;
			}
		}
	};

	/**
	 * A failed insert is only logged while the pair stays in the map, so later page changes for it
	 * take the update path.
	 */
	private Runnable insertTask = new Runnable() {
		@Override
		public void run() {
			if (updateCacheItem != null) {
				ContentValues cvs = new ContentValues();
				cvs.put("mid", Integer.valueOf(updateCacheItem.getMid()));
				cvs.put("issueid", Integer.valueOf(updateCacheItem.getIssueId()));
				cvs.put("pagenum", Integer.valueOf(updateCacheItem.getPageNumber()));
				cvs.put("authprefs", new byte[0]);
				try {
					SQLiteDatabase wdb = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
					wdb.insert("current_page", null, cvs);
				}
				catch (Exception e) {
					Log.e(TAG, "Can't add current page. ERROR: " + e.getMessage());
				}
				updateCacheItem = null;
			}
		}
	};

	/**
	 * Any failure keeps the rows read before it, and the cursor is closed in every case.
	 */
	private void init() {
		Cursor c = null;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		try {
			c = db.query("current_page", new String[] { "mid",
							"issueid", "pagenum" }, null, null, null, null, null);
			if (c.moveToFirst()) {
				do {
					int mid = c.getInt(0);
					int issueId = c.getInt(1);
					int pageNumber = c.getInt(2);
					CacheItem item = new CacheItem(mid, issueId, pageNumber);
					StringBuilder sb = new StringBuilder();
					sb.append(mid);
					sb.append('-');
					sb.append(issueId);
					cache.put(sb.toString(), item);
				}
				while (c.moveToNext());
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Can't load current pages. ERROR: " + e.getMessage());
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * The issue id is first mapped through IssueOrientationDB.getMainIssueId, so the key and
	 * stored row use the main issue. A Handler created here runs the write later on the calling
	 * thread's Looper, which must exist.
	 */
	public void postCurrentPage(int mid, int issueId, int pageNumber) {
		int mainIssueId = IssueOrientationDB.getMainIssueId(issueId);
		StringBuilder sb = new StringBuilder();
		sb.append(mid);
		sb.append('-');
		sb.append(mainIssueId);
		String key = sb.toString();
		if (cache.containsKey(key)) {
			// Дополняем существующую запись
			CacheItem item = cache.get(key);
			if (item.getPageNumber() != pageNumber) {
				item.setPageNumber(pageNumber);
				updateCacheItem = item;
				Handler updateHandler = new Handler();
				updateHandler.post(updateTask);
			}
		}
		else {
			// Новая запись
			updateCacheItem = new CacheItem(mid, mainIssueId, pageNumber);
			cache.put(key, updateCacheItem);
			Handler insertHandler = new Handler();
			insertHandler.post(insertTask);
		}
	}

	public int getCurrentPage(int mid, int issueId) {
		StringBuilder sb = new StringBuilder();
		sb.append(mid);
		sb.append('-');
		sb.append(issueId);
		String key = sb.toString();
		if (cache.containsKey(key)) {
			CacheItem item = cache.get(key);
			return item.getPageNumber();
		}
		// 0 means nothing is recorded for this exact key; issueId is used as given, without the
		// main-issue mapping postCurrentPage applies.
		return 0;
	}
	
	/**
	 * True only when current_page has no row for the pair; a SQLiteException returns false.
	 */
	public boolean isNewIssue(int mid, int issueId) {
		boolean rt = false;
		Cursor cc = null;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		try
		{			
			cc = db.query("current_page", new String[] {"count()"}, 
					"mid="+mid+
					" AND issueid="+issueId, null, null, null, null);
			cc.moveToFirst();
			int i = cc.getInt(0);
			if(i == 0 )
			{rt = true;}
			else{rt = false;}
	
		}catch (SQLiteException e) {
			return rt;
		}finally{
			if(cc!=null){
				cc.close();
				
			}
		}		
		return rt;
	}
}
