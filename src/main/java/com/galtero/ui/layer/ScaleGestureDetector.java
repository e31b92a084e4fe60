package com.galtero.ui.layer;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Pinch-zoom gesture detector.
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

    public ScaleGestureDetector(Context context, OnScaleGestureListener listener)
    {
        throw new UnsupportedOperationException("gap");
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        throw new UnsupportedOperationException("gap");
    }

    public float getFocusX()
    {
        throw new UnsupportedOperationException("gap");
    }

    public float getFocusY()
    {
        throw new UnsupportedOperationException("gap");
    }

    public float getScaleFactor()
    {
        throw new UnsupportedOperationException("gap");
    }
}
