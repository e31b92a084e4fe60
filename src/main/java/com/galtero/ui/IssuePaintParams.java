package com.galtero.ui;

import android.graphics.Bitmap;
import android.graphics.Paint;

/**
 * Paints and bitmaps shared by all issue cover views ({@link IssueView}): filled once by the
 * first cover view, cleared when the shelf activity is destroyed.
 */
public class IssuePaintParams {

	private static IssuePaintParams sInstance;

	private Paint mTextPaint;
	private Paint mBgPaint;
	private Bitmap mArrow;
	private Bitmap mCurr;
	private boolean mCompleted;

	private IssuePaintParams() {
	}

	/** @return the process-wide instance */
	public static synchronized IssuePaintParams getInstance() {
		// Created lazily under the class lock, so every caller shares one instance.
		if (sInstance == null) {
			sInstance = new IssuePaintParams();
		}
		return sInstance;
	}

	/** @return true once {@link #init(Paint, Paint, Bitmap, Bitmap)} has filled the params */
	public synchronized boolean isCompleted() {
		return mCompleted;
	}

	/**
	 * Stores the shared paints and bitmaps.
	 *
	 * @param text  paint of the cover labels' text
	 * @param bg    paint of the cover labels' background
	 * @param arrow "download" arrow drawn on covers of issues not yet downloaded
	 * @param curr  page curl drawn behind the current page number
	 */
	public synchronized void init(Paint text, Paint bg, Bitmap arrow, Bitmap curr) {
		// Nothing checks mCompleted here, so a second call replaces the stored objects.
		mTextPaint = text;
		mBgPaint = bg;
		mArrow = arrow;
		mCurr = curr;
		mCompleted = true;
	}

	public synchronized Paint getTextPaint() {
		return mTextPaint;
	}

	public synchronized Paint getBgPaint() {
		return mBgPaint;
	}

	public synchronized Bitmap getArrow() {
		return mArrow;
	}

	public synchronized Bitmap getCurr() {
		return mCurr;
	}

	/** Drops the paints and bitmaps; the next cover view fills them again. */
	public synchronized void reset() {
		// With mCompleted false, the next cover view calls init again. The bitmaps are only
		// dropped here and are not recycled.
		mCompleted = false;
		mTextPaint = null;
		mBgPaint = null;
		mArrow = null;
		mCurr = null;
	}
}
