/*
 * Shows a permission notice screen; tapping its button ends the screen with RESULT_OK so that the
 * activity that started it for a result can go on.
 */
package com.seldatix.varymeeting;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

/**
 * 앱이 요청하는 권한을 안내한다. 확인 버튼은 RESULT_OK 를 돌려주고, LoginActivity 가 그 다음에 권한을 요청한다.
 */
public class PermissionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        // setStatusBarColor exists from API 21 on, and the window flag is needed for the color to
        // show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        Button okBtn = (Button) findViewById(R.id.permission_ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish so it reaches the caller. Leaving by back
                // returns the default RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
