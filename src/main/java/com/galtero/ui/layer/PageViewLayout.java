package com.galtero.ui.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.galtero.ui.adapter.PageAdapter;

/**
 * Page container holding the image, links and favorite layers.
 * The layers are created in code and fill the container: the image layer at index 0
 * (subclasses insert their own page views right above it), then the links layer and
 * the favorite layer on top.
 * While the container is enabled it handles taps itself: a tap runs the link under it,
 * or, if no link is hit, the favorite corner of the image layer. Subclasses that leave
 * gesture handling to their controllers disable the container.
 */
public class PageViewLayout extends RelativeLayout
{
    protected FavoriteLayerView favoriteView;

    private ImageLayerView mImageLayer;
    private LinksLayerViewgroup mLinksLayer;
    private GestureDetector mTapDetector;

    public PageViewLayout(Context context)
    {
        super(context);
        initLayers(context);
    }

    public PageViewLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initLayers(context);
    }

    public PageViewLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initLayers(context);
    }

    /**
     * Creates the layers and adds them as full-size children.
     */
    private void initLayers(Context context)
    {
        mImageLayer = new ImageLayerView(context);
        mLinksLayer = new LinksLayerViewgroup(context);
        favoriteView = new FavoriteLayerView(context);

        // Index 0 keeps the image layer drawn below everything; subclasses insert their views
        // right above it.
        addView(mImageLayer, 0, newLayerParams());
        addView(mLinksLayer, newLayerParams());
        addView(favoriteView, newLayerParams());
    }

    private static RelativeLayout.LayoutParams newLayerParams()
    {
        return new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
    }

    public LinksLayerViewgroup getLinksLayer()
    {
        return mLinksLayer;
    }

    public ImageLayerView getImageLayer()
    {
        return mImageLayer;
    }

    public FavoriteLayerView getFavoriteView()
    {
        return favoriteView;
    }

    /**
     * Allows or forbids the web overlays of the links layer to load their content.
     */
    public void setWebLinksLoadEnable(boolean enable)
    {
        mLinksLayer.setWebLinkLoadEnabled(enable);
    }

    /**
     * Called by a layer that has created a new scaler: the layers drawn above it are redrawn.
     */
    void onLayerScalerChange(LayerView layer, Scaler scaler)
    {
        // Only the favorite layer, which is on top, is redrawn; a change reported by the favorite
        // layer itself redraws nothing.
        if (layer != favoriteView && favoriteView != null)
            favoriteView.invalidate();
    }

    /**
     * The adapter that made this page (set as its tag) learns where the page was touched: the
     * reader looks the point up when the gallery reports the click.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Recorded on every ACTION_DOWN, before the children see the event and even while the
        // container is disabled.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getTag() instanceof PageAdapter)
            ((PageAdapter) getTag()).setLastClickPoint((int) event.getX(), (int) event.getY());
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A disabled container leaves the event to the default RelativeLayout handling.
        if (!isEnabled())
            return super.onTouchEvent(event);

        // Created lazily on the first touch received while the container is enabled.
        if (mTapDetector == null)
            mTapDetector = new GestureDetector(getContext(), new TapListener());

        mTapDetector.onTouchEvent(event);
        // Always true, so the container keeps getting the rest of the stream that the detector
        // needs.
        return true;
    }

    /**
     * Runs the link under a tap, else checks the favorite corner of the image layer.
     */
    private boolean handleTap(float x, float y)
    {
        final LinksLayerViewgroup links = mLinksLayer;
        // A layer that is hidden or has no scaler yet cannot map a point and is skipped.
        if (links != null && links.getVisibility() == View.VISIBLE && links.getScaler() != null)
        {
            // Converted to the layer's own coordinates; layers fill the container, so these
            // offsets are normally 0.
            final int lx = (int) x - links.getLeft();
            final int ly = (int) y - links.getTop();
            // A link hit wins; the favorite corner is only tried when no link is under the tap.
            if (links.hit(lx, ly, true))
                return true;
        }

        final ImageLayerView image = mImageLayer;
        if (image != null && image.getVisibility() == View.VISIBLE && image.getScaler() != null)
        {
            final int ix = (int) x - image.getLeft();
            final int iy = (int) y - image.getTop();
            return image.hitAddFavorite(ix, iy);
        }

        return false;
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // Claiming the down event lets the detector keep tracking the gesture and report
            // onSingleTapUp.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return handleTap(e.getX(), e.getY());
        }
    }
}
