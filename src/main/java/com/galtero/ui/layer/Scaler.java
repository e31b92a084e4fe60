package com.galtero.ui.layer;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Linear map between a source rectangle in page coordinates and the view size.
 */
public class Scaler
{
    public Scaler(int viewWidth, int viewHeight)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void init(RectF src)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void init(float left, float top, float right, float bottom)
    {
        throw new UnsupportedOperationException("gap");
    }

    public int getiWidth()
    {
        throw new UnsupportedOperationException("gap");
    }

    public int getiHeight()
    {
        throw new UnsupportedOperationException("gap");
    }

    public int getScreenX(float x)
    {
        throw new UnsupportedOperationException("gap");
    }

    public int getScreenY(float y)
    {
        throw new UnsupportedOperationException("gap");
    }

    public int getScreenWidth(float x1, float x2)
    {
        throw new UnsupportedOperationException("gap");
    }

    public int getScreenHeight(float y1, float y2)
    {
        throw new UnsupportedOperationException("gap");
    }

    public int getFloorScreenX(float x)
    {
        throw new UnsupportedOperationException("gap");
    }

    public int getFloorScreenY(float y)
    {
        throw new UnsupportedOperationException("gap");
    }

    public float getRealX(int x)
    {
        throw new UnsupportedOperationException("gap");
    }

    public float getRealY(int y)
    {
        throw new UnsupportedOperationException("gap");
    }

    public float getScale()
    {
        throw new UnsupportedOperationException("gap");
    }

    public Rect getScreenRect(Rect real)
    {
        throw new UnsupportedOperationException("gap");
    }
}
