package com.galtero.origin;

import java.util.ArrayList;

/**
 * Parsed answer of an online search: the list of hits.
 */
public class OnlineSearchResultsPresentation {

	public OnlineSearchResultsPresentation() {
		throw new UnsupportedOperationException("gap");
	}

	/** Stores a copy of the list; the caller reuses its list. */
	public void setResultArray(ArrayList<Search> results) {
		throw new UnsupportedOperationException("gap");
	}

	/** One search hit: an issue page with its text and highlighted words. */
	public class Search {

		public Search(int issueId, int pageIndex, String urlMag, String title, String picUrl, String issueName, String publicationName) {
			throw new UnsupportedOperationException("gap");
		}

		public int getIssueId() {
			throw new UnsupportedOperationException("gap");
		}

		public int getPageIndex() {
			throw new UnsupportedOperationException("gap");
		}

		public String getIssueName() {
			throw new UnsupportedOperationException("gap");
		}

		public String getPicUrl() {
			throw new UnsupportedOperationException("gap");
		}

		public void setText(String text) {
			throw new UnsupportedOperationException("gap");
		}

		public String getText() {
			throw new UnsupportedOperationException("gap");
		}

		/** Stores a copy of the list; the caller reuses its list. */
		public void setWords(ArrayList<Word> words) {
			throw new UnsupportedOperationException("gap");
		}

		/** True when the hit comes from the offline keywords (picUrl is then a local file). */
		public boolean isOfflineResult() {
			throw new UnsupportedOperationException("gap");
		}

		/** One highlighted word rectangle on a page. */
		public class Word {

			public Word(int page, float x1, float y1, float x2, float y2) {
				throw new UnsupportedOperationException("gap");
			}

			public void setWord(String word) {
				throw new UnsupportedOperationException("gap");
			}
		}
	}
}
