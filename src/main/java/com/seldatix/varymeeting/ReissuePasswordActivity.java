/*
 * Requests a temporary password for an account identified by email and phone number. When the
 * reissue button is pressed, both inputs are checked locally, then posted with device type "A" to
 * the find-password endpoint. The button stays disabled and a progress bar stays visible until the
 * reply arrives. When the server answers with M.LOGIN.C02, the login preferences are wiped except
 * for the device id, a temporary-password flag is stored and the screen closes.
 */
package com.seldatix.varymeeting;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.util.InputFilterWithNum;
import com.seldatix.util.InputFilterWithSC;
import com.seldatix.util.MultipartHttpAsyncTask;

import java.util.HashMap;

public class ReissuePasswordActivity extends AppCompatActivity implements View.OnClickListener {

    Button reissueBtn;
    EditText mEmailInput, mPhoneInput;
    ProgressBar mProgress;

    private final String TAG = "ReissuePassword";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reissue_password);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        reissueBtn = (Button) findViewById(R.id.reissue_password_btn);
        ImageButton backBtn = (ImageButton) findViewById(R.id.reissue_password_back_btn);
        mEmailInput = (EditText) findViewById(R.id.reissue_password_email_input);
        mPhoneInput = (EditText) findViewById(R.id.reissue_password_phone_input);
        mProgress = (ProgressBar) findViewById(R.id.reissue_progress);

        mEmailInput.setFilters(new InputFilter[]{new InputFilterWithSC()});
        mPhoneInput.setFilters(new InputFilter[]{new InputFilterWithNum()});

        reissueBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reissue_password_btn:
                // Disabling the button blocks a second request while one is pending. Every path
                // below re-enables it, including the reply callback.
                v.setEnabled(false);

                HashMap<String, String> reissueMap = new HashMap<String, String>();
                reissueMap.put("http", getResources().getString(R.string.http_find_pwd));

                // Passes when some "@" has text after it. "a@b" splits into two parts; "a@" splits
                // into just "a", because split drops trailing empty strings; "@b" passes with an
                // empty first part.
                if (mEmailInput.getText().toString().split("@").length > 1) {
                    reissueMap.put("email", mEmailInput.getText().toString());

                    // Accepts 10 or 11 characters, or exactly "010". For example, "0101234567"
                    // (10) and "01012345678" (11) pass, while "0101234" (7) fails.
                    if ((mPhoneInput.length() > 9 && mPhoneInput.length() < 12) || mPhoneInput.getText().toString().equals("010")) {
                        reissueMap.put("celNo", mPhoneInput.getText().toString());
                        reissueMap.put("dvTyp", "A");

                        OnHttpAsyncTaskListener reissueListener = new OnHttpAsyncTaskListener() {
                            @Override
                            public void onHttpAsyncTaskPreExecute() {
                                mProgress.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                                // A null reply, or a reply without cmCode, throws
                                // NullPointerException inside this block; the catch turns it into
                                // a generic error toast.
                                try {
                                    Toast.makeText(ReissuePasswordActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();

                                    if (data.get("cmCode").equals("M.LOGIN.C02")) {
                                        // The device id is read before clear() so it can be
                                        // written back after the wipe, and tmpPwdYn is stored as
                                        // true alongside it.
                                        String dvId = LoginActivity.mLoginSharedpreferences.getString("dvId", "");

                                        LoginActivity.mLoginEditor.clear();
                                        LoginActivity.mLoginEditor.putString("dvId", dvId);
                                        LoginActivity.mLoginEditor.putBoolean("tmpPwdYn", true);
                                        LoginActivity.mLoginEditor.apply();

                                        finish();
                                    }
                                } catch (NullPointerException e) {
                                    Toast.makeText(ReissuePasswordActivity.this, "오류가 발생하였습니다.\n다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                                }

                                // Runs after both success and error so the button works again; on
                                // M.LOGIN.C02 the activity is already finishing by this point.
                                v.setEnabled(true);
                                mProgress.setVisibility(View.GONE);
                            }
                        };

                        MultipartHttpAsyncTask reissueAsyncTask = new MultipartHttpAsyncTask(reissueListener);
                        reissueAsyncTask.execute(reissueMap);
                    } else {
                        Toast.makeText(this, "전화번호를 정확히 입력해주세요.", Toast.LENGTH_SHORT).show();
                        mPhoneInput.requestFocus();
                        // The invalid field is cleared and focused so the user can retype it
                        // directly, and the button is re-enabled because no request was sent.
                        mPhoneInput.setText("");
                        v.setEnabled(true);
                    }
                } else {
                    Toast.makeText(this, "이메일을 정확히 입력해주세요.", Toast.LENGTH_SHORT).show();
                    mEmailInput.requestFocus();
                    mEmailInput.setText("");
                    v.setEnabled(true);
                }
                break;

            case R.id.reissue_password_back_btn:
                finish();
                break;
        }
    }
}
