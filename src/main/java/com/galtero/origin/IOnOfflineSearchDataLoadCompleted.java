package com.galtero.origin;

/**
 * Result of loading the offline search keywords of an issue (from the network or the DB).
 * Delivered on the main thread.
 */
public interface IOnOfflineSearchDataLoadCompleted {
	void onOfflineSearchDataLoadCompleted(KeywordsServerPresentation data);

	/**
	 * On failure only the issue id is passed; no data.
	 */
	void onOfflineSearchDataLoadFailed(int issueId);
}
