package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.GalneRen.GalneRen.R;
import com.galtero.downloader.AuthorizationDB2;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.toolbar.ToolButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J33 and the preview limit: the thumbnails screen, and what a reader without access sees of a preview issue. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailsTest {

    /** The sample issue that needs a login; without one its first 2 pages are a preview (iLogin settings). */
    private static final int PREVIEW_ISSUE = 1003;

    private ReaderDevice mDevice;

    @Before
    public void setUp() throws Exception {
        mDevice = ReaderDevice.start();
    }

    @After
    public void tearDown() {
        mDevice.stop();
    }

    /** J33: the toolbar's Thumbs button opens the thumbnails; a tap on a thumbnail opens the reader at that page. */
    @Test
    public void thumbnailOpensTheReaderAtItsPage() throws Exception {
        PageActivity reader = ReaderDevice.openAt(ReaderDevice.FREE_ISSUE, 0);
        ThumbPageActivity thumbs = openThumbs(reader);
        ListView rows = (ListView) thumbs.findViewById(R.id.page_thumbs);
        // This counts rows, not pages: a row holds more than one thumbnail (thumb1, thumb2).
        assertEquals(2, rows.getAdapter().getCount());

        // The first row's second thumbnail is page index 1, as checked below.
        ImageView second = (ImageView) rows.getChildAt(0).findViewById(R.id.thumb2);
        second.performClick();

        Intent page = shadowOf(thumbs).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(ReaderDevice.FREE_ISSUE, page.getIntExtra("issueId", -1));
        assertEquals(1, page.getIntExtra("pageNum", -1));
        // Opening the reader also finishes the thumbnails screen.
        assertTrue(thumbs.isFinishing());
    }

    /** Preview limit: without access the reader and the thumbnails hold only the preview pages. */
    @Test
    public void previewIssueShowsOnlyItsPreviewPages() throws Exception {
        // what the login screen stores from the iLogin answer of the issue: preview of 2 pages from page 1
        AuthorizationDB2.putAuthSettingsForPreview(PREVIEW_ISSUE, 1, 2, "", "all");

        PageActivity reader = ReaderDevice.openAt(PREVIEW_ISSUE, 0);
        // Only the 2 preview pages are in the reader's adapter.
        assertEquals(2, ReaderDevice.adapter(reader).getCount());

        ThumbPageActivity thumbs = openThumbs(reader);
        ListView rows = (ListView) thumbs.findViewById(R.id.page_thumbs);
        // The 2 preview pages fit in one row.
        assertEquals(1, rows.getAdapter().getCount());
        // Thumbnail files count from 1. Waiting for 2.jpg first means loading has run, so a
        // missing 3.jpg (the first page past the preview) was left out, not merely not yet
        // requested.
        assertTrue(ReaderDevice.waitFor(() -> mDevice.server().getRequestLog().contains("GET /pub/1003/thumbs/2.jpg"), 3000));
        assertTrue(!mDevice.server().getRequestLog().contains("GET /pub/1003/thumbs/3.jpg"));

        // a preview page's thumbnail opens the reader at that page
        rows.getChildAt(0).findViewById(R.id.thumb1).performClick();
        Intent page = shadowOf(thumbs).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
        // pageNum counts from 0, so thumb1 of the first row is page 0.
        assertEquals(0, page.getIntExtra("pageNum", -1));
    }

    /** Taps the page, then the toolbar's Thumbs button; starts the thumbnails screen with the intent the button made. */
    private ThumbPageActivity openThumbs(PageActivity reader) throws Exception {
        PageNavigator navigator = (PageNavigator) reader.findViewById(R.id.pages_buttons);
        View gallery = ReaderDevice.gallery(reader);
        // Settle first: the gallery's width and height are only known after layout, and the tap
        // goes to its centre.
        ReaderDevice.settle(reader);
        ReaderDevice.tap(gallery, gallery.getWidth() / 2f, gallery.getHeight() / 2f);
        ToolButton thumbsButton = null;
        // The button is found by its label. If several buttons had that label, the last one would
        // be taken.
        for (int i = 0; i < navigator.getChildCount(); i++) {
            View child = navigator.getChildAt(i);
            if (child instanceof ToolButton && reader.getString(R.string.thumbs).equals(((ToolButton) child).getText())) {
                thumbsButton = (ToolButton) child;
            }
        }
        assertNotNull(thumbsButton);
        thumbsButton.performClick();
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(ThumbPageActivity.class.getName(), intent.getComponent().getClassName());

        // Robolectric records the started intent without starting the activity, so the test builds
        // the activity from that intent.
        ThumbPageActivity thumbs = Robolectric.buildActivity(ThumbPageActivity.class, intent).setup().get();
        ListView rows = (ListView) thumbs.findViewById(R.id.page_thumbs);
        assertTrue(ReaderDevice.waitFor(() -> rows.getChildCount() > 0
                && ((ImageView) rows.getChildAt(0).findViewById(R.id.thumb1)).getDrawable() != null, 8000));
        return thumbs;
    }
}
