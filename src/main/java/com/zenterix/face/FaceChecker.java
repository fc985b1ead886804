package com.zenterix.face;

import java.util.ArrayList;
import java.util.List;

public class FaceChecker {
    private static final int READY_FRAMES = 5;
    static final int MAX_WIDTH_SPREAD = 20;
    static final float CLOSED_MOUTH_SCORE = 4;
    static final float OPEN_MOUTH_SCORE = 22;
    private static final int KEPT_FRAMES = 30;

    /**
     * The newest sample's status when it is not OK; NONE while there are too few samples to judge.
     */
    public static FaceSample.Status checkPose(List<FaceSample> samples) {
        // An empty list throws here, so callers need at least one sample.
        FaceSample newest = samples.get(samples.size() - 1);
        if (!newest.isLive()) return newest.status;
        // Four live samples give NONE, and the fifth gives OK.
        return samples.size() < READY_FRAMES ? FaceSample.Status.NONE : FaceSample.Status.OK;
    }

    /**
     * True when the last five samples are all OK and their face widths lie within 20 px.
     */
    public static boolean isReady(List<FaceSample> samples) {
        if (samples.size() < READY_FRAMES) return false;
        int minWidth = Integer.MAX_VALUE;
        int maxWidth = Integer.MIN_VALUE;
        // Only the newest five count. Widths 120, 120, 120, 120 and 140 spread 20 and pass; adding
        // 98 spreads 42 and fails.
        for (FaceSample sample : samples.subList(samples.size() - READY_FRAMES, samples.size())) {
            if (!sample.isLive()) return false;
            int width = sample.detection.bounds.width();
            minWidth = Math.min(minWidth, width);
            maxWidth = Math.max(maxWidth, width);
        }
        return maxWidth - minWidth <= MAX_WIDTH_SPREAD;
    }

    /**
     * True when the kept samples hold both a closed mouth and an open one.
     */
    public static boolean hasBlinked(List<FaceSample> samples, FaceSample minFace, FaceSample maxFace) {
        boolean closed = false;
        boolean open = false;
        for (FaceSample sample : samples) {
            // Closed is inclusive and open is strict: score 4 counts as closed, but 22 does not
            // count as open.
            closed |= sample.score <= CLOSED_MOUTH_SCORE;
            open |= sample.score > OPEN_MOUTH_SCORE;
        }
        return closed && open;
    }

    public static List<FaceSample> trimFrames(List<FaceSample> samples) {
        // Keeps the newest 30 in a new list, so 35 samples drop the first five. The samples
        // themselves are shared, not copied.
        return new ArrayList<>(samples.subList(Math.max(0, samples.size() - KEPT_FRAMES), samples.size()));
    }
}
