package com.galtero.ui.action;

import com.galtero.PageActivity;
import com.galtero.structure.Page;

/**
 * Starts the background music of a page when the page gallery shows it and stops it when the
 * gallery leaves the music's page range.
 */
public class BackgroundAudioStarter {

	public static BackgroundAudioStarter getInstance() {
		throw new UnsupportedOperationException("gap");
	}

	public static void release() {
		throw new UnsupportedOperationException("gap");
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
