/*
 * Exercises the full-issue download with the shelf running. The first test starts the download
 * from the dialog, watches the cover's progress indicator through a listener and checks the stored
 * tables. It then restarts the app with no server and no network and reads the issue offline. The
 * second test serves a copy of the sample data with one page image moved aside, so the download
 * falls short. It checks that the issue stays queued and completes after a restart once the file
 * is back. tearDown closes the current shelf, calls TestDevice.endProcess, and stops a server only
 * if one is still set.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;

import com.GalneRen.GalneRen.R;
import com.galtero.downloader.AdvertisersDownloader;
import com.galtero.downloader.ContentsDownloader;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IOnLoadingFullIssueListener;
import com.galtero.stubserver.ContentServer;
import com.galtero.ui.IssueView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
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

/** J25: the background full-issue download started from the download dialog, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class FullDownloadTest {

    private static final int FREE_ISSUE = 1001;
    private static final int MAGAZINE_ID = 1;

    /**
     * The copied sample data lives here and is deleted after each test.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private ContentServer mServer;
    /**
     * Always holds the shelf in use, including after a restart, so tearDown closes the right one
     * even when an assertion fails.
     */
    private ActivityController<MagazineActivity> mShelf;

    @Before
    public void setUp() {
        TestDevice.mountSDCard();
    }

    @After
    public void tearDown() {
        if (mShelf != null) {
            FullDownloadSupport.closeApp(mShelf);
        }
        TestDevice.endProcess();
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void downloadFromDialogShowsProgressOnCoverAndReadsOffline() throws Exception {
        mServer = ContentServer.start(ContentServer.DEFAULT_PORT);
        // The chained assignment keeps the local variable and the field on the same controller.
        ActivityController<MagazineActivity> shelf = mShelf = FullDownloadSupport.startShelf();
        final IssueView cover = FullDownloadSupport.coverOf(shelf.get(), FREE_ISSUE);
        final List<Integer> pagesOnCover = new ArrayList<Integer>();
        FullIssueDownloadProcessor.getInstance().addFullDownloadListener(new IOnLoadingFullIssueListener() {
            @Override
            public void onIssueLoadingStart(int issueId, int numPages) {
                // the shelf, registered first, has already drawn the progress indicator on the cover
                if (cover.isIndicatorMode()) {
                    // Records the page count the cover shows while the indicator is on. The issue
                    // has 4 pages, which is checked later.
                    pagesOnCover.add(cover.getNumPages());
                }
            }

            @Override
            public void onIssueLoadingComplete(int issueId) {
            }

            @Override
            public void onIssuePageLoad(int issueId, int pageNum) {
            }
        });

        Intent i = new Intent(shelf.get(), DownloadDlgActivity.class).putExtra(DownloadDlgActivity.ISSUEID_KEY, FREE_ISSUE);
        DownloadDlgActivity dlg = Robolectric.buildActivity(DownloadDlgActivity.class, i).setup().get();
        final Button download = (Button) dlg.findViewById(R.id.dl_dlg_download_btn);
        // The download button is waited for because it stays disabled until the dialog has loaded
        // the issue.
        assertTrue(TestDevice.idleUntil(() -> download.isEnabled(), 5000));
        download.performClick();
        // Completion requires both that the issue counts as loaded and that the cover has left
        // indicator mode.
        assertTrue(TestDevice.idleUntil(() -> FullIssueDownloadProcessor.getInstance().isAlreadyLoaded(FREE_ISSUE)
                && !cover.isIndicatorMode(), 10000));

        assertTrue(pagesOnCover.contains(4));
        // Four pages give four keyword rows and four stored page rows. The issue's contents and
        // advertisers must also be readable from local storage.
        assertEquals(4, FullDownloadSupport.count("offline_keywords", "id=" + FREE_ISSUE));
        assertEquals(4, FullDownloadSupport.count("fullissuepages", "issue_id=" + FREE_ISSUE));
        assertEquals(2, ContentsDownloader.loadContent(FREE_ISSUE).size());
        assertTrue(AdvertisersDownloader.loadAdvertisers(FREE_ISSUE).getAdvertisersSize() > 0);

        // restart without the server and without a network: the shelf shows the downloaded issue only,
        // and its cover opens the reader
        FullDownloadSupport.closeApp(shelf);
        mServer.stop();
        mServer = null;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the restarted app see no connectivity at all.
        shadowOf(cm).setActiveNetworkInfo(null);

        shelf = mShelf = FullDownloadSupport.startShelf();
        // With no server, only the downloaded issue may appear on the shelf.
        assertEquals(1, FullDownloadSupport.shownCovers(shelf.get()));
        FullDownloadSupport.coverOf(shelf.get(), FREE_ISSUE).performClick();
        Intent reader = shadowOf(shelf.get()).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(FREE_ISSUE, reader.getIntExtra("issueId", -1));
        PageActivity pages = Robolectric.buildActivity(PageActivity.class, reader).setup().get();
        // Passes once the reader shows page 0 from local files.
        assertTrue(ReaderDevice.waitFor(() -> ReaderDevice.isShown(pages, 0), 8000));
    }

    @Test
    public void failedPageKeepsIssueQueuedAndQueueResumesAfterRestart() throws Exception {
        // The download runs against a copy, so moving page 2 aside leaves the shared sample data
        // unchanged.
        File data = copyOfSampleData();
        File page2 = new File(data, "pub/1001/pages/2.jpg");
        File aside = new File(mTemp.getRoot(), "2.jpg");
        Files.move(page2.toPath(), aside.toPath());
        mServer = ContentServer.start(ContentServer.DEFAULT_PORT, data);

        ActivityController<MagazineActivity> shelf = mShelf = FullDownloadSupport.startShelf();
        // as DownloadDlgActivity's download button starts it
        FullIssueDownloadProcessor.getInstance().fullDownload(MAGAZINE_ID, FREE_ISSUE, false);
        // Waits until three page images are stored and the links of all four pages have been
        // requested. This shows the download went past the missing page rather than stopping at
        // it.
        assertTrue(TestDevice.idleUntil(() -> FullDownloadSupport.count("fullissuepages", "issue_id=" + FREE_ISSUE) == 3
                && linksRequested() == 4, 10000));
        // A further half second of idling lets any late completion happen before the test asserts
        // that the issue is not loaded.
        TestDevice.idleUntil(() -> false, 500);
        assertFalse(FullIssueDownloadProcessor.getInstance().isAlreadyLoaded(FREE_ISSUE));
        // The unfinished issue must still have its row in the download queue.
        assertEquals(1, FullDownloadSupport.count("fullissuequeue", "issue_id=" + FREE_ISSUE));

        // the app is closed and started again once the page is back on the server
        FullDownloadSupport.closeApp(shelf);
        // The page is restored before the restart, so the resumed queue can fetch it.
        Files.move(aside.toPath(), page2.toPath());
        mShelf = FullDownloadSupport.startShelf();
        // The restarted shelf must resume the queue by itself and empty it, with no call to
        // fullDownload.
        assertTrue(TestDevice.idleUntil(() -> FullIssueDownloadProcessor.getInstance().isAlreadyLoaded(FREE_ISSUE)
                && FullDownloadSupport.count("fullissuequeue", "issue_id=" + FREE_ISSUE) == 0, 10000));
    }

    private int linksRequested() {
        int n = 0;
        for (String rq : mServer.getRequestLog()) {
            if (rq.contains("/pub/links.php?id=1001")) { // the links of the issue's pages, not of its interstitials
                n++;
            }
        }
        return n;
    }

    private File copyOfSampleData() throws Exception {
        Path from = ContentServer.defaultDataDir().toPath();
        Path to = mTemp.newFolder("data").toPath();
        // Files.walk visits each directory before its entries, so target folders exist before
        // files are copied into them. try-with-resources closes the walk's open directory handles.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Resolving the relative path as a string rebuilds the same layout under the
                // temporary folder.
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return to.toFile();
    }
}
