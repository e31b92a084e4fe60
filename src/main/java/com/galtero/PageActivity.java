/*
 * Shows one issue's pages in a swipeable gallery. A PageListDownloader fetches the page list and
 * page images, and each visible page bitmap is decoded on a per-activity task executor. Startup
 * runs in two stages: onCreate picks the layout and wires the gallery listeners, then the
 * queued-issue callback sets up the navigator, media deck and preview limits and either starts the
 * page-list loader or opens the help screen first. The downloader calls back into
 * onIssueCompleted, which builds an adapter sized to the issue and selects the start page, and
 * into onPageCompleted, which prefetches neighbouring pages. Results of child activities are
 * handled on a worker thread that waits on pageListLatch until the page list is ready and then
 * posts the real work back to the UI thread.
 */
package com.galtero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.GalneRen.GalneRen.R;
import com.galtero.db.CurrentPageHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.AdvertisersDownloader;
import com.galtero.downloader.AuthorizationDB2;
import com.galtero.downloader.ContentsDownloader;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IPageListDownloadListener;
import com.galtero.downloader.InterstitialPageLoader;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.IssueOrientationDB;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.downloader.PageListDownloader;
import com.galtero.downloader.QueuedIssueInfo;
import com.galtero.helper.BitmapHelper;
import com.galtero.helper.DisplayHelper;
import com.galtero.helper.GalleryBitmapTable;
import com.galtero.helper.InterstitialTable;
import com.galtero.origin.AsyncTask;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.News;
import com.galtero.structure.Page;
import com.galtero.ui.AudioControlsView;
import com.galtero.ui.OnePageGallery;
import com.galtero.ui.OptionMenuAction;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.action.RolloverAction;
import com.galtero.ui.action.WebAction;
import com.galtero.ui.adapter.LandscapePageAdapter;
import com.galtero.ui.adapter.PageAdapter;
import com.galtero.ui.adapter.PortraitPageAdapter;
import com.galtero.ui.customgallery.AdapterView;
import com.galtero.ui.layer.PDFViewLayout;
import com.galtero.ui.mediadeck.GalleryLandscapeDeck;
import com.galtero.ui.mediadeck.LandscapeMediaDeck;
import com.galtero.ui.mediadeck.MediaDeck;
import com.galtero.ui.mediadeck.PortraitMediaDeck;
import com.galtero.ui.webviewcontainer.WebViewContainer;
import com.galtero.ui.webviewcontainer.WebViewLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/**
 * Receives page-list and page-image callbacks from PageListDownloader as its listener, and serves
 * the media deck to views through IMediaDeckContainer.
 */
public class PageActivity extends ManagedActivity implements IPageListDownloadListener, IMediaDeckContainer {

	private static final boolean DEBUG = false;
	protected static final String TAG = "PageActivity";
	
	/**
	 * Keys shared by intent extras, saved instance state and the navigator's state; PAGENUM_KEY
	 * always carries an issue page index, never a gallery position.
	 */
	public static final String ISSUEID_KEY = "issueId";
	public static final String PAGENUM_KEY = "pageNum";
    public static final String PAGEID_KEY = "pageId";

	/**
	 * Request codes that onActivityResult dispatches on; REQUESTHELP_CODE is handled at once on
	 * the UI thread, every other code goes through OnActivityResultProcessor.
	 */
	public static final int REQUESTPAGE_CODE = 100;
	public static final int REQUESTISSUE_CODE = 101;
	public static final int RESUESTSEARCH_CODE = 102;
	public static final int REQUESTHELP_CODE = 103;
    public static final int REQUESTINTERSTITIAL_CODE = 104;
	
	/**
	 * Dialog ids for onCreateDialog; each dialog is removed after use, so it is rebuilt with fresh
	 * data the next time it is shown.
	 */
	public static final int DIALOG_ADD_FAVORITE = 1024;
	public static final int DIALOG_PAGE_LOCATOR = 1025;
	public static final int DIALOG_NOCONNECTION_WARN = 1026;
	
	protected static final long WAIT_HIDE_MENUBAR = 2000;
	protected static final long WAIT_UPDATE_TIME = 500;
	
    /**
     * Page window around the current page: reload drops adapter pages further than this from the
     * current index, and onPageCompleted prefetches offsets 1 to DEPTH-1, e.g. pages 11, 12 and 13
     * after page 10.
     */
    public static final int DEPTH = 4;
    
    /**
     * Navigator state flags set in onIssueCompleted; each is true only when the issue's contents
     * or advertisers list exists and is non-empty.
     */
    public static final String IS_CONTENTS_PRESENT = "isContentsPresent";
    public static final String IS_ADVERTISERS_PRESENT = "isAdvertisersPresent";
    
	/**
	 * Intent extras that ask for a page-link click to be reported once the issue opens, and give
	 * the source string for that report.
	 */
	public static final String PAGE_JUMP_SOURCE_KEY = "PageJumpSource";
	public static final String REPORT_PAGE_JUMP_KEY = "isPageJumpReportSent";

	// Class variables
	private PageAdapter adapter;
	private OnePageGallery gallery;
	/**
	 * Replaced whenever another issue is chosen; the old one is detached from listeners and
	 * stopped first, so stale callbacks do not reach this activity.
	 */
	private PageListDownloader downloader;
	private PageNavigator pageNavigator;
	private MediaDeck deck;
	/**
	 * Opened for the current issue in onIssueCompleted and dropped when a different issue is
	 * chosen; it tracks which page indexes have already had their interstitial viewed.
	 */
	private InterstitialTable interstitialTable;

	private ConnectivityMon connectivityMonitor;
	
	/**
	 * Parsed from a string resource once the issue is known; used as the "mid" column of favorites
	 * rows.
	 */
	private int magazineId;
	private int issueId;
	private String pageJumpSource;
	private boolean isPageJumpReportSent;
	/**
	 * Issue page index to open at; -1 stands for the left add-on page and -2 for the right add-on,
	 * matching what adapter.getIssueIndex returns.
	 */
	private int startPageInIssue;
	/**
	 * True while a cover interstitial launched by showCoverInterstitialIfNeed is on screen;
	 * smartGalleryUpdate starts no page interstitials until the interstitial result clears it.
	 */
	private boolean coverInterstitialShown;
	
	/**
	 * Gallery position, not an issue index; adapter.getPosition and adapter.getIssueIndex convert
	 * between the two.
	 */
	private int position;
	/**
	 * Derived from display metrics rather than the configuration: taller than wide is portrait,
	 * anything else landscape.
	 */
	private int orientation;
	
	/**
	 * Length of the pages array: the issue's page count plus the extra adapter slots chosen in
	 * onIssueCompleted.
	 */
	private int countPage;
	
	/**
	 * Slot array handed to the adapter; onPageLeftCompleted writes the left add-on page straight
	 * into its first or last slot.
	 */
	private Page[] pages;
	
	/**
	 * Time of the last single click, in milliseconds; -1 before any click. Two clicks less than
	 * 250 ms apart count as a double click.
	 */
	private long lastTouchTime = -1;

	private Dialog addFavoriteDlg;
	private EditText addFavoriteNote;
	/**
	 * Issue index shown before a page-locator jump, so backToPage can return to it; -1 means no
	 * jump has been recorded.
	 */
	private int oldPageIndex;
	/**
	 * Issue page index that the add-favorite dialog's done button saves.
	 */
	private int addFavoritePageNumber;
	
    /**
     * Both slots are reset to null and -1 on every gallery selection.
     */
    private Page[] currentPages = new Page[2];
	private int[] currentPageIndexes = new int[2];
    
    /**
     * Obtained per activity from the application's executor factory and released in onDestroy;
     * every BitmapAsyncDecoder runs on it.
     */
    private Executor mTaskExecutor;
    
    private Drawable mAndroidDefaultOptionsMenuMoreIcon;
    
    /**
     * Preview limits for an issue that is neither fully downloaded nor queued; null otherwise.
     * onIssueCompleted applies them unless the issue has auth cookies.
     */
    private AuthorizationDB2.AuthorizationSettingsForPreview mAuthPrefs;
    
	/**
	 * Set from onIssueCompleted; when true, the activity uses the one-page portrait layout and
	 * landscape spread logic is skipped everywhere.
	 */
	private boolean isAdjustedForDualView = false;
	
	private PageActivity mParent = this;
	
	/**
	 * Scratch buffer of 24 × 1024 = 24576 bytes passed to BitmapHelper.loadFromFile; one buffer is
	 * shared by every decoder task of this activity.
	 */
	private byte[] mBitmapDecodeTmp = new byte[24 * 1024];
	
    /**
     * Media link last opened from a page, stored by setAudioVideoLinkData and written to
     * preferences in onPause for play and pause statistics.
     */
    private int mAudioVideoLinkType;
    private int mAudioVideoLinkId;
    private int mAudioVideoLinkPageId;
	
	/**
	 * Count of one, released by onIssueCompleted once the adapter and position are set;
	 * OnActivityResultProcessor waits on it. A new latch is made before every page-list load, and
	 * it is null while the help screen is up.
	 */
	private CountDownLatch pageListLatch;
	
    /**
     * Set by setAudioVideoLinkData and cleared by the next onPause, which reports the play only
     * once.
     */
    private boolean mExternalProgramStarted = false;
	
	/**
	 * Ids of the pages shown when the issue opens; each is reported as an entered page the first
	 * time it is viewed, then removed. Null once the list is empty.
	 */
	ArrayList<Integer> startPageIds;
	
	/**
	 * Thread currently handling a child activity result; onDestroy interrupts it and the thread
	 * clears this field when its posted work runs.
	 */
	private OnActivityResultProcessor asyncActivityResultThread;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        DisplayHelper.getInstance().init(this);
        DisplayMetrics dm = DisplayHelper.getInstance().getDisplayMetrics();
        // Example: 800×1280 metrics give portrait, 1280×800 give landscape, and a square screen
        // counts as landscape.
        orientation = (dm.heightPixels > dm.widthPixels) ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;

        boolean isAnimated = true;
        // An autohide resource above 100 for the current orientation selects the animated "pages"
        // layout; otherwise "pages1" is used and the navigator is set up without animation.
        if (orientation == Configuration.ORIENTATION_PORTRAIT
            && getResources().getInteger(R.integer.portrait_menu_autohide) > 100)
        {
            setContentView(R.layout.pages);
        }
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE
                 && getResources().getInteger(R.integer.landscape_menu_autohide) > 100)
        {
               setContentView(R.layout.pages);
        }
        else
        {
            setContentView(R.layout.pages1);
            isAnimated = false;
        }
        WebViewLayout wvl = (WebViewLayout) findViewById(R.id.pagegallery_webviews_layout);
        WebViewContainer.init(wvl);
		// Result is OK by default, so the calling activity sees success unless it is changed
		// later.
		setResult(RESULT_OK);
		
		mTaskExecutor = GalteRoApplication.getInstance().getSingleTaskExecutorFactory().obtain(this);
		StatsCollector scr = GalteRoApplication.getStatsCollectorInstance();
        // Clears issue and page ids left from an earlier session so statistics start fresh for
        // this issue.
        scr.resetIssueId();
        scr.resetCurrentPageId();
        connectivityMonitor = ConnectivityMon.getInstance();
        
        ViewGroup nonVideoLayout = (ViewGroup) findViewById(R.id.pagegallery_top_layout);
        ViewGroup htmlVideoLayout = (ViewGroup) findViewById(R.id.pagegallery_htmlvideo_layout);
 
        // Registers the normal and HTML-video containers so HTML video can switch between them;
        // onDestroy unregisters them.
        GalteRoApplication.getInstance().registerHtmlVideoSwitchingLayouts(nonVideoLayout, htmlVideoLayout);
		
        gallery = (OnePageGallery)findViewById(R.id.page_gallery);
	    gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			// Each selection records the new position, forgets the current page pair and reloads
			// the page window around it.
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				adapter.setOnItemSeleted(true);
				position = pos;
				currentPages[0] = currentPages[1] = null;
				currentPageIndexes[0] = currentPageIndexes[1] = -1;
				reload(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	    gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			// Decides between a double-click zoom report and a single click that shows the
			// navigator bar; click coordinates come from the adapter, not from this callback.
			public void onItemClick(final AdapterView<?> parent, View view, int pos, long id) {

			    boolean showBar = true;

                PDFViewLayout layout = gallery.getCurrentChildLayout();
                int x = adapter.getClickX();
                int y = adapter.getClickY();
                // A stored point of (0,0) means no touch point was recorded, so the bar is not
                // shown for this click.
                if (x == 0 && y == 0)
                    showBar = false;
                
                // Without a links layer the click is dropped entirely, including the double-click
                // timing below.
                if (layout == null || layout.getLinksLayer() == null)
                    return;
                
                // Tests the point against page links first; the stored point is then reset so a
                // later click without new coordinates reads as (0,0).
                boolean linkHit = layout.getLinksLayer().hit(x, y, false);
                adapter.setLastClickPoint(0, 0);
                
                // check the zooming permission
		
		boolean disallowZoom;
		// A double_click_zooming resource of 0 turns double-click zoom off, so every click takes
		// the single-click branch.
		if (mParent.getResources().getInteger(R.integer.double_click_zooming) == 0) {
		    disallowZoom = true;
		} else {
		    disallowZoom = false;
		}
                
				long thisTime = System.currentTimeMillis();

				// Example: clicks at 1000 ms and 1200 ms differ by 200 < 250 and count as a double
				// click. lastTouchTime is only updated on single clicks, so a third click at 1300
				// ms compares against 1000 and is single again.
				if ((thisTime - lastTouchTime) < 250 && !disallowZoom) {
					// Double click detected
					position = pos;
					int pageId1, pageId2 = -1, issueIndex;
					
					PageAdapter adapter = (PageAdapter)parent.getAdapter();
		    		Issue issue = downloader.getIssue();
		    		Issue.Page page = null;

					// The gallery index maps to an issue page: 0 or more is a normal page, -1 the
					// left add-on and -2 the right add-on.
					if (adapter.isClickOccured()) {
				        issueIndex = adapter.getIssueIndex(position);
				        if (issueIndex >= 0)
				            page = issue.getPageAt(issueIndex);
				        else if ((issueIndex == -1) && (issue.getLeftAddon() != null))
				            page = issue.getLeftAddon(); 
				        else if ((issueIndex == -2) && (issue.getRightAddon() != null))
				            page = issue.getRightAddon();
				        
				        pageId1 = page.getId();
				        
					// In landscape spreads the partner page is the next issue page. Without a left
					// add-on, the first and last positions show one page; with one, right-to-left
					// issues and the last position take no partner, so pageId2 stays -1.
					if (Configuration.ORIENTATION_LANDSCAPE == orientation && !isAdjustedForDualView) {
					    if (!downloader.isLeft()){
					        if ((position == 0) || (position == adapter.getCount() - 1)) {
					        } else {

		                        page = issue.getPageAt(issueIndex + 1);
		                        if (page != null)
					        pageId2 = page.getId();
					        }
					    } else {
					        if (downloader.isRightToLeft() || (position == (adapter.getCount() - 1))) {
					        } else {
					            page = issue.getPageAt(issueIndex + 1);
					            pageId2 = page.getId();
					        }
					    }
					    
					}
				        
						int [] pageIds = new int[2];
						pageIds[0] = pageId1;
						pageIds[1] = pageId2;
						// Only the first page's id is sent with the zoom report, together with the
						// click point.
						StatsCollector.getInstance().reportZoomIn(pageId1, x, y);
					}
				}
				else {
					// A single click shows the navigator only when no link was hit and a real
					// touch point was recorded.
					lastTouchTime = thisTime;
					if (!linkHit && showBar)
						pageNavigator.setVisibility(View.VISIBLE);
				}
			}
		});

		Bundle extras = getIntent().getExtras();
		
		// Saved state takes priority over the launching intent; the id is then mapped to its main
		// issue id through IssueOrientationDB.
		if (null != savedInstanceState && savedInstanceState.containsKey(ISSUEID_KEY))
		    issueId = savedInstanceState.getInt(ISSUEID_KEY);
		else
		    issueId = extras.getInt(ISSUEID_KEY); 
		
		issueId = IssueOrientationDB.getMainIssueId(issueId);
		
        isAdjustedForDualView = false;
        
        // Full-download info is read now and passed, along with both bundles, to the queued-issue
        // callback, where the rest of the setup runs.
        FullIssueDownloadProcessor fullDownloader = FullIssueDownloadProcessor.getInstance();
        FullIssueDownloadProcessor.FullIssueLoadingInfo issueFLInfo = fullDownloader.getFullIssueLoadInfo(issueId);
        
        QueuedIssueInfo issueQInfo = QueuedIssueInfo.getInstance();
        issueQInfo.getQueuedIssueInfo(issueId, new OnQueuedIssueInfoCallbackImpl(issueFLInfo, savedInstanceState, extras, isAnimated));
    }
    
    @Override
    public void onBackPressed() {

        GalteRoApplication app = GalteRoApplication.getInstance();

        if (app.hasHtmlVideoFullScreen() == true)
            app.getHtmlVideoFullScreen().postCallToOnHideCustomView();
        else if (app.hasHtmlOverlays()) {
            List<WebView> lv = app.getHtmlOverlays();
            Iterator<WebView> lvi = lv.iterator(); 
            boolean isBackkeyProcessed = false;
            while (lvi.hasNext()) {
                WebView v = lvi.next();
                // Every overlay with history goes back, not only the first one, and one such
                // overlay is enough to consume the key.
                if (v.canGoBack()) {
                    isBackkeyProcessed = true;
                    v.goBack();
                }
            }
            
            if (isBackkeyProcessed == false) {
                // for the case where we have a deck opened
                if (deck != null) {
                    deck.externalDeckClose();
                }
                app.clearRegisteredHtmlOverlays();
                super.onBackPressed();
            }
            
        } else {
            // see above
            if (deck != null) {
                deck.externalDeckClose();
            }
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onDestroy() {
        RolloverAction.setRolloverDialogOnScreen(false);
        
        if (deck != null && deck.isShown()) {
            deck.externalDeckClose();
        }
        
        WebAction.resetOpenInBrowserDialog();

        GalteRoApplication.getInstance();
        GalteRoApplication.getInstance().getSingleTaskExecutorFactory().release(this);
        
        if (GalteRoApplication.getInstance().isPDFRenderingEnabled())
            GalteRoApplication.getInstance().getPDFRenderer().releaseAllBufferBitmaps();
        
        if (null != asyncActivityResultThread) {
            try {
                // Interrupting makes the thread's pageListLatch wait return early, so it posts no
                // result work to a destroyed activity.
                asyncActivityResultThread.interrupt();
            } catch (Throwable ign) {                
            }
        }
       
        if(null != downloader)
        {
        	// The downloader is detached before the adapter is cleared, so no page callback
        	// arrives after the gallery has been emptied.
        	downloader.removeListener(this);
        	downloader.removeFromDownloadListeners();
        	downloader.stopPagesLoad();
        }
    	 
    	gallery.setAdapter(null);
    	gallery.setOnItemClickListener(null);
    	gallery.setOnItemSelectedListener(null);
        
        GalteRoApplication.getGalleryBitmapTable().purgeAllBitmaps();
        
        // Issue-specific news fields on the shared News instance are cleared so the next screen
        // does not show this issue's news.
        News nn = News.getInstance();
        nn.setIssueNewsIcon(null);
        nn.setIssueNewsIconUrl(null);
        nn.setIssueNewsText(null);
        nn.setIssueNewsUrl(null);
        
        System.gc();

        GalteRoApplication.getInstance().unregisterHtmlVideoSwitchingLayouts();
        WebViewContainer.finish();
        super.onDestroy();
    }
    
    public void setChildClickResult(boolean isEmpty) {
        gallery.setChildClickResult(isEmpty);
    }
    
	/**
	 * Runs when the page list is ready, also after an issue switch. It publishes the issue,
	 * applies preview limits, fills navigator state, builds an adapter matching orientation and
	 * mode, selects the start page, records the start page ids, releases pageListLatch and checks
	 * the cover interstitial.
	 */
	public void onIssueCompleted(Issue issue, boolean isAdjustedForDualView) {
        
        GalteRoApplication.getInstance().setCurrentIssue(issue);
        
        String[] ss = null;
        String[] mSearchURL = null;
        // Search type names and URL parts are copied into parallel arrays for the navigator; both
        // stay null when the issue has no search types.
        Issue.SearchType[] stArr = issue.getSearchTypes(); 
        if (stArr != null) {
            int j = stArr.length;
            
            ss = new String[j];
            mSearchURL = new String[j];
            
            for (int i = 0; i < j; i++) {
                Issue.SearchType el = stArr[i];
                ss[i] = new String(el.getName());
                mSearchURL[i] = new String(el.getUrl());
            } 
        }
        
        // Preview settings are 1-based, hence the minus one: first preview page 3 with 5 pages
        // gives limits (2, 5). If the limited issue has no left add-on but the downloader still
        // flags one, the flag is reset so the adapters reserve no slot for it.
        if (mAuthPrefs != null && !GalteRoApplication.getInstance().hasIssueAuthCookies(issueId)) {
            issue.setPageLimits(mAuthPrefs.getPreviewFirstPage() - 1, mAuthPrefs.getPreviewNumPages());
            
            Issue.Page leftPage = issue.getLeftAddon();
            if ((leftPage == null) && downloader.isLeft())
                downloader.resetLeftFlag();
        }
        
	    pageNavigator.getState().set(SearchActivity.BUNDLE_KEY_SEARCH_NAMES, ss);
	    pageNavigator.getState().set(SearchActivity.BUNDLE_KEY_SEARCH_URLPARTS, mSearchURL);
	    
	    // Each loader is called twice, once for the null check and once for the size.
	    pageNavigator.getState().set(IS_CONTENTS_PRESENT, (ContentsDownloader.loadContent(issueId)!= null) && (ContentsDownloader.loadContent(issueId).size() > 0));
	    pageNavigator.getState().set(IS_ADVERTISERS_PRESENT,
                                     (AdvertisersDownloader.loadAdvertisers(issueId) != null)
                                     && (AdvertisersDownloader.loadAdvertisers(issueId).getAdvertisersSize() > 0));
		pageNavigator.reInitButton();
		
		issueId = issue.getIssueId();
		countPage = issue.getPagesSize();
		
		this.isAdjustedForDualView = isAdjustedForDualView;
		// Slot counts: single-page and dual-view modes use one slot per page plus one for a left
		// add-on; landscape adds 2; portrait adds 1 for a left add-on. Example with 20 pages and a
		// left add-on: 21 slots in portrait, 22 in landscape.
		if ((isAdjustedForDualView) || (issue.hasSingleMode()))
		{
		    if (downloader.isLeft())
	            countPage++;
		    pages = new Page[countPage];
		    adapter = new PortraitPageAdapter(this, issueId, pages, downloader.isLeft(), downloader.isRightToLeft());
		}
		else
		{
    		if (orientation == Configuration.ORIENTATION_LANDSCAPE) 
    		{
    		    countPage += 2;

    			pages = new Page[countPage];
    			adapter = new LandscapePageAdapter(this, issueId, pages, downloader.isLeft(), downloader.isRightToLeft());
    		} 
    		else 
    		{
    		    if (downloader.isLeft())
    		        countPage++;

    			pages = new Page[countPage];
    			adapter = new PortraitPageAdapter(this, issueId, pages, downloader.isLeft(), downloader.isRightToLeft());
    		}
		}
		
		gallery.setAdapter(adapter);
        adapter.setOnePageGalleryParent(gallery);
		
		// The start index becomes a gallery position only after the new adapter is attached, since
		// the mapping depends on that adapter.
		position = adapter.getPosition(startPageInIssue);
		
		// In landscape spreads, both pages of the opening spread are added to startPageIds.
		// Example: left-to-right start 3 adds pages 4 and 3; right-to-left start 3 adds pages 2
		// and 3; start 0 or -1 with a left add-on adds the add-on.
		if ((orientation == Configuration.ORIENTATION_LANDSCAPE) && !isAdjustedForDualView)
		{
		    startPageInIssue = adapter.getIssueIndex(position);
		    
		    if (((startPageInIssue == 0) || (startPageInIssue == -1)) && (issue.getLeftAddon() != null))
		    {
		        addStartPageId(issue.getLeftAddon().getId());
		    }
		    else
		    {
    		    if (!issue.isRightToLeft())
    		    {
    		        if ((startPageInIssue > 0) && ((startPageInIssue + 1) < issue.getPagesSize()))
    		            addStartPageId(issue.getPageAt(startPageInIssue + 1).getId());
	            }
	            else if (startPageInIssue >= 2)
	                addStartPageId(issue.getPageAt(startPageInIssue - 1).getId());
	        }
	        if (startPageInIssue >= 0)
	            addStartPageId(issue.getPageAt(startPageInIssue).getId());
	        else if ((startPageInIssue == -1) && (issue.getLeftAddon() != null))
	        {
	            addStartPageId(issue.getPageAt(0).getId());
	            addStartPageId(issue.getLeftAddon().getId());
	        }
		}
		else
		{
		    // In portrait, a start of -1 without a left add-on falls back to page 0, so getPageAt
		    // is never called with -1.
		    if ((startPageInIssue == -1) && (issue.getLeftAddon() == null))
		        startPageInIssue = 0;
		    
		    if (((issue.getLeftAddon() != null) && (startPageInIssue == -1)))
		        addStartPageId(issue.getLeftAddon().getId());
		    else
		        addStartPageId(issue.getPageAt(startPageInIssue).getId());
		}
		
		gallery.setSelection(position);
		
		// Reports the page jump requested by the launcher or a search: index 0 or more is a normal
		// page, -1 the left add-on and any other negative value the right add-on.
		if (isPageJumpReportSent)
		{
		    Issue.Page myPage;
		    
		    if (startPageInIssue >= 0)
		        myPage = issue.getPageAt(startPageInIssue);
		    else if (startPageInIssue == -1)
		        myPage = issue.getLeftAddon();
		    else
		        myPage = issue.getRightAddon();
		    
            if (myPage != null)
                StatsCollector.getInstance().reportPageLinkClick(
                	startPageInIssue,
                	pageJumpSource,
                	myPage.getId());
		}
		
		// Released only after the adapter, position and selection are set, because
		// OnActivityResultProcessor's posted work reads them.
		pageListLatch.countDown();
		
		// check for interstitial
		interstitialTable = GalteRoApplication.getInstance().openInterstitialTable(issue);
		// Index 0 is the cover; its interstitial is checked once per issue open.
		int pageIndex = 0;

		// if issue has cover interstitial (pageIndex = 0)
		if(!interstitialTable.checkThatInterstitialViews(pageIndex)) {
	            showCoverInterstitialIfNeed(issue);
		}

	}

	/**
	 * Starts decoding a downloaded page only if its gallery position lies within the visible range
	 * widened by one slot on the left, and first shows the page's interstitial if it has not been
	 * viewed. Example: visible 4..5 accepts 3, 4 and 5 but not 6.
	 */
	private void smartGalleryUpdate(Page page)
	{
		int pageIndexByIssueHash = downloader.getIssue().getIndexByPageId(page.getId());
		int galleryStart = gallery.getFirstVisiblePosition();
		int galleryEnd = gallery.getLastVisiblePosition();
		int galleryPosition = adapter.getPosition(pageIndexByIssueHash);
		
		if((galleryStart - 1 <= galleryPosition) && (galleryPosition <= galleryEnd))
		{
			// show the page's interstitial if it wasn't viewed yet
            
            int pageIndex = downloader.getIssue().getIndexByPageId(page.getId());
            
            // A cover interstitial on screen suppresses page interstitials, so two interstitial
            // activities are not stacked.
            if (page.getInterstitial() != null && coverInterstitialShown == false) {
                
                if(!interstitialTable.checkThatInterstitialViews(pageIndex)) {

                    FullIssueDownloadProcessor fidp = FullIssueDownloadProcessor.getInstance();
                    FullIssueDownloadProcessor.FullIssueLoadingInfo ili  = fidp.getFullIssueLoadInfo(issueId);
                    
                    // At position 0, the interstitial is skipped when the full-issue info says the
                    // cover interstitial was already shown.
                    if ((galleryPosition != 0) || (ili.isCoverInterstitialShown == false)) {
                        Intent intent = new Intent(this, InterstitialActivity.class);
                        intent.putExtra("InterstitialActivity_key_setCoverInterstitialFlagOnExit", false);
                        intent.putExtra("InterstitialActivity_key_Issue_Id", issueId);
                        intent.putExtra("InterstitialActivity_key_Interstitial", page.getInterstitial());
                        
                        intent.putExtra("InterstitialActivity_key_pageIndex", pageIndex);

                        startActivityForResult(intent, REQUESTINTERSTITIAL_CODE);
                    }
                }
            }
			
			// Bitmaps outside the visible range are purged before the new decode, to keep memory
			// bounded while scrolling.
			GalteRoApplication.getGalleryBitmapTable().purgeUnusedBitmaps(galleryStart, galleryEnd);
			new BitmapAsyncDecoder().executeOnExecutor(mTaskExecutor, new BitmapAsyncDecoderData(gallery, page, galleryPosition));
		}
	}

	/**
	 * Page download callback. direct is the offset from the page that was asked for, 0 being that
	 * page itself.
	 */
	public void onPageCompleted(Page page, int direct)
	{
                Issue currIssue = GalteRoApplication.getInstance().getCurrentIssue();
        	// this validation trye to discovered zero page complete		
        	if ((page.getLargeFileName() == null) && (direct == 0) && !connectivityMonitor.isConnected()) {
        	    showDialog(DIALOG_NOCONNECTION_WARN);
        	} else {
        	    adapter.setPage(page);

        	    smartGalleryUpdate(page);

        	    int pageNumber = page.getNumber();

        	    // Neighbours are prefetched only for the requested page itself, or when the page
        	    // number equals position * 2 (e.g. position 5, page 10). Right-to-left issues from
        	    // page 2 on also fetch the page before, and the loop fetches offsets 1, 2 and 3.
        	    if ((direct == 0) || (position * 2 == pageNumber)) {
        	        if (currIssue.isRightToLeft() && pageNumber >= 2) {
        	            checkPage(pageNumber, -1);
        	        }

        	        for (int i=1; i<DEPTH; i++) {
        	            checkPage(pageNumber, i);
        	        }
        	    }
        	}
	}
	
	/**
	 * The left add-on arrives outside the normal page flow; it goes into the last slot for
	 * right-to-left issues (slot 21 of 22) and the first slot otherwise.
	 */
	public void onPageLeftCompleted(Page left)
	{

		if ((left.getLargeFileName() == null) && !connectivityMonitor.isConnected())
			showDialog(DIALOG_NOCONNECTION_WARN);
		else {
			int i = downloader.isRightToLeft()? pages.length-1: 0;

			smartGalleryUpdate(left);
			pages[i] = left;
		}
	}
	
	public void onThumbCompleted(Page page, int direct) {}
	
	public void onThumbLeftCompleted(Page left) {}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The help screen deferred the first page-list load, so its return makes a fresh latch,
		// shows the navigator and starts loading here. Other results go to a worker thread that
		// waits for the page list.
		if(REQUESTHELP_CODE == requestCode) {
		    pageListLatch = new CountDownLatch(1);
			pageNavigator.setVisibility(View.VISIBLE);
			startPageListLoader();
		} else {
		    asyncActivityResultThread = new OnActivityResultProcessor(requestCode, resultCode, data);
			asyncActivityResultThread.start();

		} 
		       
	} 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.page_menu, menu);

        MenuItem moreItem = menu.findItem(R.id.mi_moreactions);
        // The "more actions" item uses the platform's default overflow icon loaded during setup.
        moreItem.setIcon(mAndroidDefaultOptionsMenuMoreIcon);
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return OptionMenuAction.action(this, item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean rt = super.onPrepareOptionsMenu(menu);
		MenuItem mi = menu.findItem(R.id.mi_audio);
		// Audio and video items appear only when the issue has media links of that kind.
		mi.setVisible(MediaLinksDownloader.hasAudio(issueId));
		mi = menu.findItem(R.id.mi_video);
		mi.setVisible(MediaLinksDownloader.hasVideo(issueId));
		
        wishlistItem = menu.findItem(R.id.global_wishlist);
        // The wishlist item shows only when a wishlist is present and the issue's wishlist flag is
        // set.
        if ((checkWishlistPresence() != 0) && 
            (GalteRoApplication.getInstance().getIssueWishlistFlags().getFlag(issueId))) {
            wishlistItem.setVisible(true);
        } else {
            wishlistItem.setVisible(false);
        }
        
		IssueListPartialDownloader.Magazine.Issue localIssue = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine().getIssueByID(issueId);
		String publisherSite = localIssue.getPublicationURL();
		// The publisher website item is hidden when the issue has no publication URL or an empty
		// one.
		if (publisherSite == null || publisherSite.length() == 0) {
		    menu.findItem(R.id.mi_publisher_website).setVisible(false);
		}
		return rt;
	}
	
    /**
     * Stores the visibility and, if the menu exists, applies it and rebuilds the options menu.
     */
    public void setWishListVisibility(boolean isVisible) {
        wishlistVisible = isVisible;
        if (wishlistItem != null) {
            wishlistItem.setVisible(isVisible);
            invalidateOptionsMenu();
        }
    }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Saves the issue index rather than the gallery position, so a restore in the other
        // orientation maps it through the new adapter.
        if (adapter != null) {
            int indexInIssue = adapter.getIssueIndex(position);
            outState.putInt(ISSUEID_KEY, issueId);
            outState.putInt(PAGENUM_KEY, indexInIssue);
            super.onSaveInstanceState(outState);
        }
    }
    
	/**
	 * Keeps a window of DEPTH pages on each side of the selected page, records it as the current
	 * page and requests its download. Example: index 10 in 30 pages gives min 6 and max 14, so
	 * slots 0..6 and 14..30 are cleared.
	 */
	private void reload(int position) {
		int issueCount = downloader.getIssue().getPagesSize();
		int issueIndex = adapter.getIssueIndex(position);
		int min = Math.max(issueIndex - DEPTH, 0);
		int max = Math.min(issueIndex + DEPTH, issueCount);
		pageNavigator.getState().set(PAGENUM_KEY, issueIndex);
		// A negative index stores the left add-on's page id as the current page id.
		pageNavigator.getState().set(PAGEID_KEY, (issueIndex >= 0) ? downloader.getIssue().getPageAt(issueIndex).getId() : downloader.getIssue().getLeftAddon().getId());

		// drop the pages that are further than DEPTH from the current one
		if(min > 0)
			adapter.clear(0, min);
		
		if(max < issueCount - 1)
			adapter.clear(max, issueCount);

		// The current page is posted per magazine and issue under the issue index.
		CurrentPageHelper.getInstance(this).postCurrentPage(magazineId, issueId, issueIndex);

		// In landscape spreads, index -1 is the left add-on spread: the add-on loads if present,
		// and left-to-right issues also load page 0. A right-to-left spread at index 0 also loads
		// the add-on.
		if ((orientation == Configuration.ORIENTATION_LANDSCAPE) && !isAdjustedForDualView) {
		    if (issueIndex == -1) {
		        if (downloader.isLeft())
		            downloader.loadPageLeft();

		        if (!downloader.isRightToLeft())
		            checkPage(0, 0);
		    }
		    else 
		    {
		        int i = downloader.isRightToLeft()? -1: 1;
		        
		        checkPage(issueIndex, 0);
		        
		        if ((issueIndex == 0) && (i == -1) && downloader.isLeft())
		            downloader.loadPageLeft();
		    }
		} else {
			// for portrait mode or for dualview issue mode.
		    if (issueIndex == -1) {
		        downloader.loadPageLeft();
		    } else {
		        checkPage(issueIndex, 0);
		    }
		}
	}

	/**
	 * Requests the page at issueIndex + direct if it is inside the issue. loadPage receives the
	 * base and offset separately, not their sum. Landscape always re-requests; portrait requests
	 * only missing pages or pages in state 0, and an already loaded requested page is just decoded
	 * again.
	 */
	private void checkPage(int issueIndex, int direct)
	{
		int index = issueIndex + direct;
		
		if(index >= 0 && index < downloader.getIssue().getPagesSize())
		{
			Page page = adapter.getPage(index);
			
			if(page == null || page.getState() == 0 || orientation == Configuration.ORIENTATION_LANDSCAPE) {
				downloader.loadPage(issueIndex, direct);
			}
			else if(direct == 0)
				smartGalleryUpdate(page);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//   Dialogs creation
	///////////////////////////////////////////////////////////////////////////

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DIALOG_ADD_FAVORITE: {
				// Dialog and note field are kept in fields so the done button can read the note;
				// removeDialog rebuilds them on every show.
				addFavoriteDlg = new Dialog(this);
				addFavoriteDlg.setContentView(R.layout.add_favorite_dlg);
				addFavoriteDlg.setTitle(getString(R.string.add_favorite));
				addFavoriteNote = (EditText)addFavoriteDlg.findViewById(R.id.add_favorite_comment);
				Button cancel = (Button)addFavoriteDlg.findViewById(R.id.add_favorite_cencel);
				
				cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						removeDialog(DIALOG_ADD_FAVORITE);
					}
				});
				
				Button done = (Button)addFavoriteDlg.findViewById(R.id.add_favorite_done);
				done.setOnClickListener(new View.OnClickListener() {
					
					// Inserts a favorites row keyed by magazine, issue and page index, with note,
					// page name and small image URL. Then it marks the page favorite in the page,
					// downloader and adapter. A failed insert is only logged; the dialog still
					// closes and the add is still reported.
					public void onClick(View v) {
						Page page = adapter.getPage(addFavoritePageNumber); 
						ContentValues values = new ContentValues();
						values.put("mid", magazineId);
						values.put("issueid", issueId);
						values.put("pagenum", addFavoritePageNumber);
						values.put("note", addFavoriteNote.getText().toString());
						values.put("pagename", page.getName());
						values.put("url", page.getSmallUrl());
						
						try{  		
							GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB().insert("favorites", null, values);
							page.setFavorite(true);
							downloader.setFavorite(addFavoritePageNumber,true);
							adapter.notifyDataSetChanged();
  		
						}catch(Exception e){
							Log.e(getClass().getName(), "Can't add favorite. ERROR: " + e.getMessage()); 		    	 
						}
						
						removeDialog(DIALOG_ADD_FAVORITE);
                        
                        GalteRoApplication.getStatsCollectorInstance().reportPageAddToFavorites(page.getId());
                        
                        // The note statistic fires only when setAddFavoriteParameters armed it and
                        // the note is not blank; the flag is cleared so it fires once.
                        if (mAddFavoriteFlag && !addFavoriteNote.getText().toString().trim().equals("")) {
                            mAddFavoriteFlag = false;
                            GalteRoApplication.getStatsCollectorInstance().reportAddNoteToIssue(mFavoritePageId, mFavoriteClickX, mFavoriteClickY);
                        }
					}
				});
				return addFavoriteDlg;
			}
			case DIALOG_PAGE_LOCATOR: {
				Issue issue = downloader.getIssue();
				
				// Without a loaded issue no locator dialog is built.
				if(issue == null)
					return null;

				CharSequence items[];
				
				if (adapter  instanceof PortraitPageAdapter) {
					int itemCount = issue.getPagesSize();
					
					items = new CharSequence[itemCount];
					for (int i=0; i<itemCount; i++) {
						items[i] = issue.getPageAt(i).getPageName();
					}
				} else {
					// Landscape lists spreads: pages/2 + 1 entries. Example with 10 pages: 6
					// entries, namely page 0, "1 - 2", "3 - 4", "5 - 6", "7 - 8" and page 9.
					int itemCount = issue.getPagesSize() / 2 + 1;
					int last = itemCount - 1;
					
					items = new CharSequence[itemCount];
					for (int i=0; i<itemCount; i++) {
					    if (i == 0) {
                            items[i] = issue.getPageAt(i).getPageName();
                        } else if (i == last) {
                            items[last] = issue.getPageAt(issue.getPagesSize() - 1).getPageName();
                        } else {
                            items[i] = issue.getPageAt(i * 2 - 1).getPageName() + " - " + issue.getPageAt(i * 2).getPageName();
                        }
					}
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
                    
                        // A landscape entry i > 0 maps to page 2i - 1, e.g. entry 3 opens page 5;
                        // entry 0 stays page 0.
                        if (!(adapter  instanceof PortraitPageAdapter)) {
                            if (item != 0) {                            
                                item = item * 2 - 1;
                            }
                        }
						
						// The old index is saved before moving, so backToPage can return.
						oldPageIndex = adapter.getIssueIndex(position);
						position = adapter.getPosition(item);
						gallery.setSelection(position);
						removeDialog(DIALOG_PAGE_LOCATOR);
						StatsCollector.getInstance().reportPageLinkClick(
								item,
								"menu",
								downloader.getIssue().getPageAt(item).getId());
					}
				});
				return builder.create();
			}

			case DIALOG_NOCONNECTION_WARN : {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setCancelable(true);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
			    builder.setMessage(R.string.noconnection_alert);
			    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			                // Closing the no-connection warning also finishes the activity.
			                removeDialog(DIALOG_NOCONNECTION_WARN);
			                finish();
			           }
			       });
			       
				return builder.create();
			}
		}
		
		return super.onCreateDialog(id);
	}

	///////////////////////////////////////////////////////////////////////////
	//   Asynchronous sub-classes
	///////////////////////////////////////////////////////////////////////////
	private class BitmapAsyncDecoderData {
		/**
		 * Carries one decode job from smartGalleryUpdate to the decoder task and back: page,
		 * target gallery position, decoded bitmap and whether it came from the bitmap table.
		 */
		public BitmapAsyncDecoderData(OnePageGallery pageViewGallery, Page pageToView, int position)
		{
			pos = position;
			gallery = pageViewGallery;
			page = pageToView;
		}
		
		private Bitmap result;
		private int pos;
		private OnePageGallery gallery;
		private Page page;
		/**
		 * True when the bitmap was taken from the gallery bitmap table rather than decoded from
		 * file.
		 */
		private boolean mIsBitmapObtainedFromCache;
	}

	private class BitmapAsyncDecoder extends AsyncTask<BitmapAsyncDecoderData, Void, BitmapAsyncDecoderData> {
		@Override
		protected BitmapAsyncDecoderData doInBackground(BitmapAsyncDecoderData... params) {
			BitmapAsyncDecoderData param = params[0];
			String name = param.page.getLargeFileName();
			if(name == null)
				Log.e("BitmapAsyncDecoder", "Page without loaded image file at position " + position);
			else {
				param.result = GalteRoApplication.getGalleryBitmapTable().getBitmap(name);
				if (null != param.result) {
                    param.mIsBitmapObtainedFromCache = true;
				} else {
                    param.mIsBitmapObtainedFromCache = false;
					param.result = BitmapHelper.loadFromFile(name, mBitmapDecodeTmp);
                }
			}
			
			return param;
		}
		
		@Override
		protected void onPostExecute(BitmapAsyncDecoderData params) {
		    final int currentGStart = gallery.getFirstVisiblePosition();
            final int currentGEnd = gallery.getLastVisiblePosition();
            
			if(params.result != null) {
				if((currentGStart - 1 <= params.pos) && (params.pos <= currentGEnd)) {
					GalleryBitmapTable gbtInst = GalteRoApplication.getGalleryBitmapTable();
					gbtInst.purgeUnusedBitmaps(currentGStart, currentGEnd);
					gbtInst.addBitmap(
							params.pos,
							params.page.getLargeFileName(),
							params.result);
					
					if (!params.mIsBitmapObtainedFromCache) {
					    adapter.notifyDataSetChanged();
					}
					pageViewReporting(params.page);
				} else if (!params.mIsBitmapObtainedFromCache) {
				    // A fresh bitmap for a slot that scrolled away is recycled; a cached one is
				    // left alone because the table still holds it.
				    params.result.recycle();
				}
			} else {
				Log.v("BitmapAsyncDecoder", "Fail when decoding file for\n[" + params.pos + ",'" + params.page.getLargeFileName() + "']");
			}
		}
	}

	// Waits for the page list, then handles the activity result on the UI thread
	private class OnActivityResultProcessor extends Thread {
	    /**
	     * Created in the constructor, which runs on the thread calling onActivityResult, so the
	     * posted result work runs on that thread's looper.
	     */
	    private Handler postHandler;
	    private int requestCode;
	    private int resultCode;
	    private Intent data;
	    private QueuedIssueInfo.QueuedIssueData mIssueDownloadQueueData;
	    
        private CountDownLatch mQueuedIssueInfoLatch;
        
	    public OnActivityResultProcessor(int requestCode, int resultCode, Intent data) {
            super();
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
            postHandler = new Handler();
        }

	    public void run() {
	        
	        try {
	            // Blocks until onIssueCompleted releases the latch; an interrupt from onDestroy
	            // ends the thread without posting anything.
	            pageListLatch.await();
	        } catch (InterruptedException e) {
	            return;
	        }
	        
            QueuedIssueInfo queuedIssueInfo = QueuedIssueInfo.getInstance();
            mQueuedIssueInfoLatch = new CountDownLatch(1);
            
            // Asks whether the issue is queued for download; the callback stores the answer, which
            // the posted work reads when it decides on preview limits.
            queuedIssueInfo.getQueuedIssueInfo(
                issueId,
                new QueuedIssueInfo.IOnQueuedIssueInfoCallback() {
                    
                    public void onQueuedIssueInfoObtained(int issueId, QueuedIssueInfo.QueuedIssueData info) {
                        mIssueDownloadQueueData = info;
                        mQueuedIssueInfoLatch.countDown();
                    }
                });
	        
	        Runnable r = new Runnable() {
	            public void run() {
	                FullIssueDownloadProcessor fullDownloader = FullIssueDownloadProcessor.getInstance();
	                
	                FullIssueDownloadProcessor.FullIssueLoadingInfo issueLoadInfo;
	                
                    // Cleared first so onDestroy does not interrupt a thread whose work is already
                    // running.
                    asyncActivityResultThread = null;
                    
                    // Page picker result: issue id and issue index from extras; the index becomes
                    // a gallery position and is selected.
                    if(requestCode == REQUESTPAGE_CODE) {
                        if(resultCode == RESULT_CANCELED) 
                            Log.e(getClass().getName(), "Can't receive result!");
                        else if(data != null) {
                            Bundle extras = data.getExtras();
                            issueId = extras.getInt(ISSUEID_KEY);
                            position = adapter.getPosition(extras.getInt(PAGENUM_KEY));
                            System.gc();  
                            gallery.setSelection(position);
                        }
                    } else if(requestCode == REQUESTISSUE_CODE) {
                        if(resultCode == RESULT_CANCELED) 
                            Log.e(getClass().getName(), "Can't receive result!");
                        else if(data != null) {
                            System.gc();
                            Bundle extras = data.getExtras();
                            
                            int newIssueId = extras.getInt(ISSUEID_KEY);
                            if (newIssueId != issueId) {
                                interstitialTable = null;
                                GalteRoApplication.getInstance().closeInterstitialTable();
                            }
                            
                            issueId = newIssueId;
                            startPageInIssue = extras.getInt(PAGENUM_KEY);
                            
                            issueLoadInfo = fullDownloader.getFullIssueLoadInfo(issueId);
                            if ((issueLoadInfo != null && issueLoadInfo.isLoad) || (mIssueDownloadQueueData != null)) {
                                mAuthPrefs = null;
                            } else {
                                mAuthPrefs = AuthorizationDB2.getAuthSettingsForPreview(issueId);
                            }
                            
                            if(downloader != null) {
                                downloader.removeFromDownloadListeners();
                                downloader.stopPagesLoad();
                            }
                            downloader = new PageListDownloader(PageActivity.this);
                            downloader.addListener(PageActivity.this);
                            downloader.start(issueId, orientation);
                        }
                    } else if(RESUESTSEARCH_CODE == requestCode) {
                        // Search result: missing extras default to -1. The issue is fetched first;
                        // only when it is received is the downloader replaced and a page jump with
                        // source "menu" armed for onIssueCompleted. A failed fetch is ignored.
                        if(resultCode == RESULT_OK) {
                            issueId = data.getIntExtra(SearchActivity.RESULT_KEY_ISSUEID, -1);
                            int pageIdx = data.getIntExtra(SearchActivity.RESULT_KEY_PAGEINDEX, -1);
                            
                            issueLoadInfo = fullDownloader.getFullIssueLoadInfo(issueId);
                            if ((issueLoadInfo != null && issueLoadInfo.isLoad) || (mIssueDownloadQueueData != null)) {
                                mAuthPrefs = null;
                            } else {
                                mAuthPrefs = AuthorizationDB2.getAuthSettingsForPreview(issueId);
                            }
                            
                            System.gc();
                            startPageInIssue = pageIdx;
                            new IssueDownload(issueId, new Handler(){
                                @Override
                                public void handleMessage(Message msg) {
                                    
                                    switch (msg.what){
                                        case IssueDownload.MSG_ISSUE_RECEIVED:
                                            if(downloader != null) {
                                                downloader.removeFromDownloadListeners();
                                                downloader.stopPagesLoad();
                                            }
                                            downloader = new PageListDownloader(PageActivity.this);
                                            downloader.addListener(PageActivity.this);
                                            downloader.start(issueId, orientation);

                                            isPageJumpReportSent = true;
                                            pageJumpSource = "menu";
                                            pageNavigator.getState().set(ISSUEID_KEY, issueId);
                                            pageNavigator.getState().set(PAGENUM_KEY, startPageInIssue);
                                            break;
                                        
                                        case IssueDownload.MSG_ISSUE_RECEIVE_FAILED:
                                            break;

                                        default:
                                            super.handleMessage(msg);
                                    }
                                }                       
                            });
                        }
                    } else if (REQUESTINTERSTITIAL_CODE == requestCode) {
                        // Marks the interstitial's page index as viewed only on OK, but the cover
                        // flag is cleared for any result, so page interstitials can resume.
                        if(resultCode == RESULT_OK) {

                            int pageIndex = data.getIntExtra("InterstitialActivity_key_pageIndex", 0);
                            InterstitialTable interstitialTable = GalteRoApplication.getInstance().openInterstitialTable();
                            if(interstitialTable != null) {
                                interstitialTable.setInterstitialViews(pageIndex);
                            }
                        }

                        if (coverInterstitialShown == true) {
                            coverInterstitialShown = false;
                        }
                    }
                }
	        };
	        
	        postHandler.post(r);
	    }
	}

	/**
	 * Second stage of setup, run once the queued-download status is known. It decides preview
	 * limits, finishes the activity for an issue unknown to the issue list, and resolves the start
	 * page and page-jump report. Then it prepares navigator and deck, and either opens the help
	 * screen or starts the page-list load.
	 */
	private class OnQueuedIssueInfoCallbackImpl implements QueuedIssueInfo.IOnQueuedIssueInfoCallback {
	    private FullIssueDownloadProcessor.FullIssueLoadingInfo mIssueFLInfo;
	    private Bundle mSavedInstanceState;
	    private Bundle mExtras;
	    private boolean mIsAnimated;

	    public OnQueuedIssueInfoCallbackImpl(FullIssueDownloadProcessor.FullIssueLoadingInfo issueFLInfo,
	                                         Bundle savedInstanceState, Bundle extras, boolean isAnimated) {
	        mIssueFLInfo = issueFLInfo;
	        mSavedInstanceState = savedInstanceState;
	        mExtras = extras;
	        mIsAnimated = isAnimated;
	    }

	    public void onQueuedIssueInfoObtained(int issueId, QueuedIssueInfo.QueuedIssueData info) {
	        // A fully downloaded or queued issue gets no preview limits.
	        if ((mIssueFLInfo != null && mIssueFLInfo.isLoad) || (info != null)) {
	            mAuthPrefs = null;
	        } else {
	            mAuthPrefs = AuthorizationDB2.getAuthSettingsForPreview(issueId);
	        }

	        IssueListPartialDownloader.Magazine.Issue issue = GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine().getIssueByID(issueId);
	        if (issue != null) {
	            // Integer.parseInt throws NumberFormatException if the magazine_id resource is not
	            // a plain integer.
	            magazineId = Integer.parseInt(getResources().getString(R.string.magazine_id));

	            // A saved page wins over the intent. A negative page from the intent is kept in
	            // portrait as the left add-on but becomes 0 in landscape.
	            if (null != mSavedInstanceState && mSavedInstanceState.containsKey(PAGENUM_KEY))
	                startPageInIssue = mSavedInstanceState.getInt(PAGENUM_KEY);
	            else
	            {
	                startPageInIssue = mExtras.getInt(PAGENUM_KEY);
	                if ((startPageInIssue < 0) && (orientation == Configuration.ORIENTATION_LANDSCAPE))
	                    startPageInIssue = 0;
	            }

	            isPageJumpReportSent = mExtras.getBoolean(REPORT_PAGE_JUMP_KEY, false);
	            if (isPageJumpReportSent)
	                pageJumpSource = mExtras.getString(PAGE_JUMP_SOURCE_KEY);

	            addFavoriteDlg = null;
	            pageNavigator = (PageNavigator)findViewById(R.id.pages_buttons);
	            pageNavigator.setAnimated(orientation, mIsAnimated);
	            pageNavigator.getState().set(ISSUEID_KEY, issueId);
	            pageNavigator.getState().set(PAGENUM_KEY, startPageInIssue);

	            deck = (MediaDeck)findViewById(R.id.deck);
	            RelativeLayout.LayoutParams deckLayoutParams;
	            // The deck covers half the screen: in landscape half the width at full height
	            // (1280 wide gives 640), in portrait half the height, anchored to the bottom.
	            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
	                deckLayoutParams = new RelativeLayout.LayoutParams(DisplayHelper.getInstance().getDisplayWidth() / 2, RelativeLayout.LayoutParams.FILL_PARENT);
	                deck.setBrotherView(findViewById(R.id.pages_layout));
	            } else {
	                deckLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, DisplayHelper.getInstance().getDisplayHeight() / 2);
	                deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	            }
	            deck.setLayoutParams(deckLayoutParams);

	            oldPageIndex = -1;

	            // option menu action icon
	            mAndroidDefaultOptionsMenuMoreIcon = getResources().getDrawable(android.R.drawable.ic_menu_more);

	            pageListLatch = new CountDownLatch(1);

	            // Help opens when Config.isShowHelp returns false for the issue, the user has not
	            // opted out and the device is online. The page-list load then waits for the help
	            // result, so the latch is set to null and the navigator hidden.
	            if ((!Config.getInstance().isShowHelp(issueId))
	                && (!LocalPreferences.getInstance().getHelpDontNextShow())
	                && (ConnectivityMon.getInstance().isConnected())) {
	                Intent intent = new Intent(PageActivity.this, HelpActivity.class);
	                intent.putExtra("issue_id", issueId);
	                startActivityForResult(intent, REQUESTHELP_CODE);

	                pageListLatch = null;
	                pageNavigator.cancelTimers();
	                pageNavigator.setVisibility(View.GONE);
	            } else {
	                startPageListLoader();
	            }
	        } else {
	            finish();
	        }
	    }
	}

	@Override
	public MediaDeck getDeck() {
		if (deck instanceof PortraitMediaDeck || deck instanceof LandscapeMediaDeck) {
		} else if (deck instanceof GalleryLandscapeDeck) {
		}
		return deck;
	}

	@Override
	public void showMediaDeck() {
		RelativeLayout.LayoutParams deckLayoutParams = (RelativeLayout.LayoutParams)deck.getLayoutParams();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			deckLayoutParams.width = DisplayHelper.getInstance().getDisplayWidth() / 2;
			deckLayoutParams.height = RelativeLayout.LayoutParams.FILL_PARENT;
		} else {
			deckLayoutParams.width = RelativeLayout.LayoutParams.FILL_PARENT;
			deckLayoutParams.height = DisplayHelper.getInstance().getDisplayHeight() / 2;
		}
		deck.setLayoutParams(deckLayoutParams);
		deck.setVisibility(View.VISIBLE);
	}

	@Override
	public void showMediaDeck(float screenSize) {
		new RelativeLayout.LayoutParams((int)(DisplayHelper.getInstance().getDisplayWidth()*screenSize), RelativeLayout.LayoutParams.FILL_PARENT);
		RelativeLayout.LayoutParams deckLayoutParams;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			deckLayoutParams = new RelativeLayout.LayoutParams((int)(DisplayHelper.getInstance().getDisplayWidth()*screenSize), RelativeLayout.LayoutParams.FILL_PARENT);
			
			if (((GalleryLandscapeDeck) deck).isDeckAppearsFromLeftSide())
				deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			else
				deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
		} else {
			deckLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)(DisplayHelper.getInstance().getDisplayHeight()*screenSize));
			deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		deck.setLayoutParams(deckLayoutParams);
		deck.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns to the page shown before the last locator jump, only if one was recorded and the
	 * gallery has since moved away from it.
	 */
	public void backToPage() {
	    if (oldPageIndex >= 0) {
    	    if (oldPageIndex != adapter.getIssueIndex(position)) {
            	    position = adapter.getPosition(oldPageIndex);
            		gallery.setSelection(position);
    	    }
	    }
	}
	
	/**
	 * Only place a downloader is started for the activity's own issue; the result handlers create
	 * their own on issue changes.
	 */
	private void startPageListLoader() {
        downloader = new PageListDownloader(PageActivity.this);
        downloader.addListener(PageActivity.this);
        downloader.start(issueId, orientation);
	}
	
    /**
     * Marks the cover interstitial as viewed without showing it when the full issue is loaded and
     * the cover was already shown. Otherwise it loads the cover interstitial page and launches it
     * with the flag-on-exit extra set, marking it on screen.
     */
    private void showCoverInterstitialIfNeed(final Issue issue) {

        FullIssueDownloadProcessor fidp = FullIssueDownloadProcessor.getInstance();
        FullIssueDownloadProcessor.FullIssueLoadingInfo loadInfo  = fidp.getFullIssueLoadInfo(issueId);
        

        final Issue.Page firstPage = issue.getPageAt(0);
        if ((loadInfo.isCoverInterstitialShown == true) && (loadInfo.isLoad == true)) {
            interstitialTable.setInterstitialViews (0); // pageIndex = 0
        } else {
            new InterstitialPageLoader(this, issueId, firstPage.getId(),
                                       issue.isRightToLeft(), 0, firstPage.getInterstitials(),
                                       new InterstitialPageLoader.IOnInterstitialPageLoadListener() { 

                                           public void onInterstitialPageLoadSuccess(
                                               int parentPageId, Page result) {

                                               if (result != null) {
                                                   Intent intent = new Intent(PageActivity.this, InterstitialActivity.class);
                                                   intent.putExtra("InterstitialActivity_key_setCoverInterstitialFlagOnExit", true);
                                                   intent.putExtra("InterstitialActivity_key_Issue_Id", issue.getIssueId());
                                                   intent.putExtra("InterstitialActivity_key_Interstitial", result);
                                                   intent.putExtra("InterstitialActivity_key_pageIndex", 0);
                                                       
                                                   coverInterstitialShown = true;
                                                   startActivityForResult(intent, REQUESTINTERSTITIAL_CODE);
                                               }
                                           }
                                       });
        }
    }
    
    /**
     * Creates the list on first use; duplicate ids are kept.
     */
    private void addStartPageId(Integer id)
    {
    	if(startPageIds == null)
    		startPageIds = new ArrayList<Integer>();
    	
    	startPageIds.add(id);
    }
    
    //																Media player helpers
    
    public AudioControlsView getAudioControls() {
    	return (AudioControlsView)findViewById(R.id.backgroundaudiocontrols);
    }
    
    public void hideAudioControlsView() {
    	findViewById(R.id.backgroundaudiocontrols).setVisibility(View.GONE);
    }
    
    /**
     *  Save info for stats link click or play media  
     */
    
    public void setAudioVideoLinkData(int type, int linkId, int pageId) {
        mAudioVideoLinkType = type;
        mAudioVideoLinkId = linkId;
        mAudioVideoLinkPageId = pageId;
        mExternalProgramStarted = true;
    }
    
    @Override
    protected void onPause() {
        // while exit-return applications
        
        SharedPreferences p = getPreferences(0);
        SharedPreferences.Editor ed = p.edit();
        // Without an adapter no page is open, so nothing is recorded.
        if (adapter == null) 
			super.onPause();
		else
		{            
	        adapter.getIssueIndex(position);  
	        
	        // Link type 2 is reported as a video play and type 5 as an audio play; other types are
	        // saved without a play report. The link is written to the activity's preferences so
	        // onResume can report the pause after returning.
	        if (mExternalProgramStarted) {
	            mExternalProgramStarted = false;
	            
	            StatsCollector scr = GalteRoApplication.getStatsCollectorInstance();
	            ed.putBoolean("isAudioVideoLinkClicked", true);
	            ed.putInt("linkType", mAudioVideoLinkType);
	            ed.putInt("linkId", mAudioVideoLinkId);
	            ed.putInt("pageId", mAudioVideoLinkPageId);
	            
	            switch (mAudioVideoLinkType) {
	                case 2:
	                    scr.reportVideoPlay(mAudioVideoLinkPageId, mAudioVideoLinkId);
	                    break;
	                case 5:
	                    scr.reportAudioPlay(mAudioVideoLinkPageId, mAudioVideoLinkId);
	                    break;
	            }
	            
	        } else {
	            ed.putBoolean("isAudioVideoLinkClicked", false);
	        }
	        ed.commit();
			super.onPause();
		}
    }
    
    @Override
    protected void onResume() {
        // while exit-return applications
        SharedPreferences p = getPreferences(0);
        // A saved link means the user is returning from media playback: the matching pause is
        // reported and then the activity's whole preferences file is cleared. The default type 1
        // matches neither case.
        boolean extf = p.getBoolean("isAudioVideoLinkClicked", false);
        
        if (extf) {
            int linkType = p.getInt("linkType", 1);
            int linkId = p.getInt("linkId", -1);
            int pageId = p.getInt("pageId", -1);
            
            StatsCollector scr = GalteRoApplication.getStatsCollectorInstance();
            
            switch (linkType) {
                case 2:
                    scr.reportVideoPaused(pageId, linkId);
                    break;
                case 5:
                    scr.reportAudioPaused(pageId, linkId);
                    break;
            }
            
            SharedPreferences.Editor ed = p.edit();
            ed.clear();
            ed.commit();
        }
        
        super.onResume();
    }
    
    /**
     * Armed by setAddFavoriteParameters and consumed by the add-favorite dialog to report a note
     * added at a click point.
     */
    private boolean mAddFavoriteFlag = false;
    private int mFavoritePageId;
    private int mFavoriteClickX;
    private int mFavoriteClickY;
    
    public void setAddFavoriteParameters(int pageid, int x, int y) {
        
        mAddFavoriteFlag = true;
        mFavoritePageId = pageid;
        mFavoriteClickX = x;
        mFavoriteClickY = y;
    }
    
    /**
     * work with favorite pages.<p>
     * if page is favorite removes page from favorites
     * if page is not favorite, open favorite dialog
     * 
     * @param index - page index
     */
    
    public void favoriteActionOnPage(int index) {
        Page page =  adapter.getPage(index);
        if(page != null){
            if (page.isFavorite()) {
                
                // Only integer values go into the where clause, so it needs no bound arguments.
                StringBuffer whereClause = new StringBuffer("mid");
                whereClause.append('=');
                whereClause.append(String.valueOf(magazineId));
                
                whereClause.append(" and ");
                whereClause.append("issueid");
                whereClause.append('=');
                whereClause.append(String.valueOf(issueId));
                
                whereClause.append(" and ");
                whereClause.append("pagenum");
                whereClause.append(" = ");
                whereClause.append(String.valueOf(index));
                
                SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
                db.delete("favorites", whereClause.toString(), null);
                
                page.setFavorite(false);
                adapter.notifyDataSetChanged();
                
            } else {
                addFavoritePageNumber = index;
                showDialog(DIALOG_ADD_FAVORITE);
            }
        }
    }
    
    /**
     * Reports a page view, flagged as an entered page the first time each start page is seen. Once
     * all start pages are seen, the gallery-opened-from-issue-list preference is cleared.
     */
    private void pageViewReporting(Page p){
    	boolean reportEnterPage = false;
		int pageId = p.getId();
		StatsCollector stCollector = StatsCollector.getInstance();
		
		if( (startPageIds != null) && (startPageIds.contains(pageId)) ){
			reportEnterPage = true;
			// Boxing the id selects List.remove(Object), removing the value rather than the
			// element at that index.
			startPageIds.remove(new Integer(pageId));
			if(startPageIds.size() == 0)
				startPageIds = null;
		}
		stCollector.reportPageView(p, reportEnterPage);
		downloader.reportPageViewGA(p);
		
		if(startPageIds == null)
		{
			LocalPreferences.getInstance().setGalleryOpenFromIssueList(false);
		}
	}
    
	/**
	 * Jumps to issue index n and reports a link click. Indexes at or past the page count do not
	 * move the gallery. If getPageAt throws IndexOutOfBoundsException, a toast is shown and pageId
	 * stays -1, so no click is reported.
	 */
	public static void jumpToPage(PageActivity current, int n, String source) {
		int pi = current.adapter.getPosition(n);
        int pageId = -1;
        
        // a page past the issue's end is not selected (add-on pages have negative indexes)
        if (n < current.downloader.getIssue().getPagesSize())
            current.gallery.setSelection(pi);
		
        try{
        	pageId = current.downloader.getIssue().getPageAt(n).getId();    	
        }catch (IndexOutOfBoundsException e) {
		    Toast.makeText(GalteRoApplication.getContext(), "Page is unreachable", Toast.LENGTH_SHORT).show();
        }
		
		if (current.downloader != null)
			if (current.downloader.getIssue() != null)
                if(pageId != -1)
				    StatsCollector.getInstance().reportPageLinkClick(n, source, pageId);
	}

	/**
	 * Finds a page by name: the left add-on gives -1, the right add-on -2, a normal page its
	 * index, and no match -3. Example: a name matching page 7 jumps to index 7.
	 */
	public static void jumpToPage(PageActivity current, String pagename, String source) {
		int n, i = -3;
		Issue.Page nextPage;
        Issue issue = current.downloader.getIssue();
        
        nextPage = issue.getLeftAddon();
        if (nextPage != null && nextPage.getPageName().equals(pagename)) {
            i = -1;
        } else {
            nextPage = issue.getRightAddon();
            if (nextPage != null && nextPage.getPageName().equals(pagename)) {
                i = -2;
            } else {
                n = issue.getPagesSize();
                for (int j=0; j<n; j++) {
                    String nextName = issue.getPageAt(j).getPageName();
                    if (nextName.equals(pagename)) {
                        i = j;
                        break;
                    }
                }
            }            
        }            
		
        jumpToPage(current, i, source);
	}

}
