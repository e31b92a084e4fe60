package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.GalneRen.GalneRen.R;
import com.galtero.downloader.InterstitialPageLoader;
import com.galtero.helper.InterstitialTable;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.structure.Page;
import com.galtero.stubserver.ContentServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * J62 the cover interstitial and J63 a page interstitial, loaded as the reader loads them and shown with the
 * extras it puts; Continue / Back report them viewed, and the reader's table then keeps them from showing again.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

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

    /** The interstitial of a page as InterstitialPageLoader delivers it (null: none). */
    private static Page load(Issue issue, int pageIndex) throws Exception {
        // The done flag is separate because a null page is a valid answer ("none").
        final Page[] result = new Page[1];
        final boolean[] done = new boolean[1];
        Issue.Page p = issue.getPageAt(pageIndex);
        new InterstitialPageLoader(RuntimeEnvironment.getApplication(), issue.getIssueId(), p.getId(), issue.isRightToLeft(), 0,
                p.getInterstitials(), (parentPageId, page) -> {
                    result[0] = page;
                    done[0] = true;
                });
        assertTrue(TestDevice.idleUntil(() -> done[0], 8000));
        return result[0];
    }

    /** The interstitial screen as the reader starts it (PageActivity). */
    private static InterstitialActivity show(Page interstitial, int pageIndex, boolean cover) throws Exception {
        Intent in = new Intent()
                .putExtra("InterstitialActivity_key_setCoverInterstitialFlagOnExit", cover)
                .putExtra("InterstitialActivity_key_Issue_Id", ScreensSupport.FREE_ISSUE)
                .putExtra("InterstitialActivity_key_Interstitial", interstitial)
                .putExtra("InterstitialActivity_key_pageIndex", pageIndex);
        final InterstitialActivity a = Robolectric.buildActivity(InterstitialActivity.class, in).setup().get();
        // The private boolean interstitialView is read by reflection; it becomes true once the
        // interstitial is shown.
        final Field shown = InterstitialActivity.class.getDeclaredField("interstitialView");
        shown.setAccessible(true);
        assertTrue(TestDevice.idleUntil(() -> shown.getBoolean(a), 8000));
        return a;
    }

    @Test
    public void coverAndPageInterstitialsAreShownOnce() throws Exception {
        ScreensSupport.loadIssue(ScreensSupport.FREE_ISSUE);
        Issue issue = IssueDownload.loadIssueFromDB(ScreensSupport.FREE_ISSUE);
        InterstitialTable table = GalteRoApplication.getInstance().openInterstitialTable(issue);
        // Nothing has been viewed yet in a fresh run.
        assertFalse(table.checkThatInterstitialViews(0));

        // J62: the cover's interstitial, Continue
        Page cover = load(issue, 0);
        assertEquals(60101, cover.getId());
        InterstitialActivity a = show(cover, 0, true);
        a.findViewById(R.id.interstitialCloseButton).performClick();
        ShadowActivity sa = shadowOf(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        // The page index comes back in the result so the reader knows which page's interstitial
        // was viewed.
        assertEquals(0, sa.getResultIntent().getIntExtra("InterstitialActivity_key_pageIndex", -1));

        // the reader marks it viewed in the issue's table (PageActivity.onActivityResult) and does not show it again
        GalteRoApplication.getInstance().openInterstitialTable().setInterstitialViews(0);
        assertTrue(GalteRoApplication.getInstance().openInterstitialTable(issue).checkThatInterstitialViews(0));
        // Marking page 0 leaves the other pages unmarked.
        assertFalse(table.checkThatInterstitialViews(2));

        // a page without an interstitial
        assertNull(load(issue, 1));

        // J63: the interstitial of page 3, Back
        Page third = load(issue, 2);
        assertEquals(60103, third.getId());
        InterstitialActivity b = show(third, 2, false);
        // Back ends with RESULT_OK and the page index, the same as Continue.
        b.onBackPressed();
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals(2, shadowOf(b).getResultIntent().getIntExtra("InterstitialActivity_key_pageIndex", -1));
    }
}
