package com.galtero.structure.links;

import android.content.Context;

import com.galtero.structure.PanelAnimation;
import com.galtero.ui.action.Action;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.json.JSONException;

/**
 * Represents an HTML link.
 *
 */
public class HTMLLink extends Link {

	/**
	 * URL part that signals to us this link may also be pointing to a PanelAnimation.
	 */
	private static final String PANELANIMATIONLINK_SUBSTRING = "/publication/gi/master/g.php?xml=";
	
	protected String mMainHtmlURL;
	protected String[] mResourceUrls;
	protected int mRevision;
	protected PanelAnimation mPanelAnimation;

	/**
	 * Constructor sets the type to the HTML link type.
	 * @param issueId  Id of issue
	 * @param pageId   Id of page
	 */
	public HTMLLink(int issueId, int pageId) {
		// 19 is the HTML link type code. Subclasses pass their own code through the protected
		// constructor.
		super(issueId, pageId, 19);
	}

	/**
	 * Constructor for a web overlay link of another type code (SWF).
	 */
	protected HTMLLink(int issueId, int pageId, int type) {
		super(issueId, pageId, type);
	}
	
	public Link copy() {
		HTMLLink ret = new HTMLLink(-1, -1);
		copyBaseFields(ret);
		ret.mMainHtmlURL = this.mMainHtmlURL;
		// A null or empty resource array comes out as null in the copy. A non-empty one is copied,
		// so the two links never share an array.
		if (this.mResourceUrls != null && this.mResourceUrls.length > 0)
			ret.mResourceUrls = Arrays.copyOf(this.mResourceUrls, this.mResourceUrls.length);
		else
			ret.mResourceUrls = null;
		ret.mRevision = this.mRevision;
		if (this.mPanelAnimation != null) {
			try {
				// The animation is copied by a JSON round trip. If that fails, the copy has no
				// animation.
				ret.mPanelAnimation = new PanelAnimation(this.mPanelAnimation.asJSON());
			} catch (JSONException e) {
				// ignored; the copy is left without a PanelAnimation
			}
		}
		return ret;
	}

	public void action(Context activity) {

    }

	 /**
 	  Get the default action.
 	 */
 	public Action getDefaultAction(Context activity) {

 		return null;
 	}
 	
 	/**
 	  Set the main HTML URL for this HTML Link.
 	  
 	  @param url The url for this html link.
 	 */
 	public void setHTMLUrl(String url) {
 		this.mMainHtmlURL = url;
 	}
 	
 	/**
 	  Get the main HTML URL for this HTML Link.
 	  
 	  @return The url for this link as a String.
 	 */
 	public String getHTMLUrl() {

 		return mMainHtmlURL;
 	}
 	
 	/**
 	  Sets the resource URLs for this link.
 	  
 	  @param resourceUrls Array of all the resource urls
 	 */
 	public void setResourceUrls(String[] resourceUrls) {
 		this.mResourceUrls = resourceUrls;
 	}
 	
 	/**
 	  Gets the resource URLs for this link.
 	  
 	  @return array of Strings of all the urls
 	 */
 	public String[] getResourceUrls() {
 		return mResourceUrls;
 	}

	public void setRevision(int revision) {
		mRevision = revision;
	}

	public int getRevision() {
		return mRevision;
	}

	public PanelAnimation getPanelAnimation() {
		return mPanelAnimation;
	}

	public void setPanelAnimation(PanelAnimation mPanelAnimation) {
		this.mPanelAnimation = mPanelAnimation;
	}
	
	/**
	 * Returns if this link seems to point at a PanelAnimation.
	 * */
	public boolean isPanelAnimationLink() {
		// A null, empty or blank url is never treated as a panel animation link.
		return (url != null && !url.trim().equals("")  && url.contains(PANELANIMATIONLINK_SUBSTRING));
	}
	
	/**
	 * Parses XML URL to PanelAnimation from link
	 * @return String of URL pointing to PanelAnimation XML (with HTTP protocol prepended)
	 * @throws URISyntaxException 
	 */
	public String getPanelAnimationXMLURL() throws URISyntaxException {
		String ret;
		// Precondition: url contains the marker, so call isPanelAnimationLink() first. The result
		// is the text that follows the marker.
		int indexOfXmlPath = url.indexOf(PANELANIMATIONLINK_SUBSTRING) + PANELANIMATIONLINK_SUBSTRING.length();
		ret = url.substring(indexOfXmlPath);
		if (!ret.startsWith("http://") && !ret.startsWith("https://"))
			ret = "http://" + ret;
		new URI(ret); // throws if invalid URI
		return ret;
	}
	/**
	 * Parses base path of PanelAnimation URL (used to load the assets of a PanelAnimation)
	 * @return PanelAnimation base path
	 * @throws URISyntaxException 
	 */
	public String getPanelAnimationBasepath() throws URISyntaxException {
		String ret = getPanelAnimationXMLURL();
		ret = ret.substring(0, ret.lastIndexOf('/')+1); // get 'basepath' part; so get rid of filename..
		return ret;
	}
}
