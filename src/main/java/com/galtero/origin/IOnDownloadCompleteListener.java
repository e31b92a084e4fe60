package com.galtero.origin;

/**
 * Callbacks of the file downloads made through {@link ParallelDownloader}.
 * They are delivered on the thread of the ParallelDownloader's handler.
 */
public interface IOnDownloadCompleteListener {
	/** The resource of dsi.url is stored in the cache, dsi.local is its file. */
	void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi);

	/** The resource of dsi.url could not be loaded. */
	void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi);

	/** External storage is not available. */
	void onNoSDCardListener();
}
