package com.galtero.ui.action;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.galtero.GalteRoApplication;
import com.galtero.ui.AudioControlsView;

/**
 * Background music of a page range of an issue: a {@link MediaPlayer} streaming the page's audio
 * URL, prepared at once and started as soon as it is ready (or when {@link #start()} asks).
 */
public class BackgroundAudio implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	private static final String LOG_TAG = "BackgroundAudio";

	private final String mUrl;
	private final int mSequentialPageEnd;
	private final int mStartPage;
	private final int mIssueId;

	private MediaPlayer mPlayer;
	private boolean mIsPrepared;
	private boolean mIsStartRequested;
	private AudioControlsView mControls;

	public BackgroundAudio(String url, int sequentialPageEnd, int startPageNumber, int issueId) {
		mUrl = url;
		mSequentialPageEnd = sequentialPageEnd;
		mStartPage = startPageNumber;
		mIssueId = issueId;
		// Playback is wanted from the start. onPrepared starts the player unless pause() comes
		// first.
		mIsStartRequested = true;

		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnErrorListener(this);
		try {
			mPlayer.setDataSource(url);
			// prepareAsync returns at once. onPrepared or onError arrives later.
			mPlayer.prepareAsync();
		} catch (Exception e) {
			// A bad URL is only logged. mIsPrepared stays false, so start() and pause() never
			// touch the player.
			Log.e(LOG_TAG, "Can't open background audio " + url + ": " + e);
		}
	}

	public int getIssueId() {
		return mIssueId;
	}

	/** Sequential page on which the music ends (-5: no end). */
	public int getSequentialPageEnd() {
		return mSequentialPageEnd;
	}

	/** Page number of the page that started the music. */
	public int getStartPage() {
		return mStartPage;
	}

	public void setControls(AudioControlsView controls) {
		mControls = controls;
	}

	public void start() {
		mIsStartRequested = true;
		// Before preparation this only records the request, and onPrepared then starts playback.
		if (mPlayer != null && mIsPrepared && !mPlayer.isPlaying()) {
			mPlayer.start();
		}
	}

	public void pause() {
		mIsStartRequested = false;
		if (mPlayer != null && mIsPrepared && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}

	/** Volume of both channels, 0 (mute) to 1. */
	public void setVolime(float left, float right) {
		if (mPlayer != null) {
			mPlayer.setVolume(left, right);
		}
	}

	/** Stops the music, frees the player and clears the application's background audio. */
	public void release() {
		if (mPlayer != null) {
			mPlayer.release();
			// Nulled so that later calls skip the released player.
			mPlayer = null;
		}
		mIsPrepared = false;
		mControls = null;
		GalteRoApplication app = GalteRoApplication.getInstance();
		// Clears the application's entry only while it still holds this instance, so releasing a
		// replaced audio leaves the newer one alone.
		if (app.getBackgroundAudio() == this) {
			app.releaseBackgroundAudio();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mIsPrepared = true;
		if (mIsStartRequested) {
			mp.start();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(LOG_TAG, "Background audio " + mUrl + " failed: " + what + "/" + extra);
		if (mControls != null) {
			mControls.setVisibility(android.view.View.GONE);
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call an
		// OnCompletionListener.
		return true;
	}
}
