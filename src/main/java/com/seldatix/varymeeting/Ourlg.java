/*
 * Keeps the Application object in a static field so that Instance() can return it from anywhere.
 */
package com.seldatix.varymeeting;

import android.app.Application;
import android.util.Log;

public class Ourlg extends Application {
    private static Ourlg mOurlg;

    public Ourlg() {
        mOurlg = this;
    }

    public static Ourlg Instance() {
        Log.d("Ourlg", "Instance()");

        return mOurlg;
    }
}
