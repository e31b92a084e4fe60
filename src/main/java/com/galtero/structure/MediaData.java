package com.galtero.structure;

/**
 * One row of the audio/video list screen.
 */
public class MediaData {

    private final String mTitle;
    /**
     * This uses the same sequential page numbering as the page numbers of Content and Advertiser.
     */
    private final int mPageIndex;
    private final String mUrl;
    /**
     * A single flag tells video from audio, so every media item is one of the two.
     */
    private final boolean mIsMovie;

    /**
     * @param title      title of the media
     * @param pageIndex  sequential page number the media is on
     * @param url        URL of the media file
     * @param isMovie    true for a video, false for an audio
     */
    public MediaData(String title, int pageIndex, String url, boolean isMovie) {
        mTitle = title;
        mPageIndex = pageIndex;
        mUrl = url;
        mIsMovie = isMovie;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isMovie() {
        return mIsMovie;
    }
}
