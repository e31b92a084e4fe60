package com.galtero;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.GalneRen.GalneRen.R;
import com.galtero.structure.News;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;
import com.galtero.ui.layer.LinksLayerViewgroup;
import com.galtero.ui.layer.PageViewLayout;
import com.galtero.ui.layer.Scaler;

import com.galtero.downloader.LinkDownloader;
import com.galtero.downloader.QueuedIssueInfo;
import com.galtero.origin.FileCache;
import com.galtero.origin.ParallelDownloader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test support for the page links: shows a page with links in an interstitial (the links layer the page
 * reader also uses, in an IMediaDeckContainer) and taps a link the way a finger does.
 */
final class LinksTestHost {

    static final int ISSUE_ID = 1001;

    private LinksTestHost() {
    }

    /** Starts the shelf, which sets up the app's database and downloaders. */
    static ActivityController<MagazineActivity> startApp() throws Exception {
        // a worker of an earlier test's app may have made a new downloader on its own looper since
        drop(ParallelDownloader.class, "mInstance");
        return Robolectric.buildActivity(MagazineActivity.class).setup();
    }

    /**
     * Closes the app as the shelf's Back key does: the shelf goes, then the downloaders and the database are
     * shut down. The issue queue's worker, the file cache and the app's storage folders (this test's device)
     * live as long as the process, which a test does not end, so they are dropped for the next test's app.
     */
    static void stopApp(ActivityController<MagazineActivity> shelf) throws Exception {
        shelf.pause().stop().destroy();
        GalteRoApplication app = GalteRoApplication.getInstance();
        News.resetNews();
        app.shutdownDownloaders();
        app.shutdownDatabase();
        drop(QueuedIssueInfo.class, "mInstance");
        drop(FileCache.class, "inst");
        drop(GalteRoApplication.class, "cache");
        drop(GalteRoApplication.class, "files");
    }

    private static void drop(Class<?> cls, String field) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Loads the links of a page of the sample issue from the server the way the page loaders do. */
    static List<Link> loadLinks(int pageId) throws Exception {
        final List<List<Link>> result = new ArrayList<List<Link>>();
        LinkDownloader loader = new LinkDownloader(GalteRoApplication.getInstance(), ISSUE_ID,
                LinkDownloader.MEDIA_PROCESSING_NONE);
        loader.addListener(new LinkDownloader.ILinkLoadListener() {
            public void onLinksLoaded(int id, List<Link> links) {
                result.add(links);
            }

            public void onLinksLoadFails(int id) {
                result.add(null);
            }

            public boolean checkLoadResources(int id, Link link, List<String> resourceFileUrls) {
                return true;
            }
        });
        loader.start(pageId);
        TestDevice.idleUntil(() -> !result.isEmpty(), 8000);
        return result.isEmpty() ? null : result.get(0);
    }

    /** The link of the list with the given id. */
    static <T extends Link> T link(List<Link> links, int id) {
        for (Link l : links) {
            if (l.getId() == id) {
                @SuppressWarnings("unchecked")
                T ret = (T) l;
                return ret;
            }
        }
        throw new AssertionError("no link " + id);
    }

    /** A page of the sample issue (600 x 800, its image from the server) with its links. */
    static Page page(int pageId, List<Link> links) {
        int seq = pageId - ISSUE_ID * 100;
        Page page = new Page(ISSUE_ID, pageId, seq, "Page " + seq);
        page.setLargeUrl("http://localhost:8089/pub/1001/pages/" + seq + ".jpg");
        page.setLargeViewWidth(600);
        page.setLargeViewHeight(800);
        page.setLinks(links);
        return page;
    }

    /** Starts the interstitial the way the page reader does and waits until its links are placed. */
    static InterstitialActivity open(Page page) throws Exception {
        Intent intent = new Intent(GalteRoApplication.getInstance(), InterstitialActivity.class);
        intent.putExtra("InterstitialActivity_key_setCoverInterstitialFlagOnExit", false);
        intent.putExtra("InterstitialActivity_key_Issue_Id", ISSUE_ID);
        intent.putExtra("InterstitialActivity_key_Interstitial", page);
        intent.putExtra("InterstitialActivity_key_pageIndex", 1);
        final InterstitialActivity activity = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        TestDevice.idleUntil(() -> layer(activity).getScaler() != null && layer(activity).getChildCount() > 1, 5000);
        return activity;
    }

    static LinksLayerViewgroup layer(InterstitialActivity activity) {
        return ((PageViewLayout) activity.findViewById(R.id.interstitialLayout)).getLinksLayer();
    }

    /** The next activity the app started, leaving out the shelf's news page, which it opens when it likes. */
    static Intent nextStarted(InterstitialActivity activity) {
        Intent i;
        do {
            i = shadowOf(activity).getNextStartedActivity();
        } while (i != null && "http://localhost:8089/pub/news.html".equals(i.getDataString()));
        return i;
    }

    /** Taps the middle of the link's rectangle on the page. */
    static void tap(InterstitialActivity activity, Link link) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drops what the app started before
        }
        PageViewLayout layout = (PageViewLayout) activity.findViewById(R.id.interstitialLayout);
        LinksLayerViewgroup layer = layout.getLinksLayer();
        Scaler scaler = layer.getScaler();
        float x = layer.getLeft() + scaler.getScreenX((link.getX1() + link.getX2()) / 2f);
        float y = layer.getTop() + scaler.getScreenY((link.getY1() + link.getY2()) / 2f);
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
