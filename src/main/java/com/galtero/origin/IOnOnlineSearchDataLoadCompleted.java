package com.galtero.origin;

/**
 * Result of an online search request.
 */
public interface IOnOnlineSearchDataLoadCompleted {
	void OnlineSearchDataLoadCompleted(OnlineSearchResultsPresentation results);

	/**
	 * No cause or request is passed with the failure.
	 */
	void OnlineSearchDataLoadFails();
}
