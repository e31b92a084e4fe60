package com.galtero.ui.customgallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SpinnerAdapter;

import com.GalneRen.GalneRen.R;

/**
 * The framework {@link android.widget.Gallery} with two additions used by the page reader:
 * item listeners that receive this view as a {@link AdapterView}, and scroll start / continue /
 * finish callbacks ({@link OnScrollStartStopListener}) so that a separate layer can be moved in
 * step with the pages.
 * <p>
 * The framework moves its children in a package-private method that ends with
 * {@code onScrollChanged(0, 0, 0, 0)}; the step is measured there from the movement of a
 * child. The scroll is finished when the children have stood still for
 * {@link #SCROLL_FINISH_DELAY_MS}, no finger is down (or the selected child is centred again).
 */
public class Gallery extends android.widget.Gallery implements AdapterView<SpinnerAdapter> {

    /** Time without movement after which a scroll counts as finished. */
    private static final long SCROLL_FINISH_DELAY_MS = 100;

    /**
     * Told when the gallery starts scrolling, at every scroll step and when it stops.
     */
    public interface OnScrollStartStopListener {

        /** Called before the first step of a scroll. */
        void scrollStarted();

        /**
         * Called at every scroll step.
         *
         * @param dx how far the children moved in this step (positive: to the right)
         */
        void scrollContinue(int dx);

        /** Called when the gallery has come to rest. */
        void scrollFinished();
    }

    private OnScrollStartStopListener mScrollListener;
    private boolean mScrolling;
    private boolean mTouching;
    private int mTrackedPosition = INVALID_POSITION;
    private int mTrackedLeft;

    private final Runnable mScrollFinishCheck = new Runnable() {
        @Override
        public void run() {
            if (!mScrolling) {
                return;
            }
            if (mTouching && !isSelectionCentered()) {
                // the finger holds the pages; ACTION_UP schedules the next check
                return;
            }
            mScrolling = false;
            if (mScrollListener != null) {
                mScrollListener.scrollFinished();
            }
        }
    };

    public Gallery(Context context) {
        super(context);
    }

    public Gallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public Gallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /** Applies the app's own gallery attributes (gravity, animationDuration, spacing, unselectedAlpha). */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (attrs == null) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Gallery, defStyle, 0);
        try {
            if (a.hasValue(R.styleable.Gallery_gravity)) {
                setGravity(a.getInt(R.styleable.Gallery_gravity, 0));
            }
            if (a.hasValue(R.styleable.Gallery_animationDuration)) {
                setAnimationDuration(a.getInt(R.styleable.Gallery_animationDuration, 400));
            }
            if (a.hasValue(R.styleable.Gallery_spacing)) {
                setSpacing(a.getDimensionPixelOffset(R.styleable.Gallery_spacing, 0));
            }
            if (a.hasValue(R.styleable.Gallery_unselectedAlpha)) {
                setUnselectedAlpha(a.getFloat(R.styleable.Gallery_unselectedAlpha, 0.5f));
            }
        } finally {
            a.recycle();
        }
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(listener);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        super.setOnItemClickListener(listener);
    }

    /** Registers the listener told about scroll start, steps and finish (null to remove). */
    public void setOnScrollStartStopListener(OnScrollStartStopListener listener) {
        mScrollListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mTouching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouching = false;
            if (mScrolling) {
                scheduleFinishCheck();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        rememberChildPosition();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int dx = 0;
        int index = mTrackedPosition - getFirstVisiblePosition();
        if (mTrackedPosition != INVALID_POSITION && index >= 0 && index < getChildCount()) {
            dx = getChildAt(index).getLeft() - mTrackedLeft;
        }
        rememberChildPosition();
        if (dx == 0) {
            return;
        }
        if (!mScrolling) {
            mScrolling = true;
            if (mScrollListener != null) {
                mScrollListener.scrollStarted();
            }
        }
        if (mScrollListener != null) {
            mScrollListener.scrollContinue(dx);
        }
        scheduleFinishCheck();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mScrollFinishCheck);
        mScrolling = false;
        mTouching = false;
        super.onDetachedFromWindow();
    }

    /** Remembers where the first child is, to measure the next scroll step. */
    private void rememberChildPosition() {
        if (getChildCount() > 0) {
            mTrackedPosition = getFirstVisiblePosition();
            mTrackedLeft = getChildAt(0).getLeft();
        } else {
            mTrackedPosition = INVALID_POSITION;
        }
    }

    private void scheduleFinishCheck() {
        removeCallbacks(mScrollFinishCheck);
        postDelayed(mScrollFinishCheck, SCROLL_FINISH_DELAY_MS);
    }

    /** @return true when the selected child sits in the middle of the gallery (or there is none) */
    private boolean isSelectionCentered() {
        View selected = getSelectedView();
        if (selected == null) {
            return true;
        }
        int center = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        int childCenter = selected.getLeft() + selected.getWidth() / 2;
        return Math.abs(center - childCenter) <= 1;
    }
}
