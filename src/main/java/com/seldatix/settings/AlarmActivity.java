/*
 * Loads the member's four alarm flags once on creation, then saves one flag on each checkbox tap;
 * both go through getHttpData, which picks the read or the write endpoint by whether key is null.
 * A tap flips the checkbox locally first, and the request then sends the new state as "Y" or "N"
 * under that setting's key, together with the stored email. A finish broadcast, listened for only
 * between onResume and onPause, closes the screen with result code 99999.
 */
package com.seldatix.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.util.MultipartHttpAsyncTask;
import com.seldatix.varymeeting.LoginActivity;
import com.seldatix.varymeeting.R;
import com.seldatix.varymeeting.Manifest;

import java.util.HashMap;

/**
 * 알림 설정: 매칭, 메시지, 짝사랑 메시지, 공지 알림을 켜고 끈다. 누를 때마다 바로 저장하고 RESULT_OK 를 돌려준다.
 */
public class AlarmActivity extends AppCompatActivity implements View.OnClickListener {

    CheckBox mMatchCheck, mMsgCheck, mCrushMsgCheck, mNotiCheck;
    ProgressBar mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        ImageButton backBtn = (ImageButton) findViewById(R.id.alarm_back_btn);
        mMatchCheck = (CheckBox) findViewById(R.id.alarm_match_check);
        mMsgCheck = (CheckBox) findViewById(R.id.alarm_msg_check);
        mCrushMsgCheck = (CheckBox) findViewById(R.id.alarm_crush_msg_check);
        mNotiCheck = (CheckBox) findViewById(R.id.alarm_noti_check);
        mProgress = (ProgressBar) findViewById(R.id.alarm_progress);

        backBtn.setOnClickListener(this);
        mMatchCheck.setOnClickListener(this);
        mMsgCheck.setOnClickListener(this);
        mCrushMsgCheck.setOnClickListener(this);
        mNotiCheck.setOnClickListener(this);

        // 현재 설정값 불러오기
        getHttpData(null, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alarm_back_btn:
                finish();
                break;
            case R.id.alarm_match_check:
                // isChecked already gives the state after the tap, so the new value is sent; for
                // example, checking an unchecked box sends matAlmYn=Y.
                getHttpData("matAlmYn", mMatchCheck.isChecked() ? "Y" : "N");
                break;
            case R.id.alarm_msg_check:
                getHttpData("msgAlmYn", mMsgCheck.isChecked() ? "Y" : "N");
                break;
            case R.id.alarm_crush_msg_check:
                getHttpData("crushMsgAlmYn", mCrushMsgCheck.isChecked() ? "Y" : "N");
                break;
            case R.id.alarm_noti_check:
                getHttpData("notiAlmYn", mNotiCheck.isChecked() ? "Y" : "N");
                break;
        }
    }

    /**
     * key 가 null 이면 설정 목록을 읽고, 아니면 그 설정 하나를 value(Y/N)로 저장한다.
     */
    private void getHttpData(final String key, String value) {
        HashMap<String, String> dataMap = new HashMap<>();
        // The email comes from the preferences held statically by LoginActivity; an empty string
        // is sent if none is stored.
        dataMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
        if (key == null) {
            dataMap.put("http", getResources().getString(R.string.http_get_mbr_setting_list));
        } else {
            dataMap.put("http", getResources().getString(R.string.http_set_mbr_setting_list));
            dataMap.put(key, value);
        }
        new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {

            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                try {
                    // key is final so the callback can tell a read reply from a write reply. On a
                    // read each box is checked only for "Y", so any other value, "N" included,
                    // unchecks it.
                    if (key == null) {
                        mMatchCheck.setChecked(data.get("matAlmYn").equals("Y"));
                        mMsgCheck.setChecked(data.get("msgAlmYn").equals("Y"));
                        mCrushMsgCheck.setChecked(data.get("crushMsgAlmYn").equals("Y"));
                        mNotiCheck.setChecked(data.get("notiAlmYn").equals("Y"));
                    } else if (data.get("cmCode").equals("M.MEMBER.P02")) {
                        // A write counts as saved only when cmCode equals this exact code. The
                        // server's own cmMsg is then shown and RESULT_OK is set, so the caller
                        // still gets RESULT_OK if a later write fails.
                        Toast.makeText(AlarmActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                    } else {
                        Toast.makeText(AlarmActivity.this, "오류가 발생하였습니다.\n다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                    }
                } catch (NullPointerException e) {
                    // A key missing from the reply makes get return null and the equals call
                    // throw, which lands here with the same error toast; a null reply map ends up
                    // here too.
                    Toast.makeText(AlarmActivity.this, "오류가 발생하였습니다.\n다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                }
                // This sits after the try, so the spinner is hidden on success, on an error code
                // and on a missing key alike.
                mProgress.setVisibility(View.GONE);
            }

            @Override
            public void onHttpAsyncTaskPreExecute() {
                mProgress.setVisibility(View.VISIBLE);
            }
        }).execute(dataMap);
    }

    /**
     * On the finish broadcast this screen closes with result code 99999, a value distinct from
     * RESULT_OK and RESULT_CANCELED.
     */
    BroadcastReceiver MyBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlarmActivity.this.setResult(99999);
            finish();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(MyBroadcast);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter mainFilter = new IntentFilter();
        mainFilter.addAction("com.seldatix.varymeeting.finish");
        // Only senders holding the C2D_MESSAGE permission are delivered. Registering here and
        // unregistering in onPause keeps the two calls paired, since unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        registerReceiver(MyBroadcast, mainFilter, Manifest.permission.C2D_MESSAGE, null);
    }
}
