package com.galtero.downloader;

import com.galtero.origin.Issue;
import com.galtero.structure.Page;

/**
 * Results of {@link PageListDownloader}: the issue descriptor, then pages and thumbnails
 * as they are loaded.
 */
public interface IPageListDownloadListener {
	/** The issue descriptor is loaded. */
	void onIssueCompleted(Issue issue, boolean isAdjustedForDualView);

	/** The thumbnail of a page is loaded; direct is its position relative to the current page. */
	void onThumbCompleted(Page page, int direct);

	/** The image of a page is loaded; direct is its position relative to the current page. */
	void onPageCompleted(Page page, int direct);

	/** The thumbnail of the left add-on page is loaded. */
	void onThumbLeftCompleted(Page left);

	/** The image of the left add-on page is loaded. */
	void onPageLeftCompleted(Page left);
}
