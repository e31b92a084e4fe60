/*
 * Shows a row of dot images marking which page of a swiped gallery is current. setNumberOfPoints
 * appends n gray dots and then selects the first; setCurrentPoint turns the previous dot back to
 * gray and the new one white. The selected index starts at -1, meaning no dot has been highlighted
 * yet.
 */
package com.galtero.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.GalneRen.GalneRen.R;

public class PanelAnimationSwipeGalleryIndicator extends LinearLayout {
	
	private Drawable mUnselectedDrawable;
	private Drawable mSelectedDrawable;
	private int mCurrentIndex = -1;

	public PanelAnimationSwipeGalleryIndicator(Context context) {
		super(context);
		init(context);
	}

	public PanelAnimationSwipeGalleryIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PanelAnimationSwipeGalleryIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		Resources rc = context.getResources();
		mUnselectedDrawable = rc.getDrawable(R.drawable.ic_circle_gray);
		mSelectedDrawable = rc.getDrawable(R.drawable.ic_circle_white);
	}
	
	/**
	 * Children are appended, not replaced, so a second call adds more dots after the existing
	 * ones.
	 */
	public void setNumberOfPoints(int n) {
		int dw = mUnselectedDrawable.getIntrinsicWidth();
		for (int i = 0; i < n; i++) {
			ImageView nextView = new ImageView(getContext());
			nextView.setImageDrawable(mUnselectedDrawable);
			nextView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			nextView.setAdjustViewBounds(true);
			nextView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			// The gap after each dot equals the dot's intrinsic width, e.g. three dots of width 8
			// get right padding 8, 8 and 0.
			if (i < n - 1) {
				nextView.setPadding(0, 0, dw, 0);
			}
			addView(nextView);
		}
		setCurrentPoint(0);
	}
	
	/**
	 * index must name an existing child; every dot shares the same two drawable instances.
	 */
	public void setCurrentPoint(int index) {
		if (mCurrentIndex != -1) {
			ImageView child = (ImageView) getChildAt(mCurrentIndex);
			child.setImageDrawable(mUnselectedDrawable);
		}
		ImageView child = (ImageView) getChildAt(index);
		child.setImageDrawable(mSelectedDrawable);
		mCurrentIndex = index;
	}
}
