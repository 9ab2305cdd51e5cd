/*
 * Lets the user choose one of three limits (10, 20 or 0) for like chat rooms, a value stored on
 * the server. On create it fetches the current value by calling getHttpData with the "-1"
 * sentinel, and each radio tap posts the newly chosen value. savedChatRoomNum holds the last value
 * the server confirmed, so that a failed request can put the radio selection back. A broadcast
 * with the finish action closes the screen with result 99999, and it is only received while the
 * screen is in the foreground.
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
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.util.MultipartHttpAsyncTask;
import com.seldatix.varymeeting.LoginActivity;
import com.seldatix.varymeeting.R;
import com.seldatix.varymeeting.Manifest;

import java.util.HashMap;

public class LikeChatRoomLimitSettingActivity extends AppCompatActivity implements View.OnClickListener{

    RadioButton chatRoom10radio, chatRoom20radio, chatRoom0radio;
    ProgressBar mProgress;

    /**
     * Sentinel that makes getHttpData fetch instead of save. It is also the starting saved value,
     * so an error before the first successful fetch leaves all three radios unchecked, because
     * "-1" matches none of "10", "20" or "0".
     */
    private  final String init = "-1";
    // 서버에 저장된 값. 변경이 저장되지 않으면 이 값의 버튼으로 되돌린다.
    private String savedChatRoomNum = init;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like_chat_setting);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){// 21 보다 크거나 같으면
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //상단 상태바 부분도 내가 원하는 drawable 을 사용할 수 있게 해줍니다.
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        ImageButton backBtn =  (ImageButton)findViewById(R.id.like_chat_setting_back_btn);
        chatRoom10radio = (RadioButton) findViewById(R.id.like_chat_setting_10_radio);
        chatRoom20radio = (RadioButton) findViewById(R.id.like_chat_setting_20_radio);
        chatRoom0radio = (RadioButton) findViewById(R.id.like_chat_setting_0_radio);
        mProgress = (ProgressBar) findViewById(R.id.like_chat_setting_progress);
        backBtn.setOnClickListener(this);
        chatRoom10radio.setOnClickListener(this);
        chatRoom20radio.setOnClickListener(this);
        chatRoom0radio.setOnClickListener(this);

        // init value
        getHttpData(init);
    }// onCreate

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.like_chat_setting_back_btn :
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.like_chat_setting_10_radio :
                // 값 업데이트
                getHttpData("10");
                break;
            case R.id.like_chat_setting_20_radio :
                getHttpData("20");
                break;
            case R.id.like_chat_setting_0_radio :
                getHttpData("0");
                break;
        }
    }

    /**
     * Puts the URL under the "http" key and the login email under "email", using an empty string
     * when no email is stored. A save also adds "crushChatNo". The callback runs on the UI thread
     * and takes exactly one of three branches: fetch result, confirmed save, or rollback.
     */
    private void getHttpData(final String chatRoomNum) {
        HashMap<String, String> dataMap = new HashMap<>();
        if(chatRoomNum.equals(init)){
            dataMap.put("http", getResources().getString(R.string.http_get_mbr_setting_list));
            dataMap.put("email",LoginActivity.mLoginSharedpreferences.getString("email",""));
        }else{
            dataMap.put("http", getResources().getString(R.string.http_set_mbr_setting_list));
            dataMap.put("email",LoginActivity.mLoginSharedpreferences.getString("email",""));
            dataMap.put("crushChatNo",chatRoomNum);
        }
        new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {

            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                // Fetch branch: the server value is stored even when it is not 10, 20 or 0, and in
                // that case the radios keep their layout defaults.
                if (data != null && chatRoomNum.equals(init)) {
                    savedChatRoomNum = data.get("crushChatNo");
                    switch (data.get("crushChatNo")) {
                        case "10":
                            chatRoom10radio.setChecked(true);
                            break;
                        case "20":
                            chatRoom20radio.setChecked(true);
                            break;
                        case "0":
                            chatRoom0radio.setChecked(true);
                            break;
                        default:
                            break;
                    }
                } else if (data != null && data.get("cmCode").equals("M.MEMBER.P02")) {
                    savedChatRoomNum = chatRoomNum;
                    Toast.makeText(LikeChatRoomLimitSettingActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("crushChatNo",data.get("crushChatNo"));
                    setResult(RESULT_OK,resultIntent);
                } else {
                    Toast.makeText(LikeChatRoomLimitSettingActivity.this, "오류가 발생하였습니다.\n다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                    chatRoom10radio.setChecked(savedChatRoomNum.equals("10"));
                    chatRoom20radio.setChecked(savedChatRoomNum.equals("20"));
                    chatRoom0radio.setChecked(savedChatRoomNum.equals("0"));
                }
                // Hidden on every branch, which pairs it with the show in
                // onHttpAsyncTaskPreExecute.
                mProgress.setVisibility(View.GONE);
            }

            @Override
            public void onHttpAsyncTaskPreExecute() {
                mProgress.setVisibility(View.VISIBLE);
            }
        }).execute(dataMap);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Closes this screen when the finish action arrives and reports result 99999 to the caller.
     */
    BroadcastReceiver MyBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LikeChatRoomLimitSettingActivity.this.setResult(99999);
            finish();// 호출될 시, Activity 종료
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is never registered twice or
        // left registered after the screen leaves the foreground.
        unregisterReceiver(MyBroadcast);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter mainFilter = new IntentFilter();
        mainFilter.addAction("com.seldatix.varymeeting.finish");
        // Only senders that hold the C2D_MESSAGE permission can deliver this action.
        registerReceiver(MyBroadcast, mainFilter, Manifest.permission.C2D_MESSAGE, null);
    }
}
