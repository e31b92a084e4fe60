package com.galtero.ui.action;

import android.content.Context;
import android.content.res.Configuration;

import com.galtero.IMediaDeckContainer;

import com.galtero.structure.links.Link;
import com.galtero.ui.mediadeck.MediaDeck;

/**
 * A command bound to a page link, run when the link is hit.
 */
public abstract class Action {
	/** The activity the action runs in. */
	protected Context context;
	/** The link the action belongs to (may be null). */
	protected Link parentLink;
	/** True when the link sits on the right page of a landscape spread. */
	protected boolean rightPageAction;
	/** The screen size class of the device (Configuration.SCREENLAYOUT_SIZE_*). */
	protected int screenType;

	public Action(Context context, Link parentLink) {
		this.context = context;
		this.parentLink = parentLink;
		// Masking keeps only the size bits of screenLayout. screenType therefore equals one of the
		// SCREENLAYOUT_SIZE_* constants, including UNDEFINED.
		screenType = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/** Runs the action. */
	public abstract void action();

	/** Marks the action as belonging to a link of the right page of a spread. */
	public void setRightPageActionFlag(boolean rightPage) {
		rightPageAction = rightPage;
	}

	/** @return the media deck of the activity the action runs in */
	public MediaDeck getParentMediaDeck() {
		// Returns null unless the action runs in an activity implementing IMediaDeckContainer, so
		// callers must check the result.
		if (context instanceof IMediaDeckContainer) {
			return ((IMediaDeckContainer) context).getDeck();
		}
		return null;
	}
}
