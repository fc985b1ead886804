// Stand-in for the engine's Lua bridge. There is no Lua VM here: each call is logged under the tag
// LuaBridge, which is where a run or a test reads what Lua would have been handed.
package org.norvanex.lib;

import android.util.Log;

public class LuaBridge {
    public static final String TAG = "LuaBridge";

    public static void callLuaFunctionWithString(int functionId, String value) {
        Log.i(TAG, "call " + functionId + " " + value);
    }

    public static void releaseLuaFunction(int functionId) {
        Log.i(TAG, "release " + functionId);
    }
}
