package com.galtero.ui;

/**
 * Receives scroll start/finish notifications from an {@link IScrollStartFinishTracker}.
 */
public interface IScrollListener {

	/** Called when the tracker starts scrolling. */
	void onScrollStarted();

	/** Called when the tracker has stopped scrolling. */
	void onScrollFinished();

	/** Tells the listener which tracker it is registered with. */
	void setScrollableParent(IScrollStartFinishTracker parent);
}
