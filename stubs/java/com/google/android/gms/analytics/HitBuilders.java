/*
 * Stand-in for the Google Play services Analytics v4 class com.google.android.gms.analytics.HitBuilders: only the
 * members the app calls.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders
{
	/** Builds the parameters of a screen view hit. */
	public static class ScreenViewBuilder
	{
		public ScreenViewBuilder()
		{
		}

		public Map<String, String> build()
		{
			Map<String, String> ret = new HashMap<String, String>();
			ret.put("&t", "screenview");
			return ret;
		}
	}
}
