/*
 * Stand-in for the Brightcove Android SDK class com.brightcove.player.event.EventLogger: only the members the app
 * calls; while started it logs the player events of its emitter.
 */
package com.brightcove.player.event;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EventLogger
{
	private static final String LOG_TAG = "EventLogger";

	/** The event types the stand-in player emits. */
	private static final String[] EVENT_TYPES = { "play", "pause", "stop", "completed", "progress" };

	private final EventEmitter mEmitter;
	private final boolean mVerbose;
	private final HashMap<String, Integer> mTokens = new HashMap<String, Integer>();

	private final EventListener mLogListener = new EventListener()
	{
		@Override
		public void processEvent(Event event)
		{
			if (mVerbose || !"progress".equals(event.getType()))
				Log.d(LOG_TAG, event.toString());
		}
	};

	public EventLogger(EventEmitter emitter, boolean verbose)
	{
		mEmitter = emitter;
		mVerbose = verbose;
	}

	public void start()
	{
		if (mTokens.isEmpty())
		{
			for (String type : EVENT_TYPES)
				mTokens.put(type, mEmitter.on(type, mLogListener));
		}
	}

	public void stop()
	{
		for (Iterator<Map.Entry<String, Integer>> it = mTokens.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, Integer> entry = it.next();
			mEmitter.off(entry.getKey(), entry.getValue().intValue());
		}
		mTokens.clear();
	}
}
