/*
 * Stand-in for Tapjoy's SDK (served by no registry here): only the members that MainActivity
 * calls. It reaches no Tapjoy server; each call logs what it gets under the tag "Tapjoy".
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Tapjoy {
    private static final String TAG = "Tapjoy";

    public static void connect(Context context, String sdkKey) {
        Log.i(TAG, "connect " + sdkKey);
    }

    public static void setDebugEnabled(boolean enabled) {
        Log.i(TAG, "setDebugEnabled " + enabled);
    }

    public static void setGcmSender(String senderId) {
        Log.i(TAG, "setGcmSender " + senderId);
    }

    public static void onActivityStart(Activity activity) {
        Log.i(TAG, "onActivityStart " + activity.getLocalClassName());
    }

    public static void onActivityStop(Activity activity) {
        Log.i(TAG, "onActivityStop " + activity.getLocalClassName());
    }

    public static void trackEvent(String category) {
        Log.i(TAG, "trackEvent " + category);
    }

    public static void trackEvent(String category, String name, String parameter1, String parameter2) {
        Log.i(TAG, "trackEvent " + category + " " + name + " " + parameter1 + " " + parameter2);
    }
}
