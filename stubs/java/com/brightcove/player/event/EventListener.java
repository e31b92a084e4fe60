/*
 * Stand-in for the Brightcove Android SDK interface com.brightcove.player.event.EventListener: only the member the app
 * implements.
 */
package com.brightcove.player.event;

public interface EventListener
{
	public void processEvent(Event event);
}
