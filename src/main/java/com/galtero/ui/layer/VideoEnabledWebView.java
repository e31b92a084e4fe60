/*
 * Hosts an HTML overlay inside a page layout and lets its HTML5 video go fullscreen, using the
 * VideoEnabledWebChromeClient and VideoEnabledWebViewClient that init creates. Every load call
 * first registers a JavaScript bridge object named _VideoEnabledWebView, whose notifyVideoEnd
 * posts the chrome client's onHideCustomView to the main thread. When attached with a LinkviewData
 * tag, the view loads the overlay's HTML URL, unless an ancestor PDFViewLayout reports a scroll or
 * scale gesture, in which case the view is hidden. On detach it posts the page-unload script and
 * unregisters from the application. Touch handling lets the parent intercept again once a scroll
 * is wider than it is tall.
 */
package com.galtero.ui.layer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galtero.GalteRoApplication;
import com.galtero.structure.links.HTMLLink;

import java.util.Map;

/**
 *	WebView for displaying HTML overlays.
 *  <p>Enables video playback on Html5 players without custom plugins.
 *
 */
public class VideoEnabledWebView extends WebView implements GestureDetector.OnGestureListener {

	/**
	 * Run through loadUrl on detach; each page function is called only if the page defines it, so
	 * pages without them run the script without errors.
	 */
	private static final String    JAVASCRIPT_PAGEUNLOAD_CODE = 
			"javascript:\n"+
			"if (typeof removePlayer === 'function') {\n"+
			"\tremovePlayer();\n"+
			"};\n"+
			"if (typeof bt_pageunload === 'function') {\n"+
			"\tbt_pageunload();\n"+
			"}\n";

	/**
	 * Callback for fullscreen state changes.
	 *
	 */
	public interface ToggledFullscreenCallback {
		public void toggledFullscreen(boolean fullscreen);
	}

	private static final String    TAG                 = "VideoEnabledWebView";
	/**
	 * Cached by setWebChromeClient so the hide runnable and setPageLinkModeSwitcher can reach the
	 * chrome client; it is only replaced when a VideoEnabledWebChromeClient is set.
	 */
	private VideoEnabledWebChromeClient videoEnabledWebChromeClient;
	/**
	 * Stops the bridge object from being added more than once; only init resets it to false.
	 */
	private boolean addedJavascriptInterface;
	/**
	 * Kept so that a chrome client set later still receives the switcher, whichever of
	 * setPageLinkModeSwitcher and setWebChromeClient is called first.
	 */
	private VideoEnabledWebChromeClient.ILinkModeSwitcher mPageLinkModeSwitcher;
	// to judge if the page layout is in a scroll or scale gesture
	
	private PDFViewLayout mGrandFatherLayout;
	/**
	 * Receives copies of touch events from onTouchEvent, with this view as its listener.
	 */
	private GestureDetector mScrollDetector;

	/**
	 * Null whenever the current WebViewClient is not a VideoEnabledWebViewClient, because
	 * setWebViewClient clears it first.
	 */
	private VideoEnabledWebViewClient mVideoEnabledWebViewClient;

	public VideoEnabledWebView(Context context) {
		super(context);
		init(context);
	}

	public VideoEnabledWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VideoEnabledWebView(Context                    context, 
			AttributeSet               attrs, 
			int                        defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public VideoEnabledWebView(Context                     context, 
			AttributeSet                attrs, 
			int                         defStyle, 
			boolean                     privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		init(context);
	}

	/**
	 * Initializes the VideoEnabledWebView.
	 *
	 * @param ctx The context used for the gesture detector.
	 */  
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	private void init(Context ctx) {
		// Each constructor calls this after the superclass constructor. It throws when the
		// application has no video-switching layouts, so the view can only be built where those
		// layouts have already been set up.
		GalteRoApplication app = GalteRoApplication.getInstance();
		mScrollDetector = new GestureDetector(ctx, this);
		WebSettings hovSettings = getSettings();
		hovSettings.setJavaScriptEnabled(true);
		hovSettings.setPluginState(WebSettings.PluginState.OFF);
		hovSettings.setPluginsEnabled(false);
		hovSettings.setLoadsImagesAutomatically(true);
		hovSettings.setUseWideViewPort(true);
		if (Build.VERSION.SDK_INT <= 19)
		{
			// for real galaxy tab, set initial scale to 100
			if (isSamsungGalaxyTab()) {
				setPadding(0, 0, 0, 0);
				setInitialScale(100);
			} else {
				setInitialScale(1);
			}
		}
		else
		{
			setInitialScale(0);
			// Reverses the setUseWideViewPort(true) made above, so the wide viewport applies only
			// up to API 19.
			hovSettings.setUseWideViewPort(false);
			hovSettings.setLoadWithOverviewMode(false);
		}

		setBackgroundColor(0); // crucial for transparency
		setNetworkAvailable(true);
		addedJavascriptInterface = false;

		// The chrome client swaps between these two layouts for normal UI and fullscreen video;
		// they come from application-wide state, not from this view's parents.
		ViewGroup uiLayout = app.getHtmlVideoSwitchingNonVideoLayout();
		ViewGroup videoLayout = app.getHtmlVideoSwitchingVideoLayout();
		if (uiLayout == null || videoLayout == null) {
			throw new IllegalStateException("VideoEnabledWebView: called outside of page gallery. No UI/htmlVideo layouts defined!");
		}
		VideoEnabledWebChromeClient chromeClient = new VideoEnabledWebChromeClient(uiLayout, videoLayout, null, this);
		setWebChromeClient(chromeClient);
		mVideoEnabledWebViewClient = new VideoEnabledWebViewClient(this);
		setWebViewClient(mVideoEnabledWebViewClient);
		// Must follow setWebViewClient, because setLeftPageLink does nothing while
		// mVideoEnabledWebViewClient is null.
		setLeftPageLink(false);
	}

	@Override
	public void setWebChromeClient(WebChromeClient client) {
		// A switcher given before any chrome client existed is handed over here, so it is not
		// lost.
		if (client instanceof VideoEnabledWebChromeClient) {
			if (mPageLinkModeSwitcher != null) {
				((VideoEnabledWebChromeClient)client).setPageLinkModeSwitcher(mPageLinkModeSwitcher);
			}
			videoEnabledWebChromeClient = (VideoEnabledWebChromeClient) client;
		}
		super.setWebChromeClient(client);
	}
	
	@Override
	public void setWebViewClient(WebViewClient client) {
		// Cleared first so that a replacement of another type, or null, does not leave the old
		// client reachable through this field.
		mVideoEnabledWebViewClient = null;
		if (client != null && client instanceof VideoEnabledWebViewClient) {
			mVideoEnabledWebViewClient = (VideoEnabledWebViewClient)client;
		}
		super.setWebViewClient(client);
	}

	@Override
	public void loadData(String data, String mimeType, String encoding) {
		// Each load entry point adds the bridge before loading, so page script can call it from
		// the very first load.
		addJavascriptInterface();
		super.loadData(data, mimeType, encoding);
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		addJavascriptInterface();
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	@Override
	public void loadUrl(String url) {
		addJavascriptInterface();
		super.loadUrl(url);
	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		addJavascriptInterface();
		super.loadUrl(url, additionalHttpHeaders);
	}

	/**
	 * One runnable is shared by every post. It reads the chrome client when it runs, so a client
	 * set after posting is still the one used.
	 */
	private Runnable mCallOnHideCustomView = new Runnable() {
		@Override
		public void run() {
			if (videoEnabledWebChromeClient != null) {
				videoEnabledWebChromeClient.onHideCustomView();
			}
		}
	};
	public void postCallToOnHideCustomView() {
		new Handler(Looper.getMainLooper()).post(mCallOnHideCustomView);
	}

	/**
	 * Adds the JS interface if it has not already been done.
	 */
	@SuppressLint("JavascriptInterface")
	private void addJavascriptInterface() {
		// Below API 17 no bridge is added and the flag stays false, so every later load checks
		// again.
		if (!addedJavascriptInterface && Build.VERSION.SDK_INT >= 17) {
			// Page script can call _VideoEnabledWebView.notifyVideoEnd() to close the fullscreen
			// video view.
			addJavascriptInterface(new Object() {

				@JavascriptInterface
				public void notifyVideoEnd() {
					// Bridge methods run off the UI thread, so the hide is posted to the main
					// looper instead of touching views here.
					postCallToOnHideCustomView();
				}

			}, "_VideoEnabledWebView");
			addedJavascriptInterface = true;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Object rawTag = getTag();
		// Only tagged views load content here; an untagged view is still registered with the
		// application below.
		if (rawTag!=null && rawTag instanceof LinkviewData) {
			LinkviewData lvData = (LinkviewData) rawTag;
			HTMLLink link = (HTMLLink) lvData.getLinkActivator().getLink();
			// No resource URLs: the WebViewClient will not intercept links
			String[] linkResUrls = link.getResourceUrls();
			// No method here turns interception back on, so for a link without resource URLs the
			// client leaves every page link to the WebView.
			if (linkResUrls == null || linkResUrls.length == 0) {
				mVideoEnabledWebViewClient.disableLinkInterception();
			}
			String mainOverlayUrl = link.getHTMLUrl();
			// While the enclosing PDFViewLayout is mid-scroll or mid-scale, the view is hidden and
			// no URL is loaded; the content appears only after a later attach outside a gesture.
			if (isNotScrollOrScaling()) {
				Log.v(TAG, "HTML Overlay URL loading: '"+mainOverlayUrl+"'");
				if (getVisibility() != View.VISIBLE) setVisibility(View.VISIBLE);
				this.loadUrl(mainOverlayUrl);
			} else {
				if (getVisibility() != View.GONE) setVisibility(View.GONE);
			}
		}
		GalteRoApplication.getInstance().registerHtmlOverlay(this);
	}

	/**
	 * Walks up the parent chain to find and cache the nearest PDFViewLayout. With no such ancestor
	 * it answers true, and because the cache stays null the lookup is repeated on the next call.
	 */
	private boolean isNotScrollOrScaling() {
		if (mGrandFatherLayout == null) {
			ViewParent par = this;
			do {
				par = par.getParent();
				if (par == null) {
					return (mGrandFatherLayout != null) ? !mGrandFatherLayout.isOnScaleOrScrollGesture() : true;
				}
				if (par instanceof PDFViewLayout) {
					mGrandFatherLayout = (PDFViewLayout) par;
					break;
				}
			} while (true);
		}
		return (mGrandFatherLayout != null) ? !mGrandFatherLayout.isOnScaleOrScrollGesture() : true;
	}

	public void setPageLinkModeSwitcher(VideoEnabledWebChromeClient.ILinkModeSwitcher switcherImpl) {
		mPageLinkModeSwitcher = switcherImpl;
		if (videoEnabledWebChromeClient != null) {
			videoEnabledWebChromeClient.setPageLinkModeSwitcher(switcherImpl);
		}
	}

	public void setLeftPageLink (boolean isLeft) {
		if (mVideoEnabledWebViewClient != null) 
			mVideoEnabledWebViewClient.setLeftPageLink(isLeft);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The unload script is posted rather than run directly, and only when no gesture is in
		// progress, so detaching during a scroll or scale skips removePlayer and bt_pageunload.
		if(isNotScrollOrScaling()) {
			Handler h=new Handler(Looper.getMainLooper());
			h.post (new Runnable() {
				@Override
				public void run() {
					loadUrl(JAVASCRIPT_PAGEUNLOAD_CODE);
				}
			});
		}
		GalteRoApplication.getInstance().unregisterHtmlOverlay(this);
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;
		// The detector gets a copy made before super.onTouchEvent runs, so it sees the event as it
		// was delivered.
		final MotionEvent evCopy = MotionEvent.obtain(ev);
		boolean ret = super.onTouchEvent(ev);
		// When the WebView accepts a down event, the parent is told not to intercept, so the page
		// receives the gesture from its start.
		if (action == MotionEvent.ACTION_DOWN && ret) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}

		// The detector returns true only for a scroll that is wider than it is tall, which hands
		// interception back to the parent. For example, a drag of 80 px across and 20 px down lets
		// the page layout take over.
		if (mScrollDetector.onTouchEvent(evCopy)) {
			getParent().requestDisallowInterceptTouchEvent(false);
		}

		return ret;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (e1 == null || e2 == null)
			return false;
		// Compares the total offset from the down event, not the per-step distances. For example,
		// a start of (100,100) and a current point of (160,130) give 60 > 30, so the result is
		// true.
		if (Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY()))
			return true;
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	private boolean isSamsungGalaxyTab () {
		return false;
	}
}
