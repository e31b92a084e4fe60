/*
 * Robolectric test that opens the advertisers screen for a page of the free issue, served by a
 * local stub content server. It then taps the first row's e-mail, web, call and page controls and
 * checks the action and data of each started intent. Each click is followed by
 * getNextStartedActivity, so each intent is read right after the click that started it.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.stubserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J55 the advertisers index: go to the advertisement's page, e-mail, web site, call. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisersTest {

    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        // Storage and the stub server are prepared before the shelf opens, since the shelf reads
        // content from them.
        TestDevice.mountSDCard();
        mServer = ContentServer.start(ContentServer.DEFAULT_PORT);
        ScreensSupport.openShelf();
    }

    @After
    public void tearDown() {
        // The server is stopped after each test, so the next setUp can start it on the same port.
        mServer.stop();
    }

    @Test
    public void advertiserRowJumpsToItsPageAndContactsTheAdvertiser() throws Exception {
        ScreensSupport.loadIssue(ScreensSupport.FREE_ISSUE);
        ScreensSupport.readerAt(ScreensSupport.FREE_ISSUE, 0, 100101);
        // as the toolbar's Advertisers button starts it (PageNavigator.startActivity)
        Intent in = new Intent().putExtra("pageId", 100101).putExtra("issueId", ScreensSupport.FREE_ISSUE);
        AdvertisersActivity ads = Robolectric.buildActivity(AdvertisersActivity.class, in).setup().get();
        ListView lv = (ListView) ads.findViewById(R.id.advertiser_list);
        // The rows fill in after the list loads; the test fails here if no row appears.
        assertTrue(ScreensSupport.waitForRows(lv, 1));
        View row = lv.getChildAt(0);
        assertEquals("City Bikes", ((TextView) row.findViewById(R.id.ad_title)).getText().toString());

        row.findViewById(R.id.ad_email).performClick();
        Intent mail = shadowOf(ads).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:shop@citybikes.example", mail.getDataString());

        row.findViewById(R.id.ad_url).performClick();
        Intent web = shadowOf(ads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://localhost:8089/pub/news.html", web.getDataString());

        row.findViewById(R.id.ad_call).performClick();
        Intent call = shadowOf(ads).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+1 555 0102", call.getDataString());

        row.findViewById(R.id.ad_page).performClick();
        Intent page = shadowOf(ads).getNextStartedActivity();
        // The page control opens PageActivity with issueId and pageNum extras, not the pageId the
        // screen was started with.
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(ScreensSupport.FREE_ISSUE, page.getIntExtra("issueId", -1));
        assertEquals(3, page.getIntExtra("pageNum", -1));
    }
}
