package com.galtero.ui.layer;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Linear map between a source rectangle in page coordinates and the view size.
 * The source rectangle is fitted into the view keeping its aspect ratio and centred,
 * the same way the page bitmap is fitted into the page view.
 */
public class Scaler
{
    private final int mViewWidth;
    private final int mViewHeight;

    // Top-left corner of the source rectangle in page coordinates.
    private float mSrcLeft;
    private float mSrcTop;

    // Screen pixels per page unit; 0 while the scaler has no usable source or view size.
    private float mScale;

    // Screen position of the source rectangle's top-left corner.
    private float mOffsetX;
    private float mOffsetY;

    public Scaler(int viewWidth, int viewHeight)
    {
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        mSrcLeft = 0f;
        mSrcTop = 0f;
        mScale = 0f;
        mOffsetX = 0f;
        mOffsetY = 0f;
    }

    public void init(RectF src)
    {
        init(src.left, src.top, src.right, src.bottom);
    }

    public void init(float left, float top, float right, float bottom)
    {
        final float srcWidth = right - left;
        final float srcHeight = bottom - top;

        mSrcLeft = left;
        mSrcTop = top;

        // With a zero scale every page point maps to the screen origin, and getRealX/Y return the
        // source corner.
        if (srcWidth <= 0f || srcHeight <= 0f || mViewWidth <= 0 || mViewHeight <= 0)
        {
            // Nothing to map yet (the view or the page has no size).
            mScale = 0f;
            mOffsetX = 0f;
            mOffsetY = 0f;
            return;
        }

        // The smaller ratio makes the whole source fit. For example, a 1000x800 view and a 500x500
        // source give scale 1.6, an 800x800 image, offsetX 100 and offsetY 0.
        mScale = Math.min(mViewWidth / srcWidth, mViewHeight / srcHeight);
        mOffsetX = (mViewWidth - srcWidth * mScale) / 2f;
        mOffsetY = (mViewHeight - srcHeight * mScale) / 2f;
    }

    /**
     * @return width of the view this scaler maps to
     */
    public int getiWidth()
    {
        return mViewWidth;
    }

    /**
     * @return height of the view this scaler maps to
     */
    public int getiHeight()
    {
        return mViewHeight;
    }

    public int getScreenX(float x)
    {
        return Math.round(toScreenX(x));
    }

    public int getScreenY(float y)
    {
        return Math.round(toScreenY(y));
    }

    /**
     * @return screen width of the page segment x1..x2
     */
    public int getScreenWidth(float x1, float x2)
    {
        // Sizes use only the scale; the offset cancels out.
        return Math.round((x2 - x1) * mScale);
    }

    /**
     * @return screen height of the page segment y1..y2
     */
    public int getScreenHeight(float y1, float y2)
    {
        return Math.round((y2 - y1) * mScale);
    }

    public int getFloorScreenX(float x)
    {
        // Floor gives the pixel that contains the point, where getScreenX rounds to the nearest
        // one: 10.6 gives 10 here and 11 there.
        return (int) Math.floor(toScreenX(x));
    }

    public int getFloorScreenY(float y)
    {
        return (int) Math.floor(toScreenY(y));
    }

    /**
     * @return page coordinate of the screen column x
     */
    public float getRealX(int x)
    {
        if (mScale == 0f)
            return mSrcLeft;
        // Inverse of toScreenX; screen positions in the margins map outside the source rectangle.
        return mSrcLeft + (x - mOffsetX) / mScale;
    }

    /**
     * @return page coordinate of the screen row y
     */
    public float getRealY(int y)
    {
        if (mScale == 0f)
            return mSrcTop;
        return mSrcTop + (y - mOffsetY) / mScale;
    }

    /**
     * @return screen pixels per page unit
     */
    public float getScale()
    {
        return mScale;
    }

    /**
     * @return the screen rectangle of a rectangle given in page coordinates
     */
    public Rect getScreenRect(Rect real)
    {
        // Corners are mapped separately with rounding, so the width may differ by one from
        // getScreenWidth.
        return new Rect(getScreenX(real.left), getScreenY(real.top),
                getScreenX(real.right), getScreenY(real.bottom));
    }

    private float toScreenX(float x)
    {
        return mOffsetX + (x - mSrcLeft) * mScale;
    }

    private float toScreenY(float y)
    {
        return mOffsetY + (y - mSrcTop) * mScale;
    }
}
