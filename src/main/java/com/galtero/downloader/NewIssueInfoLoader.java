/*
 * Fetches the latest-issue JSON for the configured publication, decides whether it describes an
 * issue missing from the local magazine list, and downloads its images before reporting it. The
 * constructor registers with the shared ParallelDownloader and starts a memory download. The
 * completion callback hands the bytes to a worker thread running ParseJSONEvent, which fills
 * mResult and then either reports at once or starts a persistent group download of the image URLs.
 * Each finished image shrinks the URL list carried as the group's user object, and an empty list
 * posts the available event to the main thread. Both outcome events unregister the listeners and
 * null the listener, so it is called at most once.
 */
package com.galtero.downloader;

import android.os.Handler;
import android.os.Looper;

import com.GalneRen.GalneRen.R;
import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewIssueInfoLoader implements IOnDownloadToMemoryCompleteListener, IOnDownloadCompleteListener {
	
	/**
	 * Called on the main thread; after either method runs the loader drops its reference to the
	 * listener.
	 */
	public interface IOnNewIssueInfoLoadListener {
		void onNoNewIssue();
		void onNewIssueInfoAvailable(NewIssueInfo result);
	}

	/**
	 * Fields keep their defaults (ids -1, deleted 0, active 1) when the JSON lacks the key;
	 * ParseJSONEvent writes them directly as an enclosing-class member.
	 */
	public static class NewIssueInfo {
		private int mStatus = -1;
		private int mIssueId = -1;
		private int mOrderIndex = -1;
		private int mIsDeleted = 0;
		private int mIsActive = 1;
		private boolean mRightToLeft;
		private String mIssueName;
		private String mImgUrl;
		private String mImg320Url;
		private String mUrl;
		private String mPubUrl;
		private String mEmail;
		private String mDescription;
		private String mIssueCode;
		private String mIssueDate;
		
		/**
		 * Convenience Getters
		 */
		public int getStatus() {
			return mStatus;
		}
		public int getIssueId() {
			return mIssueId;
		}
		public int getOrderIndex() {
			return mOrderIndex;
		}
		public int getIsDeleted() {
			return mIsDeleted;
		}
		public int getIsActive() {
			return mIsActive;
		}
		public boolean isRightToLeft() {
			return mRightToLeft;
		}
		public String getIssueName() {
			return mIssueName;
		}
		public String getImgUrl() {
			return mImgUrl;
		}
		public String getImg320Url() {
			return mImg320Url;
		}
		public String getUrl() {
			return mUrl;
		}
		public String getPubUrl() {
			return mPubUrl;
		}
		public String getEmail() {
			return mEmail;
		}
		public String getDescription() {
			return mDescription;
		}
		public String getIssueCode() {
			return mIssueCode;
		}
		public String getIssueDate() {
			return mIssueDate;
		}
	}
	
	/**
	 * Runs on mWThread so JSON parsing and the magazine lookup stay off the main thread; every
	 * exit either posts an event or starts the image download.
	 */
	private class ParseJSONEvent implements Runnable {
		private byte[] mRawData;
		public ParseJSONEvent(byte[] jsonData) {
			super();
			mRawData = jsonData;
		}
		
		@Override
		public void run() {
			// Decodes with the platform default charset.
			String dataStr = new String(mRawData);
			JSONObject newIssueInfoObject = null;
			ArrayList<String> thumbUrls = null;
			try{
				newIssueInfoObject = new JSONObject(dataStr);
			}catch(JSONException ex){
				// A body that is not a JSON object is reported as no new issue, not as an error.
				postToUI(mOnNoNewIssueEvent);
				return;
			}
			mResult = new NewIssueInfo();
			try{
				if(newIssueInfoObject.has("status")){
					mResult.mStatus = newIssueInfoObject.getInt("status");
				}
				if(newIssueInfoObject.has("description")){
					mResult.mDescription = newIssueInfoObject.getString("description");
				}
				if(newIssueInfoObject.has("email")){
					mResult.mEmail = newIssueInfoObject.getString("email");
				}
				if(newIssueInfoObject.has("issue_name")){
					mResult.mIssueName = newIssueInfoObject.getString("issue_name");
				}
				if(newIssueInfoObject.has("img")){
					mResult.mImgUrl = newIssueInfoObject.getString("img");
				}
				if(newIssueInfoObject.has("img_320")){
					mResult.mImg320Url = newIssueInfoObject.getString("img_320");
				}
				if(newIssueInfoObject.has("url")){
					mResult.mUrl = newIssueInfoObject.getString("url");
				}
				if(newIssueInfoObject.has("pub_url")){
					mResult.mPubUrl = newIssueInfoObject.getString("pub_url");
				}
				if(newIssueInfoObject.has("issue_code")){
					mResult.mIssueCode = newIssueInfoObject.getString("issue_code");
				}
				if(newIssueInfoObject.has("issue_date")){
					mResult.mIssueDate = newIssueInfoObject.getString("issue_date");
				}
				if(newIssueInfoObject.has("issueid")){
					mResult.mIssueId = newIssueInfoObject.getInt("issueid");
				}
				if(newIssueInfoObject.has("order_index")){
					mResult.mOrderIndex = newIssueInfoObject.getInt("order_index");
				}
				if(newIssueInfoObject.has("deleted")){
					mResult.mIsDeleted = newIssueInfoObject.getInt("deleted");
				}
				if(newIssueInfoObject.has("active")){
					mResult.mIsActive = newIssueInfoObject.getInt("active");
				}
				if(newIssueInfoObject.has("rightToLeft")){
					mResult.mRightToLeft = newIssueInfoObject.getBoolean("rightToLeft");
				}
			}catch(JSONException ex){
				// A key holding the wrong type, such as "issueid":"abc", makes getInt throw and
				// also ends as no new issue.
				postToUI(mOnNoNewIssueEvent);
				return;
			}
			
			IssueListPartialDownloader.Magazine mag = mApp.getIssueListPartialDownloader().getMagazine();
			// An issue whose id is already in the magazine list is not new.
			if (mag.getIssueByID(mResult.getIssueId()) != null) {
				postToUI(mOnNoNewIssueEvent);
				return;
			}
			// The img_320 URL is queued before the img URL; null, empty or whitespace-only URLs
			// are skipped.
			String tmp = mResult.getImg320Url();
			if((tmp != null) && (!tmp.trim().equals(""))){
				if(thumbUrls == null){
					thumbUrls = new ArrayList<String>();
				}
				thumbUrls.add(tmp);
			}
			tmp = mResult.getImgUrl();
			if((tmp != null) && (!tmp.trim().equals(""))){
				if(thumbUrls == null){
					thumbUrls = new ArrayList<String>();
				}
				thumbUrls.add(tmp);
			}
			if(thumbUrls != null){
				// One list is handed to the downloader and a separate copy becomes the group's
				// user object, which onDownloadCompleteListener shrinks; mLoadGroup now holds the
				// image group id so those callbacks match.
				mLoadGroup = mPD.downloadGroupPersistently(thumbUrls, mResult.getIssueId(), new ArrayList<String>(thumbUrls));
			}else{
				// With no image URLs, the result is reported without downloading anything.
				postToUI(mOnNewIssueInfoAvailableEvent);
			}
			mWThread = null;
		}
	}
	
	private GalteRoApplication mApp;
	private ParallelDownloader mPD;
	private IOnNewIssueInfoLoadListener mNewIssueListener;
	private int mLoadGroup;
	private Thread mWThread;
	private NewIssueInfo mResult;
	private Handler mUIHandler;
	
	/**
	 * Once terminate() has nulled mUIHandler the event is dropped, so a worker finishing after
	 * termination reports nothing.
	 */
	private void postToUI(Runnable event) {
		Handler handler = mUIHandler;
		if(handler != null){
			handler.post(event);
		}
	}
	
	private Runnable mOnNewIssueInfoAvailableEvent = new Runnable() {
		
		@Override
		public void run() {
			mPD.removeListener(NewIssueInfoLoader.this);
			mPD.removeMemoryDownloadListener(NewIssueInfoLoader.this);
			if(mNewIssueListener != null){
				mNewIssueListener.onNewIssueInfoAvailable(mResult);
				mNewIssueListener = null;
			}
		}
	};
	
	private Runnable mOnNoNewIssueEvent = new Runnable() {
		
		@Override
		public void run() {
			mPD.removeListener(NewIssueInfoLoader.this);
			mPD.removeMemoryDownloadListener(NewIssueInfoLoader.this);
			if(mNewIssueListener != null){
				mNewIssueListener.onNoNewIssue();
				mNewIssueListener = null;
			}
		}
	};
	
	
	public NewIssueInfoLoader(IOnNewIssueInfoLoadListener newIssueListener) {
		mNewIssueListener = newIssueListener;
		mApp = GalteRoApplication.getInstance();
		mPD = GalteRoApplication.getParallelDownloaderInstance();
		mPD.addListener(this);
		mPD.addMemoryDownloadListener(this);
		// magazine_id must be a decimal integer string, otherwise the constructor throws
		// NumberFormatException.
		int publicationId = Integer.parseInt(mApp.getResources().getString(R.string.magazine_id));
		StringBuilder url = new StringBuilder(Config.generateAbsServerURL(R.string.GETLATESTISSUEINFO_URL));
		url.append("?publication_id=" + publicationId);
		mLoadGroup = -1;
		mUIHandler = new Handler(Looper.getMainLooper());
		// The returned group id is what the callbacks compare with; values of zero or below count
		// as no active group.
		mLoadGroup = mPD.downloadToMemory(url.toString(), null);
	}

	/**
	 * Cancels whichever stage is active; call it only once, because a second call would use the
	 * nulled mUIHandler.
	 */
	public void terminate(){
		if(mLoadGroup > 0)
		{
			mPD.removeGroup(mLoadGroup);
			mLoadGroup = -1;
		}
		mPD.removeListener(NewIssueInfoLoader.this);
		mPD.removeMemoryDownloadListener(NewIssueInfoLoader.this);
		if((mWThread != null) && mWThread.isAlive()){
			// Interrupting does not stop the parse itself; the null handler in postToUI is what
			// silences its result.
			mWThread.interrupt();
		}
		mWThread = null;
		mUIHandler.removeCallbacks(mOnNewIssueInfoAvailableEvent);
		mUIHandler.removeCallbacks(mOnNoNewIssueEvent);
		mUIHandler = null;
	}
	
	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		// Only this loader's group is handled; other downloads on the shared downloader are
		// ignored.
		if(mLoadGroup > 0)
			if(mLoadGroup == dmi.groupId){
				// Resetting before parsing means stream callbacks are ignored until ParseJSONEvent
				// assigns the image group.
				mLoadGroup = -1;
				mPD.removeMemoryDownloadListener(this);
				// A null or zero-length body means no new issue.
				if((dmi.data != null) && (dmi.data.length > 0)){
					mWThread = new Thread(new ParseJSONEvent(dmi.data));
					mWThread.start();
				}else{
					mUIHandler.post(mOnNoNewIssueEvent);
				}
			}
	}

	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if(mLoadGroup > 0)
			if(mLoadGroup == dmi.groupId){
				mLoadGroup = -1;
				mPD.removeMemoryDownloadListener(this);
				mUIHandler.post(mOnNoNewIssueEvent);
			}
	}

	@Override
	public void onNoSDCardListener() {
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// Example: user list [u320, u]; after u320 completes it holds [u], after u completes it is
		// empty and the available event is posted.
		if(mLoadGroup > 0)
			if(mLoadGroup == dsi.groupId){
				@SuppressWarnings("unchecked")
				List<String> urlist = (List<String>)dsi.user;
				urlist.remove(dsi.url);
				if(urlist.size() == 0){
					mUIHandler.post(mOnNewIssueInfoAvailableEvent);
				}
			}
	}

	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// A failed image counts as finished, so one broken thumbnail does not hold back the
		// report.
		onDownloadCompleteListener(dsi);
	}
}
