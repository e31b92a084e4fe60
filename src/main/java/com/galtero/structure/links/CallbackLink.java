package com.galtero.structure.links;

/**
 * Represents a "call me back" link: a form with a top message and two optional extra fields, as the
 * business reply card link has.
 *
 */
public class CallbackLink extends BRCLink {

	/**
	  Constructor sets the type to the callback link type.

	  @param issueId  Id of issue
	  @param pageId   Id of page
	 */
	public CallbackLink(int issueId, int pageId) {
		super(issueId, pageId, 11);
	}

	/**
	 * Overridden so a copy stays a CallbackLink with code 11 rather than becoming a BRCLink.
	 */
	public Link copy() {
		return copyFormInto(new CallbackLink(-1, -1));
	}
}
