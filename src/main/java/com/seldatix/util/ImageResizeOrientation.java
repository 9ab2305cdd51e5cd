/*
 * Rewrites the image file at mPath in place. It decodes the file downsampled by a power of two,
 * scales the long side down to at most 1280 pixels, rotates the image by its EXIF orientation tag
 * and saves the result as a JPEG at quality 90. The first decode reads only the bounds in order to
 * pick the sample size; the second reads the pixels.
 */
package com.seldatix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 사진 파일을 긴 변이 MAX_SIZE 이하가 되도록 줄이고 EXIF 방향대로 회전한 뒤, 같은 경로에 JPEG 로 덮어쓴다.
 */
public class ImageResizeOrientation {

    private final String TAG = "ImageResizeOrientation";
    private final int MAX_SIZE = 1280;

    private String mPath;

    public ImageResizeOrientation(String path) {
        this.mPath = path;
    }

    public void ResizeAndOrientationToSave() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mPath, options);

        // 2의 거듭제곱 단위로 먼저 줄여서 읽는다.
        int sampleSize = 1;
        // The sample size doubles while halving once more still leaves the long side at 1280 or
        // more. For a 4000×3000 photo: 4000/2 = 2000 passes, 4000/4 = 1000 fails, so sampleSize is
        // 2 and about 2000×1500 is decoded.
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(mPath, options);
        if (bitmap == null) {
            Log.d(TAG, "decode failed " + mPath);
            return;
        }

        Matrix matrix = new Matrix();
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide > MAX_SIZE) {
            // Scales off the remaining excess exactly; for example, 1280/2000 = 0.64 turns
            // 2000×1500 into 1280×960.
            float scale = (float) MAX_SIZE / longSide;
            matrix.postScale(scale, scale);
        }
        try {
            ExifInterface exif = new ExifInterface(mPath);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
            }
        } catch (IOException e) {
            // If the EXIF data can't be read, the image is still saved, only without rotation.
            e.printStackTrace();
        }

        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        try {
            FileOutputStream out = new FileOutputStream(mPath);
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
