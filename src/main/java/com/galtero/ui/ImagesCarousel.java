/*
 * Builds a horizontal row of square thumbnails, one per rollover link, each loaded from the file
 * cache or else from a bundled placeholder. Tapping a thumbnail points the shared rollover action
 * at that link and runs it.
 */
package com.galtero.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.GalneRen.GalneRen.R;
import com.galtero.GalteRoApplication;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.FileCache;
import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.action.RolloverAction;

import java.util.ArrayList;

/**
 * Strip of the thumbnails of all rollover products of a page, shown in the rollover dialog;
 * tapping one shows that product.
 */
public class ImagesCarousel extends LinearLayout {
	private static final String LOG_TAG = "ImagesCarousel";

	/** Height of a thumbnail in dp. */
	private static final int THUMB_SIZE_DP = 60;
	/** Margin around a thumbnail in dp. */
	private static final int THUMB_MARGIN_DP = 3;

	private ArrayList<RolloverLink> mLinks = new ArrayList<RolloverLink>();
	private RolloverAction mParentAction;
	private int mMarginsColor;
	/**
	 * Scratch buffer passed to every thumbnail load of the row.
	 */
	private byte[] mTempImageBuffer = new byte[16 * 1024];

	public ImagesCarousel(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public ImagesCarousel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/** Colour of the frame around the thumbnails. */
	public void setImagesMarginsColor(int color) {
		mMarginsColor = color;
		// Recolours thumbnails already added; setLinks reads mMarginsColor, so thumbnails added
		// later get the colour too.
		for (int i = 0, n = getChildCount(); i < n; i++)
			getChildAt(i).setBackgroundColor(color);
	}

	/** Shows a thumbnail per rollover link. */
	public void setLinks(ArrayList<RolloverLink> links) {
		removeAllViews();
		// A null list leaves the row empty; a non-null list is kept by reference.
		mLinks = links == null ? new ArrayList<RolloverLink>() : links;
		float density = getResources().getDisplayMetrics().density;
		// dp to pixels, truncated: at density 1.5 a thumbnail is 90 px square with 4 px padding.
		int size = (int) (THUMB_SIZE_DP * density);
		int margin = (int) (THUMB_MARGIN_DP * density);
		FileCache fc = GalteRoApplication.getInstance().getFileCacheInstance();
		for (final RolloverLink link : mLinks) {
			ImageView image = new ImageView(getContext());
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setPadding(margin, margin, margin, margin);
			image.setBackgroundColor(mMarginsColor);
			Bitmap bmp = null;
			// No image URL, or no cached file from checkFile, skips the file load.
			FileCache.CachedFileInfo info = link.getImageUrl() == null ? null : fc.checkFile(link.getImageUrl());
			if (info != null)
				bmp = BitmapHelper.loadFromFile(info.getFileName(), mTempImageBuffer);
			// Placeholder when loading gave no bitmap, so each link still shows a thumbnail.
			if (bmp == null)
				bmp = BitmapFactory.decodeResource(getResources(), R.drawable.nop_image_available);
			image.setImageBitmap(bmp);
			image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mParentAction != null) {
						// The one shared action is retargeted to the tapped link before it runs.
						mParentAction.setParentLink(link);
						mParentAction.action();
					}
				}
			});
			addView(image, new LinearLayout.LayoutParams(size, size));
		}
	}

	/** The action that shows the tapped product. */
	public void setParentAction(RolloverAction action) {
		// Taps do nothing until this is set; the click listeners read the field at tap time, so it
		// may come after setLinks.
		mParentAction = action;
	}
}
