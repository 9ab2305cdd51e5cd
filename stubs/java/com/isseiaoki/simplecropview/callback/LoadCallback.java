// Replacement for simplecropview's LoadCallback (library not served): told on the main thread whether CropImageView.startLoad succeeded.
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {
    void onSuccess();

    void onError();
}
