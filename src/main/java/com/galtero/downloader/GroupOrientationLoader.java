/*
 * Downloads one orientation XML for each issue of a magazine, one after another, walking issues by
 * raw index from zero. Each request goes through the shared parallel downloader. Completion
 * callbacks that match the pending group id pass the bytes to a background handler thread, which
 * parses them into the current issue and then starts the next request. After the last issue, a
 * main-looper handler notifies the listener and tears the loader down. mIndex and mGroup hold the
 * progress, and a new download starts only after the previous one finishes.
 */
package com.galtero.downloader;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;

import com.GalneRen.GalneRen.R;
import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;

import org.xml.sax.SAXException;

public class GroupOrientationLoader implements IOnDownloadToMemoryCompleteListener {
	private static final String	TAG = "GroupOrientationLoader";
	private String mOrientationBaseUrl;
	private IOnGroupOrientationLoadingListener mCallback;
	private ParallelDownloader mPD;
	private Object mUserObject;
	private IssueListPartialDownloader.Magazine mMagazine;
	private int mGroup;
	private int mIndex;
	
	private static final int MESSAGE_WORKER_PROCESSXML = -794737652;
	private static final int MESSAGE_CALLBACK_DOCALLBACK = -388189687;
	
	private HandlerThread mXMLParseThread;
	private Handler mXMLParseWorker;
	private Handler mCallbackHandler;

	public GroupOrientationLoader(IssueListPartialDownloader.Magazine mag, IOnGroupOrientationLoadingListener listener, Object userObject) {
		mMagazine = mag;
		mCallback = listener;
		mUserObject = userObject;
		mOrientationBaseUrl = Config.generateAbsServerURL(R.string.ISSUE_ORIENTATION_URL);
		mPD = GalteRoApplication.getParallelDownloaderInstance();
		mPD.addMemoryDownloadListener(this);
		mXMLParseThread = new HandlerThread(TAG);
		mXMLParseThread.start();
		mXMLParseWorker = new Handler(mXMLParseThread.getLooper(),new WorkerHandlerCallback());
		mCallbackHandler = new Handler(Looper.getMainLooper(),new ListenerHandlerCallback());
		
		// A group of -1 means no download is pending, so the listener methods ignore callbacks
		// that arrive in that state.
		mIndex = 0;
		mGroup = -1;
		loadNextOrientationXML();
	}
	
	public void shutdown(){
		mCallback = null;
		mXMLParseWorker.removeMessages(MESSAGE_WORKER_PROCESSXML);
		mXMLParseThread.quit();
		mCallbackHandler.removeMessages(MESSAGE_CALLBACK_DOCALLBACK);
		// Cancels a still-pending download group before detaching from the shared downloader.
		if (mGroup > 0) {
			mPD.removeGroup(mGroup);
			mGroup = -1;
		}
		mPD.removeMemoryDownloadListener(this);
	}
	
	private void loadNextOrientationXML(){
		IssueListPartialDownloader.Magazine.Issue issue = mMagazine.getIssueAtRawIndex(mIndex);
		String orientationUrl = new StringBuilder(String.valueOf(mOrientationBaseUrl)).append("?id_issue=").append(issue.getIssueId()).toString(); 
		mGroup = mPD.downloadToMemory(orientationUrl, null);
	}
	
	@Override
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		// The downloader is shared, so this listener sees other downloads too and handles only its
		// own group. A failed issue is skipped: with three issues, a failure at index 2 raises
		// mIndex to 3 and fires completion.
		if ((mGroup != -1) && (mGroup == dmi.groupId)) {
			mGroup = -1;
			mIndex++;
			if (mIndex == mMagazine.getRawIssuesSize()) {
				mCallbackHandler.sendEmptyMessage(MESSAGE_CALLBACK_DOCALLBACK);
			} else {
				loadNextOrientationXML();
			}
		}
		
	}

	@Override
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi) {
		if ((mGroup != -1) && (mGroup == dmi.groupId)) {
			mGroup = -1;
			// Parsing moves off the delivering thread, and the downloaded bytes ride along as the
			// message object.
			mXMLParseWorker.obtainMessage(MESSAGE_WORKER_PROCESSXML, dmi.data).sendToTarget();
		}
	}
	private class WorkerHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			boolean ret = false;
			switch(msg.what) {
				case MESSAGE_WORKER_PROCESSXML: {
					if (msg.obj != null) {
						byte[] rawXMLData = (byte[])msg.obj;
						if (rawXMLData.length > 0) {
							String xmlData = new String(rawXMLData);
							// mIndex still points at the downloaded issue here, because it
							// advances only after parsing.
							OrientationXMLHandler orh = new OrientationXMLHandler(mMagazine.getIssueAtRawIndex(mIndex));
							try {
								Xml.parse(xmlData, orh);
							} catch (SAXException e) {
							}
						}
					}
					// Null or empty data advances the walk the same way as parsed data.
					mIndex++;
					if (mIndex < mMagazine.getRawIssuesSize()) {
						loadNextOrientationXML();
					} else {
						mCallbackHandler.sendEmptyMessage(MESSAGE_CALLBACK_DOCALLBACK);
					}
					ret = true;
				}; break;
			}
			return ret;
		}
		
	}

	
	private class ListenerHandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			boolean ret = false;
			switch(msg.what) {
				case MESSAGE_CALLBACK_DOCALLBACK: {
					if (mCallback != null) {
						mCallback.onGroupOrientationLoadingComplete(mMagazine, mUserObject);
					}
					// The loader shuts itself down after notifying, so the listener is called
					// once.
					shutdown();
					ret = true;
				}; break;
			}
			return ret;
		}
	}
	public interface IOnGroupOrientationLoadingListener {
		public void onGroupOrientationLoadingComplete(IssueListPartialDownloader.Magazine mag, Object userObject);
	}
}
