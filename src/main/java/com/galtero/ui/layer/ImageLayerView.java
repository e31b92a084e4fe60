package com.galtero.ui.layer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.GalneRen.GalneRen.R;
import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.helper.DisplayHelper;

public class ImageLayerView extends LayerView
{
    private final String LOG_TAG = getClass().getName().toString();

    private BitmapDrawable[] drawable;
    private int[] pageIndex;
    private Rect[] favoriteRect;
    private Paint paint;
    private Rect bounds;

    /**
     * Constructor Method, uses init() to let some necessary parameters initialized. 
     */

    public ImageLayerView(Context context)
    {
        super(context);
        init();
    }

    public ImageLayerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public ImageLayerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Set basic parameters for class member variables.
     */

    private void init()
    {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

    /**
     * Sets the issue page indexes of the bitmaps, left to right, for the favorite areas.
     */

    public void setPageIndex(int[] pageIndex)
    {
        this.pageIndex = pageIndex;
    }

    /**
     * Wraps a single bitmap into drawable and sets up the bounds and the favorite hit area in its top-right corner.
     */

    public void setSrc(Bitmap bitmap)
    {
        if (bitmap != null)
        {
            drawable = new BitmapDrawable[1];
            drawable[0] = new BitmapDrawable(getContext().getResources(),
                    bitmap);
            drawable[0].setFilterBitmap(true);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            bounds = new Rect(0, 0, width, height);

            int favoriteWidth = width / 8;
            int favoriteHeight = height / 8;

            favoriteRect = new Rect[1];
            favoriteRect[0] = new Rect(width - favoriteWidth, 0, width,
                    favoriteHeight);

            invalidate();
        }
    }

    /**
     * Along with alignTwoBitmapsByWidth(), aligns the bitmaps by width and stores them into drawable for onDraw(). 
     */

    public void setSrc(Bitmap[] bitmaps)
    {
        int i, count = bitmaps.length;
        drawable = new BitmapDrawable[count];
        int width = 0, height = 0;
        Resources res = getContext().getResources();

        Bitmap[] correctedBmp = alignTwoBitmapsByWidth(bitmaps);

        for (i = 0; i < count; i++)
        {
            if (correctedBmp[i] != null)
            {
                drawable[i] = new BitmapDrawable(res, correctedBmp[i]);
                width += correctedBmp[i].getWidth();
                height = Math.max(height, correctedBmp[i].getHeight());
            }
        }
        bounds = new Rect(0, 0, width, height);

        int favoriteWidth = width / (bitmaps.length * 8);
        int favoriteHeight = height / 8;

        favoriteRect = new Rect[2];
        favoriteRect[0] = new Rect(0, 0, favoriteWidth, favoriteHeight);
        favoriteRect[1] = new Rect(width - favoriteWidth, 0, width,
                favoriteHeight);
    }

    /**
     * For two bitmaps of different widths, redraws the one whose aspect ratio is further from the screen's
     * onto a background-filled bitmap of the other one's size, scaled to its width.
     */

    public static Bitmap[] alignTwoBitmapsByWidth(Bitmap[] src)
    {
        int[] width;
        int[] height;

        Bitmap ret[];
        int ndx1 = -1, ndx2 = -1;
        DisplayHelper dh = DisplayHelper.getInstance();

        ret = new Bitmap[src.length];
        width = new int[src.length];
        height = new int[src.length];

        Rect dstRect = new Rect();
        float[] ar;
        float viewAr;
        Resources res = GalteRoApplication.getInstance()
                .getResources();
        int bgColor = res.getColor(R.color.bg_default);

        System.arraycopy(src, 0, ret, 0, src.length);

        if (src.length != 2 || src[0] == null || src[1] == null)
            return ret; // Will work only with two chunks of split bitmap.

        width[0] = src[0].getWidth();
        height[0] = src[0].getHeight();
        width[1] = src[1].getWidth();
        height[1] = src[1].getHeight();

        if (width[0] == width[1])
            return ret; // No work to do.

        viewAr = (float) (2 * dh.getDisplayHeight()) / dh.getDisplayWidth();

        ar = new float[]
        {
            (float) height[0] / width[0], (float) height[1] / width[1]
        };

        // Object to redraw is the one which is further away from the screen size ratio. ndx2 is the object that stays unchanged.
        final float s = Math.abs(ar[1] - viewAr) - Math.abs(ar[0] - viewAr);
        if (s < 0)
        {
            ndx1 = 0;
            ndx2 = 1;
        }
        else if (s > 0)
        {
            ndx1 = 1;
            ndx2 = 0;
        }
        else
            return ret; // No work to do

        int correctedHeight = (int) (width[ndx2] * ar[ndx1]);

        ret[ndx1] = Bitmap.createBitmap(width[ndx2], height[ndx2],
                Bitmap.Config.ARGB_8888);
        ret[ndx1].eraseColor(bgColor);
        Canvas retCanvas = new Canvas(ret[ndx1]);

        dstRect.set(0, 0, width[ndx2], correctedHeight);
        retCanvas.drawBitmap(src[ndx1], null, dstRect, null);

        return ret;
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        onDraw(canvas);
    }
    
    /**
     * onDraw_chunkRect and onDraw_realRect are reused by onDraw() to avoid allocations while drawing.  
     */

    //Source rectangle of the chunk bitmap.
    private Rect onDraw_chunkRect = new Rect();

    //Chunk position in the unscaled page coordinates.
    private Rect onDraw_realRect  = new Rect();

    /**
     * Draws the bitmap chunks side by side, scaled to the screen. Creates the scaler on first use and reports it via callScalerChange().
     */

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (bounds != null && drawable != null)
        {
            if (scaler == null)
            {
                scaler = new Scaler(getWidth(), getHeight());
                scaler.init(new RectF(bounds));

                callScalerChange(scaler);
            }

            final int count = drawable.length;

            int shift = 0;
            for (int i = 0; i < count; i++)
            {
                if (drawable[i] == null)
                    continue;

                final Bitmap chunk = drawable[i].getBitmap();

                if (chunk.isRecycled())
                    continue;

                onDraw_chunkRect.set(0, 0, chunk.getWidth(), bounds.height());
                onDraw_realRect.set(shift, 0, shift + chunk.getWidth(), bounds
                        .height());

                Rect drawRect = scaler.getScreenRect(onDraw_realRect);

                canvas.drawBitmap(chunk, onDraw_chunkRect, drawRect, paint);

                shift += chunk.getWidth();
            }
        }
    }

    /**
     * If the screen coordinates x, y fall inside a favorite area, calls favoriteActionOnPage() of the parent PageActivity.
     * Returns true on a hit.
     */

    public boolean hitAddFavorite(final int x, final int y)
    {
        boolean result = false;

        if (scaler == null)
        {
            scaler = new Scaler(getWidth(), getHeight());
            try
            {
                scaler.init(new RectF(bounds));

                callScalerChange(scaler);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (favoriteRect != null)
        {
            for (int i = 0; i < favoriteRect.length; i++)
            {
                result = favoriteRect[i].contains((int) scaler.getRealX(x),
                        (int) scaler.getRealY(y));
                if (result)
                {
                    Context context = getContext();
                    if (context instanceof PageActivity)
                    {
                        PageActivity parent = (PageActivity) context;
                        parent.favoriteActionOnPage(pageIndex[i]);
                    }
                    break;
                }
            }
        }

        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
    }
}
