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
 * <p>
 * Pages sit edge to edge (spacing 0, not the framework's -20): at rest only the page in view is a
 * child, which the reader's zoom and pan rules count on; a drag lays the neighbour out.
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
    /**
     * mScrolling is true from the first non-zero step until scrollFinished. mTouching is true
     * while a finger is down.
     */
    private boolean mScrolling;
    private boolean mTouching;
    /** Adapter position of the first child when the children were last measured. */
    private int mTrackedPosition = INVALID_POSITION;
    /** Left edges of the children when they were last measured. */
    private int[] mTrackedLefts = new int[0];
    private int mTrackedCount;

    private final Runnable mScrollFinishCheck = new Runnable() {
        @Override
        public void run() {
            // A check left over from a scroll that already finished does nothing.
            if (!mScrolling) {
                return;
            }
            if (mTouching && !isSelectionCentered()) {
                // the finger holds the pages; ACTION_UP schedules the next check
                return;
            }
            // Cleared before the callback, so a step that happens during scrollFinished starts a
            // new scroll.
            mScrolling = false;
            if (mScrollListener != null) {
                mScrollListener.scrollFinished();
            }
            // the page scrolled out of view stays a child until the next layout
            requestLayout();
        }
    };

    public Gallery(Context context) {
        super(context);
        // Set before the attributes are read, so a spacing given in XML still wins.
        setSpacing(0);
    }

    public Gallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSpacing(0);
        readAttributes(context, attrs, 0);
    }

    public Gallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSpacing(0);
        readAttributes(context, attrs, defStyle);
    }

    /** Applies the app's own gallery attributes (gravity, animationDuration, spacing, unselectedAlpha). */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (attrs == null) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Gallery, defStyle, 0);
        try {
            // Attributes missing from the XML leave the framework's values in place.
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
        // Implements the interface method. The listener is also a framework listener, so the
        // framework stores it and calls it.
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
        // Flags are set before super, so a finish check triggered by this event already sees the
        // finger state.
        if (action == MotionEvent.ACTION_DOWN) {
            mTouching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouching = false;
            if (mScrolling) {
                // Once the finger lifts, the check is scheduled even when no further step arrives.
                scheduleFinishCheck();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Layout moves children without a scroll step. Measuring again here keeps the next step
        // from counting that move as a jump.
        rememberChildPosition();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The step is measured against the previous record, then the record is replaced.
        int dx = measureStep();
        rememberChildPosition();
        // A zero step neither starts a scroll nor postpones its finish.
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
        // Each step pushes the check back, so the finish comes SCROLL_FINISH_DELAY_MS after the
        // last step.
        scheduleFinishCheck();
    }

    /**
     * Runs posted work with the next animation frame. The framework gallery steps its fling and
     * snap animations by re-posting a runnable through this method; stepping once per frame keeps
     * the animation in time with the display instead of re-posting as fast as the queue runs.
     */
    @Override
    public boolean post(Runnable action) {
        postOnAnimation(action);
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The pending check cannot fire after detach, and a reattached gallery starts idle.
        removeCallbacks(mScrollFinishCheck);
        mScrolling = false;
        mTouching = false;
        super.onDetachedFromWindow();
    }

    /**
     * @return how far the children moved since they were last measured, taken from a child that
     *         is still attached (the step may have detached the others)
     */
    private int measureStep() {
        if (mTrackedPosition == INVALID_POSITION) {
            return 0;
        }
        int first = getFirstVisiblePosition();
        int count = getChildCount();
        for (int i = 0; i < mTrackedCount; i++) {
            // Example: tracked from position 5 with lefts {-1080, 0}, now first visible 6. For i =
            // 0 the index is -1 and is skipped. For i = 1 the index is 0, so dx =
            // getChildAt(0).getLeft() - 0.
            int index = mTrackedPosition + i - first;
            if (index >= 0 && index < count) {
                return getChildAt(index).getLeft() - mTrackedLefts[i];
            }
        }
        // When no child is shared with the last record, the step counts as 0 and is not reported.
        return 0;
    }

    /** Remembers where the children are, to measure the next scroll step. */
    private void rememberChildPosition() {
        int count = getChildCount();
        if (count == 0) {
            // With no children, the next step measures 0.
            mTrackedPosition = INVALID_POSITION;
            mTrackedCount = 0;
            return;
        }
        // The array only grows and is reused.
        if (mTrackedLefts.length < count) {
            mTrackedLefts = new int[count];
        }
        for (int i = 0; i < count; i++) {
            mTrackedLefts[i] = getChildAt(i).getLeft();
        }
        mTrackedCount = count;
        mTrackedPosition = getFirstVisiblePosition();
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
        // Example: width 1080 with no padding gives a centre of 540. A child at left 0 and 1080
        // wide also has centre 540, so it is centred. The 1 px tolerance absorbs rounding.
        int center = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        int childCenter = selected.getLeft() + selected.getWidth() / 2;
        return Math.abs(center - childCenter) <= 1;
    }
}
