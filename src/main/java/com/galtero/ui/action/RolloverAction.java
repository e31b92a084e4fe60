package com.galtero.ui.action;

import android.content.Context;

import com.galtero.structure.links.RolloverLink;

/**
 * Opens the product ("rollover") dialog of a rollover link.
 */
public class RolloverAction extends Action {

	public RolloverAction(Context context, RolloverLink link) {
		super(context, link);
		throw new UnsupportedOperationException("gap");
	}

	public static void setRolloverDialogOnScreen(boolean onScreen) {
		throw new UnsupportedOperationException("gap");
	}

	public void setParentLink(RolloverLink link) {
		throw new UnsupportedOperationException("gap");
	}

	@Override
	public void action() {
		throw new UnsupportedOperationException("gap");
	}
}
