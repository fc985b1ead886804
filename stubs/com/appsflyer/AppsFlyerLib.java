// Stand-in for the AppsFlyer SDK: each call is logged under the tag AppsFlyerLib; nothing is sent.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /**
     * The listener is never called here, so no conversion or attribution callback arrives, unlike
     * the SDK after start().
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        Log.i(TAG, "init devKey=" + devKey);
        return this;
    }

    public void setCollectAndroidID(boolean collect) {
        Log.i(TAG, "setCollectAndroidID " + collect);
    }

    public void setCollectOaid(boolean collect) {
        Log.i(TAG, "setCollectOaid " + collect);
    }

    public void setDebugLog(boolean debug) {
        Log.i(TAG, "setDebugLog " + debug);
    }

    public void setImeiData(String imei) {
        Log.i(TAG, "setImeiData " + imei);
    }

    public void start(Context context) {
        Log.i(TAG, "start");
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "logEvent " + eventName + " " + eventValues);
    }
}
