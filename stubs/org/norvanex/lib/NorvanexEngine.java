// Stand-in for the Norvanex engine. There is no GL thread here, so work meant for it runs on the
// main looper.
package org.norvanex.lib;

import android.os.Handler;
import android.os.Looper;

public class NorvanexEngine {
    public static void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
