package com.galtero.ui.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Base of the page overlay layers (image, links, favorites). All layers of a page
 * share a Scaler that maps page coordinates to screen coordinates.
 */
public abstract class LayerView extends ViewGroup
{
    protected Scaler scaler;

    public LayerView(Context context)
    {
        super(context);
    }

    public LayerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LayerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * @return the scaler of this layer
     */
    public Scaler getScaler()
    {
        return scaler;
    }

    /**
     * Sets the scaler of this layer.
     */
    public void setScaler(Scaler scaler)
    {
        this.scaler = scaler;
        // A new scaler moves and resizes the children and changes the drawing, so both layout and
        // drawing are redone.
        requestLayout();
        invalidate();
    }

    /**
     * Notifies that this layer has created a new scaler.
     */
    protected void callScalerChange(Scaler scaler)
    {
        // Unlike setScaler, this does not relayout. Only a PageViewLayout parent is told, so it
        // can pass the scaler to the other layers.
        this.scaler = scaler;

        final ViewParent parent = getParent();
        if (parent instanceof PageViewLayout)
            ((PageViewLayout) parent).onLayerScalerChange(this, scaler);
    }
}
