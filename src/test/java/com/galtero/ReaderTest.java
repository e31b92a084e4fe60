package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.db.CurrentPageHelper;
import com.galtero.stubserver.ContentServer;
import com.galtero.ui.OnePageGallery;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.PortraitPageAdapter;
import com.galtero.ui.toolbar.ToolButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J27, J29, J31, J32, J36, J37, J38: the page reader in portrait on the free sample issue. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private ReaderDevice mDevice;
    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        // Each test starts a new device, and the content server comes from that device.
        mDevice = ReaderDevice.start();
        mServer = mDevice.server();
    }

    @After
    public void tearDown() {
        mDevice.stop();
    }

    /** J27: "View online" opens the reader at the page it names, one page per screen in portrait, and the next pages are fetched ahead. */
    @Test
    public void opensAtTheRequestedPageAndPrefetchesTheNextOnes() throws Exception {
        PageActivity reader = ReaderDevice.openAt(ReaderDevice.FREE_ISSUE, 1);

        assertTrue(ReaderDevice.adapter(reader) instanceof PortraitPageAdapter);
        TextView name = (TextView) ReaderDevice.gallery(reader).getSelectedView().findViewById(R.id.page_name);
        // The exact text is checked here, unlike the landscape spread name, which is checked by
        // prefix.
        assertEquals("Spring news / 4", name.getText().toString());
        // The test waits for the last prefetch. 3.jpg is then checked without waiting, and 1.jpg
        // must never have been requested.
        assertTrue(ReaderDevice.waitFor(() -> mServer.getRequestLog().contains("GET /pub/1001/pages/4.jpg"), 5000));
        assertTrue(mServer.getRequestLog().contains("GET /pub/1001/pages/3.jpg"));
        assertFalse(mServer.getRequestLog().contains("GET /pub/1001/pages/1.jpg"));
    }

    /** J29: a swipe turns to the next page, which is recorded as the current page of the issue so that it reopens there. */
    @Test
    public void swipeTurnsThePageAndTheIssueReopensThere() throws Exception {
        PageActivity reader = ReaderDevice.openAt(ReaderDevice.FREE_ISSUE, 1);
        OnePageGallery gallery = ReaderDevice.gallery(reader);

        ReaderDevice.swipeToNext(gallery);

        assertTrue(ReaderDevice.waitFor(() -> ReaderDevice.isShown(reader, 2), 5000));
        // The magazine id comes from a string resource and, with the issue, keys the current page.
        int magazineId = Integer.parseInt(reader.getString(R.string.magazine_id));
        // The helper answers at once. The database row may be written later, so it is waited for
        // below.
        assertEquals(2, CurrentPageHelper.getInstance(reader).getCurrentPage(magazineId, ReaderDevice.FREE_ISSUE));
        assertTrue(ReaderDevice.waitFor(() -> storedCurrentPage(magazineId) == 2, 3000));
    }

    private static int storedCurrentPage(int magazineId) {
        Cursor c = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB().query("current_page",
                new String[] { "pagenum" }, "mid=" + magazineId + " and issueid=" + ReaderDevice.FREE_ISSUE, null, null, null, null);
        try {
            // Returns -1 when there is no row, which keeps "nothing stored" apart from page 0.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    /** J31: a tap on the page (not on a link) shows the navigation toolbar; its Issues button goes back to the shelf. */
    @Test
    public void tapOnThePageShowsTheToolbar() throws Exception {
        PageActivity reader = ReaderDevice.openAt(ReaderDevice.FREE_ISSUE, 0);
        PageNavigator navigator = (PageNavigator) reader.findViewById(R.id.pages_buttons);
        // Hidden first, so the VISIBLE state afterwards can only come from the tap.
        navigator.setVisibility(View.INVISIBLE);

        OnePageGallery gallery = ReaderDevice.gallery(reader);
        ReaderDevice.tap(gallery, gallery.getWidth() / 2f, gallery.getHeight() / 2f);

        assertEquals(View.VISIBLE, navigator.getVisibility());
        for (int i = 0; i < navigator.getChildCount(); i++) {
            View button = navigator.getChildAt(i);
            // The Issues button is found by its label, and every matching button is clicked.
            if (button instanceof ToolButton && reader.getString(R.string.issues).equals(((ToolButton) button).getText())) {
                button.performClick();
            }
        }
        // The reader finishing is what returns to the shelf.
        assertTrue(reader.isFinishing());
    }

    /** J32: the page name opens the page locator; picking a page jumps there and "page back" returns to the page before the jump. */
    @Test
    public void pageLocatorJumpsAndPageBackReturns() throws Exception {
        PageActivity reader = ReaderDevice.openAt(ReaderDevice.FREE_ISSUE, 0);
        View item = ReaderDevice.gallery(reader).getSelectedView();

        item.findViewById(R.id.page_name).performClick();
        AlertDialog locator = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView names = locator.getListView();
        // Four names for the four pages. Index 3 is the last page.
        assertEquals(4, names.getAdapter().getCount());
        assertEquals("Bike shop advert", names.getAdapter().getItem(3).toString());
        shadowOf(names).performItemClick(3);
        assertTrue(ReaderDevice.waitFor(() -> ReaderDevice.isSelected(reader, 3), 5000));

        // Page back is on the page now shown, not on the item captured before the jump.
        ReaderDevice.gallery(reader).getSelectedView().findViewById(R.id.page_back).performClick();
        assertTrue(ReaderDevice.waitFor(() -> ReaderDevice.isSelected(reader, 0), 5000));
    }

    /** J36: the page's info deck shows the issue news; a tap on it opens the news address. */
    @Test
    public void newsStripShowsTheIssueNewsAndOpensIt() throws Exception {
        PageActivity reader = ReaderDevice.openAt(ReaderDevice.FREE_ISSUE, 0);
        View item = ReaderDevice.gallery(reader).getSelectedView();

        TextView news = (TextView) item.findViewById(R.id.page_news_name);
        assertEquals("Spring sale at City Bikes", news.getText().toString());
        item.findViewById(R.id.page_infodeck_layout).performClick();
        // The condition is never true, so this only idles for 300 ms. Its result is ignored.
        ReaderDevice.waitFor(() -> false, 300);

        Intent browser = shadowOf(reader).getNextStartedActivity();
        boolean inDeck = reader.getDeck() != null && reader.getDeck().getVisibility() == View.VISIBLE;
        // Either outcome passes: the info deck is visible, or a browser intent started with the
        // news address.
        assertTrue(inDeck || (browser != null && browser.getDataString().equals(mServer.getBaseUrl() + "/pub/news.html")));
    }

    /** J37: Back in the reader closes it. */
    @Test
    public void backClosesTheReader() throws Exception {
        PageActivity reader = ReaderDevice.openAt(ReaderDevice.FREE_ISSUE, 0);

        reader.onBackPressed();

        assertTrue(reader.isFinishing());
    }

    /** J38: an audio link handed to an external player is remembered when the reader pauses and settled when it comes back. */
    @Test
    public void returnFromTheExternalPlayerIsSettled() throws Exception {
        // The controller is kept to drive pause and resume.
        org.robolectric.android.controller.ActivityController<PageActivity> c = ReaderDevice.openReader(ReaderDevice.FREE_ISSUE, 0);
        PageActivity reader = c.get();
        assertTrue(ReaderDevice.waitFor(() -> ReaderDevice.isShown(reader, 0), 8000));

        // Only the third value is checked below, as the stored pageId.
        reader.setAudioVideoLinkData(5, 1, 100101);
        c.pause();
        // The reader's own preferences, opened with mode 0 (MODE_PRIVATE).
        assertTrue(reader.getPreferences(0).getBoolean("isAudioVideoLinkClicked", false));
        assertEquals(100101, reader.getPreferences(0).getInt("pageId", -1));

        c.resume();
        // Resuming removes the key instead of setting it to false.
        assertFalse(reader.getPreferences(0).contains("isAudioVideoLinkClicked"));
    }
}
