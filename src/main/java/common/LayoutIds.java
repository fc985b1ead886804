/*
 * Resource ids of the face screen's main and loading layouts.
 */
package common;

import org.norvanex.lua.R;

public class LayoutIds {
    public static final int MAIN = R.layout.face_main;
    public static final int LOADING = R.layout.face_loading;
}
