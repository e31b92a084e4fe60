/*
 * Opens the reader on the free issue with the help screen turned off and fires the favourite
 * action on the page at index 1. It then fills in and confirms the add dialog and reads the
 * favorites table back as text to check the stored row. A second favourite action on the same page
 * must leave the table empty again. The stub server is started and stopped around each test.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.GalneRen.GalneRen.R;
import com.galtero.db.LocalPreferences;
import com.galtero.stubserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J52 add a favourite page with its note in the reader, and remove it again. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteAddTest {

    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        TestDevice.mountSDCard();
        mServer = ContentServer.start(ContentServer.DEFAULT_PORT);
        ScreensSupport.openShelf();
        LocalPreferences.getInstance().putHelpDontNextShow(true);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Renders each favorites row as issueid|pagenum|note|pagename|url followed by a newline, in
     * the order the query returns them. An empty table gives "", which the removal check compares
     * against.
     */
    private static String favorites() {
        Cursor cr = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB().query("favorites",
                new String[] { "issueid", "pagenum", "note", "pagename", "url" }, null, null, null, null, null);
        StringBuilder sb = new StringBuilder();
        while (cr.moveToNext()) {
            sb.append(cr.getInt(0)).append('|').append(cr.getInt(1)).append('|').append(cr.getString(2)).append('|')
                    .append(cr.getString(3)).append('|').append(cr.getString(4)).append('\n');
        }
        cr.close();
        return sb.toString();
    }

    @Test
    public void favoriteCornerAddsThePageWithItsNoteAndRemovesIt() throws Exception {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), PageActivity.class)
                .putExtra("issueId", ScreensSupport.FREE_ISSUE).putExtra("pageNum", 1);
        final PageActivity reader = Robolectric.buildActivity(PageActivity.class, in).setup().get();
        final android.widget.AdapterView<?> gallery = (android.widget.AdapterView<?>) reader.findViewById(R.id.page_gallery);
        // Waits up to 10 s for the gallery to have an adapter and at least one child view before
        // the favourite action is tried.
        assertTrue(TestDevice.idleUntil(() -> gallery.getAdapter() != null && gallery.getChildCount() > 0, 10000));

        // the favourite corner of page 2 (ImageLayerView.hitAddFavorite), once the reader has the page
        assertTrue(TestDevice.idleUntil(() -> {
            // The action is repeated inside the wait because until the reader has the page no
            // dialog opens. The loop ends once the latest dialog is showing and holds the comment
            // field.
            reader.favoriteActionOnPage(1);
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.add_favorite_comment) != null;
        }, 10000));
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.add_favorite_comment)).setText("Read later");
        dlg.findViewById(R.id.add_favorite_done).performClick();
        // Page index 1 is stored as pagenum 1, while its thumbnail URL uses index + 1, which gives
        // 2.jpg.
        assertEquals("1001|1|Read later|Spring news|http://localhost:8089/pub/1001/thumbs/2.jpg\n", favorites());

        // The same action on a page that is already a favourite removes it, and no dialog is
        // handled here.
        reader.favoriteActionOnPage(1);
        assertEquals("", favorites());
    }
}
