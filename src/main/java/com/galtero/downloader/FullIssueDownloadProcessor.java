/*
 * Downloads every resource an issue needs for offline reading into the persistent file cache, one
 * issue (or dual-issue pair) at a time, and records progress in SQLite. fullDownload checks the
 * shared queue, then authorization starts a helper thread that loads pages, contents and
 * advertisers and posts message 16 with the Issue array to this thread's handler. handleMessage
 * builds per-page load tables and URL-to-page maps and starts one ParallelDownloader group. Each
 * finished URL lowers the count of its pages, a page reaching zero starts its LinkDownloader, and
 * a page whose links are done is written to fullissuepages. increasePageCount then decides
 * completion and moves on with loadNextIssue, while mUIHandler relays progress to listeners on the
 * main thread.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.db.DBHelper;
import com.galtero.downloader.AdvertisersDownloader.IAdvertisersListener;
import com.galtero.downloader.AuthorizationProcessor2.AuthorizationIDType;
import com.galtero.downloader.ContentsDownloader.IIssueContentListener;
import com.galtero.downloader.IssueListPartialDownloader.IGetMagazineAsyncCallback;
import com.galtero.downloader.IssueListPartialDownloader.Magazine;
import com.galtero.downloader.LinkDownloader.ILinkLoadListener;
import com.galtero.downloader.QueuedIssueInfo.IOnQueueEmptyCallback;
import com.galtero.downloader.QueuedIssueInfo.IOnQueuedIssueInfoCallback;
import com.galtero.downloader.QueuedIssueInfo.IOnQueuedIssueInfoFirstElementCallback;
import com.galtero.downloader.QueuedIssueInfo.QueuedIssueData;
import com.galtero.origin.AdvertisersServerPresentation;
import com.galtero.origin.FileCache;
import com.galtero.origin.FileCache.CachedFileInfo;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnOfflineSearchDataLoadCompleted;
import com.galtero.origin.Issue;
import com.galtero.origin.Issue.Page;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.KeywordsServerPresentation;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.ParallelDownloader.DownloadStreamInfo;
import com.galtero.structure.Advertiser;
import com.galtero.structure.Content;
import com.galtero.structure.links.Link;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Class that retrieves with ParallelDownloader all data from server that consist full issue data (media, interstitials)
 */


public class FullIssueDownloadProcessor extends HandlerThread implements Callback, IOnOfflineSearchDataLoadCompleted, IOnDownloadCompleteListener {
	/**
	 * Also passed to super as the name of this HandlerThread.
	 */
	private static final String LOG_TAG = "FullIssueDownloadProcessor";
	
	/**
	 * Created lazily by getInstance and set back to null by stopFullDownloader, so the next
	 * getInstance builds and starts a new thread.
	 */
	private static FullIssueDownloadProcessor mInstance = null;
	
	/**
	 * Id of the ParallelDownloader group for the issue being downloaded, or 0 when none; the
	 * download callbacks accept every event while it is 0 or below.
	 */
	private int mCurrentGroup = 0;
	/**
	 * Handed to each OfflineSearchKeywordsLoader and set to null once an issue is moved to the
	 * completed table.
	 */
	private List<HttpCookie> mCookieString;
    /**
     * Issue id to download-in-progress flag: set true when a new download is authorized and false
     * as soon as a page of that issue completes.
     */
    private HashMap<Integer, Boolean>  issueIdtoDownloadStatusMap = new HashMap<Integer, Boolean>();


	/**
	 * Returns the live map, so callers see later updates made on the processor thread.
	 */
	public HashMap<Integer, Boolean> getIssueIdToSpinnerMap() {
		return (issueIdtoDownloadStatusMap);
	}
	
	/**
	 * Because this is true, removeIssue also deletes the issue's rows from the "links" table.
	 */
	private static final boolean ERASE_LINKS_ON_ISSUE_REMOVE = true;
	
	/**
	 * Codes for messages to mUIHandler; arg1 always carries the issue id.
	 */
	public static final int MSG_FULLISSUELOADED = 111;
	public static final int MSG_ISSUEQUEUED = 112;
	public static final int MSG_ISSUESTARTED = 113;
	public static final int MSG_ISSUEPAGELOADED = 114;
	
	/**
	 * Sent after an issue is recorded as completed so the application refreshes the options menus
	 * of its activities.
	 */
	private static final int MSG_UPDATEOPTIONSMENU = 120;
	
	/**
	 * Bound to the main looper so every listener callback runs on the main thread; it is null
	 * until onLooperPrepared has run.
	 */
	private Handler mUIHandler;
	/**
	 * Bound to this thread's looper with this object as Callback; receives messages 16 and 17 and
	 * the posted download runnables.
	 */
	private Handler mLocalHandler;
	
	private ParallelDownloader mTD = ParallelDownloader.getInstance();
	/**
	 * Null whenever no listener is registered; the call methods test for null before iterating.
	 */
	private ArrayList<IOnLoadingFullIssueListener> mListeners;
    /**
     * Reference-counted Issue array (one entry, or two for a dual issue) of the issue currently
     * being downloaded; replaced when handleMessage starts a new one.
     */
    private IssueDataSafeContainer mIssueDataContainer;
    
    /**
     * Media flag of the current issue: chooses link load mode 2 rather than 0, and is read by
     * PageLoadInfo when it checks whether links are already loaded.
     */
    private boolean mIsLoadMediaForIssue = true;
    
    /**
     * Outer key is issue id; inner keys are page indexes 0..n-1 plus -1 for the left addon and -2
     * for the right addon. SparseArray keeps keys sorted, so addons come first in valueAt order.
     */
    private SparseArray<SparseArray<PageLoadInfo>> mPageLoadInfoArray = null;
    /**
     * Issue id to requested media flag, kept from the request until handleMessage starts the issue
     * or authorization fails; a missing id reads as false.
     */
    private SparseBooleanArray mMediaLoadFlags = new SparseBooleanArray();

	// Maps resource URL to the ids of the pages that use it
    private HashMap<String, SparseIntArray> mMapURLToPageId = new HashMap<String, SparseIntArray>();
	
    /**
     * Page id to number of resource registrations still outstanding; addResourceURL raises it,
     * getCompletePageIds lowers it, and a page leaves the table when it reaches zero.
     */
    private SparseIntArray mMapPageIdToResourceCount = new SparseIntArray();
    
    /**
     * Interstitial page id to the IndexPair of its parent page, so finished interstitial links
     * update the parent's PageLoadInfo.
     */
    private SparseArray<IndexPair> mMapInterstitialPageIdToParentPageIndex = new SparseArray<FullIssueDownloadProcessor.IndexPair>();
    
    /**
     * mIndex1 is a position in mPageLoadInfoArray (used with keyAt/valueAt), mIndex2 a position in
     * that issue's inner array, not a page number.
     */
    private static class IndexPair {
    	public int mIndex1;
    	public int mIndex2;
    	
    	public IndexPair(int index1, int index2) {
    		mIndex1 = index1;
    		mIndex2 = index2;
    	}
    }
    
    	
	/**
	 * Regular page id (including addons) to its IndexPair; filled in handleMessage while the
	 * download list is built.
	 */
	private SparseArray<IndexPair> mMapPageIdToIndex = new SparseArray<IndexPair>();

	/**
	 * Active LinkDownloaders, keyed by the table size at insertion and removed by value once their
	 * links finish.
	 */
	private SparseArray<LinkDownloader> mLinkLoaders = new SparseArray<LinkDownloader>();
	
	/**
	 * Set by stopFullDownloader; handleMessage then returns false without handling anything.
	 */
	private boolean mStop;
	
	/**
	 * URL to inner page index, kept as a list because one URL can belong to several pages; paired
	 * entry for entry with mIssueIdMap.
	 */
	private DuplicateKeysMap mPageIndexMap = new DuplicateKeysMap();
	private DuplicateKeysMap mIssueIdMap = new DuplicateKeysMap();
	private volatile boolean mIsLinksLoadCompleted = false;

    
	/*******************************
	 * Static methods
	 *******************************/
	public static FullIssueDownloadProcessor getInstance() {
		// Not synchronized; the constructor starts the thread, so the handlers exist only once its
		// looper is prepared.
		if(mInstance == null)
			mInstance = new FullIssueDownloadProcessor(); 
		return mInstance;
	}
	
	   
	/**
	 * Starts the processor thread
	 */
	private FullIssueDownloadProcessor() {
		// start() makes the new thread run onLooperPrepared before it processes any message.
		super(LOG_TAG);
		start(); // start thread
		
	}

	/*****************************
	 * HandlerThread Overrides
	 *****************************/
	
	@Override
	protected void onLooperPrepared() {
		// Runs on the processor thread; mStop is reset here and both handlers are created before
		// the loop begins.
		Looper looper = getLooper();
		mStop = false;
		mLocalHandler = new Handler(looper, this);
		mUIHandler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				// MSG_ISSUEQUEUED reports 0 pages, MSG_ISSUESTARTED passes the total page count in
				// arg2, and MSG_ISSUEPAGELOADED passes the queue's download starting page in arg2.
				switch(msg.what) {
				case MSG_FULLISSUELOADED:
					callOnIssueLoadingComplete(msg.arg1);
					break;
				case MSG_ISSUEQUEUED:
					callOnIssueLoadingStart(msg.arg1, 0);
					break;
				case MSG_ISSUESTARTED:
					callOnIssueLoadingStart(msg.arg1, msg.arg2);
					break;
				case MSG_ISSUEPAGELOADED:
					callOnIssuePageLoad(msg.arg1, msg.arg2);
					break;
				
				case MSG_UPDATEOPTIONSMENU:
					GalteRoApplication.getInstance().invalidateOptionsMenuForAllActivities();
					break;
					
				default:
					super.handleMessage(msg);
				}
			}
			
		}; // post data of download progress to this handler
        super.onLooperPrepared();
	}
	
	/*****************************
	 * Callbacks
	 *****************************/
	
	public void addFullDownloadListener(IOnLoadingFullIssueListener listener) {
		// The list is created on first use and a listener already present is not added again.
		if (mListeners == null)
			mListeners = new ArrayList<IOnLoadingFullIssueListener>();

		if(! mListeners.contains(listener))
			mListeners.add(listener);
	}
	
	public void removeFullDownloadListener(IOnLoadingFullIssueListener listener) {
		// Dropping the list to null when it empties matches the null checks in the call methods.
		if(mListeners != null && mListeners.contains(listener))
			mListeners.remove(listener);
		
		if(mListeners != null && mListeners.size() == 0)
			mListeners = null;
	}
	
	private void callOnIssueLoadingStart(int id, int numPages) {
		// Blocks entry to the issue before listeners hear of the start; callOnIssuePageLoad lifts
		// the block once a page number of 1 or more is reported.
		GalteRoApplication.getInstance().blockEntryToIssue(id, true);
    	if (mListeners != null) {
	    	Iterator<IOnLoadingFullIssueListener> ls = mListeners.iterator();
	    	while(ls.hasNext()) {
	    		IOnLoadingFullIssueListener cbk = ls.next();
	    		cbk.onIssueLoadingStart(id, numPages);
	    	}
    	}

	}
	
	private void callOnIssueLoadingComplete(int id) {
    	if (mListeners != null) {
	    	Iterator<IOnLoadingFullIssueListener> ls = mListeners.iterator();
	    	while(ls.hasNext()) {
	    		IOnLoadingFullIssueListener cbk = ls.next();
	    		cbk.onIssueLoadingComplete(id);
	    	}
    	}
	}
	
	private void callOnIssuePageLoad(int id, int page) {
		// A starting page of 0 leaves the issue blocked; any page of 1 or more unblocks it.
		if (page >= 1)
			GalteRoApplication.getInstance().blockEntryToIssue(id, false);
    	if (mListeners != null) {
	    	Iterator<IOnLoadingFullIssueListener> ls = mListeners.iterator();
	    	while(ls.hasNext()) {
	    		IOnLoadingFullIssueListener cbk = ls.next();
	    		cbk.onIssuePageLoad(id, page);
	    	}
    	}
	}
	
	
	/*****************************
	 * Public methods
	 *****************************/
	public void stopFullDownloader() {

		// Listeners are dropped and the group removed first, so no more progress reaches the UI
		// before the looper quits.
		mListeners = null;
        mTD.removeListener(this);
        if (mCurrentGroup != 0) {
	        mTD.removeGroup(mCurrentGroup);
	        mCurrentGroup = 0;
        }
        
        
        // getLooper returns null only if the thread has already ended, so quit is skipped in that
        // case.
        Looper lp = getLooper();
        if (lp != null) {
        	lp.quit();
         }
                
        mStop = true;
        
        // Clearing the singleton makes the next getInstance start a fresh thread instead of
        // returning this stopped one.
        mInstance = null;
	}
	
	private void clearInternalResourceMapping() {
		// Resets only the resource and index tables; the URL maps mPageIndexMap and mIssueIdMap
		// are cleared separately in handleMessage.
		mMapURLToPageId.clear();
		mMapPageIdToResourceCount.clear();
		mMapInterstitialPageIdToParentPageIndex.clear();
		mMapPageIdToIndex.clear();
	}
	
	private void addResourceURL(int pageId, String resUrl) {
		// Page ids for a URL are stored in a SparseIntArray used as a list with keys 0,1,2...; a
		// page already listed for the URL is not added twice.
		SparseIntArray pageIds = mMapURLToPageId.get(resUrl);
		if(pageIds == null) {
			pageIds = new SparseIntArray();
			pageIds.put(0, pageId);
			mMapURLToPageId.put(resUrl, pageIds);
		} else {
			if(pageIds.indexOfValue(pageId) < 0) { // if page id not in the list
				pageIds.put(pageIds.size(), pageId); // add it
			}
		}
		
		// The count rises on every call, even when the page was already listed for this URL.
		// Example: image, thumb and pdf URLs for page 7 give it a count of 3.
		if(mMapPageIdToResourceCount.indexOfKey(pageId) < 0) {
			mMapPageIdToResourceCount.put(pageId, 1);
		} else {
			int resCount = mMapPageIdToResourceCount.get(pageId);
			resCount++;
			mMapPageIdToResourceCount.put(pageId, resCount);
		}
	}
	
	private SparseIntArray getCompletePageIds(String url) {
		// Called once per finished URL, whether it succeeded or failed. Each page using the URL
		// loses one from its count; pages that reach zero are removed and returned, keyed 0..n-1,
		// or null if none finished. Example: a URL shared by pages 10 (count 1) and 11 (count 3)
		// returns [10] and leaves 11 at 2.
		SparseIntArray ret = null;
		SparseIntArray pageIds = mMapURLToPageId.get(url);
		if(pageIds == null) {
			throw new IllegalStateException("FullIssueDownloadProcessor: resource URL not in 'url->page id' table");
		} else {
			int j = pageIds.size();
			for(int i = 0; i < j; i++) {
				int pageId = pageIds.valueAt(i);

				if(mMapPageIdToResourceCount.indexOfKey(pageId) < 0)
					throw new IllegalStateException("FullIssueDownloadProcessor: page id for resource not in 'page id->resource count' table");
				
				int resCount = mMapPageIdToResourceCount.get(pageId);
				
				resCount--;
				
				if(resCount > 0) {
					mMapPageIdToResourceCount.put(pageId, resCount);
				} else {
					if(ret == null)
						ret = new SparseIntArray();
					
					mMapPageIdToResourceCount.delete(pageId);
					ret.put(ret.size(), pageId);
				}
				
			}
			
			// Removing the URL means a later event for the same URL fails the containsKey check in
			// the runnables and is not counted twice.
			mMapURLToPageId.remove(url);
		}
		
		return ret;
	}
	
	private void startLinkLoadForPage(int pageId) {
		// Accepts both regular and interstitial page ids; any other id throws because the page
		// could not be tied to an issue.
		if(! ((mMapPageIdToIndex.indexOfKey(pageId) >= 0) || (mMapInterstitialPageIdToParentPageIndex.indexOfKey(pageId) >= 0)) ) {
			throw new IllegalStateException("FullIssueDownloadProcessor: page id not in 'page id->internal index' table"); 
		}
		
		IndexPair pair;
		if(mMapPageIdToIndex.indexOfKey(pageId) >= 0) {
			pair = mMapPageIdToIndex.get(pageId);
		} else {
			pair = mMapInterstitialPageIdToParentPageIndex.get(pageId);
		}
		
		int issueId = mPageLoadInfoArray.keyAt(pair.mIndex1);
		// Mode 2 loads links with their media, 0 without.
		int linkLoadMode = mIsLoadMediaForIssue ? 2 : 0;
		LinkDownloader ld = new LinkDownloader(GalteRoApplication.getInstance(), issueId, linkLoadMode);
		ld.addListener(new ILinkLoadListenerImpl(ld));
		mLinkLoaders.put(mLinkLoaders.size(), ld);
		Log.d(LOG_TAG, "Link loaders table size: " + mLinkLoaders.size());
		
		// Keeps the issue data alive while the links load; processLinksLoad releases this
		// reference.
		mIssueDataContainer.acquireReference("startLinkLoadForPage(" + pageId + ")");
		ld.start(pageId);
	}
	
	/**
	 * Loads full issue data from server(s) to cache
	 * @param issueId Issue id to download
	 */
	public void fullDownload(int magazineId, int issueId, boolean loadMedia) {
	   	// Asynchronous: nothing is downloaded until QueuedIssueInfo answers through
	   	// IOnQueuedIssueInfoCallbackImpl.
	   	QueuedIssueInfo qInfo = QueuedIssueInfo.getInstance();
	   	
	   	qInfo.getQueuedIssueInfo(issueId, new IOnQueuedIssueInfoCallbackImpl(magazineId, loadMedia));
   	}
	
	/**
	 * Carries the request's magazine id and media flag through the asynchronous queue lookup.
	 */
	private class IOnQueuedIssueInfoCallbackImpl implements IOnQueuedIssueInfoCallback {
		private int mMagazineId;
		private boolean mLoadMedia;
		
		public IOnQueuedIssueInfoCallbackImpl(int magazineId, boolean loadMedia) {
			mMagazineId = magazineId;
			mLoadMedia = loadMedia;
		}

		@Override
		public void onQueuedIssueInfoObtained(int issueId, QueuedIssueData info) {

			// Three outcomes: already in fullissues, reported as loaded; already queued, reported
			// as queued with 0 pages; otherwise the media flag is stored and authorization begins.
			if(isAlreadyLoaded(issueId)) {
				mUIHandler.obtainMessage(MSG_FULLISSUELOADED, issueId, 0).sendToTarget();
			} else {
				if(info != null) {
					mUIHandler.obtainMessage(MSG_ISSUEQUEUED, issueId, 0).sendToTarget();
				} else {
					mMediaLoadFlags.put(issueId, mLoadMedia);
					loadIssueWithAuth(mMagazineId, issueId);
					issueIdtoDownloadStatusMap.put(issueId, true);
				}
			}
		}
		
	}
	
	private void loadIssueWithAuth(int magazineId, int issueId) {
		// With a magazine-level authorization string the issue id is left out of the processor;
		// otherwise it authorizes this issue. Both report to the same listener.
		if (AuthorizationDB2.getMagazineAuthorizationString() != null) {
			new AuthorizationProcessor2(new FullDownloadAuthorizationProcessorListener(issueId));
		} else {
			new AuthorizationProcessor2(issueId, new FullDownloadAuthorizationProcessorListener(issueId));
		}
	}
	
	/**
	 * Every success path starts an IssuePagesContentsAdvertiserLoaderThread for the issue; both
	 * failure paths forget the media flag and unblock the issue.
	 */
	private class FullDownloadAuthorizationProcessorListener implements AuthorizationProcessor2.IOnAuthorizationProcessListener {
		private int mIssueId;
		
		public FullDownloadAuthorizationProcessorListener(int issueId) {
			mIssueId = issueId;
		}

		@Override
		public void onAuthorizationSuccess(
				AuthorizationIDType authDataType, String authData) {
			IssuePagesContentsAdvertiserLoaderThread t = new IssuePagesContentsAdvertiserLoaderThread(mIssueId);
			t.start();
		}

		public void onInvalidLoginData(List<String> missingFieldList) {
			mMediaLoadFlags.delete(mIssueId);
			GalteRoApplication.getInstance().blockEntryToIssue(mIssueId,  false);
		}

		@Override
		public void onIssueFreeAccess() {
			IssuePagesContentsAdvertiserLoaderThread t = new IssuePagesContentsAdvertiserLoaderThread(mIssueId);
			t.start();
		}

		@Override
		public void onAuthorizationNetworkError() {
			mMediaLoadFlags.delete(mIssueId);
			GalteRoApplication.getInstance().blockEntryToIssue(mIssueId,  false);
		}

		@Override
		public void onMagazineAuthorizationSuccess() {
			IssuePagesContentsAdvertiserLoaderThread t = new IssuePagesContentsAdvertiserLoaderThread(mIssueId);
			t.start();			
		}
		
	}
	
	public void restart() {
		// Resumes with whatever issue heads the queue.
		loadNextIssue();
	}

	@Override
	public void onNoSDCardListener() {
		// Nothing to do.
		
	};
	
	private Issue.Page getPageByTableIndex(int issueId, int i) {
		// Converts an inner position into a page through that position's key. Example: an issue
		// with a right addon and 3 pages has keys -2,0,1,2, so i=0 yields the right addon and i=1
		// yields page 0.
		Issue.Page p = null;
		Issue[] issueData = mIssueDataContainer.get();
		
		int issueIndex = 0;
		
		for(int h = 0; h < issueData.length; h++) {
			if(issueData[h].getIssueId() == issueId) {
				issueIndex = h;
				break;
			}
		}

		// Obtain page key for index
		int pageKey = mPageLoadInfoArray.get(issueId).keyAt(i);
		
		// If the issue id is not found among the loaded issues, index 0 is used; a page index that
		// getPageAt rejects falls back to the right addon.
		if(pageKey >= 0) {
			try {
				p = issueData[issueIndex].getPageAt(pageKey);
			} catch (Exception e) {
				p = issueData[issueIndex].getRightAddon();
			}
		} else if(pageKey == -1) {
			p = issueData[issueIndex].getLeftAddon();
		} else if(pageKey == -2) {
			p = issueData[issueIndex].getRightAddon();
		}
				
		return p;
	}
	
	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
	        // Called by ParallelDownloader; the reference is taken before posting so the issue
	        // data outlives the wait until OnErrorDownloadRunnable releases it.
	        if (mCurrentGroup <= 0 || dsi.groupId == mCurrentGroup) {
				mIssueDataContainer.acquireReference("onErrorDownloadListener()");
				mLocalHandler.post(new OnErrorDownloadRunnable(dsi));
	        }
	}
	
	/**
	 * Hands the completed download over to the local handler thread for processing.
	 */
	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		
		// Events from another group are ignored unless no group is current.
		if(mCurrentGroup <= 0 || dsi.groupId == mCurrentGroup) {
			mIssueDataContainer.acquireReference("onDownloadCompleteListener()");
			mLocalHandler.post(new OnNormalDownloadRunnable(dsi));
		}
	}
	
	/**
	 * One instance per LinkDownloader; success and failure are handled alike, so a page's links
	 * count as done either way.
	 */
	private class ILinkLoadListenerImpl implements ILinkLoadListener {
		private LinkDownloader mParent;
		
		public ILinkLoadListenerImpl(LinkDownloader parentLoader) {
			mParent = parentLoader;
		}
		
		private void removeParent() {
			// Finds the loader by value because its key is only the table size at insertion time.
			int i = mLinkLoaders.indexOfValue(mParent);
			if(i >= 0) {
				mLinkLoaders.remove(mLinkLoaders.keyAt(i));
			}
		}
		
		private void processLinksLoad(int pageId) {
			// A page id in neither table cannot be tied to a PageLoadInfo, so the loader is
			// dropped and nothing else changes.
			if(! ((mMapInterstitialPageIdToParentPageIndex.indexOfKey(pageId) >= 0) || (mMapPageIdToIndex.indexOfKey(pageId) >= 0)) ) {
				// Something went wrong
				Log.e(LOG_TAG, "Strange situation: links loaded for page id that not in lists. Page id " + pageId);
				removeParent();
				return;
			}

			// check interstitials
			int n = mMapInterstitialPageIdToParentPageIndex.indexOfKey(pageId);
			if(n >= 0) {
				IndexPair pair = mMapInterstitialPageIdToParentPageIndex.valueAt(n);
				PageLoadInfo pli = mPageLoadInfoArray.valueAt(pair.mIndex1).valueAt(pair.mIndex2);
				int issueId = mPageLoadInfoArray.keyAt(pair.mIndex1);
				
				Issue.Page parentPage = getPageByTableIndex(issueId, pair.mIndex2);
				
				Issue.Page[] interstitials = parentPage.getInterstitials();
				
				int k;
				for(k = 0; k < interstitials.length; k++) {
					if(interstitials[k].getId() == pageId) {
						pli.setInterstitialIdLoad(pageId, interstitials[k].getPageType());
						break;
					}
				}	
				
				// Only when the finished interstitial makes the parent page complete is its row
				// written and the page count advanced.
				if(pli.isPageWithMediaFullyLoaded()) {
					addPageToFullIssuePagesTable(issueId, pair.mIndex2, parentPage.getPageName());
					increasePageCount();
				}
				
			} else {
				// check links
				n = mMapPageIdToIndex.indexOfKey(pageId);
				
				if(n >= 0) {
					IndexPair pair = mMapPageIdToIndex.valueAt(n);
					PageLoadInfo pli = mPageLoadInfoArray.valueAt(pair.mIndex1).valueAt(pair.mIndex2);
					int issueId = mPageLoadInfoArray.keyAt(pair.mIndex1);
					Issue.Page page = getPageByTableIndex(issueId, pair.mIndex2);
					
					// Marked loaded even when onLinksLoadFails called in, so a failed links load
					// does not hold the page back.
					pli.setLinksListLoad();
					
					if(pli.isPageWithMediaFullyLoaded()) {
						// everything loaded successfully
						// save page name into database
						addPageToFullIssuePagesTable(issueId, pair.mIndex2, page.getPageName());
						
						increasePageCount();
					}
				}
					
			}
			
			// remove parent loader from LinkDownloader list
			removeParent();
			
			// release reference to page/issue data
			mIssueDataContainer.releaseReference("processLinksLoad (" + pageId + ")");
			
		}

		@Override
		public void onLinksLoaded(int pageId, List<Link> links) {
			processLinksLoad(pageId);
		}

		@Override
		public void onLinksLoadFails(int pageId) {
			processLinksLoad(pageId);
		}

		/**
		 * If will be needed to check any resources just implement it there
		 */
		@Override
		public boolean checkLoadResources(int pageId, Link link,
				List<String> resourceFileUrls) {
			return true;
		}
		
	}
	
	/**
	 * Parallel lists that allow the same key more than once. Example: after put("a",3) and
	 * put("a",5), containsKey("a") gives [3,5], get gives 3, and after one remove get gives 5.
	 */
	private static class DuplicateKeysMap {
		private ArrayList<String> keys = new ArrayList<String>();
		private ArrayList<Integer> values = new ArrayList<Integer>();

		public void put(String key, Integer value) {
			keys.add(key);
			values.add(value);
		}

		/**
		 * Returns the values of every matching entry; callers test for a length of 0 to mean
		 * absent.
		 */
		public Integer[] containsKey(String key) {
		    ArrayList<Integer> positions = new ArrayList<Integer>();
			for (int i = 0; i < keys.size(); i++) {
				if (keys.get(i).equals(key)) {
					positions.add(values.get(i));
				}
			}
			Integer[] arr = new Integer[positions.size()];
			positions.toArray(arr);
			return arr;
		}

		/**
		 * Removes only the first match and returns where the search stopped, which equals size()
		 * when the key is absent.
		 */
		public int remove(String key) {
			int i;
			for (i = 0; i < keys.size(); i++) {
				if (keys.get(i).equals(key)) {
					keys.remove(i);
					values.remove(i);
					break;
				}
			}
			return i;
		}

		/**
		 * Returns the value of the first match, or -1 when the key is absent.
		 */
		public int get(String key) {
			for (int i = 0; i < keys.size(); i++) {
				if (keys.get(i).equals(key)) {
					int ret = values.get(i);
					return (ret);
				}
			}

			return -1;
		}

		public int size() {
			return keys.size();
		}

		public void clear() {
			keys.clear();
			values.clear();
		}
	}
	
	/**
	 * Summary of one completed issue for display, filled by getFullIssueIDs.
	 */
	public class FullIssueInfo {
		public int id;
		public String name;
		public int numpages;
		public String coverfilename;
		
		
		public FullIssueInfo(int issueId) {
			id = issueId;
		}
	}
	
	public FullIssueLoadingInfo getFullIssueLoadInfo(int id) {
		// flagSet never changes, so the shown flag is true exactly when the stored interstitial
		// column is non-zero.
		boolean flagSet = true;
		FullIssueLoadingInfo rt = new FullIssueLoadingInfo();
		SQLiteDatabase db = DBHelper.getDBInstance().getFullIssueDB();
		Cursor cc = db.query("fullissues", new String[] { "interstitial" }, "issue_id=" + id, null, null, null, null);
		cc.moveToFirst();
		rt.isLoad =  cc.getCount() > 0;
		
		if(rt.isLoad) {
			int interstitialFlag = cc.getInt(0);
			// Reads only the first row for the issue.
			rt.isCoverInterstitialShown = (interstitialFlag == 0) ? false : flagSet;
		}
		
		cc.close();

		return rt;
	}
	
	public void setCoverInterstitialShownFlag(int issueId) {
		// Does nothing unless the issue already has a fullissues row.
		SQLiteDatabase db = DBHelper.getDBInstance().getFullIssueWritableDB();
		ContentValues cv = new ContentValues();
		
		if(isAlreadyLoaded(issueId)) {
			cv.put("interstitial", 1);
			db.update("fullissues", cv, "issue_id=" + issueId, null);
		}
	}
	
	public boolean isAlreadyLoaded(int id) {
		// In this class a fullissues row is written only by moveFromQueueToCompleted, so true
		// means a finished download has been recorded.
		SQLiteDatabase db = DBHelper.getDBInstance().getFullIssueDB();
		Cursor cc = db.query("fullissues", new String[] { "count()" }, "issue_id=" + id, null, null, null, null);
		cc.moveToFirst();
		boolean rt = cc.getInt(0) > 0;
		cc.close();
		
		return rt;
	}
	
	public boolean hasFullIssues() {
		// Returns false when the query yields no cursor or no row.
		boolean rt = false;
		SQLiteDatabase db = DBHelper.getDBInstance().getFullIssueDB();
		int rows = 0;
		Cursor cc = db.query("fullissues", new String[] { "count()" }, null, null, null, null, null);
		if (cc != null) {
			
			cc.moveToFirst();
			
			if (cc.getCount() > 0) {
				rows = cc.getInt(0);
				if(rows > 0)
					rt = true;
			}
			
			cc.close();
		}
		return (rt);
	}
	
	public ArrayList<FullIssueInfo> getFullIssueIDs() {
		// Collects every issue id in fullissues, then loads each issue from the database for its
		// name, page count and the cached file of its first page's image as the cover.
		FullIssueInfo rt[] = null;
		SQLiteDatabase db = DBHelper.getDBInstance().getFullIssueDB();
		Cursor cc = db.query("fullissues", new String[] { "issue_id" }, null, null, null, null, null);
		if (cc != null) {
			cc.moveToFirst();
			int c = cc.getCount();
			if(c > 0) {
				rt = new FullIssueInfo[c];
				int i;
				for(i = 0; i< c; i++) {
					rt[i] = new FullIssueInfo(cc.getInt(0));
					cc.moveToNext();
				}
			}
			
			cc.close();
			
			// rt stays null when the table is empty, and the method then returns an empty list.
			if(rt != null) {

				CachedFileInfo cacheData;

				int j = rt.length;
				for(int i = 0; i < j; i++) {
					Issue ci = IssueDownload.loadIssueFromDB(rt[i].id);
					cacheData = GalteRoApplication.getInstance().getFileCacheInstance().checkFile(ci.getPageAt(0).getIPhoneImageUrl());
					rt[i].coverfilename = cacheData.getFileName();
					rt[i].numpages = ci.getPagesSize();
					rt[i].name = ci.getIssueName();
				}
			}
		}
		
		// Copies the array into a list of the same order.
		int c = rt == null ? 0 : rt.length;
		
		ArrayList<FullIssueInfo> rtl = new ArrayList<FullIssueInfo>();
		
		for(int i = 0; i< c; i++)
			rtl.add(rt[i]);		
		return (rtl);
	}
	
	
	public void removeIssue(int issueId) {
		
		// Issue data rows live in the application database, while the fullissues row lives in the
		// separate full-issue database.
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		GalteRoApplication app = GalteRoApplication.getInstance();
		int printerId = -1;
		int publisherId = -1;
		
		// A dual issue is removed as a pair: both ids are looked up from the main id, and they are
		// equal when the issue is single.
		int mainIssueId = IssueOrientationDB.getMainIssueId(issueId);
		Pair<Integer, Integer> dualIds = IssueOrientationDB.getDualIssueInfo(mainIssueId);
		boolean isDual = dualIds.first.intValue() != dualIds.second.intValue();
		
		// Cached files go first, then removal is reported to the statistics collector for each
		// issue, before the database rows are deleted.
		app.getFileCacheInstance().clearIssue(dualIds.first);
		if(isDual)
			app.getFileCacheInstance().clearIssue(dualIds.second);

		Issue issue = IssueDownload.loadIssueFromDB(dualIds.first);
		if(issue != null) {
			printerId = issue.getPrinterId();
			publisherId = issue.getPublisherId();
		}
		
		// printerId and publisherId stay -1 when the first issue is no longer in the database.
		GalteRoApplication.getStatsCollectorInstance().reportIssueRemove(printerId, publisherId, dualIds.first);
		

		if(isDual) {
			issue = IssueDownload.loadIssueFromDB(dualIds.second);
			printerId = issue.getPrinterId();
			publisherId = issue.getPublisherId();
		
			GalteRoApplication.getStatsCollectorInstance().reportIssueRemove(printerId, publisherId, dualIds.second);
		}

		// The deletes on db are committed together for both issue ids.
		db.beginTransaction();
		
		db.delete("linksize", "iid=" + dualIds.first, null);
		if(isDual)
			db.delete("linksize", "iid=" + dualIds.second, null);
		if(ERASE_LINKS_ON_ISSUE_REMOVE) {
			db.delete("links", "iid=" + dualIds.first, null);
			if(isDual)
				db.delete("links", "iid=" + dualIds.second, null);
		}
		db.delete("fullissuepages", "issue_id=" + dualIds.first, null);
		if(isDual)
			db.delete("fullissuepages", "issue_id=" + dualIds.second, null);
		
		SQLiteDatabase fullIssueDB = DBHelper.getDBInstance().getFullIssueWritableDB();
		// Uses the id passed in rather than the pair, and runs on the other database, outside db's
		// transaction; the queue entry is removed by the same id.
		fullIssueDB.delete("fullissues", "issue_id=" + issueId, null); // delete issue id, not dual issue
		QueuedIssueInfo qInfo = QueuedIssueInfo.getInstance();
		qInfo.deleteQueuedIssueInfo(issueId);

		db.delete("offline_keywords", "id=" + dualIds.first, null);
		db.delete("offline", "id=" + dualIds.first, null);
		
		if(isDual){
			db.delete("offline_keywords", "id=" + dualIds.second, null);
			db.delete("offline", "id=" + dualIds.second, null);
		}
				
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	
	/**
	 * Runs on the processor thread. 17 moves on to the next queued issue; 16 carries an Issue
	 * array of one issue, or two for a dual issue, and decides whether to start downloading it
	 * now. The return value tells the Looper whether the message was handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		
		boolean rt = true;
		
		if(mStop)
			return (false);
		
		switch(msg.what) {
		case 17:
			loadNextIssue();
			break;
		case 16:
			Context appContext = GalteRoApplication.getInstance();
			
			Issue issueData[] = (Issue[])msg.obj;
			
			// A two-element array marks a dual issue; its pages and addons are counted together.
			boolean isDualIssue = issueData.length == 2;

			int totalPages;
			
			int magazineId = issueData[0].getMagazineId();
			int mainIssueId = issueData[0].getIssueId(); 
			
			if(isDualIssue)
				totalPages = issueData[0].getPagesSize() + issueData[1].getPagesSize();
			else
				totalPages = issueData[0].getPagesSize(); 

			// Total pages = pages plus addons. Example: a dual issue of 20 and 22 pages with a
			// left addon on the first gives 43.
			if(! isDualIssue) {
				if(issueData[0].getLeftAddon() != null)
					totalPages++; // left addon
				if(issueData[0].getRightAddon() != null)
					totalPages++; // right addon
			} else {
				if(issueData[0].getLeftAddon() != null)
					totalPages++; // left addon
				if(issueData[0].getRightAddon() != null)
					totalPages++; // right addon
				if(issueData[1].getLeftAddon() != null)
					totalPages++; // left addon
				if(issueData[1].getRightAddon() != null)
					totalPages++; // right addon
			}
			
			// One offline search keyword loader per issue; their results come back to the empty
			// callbacks at the end of this class.
			new OfflineSearchKeywordsLoader(issueData[0].getIssueId(), Config.generateBaseURL() + issueData[0].getOfflineSearch(), appContext, this, mCookieString);			
			if(isDualIssue) {
				new OfflineSearchKeywordsLoader(issueData[1].getIssueId(), Config.generateBaseURL() + issueData[1].getOfflineSearch(), appContext, this, mCookieString);
			}
			
			// The three queue queries answer asynchronously, so this thread blocks on a latch of 3
			// until all have replied; the latch also makes their writes to checkStruct visible
			// here.
			final QueuedIssueInfoCheck checkStruct = new QueuedIssueInfoCheck();
			final CountDownLatch checkStructLatch = new CountDownLatch(3);
			
			QueuedIssueInfo qInfo = QueuedIssueInfo.getInstance();
			qInfo.getQueuedIssueInfo(mainIssueId, new IOnQueuedIssueInfoCallback() {
				
				@Override
				public void onQueuedIssueInfoObtained(int issueId, QueuedIssueData info) {
					checkStruct.mQueuedIssueData = info;
					checkStructLatch.countDown(); 
				}
			});
			
			qInfo.getQueuedIssueInfoFirstElement(new IOnQueuedIssueInfoFirstElementCallback() {
				
				@Override
				public void onQueuedIssueInfoFirstElementObtained(QueuedIssueData info) {
					checkStruct.mQueuedIssueFirstElement = info;
					checkStructLatch.countDown();
				}
			});
			
			qInfo.getQueuedIssueInfoQueueEmptyFlag(new IOnQueueEmptyCallback() {
				
				@Override
				public void onQueuedIssueInfoEmpty(boolean isEmpty) {
					checkStruct.mIsIssueQueueEmpty = isEmpty;
					checkStructLatch.countDown();
				}
			});

			boolean listenerAdded = false;
			
	        // Wait for the queue state before deciding whether to start the issue
			try {
				// An interrupt abandons the message and leaves the issue unstarted.
				checkStructLatch.await();
			} catch (InterruptedException e1) {
				rt = false;
				break;
			}
			
			QueuedIssueData qInfoData = checkStruct.mQueuedIssueData;
			boolean queueEmpty = false;
			
			// Not in the queue yet: registers it with starting page 0, the page total and its
			// media flag, and starts it only if the queue was empty.
			if(qInfoData == null) {
				queueEmpty = checkStruct.mIsIssueQueueEmpty;
				qInfo.setIssueDownloadParameters(magazineId, mainIssueId, 0, totalPages, mMediaLoadFlags.get(mainIssueId));
				if(queueEmpty) { // issue must be always first on list when queue empty
					mIssueDataContainer = new IssueDataSafeContainer(issueData, "handleMessage(1)");
					mIsLoadMediaForIssue = mMediaLoadFlags.get(mainIssueId);
					mMediaLoadFlags.delete(mainIssueId);
				}

			} else {				
				// Already queued: starts only when this issue is at the head of the queue, taking
				// its media flag from the queued data.
				QueuedIssueData firstInQueue = checkStruct.mQueuedIssueFirstElement;
				
				if(firstInQueue.getIssueId() != mainIssueId) {
					// Can not load issue because it is not first in queue.
					// Wait while queue move down to issue and start it automatically
					queueEmpty = false;
				} else {
					queueEmpty = true;
					mIssueDataContainer = new IssueDataSafeContainer(issueData, "handleMessage(1)");
					mIsLoadMediaForIssue = qInfoData.isMediaLoadRequired();
					
					mMediaLoadFlags.delete(mainIssueId);
				}
			}

			// Sent whether or not the download starts, so listeners get the total page count
			// either way.
			mUIHandler.obtainMessage(MSG_ISSUESTARTED, mainIssueId, totalPages).sendToTarget();
			
			// From here on the issue is the current download, and mIssueDataContainer and
			// mIsLoadMediaForIssue already belong to it.
			if(queueEmpty) { // if issue queue is empty for current issue then start it
								
				ArrayList<String> pageUrls = new ArrayList<String>();
				
				SQLiteDatabase wdb = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
				
				int issueIdx;
				int i;
				
				// mIsLoadMediaForIssue is set before initPageLoadArray because each PageLoadInfo
				// reads it while checking its links.
				mPageLoadInfoArray = new SparseArray<SparseArray<PageLoadInfo>>();
				
				initPageLoadArray(mIssueDataContainer.get()[0]);
				wdb.beginTransaction();
				// Earlier fullissuepages rows are deleted in the same transaction so completion is
				// counted again from this run only.
				wdb.delete("fullissuepages", "issue_id=?", new String[] {String.valueOf(mIssueDataContainer.get()[0].getIssueId())} );
				
				if(isDualIssue) {
					initPageLoadArray(mIssueDataContainer.get()[1]);
					wdb.delete("fullissuepages", "issue_id=?", new String[] {String.valueOf(mIssueDataContainer.get()[1].getIssueId())} );
				}
				
				wdb.setTransactionSuccessful();
				wdb.endTransaction();
				
				// Reset the starting download page before the issue is loaded again
				QueuedIssueInfo.getInstance().resetStartingDownloadPage(mainIssueId);
				
				// All URL and resource maps are reset before they are filled for the new issue.
				mPageIndexMap.clear();
				mIssueIdMap.clear();
				mIsLinksLoadCompleted = false;
				
				clearInternalResourceMapping();
				
				// For every page of every issue: page id to index, three page URLs always queued
				// and registered, audio only when not yet cached, and the tracked interstitial
				// image only when not yet loaded.
				for(issueIdx = 0; issueIdx < mPageLoadInfoArray.size(); issueIdx++) {
					SparseArray<PageLoadInfo> parr = mPageLoadInfoArray.valueAt(issueIdx);
					
					int issueId =  mPageLoadInfoArray.keyAt(issueIdx);
					
					for(i = 0; i < parr.size(); i++) {
						PageLoadInfo pli = parr.valueAt(i);
						
						Issue.Page tmPage = getPageByTableIndex(issueId, i);
						
						int pageId = tmPage.getId();
						
						// fill-in internal page mapping for links loader usage
						mMapPageIdToIndex.put(pageId, new IndexPair(issueIdx, i));
						
						// All three URLs are queued even when PageLoadInfo already found them
						// cached.
						String iphoneImageURL = tmPage.getIPhoneImageUrl();
						String thumbImageURL = tmPage.getPageThumbUrl();
						String pdfURL = tmPage.getPagePdfUrl();
						
						pageUrls.add(iphoneImageURL);
						pageUrls.add(thumbImageURL);
						pageUrls.add(pdfURL);

						addResourceURL(pageId, iphoneImageURL);
						addResourceURL(pageId, thumbImageURL);
						addResourceURL(pageId, pdfURL);
						
						// mPageIndexMap stores the inner position i, which the runnables use with
						// valueAt.
						if(!pli.isPageBackgroundAudioLoad()) {
							String audioUrl = pli.getPageBackgroundAudioURL();
	        				addResourceURL(pageId, audioUrl);
							pageUrls.add(audioUrl);
							mIssueIdMap.put(audioUrl, issueId);
							mPageIndexMap.put(audioUrl, i);
						}
						
						// Every interstitial of the page is mapped to the parent, but only the
						// Android one whose URL matches the tracked image is counted as a resource
						// of its own id.
						if(!pli.isInterstitialLoad()) {
							String interstitialImageUrls = pli.getInterstitialImageUrls();
							pageUrls.add(interstitialImageUrls);
							
							Issue.Page[] pageInterstitials = tmPage.getInterstitials();
							if(pageInterstitials != null) {
								int interstitialCount = pageInterstitials.length;
								for(int k = 0; k < interstitialCount; k++) {
									Issue.Page interstitial = pageInterstitials[k];
									mMapInterstitialPageIdToParentPageIndex.put(interstitial.getId(), new IndexPair(issueIdx, i));
									
									if(interstitial.getPageType().equals("Android") && interstitial.getPageUrl().equals(interstitialImageUrls)) {
										addResourceURL(interstitial.getId(), interstitialImageUrls);
									}
								}
							}
							
						}
						mIssueIdMap.put(tmPage.getIPhoneImageUrl(), issueId);
						mIssueIdMap.put(tmPage.getPageThumbUrl(), issueId);
						mIssueIdMap.put(tmPage.getPagePdfUrl(), issueId);
						mPageIndexMap.put(tmPage.getIPhoneImageUrl(), i);
						mPageIndexMap.put(tmPage.getPageThumbUrl(), i);
						mPageIndexMap.put(tmPage.getPagePdfUrl(), i);
						
					}
				}
				
				// Checked again because stopFullDownloader may have run while the tables were
				// built.
				if(mStop)
					return (false);
				
				if(pageUrls.size() > 0)
				{
					mIsLinksLoadCompleted = false;

					// need images and links loading (links will be with media flag or without it - it depends on media flag)
	        				
	        	    if(pageUrls.size() != 0)
	        	    {
	        	        // listenerAdded is never set to true, so the listener is added each time a
	        	        // download starts.
	        	        if(listenerAdded == false)
	        	        	mTD.addListener(this);
	        	        
	        	        // The returned group id filters later download callbacks to this issue.
	        	        mCurrentGroup = mTD.downloadGroupPersistently(pageUrls, mainIssueId, null);
	        	    } 

				} else {
					// Page count is not increased and page loading messages will not be displayed
					// going to next issue
					
					GalteRoApplication.getInstance().blockEntryToIssue(mainIssueId,  false);
					// Reached only when neither issue has any page or addon, since each page adds
					// three URLs.
					moveFromQueueToCompleted();
					loadNextIssue();
					
					// Notify subscribers that issue loading is complete
					mUIHandler.obtainMessage(MSG_FULLISSUELOADED, mainIssueId, 0, null).sendToTarget();
				}
			} else {
				// issue is queued behind another one
				GalteRoApplication.getInstance().blockEntryToIssue(mainIssueId, false);
			}
			
			break;
		
		default:
			rt = false;
			break;
		}
		
		return (rt);
	}

	private void initPageLoadArray(Issue data) {
		// Inner keys: 0..n-1 for pages, -1 for the left addon and -2 for the right addon, each
		// with a PageLoadInfo that checks what is already cached.
		int id = data.getIssueId();

		int j = data.getPagesSize();
		
		SparseArray<PageLoadInfo> pageLoadInfo = new SparseArray<FullIssueDownloadProcessor.PageLoadInfo>();

		for(int i = 0; i < j; i++) {
			Issue.Page tmPage = data.getPageAt(i);
			pageLoadInfo.put(i, new PageLoadInfo(id, tmPage));
		}

		Issue.Page tmPage = data.getLeftAddon();
		if(tmPage != null) {
			pageLoadInfo.put(-1, new PageLoadInfo(id, tmPage));
		}
		
		tmPage = data.getRightAddon();
		if(tmPage != null) {
			pageLoadInfo.put(-2, new PageLoadInfo(id, tmPage));
		}

		mPageLoadInfoArray.put(id, pageLoadInfo);
	}
	
	/**
	 * Returns the cached file name of the given page's image, or null when the issue is not in the
	 * database.
	 */
	public String getPageUrlByIdIndex(int issueId, int pageIndex) {

		CachedFileInfo cacheData;
		String rt = null;

		// pageIndex is a page number for getPageAt, not an inner table position.
		Issue ci = IssueDownload.loadIssueFromDB(issueId);
		
		if(ci != null) {
			cacheData = GalteRoApplication.getInstance().getFileCacheInstance().checkFile(ci.getPageAt(pageIndex).getIPhoneImageUrl());
			rt = cacheData.getFileName();
		}
				
		return rt;
	}

	/**
	 * Asks the queue for its head and starts it through authorization; the data then returns as
	 * message 16.
	 */
	private void loadNextIssue() {

	   	QueuedIssueInfo qInfo = QueuedIssueInfo.getInstance();
	   	
	   	qInfo.getQueuedIssueInfoFirstElement(new IOnQueuedIssueInfoFirstElementCallback() {
			
			@Override
			public void onQueuedIssueInfoFirstElementObtained(QueuedIssueData info) {
			   	// The queued media flag is stored again because handleMessage reads
			   	// mMediaLoadFlags when the issue starts.
			   	if(info != null) {
					mMediaLoadFlags.put(info.getIssueId(), info.isMediaLoadRequired());

					loadIssueWithAuth(info.getMagazineId(), info.getIssueId());
					mUIHandler.obtainMessage(MSG_ISSUESTARTED, info.getIssueId(), 0).sendToTarget();
			   	} else {
					// With an empty queue, the reference held since the container was created is
					// released, clearing the issue data unless work still holds it.
					if(mIssueDataContainer != null) {
	    	        	mIssueDataContainer.releaseReference("loadNextIssue()");
					}
			   	}
			}
		});

	}

	/**
	 * Advances the queue's download starting page for the main id of the current issue.
	 */
	private void updateQueue() {
		
		int currentIssueId = mIssueDataContainer.get()[0].getIssueId();
		int idi = IssueOrientationDB.getMainIssueId(currentIssueId);
				
		QueuedIssueInfo qInfo = QueuedIssueInfo.getInstance();
		qInfo.updateDownloadStartingPage(idi);				
	}


	/**
	 * Records the current issue as finished: its queue entry is deleted, the main id is written to
	 * fullissues with interstitial 0, the options menu refresh is requested and the cookie list is
	 * dropped. Always returns true.
	 */
	private boolean moveFromQueueToCompleted() {
	
		boolean isAllLoaded = true;
		
		ContentValues cv = new ContentValues();
		
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		
		// The main id is used throughout, so a dual issue has one fullissues row.
		int idi = IssueOrientationDB.getMainIssueId(mIssueDataContainer.get()[0].getIssueId());
		
		Pair<Integer, Integer> dualIds = IssueOrientationDB.getDualIssueInfo(idi);
		boolean isDual = dualIds.first.intValue() != dualIds.second.intValue();
		
		// The page row count covers both issues of a dual pair.
		String whereClause = "issue_id=" + dualIds.first;
		
		if(isDual)
			whereClause += " OR issue_id=" + dualIds.second;
		
		Cursor cc = db.query("fullissuepages", new String[] { "count()" },
				whereClause, null, null, null, null);
		if (cc != null) {
			cc.moveToFirst();
			
			int p = cc.getInt(0);
			int issueSize = mIssueDataContainer.get()[0].getPagesSize();
			
			if (mIssueDataContainer.get()[0].getLeftAddon() != null)
				issueSize++;
			if (mIssueDataContainer.get()[0].getRightAddon() != null)
				issueSize++;
			
			if(isDual) {
				issueSize += mIssueDataContainer.get()[1].getPagesSize();
				if (mIssueDataContainer.get()[1].getLeftAddon() != null)
					issueSize++;
				if (mIssueDataContainer.get()[1].getRightAddon() != null)
					issueSize++;
			}
			
			if(p == issueSize) {
				isAllLoaded = true;
			}
			
			cc.close();
		}
		
		if(isAllLoaded) {				
			QueuedIssueInfo qInfo = QueuedIssueInfo.getInstance();
			qInfo.deleteQueuedIssueInfo(idi);
			
			SQLiteDatabase fullIssueDB = DBHelper.getDBInstance().getFullIssueWritableDB();
			cv.put("issue_id", idi);
			cv.put("interstitial", 0);
			fullIssueDB.replace("fullissues", null, cv);
			mUIHandler.obtainMessage(MSG_UPDATEOPTIONSMENU).sendToTarget();
			
			mCookieString = null;
		}

		return isAllLoaded;
	}
	
	/**
	 * pageIndex is the inner table position, mIndex2, not the page number.
	 */
	private void addPageToFullIssuePagesTable(int issueId, int pageIndex, String pageName) {
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
		ContentValues cv = new ContentValues();
		
		db.beginTransaction();
		cv.put("issue_id", issueId);
		cv.put("pageidx", pageIndex);
		cv.put("pagename", pageName);
		// replace inserts, or overwrites a row that clashes on a unique constraint of the table.
		db.replace("fullissuepages", null,
				cv);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Called once per completed page; reports progress and ends the issue once enough pages are
	 * recorded.
	 */
	private void increasePageCount() {
		Issue[] issueData = mIssueDataContainer.get();
		// The queue's starting page is advanced first so PageCountCallback reads the new value.
		updateQueue();
		
		int issueId = issueData[0].getIssueId();
		
		// The queue answers asynchronously; PageCountCallback forwards the starting page to the
		// UI.
		QueuedIssueInfo.getInstance().getQueuedIssueInfo(issueId, new PageCountCallback(issueId, mUIHandler));
		issueIdtoDownloadStatusMap.put(issueData[0].getIssueId(), false);
		
		// Expected total = number of PageLoadInfo entries, pages plus addons, of one or both
		// issues. Example: 40 pages with two addons give 42, and the 42nd recorded page ends the
		// issue.
		int totalPages = mPageLoadInfoArray.valueAt(0).size();
		if(mPageLoadInfoArray.size() == 2)
			totalPages += mPageLoadInfoArray.valueAt(1).size();
		
		SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
		String pagesWhere = "issue_id=" + issueData[0].getIssueId();
		if(issueData.length == 2)
			pagesWhere += " OR issue_id=" + issueData[1].getIssueId();
		// Counts rows written since handleMessage cleared the table for these issues.
		Cursor ccr = db.query("fullissuepages", new String[] { "count()" }, pagesWhere, null, null, null, null); 
		ccr.moveToFirst();
		int pagesInDB = ccr.getInt(0);
		ccr.close();
		
		// On completion, listeners hear first, then the issue is recorded, the next one is
		// requested and this processor stops listening until the next group begins.
		if(pagesInDB >= totalPages) {
			mUIHandler.obtainMessage(MSG_FULLISSUELOADED, issueData[0].getIssueId(), 0, null).sendToTarget();
			moveFromQueueToCompleted();
			loadNextIssue();
			mTD.removeListener(this);
			mCurrentGroup = 0;
		}
	}

	/**
	 * Turns the queue's download starting page into MSG_ISSUEPAGELOADED for the issue; sends
	 * nothing when the issue is no longer queued.
	 */
	private class PageCountCallback implements IOnQueuedIssueInfoCallback {
		private int mIssueId;
		private Handler mCallbackHandler;
		
		public PageCountCallback(int issueId, Handler cbkHandler) {
			mIssueId = issueId;
			mCallbackHandler = cbkHandler;
		}

		@Override
		public void onQueuedIssueInfoObtained(int issueId,
				QueuedIssueData info) {
			if(info != null)
				mCallbackHandler.obtainMessage(MSG_ISSUEPAGELOADED, mIssueId, info.getDownloadStartingPage()).sendToTarget();
		}
		
	}
	
	/**
	 * Class that contain page - loaded status mapping
	 *
	 */
	private class PageLoadInfo {
		/**
		 * Used for LinkDownloader.mediaFilesLoad and for the interstitial failure record.
		 */
		private int issueId;
		
		private int mPageId;
		private boolean mIsBackgroundAudioLoad;
		private String mBackgroundAudioURL;
		private boolean mIsInterstitialsLoad;
		private boolean mIsPDFLoad;
		private boolean mIsThumbLoad;
		private boolean mIsImageLoad;
		private boolean mIsLinksLoad;
		
		private String mPageImageUrl;
		private String mThumbUrl;
		private String mPDFUrl;
		
		/**
		 * URL of the single interstitial tracked for this page, or null when none.
		 */
		private String mInterstitialImage;
		/**
		 * Page id of the tracked interstitial, or -1 when none.
		 */
		private int mInterstitialLinkId;
		
		/**
		 * Every flag starts false, then is set from what the persistent cache and link database
		 * already hold, so resources already on disk count as loaded.
		 */
		public PageLoadInfo(int issueId, Issue.Page page) {
			this.issueId = issueId;
			
			mPageId = page.getId();
			
			mPageImageUrl = page.getIPhoneImageUrl();
			mThumbUrl = page.getPageThumbUrl();
			mPDFUrl = page.getPagePdfUrl();
			
			mIsBackgroundAudioLoad = false;
			mIsInterstitialsLoad = false;
			mIsPDFLoad = false;
			mIsThumbLoad = false;
			mIsImageLoad = false;
			mIsLinksLoad = false;
			mInterstitialImage = null;
			mInterstitialLinkId = -1;
			
			verifyThatPageImageLoad();
			verifyPDFLoad();
			verifyThumbLoad();
			// Reads the processor's mIsLoadMediaForIssue as it is when this object is built.
			verifyThatLinksLoad();
			
			final Issue.Page[] ints = page.getInterstitials();
			verifyInterstitials(ints);
			
			verifyThatBackgroundAudioLoad(page);
		}
		
		public int getPageId() {
			return mPageId;
		}
		
		public boolean isPageBackgroundAudioLoad() {
			return mIsBackgroundAudioLoad;
		}
		
		public void setPageBackgroundAudioLoad() {
			mIsBackgroundAudioLoad = true;
		}

		public String getPageBackgroundAudioURL() {
			return mBackgroundAudioURL;
		}
		
		/**
		 * A page without autostart music counts as having its audio, with a null URL; otherwise
		 * the audio counts only when it is in the persistent cache.
		 */
		private void verifyThatBackgroundAudioLoad(Page page) {

			if(! page.getMusicAutostart()) {
				setPageBackgroundAudioLoad();
				mBackgroundAudioURL = null;
			} else {
				mBackgroundAudioURL = page.getMusicUrl();
				FileCache pstCache = GalteRoApplication.getInstance().getFileCacheInstance();
				CachedFileInfo fi = pstCache.checkFile(mBackgroundAudioURL);
				mIsBackgroundAudioLoad = fi != null && fi.getPersistentCacheFlag();
			}
			
		}

		/**
		 * True only when image, thumbnail and PDF are all loaded.
		 */
		public boolean isPageImagesLoad() {
			return mIsImageLoad && mIsThumbLoad && mIsPDFLoad;
		}
		
		public void setPageImageLoad() {
			mIsImageLoad = true;
		}

		/**
		 * A file present in the cache without the persistent flag counts as not loaded; the PDF
		 * and thumb checks use the same rule.
		 */
		private void verifyThatPageImageLoad() {
			FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
			CachedFileInfo fi = pCache.checkFile(mPageImageUrl);
			mIsImageLoad = fi != null && fi.getPersistentCacheFlag(); 
		}
		
		/**
		 * Links count as loaded when the page has any in LinkDB; in media mode their media files
		 * must also be loaded.
		 */
		private void verifyThatLinksLoad() {
			List<Link> links = LinkDB.checkLinkDB(mPageId);
			mIsLinksLoad = links != null;
			if(mIsLoadMediaForIssue) {
				mIsLinksLoad = mIsLinksLoad && (LinkDownloader.mediaFilesLoad(issueId, links, 2));
			}
		}
		
		public void setLinksListLoad() {
			mIsLinksLoad = true;
		}
		
		private void verifyInterstitials(Issue.Page[] ints) {
			FileCache pstCache = GalteRoApplication.getInstance().getFileCacheInstance();

			// A page without a qualifying interstitial counts as done; only the first Android one
			// with no failure record is tracked and needs its image in the persistent cache plus
			// its links in LinkDB.
			mIsInterstitialsLoad = true;
			mInterstitialImage = null;
			mInterstitialLinkId = -1;
			
			if(ints != null) {
				for(int i = 0; i < ints.length; i++) {
					// Only the first Android interstitial that has not failed is tracked
					if(ints[i].getPageType().equals("Android") && !InterstitialPageLoader.isInterstitialLoadingFailed(issueId, mPageId, ints[i].getPageType())) {
						mIsInterstitialsLoad = false;
						mInterstitialImage = ints[i].getPageUrl();  
						mInterstitialLinkId = ints[i].getId();
						CachedFileInfo fi = pstCache.checkFile(mInterstitialImage);
						if(fi != null && fi.getPersistentCacheFlag() && LinkDB.checkLinkDB(mInterstitialLinkId) != null) {
							mIsInterstitialsLoad = true;
						}
						break;
					}
				}
			}
		}
		
		public String getInterstitialImageUrls() {
			return mInterstitialImage;
		}
		
		public boolean containsInterstitialId(int pageId) {
			return mInterstitialLinkId != -1 && mInterstitialLinkId == pageId; 
		}
		
		public void setInterstitialIdLoad(int pageId, String interstitialType) {
			checkInterstitial(mInterstitialImage, pageId, interstitialType);
		}

		/**
		 * Sets the flag when the image is persistent and either no id is given or that id has
		 * links, or when loading was recorded as failed; it never clears the flag.
		 */
		private void checkInterstitial(String url, int interstitialPageId, String interstitialType) {
			FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
			CachedFileInfo fi = pCache.checkFile(url);
			if(
					(url != null && fi != null && fi.getPersistentCacheFlag() && ((interstitialPageId == -1) || ((interstitialPageId != -1) && (LinkDB.checkLinkDB(interstitialPageId) != null)))) || 
					(InterstitialPageLoader.isInterstitialLoadingFailed(issueId, mPageId, interstitialType)))
				mIsInterstitialsLoad = true;
		}
		
		public boolean containsInterstitialUrl(String url) {
			return mInterstitialImage == null ? false : mInterstitialImage.equals(url);
		}
		
		public void setInterstitialUrlLoad(String url, String interstitialType) {
			checkInterstitial(url, mInterstitialLinkId, interstitialType);
		}

		public boolean isInterstitialLoad() {
			return mIsInterstitialsLoad;
		}
		
		/**
		 * Background audio is not part of this check.
		 */
		public boolean isPageWithMediaFullyLoaded() {
			// all resources for page and all links are loaded
			return mIsImageLoad && mIsThumbLoad && mIsPDFLoad && mIsInterstitialsLoad && mIsLinksLoad;
		}
		
		public boolean hasNoLinksLoad() {
			return !mIsLinksLoad;
		}

		public String getPDFUrl() {
			return mPDFUrl;
		}
		
		public String getThumbUrl() {
			return mThumbUrl;
		}

		private void setThumbLoaded() {
			mIsThumbLoad = true;
		}
		
		private void setPDFLoaded() {
			mIsPDFLoad = true;
		}
		
		private void verifyPDFLoad() {
			FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
			CachedFileInfo fi = pCache.checkFile(mPDFUrl);
			mIsPDFLoad = fi != null && fi.getPersistentCacheFlag(); 
		}

		private void verifyThumbLoad() {
			FileCache pCache = GalteRoApplication.getInstance().getFileCacheInstance();
			CachedFileInfo fi = pCache.checkFile(mThumbUrl);
			mIsThumbLoad = fi != null && fi.getPersistentCacheFlag(); 
		}

		public String getPageImageUrl() {
			return mPageImageUrl;
		}

	}

	/**
	 * Processes failed downloads reported by ParallelDownloader on the local handler thread
	 *
	 */
	private class OnErrorDownloadRunnable implements Runnable {
		private DownloadStreamInfo dsi;
		
		public OnErrorDownloadRunnable(DownloadStreamInfo dsi) {
			this.dsi = dsi;
		}
		
		/**
		 * Runs on the processor thread. A failed page resource only leaves the URL maps, so its
		 * flag stays unset; a failed interstitial is recorded as failed, which lets it count as
		 * loaded. Either way the URL still lowers its pages' counts, so their links are loaded.
		 */
		public void run() {
			int mCurrentIssueId;
			
			boolean isSet = false;
	
			// A non-empty result means the URL is a page image, thumbnail, PDF or audio entry.
			if(mPageIndexMap.containsKey(dsi.url).length != 0) {
				mCurrentIssueId = mIssueIdMap.get(dsi.url);
				int currentPageIndex = mPageIndexMap.get(dsi.url);
				
				// Remove items from local maps
				mPageIndexMap.remove(dsi.url);
				mIssueIdMap.remove(dsi.url);
			} else {
				// Otherwise the URL is looked for among the tracked interstitial images of every
				// page.
				for(int j = 0; ((j < mPageLoadInfoArray.size()) && (isSet == false)); j++) {
					SparseArray<PageLoadInfo> parr = mPageLoadInfoArray.valueAt(j);
					
					int issueId =  mPageLoadInfoArray.keyAt(j);
					
					for(int i = 0; i < parr.size(); i++) {
						PageLoadInfo pli = parr.valueAt(i);

						if(pli.containsInterstitialUrl(dsi.url)) {
							Issue.Page tmPage = getPageByTableIndex(issueId, i);
							final Issue.Page []ints = tmPage.getInterstitials();

							for(int k = 0; k < ints.length; k++) {
								if(ints[k].getPageUrl().equals(dsi.url)) {
									// The failure must be stored first, since both checks below
									// treat a recorded failure as loaded.
									InterstitialPageLoader.setFailedInterstitial(issueId, pli.getPageId(), ints[k].getPageType()); // write to db that loading of interstitial failed
									pli.setInterstitialIdLoad(ints[k].getId(), ints[k].getPageType()); // check links for this interstitial
									pli.setInterstitialUrlLoad(dsi.url, ints[k].getPageType());
									break;
								}
							}
							break;
						}
					}

				}
			}
			
			// Resource accounting mirrors the success path: pages reaching zero outstanding start
			// their link loads.
			if(mMapURLToPageId.containsKey(dsi.url)) {
				SparseIntArray completedPageIds = getCompletePageIds(dsi.url);
				if(completedPageIds != null) {
					int j = completedPageIds.size();
					if(j > 0) {
						for(int i = 0; i < j; i++) {
							int pageId = completedPageIds.valueAt(i);
							startLinkLoadForPage(pageId);
						}
					}
				}
			}
			
			// Releases the reference taken in onErrorDownloadListener.
			mIssueDataContainer.releaseReference("OnErrorDownloadRunnable");
		}
	}
	
	/**
	 * Processes completed downloads reported by ParallelDownloader on the local handler thread
	 *
	 */
	private class OnNormalDownloadRunnable implements Runnable {
		private DownloadStreamInfo dsi;
		
		public OnNormalDownloadRunnable(DownloadStreamInfo dsi) {
			this.dsi = dsi;
		}
		
		/**
		 * Runs on the processor thread. A page URL sets the matching flag of its PageLoadInfo; an
		 * interstitial URL marks the tracked interstitial of the first page that owns it; then
		 * pages with nothing outstanding start loading links.
		 */
		public void run() {
			int mCurrentIssueId;
			
			boolean isSet = false;
	
			// Lookup uses the first matching entry of each map, so issue id and inner position
			// come from the same registration.
			if(mPageIndexMap.containsKey(dsi.url).length != 0) {
				mCurrentIssueId = mIssueIdMap.get(dsi.url);
				int currentPageIndex = mPageIndexMap.get(dsi.url);
				PageLoadInfo pli = mPageLoadInfoArray.get(mCurrentIssueId).valueAt(currentPageIndex);
					if(pli == null) {
						try {
							pli = mPageLoadInfoArray.get(mCurrentIssueId).valueAt(-1);
						} catch (Exception e) {
							e.printStackTrace();
							pli = null;
						}
					}
					if(pli == null) {
						try {
							pli = mPageLoadInfoArray.get(mCurrentIssueId).valueAt(-2);
						} catch (Exception e) {
							e.printStackTrace();
							pli = null;
						}
					}
					if(pli == null) {
						pli = mPageLoadInfoArray.get(mCurrentIssueId).valueAt(1);
					}
				
				// Checked in order image, thumbnail, PDF, audio, so a URL used for two of these
				// sets only the first flag.
				if(dsi.url.equals(pli.getPageImageUrl())) {
					pli.setPageImageLoad();				}
				else if(dsi.url.equals(pli.getThumbUrl())) {
					pli.setThumbLoaded();
				} else if(dsi.url.equals(pli.getPDFUrl())) {
					pli.setPDFLoaded();
				}
				else if(!pli.isPageBackgroundAudioLoad() && (dsi.url.equals(pli.getPageBackgroundAudioURL()))) {
					pli.setPageBackgroundAudioLoad();
				}
			
				// Remove items from local maps
				mPageIndexMap.remove(dsi.url);
				// Only the first entry for the URL is removed, so a URL listed for several pages
				// keeps its later entries for later events.
				mIssueIdMap.remove(dsi.url);
			} else {
				for(int j = 0; ((j < mPageLoadInfoArray.size()) && (isSet == false)); j++) {
					SparseArray<PageLoadInfo> parr = mPageLoadInfoArray.valueAt(j);
					
					int issueId =  mPageLoadInfoArray.keyAt(j);
					
					for(int i = 0; i < parr.size(); i++) {
						PageLoadInfo pli = parr.valueAt(i);
						
						if(pli.containsInterstitialUrl(dsi.url)) {
							Issue.Page tmPage = getPageByTableIndex(issueId, i);
							final Issue.Page []ints = tmPage.getInterstitials();

							int k;
							for(k = 0; k < ints.length; k++) {
								if(ints[k].getPageUrl().equals(dsi.url)) {
									pli.setInterstitialUrlLoad(dsi.url, ints[k].getPageType());
									break;
								}
							}	
							
							// isSet stops the search after the first page owning this interstitial
							// URL.
							isSet = true;
							break;
						}
					}

				}
			}
			
			if(mMapURLToPageId.containsKey(dsi.url)) {
				SparseIntArray completedPageIds = getCompletePageIds(dsi.url);
				if(completedPageIds != null) {
					int j = completedPageIds.size();
					if(j > 0) {
						for(int i = 0; i < j; i++) {
							int pageId = completedPageIds.valueAt(i);
							startLinkLoadForPage(pageId);
						}
					}
				}
			}
			
			// Releases the reference taken in onDownloadCompleteListener.
			mIssueDataContainer.releaseReference("OnNormalDownloadRunnable");
		}

	}
	
	/**
	 * Keeps the Issue array alive across posted work: references are acquired before work is
	 * queued and released when it ends, and the data is nulled at zero. Example: created (1),
	 * download event (2), its runnable ends (1), loadNextIssue with an empty queue (0), cleared.
	 */
	private class IssueDataSafeContainer {
		private static final String TAG = "FullIssueDownloadProcessor.IssueDataSafeContainer";
		
		private Object mLock = new Object();
		/**
		 * Starts at 1 for the creator; that reference is released in loadNextIssue when the queue
		 * is empty.
		 */
		private int mReferenceCount = 1;
		private Issue[] mIssueData;
		
		private IssueDataSafeContainer() {
		}
		
		public IssueDataSafeContainer(Issue[] issueData, String debugOut) {
			this();
			mIssueData = issueData;
			Log.v(TAG, "IssueDataSafeContainer created: " + debugOut);
		}
		
		/**
		 * After the count reaches zero the container cannot be revived; acquiring then throws.
		 */
		public void acquireReference(String debugOut) {
			synchronized (mLock) {
				if(mReferenceCount > 0) {
					mReferenceCount++;
				} else {
					throw new IllegalStateException("Attempt to reuse closed issue data");
				}
				Log.v(TAG, "Acquire reference: " + debugOut);
			}
		}
		
		public void releaseReference(String debugOut) {
			synchronized (mLock) {
				mReferenceCount--;
				Log.v(TAG, "Release reference: " + debugOut);
				if(mReferenceCount == 0) {
					mIssueData = null;
					Log.v(TAG, "IssueDataSafeContainer cleared!");
				}
			}
		}
		
		/**
		 * Not synchronized, and returns null once the last reference has been released.
		 */
		public Issue[] get() {
			return (mIssueData);
		}
	}
	
	/**
	 * Result of getFullIssueLoadInfo; both fields stay false when the issue has no fullissues row.
	 */
	public static class FullIssueLoadingInfo {
		public boolean isLoad = false;
		public boolean isCoverInterstitialShown = false;
	}

	/**
	 * Filled by the three queue callbacks in handleMessage and read only after the latch reaches
	 * zero.
	 */
	private class QueuedIssueInfoCheck {
		private QueuedIssueData mQueuedIssueData;
		private QueuedIssueData mQueuedIssueFirstElement;
		private boolean mIsIssueQueueEmpty;
	}
	
	/**
	 * Thread created for content and advertisers data loading
	 *
	 */
	private class IssuePagesContentsAdvertiserLoaderThread extends HandlerThread implements IIssueContentListener, IAdvertisersListener, Callback, IGetMagazineAsyncCallback {
 		
        /**
         * Helper thread, one per authorized issue: it fetches the magazine, loads the issue, then
         * its contents and advertisers, and finally posts either message 16 with the issue data or
         * message 17 to the processor before quitting. This code only wakes handleMessage to
         * re-check loaderCount.
         */
        private static final int MSG_AUXLOADERCOMPLETE = -1561038139;
        
        private int issueId;
        
        private Handler issuePagesLoadHandler;
        /**
         * Set to 3: one for the issue itself and one each for contents and advertisers.
         */
        private int loaderCount;
        
        private IssueDownload issuePagesLoader;        
        private ContentsDownloader contentLoader;        
        private AdvertisersDownloader advLoader;
        
        private boolean contentOk;
        private boolean advOk;
        
		public IssuePagesContentsAdvertiserLoaderThread(int issueId) {
	        	super("IssuePagesContentsAdvertiserLoaderThread");
                this.issueId = issueId;
	        }
	
		/**
		 * Runs on this helper thread; the magazine fetch must answer before the issue download
		 * begins.
		 */
		@Override
		protected void onLooperPrepared() {
			
			
            GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazineAsync(this);

                super.onLooperPrepared();
            }
	
	/**
	 * The handler is created here, after the looper exists, and IssueDownload reports to it.
	 */
	public void onGetMagazineAsync(Magazine magazineCache) {
	    
		issuePagesLoadHandler = new Handler(getLooper(), this);
		loaderCount = 3;
		issuePagesLoader = new IssueDownload(issueId, issuePagesLoadHandler);

	}

        /**
         * Each message re-checks loaderCount; at zero the outcome is posted to the processor and
         * this thread quits.
         */
        @Override
        public boolean handleMessage(Message msg) {
            boolean ret = false;
            switch(msg.what) {
            // Contents and advertisers start only after the issue itself has been received; both
            // flags start false until their loaders report.
            case IssueDownload.MSG_ISSUE_RECEIVED:
                    ret = true;
            		contentOk = false;
            		advOk = false;
            		
                    loaderCount--;
                    
                contentLoader = new ContentsDownloader(issueId, this);
                advLoader = new AdvertisersDownloader(issueId, this);
                break;
            // A failed issue download ends at once; both flags are still false, so the failure
            // branch runs.
            case IssueDownload.MSG_ISSUE_RECEIVE_FAILED:
                    ret = true;
                    loaderCount = 0;
            	break;
            default:
            		break;
            }
            if(loaderCount == 0)
            {
            	    int mainIssueId = IssueOrientationDB.getMainIssueId(issueId);
            	    // Both contents and advertisers must succeed; otherwise the processor moves on
            	    // to the next queued issue and this one is unblocked.
            	    if(!advOk || !contentOk) {                

            		 	mLocalHandler.obtainMessage(17).sendToTarget();
                    GalteRoApplication.getInstance().blockEntryToIssue(mainIssueId,  false);
                    
                } else {
                	// Issue data is reloaded from the database for the main id and, for a dual
                	// issue, its partner, in that order.
                	Pair<Integer, Integer> dualIssueIds = IssueOrientationDB.getDualIssueInfo(mainIssueId);
                	boolean isDualIssue = dualIssueIds.first.intValue() != dualIssueIds.second.intValue();
                	
                	Issue[] issueData;
                	
                	if(isDualIssue) {
                		issueData = new Issue[2];
                	} else {
                		issueData = new Issue[1];
                	}
                	
                	issueData[0] = IssueDownload.loadIssueFromDB(dualIssueIds.first);
                	if(isDualIssue) {
                		issueData[1] = IssueDownload.loadIssueFromDB(dualIssueIds.second);
                	}

                    // The Issue array goes to the processor thread, whose handleMessage takes it
                    // as message 16.
                    mLocalHandler.obtainMessage(16, 0, 0, issueData).sendToTarget();
                }
                // This thread is no longer needed once it has handed off its result.
                quit();
            }
            return ret;
        }

		@Override
		public void onAdvertisersLoadCompleted(
				SparseArray<AdvertisersServerPresentation> advs,
				SparseArray<List<Advertiser>> advsList) {
			advOk = true;
            loaderCount--;
    		// Loader callbacks decrement loaderCount and then post a message so the check runs on
    		// this thread's looper.
    		issuePagesLoadHandler.obtainMessage(MSG_AUXLOADERCOMPLETE).sendToTarget();
		}

		@Override
		public void onAdvertisersLoadFail() {
			advOk = false;
            loaderCount--;
    		issuePagesLoadHandler.obtainMessage(MSG_AUXLOADERCOMPLETE).sendToTarget();
		}

		@Override
		public void onIssueContentFails(int id) {
			contentOk = false;
            loaderCount--;
    		issuePagesLoadHandler.obtainMessage(MSG_AUXLOADERCOMPLETE).sendToTarget();
		}

		@Override
		public void onIssueContentLoad(int id, SparseArray<List<Content>> ict) {
			contentOk = true;
            loaderCount--;
    		issuePagesLoadHandler.obtainMessage(MSG_AUXLOADERCOMPLETE).sendToTarget();
		}
        
	}
	
	/**
	 * Keyword loader results are not used; handleMessage does not wait for them.
	 */
	@Override
	public void onOfflineSearchDataLoadCompleted(
			KeywordsServerPresentation data) {
	}

	@Override
	public void onOfflineSearchDataLoadFailed(int issue_id) {
	}
}
