package com.seldatix.gcm;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.seldatix.varymeeting.LoginActivity;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    /**
     * FCM 등록 토큰이 새로고침되면 호출됩니다.
     * 새 토큰을 로그인 정보 공유 환경변수에 "dvId"로 저장합니다.
     */

    @Override
    public void onTokenRefresh() {
        // 새로운 토큰 가져오기
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");

        // 로그인 공유 환경변수가 아직 초기화되지 않았으면 여기서 초기화한 뒤 저장
        try {
            // Writes through LoginActivity's static editor; if that field was never set, the
            // dereference throws NullPointerException and the catch below takes over.
            LoginActivity.mLoginEditor.putString("dvId", refreshedToken);
            LoginActivity.mLoginEditor.apply();
        } catch (NullPointerException e) {
            Log.w(TAG, "Ourlg warning : Sharedpreference null");
            // Rebuilds the same "login_info" private preferences that LoginActivity uses, so the
            // token lands in the file the login screen reads.
            LoginActivity.mLoginSharedpreferences = getSharedPreferences("login_info", Activity.MODE_PRIVATE);
            LoginActivity.mLoginEditor = LoginActivity.mLoginSharedpreferences.edit();
            LoginActivity.mLoginEditor.putString("dvId", refreshedToken);
            LoginActivity.mLoginEditor.apply();
        }
        // Runs after the preference write on both paths, so the token is stored even though this
        // call currently does nothing.
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * 현재는 아무 작업도 하지 않습니다.
     * @param token 새로 생성된 등록 토큰
     */

    private void sendRegistrationToServer(String token) {
    }

}
