package com.galtero.ui.layer;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Chrome client of the page HTML overlays: shows HTML5 video full screen and passes the
 * overlay's control messages on to the links layer.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient
{
    /**
     * Switches the page link mode on requests of the overlay's JavaScript.
     */
    public interface ILinkModeSwitcher
    {
        void disableZoomByJavascriptAlert(boolean disableZoomFlag);

        void enablePageLinksByJavascriptAlert(boolean enableLinks);
    }

    public VideoEnabledWebChromeClient(ViewGroup nonVideoLayout, ViewGroup videoLayout, View loadingView,
            VideoEnabledWebView webView)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void setPageLinkModeSwitcher(ILinkModeSwitcher switcher)
    {
        throw new UnsupportedOperationException("gap");
    }
}
