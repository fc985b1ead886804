/*
 * Passes values to Lua functions known by integer handles, posting every call and every handle
 * release to the engine's GL thread instead of running it on the caller's thread. Integers travel
 * as their decimal text and intent data as its URI string.
 */
package bridge;

import android.content.Intent;

import org.norvanex.lib.LuaBridge;
import org.norvanex.lib.NorvanexEngine;

public class BridgeCallbacks {
    /**
     * Lua function that receives the data of a launch or new intent; -1 when none waits.
     */
    public static int pendingCallback = -1;

    public static void call(int fnHandle, int param) {
        callWithString(fnHandle, String.valueOf(param));
    }

    public static void dispose(final int fnHandle) {
        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LuaBridge.releaseLuaFunction(fnHandle);
            }
        });
    }

    public static void handleIntent(Intent intent) {
        // Returns quietly when there is no intent, no data URI or no registered callback, so such
        // intents are dropped rather than kept for later.
        if (intent == null || intent.getData() == null || pendingCallback == -1) {
            return;
        }
        callWithString(pendingCallback, intent.getData().toString());
    }

    private static void callWithString(final int fnHandle, final String value) {
        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LuaBridge.callLuaFunctionWithString(fnHandle, value);
            }
        });
    }
}
