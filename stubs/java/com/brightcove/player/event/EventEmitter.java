/*
 * Stand-in for the Brightcove Android SDK interface com.brightcove.player.event.EventEmitter: only the members the app
 * calls; on() returns a token that off() takes to remove the listener again.
 */
package com.brightcove.player.event;

public interface EventEmitter
{
	public int on(String eventType, EventListener listener);

	public void off(String eventType, int token);
}
