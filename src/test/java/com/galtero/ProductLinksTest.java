package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.structure.links.Link;
import com.galtero.stubserver.ContentServer;
import com.galtero.ui.ImagesCarousel;
import com.galtero.ui.OptionMenuAction;
import com.galtero.ui.SlideshowView;
import com.galtero.ui.action.RolloverAction;
import com.galtero.ui.action.RolloverDialog;
import com.galtero.ui.action.SkuDialog;
import com.galtero.ui.action.SlideShowDialog;
import com.galtero.ui.action.WishlistDialog;
import com.galtero.ui.toolbar.ToolBarState;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The product and slideshow links of the sample page 100103: rollover dialog, wishlist, slideshows; loaded
 * from the server and tapped on the links layer of a page in an interstitial.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductLinksTest {

    private static final int PAGE = 100103;

    private ContentServer mServer;
    private ActivityController<MagazineActivity> mShelf;
    private List<Link> mLinks;
    private InterstitialActivity mActivity;

    @Before
    public void setUp() throws Exception {
        TestDevice.mountSDCard();
        mServer = ContentServer.start(ContentServer.DEFAULT_PORT);
        mShelf = LinksTestHost.startApp();
        mLinks = LinksTestHost.loadLinks(PAGE);
        assertNotNull(mLinks);
    }

    @After
    public void tearDown() throws Exception {
        RolloverAction.setRolloverDialogOnScreen(false);
        LinksTestHost.stopApp(mShelf);
        mServer.stop();
    }

    /** Opens the page; the issue's wishlist flag is set as the page list loader sets it from the issue. */
    private void open(boolean wishlist) throws Exception {
        GalteRoApplication.getInstance().getIssueWishlistFlags().setFlag(LinksTestHost.ISSUE_ID, wishlist);
        mActivity = LinksTestHost.open(LinksTestHost.page(PAGE, mLinks));
    }

    private RolloverDialog tapRollover(int linkId) {
        LinksTestHost.tap(mActivity, LinksTestHost.link(mLinks, linkId));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof RolloverDialog);
        assertTrue(d.isShowing());
        return (RolloverDialog) d;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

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
        open(false);
        RolloverDialog dialog = tapRollover(21);
        assertEquals("Red shoe", text(dialog, R.id.rollover_title));
        assertTrue(text(dialog, R.id.rollover_price).endsWith("49.99"));

        ImagesCarousel carousel = (ImagesCarousel) dialog.findViewById(R.id.rollovercarousel);
        assertEquals(2, carousel.getChildCount());
        carousel.getChildAt(1).performClick();
        assertEquals("Blue bag", text(dialog, R.id.rollover_title));
        assertEquals(View.GONE, dialog.findViewById(R.id.rolloverAdditionalItems).getVisibility());

        carousel.getChildAt(0).performClick();
        dialog.findViewById(R.id.rolloverAdditionalItems).performClick();
        Dialog skus = ShadowDialog.getLatestDialog();
        assertTrue(skus instanceof SkuDialog);
        ListView list = (ListView) skus.findViewById(R.id.skuadditionallist);
        assertEquals(2, list.getAdapter().getCount());
        View sku = list.getAdapter().getView(1, null, list);
        assertEquals("Red shoe, blue", ((TextView) sku.findViewById(R.id.item_issue_name)).getText().toString());
    }

    /** J56: the wishlist button adds and removes the product and shows and hides the wishlist menu item. */
    @Test
    public void wishlistAddAndRemove() throws Exception {
        open(true);
        RolloverDialog dialog = tapRollover(21);
        View button = dialog.findViewById(R.id.rolloverAddRemoveToWishlist);
        assertEquals(View.GONE, dialog.findViewById(R.id.wishlist_heart).getVisibility());

        button.performClick();
        assertEquals(1, wishlistRows());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.wishlist_heart).getVisibility());
        assertTrue(wishlistMenuItemShown());

        button.performClick();
        assertEquals(0, wishlistRows());
        assertEquals(View.GONE, dialog.findViewById(R.id.wishlist_heart).getVisibility());
        assertFalse(wishlistMenuItemShown());
    }

    /** Rule: without the issue's wishlist flag the dialog has no wishlist button. */
    @Test
    public void noWishlistButtonWhenIssueHasNoWishlist() throws Exception {
        open(false);
        RolloverDialog dialog = tapRollover(21);
        assertEquals(View.GONE, dialog.findViewById(R.id.rolloverAddRemoveToWishlist).getVisibility());
    }

    /** J57: the wishlist menu item lists the products; a row's delete button takes the product off. */
    @Test
    public void wishlistFromMenuListsAndDeletes() throws Exception {
        open(true);
        tapRollover(21).findViewById(R.id.rolloverAddRemoveToWishlist).performClick();
        ToolBarState.getInstance().set("issueId", LinksTestHost.ISSUE_ID);

        OptionMenuAction.action(mActivity, new RoboMenuItem(R.id.global_wishlist));

        Dialog wishlist = ShadowDialog.getLatestDialog();
        assertTrue(wishlist instanceof WishlistDialog);
        ListView list = (ListView) wishlist.findViewById(R.id.rollover_wishlist_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Red shoe", ((TextView) row.findViewById(R.id.wishlist_productname)).getText().toString());
        row.findViewById(R.id.wishlist_swipe_button).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, wishlistRows());
    }

    /** J43: a popup slideshow opens full screen; an inline one plays in the page. */
    @Test
    public void slideshowLinks() throws Exception {
        open(false);
        LinksTestHost.tap(mActivity, LinksTestHost.link(mLinks, 23));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof SlideShowDialog);
        assertTrue(d.isShowing());
        d.dismiss();

        SlideshowView inline = inlineSlideshow();
        assertNotNull(inline);
        assertEquals(View.VISIBLE, inline.getVisibility());
    }

    /** Rule: an auto-slide slideshow moves on to the next slide after its delay. */
    @Test
    public void slideshowAdvancesByItself() throws Exception {
        open(false);
        final SlideshowView inline = inlineSlideshow();
        final Field position = SlideshowView.class.getDeclaredField("positionControl");
        position.setAccessible(true);
        ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
        int first = position.getInt(inline);
        ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals((first + 1) % 2, position.getInt(inline));
    }

    private SlideshowView inlineSlideshow() {
        for (int i = 0; i < LinksTestHost.layer(mActivity).getChildCount(); i++) {
            if (LinksTestHost.layer(mActivity).getChildAt(i) instanceof SlideshowView) {
                return (SlideshowView) LinksTestHost.layer(mActivity).getChildAt(i);
            }
        }
        return null;
    }

    private boolean wishlistMenuItemShown() throws Exception {
        Field f = ManagedActivity.class.getDeclaredField("wishlistVisible");
        f.setAccessible(true);
        return f.getBoolean(mActivity);
    }
}
