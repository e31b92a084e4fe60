package com.galtero.ui.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Horizontal bar of ToolButtons sharing the process-wide ToolBarState.
 */
public class ToolBar extends LinearLayout {

    protected ToolBarState state;

    public ToolBar(Context context) {
        super(context);
        init();
    }

    public ToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Initializes the bar; subclasses add their buttons here.
     */
    protected void init() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Adds a button with the given text and its enabled/disabled images.
     */
    public ToolButton addButton(String text, int enabledDrawable, int disabledDrawable) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Sets the background drawn under a pressed button of this bar.
     */
    public void setDownBackground(int drawableRes) {
        throw new UnsupportedOperationException("gap");
    }

    public ToolBarState getState() {
        throw new UnsupportedOperationException("gap");
    }
}
