package com.galtero.downloader;

import android.content.Context;

import com.galtero.origin.Issue;
import com.galtero.structure.Page;

/**
 * Loads the first usable "Android" interstitial of a page and reports it as a Page.
 * Failed interstitials are recorded per (issue, parent page, type) in table interstitials.
 */
public class InterstitialPageLoader {

	public interface IOnInterstitialPageLoadListener {
		/** @param result the interstitial page, or null */
		void onInterstitialPageLoadSuccess(int parentPageId, Page result);
	}

	public InterstitialPageLoader(Context ctx, int issueId, int parentPageId, boolean isRightToLeft, int startIndex,
			Issue.Page[] interstitials, IOnInterstitialPageLoadListener l) {
		throw new UnsupportedOperationException("gap");
	}

	/** Stops the loading; the listener is not called afterwards. */
	public void stop() {
		throw new UnsupportedOperationException("gap");
	}

	/** @return true when loading of this interstitial has failed before */
	public static boolean isInterstitialLoadingFailed(int issueId, int pageId, String pageType) {
		throw new UnsupportedOperationException("gap");
	}

	/** Records that loading of this interstitial failed. */
	public static void setFailedInterstitial(int issueId, int pageId, String pageType) {
		throw new UnsupportedOperationException("gap");
	}
}
