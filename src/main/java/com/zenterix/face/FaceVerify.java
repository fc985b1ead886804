/*
 * Starts face verification. It routes the shared result listener to the caller's callback, copies
 * the configured bizTicket into the face config's project id, then opens the recognition screen.
 * Each start replaces the previous listener.
 */
package com.zenterix.face;

import android.app.Activity;
import android.content.Intent;

import common.Config;
import support.SdkConfig;

public class FaceVerify {
    public interface Callback {
        void onResult(int code, String info);
    }

    public static void start(Activity activity, final Callback callback) {
        FaceResult.listener = new FaceResult.ResultListener() {
            @Override
            public void onResult(int code, String message) {
                callback.onResult(code, message);
            }
        };
        Config.projectId = SdkConfig.bizTicket;
        activity.startActivity(new Intent(activity, FaceRecognitionActivity.class));
    }
}
