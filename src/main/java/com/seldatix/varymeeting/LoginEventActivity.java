/*
 * Popup that shows the current event page in a WebView and lets the user hide it. onCreate asks
 * the server for event type "A". A "FAIL" reply shows a toast and closes the screen; any other
 * reply loads the base URL followed by the "apdFlNm" file name, and the WebView becomes visible
 * once that page finishes. Page errors from a fixed list also close the screen. Either button
 * writes the "oneDayInvisible" flag together with the value of GetUtilNumber.generatorDateNumber()
 * and closes. While the screen is resumed, a finish broadcast closes it with result 99999.
 */
package com.seldatix.varymeeting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.util.GetUtilNumber;
import com.seldatix.util.MultipartHttpAsyncTask;

import java.util.HashMap;

public class LoginEventActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = "LoginEvent";

    ProgressBar mProgress;
    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_event);

        // API 21 이상이면 상태바 색상 변경
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        Button oneDayInvisibleBtn = (Button) findViewById(R.id.login_event_one_day_invisible_btn);
        Button invisibleBtn = (Button) findViewById(R.id.login_event_invisible_btn);
        mWebView = (WebView) findViewById(R.id.login_event_webview);
        mProgress = (ProgressBar) findViewById(R.id.event_progress);

        oneDayInvisibleBtn.setOnClickListener(this);
        invisibleBtn.setOnClickListener(this);

        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("http", getResources().getString(R.string.http_get_event_noti));
        eventMap.put("type", "A");
        getHttpData(eventMap);

        // LOAD_NO_CACHE makes every load go to the network instead of reusing a cached copy of the
        // event page.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // When the reply had no "apdFlNm", the URL was built as base + "null" through
                // string concatenation. That page is treated as no event: the WebView is blanked
                // and the screen closes. Any other finished page makes the WebView visible.
                if (url.equals(getResources().getString(R.string.http_ourlg) + "null")){
                    mWebView.loadUrl("about:blank");
                    finish();
                } else {
                    mWebView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any of these error codes closes the screen; a code outside the list leaves it
                // open.
                switch (errorCode){
                    case WebViewClient.ERROR_AUTHENTICATION:
                    case WebViewClient.ERROR_BAD_URL:
                    case WebViewClient.ERROR_CONNECT:
                    case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                    case WebViewClient.ERROR_FILE:
                    case WebViewClient.ERROR_FILE_NOT_FOUND:
                    case WebViewClient.ERROR_HOST_LOOKUP:
                    case WebViewClient.ERROR_IO:
                    case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                    case WebViewClient.ERROR_REDIRECT_LOOP:
                    case WebViewClient.ERROR_TIMEOUT:
                    case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                    case WebViewClient.ERROR_UNKNOWN:
                    case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                    case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                        finish();
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The two buttons differ only in the flag, true here and false below; both store the
            // same date number and close. apply writes in the background, so finish does not wait
            // for the disk.
            case R.id.login_event_one_day_invisible_btn:
                LoginActivity.mLoginEditor.putBoolean("oneDayInvisible", true);
                LoginActivity.mLoginEditor.putInt("oneDayInvisibleDate", new GetUtilNumber().generatorDateNumber());
                LoginActivity.mLoginEditor.apply();
                finish();
                break;
            case R.id.login_event_invisible_btn:
                LoginActivity.mLoginEditor.putBoolean("oneDayInvisible", false);
                LoginActivity.mLoginEditor.putInt("oneDayInvisibleDate", new GetUtilNumber().generatorDateNumber());
                LoginActivity.mLoginEditor.apply();
                finish();
                break;
        }
    }

    private void getHttpData(HashMap<String, String> dataMap){
        new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                // A null reply skips both branches, leaving the WebView blank and the screen open
                // with only the spinner hidden.
                if (data != null){
                    // "FAIL" in "rstMsg" means no event is running: the toast says so and the
                    // screen closes.
                    if (data.get("rstMsg").equals("FAIL")){
                        mWebView.loadUrl("about:blank");
                        Toast.makeText(LoginEventActivity.this, "현재 진행중인 이벤트가 없습니다.\n더 좋은 이벤트로 다시 찾아오겠습니다!", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        mWebView.loadUrl(getResources().getString(R.string.http_ourlg) + data.get("apdFlNm"));
                    }
                }
                mProgress.setVisibility(View.GONE);
            }

            @Override
            public void onHttpAsyncTaskPreExecute() {
                mProgress.setVisibility(View.VISIBLE);
            }
        }).execute(dataMap);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in onResume, so the receiver is active only while the screen is
        // in the foreground, and each unregister has a register before it.
        unregisterReceiver(MyBroadcast);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.seldatix.varymeeting.finish");
        // The permission argument means only senders holding the app's C2D_MESSAGE permission can
        // deliver this finish action.
        registerReceiver(MyBroadcast, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }

    /**
     * The same instance is used by onResume and onPause, which unregisterReceiver needs in order
     * to find the registration.
     */
    BroadcastReceiver MyBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Result 99999 tells the caller that a finish broadcast closed this screen. MainActivity,
            // which started it, then shows its forced-logout dialog.
            LoginEventActivity.this.setResult(99999);
            LoginEventActivity.this.finish();
        }
    };
}
