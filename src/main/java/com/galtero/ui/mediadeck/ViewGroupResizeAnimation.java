package com.galtero.ui.mediadeck;

import android.os.Handler;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

/**
 * Animates the size of a view group (the media deck) by changing the width and height
 * of its layout params step by step, from the half screen size to the full screen size
 * and back. The layout params object is changed in place, so layout rules
 * (e.g. the RelativeLayout alignment of the deck) are kept.
 */
public class ViewGroupResizeAnimation {

	/** delay between two animation steps, ms */
	private static final int FRAME_DELAY = 20;

	private final ViewGroup mView;
	private final int mDuration;
	private final int mDeltaWidth;
	private final int mDeltaHeight;
	private final boolean mFillParentWhenExpanded;
	/**
	 * Handler() binds to the looper of the creating thread, so the animation must be built on the
	 * UI thread.
	 */
	private final Handler mHandler = new Handler();

	private Interpolator mInterpolator;
	private boolean mExpand;
	private long mStartTime;
	private int mStartWidth;
	private int mStartHeight;
	private int mTargetWidth;
	private int mTargetHeight;

	/**
	 * @param view the view group to resize
	 * @param duration duration of the animation, ms
	 * @param deltaWidth width added when expanding (removed when shrinking), 0 to keep the width
	 * @param deltaHeight height added when expanding (removed when shrinking), 0 to keep the height
	 * @param fillParentWhenExpanded when true, the resized dimensions are set to MATCH_PARENT
	 *        at the end of an expansion, so the view covers its parent exactly
	 */
	public ViewGroupResizeAnimation(ViewGroup view, int duration, int deltaWidth, int deltaHeight,
			boolean fillParentWhenExpanded) {
		mView = view;
		mDuration = duration;
		mDeltaWidth = deltaWidth;
		mDeltaHeight = deltaHeight;
		mFillParentWhenExpanded = fillParentWhenExpanded;
	}

	public void setInterpolator(Interpolator interpolator) {
		mInterpolator = interpolator;
	}

	/**
	 * Starts the animation.
	 * @param expand true to grow the view by the deltas, false to shrink it by them
	 */
	public void runAnimation(boolean expand) {
		ViewGroup.LayoutParams params = mView.getLayoutParams();
		if (params == null) {
			return;
		}
		mExpand = expand;
		// MATCH_PARENT or WRAP_CONTENT are negative, so the measured size is used. This lets a
		// shrink after a fill-parent expansion start from real pixels.
		mStartWidth = (params.width >= 0) ? params.width : mView.getWidth();
		mStartHeight = (params.height >= 0) ? params.height : mView.getHeight();
		int sign = expand ? 1 : -1;
		// Clamped at 0: shrinking a 300 px view by 800 px targets 0.
		mTargetWidth = Math.max(0, mStartWidth + sign * mDeltaWidth);
		mTargetHeight = Math.max(0, mStartHeight + sign * mDeltaHeight);
		mStartTime = SystemClock.uptimeMillis();
		// Drops a step chain that is still running, so a restart does not drive the same params
		// twice.
		mHandler.removeCallbacks(mStep);
		mHandler.post(mStep);
	}

	private final Runnable mStep = new Runnable() {
		@Override
		public void run() {
			ViewGroup.LayoutParams params = mView.getLayoutParams();
			if (params == null) {
				return;
			}
			// A duration of 0 or less finishes in one step. E.g. 300 of 600 ms gives 0.5;
			// AccelerateInterpolator squares it to 0.25, so 800 + 800 × 0.25 = 1000 px.
			float time = (mDuration > 0) ? (float) (SystemClock.uptimeMillis() - mStartTime) / mDuration : 1f;
			boolean finished = time >= 1f;
			if (finished) {
				// Clamped so the last step lands exactly on the target.
				time = 1f;
			}
			float point = (mInterpolator != null) ? mInterpolator.getInterpolation(time) : time;

			// A zero delta leaves that dimension's params untouched, whatever their value.
			if (mDeltaWidth != 0) {
				params.width = mStartWidth + (int) ((mTargetWidth - mStartWidth) * point);
			}
			if (mDeltaHeight != 0) {
				params.height = mStartHeight + (int) ((mTargetHeight - mStartHeight) * point);
			}
			if (finished) {
				// Only an expansion ends at MATCH_PARENT; a shrink keeps the pixel target.
				if (mExpand && mFillParentWhenExpanded) {
					if (mDeltaWidth != 0) {
						params.width = ViewGroup.LayoutParams.MATCH_PARENT;
					}
					if (mDeltaHeight != 0) {
						params.height = ViewGroup.LayoutParams.MATCH_PARENT;
					}
				}
			} else {
				mHandler.postDelayed(this, FRAME_DELAY);
			}
			// Applied on every step, including the last, so each change requests a new layout.
			mView.setLayoutParams(params);
		}
	};
}
