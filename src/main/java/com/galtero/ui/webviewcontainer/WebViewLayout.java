/*
 * Hosts three full-size AbsoluteLayout page containers, stored in a SparseArray under keys 1, 2
 * and 3, where key 2 is the visible page and 1 and 3 are its left and right neighbours. A
 * container's key alone decides its horizontal offset, so paging rotates the keys and then lays
 * the containers out again, while their order as children never changes. Scrolling hides the
 * containers; finishing resets the scroll, shows them again and posts a relayout. New WebViews are
 * posted into the key 2 container.
 */
package com.galtero.ui.webviewcontainer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class WebViewLayout extends FrameLayout {
    /**
     * Number of page containers; the methods below also use the literal keys 1, 2 and 3.
     */
    private static final int WEBVIEW_CONTAINERS_NUM = 3;
   
    /**
     * Keys 1 to 3 map to containers; the values rotate as pages change.
     */
    private SparseArray<AbsoluteLayout> mWebViewContainers;
    
    public WebViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public WebViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WebViewLayout(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context ct) {
        mWebViewContainers = new SparseArray<AbsoluteLayout>();
        // i counts the containers while n is the 1-based key each gets; each is also added as a
        // child, in key order.
        for(int i = 0, n = 1; i < WEBVIEW_CONTAINERS_NUM; i++, n++) {
            AbsoluteLayout nextWVC = new AbsoluteLayout(ct);
            nextWVC.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            mWebViewContainers.put(n, nextWVC);
            addView(nextWVC);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Margins depend on the measured width, so they are only set once that width is known.
        if (width > 0) {
            setContainerMargins(width);
        }
    }
    
    /**
     * Places each container by the key it currently has. Example: width 1080 puts key 1 at -1080,
     * key 2 at 0 and key 3 at 1080, each 1080 wide.
     */
    private void setContainerMargins(int width) {
        int c = getChildCount();
        for(int i = 0; i < c; i++) {
            AbsoluteLayout nextChild = (AbsoluteLayout) getChildAt(i);
            FrameLayout.LayoutParams nextChildParams = (LayoutParams) nextChild.getLayoutParams();
            // Finds the key of each child by looking up the child among the map's values.
            int index = mWebViewContainers.indexOfValue(nextChild);
            int key = mWebViewContainers.keyAt(index);
            // Key 2 is the visible page; keys 1 and 3 sit one width to its left and right
            nextChildParams.leftMargin = (key - 2) * width;
            nextChildParams.width = width;
            nextChild.setLayoutParams(nextChildParams);
        }
    }
    
    public void startScrolling() {
        int c = getChildCount();
        for(int i = 0; i < c; i++) {
            ((AbsoluteLayout) getChildAt(i)).setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Rotates keys right: old 1 becomes 2, old 2 becomes 3, and old 3 wraps to 1, so the left page
     * becomes the visible one.
     */
    public void finishScrollToPreviousPage() {
        AbsoluteLayout rightContainer = mWebViewContainers.get(3);
        for(int i = 3; i > 1; i--) {
            AbsoluteLayout nextContainer = mWebViewContainers.get(i - 1);
            mWebViewContainers.put(i, nextContainer);
        }
        mWebViewContainers.put(1, rightContainer);
        finishIncompleteScrolling();
        
        // Post a runnable to run in UI thread
        post(new ReLayoutContainers());
    }
    
    /**
     * Rotates keys left: old 2 becomes 1, old 3 becomes 2, and old 1 wraps to 3, so the right page
     * becomes the visible one.
     */
    public void finishScrollToNextPage() {
        AbsoluteLayout leftContainer = mWebViewContainers.get(1);
        for(int i = 1; i < WEBVIEW_CONTAINERS_NUM; i++) {
            AbsoluteLayout nextContainer = mWebViewContainers.get(i + 1);
            mWebViewContainers.put(i, nextContainer);
        }
        mWebViewContainers.put(WEBVIEW_CONTAINERS_NUM, leftContainer);
        finishIncompleteScrolling();
        
        // Post a runnable to run in UI thread
        post(new ReLayoutContainers());
    }
    
    /**
     * Undoes startScrolling: resets the scroll offset and makes each container visible again.
     */
    public void finishIncompleteScrolling() {
        int c = getChildCount();
        scrollTo(0, 0);
        for(int i = 0; i < c; i++) {
            AbsoluteLayout nextWVC = (AbsoluteLayout) getChildAt(i);
            nextWVC.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Posted so the WebView is added to the visible (key 2) container in a later message-loop pass
     * rather than during this call.
     */
    public void addViewByLink(int linkId, WebView view) {
        post(new AddViewRunnable(linkId, view));
    }
    
    private class AddViewRunnable implements Runnable {
        private int mLinkId;
        private WebView mView;
        
        public AddViewRunnable(int linkId, WebView view) {
            mLinkId = linkId;
            mView = view;
        }
        
        public void run() {
            ((AbsoluteLayout) mWebViewContainers.get(2)).addView(mView);
            // Fills the container from its top-left corner.
            mView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT, 0, 0));
        }
    }
    
    /**
     * Applies the rotated keys' margins, then collects the WebView children of each container and
     * removes them.
     */
    private class ReLayoutContainers implements Runnable {
        public void run() {
            int c = getChildCount();
            ArrayList<WebView> toRemove = null;
            setContainerMargins(getWidth());
            for(int i = 0; i < c; i++) {
                AbsoluteLayout nextContainer = (AbsoluteLayout)getChildAt(i);
                for(int j = 0; j < nextContainer.getChildCount(); j++) {
                    View nextView = nextContainer.getChildAt(j);
                    if(nextView instanceof WebView) {
                        if(toRemove == null)
                            toRemove = new ArrayList<WebView>();
                        toRemove.add((WebView)nextView);
                    }
                }
                if(toRemove != null) {
                    for(WebView v: toRemove) {
                        nextContainer.removeView(v);
                    }
                }
            }
        }
    }
}
