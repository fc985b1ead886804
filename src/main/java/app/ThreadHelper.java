/*
 * Shares one two-thread background pool and a lazily created main-looper Handler across callers.
 */
package app;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadHelper {
    public static final Object lock = new Object();
    public static final ExecutorService executor = Executors.newScheduledThreadPool(2);
    public static Handler mainHandler;

    public static Handler getMainHandler() {
        // The lock means concurrent first calls create a single Handler, which they all receive.
        synchronized (lock) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            return mainHandler;
        }
    }

    public static void execute(Runnable task) {
        // Null tasks are dropped without error.
        if (task != null && executor != null) {
            executor.execute(task);
        }
    }
}
