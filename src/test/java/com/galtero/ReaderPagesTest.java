package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.structure.Page;
import com.galtero.ui.AudioControlsView;
import com.galtero.ui.OnePageGallery;
import com.galtero.ui.action.BackgroundAudio;
import com.galtero.ui.adapter.LandscapePageAdapter;
import com.galtero.ui.adapter.PageAdapter;
import com.galtero.ui.adapter.PortraitPageAdapter;
import com.galtero.ui.layer.PDFViewLayout;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** J28, J30, J35: page layouts by orientation, zoom, and the page background music, on the free sample issue. */
@RunWith(RobolectricTestRunner.class)
public class ReaderPagesTest {

    /**
     * Each test starts a new device here, and tearDown stops it.
     */
    private ReaderDevice mDevice;

    @Before
    public void setUp() throws Exception {
        mDevice = ReaderDevice.start();
    }

    @After
    public void tearDown() {
        mDevice.stop();
    }

    /** J28: in landscape the reader shows two-page spreads: the cover alone, then pages 2-3, then page 4. */
    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTwoPageSpreads() throws Exception {
        // Page index 1 is the second page. In landscape it shares spread 1 with the third page, so
        // position 1 is selected.
        PageActivity reader = ReaderDevice.openAt(ReaderDevice.FREE_ISSUE, 1);

        PageAdapter adapter = ReaderDevice.adapter(reader);
        assertTrue(adapter instanceof LandscapePageAdapter);
        assertEquals(1, ReaderDevice.gallery(reader).getSelectedItemPosition());
        TextView name = (TextView) ReaderDevice.gallery(reader).getSelectedView().findViewById(R.id.page_name);
        // Only the prefix is fixed. The spread name joins both pages' names, and the text after
        // the slash is not checked.
        assertTrue(name.getText().toString().startsWith("Spring news - Recipes / "));
    }

    /** Spread pairing and right-to-left order: which gallery position shows which page of a 4-page issue. */
    @Test
    public void spreadsPairPagesAndRightToLeftReversesTheOrder() throws Exception {
        PageActivity reader = ReaderDevice.openAt(ReaderDevice.FREE_ISSUE, 0);
        // the page arrays the reader makes for a 4-page issue: 4 + 2 in landscape, 4 in portrait
        PageAdapter spreads = new LandscapePageAdapter(reader, ReaderDevice.FREE_ISSUE, new Page[6], false, false);
        // The last argument is the only difference from spreads. True gives right-to-left order.
        PageAdapter rtlSpreads = new LandscapePageAdapter(reader, ReaderDevice.FREE_ISSUE, new Page[6], false, true);
        PageAdapter rtlPages = new PortraitPageAdapter(reader, ReaderDevice.FREE_ISSUE, new Page[4], false, true);

        // The spread of each page index: the cover is alone in 0, pages 1 and 2 share 1, and page
        // 3 is alone in 2.
        int[] spreadOfPage = { 0, 1, 1, 2 };
        for (int page = 0; page < 4; page++) {
            assertEquals(spreadOfPage[page], spreads.getPosition(page));
            // Right-to-left reverses the three spreads. For example, page 3 is in spread 2 and so
            // sits at position 2 - 2 = 0.
            assertEquals(2 - spreadOfPage[page], rtlSpreads.getPosition(page));
            // In portrait, right-to-left reverses four single pages: position = 3 - page, and
            // getIssueIndex maps it back.
            assertEquals(3 - page, rtlPages.getPosition(page));
            assertEquals(page, rtlPages.getIssueIndex(3 - page));
        }
        // a spread starts at its left page
        assertEquals(0, spreads.getIssueIndex(0));
        assertEquals(1, spreads.getIssueIndex(1));
        // Spread 2 starts at page 3, because pages 1 and 2 are both in spread 1.
        assertEquals(3, spreads.getIssueIndex(2));
    }

    /** J30: a double tap zooms the page in to twice its fitted size, a second one back out; zoomed, a drag pans the page. */
    @Test
    public void doubleTapTogglesZoomAndADragPansTheZoomedPage() throws Exception {
        PageActivity reader = ReaderDevice.openAt(ReaderDevice.FREE_ISSUE, 0);
        // Settled first so the gallery has its laid-out size before the centre is taken from it.
        ReaderDevice.settle(reader);
        OnePageGallery gallery = ReaderDevice.gallery(reader);
        float cx = gallery.getWidth() / 2f;
        float cy = gallery.getHeight() / 2f;

        // the first touch of the page is the double tap
        ReaderDevice.doubleTap(gallery, cx, cy);
        PDFViewLayout page = ReaderDevice.selectedLayout(reader);
        // The zoomed scale is kept as the reference for the pan and zoom-out checks.
        float zoomed = page.getScale();
        assertFalse(page.isNotZoomed());

        float[] before = new float[9];
        float[] after = new float[9];
        // the page image (PDFViewLayout's bitmap layer) is drawn through the zoom matrix
        ImageView image = (ImageView) page.getChildAt(1);
        image.getImageMatrix().getValues(before);
        ReaderDevice.swipeToNext(gallery);
        // Position 0 stays selected: when zoomed, the drag pans the page instead of turning it.
        assertEquals(0, gallery.getSelectedItemPosition());
        image.getImageMatrix().getValues(after);
        // Index 2 of the matrix values is the x translation (Matrix.MTRANS_X), so a smaller value
        // means the image moved left.
        assertTrue("the zoomed page moved left", after[2] < before[2]);
        // Panning must not change the scale.
        assertEquals(zoomed, page.getScale(), 0.01f);

        ReaderDevice.doubleTap(gallery, cx, cy);
        assertTrue(page.isNotZoomed());
        // The zoom-out halves the doubled scale back to the fitted one. For example, a fitted 1.5
        // becomes 3.0 and then 1.5 again.
        assertEquals(zoomed / 2, page.getScale(), 0.01f);
    }

    /** Zoom limits: pinching together stops at the fitted size, pinching far apart stops at 4x. */
    @Test
    public void pinchZoomStopsAtItsLimits() throws Exception {
        PageActivity reader = ReaderDevice.openAt(ReaderDevice.FREE_ISSUE, 0);
        ReaderDevice.settle(reader);
        OnePageGallery gallery = ReaderDevice.gallery(reader);
        PDFViewLayout page = ReaderDevice.selectedLayout(reader);
        float fitted = page.getScale();
        float cx = gallery.getWidth() / 2f;
        float cy = gallery.getHeight() / 2f;

        // The fingers close from half-distance 400 to 5, which zooms out. The scale must not drop
        // below the fitted size.
        pinch(gallery, cx, cy, 400f, 5f);
        assertEquals(fitted, page.getScale(), 0.01f);

        ReaderDevice.settle(reader);
        // The layout is read again after settling, so the assertions use the layout the gallery
        // shows now.
        page = ReaderDevice.selectedLayout(reader);
        // A spread from 40 to 3000 is 75 times. The scale must stop at the limit.
        pinch(gallery, cx, cy, 40f, 3000f);
        ReaderDevice.settle(reader);
        // The limit is checked as an absolute scale of 4, not as 4 times the fitted scale.
        assertEquals(4f, page.getScale(), 0.01f);
    }

    /** Two fingers around (cx, cy) move from half-distance d0 to d1 horizontally. */
    private static void pinch(View view, float cx, float cy, float d0, float d1) {
        // All events of one gesture share this down time.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 1, cx - d0, cy, 0, 0));
        // The second finger goes down at pointer index 1, which is encoded in the action bits.
        // Both pointers are reported.
        view.dispatchTouchEvent(event(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
                cx - d0, cy, cx + d0, cy));
        // the pinch is recognised after a small move, then the fingers go on to the end
        float[] steps = { d0 + Math.signum(d1 - d0) * 20, d1 };
        // For d0 = 400 and d1 = 5 the moves go to half-distances 380 and then 5, at t + 30 and t +
        // 50.
        for (int i = 0; i < steps.length; i++) {
            view.dispatchTouchEvent(event(t, t + 30 + 20 * i, MotionEvent.ACTION_MOVE, 2, cx - steps[i], cy, cx + steps[i], cy));
        }
        // Pointer 1 lifts first, and then the last finger goes up with a pointer count of 1.
        view.dispatchTouchEvent(event(t, t + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
                cx - d1, cy, cx + d1, cy));
        view.dispatchTouchEvent(event(t, t + 140, MotionEvent.ACTION_UP, 1, cx - d1, cy, 0, 0));
        // The main looper runs 400 ms ahead, so work the gesture posted runs before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Builds an event with count pointers whose ids equal their indexes. The x1 and y1 values are
     * ignored when count is 1.
     */
    private static MotionEvent event(long down, long time, int action, int count, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = i == 0 ? y0 : y1;
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        // The remaining arguments are meta state, button state, x/y precision 1, device id, edge
        // flags, source and flags.
        return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /**
     * J35: the page with background music starts it and shows the audio controls; the controls pause it; leaving the
     * music's page range stops it and hides the controls.
     */
    @Test
    public void pageMusicPlaysWithItsControlsAndStopsOutsideItsPages() throws Exception {
        String url = mDevice.server().getBaseUrl() + "/pub/1001/media/jingle.wav";
        // The shadow player needs media info for this data source: a 60000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));

        // Page index 2 is the page with the background music.
        PageActivity reader = ReaderDevice.openAt(ReaderDevice.FREE_ISSUE, 2);
        AudioControlsView controls = reader.getAudioControls();
        assertEquals(View.VISIBLE, controls.getVisibility());
        BackgroundAudio audio = GalteRoApplication.getInstance().getBackgroundAudio();
        // The player is only reachable through the private field mPlayer.
        MediaPlayer player = ReflectionHelpers.getField(audio, "mPlayer");
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        // Playback starts asynchronously, so the test waits for it.
        assertTrue(ReaderDevice.waitFor(() -> player.isPlaying(), 3000));

        // the play/stop button is the left end of the controls
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent, at (5, 5) near the left end.
        controls.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5f, 5f, 0));
        assertFalse(player.isPlaying());

        // Page 0 lies outside the music's page range.
        PageActivity.jumpToPage(reader, 0, "menu");
        assertTrue(ReaderDevice.waitFor(() -> controls.getVisibility() == View.GONE, 5000));
        assertTrue(ReaderDevice.isSelected(reader, 0));
        // Leaving the range clears the application's background audio.
        assertNull(GalteRoApplication.getInstance().getBackgroundAudio());
    }
}
