/*
 * Queues download requests as groups of URLs for a fixed pool of background worker threads, and
 * reports results to registered listeners on one handler thread. Each public download method
 * builds a Group, sets its mode flags, adds it to a bounded queue shared with the four
 * ParallelDownload workers, and returns the group's id for later cancellation. Messages carrying
 * results and storage errors arrive at the local handler, and handleMessage fans them out to file
 * or memory listeners. Listener lists are edited only through handler messages, so changes made
 * while listeners run take effect afterwards. shutdown tears everything down and clears the
 * singleton, so the next getInstance builds a new one.
 */
package com.galtero.origin;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import com.GalneRen.GalneRen.R;
import com.galtero.GalteRoApplication;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/*
 * For every GalteRoApplication instance there is a single ParallelDownloader object
 * that does all the work for loading data to the cache directory.
 * 
 * Calling attitude is same for file load and memory load:
 * 
 * add requests: return download id as a value that can be used to discard the particular group
 * 
 * add listeners: listeners are registered through the local handler, so the listener lists
 * are only touched on the handler's thread.
 * 
 * remove group: remove group from the queue. Also, it checks every parallel download thread
 * for the presence of an active group with such id and if true cancels the download.
 * 
 * remove listener: remove it from a list of listeners, that's all.
 * 
 * After loading, the results are passed to listeners.
 * 
 */

public class ParallelDownloader implements Handler.Callback {
	private @SuppressWarnings("unused")
	final String LOG_TAG = this.getClass().getName().toString();

	private String mUserAgentString;
	private String mAmazonAuthorizationAgentString;

	private static final int PARALLELDOWNLOADER_THREADS = 4;
	private ParallelDownload[] mThreads;

	private Random mRNG = new Random();

	/**
	 * Set lazily by getInstance and set back to null by shutdown.
	 */
	private static volatile ParallelDownloader mInstance = null;
	private Context mCaller;
	/**
	 * Handler(this) binds to the Looper of the thread that runs the constructor, which is the
	 * first getInstance caller. handleMessage and every listener callback run on that thread, so
	 * that thread must have a Looper.
	 */
	private Handler mLocal;
	
	/**
	 * Shared with the workers through getUrlLockingTable; shutdown clears it while holding the
	 * map's own monitor.
	 */
	private HashMap<String, CountDownLatch> mUrlLockingTable;

	/**
	 * Set by the first no-SD-card, insufficient-storage or unknown-IO-error message; later
	 * messages of any of those three kinds are then ignored. Nothing in this class sets it back to
	 * false.
	 */
	private boolean isNoSDCardActivityStarted;

	/**
	 * Codes switched on in handleMessage: the first seven carry download outcomes and errors, the
	 * last four carry listener add and remove requests.
	 */
	public static final int MSG_DOWNLOADCOMPLETED = 0xc9;
	public static final int MSG_ERROR_NOSDCARD = 0xca;
	public static final int MSG_ERROR_DOWNLOAD = 0xcb;
	public static final int MSG_DOWNLOADTOMEMORYCOMPLETED = 0xcc;
	public static final int MSG_DOWNLOADTOMEMORYFAILED = 0xcd;
	public static final int MSG_INSUFFICIENTSTORAGE = 0xce;
	public static final int MSG_UNKNOWNIOERROR = 0xcf;
	public static final int MSG_SETUPDOWNLOADLISTENER = 0xd0;
	public static final int MSG_REMOVEDOWNLOAD_LISTENER = 0xd1;
	public static final int MSG_SETUPMEMORYDOWNLOADLISTENER = 0xd2;
	public static final int MSG_REMOVEMEMORYDOWNLOADLISTENER = 0xd3;


	/**
	 * One queue feeds every worker thread.
	 */
	private LinkedBlockingQueue<Group> mGroups;
	
	/*
	 * Listeners for file and memory downloads. Both lists are changed only from the
	 * local handler; null entries are dropped while the listeners are called.
	 */
	private ArrayList<IOnDownloadCompleteListener> mListeners;
	private ArrayList<IOnDownloadToMemoryCompleteListener> mMemListeners;

	private ParallelDownloader(Context callerContext) {
		Resources r = callerContext.getResources();
		
		// With a capacity of 1024, add on a full queue throws IllegalStateException instead of
		// blocking, so a download call made while 1024 groups are waiting fails with that
		// exception.
		mGroups = new LinkedBlockingQueue<Group>(1024);
		mThreads = new ParallelDownload[PARALLELDOWNLOADER_THREADS];

		mCaller = callerContext;
		mLocal = new Handler(this);
		mListeners = new ArrayList<IOnDownloadCompleteListener>();
		mMemListeners = new ArrayList<IOnDownloadToMemoryCompleteListener>();
		
		isNoSDCardActivityStarted = false;

		mUserAgentString = r.getString(R.string.useragent_name);
		mAmazonAuthorizationAgentString = r.getString(R.string.useragent_amazon_auth);
		// Runs before any worker thread is started, so the directories exist before the first
		// worker runs.
		GalteRoApplication.getInstance().createCacheAndFilesDirectories();

		mUrlLockingTable = new HashMap<String, CountDownLatch>();

		for (int i=0; i<PARALLELDOWNLOADER_THREADS; i++) {
			// Each worker gets this downloader and the shared queue.
			mThreads[i] = new ParallelDownload(this, mGroups);
			
			// download threads run at the lowest priority
			mThreads[i].setName("ParallelDownload(" + i + ")");
			mThreads[i].setPriority(Thread.MIN_PRIORITY);
			mThreads[i].start();
		}
	}

	/**
	 * The first call builds the instance with the application context, and so does the first call
	 * after shutdown has cleared it.
	 */
	public static ParallelDownloader getInstance() {
		if (mInstance==null) {
			mInstance = new ParallelDownloader(GalteRoApplication.getInstance());
		}
		return mInstance;
	}
	
	/**
	 * Drops waiting groups, forgets all listeners, interrupts each worker and empties the URL
	 * table. It then nulls mThreads and the singleton, so the methods that loop over threads need
	 * a fresh instance from getInstance.
	 */
	public void shutdown() {
		synchronized(mGroups) {
			mGroups.clear();
		}
		mListeners.clear();
		mMemListeners.clear();
		
		for (int i=0; i<PARALLELDOWNLOADER_THREADS; i++) {
			mThreads[i].interrupt();
		}
		
		synchronized (mUrlLockingTable) {
			mUrlLockingTable.clear();
		}
		
		mThreads = null;
		mInstance = null;
	}
	
	/**
	 * Every download variant follows one pattern: wrap the URL or URLs in a Group built with the
	 * shared RNG and the issue id, set flags, enqueue, and return the id that removeGroup accepts.
	 * Here caching follows the argument.
	 */
	public int download(String url, boolean isCacheable, int issueId) {
		ArrayList<String> singleUrlList = new ArrayList<String>();
		singleUrlList.add(url);

		Group g = new Group(singleUrlList, mRNG, issueId);
		g.setCacheable(isCacheable);

		mGroups.add(g);
		return g.getId();
	}

	/**
	 * Same as the previous method, but also attaches the caller's user object to the group.
	 */
	public int download(String url, boolean isCacheable, int issueId, Object user) {
		ArrayList<String> singleUrlList = new ArrayList<String>();
		singleUrlList.add(url);

		Group g = new Group(singleUrlList, mRNG, issueId);
		g.setCacheable(isCacheable);
		g.setUserObject(user);

		mGroups.add(g);
		return g.getId();
	}

	/**
	 * All URLs in the list share one group id, so a single removeGroup call covers the whole list.
	 */
	public int downloadGroup(List<String> urls, boolean isCacheable, int issueId) {
		Group g = new Group(urls, mRNG, issueId);
		g.setCacheable(isCacheable);

		mGroups.add(g);
		return g.getId();
	}

	public int downloadGroup(List<String> urls, boolean isCacheable, int issueId, Object user) {
		Group g = new Group(urls, mRNG, issueId);
		g.setCacheable(isCacheable);
		g.setUserObject(user);

		mGroups.add(g);
		return g.getId();
	}

	/**
	 * Attaches cookies and forces caching off, whatever the caller wants.
	 */
	public int downloadWithCookies(String url, int issueId, List<HttpCookie> cookies) {
		ArrayList<String> singleUrlList = new ArrayList<String>();
		singleUrlList.add(url);

		Group g = new Group(singleUrlList, mRNG, issueId);
		g.setCacheable(false); // we will not cache this into private storage
		g.setCookieString(cookies);

		mGroups.add(g);
		return g.getId();
	}

	public int downloadGroupWithCookies(List<String> urls, int issueId, List<HttpCookie> cookies) {
		Group g = new Group(urls, mRNG, issueId);
		g.setCacheable(false);
		g.setCookieString(cookies);

		mGroups.add(g);
		return g.getId();
	}

	/**
	 * Persistent mode means cacheable with temporary caching turned off. download(url, true, ...)
	 * instead leaves the temporary-cache flag at the Group default.
	 */
	public int downloadPersistently(String url, int issueId, Object user) {
		ArrayList<String> singleUrlList = new ArrayList<String>();
		singleUrlList.add(url);

		Group g = new Group(singleUrlList, mRNG, issueId);
		g.setCacheable(true);
		g.setTemporaryCached(false);
		g.setUserObject(user);

		mGroups.add(g);
		return g.getId();
	}

	public int downloadGroupPersistently(List<String> urls, int issueId, Object user) {
		Group g = new Group(urls, mRNG, issueId);
		g.setCacheable(true);
		g.setTemporaryCached(false);
		g.setUserObject(user);

		mGroups.add(g);
		return g.getId();
	}

	/**
	 * Adds a local path fragment and calls setUUID(false) on top of the persistent settings.
	 */
	public int downloadGroupPersistentlyWithLocal(List<String> urls, int issueId, Object user, String localPathFragment) {
		Group g = new Group(urls, mRNG, issueId);
		g.setCacheable(true);
		g.setTemporaryCached(false);
		g.setUserObject(user);
		g.setLocalPathFragment(localPathFragment);
		g.setUUID(false);

		mGroups.add(g);
		return g.getId();
	}

	/**
	 * Same as the previous method, plus setUserAgentChangeRequired on the group.
	 */
	public int downloadGroupPersistentlyWithLocalAndChangeUserAgent(List<String> urls, int issueId, Object user, String localPathFragment) {
		Group g = new Group(urls, mRNG, issueId);
		g.setCacheable(true);
		g.setTemporaryCached(false);
		g.setUserObject(user);
		g.setLocalPathFragment(localPathFragment);
		g.setUUID(false);
		g.setUserAgentChangeRequired();

		mGroups.add(g);
		return g.getId();
	}

	/**
	 * Memory loads pass -1 as the issue id and switch the group to memory mode. Their outcomes
	 * come back as MSG_DOWNLOADTOMEMORYCOMPLETED or MSG_DOWNLOADTOMEMORYFAILED to the memory
	 * listeners.
	 */
	public int downloadToMemory(String url, Object user) {
		ArrayList<String> singleUrlList = new ArrayList<String>();
		singleUrlList.add(url);

		Group g = new Group(singleUrlList, mRNG, -1);
		g.setMemoryLoadMode();
		g.setUserObject(user);

		mGroups.add(g);
		return g.getId();
	}

	public int downloadToMemoryWithCookies(String url, Object user, List<HttpCookie> cookies) {
		// everything is the same as DownloadToMemory except Cookies String is set
		ArrayList<String> singleUrlList = new ArrayList<String>();
		singleUrlList.add(url);

		Group g = new Group(singleUrlList, mRNG, -1);
		g.setMemoryLoadMode();
		g.setUserObject(user);
		g.setCookieString(cookies);

		mGroups.add(g);
		return g.getId();
	}

	public int downloadToMemoryWithSpecialAmazonAuthFlag(String url, Object user) {
		// everything is the same as DownloadToMemory except a special agent
		// must be used - so flag is set in the Group

		ArrayList<String> singleUrlList = new ArrayList<String>();
		singleUrlList.add(url);

		Group g = new Group(singleUrlList, mRNG, -1);
		g.setMemoryLoadMode();
		g.setUserObject(user);
		g.setChangeOfUserAgentRequiredForAuthorization(true);

		mGroups.add(g);
		return g.getId();
	}

	public int downloadGroupToMemory(List<String> urls, Object user) {
		Group g = new Group(urls, mRNG, -1);
		g.setMemoryLoadMode();
		g.setUserObject(user);

		mGroups.add(g);
		return g.getId();
	}

	public int downloadGroupToMemoryWithSpecialAmazonAuthFlag(List<String> urls, Object user) {
		// everything is the same as DownloadGroupToMemory except flag is set in a Group
		// for using a different agent for client

		Group g = new Group(urls, mRNG, -1);
		g.setMemoryLoadMode();
		g.setUserObject(user);
		g.setChangeOfUserAgentRequiredForAuthorization(true);

		mGroups.add(g);
		return g.getId();
	}

	public int downloadGroupToMemoryWithCookies(List<String> urls, Object user, List<HttpCookie> cookies) {
		Group g = new Group(urls, mRNG, -1);
		g.setMemoryLoadMode();
		g.setUserObject(user);
		g.setCookieString(cookies);

		mGroups.add(g);
		return g.getId();
	}

	/**
	 * Works in two steps because a group is either still waiting or already taken by a worker. The
	 * first step removes the first waiting group with this id, so no worker picks it up. The
	 * second step asks each live worker to cancel it in case it is already running. The queue's
	 * iterator allows removal while workers take from the queue.
	 */
	public void removeGroup(int groupId) {

		// remove from global array
		Iterator<Group> gIt = mGroups.iterator();
		while (gIt.hasNext()) {
			Group g = gIt.next();
			if (g.getId() == groupId) {
				gIt.remove();
				break;
			}
		}

		// kill in threads, if needed
		for (int i=0; i<PARALLELDOWNLOADER_THREADS; i++) {
			ParallelDownload th = mThreads[i];
			if (th!=null)
				if (th.isAlive())
					th.checkGroupAndCancel(groupId);
		}
	}

	/**
	 * Posts the change instead of editing the list here, so only the handler thread touches it.
	 * Handler messages are delivered in order, so result messages posted before this one reach
	 * listeners before the new listener is registered. A null listener is ignored.
	 */
	public void addListener(IOnDownloadCompleteListener l) {
		if (l!=null)
			mLocal.obtainMessage(MSG_SETUPDOWNLOADLISTENER, 0, 0, l).sendToTarget();
	}

	/**
	 * Removal is also deferred: callbacks already queued ahead of the removal message still reach
	 * this listener.
	 */
	public void removeListener(IOnDownloadCompleteListener l) {
		if (l!=null)
			mLocal.obtainMessage(MSG_REMOVEDOWNLOAD_LISTENER, 0, 0, l).sendToTarget();
	}

	public void addMemoryDownloadListener(IOnDownloadToMemoryCompleteListener l) {
		if (l!=null)
			mLocal.obtainMessage(MSG_SETUPMEMORYDOWNLOADLISTENER, 0, 0, l).sendToTarget();
	}

	public void removeMemoryDownloadListener(IOnDownloadToMemoryCompleteListener l) {
		if (l!=null)
			mLocal.obtainMessage(MSG_REMOVEMEMORYDOWNLOADLISTENER, 0, 0, l).sendToTarget();
	}

	/**
	 * Sent as msg.obj with file-download completion and error messages.
	 */
	static public class DownloadStreamInfo {
		public String url;
		public String local;
		public List<HttpCookie> cookies;
		public int groupId;
		public Object user;
	}

	/**
	 * Sent as msg.obj with memory-download messages; data holds the downloaded bytes.
	 */
	static public class DownloadMemoryInfo {
		public String url;
		public byte[] data;
		public List<HttpCookie> cookies;
		public int groupId;
		public Object user;
	}

	public static final boolean DEBUGOUTPUT = false;

	/**
	 * Returns true for every code it handles and false for unknown codes, which lets the Handler
	 * fall through to its own handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		boolean rt = true;
		Object o;

		switch (msg.what) {

			// DownloadComplete listener
			case MSG_SETUPDOWNLOADLISTENER:
				o = msg.obj;
				if (o!=null) {
					IOnDownloadCompleteListener fileListener = (IOnDownloadCompleteListener)o;
					// The contains check, which uses equals, keeps each listener registered at
					// most once.
					if (!mListeners.contains(fileListener))
						mListeners.add(fileListener);
				}
				break;

				// DownloadComplete listener
			case MSG_REMOVEDOWNLOAD_LISTENER:
				o = msg.obj;
				if (o!=null) {
					IOnDownloadCompleteListener fileListener = (IOnDownloadCompleteListener)o;
					if (mListeners.contains(fileListener))
						mListeners.remove(fileListener);
				}
				break;

				// Special case - MemoryDownloadComplete listener set/remove
			case MSG_SETUPMEMORYDOWNLOADLISTENER:
				o = msg.obj;
				if (o!=null) {
					IOnDownloadToMemoryCompleteListener memListener = (IOnDownloadToMemoryCompleteListener)o;
					if (!mMemListeners.contains(memListener))
						mMemListeners.add(memListener);
				}
				break;

			case MSG_REMOVEMEMORYDOWNLOADLISTENER:
				o = msg.obj;
				if (o!=null) {
					IOnDownloadToMemoryCompleteListener memListener = (IOnDownloadToMemoryCompleteListener)o;
					if (mMemListeners.contains(memListener))
						mMemListeners.remove(memListener);
				}
				break;

				// file download related messages with listener call

			case MSG_DOWNLOADCOMPLETED: {
				DownloadStreamInfo ret = (DownloadStreamInfo) msg.obj;
				
				// Only arg1 == 0 reaches listeners; a completion message with any other arg1 is
				// consumed without a callback.
				if (msg.arg1==0) {
					callOnDownloadComplete(ret);
				}
				break;
			}

			case MSG_ERROR_DOWNLOAD:
				// error downloading of some file.
				DownloadStreamInfo ret = (DownloadStreamInfo) msg.obj;
				callOnErrorDownload(ret);
				break;

				// memory download related
			case MSG_DOWNLOADTOMEMORYCOMPLETED:
				DownloadMemoryInfo ret2 = (DownloadMemoryInfo)msg.obj;
				callOnDownloadToMemoryCompleted(ret2);
				break;

			case MSG_DOWNLOADTOMEMORYFAILED:
				DownloadMemoryInfo ret3 = (DownloadMemoryInfo)msg.obj;
				callOnDownloadToMemoryFailed(ret3);
				break;

			case MSG_ERROR_NOSDCARD:
				// Of the three storage errors, only this one notifies listeners. The other two
				// instead call the application's finishAll with a string resource.
				if (isNoSDCardActivityStarted==false) {
					// reply to listeners to show appropriate info
					isNoSDCardActivityStarted = true;
					callOnNoSDCard();
				}
				break;

			case MSG_INSUFFICIENTSTORAGE:
				if (isNoSDCardActivityStarted==false) {

					isNoSDCardActivityStarted = true;
					GalteRoApplication.getInstance().finishAll(R.string.exit_oninsufficientstorage);
				}
				break;

			case MSG_UNKNOWNIOERROR:
				if (isNoSDCardActivityStarted==false) {

					isNoSDCardActivityStarted = true;
					GalteRoApplication.getInstance().finishAll(R.string.exit_unknownioerror);
				}
				break;

			default:
				rt = false;
				break;
		}
		return rt;
	}

	public Context getParentContext() {
		return mCaller;
	}

	public Handler getLocalHandler() {
		return mLocal;
	}

	/**
	 * Returns the live map that the workers share, not a copy.
	 */
	public HashMap<String, CountDownLatch> getUrlLockingTable() {
		return mUrlLockingTable;
	}

	public ConnectivityMon getConnectivityMonitor() {
		return ConnectivityMon.getInstance();
	}

	public String getUserAgentAdditionalString() {
		return mUserAgentString;
	}

	public String getAmazonAuthorizationAgentString() {
		return mAmazonAuthorizationAgentString;
	}

	/**
	 * Each callOn method walks its list with an iterator so null entries can be removed in place.
	 * A listener that registers or unregisters inside its callback only posts a message, so the
	 * list is not changed during the walk.
	 */
	private void callOnDownloadComplete(DownloadStreamInfo info) {
		Iterator<IOnDownloadCompleteListener> clit = mListeners.iterator();
		while (clit.hasNext()) {
			IOnDownloadCompleteListener currentCbk = clit.next();
			if (currentCbk==null)
				clit.remove();
			else
				currentCbk.onDownloadCompleteListener(info);
		}
	}

	private void callOnErrorDownload(DownloadStreamInfo info) {
		Iterator<IOnDownloadCompleteListener> clit = mListeners.iterator();
		while (clit.hasNext()) {
			IOnDownloadCompleteListener currentCbk = clit.next();
			if (currentCbk==null)
				clit.remove();
			else
				currentCbk.onErrorDownloadListener(info);
		}
	}

	private void callOnDownloadToMemoryCompleted(DownloadMemoryInfo info) {
		Iterator<IOnDownloadToMemoryCompleteListener> clit = mMemListeners.iterator();
		while (clit.hasNext()) {
			IOnDownloadToMemoryCompleteListener currentCbk = clit.next();
			if (currentCbk==null)
				clit.remove();
			else
				currentCbk.onDownloadToMemoryCompletionListener(info);
		}
	}

	private void callOnDownloadToMemoryFailed(DownloadMemoryInfo info) {
		Iterator<IOnDownloadToMemoryCompleteListener> clit = mMemListeners.iterator();
		while (clit.hasNext()) {
			IOnDownloadToMemoryCompleteListener currentCbk = clit.next();
			if (currentCbk==null)
				clit.remove();
			else
				currentCbk.onDownloadToMemoryErrorListener(info);
		}
	}

	/**
	 * The no-SD-card notice goes only to file-download listeners.
	 */
	private void callOnNoSDCard() {
		Iterator<IOnDownloadCompleteListener> clit = mListeners.iterator();
		while (clit.hasNext()) {
			IOnDownloadCompleteListener currentCbk = clit.next();
			if (currentCbk==null)
				clit.remove();
			else
				currentCbk.onNoSDCardListener();
		}
	}

	/**
	 * Holds an array of URLs and a name. getUrl indexes the array directly and isSecondPage reads
	 * index 1, so arr must have at least two slots.
	 */
	public static class AdditionalInformationForDownloader {

		private String[] arr;
		private String nameToAppend;

		public AdditionalInformationForDownloader(String[] arr, String nameToAppend) {
			this.arr = arr;
			this.nameToAppend = nameToAppend;
		}

		public String getUrl(int i) {
			return arr[i];
		}

		public String getNameToAppend() {
			return nameToAppend;
		}

		public boolean isSecondPage() {
			return (arr[1]!=null);
		}

	}

	// has to be set up on all the threads
	public void setAdditionalInformationURL(String additionalInformationURL) {
		// Reads mThreads, which shutdown sets to null, so it must be called on an instance that
		// has not been shut down.
		for (int i=0; i<PARALLELDOWNLOADER_THREADS; i++) {
			mThreads[i].setAdditionalInformation(additionalInformationURL);
		}
	}

	public void setUrlsComparable(boolean status) {
		// Forwards the flag to each worker, with the same precondition as the method above.
		for (int i=0; i<PARALLELDOWNLOADER_THREADS; i++) {
			mThreads[i].setUrlsComparable(status);
		}
	}
}
