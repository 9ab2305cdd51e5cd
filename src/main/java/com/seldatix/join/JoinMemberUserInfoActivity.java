/*
 * Checks the email and the two password fields in a fixed order on each tap of next: email form
 * first, then password length, then whether the two passwords match. The first failure shows a
 * toast, clears the fields concerned and moves focus there. Only when all checks pass is the
 * password hashed and put into the map with the email, so the extra never carries the typed
 * password. Apart from the back button, this screen closes itself only when the phone step returns
 * RESULT_OK.
 */
package com.seldatix.join;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.seldatix.util.ConvertSHA256;
import com.seldatix.util.InputFilterWithSC;
import com.seldatix.varymeeting.R;

import java.util.HashMap;

/**
 * 회원가입 첫 단계: 이메일과 비밀번호(두 번)를 받아 joinMap 에 담고 JoinMemberPhoneActivity 로 넘긴다.
 * 다음 단계가 RESULT_OK 로 끝나면 이 화면도 RESULT_OK 로 닫혀 로그인 화면까지 닫힌다.
 */
public class JoinMemberUserInfoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches to recognise the phone step's reply.
     */
    private final int REQ_JOIN_PHONE = 1001;

    EditText emailInput, pwInput, rePwInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_member_user_info);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        ImageButton backBtn = (ImageButton) findViewById(R.id.join_member_user_info_back_btn);
        Button nextBtn = (Button) findViewById(R.id.join_member_user_info_next_btn);
        emailInput = (EditText) findViewById(R.id.join_member_user_info_email_input);
        pwInput = (EditText) findViewById(R.id.join_member_user_info_pw_input);
        rePwInput = (EditText) findViewById(R.id.join_member_user_info_re_pw_input);

        // setFilters replaces every filter already on the field, including a maxLength from the
        // layout, which Android applies as a filter, so InputFilterWithSC is the only one left.
        emailInput.setFilters(new InputFilter[]{new InputFilterWithSC()});

        backBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.join_member_user_info_back_btn:
                finish();
                break;
            // split drops trailing empty strings, so "abc" and "abc@" each give one part and are
            // rejected, while "a@b" gives two parts and passes; text with two "@" signs also
            // passes.
            case R.id.join_member_user_info_next_btn:
                // 로그인 화면과 같은 검사: "@" 로 나뉘는 두 부분, 비밀번호 6~12자.
                if (emailInput.getText().toString().split("@").length < 2) {
                    Toast.makeText(this, "이메일을 정확히 입력하세요.", Toast.LENGTH_SHORT).show();
                    emailInput.requestFocus();
                } else if (pwInput.getText().toString().length() <= 5 || pwInput.getText().toString().length() > 12) {
                    // A length of 5 or less, or 13 or more, lands here; 6 and 12 both pass.
                    Toast.makeText(this, "비밀번호는 6~12자로 정확히 입력해주세요.", Toast.LENGTH_SHORT).show();
                    pwInput.setText("");
                    rePwInput.setText("");
                    pwInput.requestFocus();
                } else if (!pwInput.getText().toString().equals(rePwInput.getText().toString())) {
                    Toast.makeText(this, "비밀번호가 일치하지 않습니다.", Toast.LENGTH_SHORT).show();
                    // On a mismatch only the confirmation is cleared; the first password, already
                    // accepted, stays.
                    rePwInput.setText("");
                    rePwInput.requestFocus();
                } else {
                    // 비밀번호는 로그인과 같이 SHA-256 값으로만 보낸다.
                    HashMap<String, String> joinMap = new HashMap<>();
                    joinMap.put("email", emailInput.getText().toString());
                    // convert_SHA256 returns 64 lowercase hex characters, which is what goes under
                    // "pwd".
                    joinMap.put("pwd", new ConvertSHA256().convert_SHA256(pwInput.getText().toString()));
                    startActivityForResult(new Intent(this, JoinMemberPhoneActivity.class)
                            .putExtra("joinMap", joinMap), REQ_JOIN_PHONE);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_JOIN_PHONE && resultCode == RESULT_OK) {
            // Any other result, such as backing out of the phone step, leaves this screen open
            // with the entries still in place.
            setResult(RESULT_OK);
            finish();
        }
    }
}
