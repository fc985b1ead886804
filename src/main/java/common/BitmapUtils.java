package common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtils {
    /**
     * The smallest size at least width by height, else the largest size offered.
     */
    public static Size chooseOptimalSize(Size[] choices, int width, int height) {
        Size smallestFit = null;
        Size largest = null;
        for (Size size : choices) {
            // Areas are long so that large sizes cannot overflow int. On equal areas the earlier
            // size stays.
            long area = (long) size.getWidth() * size.getHeight();
            if (largest == null || area > (long) largest.getWidth() * largest.getHeight()) {
                largest = size;
            }
            if (size.getWidth() >= width && size.getHeight() >= height &&
                    (smallestFit == null || area < (long) smallestFit.getWidth() * smallestFit.getHeight())) {
                smallestFit = size;
            }
        }
        return smallestFit != null ? smallestFit : largest;
    }

    /**
     * Writes the bitmap as JPEG and returns the number of bytes written.
     */
    public static int writeImage(Bitmap bitmap, OutputStream out) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Buffered first so the byte count can be returned; out is left open.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        jpeg.writeTo(out);
        return jpeg.size();
    }

    /**
     * Scales so that the longest edge is at most maxEdge, keeping the aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxEdge) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Returns the same instance when no scaling is needed, so the result may not be a copy.
        if (longest <= maxEdge) return bitmap;
        // 720x960 with maxEdge 300 scales by 0.3125 to 225x300.
        float scale = (float) maxEdge / longest;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * A transparent bitmap with each face box and its landmarks drawn.
     */
    public static Bitmap drawFaces(int width, int height, FaceDetection[] detections) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        for (FaceDetection detection : detections) {
            canvas.drawRect(detection.bounds, paint);
            // Boxes are drawn even when a detection has no landmarks.
            if (detection.landmarks == null) continue;
            for (PointF point : detection.landmarks) {
                canvas.drawCircle(point.x, point.y, 1.5f, paint);
            }
        }
        return bitmap;
    }
}
