/*
 * Subclasses ImageView without adding any behaviour; its three constructors only pass their
 * arguments to ImageView, so the view can be created in code or inflated from layout XML.
 */
package com.galtero.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Hint image of the panel-animation swipe gallery (R.id.PanelAnimationSwipeGalleryHint).
 */
public class ImageViewWithCanvasOffset extends ImageView {

	public ImageViewWithCanvasOffset(Context context) {
		super(context);
	}

	public ImageViewWithCanvasOffset(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewWithCanvasOffset(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
