/*
 * Reactivates a dormant account. The launching screen passes the login request map as the
 * "loginMap" extra. The clear button reuses that map with "dorYn" set to N and sends it through
 * MultipartHttpAsyncTask. On the expected code, the email is stored again and LoginActivity is
 * opened, and a RESULT_OK coming back from that login is passed on to this screen's caller.
 */
package com.seldatix.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.util.MultipartHttpAsyncTask;
import com.seldatix.varymeeting.LoginActivity;
import com.seldatix.varymeeting.R;

import java.util.HashMap;

public class DormantClearActivity extends AppCompatActivity {

    private final String TAG = "DormantClear";
    /**
     * Request code that onActivityResult matches to recognise the LoginActivity this screen
     * started.
     */
    private final int REQ_LOGIN = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dormant_clear);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        Button clearBtn = (Button)findViewById(R.id.dormant_clear_btn);
        // Declared final so the click listener can add to it. It must already hold "email",
        // because that value is written back to the preferences on success.
        final HashMap<String, String> dorMap = (HashMap<String, String>)getIntent().getSerializableExtra("loginMap");

        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dorMap.put("http", getResources().getString(R.string.http_change_status));
                dorMap.put("dorYn", "N");
                dorMap.put("stat", "03");

                MultipartHttpAsyncTask multipartHttpAsyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
                    @Override
                    public void onHttpAsyncTaskPreExecute() {

                    }

                    @Override
                    public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                        try {
                            // A null reply, or a reply without "cmCode", throws
                            // NullPointerException here and ends in the no-response toast; any
                            // other code shows the server's "cmMsg".
                            if (data.get("cmCode").equals("M.LOGIN.C09")) {
                                // Writes back the "email" key that DormantActivity removes when
                                // the account goes dormant, so LoginActivity finds the account
                                // again.
                                LoginActivity.mLoginEditor.putString("email", dorMap.get("email"));
                                LoginActivity.mLoginEditor.apply();

                                startActivityForResult(new Intent(DormantClearActivity.this, LoginActivity.class), REQ_LOGIN);
                                finish();
                            } else {
                                Toast.makeText(DormantClearActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (NullPointerException e) {
                            Toast.makeText(DormantClearActivity.this, "서버에서 응답이 없습니다. 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                multipartHttpAsyncTask.execute(dorMap);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_LOGIN:
                // Only RESULT_OK is forwarded; any other result from the login screen leaves this
                // activity open.
                switch (resultCode) {
                    case RESULT_OK:
                        setResult(RESULT_OK);
                        finish();
                        break;
                }
                break;
        }
    }
}
