/*
 * Resource ids of the root, content and loading-image views, gathered as constants.
 */
package common;

import org.norvanex.lua.R;

public class ViewIds {
    public static final int ROOT = R.id.root;
    public static final int CONTENT = R.id.content;
    public static final int LOADING_IMAGE = R.id.loading_image;
}
