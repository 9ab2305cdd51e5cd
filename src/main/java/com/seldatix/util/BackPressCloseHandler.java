package com.seldatix.util;

import android.app.Activity;
import android.widget.Toast;

/**
 * 뒤로가기 버튼을 2초 안에 두 번 누르면 화면을 종료한다. 첫 번째 누름에서는 안내 토스트를 띄운다.
 */
public class BackPressCloseHandler {

    private final long INTERVAL = 2000;

    private long mBackKeyPressedTime = 0;
    private Activity mActivity;
    private Toast mToast;

    public BackPressCloseHandler(Activity activity) {
        this.mActivity = activity;
    }

    public void onBackPressed() {
        // mBackKeyPressedTime starts at 0, so the first press always lands here and mToast is set
        // before a second press uses it.
        if (System.currentTimeMillis() > mBackKeyPressedTime + INTERVAL) {
            mBackKeyPressedTime = System.currentTimeMillis();
            mToast = Toast.makeText(mActivity, "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT);
            mToast.show();
            return;
        }
        mToast.cancel();
        mActivity.finish();
    }
}
