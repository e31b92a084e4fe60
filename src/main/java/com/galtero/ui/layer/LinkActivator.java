package com.galtero.ui.layer;

import android.graphics.RectF;

import com.galtero.structure.links.Link;
import com.galtero.ui.action.Action;

/**
 * Binds the page-space rectangle of a link to the action run when the link is hit.
 */
public class LinkActivator
{
    private final Action mAction;
    private final Link mLink;
    // Link rectangle in the coordinates of the links layer (shifted by mOffset).
    private final RectF mRect;
    private final int mOffset;

    public LinkActivator(Action action, Link link, RectF rect)
    {
        this(action, link, rect, 0);
    }

    /**
     * @param xOffset horizontal shift of the rectangle (width of the left page of a spread)
     */
    public LinkActivator(Action action, Link link, RectF rect, int xOffset)
    {
        mAction = action;
        mLink = link;
        mOffset = xOffset;
        // Copied, so later changes to the caller's rect do not move the link. The offset is
        // applied only here.
        mRect = new RectF(rect);
        mRect.offset(xOffset, 0f);
    }

    public Link getLink()
    {
        return mLink;
    }

    public int getOffset()
    {
        return mOffset;
    }

    /**
     * Tests whether the page point lies in the link rectangle and, if asked, runs the action.
     */
    public boolean hit(float x, float y, boolean executeAction)
    {
        // RectF.contains includes the left and top edges and excludes the right and bottom. An
        // empty rect never hits.
        if (!mRect.contains(x, y))
            return false;

        // A hit returns true even when no action runs.
        if (executeAction && mAction != null)
            mAction.action();

        return true;
    }
}
