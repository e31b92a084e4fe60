package com.galtero.ui.layer;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Pinch-zoom gesture detector, the app's own copy of the platform's ScaleGestureDetector
 * (same constructor, methods and listener).
 * The span is the average distance of the pointers from their focal point; the scale
 * factor is the current span over the span of the last event whose onScale returned true
 * (a listener that always returns false gets the factor since the start of the gesture).
 */
public class ScaleGestureDetector
{
    /**
     * Receives the pinch-zoom events of a ScaleGestureDetector.
     */
    public interface OnScaleGestureListener
    {
        /**
         * Called while the pinch goes on.
         * @return true if the event was handled and the scale factor must be reset
         */
        boolean onScale(ScaleGestureDetector detector);

        /**
         * Called when a pinch starts.
         * @return true if the detector must go on with this gesture
         */
        boolean onScaleBegin(ScaleGestureDetector detector);

        /**
         * Called when a pinch ends.
         */
        void onScaleEnd(ScaleGestureDetector detector);
    }

    // Smallest span (in dp) at which a pinch is recognised.
    private static final float MIN_SPAN_DP = 16f;

    private final OnScaleGestureListener mListener;

    private float mFocusX;
    private float mFocusY;

    private float mCurrSpan;
    private float mPrevSpan;
    private float mInitialSpan;

    private boolean mInProgress;

    private final int mSpanSlop;
    private final int mMinSpan;

    public ScaleGestureDetector(Context context, OnScaleGestureListener listener)
    {
        mListener = listener;
        // A pinch starts only once the span has moved more than twice the touch slop away from its
        // baseline.
        mSpanSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
        // Converted from dp to pixels and rounded; for example, density 2.0 gives 32 px.
        mMinSpan = (int) (MIN_SPAN_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        final int action = event.getActionMasked();

        final boolean streamComplete = action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL;

        if (action == MotionEvent.ACTION_DOWN || streamComplete)
        {
            // A new gesture starts or the stream ends: close any pinch in progress.
            if (mInProgress)
            {
                mListener.onScaleEnd(this);
                mInProgress = false;
                mInitialSpan = 0f;
            }

            // On UP or CANCEL no focus or span is computed.
            if (streamComplete)
                return true;
        }

        final boolean configChanged = action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_POINTER_DOWN;

        final boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
        // The pointer being lifted is left out of the focus and span, so they describe the
        // pointers that stay down.
        final int skipIndex = pointerUp ? event.getActionIndex() : -1;

        // Focal point: average of the pointers that stay down.
        final int count = event.getPointerCount();
        // div is 0 only when no pointer stays down; focus and span are then 0.
        final int div = pointerUp ? count - 1 : count;
        float sumX = 0f, sumY = 0f;
        for (int i = 0; i < count; i++)
        {
            if (skipIndex == i)
                continue;
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        final float focusX = div > 0 ? sumX / div : 0f;
        final float focusY = div > 0 ? sumY / div : 0f;

        // Span: average distance of the pointers from the focal point, doubled.
        float devSumX = 0f, devSumY = 0f;
        for (int i = 0; i < count; i++)
        {
            if (skipIndex == i)
                continue;
            devSumX += Math.abs(event.getX(i) - focusX);
            devSumY += Math.abs(event.getY(i) - focusY);
        }
        final float devX = div > 0 ? devSumX / div : 0f;
        final float devY = div > 0 ? devSumY / div : 0f;
        // For example, two pointers at x=100 and x=300 give focus 200 and deviation 100, so spanX
        // is 200, their distance.
        final float spanX = devX * 2f;
        final float spanY = devY * 2f;
        final float span = (float) Math.hypot(spanX, spanY);

        final boolean wasInProgress = mInProgress;
        mFocusX = focusX;
        mFocusY = focusY;

        // Any pointer change ends the pinch, so the factor never jumps when the pointer set
        // changes.
        if (mInProgress && (span < mMinSpan || configChanged))
        {
            mListener.onScaleEnd(this);
            mInProgress = false;
            mInitialSpan = span;
        }

        if (configChanged)
        {
            // The baseline is reset on every pointer change, so the slop is measured from the
            // latest pointer set.
            mInitialSpan = mPrevSpan = mCurrSpan = span;
        }

        // wasInProgress lets a pinch that was just ended by a pointer change restart at once,
        // without the slop.
        if (!mInProgress && count - (pointerUp ? 1 : 0) >= 2 && span >= mMinSpan
                && (wasInProgress || Math.abs(span - mInitialSpan) > mSpanSlop))
        {
            mPrevSpan = mCurrSpan = span;
            // The listener may refuse the gesture, in which case onScale is not called.
            mInProgress = mListener.onScaleBegin(this);
        }

        if (action == MotionEvent.ACTION_MOVE)
        {
            mCurrSpan = span;

            boolean updatePrev = true;
            // While no pinch is in progress, prev always follows curr, so the factor stays 1.
            if (mInProgress)
                updatePrev = mListener.onScale(this);

            if (updatePrev)
                mPrevSpan = mCurrSpan;
        }

        return true;
    }

    public float getFocusX()
    {
        return mFocusX;
    }

    public float getFocusY()
    {
        return mFocusY;
    }

    public float getScaleFactor()
    {
        // A zero previous span gives 1 instead of a division by zero.
        return mPrevSpan > 0f ? mCurrSpan / mPrevSpan : 1f;
    }
}
