/*
 * Copies the sample data into a per-test temporary folder, removes one page image, and starts a
 * reader device on that copy. The test then cuts connectivity and opens the reader on that page,
 * so the image can only come from the network. It waits for the alert, compares its message with
 * the no-connection string, presses OK and expects the reader to finish. The TemporaryFolder rule
 * keeps each run's copy separate, so deleting the file never touches the shared sample data.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.GalneRen.GalneRen.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J34: a page whose image cannot be had while the device is offline ends the reading with the no-connection notice. */
@RunWith(RobolectricTestRunner.class)
public class NoConnectionTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private ReaderDevice mDevice;

    @Before
    public void setUp() throws Exception {
        // the sample publication without the image of page 1 of issue 1001
        File data = ReaderDevice.copyOfSampleData(mFolder.newFolder("data"));
        // Without this deletion the stored image would be drawn and no notice would appear.
        Files.delete(data.toPath().resolve("pub/1001/pages/1.jpg"));
        mDevice = ReaderDevice.start(data);
    }

    @After
    public void tearDown() {
        mDevice.stop();
    }

    @Test
    public void missingPageWhileOfflineShowsTheNoticeAndOkCloses() throws Exception {
        // the shelf went to the background and was destroyed; the device lost its connection
        mDevice.destroyShelf();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, the connectivity manager reports that there is no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        PageActivity reader = ReaderDevice.openReader(ReaderDevice.FREE_ISSUE, 0).get();

        // The alert comes after background loading, so this polls for up to 8000 ms. It requires
        // the dialog to be showing, not merely created.
        assertTrue(ReaderDevice.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 8000));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reader.getString(R.string.noconnection_alert),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finishing may follow the click later on the looper, so this polls for 2000 ms rather
        // than checking once.
        assertTrue(ReaderDevice.waitFor(reader::isFinishing, 2000));
    }
}
