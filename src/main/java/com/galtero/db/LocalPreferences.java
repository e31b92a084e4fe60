package com.galtero.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.GalneRen.GalneRen.R;
import com.amazon.inapp.purchasing.Offset;

/**
 * Класс для хранения и доступа к настроечным параметрам приложения:
 * Включено или выключено отображение помощи
 * Разрешена ли расшифровка PDF
 * Куда проводить скачивание ишью на SD-карту или в память
 *
 */
public class LocalPreferences {
	
	public static final String PERFORMANCE_TEST_EXECUTED = "performanceMeasured";
	public static final String PDF_RENDERING_CAPABLE = "pdfRenderingAllowed";
	public static final String STORAGE_SELECTED = "storageSelected";
	public static final String STORAGE_ON_SD = "storageLocation";
	/**
	 * Stores the "don't show help" flag: true means help stays hidden.
	 */
	public static final String HELP_IS_VIEW = "DontShowHelp"; //Ключ для хранения в настройках
	public static final String DOWNLOAD_ISSUE_ID = "downloadIssueId";
	public static final String DOWNLOAD_ISSUE_WITH_MEDIA = "downloadWithMedia";
	/**
	 * The key string differs from the constant name; changing it loses values already saved.
	 */
	public static final String GALLERYOPENEDFROMISSUELIST = "metric13reporton";
	public static final String AMAZON_APPSTORE_OFFSET = "amazonappstoreoffset";
	public static final String ARCHIVEXML_DATA = "archiveXmlData";
	public static final String PREFEX_NAME ="BlueToadPub_";
	
	
	
	private static LocalPreferences instance;
	
	/**
	 * One editor is reused for all writes, and each put commits at once.
	 */
	private SharedPreferences.Editor editor;
	
	private SharedPreferences prefs;
	
	private LocalPreferences() {
		
	}

	/**
	 * Every get or put needs init to have run first; before that prefs and editor are null.
	 */
	public static LocalPreferences getInstance() {
		if (instance==null) instance = new LocalPreferences();
		return instance;
	}
	
	public void init(Context ctx) {
		String magPrefix = ctx.getString(R.string.magazine_id);
		// File name is the prefix plus the magazine_id string, so each magazine build keeps its
		// own settings file.
		prefs = ctx.getSharedPreferences(PREFEX_NAME + magPrefix, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	
	
	public void putHelpDontNextShow(boolean nextDontShow) {
		editor.putBoolean(HELP_IS_VIEW, nextDontShow);//Сразу записываем
		editor.commit();
	}
	
	public boolean getHelpDontNextShow(){
		return prefs.getBoolean(HELP_IS_VIEW, false);
	}
	
	/**
	 * Only checks that the key exists; its stored value is never read.
	 */
	public boolean isPerformanceTestExecuted() {
		boolean ret = false;
		if (prefs.contains(PERFORMANCE_TEST_EXECUTED))  {
			ret = true;
		}		
		return ret;
	}
	
	/**
	 * Both keys go in one commit, so the capability flag is saved together with the test mark.
	 */
	public void putPerformanceTestExecuted(boolean isPdfCapable) {
		editor.putBoolean(PERFORMANCE_TEST_EXECUTED, true);
		editor.putBoolean(PDF_RENDERING_CAPABLE, isPdfCapable);
		editor.commit();
	}
	
	/**
	 * False when the performance test never ran.
	 */
	public boolean isPdfRenderingAllowed() {
		boolean ret = false;
		if (prefs.contains(PDF_RENDERING_CAPABLE)) {
			ret = prefs.getBoolean(PDF_RENDERING_CAPABLE, false);
		}
		return ret;
	}
	
	public void putStorageUseData(boolean useSDCard) {
		editor.putBoolean(STORAGE_SELECTED, true);
		editor.putBoolean(STORAGE_ON_SD, useSDCard);
		editor.commit();
	}
	
	public boolean isStorageSelected() {
		return prefs.getBoolean(STORAGE_SELECTED, false);
	}
	
	
	
	/**
	 * Defaults to true when no storage was ever chosen; use isStorageSelected to tell the two
	 * cases apart.
	 */
	public boolean isSDCardUsed() {
		return prefs.getBoolean(STORAGE_ON_SD, true);
	}
	
	/**
	* Флаг указывающий на то что был открыт архив ишью с issueList и его нужно отослать на метру
	*/
	public void setGalleryOpenFromIssueList(boolean value)
	{
		editor.putBoolean(GALLERYOPENEDFROMISSUELIST, value);//Сразу записываем
	    editor.commit();
	}
	/**
	* Флаг указывающий на то что был открыт архив ишью с issueList и его нужно отослать на метру
	*/
	public boolean isGalleryOpenFromIssueList()
	{
		return prefs.getBoolean(GALLERYOPENEDFROMISSUELIST, false);
	}
	
	public Offset getAmazonAppStoreOffset() {
		Offset val = null;
		if (prefs.contains(AMAZON_APPSTORE_OFFSET)) {
			String offString = prefs.getString(AMAZON_APPSTORE_OFFSET, null);
			if (offString!=null) val = Offset.fromString(offString);
		}
		return val;
	}
	
	/**
	 * Null removes the key, so getAmazonAppStoreOffset then returns null. Otherwise the offset is
	 * kept as its toString form and read back with Offset.fromString.
	 */
	public void putAmazonAppStoreOffset(Offset o) {
		if (o==null) {
			editor.remove(AMAZON_APPSTORE_OFFSET);
		} else {
			editor.putString(AMAZON_APPSTORE_OFFSET, o.toString());
		}
		editor.commit();
	}
	 

}
