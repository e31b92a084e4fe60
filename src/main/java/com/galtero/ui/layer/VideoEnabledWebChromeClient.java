/*
 * Shows a WebView's HTML5 full-screen video in a separate video layout, and turns three exact
 * alert messages from page script into link-mode switches. onShowCustomView accepts only a
 * FrameLayout view: it hides the non-video layout, adds the view so it fills the video layout and
 * registers the web view with the application. onHideCustomView undoes each of these steps and
 * clears the stored view and callback, so show and hide are expected in pairs. Alerts are
 * intercepted only after setPageLinkModeSwitcher has set a non-null switcher.
 */
package com.galtero.ui.layer;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.galtero.GalteRoApplication;

/**
 * Chrome client of the page HTML overlays: shows HTML5 video full screen and passes the
 * overlay's control messages on to the links layer.
 * <p>
 * The overlay's script sends a control message with <code>alert(message)</code>:
 * <code>disableZoom</code>, <code>disablePageLinks</code>,
 * <code>enablePageLinks</code>. Other alerts are shown as usual.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient
{
    /**
     * Switches the page link mode on requests of the overlay's JavaScript.
     */
    public interface ILinkModeSwitcher
    {
        /**
         * The alert handler below only ever passes true here.
         */
        void disableZoomByJavascriptAlert(boolean disableZoomFlag);

        /**
         * Receives false for disablePageLinks and true for enablePageLinks.
         */
        void enablePageLinksByJavascriptAlert(boolean enableLinks);
    }

    private static final String LOG_TAG = "VideoEnabledWebChromeClient";

    /**
     * Matched case-sensitively against the whole alert text after trimming.
     */
    private static final String ALERT_DISABLE_ZOOM = "disableZoom";
    private static final String ALERT_DISABLE_PAGELINKS = "disablePageLinks";
    private static final String ALERT_ENABLE_PAGELINKS = "enablePageLinks";

    private final ViewGroup mNonVideoLayout;
    private final ViewGroup mVideoLayout;
    private final View mLoadingView;
    private final VideoEnabledWebView mWebView;

    /**
     * Stays null until setPageLinkModeSwitcher is called; while it is null, every alert gets the
     * default handling.
     */
    private ILinkModeSwitcher mSwitcher;
    /**
     * Set only while a FrameLayout custom view is shown; this flag guards onHideCustomView.
     */
    private boolean mIsVideoFullscreen;
    private View mVideoViewContainer;
    private CustomViewCallback mVideoViewCallback;

    public VideoEnabledWebChromeClient(ViewGroup nonVideoLayout, ViewGroup videoLayout, View loadingView,
            VideoEnabledWebView webView)
    {
        mNonVideoLayout = nonVideoLayout;
        mVideoLayout = videoLayout;
        mLoadingView = loadingView;
        mWebView = webView;
    }

    public void setPageLinkModeSwitcher(ILinkModeSwitcher switcher)
    {
        mSwitcher = switcher;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback)
    {
        // Views of any other type are ignored and their callback is not stored, so the matching
        // hide finds the flag false and does nothing.
        if (view instanceof FrameLayout)
        {
            mIsVideoFullscreen = true;
            mVideoViewContainer = view;
            mVideoViewCallback = callback;
            mNonVideoLayout.setVisibility(View.INVISIBLE);
            mVideoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mVideoLayout.setVisibility(View.VISIBLE);
            // Cleared again with null in onHideCustomView.
            GalteRoApplication.getInstance().registerHtmlVideoFullScreenWebView(mWebView);
        }
    }

    @Override
    public void onHideCustomView()
    {
        // A hide without an accepted show leaves both layouts and the registration untouched.
        if (mIsVideoFullscreen)
        {
            mVideoLayout.setVisibility(View.INVISIBLE);
            mVideoLayout.removeView(mVideoViewContainer);
            mNonVideoLayout.setVisibility(View.VISIBLE);
            // Tells the WebView that its custom view is gone; the callback may be null if the
            // platform passed none.
            if (mVideoViewCallback != null)
                mVideoViewCallback.onCustomViewHidden();
            mIsVideoFullscreen = false;
            mVideoViewContainer = null;
            mVideoViewCallback = null;
            GalteRoApplication.getInstance().registerHtmlVideoFullScreenWebView(null);
        }
    }

    @Override
    public View getVideoLoadingProgressView()
    {
        // Without a supplied loading view, the platform default is used.
        if (mLoadingView != null)
        {
            mLoadingView.setVisibility(View.VISIBLE);
            return mLoadingView;
        }
        return super.getVideoLoadingProgressView();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
    {
        if (mSwitcher != null && message != null)
        {
            // Trimming lets " disableZoom\n" match ALERT_DISABLE_ZOOM, but "DisableZoom" still
            // does not match.
            String msg = message.trim();
            boolean handled = true;
            if (ALERT_DISABLE_ZOOM.equals(msg))
                mSwitcher.disableZoomByJavascriptAlert(true);
            else if (ALERT_DISABLE_PAGELINKS.equals(msg))
                mSwitcher.enablePageLinksByJavascriptAlert(false);
            else if (ALERT_ENABLE_PAGELINKS.equals(msg))
                mSwitcher.enablePageLinksByJavascriptAlert(true);
            else
                handled = false;
            // A handled alert is confirmed and true is returned, so no dialog appears. An
            // unmatched text, a null message or a null switcher falls through to the default alert
            // dialog.
            if (handled)
            {
                result.confirm();
                return true;
            }
        }
        return super.onJsAlert(view, url, message, result);
    }
}
