/*
 * Shows one chat room: the room's data arrives as the "chatMap" extra of the launching intent, a
 * header describes the room, and message history is paged from the server into a ListView, with
 * older pages added at the top on pull-to-refresh. mChatMap also serves as the parameter map for
 * history requests, so the current page number is written into it before each fetch. Sent messages
 * appear in the list before the server answers and are taken out again if the send fails. While
 * the screen is resumed, two broadcast receivers append incoming messages for this room and close
 * the screen when asked.
 */
package com.seldatix.varymeeting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.widget.PullRefreshLayout;
import com.bumptech.glide.Glide;
import com.seldatix.adapter.ChatArrayAdapter;
import com.seldatix.datatype.ArrayListItems;
import com.seldatix.interfaces.OnArrayHttpAsyncTaskListener;
import com.seldatix.interfaces.OnBooleanClickListener;
import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.util.ArrayMultipartHttpAsyncTask;
import com.seldatix.util.MultipartHttpAsyncTask;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class ChatActivity extends AppCompatActivity implements View.OnClickListener {

    boolean myChat = false;
    TextView mProfileTxt1_1;
    TextView mProfileTxt1_2;
    TextView mProfileTxt1_3;
    TextView mProfileTxt1_4;
    TextView mProfileTxt2;
    CircleImageView mChatProfileImg;
    PullRefreshLayout mRefreshList;
    ListView mChatListView;
    Button mSendBtn;
    EditText mInputText;
    /**
     * Room data from the intent; onCreate expects keys such as nicNm, berryRcCd, berry and opYn to
     * be present, because their values are compared with equals and a missing key throws
     * NullPointerException.
     */
    HashMap<String, String> mChatMap;
    ChatArrayAdapter mChatArrayAdapter;
    ArrayList<ArrayListItems> mChatArray;
    /**
     * Formats the timestamp of a locally sent message as yyyyMMddHHmmss; mUpdDt below keeps only
     * the yyyyMMdd day part.
     */
    SimpleDateFormat mUpdDtm;
    SimpleDateFormat mUpdDt;
    private ProgressBar mProgress;
    private final String TAG = "ChatActivity";
    private final int REQ_PROFILE = 2001;
    /**
     * Text of the most recent send, so the failure handler can find that message in the list; each
     * send overwrites it.
     */
    private String mLastMsg;
    /**
     * History page currently shown, starting at 1; pull-to-refresh raises it and an empty refresh
     * lowers it again.
     */
    private int cmPageNo = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        mChatMap = (HashMap<String, String>) getIntent().getSerializableExtra("chatMap");
        mChatArray = new ArrayList<>();
        mUpdDtm = new SimpleDateFormat("yyyyMMddHHmmss");
        mUpdDt = new SimpleDateFormat("yyyyMMdd");
        ImageButton backBtn = (ImageButton) findViewById(R.id.chat_back_btn);
        Button exitBtn = (Button) findViewById(R.id.chat_exit_btn);
        TextView profileTopTxt = (TextView) findViewById(R.id.chat_profile_top_txt);
        mProfileTxt1_1 = (TextView) findViewById(R.id.chat_profile_txt1_1);
        mProfileTxt1_2 = (TextView) findViewById(R.id.chat_profile_txt1_2);
        mProfileTxt1_3 = (TextView) findViewById(R.id.chat_profile_txt1_3);
        mProfileTxt1_4 = (TextView) findViewById(R.id.chat_profile_txt1_4);
        mChatProfileImg = (CircleImageView) findViewById(R.id.chat_profile_img);
        mRefreshList = (PullRefreshLayout) findViewById(R.id.chat_refresh);
        mChatListView = (ListView) findViewById(R.id.chat_listview);
        mInputText = (EditText) findViewById(R.id.chat_input_txt);
        mSendBtn = (Button) findViewById(R.id.chat_send_btn);
        mProgress = (ProgressBar) findViewById(R.id.chat_progress);

        backBtn.setOnClickListener(this);
        exitBtn.setOnClickListener(this);
        mSendBtn.setOnClickListener(this);
        mChatProfileImg.setOnClickListener(this);

        profileTopTxt.setText(mChatMap.get("nicNm"));
        // An "I" receive code or a zero berry count gives a plain opening line and hides the other
        // three header texts. Otherwise opYn "Y" picks the gift-sent wording and "N" the
        // gift-received wording, and any other value leaves the layout's default texts.
        if (mChatMap.get("berryRcCd").equals("I") || mChatMap.get("berry").equals("0")) {
            mProfileTxt1_1.setText(mChatMap.get("nicNm") + "님과 대화방이 열렸습니다.");
            mProfileTxt1_2.setVisibility(View.GONE);
            mProfileTxt1_3.setVisibility(View.GONE);
            mProfileTxt1_4.setVisibility(View.GONE);
        } else {
            if (mChatMap.get("opYn").equals("Y")) {
                mProfileTxt1_1.setText(mChatMap.get("nicNm"));
                mProfileTxt1_2.setText("님에게 ");
                mProfileTxt1_3.setText(mChatMap.get("berry") + "베리");
                mProfileTxt1_4.setText("를 선물하였습니다!");
            } else if (mChatMap.get("opYn").equals("N")) {
                mProfileTxt1_1.setText(mChatMap.get("nicNm"));
                mProfileTxt1_2.setText("님에게 ");
                mProfileTxt1_3.setText(mChatMap.get("berry") + "베리");
                mProfileTxt1_4.setText("를 선물받았습니다!");
            }
        }

        // Keeps the list pinned to the newest row whenever the adapter reports new data.
        mChatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mChatArrayAdapter = new ChatArrayAdapter(this, R.layout.activity_chat_listview_container, mChatArray);
        mChatListView.setAdapter(mChatArrayAdapter);

        // Tapping a sender's picture in a row opens the same profile screen as the header image,
        // using REQ_PROFILE so that onActivityResult can react to the result.
        mChatArrayAdapter.setOnProfileImgClickListener(new OnBooleanClickListener() {
            @Override
            public void onBooleanClickListener(boolean click) {
                if (click) {
                    Toast.makeText(ChatActivity.this, "프로필 화면으로 이동합니다.", Toast.LENGTH_SHORT).show();
                    HashMap<String, String> profileMap = new HashMap<>();
                    profileMap.put("http", getResources().getString(R.string.http_set_open_target));
                    profileMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                    profileMap.put("tarMbrCd", mChatMap.get("tarMbrCd"));
                    startActivityForResult(new Intent(ChatActivity.this, ProfileActivity.class).putExtra("profileMap", profileMap).putExtra("fromChatActivity", true), REQ_PROFILE);
                }
            }
        });

        mRefreshList.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The page is raised before the fetch; if that page turns out empty, getChatData
                // lowers it again.
                cmPageNo++;
                getChatData(false);
                Log.d(TAG, " " + cmPageNo);
            }
        });


        getChatData(true);

        try {
            // Keeps the file name up to its first dot and always asks for a .jpg, so "abc.png"
            // loads "abc.jpg" under the photo base URL. A missing file name throws
            // NullPointerException here, which is caught and leaves the default image.
            String mbrPic1 = mChatMap.get("mbrPicFlNm1").split("\\.")[0];
            Glide.with(this).load(getString(R.string.http_get_photo) + mbrPic1 + ".jpg").into(mChatProfileImg);
        } catch (NullPointerException npe) {

        }

    }

    /**
     * Fetches page cmPageNo of the history. Init is true for a first or full reload, which scrolls
     * to the bottom or shows a start-chatting hint when there is nothing to show; on a refresh it
     * leaves the scroll position alone or reports that no older messages exist.
     */
    private void getChatData(final boolean Init) {

        // The page number travels inside mChatMap, which is the request's parameter map.
        mChatMap.put("cmPageNo", String.valueOf(cmPageNo));

        new ArrayMultipartHttpAsyncTask(new OnArrayHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPreExecute() {
                // Sending is blocked while history loads, and re-enabled in the post-execute
                // callback whether or not data arrived.
                mSendBtn.setEnabled(false);
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHttpAsyncTaskPostExecute(ArrayList<ArrayListItems> resultArray) {
                if (resultArray != null && resultArray.size() > 0) {
                    // The page is reversed and put at index 0, so [a,b,c] becomes [c,b,a] ahead of
                    // the existing rows, with a ending up next to what was already shown.
                    Collections.reverse(resultArray);
                    mChatArray.addAll(0, resultArray);
                    mChatArrayAdapter.notifyDataSetChanged();
                    if (Init) {
                        mChatListView.setSelection(mChatArrayAdapter.getCount() - 1);
                    }
                } else {
                    if (Init) {
                        Toast.makeText(ChatActivity.this, "대화를 시작해보세요.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ChatActivity.this, "이전 대화가 없습니다.", Toast.LENGTH_SHORT).show();
                        // Undoes the raise done by onRefresh, so if page 3 comes back empty the
                        // counter returns to 2 and the next pull asks for page 3 again.
                        cmPageNo--;
                    }
                }
                // Ends the pull-to-refresh spinner in every case, including the first load where
                // no pull happened.
                mRefreshList.setRefreshing(false);
                mSendBtn.setEnabled(true);
                mProgress.setVisibility(View.GONE);
            }

        }).execute(mChatMap);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_back_btn:
                getMsgList();
                break;

            case R.id.chat_exit_btn:
                AlertDialog.Builder alertExitChatRoom = new AlertDialog.Builder(this);
                alertExitChatRoom.setTitle("대화방 나가기");
                alertExitChatRoom.setMessage("대화방에서 나갈까요?");
                alertExitChatRoom.setPositiveButton("나가기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        HashMap<String, String> exitMap = new HashMap<>();

                        // Leaving is sent with receive code "R" and the room number; the screen
                        // only closes once the server answers with cmMsg "true".
                        exitMap.put("http", getResources().getString(R.string.http_del_open));
                        exitMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                        exitMap.put("berryRcCd", "R");
                        exitMap.put("chatNo", mChatMap.get("chatNo"));

                        new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
                            @Override
                            public void onHttpAsyncTaskPreExecute() {

                            }

                            @Override
                            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                                if (data != null) {
                                    if (data.get("cmMsg").equals("true")) {
                                        Toast.makeText(ChatActivity.this, "대화방에서 나갔습니다.", Toast.LENGTH_SHORT).show();
                                        setResult(RESULT_OK);
                                        finish();
                                    } else {
                                        // Any other cmMsg is the server's text and is shown as is;
                                        // a null response shows nothing, and in both cases the
                                        // dialog is dismissed after the request ends.
                                        Toast.makeText(ChatActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                dialog.dismiss();
                            }
                        }).execute(exitMap);
                    }
                });
                alertExitChatRoom.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertExitChatRoom.show();
                break;

            case R.id.chat_profile_img:

                HashMap<String, String> profileMap = new HashMap<>();
                profileMap.put("http", getResources().getString(R.string.http_set_open_target));
                profileMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                profileMap.put("tarMbrCd", mChatMap.get("tarMbrCd"));
                startActivityForResult(new Intent(ChatActivity.this, ProfileActivity.class).putExtra("profileMap", profileMap).putExtra("fromChatActivity", true), REQ_PROFILE);

                break;

            case R.id.chat_send_btn:
                // A text made only of spaces splits into an empty array, so it is cleared and not
                // sent.
                if (mInputText.getText().toString().length() == 0 || mInputText.getText().toString().split(" ").length == 0) {
                    mInputText.setText("");
                    break;
                }
                // The message is shown at once, before the server confirms it, using the current
                // time and this room's own member code, picture and chat type.
                ArrayListItems chatItem = new ArrayListItems();
                chatItem.setMbrCd(mChatMap.get("mbrCd"));
                chatItem.setChatNo(mChatMap.get("chatNo"));
                chatItem.setMsg(mInputText.getText().toString());
                // The date and the time are taken from two separate clock reads.
                chatItem.setUpdDtm(mUpdDtm.format(new Date(System.currentTimeMillis())));
                chatItem.setUpdDt(mUpdDt.format(new Date(System.currentTimeMillis())));
                chatItem.setMbrPicFlNm1(mChatMap.get("mbrPicFlNm1"));
                chatItem.setChatTyp(mChatMap.get("chatTyp"));
                mChatArrayAdapter.add(chatItem);

                HashMap<String, String> msgMap = new HashMap<>();
                msgMap.put("http", getResources().getString(R.string.http_send_msg));
                msgMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                msgMap.put("msg", mInputText.getText().toString());
                msgMap.put("chatNo", mChatMap.get("chatNo"));
                msgMap.put("tarMbrCd", mChatMap.get("tarMbrCd"));
                msgMap.put("chatTyp", mChatMap.get("chatTyp"));

                mLastMsg = chatItem.getMsg();
                // The field is cleared only after its text has been copied into msgMap and
                // mLastMsg.
                mInputText.setText("");

                new ArrayMultipartHttpAsyncTask(new OnArrayHttpAsyncTaskListener() {


                    @Override
                    public void onHttpAsyncTaskPreExecute() {
                    }

                    @Override
                    public void onHttpAsyncTaskPostExecute(ArrayList<ArrayListItems> resultArray) {
                        // A non-empty result counts as a successful send and leaves the shown
                        // message in place.
                        if (resultArray != null && resultArray.size() > 0) {

                        } else {
                            Toast.makeText(ChatActivity.this, "메세지를 다시 보내주세요.", Toast.LENGTH_SHORT).show();
                            // drop the unsent message (the newest of mine with that text) from the last few entries
                            for (int i = mChatArrayAdapter.getCount() - 1; i >= 0 && i > mChatArrayAdapter.getCount() - 5; i--) {
                                // The loop only looks at the last four rows (count 10 gives i from
                                // 9 down to 6), and matches on both the text and this member's
                                // code so that an identical message from the other side is not
                                // removed.
                                if (((ArrayListItems) mChatArrayAdapter.getItem(i)).getMsg().equals(mLastMsg)
                                        && mChatMap.get("mbrCd").equals(((ArrayListItems) mChatArrayAdapter.getItem(i)).getMbrCd())) {
                                    mChatArrayAdapter.remove(mChatArrayAdapter.getItem(i));
                                    break;
                                }
                            }
                        }
                    }

                }).execute(msgMap);
                break;

            default:
                break;
        }
    }

    /**
     * Asks for page 1 again and then closes with RESULT_OK once the request completes, whether or
     * not it returned rows; it is used by both back paths.
     */
    private void getMsgList(){

        // Overwrites the page number stored in mChatMap, whatever cmPageNo currently holds.
        mChatMap.put("cmPageNo", "1");

        new ArrayMultipartHttpAsyncTask(new OnArrayHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPreExecute() {

            }

            @Override
            public void onHttpAsyncTaskPostExecute(ArrayList<ArrayListItems> resultArray) {
                if (resultArray != null && resultArray.size() > 0) {
                }
                setResult(RESULT_OK);
                finish();
            }
        }).execute(mChatMap);
    }



    BroadcastReceiver ChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Every key of the pushed message is logged before it is filtered.
            HashMap<String, String> chatData = (HashMap<String, String>) intent.getSerializableExtra("chatData");

            for (String key : chatData.keySet()) {
                Log.d(TAG, key + " " + chatData.get(key));
            }
            // Only messages for this room's chat number are added; pushes for other rooms are
            // ignored.
            if (mChatMap.get("chatNo").equals(chatData.get("chatNo"))) {
                ArrayListItems chatItem = new ArrayListItems();
                chatItem.setMbrCd(chatData.get("mbrCd"));
                chatItem.setChatNo(chatData.get("chatNo"));
                chatItem.setMsg(chatData.get("msg"));
                chatItem.setUpdDtm(chatData.get("updDtm"));
                // The day is the first eight characters of the yyyyMMddHHmmss timestamp, matching
                // what mUpdDt produces for local messages.
                chatItem.setUpdDt(chatData.get("updDtm").substring(0, 8));
                // Incoming rows take the picture name stored for this room, not one from the push
                // data.
                chatItem.setMbrPicFlNm1(mChatMap.get("mbrPicFlNm1"));
                mChatArrayAdapter.add(chatItem);
                mChatArrayAdapter.notifyDataSetChanged();
            }

        }
    };

    // closes this screen and passes the exit code on to the caller
    BroadcastReceiver MyBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes result code 99999 back, the same code onActivityResult forwards when a child
            // screen returns it.
            ChatActivity.this.setResult(99999);
            finish();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A 99999 result from any child screen is passed on and closes this screen as well, so a
        // chain of screens can close together.
        if (resultCode == 99999) {
            setResult(resultCode);
            finish();
        } else if (requestCode == REQ_PROFILE && resultCode == 5555) {
            // A 5555 result from the profile screen clears the list and reloads from page 1, as on
            // first entry.
            mChatArray.clear();
            mChatArrayAdapter.notifyDataSetChanged();
            cmPageNo = 1;
            getChatData(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter chatIntentFilter = new IntentFilter();
        chatIntentFilter.addAction("com.seldatix.varymeeting.receive_chat");
        // Both receivers accept only broadcasts from senders holding the app's C2D_MESSAGE
        // permission.
        registerReceiver(ChatReceiver, chatIntentFilter, Manifest.permission.C2D_MESSAGE, null);
        IntentFilter finishIntentFilter = new IntentFilter();
        finishIntentFilter.addAction("com.seldatix.varymeeting.finish");
        registerReceiver(MyBroadcast, finishIntentFilter, Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume; messages pushed while the screen is paused do
        // not reach the list, and the next history fetch is the only way to see them.
        unregisterReceiver(ChatReceiver);
        unregisterReceiver(MyBroadcast);

    }

    @Override
    public void onBackPressed(){
        // Back goes through getMsgList, so the screen closes with RESULT_OK only after that
        // request finishes, not immediately.
        getMsgList();
    }
}
