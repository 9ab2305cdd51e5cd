/*
 * Listens for a Bluetooth profile proxy to connect or disconnect. On connection it logs an info
 * message under its tag, and on disconnect it does nothing.
 */
package com.seldatix.util;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

public class CheckBluetoothService implements BluetoothProfile.ServiceListener {

    private final Context context;
    final String TAG = "CheckBluetoothService";

    public CheckBluetoothService(Context context) {
        this.context = context;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        Log.i(TAG, "BT proxy connected");
    }

    @Override
    public void onServiceDisconnected(int profile) {

    }
}
