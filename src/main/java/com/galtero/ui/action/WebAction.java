/*
 * Opens a link's URL either inside the app, in a WebView hosted by the parent MediaDeck, or in an
 * external browser activity. action() checks the URL's scheme and the link target. Plain http or
 * https links take the built-in path; anything else first shows a shared yes/no dialog whose yes
 * button calls startBrowser on the most recent WebAction. As a MediaDeck change listener, it moves
 * the WebView when the deck's content layout changes and tears it down when the deck closes.
 * setUrl must be called before action(), which trims mUrl.
 */
package com.galtero.ui.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.GalneRen.GalneRen.R;
import com.galtero.IMediaDeckContainer;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.RegularLink;
import com.galtero.ui.HTML5WebView;
import com.galtero.ui.mediadeck.GalleryLandscapeDeck;
import com.galtero.ui.mediadeck.IMediaDeckChangeListener;
import com.galtero.ui.mediadeck.MediaDeck;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebAction extends Action implements IMediaDeckChangeListener {
	private static final String TAG = "WebAction";
	private static final boolean DEBUG = true;
	public static final boolean USE_TEST_LINKS = false;
	/**
	 * One dialog is shared by every instance, and prevParent records which WebAction its yes
	 * button acts on.
	 */
	private static AlertDialog openLinkInBrowserDialog = null;
	private static WebAction prevParent = null;
	Handler handler = new Handler();
	private Pattern urlPrefixPattern;
	private String target;
	
	public static void initOpenInBrowserDialog(final WebAction parent) {
		// The dialog is rebuilt only when none exists or the caller's context differs, since a
		// dialog is tied to its context. prevParent is updated on every call.
		if ((openLinkInBrowserDialog == null) || (prevParent.context != parent.context)) {
			AlertDialog.Builder bld = new AlertDialog.Builder(parent.context);
			bld.setMessage(R.string.OPEN_LINK_IN_BROWSER);
			bld.setCancelable(false);
			bld.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openLinkInBrowserDialog.dismiss();
					prevParent.startBrowser();
				}
			});
			bld.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openLinkInBrowserDialog.dismiss();
				}
			});

			openLinkInBrowserDialog = bld.create();
		}
		prevParent = parent;
	}

	public static AlertDialog getOpenInBrowserDialog() {
		return openLinkInBrowserDialog;
	}

	public static void resetOpenInBrowserDialog() {
		if (openLinkInBrowserDialog != null) {
			// Dismissing can throw if the window is already gone. Errors are ignored so both
			// fields are still cleared and the next init rebuilds the dialog.
			try {
				openLinkInBrowserDialog.dismiss();
			} catch (Throwable e) {
			}
		}
		openLinkInBrowserDialog = null;
		prevParent = null;
	}

	public static final int BROWSER_REQUESTCODE = 2974;

	private String mUrl = null;
	private MediaDeck md = null;

	private String WebViewTitle;

	private HTML5WebView webView = null;

	public WebAction(Context context, Link par) {
		super(context, par);
		urlPrefixPattern = Pattern.compile("^\\w{3,5}://");
	}

	private WebViewClient mWebViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps every followed link inside this
			// WebView.
			view.loadUrl(url);
			Log.d(TAG, "shouldOverrideUrlLoading(...," + url + "'");
			return (true);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			CookieSyncManager.getInstance().resetSync();
			view.setNetworkAvailable(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// md is set in startMediadeck, the only place this client is attached, so the deck's
			// title follows each loaded page.
			WebViewTitle = view.getTitle();
			md.setTitle(WebViewTitle);
			super.onPageFinished(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			if ((url == null) || (url.length() == 0)) {
			}
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancels on any SSL error, so such pages do not load.
			handler.cancel();
		}
	};

	private void startMediadeck() {
		// Starting the Mediadeck brings up a WebView inside the app
		md = getParentMediaDeck();
		md.setAction(11111);
		md.setURL(mUrl);
		md.addChangeListener(this);
		LinearLayout content = md.getContent();
		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		webView = new HTML5WebView(context, content);
		webView.setScrollbarFadingEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setMapTrackballToArrowKeys(false); // use trackball directly

		webView.setNetworkAvailable(true);
				
		webView.setWebViewClient(mWebViewClient);
		webView.loadUrl(mUrl);
		// WebView timers are shared by all WebViews and closeMediaDeck pauses them, so they are
		// resumed for each new view.
		webView.resumeTimers();

		if (md instanceof GalleryLandscapeDeck) {
			((GalleryLandscapeDeck) md).setDeckAppearsFromLeft(rightPageAction);
		}

		// Show the MediaDeck!
		if (context instanceof IMediaDeckContainer) {
			((IMediaDeckContainer) context).showMediaDeck();
		}
	}

	private void startBrowser() {
		// Load URL, if valid
		try {
			String localMUrl = mUrl;
			if (mUrl.startsWith("feed")) {
				localMUrl = mUrl.replaceFirst("feed", "http");
			}
			Intent website = new Intent(Intent.ACTION_VIEW, Uri.parse(localMUrl));
			// A non-Activity context fails the cast below. That failure and a missing handler
			// activity are both caught and logged.
			website.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			((Activity) context).startActivityForResult(website, BROWSER_REQUESTCODE);
			if (parentLink != null) {
				StatsCollector.getInstance().reportExternalLinkClick(parentLink, "page");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(getClass().getName(), "Can't load page: \"" + mUrl + "\"");
		}
	}

	@Override
	public void action() {
		String prefix = null;
		boolean isHttpLink = false;
		Matcher m = urlPrefixPattern.matcher(mUrl.trim());
		RegularLink link = (RegularLink) this.parentLink;
		if (m.find()) {
			prefix = m.group(0);
			isHttpLink = (prefix.equals("http://") || prefix.equals("https://"));
		}

		// Should the link open in the built-in browser or the default browser?
		boolean showOpenInBrowserDialog = false;
		if (!isHttpLink || (link != null && link.getTarget() != null && link.getTarget().equalsIgnoreCase("_safari"))) {
			showOpenInBrowserDialog = true;
		}
		if (showOpenInBrowserDialog == false) { // The link should open in the built-in browser.
			// The in-app deck needs screenType 3, a context that can show a MediaDeck, and API
			// level 8 or later. Every other case falls back to the external browser.
			if ((screenType == 3) && (context instanceof IMediaDeckContainer)) {
				if (Build.VERSION.SDK_INT >= 8) {
					startMediadeck();
				} else {
					startBrowser();
				}

			} else {
				startBrowser();
			}
			if (parentLink != null) {
				StatsCollector.getInstance().reportExternalLinkClick(parentLink, "page");
			}
		} else { // Ask the user whether the link should be opened in the external browser.
			// Prepare dialog
			initOpenInBrowserDialog(this);
			AlertDialog alr = getOpenInBrowserDialog();
			alr.show();
		}
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		mUrl = url;
	}

	@Override
	public void changeContent(LinearLayout content) {
		// Removing first means the WebView is not added twice to the same layout when the deck
		// re-sends its content.
		if (webView != null) {
			content.removeView(webView);
			content.addView(webView);
		}

	}

	@Override
	public void changeScreen(boolean fullscreen) {
		webView.invoke();

	}

	@Override
	public void closeMediaDeck() {
		MediaDeck md = getParentMediaDeck();
		LinearLayout content = md.getContent();
		content.removeView(webView);
		if (webView != null) {
			// The WebView is detached from whatever parent holds it, not only the deck content,
			// before it is cleared and destroyed.
			ViewParent webViewParent = webView.getParent();
			if (webViewParent != null) {
				if (webViewParent instanceof ViewGroup) {
					((ViewGroup) webViewParent).removeView(webView);
				}
			}
			webView.removeAllViews();
			webView.hideCustomView();
			webView.clearView();
			webView.pauseTimers();
			try {
				// Looked up by reflection so that platforms without WebView.onPause land in the
				// empty catch blocks instead of failing.
				Method onPauseMethod = Class.forName("android.webkit.WebView").getMethod("onPause");
				if (onPauseMethod != null) {
					onPauseMethod.invoke(webView);
				}
			} catch (IllegalArgumentException e) {
			} catch (SecurityException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			} catch (ClassNotFoundException e) {
			}
			webView.destroy();
		}
		// Clearing the reference turns later changeContent calls into no-ops.
		webView = null;
	}
	
	public void setLinkTarget(String s) {
		target = s;
	}
	
	public String getLinkTarget() {
		return target;
	}

}
