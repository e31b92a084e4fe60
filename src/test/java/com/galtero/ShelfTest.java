/*
 * Tests the shelf activity against a local ContentServer that serves a per-test copy of its data,
 * so tests can add issues freely. launch builds MagazineActivity and polls until the issue list,
 * enabled covers and the title field appear. exit presses back and drives the activity to
 * destroyed; tearDown does the same when a test leaves it running. Helpers read the shelf's state
 * through the application's IssueListPartialDownloader and the pager's tagged page views, and
 * write rows into the app's databases to mark downloaded issues and wished products.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.GalneRen.GalneRen.R;
import com.galtero.db.DBHelper;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.downloader.LinkFactory;
import com.galtero.origin.ParallelDownloader;
import com.galtero.stubserver.ContentServer;
import com.galtero.ui.IssueView;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.IssueGalleryPagerAdapter;
import com.galtero.ui.toolbar.ToolBarState;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** J2–J12: the issue shelf (the launcher activity) against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private File mData;
    private ContentServer mServer;
    private ActivityController<MagazineActivity> mController;

    @Before
    public void setUp() throws Exception {
        TestDevice.mountSDCard();
        // Setting the galtero.log system property sends Robolectric's log output to standard
        // output.
        if (System.getProperty("galtero.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // The server reads from this copy, so addIssue can change issues.txt and the pub folders
        // during a test.
        mData = copyOfServerData();
        mServer = ContentServer.start(ContentServer.DEFAULT_PORT, mData);
    }

    @After
    public void tearDown() throws Exception {
        try {
            // Skipped when the activity is already destroyed, as after
            // backOnTheShelfShutsTheAppDown.
            if (mController != null && !mController.get().isDestroyed()) {
                exit();
            }
        } finally {
            // Runs in finally, so the process state is ended and the server stopped even if exit
            // throws.
            TestDevice.endProcess();
            if (mServer != null) {
                mServer.stop();
            }
        }
    }

    @Test
    public void shelfShowsTheServersIssuesWithTheirCovers() throws Exception {
        MagazineActivity shelf = launch();

        IssueListPartialDownloader.Magazine magazine = magazine();
        assertEquals("GalteRo Sample Magazine", magazine.getPublicationName());
        assertEquals(3, magazine.getIssueCount());
        assertEquals("July 2015", magazine.getIssue(0).getIssueName());
        assertEquals("May 2015", magazine.getIssue(2).getIssueName());
        // All three covers are enabled online even though issue 1001 is not downloaded.
        assertEquals(3, enabledCovers(shelf));
        assertTrue(mServer.getRequestLog().contains("GET /pub/1001/cover320.jpg"));
        assertFalse(GalteRoApplication.getInstance().getMainActivityIssueCache().isDownloaded(1001));
        // the shelf's background is an image, not a single pixel
        Bitmap background = GalteRoApplication.getInstance().getMainBackgroundBitmap();
        assertTrue(background.getWidth() > 1 && background.getHeight() > 1);
    }

    @Test
    public void subsystemStartIsSafeToRepeat() throws Exception {
        MagazineActivity shelf = launch();
        GalteRoApplication app = GalteRoApplication.getInstance();
        ParallelDownloader downloader = GalteRoApplication.getParallelDownloaderInstance();
        DBHelper db = app.getDatabaseHelper();
        assertNotNull(downloader);
        assertNotNull(db);

        // Running the low-level init a second time must keep the same downloader and database
        // helper instances.
        LLSubsystemInit.initLowLevelClasses(shelf);

        assertSame(downloader, GalteRoApplication.getParallelDownloaderInstance());
        assertSame(db, app.getDatabaseHelper());
    }

    @Test
    public void periodicRefreshShowsANewIssue() throws Exception {
        final MagazineActivity shelf = launch();
        // addIssue puts 1004 at the top of the server's list, so after the refresh the shelf shows
        // four issues with August 2015 first.
        addIssue(1004, "August 2015");

        // what the refresh timer's task does
        GalteRoApplication.getInstance().getIssuesListLoader().load();

        assertTrue(TestDevice.idleUntil(() -> magazine().getIssueCount() == 4 && enabledCovers(shelf) == 4, 10000));
        assertEquals("August 2015", magazine().getIssue(0).getIssueName());
    }

    @Test
    public void returningToTheShelfProbesForANewIssue() throws Exception {
        final MagazineActivity shelf = launch();
        // The issue is added while the activity is stopped, so only the probe made on restart can
        // find it.
        mController.pause().stop();
        addIssue(1004, "August 2015");

        mController.restart().start().resume();

        assertTrue(TestDevice.idleUntil(() -> magazine().getIssueCount() == 4 && enabledCovers(shelf) == 4, 10000));
        // The probe asks for a single issue at index 0.
        assertTrue(mServer.getRequestLog().contains("GET /pub/archive.php?id_publication=1&limit=1&index=0"));
    }

    @Test
    public void titleFilterShowsMatchingIssuesAndTheEmptyFieldShowsAll() throws Exception {
        MagazineActivity shelf = launch();
        EditText field = (EditText) shelf.findViewById(R.id.search_titles);

        field.setText("june");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The condition never holds, so this just runs the main looper for 200 ms while the filter
        // applies.
        TestDevice.idleUntil(() -> false, 200);

        // "june" matches "June 2015", so this filter ignores case.
        assertEquals(1, magazine().getIssueCount());
        assertEquals("June 2015", magazine().getIssue(0).getIssueName());
        assertEquals(1, enabledCovers(shelf));

        field.setText("");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestDevice.idleUntil(() -> false, 200);

        assertEquals(3, magazine().getIssueCount());
        assertEquals(3, enabledCovers(shelf));
    }

    @Test
    public void publicationNewsOpensInTheBrowserOnAPhone() throws Exception {
        MagazineActivity shelf = launch();

        // On a phone the news URL goes out as an ACTION_VIEW intent, the first activity the shelf
        // starts.
        Intent browser = shadowOf(shelf).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:8089/pub/news.html", browser.getDataString());
    }

    @Test
    @Config(qualifiers = "large")
    public void publicationNewsOpensInTheMediaDeckOnALargeScreen() throws Exception {
        MagazineActivity shelf = launch();

        // With the large qualifier nothing is started; instead, the news fills the deck view.
        assertNull(shadowOf(shelf).getNextStartedActivity());
        assertEquals(View.VISIBLE, shelf.getDeck().getVisibility());
        assertTrue(shelf.getDeck().getContent().getChildCount() > 0);
    }

    @Test
    public void offlineShelfShowsOnlyDownloadedIssuesUntilTheConnectionReturns() throws Exception {
        launch();
        // The downloaded mark is written before the app exits, so the next launch, offline, finds
        // it in the database.
        markDownloaded(1001);
        exit();

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network is made the active one before relaunching, so the shelf
        // starts offline.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        final MagazineActivity shelf = launch();

        // Offline, only the downloaded issue 1001 has an enabled cover, although the list still
        // holds all three issues.
        assertEquals(1, enabledCovers(shelf));
        assertEquals(3, magazine().getIssueCount());

        // the system announces the returned connection
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The broadcast carries the connected network info. After it, the shelf enables all three
        // covers again.
        shelf.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        assertTrue(TestDevice.idleUntil(() -> enabledCovers(shelf) == 3, 10000));
    }

    @Test
    public void tappingTheCoverOfAnIssueNotDownloadedOpensTheLoginScreen() throws Exception {
        final MagazineActivity shelf = launch();
        // coverOf returns a cover only once it has a click listener, so this waits until 1002 can
        // be tapped.
        assertTrue(TestDevice.idleUntil(() -> coverOf(shelf, 1002) != null, 20000));
        // The news intent was started first. It is taken off the queue so that the next started
        // activity is the login screen.
        shadowOf(shelf).getNextStartedActivity(); // the news

        coverOf(shelf, 1002).performClick();

        Intent login = shadowOf(shelf).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent carries issue 1002 and magazine 1 under these keys.
        assertEquals(1002, login.getIntExtra("issueIdKey", -1));
        assertEquals(1, login.getIntExtra("magazineIdKey", -1));
    }

    @Test
    public void shelfMenuOffersRemovalOnlyWhenIssuesAreDownloaded() throws Exception {
        MagazineActivity shelf = launch();
        Menu menu = new RoboMenu(shelf);
        shelf.onCreateOptionsMenu(menu);

        shelf.onPrepareOptionsMenu(menu);
        // With no downloaded issue, the first item (removal) and the wishlist item are both
        // hidden.
        assertFalse(menu.getItem(0).isVisible());
        assertFalse(menu.findItem(R.id.global_wishlist).isVisible());

        markDownloaded(1001);
        shelf.onPrepareOptionsMenu(menu);
        assertTrue(menu.getItem(0).isVisible());

        shelf.onOptionsItemSelected(menu.getItem(0));
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        // Intents without a component, such as the news view, are skipped until the explicit
        // intent for the removal screen appears.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(shelf).getNextStartedActivity();
        }
        assertEquals(RemoveIssuesActivity.class.getName(), intent.getComponent().getClassName());

        // the wishlist item lists the wished products of every issue
        wishProduct(1001, 100103, 77);
        wishProduct(1002, 100203, 501);
        shelf.onPrepareOptionsMenu(menu);
        shelf.onOptionsItemSelected(menu.findItem(R.id.global_wishlist));
        Dialog wishlistDialog = ShadowDialog.getLatestDialog();
        ListView wishlist = (ListView) wishlistDialog.findViewById(R.id.rollover_wishlist_list);
        assertEquals(2, wishlist.getAdapter().getCount());

        // its e-mail button, before any issue was opened: a mail titled with the publication's name
        wishlistDialog.findViewById(R.id.wishlist_email_button).performClick();
        intent = shadowOf(shelf).getNextStartedActivity();
        // The e-mail button's intent arrives wrapped in a chooser; the mail itself is the
        // chooser's EXTRA_INTENT.
        while (intent != null && !Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = shadowOf(shelf).getNextStartedActivity();
        }
        Intent mail = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        // No issue has been opened yet, so the subject is the publication's name.
        assertEquals("GalteRo Sample Magazine", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void toolbarIsEnabledOnlyOnceAnIssueWasOpened() throws Exception {
        MagazineActivity shelf = launch();
        PageNavigator navigator = (PageNavigator) shelf.findViewById(R.id.main_buttons);
        assertFalse(navigator.isEnabled());

        // The issue id is set between pause and resume, so the navigator sees it on resume.
        mController.pause();
        ToolBarState.getInstance().set("issueId", Integer.valueOf(1001));
        mController.resume();

        assertTrue(navigator.isEnabled());
        // ToolBarState is a singleton, so the id is cleared again afterwards.
        ToolBarState.getInstance().set("issueId", null);
    }

    @Test
    public void backOnTheShelfShutsTheAppDown() throws Exception {
        launch();

        exit();

        // After exit, the application holds neither a downloader nor a database helper.
        assertNull(GalteRoApplication.getParallelDownloaderInstance());
        assertNull(GalteRoApplication.getInstance().getDatabaseHelper());
    }

    @Test
    public void issueListIsRequestedInPartsAndFilteredByTheServer() throws Exception {
        launch();

        // Index 1 with limit 1 fetches only the second issue, which lands at position 1 of the
        // magazine: June 2015.
        request(1, 1, null);
        assertTrue(mServer.getRequestLog().contains("GET /pub/archive.php?id_publication=1&limit=1&index=1"));
        assertEquals("June 2015", magazine().getIssue(1).getIssueName());

        // A title adds search_string to the request, so the server does the filtering.
        request(0, 8, "May");
        assertTrue(mServer.getRequestLog().contains(
                "GET /pub/archive.php?id_publication=1&limit=8&index=0&search_string=May"));
    }

    /** Asks the server for a part of the issue list, as the shelf's adapter does, and waits for it. */
    private static void request(int index, int limit, String title) throws Exception {
        // The fail callback leaves the flag unset, so a failed load ends in the timed-out
        // assertion.
        final boolean[] loaded = new boolean[1];
        GalteRoApplication.getInstance().getIssueListPartialDownloader().requestPartialIssueList(index, limit, title, true,
                new IssueListPartialDownloader.IOnIssueListPartLoadListener() {
                    public void onXMLIssueListLoad(boolean requiresScreenUpdate, int origIndex, int origLimit) {
                        loaded[0] = true;
                    }

                    public void onXMLIssueListFail(String err) {
                    }
                });
        assertTrue(TestDevice.idleUntil(() -> loaded[0], 10000));
    }

    @Test
    public void shelfSaysSoWhenTheServerDoesNotAnswer() throws Exception {
        // With the server stopped before launch, the list request fails and the shelf shows an
        // AlertDialog titled with the networkError string.
        mServer.stop();
        mServer = null;
        mController = Robolectric.buildActivity(MagazineActivity.class).setup();

        assertTrue(TestDevice.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 15000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(mController.get().getString(R.string.networkError), shadowOf((AlertDialog) dialog).getTitle());

        // Cancelling that dialog finishes the shelf.
        dialog.cancel();
        TestDevice.idleUntil(() -> false, 100);
        assertTrue(mController.get().isFinishing());
    }

    // --- the shelf as the user sees it

    private MagazineActivity launch() throws Exception {
        mController = Robolectric.buildActivity(MagazineActivity.class).setup();
        final MagazineActivity shelf = mController.get();
        // The shelf counts as ready when the magazine has issues, at least one cover is enabled
        // and the title filter field is visible.
        boolean ok = TestDevice.idleUntil(
                () -> magazine() != null && magazine().getIssueCount() > 0 && enabledCovers(shelf) > 0
                        && shelf.findViewById(R.id.search_titles).getVisibility() == View.VISIBLE, 15000);
        assertTrue("the shelf did not load", ok);
        return shelf;
    }

    /** Back on the shelf: the app's exit. */
    private void exit() {
        // onBackPressed runs the app's exit path; the controller then drives the rest of the
        // lifecycle up to destroy.
        mController.get().onBackPressed();
        mController.pause().stop().destroy();
    }

    private static IssueListPartialDownloader.Magazine magazine() {
        IssueListPartialDownloader lister = GalteRoApplication.getInstance().getIssueListPartialDownloader();
        // Null when the application has no lister, for example after exit.
        return lister == null ? null : lister.getMagazine();
    }

    /** Covers shown on the shelf's current page. */
    private static int enabledCovers(MagazineActivity shelf) {
        // Counts only the page at the top of the pager; with no such page the count is 0.
        IssueGalleryPagerAdapter.IssuePagerElementStructure page = currentPage(shelf);
        int count = 0;
        for (int c = 0; page != null && c < page.getCoverNum(); c++) {
            if (page.getCoverViewAt(c).isEnabled()) {
                count++;
            }
        }
        return count;
    }

    /** The cover of the issue, once it can be tapped. */
    private static IssueView coverOf(MagazineActivity shelf, int issueId) {
        ViewGroup pager = (ViewGroup) shelf.findViewById(R.id.main_issues);
        for (int p = 0; p < pager.getChildCount(); p++) {
            Object tag = pager.getChildAt(p).getTag();
            if (!(tag instanceof IssueGalleryPagerAdapter.IssuePagerElementStructure)) {
                continue;
            }
            IssueGalleryPagerAdapter.IssuePagerElementStructure page = (IssueGalleryPagerAdapter.IssuePagerElementStructure) tag;
            for (int c = 0; c < page.getCoverNum(); c++) {
                IssueView cover = page.getCoverViewAt(c);
                Object issue = cover.getTag();
                // A cover qualifies only if it has an Issue tag and a click listener, so a cover
                // that cannot yet be tapped is not returned.
                if (issue instanceof IssueListPartialDownloader.Magazine.Issue && cover.hasOnClickListeners()
                        && ((IssueListPartialDownloader.Magazine.Issue) issue).getIssueId() == issueId) {
                    return cover;
                }
            }
        }
        return null;
    }

    private static IssueGalleryPagerAdapter.IssuePagerElementStructure currentPage(MagazineActivity shelf) {
        ViewGroup pager = (ViewGroup) shelf.findViewById(R.id.main_issues);
        for (int i = 0; i < pager.getChildCount(); i++) {
            Object tag = pager.getChildAt(i).getTag();
            // The page view whose top is at 0 is taken as the current page.
            if (tag instanceof IssueGalleryPagerAdapter.IssuePagerElementStructure && pager.getChildAt(i).getTop() == 0) {
                return (IssueGalleryPagerAdapter.IssuePagerElementStructure) tag;
            }
        }
        return null;
    }

    private static void markDownloaded(int issueId) {
        ContentValues row = new ContentValues();
        row.put("issue_id", issueId);
        row.put("interstitial", 0);
        // Inserting a fullissues row is enough for the shelf in these tests to treat the issue as
        // downloaded.
        DBHelper.getDBInstance().getFullIssueWritableDB().insert("fullissues", null, row);
    }

    /** A product on the wishlist as the rollover dialog puts it there, its page's links stored as the reader stores them. */
    private void wishProduct(int issueId, int pageId, int rolloverId) throws Exception {
        SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
        // The page's links are fetched from the server and stored with LinkFactory, as the reader
        // stores them, before the wishlist row that points at one of them.
        try (InputStream in = new URL(mServer.getBaseUrl() + "/pub/links.php?id=" + pageId + "&id_issue=-" + issueId).openStream()) {
            LinkFactory.parse(RuntimeEnvironment.getApplication(), issueId, pageId, in, db);
        }
        ContentValues row = new ContentValues();
        row.put("wiid", issueId);
        row.put("wpid", pageId);
        row.put("wrolloverid", rolloverId);
        // wiid, wpid and wrolloverid hold the issue, page and rollover of the wished product.
        db.insert("wishlist", null, row);
    }

    // --- the server's data

    private File copyOfServerData() throws IOException {
        final Path from = ContentServer.defaultDataDir().toPath();
        final Path to = mFolder.newFolder("data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // The stream is turned into an Iterable so the loop body can throw IOException.
            // Files.walk lists each directory before its contents, so directories exist before
            // files are copied into them.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return to.toFile();
    }

    /** A new issue on top of the server's list, with the covers of issue 1001. */
    private void addIssue(int issueId, String name) throws IOException {
        File issues = new File(mData, "issues.txt");
        String text = new String(Files.readAllBytes(issues.toPath()), "UTF-8");
        String header = "issue_id|issue_name|issue_code|issue_date|access|preview_pages|preview_begin|price|description\n";
        // The new row goes right after the header line, so the new issue comes first. If the
        // header text differs, nothing is added.
        text = text.replace(header, header + issueId + "|" + name + "|NEW|2015-08-01|free|0|1|0.00|New issue\n");
        try (FileWriter w = new FileWriter(issues)) {
            w.write(text);
        }
        // The new issue gets both cover sizes copied from issue 1001, plus an empty issues folder
        // for its id.
        Path covers = new File(mData, "pub/1001").toPath();
        Path target = new File(mData, "pub/" + issueId).toPath();
        Files.createDirectories(target);
        Files.copy(covers.resolve("cover320.jpg"), target.resolve("cover320.jpg"));
        Files.copy(covers.resolve("cover960.jpg"), target.resolve("cover960.jpg"));
        Files.createDirectories(new File(mData, "issues/" + issueId).toPath());
    }
}
