// Stand-in for com.crashlytics.android.Crashlytics (crash reporting service, not rebuilt): log() writes to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    /**
     * Writes only to logcat; Crashlytics' log(String) keeps the message for the next crash report
     * instead.
     */
    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
