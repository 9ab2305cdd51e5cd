/*
 * Lets a signed-in user change the account password or leave the service, and reports the outcome
 * to the calling activity through result codes. Every button click goes through one onClick
 * switch. The change branch checks three fields in a fixed order before it sends a request through
 * MultipartHttpAsyncTask. The leave branch asks for confirmation in a dialog before it sends a
 * status request. Both requests read the email from LoginActivity's shared preferences, and a
 * successful leave rewrites those preferences. A broadcast receiver, registered only between
 * onResume and onPause, lets another component close this screen.
 */
package com.seldatix.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.util.ConvertSHA256;
import com.seldatix.util.MultipartHttpAsyncTask;
import com.seldatix.varymeeting.LoginActivity;
import com.seldatix.varymeeting.R;
import com.seldatix.varymeeting.Manifest;

import java.util.HashMap;

public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Bound in onCreate and read again on every click of the change button, so onClick depends on
     * onCreate having run first.
     */
    EditText oldPwInput, newPwInput, rePwInput;
    private final String TAG = "ChangePassword";
    /**
     * Passed to setResult after leaving succeeds, so the caller can tell this outcome apart from
     * RESULT_OK (password changed) and 99999 (closed by broadcast).
     */
    private final int RES_EXIT_SERVICE = 4444;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change);

        // status bar color
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor only exists from API 21, and the colour only shows when the window
            // draws the system bar backgrounds, so the flag is set first.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        ImageView backgroundImg = (ImageView)findViewById(R.id.change_password_img);
        ImageButton backBtn = (ImageButton)findViewById(R.id.change_password_back_btn);
        Button changeBtn = (Button)findViewById(R.id.change_password_change_btn), unregiBtn = (Button)findViewById(R.id.change_password_exit_service_btn);
        oldPwInput = (EditText)findViewById(R.id.change_password_old_pw_input);
        newPwInput = (EditText)findViewById(R.id.change_password_new_pw_input);
        rePwInput = (EditText)findViewById(R.id.change_password_re_pw_input);

        backBtn.setOnClickListener(this);
        changeBtn.setOnClickListener(this);
        unregiBtn.setOnClickListener(this);

        Glide.with(this)
                .load(R.drawable.change_password)
                .into(backgroundImg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.change_password_back_btn:
                finish();
                break;
            case R.id.change_password_change_btn:
                // Length must be 6 through 12: "abcde" (5) fails, "abcdef" (6) passes and a
                // 13-character value fails. The old password is checked first, so a bad old value
                // clears only that field.
                if(oldPwInput.getText().toString().length() > 5 && oldPwInput.getText().toString().length() < 13){
                    // Sameness is tested before the new password's length, so a reused password
                    // clears the new and confirmation fields even when its length is valid.
                    if(oldPwInput.getText().toString().equals(newPwInput.getText().toString())){
                        Toast.makeText(ChangePasswordActivity.this, "기존 비밀번호와 다른 비밀번호를 입력하세요.", Toast.LENGTH_SHORT).show();
                        newPwInput.setText("");
                        rePwInput.setText("");
                        newPwInput.requestFocus();
                    }else{
                        if(newPwInput.getText().toString().length() > 5 && newPwInput.getText().toString().length() < 13) {
                            if(rePwInput.getText().toString().equals(newPwInput.getText().toString())){
                                HashMap<String, String> changeMap = new HashMap<>();
                                changeMap.put("http", getResources().getString(R.string.http_change_pwd));
                                changeMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                                // The old password is sent through ConvertSHA256, and so is the
                                // new one below, so neither field's plain text goes into the
                                // request map.
                                changeMap.put("pwd", new ConvertSHA256().convert_SHA256(oldPwInput.getText().toString()));
                                // The confirmation field is hashed here, which gives the same
                                // value as the new-password field only because the check above already
                                // required the two to be equal.
                                changeMap.put("chgPwd", new ConvertSHA256().convert_SHA256(rePwInput.getText().toString()));


                                // The activity stays interactive while the request runs, and
                                // nothing marks it as pending because the pre-execute hook is
                                // empty. A second click can therefore start another request.
                                new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
                                    @Override
                                    public void onHttpAsyncTaskPreExecute() {

                                    }

                                    @Override
                                    public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                                        try{
                                            // A null map or a missing cmCode throws
                                            // NullPointerException here, which the catch turns
                                            // into a "try again later" toast. A code that matches
                                            // neither branch leaves the screen unchanged and shows
                                            // no message.
                                            if(data.get("cmCode").equals("M.LOGIN.C01")){
                                                Toast.makeText(ChangePasswordActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                                                setResult(RESULT_OK);
                                                finish();
                                            }else if(data.get("cmCode").equals("M.LOGIN.L07")){
                                                Toast.makeText(ChangePasswordActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                                                oldPwInput.setText("");
                                                oldPwInput.requestFocus();
                                            }
                                        }catch(NullPointerException e){
                                            Toast.makeText(ChangePasswordActivity.this, "잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }).execute(changeMap);
                            }else{
                                Toast.makeText(ChangePasswordActivity.this, "새로운 비밀번호와 동일하게 입력하세요.", Toast.LENGTH_SHORT).show();
                                rePwInput.setText("");
                                rePwInput.requestFocus();
                            }
                        }else{
                            Toast.makeText(ChangePasswordActivity.this, "새로운 비밀번호는 6~12자로 영문, 숫자를 섞어서 입력해주세요.", Toast.LENGTH_SHORT).show();
                            newPwInput.setText("");
                            rePwInput.setText("");
                            newPwInput.requestFocus();
                        }
                    }
                }else{
                    Toast.makeText(ChangePasswordActivity.this, "기존 비밀번호를 6~12자로 정확히 입력하세요.", Toast.LENGTH_SHORT).show();
                    oldPwInput.setText("");
                    oldPwInput.requestFocus();
                }
                break;
            case R.id.change_password_exit_service_btn:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setMessage("회원을 탈퇴하시겠습니까?\n1달 이내 동일 아이디로 로그인하면 복구 신청을 할 수 있습니다.");
                alertDialog.setPositiveButton("탈퇴", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Built only after the user confirms in the dialog. Cancelling just
                        // dismisses it and sends nothing.
                        HashMap<String, String> exitMap = new HashMap<>();
                        exitMap.put("http", getResources().getString(R.string.http_change_status));
                        exitMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                        // The status and leave flag are fixed values; only the email comes from
                        // stored preferences.
                        exitMap.put("stat", "01");
                        exitMap.put("leavYn", "Y");

                        MultipartHttpAsyncTask multipartHttpAsyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
                            @Override
                            public void onHttpAsyncTaskPreExecute() {

                            }

                            @Override
                            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                                // A null response is ignored silently, and so is any code other
                                // than C04, so the screen stays open with no feedback.
                                if(data != null){
                                    Log.d(TAG, String.valueOf(data.get("cmCode")));
                                    if("M.LOGIN.C04".equals(data.get("cmCode"))){
                                        // The editor's clear() does not take effect until apply(),
                                        // so the getString below still returns the stored dvId.
                                        // That value is written back and survives, while every
                                        // other login key is removed.
                                        LoginActivity.mLoginEditor.clear();
                                        LoginActivity.mLoginEditor.putString("dvId", LoginActivity.mLoginSharedpreferences.getString("dvId", ""));
                                        LoginActivity.mLoginEditor.apply();
                                        Toast.makeText(ChangePasswordActivity.this, "회원탈퇴가 완료되었습니다.\n처음 화면으로 돌아갑니다.", Toast.LENGTH_SHORT).show();
                                        // The result code is set before finish() so the caller
                                        // receives RES_EXIT_SERVICE rather than the default
                                        // result.
                                        setResult(RES_EXIT_SERVICE);
                                        finish();
                                    }
                                }
                            }
                        });
                        multipartHttpAsyncTask.execute(exitMap);
                    }
                });
                alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Each pause removes the receiver that the
        // matching resume added, so it is never registered twice.
        unregisterReceiver(MyBroadcast);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts carrying this action reach the receiver.
        intentFilter.addAction("com.seldatix.varymeeting.finish");
        // Passing the permission means only senders holding C2D_MESSAGE can deliver the finish
        // broadcast to this receiver.
        registerReceiver(MyBroadcast, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }

    BroadcastReceiver MyBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast that arrives while the activity is resumed ends it with result 99999,
            // even if a change or leave request is still running.
            ChangePasswordActivity.this.setResult(99999);
            finish();
        }
    };
}
