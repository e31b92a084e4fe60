/*
 * Stand-in for the Brightcove Android SDK interface com.brightcove.player.media.PlaylistListener: only the members the
 * app implements; answer of Catalog.findPlaylistByID.
 */
package com.brightcove.player.media;

import com.brightcove.player.model.Playlist;

public interface PlaylistListener
{
	public void onPlaylist(Playlist playlist);

	public void onError(String error);
}
