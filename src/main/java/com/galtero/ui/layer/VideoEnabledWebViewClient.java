/*
 * Intercepts navigation, page-finish events and resource requests for a web view that shows an
 * HTML overlay link. shouldOverrideUrlLoading turns taps on anchors into app actions. URLs
 * starting with "page:" become a GotoPageAction with a parsed page number, and other URLs become
 * the default action of a RegularLink. The parent view's tag must be a LinkviewData whose
 * activator holds a type-19 HTMLLink, and both the click path and shouldInterceptRequest read that
 * link.
 */
package com.galtero.ui.layer;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.structure.links.RegularLink;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.GotoPageAction;
import com.galtero.ui.action.WebAction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoEnabledWebViewClient extends WebViewClient {
	
	/**
	 * Set through setLeftPageLink and handed to web actions through setRightPageActionFlag; it is
	 * false until a caller changes it.
	 */
	private boolean mIsLeft;
	private boolean mIsLinkInterceptionDisabled;
	private VideoEnabledWebView mParentView;
	private HTMLLinkResourceRedirectionTable mResourceRedirectionTable;
	private final Pattern PAGENO_PATTERN = Pattern.compile("page:\\D+(\\d+)");
	private static final String JAVASCRIPT_PAGELOAD_CODE = "" +
			"javascript: " +
			"if (typeof bt_pageload === 'function') {\n" +
			"\tbt_pageload();\n" +
			"};\n" +
			"if (document!==null && document.body!==null && document.body.style!==null) {\n" +
			"\tdocument.body.style.backgroundColor=\"rgba(0,0,0,0.0)\";\n" +
			"}\n";

	public VideoEnabledWebViewClient(VideoEnabledWebView parent) {
		mParentView = parent;
		setLeftPageLink(false);
		mIsLinkInterceptionDisabled = false;
	}
	
	public void disableLinkInterception() {
		mIsLinkInterceptionDisabled = true;
	}
	
	public void setLeftPageLink(boolean isLeft) {
		mIsLeft = isLeft;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (mIsLinkInterceptionDisabled) {
			// Interception is off: let the WebView load the URL itself.
			return false;
		}
		if (mParentView != null) {
			WebView.HitTestResult viewHitResult = mParentView.getHitTestResult();
			
			if (viewHitResult != null) {
				int result = viewHitResult.getType();
				
				HTMLLink link = null;
				Object webViewTag = mParentView.getTag();
				// The tag, its activator and a link of type 19 must all be present; if any is
				// missing, link stays null and the method throws below.
				if (webViewTag != null && webViewTag instanceof LinkviewData) {
					LinkviewData htmLinkData = (LinkviewData)webViewTag;
					
					LinkActivator htmLinkActivator = htmLinkData.getLinkActivator();
					if (htmLinkActivator != null) {
						Link rawLink = htmLinkActivator.getLink();
						// 19: HTML overlay link type
						if (rawLink.getType() == 19) {
							link = (HTMLLink)rawLink;
						}
					}
				}
				
				if (link != null) {
					// Only anchor hits (plain, image and source anchors) become actions; any other
					// hit type returns false, so the web view loads the URL itself.
					if (result == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || result == WebView.HitTestResult.ANCHOR_TYPE || result == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
						Action newAction = null;
						
						if (url.startsWith("page:", 0)) {
							//a native page link
							newAction = new GotoPageAction(mParentView.getContext(), new PageLink (link.getIssueId(), link.getPageId()));

							// Percent-encoded spaces must be decoded first: on "page:%20no%205",
							// \D+ would match only "%" and capture 20, whereas "page: no 5"
							// captures 5.
							if (url.contains("%20")) {
								url = url.replace("%20", " ");
							}
							Matcher m = PAGENO_PATTERN.matcher(url);
							if (m.find()){
								String pageNumString = m.group(1);
								// The captured number is incremented before use, so "page: no 5"
								// yields 6. A URL with no non-digit before the digits, such as
								// "page:12", does not match and throws.
								int pageNumber = Integer.parseInt(pageNumString);
								pageNumber++;
								((GotoPageAction)newAction).setPageNumber(pageNumber);
							} else {
								throw new IllegalStateException("Unknown page link URL format: '" + url + "'");
							}
						} else {
							//normal http URL link
							RegularLink regularLink = new RegularLink(link.getIssueId(), link.getPageId());
							regularLink.setUrl(url);
							// The cast requires the RegularLink's default action to be a
							// WebAction.
							newAction = (WebAction) regularLink.getDefaultAction(mParentView.getContext());
							newAction.setRightPageActionFlag(mIsLeft);
						}
						// Returning true tells the web view the URL was handled, so it does not
						// navigate.
						newAction.action();
						return true;
					} else {
						return false;
					}
				} else {
					// With no HTML overlay link in the tag, every anchor click throws instead of
					// returning false.
					throw new IllegalArgumentException("VideoEnabledWebView doesn't have tag or parent link is not a HTML overlay link!");
				}
				
			}
		}
		
		return false;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		// Runs after every page load. It calls the page's bt_pageload when the page defines one
		// and sets the body background to fully transparent.
		mParentView.loadUrl(JAVASCRIPT_PAGELOAD_CODE);
		super.onPageFinished(view, url);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// This default response is kept when the URL is neither in the table nor probed.
		WebResourceResponse ret = super.shouldInterceptRequest(view, url);
		// The table is built once, on the first request; the cast chain assumes the tag holds a
		// LinkviewData with an activator and an HTMLLink.
		if (mResourceRedirectionTable == null) {
			HTMLLink parentLink = (HTMLLink)((LinkviewData)mParentView.getTag()).getLinkActivator().getLink();
			mResourceRedirectionTable = new HTMLLinkResourceRedirectionTable(parentLink);
		}
		if (mResourceRedirectionTable.containsKey(url)) {
			ret = mResourceRedirectionTable.get(url);
		} else {
			// Unknown URLs are probed only until the table reports every redirection settled;
			// after that they get the default response.
			if (!mResourceRedirectionTable.hasAllRedirectionSettle()) {
				ret = mResourceRedirectionTable.probeUrl(url);
			}
		}
		return ret;
	}
}
