package com.galtero.ui;

/**
 * A scrolling container that tells its registered {@link IScrollListener}s
 * when a scroll starts and when it has finished.
 */
public interface IScrollStartFinishTracker {

	/** @return true while the container is being scrolled (dragged or settling) */
	boolean inScrolling();

	/** Registers a listener for scroll start/finish notifications. */
	void addScrollListener(IScrollListener listener);

	/** Unregisters a listener added with {@link #addScrollListener(IScrollListener)}. */
	void removeScrollListener(IScrollListener listener);
}
