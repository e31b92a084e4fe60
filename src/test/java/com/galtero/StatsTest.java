package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.GalneRen.GalneRen.R;
import com.galtero.stubserver.ContentServer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * J64 usage statistics and J65 Google Analytics / Tag Manager: a page the running reader shows is reported to the
 * content server stand-in's statistics endpoint and to the analytics stand-ins of its issue.
 * A started full download is posted too, and reported again over https to the additional report URL (E22).
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    private ReaderDevice mDevice;
    private ContentServer mServer;
    /**
     * The default socket factory is shared by the whole JVM, so the original is kept to be
     * restored.
     */
    private final SSLSocketFactory mDefaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void setUp() throws Exception {
        mDevice = ReaderDevice.start();
        mServer = mDevice.server();
    }

    @After
    public void tearDown() {
        try {
            mDevice.stop();
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(mDefaultSocketFactory);
        }
    }

    /** J64: the page the reader shows ("Spring news", id 100102) is posted with its issue, page id and content types. */
    @Test
    public void pageViewIsPostedToStatisticsEndpoint() throws Exception {
        ReaderDevice.openAt(ReaderDevice.FREE_ISSUE, 1);

        // These fields end the page view's post, so endsWith picks it out among the other posts.
        String fields = "&m22=100102&m11[]=editorial&m11[]=news&m13=0&m17=0";
        assertTrue(ReaderDevice.waitFor(() -> mServer.getStatsPosts().stream().anyMatch(p -> p.endsWith(fields)), 5000));
        String post = mServer.getStatsPosts().stream().filter(p -> p.endsWith(fields)).findFirst().get();
        // The part between m10= and the issue fields varies, so the post is checked in fixed
        // pieces.
        assertTrue(post, post.startsWith("e=21&m1=1&m2=1&m4=1&m10="));
        assertTrue(post, post.contains("&m16=Android&m18=1001&"));
    }

    /** J65: the same page view is a hit of the master and the issue's GA trackers and a push to the issue's Tag Manager data layer. */
    @Test
    public void pageViewReachesAnalyticsTrackersAndDataLayer() throws Exception {
        ReaderDevice.openAt(ReaderDevice.FREE_ISSUE, 1);

        // The page name comes from the page's title.
        String push = "pushEvent openPage {pageName=Spring news}";
        assertTrue(ReaderDevice.waitFor(() -> ShadowLog.getLogsForTag("DataLayer").toString().contains(push), 5000));
        String hits = ShadowLog.getLogsForTag("Tracker").toString();
        // master account in format 2, the issue's account in its preloader format (0)
        assertTrue(hits, hits.contains("hit UA-10000-1 "));
        assertTrue(hits, hits.contains("&dp=view/GalteRo Sample Publishing/"));
        assertTrue(hits, hits.contains("hit UA-20000-1 "));
        assertTrue(hits, hits.contains("&dp=/1001/page_Spring news.html"));
    }

    @Test
    public void startedDownloadIsPostedAndReportedOverHttps() throws Exception {
        // the device trusts the stand-in's certificate
        HttpsURLConnection.setDefaultSSLSocketFactory(mServer.getTrustingSocketFactory());
        // on the loaded shelf, LoginActivity starts the download dialog of a free issue
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadDlgActivity.class);
        intent.putExtra("issueId", 1001);
        DownloadDlgActivity dialog = Robolectric.buildActivity(DownloadDlgActivity.class, intent).setup().get();
        Button download = (Button) dialog.findViewById(R.id.dl_dlg_download_btn);
        // The download button is enabled only once the issue has loaded.
        assertTrue("the issue loads", TestDevice.idleUntil(download::isEnabled, 5000));

        download.performClick();

        // uniqueness is the last field of the post, so everything after it is the device token.
        String token = "&uniqueness=";
        assertTrue(TestDevice.idleUntil(() -> mServer.getStatsPosts().stream().anyMatch(p -> p.startsWith("e=15&")), 5000));
        String post = mServer.getStatsPosts().stream().filter(p -> p.startsWith("e=15&")).findFirst().get();
        assertTrue(post, post.startsWith("e=15&m1=1&m2=1&m4=1&m10="));
        assertTrue(post, post.contains("&m16=Android&m18=1001&m21=4&m31=7&m32="));
        // For a post ending in "&uniqueness=abc" this gives "abc".
        String uniqueness = post.substring(post.indexOf(token) + token.length());
        assertTrue(TestDevice.idleUntil(() -> !mServer.getDownloadReports().isEmpty(), 5000));
        // The https report must carry the same device token as the statistics post.
        assertEquals("issue_id=1001&devicetoken=" + uniqueness + "&ver=7", mServer.getDownloadReports().get(0));
    }
}
