package com.galtero.ui.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Page container holding the image, links and favorite layers.
 */
public class PageViewLayout extends RelativeLayout
{
    protected FavoriteLayerView favoriteView;

    public PageViewLayout(Context context)
    {
        super(context);
        throw new UnsupportedOperationException("gap");
    }

    public PageViewLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        throw new UnsupportedOperationException("gap");
    }

    public PageViewLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        throw new UnsupportedOperationException("gap");
    }

    public LinksLayerViewgroup getLinksLayer()
    {
        throw new UnsupportedOperationException("gap");
    }

    public ImageLayerView getImageLayer()
    {
        throw new UnsupportedOperationException("gap");
    }

    public FavoriteLayerView getFavoriteView()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void setWebLinksLoadEnable(boolean enable)
    {
        throw new UnsupportedOperationException("gap");
    }
}
