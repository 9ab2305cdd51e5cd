// Replacement for simplecropview's SaveCallback (library not served): told on the main thread where the cropped image was saved.
package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

public interface SaveCallback {
    void onSuccess(Uri outputUri);

    void onError();
}
