/*
 * Stand-in for the Brightcove Android SDK class com.brightcove.player.model.SourceCollection: only the members the app
 * calls; a plain holder of the sources of one delivery type.
 */
package com.brightcove.player.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SourceCollection
{
	private final Map<String, Object> mProperties;
	private final Set<Source> mSources;

	public SourceCollection(Map<String, Object> properties, Set<Source> sources)
	{
		mProperties = (properties != null) ? properties : new HashMap<String, Object>();
		mSources = (sources != null) ? sources : new HashSet<Source>();
	}

	public SourceCollection(Map<String, Object> properties)
	{
		this(properties, null);
	}

	public Set<Source> getSources()
	{
		return mSources;
	}
}
