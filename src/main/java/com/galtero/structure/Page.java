package com.galtero.structure;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtero.structure.links.Link;

import java.util.List;

/**
 * A page of an issue as it is shown: the page metadata, the local files of its images,
 * its display state, the favorite flag, its links and an optional interstitial page.
 * Parcelable together with its links and its interstitial.
 */
public class Page implements Parcelable {

    /**
     * Only the ids and the name are final. Every other field is filled in later through setters.
     */
    private final int mIssueId;
    private final int mId;
    private final int mSequentialPage;
    private final String mName;

    private int mNumber;
    private String mLargeUrl;
    private String mSmallUrl;
    private String mPdfUrl;
    private int mLargeViewWidth;
    private int mLargeViewHeight;
    private String mContentType;
    private boolean mFavorite;
    private boolean mMusicAutoStart;
    private int mMusicSequentialPageEnd;
    private String mMusicUrl;
    private String mLargeFileName;
    private String mSmallFileName;
    /** 0 = not loaded, 1 = bitmap shown. */
    private byte mState;
    /**
     * An interstitial is itself a Page and may hold its own interstitial and links. Parceling
     * follows that chain recursively.
     */
    private Page mInterstitial;
    private List<Link> mLinks;

    /**
     * @param issueId         id of the issue
     * @param id              id of the page
     * @param sequentialPage  sequential page number
     * @param name            name of the page
     */
    public Page(int issueId, int id, int sequentialPage, String name) {
        mIssueId = issueId;
        mId = id;
        mSequentialPage = sequentialPage;
        mName = name;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side only shifts every later read.
     */
    private Page(Parcel in) {
        mIssueId = in.readInt();
        mId = in.readInt();
        mSequentialPage = in.readInt();
        mName = in.readString();
        mNumber = in.readInt();
        mLargeUrl = in.readString();
        mSmallUrl = in.readString();
        mPdfUrl = in.readString();
        mLargeViewWidth = in.readInt();
        mLargeViewHeight = in.readInt();
        mContentType = in.readString();
        // Booleans travel as the ints 0 and 1, matching writeInt in writeToParcel.
        mFavorite = in.readInt() != 0;
        mMusicAutoStart = in.readInt() != 0;
        mMusicSequentialPageEnd = in.readInt();
        mMusicUrl = in.readString();
        mLargeFileName = in.readString();
        mSmallFileName = in.readString();
        mState = in.readByte();
        // The nested page follows its presence flag inline and is read with this constructor
        // rather than CREATOR. This mirrors how writeToParcel writes it.
        mInterstitial = in.readInt() != 0 ? new Page(in) : null;
        // The presence flag keeps a null link list null after unparceling, so it stays distinct
        // from an empty list.
        mLinks = in.readInt() != 0 ? in.createTypedArrayList(Link.CREATOR) : null;
    }

    public int getIssueId() {
        return mIssueId;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Index of the page in the issue.
     */
    public int getNumber() {
        return mNumber;
    }

    public void setNumber(int number) {
        mNumber = number;
    }

    public int getSequentialPage() {
        return mSequentialPage;
    }

    public String getLargeUrl() {
        return mLargeUrl;
    }

    public void setLargeUrl(String url) {
        mLargeUrl = url;
    }

    public String getSmallUrl() {
        return mSmallUrl;
    }

    public void setSmallUrl(String url) {
        mSmallUrl = url;
    }

    public String getPdfUrl() {
        return mPdfUrl;
    }

    public void setPdfUrl(String url) {
        mPdfUrl = url;
    }

    /**
     * Width of the page in page units (the links' coordinate space).
     */
    public int getLargeViewWidth() {
        return mLargeViewWidth;
    }

    public void setLargeViewWidth(int width) {
        mLargeViewWidth = width;
    }

    /**
     * Height of the page in page units (the links' coordinate space).
     */
    public int getLargeViewHeight() {
        return mLargeViewHeight;
    }

    public void setLargeViewHeight(int height) {
        mLargeViewHeight = height;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public boolean isFavorite() {
        return mFavorite;
    }

    public void setFavorite(boolean favorite) {
        mFavorite = favorite;
    }

    /**
     * True when the background music of this page starts by itself.
     */
    public boolean getMusicAutostart() {
        return mMusicAutoStart;
    }

    public void setMusicAutoStart(boolean autoStart) {
        mMusicAutoStart = autoStart;
    }

    /**
     * Sequential page on which the background music ends.
     */
    public int getMusicSequentialPageEnd() {
        return mMusicSequentialPageEnd;
    }

    public void setMusicSequentialPageEnd(int pageEnd) {
        mMusicSequentialPageEnd = pageEnd;
    }

    public String getMusicUrl() {
        return mMusicUrl;
    }

    public void setMusicUrl(String url) {
        mMusicUrl = url;
    }

    /**
     * Local file of the full page image.
     */
    public String getLargeFileName() {
        return mLargeFileName;
    }

    public void setLargeFileName(String fileName) {
        mLargeFileName = fileName;
    }

    /**
     * Sets the local file of the page thumbnail.
     */
    public void setSmallFileName(String fileName) {
        mSmallFileName = fileName;
    }

    /**
     * Display state: 0 = not loaded, 1 = bitmap shown.
     */
    public byte getState() {
        return mState;
    }

    public void setState(byte state) {
        mState = state;
    }

    public Page getInterstitial() {
        return mInterstitial;
    }

    public void setInterstitial(Page interstitial) {
        mInterstitial = interstitial;
    }

    public void setLinks(List<Link> links) {
        mLinks = links;
    }

    /**
     * Links of the page, or null when none were loaded.
     */
    public List<Link> getLinksAsList() {
        return mLinks;
    }

    /**
     * A null list counts as zero links, so loops bounded by this size never reach getLinkAt when
     * no links were set.
     */
    public int getLinksSize() {
        return mLinks == null ? 0 : mLinks.size();
    }

    /**
     * Throws NullPointerException when no links were set, unlike getLinksSize. Guard calls with
     * getLinksSize.
     */
    public Link getLinkAt(int index) {
        return mLinks.get(index);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror Page(Parcel) field for field.
        dest.writeInt(mIssueId);
        dest.writeInt(mId);
        dest.writeInt(mSequentialPage);
        dest.writeString(mName);
        dest.writeInt(mNumber);
        dest.writeString(mLargeUrl);
        dest.writeString(mSmallUrl);
        dest.writeString(mPdfUrl);
        dest.writeInt(mLargeViewWidth);
        dest.writeInt(mLargeViewHeight);
        dest.writeString(mContentType);
        dest.writeInt(mFavorite ? 1 : 0);
        dest.writeInt(mMusicAutoStart ? 1 : 0);
        dest.writeInt(mMusicSequentialPageEnd);
        dest.writeString(mMusicUrl);
        dest.writeString(mLargeFileName);
        dest.writeString(mSmallFileName);
        dest.writeByte(mState);
        // The 1/0 marker tells the reader whether a nested page follows. The interstitial writes
        // itself with the same flags.
        if (mInterstitial != null) {
            dest.writeInt(1);
            mInterstitial.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        // The marker preserves null versus empty. The list is read back with Link.CREATOR, so Link
        // must stay Parcelable.
        if (mLinks != null) {
            dest.writeInt(1);
            dest.writeTypedList(mLinks);
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * Parcelable requires this public static field to rebuild a Page.
     */
    public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };
}
