package com.galtero.downloader;

import android.content.res.Configuration;

import com.galtero.GalteRoApplication;

/**
 * Remembers the screen orientation between instances of the shelf activity and reports
 * the current one.
 */
public class OrientationMonitor {
	/**
	 * One instance per process, so the remembered orientation outlives the shelf activity.
	 */
	private static OrientationMonitor mInstance;

	private int mLastOrientation = Configuration.ORIENTATION_UNDEFINED;

	private OrientationMonitor() {
	}

	public static synchronized OrientationMonitor getInstance() {
		if (mInstance == null) {
			mInstance = new OrientationMonitor();
		}
		return mInstance;
	}

	/**
	 * @return the current orientation (Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE);
	 * the last remembered one when the configuration does not tell it
	 */
	public int getCurrentOrientation() {
		// The configuration may report neither portrait nor landscape; only a known value is
		// remembered.
		int orientation = GalteRoApplication.getInstance().getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT || orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mLastOrientation = orientation;
			return orientation;
		}
		// Portrait when nothing was ever remembered.
		return mLastOrientation == Configuration.ORIENTATION_UNDEFINED ? Configuration.ORIENTATION_PORTRAIT : mLastOrientation;
	}

	/** Remembers the orientation the caller last used. */
	public void setLastOrientation(int orientation) {
		// Not checked; passing ORIENTATION_UNDEFINED makes the fallback portrait again.
		mLastOrientation = orientation;
	}
}
