package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.GalneRen.GalneRen.R;
import com.galtero.db.LocalPreferences;
import com.galtero.stubserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J61 the issue's help from the menu: the help image, "don't show again" (the reader then does not show it
 * by itself), the close icon; an issue without help closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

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

    /** The reader's condition for showing the help by itself when it opens the issue (PageActivity.onCreate). */
    private static boolean readerShowsHelp(int issueId) {
        // isShowHelp is true once the issue's help has been shown in this session; the don't-show
        // preference applies to every issue.
        return !Config.getInstance().isShowHelp(issueId) && !LocalPreferences.getInstance().getHelpDontNextShow();
    }

    @Test
    public void helpShowsTheIssueImageAndIsNotShownAgainAfterDontShowAgain() throws Exception {
        ScreensSupport.loadIssue(ScreensSupport.FREE_ISSUE);
        ScreensSupport.readerAt(ScreensSupport.FREE_ISSUE, 0, 100101);
        Intent in = new Intent().putExtra("pageId", 100101).putExtra("issueId", ScreensSupport.FREE_ISSUE);
        ContentsActivity screen = Robolectric.buildActivity(ContentsActivity.class, in).setup().get();
        assertTrue(readerShowsHelp(ScreensSupport.FREE_ISSUE));

        shadowOf(screen).clickMenuItem(R.id.mi_help);
        Intent helpIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), helpIntent.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, helpIntent).setup().get();
        final ImageView image = (ImageView) help.findViewById(R.id.help_image);
        assertTrue(TestDevice.idleUntil(() -> image.getVisibility() == View.VISIBLE, 8000));
        assertNotNull(image.getDrawable());
        assertEquals(View.GONE, help.findViewById(R.id.help_wait).getVisibility());
        // The help request carries the issue id with a minus sign in front.
        assertTrue(mServer.getRequestLog().contains("GET /pub/help.php?id_issue=-1001"));
        // once per session per issue: the reader does not show it by itself any more
        assertFalse(readerShowsHelp(ScreensSupport.FREE_ISSUE));

        help.findViewById(R.id.help_show_check).performClick();
        assertTrue(LocalPreferences.getInstance().getHelpDontNextShow());
        // The preference is global: the preview issue's help is never shown, yet the reader would
        // not show it either.
        assertFalse(readerShowsHelp(ScreensSupport.PREVIEW_ISSUE));
        help.findViewById(R.id.help_close).performClick();
        assertTrue(help.isFinishing());

        // an issue without help images: the screen closes
        Intent none = new Intent().putExtra("issue_id", 1002);
        HelpActivity noHelp = Robolectric.buildActivity(HelpActivity.class, none).setup().get();
        // With no help images the screen closes by itself; waits up to 8000 ms.
        assertTrue(TestDevice.idleUntil(noHelp::isFinishing, 8000));
    }
}
