package com.galtero.ui.action;

import android.content.Context;

import com.galtero.structure.links.RolloverLink;

/**
 * Opens the product ("rollover") dialog of a rollover link; while the dialog is on screen a new
 * call shows the product of the action's link in it.
 */
public class RolloverAction extends Action {
	private static final String LOG_TAG = "RolloverAction";

	/**
	 * There is one dialog for the whole process. While it is on screen, every RolloverAction
	 * reuses it instead of opening a second one.
	 */
	private static boolean sRolloverDialogOnScreen = false;
	private static RolloverDialog sRolloverDialog = null;

	public RolloverAction(Context context, RolloverLink link) {
		super(context, link);
	}

	/** Set false when the rollover dialog leaves the screen. */
	public static void setRolloverDialogOnScreen(boolean onScreen) {
		sRolloverDialogOnScreen = onScreen;
		// Dropping the reference makes the next action build a new dialog.
		if (!onScreen)
			sRolloverDialog = null;
	}

	/** The product shown by the next {@link #action()}. */
	public void setParentLink(RolloverLink link) {
		parentLink = link;
	}

	@Override
	public void action() {
		RolloverLink link = (RolloverLink) parentLink;
		if (sRolloverDialogOnScreen && sRolloverDialog != null) {
			sRolloverDialog.setRolloverLink(link);
			sRolloverDialog.renderDialog();
			return;
		}
		RolloverDialog dialog = new RolloverDialog(context);
		dialog.setPatentAction(this);
		dialog.setOnRightPageFlag(rightPageAction);
		dialog.setRolloverLink(link);
		// Recorded before renderDialog. The dialog stays the reused one until
		// setRolloverDialogOnScreen(false) is called.
		sRolloverDialog = dialog;
		sRolloverDialogOnScreen = true;
		dialog.renderDialog();
	}
}
