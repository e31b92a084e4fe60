package com.galtero;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;

import com.GalneRen.GalneRen.R;
import com.galtero.db.DBHelper;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.ui.IssueView;
import com.galtero.ui.adapter.IssueGalleryPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test support for the full-download area: the device, the shelf and its covers, the app's tables. */
final class FullDownloadSupport {

    /**
     * Static helpers only; never instantiated.
     */
    private FullDownloadSupport() {
    }

    /** Starts the issue shelf and waits until its covers are shown. */
    static ActivityController<MagazineActivity> startShelf() throws Exception {
        ActivityController<MagazineActivity> shelf = Robolectric.buildActivity(MagazineActivity.class).setup();
        final View pager = shelf.get().findViewById(R.id.main_issues);
        // The shelf counts as started only once its covers are shown; this waits up to 10000 ms.
        assertTrue(TestDevice.idleUntil(() -> StartApp.shelfLoaded(pager), 10000));
        return shelf;
    }

    /** Closes the app with the shelf's Back key: the shelf's end shuts the downloaders and the database down. */
    static void closeApp(ActivityController<MagazineActivity> shelf) {
        // Back comes first so the shelf ends through its own Back handling, as a user would close
        // it; the lifecycle calls then take the activity down.
        shelf.get().onBackPressed();
        shelf.pause().stop().destroy();
    }

    /** The shelf's cover of an issue, once the shelf has bound it. */
    static IssueView coverOf(MagazineActivity shelf, int issueId) throws Exception {
        // A one-element array lets the lambda store the cover it finds.
        final IssueView[] found = new IssueView[1];
        TestDevice.idleUntil(() -> (found[0] = findCover(shelf, issueId)) != null, 5000);
        // idleUntil's result is ignored so that a timeout fails here with the issue id in the
        // message.
        if (found[0] == null) {
            throw new AssertionError("no cover of issue " + issueId);
        }
        return found[0];
    }

    private static IssueView findCover(MagazineActivity shelf, int issueId) {
        for (IssueView cover : covers(shelf)) {
            // Covers the shelf has not bound yet have no tag and are passed over.
            if (cover.getTag() != null && ((IssueListPartialDownloader.Magazine.Issue) cover.getTag()).getIssueId() == issueId) {
                return cover;
            }
        }
        return null;
    }

    /** Number of covers the shelf shows. */
    static int shownCovers(MagazineActivity shelf) {
        int n = 0;
        for (IssueView cover : covers(shelf)) {
            // Only enabled covers bound to an issue are counted.
            if (cover.isEnabled() && cover.getTag() != null) {
                n++;
            }
        }
        return n;
    }

    private static List<IssueView> covers(MagazineActivity shelf) {
        List<IssueView> ret = new ArrayList<IssueView>();
        ViewGroup pager = (ViewGroup) shelf.findViewById(R.id.main_issues);
        for (int p = 0; p < pager.getChildCount(); p++) {
            Object tag = pager.getChildAt(p).getTag();
            // Only pager children tagged with a page structure hold covers; a page can hold
            // several of them.
            if (tag instanceof IssueGalleryPagerAdapter.IssuePagerElementStructure) {
                IssueGalleryPagerAdapter.IssuePagerElementStructure page = (IssueGalleryPagerAdapter.IssuePagerElementStructure) tag;
                for (int c = 0; c < page.getCoverNum(); c++) {
                    ret.add(page.getCoverViewAt(c));
                }
            }
        }
        return ret;
    }

    /** Starts the full download as the download dialog's button does (FullIssueDownloadProcessor) and waits for its end. */
    static void downloadIssue(int issueId) throws Exception {
        // Magazine id 1, as FullDownloadTest passes it; waits up to 10000 ms for the issue to be
        // stored.
        FullIssueDownloadProcessor.getInstance().fullDownload(1, issueId, false);
        assertTrue(TestDevice.idleUntil(() -> FullIssueDownloadProcessor.getInstance().isAlreadyLoaded(issueId), 10000));
    }

    /** Rows of one of the app's tables. */
    static int count(String table, String where) {
        DBHelper helper = DBHelper.getDBInstance();
        // The queue and the full-issue tables live in their own databases; every other table is
        // read from the main one.
        SQLiteDatabase db = "fullissuequeue".equals(table) ? helper.getQueuedIssueDB()
                : "fullissues".equals(table) ? helper.getFullIssueDB() : helper.getReadableDB();
        // The where text is raw SQL with no arguments, e.g. "issue_id=1001"; count() always
        // returns exactly one row.
        Cursor c = db.query(table, new String[] { "count()" }, where, null, null, null, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }
}
