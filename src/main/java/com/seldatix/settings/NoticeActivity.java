/*
 * Loads the notice page named by the http_get_notice string resource into a WebView, bypassing the
 * cache, and hides the spinner once the page finishes loading. The screen holds no other data. A
 * finish broadcast heard while the screen is resumed closes it with result code 99999.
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.seldatix.varymeeting.R;
import com.seldatix.varymeeting.Manifest;

/**
 * 공지사항: 서버의 공지 페이지를 WebView 로 보여준다. 뒤로 버튼은 화면을 닫는다.
 */
public class NoticeActivity extends AppCompatActivity {

    ProgressBar mProgress;
    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        ImageButton backBtn = (ImageButton) findViewById(R.id.notice_back_btn);
        mWebView = (WebView) findViewById(R.id.notice_webview);
        mProgress = (ProgressBar) findViewById(R.id.notice_progress);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 항상 최신 공지를 보여주도록 캐시를 쓰지 않는다.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Setting any WebViewClient keeps link taps inside this WebView instead of handing them to
        // a browser app; the override here only adds hiding the spinner.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Nothing here shows the spinner again, so after the first page finishes it stays
                // hidden for any later navigation.
                mProgress.setVisibility(View.GONE);
            }
        });
        mWebView.loadUrl(getResources().getString(R.string.http_get_notice));
    }

    /**
     * Same finish handling as the other settings screens: result code 99999, then finish.
     */
    BroadcastReceiver MyBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NoticeActivity.this.setResult(99999);
            finish();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(MyBroadcast);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.seldatix.varymeeting.finish");
        // Registered in onResume and removed in onPause so the two calls stay paired; only senders
        // holding C2D_MESSAGE are delivered.
        registerReceiver(MyBroadcast, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }
}
