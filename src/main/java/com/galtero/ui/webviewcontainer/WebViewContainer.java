/*
 * Holds one process-wide WebViewLayout: init replaces any earlier holder, finish removes the
 * layout's children and clears it, and getInstance returns null before init or after finish.
 */
package com.galtero.ui.webviewcontainer;

public class WebViewContainer {
    public static WebViewContainer instance = null;
    private WebViewLayout mLayout;
    public static void init(WebViewLayout layout) {
        instance = new WebViewContainer(layout);
    }
    private WebViewContainer(WebViewLayout layout) {
        mLayout = layout;
    }
    public static void finish() {
        if (instance != null) {
            instance.mLayout.removeAllViews();
        }
        instance = null;
    }
    public static WebViewContainer getInstance() {
        return instance;
    }
    public WebViewLayout getLayout() {
        return mLayout;
    }
}
