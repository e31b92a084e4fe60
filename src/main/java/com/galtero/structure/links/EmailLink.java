package com.galtero.structure.links;

import android.content.Context;

import com.galtero.ui.action.Action;

/**
 * Represents an e-mail link; its URL is the address.
 *
 */
public class EmailLink extends Link {

	/**
	  Constructor sets the type to the e-mail link type.

	  @param issueId  Id of issue
	  @param pageId   Id of page
	 */
	public EmailLink(int issueId, int pageId) {
		super(issueId, pageId, 3);
	}

	public Link copy() {
		EmailLink ret = new EmailLink(-1, -1);
		copyBaseFields(ret);
		return ret;
	}

	public void action(Context context) {
		throw new UnsupportedOperationException("gap");
	}

	/**
	  Get the default action.
	 */
	public Action getDefaultAction(Context activity) {
		throw new UnsupportedOperationException("gap");
	}
}
