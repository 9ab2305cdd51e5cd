/*
 * Lets the signed-in user put their account into the dormant state. A click on the dormant button
 * builds a request map from the stored login email and passes it to MultipartHttpAsyncTask. When
 * the reply carries the expected message, the callback clears the stored email and returns to
 * LoginActivity. A broadcast receiver, registered in onResume and removed in onPause, lets another
 * part of the app close this screen while it is in the foreground.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.util.MultipartHttpAsyncTask;
import com.seldatix.varymeeting.LoginActivity;
import com.seldatix.varymeeting.R;
import com.seldatix.varymeeting.Manifest;

import java.util.HashMap;

public class DormantActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = "DormantActivity";

    /**
     * Updated from the HTTP callback once the account is dormant, so it must be bound in onCreate
     * before any click can start a request.
     */
    TextView mDormantTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dormant);

        // setStatusBarColor exists from API 21 on and only takes effect when the window draws the
        // system bar backgrounds, which is why the flag is added before the colour is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        Button dormantBtn = (Button)findViewById(R.id.dormant_btn);
        ImageButton backBtn = (ImageButton)findViewById(R.id.dormant_back_btn);
        mDormantTxt = (TextView)findViewById(R.id.dormant_txt);

        backBtn.setOnClickListener(this);
        dormantBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dormant_btn:

                // Uses the same resource under "http" and the same "stat" value as
                // DormantClearActivity; only "dorYn" differs, "Y" here and "N" there. The email
                // comes from LoginActivity's shared preferences and is "" when none is stored.
                HashMap<String, String> dorMap = new HashMap<String, String>();
                dorMap.put("http", getResources().getString(R.string.http_change_status));
                dorMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                dorMap.put("stat", "03");
                dorMap.put("dorYn", "Y");

                MultipartHttpAsyncTask multipartHttpAsyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
                    @Override
                    public void onHttpAsyncTaskPreExecute() {

                    }

                    @Override
                    public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                        try {
                            if (data != null) {
                                // A null reply does nothing. A reply without "cmMsg" makes get
                                // return null and equals throw, which the catch below turns into
                                // an error toast. Any other message text is ignored without
                                // feedback.
                                if (data.get("cmMsg").equals("휴면 처리가 완료되었습니다.")) {
                                    // Removing "email" from LoginActivity's shared editor is what
                                    // signs the user out; apply writes the change asynchronously.
                                    LoginActivity.mLoginEditor.remove("email");
                                    LoginActivity.mLoginEditor.apply();

                                    mDormantTxt.setText(getResources().getString(R.string.dormant_str1));
                                    Toast.makeText(DormantActivity.this, "휴면 처리 되었습니다.\n로그인 화면으로 돌아갑니다.", Toast.LENGTH_SHORT).show();
                                    setResult(RESULT_OK);
                                    startActivity(new Intent(DormantActivity.this, LoginActivity.class));
                                    finish();
                                }
                            }
                        } catch (NullPointerException e) {
                            Toast.makeText(DormantActivity.this, "휴면 처리 중 에러 발생. 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                multipartHttpAsyncTask.execute(dorMap);
                break;
            case R.id.dormant_back_btn:
                finish();
                break;
        }
    }

    /**
     * Closes this screen with result code 99999 when the finish action arrives.
     */
    BroadcastReceiver MyBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DormantActivity.this.setResult(99999);
            finish();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two calls must stay balanced.
        unregisterReceiver(MyBroadcast);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.seldatix.varymeeting.finish");
        // Only senders holding the app's C2D_MESSAGE permission can deliver this action, and the
        // receiver is registered only while the activity is resumed.
        registerReceiver(MyBroadcast, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }
}
