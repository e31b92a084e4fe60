package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the application starts from the manifest and its onCreate runs to the end with the real resources. */
@RunWith(RobolectricTestRunner.class)
public class GalteRoApplicationTest {

    @Test
    public void applicationStartsFromManifest() {
        // Robolectric creates the application class named in the manifest.
        GalteRoApplication app = (GalteRoApplication) RuntimeEnvironment.getApplication();

        assertSame(app, GalteRoApplication.getInstance());
        assertNotNull(app.getMainBackgroundBitmap());
        assertTrue(app.getApplicationUUID().length() > 0);
        // onCreate installs a java.net.CookieManager as the process-wide cookie handler.
        assertTrue(CookieHandler.getDefault() instanceof java.net.CookieManager);
        // the last statement of onCreate
        assertNotNull(app.getGlobalSingleTaskExecutor());
        // the shipped settings enable Google Play purchasing only
        assertTrue(app.isGooglePlayIAPEnabled());
        assertEquals(false, app.isAmazonIAPEnabled());
    }

    @Test
    public void applicationIdIsKeptAcrossStarts() {
        // Two separate storage objects return the same id, so the id is persisted rather than made
        // per instance.
        String first = new PersistentUUIDStorage(RuntimeEnvironment.getApplication()).getApplicationUUID();
        String second = new PersistentUUIDStorage(RuntimeEnvironment.getApplication()).getApplicationUUID();
        assertEquals(first, second);
        // The application hands out that same persisted id.
        assertEquals(first, GalteRoApplication.getInstance().getApplicationUUID());
    }
}
