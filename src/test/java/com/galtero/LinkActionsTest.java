package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;

import com.GalneRen.GalneRen.R;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.SWFLink;
import com.galtero.stubserver.ContentServer;
import com.galtero.ui.action.GotoPageAction;
import com.galtero.ui.action.SlideshowAction;
import com.galtero.ui.action.WebAction;
import com.galtero.ui.layer.VideoEnabledWebChromeClient;
import com.galtero.ui.mediadeck.MediaDeck;
import com.galtero.ui.mediadeck.VideoSurfaceView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The plain page links of the sample page 100102 (web, video, audio, e-mail, article, BRC, callback), loaded
 * from the server and tapped on the links layer of a page in an interstitial.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkActionsTest {

    private static final int PAGE = 100102;

    private ContentServer mServer;
    private List<Link> mLinks;
    private InterstitialActivity mActivity;
    private ActivityController<MagazineActivity> mShelf;

    @Before
    public void setUp() throws Exception {
        TestDevice.mountSDCard();
        mServer = ContentServer.start(ContentServer.DEFAULT_PORT);
        mShelf = LinksTestHost.startApp();
        mLinks = LinksTestHost.loadLinks(PAGE);
        assertNotNull(mLinks);
        mActivity = LinksTestHost.open(LinksTestHost.page(PAGE, mLinks));
    }

    @After
    public void tearDown() throws Exception {
        WebAction.resetOpenInBrowserDialog();
        LinksTestHost.stopApp(mShelf);
        mServer.stop();
    }

    private Intent tap(int linkId) {
        LinksTestHost.tap(mActivity, LinksTestHost.link(mLinks, linkId));
        return LinksTestHost.nextStarted(mActivity);
    }

    /** J39: an http link opens the browser on a phone-sized screen. */
    @Test
    public void webLinkOpensBrowser() {
        Intent browser = tap(1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://publisher.example/shop", browser.getDataString());
    }

    /** Rule: a link of another scheme asks before it leaves the app; "no" stays, "yes" opens it. */
    @Test
    public void otherSchemeAsksBeforeLeaving() {
        assertNull(tap(2));
        AlertDialog ask = WebAction.getOpenInBrowserDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ask.isShowing());
        assertNull(LinksTestHost.nextStarted(mActivity));

        assertNull(tap(2));
        WebAction.getOpenInBrowserDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.example.app", LinksTestHost.nextStarted(mActivity).getDataString());
    }

    /** J40: on a large screen an http link opens in the media deck: full screen, open in browser, close. */
    @Test
    @Config(qualifiers = "large")
    public void webLinkOpensMediaDeck() {
        assertNull(tap(1));
        MediaDeck deck = mActivity.getDeck();
        assertEquals(View.VISIBLE, deck.getVisibility());

        deck.findViewById(R.id.mdp_fullScreenButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, deck.findViewById(R.id.mdp_fullscreen_panel).getVisibility());

        deck.findViewById(R.id.mdpf_media_deck_in_browser).performClick();
        assertEquals("http://publisher.example/shop", LinksTestHost.nextStarted(mActivity).getDataString());

        deck.findViewById(R.id.mdpf_closeButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, deck.getVisibility());
    }

    /** Rule: each link type gets its action; inline videos, SWF and HTML overlays act in the page itself. */
    @Test
    public void linkTypeDispatch() {
        assertTrue(LinksTestHost.link(mLinks, 1).getDefaultAction(mActivity) instanceof WebAction);
        assertNotNull(LinksTestHost.link(mLinks, 3).getDefaultAction(mActivity));
        assertNull(LinksTestHost.link(mLinks, 4).getDefaultAction(mActivity));
        assertTrue(LinksTestHost.link(mLinks, 8).getDefaultAction(mActivity) instanceof WebAction);
        assertTrue(LinksTestHost.link(mLinks, 10).getDefaultAction(mActivity) instanceof GotoPageAction);
        assertTrue(new CarouselLink(LinksTestHost.ISSUE_ID, PAGE).getDefaultAction(mActivity) instanceof SlideshowAction);
        assertNull(new HTMLLink(LinksTestHost.ISSUE_ID, PAGE).getDefaultAction(mActivity));
        assertNull(new SWFLink(LinksTestHost.ISSUE_ID, PAGE).getDefaultAction(mActivity));
    }

    /** Rule (J45): an HTML overlay's script switches the page links off and on through its alerts. */
    @Test
    public void overlayScriptSwitchesPageLinks() throws Exception {
        VideoEnabledWebChromeClient chrome = new VideoEnabledWebChromeClient(null, null, null, null);
        chrome.setPageLinkModeSwitcher(LinksTestHost.layer(mActivity));

        assertTrue(chrome.onJsAlert(null, "http://localhost:8089/pub/1001/ov/index.html", "disablePageLinks", jsResult()));
        assertNull(tap(1));

        assertTrue(chrome.onJsAlert(null, "http://localhost:8089/pub/1001/ov/index.html", "enablePageLinks", jsResult()));
        assertEquals("http://publisher.example/shop", tap(1).getDataString());
    }

    /** The answer object WebView hands to onJsAlert. */
    private static JsResult jsResult() throws Exception {
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object r = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] { receiver }, (p, m, a) -> null);
        Constructor<JsResult> c = JsResult.class.getDeclaredConstructor(receiver);
        c.setAccessible(true);
        return c.newInstance(r);
    }

    /** J41: a popup video plays in the video player, an inline one in the page on the tap. */
    @Test
    public void videoLinks() {
        Intent player = tap(3);
        assertEquals("video/*", player.getType());
        assertEquals("http://localhost:8089/pub/1001/media/clip.mp4", player.getDataString());

        VideoSurfaceView inline = null;
        for (int i = 0; i < LinksTestHost.layer(mActivity).getChildCount(); i++) {
            if (LinksTestHost.layer(mActivity).getChildAt(i) instanceof VideoSurfaceView) {
                inline = (VideoSurfaceView) LinksTestHost.layer(mActivity).getChildAt(i);
            }
        }
        assertEquals(View.INVISIBLE, inline.getVisibility());
        assertNull(tap(4));
        assertEquals(View.VISIBLE, inline.getVisibility());
    }

    /** J42: an audio link plays in the audio player. */
    @Test
    public void audioLinkOpensPlayer() {
        Intent player = tap(5);
        assertEquals("audio/*", player.getType());
        assertEquals("http://localhost:8089/pub/1001/media/jingle.wav", player.getDataString());
    }

    /** J48: e-mail, article, BRC and callback links. */
    @Test
    public void emailArticleBrcAndCallbackLinks() {
        Intent mail = tap(6);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:editor@galtero.example", mail.getDataString());

        Intent article = tap(7);
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("Spring news", article.getStringExtra(ArticleActivity.ARTICLE_TITLE));
        assertEquals("The news of the season in short.", article.getStringExtra(ArticleActivity.ARTICLE_BODY));

        assertEquals("http://localhost:8089/pub/1001/brc.html", tap(8).getDataString());
        assertEquals("http://localhost:8089/pub/1001/callback.html", tap(9).getDataString());
    }
}
