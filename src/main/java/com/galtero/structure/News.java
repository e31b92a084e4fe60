package com.galtero.structure;

import android.graphics.Bitmap;

/**
 * Process-wide holder of the publication news: the news item of the current issue
 * (text, URL, icon) shown in the page info deck, and the magazine news URL shown in
 * the shelf's media deck.
 */
public class News {

    /**
     * A single static instance is shared by the issue screen and the shelf.
     */
    private static News sInstance;

    private Bitmap mIssueNewsIcon;
    private String mIssueNewsIconUrl;
    private String mIssueNewsText;
    private String mIssueNewsUrl;
    private String mMagazineNewsUrl;

    private News() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized News getInstance() {
        if (sInstance == null)
            sInstance = new News();
        return sInstance;
    }

    /**
     * Drops all news; the next getInstance() returns an empty holder.
     */
    public static synchronized void resetNews() {
        // A reference obtained before the reset keeps pointing at the dropped holder. Values set
        // through that reference are not seen by later getInstance() callers.
        sInstance = null;
    }

    public Bitmap getIssueNewsIcon() {
        return mIssueNewsIcon;
    }

    public void setIssueNewsIcon(Bitmap icon) {
        mIssueNewsIcon = icon;
    }

    public void setIssueNewsIconUrl(String url) {
        mIssueNewsIconUrl = url;
    }

    public String getIssueNewsText() {
        return mIssueNewsText;
    }

    public void setIssueNewsText(String text) {
        mIssueNewsText = text;
    }

    public String getIssueNewsUrl() {
        return mIssueNewsUrl;
    }

    public void setIssueNewsUrl(String url) {
        mIssueNewsUrl = url;
    }

    /**
     * URL of the magazine news page, opened in the shelf's media deck.
     */
    public String getMagazineNewsUrl() {
        return mMagazineNewsUrl;
    }

    public void setMagazineNewsUrl(String url) {
        mMagazineNewsUrl = url;
    }
}
