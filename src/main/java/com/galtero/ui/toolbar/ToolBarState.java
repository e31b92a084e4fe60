package com.galtero.ui.toolbar;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide key/value state shared by all toolbars (issue, page, ...).
 */
public class ToolBarState {

    private static ToolBarState sInstance;

    private final Map<String, Object> mValues;

    private ToolBarState() {
        mValues = new HashMap<String, Object>();
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized ToolBarState getInstance() {
        if (sInstance == null) {
            sInstance = new ToolBarState();
        }
        return sInstance;
    }

    /**
     * @return the value stored under key, or null
     */
    public Object get(String key) {
        // HashMap is not thread-safe, so every access locks mValues.
        synchronized (mValues) {
            return mValues.get(key);
        }
    }

    /**
     * Stores value under key; a null value removes the key.
     */
    public void set(String key, Object value) {
        synchronized (mValues) {
            // A null is never stored, so get returns null only for a missing key.
            if (value == null) {
                mValues.remove(key);
            } else {
                mValues.put(key, value);
            }
        }
    }
}
