package com.galtero.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws 1 or 2 page bitmaps side by side, each one scaled into a linkWidth x linkHeight cell.
 */
public class LandscapeBitmapDrawable extends Drawable {

    /** The favorite area of a page is 1/FAVORITE_AREA_PART of its width and height (as in ImageLayerView). */
    private static final int FAVORITE_AREA_PART = 8;

    private final Bitmap[] mPages;

    private final int mLinkWidth;

    private final int mLinkHeight;

    private final Paint mPaint;

    private final Rect mSrcRect = new Rect();

    private final Rect mDstRect = new Rect();

    public LandscapeBitmapDrawable(Bitmap[] pages, int linkWidth, int linkHeight) {
        // The array is copied, so later changes to the caller's array do not change what is drawn.
        // The bitmaps themselves are shared.
        mPages = (pages != null) ? pages.clone() : new Bitmap[0];
        mLinkWidth = linkWidth;
        mLinkHeight = linkHeight;
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }

    /**
     * @return index of the page whose favorite area contains the point (x, y) given in
     *         drawable coordinates, or -1 if there is none
     */
    public int isPointInFavoriteArea(float x, float y) {
        int count = mPages.length;
        if (count == 0 || mLinkWidth <= 0 || mLinkHeight <= 0) {
            return -1;
        }
        // For cells of 800 x 1000 the area is 100 x 125 px.
        float areaWidth = (float) mLinkWidth / FAVORITE_AREA_PART;
        float areaHeight = (float) mLinkHeight / FAVORITE_AREA_PART;
        // Only the top band of height/8 can hold an area; both edges are inclusive.
        if (y < 0 || y > areaHeight) {
            return -1;
        }
        // the last (or only) page has its area in its top-right corner
        float right = (float) count * mLinkWidth;
        if (x >= right - areaWidth && x <= right) {
            return count - 1;
        }
        // the first page of a spread has its area in its top-left corner
        if (count > 1 && x >= 0 && x <= areaWidth) {
            return 0;
        }
        return -1;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        for (int i = 0; i < mPages.length; i++) {
            Bitmap page = mPages[i];
            // A null or recycled slot leaves its cell undrawn.
            if (page == null || page.isRecycled()) {
                continue;
            }
            mSrcRect.set(0, 0, page.getWidth(), page.getHeight());
            // Cell i starts at bounds.left + i * linkWidth and always has the link size, whatever
            // the bounds are.
            mDstRect.set(bounds.left + i * mLinkWidth, bounds.top,
                    bounds.left + (i + 1) * mLinkWidth, bounds.top + mLinkHeight);
            canvas.drawBitmap(page, mSrcRect, mDstRect, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Undrawn cells and setAlpha leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return mPages.length * mLinkWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mLinkHeight;
    }
}
