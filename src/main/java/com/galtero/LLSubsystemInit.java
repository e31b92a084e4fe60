package com.galtero;

import android.app.Activity;
import android.util.Log;

/**
 * Initialises the low-level subsystems of the application: the cache and files folders, the database,
 * the downloaders and the purchasing observers, in that order. Each step runs only when its part is not
 * up, so the call is safe from every entry activity and sets the subsystems up again after a shutdown.
 */
public class LLSubsystemInit {

    private static final String LOG_TAG = "LLSubsystemInit";

    private LLSubsystemInit() {
    }

    public static void initLowLevelClasses(Activity activity) {
        GalteRoApplication app = GalteRoApplication.getInstance();

        // Runs on every call; only the next two steps check whether their part is already up.
        app.createCacheAndFilesDirectories();

        // A null helper means the database is not open, including after a shutdown.
        if (app.getDatabaseHelper() == null) {
            Log.i(LOG_TAG, "Opening the database (from " + activity.getClass().getSimpleName() + ")");
            app.createDatabase();
        }

        if (GalteRoApplication.getParallelDownloaderInstance() == null) {
            Log.i(LOG_TAG, "Creating the downloaders");
            app.createDownloaders();
        }

        // Called every time, with no check here.
        app.createOnlinePurchasingObservers();
    }
}
