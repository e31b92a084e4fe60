package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Default child view of an ordinary link in the links layer; its tag is a LinkviewData.
 * While the link's show/fade animation runs it paints the half-transparent link colour
 * over the link rectangle (the icon, if any, is shown by the icon layout of the links layer).
 */
public class LinkView extends View
{
    private final Paint mPaint;

    public LinkView(Context context)
    {
        super(context);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(false);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        final Object tag = getTag();
        // Without a LinkviewData tag, nothing is painted.
        if (!(tag instanceof LinkviewData))
            return;

        final LinkviewData data = (LinkviewData) tag;
        if (data.isVisible() && data.isBackgroundShow())
        {
            mPaint.setColor(data.getColor());
            // Fills the whole view, so the view's bounds must be the link rectangle. Transparency
            // comes from the colour's alpha.
            canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        }
    }

    /**
     * Scales a link icon to the size of the link rectangle.
     * The icon keeps its aspect ratio and fits inside the rectangle.
     */
    public static Bitmap resize(Bitmap bitmap, Rect rect)
    {
        // Unusable input returns the same bitmap, unchanged.
        if (bitmap == null || bitmap.isRecycled() || rect == null || rect.width() <= 0
                || rect.height() <= 0)
            return bitmap;

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        if (width <= 0 || height <= 0)
            return bitmap;

        // Example: a 100 x 50 icon in a 40 x 40 rect gives scale 0.4, so 40 x 20.
        final float scale = Math.min((float) rect.width() / width, (float) rect.height() / height);
        // At least 1 px, because createScaledBitmap does not accept 0.
        final int newWidth = Math.max(1, Math.round(width * scale));
        final int newHeight = Math.max(1, Math.round(height * scale));

        // The same size returns the original. Otherwise the result is a new bitmap, and the
        // original stays with the caller.
        if (newWidth == width && newHeight == height)
            return bitmap;

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
