/*
 * Takes a coupon number, sends it with the login email to the server, and maps the returned cmCode
 * to an outcome. On code U02 it returns RESULT_OK and closes, which makes ChargeBerryActivity
 * refresh the balance. On U01 or U03 it shows the server's message and clears the input. A finish
 * broadcast received while in the foreground closes it with result 99999.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.util.MultipartHttpAsyncTask;
import com.seldatix.varymeeting.LoginActivity;
import com.seldatix.varymeeting.R;
import com.seldatix.varymeeting.Manifest;

import java.util.HashMap;

public class CouponActivity extends AppCompatActivity implements View.OnClickListener {

    EditText mCouponInput;
    Button mRegiBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);

        //API 21이상에서 스테이터스 바 색상 적용
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        ImageButton backBtn = (ImageButton) findViewById(R.id.coupon_back_btn);
        mCouponInput = (EditText) findViewById(R.id.coupon_input);
        mRegiBtn = (Button) findViewById(R.id.coupon_regi_btn);
        backBtn.setOnClickListener(this);
        mRegiBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.coupon_back_btn :
                finish();
                break;

            case R.id.coupon_regi_btn :
                // The button is disabled while the request is in flight to block repeat
                // submissions. postExecute re-enables it for every outcome, including a null
                // response.
                mRegiBtn.setEnabled(false);
                HashMap<String, String> couponMap = new HashMap<>();
                couponMap.put("http", getResources().getString(R.string.http_set_use_coupon));
                couponMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                // The coupon text is sent exactly as typed, with no trimming.
                couponMap.put("copnNo", mCouponInput.getText().toString());
                getHttpData(couponMap);
                break;
        }
    }

    //베리 쿠폰 등록 절차
    private void getHttpData(HashMap<String, String> dataMap) {

        new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPreExecute() {

            }

            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {

                if (data != null){

                    // U01 and U03 are the failure codes handled here. The server's cmMsg is shown
                    // and the field is cleared for a new entry. Any other code leaves the input as
                    // it is.
                    if (data.get("cmCode").equals("M.COUPON.U03") || data.get("cmCode").equals("M.COUPON.U01")) {

                        //쿠폰 등록 실패 시 서버 메세지 표시 후 입력값 초기화
                        Toast.makeText(CouponActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                        mCouponInput.setText("");
                        mCouponInput.requestFocus();

                    } else if (data.get("cmCode").equals("M.COUPON.U02")){

                        //베리 적립 성공
                        Toast.makeText(CouponActivity.this, "베리 적립이 완료되었습니다.", Toast.LENGTH_SHORT).show();
                        // RESULT_OK makes ChargeBerryActivity refresh the balance and report OK to
                        // its own caller.
                        setResult(RESULT_OK);
                        finish();
                    }
                }

                mRegiBtn.setEnabled(true);
            }
        }).execute(dataMap);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so broadcasts are received only while this
        // screen is visible.
        unregisterReceiver(MyBroadcast);
    }

    @Override
    protected void onResume(){
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.seldatix.varymeeting.finish");
        registerReceiver(MyBroadcast, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }

    BroadcastReceiver MyBroadcast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // ChargeBerryActivity receives 99999 for REQ_COUPON and then closes itself with the
            // same code.
            CouponActivity.this.setResult(99999);
            finish();
        }
    };
}
