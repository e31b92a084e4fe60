/*
 * Walks from the contents screen's Audio menu item to the media list, then checks the intents that
 * a row's play and page buttons start. It ends by opening a video-only list for a second issue
 * directly from intent extras. Each activity is built from the intent captured from the one before
 * it, so the chain follows the app's own navigation and extras. setUp mounts the SD card, starts
 * the content server and opens the shelf, in that order, before any issue is loaded. tearDown
 * stops the server so the next test can start one on the same port.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

/** J54 the audio list of an issue from the menu: play, jump to the page; the video list of another issue. */
@RunWith(RobolectricTestRunner.class)
public class MediaListTest {

    /**
     * Started fresh for each test. It must be running while the lists load, since every media URL
     * asserted below points at it.
     */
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

    @Test
    public void audioListPlaysAndJumpsToThePage() throws Exception {
        ScreensSupport.loadIssue(ScreensSupport.FREE_ISSUE);
        ScreensSupport.readerAt(ScreensSupport.FREE_ISSUE, 0, 100101);
        Intent in = new Intent().putExtra("pageId", 100101).putExtra("issueId", ScreensSupport.FREE_ISSUE);
        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class, in).setup().get();

        // the menu's Audio item (OptionMenuAction)
        shadowOf(contents).clickMenuItem(R.id.mi_audio);
        // getNextStartedActivity takes the intent that the menu click queued. Building
        // MediaListActivity from that same intent gives the list exactly the extras the menu
        // chose.
        Intent audioIntent = shadowOf(contents).getNextStartedActivity();
        assertEquals(MediaListActivity.class.getName(), audioIntent.getComponent().getClassName());
        MediaListActivity audio = Robolectric.buildActivity(MediaListActivity.class, audioIntent).setup().get();
        ListView lv = (ListView) audio.findViewById(R.id.media_list);
        // waitForRows must report true before getChildAt(0) is used, since the row views may not
        // exist until the list has loaded.
        assertTrue(ScreensSupport.waitForRows(lv, 1));
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Spring jingle", ((TextView) lv.getChildAt(0).findViewById(R.id.media_title)).getText().toString());

        // Play asks for an external viewer: the intent is ACTION_VIEW with an audio wildcard type,
        // and its data points at the issue's media folder on the content server.
        lv.getChildAt(0).findViewById(R.id.media_play).performClick();
        Intent play = shadowOf(audio).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertEquals("http://localhost:8089/pub/1001/media/jingle.wav", play.getDataString());

        // Page starts PageActivity. The -1 defaults make a missing extra fail the asserts instead
        // of passing as page 0 or issue 0.
        lv.getChildAt(0).findViewById(R.id.media_page).performClick();
        Intent page = shadowOf(audio).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(ScreensSupport.FREE_ISSUE, page.getIntExtra("issueId", -1));
        assertEquals(1, page.getIntExtra("pageNum", -1));

        // the video list of an issue with a video and an audio: the video only, played as video/*
        Intent videoIntent = new Intent().putExtra("MediaListActivity_issueid_key", 1002)
                .putExtra("MediaListActivity_viewonlyvideo_key", true);
        // This list is built from extras alone, not from a menu click. The video-only flag is why
        // one row is expected, even though the issue also has an audio item.
        MediaListActivity video = Robolectric.buildActivity(MediaListActivity.class, videoIntent).setup().get();
        ListView videoList = (ListView) video.findViewById(R.id.media_list);
        assertTrue(ScreensSupport.waitForRows(videoList, 1));
        assertEquals(1, videoList.getAdapter().getCount());
        assertEquals("Gadget test video", ((TextView) videoList.getChildAt(0).findViewById(R.id.media_title)).getText().toString());
        videoList.getChildAt(0).findViewById(R.id.media_play).performClick();
        Intent play2 = shadowOf(video).getNextStartedActivity();
        // Only the type changes for a video item, so the same play button chooses the kind of
        // viewer by the item's media kind.
        assertEquals("video/*", play2.getType());
        assertEquals("http://localhost:8089/pub/1002/media/gadgets.mp4", play2.getDataString());
    }
}
