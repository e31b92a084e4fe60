package com.galtero.structure;

/**
 * One table-of-contents / article entry of an issue (a row of the articles table).
 */
public class Content {

    /**
     * All fields are final, so an entry never changes after it is built from its row.
     */
    private final int mPageId;
    private final int mArticleId;
    private final String mSharedUrl;
    private final String mTitle;
    private final String mAuthor;
    /**
     * This is the sequential page number, not the page id, so the two must not be swapped when
     * navigating.
     */
    private final int mPageNumber;
    private final String mText;

    /**
     * @param pageId      id of the page the article belongs to
     * @param articleId   id of the article
     * @param sharedUrl   absolute URL under which the article is shared
     * @param title       title of the article
     * @param author      author of the article
     * @param pageNumber  sequential page number of the article
     * @param text        article text (note)
     */
    public Content(int pageId, int articleId, String sharedUrl, String title, String author, int pageNumber, String text) {
        // Nothing is checked here, so a null title, author, text or shared URL is stored as given.
        mPageId = pageId;
        mArticleId = articleId;
        mSharedUrl = sharedUrl;
        mTitle = title;
        mAuthor = author;
        mPageNumber = pageNumber;
        mText = text;
    }

    public int getPageId() {
        return mPageId;
    }

    public int getArticleId() {
        return mArticleId;
    }

    public String getSharedUrl() {
        return mSharedUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public String getText() {
        return mText;
    }
}
