// Stand-in for Play services' ConnectionResult (device service, not rebuilt): the result code the code compares with.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
