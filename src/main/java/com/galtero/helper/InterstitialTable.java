package com.galtero.helper;

import com.galtero.origin.Issue;

/**
 * Per page index flags of the open issue: whether the page's interstitial was already shown.
 */
public class InterstitialTable {

	public InterstitialTable(Issue issue) {
		throw new UnsupportedOperationException("gap");
	}

	public boolean checkThatInterstitialViews(int pageIndex) {
		throw new UnsupportedOperationException("gap");
	}

	public void setInterstitialViews(int pageIndex) {
		throw new UnsupportedOperationException("gap");
	}
}
