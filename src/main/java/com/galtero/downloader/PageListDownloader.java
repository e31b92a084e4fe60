package com.galtero.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.galtero.GalteRoApplication;
import com.galtero.helper.BitmapHelper;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.GoogleAnalyticsStatsCollector;
import com.galtero.origin.GoogleTagManagerStatsCollector;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.Preloader;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.News;
import com.galtero.structure.Page;
import com.galtero.structure.PanelAnimation;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class to load issue description and page data in background.
 */

public class PageListDownloader implements IOnDownloadCompleteListener, LinkDownloader.ILinkLoadListener,
                                        InterstitialPageLoader.IOnInterstitialPageLoadListener {
    // This is int array where key is Group Id and value is page id
    private SparseIntArray mGroupIdToPageIdMap;
    // this is Hash map where key is page id and value is page load info
    private SparseArray<PageLoadInfo> mPageIdToPageLoadMap;

    private ParallelDownloader multiLoader;
    private List<IPageListDownloadListener> listeners;
    private Issue issue; // is null when issue loading
    // a flag that the issue has a left add-on page
    private boolean left;
    // favorite flag of the left add-on page
    private boolean leftFavorite;

    private boolean[] favorites;
    private Thread issueLoaderThread;
    private Context context;

    private Preloader mPreloaderData;
    private PreloaderDownloader mPreloaderLoader;

    private GoogleAnalyticsStatsCollector mGACollector;
    private GoogleTagManagerStatsCollector mGTMCollector;

    private static final String LOG_TAG = "PageListDownloader";

    private boolean isIconLoadingPhase;
    private int iconGroup;
    private boolean rightToLeft;

    private int issueId;
    private boolean issueIdAdjustedByOrientation;    //!< issueId was adjusted according to the orientation

    /**
     * A class to hold information about the page.
     */
    private class PageData {
        /**
         * index is -1 and left is true for the left add-on; direction is the offset from the
         * current page given to loadPage.
         */
        private int index;
        private int direction;
        private boolean full;
        private boolean left;

        public PageData(int i, int d, boolean f) {
            index = i;
            direction = d;
            full = f;
            left = false;
        }

        public int getIndex() {return index;}
        public int getDirection() {return direction;}
        public boolean isFull() {return full;}
        public boolean isLeft() {return left;}
        public void setLeft(boolean s) {left = s;}
    }

    // Class to keep information about load info
    private class PageLoadInfo {
        /**
         * An entry lives in mPageIdToPageLoadMap from loadPage or loadPageLeft until all three
         * complete flags are true or the page is dropped.
         */
        private Page mPage;                             // page object of the load
        private PageData mPageData;                     // page info for download
        private List<Link> mLinks;                      // list of links for the page
        private boolean mPageLoadComplete;              // is load (image file) complete
        private boolean mLinksLoadComplete;             // is load (of the links) complete
        private boolean mInterstitialLoadComplete;      // is all interstitial page complete
        private LinkDownloader mLinksLoader;            // link loader object of the load
        private InterstitialPageLoader mInterstitialLoader; // object to load interstitials
        private Page mInterstitial;                     // resulting interstitial page
        private BrightcoveVideoInfoLoader mBrightcoveVideoInfoLoader;   // Brightcove info loader

        public PageLoadInfo() {
            mPage = null;
            mPageData = null;
            mLinks = null;
            mPageLoadComplete = false;
            mLinksLoadComplete = false;
            mInterstitialLoadComplete = false;
            mLinksLoader = null;
            mInterstitialLoader = null;
            mInterstitial = null;
            mBrightcoveVideoInfoLoader = null;
        }
    }

    /**
     * A handler to process load results.
     */
    private Handler mLoadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // mLoadHandler is built with the no-argument Handler constructor, so
            // PageListDownloader must be constructed on a thread that has a Looper, and issue
            // messages are handled on that thread.
            switch (msg.what) {
                case IssueDownload.MSG_ISSUE_RECEIVED:
                    Issue iss = (Issue) msg.obj;
                    onSuccessfulIssueLoad(iss);
                    break;
                case IssueDownload.MSG_ISSUE_RECEIVE_FAILED:
                    // failed
                    Log.e("PageListDownloader.pagesLoadHandler", "Issue receive failed.");
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Reached both from a MSG_ISSUE_RECEIVED message and from the database listener. issue is set
     * at once, so loadPage and getIssue see it before the preloader finishes and before listeners
     * are told about the issue.
     */
    private void onSuccessfulIssueLoad(Issue iss) {
        issue = iss;
        // Start loading preloader to describe manifest
        mPreloaderLoader = new PreloaderDownloader(iss.getIssueId(), new PreloaderDownloader.IPreloaderStructureListener() {
            @Override
            public void onPreloaderXMLParsed(Preloader data) {
                mPreloaderData = data;
            }

            @Override
            public void onPreloaderDataLoad() {
                // Here we have all data prepared for the issue for load. Start main functiuon
                mPreloaderLoader = null;
                onPreloaderCompletion();
            }
        });
    }

    private Handler mBrightcoveCbkHandler = new Handler(Looper.getMainLooper());

    /**
     * A class to call when the brightcover completes.
     */
    private class BrightcoveInfoListener implements BrightcoveVideoInfoLoader.IOnCompleteListener {
        /**
         * The page is looked up again by id when the result arrives, so a page dropped by
         * removeUnwantedPages in the meantime is skipped. The maps are plain SparseArrays, which
         * is why the work is posted to the main looper.
         */
        public int mPageId;

        public BrightcoveInfoListener(int pageId) {
            mPageId = pageId;
        }

        @Override
        public void onVideoLoad(List<HTMLLink> links) {
            // switch to UI thread before touching the load info
            mBrightcoveCbkHandler.post(new Runnable() {
                @Override
                public void run() {
                    PageLoadInfo pli = mPageIdToPageLoadMap.get(mPageId);
                    if (pli != null) {
                        pli.mLinksLoadComplete = true;
                        verifyPageCompletionbyLinksAndInterstitials(pli, mPageId);
                    }
                }
            });
        }
    };

    /**
     * The pages loader
     * @param c the context
     */
    public PageListDownloader(Context c) {
        multiLoader = GalteRoApplication.getParallelDownloaderInstance();
        mGroupIdToPageIdMap = new SparseIntArray();                         // hash map to get page load info out of Group id
        mPageIdToPageLoadMap = new SparseArray<PageLoadInfo>();
        context = c;
        listeners = null;
        issue = null;
        left = false;
        favorites = null;

        isIconLoadingPhase = false;
        iconGroup = -1;

        // The ParallelDownloader is shared across the application, so this listener receives
        // completions for every download, not only its own; removeFromDownloadListeners detaches
        // it.
        multiLoader.addListener(this);
    }

    /**
     * Removes listeners.
     */
    public void removeFromDownloadListeners() {
        multiLoader.removeListener(this);
    }

    /**
     * Adds page list download listener.
     * @param listener the listener
     */
    public void addListener(IPageListDownloadListener listener) {
        if (listeners == null) listeners = new ArrayList<IPageListDownloadListener>();
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /**
     * Removes page list download listener.
     * @param listener the listener to remove
     */
    public void removeListener(IPageListDownloadListener listener) {
        if (listeners != null) listeners.remove(listener);
    }

    /**
     * Gets issue data.
     * @param iid the issue id
     * @param orientation the orientation
     */
    public void start(int iid, int orientation) {
        // If the issue is already loaded, listeners are notified at once and orientation is
        // ignored; the issue id chosen on the first call stays.
        if (issue != null) {
            callIssueCompleted(issue);
        } else {
            int real_issue = IssueOrientationDB.getMainIssueId(iid);
            Pair<Integer, Integer> dualIssues = IssueOrientationDB.getDualIssueInfo(real_issue);
            // first is the portrait issue id and second the landscape one; equal values mean one
            // issue for both orientations. Orientations other than portrait and landscape keep the
            // main issue id.
            boolean isDual = dualIssues.first.intValue() != dualIssues.second.intValue();

            issueId = real_issue;
            issueIdAdjustedByOrientation = false;
            if (isDual) {
                switch (orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        issueId = dualIssues.first;
                        issueIdAdjustedByOrientation = true;
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        issueId = dualIssues.second;
                        issueIdAdjustedByOrientation = true;
                        break;
                }
            }

            // The result arrives either as a message to mLoadHandler or through the listener; both
            // lead to onSuccessfulIssueLoad.
            issueLoaderThread = IssueDownload.loadIssueFromDBAsync(issueId, mLoadHandler,
                    new IssueDownload.IOnLoadIssueDataFromDBListener() {
                        @Override
                        public void onLoadIssueDataFromDB(Issue iss) {
                            onSuccessfulIssueLoad(iss);
                        }
                    });
        }
    }

    private void setupInterstitialLoader(PageLoadInfo pli, Issue.Page p) {
        Issue.Page[] interstitials = p.getInterstitials();
        if (interstitials == null) { // if not defined - then this page processing is complete
            pli.mInterstitialLoadComplete = true;
        } else {
            pli.mInterstitialLoadComplete = false;
            // Only a null array counts as having no interstitials; an empty array still creates a
            // loader and waits for onInterstitialPageLoadSuccess.
            pli.mInterstitialLoader = new InterstitialPageLoader(context, issue.getIssueId(), p.getId(), issue.isRightToLeft(), 0, interstitials, this);
        }
    }

    @Override
    public void onInterstitialPageLoadSuccess(int pageid, Page interstitial) {
        PageLoadInfo pli = mPageIdToPageLoadMap.get(pageid);
        if (pli != null) {
            pli.mInterstitial = interstitial;
            pli.mInterstitialLoader = null;
            pli.mInterstitialLoadComplete = true;
            verifyPageCompletionbyLinksAndInterstitials(pli, pageid);
        }
    }

    /**
     * Loads page.
     * @param current the current page index
     * @param additional the page position relative to the current page index
     */
    public void loadPage(int current, int additional) {
        // Calls before the issue is loaded, or with a resulting index outside the issue, do
        // nothing. additional is kept in PageData and passed back as the direction in
        // callPageCompleted.
        if (issue != null) {
            int page = current + additional;
            if (page >= 0 && page < issue.getPagesSize()) { //If it is within page range
                int pid = issue.getPageAt(page).getId();

                // Remove unwanted pages from the current
                if (additional == 0) { // on a jump to the page drop loads outside of the pages from it to the next three
                    removeUnwantedPages(page);
                }

                // A page already being loaded is not started twice. The image, links and
                // interstitial loads below each end in
                // verifyPageCompletionbyLinksAndInterstitials.
                if (mPageIdToPageLoadMap.indexOfKey(pid) < 0) { // if we are not loading it now
                    PageLoadInfo pli = new PageLoadInfo();
                    mPageIdToPageLoadMap.put(pid, pli); // add into hash map of page load indexd by Page ID
                    // The group id returned by the shared downloader is the only key that links
                    // the image completion back to this page.
                    int g = multiLoader.download(issue.getPageAt(page).getIPhoneImageUrl(), true, -1, new PageData(page, additional, true));
                    mGroupIdToPageIdMap.put(g, pid);
                    // start links download
                    pli.mLinksLoader = new LinkDownloader(context, issue.getIssueId(), 0);
                    pli.mLinksLoader.addListener(this);
                    pli.mLinksLoader.start(pid);
                    // start interstitial download
                    setupInterstitialLoader(pli, issue.getPageAt(page));
                }
            }
        }
    }

    /**
     * Removes unwanted pages.
     * @param currentPage the current page index
     */
    public void removeUnwantedPages(int currentPage) {
        // Remove every page before the current one or three and more pages after it
        SparseIntArray pageIdToDelete = new SparseIntArray();           // list of page keys to delete from mPageIdToPageLoadMap
        SparseIntArray groupIdToDelete = new SparseIntArray();          // list of group id to delete from mGroupIdToPageIdMap

        // Page ids are only collected in this loop and deleted after it, since deleting from
        // mPageIdToPageLoadMap while walking it by position would shift the later entries.
        for (int i = 0; i < mPageIdToPageLoadMap.size(); i++) {
            PageLoadInfo nextPageInfo = mPageIdToPageLoadMap.valueAt(i);
            int nextPageId = mPageIdToPageLoadMap.keyAt(i);
            int nextPageIndex = issue.getIndexByPageId(nextPageId);
            // Keeps indices currentPage through currentPage + 3 and drops the rest. With
            // currentPage 10 it keeps 10 to 13 and drops 9 and 14. An index of -1 from
            // getIndexByPageId is never dropped here.
            if ((nextPageIndex < currentPage && nextPageIndex != -1) || nextPageIndex >= (currentPage + 4)) {
                pageIdToDelete.append(pageIdToDelete.size(), nextPageId);
                if (nextPageInfo.mLinksLoader != null) { // detach from the link downloader
                    nextPageInfo.mLinksLoader.removeListener(this);
                }
                if (nextPageInfo.mBrightcoveVideoInfoLoader != null) {
                    nextPageInfo.mBrightcoveVideoInfoLoader.removeListener();
                }
                // look in the mGroupIdToPageIdMap for page id in order to find the group ID
                for (int j = 0; j < mGroupIdToPageIdMap.size(); j++) {
                    // Each page load registers one group, so the search stops at the first group
                    // that maps to this page. Removing the group from the shared downloader and
                    // from the map makes any late completion of it fail the group id check in
                    // onDownloadCompletion.
                    if (mGroupIdToPageIdMap.valueAt(j) == nextPageId) {
                        int groupid = mGroupIdToPageIdMap.keyAt(j);
                        groupIdToDelete.append(groupIdToDelete.size(), groupid);
                        multiLoader.removeGroup(groupid);
                        break;
                    }
                }
                // delete the group ids from the mGroupIdToPageIdMap
                for (int j = 0; j < groupIdToDelete.size(); j++) {
                    mGroupIdToPageIdMap.delete(groupIdToDelete.valueAt(j));
                }
            }
        }
        // delete the page ids from  the mPageIdToPageLoadMap
        for (int i = 0; i < pageIdToDelete.size(); i++) {
            mPageIdToPageLoadMap.delete(pageIdToDelete.valueAt(i));
        }
    }

    /**
     * Loads the left page.
     */
    public void loadPageLeft() {
        // Requires a left add-on, as getLeftAddon() is used without a check; isLeft() tells
        // whether there is one. The load uses index -1 and direction 0.
        if (issue != null) {
            PageData dataLeft = new PageData(-1, 0, true);
            dataLeft.setLeft(true);
            int pid = issue.getLeftAddon().getId();
            if (mPageIdToPageLoadMap.indexOfKey(pid) < 0) { // if we are not loading it now
                PageLoadInfo pli = new PageLoadInfo();
                pli.mLinksLoadComplete = false;
                mPageIdToPageLoadMap.put(pid, pli); // add into hash map of page load indexd by Page ID
                int g = multiLoader.download(issue.getLeftAddon().getIPhoneImageUrl(), true, -1, dataLeft);
                mGroupIdToPageIdMap.put(g, pid);
                //start links download
                pli.mLinksLoader = new LinkDownloader(context, issue.getIssueId(), 0);
                pli.mLinksLoader.addListener(this);
                pli.mLinksLoader.start(pid);
                setupInterstitialLoader(pli, issue.getLeftAddon());
            }
        }
    }

    /**
     * Calls all listeners onIssueCompleted callback.
     * @param iss the issue
     */
    private void callIssueCompleted(Issue iss) {
        if (listeners != null) {
            int count = listeners.size();
            for (int q = 0; q < count; ++ q) listeners.get(q).onIssueCompleted(iss, issueIdAdjustedByOrientation);
        }
    }

    /**
     * Calls all listeners onThumbCompleted callback.
     * @param p the correspondent page
     * @param a the page position relative to the current
     */
    private void callThumbCompleted(Page p, int a) {
        if (listeners != null) {
            int count = listeners.size();
            for (int q = 0; q < count; ++ q) listeners.get(q).onThumbCompleted(p, a);
        }
    }

    /**
     * Calls all listeners onPageCompleted callback.
     * @param p the correspondent page
     * @param a the page position relative to the current
     */
    private void callPageCompleted(Page p, int a) {
        if (listeners != null) {
            int count = listeners.size();
            for (int q = 0; q < count; ++ q) listeners.get(q).onPageCompleted(p, a);
        }
    }

    /**
     * Calls all listeners onThumbLeftCompleted callback.
     * @param p the correspondent page
     */
    private void callThumbLeftCompleted(Page p) {
        if (listeners != null) {
            int count = listeners.size();
            for (int q = 0; q < count; ++ q) listeners.get(q).onThumbLeftCompleted(p);
        }
    }

    /**
     * Calls all listeners onPageLeftCompleted callback.
     * @param p the correspondent page
     */
    private void callPageLeftCompleted(Page p) {
        if (listeners != null) {
            int count = listeners.size();
            for (int q = 0; q < count; ++ q) listeners.get(q).onPageLeftCompleted(p);
        }
    }

    /**
     * Gets the flag that the issue has a left add-on page.
     * @return the flag
     */
    public boolean isLeft() {
        return left;
    }

    /**
     * Resets the Left flag.
     */
    public void resetLeftFlag() {
        left = false;
    }

    /**
     * Checks if issue has right to left enumeration.
     * @return true if issue has right to left enumeration
     */
    public boolean isRightToLeft() {
        return rightToLeft;
    }

    /**
     * Sets the favorite.
     * @param pageIndex the page index, -1 for the left add-on page
     * @param flag the favorite flag
     */
    public void setFavorite(int pageIndex, boolean flag) {
        // pageIndex values other than -1 and the page range are ignored. favorites is null until
        // the preloader step has finished, so this must not be called earlier.
        if (pageIndex == -1) {
            leftFavorite = flag;
        } else if (pageIndex >= 0 && pageIndex < favorites.length) {
            favorites[pageIndex] = flag;
        }
    }

    /**
     * Cleans up downloader.
     */
    public void stopPagesLoad() {
        listeners.clear();
        if (issueLoaderThread != null && issueLoaderThread.isAlive()) {
            issueLoaderThread.interrupt();
            issueLoaderThread = null;
        }

        if (mPreloaderLoader != null) {
            mPreloaderLoader.shutdown();
            mPreloaderLoader = null;
        }

        if (mGTMCollector != null) {
            mGTMCollector.shutdown();
        }

        // Errors while detaching are swallowed so that both maps are still cleared below.
        try {
            for (int i = 0; i < mPageIdToPageLoadMap.size(); i++) {
                PageLoadInfo pli = mPageIdToPageLoadMap.valueAt(i);
                if(pli != null) {
                    if(pli.mLinksLoader != null) {
                        pli.mLinksLoader.removeListener(this);
                    }

                    if(pli.mInterstitialLoader != null) {
                        pli.mInterstitialLoader.stop();
                    }
                }
            }

            for(int i = 0; i < mGroupIdToPageIdMap.size(); i++) {
                multiLoader.removeGroup(mGroupIdToPageIdMap.keyAt(i));
            }
        } catch (Throwable e) { // suppress errors
        }

        // After the clear, late completions from removed groups fail the group id check in
        // onDownloadCompletion.
        mGroupIdToPageIdMap.clear();
        mPageIdToPageLoadMap.clear();
    }

    @Override
    public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
        checkIconDownloadCompleted(dsi, false);
        onDownloadCompletion(dsi, false);
    }

    @Override
    public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
        checkIconDownloadCompleted(dsi, true);
        onDownloadCompletion(dsi, true);
    }

    @Override
    public void onNoSDCardListener() {

    }

    @Override
    public boolean checkLoadResources(int pageId, Link link, List<String> files) {
        return true; // means that it works always on the file as usual by loading
    }

    /**
     * Also called with null links when link loading fails, so such a page still completes, with
     * null links.
     */
    @Override
    public void onLinksLoaded(int pageId, List<Link> links) {
        PageLoadInfo pli = mPageIdToPageLoadMap.get(pageId);
        List<HTMLLink> paLinks = null;
        if (pli != null) {
            if (links != null) {
                for (Link e : links) {
                    // Links of type 19 are cast to HTMLLink; only panel animation links among them
                    // are checked for Brightcove data.
                    if (e.getType() == 19) {
                        HTMLLink hlink = (HTMLLink) e;
                        if (hlink.isPanelAnimationLink()) {
                            PanelAnimation pa = hlink.getPanelAnimation();
                            if (pa != null) {
                                String videoId = pa.getBrightCoveVideoId();
                                String playlistId = pa.getBrightCovePlaylistId();
                                String inlineVideoId = pa.getBrightCoveInlineVideoId();
                                // Brightcove data is needed when there are inline video
                                // coordinates with a non-blank inline video id, or movie
                                // coordinates with a non-blank playlist id or video id. Ids made
                                // only of whitespace do not count.
                                if ((pa.getRawInlineVideoCoords() != null && inlineVideoId != null && !inlineVideoId.trim().equals(""))
                                    || (pa.getRawMovieCoords() != null && ((playlistId != null && !playlistId.trim().equals("")) || (videoId != null && !videoId.trim().equals("")))))
                                {
                                    if (paLinks == null) paLinks = new ArrayList<HTMLLink>();
                                    paLinks.add(hlink);
                                }
                            }
                        }
                    }
                }
            }
            LinkDownloader ld = pli.mLinksLoader;
            if (ld != null) ld.removeListener(this);

            Link.adjustPageLinksByIssue(links, issue);

            pli.mLinks = links;
            // Without any such link the links part is finished now. Otherwise it finishes only
            // when BrightcoveInfoListener fires.
            if (paLinks == null) {
                pli.mLinksLoadComplete = true;
                verifyPageCompletionbyLinksAndInterstitials(pli, pageId);
            } else {
                pli.mBrightcoveVideoInfoLoader = new BrightcoveVideoInfoLoader(paLinks, new BrightcoveInfoListener(pageId));
                pli.mBrightcoveVideoInfoLoader.start();
            }
        }
    }

    @Override
    public void onLinksLoadFails(int pageId) {
        onLinksLoaded(pageId, null);
    }

    /**
     * Triggers preloader completion.
     */
    private void onPreloaderCompletion() {
        int issueId = issue.getIssueId();

        if(mPreloaderData != null) {
            mGACollector = new GoogleAnalyticsStatsCollector(mPreloaderData, issue);
            try {
                mGTMCollector = new GoogleTagManagerStatsCollector(context, mPreloaderData.getGoogleTagManagerId());
            } catch(Exception e) {
                Log.w(LOG_TAG, "Exception on create Google Tag Manager", e);
            }
        }

        StatsCollector stats = GalteRoApplication.getStatsCollectorInstance();
        GalteRoApplication app = GalteRoApplication.getInstance();
        GalteRoApplication.IssueWishlistFlags issueWF = app.getIssueWishlistFlags();

        stats.setPrinterId(issue.getPrinterId());
        stats.setPublisherId(issue.getPublisherId());
        stats.setIssueId(issueId);

        left = issue.getLeftAddon() != null;
        rightToLeft = issue.isRightToLeft();

        // An existing wishlist flag for this issue is kept; the issue's own setting is applied
        // only the first time.
        if(!issueWF.hasFlag(issueId)) {
            issueWF.setFlag(issueId, issue.isWishlistEnabled());
        }
        // reload favorites flags
        reloadFavorites();
        // load news icon
        News nn = News.getInstance();
        // first, always clean it
        nn.setIssueNewsIcon(null);
        // set news
        String t = issue.getNewsText();
        // Text and URL are set only when non-empty, so an empty value leaves whatever News already
        // holds.
        if (t != null && !t.equals("")) nn.setIssueNewsText(t);
        t = issue.getNewsUrl();
        if (t != null && !t.equals("")) nn.setIssueNewsUrl(t);
        // load image
        t = issue.getNewsIconUrl();
        // The chain ends in exactly one callIssueCompleted: at once when there is no icon URL or
        // no connection, otherwise after the icon download finishes or fails.
        if (t != null && !t.equals("") && ConnectivityMon.getInstance().isConnected()) {
            nn.setIssueNewsIconUrl(t);
            isIconLoadingPhase = true;
            // iconGroup is not registered in mGroupIdToPageIdMap; its completion is handled by
            // checkIconDownloadCompleted.
            iconGroup = multiLoader.download(t, true, -1);
            // the issue completion call happens in checkIconDownloadCompleted()
        } else {
            // this is the exit point of this chain method: loading of issue data is complete
            callIssueCompleted(issue);
        }
    }

    private void checkIconDownloadCompleted(ParallelDownloader.DownloadStreamInfo dsi, boolean success) {
        // Runs before onDownloadCompletion for every event. iconGroup is -1 until an icon download
        // starts, and isIconLoadingPhase stops a stale iconGroup from matching after the icon
        // finished.
        if (isIconLoadingPhase && dsi.groupId == iconGroup) {
            if (success) {
                Bitmap iconImage = BitmapHelper.loadFromFile(dsi.local, null);
                if (iconImage != null) News.getInstance().setIssueNewsIcon(iconImage);
                new File(dsi.local).delete(); // the icon is kept in memory, the file is not needed anymore
            }
            // A failed icon download still completes the issue, only without an icon.
            isIconLoadingPhase = false;
            // this is the exit point of this chain method: loading of issue data is complete
            callIssueCompleted(issue);
        }
    }

    /**
     * Runs for failed downloads as well as successful ones, so the image part of a page load is
     * marked finished either way. Only group ids still in mGroupIdToPageIdMap get through, so
     * groups removed by removeUnwantedPages or stopPagesLoad, and groups this class never
     * registered, are ignored.
     */
    private void onDownloadCompletion(ParallelDownloader.DownloadStreamInfo dsi, boolean isImageLoaded) {
        // here we have to check if the PageLoadInfo map has this page. If it has - we have this page was loaded - call callbaclk. Else - this image is outdated and we shall ignore it
        if (mGroupIdToPageIdMap.indexOfKey(dsi.groupId) >= 0) {
            PageData pd = (PageData) dsi.user;
            String f = dsi.local;
            // context must be an Activity here, or the cast below throws ClassCastException.
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            boolean fullImage = pd.isFull();
            Page p;
            // Left add-on loads carry index -1, so the page is built from getLeftAddon() and takes
            // leftFavorite instead of an entry of favorites.
            if (pd.isLeft()) {
                Issue.Page left = issue.getLeftAddon();
                p = new Page(issue.getIssueId(), left.getId(), left.getSequentialPage(), left.getPageName());
                p.setLargeUrl(left.getIPhoneImageUrl());
                p.setSmallUrl(left.getPageThumbUrl());
                p.setPdfUrl(left.getPagePdfUrl());
                p.setLargeViewHeight(left.getPageHeight());
                p.setLargeViewWidth(left.getPageWidth());
                p.setContentType(left.getContentType());
                p.setFavorite(leftFavorite);
                p.setMusicAutoStart(left.getMusicAutostart());
                p.setMusicSequentialPageEnd(left.getMusicSequentialPageEnd());
                p.setMusicUrl(left.getMusicUrl());
            } else {
                Issue.Page s = issue.getPageAt(pd.getIndex());
                p = new Page(issue.getIssueId(), s.getId(), s.getSequentialPage(), s.getPageName());
                p.setLargeUrl(s.getIPhoneImageUrl());
                p.setSmallUrl(s.getPageThumbUrl());
                p.setPdfUrl(s.getPagePdfUrl());
                p.setLargeViewHeight(s.getPageHeight());
                p.setLargeViewWidth(s.getPageWidth());
                p.setContentType(s.getContentType());
                p.setFavorite(favorites[pd.getIndex()]);
                p.setMusicAutoStart(s.getMusicAutostart());
                p.setMusicSequentialPageEnd(s.getMusicSequentialPageEnd());
                p.setMusicUrl(s.getMusicUrl());
            }
            p.setNumber(pd.getIndex());
            // PageData decides whether the file is stored as the large or the small image; every
            // load started in this class passes true.
            if (fullImage) p.setLargeFileName(f); else p.setSmallFileName(f);

            // store page load info
            PageLoadInfo pli = mPageIdToPageLoadMap.get(p.getId());
            // A missing entry means the page was already reported or dropped, and nothing is
            // reported again.
            if (pli != null) {
                pli.mPageLoadComplete = true;
                pli.mPage = p;
                pli.mPageData = pd;
                verifyPageCompletionbyLinksAndInterstitials(pli, p.getId());
            }
        }
    }

    private void verifyPageCompletionbyLinksAndInterstitials(PageLoadInfo pli, int pageId) {
        // A page is reported only when its image, its links and its interstitials have all
        // finished. These three arrive from separate loaders in any order, so each one calls this
        // method and only the last passes the check.
        if (pli.mLinksLoadComplete && pli.mPageLoadComplete && pli.mInterstitialLoadComplete) {
            // mPage is set only together with mPageLoadComplete, so it is non-null once all three
            // flags hold.
            pli.mPage.setLinks(pli.mLinks);
            pli.mPage.setInterstitial(pli.mInterstitial);
            PageData pd = pli.mPageData;
            boolean fullImage = pd.isFull();
            // The entry is removed before listeners run. A later callback for this page id then
            // finds no entry and does nothing, and a loadPage for the same page from inside a
            // listener starts a new load instead of seeing one in progress.
            mPageIdToPageLoadMap.remove(pageId); // deregister the load in a hash map
            if (fullImage) {
                if (pd.isLeft()) {
                    callPageLeftCompleted(pli.mPage);
                } else {
                    callPageCompleted(pli.mPage, pd.getDirection());
                }
            } else {
                if (pd.isLeft()) {
                    callThumbLeftCompleted(pli.mPage);
                } else {
                    callThumbCompleted(pli.mPage, pd.getDirection());
                }
            }
        }
    }

    /**
     * Gets issue object.
     * @return the issue
     */
    public Issue getIssue() {
        return issue;
    }

    /**
     * Reloads the favorite array
     */
    protected void reloadFavorites() {
        // One flag per page. A pagenum of -1 marks the left add-on; any other value is used as an
        // index into favorites.
        favorites = new boolean[issue.getPagesSize()];
        Arrays.fill(favorites, false);
        SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
        Cursor cursor = null;
        try {
            String grantedDB = "favorites";
            String[] query_fields = {"pagenum"};
            String whereClause = "mid=" + issue.getMagazineId() + " and issueid=" + issue.getIssueId();
            String order = "issueid,pagenum ASC";
            cursor = db.query(grantedDB, query_fields, whereClause, null, null, null, order);
            while (cursor.moveToNext()) {
                int number = cursor.getInt(0);
                if (number == -1) { // the left add-on page
                    leftFavorite = true;
                } else {
                    favorites[number] = true;
                }
            }
        }
        catch (Exception e) {
            // Any error, including a pagenum outside the array, stops reading; flags set before it
            // stay true and the rest stay false.
            Log.e(getClass().getName(), "Can't load list of favorite." + " ERROR: " + e.getMessage());
        }
        finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Reports page view to Google Analytics (if any).
     * @param page the page
     */
    public void reportPageViewGA(Page page) {
        if (mGACollector != null) {
            mGACollector.sendPageReport(page);
        }
        if (mGTMCollector != null) {
            mGTMCollector.pushPageReport(page);
        }
    }
}
