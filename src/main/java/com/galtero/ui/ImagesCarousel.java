package com.galtero.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.action.RolloverAction;

import java.util.ArrayList;

/**
 * Strip of the thumbnails of all rollover products of a page, shown in the rollover dialog;
 * tapping one shows that product.
 */
public class ImagesCarousel extends LinearLayout {

	public ImagesCarousel(Context context) {
		super(context);
	}

	public ImagesCarousel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImagesMarginsColor(int color) {
		throw new UnsupportedOperationException("gap");
	}

	public void setLinks(ArrayList<RolloverLink> links) {
		throw new UnsupportedOperationException("gap");
	}

	public void setParentAction(RolloverAction action) {
		throw new UnsupportedOperationException("gap");
	}
}
