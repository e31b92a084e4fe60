/*
 * Downloads every resource URL from all link lists as one persistent group tagged with the issue
 * id, and tells the listener once each has either finished or failed. start flattens the lists,
 * records their total, registers for events and starts the group. Each completion or error event
 * for the group lowers the count once for every list that contains the URL. At zero it unregisters
 * and passes the original lists to the callback. shutdown unregisters and cancels an unfinished
 * group.
 */
package com.galtero.downloader;

import android.util.SparseArray;

import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;

import java.util.ArrayList;
import java.util.List;

public class HTMLLinkResourceLoader implements IOnDownloadCompleteListener {
	private static final String TAG = "HTMLLinkResourceLoader";
	private SparseArray<List<String>> mSources;
	private SparseArray<String> mHTMURLs;
	private int mIssueId;
	private IOnHTMLLinkResourceLoadListener mCallback;
	private Object mUserObject;
	/**
	 * Total number of URL entries across all lists, duplicates included; events count it down to
	 * zero.
	 */
	private int mGroupSize;
	/**
	 * Group id from the downloader, or -1 when nothing is pending or the group has finished.
	 */
	private int mGroup;
	private ParallelDownloader mPD;
	
	public HTMLLinkResourceLoader(int parentIssueId, SparseArray<String> htmlURLs, SparseArray<List<String>> htmlResources, IOnHTMLLinkResourceLoadListener callback, Object userObject) {
		mSources = htmlResources;
		mHTMURLs = htmlURLs;
		mCallback = callback;
		mUserObject = userObject;
		mGroup = -1;
		mPD = GalteRoApplication.getParallelDownloaderInstance();
		mIssueId = parentIssueId;
	}
	
	public void start() {
		int sourceCount = mSources.size();
		ArrayList<String> resourceLoadList = new ArrayList<String>();
		for (int i = 0; i < sourceCount; i++) {
			List<String> resURList = mSources.valueAt(i);
			resourceLoadList.addAll(resURList);
		}
		mGroupSize = resourceLoadList.size();
		// Registering before the download starts means no event for the group can arrive unseen.
		mPD.addListener(this);
		mGroup = mPD.downloadGroupPersistently(
				resourceLoadList, 
				mIssueId, 
				null
		);
	}
	
	public void shutdown() {
		mPD.removeListener(this);
		// Only a still-running group is cancelled; anything thrown by removeGroup is ignored.
		if (mGroup > 0) {
			try {
				mPD.removeGroup(mGroup);
			} catch (Throwable t) {
			}
			mGroup = -1;
		}
	}
	
	public interface IOnHTMLLinkResourceLoadListener {
		void onHTMLLinkResourcesLoad(SparseArray<List<String>> sources, Object userObject);
	}

	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		if ((mGroup > 0) && (mGroup == dsi.groupId)) {
			// count down finished resources; notify once none are left
			for (int i = 0; i < mSources.size(); i++) {
				List<String> resURLs = mSources.valueAt(i);
				// With lists A=[u1,u2] and B=[u2] the count starts at 3. u1 brings it to 2, and u2
				// matches both lists, bringing it to 0.
				if (resURLs.contains(dsi.url)) {
					mGroupSize--;
				}
			}
			if (mGroupSize == 0) {
				// Resetting mGroup makes later events and a later shutdown leave the finished
				// group alone.
				mGroup = -1;
				mPD.removeListener(this);
				if (mCallback != null) {
					mCallback.onHTMLLinkResourcesLoad(mSources, mUserObject);
				}
			}
		}
	}

	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// Failures are counted like completions, so the listener is still called when some
		// resources fail.
		if ((mGroup > 0) && (mGroup == dsi.groupId)) {
			for (int i = 0; i < mSources.size(); i++) {
				List<String> resURLs = mSources.valueAt(i);
				if (resURLs.contains(dsi.url)) {
					mGroupSize--;
				}
			}
			if (mGroupSize == 0) {
				mGroup = -1;
				mPD.removeListener(this);
				if (mCallback != null) {
					mCallback.onHTMLLinkResourcesLoad(mSources, mUserObject);
				}
			}
		}
	}
	

	
	@Override
	public void onNoSDCardListener() {
	}

}
