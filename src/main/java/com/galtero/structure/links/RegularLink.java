package com.galtero.structure.links;

import android.content.Context;
import android.os.Parcel;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.WebAction;

/**
 * Represents a regular web link.
 *
 */
public class RegularLink extends Link {

	private String mTarget;

	/**
	  Constructor sets the type to the regular (web) link type.

	  @param issueId  Id of issue
	  @param pageId   Id of page
	 */
	public RegularLink(int issueId, int pageId) {
		super(issueId, pageId, 1);
	}

	public Link copy() {
		RegularLink ret = new RegularLink(-1, -1);
		copyBaseFields(ret);
		ret.mTarget = this.mTarget;
		return ret;
	}

	public void action(Context context) {
		getDefaultAction(context).action();
	}

	/**
	  Get the default action.
	 */
	public Action getDefaultAction(Context activity) {
		// The action gets this link as well as the URL and the target, unlike BRCLink's.
		WebAction ret = new WebAction(activity, this);
		ret.setUrl(url);
		ret.setLinkTarget(mTarget);
		return ret;
	}

	/**
	  Target of the link (links.target); "_safari" opens the URL in the external browser.
	 */
	public void setTarget(String target) {
		mTarget = target;
	}

	public String getTarget() {
		return mTarget;
	}

	protected void writeTypeFields(Parcel dest) {
		// The target may be null. It is the only subclass field in the parcel and must stay in
		// step with readTypeFields.
		dest.writeString(mTarget);
	}

	protected void readTypeFields(Parcel in) {
		mTarget = in.readString();
	}
}
