package com.galtero.ui.action;

import android.content.Context;
import android.util.Log;

import com.galtero.PageActivity;
import com.galtero.structure.links.Link;

/**
 * Jumps the page gallery to a page of the issue.
 */
public class GotoPageAction extends Action {
	private static final String LOG_TAG = "GotoPageAction";

	/** 1-based position of the target page in the issue (0 left add-on, -1 right add-on). */
	private int mPageNumber;

	public GotoPageAction(Context context, Link link) {
		super(context, link);
	}

	/**
	 * @param pageNumber target page: its position in the page list + 1
	 *                   (0 for the left add-on page, -1 for the right add-on page)
	 */
	public void setPageNumber(int pageNumber) {
		mPageNumber = pageNumber;
	}

	@Override
	public void action() {
		if (context instanceof PageActivity) {
			// jumpToPage takes the page index (-1 left add-on, -2 right add-on)
			PageActivity.jumpToPage((PageActivity) context, mPageNumber - 1, "page");
		} else {
			Log.w(LOG_TAG, "No page gallery to jump to page " + mPageNumber + " in " + context);
		}
	}
}
