package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.GalneRen.GalneRen.R;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.stubserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** J25: the background full-issue download started from the download dialog. */
@RunWith(RobolectricTestRunner.class)
public class FullDownloadTest {

    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        TestDevice.mountSDCard();
        mServer = ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void downloadFromDialog() throws Exception {
        MagazineActivity shelf = Robolectric.buildActivity(MagazineActivity.class).setup().get();
        final View pager = shelf.findViewById(R.id.main_issues);
        assertTrue(TestDevice.idleUntil(() -> StartApp.shelfLoaded(pager), 10000));

        Intent i = new Intent(shelf, DownloadDlgActivity.class).putExtra(DownloadDlgActivity.ISSUEID_KEY, 1001);
        DownloadDlgActivity dlg = Robolectric.buildActivity(DownloadDlgActivity.class, i).setup().get();
        final Button dl = (Button) dlg.findViewById(R.id.dl_dlg_download_btn);
        assertTrue(TestDevice.idleUntil(() -> dl.isEnabled(), 5000));
        dl.performClick();
        assertTrue(TestDevice.idleUntil(() -> FullIssueDownloadProcessor.getInstance().isAlreadyLoaded(1001), 15000));
        System.out.println(mServer.getRequestLog());
    }
}
