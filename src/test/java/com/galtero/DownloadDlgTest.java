/*
 * Tests the download dialog that the shelf's login flow leads to, against the stub content server.
 * Most tests tap a cover through the LoginShelf field and build DownloadDlgActivity from the
 * intent the login starts. loaded() then waits for the dialog's wait view to disappear before
 * anything is read. tearDown exits the shelf first and stops the server in a finally block, so the
 * server is stopped even if the exit throws. Setting the system property galtero.log sends
 * Robolectric's log to standard output.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.db.CurrentPageHelper;
import com.galtero.structure.Content;
import com.galtero.stubserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/** J22-J24: the download dialog the login leads to, a full download's start and the online view. */
@RunWith(RobolectricTestRunner.class)
public class DownloadDlgTest {

    private ContentServer mServer;
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own
     * LoginShelf.
     */
    private final LoginShelf mShelf = new LoginShelf();

    @Before
    public void setUp() throws Exception {
        if (System.getProperty("galtero.log") != null) {
            ShadowLog.stream = System.out;
        }
        TestDevice.mountSDCard();
        mServer = ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() throws Exception {
        try {
            mShelf.exit();
        } finally {
            mServer.stop();
        }
    }

    /** J22: issue name, cover, the whole contents and the "with media" box of an issue with audio. */
    @Test
    public void dialogShowsIssue() throws Exception {
        DownloadDlgActivity dlg = openFreeIssue();

        assertEquals("May 2015", ((TextView) dlg.findViewById(R.id.dl_dlg_issue_name)).getText().toString());
        assertNotNull(((ImageView) dlg.findViewById(R.id.dl_dlg_thumb)).getDrawable());
        ListView contents = (ListView) dlg.findViewById(R.id.dl_dlg_contents);
        // Counts the adapter rather than the laid-out children, so every contents entry is
        // included, whether or not it is on screen.
        assertEquals(2, contents.getAdapter().getCount());
        assertEquals("Spring news", ((Content) contents.getAdapter().getItem(0)).getTitle());
        assertEquals(View.VISIBLE, dlg.findViewById(R.id.dl_dlg_media_check).getVisibility());
        assertTrue(dlg.findViewById(R.id.dl_dlg_download_btn).isEnabled());
    }

    /** The issue cannot be had (the server went away): the wait ends, with nothing to download or view. */
    @Test
    public void dialogStopsWaitingWhenTheIssueCannotBeHad() throws Exception {
        mShelf.tapCover(1001);
        Intent intent = LoginShelf.awaitStarted();
        // The server goes away after the login has produced the dialog's intent but before the
        // dialog is built. This makes the dialog's own load fail, and loaded() still requires the
        // wait view to end up GONE.
        mServer.stop();
        try {
            DownloadDlgActivity dlg = loaded(LoginShelf.start(DownloadDlgActivity.class, intent));

            assertFalse(dlg.findViewById(R.id.dl_dlg_download_btn).isEnabled());
            assertFalse(dlg.findViewById(R.id.dl_dlg_view_online_btn).isEnabled());
        } finally {
            // A fresh server replaces the stopped one, so tearDown has a running server to stop.
            mServer = ContentServer.start(ContentServer.DEFAULT_PORT);
        }
    }

    /** A reader without access sees only the contents of the preview pages, and no media box without media. */
    @Test
    public void contentsLimitedToPreview() throws Exception {
        LoginActivity login = mShelf.tapCover(1003);
        // Waits up to 10 s for the login to show its preview button. The dialog is then started by
        // hand with the issue id under ISSUEID_KEY.
        assertTrue(TestDevice.idleUntil(() -> login.findViewById(R.id.previewButton).getVisibility() == View.VISIBLE, 10000));
        Intent intent = new Intent(login, DownloadDlgActivity.class).putExtra(DownloadDlgActivity.ISSUEID_KEY, 1003);

        DownloadDlgActivity dlg = loaded(LoginShelf.start(DownloadDlgActivity.class, intent));

        ListView contents = (ListView) dlg.findViewById(R.id.dl_dlg_contents);
        assertEquals(1, contents.getAdapter().getCount());
        // Only one row is left, and it must be the article with id 9031.
        assertEquals(9031, ((Content) contents.getAdapter().getItem(0)).getArticleId());
        assertFalse(dlg.findViewById(R.id.dl_dlg_media_check).getVisibility() == View.VISIBLE);
    }

    /** J23: with enough free space Download queues the full download and closes the dialog. */
    @Test
    public void downloadStarts() throws Exception {
        DownloadDlgActivity dlg = openFreeIssue();

        dlg.findViewById(R.id.dl_dlg_download_btn).performClick();

        // isFinishing() turning true right after the click means the dialog called finish() within
        // the click handler.
        assertTrue(dlg.isFinishing());
        assertDownloadStarted(1001);
    }

    /** J23, low storage: a warning; Cancel keeps the dialog, OK downloads anyway. */
    @Test
    public void lowStorageWarns() throws Exception {
        DownloadDlgActivity dlg = openFreeIssue();
        // Registers 100 available blocks for the external files path. At Robolectric's 4096-byte
        // block size that is 100 * 4096 / 1048576 = 0.390625 MB, which is the second number the
        // expected warning is formatted with.
        ShadowStatFs.registerStats(GalteRoApplication.getExternalFiles(), 1000, 100, 100);
        View download = dlg.findViewById(R.id.dl_dlg_download_btn);

        download.performClick();
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(dlg.getString(R.string.fullissueloader_warning_lowstorage, 6.0f, 100 * 4096 / (1024f * 1024f)),
                shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A zero-length wait gives queued work one pass, so the Cancel click's dismissal is
        // processed before isShowing() is checked.
        TestDevice.idleUntil(() -> true, 0);
        assertFalse(warning.isShowing());
        assertFalse(dlg.isFinishing());
        // Cancel must leave the issue out of the downloaded set in the issue cache.
        assertFalse(GalteRoApplication.getInstance().getMainActivityIssueCache().isDownloaded(1001));

        download.performClick();
        warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK the dialog finishes later rather than inside the click, hence the wait of up to
        // 2 s.
        assertTrue(TestDevice.idleUntil(dlg::isFinishing, 2000));
        assertDownloadStarted(1001);
    }

    /** J24: View online opens the reader at the page the reader last read. */
    @Test
    public void viewOnlineOpensReaderAtLastPage() throws Exception {
        DownloadDlgActivity dlg = openFreeIssue();
        CurrentPageHelper pages = CurrentPageHelper.getInstance(dlg);
        pages.postCurrentPage(1, 1001, 2);
        // The current page is stored asynchronously, so the test waits until it reads back as 2
        // before tapping View online.
        assertTrue(TestDevice.idleUntil(() -> pages.getCurrentPage(1, 1001) == 2, 5000));

        dlg.findViewById(R.id.dl_dlg_view_online_btn).performClick();

        Intent reader = LoginShelf.awaitStarted();
        assertEquals(PageActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1001, reader.getIntExtra("issueId", 0));
        // The -5 default keeps a missing pageNum extra from matching anything.
        assertEquals(2, reader.getIntExtra("pageNum", -5));
        assertTrue(dlg.isFinishing());
    }

    /** Taps the free issue's cover and opens the download dialog the login leads to, loaded. */
    private DownloadDlgActivity openFreeIssue() throws Exception {
        mShelf.tapCover(1001);
        return loaded(LoginShelf.start(DownloadDlgActivity.class, LoginShelf.awaitStarted()));
    }

    private static DownloadDlgActivity loaded(DownloadDlgActivity dlg) throws Exception {
        // Waits up to 10 s for the dialog's wait view to become GONE. That happens both when the
        // issue has loaded and when it could not be had.
        assertTrue(TestDevice.idleUntil(() -> dlg.findViewById(R.id.dl_dlg_wait).getVisibility() == View.GONE, 10000));
        return dlg;
    }

    /**
     * No wait is done here, so both states must already be set at the moment this is called.
     */
    private static void assertDownloadStarted(int issueId) {
        GalteRoApplication app = GalteRoApplication.getInstance();
        assertTrue(app.getMainActivityIssueCache().isDownloaded(issueId));
        assertFalse(app.isEntryToIssueEnabled(issueId));
    }
}
