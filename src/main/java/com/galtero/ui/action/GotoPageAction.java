package com.galtero.ui.action;

import android.content.Context;

import com.galtero.structure.links.Link;

/**
 * Jumps the page gallery to a page of the issue.
 */
public class GotoPageAction extends Action {

	public GotoPageAction(Context context, Link link) {
		super(context, link);
		throw new UnsupportedOperationException("gap");
	}

	public void setPageNumber(int pageNumber) {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public void action() {
		throw new UnsupportedOperationException("gap");
	}
}
