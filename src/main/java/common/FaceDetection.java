package common;

import android.graphics.PointF;
import android.graphics.Rect;

public class FaceDetection {
    public Rect bounds;
    /**
     * 29 points; index 27 is the upper-lip centre and 28 the lower-lip centre.
     */
    public PointF[] landmarks;

    /**
     * FaceSample treats any landmark array that is not exactly 29 long as having no key points.
     */
    public FaceDetection(Rect bounds, PointF[] landmarks) {
        this.bounds = bounds;
        this.landmarks = landmarks;
    }
}
