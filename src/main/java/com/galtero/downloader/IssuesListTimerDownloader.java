package com.galtero.downloader;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.GalneRen.GalneRen.R;
import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.structure.News;

import java.util.ArrayList;

/**
 * Refreshes the issue list from the server (through IssueListPartialDownloader) and preloads
 * the covers of the first issues (R.integer.numberOfPreloadedCoverImages). Each step is
 * reported to the listeners on the UI thread: step 0 when the list is loaded, step k when k
 * covers are done; the last step is min(issue count, number of preloaded covers).
 * The shelf activity calls {@link #load()} periodically (from a timer thread too).
 */
public class IssuesListTimerDownloader {
	private static final String LOG_TAG = "IssuesListTimerDownloader";

	public interface IOnIssuesListDownloadCompleteListener {
		/**
		 * @param isIssuesListFromServer true when the list was received from the server,
		 *                               false when the cached list is used
		 * @param currentStep number of covers loaded so far (0 = the list itself)
		 */
		void onLoadIssueListCompleted(boolean isIssuesListFromServer, int currentStep);

		/** Neither the server nor the cache gave an issue list. */
		void onArchiveLoadingError();
	}

	private static IssuesListTimerDownloader mInstance;

	private final Handler mUIHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<IOnIssuesListDownloadCompleteListener> mListeners = new ArrayList<IOnIssuesListDownloadCompleteListener>();

	/** True from load() until the last step is reported (UI thread only). */
	private boolean mIsLoading = false;
	private boolean mIsFromServer;
	private int mCoversTotal;
	private int mCoversDone;
	private final ArrayList<Integer> mCoverGroups = new ArrayList<Integer>();
	private ParallelDownloader mDL;

	private final IOnDownloadCompleteListener mCoverListener = new IOnDownloadCompleteListener() {
		public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
			onCoverDone(dsi.groupId);
		}

		public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
			// A failed cover counts as done, so one bad image does not stall the steps.
			onCoverDone(dsi.groupId);
		}

		public void onNoSDCardListener() {
		}
	};

	private final IssueListPartialDownloader.IOnIssueListPartLoadListener mListListener = new IssueListPartialDownloader.IOnIssueListPartLoadListener() {
		public void onXMLIssueListLoad(boolean requiresScreenUpdate, int origIndex, int origLimit) {
			// List callbacks may arrive on another thread; state is only touched on the UI thread.
			// Answers after exit() find mIsLoading false and are dropped.
			mUIHandler.post(new Runnable() {
				public void run() {
					if (mIsLoading) {
						onListLoaded(true);
					}
				}
			});
		}

		public void onXMLIssueListFail(String err) {
			Log.w(LOG_TAG, "Issue list loading failed: " + err);
			mUIHandler.post(new Runnable() {
				public void run() {
					if (!mIsLoading) {
						return;
					}
					IssueListPartialDownloader pd = GalteRoApplication.getInstance().getIssueListPartialDownloader();
					IssueListPartialDownloader.Magazine m = pd == null ? null : pd.getMagazine();
					// When the server fails but a list is already held, it is reported as a cached
					// list, with fromServer false.
					if (m != null && m.getIssueCount() > 0) {
						onListLoaded(false);
					} else {
						mIsLoading = false;
						for (IOnIssuesListDownloadCompleteListener l : copyListeners()) {
							l.onArchiveLoadingError();
						}
					}
				}
			});
		}
	};

	private IssuesListTimerDownloader() {
	}

	public static synchronized IssuesListTimerDownloader getInstance() {
		if (mInstance == null) {
			mInstance = new IssuesListTimerDownloader();
		}
		return mInstance;
	}

	/** Stops the loader and drops the instance. */
	public static synchronized void exit() {
		if (mInstance != null) {
			final IssuesListTimerDownloader instance = mInstance;
			mInstance = null;
			// Listeners are cleared under the instance lock used by add/remove. The loading state
			// is reset on the UI thread, which owns those fields.
			synchronized (instance) {
				instance.mListeners.clear();
			}
			instance.mUIHandler.post(new Runnable() {
				public void run() {
					instance.stopCovers();
					instance.mIsLoading = false;
				}
			});
		}
	}

	public synchronized void addListener(IOnIssuesListDownloadCompleteListener l) {
		if (l != null && !mListeners.contains(l)) {
			mListeners.add(l);
		}
	}

	public synchronized void removeListener(IOnIssuesListDownloadCompleteListener l) {
		mListeners.remove(l);
	}

	/** Starts a refresh of the issue list unless one is running. May be called from any thread. */
	public void load() {
		mUIHandler.post(new Runnable() {
			public void run() {
				// Only one refresh runs at a time; calls during a refresh are ignored, not queued.
				if (mIsLoading) {
					return;
				}
				IssueListPartialDownloader pd = GalteRoApplication.getInstance().getIssueListPartialDownloader();
				if (pd == null) {
					return;
				}
				mIsLoading = true;
				pd.requestPartialIssueList(0, pd.getIssueListInitialPortionSize(), null, true, mListListener);
			}
		});
	}

	/**
	 * A copy is used so listeners may add or remove themselves inside a callback.
	 */
	private synchronized IOnIssuesListDownloadCompleteListener[] copyListeners() {
		return mListeners.toArray(new IOnIssuesListDownloadCompleteListener[mListeners.size()]);
	}

	private void reportStep(int step) {
		for (IOnIssuesListDownloadCompleteListener l : copyListeners()) {
			l.onLoadIssueListCompleted(mIsFromServer, step);
		}
	}

	/** The list is there: report step 0, then preload the covers. */
	private void onListLoaded(boolean fromServer) {
		mIsFromServer = fromServer;
		// Covers still loading from an earlier round are cancelled, so their completions no longer
		// count.
		stopCovers();
		GalteRoApplication app = GalteRoApplication.getInstance();
		IssueListPartialDownloader pd = app.getIssueListPartialDownloader();
		IssueListPartialDownloader.Magazine m = pd == null ? null : pd.getMagazine();
		int count = m == null ? 0 : m.getIssueCount();
		if (m != null) {
			// the publication news of the list is shown in the shelf's media deck
			News.getInstance().setMagazineNewsUrl(m.getNewsURL());
		}
		// For example, 3 issues with 6 preloaded covers configured give 3 cover steps; a negative
		// setting gives 0.
		mCoversTotal = Math.max(0, Math.min(count, app.getResources().getInteger(R.integer.numberOfPreloadedCoverImages)));
		mCoversDone = 0;

		// Cleared before step 0 is reported, so with no covers step 0 is the last step and a new
		// load() is accepted.
		if (mCoversTotal == 0) {
			mIsLoading = false;
		}
		reportStep(0);
		if (mCoversTotal == 0) {
			return;
		}

		mDL = ParallelDownloader.getInstance();
		mDL.addListener(mCoverListener);
		int skipped = 0;
		for (int i = 0; i < mCoversTotal; i++) {
			IssueListPartialDownloader.Magazine.Issue issue = m.getIssue(i);
			String url = issue == null ? null : issue.getImgURL320();
			if (url == null || url.length() == 0) {
				skipped++;
			} else {
				mCoverGroups.add(Integer.valueOf(mDL.downloadPersistently(url, issue.getIssueId(), null)));
			}
		}
		// Issues without a cover URL count as done at once, so the steps still reach mCoversTotal.
		for (int i = 0; i < skipped; i++) {
			onCoverDone(-1);
		}
	}

	private void onCoverDone(int groupId) {
		if (groupId != -1) {
			// Groups not started by this round, including other users of the shared downloader,
			// are ignored.
			if (!mCoverGroups.remove(Integer.valueOf(groupId))) {
				return;
			}
		}
		if (!mIsLoading) {
			return;
		}
		mCoversDone++;
		// The last cover ends the refresh before it is reported, so listeners of the final step
		// see loading finished.
		if (mCoversDone >= mCoversTotal) {
			stopCovers();
			mIsLoading = false;
		}
		reportStep(mCoversDone);
	}

	private void stopCovers() {
		if (mDL != null) {
			for (Integer g : mCoverGroups) {
				mDL.removeGroup(g.intValue());
			}
			mDL.removeListener(mCoverListener);
			mDL = null;
		}
		mCoverGroups.clear();
	}
}
