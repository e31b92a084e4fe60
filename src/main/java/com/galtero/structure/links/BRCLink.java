package com.galtero.structure.links;

import android.content.Context;
import android.os.Parcel;

import com.galtero.ui.action.Action;
import com.galtero.ui.action.WebAction;

/**
 * Represents a Business Reply Card link: a form with a top message and two optional extra fields.
 *
 */
public class BRCLink extends Link {

	private String mTopMessage;
	private String mExtraField1;
	private String mExtraField2;

	/**
	  Constructor sets the type to the business reply card link type.

	  @param issueId  Id of issue
	  @param pageId   Id of page
	 */
	public BRCLink(int issueId, int pageId) {
		super(issueId, pageId, 10);
	}

	/** For the link types that carry the same form (the callback link). */
	protected BRCLink(int issueId, int pageId, int type) {
		super(issueId, pageId, type);
	}

	public Link copy() {
		return copyFormInto(new BRCLink(-1, -1));
	}

	/** Copies the base fields and the form's fields into ret. */
	protected Link copyFormInto(BRCLink ret) {
		copyBaseFields(ret);
		ret.mTopMessage = this.mTopMessage;
		ret.mExtraField1 = this.mExtraField1;
		ret.mExtraField2 = this.mExtraField2;
		return ret;
	}

	public void action(Context context) {
		// Runs the web action at once, the same one a tap would get.
		getDefaultAction(context).action();
	}

	/**
	  Get the default action.
	 */
	public Action getDefaultAction(Context activity) {
		// Unlike RegularLink, the action gets no link object, only the URL.
		WebAction ret = new WebAction(activity, null);
		ret.setUrl(url);
		return ret;
	}

	/**
	  Message shown above the form (links.callbackTopMessage).
	 */
	public void setTopMessage(String message) {
		mTopMessage = message;
	}

	/**
	  Label of the first optional form field (links.callbackExtraField1).
	 */
	public void setExtraField1(String field) {
		mExtraField1 = field;
	}

	/**
	  Label of the second optional form field (links.callbackExtraField2).
	 */
	public void setExtraField2(String field) {
		mExtraField2 = field;
	}

	protected void writeTypeFields(Parcel dest) {
		// Any of the three strings may be null. readTypeFields must read them back in this order.
		dest.writeString(mTopMessage);
		dest.writeString(mExtraField1);
		dest.writeString(mExtraField2);
	}

	protected void readTypeFields(Parcel in) {
		mTopMessage = in.readString();
		mExtraField1 = in.readString();
		mExtraField2 = in.readString();
	}
}
