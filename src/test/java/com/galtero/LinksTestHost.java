package com.galtero;

import com.galtero.structure.News;
import com.galtero.structure.links.Link;

import com.galtero.downloader.LinkDownloader;
import com.galtero.downloader.QueuedIssueInfo;
import com.galtero.origin.FileCache;
import com.galtero.origin.ParallelDownloader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test support for the loading of page links: the app without a reader, and the links of a page loaded as the page loaders do. */
final class LinksTestHost {

    /**
     * The sample issue whose page links loadLinks asks the server for.
     */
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

    /**
     * Sets a static field to null by reflection. On an instance field, set(null, ...) throws
     * NullPointerException, and a misspelled name throws NoSuchFieldException.
     */
    private static void drop(Class<?> cls, String field) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Loads the links of a page of the sample issue from the server the way the page loaders do. */
    static List<Link> loadLinks(int pageId) throws Exception {
        // Holds the first answer of the loader. A null entry stands for a failed load, so a
        // failure also ends the wait below.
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
        // Waits at most 8000 ms. On a timeout the list stays empty and null is returned, the same
        // result as a failed load.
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
        // An id that is not in the list fails the test with that id. A T that does not match the
        // link's class fails with a ClassCastException at the caller.
        throw new AssertionError("no link " + id);
    }
}
