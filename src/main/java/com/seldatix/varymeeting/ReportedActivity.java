/*
 * Shows a notice screen whose only action, its button, closes it.
 */
package com.seldatix.varymeeting;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

/**
 * 신고 접수로 이용이 제한된 계정임을 알린다. 확인 버튼은 화면을 닫는다.
 */
public class ReportedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reported);

        // setStatusBarColor exists from API 21 on, and the window flag is needed for the color to
        // show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        Button okBtn = (Button) findViewById(R.id.reported_ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set, so a caller that started this screen for a result gets
                // RESULT_CANCELED.
                finish();
            }
        });
    }
}
