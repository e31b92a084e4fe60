package com.galtero.structure;

import android.graphics.Bitmap;

/**
 * A favorite page (a row of the favorites table) with its loaded thumbnail and
 * the "checked for deletion" flag of the edit mode.
 */
public class MyFavorite {

    private final int mIssueId;
    private final String mIssueName;
    private final int mPageNumber;
    private final String mPageName;
    /**
     * This holds the thumbnail URL. The decoded image is kept separately in mThumbImage.
     */
    private final String mThumb;
    private final String mComment;

    /**
     * Only these two fields change after construction. The bitmap stays null until setThumbImage
     * is called, and the check flag starts false.
     */
    private Bitmap mThumbImage;
    private boolean mCheck;

    /**
     * @param issueId     id of the issue
     * @param issueName   name of the issue
     * @param pageNumber  index of the page in the issue (favorites.pagenum)
     * @param pageName    name of the page (favorites.pagename)
     * @param thumb       URL of the page thumbnail (favorites.url)
     * @param comment     note of the user (favorites.note)
     */
    public MyFavorite(int issueId, String issueName, int pageNumber, String pageName, String thumb, String comment) {
        mIssueId = issueId;
        mIssueName = issueName;
        mPageNumber = pageNumber;
        mPageName = pageName;
        mThumb = thumb;
        mComment = comment;
    }

    public int getIssueId() {
        return mIssueId;
    }

    public String getIssueName() {
        return mIssueName;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public String getPageName() {
        return mPageName;
    }

    /**
     * URL of the page thumbnail.
     */
    public String getThumb() {
        return mThumb;
    }

    public String getComment() {
        return mComment;
    }

    public Bitmap getThumbImage() {
        return mThumbImage;
    }

    public void setThumbImage(Bitmap thumbImage) {
        mThumbImage = thumbImage;
    }

    /**
     * True when the favorite is checked for deletion.
     */
    public boolean isCheck() {
        return mCheck;
    }

    /**
     * Edit mode sets this per item, and the flag lives only in this object, not in the favorites
     * table.
     */
    public void setCheck(boolean check) {
        mCheck = check;
    }
}
