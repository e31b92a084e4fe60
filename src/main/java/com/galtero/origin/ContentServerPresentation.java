package com.galtero.origin;

import java.util.ArrayList;

/**
 * Parsed table of contents (articles) of an issue, or a single article.
 * Filled by the contents XML handler, one {@link Content} per element.
 */
public class ContentServerPresentation {
	private final ArrayList<Content> mContents = new ArrayList<Content>();

	public ContentServerPresentation() {
	}

	public void addContent(Content content) {
		// Nulls are skipped, so every index below getContentSize() holds a Content.
		if (content != null) {
			mContents.add(content);
		}
	}

	public int getContentSize() {
		return mContents.size();
	}

	public Content getContentAt(int index) {
		// Throws IndexOutOfBoundsException outside 0..getContentSize()-1.
		return mContents.get(index);
	}

	/** One article entry. */
	public static class Content {
		private final int mArticleId;
		private final String mArticleTextUrl;
		private final String mTitle;
		private final String mAuthor;
		private final int mPageIndex;
		private final String mText;

		/**
		 * @param pageIndex sequential page number of the article
		 */
		public Content(int articleId, String articleTextUrl, String title, String author, int pageIndex, String text) {
			mArticleId = articleId;
			mArticleTextUrl = articleTextUrl;
			mTitle = title;
			mAuthor = author;
			mPageIndex = pageIndex;
			mText = text;
		}

		public int getArticleId() {
			return mArticleId;
		}

		public String getArticleTextUrl() {
			return mArticleTextUrl;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getAuthor() {
			return mAuthor;
		}

		/** Sequential page number of the article. */
		public int getPageIndex() {
			return mPageIndex;
		}

		public String getText() {
			return mText;
		}
	}
}
