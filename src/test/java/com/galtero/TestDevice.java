package com.galtero;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.galtero.db.DBHelper;
import com.galtero.downloader.QueuedIssueInfo;
import com.galtero.origin.FileCache;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Test support: the device the app runs on (a mounted SD card with free space) and waiting for background work. */
public final class TestDevice {

    private TestDevice() {
    }

    /**
     * The SD card: one folder that outlives each test, as a card outlives an app's start; the app keeps its folders
     * on it for the life of the process.
     */
    private static final File SD_CARD = new File("target/sdcard").getAbsoluteFile();

    /** The SD card is mounted and has about 2 GB free (4 KB blocks). */
    public static void mountSDCard() {
        // 500000 free blocks of 4096 bytes are 2,048,000,000 bytes, about 2 GB.
        mountSDCard(500000);
    }

    /** The SD card is mounted with the given number of free 4 KB blocks. */
    public static void mountSDCard(int freeBlocks) {
        // The return value is ignored: an existing folder is kept, with what earlier tests left in
        // it.
        SD_CARD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SD_CARD.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The card has 1000000 blocks, about 4 GB. Free and available are the same count, so
        // nothing is reserved. A freeBlocks above 1000000 would give more free space than the card
        // holds.
        ShadowStatFs.registerStats(SD_CARD, 1000000, freeBlocks, freeBlocks);
    }


    /**
     * The process ends with the test. Work still running after the app's exit may reopen the database helper,
     * whose connections Robolectric closes after each test, and the process-wide singletons that the app never
     * drops (the download queue's worker, the file cache) hold on to that test's state: the next test must start
     * with none of them, as a new process would.
     */
    public static void endProcess() {
        DBHelper.getDBInstance().shutdown();
        forget(QueuedIssueInfo.class, "mInstance");
        forget(FileCache.class, "inst");
    }

    /**
     * Clears the static field. A renamed or missing field fails with IllegalStateException rather
     * than leaving the old instance in place.
     */
    private static void forget(Class<?> type, String staticField) {
        try {
            Field field = type.getDeclaredField(staticField);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A timeout is stretched by this factor: the background work is slower on a loaded 2-core machine. */
    static final int LOAD_ALLOWANCE = 3;

    /** Runs the main looper until the condition holds or the time is up; returns the condition's last value. */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // With a 3000 ms timeout the loop waits up to 9000 ms.
        long end = System.currentTimeMillis() + timeoutMillis * LOAD_ALLOWANCE;
        while (true) {
            if (ShadowChoreographer.isPaused()) {
                // frames come only with the clock (ReaderDevice)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.call()) {
                return true;
            }
            // The deadline is tested after the condition, so a condition that turns true in the
            // last round still returns true.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Gives the background threads, which run outside the looper, time before the next
            // round.
            Thread.sleep(20);
        }
    }
}
