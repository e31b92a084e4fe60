/*
 * Stand-in for the Brightcove Android SDK enum com.brightcove.player.media.DeliveryType: only the constants the app uses.
 */
package com.brightcove.player.media;

public enum DeliveryType
{
	MP4,
	HLS
}
