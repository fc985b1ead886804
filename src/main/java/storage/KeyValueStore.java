/*
 * Reads and writes strings in the private share_trace preferences of the application held by
 * AppTrace. A missing key reads as null, and writes are applied asynchronously.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import app.AppTrace;

public class KeyValueStore {
    private static final String PREFERENCES_NAME = "share_trace";

    private static SharedPreferences preferences() {
        // The preferences are fetched again on every call, so AppTrace must hold the application
        // before any read or write.
        return AppTrace.getInstance().getApplication().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return preferences().getString(key, null);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}
