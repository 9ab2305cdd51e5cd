/*
 * Lets the user open a chat room with another member, either plainly or with a berry gift of a
 * chosen size. onCreate reads the caller's chatMap, fills the header from it and builds mReqMap
 * with the request fields. Each open path only adds the berry amount to that shared map before
 * setOpenChat posts it. On a reply other than the low-berry code, the screen stores the member
 * code, opens ChatActivity with a map built from the request, the reply and chatMap, and finishes
 * with RESULT_OK. A finish broadcast received while the screen is resumed closes it with result
 * code 99999.
 */
package com.seldatix.varymeeting;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.settings.ChargeBerryActivity;
import com.seldatix.util.MultipartHttpAsyncTask;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

public class OpenChatActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * mChatMap is the caller's target data and is only read here. mReqMap is the open request,
     * built once in onCreate and reused by every open attempt; only its "berry" entry changes
     * between clicks.
     */
    HashMap<String, String> mChatMap, mReqMap;
    /**
     * Gift-amount dialog, created each time the gift button is pressed. Its amount and cancel
     * buttons dismiss it, and their clicks also land in onClick.
     */
    private Dialog mDialog;

    /**
     * Amounts sent as the "berry" field: one of the four gift values when a gift is chosen, or
     * CHAT_BERRY_ONLY for a plain open.
     */
    private final String CHAT_PRESENT_BERRY_50 = "50";
    private final String CHAT_PRESENT_BERRY_100 = "100";
    private final String CHAT_PRESENT_BERRY_150 = "150";
    private final String CHAT_PRESENT_BERRY_200 = "200";
    private final String CHAT_BERRY_ONLY = "0";

    /**
     * Request code used when launching ProfileActivity from the profile image.
     */
    private final int REQ_PROFILE = 8001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_chat);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        TextView topTxt = (TextView) findViewById(R.id.open_chat_top_txt),
                nickTxt1 = (TextView) findViewById(R.id.open_chat_nick_txt1),
                nickTxt2 = (TextView) findViewById(R.id.open_chat_nick_txt2);
        CircleImageView profileImg = (CircleImageView) findViewById(R.id.open_chat_profile_img);
        Button openChatBtn = (Button) findViewById(R.id.open_chat_btn),
                openChatPresentBtn = (Button) findViewById(R.id.open_chat_with_present_btn);
        ImageButton backBtn = (ImageButton) findViewById(R.id.open_chat_back_btn);

        // The caller must pass a "chatMap" extra. Every later read of mChatMap assumes it is
        // present, so starting this screen without it throws at the first get below.
        mChatMap = (HashMap<String, String>) getIntent().getSerializableExtra("chatMap");

        // The server endpoint goes under "http" and the logged-in email comes from the login
        // preferences, or an empty string if none is stored. The chat fields are copied from
        // chatMap.
        mReqMap = new HashMap<>();
        mReqMap.put("http", getResources().getString(R.string.http_set_open));
        mReqMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
        mReqMap.put("chatNo", mChatMap.get("chatNo"));
        mReqMap.put("tarMbrCd", mChatMap.get("tarMbrCd"));
        mReqMap.put("chatTyp", mChatMap.get("chatTyp"));
        mReqMap.put("lstTyp", "99");

        topTxt.setText(mChatMap.get("nicNm"));
        nickTxt1.setText(mChatMap.get("nicNm"));
        nickTxt2.setText(mChatMap.get("nicNm"));

        String url = getResources().getString(R.string.http_get_photo);
        // The photo URL is the base photo endpoint with the stored file name appended.
        Glide.with(this).load(url + mChatMap.get("mbrPicFlNm1")).into(profileImg);

        // Every button here and in the gift dialog routes to the single onClick below, which tells
        // them apart by view id.
        profileImg.setOnClickListener(this);
        openChatBtn.setOnClickListener(this);
        openChatPresentBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_chat_back_btn:
                // RESULT_OK is returned on this exit, matching onBackPressed.
                setResult(RESULT_OK);
                finish();
                break;

            case R.id.open_chat_profile_img:
                // Copies the request map so that switching the endpoint for the profile lookup
                // does not alter mReqMap, which later open requests still use.
                HashMap<String, String> profileMap = new HashMap<>(mReqMap);
                profileMap.put("http", getResources().getString(R.string.http_set_open_target));
                profileMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));

                startActivityForResult(new Intent(this, ProfileActivity.class).putExtra("profileMap", profileMap), REQ_PROFILE);
                break;

            case R.id.open_chat_btn:
                AlertDialog.Builder alertChatOpenDialog = new AlertDialog.Builder(this);
                alertChatOpenDialog.setTitle("대화방 열기");
                alertChatOpenDialog.setMessage("30베리를 사용하여 대화방을 여시겠습니까?");
                alertChatOpenDialog.setPositiveButton("열기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A plain open sends CHAT_BERRY_ONLY. Because the same mReqMap is sent,
                        // any gift amount stored on an earlier attempt is overwritten here.
                        mReqMap.put("berry", CHAT_BERRY_ONLY);
                        setOpenChat(mReqMap);
                        dialog.dismiss();
                    }
                });

                alertChatOpenDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertChatOpenDialog.show();
                break;

            case R.id.open_chat_with_present_btn:
                // A new Dialog is built on every press, replacing the one held in mDialog.
                mDialog = new Dialog(this);
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialog.setContentView(R.layout.dialog_open_chat_with_present);

                mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // The transparent background and bottom gravity let the dialog's own layout sit at
                // the bottom centre of the screen.
                mDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

                Button berry50Btn = (Button) mDialog.findViewById(R.id.dialog_open_chat_with_present_btn01),
                        berry100Btn = (Button) mDialog.findViewById(R.id.dialog_open_chat_with_present_btn02),
                        berry150Btn = (Button) mDialog.findViewById(R.id.dialog_open_chat_with_present_btn03),
                        berry200Btn = (Button) mDialog.findViewById(R.id.dialog_open_chat_with_present_btn04),
                        cancelBtn = (Button) mDialog.findViewById(R.id.dialog_open_chat_with_present_btn05);

                berry50Btn.setOnClickListener(this);
                berry100Btn.setOnClickListener(this);
                berry150Btn.setOnClickListener(this);
                berry200Btn.setOnClickListener(this);
                cancelBtn.setOnClickListener(this);

                mDialog.show();
                break;

            // Each amount button stores its value in mReqMap, sends the request, then closes the
            // dialog; for example, btn03 sends "150".
            case R.id.dialog_open_chat_with_present_btn01:
                mReqMap.put("berry", CHAT_PRESENT_BERRY_50);
                setOpenChat(mReqMap);
                mDialog.dismiss();
                break;

            case R.id.dialog_open_chat_with_present_btn02:
                mReqMap.put("berry", CHAT_PRESENT_BERRY_100);
                setOpenChat(mReqMap);
                mDialog.dismiss();
                break;

            case R.id.dialog_open_chat_with_present_btn03:
                mReqMap.put("berry", CHAT_PRESENT_BERRY_150);
                setOpenChat(mReqMap);
                mDialog.dismiss();
                break;

            case R.id.dialog_open_chat_with_present_btn04:
                mReqMap.put("berry", CHAT_PRESENT_BERRY_200);
                setOpenChat(mReqMap);
                mDialog.dismiss();
                break;

            // Cancel only closes the dialog, and mReqMap keeps whatever berry value it last held.
            case R.id.dialog_open_chat_with_present_btn05:
                mDialog.dismiss();
                break;
        }
    }

    /**
     * Sends the open request. If the server reports too few berries, it offers the charge screen;
     * on any other reply it saves the returned mbrCd, opens ChatActivity and closes this screen
     * with RESULT_OK.
     */
    private void setOpenChat(HashMap<String, String> dataMap) {
        // The pre-execute step is empty, so no progress indicator is shown while the request runs.
        OnHttpAsyncTaskListener onOpenChatListener = new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPreExecute() {
            }

            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                // Only "M.BERRY.U01" is handled as a failure; any other code, including an unknown
                // one, takes the success path. A response with no cmCode throws here; no reply
                // (null) leaves the screen as it is for another try.
                if (data != null && data.get("cmCode").equals("M.BERRY.U01")) {
                    AlertDialog.Builder alertChatOpenDialog = new AlertDialog.Builder(OpenChatActivity.this);
                    alertChatOpenDialog.setMessage("베리가 부족합니다.\n결제 화면으로 이동합니다.");
                    alertChatOpenDialog.setPositiveButton("이동", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(OpenChatActivity.this, ChargeBerryActivity.class));
                            dialog.dismiss();
                        }
                    });

                    alertChatOpenDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertChatOpenDialog.show();
                } else if (data != null) {
                    // The member code returned by the server is saved to the login preferences
                    // before the chat is entered.
                    LoginActivity.mLoginEditor.putString("mbrCd", data.get("mbrCd"));
                    LoginActivity.mLoginEditor.apply();

                    // The map combines three sources: chatNo and the chosen berry amount from the
                    // sent request, mbrCd and berryRcCd from the reply, and the target's details
                    // from chatMap.
                    HashMap<String, String> chatRoomMap = new HashMap<>(); // 채팅방 입장을 위한 정보 Map
                    chatRoomMap.put("http", getResources().getString(R.string.http_get_msg_list));
                    chatRoomMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                    chatRoomMap.put("chatNo", dataMap.get("chatNo"));
                    chatRoomMap.put("mbrCd", data.get("mbrCd"));
                    chatRoomMap.put("tarMbrCd", mChatMap.get("tarMbrCd"));
                    chatRoomMap.put("mbrPicFlNm1", mChatMap.get("mbrPicFlNm1"));
                    chatRoomMap.put("berry", dataMap.get("berry"));
                    chatRoomMap.put("berryRcCd", data.get("berryRcCd"));
                    chatRoomMap.put("nicNm", mChatMap.get("nicNm"));
                    chatRoomMap.put("chatTyp", mChatMap.get("chatTyp"));
                    chatRoomMap.put("opYn", "Y"); // 여는 회원이 선물한 회원

                    Toast.makeText(OpenChatActivity.this, "채팅방이 열렸습니다.", Toast.LENGTH_SHORT).show();

                    startActivity(new Intent(OpenChatActivity.this, ChatActivity.class).putExtra("chatMap", chatRoomMap)); // 채팅방 액티비티 실행

                    // Finishing with RESULT_OK after starting ChatActivity takes this screen off
                    // the back stack, so going back from the chat does not return here.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        };

        new MultipartHttpAsyncTask(onOpenChatListener).execute(dataMap);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Receives the finish broadcast and closes this screen with result code 99999 instead of
     * RESULT_OK.
     */
    BroadcastReceiver MyBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OpenChatActivity.this.setResult(99999);
            finish();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so the receiver is active only while the screen
        // is in the foreground. The two calls must stay paired, because unregistering a receiver
        // that is not registered throws.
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
