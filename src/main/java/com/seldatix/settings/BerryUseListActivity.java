/*
 * Shows the member's berry history as a list. onCreate wires an empty ArrayList to a
 * BerryUseAdapter and sends one request; the items in the reply are appended to that same list,
 * followed by notifyDataSetChanged. Because the adapter holds the list by reference, adding to
 * mArrayList is all it takes for new rows to appear. The reply callback also toggles the
 * empty-state text and the spinner. A finish broadcast received while the screen is resumed closes
 * it with result code 99999.
 */
package com.seldatix.settings;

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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldatix.datatype.ArrayListItems;
import com.seldatix.interfaces.OnArrayHttpAsyncTaskListener;
import com.seldatix.util.ArrayMultipartHttpAsyncTask;
import com.seldatix.varymeeting.LoginActivity;
import com.seldatix.varymeeting.R;
import com.seldatix.varymeeting.Manifest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 베리 사용 내역: 서버에서 받은 내역(종류, 베리, 일시)을 목록으로 보여주고, 내역이 없으면 빈 화면 문구를 보여준다.
 */
public class BerryUseListActivity extends AppCompatActivity {

    ProgressBar mProgress;
    ListView mListView;
    TextView mEmptyTxt;

    /**
     * mAdapter uses this same list by reference, so each change must be followed by
     * notifyDataSetChanged, or the ListView's idea of the item count goes stale.
     */
    ArrayList<ArrayListItems> mArrayList;
    BerryUseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_berry_use_list);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        ImageButton backBtn = (ImageButton) findViewById(R.id.berry_use_list_back_btn);
        mProgress = (ProgressBar) findViewById(R.id.berry_use_list_progress);
        mListView = (ListView) findViewById(R.id.berry_use_list_listview);
        mEmptyTxt = (TextView) findViewById(R.id.berry_use_list_empty_txt);

        mArrayList = new ArrayList<>();
        mAdapter = new BerryUseAdapter(this, mArrayList);
        mListView.setAdapter(mAdapter);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getHttpData();
    }

    private void getHttpData() {
        HashMap<String, String> httpMap = new HashMap<>();
        httpMap.put("http", getResources().getString(R.string.http_get_berry_list));
        // Sends the email stored at login, or an empty string if none is stored; the "http" entry
        // names the endpoint string resource.
        httpMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));

        new ArrayMultipartHttpAsyncTask(new OnArrayHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPreExecute() {
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHttpAsyncTaskPostExecute(ArrayList<ArrayListItems> resultArray) {
                // A null result adds nothing; with the single call from onCreate the list then
                // stays empty and the empty text is shown.
                if (resultArray != null) {
                    // addAll appends rather than replaces, so a second call to getHttpData would
                    // add a second copy of whatever the server returns.
                    mArrayList.addAll(resultArray);
                }
                mAdapter.notifyDataSetChanged();
                // 내역이 없으면 빈 화면 문구를 보여준다.
                mEmptyTxt.setVisibility(mArrayList.size() > 0 ? View.GONE : View.VISIBLE);
                mProgress.setVisibility(View.GONE);
            }
        }).execute(httpMap);
    }

    /**
     * Row adapter over the same list object the activity holds. Each row shows the entry's type,
     * its berry count with the 베리 suffix, and its creation date as the server sent it.
     */
    private class BerryUseAdapter extends BaseAdapter {
        private ArrayList<ArrayListItems> mArray;
        private Context mContext;

        private BerryUseAdapter(Context context, ArrayList<ArrayListItems> array) {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BerryUseViewHolder viewHolder;
            // A new row is inflated, and its three text views looked up, only when the ListView
            // offers no recycled row; a recycled row brings its holder back through the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(this.mContext).inflate(R.layout.activity_berry_use_list_items, parent, false);
                viewHolder = new BerryUseViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (BerryUseViewHolder) convertView.getTag();
            }

            // All three texts are set on every bind, so a recycled row never keeps values from the
            // entry it showed before.
            viewHolder.typeTxt.setText(this.mArray.get(position).getBerryTyp());
            viewHolder.berryTxt.setText(this.mArray.get(position).getBerry() + "베리");
            viewHolder.dateTxt.setText(this.mArray.get(position).getCreDt());

            return convertView;
        }

        private class BerryUseViewHolder {
            TextView typeTxt, berryTxt, dateTxt;

            private BerryUseViewHolder(View item) {
                typeTxt = (TextView) item.findViewById(R.id.berry_use_list_items_type_txt);
                berryTxt = (TextView) item.findViewById(R.id.berry_use_list_items_berry_txt);
                dateTxt = (TextView) item.findViewById(R.id.berry_use_list_items_date_txt);
            }
        }
    }

    /**
     * Finish broadcast handler: returns 99999 to the caller and closes the screen.
     */
    BroadcastReceiver MyBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BerryUseListActivity.this.setResult(99999);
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
        // Registered on every resume and removed on every pause, so the broadcast is heard only
        // while this screen is in front, and only from senders holding C2D_MESSAGE.
        registerReceiver(MyBroadcast, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }
}
