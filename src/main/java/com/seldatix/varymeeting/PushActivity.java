/*
 * Shows the logged-in user's push message history in a list. onCreate binds an empty list to
 * PushAdapter and calls getHttpData once. The request callback shows a progress bar, then appends
 * the returned items to that same list and notifies the adapter, or shows the empty view when
 * nothing comes back. Each row shows the message, its time and an icon picked by message type. A
 * finish broadcast received while the screen is resumed closes it with result code 99999.
 */
package com.seldatix.varymeeting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.seldatix.datatype.ArrayListItems;
import com.seldatix.interfaces.OnArrayHttpAsyncTaskListener;
import com.seldatix.util.ArrayMultipartHttpAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

public class PushActivity extends AppCompatActivity {

    ProgressBar mProgress;
    ListView mPushList;
    LinearLayout mEmptyLinear;

    /**
     * The activity and the adapter hold this same list object, so items added here appear in the
     * list once notifyDataSetChanged runs.
     */
    ArrayList<ArrayListItems> mPushArray;
    PushAdapter mPushAdapter;

    private final String TAG = "PushActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        ImageButton closeBtn = (ImageButton) findViewById(R.id.push_close_btn);
        mProgress = (ProgressBar) findViewById(R.id.push_progress);
        mPushList = (ListView) findViewById(R.id.push_listview);
        mEmptyLinear = (LinearLayout) findViewById(R.id.push_empty_linear);

        mPushArray = new ArrayList<>();
        mPushAdapter = new PushAdapter(PushActivity.this, mPushArray);
        mPushList.setAdapter(mPushAdapter);

        // Requested once per creation of the screen; results are appended to the list, not swapped
        // in.
        getHttpData();

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Posts the user's email to the push endpoint and fills the list from the parsed array result.
     */
    private void getHttpData() {
        HashMap<String, String> httpMap = new HashMap<>();
        httpMap.put("http", getResources().getString(R.string.http_get_push));
        httpMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));

        OnArrayHttpAsyncTaskListener onReceivedListener = new OnArrayHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPreExecute() {
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHttpAsyncTaskPostExecute(ArrayList<ArrayListItems> resultArray) {
                // An empty history, or a failed request (null list), shows the empty view.
                if (resultArray != null && resultArray.size() > 0) {
                    mEmptyLinear.setVisibility(View.GONE);

                    // The ListView only redraws with the new rows after notifyDataSetChanged, so
                    // the call must follow addAll.
                    mPushArray.addAll(resultArray);
                    mPushAdapter.notifyDataSetChanged();
                } else {
                    mEmptyLinear.setVisibility(View.VISIBLE);
                }

                mProgress.setVisibility(View.GONE);
            }
        };

        new ArrayMultipartHttpAsyncTask(onReceivedListener).execute(httpMap);
    }

    /**
     * Renders the list it is given, which here is mPushArray, one row per item.
     */
    private class PushAdapter extends BaseAdapter {
        private ArrayList<ArrayListItems> mArray;
        private Context mContext;

        private PushAdapter(Context context, ArrayList<ArrayListItems> array) {
            this.mArray = array;
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return this.mArray.size();
        }

        @Override
        public Object getItem(int position) {
            return this.mArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so an id refers to a row slot rather than a specific
            // message.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(this.mContext);
            PushViewHolder pushViewHolder;

            // A row is inflated only when the ListView offers no recycled view. A recycled view
            // already carries its holder in the tag, which avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_push_container, parent, false);
                pushViewHolder = new PushViewHolder(convertView);
                convertView.setTag(pushViewHolder);
            } else {
                pushViewHolder = (PushViewHolder) convertView.getTag();
            }

            pushViewHolder.contentTxt.setText(this.mArray.get(position).getMsg());
            pushViewHolder.timeTxt.setText(this.mArray.get(position).getUpdDtm());

            // Message types map to one of two icons: the first eight codes get the like icon and
            // the next five get the system icon. Any other code loads nothing into the image.
            switch (this.mArray.get(position).getMsgTyp()) {
                case "LK":
                case "NM":
                case "CM":
                case "O1":
                case "O2":
                case "C1":
                case "C2":
                case "MT":
                    Glide.with(this.mContext).load(R.drawable.push_like_in).into(pushViewHolder.pushImg);
                    break;

                case "DC":
                case "RS":
                case "CH":
                case "NT":
                case "ST":
                    Glide.with(this.mContext).load(R.drawable.push_system_in).into(pushViewHolder.pushImg);
                    break;
            }

            return convertView;
        }

        /**
         * Caches the three child views of one row layout.
         */
        private class PushViewHolder {
            TextView contentTxt, timeTxt;
            ImageView pushImg;

            private PushViewHolder(View item) {
                contentTxt = (TextView) item.findViewById(R.id.push_container_content_txt);
                timeTxt = (TextView) item.findViewById(R.id.push_container_time_txt);
                pushImg = (ImageView) item.findViewById(R.id.push_container_img);
            }
        }
    }

    /**
     * Receives the finish broadcast and closes this screen with result code 99999.
     */
    BroadcastReceiver MyBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushActivity.this.setResult(99999);
            finish();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume so the receiver is active only while the screen
        // is in the foreground. Unregistering a receiver that is not registered throws.
        unregisterReceiver(MyBroadcast); // 리시버 해제
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.seldatix.varymeeting.finish");
        // Only senders holding the permission named by Manifest.permission.C2D_MESSAGE can deliver
        // this broadcast.
        registerReceiver(MyBroadcast, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }
}
