package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

/**
 * Default child view of an ordinary link in the links layer; its tag is a LinkviewData.
 */
public class LinkView extends View
{
    public LinkView(Context context)
    {
        super(context);
    }

    /**
     * Scales a link icon to the size of the link rectangle.
     */
    public static Bitmap resize(Bitmap bitmap, Rect rect)
    {
        throw new UnsupportedOperationException("gap");
    }
}
