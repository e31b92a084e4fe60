package com.galtero.origin;

import java.io.Serializable;

/**
 * In-memory model of one issue as the issue descriptor (or the DB) describes it:
 * the ordered pages, the optional left and right add-on pages, the interstitials of
 * every page, the search types, the issue news, the offline search URL and the
 * publisher metadata.
 * <p>
 * Instances are built by {@link IssueDownload}, which also stores them (serialized)
 * in the issues table. {@link #setPageLimits(int, int)} narrows the visible page range
 * to a preview; the stored page list itself is never changed.
 */
public class Issue implements Serializable {
	/**
	 * Rows of the issues table hold this serialized form. Changing this value or the fields makes
	 * them unreadable.
	 */
	private static final long serialVersionUID = 1L;

	int mIssueId;
	int mMagazineId;
	int mPrinterId;
	int mPublisherId;
	String mIssueName;
	String mPublicationName;
	String mPublisherMail;
	boolean mIsRightToLeft;
	boolean mIsWishlistEnabled;
	boolean mHasSingleMode;
	String mNewsText;
	String mNewsUrl;
	String mNewsIconUrl;
	String mOfflineSearch;
	SearchType[] mSearchTypes;

	/** All pages of the issue, in reading order (add-ons excluded). */
	Page[] mPages = new Page[0];
	Page mLeftAddon;
	Page mRightAddon;

	/** Visible range of mPages, see setPageLimits(). */
	private int mFirstPage = 0;
	/**
	 * -1 means no limit: all of mPages is visible.
	 */
	private int mNumPages = -1;

	/**
	 * Package-private: issues are created and filled only within this package.
	 */
	Issue() {
	}

	public int getIssueId() {
		return mIssueId;
	}

	public int getMagazineId() {
		return mMagazineId;
	}

	public int getPrinterId() {
		return mPrinterId;
	}

	public int getPublisherId() {
		return mPublisherId;
	}

	public String getIssueName() {
		return mIssueName;
	}

	public String getPublicationName() {
		return mPublicationName;
	}

	public String getPublisherMail() {
		return mPublisherMail;
	}

	public boolean isRightToLeft() {
		return mIsRightToLeft;
	}

	public boolean isWishlistEnabled() {
		return mIsWishlistEnabled;
	}

	/** True when the issue is always shown one page at a time. */
	public boolean hasSingleMode() {
		return mHasSingleMode;
	}

	public String getNewsText() {
		return mNewsText;
	}

	public String getNewsUrl() {
		return mNewsUrl;
	}

	public String getNewsIconUrl() {
		return mNewsIconUrl;
	}

	/** Server-rooted URL (starting with '/') of the offline search keywords. */
	public String getOfflineSearch() {
		return mOfflineSearch;
	}

	/** Search providers of the issue, or null when it has none. */
	public SearchType[] getSearchTypes() {
		return mSearchTypes;
	}

	/** Number of pages in the visible range. */
	public int getPagesSize() {
		// Negative only until setPageLimits has been called.
		if (mNumPages < 0) {
			return mPages.length;
		}
		return mNumPages;
	}

	/**
	 * Page at index of the visible range.
	 * @throws ArrayIndexOutOfBoundsException if index is outside the range
	 */
	public Page getPageAt(int index) {
		if (index < 0 || index >= getPagesSize()) {
			throw new ArrayIndexOutOfBoundsException("Page index " + index + " of " + getPagesSize());
		}
		// The index is relative to the visible range; e.g. with first page 3, index 0 reads
		// mPages[3].
		return mPages[mFirstPage + index];
	}

	/** Page shown left of the first page, or null (also null when the preview range cuts it off). */
	public Page getLeftAddon() {
		// The left add-on precedes page 0, so a preview starting later hides it.
		if (mFirstPage > 0) {
			return null;
		}
		return mLeftAddon;
	}

	/** Page shown right of the last page, or null (also null when the preview range cuts it off). */
	public Page getRightAddon() {
		// E.g. 20 pages with a preview of the first 5: 5 < 20, so the right add-on is hidden.
		if (mFirstPage + getPagesSize() < mPages.length) {
			return null;
		}
		return mRightAddon;
	}

	/** Index of the page in the visible range, or -1 if no such page is there. */
	public int getIndexByPageId(int pageId) {
		int n = getPagesSize();
		for (int i = 0; i < n; i++) {
			// Entries may be null and are skipped.
			Page p = mPages[mFirstPage + i];
			if (p != null && p.mId == pageId) {
				// This is the visible index, not the index in mPages.
				return i;
			}
		}
		return -1;
	}

	/**
	 * Narrows the visible pages to the preview range [firstPageIndex, firstPageIndex + numPages)
	 * of the whole issue. Repeated calls are not cumulative: they always apply to the whole issue.
	 * At least one page stays visible.
	 */
	public void setPageLimits(int firstPageIndex, int numPages) {
		int total = mPages.length;
		// E.g. 50 on a 20-page issue gives 19, and a negative index gives 0.
		int first = Math.max(0, Math.min(firstPageIndex, total - 1));
		if (total == 0) {
			first = 0;
		}
		int num = Math.max(1, numPages);
		// E.g. 20 pages, first 18, numPages 5: only 2 remain, so num is 2.
		num = Math.min(num, total - first);
		mFirstPage = first;
		// With no pages num is 0. The max keeps it from going negative, which getPagesSize would
		// read as no limit.
		mNumPages = Math.max(0, num);
	}

	/**
	 * One page as the server describes it. Interstitial pages use the same class:
	 * their {@link #getPageType()} tells the platform (e.g. "Android") and
	 * {@link #getPageUrl()} is their image.
	 */
	public static class Page implements Serializable {
		private static final long serialVersionUID = 1L;

		int mId;
		int mSequentialPage;
		String mPageName;
		String mIPhoneImageUrl;
		String mPageThumbUrl;
		String mPagePdfUrl;
		float mPageWidth;
		float mPageHeight;
		String mContentType;
		boolean mMusicAutostart;
		int mMusicSequentialPageEnd = -5;
		String mMusicUrl;
		String mPageType;
		String mPageUrl;
		Page[] mInterstitials;

		Page() {
		}

		public int getId() {
			return mId;
		}

		public int getSequentialPage() {
			return mSequentialPage;
		}

		public String getPageName() {
			return mPageName;
		}

		/** URL of the large page image. */
		public String getIPhoneImageUrl() {
			return mIPhoneImageUrl;
		}

		public String getPageThumbUrl() {
			return mPageThumbUrl;
		}

		public String getPagePdfUrl() {
			return mPagePdfUrl;
		}

		/** Page width in pt: the coordinate space of the page links. */
		public int getPageWidth() {
			// Stored as float and rounded to the nearest int; e.g. 595.5 gives 596.
			return Math.round(mPageWidth);
		}

		/** Page height in pt: the coordinate space of the page links. */
		public int getPageHeight() {
			return Math.round(mPageHeight);
		}

		public String getContentType() {
			return mContentType;
		}

		public boolean getMusicAutostart() {
			return mMusicAutostart;
		}

		public int getMusicSequentialPageEnd() {
			return mMusicSequentialPageEnd;
		}

		public String getMusicUrl() {
			return mMusicUrl;
		}

		/** Interstitial pages of this page, or null when it has none. */
		public Page[] getInterstitials() {
			return mInterstitials;
		}

		/** Page type; "Android" for the interstitials shown by this app. Never null. */
		public String getPageType() {
			// Callers can compare with equals without a null check.
			return mPageType == null ? "" : mPageType;
		}

		/** Page URL; for an interstitial its image. Never null. */
		public String getPageUrl() {
			return mPageUrl == null ? "" : mPageUrl;
		}
	}

	/** A named search provider: the URL part is server-rooted and already holds a '?'. */
	public static class SearchType implements Serializable {
		private static final long serialVersionUID = 1L;

		final String mName;
		final String mUrl;

		SearchType(String name, String url) {
			// Nulls become "", so the getters never return null.
			mName = name == null ? "" : name;
			mUrl = url == null ? "" : url;
		}

		public String getName() {
			return mName;
		}

		public String getUrl() {
			return mUrl;
		}
	}
}
