// Stand-in for the Norvanex engine's host activity, which owns the GL view and the Lua VM.
// Here it only keeps the context and the virtual-button setting.
package org.norvanex.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class NorvanexActivity extends Activity {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public void setEnableVirtualButton(boolean enabled) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }
}
