/*
 * Shows an issue's page thumbnails in a grid and opens the page viewer for a tapped one. onCreate
 * starts an asynchronous load of the issue from the database. When the issue arrives, a
 * queued-issue lookup decides whether preview limits apply, and onIssueCompleted builds the
 * adapter and downloads only the first page's thumb. Once that test download finishes, its
 * dimensions size all thumbs and the remaining thumbs are requested as one group. Completion
 * callbacks are told apart by the group ids in testThumbGroupId and thumbGroupId. A null
 * mAuthPrefs means no preview limits; a non-null value restricts both the issue's page range and
 * which taps open a page.
 */
package com.galtero;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.GalneRen.GalneRen.R;
import com.galtero.downloader.AuthorizationDB2;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.downloader.QueuedIssueInfo;
import com.galtero.helper.BitmapHelper;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.ParallelDownloader;
import com.galtero.ui.OptionMenuAction;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.ThumbColumnAdapter;

import java.util.ArrayList;

public class ThumbPageActivity extends ManagedActivity implements IOnDownloadCompleteListener {
    /**
     * Intent extra keys read in onCreate; pageId is only passed to the stats report.
     */
    public static final String ISSUEID_KEY = "issueId";  
    public static final String PAGEID_KEY = "pageId";
    
	private final String  LOG_TAG = getClass().getName().toString();
	
	private AdapterView<ThumbColumnAdapter> thumbsView;
	private ThumbColumnAdapter adapter;
	private PageNavigator pageNavigator;
	private Issue issue;
    private Thread issueDBLoader;
    private ParallelDownloader mThumbImagesLoader;    
    /**
     * Null when the issue is fully downloaded or queued; otherwise holds the preview window of
     * first page and page count.
     */
    private AuthorizationDB2.AuthorizationSettingsForPreview mAuthPrefs;
    private Drawable mAndroidDefaultOptionsMenuMoreIcon;
    
	private int issueId;
	private int pageId;
	private int pageCount;
	/**
	 * Download group ids; -1 means no group is pending, and onDestroy removes any that are still
	 * positive.
	 */
	private int testThumbGroupId = -1;	
	private int thumbGroupId = -1;	
	/**
	 * Number of move events since the last touch down, used to tell a tap from a drag.
	 */
	private int motionCounter;

    /**
     * Created during construction on the main thread, so it is bound to that thread's looper; it
     * is handed to the issue loader.
     */
    private Handler hLocal = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.thumbs);
        
        mAndroidDefaultOptionsMenuMoreIcon = getResources().getDrawable(android.R.drawable.ic_menu_more);

        DisplayHelper dh = DisplayHelper.getInstance();
        // 1 for portrait (height greater than width), 2 otherwise, matching what the navigator's
        // setAnimated expects.
        int scr_res = (dh.getDisplayHeight() > dh.getDisplayWidth())? 1:2;
        // The navigator animates when the autohide resource for the current orientation exceeds
        // 100, e.g. 3000 gives true and 0 gives false.
        boolean animated = (scr_res == 1)? getResources().getInteger(R.integer.portrait_menu_autohide) > 100:
            getResources().getInteger(R.integer.landscape_menu_autohide) > 100 ? true: false;
        
        thumbsView = (AdapterView<ThumbColumnAdapter>)findViewById(R.id.page_thumbs);
        thumbsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AdapterView<ThumbColumnAdapter> vw = (AdapterView<ThumbColumnAdapter>) parent;
                ThumbColumnAdapter adapter = vw.getAdapter(); 
                Issue.Page clickedPage = adapter.getClickedItemPage();
                // A tap opens the page when the issue has auth cookies, when no preview settings
                // apply, or when the page index lies in the preview window.
                boolean isDestinationAccessible = false;
                boolean isDestinationInPreviewRange = false;
                int clickedPageIndex = -1;                
                if( clickedPage != null )
                {
                    // Converts the page id to its index in the issue, which is what the page
                    // activity receives.
                    clickedPageIndex = issue.getIndexByPageId(clickedPage.getId());
                    
                    //If issue has cookie
                    if(GalteRoApplication
                            .getInstance()
                            .hasIssueAuthCookies(issueId)
                       || mAuthPrefs == null )
                        isDestinationAccessible = true;
                        
                    //determine if clicked page is in preview range
                    if ( mAuthPrefs != null && 
                            clickedPageIndex >= mAuthPrefs.getPreviewFirstPage() - 1 && 
                            clickedPageIndex < ( mAuthPrefs.getPreviewFirstPage() - 1 +
                                    mAuthPrefs.getPreviewNumPages() ) ) {                    
                        // The window is 0-based: first preview page 3 with 4 pages accepts indices
                        // 2 through 5.
                        isDestinationInPreviewRange = true;                                
                    }
                }                
                
                // A null clicked page leaves both flags false and falls through to the toast.
                if( isDestinationAccessible || isDestinationInPreviewRange ) {
                    startPageActivity(issueId, clickedPageIndex, true);
                } else {
                    Toast.makeText(GalteRoApplication.getContext(), "Page is unreachable", Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        Bundle extras = getIntent().getExtras();        
        issueId = extras.getInt(ISSUEID_KEY);
        pageId = extras.getInt(PAGEID_KEY);
        
        pageNavigator = (PageNavigator) findViewById(R.id.thumbs_buttons);
        pageNavigator.setAnimated(scr_res, animated);

        thumbGroupId = -1;
        issueDBLoader = IssueDownload.loadIssueFromDBAsync(issueId, hLocal, new IssueDownload.IOnLoadIssueDataFromDBListener() {                
            @Override
            public void onLoadIssueDataFromDB(Issue issue) {
                // Stored before the queue lookup so the callback can pass it to onIssueCompleted.
                ThumbPageActivity.this.issue = issue;

                QueuedIssueInfo qInfo = QueuedIssueInfo.getInstance();
                qInfo.getQueuedIssueInfo(issueId, new IOnQueuedIssueInfoCallbackImpl());
            }
        });       
    }

    private class IOnQueuedIssueInfoCallbackImpl implements QueuedIssueInfo.IOnQueuedIssueInfoCallback {            
        @Override
        public void onQueuedIssueInfoObtained(int issueId, QueuedIssueInfo.QueuedIssueData info) {
            FullIssueDownloadProcessor fullIssueLoader = FullIssueDownloadProcessor.getInstance();
            FullIssueDownloadProcessor.FullIssueLoadingInfo issueLoadInfo = fullIssueLoader.getFullIssueLoadInfo(issueId);
            
            // Evaluated as (issueLoadInfo != null && isLoad) || info != null, so a loading or
            // queued issue drops preview limits.
            if( issueLoadInfo != null && issueLoadInfo.isLoad || info != null )
            {
                mAuthPrefs = null;                    
            }
            else
            {
                /*Otherwise we need to fetch the preview viewing settings*/
                mAuthPrefs = AuthorizationDB2.getAuthSettingsForPreview(issueId);
            }            
            
            onIssueCompleted(issue);
        }
        
    }
    
    /**
     * The index goes out as pageNum; finish() removes this screen so back from the page viewer
     * does not return here.
     */
    private void startPageActivity(int issueId, int clickedPageIndex, boolean reportPageJump) {
        Intent intent = new Intent(this, PageActivity.class);
        intent.putExtra("issueId", issueId);
        intent.putExtra("pageNum", clickedPageIndex);
        intent.putExtra("isPageJumpReportSent", reportPageJump);
        intent.putExtra("PageJumpSource", "menu");
        
        startActivity(intent);
        finish();
    }
    
    /**
     * Shuts down the adapter and, because the downloader comes from the application object,
     * removes pending groups and this listener so no callbacks reach a destroyed activity.
     */
    @Override
    public void onDestroy() {        
        if(adapter != null)
            adapter.shutdown();
        
        // remove group, if exists
        if(testThumbGroupId > 0) {
            mThumbImagesLoader.removeGroup(testThumbGroupId);
            testThumbGroupId = -1;
        }
        if(thumbGroupId > 0) {
            mThumbImagesLoader.removeGroup(thumbGroupId);
            thumbGroupId = -1;
        }
        if ( null != mThumbImagesLoader ) {
            mThumbImagesLoader.removeListener(this);
        }
        super.onDestroy();
    }
    
    public void onIssueCompleted(Issue issue){
        if(mAuthPrefs != null)
        {
            if( !GalteRoApplication.getInstance().hasIssueAuthCookies(issueId) ) {                
                // Applies preview limits only without auth cookies, converting the 1-based first
                // page to a 0-based index.
                issue.setPageLimits(mAuthPrefs.getPreviewFirstPage() - 1 , 
                        mAuthPrefs.getPreviewNumPages() );
            }
        } 
        
        // Counts pages plus one per addon, e.g. 20 pages with both addons gives 22; it sizes the
        // URL list in startAllThumbLoading.
        pageCount = issue.getPagesSize();
        if(issue.getLeftAddon() != null)
            pageCount++;
        if(issue.getRightAddon() != null)
            pageCount++;
        
        adapter  = new ThumbColumnAdapter(this, thumbsView, issue);
        thumbsView.setAdapter(adapter);

        // start downloading 1st thumb - test
        Issue.Page page0 = issue.getPageAt(0);
        String testThumbUrl = page0.getPageThumbUrl();

        GalteRoApplication.getStatsCollectorInstance().reportThumbMenuClick(pageId);
        
        mThumbImagesLoader = GalteRoApplication.getParallelDownloaderInstance();
        mThumbImagesLoader.addListener(this);
        // The issue is passed as the user object and comes back as dsi.user when this test
        // download completes.
        testThumbGroupId = mThumbImagesLoader.download(testThumbUrl, true, -1, issue);
    }
    
    /**
     * Collects URLs in display order: left addon, pages from index 1, right addon; page 0 is
     * skipped because the test download already fetched it, and null pages are skipped.
     */
    private void startAllThumbLoading(final Issue issue) {
        Issue.Page leftAddon=issue.getLeftAddon();
        Issue.Page rightAddon=issue.getRightAddon();

        ArrayList<String> thumbUrls = new ArrayList<String>(pageCount);
        Issue.Page page;
        String thumbUrl;
        
        if(leftAddon != null) {
            thumbUrl = leftAddon.getPageThumbUrl();
            thumbUrls.add(thumbUrl);
        }
        
        for(int i = 1; i < issue.getPagesSize(); i++) {
            page = issue.getPageAt(i);
            if(page == null) continue;
            thumbUrl = page.getPageThumbUrl();
            thumbUrls.add(thumbUrl);
        }
        
        if(rightAddon != null) {
            thumbUrl = rightAddon.getPageThumbUrl();
            thumbUrls.add(thumbUrl);
        }

        thumbGroupId = mThumbImagesLoader.downloadGroup(thumbUrls, true, -1);
    }
    
    @Override
    public void onNoSDCardListener() {
    }

    @Override
    public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
        // Redraws so the adapter can reflect the failed item.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
        // Resetting the id first keeps onDestroy from removing a finished group and keeps a second
        // callback for it from entering this branch.
        if(dsi.groupId == testThumbGroupId) {
            testThumbGroupId = -1;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            BitmapHelper.getFileDimensions(dsi.local, opts);
            // The first thumb's measured width and height set the size for every thumb before the
            // rest are requested.
            adapter.setThumbSize(opts.outWidth, opts.outHeight);
            
            adapter.setItem(dsi.url, dsi.local);
            adapter.notifyDataSetChanged();
            
            startAllThumbLoading((Issue)dsi.user);
        }
        else if(dsi.groupId == thumbGroupId) {
            adapter.setItem(dsi.url, dsi.local);

            // The file is stored either way, but the grid is only redrawn when the item is on
            // screen; off-screen items pick it up when scrolled into view.
            int position = adapter.getPositionByUrl(dsi.url);
            if(thumbsView.getFirstVisiblePosition() <= position &&
                    position <= thumbsView.getLastVisiblePosition())
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setWishListVisibility(boolean wishlistVisible) 
    {
        // Records the flag in the base class and updates the menu item only once
        // onPrepareOptionsMenu has assigned it.
        super.wishlistVisible = wishlistVisible;
        if(wishlistItem!=null)
        {
            wishlistItem.setVisible(wishlistVisible);
            callInvalidateOptionsMenu();
        }
    
    }

    @Override
    public void onBackPressed() {
        // When the navigator state carries an issue id, back returns to the page view instead of
        // the default back behaviour.
        Object oIssueId = pageNavigator.getState().get("issueId");        
        if (oIssueId == null) {
            super.onBackPressed();
        } else {
            PageNavigator.backToPages(this, pageNavigator.getState(), false, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.page_menu, menu);
       
        // Uses the platform's overflow icon loaded in onCreate for the more-actions item.
        MenuItem moreItem = menu.findItem(R.id.mi_moreactions);                
        moreItem.setIcon(mAndroidDefaultOptionsMenuMoreIcon);
        
		return true;
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret = super.onPrepareOptionsMenu(menu);
		
		// Audio and video entries appear only when media links exist for this issue.
		MenuItem item = menu.findItem(R.id.mi_audio);
		item.setVisible(MediaLinksDownloader.hasAudio(this.issueId));
		
		item = menu.findItem(R.id.mi_video);
		item.setVisible(MediaLinksDownloader.hasVideo(this.issueId));
		
		wishlistItem=menu.findItem(R.id.global_wishlist);
		
		// The wishlist entry shows only when checkWishlistPresence is nonzero and this issue's
		// wishlist flag is set.
		if(checkWishlistPresence()!=0 && 
		   GalteRoApplication.getInstance().getIssueWishlistFlags().getFlag(this.issueId))
		    wishlistItem.setVisible(true);
		else
		    wishlistItem.setVisible(false);
        IssueListPartialDownloader.Magazine mi = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine();
        IssueListPartialDownloader.Magazine.Issue localIssue = mi.getIssueByID(this.issueId);
        String publisherSite = localIssue.getPublicationURL();
        // Hides the publisher website item when the issue has no publication URL or it is empty.
        if (publisherSite == null || publisherSite.isEmpty()) {
            MenuItem miPublisherSite = menu.findItem(R.id.mi_publisher_website);
            miPublisherSite.setVisible(false);
        }
		
		return ret;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // All item handling is delegated to OptionMenuAction.
	    return OptionMenuAction.action(this, item);		
	}
	
    /**
     * The event reaches the views first; a gesture with fewer than 5 move events counts as a tap
     * and shows the navigator, while a drag of 12 moves does not.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = super.dispatchTouchEvent(ev);
        if(ev.getAction() == MotionEvent.ACTION_DOWN)
            motionCounter = 0;
        if(ev.getAction() == MotionEvent.ACTION_MOVE)
            motionCounter++;
        if(ev.getAction() == MotionEvent.ACTION_UP && 
                motionCounter < 5)
            pageNavigator.setVisibility(View.VISIBLE);
        return ret;
    }

    
}
