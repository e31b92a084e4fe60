/*
 * Keeps references to one text view and two image views of a list row; each getter returns what
 * its setter last stored, or null if that setter was never called.
 */
package com.galtero.ui.holder;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * View holder of a media list row (R.layout.media_item).
 */
public class MediaViewHolder {
	private TextView titleTextView;
	private ImageView pageImageView;
	private ImageView mediaImageView;

	public TextView getTitleTextView() {
		return titleTextView;
	}

	/**
	 * The setters only store the reference and attach no listener, so the holder never reacts to
	 * changes in these views.
	 */
	public void setTitleTextView(TextView titleTextView) {
		this.titleTextView = titleTextView;
	}

	public ImageView getPageImageView() {
		return pageImageView;
	}

	public void setPageImageView(ImageView pageImageView) {
		this.pageImageView = pageImageView;
	}

	public ImageView getMediaImageView() {
		return mediaImageView;
	}

	public void setMediaImageView(ImageView mediaImageView) {
		this.mediaImageView = mediaImageView;
	}
}
