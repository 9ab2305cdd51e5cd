/*
 * Loads the photo whose path arrives in the "photoPath" extra into a crop view locked to 3:4 and
 * lets the user crop it. The crop is saved as JPEG back to that same file. The caller learns the
 * outcome only from the result code: RESULT_OK after a successful save, or RESULT_CANCELED from
 * the back button. Load, crop and save errors show a toast and leave the screen open so the user
 * can try again.
 */
package com.seldatix.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;
import com.seldatix.varymeeting.R;

import java.io.File;

public class CropImageActivity extends AppCompatActivity implements View.OnClickListener{

    private CropImageView mCropImage;
    private File mPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        ImageButton backBtn = (ImageButton) findViewById(R.id.crop_photo_back_btn);
        Button cropBtn = (Button) findViewById(R.id.crop_photo_btn);
        backBtn.setOnClickListener(this);
        cropBtn.setOnClickListener(this);

        mCropImage = (CropImageView) findViewById(R.id.cropImageView);
        mCropImage.setCompressFormat(Bitmap.CompressFormat.JPEG);
        // JPEG quality on the 0 to 100 scale.
        mCropImage.setCompressQuality(70);
        mCropImage.setCropMode(CropImageView.CropMode.RATIO_3_4);// 3:4
        // Combined with the 3:4 crop mode, an output width of 720 px gives a saved image of 720 ×
        // 960 px.
        mCropImage.setOutputWidth(720);// 가로 720px
        mCropImage.setBackgroundColor(Color.WHITE);
        // The colors are ARGB ints. The leading aa makes the overlay and guides partly
        // transparent, and FF makes the frame and handles opaque.
        mCropImage.setOverlayColor(0xaa1C1C1C);
        mCropImage.setFrameColor(0xFF86C166);
        mCropImage.setHandleColor(0xFF86C166);
        mCropImage.setGuideColor(0xaa86C166);
        mCropImage.setHandleShowMode(CropImageView.ShowMode.SHOW_ALWAYS);
        mCropImage.setGuideShowMode(CropImageView.ShowMode.SHOW_ON_TOUCH);

        Intent intent = getIntent();
        String path = intent.getStringExtra("photoPath");
        // The extra is required, because new File(null) throws NullPointerException.
        mPhotoPath = new File(path);

        mCropImage.startLoad(Uri.fromFile(mPhotoPath), new LoadCallback() {
            @Override
            public void onSuccess() {
                Toast.makeText(CropImageActivity.this,"사진 불러오기 완료",Toast.LENGTH_SHORT ).show();
            }

            @Override
            public void onError() {
                Toast.makeText(CropImageActivity.this,"사진 불러오기 오류입니다.\n다시 시도해주세요.",Toast.LENGTH_SHORT ).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.crop_photo_back_btn:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.crop_photo_btn:
                // The save Uri is the same file that was loaded, so the cropped JPEG replaces the
                // original photo. The cropped bitmap passed to onSuccess is not used, and the
                // screen closes only from the save callback.
                mCropImage.startCrop(Uri.fromFile(mPhotoPath), new CropCallback() {
                    @Override
                    public void onSuccess(Bitmap cropped) {

                    }

                    @Override
                    public void onError() {
                        Toast.makeText(CropImageActivity.this,"사진 잘라내기 오류입니다.\n사진을 다시 선택해주세요.",Toast.LENGTH_SHORT ).show();
                    }
                }, new SaveCallback() {
                    @Override
                    public void onSuccess(Uri outputUri) {
                        // No data Intent is attached, so the caller reads the result from the file
                        // path it passed in.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError() {
                        Toast.makeText(CropImageActivity.this,"사진 저장 오류입니다.\n사진을 다시 선택해주세요.",Toast.LENGTH_SHORT ).show();
                    }
                });
                break;
        }
    }
}
