// Replacement for simplecropview's CropCallback (library not served): gets the cropped, scaled bitmap on the main thread.
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

public interface CropCallback {
    void onSuccess(Bitmap cropped);

    void onError();
}
