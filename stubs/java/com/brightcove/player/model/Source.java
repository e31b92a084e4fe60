/*
 * Stand-in for the Brightcove Android SDK class com.brightcove.player.model.Source: only the members the app calls;
 * a plain holder of one rendition's properties (url, size, ...).
 */
package com.brightcove.player.model;

import java.util.HashMap;
import java.util.Map;

public class Source
{
	private final Map<String, Object> mProperties;

	public Source(Map<String, Object> properties)
	{
		mProperties = (properties != null) ? properties : new HashMap<String, Object>();
	}

	public Map<String, Object> getProperties()
	{
		return mProperties;
	}
}
