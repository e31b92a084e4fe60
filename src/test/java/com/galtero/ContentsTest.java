/*
 * Drives the contents screen and the article screen through Robolectric against the stub content
 * server. Before each test the SD card is mounted, the server is started on its default port and
 * the shelf is opened; after each test the server is stopped. The test loads the free issue and
 * puts the reader on it. It then builds the contents activity from the extras the toolbar passes,
 * checks both rows, and follows the first row's article icon into ArticleActivity to work its
 * font-size menu. Last, it taps the second row and inspects the reader intent that tap starts.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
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
import org.robolectric.annotation.Config;

/** J49 table of contents (a row opens its page), J50 an article's text with its font-size menu. */
@RunWith(RobolectricTestRunner.class)
public class ContentsTest {

    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        TestDevice.mountSDCard();
        mServer = ContentServer.start(ContentServer.DEFAULT_PORT);
        ScreensSupport.openShelf();
    }

    @After
    public void tearDown() {
        // Runs even when the test fails, so the next test can start a server on the same port.
        mServer.stop();
    }

    /** On a dense screen (xhdpi: a text size in pixels is twice its size in sp). */
    @Test
    @Config(qualifiers = "xhdpi")
    public void contentsRowOpensItsPageAndArticleIconItsText() throws Exception {
        ScreensSupport.loadIssue(ScreensSupport.FREE_ISSUE);
        // The page id given here is the same one the contents intent carries as pageId below.
        ScreensSupport.readerAt(ScreensSupport.FREE_ISSUE, 0, 100101);
        // as the toolbar's Contents button starts it (PageNavigator.startActivity)
        Intent in = new Intent().putExtra("pageId", 100101).putExtra("issueId", ScreensSupport.FREE_ISSUE);
        // setup() takes the activity through create, start and resume, so the contents load has
        // already been started when the list is looked up.
        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class, in).setup().get();
        ListView lv = (ListView) contents.findViewById(R.id.content_list);
        // getChildAt only returns rows that have been laid out, so this wait must succeed before
        // any row is read.
        assertTrue(ScreensSupport.waitForRows(lv, 2));
        assertEquals("Spring news", ((TextView) lv.getChildAt(0).findViewById(R.id.content_title)).getText().toString());
        assertEquals("Three spring recipes", ((TextView) lv.getChildAt(1).findViewById(R.id.content_title)).getText().toString());

        // J50: the article icon of the first row
        ((ViewGroup) lv.getChildAt(0).findViewById(R.id.content_icons_layout)).getChildAt(0).performClick();
        // Robolectric only records the started intent and does not launch it, so the article
        // screen is built from that intent by hand.
        Intent articleIntent = shadowOf(contents).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), articleIntent.getComponent().getClassName());
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, articleIntent).setup().get();
        TextView body = (TextView) article.findViewById(R.id.article_body);
        assertEquals("Spring news", ((TextView) article.findViewById(R.id.article_title)).getText().toString());
        assertEquals(article.getString(R.string.article_by_line) + " A. Writer",
                ((TextView) article.findViewById(R.id.article_author)).getText().toString());
        assertEquals("The news of the season in short.", body.getText().toString());
        // The base size is read in pixels. Large expects 1.2 times that and small expects it
        // divided by 1.2. For example, a 32 px base expects 38.4 px and then about 26.67 px. The
        // 0.01 tolerance absorbs float rounding.
        float normal = body.getTextSize();
        shadowOf(article).clickMenuItem(R.id.mi_font_size_large);
        assertEquals(normal * 1.2f, body.getTextSize(), 0.01f);
        shadowOf(article).clickMenuItem(R.id.mi_font_size_small);
        assertEquals(normal / 1.2f, body.getTextSize(), 0.01f);
        // After going large and then small, middle must come back to the first size measured, not
        // to a size derived from the previous step.
        shadowOf(article).clickMenuItem(R.id.mi_font_size_middle);
        assertEquals(normal, body.getTextSize(), 0.01f);

        // J49: a row opens the reader at the article's page
        lv.getChildAt(1).performClick();
        // The second row's article is expected to open page number 2. The -1 defaults make a
        // missing extra fail the check.
        Intent next = shadowOf(contents).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ScreensSupport.FREE_ISSUE, next.getIntExtra("issueId", -1));
        assertEquals(2, next.getIntExtra("pageNum", -1));
    }
}
