/*
 * Wraps one camera frame and its face detection, and in the constructor classifies the pose
 * against the frame size and measures mouth opening from the lip landmarks. A detection without
 * exactly 29 landmarks gets NO_KEY_POINTS and keeps a zero score. Otherwise the box width must be
 * 30% to 80% of the frame width, and the box centre must lie within 15% of the frame width from
 * the frame centre.
 */
package com.zenterix.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import common.FaceDetection;

public class FaceSample implements Cloneable {
    public enum Status { OK, NONE, OFF_CENTER_POINT, TOO_LARGE, TOO_SMALL, NO_KEY_POINTS }

    public Bitmap image;
    public FaceDetection detection;
    /**
     * Mouth opening: the gap between the lip centres as a percentage of the face height.
     */
    public float score;
    public Status status;

    public FaceSample(Bitmap frame, FaceDetection detection, int width, int height) {
        this.image = frame;
        this.detection = detection;
        Rect bounds = detection.bounds;
        if (detection.landmarks == null || detection.landmarks.length != 29) {
            status = Status.NO_KEY_POINTS;
            return;
        }
        // A zero-height box would divide by zero, so its score stays 0.
        if (bounds.height() > 0) {
            score = 100f * (detection.landmarks[28].y - detection.landmarks[27].y) / bounds.height();
        }
        float offset = (float) Math.hypot(bounds.exactCenterX() - width / 2f, bounds.exactCenterY() - height / 2f);
        // Example with a 300 px frame: widths from 90 to 240 pass, and the box centre may sit up
        // to 45 px from (150, 150).
        if (bounds.width() < width * 0.3f) {
            status = Status.TOO_SMALL;
        } else if (bounds.width() > width * 0.8f) {
            status = Status.TOO_LARGE;
        } else if (offset > width * 0.15f) {
            status = Status.OFF_CENTER_POINT;
        } else {
            status = Status.OK;
        }
    }

    public boolean isLive() {
        return status == Status.OK;
    }

    @Override
    public FaceSample clone() {
        try {
            return (FaceSample) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
