package com.galtero.ui;

import android.view.View;

/**
 * Arbitrates one touch stream between the horizontal page gallery and a vertical pager
 * inside a page.
 */
public class TouchEventBuffer {

	public void setHorizontalScrollView(View view) {
		throw new UnsupportedOperationException("gap");
	}

	public void setVerticalScrollView(View view) {
		throw new UnsupportedOperationException("gap");
	}
}
