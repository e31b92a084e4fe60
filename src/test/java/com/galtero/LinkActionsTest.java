package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;

import com.GalneRen.GalneRen.R;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.structure.links.SWFLink;
import com.galtero.ui.OnePageGallery;
import com.galtero.ui.action.GotoPageAction;
import com.galtero.ui.action.SlideshowAction;
import com.galtero.ui.action.WebAction;
import com.galtero.ui.layer.LinksLayerViewgroup;
import com.galtero.ui.layer.VideoEnabledWebChromeClient;
import com.galtero.ui.mediadeck.MediaDeck;
import com.galtero.ui.mediadeck.VideoSurfaceView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The plain page links of the sample page 100102, "Spring news" (web, video, audio, e-mail, article, BRC,
 * callback), tapped in the running reader.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkActionsTest {

    private static final int PAGE = 100102;

    private ReaderDevice mDevice;
    private PageActivity mReader;
    private LinksLayerViewgroup mLayer;

    @Before
    public void setUp() throws Exception {
        mDevice = ReaderDevice.start();
        // Page index 1 is the sample page 100102.
        mReader = ReaderDevice.openAt(ReaderDevice.FREE_ISSUE, 1);
        ReaderDevice.settle(mReader);
        mLayer = ReaderDevice.selectedLayout(mReader).getLinksLayer();
    }

    @After
    public void tearDown() throws Exception {
        // The open-in-browser dialog is kept statically, so it is reset to stop one test's dialog
        // from reaching the next.
        WebAction.resetOpenInBrowserDialog();
        mDevice.stop();
    }

    /** Taps the link on the page; the activity the app started then, leaving out the shelf's news page. */
    private Intent tap(int linkId) throws Exception {
        // Drains earlier starts so that tap returns only what this tap started.
        while (shadowOf(mReader).getNextStartedActivity() != null) {
            // drops what the app started before
        }
        ReaderLinksTest.tapLink(mReader, linkId);
        return nextStarted();
    }

    private Intent nextStarted() {
        Intent i;
        do {
            i = shadowOf(mReader).getNextStartedActivity();
        } while (i != null && "http://localhost:8089/pub/news.html".equals(i.getDataString()));
        return i;
    }

    private Link link(int linkId) {
        return ReaderLinksTest.linkView(mLayer, linkId).getLink();
    }

    /** Rule: a link of another scheme asks before it leaves the app; "no" stays, "yes" opens it. */
    @Test
    public void otherSchemeAsksBeforeLeaving() throws Exception {
        // Nothing starts before the answer; the question comes first.
        assertNull(tap(2));
        AlertDialog ask = WebAction.getOpenInBrowserDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dialog's dismissal and any resulting start be processed.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse(ask.isShowing());
        assertNull(nextStarted());

        assertNull(tap(2));
        WebAction.getOpenInBrowserDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // "Yes" opens the link with its own scheme.
        assertEquals("market://details?id=com.example.app", nextStarted().getDataString());
    }

    /** J40: on a large screen an http link opens in the media deck: full screen, open in browser, close. */
    @Test
    @Config(qualifiers = "large")
    public void webLinkOpensMediaDeck() throws Exception {
        assertNull(tap(1));
        MediaDeck deck = mReader.getDeck();
        assertEquals(View.VISIBLE, deck.getVisibility());

        deck.findViewById(R.id.mdp_fullScreenButton).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, deck.findViewById(R.id.mdp_fullscreen_panel).getVisibility());

        deck.findViewById(R.id.mdpf_media_deck_in_browser).performClick();
        assertEquals("http://publisher.example/shop", nextStarted().getDataString());

        deck.findViewById(R.id.mdpf_closeButton).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, deck.getVisibility());
    }

    /** Rule: each link type gets its action; inline videos, SWF and HTML overlays act in the page itself. */
    @Test
    public void linkTypeDispatch() throws Exception {
        assertTrue(link(1).getDefaultAction(mReader) instanceof WebAction);
        // Link 3 is a popup video with an action; link 4, the inline video, has none and plays in
        // the page.
        assertNotNull(link(3).getDefaultAction(mReader));
        assertNull(link(4).getDefaultAction(mReader));
        assertTrue(link(8).getDefaultAction(mReader) instanceof WebAction);
        assertTrue(link(10).getDefaultAction(mReader) instanceof GotoPageAction);
        assertTrue(new CarouselLink(ReaderDevice.FREE_ISSUE, PAGE).getDefaultAction(mReader) instanceof SlideshowAction);
        assertNull(new HTMLLink(ReaderDevice.FREE_ISSUE, PAGE).getDefaultAction(mReader));
        assertNull(new SWFLink(ReaderDevice.FREE_ISSUE, PAGE).getDefaultAction(mReader));
    }

    /** Rule (J47): a go-to-page link to a page the issue does not have says so, and the reader stays on its page. */
    @Test
    public void goToPageLinkToAMissingPageStays() throws Exception {
        // Page 9 does not exist in the sample issue, which has 4 pages.
        PageLink nine = new PageLink(ReaderDevice.FREE_ISSUE, PAGE);
        nine.setUrl("9");
        nine.getDefaultAction(mReader).action();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        assertEquals("Page is unreachable", ShadowToast.getTextOfLatestToast());
        // The reader is still on page index 1.
        assertTrue(ReaderDevice.isSelected(mReader, 1));
    }

    /** Rule (J45): an HTML overlay's script switches the page links off and on, and the page zoom off, through its alerts. */
    @Test
    public void overlayScriptSwitchesPageLinksAndZoom() throws Exception {
        // Built without views; only its alert handling is used.
        VideoEnabledWebChromeClient chrome = new VideoEnabledWebChromeClient(null, null, null, null);
        chrome.setPageLinkModeSwitcher(mLayer);

        // True means the client handled the alert itself, so no dialog is shown.
        assertTrue(chrome.onJsAlert(null, "http://localhost:8089/pub/1001/ov/index.html", "disablePageLinks", jsResult()));
        // With page links disabled, a tap starts nothing.
        assertNull(tap(1));

        assertTrue(chrome.onJsAlert(null, "http://localhost:8089/pub/1001/ov/index.html", "enablePageLinks", jsResult()));
        assertEquals("http://publisher.example/shop", tap(1).getDataString());

        assertTrue(chrome.onJsAlert(null, "http://localhost:8089/pub/1001/ov/index.html", "disableZoom", jsResult()));
        OnePageGallery gallery = ReaderDevice.gallery(mReader);
        // A double tap in the middle would normally zoom; with zoom disabled the page stays
        // unzoomed.
        ReaderDevice.doubleTap(gallery, gallery.getWidth() / 2f, gallery.getHeight() / 2f);
        assertTrue(ReaderDevice.selectedLayout(mReader).isNotZoomed());
    }

    /** The answer object WebView hands to onJsAlert. */
    private static JsResult jsResult() throws Exception {
        // JsResult has no public constructor; it is built by reflection around a proxy receiver
        // that ignores every call.
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object r = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] { receiver }, (p, m, a) -> null);
        Constructor<JsResult> c = JsResult.class.getDeclaredConstructor(receiver);
        c.setAccessible(true);
        return c.newInstance(r);
    }

    /** J41: a popup video plays in the video player, an inline one in the page on the tap. */
    @Test
    public void videoLinks() throws Exception {
        Intent player = tap(3);
        assertEquals("video/*", player.getType());
        assertEquals("http://localhost:8089/pub/1001/media/clip.mp4", player.getDataString());

        VideoSurfaceView inline = null;
        // The inline video is a child view of the links layer, hidden until its link is tapped.
        for (int i = 0; i < mLayer.getChildCount(); i++) {
            if (mLayer.getChildAt(i) instanceof VideoSurfaceView) {
                inline = (VideoSurfaceView) mLayer.getChildAt(i);
            }
        }
        assertEquals(View.INVISIBLE, inline.getVisibility());
        // The inline video starts no activity; it shows itself in the page.
        assertNull(tap(4));
        assertEquals(View.VISIBLE, inline.getVisibility());
    }

    /** J42: an audio link plays in the audio player. */
    @Test
    public void audioLinkOpensPlayer() throws Exception {
        Intent player = tap(5);
        assertEquals("audio/*", player.getType());
        assertEquals("http://localhost:8089/pub/1001/media/jingle.wav", player.getDataString());
    }

    /** J48: e-mail, article, BRC and callback links. */
    @Test
    public void emailArticleBrcAndCallbackLinks() throws Exception {
        Intent mail = tap(6);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:editor@galtero.example", mail.getDataString());

        Intent article = tap(7);
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("Spring news", article.getStringExtra(ArticleActivity.ARTICLE_TITLE));
        assertEquals("The news of the season in short.", article.getStringExtra(ArticleActivity.ARTICLE_BODY));

        // BRC and callback links open their page addresses as plain view intents.
        assertEquals("http://localhost:8089/pub/1001/brc.html", tap(8).getDataString());
        assertEquals("http://localhost:8089/pub/1001/callback.html", tap(9).getDataString());
    }
}
