/*
 * Stand-in for the Google Play services Analytics v4 class com.google.android.gms.analytics.GoogleAnalytics: only the
 * members the app calls. Sends nothing; trackers log their hits with android.util.Log (tag "Tracker").
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics
{
	private static final String LOG_TAG = "GoogleAnalytics";

	private static GoogleAnalytics mInstance = null;

	private GoogleAnalytics()
	{
	}

	public static synchronized GoogleAnalytics getInstance(Context context)
	{
		if (mInstance == null)
			mInstance = new GoogleAnalytics();
		return mInstance;
	}

	public Tracker newTracker(String trackingId)
	{
		Log.i(LOG_TAG, "newTracker " + trackingId);
		return new Tracker(trackingId);
	}

	/**
	 * Only logs; the library would send the queued hits.
	 */
	public void dispatchLocalHits()
	{
		Log.i(LOG_TAG, "dispatchLocalHits");
	}
}
