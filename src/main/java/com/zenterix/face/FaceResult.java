/*
 * Result codes reported when face verification ends, covering success, failure, cancellation and
 * two permission outcomes, plus the single static listener that receives them.
 */
package com.zenterix.face;

public class FaceResult {
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int CANCELLED = 2;
    public static final int PERMISSION_REJECTED = 3;
    public static final int PERMISSION_CANCELLED = 4;

    /**
     * Read when the face screen finishes; FaceVerify.start sets it.
     */
    public static ResultListener listener;

    public interface ResultListener {
        void onResult(int code, String message);
    }
}
