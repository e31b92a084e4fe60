package com.galtero;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.GalneRen.GalneRen.R;
import com.galtero.origin.IssueDownload;
import com.galtero.ui.toolbar.ToolBarState;

import org.robolectric.Robolectric;

/**
 * Test support for the reader's side screens: the shelf and an issue loaded the way the app loads them.
 * The app keeps its downloaders, database and preferences in static singletons that outlive a test's
 * application, so each test class has one test (pom.xml runs each class in a fresh JVM).
 */
final class ScreensSupport {

    static final int FREE_ISSUE = 1001;
    static final int PREVIEW_ISSUE = 1003;

    private ScreensSupport() {
    }

    /** Starts the shelf (MagazineActivity) and waits until it has the issue list. */
    static MagazineActivity openShelf() throws Exception {
        // setup() takes the activity through create, start and resume.
        MagazineActivity shelf = Robolectric.buildActivity(MagazineActivity.class).setup().get();
        final View pager = shelf.findViewById(R.id.main_issues);
        // The result is ignored. After 10 s the method returns even without a loaded shelf.
        TestDevice.idleUntil(() -> StartApp.shelfLoaded(pager), 10000);
        return shelf;
    }

    /** Loads the issue descriptor into the DB (IssueDownload, as the reader does) and waits for it. */
    static void loadIssue(int issueId) throws Exception {
        // An array holds the flag so the anonymous handler can set it.
        final boolean[] done = new boolean[1];
        // The handler runs on the main looper, so its messages are delivered while idleUntil idles
        // that looper.
        new IssueDownload(issueId, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each message overwrites the flag, so a later message of another kind sets it
                // back to false.
                done[0] = msg.what == IssueDownload.MSG_ISSUE_RECEIVED;
            }
        });
        if (!TestDevice.idleUntil(() -> done[0], 10000)) {
            throw new AssertionError("issue " + issueId + " not loaded");
        }
    }

    /** The reader's toolbar state (PageActivity sets it when it shows a page). */
    static void readerAt(int issueId, int pageIndex, int pageId) {
        ToolBarState s = ToolBarState.getInstance();
        s.set("issueId", issueId);
        s.set("pageNum", pageIndex);
        s.set("pageId", pageId);
    }

    /** Waits until the list has at least n rows laid out. */
    static boolean waitForRows(ListView lv, int n) throws Exception {
        return TestDevice.idleUntil(() -> {
            if (lv.getAdapter() == null || lv.getAdapter().getCount() < n) {
                return false;
            }
            // The list is laid out at a fixed 480 x 800 so its rows are created. Without a layout,
            // the child count stays below n.
            lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            lv.layout(0, 0, 480, 800);
            return lv.getChildCount() >= n;
        }, 8000);
    }
}
