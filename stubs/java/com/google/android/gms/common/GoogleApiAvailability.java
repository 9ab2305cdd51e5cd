// Stand-in for Play services' GoogleApiAvailability (device service, not rebuilt): the services are always available (SUCCESS).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    // 서비스가 항상 있으므로 사용자가 해결할 오류도 없음
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /**
     * Always builds a dialog, even for SUCCESS, where Play services gives null.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play 서비스 오류 (" + errorCode + ")")
                .create();
    }
}
