package com.galtero.ui.toolbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Horizontal bar of ToolButtons sharing the process-wide ToolBarState.
 */
public class ToolBar extends LinearLayout {

    // Dark translucent background under the white button icons and texts.
    private static final int BACKGROUND_COLOR = Color.argb(204, 0, 0, 0);

    /**
     * The shared singleton, so every toolbar reads and writes the same values.
     */
    protected ToolBarState state;

    private int mDownBackground;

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
        state = ToolBarState.getInstance();
        // Buttons added before setDownBackground get 0; setDownBackground also updates buttons
        // already added.
        mDownBackground = 0;
        setOrientation(HORIZONTAL);
        // A background set in XML is kept; the default applies only when there is none.
        if (getBackground() == null) {
            setBackgroundColor(BACKGROUND_COLOR);
        }
    }

    /**
     * Adds a button with the given text and its enabled/disabled images.
     * The buttons share the width of the bar equally.
     */
    public ToolButton addButton(String text, int enabledDrawable, int disabledDrawable) {
        ToolButton button = new ToolButton(getContext(), this);
        button.setText(text);
        button.setEnableImage(enabledDrawable);
        button.setDisableImage(disabledDrawable);
        button.setDownBackground(mDownBackground);
        button.setClickable(true);

        // Width 0 with weight 1 splits the bar equally. E.g. 4 buttons on a 720 px bar get 180 px
        // each.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        addView(button, params);
        return button;
    }

    /**
     * Sets the background drawn under a pressed button of this bar.
     */
    public void setDownBackground(int drawableRes) {
        mDownBackground = drawableRes;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Only ToolButton children are updated; other children are skipped.
            if (child instanceof ToolButton) {
                ((ToolButton) child).setDownBackground(drawableRes);
            }
        }
    }

    public ToolBarState getState() {
        return state;
    }
}
