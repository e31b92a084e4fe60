package com.galtero.downloader;

/**
 * Completion callbacks of {@link SlideShowDownloader} (slideshow XML and its resources).
 */
public interface IOnSlideShowLinkLoaded {
	/** The slideshow and its resources are loaded. */
	void onSlideShowLinkLoaded();

	/** The slideshow could not be loaded. */
	void onSlideShowLinkLoadFailed();
}
