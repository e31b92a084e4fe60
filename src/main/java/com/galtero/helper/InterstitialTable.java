package com.galtero.helper;

import android.util.SparseBooleanArray;

import com.galtero.origin.Issue;

/**
 * Per page index flags of the open issue: whether the page's interstitial was already shown.
 * The flags live as long as the table (one reading session of the issue); index 0 is the cover,
 * -1 the left add-on page. Used on the UI thread.
 */
public class InterstitialTable {

	/** page index -> interstitial shown */
	private final SparseBooleanArray mViewed;

	public InterstitialTable(Issue issue) {
		// The size is only an initial capacity; any index, including -1, can still be stored. A
		// null issue gets 10.
		mViewed = new SparseBooleanArray(issue != null ? issue.getPagesSize() : 10);
	}

	/** @return true when the interstitial of the page at pageIndex was already shown */
	public boolean checkThatInterstitialViews(int pageIndex) {
		// A page never marked reads as not shown.
		return mViewed.get(pageIndex, false);
	}

	/** Marks the interstitial of the page at pageIndex as shown. */
	public void setInterstitialViews(int pageIndex) {
		mViewed.put(pageIndex, true);
	}
}
