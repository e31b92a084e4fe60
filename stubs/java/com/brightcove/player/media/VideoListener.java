/*
 * Stand-in for the Brightcove Android SDK interface com.brightcove.player.media.VideoListener: only the members the app
 * implements; answer of Catalog.findVideoByID.
 */
package com.brightcove.player.media;

import com.brightcove.player.model.Video;

public interface VideoListener
{
	public void onVideo(Video video);

	public void onError(String error);
}
