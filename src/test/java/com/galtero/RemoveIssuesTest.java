/*
 * Exercises removing a downloaded issue end to end: setUp mounts the SD card and starts the stub
 * content server, the test opens the shelf, downloads the free issue, reaches the remove screen
 * through the shelf's options menu, marks the only listed issue and presses remove. It then checks
 * that the download record, the cached page image and the offline keyword rows are gone, that the
 * menu item is hidden, and that the cover asks for login again.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.origin.FileCache;
import com.galtero.origin.IssueDownload;
import com.galtero.stubserver.ContentServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** J26: removing downloaded issues from the shelf's menu. */
@RunWith(RobolectricTestRunner.class)
public class RemoveIssuesTest {

    private static final int FREE_ISSUE = 1001;

    private ContentServer mServer;
    private ActivityController<MagazineActivity> mShelf;

    @Before
    public void setUp() throws Exception {
        TestDevice.mountSDCard();
        mServer = ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        // mShelf stays null when the test fails before the shelf starts, so only a started shelf
        // is closed.
        if (mShelf != null) {
            FullDownloadSupport.closeApp(mShelf);
        }
        TestDevice.endProcess();
        mServer.stop();
    }

    @Test
    public void removeDownloadedIssueFromShelfMenu() throws Exception {
        mShelf = FullDownloadSupport.startShelf();
        MagazineActivity shelf = mShelf.get();
        FullDownloadSupport.downloadIssue(FREE_ISSUE);
        // The page image's cache file name is taken while the issue is still stored, so the file
        // can be checked for deletion afterwards.
        String pageFile = FileCache.getInstance().checkFile(IssueDownload.loadIssueFromDB(FREE_ISSUE).getPageAt(0).getIPhoneImageUrl()).getFileName();

        RoboMenu menu = new RoboMenu(shelf);
        // Created then prepared in that order, as the framework does, so item 0's visibility
        // reflects the downloaded issue.
        shelf.onCreateOptionsMenu(menu);
        shelf.onPrepareOptionsMenu(menu);
        assertTrue(menu.getItem(0).isVisible());
        shelf.onOptionsItemSelected(menu.getItem(0));
        Intent remove = shadowOf(shelf).getNextStartedActivity();
        assertEquals(RemoveIssuesActivity.class.getName(), remove.getComponent().getClassName());

        RemoveIssuesActivity activity = Robolectric.buildActivity(RemoveIssuesActivity.class, remove).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.removeIssuesListView);
        // The list's adapter is set after setup returns, so the test idles the looper until it
        // exists.
        assertTrue(TestDevice.idleUntil(() -> list.getAdapter() != null, 5000));
        // Builds the row views so getChildAt(0) returns the issue's row.
        shadowOf(list).populateItems();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("May 2015", ((TextView) list.getChildAt(0).findViewById(R.id.issueName)).getText().toString());
        assertEquals("4 Pages", ((TextView) list.getChildAt(0).findViewById(R.id.numPages)).getText().toString());

        ((CheckBox) list.getChildAt(0).findViewById(R.id.deleteMark)).performClick();
        ((Button) activity.findViewById(R.id.removeIssuesButton)).performClick();
        assertTrue(TestDevice.idleUntil(() -> activity.isFinishing(), 5000));

        assertFalse(FullIssueDownloadProcessor.getInstance().isAlreadyLoaded(FREE_ISSUE));
        assertFalse(new File(pageFile).exists());
        // Zero keyword rows left for the issue shows its search data was deleted too.
        assertEquals(0, FullDownloadSupport.count("offline_keywords", "id=" + FREE_ISSUE));
        shelf.onPrepareOptionsMenu(menu);
        // With no downloaded issue left, the same menu item is hidden.
        assertFalse(menu.getItem(0).isVisible());
        // the cover asks for the login again
        FullDownloadSupport.coverOf(shelf, FREE_ISSUE).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
    }
}
