/*
 * Tests the face rules with synthetic samples in a 300 by 300 frame. It covers per-sample status
 * and mouth score, the five-frame pose and readiness checks, and the closed-and-open mouth test
 * with trimming to the last 30 frames. It also covers preview size choice and bitmap scaling.
 */
package com.zenterix.face;

import static com.zenterix.face.FaceSample.Status.NONE;
import static com.zenterix.face.FaceSample.Status.NO_KEY_POINTS;
import static com.zenterix.face.FaceSample.Status.OFF_CENTER_POINT;
import static com.zenterix.face.FaceSample.Status.OK;
import static com.zenterix.face.FaceSample.Status.TOO_LARGE;
import static com.zenterix.face.FaceSample.Status.TOO_SMALL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import common.BitmapUtils;
import common.FaceDetection;

@RunWith(RobolectricTestRunner.class)
public class FaceRulesTest {
    /** A 150 px tall face of the given width centred at x in a 300 px frame, lips gap px apart. */
    private static FaceSample sample(int width, int centreX, int lipGap, int landmarkCount) {
        PointF[] landmarks = new PointF[landmarkCount];
        // Every landmark starts at one shared point, so landmark 27 sits at y 180. Landmark 28 is
        // then moved down by lipGap, which gives score = 100 * lipGap / 150.
        Arrays.fill(landmarks, new PointF(centreX, 180));
        if (landmarkCount == 29) landmarks[28] = new PointF(centreX, 180 + lipGap);
        // The box runs from y 75 to 225, so its height is 150 and its centre y is 150, matching
        // the frame centre. Only x can put it off centre.
        Rect box = new Rect(centreX - width / 2, 75, centreX + width / 2, 225);
        return new FaceSample(null, new FaceDetection(box, landmarks), 300, 300);
    }

    private static List<FaceSample> samples(FaceSample... samples) {
        return new ArrayList<>(Arrays.asList(samples));
    }

    @Test
    public void sampleStatusAndScore() {
        // A 30 px gap over a 150 px face height gives a score of 20.
        assertEquals(20f, sample(120, 150, 30, 29).score, 0.01f);
        assertEquals(NO_KEY_POINTS, sample(120, 150, 0, 28).status);
        // The width limits are 0.3*300 = 90 and 0.8*300 = 240. Widths exactly at the limits pass,
        // while 88 and 242 fail.
        assertEquals(OK, sample(90, 150, 0, 29).status);
        assertEquals(TOO_SMALL, sample(88, 150, 0, 29).status);
        assertEquals(OK, sample(240, 150, 0, 29).status);
        assertEquals(TOO_LARGE, sample(242, 150, 0, 29).status);
        // The centre limit is 0.15*300 = 45 px. At x 195 the box centre is exactly 45 px away and
        // passes; at x 196 it is 46 px away and fails.
        assertEquals(OK, sample(120, 195, 0, 29).status);
        assertEquals(OFF_CENTER_POINT, sample(120, 196, 0, 29).status);
        assertTrue(sample(120, 150, 0, 29).isLive());
        assertFalse(sample(88, 150, 0, 29).isLive());
    }

    @Test
    public void poseAndReadinessNeedFiveSteadyFaces() {
        FaceSample ok = sample(120, 150, 0, 29);
        List<FaceSample> four = samples(ok, ok, ok, ok);
        // Four good samples are too few, so the pose reads NONE and the face is not ready.
        assertEquals(NONE, FaceChecker.checkPose(four));
        assertFalse(FaceChecker.isReady(four));
        // Widths 120, 120, 120, 120 and 140 spread exactly 20, the largest spread allowed.
        four.add(sample(140, 150, 0, 29));
        assertEquals(OK, FaceChecker.checkPose(four));
        assertTrue(FaceChecker.isReady(four));
        // The last five widths are now 120, 120, 120, 140 and 98, a spread of 42, which exceeds
        // 20.
        four.add(sample(98, 150, 0, 29));
        assertFalse(FaceChecker.isReady(four));
        // An undersized newest sample makes checkPose return that sample's own status, and it
        // makes isReady fail.
        four.add(sample(88, 150, 0, 29));
        assertEquals(TOO_SMALL, FaceChecker.checkPose(four));
        assertFalse(FaceChecker.isReady(four));
    }

    @Test
    public void blinkNeedsAClosedAndAnOpenMouth() {
        // Gaps of 6 and 34 px score 4 and about 22.7. The first sits exactly at the closed limit
        // of 4, and the second lies above the open limit of 22.
        FaceSample closed = sample(120, 150, 6, 29);
        FaceSample open = sample(120, 150, 34, 29);
        assertTrue(FaceChecker.hasBlinked(samples(closed, open), closed, open));
        // A 7 px gap scores about 4.67, which is not closed, and a 33 px gap scores exactly 22,
        // which is not open.
        assertFalse(FaceChecker.hasBlinked(samples(sample(120, 150, 7, 29), open), closed, open));
        assertFalse(FaceChecker.hasBlinked(samples(closed, sample(120, 150, 33, 29)), closed, open));

        List<FaceSample> many = new ArrayList<>();
        for (int i = 0; i < 35; i++) many.add(sample(120, 150, 0, 29));
        // Trimming 35 samples to 30 keeps the newest ones, so the first kept sample is the sixth
        // one added, at index 5.
        List<FaceSample> kept = FaceChecker.trimFrames(many);
        assertEquals(30, kept.size());
        assertSame(many.get(5), kept.get(0));
    }

    @Test
    public void previewSizeAndScaling() {
        Size[] choices = {new Size(1280, 720), new Size(640, 480), new Size(320, 240)};
        // 640x480 is the smallest choice that covers 500x400. Nothing covers 2000x2000, so the
        // choice with the largest area, 1280x720, is returned.
        assertEquals(new Size(640, 480), BitmapUtils.chooseOptimalSize(choices, 500, 400));
        assertEquals(new Size(1280, 720), BitmapUtils.chooseOptimalSize(choices, 2000, 2000));

        // The longest edge is 960, so the scale is 300/960 = 0.3125, which gives 225 by 300.
        Bitmap scaled = BitmapUtils.scaleBitmap(Bitmap.createBitmap(720, 960, Bitmap.Config.ARGB_8888), 300);
        assertEquals(225, scaled.getWidth());
        assertEquals(300, scaled.getHeight());
        Bitmap small = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // A bitmap already within the limit comes back as the same object, unscaled.
        assertSame(small, BitmapUtils.scaleBitmap(small, 300));
    }
}
