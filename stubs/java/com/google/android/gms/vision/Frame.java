// Stand-in for Play services vision's Frame (device service, not rebuilt): holds the bitmap given to a detector.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {

    private Bitmap mBitmap;

    private Frame() {
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            mFrame.mBitmap = bitmap;
            return this;
        }

        /**
         * Builds without a bitmap too; Play services' builder throws then.
         */
        public Frame build() {
            return mFrame;
        }
    }
}
