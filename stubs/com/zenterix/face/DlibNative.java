// Stand-in for the native face model (a dlib library and its model file), which can't be had here.
// It finds a face by colour alone: the face is the box of the non-white pixels, with 29 landmarks at
// fixed places in it, and the lips (27 upper, 28 lower) at the top and bottom rows of black pixels
// in the lower half of the box; with no black there, the mouth counts as closed.
package com.zenterix.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;

import common.FaceDetection;

public class DlibNative {
    public static boolean loadModel(Context context) {
        return true;
    }

    public static void release() {
    }

    public static FaceDetection[] detect(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (!isWhite(pixels[y * width + x])) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) return new FaceDetection[0];
        Rect box = new Rect(left, top, right + 1, bottom + 1);

        int lipTop = -1, lipBottom = -1;
        for (int y = box.centerY(); y < box.bottom; y++) {
            for (int x = box.left; x < box.right; x++) {
                if (isBlack(pixels[y * width + x])) {
                    if (lipTop < 0) lipTop = y;
                    lipBottom = y;
                    break;
                }
            }
        }
        if (lipTop < 0) lipTop = lipBottom = box.top + box.height() * 3 / 4;

        PointF[] landmarks = new PointF[29];
        for (int i = 0; i < 27; i++) {
            landmarks[i] = new PointF(box.left + box.width() * (i % 9 + 1) / 10f, box.top + box.height() * (i / 9 + 1) / 5f);
        }
        landmarks[27] = new PointF(box.exactCenterX(), lipTop);
        landmarks[28] = new PointF(box.exactCenterX(), lipBottom);
        return new FaceDetection[]{new FaceDetection(box, landmarks)};
    }

    private static boolean isWhite(int pixel) {
        return Color.red(pixel) > 230 && Color.green(pixel) > 230 && Color.blue(pixel) > 230;
    }

    private static boolean isBlack(int pixel) {
        return Color.red(pixel) < 60 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }
}
