/*
 * Shows a swipeable set of profile photos from a map passed in the intent, with the nickname as
 * the title, a page indicator and a back button. Entries with empty values are removed before the
 * map reaches the pager adapter. While the screen is resumed, a finish broadcast can close it with
 * result code 99999.
 */
package com.seldatix.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seldatix.adapter.ProfileViewPagerAdapter;
import com.seldatix.interfaces.OnAdapterClickListener;
import com.seldatix.varymeeting.R;
import com.seldatix.varymeeting.Manifest;

import java.util.HashMap;
import java.util.Iterator;

import me.relex.circleindicator.CircleIndicator;

public class PhotoViewPagerActivity extends AppCompatActivity {

    private final String TAG = "PhotoViewPagerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_view_pager);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        TextView topTxt = (TextView)findViewById(R.id.photo_viewpager_top_txt);
        ImageButton backBtn = (ImageButton)findViewById(R.id.photo_viewpager_back_btn);

        // The intent must carry the "map" extra with no null values, because each value is
        // compared with the empty string below.
        HashMap<String, String> photoItem = (HashMap<String, String>)getIntent().getSerializableExtra("map");

        // Removing through the iterator rather than through the map avoids a
        // ConcurrentModificationException while looping.
        for (Iterator<String> keyIterator = photoItem.keySet().iterator(); keyIterator.hasNext(); ) {
            String key = keyIterator.next();
            Log.d(TAG, "key " + key + " " + photoItem.get(key));
            if (photoItem.get(key).equals("")) {
                keyIterator.remove();
            }
        }

        topTxt.setText(photoItem.get("nicNm"));

        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        CustomViewPager photoViewPager = (CustomViewPager)findViewById(R.id.photo_viewpager);
        CircleIndicator photoIndicator = (CircleIndicator)findViewById(R.id.photo_indicator);

        ProfileViewPagerAdapter pagerAdapter = new ProfileViewPagerAdapter(this, photoItem, new OnAdapterClickListener() {
            @Override
            public void onAdapterClick() {
                finish();
            }
        }, true);

        photoViewPager.setAdapter(pagerAdapter);

        // The adapter is set first, because the indicator reads the page count from the pager's
        // adapter when it is bound.
        photoIndicator.setViewPager(photoViewPager);

        try {
            // curItem picks the starting page, so "2" opens the third photo. A missing or empty
            // curItem (empty ones were removed above, so get returns null) makes parseInt throw,
            // and the first page is shown instead.
            photoViewPager.setCurrentItem(Integer.parseInt(photoItem.get("curItem")),true);
        } catch(NumberFormatException e) {
            photoViewPager.setCurrentItem(0,true);
        }

    }

    /**
     * Closes the screen with result code 99999 on any broadcast it receives; the filter in
     * onResume limits this to the finish action from senders holding C2D_MESSAGE.
     */
    BroadcastReceiver MyBroadcast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            PhotoViewPagerActivity.this.setResult(99999);
            finish();
        }

    };

    @Override
    protected  void onPause(){
        super.onPause();
        // Paired with the registration in onResume, so the receiver is active only while the
        // screen is resumed and each unregister has a matching register.
        unregisterReceiver(MyBroadcast);
    }

    @Override
    protected  void onResume(){
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.seldatix.varymeeting.finish");
        registerReceiver(MyBroadcast, filter, Manifest.permission.C2D_MESSAGE, null);
    }
}
