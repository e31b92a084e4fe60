package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import com.GalneRen.GalneRen.R;
import com.galtero.downloader.IssueListPartialDownloader;
import com.galtero.structure.News;
import com.galtero.ui.IssueView;
import com.galtero.ui.adapter.IssueGalleryPagerAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test support for the login area: a tap on an issue's cover on the shelf, and the activities it leads to. */
final class LoginShelf {

    /**
     * Started at the first tapCover and reused by later taps. It stays null if no cover was
     * tapped, and exit then skips the shutdown.
     */
    private ActivityController<MagazineActivity> mShelf;

    /** Taps the issue's cover on the shelf (started at the first tap) and starts the LoginActivity it asks for. */
    LoginActivity tapCover(int issueId) throws Exception {
        if (mShelf == null) {
            mShelf = Robolectric.buildActivity(MagazineActivity.class).setup();
        }
        View pager = mShelf.get().findViewById(R.id.main_issues);
        // A cover counts only once it shows this issue and has its click listener. A tap before
        // then would start nothing.
        if (!TestDevice.idleUntil(() -> cover(pager, issueId) != null, 10000)) {
            throw new AssertionError("the shelf shows no cover of issue " + issueId);
        }
        // getNextStartedActivity removes each intent it returns, so this loop empties the queue.
        // The intent read after the click is then the tap's own.
        while (started() != null) {
            // the shelf's own starts (the publication news) are not the tap's
        }
        cover(pager, issueId).performClick();
        Intent login = started();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    /**
     * Closes the shelf and ends the app as a process end does: its subsystems shut down as on its Back exit
     * (MagazineActivity.onDestroy) and its static folders, which point into this test's SD card, are forgotten,
     * so that the next test's application starts afresh.
     */
    void exit() throws Exception {
        if (mShelf != null) {
            mShelf.pause().stop().destroy();
            News.resetNews();
            GalteRoApplication.getInstance().shutdownDownloaders();
            GalteRoApplication.getInstance().shutdownDatabase();
        }
        // Cleared even when no shelf was started, because the folders may point into the SD card
        // this test mounted.
        for (String name : new String[] { "cache", "files" }) {
            Field f = GalteRoApplication.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Waits until the app starts an activity; returns its intent. */
    static Intent awaitStarted() throws Exception {
        return awaitStarted(10000);
    }

    /** Waits until the app starts an activity; returns its intent, or null when none was started in time. */
    static Intent awaitStarted(long timeoutMillis) throws Exception {
        // One-element array because the lambda cannot assign a local. It keeps the last poll,
        // which is null on a timeout.
        Intent[] found = new Intent[1];
        TestDevice.idleUntil(() -> (found[0] = started()) != null, timeoutMillis);
        return found[0];
    }

    /** Starts the activity of an intent the app started, as Android would. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // A wrong target fails here, before any activity is built from the intent.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent started() {
        // Returns and removes the oldest intent started through the application, or null when none
        // is queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Searches only the pager's current child pages. Returns null when none of them holds a
     * clickable cover of the issue.
     */
    private static IssueView cover(View pager, int issueId) {
        ViewGroup group = (ViewGroup) pager;
        for (int p = 0; p < group.getChildCount(); p++) {
            Object tag = group.getChildAt(p).getTag();
            if (!(tag instanceof IssueGalleryPagerAdapter.IssuePagerElementStructure)) {
                continue;
            }
            IssueGalleryPagerAdapter.IssuePagerElementStructure page = (IssueGalleryPagerAdapter.IssuePagerElementStructure) tag;
            for (int c = 0; c < page.getCoverNum(); c++) {
                IssueView cover = page.getCoverViewAt(c);
                Object issue = cover.getTag();
                if (issue instanceof IssueListPartialDownloader.Magazine.Issue
                        && ((IssueListPartialDownloader.Magazine.Issue) issue).getIssueId() == issueId
                        && cover.hasOnClickListeners()) {
                    return cover;
                }
            }
        }
        return null;
    }
}
