/*
 * Mounts the SD card as a full one and starts the shelf, then waits for the app to start an exit
 * screen. It checks that screen's target, its message resource and that the shelf is finishing.
 * The exit screen is then built from that same intent, and its text and close button are checked.
 * tearDown ends the process before stopping the server.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;
import com.galtero.stubserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J12: a full SD card is a fatal storage error: every activity finishes and the exit screen says why. */
@RunWith(RobolectricTestRunner.class)
public class NoSDCardTest {

    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        // The argument 0 makes this the full-card case. The other tests call the no-argument
        // mount, under which the shelf starts normally.
        TestDevice.mountSDCard(0);
        mServer = ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        TestDevice.endProcess();
        mServer.stop();
    }

    @Test
    public void fullStorageEndsInTheExitScreen() throws Exception {
        ActivityController<MagazineActivity> shelf = Robolectric.buildActivity(MagazineActivity.class).setup();

        // A one-element array lets the lambda hand back the intent it found, since a lambda can
        // only capture effectively final locals.
        final Intent[] exit = new Intent[1];
        assertTrue(TestDevice.idleUntil(() -> {
            // Each call removes one intent from the application's started-activity queue. The poll
            // therefore stops on the first intent and keeps it in exit[0].
            exit[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return exit[0] != null;
        }, 10000));
        assertEquals(NoSDCardActivity.class.getName(), exit[0].getComponent().getClassName());
        // The message arrives as a resource id. The -1 default keeps a missing extra from
        // matching.
        assertEquals(R.string.exit_oninsufficientstorage, exit[0].getIntExtra("textResourceId", -1));
        assertTrue(shelf.get().isFinishing());

        NoSDCardActivity screen = Robolectric.buildActivity(NoSDCardActivity.class, exit[0]).setup().get();
        assertEquals(screen.getString(R.string.exit_oninsufficientstorage),
                ((TextView) screen.findViewById(R.id.noSDText)).getText().toString());
        ((Button) screen.findViewById(R.id.noSDButton)).performClick();
        // The button's click alone must finish the exit screen.
        assertTrue(screen.isFinishing());
    }
}
