package com.galtero.db;

/**
 * In-memory row of the current_page table: the last read page of an issue.
 */
public class CacheItem {
	/**
	 * Mid and issue id are set once; only the page number can change after construction.
	 */
	private final int mMid;
	private final int mIssueId;
	private int mPageNumber;

	public CacheItem(int mid, int issueId, int pageNumber) {
		mMid = mid;
		mIssueId = issueId;
		mPageNumber = pageNumber;
	}

	public int getMid() {
		return mMid;
	}

	public int getIssueId() {
		return mIssueId;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	public void setPageNumber(int pageNumber) {
		mPageNumber = pageNumber;
	}
}
