package com.galtero;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.GalneRen.GalneRen.R;
import com.galtero.db.LocalPreferences;
import com.galtero.structure.Page;
import com.galtero.stubserver.ContentServer;
import com.galtero.ui.OnePageGallery;
import com.galtero.ui.adapter.PageAdapter;
import com.galtero.ui.layer.PDFViewLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowStatFs;

/** Test support for the page reader: the content server, the loaded shelf, the reader opened as the app opens it, touches. */
final class ReaderDevice {

    /** The free sample issue (4 pages, background music from page 3 to 4, a news strip). */
    static final int FREE_ISSUE = 1001;

    private final ContentServer mServer;
    private final ActivityController<MagazineActivity> mShelf;

    private ReaderDevice(ContentServer server, ActivityController<MagazineActivity> shelf) {
        mServer = server;
        mShelf = shelf;
    }

    /** Mounts the SD card, starts the content server and lets the shelf load the issue list (the reader looks issues up there). */
    static ReaderDevice start() throws Exception {
        return start(ContentServer.defaultDataDir());
    }

    /** As {@link #start()}, with the content server serving dataDir. */
    static ReaderDevice start(File dataDir) throws Exception {
        TestDevice.mountSDCard();
        // the app keeps its storage folders in static fields: after an earlier test in this JVM they still name that
        // test's folders, which get the same free space as the card
        for (File folder : new File[] { GalteRoApplication.getExternalFiles(), GalteRoApplication.getExternalCache() }) {
            if (folder != null) {
                ShadowStatFs.registerStats(folder, 1000000, 500000, 500000);
            }
        }
        ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT, dataDir);
        ActivityController<MagazineActivity> shelf;
        // If the shelf fails to load, the server is stopped before rethrowing, so the port is free
        // for the next test; AssertionError is caught too because that is how a load timeout
        // fails.
        try {
            shelf = Robolectric.buildActivity(MagazineActivity.class).setup();
            final View pager = shelf.get().findViewById(R.id.main_issues);
            // 15000 ms is scaled by nothing here; idleUntil applies its own rules.
            if (!TestDevice.idleUntil(() -> StartApp.shelfLoaded(pager), 15000)) {
                throw new AssertionError("the shelf did not load");
            }
        } catch (Exception | AssertionError e) {
            server.stop();
            throw e;
        }
        // the first-time help (J61) was dismissed with "do not show again"
        LocalPreferences.getInstance().putHelpDontNextShow(true);
        // in the reader, frames come with the clock instead of at once: the slideshow views the gallery makes while measuring and then
        // drops never hear they left (their timers and fades run on), and unpaused their frames move the clock along
        // without end while the looper idles
        ShadowChoreographer.setPaused(true);
        // Settings above are made before the device is handed out, so every reader a test opens
        // sees them.
        return new ReaderDevice(server, shelf);
    }

    /** Copies the content server's sample data into folder, for a test that changes it; returns folder. */
    static File copyOfSampleData(File folder) throws IOException {
        Path from = ContentServer.defaultDataDir().toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields a folder before its contents, so the folder already exists when
            // its files are copied; Files.copy refuses an existing target, so folder must not
            // already hold the sample files.
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = folder.toPath().resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(f, to);
                }
            }
        }
        return folder;
    }

    ContentServer server() {
        return mServer;
    }

    /** The system destroys the shelf in the background (the user did not leave the app): the app's downloaders stay. */
    void destroyShelf() {
        // Lifecycle order matters: pause, then stop, then destroy.
        mShelf.pause().stop().destroy();
    }

    /** The user leaves the app with Back on the shelf (its downloaders and database shut down), and the server stops. */
    void stop() {
        try {
            // what the reader's onDestroy empties (its onDestroy itself needs the page-link actions of another issue):
            // the process-wide cache of decoded page images, which would otherwise outlive this test
            GalteRoApplication.getGalleryBitmapTable().purgeAllBitmaps();
            // A shelf destroyed by destroyShelf can no longer take Back, so its shutdown is done
            // by hand.
            if (mShelf.get().isDestroyed()) {
                // what Back on the shelf would have shut down
                GalteRoApplication.getInstance().shutdownDownloaders();
                GalteRoApplication.getInstance().shutdownDatabase();
                // and the connectivity monitor the reader made after the shelf's was gone, as the shelf's onDestroy does
                com.galtero.origin.ConnectivityMon.getInstance().shutdown();
            } else {
                mShelf.get().onBackPressed();
                mShelf.pause().stop().destroy();
            }
        } finally {
            // In finally, so the server's port is freed even when the cleanup above throws.
            mServer.stop();
        }
    }

    /** The reader started with the extras "View online" puts (DownloadDlgActivity): issue id and page number. */
    static ActivityController<PageActivity> openReader(int issueId, int pageNum) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageActivity.class);
        intent.putExtra("issueId", issueId);
        intent.putExtra("pageNum", pageNum);
        // openAt passes the page's issue index as "pageNum", so the reader takes it as a
        // zero-based index.
        return Robolectric.buildActivity(PageActivity.class, intent).setup();
    }

    /** Opens the reader and waits until the page at issueIndex is shown with its image. */
    static PageActivity openAt(int issueId, int issueIndex) throws Exception {
        PageActivity reader = openReader(issueId, issueIndex).get();
        if (!waitFor(() -> isShown(reader, issueIndex), 8000)) {
            PageAdapter a = adapter(reader);
            Page p = a == null ? null : a.getPage(issueIndex);
            // Collects what the reader holds for that page, so a failure shows which step of
            // loading stopped.
            throw new AssertionError("page " + issueIndex + " of issue " + issueId + " is not shown: adapter " + a
                    + " selected " + gallery(reader).getSelectedItemPosition() + " page " + p
                    + (p == null ? "" : " state " + p.getState() + " file " + p.getLargeFileName()
                    + " bmp " + (p.getLargeFileName() == null ? null : GalteRoApplication.getGalleryBitmapTable().getBitmap(p.getLargeFileName()))));
        }
        return reader;
    }

    /**
     * Like TestDevice.idleUntil, but the main looper's clock runs too, so that layout passes and posted delays happen
     * while background work goes on.
     */
    static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // The timeout is wall time scaled by LOAD_ALLOWANCE; an allowance of 2 turns 8000 ms into
        // 16 s.
        long end = System.currentTimeMillis() + timeoutMillis * TestDevice.LOAD_ALLOWANCE;
        while (true) {
            // Each turn moves the looper clock by 20 ms, then the condition is checked, so it is
            // checked at least once even after the time is up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Real time for background threads, which the looper clock does not move.
            Thread.sleep(20);
        }
    }

    static OnePageGallery gallery(PageActivity reader) {
        return (OnePageGallery) reader.findViewById(R.id.page_gallery);
    }

    static PageAdapter adapter(PageActivity reader) {
        return (PageAdapter) gallery(reader).getAdapter();
    }

    /** The page at issueIndex is the selected one, loaded, and its decoded image is in the gallery's bitmap table. */
    static boolean isShown(PageActivity reader, int issueIndex) {
        if (!isSelected(reader, issueIndex)) {
            return false;
        }
        Page page = adapter(reader).getPage(issueIndex);
        // State 1 is what counts as loaded here; the page also needs its decoded image in the
        // table, not only a file name.
        return page != null && page.getState() == 1 && page.getLargeFileName() != null
                && GalteRoApplication.getGalleryBitmapTable().getBitmap(page.getLargeFileName()) != null;
    }

    /**
     * The page at issueIndex is the selected one (a jump's end: a page whose decoded image the reader still holds
     * draws it, but the adapter's Page, which isShown reads, keeps state 0; see README).
     */
    static boolean isSelected(PageActivity reader, int issueIndex) {
        PageAdapter adapter = adapter(reader);
        // Gallery positions and issue indexes can differ, so the selected position is mapped
        // through the adapter.
        return adapter != null && adapter.getIssueIndex(gallery(reader).getSelectedItemPosition()) == issueIndex;
    }

    /** Waits until the gallery stops rebuilding its items (the prefetched neighbours are decoded): the page can be touched. */
    static void settle(PageActivity reader) throws Exception {
        // Wall time, not scaled by LOAD_ALLOWANCE; after 5 s it returns without failing, whether
        // or not the view settled.
        long end = System.currentTimeMillis() + 5000;
        View last = null;
        int stable = 0;
        // Settled means 10 turns in a row, each about 50 ms of looper time plus 30 ms real, with
        // the same selected view.
        while (stable < 10 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(30);
            View now = selectedLayout(reader);
            // Compared by identity: a rebuilt item is a new view object, so it resets the count.
            stable = now == last ? stable + 1 : 0;
            last = now;
        }
    }

    /** Page layout of the selected gallery item. */
    static PDFViewLayout selectedLayout(PageActivity reader) {
        // The gallery must have a selected item, or getSelectedView gives nothing to search.
        return (PDFViewLayout) gallery(reader).getSelectedView().findViewById(R.id.page_layout);
    }

    /** A finger taps the gallery at (x, y); the time passes that tells a single tap from a double tap. */
    static void tap(View view, float x, float y) {
        touch(view, x, y);
        // 400 ms of looper time is longer than the platform's double-tap timeout of 300 ms, so the
        // single tap is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Two taps at (x, y) in quick succession. */
    static void doubleTap(View view, float x, float y) {
        touch(view, x, y);
        // 60 ms lies well inside the double-tap window, so both taps count as one double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        touch(view, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void touch(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        // Held for 30 ms of looper time, so the up event's time is later than the down's and the
        // press is a tap, not a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger swipes across the gallery from right to left (to the next page): it drags the page, then lets go. */
    static void swipeToNext(OnePageGallery gallery) {
        float y = gallery.getHeight() / 2f;
        float x1 = gallery.getWidth() * 0.8f;
        float x2 = gallery.getWidth() * 0.2f;
        long down = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y, 0);
        gallery.dispatchTouchEvent(e);
        e.recycle();
        for (int i = 1; i <= 5; i++) {
            // Five steps 10 ms apart from 80% to 20% of the width; at width 1000: 800 to 680, 560,
            // 440, 320, then up at 200, so 600 px in 50 ms, fast enough to fling.
            e = MotionEvent.obtain(down, down + 10 * i, i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    x1 + (x2 - x1) * i / 5, y, 0);
            gallery.dispatchTouchEvent(e);
            e.recycle();
        }
        // One second of looper time lets the fling's animation settle on the next page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }
}
