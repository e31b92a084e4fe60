/*
 * Supplies the offline-search keyword data for one issue, served from the local SQLite tables when
 * present and otherwise downloaded as XML, parsed and stored. Either constructor first tries
 * setResultFromDB, and a hit calls the listener before the constructor returns. On a miss, the
 * first constructor downloads the given URL with cookies; the second fetches issue metadata
 * through IssueDownload, whose message on IssueXMLHandler supplies the offline-search path to
 * download. A finished download is parsed by KeywordsHandler on a worker thread, written to the
 * offline and offline_keywords tables in one transaction, and reported on the main thread. A
 * download error falls back to whatever the database holds.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.IOnOfflineSearchDataLoadCompleted;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.KeywordsServerPresentation;
import com.galtero.origin.ParallelDownloader;

import java.io.ByteArrayInputStream;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class OfflineSearchKeywordsLoader implements IOnDownloadToMemoryCompleteListener, Handler.Callback{

	private class OfflineSearchKeywordsParserThread extends Thread{
		private Handler UIThreadHandler;
		private byte[] dmiData;
		
		public OfflineSearchKeywordsParserThread(byte[] dmiData) {
			super("OfflineSearchKeywordsParserThread");
			// Bound to the main looper, so listener callbacks run on the UI thread whichever
			// thread parsed.
			UIThreadHandler = new Handler(Looper.getMainLooper());
			this.dmiData = dmiData;
		}
		
		@Override
		public void run() {
			boolean succ = true;
			try {
				ByteArrayInputStream xmlIs = new ByteArrayInputStream(dmiData);
				SAXParserFactory factory = SAXParserFactory.newInstance();
			    SAXParser parser = factory.newSAXParser();
			    XMLReader xr = parser.getXMLReader();
			    try {
			    	// External entities are switched off where the parser allows it; a parser
			    	// rejecting these features still parses.
			    	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    } catch (SAXException featureEx) {
			    	// parser does not support switching these features
			    }
			    KeywordsHandler h = new KeywordsHandler();

			    xr.setContentHandler(h);
			    xr.parse(new InputSource(xmlIs));
			    
			    // A document with no searches element leaves the result null, so setIssueId throws
			    // and the catch reports failure.
			    mResult = h.getResult();
			    mResult.setIssueId(mId);
			    xmlIs.close();
			}catch(Exception ex) {
				Log.e("OfflineSearchKeywordsLoader", "Exception in XML parsing", ex);
				succ = false;
			}
			if(succ){
				//Now replace data in db
				SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
				ContentValues v = new ContentValues();
				// The summary row and keyword rows commit together; if replace fails the
				// transaction ends unmarked and nothing is kept, while a failed keyword insert is
				// only logged.
				db.beginTransaction();
				//Replace relevant fields in public table
				v.put("id", mId);
				v.put("issuename", mResult.getIssueName());
				v.put("pubname", mResult.getPublicationName());
				// SQLite replace inserts the row or swaps out one that conflicts on a unique key.
				if(db.replace("offline", null, v) < 0){
					Log.e(getClass().getName(), "Error replacing Offlie Search table");
				}else{
					//Insert offline search records
					int j = mResult.getSearchArraySize();
					if(j > 0){
						for (int i = 0 ; i < j ; ++i){
							KeywordsServerPresentation.Search el = mResult.getSearchElementAt(i);
							v.clear();
							v.put("id", 	mResult.getIssueId());
							v.put("pageidx",el.getPage());
							v.put("picurl", el.getPicUrl());
							v.put("title",	el.getTitle());
							v.put("keywords", el.getText());
							if(db.insert("offline_keywords", null, v) < 0){
								Log.e(getClass().getName(), "Error replacing Offlie Search Data table");
							}
						}
						
					}
					db.setTransactionSuccessful();
				}
				db.endTransaction();
			}
			
			if(succ){
				UIThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						mResultListener.onOfflineSearchDataLoadCompleted(mResult);
					}
				});
			}else{
				UIThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						mResultListener.onOfflineSearchDataLoadFailed(mId);
					}
				});
			}
			// Runs after either outcome is posted, so this loader stops receiving memory-download
			// callbacks.
			mLD.removeMemoryDownloadListener(OfflineSearchKeywordsLoader.this);
		}
	}
	
	/**
	 * On a cache miss the cookies go with the download request; on a hit no download is made.
	 */
	public OfflineSearchKeywordsLoader(int issueId, String loadUrl, Context parent, IOnOfflineSearchDataLoadCompleted listener, List<HttpCookie> cookieStr){
		mId = issueId;
		mResultListener = listener;
		if(!setResultFromDB()){
			mLD.addMemoryDownloadListener(this);
			mGr = mLD.downloadToMemoryWithCookies(loadUrl, null, cookieStr);
		}else{
			listener.onOfflineSearchDataLoadCompleted(mResult);
		}
	}
	
	/**
	 * On a cache miss the offline-search URL is taken from the issue's metadata instead of being
	 * passed in.
	 */
	public OfflineSearchKeywordsLoader(int issueId, String cookieStr, IOnOfflineSearchDataLoadCompleted listener){
		mId = issueId;
		mResultListener = listener;
		if(!setResultFromDB()){
			new IssueDownload(issueId, IssueXMLHandler);
		}else{
			listener.onOfflineSearchDataLoadCompleted(mResult);
		}
	}
	
	private KeywordsServerPresentation mResult;	
	/**
	 * Field initializers run before either constructor body, so mLD and IssueXMLHandler are ready
	 * when the constructors use them.
	 */
	private ParallelDownloader mLD = ParallelDownloader.getInstance();
	/**
	 * Stays -1 until a download starts; callbacks compare it with dmi.groupId.
	 */
	private int mGr = -1;
	private int mId;
	private IOnOfflineSearchDataLoadCompleted mResultListener;
	
	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if(mGr == dmi.groupId){
			(new OfflineSearchKeywordsParserThread(dmi.data)).start();
		}
	}
	
	/**
	 * Returns true only when exactly one offline row exists for mId; keyword rows are optional, so
	 * a summary with zero keywords is still a hit with no search array set.
	 */
	private boolean setResultFromDB(){
		boolean succ = false;
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		Cursor cc = db.query("offline", new String[]{"issuename", "pubname"}, 
				"id=" + mId,
				null, null, null, null);
		if(cc != null){
			cc.moveToFirst();
			if(cc.getCount() == 1){
				mResult = new KeywordsServerPresentation();
				mResult.setIssueId(mId);
				mResult.setIssueName(cc.getString(0));
				mResult.setPublicationName(cc.getString(1));
				succ = true;
			}
			cc.close();
			if(succ){
				cc = db.query("offline_keywords", new String[]{"pageidx", "picurl", "title", "keywords"}, 
						"id=" + mId,
						null, null, null, null);
				if(cc != null){
					cc.moveToFirst();
					// moveToFirst succeeded whenever the count is positive, so the do-while reads
					// a valid row first.
					if(cc.getCount() > 0){
						//Select all searches
						int j = cc.getCount();
						ArrayList<KeywordsServerPresentation.Search> searches = new ArrayList<KeywordsServerPresentation.Search>();
						do{
							KeywordsServerPresentation.Search el = mResult.new Search();
							el.setPage(cc.getInt(0));
							el.setPicUrl(cc.getString(1));
							el.setTitle(cc.getString(2));
							el.setText(cc.getString(3));
							searches.add(el);
						}while(cc.moveToNext());
						// Sized from the cursor count, which equals the number of rows collected.
						KeywordsServerPresentation.Search[] temp = new KeywordsServerPresentation.Search[j];
						searches.toArray(temp);
						mResult.setSearchArray(temp);
					}
					cc.close();
				}
			}
		}
		if(!succ){
			// Any miss leaves mResult null rather than partly filled.
			mResult = null;
		}
		return succ;
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if(mGr == dmi.groupId){
			// Falls back to the database; failure is reported only when no stored row exists.
			boolean succ = setResultFromDB();
			if(succ){
				mResultListener.onOfflineSearchDataLoadCompleted(mResult);
			}else{
				mResultListener.onOfflineSearchDataLoadFailed(mId);
			}
			mLD.removeMemoryDownloadListener(this);
		}
	}
	
	/**
	 * Handler(Callback) binds to the calling thread's looper, so this object must be created on a
	 * thread that has one.
	 */
	private Handler IssueXMLHandler = new Handler(this);


	
	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = true; 
		// Unknown message codes return false so the Handler's default handling applies.
		switch (msg.what) {
		case IssueDownload.MSG_ISSUE_RECEIVED:
			Issue issue = (Issue)msg.obj;
			// The issue's offline-search path is relative and is appended to the base server URL.
			StringBuilder sOffUrl = new StringBuilder(Config.generateBaseURL());
			sOffUrl.append(issue.getOfflineSearch());
			mLD.addMemoryDownloadListener(this);
			mGr = mLD.downloadToMemory(sOffUrl.toString(), null);
			break;
		case IssueDownload.MSG_ISSUE_RECEIVE_FAILED:
			Log.w(getClass().getName(), "Error loading Issue XML data (" + mId + ")");
			mResultListener.onOfflineSearchDataLoadFailed(mId);
			IssueXMLHandler = null;
			break;
		default:
			ret = false;
		}
		return ret;
	}

	/**
	 * Expects a searches element with issue_name and publication_name attributes, holding search
	 * elements with page, pic_url and title attributes and the keyword text as content.
	 */
	private class KeywordsHandler extends DefaultHandler{
		private KeywordsServerPresentation 				mRt = null;
		private KeywordsServerPresentation.Search 		mSearchEl = null;
		private ArrayList<KeywordsServerPresentation.Search> mSearches = null;
		private StringBuilder 							mText = new StringBuilder();
		private boolean									mProcText;
		
		public KeywordsServerPresentation getResult(){return mRt;}
		
		public KeywordsHandler() {
		}
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if(localName.equals("searches")){
				mRt = new KeywordsServerPresentation();
				mSearches = new ArrayList<KeywordsServerPresentation.Search>();
				int j = attributes.getLength();
				for (int i = 0 ; i < j ; i++){
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
					if(attrName.equals("issue_name")){
						mRt.setIssueName(attrValue);
					}else if(attrName.equals("publication_name")){
						mRt.setPublicationName(attrValue);
					}
				}
			}else if(localName.equals("search")){
				// Assumes a searches element has already opened; before that mRt is null.
				mSearchEl = mRt.new Search();
				int j = attributes.getLength();
				for (int i = 0 ; i < j ; i++){
					String attrName = attributes.getLocalName(i);
					String attrValue = attributes.getValue(i);
					if(attrName.equals("page")){
						// A non-numeric page throws NumberFormatException, which aborts parsing
						// and is reported as failure.
						mSearchEl.setPage(Integer.parseInt(attrValue));
					}else if(attrName.equals("pic_url")){
						mSearchEl.setPicUrl(attrValue);
					}else if(attrName.equals("title")){
						mSearchEl.setTitle(attrValue);
					}				
				}
				mProcText = true;
				// Text collection restarts for each search element.
				mText.setLength(0);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			if(localName.equals("search")){
				// A search whose text is empty or all whitespace is not added.
				if(mText.length() > 0){
					mSearchEl.setText(mText.toString());
					mProcText = false;
					mSearches.add(mSearchEl);
				}
				mSearchEl = null;
			}else if(localName.equals("searches")){
				// An empty searches element leaves the result's search array unset.
				int j = mSearches.size();
				if(j > 0){
					KeywordsServerPresentation.Search[] arr = new KeywordsServerPresentation.Search[j];
					mSearches.toArray(arr);
					mRt.setSearchArray(arr);
					mSearches = null;
				}
			}
		}

		/**
		 * True for an empty string or one made only of newline, carriage return, tab and space.
		 */
		private boolean searchTextEmpty(String t){
			char c;
			boolean rt = true;
			int l = t.length();
			for(int i = 0 ; i < l ; ++i){
				c = t.charAt(i);
				if(!((c == '\n') || (c == '\r') || (c == '\t') || (c == ' '))){
					rt = false;
					break;
				}
			}
			return rt;
		}
		@Override
		public void characters(char[] ch, int start, int length)throws SAXException {
			super.characters(ch, start, length);
			String s = new String(ch, start, length);
			// Whitespace-only chunks such as indentation "\n  " are skipped, while "  cat\n" is
			// appended whole with its surrounding whitespace.
			if(mProcText && !searchTextEmpty(s)){
				mText.append(s);
			}
		}		
		
	}
}
