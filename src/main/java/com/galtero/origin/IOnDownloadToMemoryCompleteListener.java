package com.galtero.origin;

/**
 * Callbacks of the in-memory downloads made through {@link ParallelDownloader}.
 * They are delivered on the thread of the ParallelDownloader's handler.
 */
public interface IOnDownloadToMemoryCompleteListener {
	/** The resource of dmi.url is loaded into dmi.data. */
	void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi);

	/** The resource of dmi.url could not be loaded. */
	void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi);
}
