package com.galtero.ui.toolbar;

/**
 * Process-wide key/value state shared by all toolbars (issue, page, ...).
 */
public class ToolBarState {

    private ToolBarState() {
        throw new UnsupportedOperationException("gap");
    }

    public static ToolBarState getInstance() {
        throw new UnsupportedOperationException("gap");
    }

    public Object get(String key) {
        throw new UnsupportedOperationException("gap");
    }

    public void set(String key, Object value) {
        throw new UnsupportedOperationException("gap");
    }
}
