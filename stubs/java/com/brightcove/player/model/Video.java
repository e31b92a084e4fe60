/*
 * Stand-in for the Brightcove Android SDK class com.brightcove.player.model.Video: only the members the app calls;
 * a plain holder of the video's properties and its source collections per delivery type.
 */
package com.brightcove.player.model;

import com.brightcove.player.media.DeliveryType;

import java.util.HashMap;
import java.util.Map;

public class Video
{
	private final Map<String, Object> mProperties;
	private final Map<DeliveryType, SourceCollection> mSourceCollections;

	public Video(Map<String, Object> properties, Map<DeliveryType, SourceCollection> sourceCollections)
	{
		mProperties = (properties != null) ? properties : new HashMap<String, Object>();
		mSourceCollections = (sourceCollections != null) ? sourceCollections : new HashMap<DeliveryType, SourceCollection>();
	}

	public Map<String, Object> getProperties()
	{
		return mProperties;
	}

	public Map<DeliveryType, SourceCollection> getSourceCollections()
	{
		return mSourceCollections;
	}

	/** Returns the property as a String, or null when it is not set. */
	public String getStringProperty(String key)
	{
		Object value = mProperties.get(key);
		return (value != null) ? value.toString() : null;
	}
}
