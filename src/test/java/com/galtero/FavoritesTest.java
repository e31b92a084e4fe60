/*
 * Seeds the favorites table with three rows across two issues and opens MyFavoritesActivity with
 * the free issue's id, as the menu does. It checks what the rows show, checks that tapping a row
 * returns that row's page to the caller as the activity's result, and checks that Edit mode
 * deletes only the checked rows. The deletion is verified both in the adapter and against the
 * database, read in issueid,pagenum order.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowActivity;

/** J53 favourites of several issues: a tap returns its page to the reader; Edit deletes only the checked ones. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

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

    /** A favourites row as the reader's add-favourite dialog writes it (PageActivity, Done). */
    private static void addFavorite(int issueId, int pageIndex, String pageName, String note) {
        // The row is written straight into the table with mid fixed at 1.
        ContentValues values = new ContentValues();
        values.put("mid", 1);
        values.put("issueid", issueId);
        values.put("pagenum", pageIndex);
        values.put("note", note);
        values.put("pagename", pageName);
        // The URL uses pageIndex + 1, so index 2 gives thumbs/3.jpg.
        values.put("url", "http://localhost:8089/pub/" + issueId + "/thumbs/" + (pageIndex + 1) + ".jpg");
        GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB().insert("favorites", null, values);
    }

    /**
     * Builds a new activity on every call, and each new activity reads the table afresh.
     */
    private static MyFavoritesActivity openFavorites() {
        // as the menu's My favorites starts it (OptionMenuAction)
        Intent in = new Intent().putExtra("issueId", ScreensSupport.FREE_ISSUE);
        return Robolectric.buildActivity(MyFavoritesActivity.class, in).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void favoritesOfSeveralIssuesOpenTheirPageAndDeleteOnlyTheChecked() throws Exception {
        // Inserted in this order; the rows are expected on screen in the same order, with the
        // other issue's row last.
        addFavorite(ScreensSupport.FREE_ISSUE, 1, "Spring news", "Read later");
        addFavorite(ScreensSupport.FREE_ISSUE, 2, "Recipes", "");
        addFavorite(ScreensSupport.PREVIEW_ISSUE, 1, "Editorial", "Islands");

        MyFavoritesActivity favorites = openFavorites();
        ListView lv = (ListView) favorites.findViewById(R.id.my_favorite_list);
        assertTrue(ScreensSupport.waitForRows(lv, 3));
        assertEquals("May 2015", text(lv.getChildAt(0), R.id.my_favorite_issue));
        assertEquals("Read later", text(lv.getChildAt(0), R.id.my_favorite_comment));
        assertEquals("July 2015", text(lv.getChildAt(2), R.id.my_favorite_issue));
        assertEquals("Editorial", text(lv.getChildAt(2), R.id.my_favorite_page));

        // a tap hands the page back to the reader (free issue: no login)
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        // The second row is the free issue's index 2. The result must carry that issue and pageNum
        // 2, with RESULT_OK.
        ShadowActivity shadow = shadowOf(favorites);
        // The activity finishes asynchronously after the tap, so the test waits up to 8 s for it.
        assertTrue(TestDevice.idleUntil(favorites::isFinishing, 8000));
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(ScreensSupport.FREE_ISSUE, shadow.getResultIntent().getIntExtra("issueId", -1));
        assertEquals(2, shadow.getResultIntent().getIntExtra("pageNum", -1));

        // Edit, check the second one (1001, page 2) and the third (1003, page 1), Delete
        favorites = openFavorites();
        ListView edit = (ListView) favorites.findViewById(R.id.my_favorite_list);
        assertTrue(ScreensSupport.waitForRows(edit, 3));
        // Menu item 0 is taken as Edit, since the delete button is expected to appear right after
        // it.
        shadowOf(favorites).clickMenuItem(0);
        View delete = favorites.findViewById(R.id.my_favorite_delete_btn);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // The rows are waited for again after switching to Edit, so the check boxes read below
        // belong to rows bound in edit mode.
        assertTrue(ScreensSupport.waitForRows(edit, 3));
        CheckBox check = (CheckBox) edit.getChildAt(1).findViewById(R.id.my_favorite_check);
        assertEquals(View.VISIBLE, check.getVisibility());
        check.performClick();
        // Checks the rows at positions 1 and 2, leaving only the first favourite unchecked.
        edit.getChildAt(2).findViewById(R.id.my_favorite_check).performClick();
        delete.performClick();

        // The adapter must drop the deleted rows at once, without the screen being reopened.
        assertEquals(1, edit.getAdapter().getCount());
        SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
        Cursor cr = db.query("favorites", new String[] { "issueid", "pagenum" }, null, null, null, null, "issueid,pagenum");
        StringBuilder left = new StringBuilder();
        while (cr.moveToNext()) {
            left.append(cr.getInt(0)).append('/').append(cr.getInt(1)).append(' ');
        }
        cr.close();
        // Only issue 1001 page index 1 is expected to remain. The trailing space comes from the
        // separator appended after each row.
        assertEquals("1001/1 ", left.toString());
    }
}
