package com.galtero;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.GalneRen.GalneRen.R;
import com.galtero.downloader.IssueCache;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.structure.News;
import com.galtero.stubserver.ContentServer;
import com.galtero.ui.IssueView;
import com.galtero.ui.adapter.IssueGalleryPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the content server stand-in, launches the manifest's launcher activity (the issue shelf)
 * under Robolectric, lets it load, and prints what the screen shows.
 * Run with {@code mvn -q test -Dtest=StartApp}; it is not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Setting the galtero.log system property sends Robolectric's log output to standard out.
        if (System.getProperty("galtero.log") != null) {
            ShadowLog.stream = System.out;
        }
        TestDevice.mountSDCard();
        ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
        try {
            ActivityController<MagazineActivity> controller = Robolectric.buildActivity(MagazineActivity.class).setup();
            MagazineActivity shelf = controller.get();
            View pager = shelf.findViewById(R.id.main_issues);
            // The loop polls at most 300 times, sleeping 100 ms each time, which is about 30
            // seconds plus idle time; if the shelf never loads, print still runs and reports
            // whatever is there.
            for (int i = 0; i < 300 && !shelfLoaded(pager); i++) {
                // Idling the main looper runs the work posted to it, and the sleep gives
                // background threads time to make progress.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            print(shelf, pager);
        } finally {
            server.stop();
        }
    }

    /**
     * Returns true only when the pager has at least one child and the magazine exists with at
     * least one issue, so both the views and the data must be ready.
     */
    static boolean shelfLoaded(View pager) {
        IssueListPartialDownloader.Magazine magazine =
                GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine();
        return ((android.view.ViewGroup) pager).getChildCount() > 0 && magazine != null && magazine.getIssueCount() > 0;
    }

    static void print(MagazineActivity shelf, View pager) {
        IssueListPartialDownloader.Magazine magazine =
                GalteRoApplication.getInstance().getIssueListPartialDownloader().getMagazine();
        StringBuilder out = new StringBuilder("\n=== GalteRo reader: the issue shelf ===\n");
        if (magazine == null) {
            out.append("(no issue list: the shelf did not load)\n");
        } else {
            out.append("Publication: ").append(magazine.getPublicationName()).append('\n');
            IssueCache cache = GalteRoApplication.getInstance().getMainActivityIssueCache();
            for (int i = 0; i < magazine.getIssueCount(); i++) {
                IssueListPartialDownloader.Magazine.Issue issue = magazine.getIssue(i);
                // A null issue is skipped but keeps its number: a null at index 1 prints "1." and
                // then "3.".
                if (issue == null) {
                    continue;
                }
                // Positions are printed 1-based, and the issue name is left-aligned and padded to
                // 12 characters.
                out.append(String.format("  %d. %-12s (issue %d, %s)%n", i + 1, issue.getIssueName(), issue.getIssueId(),
                        cache.isDownloaded(issue.getIssueId()) ? "downloaded" : "not downloaded"));
            }
        }
        android.view.ViewGroup group = (android.view.ViewGroup) pager;
        for (int p = 0; p < group.getChildCount(); p++) {
            Object tag = group.getChildAt(p).getTag();
            // Only children tagged as pager element structures count as shelf pages; they are
            // numbered by child index, so other children leave gaps in the numbering.
            if (tag instanceof IssueGalleryPagerAdapter.IssuePagerElementStructure) {
                IssueGalleryPagerAdapter.IssuePagerElementStructure page = (IssueGalleryPagerAdapter.IssuePagerElementStructure) tag;
                int shown = 0;
                for (int c = 0; c < page.getCoverNum(); c++) {
                    IssueView cover = page.getCoverViewAt(c);
                    // Only enabled covers are counted, so a page with disabled cover slots reports
                    // fewer covers than getCoverNum.
                    if (cover.isEnabled()) {
                        shown++;
                    }
                }
                out.append("Shelf page ").append(p + 1).append(": ").append(shown).append(" cover(s)\n");
            }
        }
        String news = News.getInstance().getMagazineNewsUrl();
        if (news != null) {
            // peekNextStartedActivity leaves the intent queued, and any started activity is taken
            // to mean the news opened in the browser.
            Intent browser = shadowOf(shelf).peekNextStartedActivity();
            boolean inDeck = shelf.getDeck() != null && shelf.getDeck().getVisibility() == View.VISIBLE;
            // The media deck check takes precedence over the browser check; when neither holds,
            // nothing follows the URL.
            out.append("Publication news: ").append(news).append(inDeck ? " (in the media deck)"
                    : browser != null ? " (opened in the browser)" : "").append('\n');
        }
        EditText search = (EditText) shelf.findViewById(R.id.search_titles);
        out.append("Title filter field: ").append(search.getVisibility() == View.VISIBLE ? "shown" : "hidden").append('\n');
        System.out.println(out);
    }
}
