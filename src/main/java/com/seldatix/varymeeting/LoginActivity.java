/*
 * Runs the sign-in screen. On start it fills the "login_info" preferences, saves the device token
 * as "dvId" when Play services are available, and checks seven runtime permissions. When all seven
 * are granted and a usable email is stored, it logs in without input; otherwise the user types an
 * email and password. Both paths build a string map and pass it to getHttpData, whose reply
 * callback routes on cmMsg and cmCode to the main screen, member onboarding, dormant clearing,
 * password reissue or account restore. All state moves through the static preferences and the one
 * shared editor.
 */
package com.seldatix.varymeeting;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.join.JoinMemberBasicActivity;
import com.seldatix.join.JoinMemberUserInfoActivity;
import com.seldatix.settings.DormantClearActivity;
import com.seldatix.util.BackPressCloseHandler;
import com.seldatix.util.ConvertSHA256;
import com.seldatix.util.GetUtilNumber;
import com.seldatix.util.HumanFaceDetector;
import com.seldatix.util.InputFilterWithSC;
import com.seldatix.util.MultipartHttpAsyncTask;

import java.util.HashMap;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = "LoginActivity";
    /**
     * Request codes that tell results apart in onActivityResult; REQ_REPORTED is sent but has no
     * case there, so its result is ignored.
     */
    private final int REQ_PERMISSION = 2000;
    private final int REQ_LOGIN = 2001;
    private final int REQ_DORMANT_CLEAR = 2002;
    private final int REQ_BASIC_INFO = 2003;
    private final int REQ_REPORTED = 2004;

    // Play 서비스 오류 대화상자 요청 코드
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Static, so they are created by the first instance in the process and reused by later ones.
     * Keys read or written here: email, dvId, tmpPwdYn, tmpPwd, tmpJoin, oneDayInvisible and
     * oneDayInvisibleDate.
     */
    public static SharedPreferences mLoginSharedpreferences;
    /**
     * One editor shared by every write in this class, so values put in one place are saved by
     * whichever apply comes next, even one in another method.
     */
    public static SharedPreferences.Editor mLoginEditor;

    LinearLayout mAutoLinear, mLoginLinear;
    FrameLayout mLoginTopFrame, mLoginBottomFrame;

    EditText emailInput, pwInput;
    Button enterBtn;

    private BackPressCloseHandler backPressCloseHandler;
    ProgressDialog mProDialog;

    /**
     * Firebase device token, set only in onCreate and only when checkPlayServices returns true; it
     * stays null otherwise.
     */
    String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        // Done only when either static is still null, so a second launch in the same process keeps
        // the existing editor and any values pending on it.
        if (mLoginSharedpreferences == null || mLoginEditor == null) {
            Log.w(TAG, "LoSharedPre Null");

            // 로그인 정보 저장용.
            mLoginSharedpreferences = getSharedPreferences("login_info", MODE_PRIVATE);
            mLoginEditor = mLoginSharedpreferences.edit();
        }

        mProDialog = new ProgressDialog(LoginActivity.this);
        mProDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProDialog.setMessage("추가 기능을 설치합니다.\n완료되면 앱이 자동으로 재시작됩니다.");

        // 로컬 얼굴인식 로드용.
        new HumanFaceDetector(LoginActivity.this);

        // Subtracted from the screen height so the two frames below split only the space under the
        // status bar.
        int statusBarHeight = statusBarHeight(getResources());

        ImageView topImg = (ImageView) findViewById(R.id.login_top_img);
        ImageButton joinBtn = (ImageButton) findViewById(R.id.activity_login_join_btn);
        enterBtn = (Button) findViewById(R.id.activity_login_enter_btn);
        Button reissuePwBtn = (Button) findViewById(R.id.activity_login_reissue_pw_btn);

        emailInput = (EditText) findViewById(R.id.login_activity_email_input);
        pwInput = (EditText) findViewById(R.id.login_activity_pw_input);

        mAutoLinear = (LinearLayout) findViewById(R.id.login_auto_linear);
        mLoginLinear = (LinearLayout) findViewById(R.id.login_linear);
        mLoginTopFrame = (FrameLayout) findViewById(R.id.login_top_frame);
        mLoginBottomFrame = (FrameLayout) findViewById(R.id.login_bot_frame);

        emailInput.setFilters(new InputFilter[]{new InputFilterWithSC()});

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Example: a 1920 px tall screen at density 3.0 gives 1920 - 72 = 1848, so each frame gets
        // 924 px in height and the full width.
        int deviceHeight = displayMetrics.heightPixels - statusBarHeight;
        int deviceWidth = displayMetrics.widthPixels;

        mLoginTopFrame.setLayoutParams(new LinearLayout.LayoutParams(deviceWidth, deviceHeight / 2));
        mLoginBottomFrame.setLayoutParams(new LinearLayout.LayoutParams(deviceWidth, deviceHeight / 2));

        Glide.with(this).load(R.drawable.login_activity_bg_img).into(topImg);

        joinBtn.setOnClickListener(this);
        enterBtn.setOnClickListener(this);
        reissuePwBtn.setOnClickListener(this);

        // The device token is only read when Play services are available. Otherwise token stays
        // null, and getHttpData keeps the stored "dvId" instead of writing null over it.
        if (checkPlayServices()) {

            token = FirebaseInstanceId.getInstance().getToken();
            if(token != null){
                mLoginEditor.putString("dvId", FirebaseInstanceId.getInstance().getToken());
                mLoginEditor.apply();
            }
            Log.d(TAG, "FCM token " + token);

        }

        // Clears the daily "oneDayInvisible" flag whenever the stored number differs from the one
        // GetUtilNumber gives now, then stores the new number so the reset runs once per change. A
        // first run reads the default 0, which differs, so the flag starts false.
        if (mLoginSharedpreferences.getInt("oneDayInvisibleDate", 0) != new GetUtilNumber().generatorDateNumber()) {
            mLoginEditor.putBoolean("oneDayInvisible", false);
            mLoginEditor.putInt("oneDayInvisibleDate", new GetUtilNumber().generatorDateNumber());
            mLoginEditor.apply();
        }

        backPressCloseHandler = new BackPressCloseHandler(this);

        // Must run last, because the auto-login it may start uses the views, the editor and the
        // dvId saved above.
        onCheckReqeustPermission();
    }

    /**
     * 로그인 요청을 보내고 응답 코드에 따라 처리
     */
    private void getHttpData(final HashMap<String, String> dataMap) {
        enterBtn.setEnabled(false);
        // Written to the editor here, but it only reaches the file at the next apply, which
        // happens in the reply callback. A token still null keeps the stored dvId.
        if (token != null) {
            mLoginEditor.putString("dvId", token);
        }
        MultipartHttpAsyncTask multipartHttpAsyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPreExecute() {

            }

            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {

                // Stores the email that was just sent. Later branches that need a clean state
                // overwrite it with "", and the L11 restore request reads it back from here.
                mLoginEditor.putString("email", dataMap.get("email"));

                mLoginEditor.apply();
                try {
                    // The login counts as successful for exactly two cmMsg values: "true", or the
                    // first-login-of-the-day gift message, which is shown as the toast instead of
                    // the default text.
                    if (data.get("cmMsg").equals("true") || data.get("cmMsg").equals("오늘 첫 로그인으로 베리 선물드립니다.")) {

                        if (data.get("cmMsg").equals("true")) {
                            Toast.makeText(LoginActivity.this, "로그인 하였습니다.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LoginActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                        }
                        Log.d(TAG, "data.containsKey(\"tmpPwdYn\") " + data.containsKey("tmpPwdYn"));
                        // When the reply carries tmpPwdYn, it decides the boolean extra for
                        // MainActivity: true only for "Y", false for any other value.
                        if (data.containsKey("tmpPwdYn")) {

                            if (data.get("tmpPwdYn").equals("Y")) {
                                startActivityForResult(new Intent(LoginActivity.this, MainActivity.class)
                                        .putExtra("tmpPwdYn", true), REQ_LOGIN);
                            } else {
                                startActivityForResult(new Intent(LoginActivity.this, MainActivity.class)
                                        .putExtra("tmpPwdYn", false), REQ_LOGIN);
                            }

                            finish();
                        } else {
                            // Without tmpPwdYn, the NM, CM and LK extras this screen was started
                            // with are passed on to MainActivity. They are checked in that order,
                            // so only the first one set is forwarded; with none set, MainActivity
                            // starts with no extra.
                            Intent intentCheck = getIntent();
                            if (intentCheck.getBooleanExtra("NM", false)) {
                                startActivityForResult(new Intent(LoginActivity.this, MainActivity.class)
                                        .putExtra("NM", true), REQ_LOGIN);
                            } else if (intentCheck.getBooleanExtra("CM", false)) {
                                startActivityForResult(new Intent(LoginActivity.this, MainActivity.class)
                                        .putExtra("CM", true), REQ_LOGIN);
                            } else if (intentCheck.getBooleanExtra("LK", false)) {
                                startActivityForResult(new Intent(LoginActivity.this, MainActivity.class)
                                        .putExtra("LK", true), REQ_LOGIN);
                            } else {
                                startActivityForResult(new Intent(LoginActivity.this, MainActivity.class), REQ_LOGIN);
                            }
                            finish();
                        }
                    } else {
                        // Every failure branch first swaps back from the auto-login panel to the
                        // manual form, so an auto-login that is refused leaves the user able to
                        // type.
                        mAutoLinear.setVisibility(View.GONE);
                        mLoginLinear.setVisibility(View.VISIBLE);

                        // A cmMsg match is checked before any cmCode. The original request map,
                        // password hash included, goes to JoinMemberBasicActivity so it can carry
                        // on from the same login data.
                        if (data.get("cmMsg").equals("회원기본정보미입력입니다.")) {
                            Toast.makeText(LoginActivity.this, "회원 기본정보 입력 화면으로 이동합니다.", Toast.LENGTH_SHORT).show();
                            startActivityForResult(new Intent(LoginActivity.this, JoinMemberBasicActivity.class)
                                    .putExtra("Join", true)
                                    .putExtra("joinMap", dataMap), REQ_BASIC_INFO);
                            finish();
                        } else if (data.get("cmCode").equals("M.LOGIN.L01")) {
                            Toast.makeText(LoginActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                            // For L01 both fields are cleared and focus goes back to the email, so
                            // the user starts the input again.
                            emailInput.setText("");
                            pwInput.setText("");
                            emailInput.requestFocus();
                        } else if (data.get("cmCode").equals("M.LOGIN.L10")) {
                            Toast.makeText(LoginActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                            // The login map is passed on to DormantClearActivity, and the stored
                            // email is emptied so the next launch does not try to auto-login with
                            // this account.
                            startActivityForResult(new Intent(LoginActivity.this, DormantClearActivity.class)
                                    .putExtra("loginMap", dataMap), REQ_DORMANT_CLEAR);
                            mLoginEditor.putString("email", "");
                            mLoginEditor.apply();
                            finish();
                        } else if (data.get("cmCode").equals("M.LOGIN.L16")) {
                            // dvId is read before clear() so the device id survives. The editor
                            // applies clear() before any puts in the same commit, so the dvId put
                            // here is kept.
                            String dvId = mLoginSharedpreferences.getString("dvId", "");
                            mLoginEditor.clear();
                            mLoginEditor.putString("dvId", dvId);
                            mLoginEditor.apply();
                            Toast.makeText(LoginActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                        } else if (data.get("cmCode").equals("M.LOGIN.L09")) { //신고당한 아이디
                            startActivityForResult(new Intent(LoginActivity.this, ReportedActivity.class), REQ_REPORTED);
                        } else if (data.get("cmCode").equals("M.LOGIN.L03")) { //비밀번호 5회 이상 틀림.
                            AlertDialog.Builder reissuePwd = new AlertDialog.Builder(LoginActivity.this);
                            reissuePwd.setMessage("비밀번호가 5회 틀렸습니다.\n비밀번호를 찾으신 후 로그인해주세요.");
                            reissuePwd.setCancelable(false);
                            reissuePwd.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startActivity(new Intent(LoginActivity.this, ReissuePasswordActivity.class));

                                }
                            });
                            reissuePwd.show();
                        } else if (data.get("cmCode").equals("M.LOGIN.L04")) { //차단 당한 아이디
                            Toast.makeText(LoginActivity.this, "로그인이 제한되었습니다.\n우연시 고객센터로 문의해주세요.", Toast.LENGTH_SHORT).show();
                        } else if (data.get("cmCode").equals("M.LOGIN.L11")) {
                            AlertDialog.Builder re_regiId = new AlertDialog.Builder(LoginActivity.this);
                            re_regiId.setMessage("탈퇴된 계정입니다.\n복구 신청하겠습니까?");
                            re_regiId.setCancelable(false);
                            re_regiId.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Sends a restore request for the stored email through
                                    // getHttpData again, so its reply comes back to this same
                                    // callback and is routed by cmCode like any login reply.
                                    HashMap<String, String> reRegiIdMap = new HashMap<>();
                                    reRegiIdMap.put("http", getResources().getString(R.string.http_set_resotre_mbr));
                                    reRegiIdMap.put("email", mLoginSharedpreferences.getString("email", ""));
                                    getHttpData(reRegiIdMap);
                                }
                            });
                            re_regiId.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            re_regiId.show();
                        } else if (data.get("cmCode").equals("M.LOGIN.C10")) { //회원복구요청
                            AlertDialog.Builder restoreId = new AlertDialog.Builder(LoginActivity.this);
                            restoreId.setMessage("회원 복구 신청이 완료되었습니다.\n복구는 익일 12시에 완료됩니다.");
                            restoreId.setCancelable(false);
                            restoreId.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The stored email is emptied only when the user confirms,
                                    // which keeps the next launch from auto-logging in with this
                                    // account.
                                    mLoginEditor.putString("email", "");
                                    mLoginEditor.apply();
                                    dialog.dismiss();
                                }
                            });
                            restoreId.show();
                        } else {
                            // Any other code empties the stored email. The auto-login check needs
                            // an '@' in it, so the next start shows the manual form.
                            mLoginEditor.putString("email", "");
                            mLoginEditor.apply();
                            Toast.makeText(LoginActivity.this, "이메일 또는 비밀번호가 틀렸습니다.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (NullPointerException e) {
                    Crashlytics.log(e.toString());
                    mLoginEditor.putString("email", "");
                    mLoginEditor.apply();
                    Toast.makeText(LoginActivity.this, "앱을 재시작하여 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                    mAutoLinear.setVisibility(View.GONE);
                    mLoginLinear.setVisibility(View.VISIBLE);
                }
                enterBtn.setEnabled(true);
            }
        });
        multipartHttpAsyncTask.execute(dataMap);

    }

    /**
     * shared Preferences에 저장된 회원데이터를 바탕으로 자동로그인
     */
    private void AutoLogin() {

        // With tmpPwdYn set, it logs in through the normal endpoint using the SHA-256 hash saved
        // as tmpPwd in onClick. Otherwise it uses the auto-login endpoint and sends no password.
        // Both requests carry the stored email, the dvId and the device type "A".
        HashMap<String, String> loginMap = new HashMap<>();
        if (mLoginSharedpreferences.getBoolean("tmpPwdYn", false)) {
            loginMap.put("http", getResources().getString(R.string.http_login));
            loginMap.put("pwd", mLoginSharedpreferences.getString("tmpPwd", ""));
        } else {
            loginMap.put("http", getResources().getString(R.string.http_auto_login));
        }
        loginMap.put("email", mLoginSharedpreferences.getString("email", ""));
        loginMap.put("dvId", mLoginSharedpreferences.getString("dvId", ""));
        loginMap.put("dvTyp", "A");
        getHttpData(loginMap);
    }

    private int statusBarHeight(Resources res) {
        // Estimates the status bar as 24 dp converted to pixels, for example 24 * 3.0 = 72 px at
        // density 3.0, instead of measuring the real bar.
        return (int) (24 * res.getDisplayMetrics().density);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_login_join_btn: //회원가입 버튼
                // Sign-up shares REQ_LOGIN, so a RESULT_OK from it also closes this screen in
                // onActivityResult.
                startActivityForResult(new Intent(this, JoinMemberUserInfoActivity.class), REQ_LOGIN);
                break;
            case R.id.activity_login_reissue_pw_btn: //비밀번호 재설정 버튼
                startActivity(new Intent(this, ReissuePasswordActivity.class));
                break;
            case R.id.activity_login_enter_btn: //로그인 버튼
                // When the stored dvId is missing or shorter than 2 characters, the current token
                // is saved before the map below reads dvId back.
                if (mLoginSharedpreferences.getString("dvId", "").length() < 2) {
                    mLoginEditor.putString("dvId", token);
                    mLoginEditor.apply();
                    v.setEnabled(true);
                }
                // Needs text after an '@': "abc" splits into 1 part and "a@" into 1 part, because
                // Java drops trailing empty strings, so both are rejected; "a@b" and even "@b"
                // give 2 parts and pass.
                if (emailInput.getText().toString().split("@").length < 2) {
                    Toast.makeText(this, "이메일을 정확히 입력하세요.", Toast.LENGTH_SHORT).show();
                    emailInput.requestFocus();
                    v.setEnabled(true);
                } else {
                    // Accepts lengths 6 to 12: length 5 fails the first test, length 13 fails the
                    // second.
                    if (pwInput.getText().toString().length() <= 5 || pwInput.getText().toString().length() > 12) {
                        Toast.makeText(this, "비밀번호는 6~12자로 정확히 입력해주세요.", Toast.LENGTH_SHORT).show();
                        pwInput.setText("");
                        pwInput.requestFocus();
                        v.setEnabled(true);
                    } else { //입력창 정상입력.

                        HashMap<String, String> loginMap = new HashMap<>();
                        loginMap.put("http", getResources().getString(R.string.http_login));
                        loginMap.put("email", emailInput.getText().toString());
                        // Only the SHA-256 hash from ConvertSHA256 goes into the map, so the typed
                        // password never reaches the request or the preferences.
                        loginMap.put("pwd", new ConvertSHA256().convert_SHA256(pwInput.getText().toString()));
                        loginMap.put("dvId", mLoginSharedpreferences.getString("dvId", ""));
                        loginMap.put("dvTyp", "A");

                        // While a temporary password is in use, its hash is kept as tmpPwd so that
                        // AutoLogin can send it again on the next launch.
                        if (mLoginSharedpreferences.getBoolean("tmpPwdYn", false)) {
                            mLoginEditor.putString("tmpPwd", loginMap.get("pwd"));
                            mLoginEditor.apply();
                        }

                        getHttpData(loginMap);
                    }
                }
                break;
        }
    }


    /**
     * When all seven permissions are already granted, it goes straight to the auto-login check.
     * Otherwise it opens PermissionActivity, and the real permission request is only made after
     * that screen returns RESULT_OK.
     */
    public void onCheckReqeustPermission() {

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

            // Auto-login needs a stored email with text after an '@' and tmpJoin not set. When
            // either is missing the manual form stays visible.
            if (mLoginSharedpreferences.getString("email", "").split("@").length > 1 && !mLoginSharedpreferences.getBoolean("tmpJoin", false)) {
                mAutoLinear.setVisibility(View.VISIBLE);
                mLoginLinear.setVisibility(View.GONE);
                AutoLogin();
            }
        } else {
            startActivityForResult(new Intent(this, PermissionActivity.class), REQ_PERMISSION);

        }
        Log.d(TAG, "권한 확인 끝");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, including a cancelled PermissionActivity,
        // which then leaves the screen waiting for manual input.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_PERMISSION:

                    // 권한 안내 화면 확인 후 토큰을 저장한다.
                    mLoginEditor.putString("dvId", FirebaseInstanceId.getInstance().getToken());
                    mLoginEditor.apply();
                    Log.d(TAG, "Login on Activity " + mLoginSharedpreferences.getString("dvId", ""));
                    //안드로이드 새로운 권한 설정에 관련된 부분 - 더이상 설치시 권한을 요구하는게 아니고 사용자가 만족하면 그 때 권한을 요구한다.
                    ActivityCompat.requestPermissions(LoginActivity.this,
                            new String[]{android.Manifest.permission.CAMERA,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                    android.Manifest.permission.READ_PHONE_STATE,
                                    Manifest.permission.ACCESS_WIFI_STATE,
                                    Manifest.permission.GET_ACCOUNTS,
                                    Manifest.permission.READ_CONTACTS},
                            REQ_PERMISSION);

                    break;
                // These three results close the login screen, since the started flow has taken
                // over.
                case REQ_LOGIN:
                case REQ_DORMANT_CLEAR:
                case REQ_BASIC_INFO:
                    finish();
                    break;
            }
        }
    }

    //사용자가 정의한 클래스를 실행 시 만족하였을경우 requestPermission이 진행됨으로 그에대한 반응을 해주는 메소드
    //즉 위험권한을 사용자가 허가 했는지 안했는지를 알려주는 메소드
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == REQ_PERMISSION) {
            // An empty result, as when the request is interrupted, does nothing, so no auto-login
            // starts.
            if (grantResults.length > 0) {

                for (int i = 0; i < grantResults.length; i++) {
                    Log.d(TAG, "i " + i + " " + permissions[i]);
                    // Stops at the first denied permission that can still be asked for and asks
                    // again for all seven. One denied for good ("never ask again", or not
                    // grantable on this platform) is not asked for again, so the dialog cannot
                    // loop; the login goes on without it.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                            && shouldShowRequestPermissionRationale(permissions[i])) {
                        Log.d(TAG, "i " + i + " not " + permissions[i]);
                        AlertDialog.Builder alertD = new AlertDialog.Builder(this);
                        alertD.setMessage("모든 권한을 허락해주셔야 앱을 정상적으로 사용하실 수 있습니다.");
                        alertD.setCancelable(false);
                        alertD.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(LoginActivity.this,
                                        new String[]{android.Manifest.permission.CAMERA,
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                                android.Manifest.permission.READ_PHONE_STATE,
                                                Manifest.permission.ACCESS_WIFI_STATE,
                                                Manifest.permission.GET_ACCOUNTS,
                                                Manifest.permission.READ_CONTACTS},
                                        REQ_PERMISSION);
                                dialog.dismiss();
                            }
                        });
                        alertD.show();
                        return;
                    }
                }

                // Reached when no permission is worth asking for again. It applies the same
                // auto-login test as onCheckReqeustPermission, so the outcome after the permission
                // prompts matches a start with everything already granted.
                if (mLoginSharedpreferences.getString("email", "").split("@").length > 1 && !mLoginSharedpreferences.getBoolean("tmpJoin", false)) {
                    mAutoLinear.setVisibility(View.VISIBLE);
                    mLoginLinear.setVisibility(View.GONE);
                    AutoLogin();
                }
            }
        }
    }

    /**
     * Returns true only on SUCCESS. A user-fixable problem shows the Play services dialog with
     * request code 9000, and any other problem closes the activity; both of those return false, so
     * no token is read.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back presses are all handed to BackPressCloseHandler instead of closing the screen
        // directly.
        backPressCloseHandler.onBackPressed();
    }
}
