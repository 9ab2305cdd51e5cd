// Replacement for com.isseiaoki.simplecropview.CropImageView (library not served): loads an image from a Uri, shows it with a movable frame in the set ratio, crops, scales, compresses and saves it.
package com.isseiaoki.simplecropview;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageView extends ImageView {

    private static final String TAG = "CropImageView";
    // 불러온 이미지의 긴 변 최대 크기(메모리 보호)
    private static final int MAX_SIDE = 2048;

    public enum CropMode {
        /**
         * Only the 3:4 ratio exists here; the library's CropMode also has square, free, fit-image
         * and other ratio modes.
         */
        RATIO_3_4(3, 4);

        final int mRatioX;
        final int mRatioY;

        CropMode(int ratioX, int ratioY) {
            mRatioX = ratioX;
            mRatioY = ratioY;
        }
    }

    public enum ShowMode {
        /**
         * The library's NOT_SHOW value is missing, so handles and guides always appear, at least
         * while the frame is touched.
         */
        SHOW_ALWAYS, SHOW_ON_TOUCH
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.PNG;
    private int mCompressQuality = 100;
    private int mOutputWidth;
    private CropMode mCropMode = CropMode.RATIO_3_4;
    private int mOverlayColor = 0xAA1C1C1C;
    private int mFrameColor = 0xFFFFFFFF;
    private int mHandleColor = 0xFFFFFFFF;
    private int mGuideColor = 0xAAFFFFFF;
    private ShowMode mHandleShowMode = ShowMode.SHOW_ALWAYS;
    private ShowMode mGuideShowMode = ShowMode.SHOW_ALWAYS;
    private Bitmap mBitmap;
    // 자르기 틀: 비트맵 좌표
    private final RectF mFrame = new RectF();
    private final RectF mImageRect = new RectF();
    private final RectF mViewFrame = new RectF();
    private boolean mTouching;
    private float mLastX, mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = context.getResources().getDisplayMetrics().density;
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setCompressFormat(Bitmap.CompressFormat format) {
        mCompressFormat = format;
    }

    public void setCompressQuality(int quality) {
        mCompressQuality = quality;
    }

    public void setOutputWidth(int outputWidth) {
        mOutputWidth = outputWidth;
    }

    public void setCropMode(CropMode mode) {
        mCropMode = mode;
        resetFrame();
        invalidate();
    }

    public void setOverlayColor(int color) {
        mOverlayColor = color;
        invalidate();
    }

    public void setFrameColor(int color) {
        mFrameColor = color;
        invalidate();
    }

    public void setHandleColor(int color) {
        mHandleColor = color;
        invalidate();
    }

    public void setGuideColor(int color) {
        mGuideColor = color;
        invalidate();
    }

    public void setHandleShowMode(ShowMode mode) {
        mHandleShowMode = mode;
        invalidate();
    }

    public void setGuideShowMode(ShowMode mode) {
        mGuideShowMode = mode;
        invalidate();
    }

    // 백그라운드에서 이미지를 읽고 메인 스레드에서 보여준 뒤 결과를 알림
    public void startLoad(final Uri sourceUri, final LoadCallback callback) {
        new Thread(() -> {
            final Bitmap bitmap = decode(sourceUri);
            mHandler.post(() -> {
                if (bitmap == null) {
                    callback.onError();
                    return;
                }
                mBitmap = bitmap;
                setImageBitmap(bitmap);
                resetFrame();
                callback.onSuccess();
            });
        }).start();
    }

    // 틀 안의 부분을 잘라 출력 가로 크기로 맞추고, 설정한 형식과 품질로 saveUri에 저장
    public void startCrop(final Uri saveUri, final CropCallback cropCallback, final SaveCallback saveCallback) {
        final Bitmap source = mBitmap;
        if (source == null) {
            mHandler.post(cropCallback::onError);
            return;
        }
        final RectF frame = new RectF(mFrame);
        final Bitmap.CompressFormat format = mCompressFormat;
        final int quality = mCompressQuality;
        final int outputWidth = mOutputWidth;
        final ContentResolver resolver = getContext().getContentResolver();
        new Thread(() -> {
            Bitmap cropped;
            try {
                int left = Math.max(0, Math.round(frame.left));
                int top = Math.max(0, Math.round(frame.top));
                int width = Math.min(source.getWidth() - left, Math.round(frame.width()));
                int height = Math.min(source.getHeight() - top, Math.round(frame.height()));
                cropped = Bitmap.createBitmap(source, left, top, width, height);
                if (outputWidth > 0 && outputWidth != width) {
                    int outputHeight = Math.max(1, Math.round(height * (float) outputWidth / width));
                    cropped = Bitmap.createScaledBitmap(cropped, outputWidth, outputHeight, true);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "crop failed", e);
                mHandler.post(cropCallback::onError);
                return;
            }
            final Bitmap result = cropped;
            mHandler.post(() -> cropCallback.onSuccess(result));

            boolean saved;
            // file: Uri는 ContentResolver가 읽을 때처럼 파일로 바로 씀
            try (OutputStream out = ContentResolver.SCHEME_FILE.equals(saveUri.getScheme())
                    ? new FileOutputStream(saveUri.getPath()) : resolver.openOutputStream(saveUri, "wt")) {
                saved = out != null && result.compress(format, quality, out);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "save failed", e);
                saved = false;
            }
            if (saved) {
                mHandler.post(() -> saveCallback.onSuccess(saveUri));
            } else {
                mHandler.post(saveCallback::onError);
            }
        }).start();
    }

    private Bitmap decode(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap;
            try (InputStream in = resolver.openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            int degrees = getExifDegrees(resolver, uri);
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return bitmap;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "load failed", e);
            return null;
        }
    }

    // 카메라 사진의 EXIF 방향을 회전 각도로 변환
    private int getExifDegrees(ContentResolver resolver, Uri uri) {
        try (InputStream in = resolver.openInputStream(uri)) {
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    // 설정한 비율로 이미지 안에 들어가는 가장 큰 틀을 가운데에 둠
    private void resetFrame() {
        if (mBitmap == null) {
            return;
        }
        float bitmapWidth = mBitmap.getWidth();
        float bitmapHeight = mBitmap.getHeight();
        float ratio = mCropMode.mRatioX / (float) mCropMode.mRatioY;
        float width = bitmapWidth;
        float height = width / ratio;
        if (height > bitmapHeight) {
            height = bitmapHeight;
            width = height * ratio;
        }
        mFrame.set((bitmapWidth - width) / 2, (bitmapHeight - height) / 2,
                (bitmapWidth + width) / 2, (bitmapHeight + height) / 2);
    }

    // 화면에 그려진 이미지의 영역과 비트맵 대비 배율
    private float updateImageRect() {
        mImageRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        getImageMatrix().mapRect(mImageRect);
        mImageRect.offset(getPaddingLeft(), getPaddingTop());
        float scale = mImageRect.width() / mBitmap.getWidth();
        mViewFrame.set(mImageRect.left + mFrame.left * scale, mImageRect.top + mFrame.top * scale,
                mImageRect.left + mFrame.right * scale, mImageRect.top + mFrame.bottom * scale);
        return scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) {
            return;
        }
        updateImageRect();
        RectF image = mImageRect;
        RectF frame = mViewFrame;

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mOverlayColor);
        canvas.drawRect(image.left, image.top, image.right, frame.top, mPaint);
        canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, mPaint);
        canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, mPaint);
        canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        if (mGuideShowMode == ShowMode.SHOW_ALWAYS || mTouching) {
            mPaint.setColor(mGuideColor);
            mPaint.setStrokeWidth(mDensity);
            for (int i = 1; i < 3; i++) {
                float x = frame.left + frame.width() * i / 3;
                float y = frame.top + frame.height() * i / 3;
                canvas.drawLine(x, frame.top, x, frame.bottom, mPaint);
                canvas.drawLine(frame.left, y, frame.right, y, mPaint);
            }
        }
        mPaint.setColor(mFrameColor);
        mPaint.setStrokeWidth(2 * mDensity);
        canvas.drawRect(frame, mPaint);

        if (mHandleShowMode == ShowMode.SHOW_ALWAYS || mTouching) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mHandleColor);
            float radius = 7 * mDensity;
            canvas.drawCircle(frame.left, frame.top, radius, mPaint);
            canvas.drawCircle(frame.right, frame.top, radius, mPaint);
            canvas.drawCircle(frame.left, frame.bottom, radius, mPaint);
            canvas.drawCircle(frame.right, frame.bottom, radius, mPaint);
        }
    }

    // 틀을 끌어 이미지 안에서 옮김
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return false;
        }
        float scale = updateImageRect();
        if (scale <= 0) {
            return false;
        }
        // A touch only moves the whole frame inside the image; the corner handles drawn in onDraw
        // never resize it, unlike the library, whose handles resize the frame.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!mViewFrame.contains(event.getX(), event.getY())) {
                    return false;
                }
                mTouching = true;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = (event.getX() - mLastX) / scale;
                float dy = (event.getY() - mLastY) / scale;
                dx = Math.max(-mFrame.left, Math.min(dx, mBitmap.getWidth() - mFrame.right));
                dy = Math.max(-mFrame.top, Math.min(dy, mBitmap.getHeight() - mFrame.bottom));
                mFrame.offset(dx, dy);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouching = false;
                break;
        }
        mLastX = event.getX();
        mLastY = event.getY();
        invalidate();
        return true;
    }
}
