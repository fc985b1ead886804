// Stand-in for the engine's native library loader; there is no native engine library here.
package org.norvanex.lib;

import android.util.Log;

public class SharedLoader {
    public static void load() {
        Log.i("SharedLoader", "no native engine to load");
    }
}
