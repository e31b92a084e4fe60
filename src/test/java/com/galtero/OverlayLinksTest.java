package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galtero.downloader.BrightcoveVideoInfoLoader;
import com.galtero.downloader.LinkDownloader;
import com.galtero.origin.FileCache;
import com.galtero.structure.PanelAnimation;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;
import com.galtero.stubserver.ContentServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The overlay links of the sample page 100104 as the page loaders prepare them: an HTML5 overlay (E7) with its
 * local resources, and a panel animation (E8) with its Brightcove videos, which the Catalog stand-in asks the
 * server's Media API stand-in for.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayLinksTest {

    /**
     * The content server and the app are started for each test, so no state carries over from the
     * previous one.
     */
    private ContentServer mServer;
    private ActivityController<MagazineActivity> mShelf;

    @Before
    public void setUp() throws Exception {
        TestDevice.mountSDCard();
        mServer = ContentServer.start(ContentServer.DEFAULT_PORT);
        mShelf = LinksTestHost.startApp();
    }

    @After
    public void tearDown() throws Exception {
        // This undoes the setup in reverse order: the app is stopped first, while the server it
        // talks to is still running.
        LinksTestHost.stopApp(mShelf);
        mServer.stop();
    }

    /** J45: the HTML overlay's page and resources are stored for the overlay to load them locally. */
    @Test
    public void htmlOverlayWithLocalResources() throws Exception {
        // This takes link 31 from the links of page 100104. The page URL and its two resource URLs
        // are checked first, because the cache lookups below use them.
        HTMLLink link = LinksTestHost.link(LinksTestHost.loadLinks(100104), 31);
        assertEquals("http://localhost:8089/pub/1001/ov/index.html", link.getHTMLUrl());
        assertEquals(2, link.getResourceUrls().length);
        FileCache cache = GalteRoApplication.getInstance().getFileCacheInstance();
        // A non-null result from the file cache means the page is stored on the card and can be
        // loaded locally.
        assertNotNull(cache.checkFile(link.getHTMLUrl()));
        for (String url : link.getResourceUrls()) {
            assertNotNull(url, cache.checkFile(url));
        }
    }

    /** J46: the panel animation's screens and its inline and gallery Brightcove videos are loaded. */
    @Test
    public void panelAnimationWithBrightcoveVideos() throws Exception {
        List<Link> links = LinksTestHost.loadLinks(100104);
        HTMLLink link = LinksTestHost.link(links, 32);
        assertTrue(link.isPanelAnimationLink());
        PanelAnimation pa = link.getPanelAnimation();
        assertNotNull(pa);
        assertEquals(1, pa.getScreenshotGallerySize());
        List<HTMLLink> paLinks = LinkDownloader.extractPanelAnimationLinkList(links);

        // A list rather than a flag, because the anonymous listener can only change a final local.
        // Its size also shows how many times the listener was called.
        final List<List<HTMLLink>> done = new ArrayList<List<HTMLLink>>();
        new BrightcoveVideoInfoLoader(paLinks, new BrightcoveVideoInfoLoader.IOnCompleteListener() {
            public void onVideoLoad(List<HTMLLink> loaded) {
                done.add(loaded);
            }
        }).start();
        // The wait result is not asserted. On a timeout, the property assertions below fail
        // instead.
        TestDevice.idleUntil(() -> !done.isEmpty(), 5000);

        assertEquals("Bike shop", pa.getPanelAnimationInlineVideo().getStringProperty("name"));
        assertEquals(2, pa.getPanelAnimationVideoPlaylist().getVideos().size());
        assertEquals("A spring ride through the park",
                pa.getPanelAnimationVideoPlaylist().getVideos().get(0).getStringProperty("shortDescription"));
        // The loader must report completion exactly once for all the panel animation links.
        assertEquals(1, done.size());
    }
}
