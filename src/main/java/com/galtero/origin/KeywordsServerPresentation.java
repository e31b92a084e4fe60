package com.galtero.origin;

/**
 * Offline search keywords of one issue, as parsed from the server or read from the
 * offline / offline_keywords tables.
 */
public class KeywordsServerPresentation {

	public KeywordsServerPresentation() {
		throw new UnsupportedOperationException("gap");
	}

	public void setIssueId(int issueId) {
		throw new UnsupportedOperationException("gap");
	}

	public int getIssueId() {
		throw new UnsupportedOperationException("gap");
	}

	public void setIssueName(String issueName) {
		throw new UnsupportedOperationException("gap");
	}

	public String getIssueName() {
		throw new UnsupportedOperationException("gap");
	}

	public void setPublicationName(String publicationName) {
		throw new UnsupportedOperationException("gap");
	}

	public String getPublicationName() {
		throw new UnsupportedOperationException("gap");
	}

	public void setSearchArray(Search[] searches) {
		throw new UnsupportedOperationException("gap");
	}

	/** Number of search elements, 0 when no array was set. */
	public int getSearchArraySize() {
		throw new UnsupportedOperationException("gap");
	}

	public Search getSearchElementAt(int index) {
		throw new UnsupportedOperationException("gap");
	}

	/** Keywords of one page. */
	public class Search {

		public Search() {
			throw new UnsupportedOperationException("gap");
		}

		public void setPage(int page) {
			throw new UnsupportedOperationException("gap");
		}

		public int getPage() {
			throw new UnsupportedOperationException("gap");
		}

		public void setPicUrl(String picUrl) {
			throw new UnsupportedOperationException("gap");
		}

		public String getPicUrl() {
			throw new UnsupportedOperationException("gap");
		}

		public void setTitle(String title) {
			throw new UnsupportedOperationException("gap");
		}

		public String getTitle() {
			throw new UnsupportedOperationException("gap");
		}

		public void setText(String text) {
			throw new UnsupportedOperationException("gap");
		}

		public String getText() {
			throw new UnsupportedOperationException("gap");
		}
	}
}
