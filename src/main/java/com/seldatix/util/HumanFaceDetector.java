/*
 * Uses the Play Services Vision face detector. IsThereFaces checks whether the bitmap given to the
 * constructor contains a face, and doCheckFaceDetection only reports whether the detector can run.
 * Each method builds its own detector and releases it, so calls share no detector state. The
 * context-only constructor leaves the bitmap null, so instances made with it are suited only to
 * doCheckFaceDetection.
 */
package com.seldatix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

public class HumanFaceDetector {
    Context mContext;
    BitmapFactory.Options mBitmapOptions;
    Bitmap mFaceBitmap;

    public HumanFaceDetector(Context context, Bitmap bitmap) {
        this.mContext = context;
        this.mFaceBitmap = bitmap;
    }

    public HumanFaceDetector(Context context) {
        this.mContext = context;
    }

    public boolean IsThereFaces() {
        boolean result = false;

        FaceDetector faceDetector = new FaceDetector.Builder(mContext)
                .setTrackingEnabled(false)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .build();

        // A detector that is not operational returns false, the same as finding no face. Callers
        // that need to tell these apart should call doCheckFaceDetection first.
        if (faceDetector.isOperational()) {
            Frame frame = new Frame.Builder().setBitmap(mFaceBitmap).build();

            SparseArray<Face> faces = faceDetector.detect(frame);

            Log.d("face", "faces size : " + faces.size());

            // One or more detected faces counts as true.
            if (faces.size() >= 1)
                result = true;
        }
        // Runs whether or not detection ran, so the detector is released on both paths.
        faceDetector.release();

        return result;
    }
    public boolean doCheckFaceDetection(){
        FaceDetector detector = new FaceDetector.Builder(mContext)
                .setTrackingEnabled(false)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS).build();
        boolean isAvailable = detector.isOperational();
        detector.release();

        return isAvailable;
    }


}
