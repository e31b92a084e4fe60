package com.galtero;

import android.content.Intent;
import android.view.View;

import com.GalneRen.GalneRen.R;
import com.galtero.db.LocalPreferences;
import com.galtero.stubserver.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test support for the page reader: the content server, the loaded shelf, and the reader opened as the app opens it. */
final class ReaderDevice {

    private ReaderDevice() {
    }

    /** Mounts the SD card, starts the content server and lets the shelf load the issue list (the reader looks issues up there). */
    static ContentServer startWithShelf() throws Exception {
        TestDevice.mountSDCard();
        ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
        ActivityController<MagazineActivity> shelf = Robolectric.buildActivity(MagazineActivity.class).setup();
        final View pager = shelf.get().findViewById(R.id.main_issues);
        TestDevice.idleUntil(() -> StartApp.shelfLoaded(pager), 10000);
        // the first-time help (J61) was dismissed with "do not show again"
        LocalPreferences.getInstance().putHelpDontNextShow(true);
        return server;
    }

    /** The reader started with the extras "View online" puts (DownloadDlgActivity): issue id and page number. */
    static ActivityController<PageActivity> openReader(int issueId, int pageNum) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageActivity.class);
        intent.putExtra("issueId", issueId);
        intent.putExtra("pageNum", pageNum);
        return Robolectric.buildActivity(PageActivity.class, intent).setup();
    }
}
