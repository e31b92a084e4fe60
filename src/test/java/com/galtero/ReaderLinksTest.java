package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.brightcove.player.view.BrightcoveVideoView;
import com.galtero.structure.links.Link;
import com.galtero.ui.BrightCoveInlineVideoView;
import com.galtero.ui.OnePageGallery;
import com.galtero.ui.layer.LinkActivator;
import com.galtero.ui.layer.LinkviewData;
import com.galtero.ui.layer.LinksLayerViewgroup;
import com.galtero.ui.layer.Scaler;
import com.galtero.ui.layer.VideoEnabledWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Page links in the running reader (free sample issue): drawn on the page, a finger's tap on one reaches its action. */
@RunWith(RobolectricTestRunner.class)
public class ReaderLinksTest {

    private ReaderDevice mDevice;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own content server and shelf; tearDown stops them, so the port is
        // free for the next test.
        mDevice = ReaderDevice.start();
    }

    @After
    public void tearDown() {
        mDevice.stop();
    }

    /** J47: the go-to-page link of "Spring news" (its url names sequential page 4) jumps the reader to "Bike shop advert". */
    @Test
    public void goToPageLinkJumpsToItsPage() throws Exception {
        // Issue index 1 is "Spring news"; link 10 names sequential page 4, which is issue index 3
        // below.
        PageActivity reader = ReaderDevice.openAt(ReaderDevice.FREE_ISSUE, 1);
        ReaderDevice.settle(reader);

        tapLink(reader, 10);

        assertTrue(ReaderDevice.waitFor(() -> ReaderDevice.isSelected(reader, 3), 5000));
    }

    /** J39: the page's links are drawn in the reader; a tap on the web link reaches its action, the browser. */
    @Test
    public void webLinkTappedInTheReaderOpensTheBrowser() throws Exception {
        PageActivity reader = ReaderDevice.openAt(ReaderDevice.FREE_ISSUE, 1);
        ReaderDevice.settle(reader);

        tapLink(reader, 1);

        Intent browser;
        // Started intents for "/pub/news.html" are skipped; the first other one must be the
        // browser, and if only those were started, browser is null and the test fails there.
        do {
            browser = shadowOf(reader).getNextStartedActivity();
        } while (browser != null && browser.getDataString().endsWith("/pub/news.html"));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://publisher.example/shop", browser.getDataString());
    }

    /** J48: the link hotspots of the page turned to flash: they show, fade, and a hotspot without an icon is hidden. */
    @Test
    public void hotspotsFlashOnThePageTurnedTo() throws Exception {
        // Opened on index 0 and swiped to 1, because hotspots flash on the page turned to, not the
        // page first opened.
        PageActivity reader = ReaderDevice.openAt(ReaderDevice.FREE_ISSUE, 0);
        ReaderDevice.settle(reader);
        ReaderDevice.swipeToNext(ReaderDevice.gallery(reader));
        assertTrue(ReaderDevice.waitFor(() -> ReaderDevice.isShown(reader, 1), 5000));
        LinksLayerViewgroup layer = ReaderDevice.selectedLayout(reader).getLinksLayer();
        assertTrue(ReaderDevice.waitFor(() -> linkView(layer, 1) != null, 5000));
        View hotspot = viewOf(layer, 1);

        // The flash is seen in two steps: first an animation is attached and the hotspot shows,
        // then it turns invisible with its background off.
        assertTrue("shown", ReaderDevice.waitFor(() -> hotspot.getAnimation() != null
                && hotspot.getVisibility() == View.VISIBLE, 3000));
        assertTrue("faded", ReaderDevice.waitFor(() -> hotspot.getVisibility() == View.INVISIBLE
                && !((LinkviewData) hotspot.getTag()).isBackgroundShow(), 5000));
    }

    /** J45: on the reader's page the HTML overlay is a web view in the page that loads the overlay's page. */
    @Test
    public void htmlOverlayLoadsInThePage() throws Exception {
        LinksLayerViewgroup layer = openLayer(3, 31);

        View overlay = viewOf(layer, 31);
        assertTrue(overlay instanceof VideoEnabledWebView);
        // 8089 must be the port ReaderDevice.start gives the content server, or the URL cannot
        // match.
        assertEquals("http://localhost:8089/pub/1001/ov/index.html", shadowOf((WebView) overlay).getLastLoadedUrl());
    }

    /** J45: a SWF link (type 7, issue 1002 page 3) is a web overlay in the page that loads the link's URL. */
    @Test
    public void swfLinkLoadsInThePage() throws Exception {
        // Issue index 2 is page 3 of issue 1002, whose link 2 is the SWF link.
        LinksLayerViewgroup layer = openLayer(1002, 2, 2);

        View overlay = viewOf(layer, 2);
        assertTrue(overlay instanceof VideoEnabledWebView);
        assertEquals("http://localhost:8089/pub/1002/media/anim.swf", shadowOf((WebView) overlay).getLastLoadedUrl());
    }

    /** J46: on the reader's page the panel animation is a panel in the page that shows its inline Brightcove video. */
    @Test
    public void panelAnimationShowsItsInlineVideoInThePage() throws Exception {
        LinksLayerViewgroup layer = openLayer(3, 32);

        View panel = viewOf(layer, 32);
        assertTrue(panel instanceof BrightCoveInlineVideoView);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.BrightCoveInlineVideoLayout).getVisibility());
        // The combo layout is shown later than the panel itself, so it is waited for, not checked
        // at once.
        assertTrue(ReaderDevice.waitFor(() -> panel.findViewById(R.id.BrightCoveInlineVideoComboLayout).getVisibility() == View.VISIBLE, 3000));
    }

    /** J46: the panel's gallery buttons open the video gallery with its Brightcove playlist and the screenshot gallery. */
    @Test
    public void panelAnimationOpensItsGalleries() throws Exception {
        LinksLayerViewgroup layer = openLayer(3, 32);
        View panel = viewOf(layer, 32);
        View movies = panel.findViewById(R.id.movieGalleryButton);
        assertTrue(ReaderDevice.waitFor(() -> movies.getVisibility() == View.VISIBLE, 3000));

        // performClick runs the click handler at once, so the gallery layout is visible right
        // after.
        movies.performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.BrightCoveVideoGalleryLayout).getVisibility());
        BrightcoveVideoView gallery = (BrightcoveVideoView) panel.findViewById(R.id.BrightCoveGalleryVideoview);
        assertEquals("Bike ride", gallery.getList().get(0).getStringProperty("name"));
        assertEquals(2, gallery.getList().size());

        // The video gallery is closed first, so only the screenshot gallery is open for the checks
        // below.
        panel.findViewById(R.id.BrightCoveVideoGalleryCloseButton).performClick();
        panel.findViewById(R.id.screenshotGalleryButton).performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.BrightCoveImageGalleryLayout).getVisibility());
        assertEquals("The bike", ((TextView) panel.findViewById(R.id.thumbComment)).getText().toString());
    }

    /** J46: a hotspot of the panel's scrolling contents jumps the reader to the page it names ("Recipes"). */
    @Test
    public void panelContentsHotspotJumpsToItsPage() throws Exception {
        LinksLayerViewgroup layer = openLayer(3, 32);
        PageActivity reader = (PageActivity) layer.getContext();
        View contents = viewOf(layer, 32).findViewById(R.id.PanelAnimationImpulseScrollTOCBitmapView);
        assertTrue(ReaderDevice.waitFor(() -> contents.isShown() && contents.getWidth() > 0, 3000));

        // Down and up at (2, 2), 50 ms apart, near the contents' top left corner, where the
        // hotspot naming "Recipes" (issue index 2) lies.
        long t = SystemClock.uptimeMillis();
        contents.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        contents.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0));

        assertTrue(ReaderDevice.waitFor(() -> ReaderDevice.isSelected(reader, 2), 5000));
    }

    /** J46: the panel's swipe gallery shows its pictures; swiping to the next one moves the indicator's mark along. */
    @Test
    public void panelSwipeGalleryShowsItsPictures() throws Exception {
        LinksLayerViewgroup layer = openLayer(3, 32);
        View panel = viewOf(layer, 32);
        ViewPager pager = (ViewPager) panel.findViewById(R.id.PanelAnimationSwipeGalleryPager);
        ViewGroup indicator = (ViewGroup) panel.findViewById(R.id.PanelAnimationSwipeGalleryIndicator);
        assertTrue(ReaderDevice.waitFor(() -> pager.isShown() && pager.getChildCount() > 0, 3000));
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, indicator.getChildCount());
        assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());

        // The indicator's white circle follows the current item: child 1 gets it and child 0 loses
        // it.
        pager.setCurrentItem(1);
        assertEquals(R.drawable.ic_circle_white, shadowOf(((ImageView) indicator.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertNotEquals(R.drawable.ic_circle_white, shadowOf(((ImageView) indicator.getChildAt(0)).getDrawable()).getCreatedFromResId());
    }

    /** Opens the reader at the page and waits until the link's view is placed on its links layer. */
    private static LinksLayerViewgroup openLayer(int issueIndex, int linkId) throws Exception {
        return openLayer(ReaderDevice.FREE_ISSUE, issueIndex, linkId);
    }

    /** Opens the reader on the issue at the page and waits until the link's view is placed on its links layer. */
    private static LinksLayerViewgroup openLayer(int issueId, int issueIndex, int linkId) throws Exception {
        PageActivity reader = ReaderDevice.openAt(issueId, issueIndex);
        ReaderDevice.settle(reader);
        LinksLayerViewgroup layer = ReaderDevice.selectedLayout(reader).getLinksLayer();
        assertTrue(ReaderDevice.waitFor(() -> linkView(layer, linkId) != null, 5000));
        return layer;
    }

    /** Taps the middle of the link's rectangle on the selected page, as a finger on the page gallery does. */
    static void tapLink(PageActivity reader, int linkId) throws Exception {
        tapLink(reader, linkId, 0.5f, 0.5f);
    }

    /** Taps the link's rectangle at the fractions fx, fy of its width and height from its top left corner. */
    static void tapLink(PageActivity reader, int linkId, float fx, float fy) throws Exception {
        LinksLayerViewgroup layer = ReaderDevice.selectedLayout(reader).getLinksLayer();
        assertTrue("links of the page drawn", ReaderDevice.waitFor(() -> linkView(layer, linkId) != null, 5000));
        Link link = linkView(layer, linkId).getLink();
        Scaler scaler = layer.getScaler();
        OnePageGallery gallery = ReaderDevice.gallery(reader);
        int[] g = new int[2];
        int[] l = new int[2];
        gallery.getLocationInWindow(g);
        layer.getLocationInWindow(l);
        // Point in page units at fractions fx, fy (x1 100, x2 300, fx 0.5 gives 200), mapped by
        // the scaler to the layer's screen units, then shifted by the layer's offset in the
        // gallery, because the tap goes to the gallery.
        float x = l[0] - g[0] + scaler.getScreenX(link.getX1() + (link.getX2() - link.getX1()) * fx);
        float y = l[1] - g[1] + scaler.getScreenY(link.getY1() + (link.getY2() - link.getY1()) * fy);
        ReaderDevice.tap(gallery, x, y);
    }

    /** The link's view on the links layer. */
    static View viewOf(LinksLayerViewgroup layer, int linkId) {
        // Child 0 is not searched; null comes back when no child's tag carries the link id.
        for (int i = 1; i < layer.getChildCount(); i++) {
            Object tag = layer.getChildAt(i).getTag();
            if (tag instanceof LinkviewData && ((LinkviewData) tag).getLinkActivator().getLink().getId() == linkId) {
                return layer.getChildAt(i);
            }
        }
        return null;
    }

    /** The activator of the link's view on the links layer, or null while it is not placed. */
    static LinkActivator linkView(LinksLayerViewgroup layer, int linkId) {
        // A missing layer or a layer without a scaler (not yet laid out) counts as not placed, so
        // waitFor keeps polling instead of throwing; tapLink needs the scaler too.
        View view = layer == null || layer.getScaler() == null ? null : viewOf(layer, linkId);
        return view == null ? null : ((LinkviewData) view.getTag()).getLinkActivator();
    }
}
