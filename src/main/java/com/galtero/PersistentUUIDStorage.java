package com.galtero;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Keeps one random UUID per installation, generated on first use and stored in its own
 * shared preferences file, so it stays the same across starts.
 */
public class PersistentUUIDStorage {

    private static final String LOG_TAG = "PersistentUUIDStorage";

    private static final String PREFS_NAME = "persistent_uuid";

    private static final String KEY_APPLICATION_UUID = "application_uuid";

    private final SharedPreferences mPrefs;

    public PersistentUUIDStorage(Context ctx) {
        mPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Returns the installation's UUID, creating and storing it the first time. */
    public synchronized String getApplicationUUID() {
        String uuid = mPrefs.getString(KEY_APPLICATION_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // If the commit fails, the UUID is still returned, but a later call with the same
            // preferences will create a new one.
            if (!mPrefs.edit().putString(KEY_APPLICATION_UUID, uuid).commit()) {
                Log.w(LOG_TAG, "Could not store the application UUID");
            }
        }
        return uuid;
    }
}
