/*
 * Launch screen that prepares app-wide state and then picks where to go. It sets up crash
 * reporting, the status bar colour and the background image, clears this app's notifications,
 * makes sure the static login preferences in LoginActivity exist, and runs the face detection
 * check. Then one of three paths runs. A "DC" extra blanks the stored email and kills the process.
 * With no network, a dialog closes the screen. Otherwise the background changes after 1 s and
 * mStartThread opens LoginActivity after 2 s, a wait that onDestroy cancels.
 */
package com.seldatix.varymeeting;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.seldatix.util.HumanFaceDetector;

import io.fabric.sdk.android.Fabric;

public class IntroActivity extends AppCompatActivity {

    private final String TAG = "Intro";

    // 2초 뒤 로그인 화면을 여는 스레드. 화면이 사라지면 onDestroy 에서 멈춘다.
    private Thread mStartThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_intro);

        // API 21 이상이면 상태바 색상 변경
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        // 노티제거
        NotificationManager notificationManager = (NotificationManager) IntroActivity.this.getSystemService(NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted.
        notificationManager.cancelAll();

        final ImageView backImg = (ImageView) findViewById(R.id.intro_background_img);
        Glide.with(this)
                .load(R.drawable.intro_background_1)
                .into(backImg);

        // The statics are rebuilt only when missing, and only then is the current Firebase token
        // stored as "dvId"; if they are already set, "dvId" is not rewritten here. The "DC" branch
        // below relies on mLoginEditor being set by this point.
        if (LoginActivity.mLoginSharedpreferences == null | LoginActivity.mLoginEditor == null) {
            Log.w(TAG, "LoSharedPre Null");
            LoginActivity.mLoginSharedpreferences = getSharedPreferences("login_info", Context.MODE_PRIVATE);
            LoginActivity.mLoginEditor = LoginActivity.mLoginSharedpreferences.edit();
            LoginActivity.mLoginEditor.putString("dvId", FirebaseInstanceId.getInstance().getToken());
            LoginActivity.mLoginEditor.apply();
        }

        // Runs before the branch below, so it starts on all three paths.
        new HumanFaceDetector(IntroActivity.this)
                .doCheckFaceDetection();
        // 휴대폰 기기 변경 확인
        if (getIntent().getBooleanExtra("DC", false)){
            Toast.makeText(IntroActivity.this, "기기가 변경되었습니다.\n다시 실행하여 로그인 해주세요.", Toast.LENGTH_SHORT).show();
            LoginActivity.mLoginEditor.putString("email", "");
            LoginActivity.mLoginEditor.apply();

            // The 1.5 s pause gives the short toast time to appear before the process is killed;
            // an interrupt skips the kill.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1500);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } catch (InterruptedException e) {}
                }
            }).start();

        } else  if (!isNetworkConnected(IntroActivity.this)){ // 인터넷 연결 안되어 있으면 화면 종료 인트로 화면에서 오류 발생
            // The dialog cannot be cancelled, so the only way out is its button, which finishes
            // this screen and opens nothing.
            new AlertDialog.Builder(IntroActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("네트워크 연결 오류")
                    .setMessage("네트워크 연결 상태 확인 후 다시 시도해 주십시오.")
                    .setCancelable(false)
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();

        } else {
            // After 1 s the second background replaces the first. Glide throws
            // IllegalArgumentException when asked to load into a destroyed activity, so if the
            // screen is gone by then, the catch skips the change.
            backImg.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Glide.with(IntroActivity.this)
                                .load(R.drawable.intro_background_2)
                                .into(backImg);
                    } catch (IllegalArgumentException e){
                        e.printStackTrace();
                    }
                }
            }, 1000);

            // The app moves to LoginActivity after 2 s and forwards every extra of the launching
            // intent. onDestroy interrupts the wait, so a screen that went away (back, rotation)
            // opens nothing.
            mStartThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                        Intent intent = getIntent();
                        startActivity(new Intent(IntroActivity.this, LoginActivity.class).putExtras(intent));
                        finish();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            mStartThread.start();

        }
    }

    @Override
    protected void onDestroy() {
        // mStartThread is null on the "DC" and no-network paths, since only the last branch
        // creates it.
        if (mStartThread != null) {
            mStartThread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * Reports whether a network looks connected. On API 22 and lower it takes the active network,
     * which must be non-null, available and connected. On API 23 and higher it checks mobile,
     * Wi-Fi and Bluetooth by type and returns true if any one is connected; a connection of any
     * other type gives false.
     */
    public boolean isNetworkConnected(Context context) {
        boolean isAvaliable = false;
        ConnectivityManager m = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) { //안드 버전 22이하
            try {
                if (m.getActiveNetworkInfo() != null
                        && m.getActiveNetworkInfo().isAvailable()
                        && m.getActiveNetworkInfo().isConnected()) {
                    isAvaliable = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            NetworkInfo netMobile = m.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo netWifi = m.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo netBlue = m.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);

            try {
                // 기기에 없는 네트워크 종류는 null 로 반환됨
                if ((netMobile != null && netMobile.isConnected())
                        || (netWifi != null && netWifi.isConnected())
                        || (netBlue != null && netBlue.isConnected())) {
                    isAvaliable = true;
                }
            } catch (NullPointerException e) {
                isAvaliable = false;
            }
        }

        return isAvaliable;
    }
}
