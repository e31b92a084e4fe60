package com.galtero.ui.action;

import com.galtero.PageActivity;
import com.galtero.structure.Page;

/**
 * Starts the background music of a page when the page gallery shows it and stops it when the
 * gallery leaves the music's page range.
 */
public class BackgroundAudioStarter {
	private static BackgroundAudioStarter sInstance;

	public static synchronized BackgroundAudioStarter getInstance() {
		if (sInstance == null) {
			sInstance = new BackgroundAudioStarter();
		}
		return sInstance;
	}

	/** Drops the starter when the app exits. */
	public static synchronized void release() {
		sInstance = null;
	}

	public void setContext(PageActivity context) {
		throw new UnsupportedOperationException("gap");
	}

	public void startAudio(int startGalleryPos, int endGalleryPos, Page page) {
		throw new UnsupportedOperationException("gap");
	}

	public void verifyPositionLandscape(int pos) {
		throw new UnsupportedOperationException("gap");
	}
}
