/*
 * Stand-in for the Google Play services Tag Manager class com.google.android.gms.tagmanager.DataLayer: only the members
 * the app calls. Each push is logged as "pushEvent <event> {...}" under the log tag "DataLayer".
 */
package com.google.android.gms.tagmanager;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DataLayer
{
	private static final String LOG_TAG = "DataLayer";

	DataLayer()
	{
	}

	/** Builds a map from alternating keys and values. */
	public static Map<String, Object> mapOf(Object... keyValues)
	{
		if (keyValues.length % 2 != 0)
			throw new IllegalArgumentException("mapOf needs an even number of arguments");
		Map<String, Object> ret = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2)
		{
			if (!(keyValues[i] instanceof String))
				throw new IllegalArgumentException("mapOf keys must be Strings");
			ret.put((String) keyValues[i], keyValues[i + 1]);
		}
		return ret;
	}

	/**
	 * This stub only logs; the real DataLayer merges the update into its model.
	 */
	public void pushEvent(String eventName, Map<String, Object> update)
	{
		Log.i(LOG_TAG, "pushEvent " + eventName + " " + update);
	}
}
