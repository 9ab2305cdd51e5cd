// Stand-in for io.fabric.sdk.android.Fabric (crash reporting service, not rebuilt): with() starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Returns void here, while Fabric's own with() returns the Fabric instance it sets up.
     */
    public static void with(Context context, Object... kits) {
    }
}
