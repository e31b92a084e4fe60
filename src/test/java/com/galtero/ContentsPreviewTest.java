package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.downloader.AuthorizationProcessor2;
import com.galtero.stubserver.ContentServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Without a login, the contents of an issue with a preview list only the preview pages' articles. */
@RunWith(RobolectricTestRunner.class)
public class ContentsPreviewTest {

    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        TestDevice.mountSDCard();
        mServer = ContentServer.start(ContentServer.DEFAULT_PORT);
        ScreensSupport.openShelf();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void contentsOfAnIssueNotAuthorizedAreRestrictedToThePreview() throws Exception {
        // the authorization check the shelf runs before the download dialog stores the preview (1003: pages 1-2)
        final boolean[] checked = new boolean[1];
        new AuthorizationProcessor2(ScreensSupport.PREVIEW_ISSUE, new ScreensSupport.AuthListener() {
            @Override
            public void onInvalidLoginData(List<String> missingFieldList) {
                checked[0] = true;
            }
        });
        assertTrue(TestDevice.idleUntil(() -> checked[0], 8000));

        Intent in = new Intent().putExtra("issueId", ScreensSupport.PREVIEW_ISSUE);
        DownloadDlgActivity dlg = Robolectric.buildActivity(DownloadDlgActivity.class, in).setup().get();
        ListView lv = (ListView) dlg.findViewById(R.id.dl_dlg_contents);
        assertTrue(ScreensSupport.waitForRows(lv, 1));
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Editorial: a summer to travel",
                ((TextView) lv.getChildAt(0).findViewById(R.id.content_title)).getText().toString());
    }
}
