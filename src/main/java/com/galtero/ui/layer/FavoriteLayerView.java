/*
 * Draws favorite markers over a one- or two-page spread. For each flagged page it paints a
 * page-curl image and a delete icon in that page's top corner, placed through the inherited scaler
 * built from the page rectangle. Callers must set the page rectangle and at least one flag before
 * anything is drawn.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.GalneRen.GalneRen.R;

public class FavoriteLayerView extends LayerView
{
    /**
     * Static, so the decoded bitmaps are shared by every instance and decoded only once, on the
     * first init().
     */
    private static Bitmap mDeleteBmp;
    private static Bitmap mCurlBmp;
    private Paint mPaint;
    private Matrix m;
    private Rect mCurlRect;
    private Rect mCurlDestRect;
    
    private Rect pageRect = null;
    
    /**
     * Index 0 is the left page and index 1 the right. An index outside 0..1 in setFavorite(int,
     * boolean) throws ArrayIndexOutOfBoundsException.
     */
    private boolean[] isFavorite = new boolean[2];
    
    public FavoriteLayerView(Context context)
    {
        super(context);
        init();
    }

    public FavoriteLayerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public FavoriteLayerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init()
    {
        if (mDeleteBmp == null)
            mDeleteBmp = BitmapFactory.decodeResource(getResources(),
                    R.drawable.delete);
        if (mCurlBmp == null)
            mCurlBmp = BitmapFactory.decodeResource(getResources(),
                    R.drawable.page_curl);

        mPaint = new Paint();
        mPaint.setColor(Color.RED);

        m = new Matrix();

        mCurlRect = new Rect();
        mCurlDestRect = new Rect();
    }

    public void setPageRect(Rect rect)
    {
        pageRect = rect;
    }

    /**
     * Single-page form: only the right-page flag is set.
     */
    public void setFavorite(boolean b)
    {
        isFavorite[1] = b;
    }
    
    public void setFavorite(int leftOrRight, boolean b)
    {
        isFavorite[leftOrRight] = b;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        // Calls onDraw after super.dispatchDraw so the markers paint over whatever the superclass
        // drew.
        onDraw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        
        if (pageRect != null && (isFavorite[0] || isFavorite[1]))
        {
            // The scaler is built once, from the view size and pageRect at the first draw; a later
            // setPageRect does not rebuild it.
            if (scaler == null)
            {
                scaler = new Scaler(getWidth(), getHeight());
                scaler.init(new RectF(pageRect));
            }
            
            int pagewidth = pageRect.width();
            int width = mDeleteBmp.getWidth();
            int x, y;
            Bitmap bmp;
            
            mCurlRect.set(0, 0, mCurlBmp.getWidth(), mCurlBmp.getHeight());
            if (isFavorite[0])
            {
                // Left page: mirrored curl in the top-left corner
                x = scaler.getScreenX(0);
                y = scaler.getScreenY(0);
                // The curl fills a square twice the delete icon's width. For example, a 32 px icon
                // gives a 64 px square starting at the page's top-left corner.
                mCurlDestRect.set(x, y, x + width * 2, y + width * 2);
                m.reset();
                m.postConcat(initMirrorMatrix());
                // A flipped copy of the curl is made on every draw and recycled right after
                // drawing, because the left corner needs the curl mirrored.
                bmp = Bitmap.createBitmap(mCurlBmp, 0, 0, mCurlBmp.getWidth(), mCurlBmp.getHeight(), m, true);
                canvas.drawBitmap(bmp, mCurlRect, mCurlDestRect, mPaint);
                bmp.recycle();
                canvas.drawBitmap(mDeleteBmp, x, y, mPaint);
            }
                
            if (isFavorite[1])
            {
                x = scaler.getScreenX(pagewidth - width);
                y = scaler.getScreenY(0);
                // Example: with x = 500 and an icon width of 32, the curl spans 468..532 and the
                // icon 500..532, so both share the right edge.
                mCurlDestRect.set(x - width, y, x + width, y + width * 2);
                canvas.drawBitmap(mCurlBmp, mCurlRect, mCurlDestRect, mPaint);
                canvas.drawBitmap(mDeleteBmp, x, y, mPaint);
            }
        }
        super.onDraw(canvas);
    }
    
    // Horizontal flip
    private Matrix initMirrorMatrix()
    {
        Matrix matrixMirror = new Matrix();
        // Scales x by -1 and leaves y unchanged, which is a horizontal flip.
        matrixMirror.setValues(new float[]{-1, 0,0, 0,1, 0, 0, 0,1});
        return matrixMirror;
    }
}
