package com.galtero.downloader;

/**
 * Progress of the background full-issue download
 * (registered with {@link FullIssueDownloadProcessor#addFullDownloadListener}).
 */
public interface IOnLoadingFullIssueListener {
	/** The download of an issue with numPages pages has started. */
	void onIssueLoadingStart(int issueId, int numPages);

	/** The issue is completely downloaded. */
	void onIssueLoadingComplete(int issueId);

	/** Page pageNum of the issue is downloaded. */
	void onIssuePageLoad(int issueId, int pageNum);
}
