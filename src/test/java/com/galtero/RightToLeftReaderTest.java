/*
 * Runs the reader on a copy of the sample data whose publication settings are switched to
 * right-to-left, then checks page order and swipe direction in the page gallery. setUp must
 * rewrite publication.properties before ReaderDevice.start reads it, and tearDown stops the device
 * that setUp started. The single test opens the free issue at page index 1, expects it at gallery
 * position 2, swipes forward and waits for page 0.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J28, J29 for a right-to-left publication (the sample publication with right_to_left set). */
@RunWith(RobolectricTestRunner.class)
public class RightToLeftReaderTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private ReaderDevice mDevice;

    @Before
    public void setUp() throws Exception {
        File data = ReaderDevice.copyOfSampleData(mFolder.newFolder("data"));
        Path publication = data.toPath().resolve("publication.properties");
        String text = new String(Files.readAllBytes(publication), StandardCharsets.UTF_8);
        // The replace only matches the exact text right_to_left=false. If the file lacks it, the
        // text is written back unchanged.
        Files.write(publication, text.replace("right_to_left=false", "right_to_left=true").getBytes(StandardCharsets.UTF_8));
        // Started only after the rewrite, so the device reads the right-to-left setting.
        mDevice = ReaderDevice.start(data);
    }

    @After
    public void tearDown() {
        mDevice.stop();
    }

    /** The pages stand in reverse order in the gallery; a finger's swipe from right to left goes back a page. */
    @Test
    public void pagesRunFromRightToLeft() throws Exception {
        PageActivity reader = ReaderDevice.openAt(ReaderDevice.FREE_ISSUE, 1);
        // In the reversed gallery, page index 1 is not at position 1 but at position 2.
        assertEquals(2, ReaderDevice.gallery(reader).getSelectedItemPosition());

        // A forward swipe in the reversed gallery leads back towards page index 0.
        ReaderDevice.swipeToNext(ReaderDevice.gallery(reader));

        // Polls for up to 5000 ms, because the page change happens asynchronously.
        assertTrue(ReaderDevice.waitFor(() -> ReaderDevice.isShown(reader, 0), 5000));
    }
}
