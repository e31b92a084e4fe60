/*
 * Stand-in for the Google Play services Analytics v4 class com.google.android.gms.analytics.Tracker: only the members
 * the app calls. Keeps the fields set on it (GA parameter names: &an app name, &dp page, &dt title, &cd screen name)
 * and logs each hit sent, merged with those fields, as
 * "hit <trackingId> {...}" under the log tag "Tracker".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker
{
	private static final String LOG_TAG = "Tracker";

	private final String mTrackingId;
	private final Map<String, String> mFields = new HashMap<String, String>();
	private boolean mAdvertisingIdCollection = false;

	Tracker(String trackingId)
	{
		mTrackingId = trackingId;
	}

	public void enableAdvertisingIdCollection(boolean enabled)
	{
		mAdvertisingIdCollection = enabled;
	}

	public void setAppName(String appName)
	{
		mFields.put("&an", appName);
	}

	public void setPage(String page)
	{
		mFields.put("&dp", page);
	}

	public void setTitle(String title)
	{
		mFields.put("&dt", title);
	}

	public void setScreenName(String screenName)
	{
		mFields.put("&cd", screenName);
	}

	/**
	 * send only logs the merged hit; the real Tracker dispatches it to Google Analytics.
	 */
	public void send(Map<String, String> params)
	{
		Map<String, String> hit = new HashMap<String, String>(mFields);
		if (params != null)
			hit.putAll(params);
		Log.i(LOG_TAG, "hit " + mTrackingId + " " + hit + (mAdvertisingIdCollection ? " (advertising id)" : ""));
	}
}
