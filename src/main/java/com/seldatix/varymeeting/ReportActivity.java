/*
 * Shows the profile of a member passed in the launching intent and sends a report about that
 * member to the server. onCreate reads the "profileMap" extra, fills the photo, nickname and
 * region/age views, and routes both buttons to onClick. The report button builds a parameter map
 * and runs a MultipartHttpAsyncTask; a non-null result shows the server message, sets RESULT_OK
 * and closes the screen. While the activity is resumed, a receiver for the finish broadcast closes
 * it with result code 99999, so registration in onResume and removal in onPause must stay paired.
 */
package com.seldatix.varymeeting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.util.MultipartHttpAsyncTask;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

public class ReportActivity extends AppCompatActivity implements View.OnClickListener {
    /** 로그 태그 **/
    private final String TAG = ReportActivity.class.getSimpleName();
    /**
     * Set once in onCreate from the intent and read again in onClick; if the extra is absent the
     * map is null and the first lookup in onCreate throws.
     */
    private HashMap<String, String> mProfileMap;  //프로필 정보 HashMap
    private Spinner mCauseSpinner;  //사유 Spinner

    //종료 방송을 받으면 결과 코드 설정 후 화면 종료
    BroadcastReceiver MyBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ReportActivity.this.setResult(99999);
            finish();
        }
    };
    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registration made in onResume; calling unregisterReceiver for a receiver that
        // is not registered throws, so this relies on every pause following a resume.
        unregisterReceiver(MyBroadcast);
    }
    @Override
    protected void onResume() {
        super.onResume();

        // registerReceiver [방송 받을 방송 구체화]
        // IntentFilter 객체 : 방송구분용 문자열 저장 객체, 다수 설정 가능, 요청된 방송과 일치하면 호출됨
        IntentFilter intentFilter = new IntentFilter();
        // 필터에 방송의 intent 설정
        intentFilter.addAction("com.seldatix.varymeeting.finish");

        // BroadcastReceiver 객체 , 필터 지정
        registerReceiver(MyBroadcast, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }
    /**
     * 생성 콜백
     * @param savedInstanceState 상태 정보 저장
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        //StatusBar Custom시작
        //롤리팝 이상 버전일 경우 StatusBar Custom
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }
        //StatusBar Custom끝

        CircleImageView profileImg = findViewById(R.id.report_profile_circle_img);    //프로필
        TextView nickTxt = findViewById(R.id.report_nickname_txt);    //닉네임
        TextView regionAgeTxt = findViewById(R.id.report_region_age_txt);    //지역 / 나이

        ImageButton backBtn = findViewById(R.id.report_back_btn);    //뒤로가기 버튼
        mCauseSpinner = findViewById(R.id.report_cause_spinner);    //사유 Spinner

        Button reportBtn = findViewById(R.id.report_finish_btn);    //신고 버튼

        //SpinnerCustom
        Drawable drawable = mCauseSpinner.getBackground().getConstantState().newDrawable();
        drawable.setColorFilter(getResources().getColor(R.color.colorBasicBtn), PorterDuff.Mode.SRC_ATOP);
        mCauseSpinner.setBackground(drawable);
        //SpinnerCustom끝

        //Intent받아오기
        Intent intent = this.getIntent();

        mProfileMap = (HashMap<String, String>) intent.getSerializableExtra("profileMap");

        String uri = getResources().getString(R.string.http_get_photo);
        Glide.with(this).load(uri + mProfileMap.get("mbrPicFlNm1")).into(profileImg);     // 해당 프로필 주소로 이미지 가져와 setting

        nickTxt.setText(mProfileMap.get("nicNm"));
        // With areaCd "A1" and age "25" this shows "A1|25세".
        regionAgeTxt.setText(mProfileMap.get("areaCd") + "|" + mProfileMap.get("age") + "세");

        //OnClick설정
        backBtn.setOnClickListener(this);
        reportBtn.setOnClickListener(this);
    }

    /**
     * 클릭 리스너
     * @param v 클릭한 View
     */
    @Override
    public void onClick(final View v) {
        // Disabling the clicked view blocks repeated taps; it is enabled again right after the
        // back action, or once the report request returns.
        v.setEnabled(false);

        switch (v.getId()) {
            case R.id.report_back_btn:  //뒤로가기
                finish();
                v.setEnabled(true);
                break;
            case R.id.report_finish_btn: {
                //신고하기
                HashMap<String, String> map = new HashMap<>();
                map.put("http", getResources().getString(R.string.http_report));
                // Falls back to an empty email when none is stored in the login preferences.
                map.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                // The target member code comes from "mbrCd" when present, otherwise from
                // "tarMbrCd"; with neither key the request carries no tarMbrCd.
                if(mProfileMap.containsKey("mbrCd"))
                    map.put("tarMbrCd", mProfileMap.get("mbrCd"));
                else if(mProfileMap.containsKey("tarMbrCd"))
                    map.put("tarMbrCd", mProfileMap.get("tarMbrCd"));
                // The reason code is the spinner position plus one, zero-padded to two digits, so
                // the third item (position 2) is sent as "03".
                map.put("blkCd", String.format("%02d", mCauseSpinner.getSelectedItemPosition() + 1));

                MultipartHttpAsyncTask asyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
                    @Override
                    public void onHttpAsyncTaskPreExecute() {

                    }

                    @Override
                    public void onHttpAsyncTaskPostExecute(HashMap<String, String> result) {
                        // A null result leaves the screen open and only re-enables the button, so
                        // the user can send the report again.
                        if (result != null) {
                            Toast.makeText(ReportActivity.this, result.get("cmMsg"), Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            finish();
                        }
                        v.setEnabled(true);
                    }
                });
                asyncTask.execute(map);
                break;
            }
        }
    }
}
