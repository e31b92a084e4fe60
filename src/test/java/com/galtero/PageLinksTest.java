/*
 * Fetches the links answers of three pages of issue 1002 from the reader device's server. Each
 * answer is parsed by LinkFactory into the database inside its own transaction. For each page, the
 * parsed list, the page's linksize value and the number of links rows must all equal the expected
 * count. One link per type is kept; afterwards each type is checked against its Link class, and
 * single columns of the links table are spot-checked. The two helpers read one value per query,
 * always filtered by this issue's iid and a page id.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.downloader.LinkFactory;
import com.galtero.structure.links.ArticleLink;
import com.galtero.structure.links.AudioLink;
import com.galtero.structure.links.BRCLink;
import com.galtero.structure.links.CallbackLink;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.EmailLink;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.structure.links.RegularLink;
import com.galtero.structure.links.RolloverLink;
import com.galtero.structure.links.SWFLink;
import com.galtero.structure.links.VideoMP4Link;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page-links answers of the sample issue 1002 (one link of every type) parsed into the links tables. */
@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {

    /**
     * Used both in the request URL and as the iid filter of every query, so the rows checked are
     * the ones this parse wrote.
     */
    private static final int ISSUE = 1002;

    private ReaderDevice mDevice;

    @Before
    public void setUp() throws Exception {
        mDevice = ReaderDevice.start();
    }

    @After
    public void tearDown() {
        mDevice.stop();
    }

    /** Every link type becomes its Link class and one links row with its type's columns; linksize counts the rows. */
    @Test
    public void everyLinkTypeIsParsedIntoTheLinksTables() throws Exception {
        Map<Integer, Link> byType = new HashMap<Integer, Link>();
        // Each pair is a page id and the number of links that page must yield: 2 + 3 + 7, twelve
        // links in all.
        int[][] pages = { { 100201, 2 }, { 100202, 3 }, { 100203, 7 } };
        SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
        for (int[] page : pages) {
            List<Link> links;
            // The issue id is sent with a minus sign in front, for example id_issue=-1002.
            URL url = new URL(mDevice.server().getBaseUrl() + "/pub/links.php?id=" + page[0] + "&id_issue=-" + ISSUE);
            // setTransactionSuccessful runs only if parse returns. If parse throws, endTransaction
            // in the finally rolls back that page's rows.
            db.beginTransaction();
            try (InputStream in = url.openStream()) {
                links = LinkFactory.parse(RuntimeEnvironment.getApplication(), ISSUE, page[0], in, db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            assertEquals(page[1], links.size());
            // The linksize row stores the count in its own column, while links is counted with
            // count(*). Both must agree with the parsed list.
            assertEquals(page[1], count(db, "linksize", "linksize", page[0]));
            assertEquals(page[1], count(db, "links", "count(*)", page[0]));
            for (Link link : links) {
                // Keyed by type, a later link of the same type replaces an earlier one, so one
                // sample per type remains.
                byType.put(link.getType(), link);
            }
        }

        // The index is the type code, so classes[4] being PageLink means the link stored under
        // type 4 must be a PageLink. Null entries, index 0 included, are skipped.
        Class<?>[] classes = { null, RegularLink.class, VideoMP4Link.class, EmailLink.class, PageLink.class, AudioLink.class,
                ArticleLink.class, SWFLink.class, null, null, BRCLink.class, CallbackLink.class, RolloverLink.class, null, null,
                null, null, CarouselLink.class, null, HTMLLink.class };
        for (int type = 1; type < classes.length; type++) {
            if (classes[type] != null) {
                // If no page produced a type, byType.get returns null and isInstance fails. The
                // message then names the type.
                assertTrue("type " + type, classes[type].isInstance(byType.get(type)));
            }
        }

        // Expected URLs are built from the server's base, so they match whatever port it runs on.
        String base = mDevice.server().getBaseUrl();
        assertEquals(base + "/pub/news.html?click=1", column(db, 100201, 1, "report_url"));
        // Columns are read with getString, so even numeric values such as this page link's target
        // are compared as text.
        assertEquals("3", column(db, 100201, 4, "url"));
        assertEquals(base + "/pub/1002/media/clip.mp4", column(db, 100203, 2, "mp4_url"));
        assertEquals("9021", column(db, 100202, 6, "article_id"));
        assertEquals("Send me the test results", column(db, 100203, 10, "callbackTopMessage"));
        assertEquals("Phone", column(db, 100203, 11, "callbackExtraField1"));
        assertEquals("501", column(db, 100203, 12, "rollover_id"));
        assertEquals(base + "/pub/1002/slideshow/bikes.xml", column(db, 100203, 17, "url"));
        assertEquals(base + "/pub/1002/html/shop.xml", column(db, 100203, 19, "url"));
        assertEquals("mailto:editor@galtero.example", column(db, 100202, 3, "url"));
        assertEquals("1", column(db, 100203, 7, "keeporiginalsize"));
    }

    /**
     * Returns the column's value in the first matching row, or -1 when no row matches. A missing
     * linksize row then fails the equality check instead of throwing. The column may be an
     * expression such as count(*).
     */
    private static int count(SQLiteDatabase db, String table, String column, int pageId) {
        Cursor c = db.query(table, new String[] { column }, "iid=" + ISSUE + " and pageid=" + pageId, null, null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            // Closing in finally releases the cursor even when reading it throws.
            c.close();
        }
    }

    /**
     * Returns the first matching row's value as a string, or null when none exists. If a page has
     * several links of one type, only the first row is read.
     */
    private static String column(SQLiteDatabase db, int pageId, int type, String column) {
        Cursor c = db.query("links", new String[] { column }, "iid=" + ISSUE + " and pageid=" + pageId + " and type=" + type,
                null, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
