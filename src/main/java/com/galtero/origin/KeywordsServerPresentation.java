package com.galtero.origin;

/**
 * Offline search keywords of one issue, as parsed from the server or read from the
 * offline / offline_keywords tables.
 */
public class KeywordsServerPresentation {

	/**
	 * -1 until setIssueId is called.
	 */
	private int mIssueId = -1;
	private String mIssueName;
	private String mPublicationName;
	private Search[] mSearches;

	public KeywordsServerPresentation() {
	}

	public void setIssueId(int issueId) {
		mIssueId = issueId;
	}

	public int getIssueId() {
		return mIssueId;
	}

	public void setIssueName(String issueName) {
		mIssueName = issueName;
	}

	public String getIssueName() {
		return mIssueName;
	}

	public void setPublicationName(String publicationName) {
		mPublicationName = publicationName;
	}

	public String getPublicationName() {
		return mPublicationName;
	}

	public void setSearchArray(Search[] searches) {
		mSearches = searches;
	}

	/** Number of search elements, 0 when no array was set. */
	public int getSearchArraySize() {
		return mSearches == null ? 0 : mSearches.length;
	}

	/**
	 * Valid for 0 <= index < getSearchArraySize(). With no array set, every call throws.
	 */
	public Search getSearchElementAt(int index) {
		return mSearches[index];
	}

	/** Keywords of one page. */
	public class Search {
		private int mPage;
		private String mPicUrl;
		private String mTitle;
		private String mText;

		public Search() {
		}

		public void setPage(int page) {
			mPage = page;
		}

		public int getPage() {
			return mPage;
		}

		public void setPicUrl(String picUrl) {
			mPicUrl = picUrl;
		}

		public String getPicUrl() {
			return mPicUrl;
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		public String getTitle() {
			return mTitle;
		}

		public void setText(String text) {
			mText = text;
		}

		public String getText() {
			return mText;
		}
	}
}
