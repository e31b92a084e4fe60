/*
 * Stand-in for the Brightcove Android SDK class com.brightcove.player.view.BrightcoveVideoView: only the members the
 * app calls. It keeps the video list, the current index and a playing flag and emits "play", "pause" and "stop" events
 * to the listeners of its emitter; it renders no video.
 */
package com.brightcove.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.model.Video;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Playback is only the playing flag, and start() needs a current index inside the list. Each event
 * goes to its listeners synchronously on the calling thread and carries no properties, so
 * "completed" and "progress" are never emitted here.
 */
public class BrightcoveVideoView extends FrameLayout
{
	private final List<Video> mVideos = new ArrayList<Video>();
	private final SimpleEventEmitter mEventEmitter = new SimpleEventEmitter();
	private int mCurrentIndex = -1;
	private boolean mIsPlaying = false;

	public BrightcoveVideoView(Context context)
	{
		super(context);
	}

	public BrightcoveVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public BrightcoveVideoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public EventEmitter getEventEmitter()
	{
		return mEventEmitter;
	}

	public void add(Video video)
	{
		mVideos.add(video);
		if (mCurrentIndex < 0)
			mCurrentIndex = 0;
	}

	public void addAll(Collection<Video> videos)
	{
		mVideos.addAll(videos);
		if (mCurrentIndex < 0 && !mVideos.isEmpty())
			mCurrentIndex = 0;
	}

	public List<Video> getList()
	{
		return mVideos;
	}

	public void clear()
	{
		stopPlayback();
		mVideos.clear();
		mCurrentIndex = -1;
	}

	public void setCurrentIndex(int index)
	{
		mCurrentIndex = index;
	}

	public boolean isPlaying()
	{
		return mIsPlaying;
	}

	public void start()
	{
		if (!mIsPlaying && mCurrentIndex >= 0 && mCurrentIndex < mVideos.size())
		{
			mIsPlaying = true;
			mEventEmitter.emit("play");
		}
	}

	public void pause()
	{
		if (mIsPlaying)
		{
			mIsPlaying = false;
			mEventEmitter.emit("pause");
		}
	}

	public void stopPlayback()
	{
		if (mIsPlaying)
		{
			mIsPlaying = false;
			mEventEmitter.emit("stop");
		}
	}

	/** Delivers the events synchronously to the listeners registered for their type. */
	private static class SimpleEventEmitter implements EventEmitter
	{
		private final Map<String, Map<Integer, EventListener>> mListeners = new HashMap<String, Map<Integer, EventListener>>();
		private int mNextToken = 1;

		@Override
		public int on(String eventType, EventListener listener)
		{
			Map<Integer, EventListener> typeListeners = mListeners.get(eventType);
			if (typeListeners == null)
			{
				typeListeners = new HashMap<Integer, EventListener>();
				mListeners.put(eventType, typeListeners);
			}
			int token = mNextToken++;
			typeListeners.put(token, listener);
			return token;
		}

		@Override
		public void off(String eventType, int token)
		{
			Map<Integer, EventListener> typeListeners = mListeners.get(eventType);
			if (typeListeners != null)
				typeListeners.remove(token);
		}

		void emit(String eventType)
		{
			Map<Integer, EventListener> typeListeners = mListeners.get(eventType);
			if (typeListeners != null)
			{
				Event event = new Event(eventType, null);
				for (EventListener listener : new ArrayList<EventListener>(typeListeners.values()))
					listener.processEvent(event);
			}
		}
	}
}
