/*
 * Runs the phone-number step of sign-up: it checks the name and phone number, asks the server
 * whether the number is free, has an SMS code sent, and then submits the join request. The join
 * data travels as a HashMap extra named joinMap on the starting Intent, and each request fills in
 * its own keys before handing it to MultipartHttpAsyncTask. A background CertThread counts
 * mCertSeconds down once a second and posts each value to handler, which draws the countdown on
 * the certification button. The same handler also starts the code request after the duplicate
 * check passes. mCertNum holds the issued code and is 0 whenever no valid code is outstanding.
 */
package com.seldatix.join;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.util.GetUtilNumber;
import com.seldatix.util.InputFilterWithKorEng;
import com.seldatix.util.InputFilterWithNum;
import com.seldatix.util.MultipartHttpAsyncTask;
import com.seldatix.varymeeting.LoginActivity;
import com.seldatix.varymeeting.R;

import java.util.HashMap;

public class JoinMemberPhoneActivity extends AppCompatActivity implements View.OnClickListener {

    private String TAG = "JoinMemberPhoneActivity";

    EditText nameInput, phoneInput, certInput;
    /**
     * Code generated locally and sent to the server in setCertReq; the join button compares the
     * typed code against it, and 0 means none was issued or it timed out.
     */
    int mCertNum;
    Button certBtn, joinBtn;
    /**
     * Only one countdown thread should be live at a time; every path that restarts or stops the
     * countdown interrupts it first.
     */
    CertThread certThread;
    ProgressBar mProgress;

    /**
     * Remaining seconds shared by the UI thread and CertThread: the thread decrements it and every
     * reset path puts it back to 180.
     */
    int mCertSeconds = 180;  //제한시간
    /**
     * Re-enables the certification button when a message with obj true arrives, which happens 10
     * seconds after the server confirms an SMS was sent.
     */
    Handler delayHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean flag = false;
            // The message object is unboxed directly, so every sender must set obj to a Boolean.
            if((boolean)msg.obj){
                certBtn.setEnabled(true);
                flag = true;
            }
            return flag;
        }
    });
    /**
     * Handles two message kinds: obj true starts the SMS code request, and obj false carries the
     * remaining seconds in arg1 for the countdown label.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean flag = true;

            // The duplicate-number check posts obj true here, so setCertReq runs on the main
            // thread.
            if((boolean)msg.obj){
                setCertReq();
                flag = true;
            }else{
                // For example, arg1 125 gives min 2 and sec 5, and %02d pads the seconds so the
                // label reads 2:05.
                int min = msg.arg1 / 60;
                int sec = msg.arg1 % 60;
                certBtn.setText("다시 인증하기 (" + min + ":" + (String.format("%02d", sec)) + ")");
                // At zero the code expires: mCertNum is cleared so the join check rejects any
                // typed code, and the counter is reset for the next request.
                if(msg.arg1 == 0){
                    flag = false;
                    mCertSeconds = 180;
                    mCertNum = 0;
                    if(certThread == null || !certThread.isAlive()){

                    }else{
                        certThread.interrupt();
                    }

                    // A non-cancelable dialog tells the user to request a new code; it only closes
                    // through its button.
                    final AlertDialog.Builder alertD = new AlertDialog.Builder(JoinMemberPhoneActivity.this);
                    alertD.setMessage("새로운 인증번호를 받아주세요.");
                    alertD.setCancelable(false);
                    alertD.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertD.show();

                }
            }
            return flag;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_member_phone);

        // Status-bar colouring uses APIs available from Lollipop on, so older devices keep the
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        nameInput = findViewById(R.id.join_member_phone_activity_name_input);
        phoneInput = findViewById(R.id.join_member_phone_activity_phone_num_input);
        certInput = findViewById(R.id.join_member_phone_activity_cert_num_input);

        // The name accepts only characters allowed by the Korean/English filter, while the phone
        // and code fields accept digits only.
        nameInput.setFilters(new InputFilter[] { new InputFilterWithKorEng() });
        phoneInput.setFilters(new InputFilter[] { new InputFilterWithNum() });
        certInput.setFilters(new InputFilter[] { new InputFilterWithNum() });

        certBtn = findViewById(R.id.join_member_phone_activity_cert_num_btn);
        ImageButton backBtn = findViewById(R.id.join_member_phone_back_btn);
        joinBtn = findViewById(R.id.join_member_phone_activity_join_btn);
        mProgress = findViewById(R.id.join_member_phone_activity_progress);

        certBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        joinBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        Intent intent = getIntent();
        // The map is read from the Intent on every click, and each branch below writes its own
        // http endpoint and fields into it before sending.
        final HashMap<String, String> joinMap = (HashMap<String, String>) intent.getSerializableExtra("joinMap");
        switch (v.getId()) {
            case R.id.join_member_phone_back_btn:
                finish();
                break;
            case R.id.join_member_phone_activity_join_btn:
                joinMap.put("http", getResources().getString(R.string.http_join));
                // Rejects the join when no code is outstanding or the typed text differs from the
                // issued number, for example 0 or a mismatch such as 1234 versus 4321.
                if(mCertNum == 0 || !certInput.getText().toString().equals(String.valueOf(mCertNum))){
                    certInput.setText("");
                    certInput.requestFocus();
                    Toast.makeText(this, "인증 번호를 정확히 입력해주세요.", Toast.LENGTH_SHORT).show();
                    break;
                }else{
                    joinMap.put("http", getResources().getString(R.string.http_join));
                    joinMap.put("mbrNm", nameInput.getText().toString());
                    joinMap.put("celNo", phoneInput.getText().toString());
                    joinMap.put("smsCertNo", String.valueOf(mCertNum));
                    joinMap.put("mbrTyp", "01");
                    joinMap.put("joinChnl", "A");
                    // The device id comes from LoginActivity's shared preferences, with an empty
                    // string when none is stored.
                    joinMap.put("dvId", LoginActivity.mLoginSharedpreferences.getString("dvId", ""));
                    joinMap.put("dvTyp", "A");
                    joinMap.put("isModify", "N");

                    //SMS인증이 성공 했을때의 코드를 정리한다.
                    final MultipartHttpAsyncTask multipartHttpAsyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
                        @Override
                        public void onHttpAsyncTaskPreExecute() {
                            joinBtn.setEnabled(false);
                        }

                        @Override
                        public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                            // A null response or a missing cmMsg throws NullPointerException here,
                            // which is caught below and shown as a generic error.
                            try{
                                Toast.makeText(JoinMemberPhoneActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                                // Success is recognised only by this exact message text from the
                                // server.
                                if(data.get("cmMsg").equals("회원가입을 완료하였습니다.")){
                                    setResult(RESULT_OK);

                                    // Saves the email from the incoming map and a tmpJoin flag so
                                    // later screens can tell that a sign-up is in progress.
                                    LoginActivity.mLoginEditor.putString("email", joinMap.get("email"));
                                    LoginActivity.mLoginEditor.putBoolean("tmpJoin", true);
                                    LoginActivity.mLoginEditor.apply();

                                    // The filled map is passed on to the next sign-up screen
                                    // before this one closes.
                                    JoinMemberPhoneActivity.this.startActivity(new Intent(JoinMemberPhoneActivity.this, JoinMemberBasicActivity.class)
                                            .putExtra("Join", true).putExtra("joinMap", joinMap));
                                    finish();
                                }
                                // Stops the countdown after any response, successful or not.
                                if(certThread==null || !certThread.isAlive()){

                                }else{
                                    certThread.interrupt();
                                }

                            }catch (NullPointerException e){
                                e.printStackTrace();
                                Toast.makeText(JoinMemberPhoneActivity.this, "오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
                            }finally {
                                // Runs on every path, including the exception path, so the join
                                // button is never left disabled by onHttpAsyncTaskPreExecute.
                                joinBtn.setEnabled(true);
                            }
                        }
                    });
                    multipartHttpAsyncTask.execute(joinMap);

                }
                break;
            case R.id.join_member_phone_activity_cert_num_btn:
                // Disabled until the flow below finishes; each early exit and each failed server
                // response turns it back on.
                certBtn.setEnabled(false);
                joinMap.put("http", getResources().getString(R.string.http_check_phone_num));

                // Names must be 2 to 5 characters long.
                if(nameInput.getText().toString().length() < 2 || nameInput.getText().toString().length() > 5){
                    Toast.makeText(this, "이름은 2~5자로 입력해주세요.", Toast.LENGTH_SHORT).show();
                    nameInput.setText("");
                    nameInput.requestFocus();
                    certBtn.setEnabled(true);
                    break;
                }
                joinMap.put("mbrNm", nameInput.getText().toString());

                // Only lengths 10 or 11 pass: 9 is rejected by the first test and 12 by the
                // second.
                if(phoneInput.getText().toString().length() <= 9 || phoneInput.getText().toString().length() >= 12){
                    Toast.makeText(this, "휴대폰번호는 10~11자리 숫자로 입력해주세요.", Toast.LENGTH_SHORT).show();
                    phoneInput.setText("");
                    phoneInput.requestFocus();
                    certBtn.setEnabled(true);
                    break;
                }
                certBtn.setText("다시 인증하기");
                // Starts a fresh countdown, or interrupts the running one and restarts it from
                // 180.
                if(certThread==null || !certThread.isAlive()){
                    certThread = new CertThread();
                    certThread.start();
                }else{
                    certThread.interrupt();
                    mCertSeconds = 180;
                    try {
                        // Pauses the main thread briefly after the interrupt so the old thread can
                        // exit before the new one starts.
                        Thread.sleep(100);
                        certThread = new CertThread();
                        certThread.start();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Switches the button to the reversed style while the countdown runs;
                // stopCertCount restores the basic style.
                certBtn.setBackgroundResource(R.drawable.selector_reverse_basic_btn);
                certBtn.setTextColor(getResources().getColorStateList(R.drawable.selector_reverse_basic_txt));
                joinMap.put("celNo", phoneInput.getText().toString());
                //핸드폰번호 중복 체크하는 리스너
                MultipartHttpAsyncTask multipartHttpAsyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
                    @Override
                    public void onHttpAsyncTaskPreExecute() {
                        mProgress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                        // M03 and M04 both stop the countdown and re-enable the button; only M03
                        // also clears the phone field.
                        if(data != null && data.get("cmCode").equals("M.SMSCERT.M03")){
                            phoneInput.setText("");
                            phoneInput.requestFocus();
                            Toast.makeText(JoinMemberPhoneActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();

                            stopCertCount();
                            certBtn.setEnabled(true);
                        }else if(data != null && data.get("cmCode").equals("M.SMSCERT.M04")){
                            Toast.makeText(JoinMemberPhoneActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                            stopCertCount();
                            certBtn.setEnabled(true);
                        }else if(data != null && data.get("cmMsg").equals("가입가능한 전화번호입니다.")){
                            Message msg = handler.obtainMessage();
                            msg.obj = true;
                            handler.sendMessage(msg);
                        }else{
                            // Any other response, or none at all, shows the message or a generic
                            // error and resets the flow.
                            Toast.makeText(JoinMemberPhoneActivity.this, data != null ? data.get("cmMsg") : "오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
                            phoneInput.setText("");
                            phoneInput.requestFocus();
                            stopCertCount();
                            certBtn.setEnabled(true);
                        }
                        mProgress.setVisibility(View.GONE);
                    }
                });
                multipartHttpAsyncTask.execute(joinMap);



                // Enabled as soon as the check is sent; the join click itself still requires a
                // valid code.
                joinBtn.setEnabled(true);
                break;
        }
    }

    /**
     * Decrements first and then posts, so the first label shows 2:59; it loops until interrupted,
     * which happens at zero in handler or on any reset.
     */
    private class CertThread extends Thread{
        @Override
        public void run() {
            try {
                while(true){
                    mCertSeconds--;
                    Message message = handler.obtainMessage();
                    message.arg1 = mCertSeconds;
                    message.obj = false;
                    handler.sendMessage(message);
                    // An interrupt during this sleep ends the loop through the catch below.
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // 번호 확인이 거절되면 M.SMSCERT.M01 과 같이 카운트다운을 멈추고 버튼을 처음 상태로 돌린다.
    private void stopCertCount(){
        // Leaves the button disabled; every caller re-enables it right after this call.
        if(certThread != null && certThread.isAlive()){
            certThread.interrupt();
        }
        mCertSeconds = 180;
        certBtn.setText("인증하기");
        certBtn.setBackgroundResource(R.drawable.selector_basic_btn);
        certBtn.setTextColor(getResources().getColorStateList(R.drawable.selector_basic_txt));
    }

    private void setCertReq(){
        // A new code replaces any earlier one, so only the most recently requested code is
        // accepted at join time.
        mCertNum = new GetUtilNumber().generatorCertNumber();

        Intent intent = getIntent();
        HashMap<String, String> certMap = (HashMap<String, String>) intent.getSerializableExtra("joinMap");
        // Builds a separate request from the Intent map carrying the code-check endpoint, the
        // phone number, and the generated code.
        certMap.put("http", getResources().getString(R.string.http_check_cert));
        certMap.put("celNo", phoneInput.getText().toString());
        certMap.put("smsCertNo", String.valueOf(mCertNum));

        MultipartHttpAsyncTask cert = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPreExecute() {}
            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                // M01 means the daily attempt limit has been reached; the countdown is reset
                // inline to the same state stopCertCount produces, and the button is re-enabled.
                if( data != null && data.get("cmCode").equals("M.SMSCERT.M01")){
                    Toast.makeText(JoinMemberPhoneActivity.this, "인증횟수가 초과되었습니다.\n인증은 일 3회로 제한되어 있습니다.", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, data.get("cmMsg"));

                    if(certThread == null || !certThread.isAlive()){

                    }else{
                        certThread.interrupt();
                    }
                    mCertSeconds = 180;
                    certBtn.setText("인증하기");
                    certBtn.setBackgroundResource(R.drawable.selector_basic_btn);
                    certBtn.setTextColor(getResources().getColorStateList(R.drawable.selector_basic_txt));
                    certBtn.setEnabled(true);
                    mProgress.setVisibility(View.GONE);
                }else if(data != null && data.get("cmCode").equals("M.SMSCERT.C01")){
                    // C01 means the SMS was sent; the button stays disabled for a 10-second
                    // cooldown.
                    Toast.makeText(JoinMemberPhoneActivity.this, "인증번호가 전송되었습니다.\n10초 후에 새 인증문자를 보낼 수 있습니다.", Toast.LENGTH_SHORT).show();

                    mProgress.setVisibility(View.GONE);

                    // The cooldown thread sleeps off the main thread and then posts obj true to
                    // delayHandler, which re-enables the button.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(10000);
                                Message message = delayHandler.obtainMessage();
                                message.obj = true;
                                delayHandler.sendMessage(message);

                            } catch (InterruptedException e) {}
                        }
                    }).start();
                }else{
                    // Other codes or a null response reset the countdown; mCertNum keeps the value
                    // just generated.
                    stopCertCount();
                    certBtn.setEnabled(true);
                }
            }
        });
        cert.execute(certMap);
    }

    @Override
    protected void onStop() {
        // When the screen leaves the foreground, a running countdown is stopped and the button and
        // progress bar are reset, while mCertNum is kept, so an already sent code can still be
        // entered after returning.
        if(certThread == null || !certThread.isAlive()){
        }else{
            certThread.interrupt();
            mCertSeconds = 180;
            certBtn.setEnabled(true);
            mProgress.setVisibility(View.GONE);
        }
        super.onStop();
    }
}
