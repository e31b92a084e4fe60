package com.galtero.structure.links;

import android.content.Context;
import android.os.Parcel;

import com.galtero.ui.action.Action;

/**
 * Represents a Flash/SWF media link, shown in a web overlay.
 *
 */
public class SWFLink extends HTMLLink {

	private boolean mKeepOriginalSize;

	/**
	  Constructor sets the type to the SWF link type.

	  @param issueId  Id of issue
	  @param pageId   Id of page
	 */
	public SWFLink(int issueId, int pageId) {
		super(issueId, pageId, 7);
	}

	public Link copy() {
		SWFLink ret = new SWFLink(-1, -1);
		copyBaseFields(ret);
		// Only the keep-original-size flag is copied here, on top of the base fields.
		ret.mKeepOriginalSize = this.mKeepOriginalSize;
		return ret;
	}

	/**
	  The web overlay loads the SWF media's URL.
	 */
	public String getHTMLUrl() {
		// Returns the plain link URL, so the overlay loads the media itself.
		return url;
	}

	public void action(Context context) {
		// the SWF media runs in its web overlay in the links layer
	}

	/**
	  Get the default action.
	 */
	public Action getDefaultAction(Context activity) {
		// No tap action: the media lives in its overlay and action() does nothing.
		return null;
	}

	/**
	  Whether the media keeps its original size instead of filling the link rectangle (links.keeporiginalsize).
	 */
	public void setKeepOriginalSize(boolean keep) {
		mKeepOriginalSize = keep;
	}

	protected void writeTypeFields(Parcel dest) {
		// Written after the HTMLLink fields that Link.writeToParcel writes for every HTMLLink.
		dest.writeInt(mKeepOriginalSize ? 1 : 0);
	}

	protected void readTypeFields(Parcel in) {
		mKeepOriginalSize = in.readInt() != 0;
	}
}
