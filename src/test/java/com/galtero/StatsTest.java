package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.Button;

import com.GalneRen.GalneRen.R;
import com.galtero.downloader.IPageListDownloadListener;
import com.galtero.downloader.PageListDownloader;
import com.galtero.origin.Issue;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Page;
import com.galtero.stubserver.ContentServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * J64 usage statistics and J65 Google Analytics / Tag Manager: a page view of the reader reaches the content
 * server stand-in's statistics endpoint and the analytics stand-ins.
 * The reader (PageActivity) does not open yet, so the page view is made the way it makes one: the page list of
 * the issue is loaded by PageListDownloader, and the first page it delivers is reported as
 * PageActivity.pageViewReporting reports it (StatsCollector.reportPageView, PageListDownloader.reportPageViewGA).
 * A started full download is posted too, and reported again over https to the additional report URL (E22).
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    private ContentServer mServer;
    private final SSLSocketFactory mDefaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void setUp() throws Exception {
        TestDevice.mountSDCard();
        // the app keeps its storage folders in statics (GalteRoApplication.createCacheAndFilesDirectories), so
        // after an earlier test they lie on that test's SD card: it gets the same free space
        File files = GalteRoApplication.getExternalFiles();
        if (files != null) {
            ShadowStatFs.registerStats(files.getParentFile(), 1000000, 500000, 500000);
        }
        mServer = ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        try {
            // what the shelf's Back exit shuts down (MagazineActivity.onDestroy): the app keeps them in statics
            GalteRoApplication.getInstance().shutdownDownloaders();
            GalteRoApplication.getInstance().shutdownDatabase();
        } finally {
            mServer.stop();
            HttpsURLConnection.setDefaultSSLSocketFactory(mDefaultSocketFactory);
        }
    }

    /** Opens the issue's first page the way the reader does and reports its view; returns the page. */
    private Page viewFirstPage(int issueId) throws Exception {
        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        LLSubsystemInit.initLowLevelClasses(reader);
        final List<Page> loaded = new ArrayList<Page>();
        final PageListDownloader downloader = new PageListDownloader(reader);
        downloader.addListener(new IPageListDownloadListener() {
            public void onIssueCompleted(Issue issue, boolean isAdjustedForDualView) {
                downloader.loadPage(0, 0);
            }

            public void onPageCompleted(Page page, int direct) {
                loaded.add(page);
            }

            public void onThumbCompleted(Page page, int direct) {
            }

            public void onThumbLeftCompleted(Page left) {
            }

            public void onPageLeftCompleted(Page left) {
            }
        });
        downloader.start(issueId, Configuration.ORIENTATION_PORTRAIT);
        assertTrue("the first page loads", TestDevice.idleUntil(() -> !loaded.isEmpty(), 5000));
        Page page = loaded.get(0);
        StatsCollector.getInstance().reportPageView(page, false);
        downloader.reportPageViewGA(page);
        return page;
    }

    @Test
    public void pageViewIsPostedToStatisticsEndpoint() throws Exception {
        Page page = viewFirstPage(1001);

        String expected = "e=21&m1=1&m2=1&m4=1&m10=";
        assertTrue(TestDevice.idleUntil(() -> mServer.getStatsPosts().stream().anyMatch(p -> p.startsWith(expected)), 5000));
        String post = mServer.getStatsPosts().stream().filter(p -> p.startsWith(expected)).findFirst().get();
        assertTrue(post, post.contains("&m16=Android&m18=1001&"));
        assertTrue(post, post.endsWith("&m22=" + page.getId() + "&m11[]=cover&m13=0&m17=0"));
    }

    @Test
    public void pageViewReachesAnalyticsTrackersAndDataLayer() throws Exception {
        Page page = viewFirstPage(1001);

        assertTrue(TestDevice.idleUntil(() -> !ShadowLog.getLogsForTag("DataLayer").isEmpty(), 5000));
        String hits = ShadowLog.getLogsForTag("Tracker").toString();
        // master account in format 2, the issue's account in its preloader format (0)
        assertTrue(hits, hits.contains("hit UA-10000-1 "));
        assertTrue(hits, hits.contains("&dp=view/GalteRo Sample Publishing/"));
        assertTrue(hits, hits.contains("hit UA-20000-1 "));
        assertTrue(hits, hits.contains("&dp=/1001/page_" + page.getName() + ".html"));
        String pushes = ShadowLog.getLogsForTag("DataLayer").toString();
        assertTrue(pushes, pushes.contains("pushEvent openPage {pageName=" + page.getName() + "}"));
    }

    @Test
    public void startedDownloadIsPostedAndReportedOverHttps() throws Exception {
        // the device trusts the stand-in's certificate
        HttpsURLConnection.setDefaultSSLSocketFactory(mServer.getTrustingSocketFactory());
        MagazineActivity shelf = Robolectric.buildActivity(MagazineActivity.class).setup().get();
        assertTrue("the shelf loads", TestDevice.idleUntil(() -> StartApp.shelfLoaded(shelf.findViewById(R.id.main_issues)), 5000));
        // LoginActivity starts the download dialog of a free issue
        Intent intent = new Intent(shelf, DownloadDlgActivity.class);
        intent.putExtra("issueId", 1001);
        DownloadDlgActivity dialog = Robolectric.buildActivity(DownloadDlgActivity.class, intent).setup().get();
        Button download = (Button) dialog.findViewById(R.id.dl_dlg_download_btn);
        assertTrue("the issue loads", TestDevice.idleUntil(download::isEnabled, 5000));

        download.performClick();

        String token = "&uniqueness=";
        assertTrue(TestDevice.idleUntil(() -> mServer.getStatsPosts().stream().anyMatch(p -> p.startsWith("e=15&")), 5000));
        String post = mServer.getStatsPosts().stream().filter(p -> p.startsWith("e=15&")).findFirst().get();
        assertTrue(post, post.startsWith("e=15&m1=1&m2=1&m4=1&m10="));
        assertTrue(post, post.contains("&m16=Android&m18=1001&m21=4&m31=7&m32="));
        String uniqueness = post.substring(post.indexOf(token) + token.length());
        assertTrue(TestDevice.idleUntil(() -> !mServer.getDownloadReports().isEmpty(), 5000));
        assertEquals("issue_id=1001&devicetoken=" + uniqueness + "&ver=7", mServer.getDownloadReports().get(0));
    }
}
