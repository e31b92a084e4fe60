package com.galtero.origin;

import java.util.ArrayList;

/**
 * Parsed answer of an online search: the list of hits. SearchActivity also fills one from the
 * offline keywords of a downloaded issue.
 */
public class OnlineSearchResultsPresentation {

	/**
	 * The same list is kept for the whole lifetime. getResultArray hands it out live, so changes
	 * made through it are seen here.
	 */
	private final ArrayList<Search> mResults = new ArrayList<Search>();

	public OnlineSearchResultsPresentation() {
	}

	/** Stores a copy of the list; the caller reuses its list. */
	public void setResultArray(ArrayList<Search> results) {
		mResults.clear();
		mResults.addAll(results);
	}

	/** The hits, sorted by issue and page. */
	public ArrayList<Search> getResultArray() {
		return mResults;
	}

	/** One search hit: an issue page with its text and highlighted words. */
	public class Search {
		private final int mIssueId;
		private final int mPageIndex;
		private final String mUrlMag;
		private final String mTitle;
		private final String mPicUrl;
		private final String mIssueName;
		private final String mPublicationName;
		/**
		 * The only mutable text; it is set after construction.
		 */
		private String mText;
		/**
		 * Filled only by copying in setWords, so the caller can reuse its own list.
		 */
		private final ArrayList<Word> mWords = new ArrayList<Word>();
		private boolean mIsOfflineResult = false;

		public Search(int issueId, int pageIndex, String urlMag, String title, String picUrl, String issueName, String publicationName) {
			mIssueId = issueId;
			mPageIndex = pageIndex;
			mUrlMag = urlMag;
			mTitle = title;
			mPicUrl = picUrl;
			mIssueName = issueName;
			mPublicationName = publicationName;
		}

		public int getIssueId() {
			return mIssueId;
		}

		public int getPageIndex() {
			return mPageIndex;
		}

		public String getIssueName() {
			return mIssueName;
		}

		public String getPicUrl() {
			return mPicUrl;
		}

		public void setText(String text) {
			mText = text;
		}

		public String getText() {
			return mText;
		}

		/** Stores a copy of the list; the caller reuses its list. */
		public void setWords(ArrayList<Word> words) {
			mWords.clear();
			mWords.addAll(words);
		}

		/** Marks a hit from the offline keywords (picUrl is then a local file). */
		public void setOfflineResult(boolean isOfflineResult) {
			mIsOfflineResult = isOfflineResult;
		}

		/** True when the hit comes from the offline keywords (picUrl is then a local file). */
		public boolean isOfflineResult() {
			return mIsOfflineResult;
		}

		/** One highlighted word rectangle on a page. */
		public class Word {
			private final int mPage;
			private final float mX1;
			private final float mY1;
			private final float mX2;
			private final float mY2;
			private String mWord;

			public Word(int page, float x1, float y1, float x2, float y2) {
				mPage = page;
				mX1 = x1;
				mY1 = y1;
				mX2 = x2;
				mY2 = y2;
			}

			public void setWord(String word) {
				mWord = word;
			}
		}
	}
}
