package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.downloader.LinkDB;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.Link;
import com.galtero.ui.BigImageCarousel;
import com.galtero.ui.ImagesCarousel;
import com.galtero.ui.OptionMenuAction;
import com.galtero.ui.SlideshowView;
import com.galtero.ui.action.RolloverAction;
import com.galtero.ui.action.RolloverDialog;
import com.galtero.ui.action.SkuDialog;
import com.galtero.ui.action.SlideShowDialog;
import com.galtero.ui.action.WishlistDialog;
import com.galtero.ui.layer.LinksLayerViewgroup;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The product and slideshow links of the sample page 100103, "Bike shop": rollover dialog, wishlist, slideshows, tapped in the running reader. */
@RunWith(RobolectricTestRunner.class)
public class ProductLinksTest {

    private ReaderDevice mDevice;
    private PageActivity mReader;

    @Before
    public void setUp() throws Exception {
        mDevice = ReaderDevice.start();
        // The reader is opened on the free issue and settled before any test taps a link.
        mReader = ReaderDevice.openAt(ReaderDevice.FREE_ISSUE, 2);
        ReaderDevice.settle(mReader);
    }

    @After
    public void tearDown() {
        // The on-screen flag is set through a static method, so it is cleared here, before the
        // next test taps a rollover.
        RolloverAction.setRolloverDialogOnScreen(false);
        mDevice.stop();
    }

    private RolloverDialog tapRollover(int linkId) throws Exception {
        ReaderLinksTest.tapLink(mReader, linkId);
        // The newest dialog must be the rollover dialog, and it must be showing.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof RolloverDialog);
        assertTrue(d.isShowing());
        return (RolloverDialog) d;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Counts wishlist rows with wrolloverid 77. The tests expect 0 or 1.
     */
    private static int wishlistRows() {
        Cursor c = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB()
                .rawQuery("SELECT COUNT(*) FROM wishlist WHERE wrolloverid=77", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** J44: the rollover dialog shows the product, switches products from its carousel and lists the SKUs. */
    @Test
    public void rolloverDialogShowsProducts() throws Exception {
        RolloverDialog dialog = tapRollover(21);
        assertEquals("Red shoe", text(dialog, R.id.rollover_title));
        // Only the end of the price text is checked, so any text before the amount does not
        // matter.
        assertTrue(text(dialog, R.id.rollover_price).endsWith("49.99"));

        ImagesCarousel carousel = (ImagesCarousel) dialog.findViewById(R.id.rollovercarousel);
        // One carousel child per product; the second child is the blue bag.
        assertEquals(2, carousel.getChildCount());
        View details = dialog.findViewById(R.id.rolloverViewDetails);
        assertEquals(View.VISIBLE, details.getVisibility());
        // its drawable has no size of its own: the button keeps a height that shows its background and its 20dp text
        details.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        // Measured at an exact 300 px width with a free height. At density 2, for example, the
        // height must be at least 40 px.
        assertTrue(details.getMeasuredHeight() >= 20 * details.getResources().getDisplayMetrics().density);
        carousel.getChildAt(1).performClick();
        assertEquals("Blue bag", text(dialog, R.id.rollover_title));
        assertEquals(View.GONE, dialog.findViewById(R.id.rolloverAdditionalItems).getVisibility());
        // the bag has no details URL, the shoe has one
        assertEquals(View.GONE, dialog.findViewById(R.id.rolloverViewDetails).getVisibility());

        carousel.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rolloverViewDetails).getVisibility());
        // The shoe has additional items; tapping them opens the SKU dialog.
        dialog.findViewById(R.id.rolloverAdditionalItems).performClick();
        Dialog skus = ShadowDialog.getLatestDialog();
        assertTrue(skus instanceof SkuDialog);
        ListView list = (ListView) skus.findViewById(R.id.skuadditionallist);
        assertEquals(2, list.getAdapter().getCount());
        // Builds the second SKU row directly from the adapter, without laying out the list.
        View sku = list.getAdapter().getView(1, null, list);
        assertEquals("Red shoe, blue", ((TextView) sku.findViewById(R.id.item_issue_name)).getText().toString());
    }

    /** J56: the wishlist button adds and removes the product and shows and hides the wishlist menu item. */
    @Test
    public void wishlistAddAndRemove() throws Exception {
        RolloverDialog dialog = tapRollover(21);
        View button = dialog.findViewById(R.id.rolloverAddRemoveToWishlist);
        // The heart stays hidden until the product is on the wishlist.
        assertEquals(View.GONE, dialog.findViewById(R.id.wishlist_heart).getVisibility());

        button.performClick();
        assertEquals(1, wishlistRows());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.wishlist_heart).getVisibility());
        assertTrue(wishlistMenuItemShown());

        // The same button toggles: a second click removes the product.
        button.performClick();
        assertEquals(0, wishlistRows());
        assertEquals(View.GONE, dialog.findViewById(R.id.wishlist_heart).getVisibility());
        assertFalse(wishlistMenuItemShown());
    }

    /** J44, J57: the picture opens the zoomed view, Back leaves it; the heart opens the wishlist; e-mail share; the footer opens its page. */
    @Test
    public void rolloverZoomWishlistButtonAndFooter() throws Exception {
        RolloverDialog dialog = tapRollover(21);
        ((BigImageCarousel) dialog.findViewById(R.id.rollover_dialog_goods_image)).getImage().performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rollover_dialog_big_image).getVisibility());
        dialog.findViewById(R.id.rollover_dialog_back_button).performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.rollover_dialog_big_image).getVisibility());

        // The product is added first, as in the wishlist test where the heart is shown only after
        // adding.
        dialog.findViewById(R.id.rolloverAddRemoveToWishlist).performClick();
        dialog.findViewById(R.id.invoke_wishlist).performClick();
        Dialog wishlist = ShadowDialog.getLatestDialog();
        assertTrue(wishlist instanceof WishlistDialog);
        wishlist.dismiss();

        // Empties the started-activity queue, so the next read returns the share intent and not an
        // earlier start.
        while (shadowOf(mReader).getNextStartedActivity() != null) {
            // drops what the app started before
        }
        // the e-mail icon shows a popup whose touch shares the product by e-mail
        dialog.findViewById(R.id.rollover_popup_email_image).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A down event with the same down time and event time, at (1,1) in the email row.
        long t = SystemClock.uptimeMillis();
        popup.getContentView().findViewById(R.id.rollover_popup_email)
                .dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The started intent wraps the SENDTO intent in EXTRA_INTENT.
        Intent share = shadowOf(mReader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, share.getAction());
        assertTrue(share.getDataString(), share.getDataString().startsWith("mailto:?subject=GalteRo Sample Magazine :: "));
        assertTrue(share.getDataString(), share.getDataString().contains(" :: Red shoe&body="));

        dialog.findViewById(R.id.rollover_footer).performClick();
        // The footer closes the dialog before opening its page.
        assertFalse(dialog.isShowing());
        assertEquals("http://publisher.example/shoes", shadowOf(mReader).getNextStartedActivity().getDataString());
    }

    /** Rule: without the issue's wishlist flag the dialog has no wishlist button. */
    @Test
    public void noWishlistButtonWhenIssueHasNoWishlist() throws Exception {
        // as the page list loader sets it for a publication without a wishlist
        GalteRoApplication.getInstance().getIssueWishlistFlags().setFlag(ReaderDevice.FREE_ISSUE, false);
        // The flag is cleared before the tap, so the dialog is built without the wishlist button.
        RolloverDialog dialog = tapRollover(21);
        assertEquals(View.GONE, dialog.findViewById(R.id.rolloverAddRemoveToWishlist).getVisibility());
    }

    /** J57: the wishlist menu item lists the products; a row's delete button takes the product off. */
    @Test
    public void wishlistFromMenuListsAndDeletes() throws Exception {
        tapRollover(21).findViewById(R.id.rolloverAddRemoveToWishlist).performClick();

        // Runs the menu action directly, as if the wishlist item had been chosen.
        OptionMenuAction.action(mReader, new RoboMenuItem(R.id.global_wishlist));

        Dialog wishlist = ShadowDialog.getLatestDialog();
        assertTrue(wishlist instanceof WishlistDialog);
        ListView list = (ListView) wishlist.findViewById(R.id.rollover_wishlist_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Red shoe", ((TextView) row.findViewById(R.id.wishlist_productname)).getText().toString());
        row.findViewById(R.id.wishlist_swipe_button).performClick();
        // One delete updates both the list and the wishlist table.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, wishlistRows());
    }

    /** J43: a popup slideshow opens full screen; an inline one plays in the page. */
    @Test
    public void slideshowLinks() throws Exception {
        ReaderLinksTest.tapLink(mReader, 23);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof SlideShowDialog);
        assertTrue(d.isShowing());
        // Dismissed, so the inline slideshow below is checked with no dialog over the page.
        d.dismiss();

        SlideshowView inline = inlineSlideshow();
        assertNotNull(inline);
        assertEquals(View.VISIBLE, inline.getVisibility());
    }

    /** J43: the inline slideshow's full-screen icon opens it full screen; Back there brings the inline one back, sliding on. */
    @Test
    public void inlineSlideshowFullScreenAndBack() throws Exception {
        final SlideshowView inline = inlineSlideshow();
        // This is the same 2100 ms as in the auto-slide test, after which the inline slideshow is
        // running.
        ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Robolectric draws no frames: one drawing as the screen's places the full-screen icon
        inline.draw(new Canvas(Bitmap.createBitmap(inline.getWidth(), inline.getHeight(), Bitmap.Config.ARGB_8888)));
        // The fractions pick the point of link 24 where the drawing put the icon; a tap elsewhere
        // would not open the full screen.
        ReaderLinksTest.tapLink(mReader, 24, 0.02f, 0.05f);
        assertEquals(View.GONE, inline.getVisibility());

        // one full-screen slideshow, the icon's; one Back brings the inline one back
        SlideShowDialog fullScreen = null;
        int shownDialogs = 0;
        // Only dialogs still showing are counted. Two would mean the tap opened the full screen
        // twice.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof SlideShowDialog && dialog.isShowing()) {
                fullScreen = (SlideShowDialog) dialog;
                shownDialogs++;
            }
        }
        assertEquals(1, shownDialogs);
        fullScreen.onBackPressed();
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, inline.getVisibility());
        // positionControl is private and is read by reflection, so renaming it breaks this test.
        final Field position = SlideshowView.class.getDeclaredField("positionControl");
        position.setAccessible(true);
        int shown = position.getInt(inline);
        ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
        // With two slides, moving on from slide n lands on (n + 1) % 2. For example, 1 goes to 0.
        assertEquals((shown + 1) % 2, position.getInt(inline));
    }

    /** Rule: read back from the link database (a later visit of the page), each slideshow has the slides of its own XML, two each. */
    @Test
    public void eachSlideshowHasItsOwnSlides() throws Exception {
        int slideshows = 0;
        // Reads the stored links instead of running the page loader again.
        for (Link link : LinkDB.checkLinkDB(100103)) {
            if (link instanceof CarouselLink) {
                assertEquals(2, ((CarouselLink) link).getSlideList().size());
                slideshows++;
            }
        }
        // The page has two slideshows, the popup one and the inline one.
        assertEquals(2, slideshows);
    }

    /** Rule: an auto-slide slideshow moves on to the next slide after its delay. */
    @Test
    public void slideshowAdvancesByItself() throws Exception {
        final SlideshowView inline = inlineSlideshow();
        final Field position = SlideshowView.class.getDeclaredField("positionControl");
        position.setAccessible(true);
        ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
        int first = position.getInt(inline);
        ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The check is on a 1600 ms window after the 2100 ms start, so the slide delay must fall
        // within it.
        assertEquals((first + 1) % 2, position.getInt(inline));
    }

    private SlideshowView inlineSlideshow() {
        LinksLayerViewgroup layer = ReaderDevice.selectedLayout(mReader).getLinksLayer();
        for (int i = 0; i < layer.getChildCount(); i++) {
            if (layer.getChildAt(i) instanceof SlideshowView) {
                return (SlideshowView) layer.getChildAt(i);
            }
        }
        // Null when the links layer has no slideshow view.
        return null;
    }

    private boolean wishlistMenuItemShown() throws Exception {
        // wishlistVisible is private to ManagedActivity and is read by reflection.
        Field f = ManagedActivity.class.getDeclaredField("wishlistVisible");
        f.setAccessible(true);
        return f.getBoolean(mReader);
    }
}
