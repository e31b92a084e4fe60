/*
 * Routes an HTML overlay's navigation and resource requests for its VideoEnabledWebView. Anchor
 * taps become app actions: page: URLs turn into a GotoPageAction with a page number read from the
 * URL, and other URLs into the default action of a RegularLink. Both paths need the view's tag to
 * be a LinkviewData holding an HTML overlay link. Resource requests are answered from an
 * HTMLLinkResourceRedirectionTable built lazily from the same link, and each finished page gets a
 * script that calls bt_pageload and clears the body background.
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
	 * Run after every finished page; the transparent body background matches the view's
	 * transparent background colour.
	 */
	private static final String JAVASCRIPT_PAGELOAD_CODE = 
			"javascript: if (typeof bt_pageload === 'function') {\n"+
			"\tbt_pageload();\n"+
			"};\n"+
			"if (document!==null && document.body!==null && document.body.style!==null) {\n"+
			"\tdocument.body.style.backgroundColor=\"rgba(0,0,0,0.0)\";\n"+
			"}\n";

	private VideoEnabledWebView mParentView;
	private HTMLLinkResourceRedirectionTable mResourceRedirectionTable;
	/**
	 * Captures the first run of digits that follows 'page:' and at least one non-digit. For
	 * example, 'page: 4' gives group 1 = '4', while 'page:4' does not match.
	 */
	private final Pattern PAGENO_PATTERN = Pattern.compile("page:\\D+(\\d+)");
	/**
	 * Passed to a WebAction as its right-page flag; the constructor sets it to false.
	 */
	private boolean mIsLeft;
	private boolean mIsLinkInterceptionDisabled;

	public VideoEnabledWebViewClient(VideoEnabledWebView parent) {
		super();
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
		// Once disabled, the WebView loads every URL itself.
		if (mIsLinkInterceptionDisabled) return false;

		if (mParentView == null) return false;
		WebView.HitTestResult viewHitResult = mParentView.getHitTestResult();
		if (viewHitResult == null) return false;
		int result = viewHitResult.getType();

		Object webViewTag = mParentView.getTag();

		HTMLLink htmLink = null;
		if (webViewTag != null && webViewTag instanceof LinkviewData) {
			LinkviewData htmLinkData = (LinkviewData) webViewTag;
			LinkActivator htmLinkActivator = htmLinkData.getLinkActivator();
			if (htmLinkActivator != null) {
				Link rawLink = htmLinkActivator.getLink();
				// 19: HTML overlay link type
				if (rawLink.getType() == 19) {
					htmLink = (HTMLLink) rawLink;
				}
			}
		}
		// An interception attempt on a view without an HTML overlay tag throws instead of
		// navigating.
		if (htmLink == null) {
			throw new IllegalArgumentException("VideoEnabledWebView doesn't have tag or parent link is not a HTML overlay link!");
		}

		// The hit-test type of the last touched element decides whether the URL counts as a link
		// tap; for any other type the method returns false and the WebView loads the URL itself.
		if (result == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE 
				|| result == WebView.HitTestResult.ANCHOR_TYPE 
				|| result == WebView.HitTestResult.SRC_ANCHOR_TYPE) { 
			Action newAction;
			if (url.startsWith("page:", 0)) {
				PageLink plink = new PageLink(htmLink.getIssueId(), htmLink.getPageId());
				newAction = new GotoPageAction(mParentView.getContext(), plink);
				// Decoding %20 lets the pattern's non-digit run match a space, so 'page:%204'
				// becomes 'page: 4'.
				if (url.contains("%20")) {
					url = url.replace("%20", " ");
				}
				Matcher m = PAGENO_PATTERN.matcher(url);
				if (!m.find()) {
					throw new IllegalStateException("Unknown page link URL format: '"+url+"'");
				}
				String pageNumString = m.group(1);
				int pageNumber = Integer.parseInt(pageNumString);
				// The number from the URL is shifted by one before use, so 'page: 4' yields page
				// 5.
				pageNumber += 1;
				((GotoPageAction)newAction).setPageNumber(pageNumber);
			} else {
				RegularLink link = new RegularLink(htmLink.getIssueId(), htmLink.getPageId());
				link.setUrl(url);
				// This cast requires the RegularLink's default action to be a WebAction.
				newAction = (WebAction) link.getDefaultAction(mParentView.getContext());
				newAction.setRightPageActionFlag(mIsLeft);
			}
			newAction.action();
			return true;
		}
		return false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		mParentView.loadUrl(JAVASCRIPT_PAGELOAD_CODE);
		super.onPageFinished(view, url);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// The default response is kept unless the table has an entry for the URL or still needs
		// probing.
		WebResourceResponse ret = super.shouldInterceptRequest(view, url);
		if (mResourceRedirectionTable == null) {
			// Built on the first request, which requires the view's LinkviewData tag to be set by
			// that time.
			HTMLLink parentLink = (HTMLLink) ((LinkviewData)mParentView.getTag()).getLinkActivator().getLink();
			mResourceRedirectionTable = new HTMLLinkResourceRedirectionTable(parentLink);
		}
		if (mResourceRedirectionTable.containsKey(url)) {
			ret = mResourceRedirectionTable.get(url);
		} else {
			// do probe only when no settle redirections
			if (!mResourceRedirectionTable.hasAllRedirectionSettle()) {
				ret = mResourceRedirectionTable.probeUrl(url);
			}
		}
		return ret;
	}
}
