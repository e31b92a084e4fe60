/*
 * Stand-in for the Brightcove Android SDK class com.brightcove.player.media.Catalog (Media API client): only the
 * members the app calls; the lookups answer their listener asynchronously.
 */
package com.brightcove.player.media;

public class Catalog
{
	private final String mReadToken;

	public Catalog(String readToken)
	{
		mReadToken = readToken;
	}

	public void findVideoByID(String videoId, VideoListener listener)
	{
		throw new UnsupportedOperationException("gap");
	}

	public void findPlaylistByID(String playlistId, PlaylistListener listener)
	{
		throw new UnsupportedOperationException("gap");
	}
}
