/*
 * Drives SearchActivity against the local ContentServer along the path the reader uses. openSearch
 * loads the issue descriptor with IssueDownload, copies its search types into the shared
 * ToolBarState, and lets OptionMenuAction produce the start intent. search fills in the query and
 * mode, taps Search, and waits for the progress view to hide before reading the adapter's items.
 * setUp mounts the SD card and starts the server and shelf; tearDown closes the app and stops the
 * server unless a test already did.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.origin.OnlineSearchResultsPresentation;
import com.galtero.stubserver.ContentServer;
import com.galtero.ui.OptionMenuAction;
import com.galtero.ui.toolbar.ToolBarState;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** J51: search in an issue from the reader's menu, online and offline. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * In pages(), hits in this issue print as bare page indexes, while any other issue id gets an
     * "id:" prefix.
     */
    private static final int FREE_ISSUE = 1001;

    private ContentServer mServer;
    /**
     * The shelf is the activity that OptionMenuAction runs on in openSearch, so it must be running
     * before a search opens.
     */
    private ActivityController<MagazineActivity> mShelf;

    @Before
    public void setUp() throws Exception {
        TestDevice.mountSDCard();
        mServer = ContentServer.start(ContentServer.DEFAULT_PORT);
        mShelf = FullDownloadSupport.startShelf();
    }

    @After
    public void tearDown() {
        // The app is closed before the process state is ended and the server stopped.
        FullDownloadSupport.closeApp(mShelf);
        TestDevice.endProcess();
        // mServer is null when the offline test has already stopped it.
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void pickedResultReturnsIssueAndPage() throws Exception {
        SearchActivity search = openSearch(FREE_ISSUE);
        // Mode 0 is the first entry of the mode spinner, all words.
        List<OnlineSearchResultsPresentation.Search> hits = search(search, "bike", 0);
        assertEquals(2, hits.size());
        assertFalse(hits.get(0).isOfflineResult());
        ListView list = (ListView) search.findViewById(R.id.search_result);
        // populateItems makes the ListView create its row views, so getChildAt(0) returns a row.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("May 2015", ((TextView) row.findViewById(R.id.search_issue)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.search_body)).getText().toString().contains("bike season"));
        final ImageView thumb = (ImageView) row.findViewById(R.id.search_thumb);
        // The thumbnail is set asynchronously, so the test polls instead of checking once.
        assertTrue(TestDevice.idleUntil(() -> thumb.getDrawable() != null, 5000));

        // Picking a hit finishes the activity with RESULT_OK, carrying the hit's issue id and page
        // index. The -1 defaults make a missing extra fail the assertions.
        shadowOf(list).performItemClick(0);
        ShadowActivity shadow = shadowOf(search);
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(FREE_ISSUE, shadow.getResultIntent().getIntExtra(SearchActivity.RESULT_KEY_ISSUEID, -1));
        assertEquals(1, shadow.getResultIntent().getIntExtra(SearchActivity.RESULT_KEY_PAGEINDEX, -1));
    }

    @Test
    public void searchModesScopeEmptyQueryAndNoHits() throws Exception {
        SearchActivity search = openSearch(FREE_ISSUE);
        // mode spinner: all words, exact phrase, any word
        assertEquals(pages(search(search, "spring bike", 0)), "1 3");
        // Mode 1, exact phrase: only page 2 has "spring recipes" as a phrase, while mode 2 matches
        // any word and gives pages 2 and 3.
        assertEquals(pages(search(search, "spring recipes", 1)), "2");
        assertEquals(pages(search(search, "recipes advert", 2)), "2 3");
        // the second search type of the issue descriptor: all issues
        ((Spinner) search.findViewById(R.id.select_search_in)).setSelection(1);
        // Hits from issue 1003 carry its prefix, so "1003:2 2" means page 2 of issue 1003 and then
        // page 2 of this issue.
        assertEquals(pages(search(search, "garlic", 0)), "1003:2 2");

        // A blank query must send no request. The search.php lines in the server log are counted
        // before the tap and compared after it.
        int requests = searchRequests();
        ((EditText) search.findViewById(R.id.search_text)).setText("  ");
        search.findViewById(R.id.search_btn).performClick();
        // The condition never holds, so this just runs the main looper for the full 300 ms.
        TestDevice.idleUntil(() -> false, 300);
        assertEquals(requests, searchRequests());

        // A query with no hits gives an empty list; search() itself also checks that the
        // no-results view is shown.
        assertTrue(search(search, "submarine", 0).isEmpty());
        assertEquals(View.VISIBLE, search.findViewById(R.id.searchNoResultsFound).getVisibility());
    }

    @Test
    public void offlineSearchUsesKeywordsOfDownloadedIssue() throws Exception {
        // Downloaded while the server still runs, so the issue's keywords exist locally for the
        // offline search.
        FullDownloadSupport.downloadIssue(FREE_ISSUE);
        SearchActivity search = openSearch(FREE_ISSUE);
        // Going offline takes three steps: stop the server, report no active network, and shut
        // down ConnectivityMon. Setting mServer to null keeps tearDown from stopping the server
        // again.
        mServer.stop();
        mServer = null;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ConnectivityMon.getInstance().shutdown();

        // Exact-phrase mode on the downloaded issue: a single offline hit on page index 2.
        List<OnlineSearchResultsPresentation.Search> hits = search(search, "wild garlic", 1);
        assertEquals(1, hits.size());
        assertTrue(hits.get(0).isOfflineResult());
        assertEquals(2, hits.get(0).getPageIndex());
        ListView list = (ListView) search.findViewById(R.id.search_result);
        shadowOf(list).populateItems();
        // Offline hits still get a thumbnail.
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.search_thumb)).getDrawable());
    }

    /**
     * Opens the search from the reader's menu: the reader has put the issue's search types (from the issue
     * descriptor) into the toolbar state, and OptionMenuAction starts SearchActivity with them.
     */
    private SearchActivity openSearch(int issueId) throws Exception {
        // The one-element array lets the anonymous Handler hand the Issue back. It stores msg.obj
        // from any message, so the wait ends at the first message with a non-null object.
        final Issue[] issue = new Issue[1];
        new IssueDownload(issueId, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                issue[0] = (Issue) msg.obj;
            }
        });
        assertTrue(TestDevice.idleUntil(() -> issue[0] != null, 5000));
        // Names and URL parts are copied in the same order, so index i of both arrays describes
        // the same search type.
        Issue.SearchType[] types = issue[0].getSearchTypes();
        String[] names = new String[types.length];
        String[] urls = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].getName();
            urls[i] = types[i].getUrl();
        }
        ToolBarState state = ToolBarState.getInstance();
        state.set("issueId", issueId);
        state.set(SearchActivity.BUNDLE_KEY_SEARCH_NAMES, names);
        state.set(SearchActivity.BUNDLE_KEY_SEARCH_URLPARTS, urls);

        MagazineActivity host = mShelf.get();
        // OptionMenuAction starts SearchActivity for a result from the shelf. Robolectric does not
        // launch it, so the test takes the recorded intent and builds the activity with it.
        OptionMenuAction.action(host, new RoboMenuItem(R.id.mi_search));
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /** Types the words, chooses the mode, taps Search and waits for the results shown. */
    private static List<OnlineSearchResultsPresentation.Search> search(SearchActivity search, String words, int mode) throws Exception {
        ((EditText) search.findViewById(R.id.search_text)).setText(words);
        ((Spinner) search.findViewById(R.id.select_mode)).setSelection(mode);
        search.findViewById(R.id.search_btn).performClick();
        final View progress = search.findViewById(R.id.searchInProgress);
        // The progress view leaving VISIBLE marks the end of the search; a timeout fails the
        // assertion.
        assertTrue(TestDevice.idleUntil(() -> progress.getVisibility() != View.VISIBLE, 5000));
        ListView list = (ListView) search.findViewById(R.id.search_result);
        List<OnlineSearchResultsPresentation.Search> ret = new ArrayList<OnlineSearchResultsPresentation.Search>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ret.add((OnlineSearchResultsPresentation.Search) list.getAdapter().getItem(i));
        }
        // The no-results view must be VISIBLE exactly when the adapter is empty, and GONE
        // otherwise.
        assertEquals(ret.isEmpty() ? View.VISIBLE : View.GONE, search.findViewById(R.id.searchNoResultsFound).getVisibility());
        return ret;
    }

    /**
     * Counts the search requests the server has logged so far by matching the search path in each
     * log line.
     */
    private int searchRequests() {
        int n = 0;
        for (String rq : mServer.getRequestLog()) {
            if (rq.contains("/pub/search.php")) {
                n++;
            }
        }
        return n;
    }

    /** The page indexes of the hits, "issue:page" for another issue's. */
    private static String pages(List<OnlineSearchResultsPresentation.Search> hits) {
        StringBuilder sb = new StringBuilder();
        for (OnlineSearchResultsPresentation.Search s : hits) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Example: a hit on page 2 of issue 1003 followed by page 2 of this issue gives
            // "1003:2 2".
            sb.append(s.getIssueId() == FREE_ISSUE ? "" : s.getIssueId() + ":").append(s.getPageIndex());
        }
        return sb.toString();
    }
}
