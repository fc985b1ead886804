// Stand-in for the Facebook app-events logger: each call is logged under the tag AppEventsLogger.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp " + application.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + parameters);
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        Log.i(TAG, "logPurchase " + amount + " " + currency.getCurrencyCode() + " " + parameters);
    }
}
