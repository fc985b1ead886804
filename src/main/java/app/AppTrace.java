/*
 * A lazily created, process-wide singleton that holds trace and session state, the Application
 * reference and a main-thread Handler, and checks whether a trace init value has been stored.
 */
package app;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import storage.KeyValueStore;

public class AppTrace {
    public String traceKey;
    /**
     * Volatile so that the double-checked locking in getInstance hands a fully constructed object
     * to other threads.
     */
    public static volatile AppTrace instance;
    public String sessionId;
    public boolean initialized;
    public android.app.Application application;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public int timeoutMillis = 10000;
    public int retryDelayMillis = 1500;

    public static AppTrace getInstance() {
        if (instance == null) {
            synchronized (AppTrace.class) {
                if (instance == null) {
                    instance = new AppTrace();
                }
            }
        }
        return instance;
    }

    public android.app.Application getApplication() {
        return application;
    }

    // True while no trace init value has been stored yet
    public boolean needsTraceInit() {
        return TextUtils.isEmpty(KeyValueStore.getString("share_trace_init"));
    }
}
