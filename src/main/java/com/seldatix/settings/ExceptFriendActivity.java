/*
 * Entry screen for the user's except-friend list. The add button opens ExceptFriendListActivity to
 * pick contacts, the delete button sends a request carrying only the stored email, and back closes
 * the screen. Server replies surface only as a toast of "cmMsg". Like the other settings screens,
 * it closes itself with result 99999 when the finish broadcast arrives while it is resumed.
 */
package com.seldatix.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.util.MultipartHttpAsyncTask;
import com.seldatix.varymeeting.LoginActivity;
import com.seldatix.varymeeting.R;
import com.seldatix.varymeeting.Manifest;

import java.util.HashMap;

public class ExceptFriendActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = "ExceptFriendActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_except_friend);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        Button addBtn = (Button)findViewById(R.id.except_friend_contact_add_btn);
        Button delBtn = (Button)findViewById(R.id.except_friend_contact_del_btn);
        ImageButton backBtn = (ImageButton)findViewById(R.id.except_friend_back_btn);

        addBtn.setOnClickListener(this);
        delBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.except_friend_contact_add_btn:

                // Started without a request code, so nothing from the picker screen comes back
                // here.
                startActivity(new Intent(this, ExceptFriendListActivity.class));
                break;
            case R.id.except_friend_contact_del_btn:
                DeleteExceptFriendList();
                break;
            case R.id.except_friend_back_btn:
                finish();
                break;
        }
    }

    /**
     * Sends no list of entries, only the email, and asks for no confirmation before the request
     * goes out.
     */
    private void DeleteExceptFriendList() {

        HashMap<String, String> delMap = new HashMap<String, String>();
        // The resource string under "http" travels in the same map as the email to
        // MultipartHttpAsyncTask.
        delMap.put("http", getResources().getString(R.string.http_except_friend_del));
        delMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));

        MultipartHttpAsyncTask multipartHttpAsyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPreExecute() {

            }

            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                // A null reply shows nothing, so a failed request gives the user no feedback.
                if (data != null) {
                    Log.d(TAG, data.get("cmMsg"));
                    Toast.makeText(ExceptFriendActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                }
            }
        });
        multipartHttpAsyncTask.execute(delMap);
    }

    /**
     * Same finish-broadcast receiver as DormantActivity: result code 99999, then finish.
     */
    BroadcastReceiver MyBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ExceptFriendActivity.this.setResult(99999);
            finish();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Must mirror onResume, because the receiver is only registered between onResume and
        // onPause.
        unregisterReceiver(MyBroadcast);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.seldatix.varymeeting.finish");
        // Registration is gated by the app's C2D_MESSAGE permission, so only holders of it can
        // trigger the close.
        registerReceiver(MyBroadcast, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }
}
