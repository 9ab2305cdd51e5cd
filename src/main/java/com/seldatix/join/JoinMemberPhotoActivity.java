/*
 * Lets the user fill six ordered profile photo slots and sends them in one multipart request,
 * either as the photo step of sign-up (when the launching Intent has the "Join" extra set) or as a
 * change to an existing profile. Tapping a slot opens a bottom dialog whose buttons carry that
 * slot's id as a tag. Camera or gallery writes a fresh timestamped file path into the
 * "Profile_Photo_Path" preferences under the slot's key, and onActivityResult chains capture or
 * pick, then CropImageActivity, then display. Those preferences are the per-slot state that
 * setHttpData reads; PROFILE_IMG_BAK keeps each slot's last accepted value for restoring on
 * cancel, and mIsPicFlNm marks filled slots. Slots unlock front to back and are deleted back to
 * front.
 */
package com.seldatix.join;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.util.CropImageActivity;
import com.seldatix.util.ImageResizeOrientation;
import com.seldatix.util.MultipartHttpsAsyncTask;
import com.seldatix.varymeeting.LoginActivity;
import com.seldatix.varymeeting.MainActivity;
import com.seldatix.varymeeting.R;
import com.seldatix.varymeeting.Manifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * One listener serves the back and finish buttons, the six slot buttons and the four dialog
 * buttons, all dispatched on view id in onClick.
 */
public class JoinMemberPhotoActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = "JoinMemberPhoto";
    /**
     * Rebuilt by initDialog on every slot tap, so it only ever holds the dialog for the most
     * recently tapped slot.
     */
    Dialog mDialog;
    /**
     * Going by the onClick branches: 1 launches the camera, 2 the gallery, 3 deletes the slot's
     * photo, 4 only dismisses. Each carries the tapped slot button's id as its tag.
     */
    Button mDialogBtn1, mDialogBtn2, mDialogBtn3, mDialogBtn4;
    /**
     * Per-slot state keyed by PROFILE_IMG_NAME. A value is "" for nothing pending, a local file
     * path for a photo to upload, or "delete" for a removal to send. onCreate clears it, so it
     * never outlives one visit to this screen.
     */
    SharedPreferences mSharedpreferences;
    /**
     * Shared editor; each write here is followed by apply(), which updates the in-memory values at
     * once, so the reads through mSharedpreferences that follow see the new value without waiting
     * for the disk write.
     */
    SharedPreferences.Editor mEditor;

    /**
     * Slot buttons 1-6; slot 1 is the main photo and slot 2 the second required one.
     */
    ImageButton mImageBtn01, mImageBtn02, mImageBtn03, mImageBtn04, mImageBtn05, mImageBtn06;
    /**
     * mProgress is the whole-screen upload spinner; mProgress01-06 are per-slot spinners, shown
     * while a capture, pick or crop for that slot is in flight.
     */
    ProgressBar mProgress, mProgress01, mProgress02, mProgress03, mProgress04, mProgress05, mProgress06;
    /**
     * Hidden in change mode; shown only in sign-up mode.
     */
    LinearLayout mBottomTxtLinear;
    /**
     * Order badges, made visible for a slot once it counts as filled.
     */
    private ImageView mOrderImg1, mOrderImg2, mOrderImg3, mOrderImg4, mOrderImg5, mOrderImg6;
    /**
     * mIsPicFlNm[i] is true while slot i holds a photo. The delete branch checks the next slot's
     * flag to refuse deletions that would leave a gap.
     */
    private boolean[] mIsPicFlNm;
    /**
     * Header text blocks; onCreate shows the first in sign-up mode and the second in change mode.
     */
    LinearLayout mTopLinear1, mTopLinear2;

    // 회원 가입 관련
    HashMap<String, String> joinMap;
    /**
     * True only in sign-up mode. It decides whether setHttpData requires slots 1 and 2 and how the
     * server reply is handled; joinMap above is the request body that setHttpData fills and sends.
     */
    boolean mJoin = false;

    // 갤러리, 사진 찍기 요청
    private final int REQ_CAMERA_IMG01 = 9001;
    /**
     * Request codes encode source and slot: camera 9001-9006, gallery 9011-9016, crop 10011-10016,
     * with the last digit being the slot number. For example, 9013 is a gallery pick for slot 3,
     * and its crop follows as 10013.
     */
    private final int REQ_CAMERA_IMG02 = 9002;
    private final int REQ_CAMERA_IMG03 = 9003;
    private final int REQ_CAMERA_IMG04 = 9004;
    private final int REQ_CAMERA_IMG05 = 9005;
    private final int REQ_CAMERA_IMG06 = 9006;

    private final int REQ_GALLERY_IMG01 = 9011;
    private final int REQ_GALLERY_IMG02 = 9012;
    private final int REQ_GALLERY_IMG03 = 9013;
    private final int REQ_GALLERY_IMG04 = 9014;
    private final int REQ_GALLERY_IMG05 = 9015;
    private final int REQ_GALLERY_IMG06 = 9016;

    /**
     * Crop codes are only issued by onActivityResult, after a successful camera or gallery result
     * for the same slot.
     */
    private final int REQ_CROP_IMG01 = 10011;
    private final int REQ_CROP_IMG02 = 10012;
    private final int REQ_CROP_IMG03 = 10013;
    private final int REQ_CROP_IMG04 = 10014;
    private final int REQ_CROP_IMG05 = 10015;
    private final int REQ_CROP_IMG06 = 10016;

    // 사진 이름 정하기
    private final String PROFILE_IMG_01 = "mbrPicFlNm1";
    /**
     * These keys serve three roles: preference keys for per-slot paths, field names in the
     * outgoing request map, and lookup keys in the profile map passed in change mode.
     */
    private final String PROFILE_IMG_02 = "mbrPicFlNm2";
    private final String PROFILE_IMG_03 = "mbrPicFlNm3";
    private final String PROFILE_IMG_04 = "mbrPicFlNm4";
    private final String PROFILE_IMG_05 = "mbrPicFlNm5";
    private final String PROFILE_IMG_06 = "mbrPicFlNm6";

    /**
     * Index order is slot order; the loops, CameraThread's index mapping and the Handler all
     * assume index i means slot i+1.
     */
    private final String[] PROFILE_IMG_NAME = {PROFILE_IMG_01, PROFILE_IMG_02, PROFILE_IMG_03, PROFILE_IMG_04, PROFILE_IMG_05, PROFILE_IMG_06};

    /**
     * For each slot sent, setHttpData puts the matching entry here with an empty value next to the
     * PROFILE_IMG_NAME entry.
     */
    private final String[] PROFILE_IMG_BODY = {"mbrPicFl1", "mbrPicFl2", "mbrPicFl3", "mbrPicFl4", "mbrPicFl5", "mbrPicFl6"};

    // 더미 이미지
    private final int[] PROFILE_BLANK_IMG = {R.drawable.profile_blank1_img, R.drawable.profile_blank2_img, R.drawable.profile_blank3_img,
            R.drawable.profile_blank4_img, R.drawable.profile_blank5_img, R.drawable.profile_blank6_img};

    /**
     * Built in onCreate in the same slot order as PROFILE_IMG_NAME, so the same index addresses a
     * slot's button, key, blank image and backup.
     */
    private ArrayList<ImageButton> PROFILE_IMG_BTN;
    /**
     * Badge views in slot order, shown or hidden as slots fill or are deleted.
     */
    private ArrayList<ImageView> ORDER_IMG;

    /**
     * Last accepted value per slot: "" at start, a server file name from the profile map in change
     * mode, a local path after a successful crop, or "delete" after a deletion. A cancelled
     * capture, pick or crop restores the slot from here.
     */
    private String[] PROFILE_IMG_BAK;

    /**
     * Disabled while an upload is running and while a CameraThread works, so a half-built request
     * cannot be sent.
     */
    Button finishBtn;
    /**
     * Set only on API 24+, where the camera is given a FileProvider content URI instead of a file
     * URI.
     */
    Uri photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_member_photo);

        // 21이상(롤리팝부터) 가능
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor only takes effect when the window draws the system bar
            // backgrounds, so the flag is added first.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        // Private preferences file holding the pending per-slot paths described at the field.
        mSharedpreferences = getSharedPreferences("Profile_Photo_Path", Context.MODE_PRIVATE);
        mEditor = mSharedpreferences.edit();

        mImageBtn01 = (ImageButton) findViewById(R.id.join_member_photo_activity_imagebtn01);
        mImageBtn02 = (ImageButton) findViewById(R.id.join_member_photo_activity_imagebtn02);
        mImageBtn03 = (ImageButton) findViewById(R.id.join_member_photo_activity_imagebtn03);
        mImageBtn04 = (ImageButton) findViewById(R.id.join_member_photo_activity_imagebtn04);
        mImageBtn05 = (ImageButton) findViewById(R.id.join_member_photo_activity_imagebtn05);
        mImageBtn06 = (ImageButton) findViewById(R.id.join_member_photo_activity_imagebtn06);

        mProgress = (ProgressBar) findViewById(R.id.join_member_photo_progress);
        mProgress01 = (ProgressBar) findViewById(R.id.join_member_photo_activity_progress01);
        mProgress02 = (ProgressBar) findViewById(R.id.join_member_photo_activity_progress02);
        mProgress03 = (ProgressBar) findViewById(R.id.join_member_photo_activity_progress03);
        mProgress04 = (ProgressBar) findViewById(R.id.join_member_photo_activity_progress04);
        mProgress05 = (ProgressBar) findViewById(R.id.join_member_photo_activity_progress05);
        mProgress06 = (ProgressBar) findViewById(R.id.join_member_photo_activity_progress06);

        mBottomTxtLinear = (LinearLayout) findViewById(R.id.join_member_photo_bottom_txt_linear);

        mOrderImg1 = (ImageView) findViewById(R.id.join_member_photo_activity_order_img01);
        mOrderImg2 = (ImageView) findViewById(R.id.join_member_photo_activity_order_img02);
        mOrderImg3 = (ImageView) findViewById(R.id.join_member_photo_activity_order_img03);
        mOrderImg4 = (ImageView) findViewById(R.id.join_member_photo_activity_order_img04);
        mOrderImg5 = (ImageView) findViewById(R.id.join_member_photo_activity_order_img05);
        mOrderImg6 = (ImageView) findViewById(R.id.join_member_photo_activity_order_img06);

        // Numbered badges are loaded now, but onCreate and the Handler decide whether each one is
        // visible.
        Glide.with(this).load(R.drawable.order1).into(mOrderImg1);
        Glide.with(this).load(R.drawable.order2).into(mOrderImg2);
        Glide.with(this).load(R.drawable.order3).into(mOrderImg3);
        Glide.with(this).load(R.drawable.order4).into(mOrderImg4);
        Glide.with(this).load(R.drawable.order5).into(mOrderImg5);
        Glide.with(this).load(R.drawable.order6).into(mOrderImg6);

        // Insertion order defines slot index; keep it matching PROFILE_IMG_NAME.
        PROFILE_IMG_BTN = new ArrayList<ImageButton>();
        PROFILE_IMG_BTN.add(mImageBtn01);
        PROFILE_IMG_BTN.add(mImageBtn02);
        PROFILE_IMG_BTN.add(mImageBtn03);
        PROFILE_IMG_BTN.add(mImageBtn04);
        PROFILE_IMG_BTN.add(mImageBtn05);
        PROFILE_IMG_BTN.add(mImageBtn06);

        ORDER_IMG = new ArrayList<ImageView>();
        ORDER_IMG.add(mOrderImg1);
        ORDER_IMG.add(mOrderImg2);
        ORDER_IMG.add(mOrderImg3);
        ORDER_IMG.add(mOrderImg4);
        ORDER_IMG.add(mOrderImg5);
        ORDER_IMG.add(mOrderImg6);

        mTopLinear1 = (LinearLayout) findViewById(R.id.join_member_photo_top_txt1);
        mTopLinear2 = (LinearLayout) findViewById(R.id.join_member_photo_top_txt2);

        ImageButton backBtn = (ImageButton) findViewById(R.id.join_member_photo_back_btn);
        backBtn.setOnClickListener(this);

        finishBtn = (Button) findViewById(R.id.join_member_photo_activity_finish_btn);

        // Every slot starts disabled; the mode branch below enables only slot 1 in sign-up mode,
        // or each filled slot plus the one after it in change mode.
        for (int i = 0; i < PROFILE_IMG_BTN.size(); i++) {
            PROFILE_IMG_BTN.get(i).setOnClickListener(this);
            PROFILE_IMG_BTN.get(i).setEnabled(false);
        }

        // 저장되었던 경로는 지운다.
        mEditor.clear();
        // Clearing here means paths left by an earlier visit are never uploaded; setHttpData sends
        // only what is stored after this point.
        mEditor.apply();

        // Empty strings rather than nulls, because onActivityResult calls length() and equals() on
        // these on any cancel.
        PROFILE_IMG_BAK = new String[6];
        PROFILE_IMG_BAK[0] = "";
        PROFILE_IMG_BAK[1] = "";
        PROFILE_IMG_BAK[2] = "";
        PROFILE_IMG_BAK[3] = "";
        PROFILE_IMG_BAK[4] = "";
        PROFILE_IMG_BAK[5] = "";

        // 추출여부
        mIsPicFlNm = new boolean[6];
        // All slots start unfilled; the change-mode loop below marks the ones the server already
        // has.
        for (int i = 0; i < mIsPicFlNm.length; i++) {
            mIsPicFlNm[i] = false;
        }

        // The "Join" extra picks the mode; when it is missing or false the screen edits an
        // existing profile.
        if(getIntent().getBooleanExtra("Join", false)) {
            mTopLinear1.setVisibility(View.VISIBLE);
            mTopLinear2.setVisibility(View.GONE);

            // Reaching this line means the extra is true, so mJoin always becomes true here.
            mJoin = getIntent().getBooleanExtra("Join", false);

            // Only the main photo slot is usable at first; each crop result unlocks the next slot.
            PROFILE_IMG_BTN.get(0).setEnabled(true);
            // The caller's sign-up data becomes the request body, so the "joinMap" extra must be
            // present or the put below throws. The resource string stored under "http" is sent
            // along with it.
            joinMap = (HashMap<String, String>) getIntent().getSerializableExtra("joinMap");
            joinMap.put("http", getResources().getString(R.string.http_set_detail));

            for (int i = 0; i < PROFILE_IMG_NAME.length; i++) {
                // Loading "" fails, so Glide shows the slot's numbered blank image through both
                // placeholder and error.
                Glide.with(JoinMemberPhotoActivity.this).load("").placeholder(PROFILE_BLANK_IMG[i]).error(PROFILE_BLANK_IMG[i]).centerCrop().into(PROFILE_IMG_BTN.get(i));
            }

            // 회원가입을 하지 않고 회원의 정보가 필요할 경우
        } else {
            // Change mode: the top text switches and the bottom text is hidden but keeps its
            // space.
            mTopLinear1.setVisibility(View.GONE);
            mTopLinear2.setVisibility(View.VISIBLE);

            mBottomTxtLinear.setVisibility(View.INVISIBLE);

            // Server photo URL prefix; a slot's file name is appended to it to fetch the current
            // picture.
            final String url = getResources().getString(R.string.http_get_photo);

            // In this mode the request map starts as the caller's profile map and is reused as the
            // change request below.
            joinMap = (HashMap<String, String>) getIntent().getSerializableExtra("profileMap");

            for (int i = 0; i < PROFILE_IMG_NAME.length; i++) {
                // Builds the same string as PROFILE_IMG_NAME[i]; a slot whose key is absent ends
                // up showing its blank image once Glide fails to load it.
                String imgName = "mbrPicFlNm" + String.valueOf(i + 1);
                Glide.with(JoinMemberPhotoActivity.this).load(url + joinMap.get(imgName)).placeholder(PROFILE_BLANK_IMG[i]).error(PROFILE_BLANK_IMG[i]).centerCrop().into(PROFILE_IMG_BTN.get(i));
                
                // A slot with a server file name in the profile map (an empty photo element reads
                // "true") keeps that name as the backup, counts as filled, and unlocks the slot after it.
                if(joinMap.containsKey(PROFILE_IMG_NAME[i]) && !joinMap.get(PROFILE_IMG_NAME[i]).equals("true")) {
                    PROFILE_IMG_BTN.get(i).setEnabled(true);
                    PROFILE_IMG_BAK[i] = joinMap.get(PROFILE_IMG_NAME[i]);
                    mIsPicFlNm[i] = true;
                    // The bound check keeps slot 6 from unlocking a seventh button. For example,
                    // with server photos in slots 1-3, slots 1-4 are enabled and slots 5-6 stay
                    // disabled.
                    if(i < PROFILE_IMG_NAME.length - 1) {
                        PROFILE_IMG_BTN.get(i + 1).setEnabled(true);
                    }
                    ORDER_IMG.get(i).setVisibility(View.VISIBLE);
                }
            }

            // The profile data is dropped, and the map is refilled with only the change endpoint,
            // the login email and dvTyp "A". Existing server photos are therefore only referenced
            // through PROFILE_IMG_BAK and are not re-sent.
            joinMap.clear();
            joinMap.put("http", getResources().getString(R.string.http_set_change_photo));
            joinMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
            joinMap.put("dvTyp", "A");
        }

        // Registered after the mode setup, once joinMap holds the data for that mode.
        finishBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Slot buttons and dialog buttons share this switch. Dialog buttons learn which slot they
        // act on from the tag that initDialog set.
        switch (v.getId()) {
            case R.id.join_member_photo_back_btn:
                finish();
                break;

            case R.id.join_member_photo_activity_imagebtn01:
            case R.id.join_member_photo_activity_imagebtn02:
            case R.id.join_member_photo_activity_imagebtn03:
            case R.id.join_member_photo_activity_imagebtn04:
            case R.id.join_member_photo_activity_imagebtn05:
            case R.id.join_member_photo_activity_imagebtn06:
                // A new dialog is built for each tap so that its buttons carry this slot's id.
                initDialog(v.getId());
                mDialog.show();
                break;

            case R.id.join_member_photo_activity_finish_btn:
                // Disabled before sending to block a second submit; setHttpData re-enables it on a
                // validation failure or once a response arrives.
                finishBtn.setEnabled(false);
                mProgress.setVisibility(View.VISIBLE);
                setHttpData();
                break;

            // 카메라
            case R.id.dialog_photo_picker_btn01:
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Reserves a path under Pictures for the camera to write to; the file itself is
                // not created here.
                File photoFile = getFileProfileImg();
                if (photoFile != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        photoUri = FileProvider.getUriForFile(this, "com.seldatix.varymeeting.provider", photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    } else {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    }

                    // The path is stored under the slot's key before the camera starts, so
                    // onActivityResult can find the captured file and pass it to the cropper. The
                    // slot spinner shows until a result arrives.
                    if ((int) v.getTag() == R.id.join_member_photo_activity_imagebtn01) {

                        mEditor.putString(PROFILE_IMG_01, photoFile.getAbsolutePath());
                        mEditor.apply();
                        mProgress01.setVisibility(View.VISIBLE);

                        startActivityForResult(takePictureIntent, REQ_CAMERA_IMG01);

                    } else if ((int) v.getTag() == R.id.join_member_photo_activity_imagebtn02) {

                        mEditor.putString(PROFILE_IMG_02, photoFile.getAbsolutePath());
                        mEditor.apply();
                        mProgress02.setVisibility(View.VISIBLE);

                        startActivityForResult(takePictureIntent, REQ_CAMERA_IMG02);

                    } else if ((int) v.getTag() == R.id.join_member_photo_activity_imagebtn03) {

                        mEditor.putString(PROFILE_IMG_03, photoFile.getAbsolutePath());
                        mEditor.apply();
                        mProgress03.setVisibility(View.VISIBLE);

                        startActivityForResult(takePictureIntent, REQ_CAMERA_IMG03);

                    } else if ((int) v.getTag() == R.id.join_member_photo_activity_imagebtn04) {

                        mEditor.putString(PROFILE_IMG_04, photoFile.getAbsolutePath());
                        mEditor.apply();
                        mProgress04.setVisibility(View.VISIBLE);

                        startActivityForResult(takePictureIntent, REQ_CAMERA_IMG04);

                    } else if ((int) v.getTag() == R.id.join_member_photo_activity_imagebtn05) {

                        mEditor.putString(PROFILE_IMG_05, photoFile.getAbsolutePath());
                        mEditor.apply();
                        mProgress05.setVisibility(View.VISIBLE);

                        startActivityForResult(takePictureIntent, REQ_CAMERA_IMG05);

                    } else if ((int) v.getTag() == R.id.join_member_photo_activity_imagebtn06) {

                        mEditor.putString(PROFILE_IMG_06, photoFile.getAbsolutePath());
                        mEditor.apply();
                        mProgress06.setVisibility(View.VISIBLE);

                        startActivityForResult(takePictureIntent, REQ_CAMERA_IMG06);
                    }
                }
                // The dialog closes whether or not a camera activity was started.
                mDialog.dismiss();
                break;

            case R.id.dialog_photo_picker_btn02:
                // A picked image is not used in place; onActivityResult copies it to the fresh
                // path stored below, so the cropper and upload work on a private copy.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                // Same per-slot pattern as the camera branch, but the stored path is the copy
                // destination rather than a capture target.
                if ((int) v.getTag() == R.id.join_member_photo_activity_imagebtn01) {

                    mEditor.putString(PROFILE_IMG_01, getFileProfileImg().getAbsolutePath());
                    mEditor.apply();
                    mProgress01.setVisibility(View.VISIBLE);

                    startActivityForResult(galleryIntent, REQ_GALLERY_IMG01);

                } else if ((int) v.getTag() == R.id.join_member_photo_activity_imagebtn02) {
                    mEditor.putString(PROFILE_IMG_02, getFileProfileImg().getAbsolutePath());
                    mEditor.apply();
                    mProgress02.setVisibility(View.VISIBLE);

                    startActivityForResult(galleryIntent, REQ_GALLERY_IMG02);

                } else if ((int) v.getTag() == R.id.join_member_photo_activity_imagebtn03) {

                    mEditor.putString(PROFILE_IMG_03, getFileProfileImg().getAbsolutePath());
                    mEditor.apply();
                    mProgress03.setVisibility(View.VISIBLE);

                    startActivityForResult(galleryIntent, REQ_GALLERY_IMG03);

                } else if ((int) v.getTag() == R.id.join_member_photo_activity_imagebtn04) {

                    mEditor.putString(PROFILE_IMG_04, getFileProfileImg().getAbsolutePath());
                    mEditor.apply();
                    mProgress04.setVisibility(View.VISIBLE);

                    startActivityForResult(galleryIntent, REQ_GALLERY_IMG04);

                } else if ((int) v.getTag() == R.id.join_member_photo_activity_imagebtn05) {

                    mEditor.putString(PROFILE_IMG_05, getFileProfileImg().getAbsolutePath());
                    mEditor.apply();
                    mProgress05.setVisibility(View.VISIBLE);

                    startActivityForResult(galleryIntent, REQ_GALLERY_IMG05);

                } else if ((int) v.getTag() == R.id.join_member_photo_activity_imagebtn06) {

                    mEditor.putString(PROFILE_IMG_06, getFileProfileImg().getAbsolutePath());
                    mEditor.apply();
                    mProgress06.setVisibility(View.VISIBLE);

                    startActivityForResult(galleryIntent, REQ_GALLERY_IMG06);
                }

                mDialog.dismiss();
                break;
            case R.id.dialog_photo_picker_btn03:
                // Used only for the out-of-order deletion warning; the branches that delete show a
                // toast instead.
                AlertDialog.Builder alertD = new AlertDialog.Builder(this);
                alertD.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                // Slots 1 and 2 cannot be deleted, only replaced through camera or gallery.
                if ((int) v.getTag() == R.id.join_member_photo_activity_imagebtn01) {
                    Toast.makeText(this, "메인 사진은 삭제할 수 없습니다.\n변경만 가능합니다.", Toast.LENGTH_SHORT).show();

                } else if ((int) v.getTag() == R.id.join_member_photo_activity_imagebtn02) {
                    Toast.makeText(this, "필수 사진은 삭제할 수 없습니다.\n변경만 가능합니다.", Toast.LENGTH_SHORT).show();

                } else if ((int) v.getTag() == R.id.join_member_photo_activity_imagebtn03) {

                    // mIsPicFlNm is zero-based, so index 3 is slot 4. Slot 3 can only be deleted
                    // while slot 4 is empty; for example, with slots 1-4 filled, deleting slot 3
                    // only shows the warning.
                    if (mIsPicFlNm[3]) {
                        alertD.setMessage("마지막 사진부터 순서대로 삭제해주세요.");
                        alertD.show();

                    } else {
                        // Loading "" shows the slot's blank image, the same way as in onCreate.
                        Glide.with(this).load("").placeholder(R.drawable.profile_blank3_img).error(R.drawable.profile_blank3_img).centerCrop().into(mImageBtn03);
                        // Removes the local file whose path is stored under this key. If the value
                        // is a server name, "delete" or "", the delete simply returns false, and
                        // the result is ignored.
                        deleteFileProfileImg(PROFILE_IMG_03);

                        Toast.makeText(this, "3번째 사진이 삭제되었습니다.", Toast.LENGTH_SHORT).show();

                        mIsPicFlNm[2] = false;
                        ORDER_IMG.get(2).setVisibility(View.GONE);

                        // "delete" is stored instead of clearing, so setHttpData sends the removal
                        // to the server, and is kept as the backup, so a cancelled pick keeps it; the
                        // next slot is disabled so no gap can form.
                        mEditor.putString(PROFILE_IMG_03, "delete");
                        mEditor.apply();
                        PROFILE_IMG_BAK[2] = "delete";
                        PROFILE_IMG_BTN.get(3).setEnabled(false);
                    }
                } else if ((int) v.getTag() == R.id.join_member_photo_activity_imagebtn04) {

                    // Slot 4 can only be deleted while slot 5 (index 4) is empty.
                    if (mIsPicFlNm[4]) {
                        alertD.setMessage("마지막 사진부터 순서대로 삭제해주세요.");
                        alertD.show();
                    } else {
                        Glide.with(this).load("").placeholder(R.drawable.profile_blank4_img).error(R.drawable.profile_blank4_img).centerCrop().into(mImageBtn04);
                        deleteFileProfileImg(PROFILE_IMG_04);

                        Toast.makeText(this, "4번째 사진이 삭제되었습니다.", Toast.LENGTH_SHORT).show();

                        mIsPicFlNm[3] = false;
                        ORDER_IMG.get(3).setVisibility(View.GONE);

                        // Same "delete" marker and backup as slot 3; disabling slot 5 keeps photos
                        // contiguous.
                        mEditor.putString(PROFILE_IMG_04, "delete");
                        mEditor.apply();
                        PROFILE_IMG_BAK[3] = "delete";
                        PROFILE_IMG_BTN.get(4).setEnabled(false);
                    }
                } else if ((int) v.getTag() == R.id.join_member_photo_activity_imagebtn05) {

                    // Slot 5 can only be deleted while slot 6 (index 5) is empty.
                    if (mIsPicFlNm[5]) {
                        alertD.setMessage("마지막 사진부터 순서대로 삭제해주세요.");
                        alertD.show();
                    } else {
                        Glide.with(this).load("").placeholder(R.drawable.profile_blank5_img).error(R.drawable.profile_blank5_img).centerCrop().into(mImageBtn05);
                        deleteFileProfileImg(PROFILE_IMG_05);

                        Toast.makeText(this, "5번째 사진이 삭제되었습니다.", Toast.LENGTH_SHORT).show();

                        mIsPicFlNm[4] = false;
                        ORDER_IMG.get(4).setVisibility(View.GONE);

                        // Same "delete" marker and backup; slot 6 is disabled so nothing can be
                        // added past the gap.
                        mEditor.putString(PROFILE_IMG_05, "delete");
                        mEditor.apply();
                        PROFILE_IMG_BAK[4] = "delete";
                        PROFILE_IMG_BTN.get(5).setEnabled(false);
                    }
                } else if ((int) v.getTag() == R.id.join_member_photo_activity_imagebtn06) {

                    // Slot 6 has no later slot to check; tapping delete on an empty slot 6 does
                    // nothing besides closing the dialog.
                    if (mIsPicFlNm[5]) {
                        Glide.with(this).load("").placeholder(R.drawable.profile_blank6_img).error(R.drawable.profile_blank6_img).centerCrop().into(mImageBtn06);
                        deleteFileProfileImg(PROFILE_IMG_06);

                        Toast.makeText(this, "마지막 사진이 삭제되었습니다.", Toast.LENGTH_SHORT).show();

                        mIsPicFlNm[5] = false;
                        ORDER_IMG.get(5).setVisibility(View.GONE);

                        // Same "delete" marker and backup as the other deletable slots; there is
                        // no later button to disable.
                        mEditor.putString(PROFILE_IMG_06, "delete");
                        mEditor.apply();
                        PROFILE_IMG_BAK[5] = "delete";
                    }
                }

                mDialog.dismiss();
                break;
            case R.id.dialog_photo_picker_btn04:
                // Cancel: closes the dialog without touching slot state.
                mDialog.dismiss();
                break;
        }
    }

    // dialog 설정 및 생성
    private void initDialog(int id) {
        // A fresh untitled Dialog each time, with a transparent window background so only the
        // layout's own drawing shows.
        mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_photo_picker);
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Pins the sheet to the bottom centre of the screen.
        mDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        mDialogBtn1 = (Button) mDialog.findViewById(R.id.dialog_photo_picker_btn01);
        mDialogBtn2 = (Button) mDialog.findViewById(R.id.dialog_photo_picker_btn02);
        mDialogBtn3 = (Button) mDialog.findViewById(R.id.dialog_photo_picker_btn03);
        mDialogBtn4 = (Button) mDialog.findViewById(R.id.dialog_photo_picker_btn04);

        // Tags hold the slot button id as a boxed Integer; onClick unboxes it with (int) getTag()
        // to choose the slot.
        mDialogBtn1.setTag(id);
        mDialogBtn1.setOnClickListener(this);
        mDialogBtn2.setTag(id);
        mDialogBtn2.setOnClickListener(this);
        mDialogBtn3.setTag(id);
        mDialogBtn3.setOnClickListener(this);
        mDialogBtn4.setTag(id);
        mDialogBtn4.setOnClickListener(this);
    }

    // 회원가입(회원 상세 정보) 전송
    private void setHttpData() {

        // Copies each slot with a non-empty stored value (a local path or "delete") into the
        // request, paired with an empty body entry. Slots whose value is "" are left out. For
        // example, with a new photo in slot 1 and "delete" in slot 4, only those two slots are
        // added.
        for(int i = 0; i < PROFILE_IMG_NAME.length; i++) {
            if(!mSharedpreferences.getString(PROFILE_IMG_NAME[i], "").equals("")) {
                Log.d(TAG, "img " + i + " " + mSharedpreferences.getString(PROFILE_IMG_NAME[i], ""));
                joinMap.put(PROFILE_IMG_NAME[i], mSharedpreferences.getString(PROFILE_IMG_NAME[i], ""));
                joinMap.put(PROFILE_IMG_BODY[i], "");
            }
        }

        // Slot 1's stored value, or "" when slot 1 has nothing pending.
        joinMap.put("repPic", mSharedpreferences.getString(PROFILE_IMG_NAME[0], ""));

        if(mJoin) {
            // Sign-up needs slot 1 and slot 2 entries in the map. Failing that, the method undoes
            // the finish-button lock and returns without sending.
            if (!joinMap.containsKey(PROFILE_IMG_NAME[0]) || !joinMap.containsKey(PROFILE_IMG_NAME[1]) || joinMap.get(PROFILE_IMG_NAME[0]) == null || joinMap.get(PROFILE_IMG_NAME[1]) == null) {

                Toast.makeText(JoinMemberPhotoActivity.this, "대표 및 필수 사진을 모두 등록해주세요.", Toast.LENGTH_SHORT).show();
                finishBtn.setEnabled(true);
                mProgress.setVisibility(View.GONE);
                return;
            }
        }

        // The listener's post-execute callback handles the reply; the pre-execute callback does
        // nothing.
        MultipartHttpsAsyncTask httpAsyncTask = new MultipartHttpsAsyncTask(new OnHttpAsyncTaskListener() {

            @Override
            public void onHttpAsyncTaskPreExecute() {
            }

            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                // A null reply map or a missing cmMsg or cmCode raises a NullPointerException,
                // which is caught to show a retry toast for the current mode.
                try {
                    Toast.makeText(JoinMemberPhotoActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();

                    if(mJoin) {
                        // When cmCode is either of these two codes, the temporary sign-up marker
                        // is removed from the login preferences and MainActivity starts under
                        // request 1004. This screen finishes once that returns RESULT_OK.
                        if (data.get("cmCode").equals("M.JOIN.C02") || data.get("cmCode").equals("M.JOIN.C03")) {
                            LoginActivity.mLoginEditor.remove("tmpJoin");
                            LoginActivity.mLoginEditor.apply();

                            setResult(RESULT_OK);
                            startActivityForResult(new Intent(JoinMemberPhotoActivity.this, MainActivity.class), 1004);
                        }
                    } else {
                        // Change mode treats the reply as done only when the message text matches
                        // exactly; any other message leaves the screen open after the toast.
                        if (data.get("cmMsg").equals("요청하신 프로필 사진변경이 완료되었습니다.")) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }

                } catch (NullPointerException e) {
                    if(mJoin) {
                        Toast.makeText(JoinMemberPhotoActivity.this, "회원가입을 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(JoinMemberPhotoActivity.this, "사진 업로드를 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                    }
                }
                // Reached after success, a server refusal or a caught null, so the button and
                // spinner are always restored here unless another exception escapes.
                finishBtn.setEnabled(true);
                mProgress.setVisibility(View.GONE);
            }
        });

        // Sends the map built above; the reply arrives through onHttpAsyncTaskPostExecute.
        httpAsyncTask.execute(joinMap);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Logs every result so the capture, pick and crop chain can be followed.
        Log.d(TAG, "requestCode " + requestCode);
        Log.d(TAG, "resultCode " + resultCode);
        Log.d(TAG, "data " + data);

        // Prefix used when a cancelled slot falls back to its server photo.
        final String url = getResources().getString(R.string.http_get_photo);

        // Cancelling at any of the three steps for a slot lands here. The non-short-circuit |
        // gives the same result as || on these booleans.
        if ((requestCode == REQ_CROP_IMG01 | requestCode == REQ_CAMERA_IMG01 | requestCode == REQ_GALLERY_IMG01) && resultCode == Activity.RESULT_CANCELED) {

            // Under 36 characters the backup is treated as a server file name, loaded under the
            // photo URL, and the stored path is cleared so nothing is re-sent (a "delete" backup of
            // slots 3-6 stays "delete", so the deletion is still sent); anything longer is taken as
            // a local file path and restored as the slot's pending upload.
            if(PROFILE_IMG_BAK[0].length() < 36) {
                Glide.with(this).load(url + PROFILE_IMG_BAK[0]).placeholder(PROFILE_BLANK_IMG[0]).error(PROFILE_BLANK_IMG[0]).into(PROFILE_IMG_BTN.get(0));
                mEditor.putString(PROFILE_IMG_NAME[0], "");
            } else {
                Glide.with(this).load(PROFILE_IMG_BAK[0]).placeholder(PROFILE_BLANK_IMG[0]).error(PROFILE_BLANK_IMG[0]).centerCrop().into(PROFILE_IMG_BTN.get(0));
                mEditor.putString(PROFILE_IMG_NAME[0], PROFILE_IMG_BAK[0]);
            }
            mEditor.apply();

            // The slot spinner is hidden whichever way the cancel was restored.
            mProgress01.setVisibility(View.GONE);

        } else if ((requestCode == REQ_CROP_IMG02 | requestCode == REQ_CAMERA_IMG02 | requestCode == REQ_GALLERY_IMG02) && resultCode == Activity.RESULT_CANCELED) {
            // Same restore as slot 1, for slot 2.
            if(PROFILE_IMG_BAK[1].length() < 36) {
                Glide.with(this).load(url + PROFILE_IMG_BAK[1]).placeholder(PROFILE_BLANK_IMG[1]).error(PROFILE_BLANK_IMG[1]).into(PROFILE_IMG_BTN.get(1));
                mEditor.putString(PROFILE_IMG_NAME[1], "");
            } else {
                Glide.with(this).load(PROFILE_IMG_BAK[1]).placeholder(PROFILE_BLANK_IMG[1]).error(PROFILE_BLANK_IMG[1]).into(PROFILE_IMG_BTN.get(1));
                mEditor.putString(PROFILE_IMG_NAME[1], PROFILE_IMG_BAK[1]);
            }
            mEditor.apply();

            mProgress02.setVisibility(View.GONE);

        } else if ((requestCode == REQ_CROP_IMG03 | requestCode == REQ_CAMERA_IMG03 | requestCode == REQ_GALLERY_IMG03) && resultCode == Activity.RESULT_CANCELED) {
            // Slots 3-6 follow the same restore, keeping "delete" pending.
            if(PROFILE_IMG_BAK[2].length() < 36) {
                Glide.with(this).load(url + PROFILE_IMG_BAK[2]).placeholder(PROFILE_BLANK_IMG[2]).error(PROFILE_BLANK_IMG[2]).into(PROFILE_IMG_BTN.get(2));
                mEditor.putString(PROFILE_IMG_NAME[2], PROFILE_IMG_BAK[2].equals("delete") ? "delete" : "");
            } else {
                Glide.with(this).load(PROFILE_IMG_BAK[2]).placeholder(PROFILE_BLANK_IMG[2]).error(PROFILE_BLANK_IMG[2]).into(PROFILE_IMG_BTN.get(2));
                mEditor.putString(PROFILE_IMG_NAME[2], PROFILE_IMG_BAK[2]);
            }
            mEditor.apply();

            mProgress03.setVisibility(View.GONE);

        } else if ((requestCode == REQ_CROP_IMG04 | requestCode == REQ_CAMERA_IMG04 | requestCode == REQ_GALLERY_IMG04) && resultCode == Activity.RESULT_CANCELED) {
            // Slot 4 cancel restore.
            if(PROFILE_IMG_BAK[3].length() < 36) {
                Glide.with(this).load(url + PROFILE_IMG_BAK[3]).placeholder(PROFILE_BLANK_IMG[3]).error(PROFILE_BLANK_IMG[3]).into(PROFILE_IMG_BTN.get(3));
                mEditor.putString(PROFILE_IMG_NAME[3], PROFILE_IMG_BAK[3].equals("delete") ? "delete" : "");
            } else {
                Glide.with(this).load(PROFILE_IMG_BAK[3]).placeholder(PROFILE_BLANK_IMG[3]).error(PROFILE_BLANK_IMG[3]).into(PROFILE_IMG_BTN.get(3));
                mEditor.putString(PROFILE_IMG_NAME[3], PROFILE_IMG_BAK[3]);
            }
            mEditor.apply();

            mProgress04.setVisibility(View.GONE);

        } else if ((requestCode == REQ_CROP_IMG05 | requestCode == REQ_CAMERA_IMG05 | requestCode == REQ_GALLERY_IMG05) && resultCode == Activity.RESULT_CANCELED) {
            // Slot 5 cancel restore.
            if(PROFILE_IMG_BAK[4].length() < 36) {
                Glide.with(this).load(url + PROFILE_IMG_BAK[4]).placeholder(PROFILE_BLANK_IMG[4]).error(PROFILE_BLANK_IMG[4]).into(PROFILE_IMG_BTN.get(4));
                mEditor.putString(PROFILE_IMG_NAME[4], PROFILE_IMG_BAK[4].equals("delete") ? "delete" : "");
            } else {
                Glide.with(this).load(PROFILE_IMG_BAK[4]).placeholder(PROFILE_BLANK_IMG[4]).error(PROFILE_BLANK_IMG[4]).into(PROFILE_IMG_BTN.get(4));
                mEditor.putString(PROFILE_IMG_NAME[4], PROFILE_IMG_BAK[4]);
            }
            mEditor.apply();

            mProgress05.setVisibility(View.GONE);

        } else if ((requestCode == REQ_CROP_IMG06 | requestCode == REQ_CAMERA_IMG06 | requestCode == REQ_GALLERY_IMG06) && resultCode == Activity.RESULT_CANCELED) {
            // Slot 6 cancel restore.
            if(PROFILE_IMG_BAK[5].length() < 36) {
                Glide.with(this).load(url + PROFILE_IMG_BAK[5]).placeholder(PROFILE_BLANK_IMG[5]).error(PROFILE_BLANK_IMG[5]).into(PROFILE_IMG_BTN.get(5));
                mEditor.putString(PROFILE_IMG_NAME[5], PROFILE_IMG_BAK[5].equals("delete") ? "delete" : "");
            } else {
                Glide.with(this).load(PROFILE_IMG_BAK[5]).placeholder(PROFILE_BLANK_IMG[5]).error(PROFILE_BLANK_IMG[5]).into(PROFILE_IMG_BTN.get(5));
                mEditor.putString(PROFILE_IMG_NAME[5], PROFILE_IMG_BAK[5]);
            }
            mEditor.apply();

            mProgress06.setVisibility(View.GONE);
        }

        // 전부 정보 입력해서 회원가입 완료
        if (requestCode == 1004 && resultCode == RESULT_OK) {
            // MainActivity came back with RESULT_OK, so sign-up is complete and this screen passes
            // the result on.
            setResult(RESULT_OK);
            finish();
        }

        // Any child returning 99999 closes this screen with the same code, as the broadcast
        // receiver below also does.
        if (resultCode == 99999) {
            setResult(resultCode);
            finish();
        }

        // A camera OK result hands the path stored before capture to the cropper, under the
        // matching crop code.
        if (requestCode == REQ_CAMERA_IMG01 && resultCode == Activity.RESULT_OK) {
            startActivityForResult(new Intent(this, CropImageActivity.class).putExtra("photoPath", mSharedpreferences.getString(PROFILE_IMG_01, "")), REQ_CROP_IMG01);
        } else if (requestCode == REQ_CAMERA_IMG02 && resultCode == Activity.RESULT_OK) {
            startActivityForResult(new Intent(this, CropImageActivity.class).putExtra("photoPath", mSharedpreferences.getString(PROFILE_IMG_02, "")), REQ_CROP_IMG02);
        } else if (requestCode == REQ_CAMERA_IMG03 && resultCode == Activity.RESULT_OK) {
            startActivityForResult(new Intent(this, CropImageActivity.class).putExtra("photoPath", mSharedpreferences.getString(PROFILE_IMG_03, "")), REQ_CROP_IMG03);
        } else if (requestCode == REQ_CAMERA_IMG04 && resultCode == Activity.RESULT_OK) {
            startActivityForResult(new Intent(this, CropImageActivity.class).putExtra("photoPath", mSharedpreferences.getString(PROFILE_IMG_04, "")), REQ_CROP_IMG04);
        } else if (requestCode == REQ_CAMERA_IMG05 && resultCode == Activity.RESULT_OK) {
            startActivityForResult(new Intent(this, CropImageActivity.class).putExtra("photoPath", mSharedpreferences.getString(PROFILE_IMG_05, "")), REQ_CROP_IMG05);
        } else if (requestCode == REQ_CAMERA_IMG06 && resultCode == Activity.RESULT_OK) {
            startActivityForResult(new Intent(this, CropImageActivity.class).putExtra("photoPath", mSharedpreferences.getString(PROFILE_IMG_06, "")), REQ_CROP_IMG06);
        } else if (data != null) {
            Uri selectedImage = data.getData();
            String[] filePath = {MediaStore.Images.Media.DATA};
            // Resolves the picked content URI to a file path through the DATA column.
            Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
            String picturePath = "";
            if (c != null) {
                int columnIndex = c.getColumnIndex(filePath[0]);
                // picturePath stays "" when there is no row or the column is null.
                if (c.moveToFirst() && !c.isNull(columnIndex)) {
                    picturePath = c.getString(columnIndex);
                }

                c.close();
            }

            // Copies the pick into the slot's reserved path, then crops that copy. If the copy
            // fails, copy() only logs the error and the cropper still receives the reserved path.
            if (requestCode == REQ_GALLERY_IMG01 && resultCode == Activity.RESULT_OK) {
                copy(new File(picturePath), new File(mSharedpreferences.getString(PROFILE_IMG_NAME[0], "")));

                startActivityForResult(new Intent(this, CropImageActivity.class).putExtra("photoPath", mSharedpreferences.getString(PROFILE_IMG_NAME[0], "")), REQ_CROP_IMG01);
            } else if (requestCode == REQ_GALLERY_IMG02 && resultCode == Activity.RESULT_OK) {
                copy(new File(picturePath), new File(mSharedpreferences.getString(PROFILE_IMG_NAME[1], "")));

                startActivityForResult(new Intent(this, CropImageActivity.class).putExtra("photoPath", mSharedpreferences.getString(PROFILE_IMG_NAME[1], "")), REQ_CROP_IMG02);
            } else if (requestCode == REQ_GALLERY_IMG03 && resultCode == Activity.RESULT_OK) {
                copy(new File(picturePath), new File(mSharedpreferences.getString(PROFILE_IMG_NAME[2], "")));

                startActivityForResult(new Intent(this, CropImageActivity.class).putExtra("photoPath", mSharedpreferences.getString(PROFILE_IMG_NAME[2], "")), REQ_CROP_IMG03);
            } else if (requestCode == REQ_GALLERY_IMG04 && resultCode == Activity.RESULT_OK) {
                copy(new File(picturePath), new File(mSharedpreferences.getString(PROFILE_IMG_NAME[3], "")));

                startActivityForResult(new Intent(this, CropImageActivity.class).putExtra("photoPath", mSharedpreferences.getString(PROFILE_IMG_NAME[3], "")), REQ_CROP_IMG04);
            } else if (requestCode == REQ_GALLERY_IMG05 && resultCode == Activity.RESULT_OK) {
                copy(new File(picturePath), new File(mSharedpreferences.getString(PROFILE_IMG_NAME[4], "")));

                startActivityForResult(new Intent(this, CropImageActivity.class).putExtra("photoPath", mSharedpreferences.getString(PROFILE_IMG_NAME[4], "")), REQ_CROP_IMG05);
            } else if (requestCode == REQ_GALLERY_IMG06 && resultCode == Activity.RESULT_OK) {
                copy(new File(picturePath), new File(mSharedpreferences.getString(PROFILE_IMG_NAME[5], "")));

                startActivityForResult(new Intent(this, CropImageActivity.class).putExtra("photoPath", mSharedpreferences.getString(PROFILE_IMG_NAME[5], "")), REQ_CROP_IMG06);
            }
        }

        // 필수 사진 추출
        if (requestCode == REQ_CROP_IMG01 && resultCode == Activity.RESULT_OK) {
            // After the main photo is cropped, a warning dialog that cannot be cancelled asks the
            // user to confirm the photo is of themselves with a recognisable face.
            AlertDialog.Builder alertD = new AlertDialog.Builder(this);
            alertD.setMessage("얼굴을 알아볼 수 없는 사진을 업로드 하실 경우 계정이 정지됩니다.\n사진 도용 시에는 법적 처벌이 될 수 있으니 반드시 본인 사진을 올려주세요.");
            alertD.setCancelable(false);
            alertD.setPositiveButton("동의합니다", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            // Shows the cropped file from the path the cropper was given.
            Glide.with(this).load(mSharedpreferences.getString(PROFILE_IMG_NAME[0], "")).into(PROFILE_IMG_BTN.get(0));

            // The cropped path becomes the backup, so a later cancel for this slot restores this
            // photo instead of the earlier one.
            PROFILE_IMG_BAK[0] = mSharedpreferences.getString(PROFILE_IMG_NAME[0], "");
            mIsPicFlNm[0] = true;

            mEditor.putString(PROFILE_IMG_NAME[0], PROFILE_IMG_BAK[0]);
            mEditor.apply();

            alertD.show();

            // Filling slot 1 is what unlocks slot 2.
            PROFILE_IMG_BTN.get(1).setEnabled(true);
            mProgress01.setVisibility(View.GONE);

        } else if (requestCode == REQ_CROP_IMG02 && resultCode == Activity.RESULT_OK) {
            // Same accept steps for slot 2: display the crop, back it up, unlock slot 3, mark the
            // slot filled.
            Glide.with(this).load(mSharedpreferences.getString(PROFILE_IMG_NAME[1], "")).into(PROFILE_IMG_BTN.get(1));

            PROFILE_IMG_BAK[1] = mSharedpreferences.getString(PROFILE_IMG_NAME[1], "");

            mProgress02.setVisibility(View.GONE);
            PROFILE_IMG_BTN.get(2).setEnabled(true);

            mIsPicFlNm[1] = true;

            mEditor.putString(PROFILE_IMG_NAME[1], PROFILE_IMG_BAK[1]);
            mEditor.apply();

        } else if (requestCode == REQ_CROP_IMG03 && resultCode == Activity.RESULT_OK) {
            // Slot 3 accept; a new crop here also replaces a pending "delete", because the stored
            // path takes its place.
            Glide.with(this).load(mSharedpreferences.getString(PROFILE_IMG_NAME[2], "")).into(PROFILE_IMG_BTN.get(2));

            PROFILE_IMG_BAK[2] = mSharedpreferences.getString(PROFILE_IMG_NAME[2], "");

            mProgress03.setVisibility(View.GONE);
            PROFILE_IMG_BTN.get(3).setEnabled(true);

            mIsPicFlNm[2] = true;

            mEditor.putString(PROFILE_IMG_NAME[2], PROFILE_IMG_BAK[2]);
            mEditor.apply();

        } else if (requestCode == REQ_CROP_IMG04 && resultCode == Activity.RESULT_OK) {
            // Slot 4 accept; unlocks slot 5.
            Glide.with(this).load(mSharedpreferences.getString(PROFILE_IMG_NAME[3], "")).into(PROFILE_IMG_BTN.get(3));

            PROFILE_IMG_BAK[3] = mSharedpreferences.getString(PROFILE_IMG_NAME[3], "");

            mProgress04.setVisibility(View.GONE);
            PROFILE_IMG_BTN.get(4).setEnabled(true);

            mIsPicFlNm[3] = true;

            mEditor.putString(PROFILE_IMG_NAME[3], PROFILE_IMG_BAK[3]);
            mEditor.apply();

        } else if (requestCode == REQ_CROP_IMG05 && resultCode == Activity.RESULT_OK) {
            // Slot 5 accept; unlocks slot 6.
            Glide.with(this).load(mSharedpreferences.getString(PROFILE_IMG_NAME[4], "")).into(PROFILE_IMG_BTN.get(4));

            PROFILE_IMG_BAK[4] = mSharedpreferences.getString(PROFILE_IMG_NAME[4], "");

            mProgress05.setVisibility(View.GONE);
            PROFILE_IMG_BTN.get(5).setEnabled(true);

            mIsPicFlNm[4] = true;

            mEditor.putString(PROFILE_IMG_NAME[4], PROFILE_IMG_BAK[4]);
            mEditor.apply();

        } else if (requestCode == REQ_CROP_IMG06 && resultCode == Activity.RESULT_OK) {
            // Slot 6 accept; there is no further slot to unlock.
            Glide.with(this).load(mSharedpreferences.getString(PROFILE_IMG_NAME[5], "")).into(PROFILE_IMG_BTN.get(5));

            PROFILE_IMG_BAK[5] = mSharedpreferences.getString(PROFILE_IMG_NAME[5], "");

            mProgress06.setVisibility(View.GONE);

            mIsPicFlNm[5] = true;

            mEditor.putString(PROFILE_IMG_NAME[5], PROFILE_IMG_BAK[5]);
            mEditor.apply();

        }
    }

    /*
       원본 파일이 있으면 해당 순서의 저장 경로로 복사한 뒤 크기와 방향을 보정해 저장한다.
       항상 1 을 돌려준다.
     */
    private int isFaceInPhoto(String order, String sourceFilePath) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // These options are not passed to any decode call in this method.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // With a null source, the file already at the slot's stored path is processed in place.
        if(sourceFilePath != null) {
            copy(new File(sourceFilePath), new File(mSharedpreferences.getString(order, "")));
        }

        // Processes the file at the stored path, so the key must hold a local path; with "" the
        // helper gets an empty path.
        ImageResizeOrientation imageResizeOrientation = new ImageResizeOrientation(mSharedpreferences.getString(order, ""));
        imageResizeOrientation.ResizeAndOrientationToSave();

        return 1;
    }

    /*
        복사
     */
    public void copy(File src, File dst) {
        // Try-with-resources closes both streams even on failure. Opening the output creates or
        // truncates dst.
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // Copies the whole source through the channels in one transferTo call starting at
            // offset 0.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            // Failures, such as a missing source or a "" destination, are only printed; callers
            // cannot tell a failed copy from a good one.
            e.printStackTrace();
        }
    }

    // 사진 폴더에 시간 이름을 가진 프로필 사진 파일 경로를 만든다.
    private File getFileProfileImg() {
        // Second precision: two calls within the same second return the same path, so two slots
        // filled that quickly would share one file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName  = "VaryMeeting_" + timeStamp;
        // Public Pictures directory on shared storage; only a path is built, and the directory is
        // not checked or created.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        return new File(storageDir + File.separator + fileName + ".jpg");
    }

    /**
     * Runs isFaceInPhoto off the main thread and reports the slot index and result to handler;
     * the finish button stays disabled until then.
     */
    private class CameraThread extends Thread {
        /**
         * Preference key of the slot being processed; it must be one of PROFILE_IMG_NAME for the
         * index mapping in run().
         */
        String order;
        /**
         * Source file to copy in, or null to process the slot's existing file.
         */
        String filepath;

        /**
         * Runs on the constructing thread, so the finish button is already disabled before
         * start(); the Handler re-enables it.
         */
        private CameraThread(String order, String filepath) {
            this.order = order;
            this.filepath = filepath;
            finishBtn.setEnabled(false);
        }

        public void run() {
            // Obtained from handler, so the message is delivered to that Handler's callback.
            Message msg = handler.obtainMessage();

            // The copy and resize run on this worker thread rather than the UI thread.
            msg.arg1 = isFaceInPhoto(order, filepath);

            // Maps the slot key to its zero-based index for the Handler; the message's arg2 stays
            // 0 for any other key.
            switch (order) {
                case PROFILE_IMG_01:
                    msg.arg2 = 0;
                    break;
                case PROFILE_IMG_02:
                    msg.arg2 = 1;
                    break;
                case PROFILE_IMG_03:
                    msg.arg2 = 2;
                    break;
                case PROFILE_IMG_04:
                    msg.arg2 = 3;
                    break;
                case PROFILE_IMG_05:
                    msg.arg2 = 4;
                    break;
                case PROFILE_IMG_06:
                    msg.arg2 = 5;
                    break;
            }

            // Hands the result back so UI changes happen on the Handler's thread.
            handler.sendMessage(msg);
        }
    }

    /**
     * Built during field initialisation with no Looper argument, so it binds to the thread that
     * constructs the activity, the main thread, and its callback may touch views.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Hides the spinner of the slot in arg2 first, whatever the outcome.
            switch (msg.arg2) {
                case 0:
                    mProgress01.setVisibility(View.GONE);
                    break;
                case 1:
                    mProgress02.setVisibility(View.GONE);
                    break;
                case 2:
                    mProgress03.setVisibility(View.GONE);
                    break;
                case 3:
                    mProgress04.setVisibility(View.GONE);
                    break;
                case 4:
                    mProgress05.setVisibility(View.GONE);
                    break;
                case 5:
                    mProgress06.setVisibility(View.GONE);
                default:
                    break;
            }

            // isFaceInPhoto returns 1, so results from CameraThread take this branch: show the
            // processed file, show the badge, mark the slot filled and unlock the next one.
            if (msg.arg1 == 1) {
                Glide.with(JoinMemberPhotoActivity.this).load(mSharedpreferences.getString(PROFILE_IMG_NAME[msg.arg2], "")).into(PROFILE_IMG_BTN.get(msg.arg2));
                ORDER_IMG.get(msg.arg2).setVisibility(View.VISIBLE);

                switch (msg.arg2) {
                    case 0:
                        PROFILE_IMG_BTN.get(1).setEnabled(true);
                        mIsPicFlNm[0] = true;
                        break;
                    case 1:
                        PROFILE_IMG_BTN.get(2).setEnabled(true);
                        mIsPicFlNm[1] = true;
                        break;
                    case 2:
                        PROFILE_IMG_BTN.get(3).setEnabled(true);
                        mIsPicFlNm[2] = true;
                        break;
                    case 3:
                        PROFILE_IMG_BTN.get(4).setEnabled(true);
                        mIsPicFlNm[3] = true;
                        break;
                    case 4:
                        PROFILE_IMG_BTN.get(5).setEnabled(true);
                        mIsPicFlNm[4] = true;
                        break;
                    case 5:
                        mIsPicFlNm[5] = true;
                        break;
                }

            } else {
                // This branch resets slot 1 whatever arg2 is: it reloads slot 1's server backup
                // and clears slot 1's pending value.
                Toast.makeText(JoinMemberPhotoActivity.this, "얼굴이 있는 사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                String url = getResources().getString(R.string.http_get_photo);
                Glide.with(JoinMemberPhotoActivity.this).load(url + PROFILE_IMG_BAK[0]).placeholder(PROFILE_BLANK_IMG[0]).error(PROFILE_BLANK_IMG[0]).centerCrop().into(PROFILE_IMG_BTN.get(0));

                mEditor.putString(PROFILE_IMG_01, "");
                mEditor.apply();
            }

            // Re-enables the finish button that the CameraThread constructor disabled.
            finishBtn.setEnabled(true);
            return true;
        }
    });


    // MediaStore 에서 가장 최근 이미지의 id 를 얻는다.
    private int getLastImageId() {
        // Stays 0 when the query returns null or no rows.
        int id = 0;
        final String[] imageColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        // Newest-first ordering on _ID, so the first row is the most recently added image.
        final String imageOrderBy = MediaStore.Images.Media._ID + " DESC";
        Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns,
                null, null, imageOrderBy);
        String fullPath = null;
        if (imageCursor != null && imageCursor.moveToFirst()) {
            // The path is read only for the log lines below.
            id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
            fullPath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));

            Log.d(TAG, "getLastImageId::id " + id);
            Log.d(TAG, "getLastImageId::path " + fullPath);

            imageCursor.close();
        }
        return id;
    }

    // MediaStore 에서 해당 id 의 이미지를 지운다.
    private void removeImage(int id) {
        // Deletes the MediaStore row whose _ID equals id. The int is widened to long only to build
        // the selection argument.
        ContentResolver cr = getContentResolver();
        cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[]{Long.toString(id)});
    }

    // 회원 사진 파일 삭제
    private boolean deleteFileProfileImg(String savedFilePath) {

        // The argument is a preference key, not a path; the file deleted is the one whose path is
        // stored under that key. Returns whether the file was removed, which is false for "" or a
        // missing file.
        File deleteFile = new File(mSharedpreferences.getString(savedFilePath, ""));
        return deleteFile.delete();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the preference references as the activity is destroyed.
        mSharedpreferences = null;
        mEditor = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is only live while the screen
        // is in the foreground. Unregistering a receiver that is not registered throws
        // IllegalArgumentException, so the two calls must stay paired.
        unregisterReceiver(MyBroadcast);
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.seldatix.varymeeting.finish");
        // The receiver accepts the finish action only from senders holding the named permission.
        registerReceiver(MyBroadcast, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }

    /**
     * On the finish broadcast, sets result 99999 and closes. Callers see the same code they get
     * when a child activity returns 99999 to onActivityResult.
     */
    BroadcastReceiver MyBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JoinMemberPhotoActivity.this.setResult(99999);
            finish();
        }
    };
}
