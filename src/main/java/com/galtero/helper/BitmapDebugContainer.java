package com.galtero.helper;

import android.graphics.Bitmap;

/**
 * Value of the application bitmap cache: a decoded bitmap plus a label
 * that tells where it came from (for debugging the cache contents).
 */
public class BitmapDebugContainer {
	/**
	 * Set once at construction; may be null when the cache stores no bitmap.
	 */
	private final Bitmap mBitmap;
	private String mDebugString;

	public BitmapDebugContainer(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setDebugString(String debugString) {
		mDebugString = debugString;
	}

	@Override
	public String toString() {
		// Shows "null" inside the brackets until setDebugString has been called.
		return "BitmapDebugContainer[" + mDebugString + "]";
	}
}
