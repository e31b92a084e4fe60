package com.galtero.ui;

/**
 * Told by its scrolling container when it leaves or enters the visible area.
 */
public interface IOnInvisibilityListener {

	/** Called when the view leaves the visible area. */
	void onGoingInvisibleArea();

	/** Called when the view enters the visible area. */
	void onGoingVisibleArea();
}
