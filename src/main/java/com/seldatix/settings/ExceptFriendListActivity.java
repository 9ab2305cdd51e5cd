/*
 * Lets the user pick phone contacts and register them with the server under their stored email.
 * onCreate starts LoadContactsAsync, which reads and filters the device's phone numbers off the
 * main thread. Its onPostExecute de-duplicates and sorts the contacts and attaches the adapter.
 * Only then does it call getBlockContacts, which pre-checks contacts the server already lists.
 * mContactArrayList and mContactBaseAdapter are shared by the adapter callback, the select-all and
 * register buttons, and both HTTP callbacks. The shared progress bar is shown and hidden by each
 * asynchronous step in turn.
 */
package com.seldatix.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.seldatix.adapter.ContactBaseAdapter;
import com.seldatix.datatype.ArrayListItems;
import com.seldatix.datatype.ContactItems;
import com.seldatix.interfaces.OnArrayHttpAsyncTaskListener;
import com.seldatix.interfaces.OnBooleanPosClickListener;
import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.util.ArrayMultipartHttpAsyncTask;
import com.seldatix.util.GetUtilNumber;
import com.seldatix.util.MultipartHttpAsyncTask;
import com.seldatix.varymeeting.LoginActivity;
import com.seldatix.varymeeting.R;
import com.seldatix.varymeeting.Manifest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class ExceptFriendListActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = "ExceptFriendList";

    ProgressBar mProgress;
    ListView mContactList;
    /**
     * Once loaded, this is the adapter's backing list, so check flags set on its items show after
     * notifyDataSetChanged.
     */
    ArrayList<ContactItems> mContactArrayList;
    /**
     * The last non-empty list the server returned; only its getCelNo values are read, to match
     * against contact phones.
     */
    ArrayList<ArrayListItems> mExistContactArray;
    ContactBaseAdapter mContactBaseAdapter;
    /**
     * Tracks only what the last select-all press did, not individual checks. False means the next
     * press checks every row; true means it unchecks every row.
     */
    boolean mAll = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_except_friend_list);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        mContactList = (ListView)findViewById(R.id.except_friend_list_listview);
        Button allCheckBtn = (Button)findViewById(R.id.except_friend_list_select_all_btn);
        Button regiBtn = (Button)findViewById(R.id.except_friend_list_regi_btn);
        ImageButton backBtn = (ImageButton)findViewById(R.id.except_friend_list_back_btn);
        mProgress = (ProgressBar)findViewById(R.id.except_friend_list_progress);

        allCheckBtn.setOnClickListener(this);
        regiBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);

        // 연락처 로딩 쓰레드 생성하여 실행
        LoadContactsAsync loadContactsAsync = new LoadContactsAsync();
        loadContactsAsync.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // mContactArrayList stays null until LoadContactsAsync finishes, so select-all and
            // register do nothing before that.
            case R.id.except_friend_list_select_all_btn: {
                if (mContactArrayList == null) {
                    break;
                }

                // Example: the first press checks every row and sets mAll to true; a second press
                // clears them all and sets it back to false.
                if (mAll) {
                    for (int i = 0; i < mContactArrayList.size(); i++) {
                        mContactArrayList.get(i).setCheck(false);
                    }
                } else {
                    for (int i = 0; i < mContactArrayList.size(); i++) {
                        mContactArrayList.get(i).setCheck(true);
                    }
                }
                mAll = !mAll;
                mContactBaseAdapter.notifyDataSetChanged();
            }
            break;
            case R.id.except_friend_list_regi_btn: {
                if (mContactArrayList == null) {
                    break;
                }

                StringBuilder savNm = new StringBuilder();
                StringBuilder celNo = new StringBuilder();

                // Each checked contact adds its value plus a trailing "|". Two checked rows A and
                // B give "A|B|" and phones "01011112222|01033334444|". With nothing checked, both
                // strings are empty and are still sent.
                for (int i = 0; i < mContactArrayList.size(); i++) {
                    if (mContactArrayList.get(i).isCheck()) {
                        savNm.append(mContactArrayList.get(i).getName());
                        celNo.append(mContactArrayList.get(i).getPhone());
                        savNm.append("|");
                        celNo.append("|");
                    }
                }

                HashMap<String, String> regiMap = new HashMap<String, String>();
                regiMap.put("http", getResources().getString(R.string.http_except_friend_regi));
                regiMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                regiMap.put("savNm", savNm.toString());
                regiMap.put("celNo", celNo.toString());

                // The progress bar is shown before the request and hidden afterwards, whether or
                // not a reply came.
                MultipartHttpAsyncTask multipartHttpAsyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
                    @Override
                    public void onHttpAsyncTaskPreExecute() {
                        mProgress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                        if (data != null) {
                            Toast.makeText(ExceptFriendListActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                        }
                        mProgress.setVisibility(View.GONE);
                    }
                });
                multipartHttpAsyncTask.execute(regiMap);

            }
            break;
            case R.id.except_friend_list_back_btn:
                finish();
                break;
        }

    }

    /**
     * Must run only once mContactArrayList and mContactBaseAdapter exist, because its callback
     * loops over the list and refreshes the adapter; that is why it is called from
     * LoadContactsAsync.onPostExecute.
     */
    private void getBlockContacts() {

        HashMap<String, String> blockMap = new HashMap<String, String>();
        blockMap.put("http", getResources().getString(R.string.http_except_friend_get));
        blockMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));

        ArrayMultipartHttpAsyncTask arrayMultipartHttpAsyncTask = new ArrayMultipartHttpAsyncTask(new OnArrayHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPreExecute() {
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHttpAsyncTaskPostExecute(ArrayList<ArrayListItems> resultArray) {
                // A null or empty reply leaves every check as loaded and mExistContactArray
                // unchanged.
                if (resultArray != null && resultArray.size() > 0) {
                    Log.d(TAG, "resultArray.size() " + resultArray.size());

                    mExistContactArray = resultArray;

                    // A contact is checked when its stripped phone exactly equals any server
                    // celNo; the inner break stops at the first match. Checks are only added here,
                    // never cleared.
                    for (int i = 0; i < mContactArrayList.size(); i++) {
                        for (int j = 0; j < mExistContactArray.size(); j++) {
                            if (mContactArrayList.get(i).getPhone().equals(mExistContactArray.get(j).getCelNo())) {
                                mContactArrayList.get(i).setCheck(true);
                                break;
                            }
                        }
                    }
                    mContactBaseAdapter.notifyDataSetChanged();
                }
                mProgress.setVisibility(View.GONE);
            }
        });
        arrayMultipartHttpAsyncTask.execute(blockMap);
    }

    private class LoadContactsAsync extends AsyncTask<Void, Void, ArrayList<ContactItems>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<ContactItems> doInBackground(Void... voids) {

            ArrayList<ContactItems> contacts = new ArrayList<ContactItems>();
            // Queries every phone-number row, so a person with several numbers yields several
            // rows; the query runs on the background thread.
            Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,null,null,null);
            while(c.moveToNext())
            {
                String contactName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                ContactItems items = new ContactItems();
                // Strips spaces, hyphens and plus signs, then keeps numbers of 10 or 11 characters
                // that GetUtilNumber accepts. For example, "010-1234-5678" becomes "01012345678"
                // (11 characters) and passes the length test. "+82 10-1234-5678" becomes
                // "821012345678" (12 characters) and is dropped.
                if( phNumber.replace(" ", "").replace("-","").replace("+", "").length() > 9 && phNumber.replace(" ", "").replace("-","").replace("+", "").length() < 12 && new GetUtilNumber().isPhoneNumber(phNumber.replace(" ", "").replace("-", "").replace("+", ""))) {
                    items.setName(contactName);
                    items.setCheck(false);
                    // The stripped form is stored because getBlockContacts compares it against the
                    // server's celNo values.
                    items.setPhone(phNumber.replace(" ", "").replace("-", "").replace("+", ""));

                    contacts.add(items);
                }
            }

            c.close();
            return contacts;
        }

        @Override
        protected void onPostExecute(ArrayList<ContactItems> contactItems) {
            super.onPostExecute(contactItems);

            // The HashSet drops entries that ContactItems' equals and hashCode treat as equal. It
            // does not keep the query order, which is why the list is sorted by name afterwards.
            HashSet hs = new HashSet(contactItems);
            mContactArrayList = new ArrayList<ContactItems>(hs);
            Ascending ascending = new Ascending();
            Collections.sort(mContactArrayList, ascending);

            // The adapter reports a row's new check state with its position in mContactArrayList;
            // the callback stores the state and redraws the list.
            mContactBaseAdapter = new ContactBaseAdapter(ExceptFriendListActivity.this, mContactArrayList, new OnBooleanPosClickListener() {
                @Override
                public void onBooleanClickListener(int position, boolean click) {
                    Log.d(TAG, "position " + position);
                    mContactArrayList.get(position).setCheck(click);
                    mContactBaseAdapter.notifyDataSetChanged();
                }
            });
            mContactList.setAdapter(mContactBaseAdapter);
            // The progress bar is hidden before this call. getBlockContacts shows it again in its
            // own pre-execute step and hides it when its response arrives.
            mProgress.setVisibility(View.GONE);
            getBlockContacts();
        }
    }

    class Ascending implements Comparator<ContactItems> {

        @Override
        public int compare(ContactItems o1, ContactItems o2) {
            // String.compareTo orders names by UTF-16 code unit, so the order is case-sensitive
            // and not locale-aware.
            return o1.getName().compareTo(o2.getName());
        }

    }

    /**
     * Same finish-broadcast handling as the other settings screens: result 99999, then finish.
     */
    BroadcastReceiver MyBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ExceptFriendListActivity.this.setResult(99999);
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
        // Registered only while the activity is resumed and gated by the app's C2D_MESSAGE
        // permission; onPause removes the receiver again.
        registerReceiver(MyBroadcast, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }
}
