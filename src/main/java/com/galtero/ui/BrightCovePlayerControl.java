/*
 * Wraps a video control bar inflated from a ViewStub, with play and pause buttons, elapsed and
 * remaining time labels, and a seek bar. A fade animation is attached to the bar, and its end
 * hides the bar; startAnimationIfRequired shows the bar again and restarts the fade. Callers feed
 * the playback position and duration to setOrInitProgress, which formats times as minutes and
 * zero-padded seconds. The reset method returns the bar to zero for the next video.
 */
package com.galtero.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;

public class BrightCovePlayerControl {

	private RelativeLayout mPlayerControlLayout;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private TextView mElapsedTimeView;
	private TextView mEstimatedTimeView;
	private SeekBar mPlayProgressView;
	private Animation mFadeAnimation;
	private StringBuilder msc;
	private static final String ZERO_TIME = "0:00";

	/**
	 * idToInflate must name a ViewStub inside parent. Inflating it replaces the stub with the
	 * layout that holds the buttons, labels and seek bar looked up below.
	 */
	public BrightCovePlayerControl(Context ctx, View parent, int idToInflate) {

		// inflate player control layout and grab views to control.
		ViewStub playerControlStub = (ViewStub) parent.findViewById(idToInflate);
		mPlayerControlLayout = (RelativeLayout) playerControlStub.inflate();
		mPlayButton = (ImageButton) mPlayerControlLayout.findViewById(R.id.BrightCoveVideoGalleryPlayButton);
		mPauseButton = (ImageButton) mPlayerControlLayout.findViewById(R.id.BrightCoveVideoGalleryPauseButton);
		mElapsedTimeView = (TextView) mPlayerControlLayout.findViewById(R.id.BrightCoveVideoGalleryElapsedTime);
		mEstimatedTimeView = (TextView) mPlayerControlLayout.findViewById(R.id.BrightCoveVideoGalleryEstimatedTime);
		mPlayProgressView = (SeekBar) mPlayerControlLayout.findViewById(R.id.BrightCoveVideoGalleryProgress);

		mFadeAnimation = AnimationUtils.loadAnimation(ctx, R.anim.fade);
		mFadeAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation ani) {
			}

			@Override
			public void onAnimationRepeat(Animation ani) {
			}

			@Override
			public void onAnimationEnd(Animation ani) {
				// INVISIBLE hides the bar but keeps its space in the layout.
				mPlayerControlLayout.setVisibility(View.INVISIBLE);
			}

		});

		// starts fade animation automatically
		mPlayerControlLayout.setAnimation(mFadeAnimation);

		// A max of 0 marks the seek bar as not yet sized, so setOrInitProgress takes the first
		// duration it receives.
		mPlayProgressView.setMax(0);

		msc = new StringBuilder();
	}

	public ImageButton getPauseButton() {
		return mPauseButton;
	}

	public ImageButton getPlayButton() {
		return mPlayButton;
	}

	public TextView getElapsedTimeView() {
		return mElapsedTimeView;
	}

	public void startAnimationIfRequired() {

		Animation an = mPlayerControlLayout.getAnimation();

		if (an == null) {
			// looks like it was not assigned in xml
			an = mFadeAnimation;
			mPlayerControlLayout.setAnimation(an);
		}

		// A running fade is cancelled so that reset and start begin it from the beginning.
		if (an.hasStarted() && !an.hasEnded()) {
			// we should stop current animation to start it again
			an.cancel();
		}

		mPlayerControlLayout.setVisibility(View.VISIBLE);
		an.reset();
		an.start();
	}

	/**
	 * In pause state only the play button shows, so the user can resume.
	 */
	public void setVideoGalleryPauseState() {
		mPauseButton.setVisibility(View.INVISIBLE);
		mPlayButton.setVisibility(View.VISIBLE);
	}

	public void setVideoGalleryPlayState() {
		mPauseButton.setVisibility(View.VISIBLE);
		mPlayButton.setVisibility(View.INVISIBLE);
	}

	public void  resetVideoGalleryPlaylistController() {
        mElapsedTimeView.setText(msToString(0));
        mEstimatedTimeView.setText('-' + msToString(0));
        mPlayProgressView.setMax(0);
        mPlayProgressView.setProgress(0);
	}

	/**
	 * For example, position 65000 and duration 200000 ms show 1:05 and -2:15. The max is set only
	 * while it is 0, so a later change of duration is ignored until the reset method runs.
	 */
	public void setOrInitProgress(int currentPosition, int duration) {
		if (mPlayProgressView.getMax() == 0) {
			mPlayProgressView.setMax(duration);
		}

		mPlayProgressView.setProgress(currentPosition);
		mElapsedTimeView.setText(msToString(currentPosition));
		mEstimatedTimeView.setText('-' + msToString(duration - currentPosition));
		
	}

	public void makeVisible() {
        mPlayerControlLayout.setVisibility(View.VISIBLE);
	}
	
        /**
         * Reuses one StringBuilder, so calls from several threads would share it. Milliseconds are
         * dropped and minutes are not wrapped into hours; for example, 3725000 gives 62:05.
         */
        private String msToString(int msTime) {
                    msc.setLength(0);

                    int min = msTime / 60000;
                    int sec = (msTime - min * 60000) / 1000;

                    msc.append(min);
                    msc.append(':');
                    if (sec < 10) {
                        msc.append('0');
                    }

                    msc.append(sec);

                    return msc.toString();
        }
}
