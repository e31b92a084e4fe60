package com.galtero.ui;

import android.view.View;

/**
 * Arbitrates one touch stream between the horizontal page gallery and a vertical pager
 * inside a page: it keeps the two views the stream may go to.
 */
public class TouchEventBuffer {

	private static final String LOG_TAG = "TouchEventBuffer";

	/**
	 * Either view is null until its setter runs. Setting it again replaces the earlier view.
	 */
	private View mHorizontalScrollView;
	private View mVerticalScrollView;

	public void setHorizontalScrollView(View view) {
		mHorizontalScrollView = view;
	}

	public void setVerticalScrollView(View view) {
		mVerticalScrollView = view;
	}
}
