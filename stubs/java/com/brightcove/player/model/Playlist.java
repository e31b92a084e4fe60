/*
 * Stand-in for the Brightcove Android SDK class com.brightcove.player.model.Playlist: only the members the app calls;
 * a plain holder of the playlist's properties and its videos.
 */
package com.brightcove.player.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Playlist
{
	private final Map<String, Object> mProperties;
	private final List<Video> mVideos;

	public Playlist(Map<String, Object> properties, List<Video> videos)
	{
		mProperties = (properties != null) ? properties : new HashMap<String, Object>();
		mVideos = (videos != null) ? videos : new ArrayList<Video>();
	}

	public List<Video> getVideos()
	{
		return mVideos;
	}
}
