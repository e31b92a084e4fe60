package com.galtero.ui.layer;

import android.graphics.RectF;

import com.galtero.structure.links.Link;
import com.galtero.ui.action.Action;

/**
 * Binds the page-space rectangle of a link to the action run when the link is hit.
 */
public class LinkActivator
{
    public LinkActivator(Action action, Link link, RectF rect)
    {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * @param xOffset horizontal shift of the rectangle (width of the left page of a spread)
     */
    public LinkActivator(Action action, Link link, RectF rect, int xOffset)
    {
        throw new UnsupportedOperationException("gap");
    }

    public Link getLink()
    {
        throw new UnsupportedOperationException("gap");
    }

    public int getOffset()
    {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Tests whether the page point lies in the link rectangle and, if asked, runs the action.
     */
    public boolean hit(float x, float y, boolean executeAction)
    {
        throw new UnsupportedOperationException("gap");
    }
}
