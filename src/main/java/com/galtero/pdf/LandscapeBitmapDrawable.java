package com.galtero.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Draws 1 or 2 page bitmaps side by side, each one scaled into a linkWidth x linkHeight cell.
 */
public class LandscapeBitmapDrawable extends Drawable {

    public LandscapeBitmapDrawable(Bitmap[] pages, int linkWidth, int linkHeight) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * @return index of the page whose favorite area contains the point (x, y) given in
     *         drawable coordinates, or -1 if there is none
     */
    public int isPointInFavoriteArea(float x, float y) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void draw(Canvas canvas) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void setAlpha(int alpha) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public int getOpacity() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public int getIntrinsicWidth() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public int getIntrinsicHeight() {
        throw new UnsupportedOperationException("gap");
    }
}
