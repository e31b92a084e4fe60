/*
 * Opens the contents screen of a loaded issue and clicks three reader menu items in turn, reading
 * the intent each click starts. Each click queues one started intent and getNextStartedActivity
 * removes it, so the checks must follow the clicks one by one, in the same order. setUp mounts the
 * SD card and starts the content server before opening the shelf, and tearDown stops the server.
 */
package com.galtero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.GalneRen.GalneRen.R;
import com.galtero.stubserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J58 share the app, J59 the publisher's web site, J60 contact the publisher: the reader's menu (OptionMenuAction). */
@RunWith(RobolectricTestRunner.class)
public class MenuActionsTest {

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
    public void menuSharesTheAppOpensThePublisherSiteAndMailsThePublisher() throws Exception {
        ScreensSupport.loadIssue(ScreensSupport.FREE_ISSUE);
        ScreensSupport.readerAt(ScreensSupport.FREE_ISSUE, 0, 100101);
        Intent in = new Intent().putExtra("pageId", 100101).putExtra("issueId", ScreensSupport.FREE_ISSUE);
        ContentsActivity screen = Robolectric.buildActivity(ContentsActivity.class, in).setup().get();

        // J58
        shadowOf(screen).clickMenuItem(R.id.mi_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The expected text is read from the app's resources rather than written as a literal, so
        // the check follows the resource value.
        assertEquals(screen.getString(R.string.APP_MARKET_URL), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("GalteRo Sample Magazine Android App", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // J59
        shadowOf(screen).clickMenuItem(R.id.mi_publisher_website);
        Intent site = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The publisher site is served by the content server, so this address moves with the
        // server's base.
        assertEquals("http://localhost:8089/pub/news.html", site.getDataString());

        // J60
        shadowOf(screen).clickMenuItem(R.id.mi_contacts_us);
        // The contact item wraps its mail intent in a chooser. The SEND intent must be taken out
        // of EXTRA_INTENT before its action and recipients can be checked.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "editor@galtero.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
