/*
 * Stand-in for the Brightcove Android SDK class com.brightcove.player.event.Event: only the members the app calls;
 * an event type with its properties (e.g. "duration", "playheadPosition" in milliseconds).
 */
package com.brightcove.player.event;

import java.util.HashMap;
import java.util.Map;

public class Event
{
	private final String mType;
	private final Map<String, Object> mProperties;

	public Event(String type, Map<String, Object> properties)
	{
		mType = type;
		mProperties = (properties != null) ? properties : new HashMap<String, Object>();
	}

	public String getType()
	{
		return mType;
	}

	/** Returns the property as an int, 0 when it is not set or not a number. */
	public int getIntegerProperty(String key)
	{
		Object value = mProperties.get(key);
		return (value instanceof Number) ? ((Number) value).intValue() : 0;
	}

	@Override
	public String toString()
	{
		return mType + " " + mProperties;
	}
}
