/*
 * Draws a toolbar button as an icon bitmap, scaled to fit the area above a one-line text label,
 * and sizes itself from that bitmap and text. Each draw picks the enabled or disabled bitmap and
 * the enabled, selected or disabled paint from this view's enabled state, the parent ToolBar's
 * enabled state and the current flag. The setters for images and text request a new layout and a
 * redraw, because both measured sizes and drawing depend on them. While pressed, the view can swap
 * in an optional background resource.
 */
package com.galtero.ui.toolbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.GalneRen.GalneRen.R;
import com.galtero.helper.DisplayHelper;

import java.io.IOException;
import java.io.InputStream;

public class ToolButton extends View{
    
    private static final String LOG_TAG = "ToolButton";
    private static final boolean DEBUG = false;
    
    /**
     * Label drawn under the icon; when null no text is drawn and it adds no width when measuring.
     */
    protected String text;
    protected Bitmap mEnabledBitmap;
    protected Bitmap mDisabledBitmap;
    protected Paint enabledPaint;
    protected Paint disablePaint;
    /**
     * Used instead of enabledPaint when the button is current and both it and its parent are
     * enabled.
     */
    protected Paint selectedPaint;
    /**
     * Its isEnabled() is checked with this view's own state in onDraw and onTouchEvent, so
     * disabling the toolbar greys every button.
     */
    protected ToolBar parent;
    private boolean current;
    
    /**
     * Cached from enabledPaint; the three paints always share one text size, so one set of metrics
     * serves all of them.
     */
    private Paint.FontMetrics mTextMetrics;
    /**
     * These rects and the matrix are reused on every draw, so onDraw allocates nothing.
     */
    private RectF mIconRect;
    private RectF mBitmapRect;
    private Matrix mIconMatrix;
    
    /**
     * Drawable resource id shown while pressed; 0 turns the pressed background off.
     */
    private int downBackground;
    
    public ToolButton(Context context, AttributeSet attrs, int defStyle, ToolBar parent) {
        super(context, attrs, defStyle);
        this.parent = parent;
        init();
    }

    public ToolButton(Context context, AttributeSet attrs, ToolBar parent) {
        super(context, attrs);
        this.parent = parent;
        init();
    }

    public ToolButton(Context context, ToolBar parent) {
        super(context);
        this.parent = parent;
        init();
    }
    
    /**
     * All three constructors call this after storing parent, so parent is set before any paint or
     * padding work.
     */
    protected void init() {
        DisplayHelper dh = DisplayHelper.getInstance();
        dh.init(null);
        float density = dh.getDisplayMetrics().density;
        // Padding is 5 density-independent pixels on each side, e.g. 10 px on a density 2.0
        // screen.
        setPadding((int) (5 * density), (int) (5 * density), (int) (5 * density), (int) (5 * density));
        Resources res = getContext().getResources();
        
        downBackground = 0;
        
        enabledPaint = new Paint();
        // Raw pixels, not scaled by density; setTextSize replaces it.
        enabledPaint.setTextSize(8);
        enabledPaint.setAntiAlias(true);
        enabledPaint.setColor(res.getColor(R.color.enable_btn));
        // Copied from enabledPaint so they share its text size and anti-aliasing and differ only
        // in colour.
        disablePaint = new Paint(enabledPaint);
        disablePaint.setColor(res.getColor(R.color.disable_btn));
        selectedPaint = new Paint(enabledPaint);
        selectedPaint.setColor(res.getColor(R.color.select_btn));
        
        mIconRect = new RectF();
        mBitmapRect = new RectF();
        mIconMatrix = new Matrix();
        mTextMetrics = new Paint.FontMetrics();
        // Fills the cached metrics once the text size is final; onDraw and measureHeight read
        // them.
        enabledPaint.getFontMetrics(mTextMetrics);
    }
    
    public void setEnableImage(int enableImage) {
        Resources res = getContext().getResources();
        // Decodes the raw resource stream into a bitmap; a failure while closing the stream is
        // ignored.
        InputStream is = res.openRawResource(enableImage);
        mEnabledBitmap = BitmapFactory.decodeStream(is);
        try{
            is.close();
        }
        catch(IOException e){
        }
        // The bitmap's size feeds measureWidth and measureHeight, so a new layout pass is needed,
        // not only a redraw.
        requestLayout();
        invalidate();
    }

    public void setDisableImage(int disableImage) {
        Resources res = getContext().getResources();
        InputStream is = res.openRawResource(disableImage);
        mDisabledBitmap = BitmapFactory.decodeStream(is);
        try{
            is.close();
        }
        catch(IOException e){
        }
        requestLayout();
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        requestLayout();
        invalidate();
    }
    
    public boolean isCurrent() {
        return current;
    }

    /**
     * Only stores the flag; it changes the paint at the next onDraw.
     */
    public void setCurrent(boolean current) {
        this.current = current;
    }
    
    public int getDownBackground() {
        return downBackground;
    }

    public void setDownBackground(int downBackground) {
        this.downBackground = downBackground;
    }
    
    public void setTextSize(float textSize) {
        enabledPaint.setTextSize(textSize);
        disablePaint.setTextSize(textSize);
        selectedPaint.setTextSize(textSize);
        // Metrics depend on text size, so they are refreshed here to keep layout and text
        // placement in step.
        enabledPaint.getFontMetrics(mTextMetrics);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        Bitmap bmp;
        // A button counts as enabled only if it and its parent ToolBar are both enabled.
        if (isEnabled() && parent.isEnabled()) {
            bmp = mEnabledBitmap;
        } else {
            bmp = mDisabledBitmap;
        }
        
        Paint currentPaint;
        if (isEnabled() && parent.isEnabled()) {
            if (current) {
                currentPaint = selectedPaint;
            } else {
                currentPaint = enabledPaint;
            }
        } else {
            currentPaint = disablePaint;
        }
        
        
        int w = getWidth();
        
        int bmpY1 = getPaddingTop();
        // Bottom edge of the icon area: the text's ascent is reserved above the bottom padding.
        // Example: height 60, padding 5, ascent -8 gives bmpY2 = 47.
        int bmpY2 = getHeight() - getPaddingBottom() - (int)-mTextMetrics.ascent;

        
        if (text != null) {
            // Centres the label horizontally, e.g. width 80 and text width 30 give x = 25.
            int x = (int) (w / 2 - enabledPaint.measureText(text) / 2);
            // The baseline is bmpY2 plus the ascent, which puts it on the bottom padding edge,
            // e.g. 47 + 8 = 55 for a height of 60.
            canvas.drawText(text, x, bmpY2 - mTextMetrics.ascent, currentPaint);
        }
        
        mBitmapRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
        mIconRect.set(0, bmpY1, w, bmpY2);
        
        // Maps the bitmap onto the full-width icon area with its aspect ratio kept and centred;
        // setRectToRect returns false when the source rect is empty.
        if (!mIconMatrix.setRectToRect(mBitmapRect, mIconRect,
                Matrix.ScaleToFit.CENTER)) {
            throw new IllegalStateException("ToolButton.onDraw(...): null bitmap");
        }
        
        if(bmp == null) {
            throw new IllegalStateException("ToolButton.onDraw(...): null bitmap");
        }
        if(bmp.isRecycled()) {
            throw new IllegalStateException("ToolButton.onDraw(...): recycled bitmap");
        }
        if (mBitmapRect.isEmpty()) {
            throw new IllegalStateException("ToolButton.onDraw(...): invalid bitmap rect ("
                    + mBitmapRect.left + "," + mBitmapRect.top + ")-("
                    + mBitmapRect.right + "," + mBitmapRect.bottom + ")");
        }
        if (mIconRect.isEmpty()) {
            throw new IllegalStateException("ToolButton.onDraw(...): invalid icon rect ("
                    + mIconRect.left + "," + mIconRect.top + ")-("
                    + mIconRect.right + "," + mIconRect.bottom + ")");
        }
            
        canvas.drawBitmap(bmp, mIconMatrix, currentPaint);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pressed-state background handling; the super call below still runs for every action, so
        // normal click handling is kept.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The pressed background is shown only when the feature is on and the button and
            // toolbar are enabled.
            if (downBackground != 0 && isEnabled() && parent.isEnabled()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        setBackgroundResource(downBackground);
                    }
                });
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_OUTSIDE:
            // Cleared whenever the feature is on, whatever the enabled state, so a background set
            // on press is always removed on release.
            if (downBackground != 0) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        setBackgroundResource(0);
                    }
                });
            }
            break;
        }
        return super.onTouchEvent(event);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }

    /**
     * Without an EXACTLY spec, the width is the wider of text and bitmap plus horizontal padding.
     * Example: bitmap 48, text 30, padding 5 + 5 gives 58, cut to 50 under AT_MOST 50.
     */
    private int measureWidth(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            int bw = 0;
            // The enabled bitmap's size takes priority; the disabled one is only used when there
            // is no enabled one.
            if (mEnabledBitmap != null) {
                bw = mEnabledBitmap.getWidth();
            } else if (mDisabledBitmap != null) {
                bw = mDisabledBitmap.getWidth();
            }
            // Measure the text
            float textWidth = text != null ? enabledPaint.measureText(text) : 0;
            result = (int) Math.max(textWidth, bw) + getPaddingLeft() + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {

            // Line height from the font's top to bottom, plus top padding.
            int textHeight = (int) (-mTextMetrics.top + mTextMetrics.bottom) + getPaddingTop();
            // Example: top -10, bottom 3, padding 5 each and a 48 px bitmap give 13 + 5 + 5 + 48 =
            // 71.
            int h = getPaddingBottom() + textHeight;
            if (mEnabledBitmap != null) {
                h += mEnabledBitmap.getHeight();
            } else if (mDisabledBitmap != null) {
                h += mDisabledBitmap.getHeight();
            }
            
            result = h;
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
}
