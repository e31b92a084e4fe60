package com.galtero.ui.mediadeck;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.galtero.origin.StatsCollector;
import com.galtero.structure.links.Link;
import com.galtero.ui.layer.LinksLayerViewgroup;

import java.io.IOException;

/**
 * Inline player of a non-popup video link inside the links layer. It stays invisible (the layer
 * shows the link's video icon) until the video plays: a hit or the link's auto-start makes it
 * visible, and the video starts once its surface exists; at the end it hides again.
 */
public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String LOG_TAG = "VideoSurfaceView";

	private final Link mLink;
	private MediaPlayer mPlayer;
	private boolean mPrepared;

	public VideoSurfaceView(Context context, Link link, LinksLayerViewgroup parent) {
		super(context);
		mLink = link;
		getHolder().addCallback(this);
		// The surface exists only while the view is shown, so making it visible later triggers
		// surfaceCreated and with it the playback.
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Called when the video link is tapped: plays or pauses the video.
	 */
	public void processHitOnVideo() {
		// The first hit only shows the view; playback then starts from surfaceCreated and
		// onPrepared.
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		} else if (mPlayer != null && mPrepared) {
			if (mPlayer.isPlaying())
				mPlayer.pause();
			else
				mPlayer.start();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Each new surface gets a fresh player; any player left from an earlier surface is
		// released first.
		releasePlayer();
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		try {
			mPlayer.setDisplay(holder);
			mPlayer.setDataSource(mLink.getUrl());
			// onPrepared starts the video. Only setDataSource throws IOException here, and the
			// view is hidden again.
			mPlayer.prepareAsync();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Can't play " + mLink.getUrl(), e);
			setVisibility(View.INVISIBLE);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		releasePlayer();
	}

	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		mp.start();
		StatsCollector.getInstance().reportVideoPlay(mLink.getPageId(), mLink.getId());
	}

	public void onCompletion(MediaPlayer mp) {
		// Hiding destroys the surface, and surfaceDestroyed then releases the player.
		setVisibility(View.INVISIBLE);
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(LOG_TAG, "Video error " + what + "/" + extra + " for " + mLink.getUrl());
		setVisibility(View.INVISIBLE);
		// Returning true marks the error handled, so onCompletion is not called as well.
		return true;
	}

	private void releasePlayer() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		// Reset even when there was no player, so later hits wait for a new onPrepared.
		mPrepared = false;
	}
}
