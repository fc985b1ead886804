package common;

import android.graphics.Color;

public class Config {
    public static int previewWidth;
    public static int previewHeight;
    public static boolean showScore = false;
    /**
     * Read on every draw of FaceOverlayView, so a change shows on its next redraw.
     */
    public static int backgroundColor = Color.rgb(0xF2, 0xF4, 0xF7);
    /**
     * Base URL of the face server; the request path adds the project id and the first image size.
     */
    public static String serverUrl = "http://127.0.0.1:8090";
    public static String projectId;
}
