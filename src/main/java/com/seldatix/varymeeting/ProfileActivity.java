/*
 * Shows another member's profile, fetched from the server with MultipartHttpAsyncTask, and lets
 * the user like or dislike that member or open a chat room with an optional berry gift. The caller
 * passes the target in the "profileMap" extra, and its "lstTyp" value plus the "fromChatActivity"
 * flag decide which action controls are visible. Click handlers fill a request map and hand it to
 * setOpenChat, which allows one request at a time through the mIng flag. The response's cmCode
 * picks the outcome: a dialog, a launched activity, or finishing with a result code for the
 * caller. While resumed, a registered broadcast receiver can also close the screen with result
 * 99999.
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
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tsengvn.typekit.Typekit;
import com.seldatix.adapter.ProfileViewPagerAdapter;
import com.seldatix.datatype.DBDataType;
import com.seldatix.interfaces.OnAdapterClickListener;
import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.settings.ChargeBerryActivity;
import com.seldatix.settings.LikeChatRoomLimitSettingActivity;
import com.seldatix.util.CustomViewPager;
import com.seldatix.util.MultipartHttpAsyncTask;
import com.seldatix.util.PhotoViewPagerActivity;

import java.util.HashMap;

import me.relex.circleindicator.CircleIndicator;

/**
 * Listens for clicks both on the activity's own buttons and on the gift dialog's buttons, so the
 * single switch in onClick dispatches by view id across both layouts.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {
    //constants
    private final int REQ_CHAT_ROOM = 3001;
    private final int REQ_REPORT = 3002;
    /**
     * Used when opening PhotoViewPagerActivity; its result only reaches the generic 99999 check in
     * onActivityResult.
     */
    private final int REQ_PROFILE_FULL_SCREEN = 3003;

    private final String TAG = "ProfileActivity";
    /**
     * Gift amounts sent as the "berry" request value; they are strings because every request map
     * here is String-to-String.
     */
    private final String CHAT_PRESENT_BERRY_50 = "50";
    private final String CHAT_PRESENT_BERRY_100 = "100";
    private final String CHAT_PRESENT_BERRY_150 = "150";
    private final String CHAT_PRESENT_BERRY_200 = "200";
    /**
     * "berry" value for opening a room without a gift, and the fallback value for the chat room
     * map.
     */
    private final String CHAT_BERRY_ONLY = "0";
    private final String LIKE_CD1 = "01";
    private final String LIKE_CD2 = "02";
    private final String LIKE_CD3 = "03";
    /**
     * lstTyp "02" is the case where like and dislike are offered; the open-chat paths send chatTyp
     * "01" for it and "02" otherwise, and a like always sends "01".
     */
    private final String CHAT_TYPE_CODE1 = "01";
    private final String CHAT_TYPE_CODE2 = "02";
    /**
     * Request code for LikeChatRoomLimitSettingActivity, opened when the server answers
     * "M.CHAT.E01".
     */
    private final int REQ_LIKE_CHAT_ROOM_LIMIT = 5555;
    //MEMBERS
    HashMap<String, String> mReqMap;
    /**
     * Starts as the caller's extra and later also holds the fetched profile fields (merged with
     * putAll), so ReportActivity and the photo viewer receive both.
     */
    HashMap<String, String> mProfileMap;
    ProfileViewPagerAdapter mProfileViewPagerAdapter;
    CircleIndicator mViewpagerIndicator;
    CustomViewPager mViewPager;
    LinearLayout mOpenChatLinear, mValidationLinear;
    FrameLayout mProfileFrame;
    ImageButton dislikeBtn;
    ImageButton likeBtn;
    TextView nickTxt, regionTxt, ageTxt, heightTxt, bodyShapeTxt, bloodTypTxt, personalityTxt, religionTxt, drinkTxt, SmokeTxt, jobTxt, schoolTxt, majorTxt, topTxt, topNickTxt, topAgeRegionTxt;
    /**
     * Gift dialog, rebuilt on every press of the present button; its button cases dismiss
     * whichever instance was built last.
     */
    private Dialog mDialog;
    /**
     * True while no setOpenChat request is in flight; it is cleared before a task starts and set
     * again in post-execute, so taps made during a request are dropped.
     */
    private boolean mIng = true;
    ProgressBar mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        //set status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        //set font
        Typekit.getInstance().addNormal(Typekit.createFromAsset(this, "NanumBarunGothic.ttf"));

        //init views
        mViewpagerIndicator = (CircleIndicator) findViewById(R.id.profile_viewpager_indicator);
        mViewPager = (CustomViewPager) findViewById(R.id.profile_viewpager);
        mOpenChatLinear = (LinearLayout) findViewById(R.id.profile_open_chat_linear);
        mValidationLinear = (LinearLayout) findViewById(R.id.profile_validation_linear);
        mProfileFrame = (FrameLayout) findViewById(R.id.profile_validation_frame);
        dislikeBtn = (ImageButton) findViewById(R.id.profile_validation_dislike_btn);
        likeBtn = (ImageButton) findViewById(R.id.profile_validation_like_btn);
        ImageButton backBtn = (ImageButton) findViewById(R.id.profile_back_btn);
        ImageButton chatBtn = (ImageButton) findViewById(R.id.profile_open_chat_btn);
        ImageButton chatPresentBtn = (ImageButton) findViewById(R.id.profile_open_chat_with_present_btn);
        topTxt = (TextView) findViewById(R.id.profile_top_txt);
        topNickTxt = (TextView) findViewById(R.id.profile_top_nickname_txt);
        topAgeRegionTxt = (TextView) findViewById(R.id.profile_top_age_region_txt);
        nickTxt = (TextView) findViewById(R.id.profile_nickname_txt);
        regionTxt = (TextView) findViewById(R.id.profile_region_txt);
        ageTxt = (TextView) findViewById(R.id.profile_age_txt);
        heightTxt = (TextView) findViewById(R.id.profile_height_txt);
        bodyShapeTxt = (TextView) findViewById(R.id.profile_body_shape_txt);
        bloodTypTxt = (TextView) findViewById(R.id.profile_bloodtype_txt);
        personalityTxt = (TextView) findViewById(R.id.profile_character_txt);
        religionTxt = (TextView) findViewById(R.id.profile_religion_txt);
        drinkTxt = (TextView) findViewById(R.id.profile_drink_txt);
        SmokeTxt = (TextView) findViewById(R.id.profile_smoke_txt);
        jobTxt = (TextView) findViewById(R.id.profile_job_txt);
        schoolTxt = (TextView) findViewById(R.id.profile_school_txt);
        majorTxt = (TextView) findViewById(R.id.profile_major_txt);
        Button reportBtn = (Button) findViewById(R.id.profile_report_btn);
        mProgress = (ProgressBar) findViewById(R.id.profile_progress);

        //set listeners
        dislikeBtn.setOnClickListener(this);
        likeBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        chatBtn.setOnClickListener(this);
        chatPresentBtn.setOnClickListener(this);
        reportBtn.setOnClickListener(this);

        //set frame
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = (width / 3) * 4;
        mProfileFrame.setLayoutParams(new LinearLayout.LayoutParams(width, height));

        //get target profile map
        mProfileMap = (HashMap<String, String>) getIntent().getSerializableExtra("profileMap");

        //get from params
        if (getIntent().getBooleanExtra("fromChatActivity", false)) {
            mOpenChatLinear.setVisibility(View.GONE);
            dislikeBtn.setVisibility(View.GONE);
            likeBtn.setVisibility(View.GONE);
        } else {
            if (mProfileMap.get("lstTyp").equals(CHAT_TYPE_CODE2)) {
                mOpenChatLinear.setVisibility(View.GONE);
                dislikeBtn.setVisibility(View.VISIBLE);
                likeBtn.setVisibility(View.VISIBLE);
            } else if (mProfileMap.get("lstTyp").equals("99")) {
                mOpenChatLinear.setVisibility(View.GONE);
                dislikeBtn.setVisibility(View.GONE);
                likeBtn.setVisibility(View.GONE);
            } else {
                mOpenChatLinear.setVisibility(View.VISIBLE);
                dislikeBtn.setVisibility(View.GONE);
                likeBtn.setVisibility(View.GONE);
            }
        }

        //set reqMap
        mReqMap = new HashMap<>();
        //http
        mReqMap.put("http", getResources().getString(R.string.http_set_open));
        //email
        mReqMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
        //tarMbrCd
        mReqMap.put("tarMbrCd", mProfileMap.get("tarMbrCd"));
        //chatTyp
        mReqMap.put("chatTyp", CHAT_TYPE_CODE2);

        //run asyncTasks
        //get target profile
        getTargetProfileData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_back_btn:
                // Same result code as onBackPressed, so both exits look identical to the caller.
                setResult(2222);
                finish();
                break;

            case R.id.profile_validation_dislike_btn:
                // Only acts for lstTyp "02", the only state in which onCreate makes this button
                // visible. The dislike request carries no chatTyp or berry.
                if (mProfileMap.get("lstTyp").equals(CHAT_TYPE_CODE2)) {
                    HashMap<String, String> chatMap = new HashMap<>();
                    chatMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                    chatMap.put("tarMbrCd", mProfileMap.get("tarMbrCd"));
                    chatMap.put("http", getResources().getString(R.string.http_set_dislike));
                    setOpenChat(chatMap);
                }
                break;

            case R.id.profile_validation_like_btn:
                // A like sends chatTyp "01" and no "berry"; a successful "true"/"true" answer with
                // berryRcCd then opens the room.
                if (mProfileMap.get("lstTyp").equals(CHAT_TYPE_CODE2)) {
                    HashMap<String, String> chatMap = new HashMap<>();
                    chatMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                    chatMap.put("tarMbrCd", mProfileMap.get("tarMbrCd"));
                    chatMap.put("http", getResources().getString(R.string.http_set_like));
                    chatMap.put("chatTyp", CHAT_TYPE_CODE1);
                    setOpenChat(chatMap);
                }
                break;

            case R.id.profile_open_chat_btn: {
                // Asks for confirmation before spending berries; only the positive button touches
                // mReqMap and sends it.
                AlertDialog.Builder alertChatOpenDialog = new AlertDialog.Builder(this);
                alertChatOpenDialog.setMessage("30베리를 사용하여 대화방을 여시겠습니까?");
                alertChatOpenDialog.setPositiveButton("열기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //set params
                        if (mProfileMap.get("lstTyp").equals(CHAT_TYPE_CODE2)) {
                            mReqMap.put("chatTyp", CHAT_TYPE_CODE1);
                        } else {
                            mReqMap.put("chatTyp", CHAT_TYPE_CODE2);
                        }
                        // "0" marks a plain opening with no gift.
                        mReqMap.put("berry", CHAT_BERRY_ONLY);
                        //run asyncTask
                        setOpenChat(mReqMap);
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
            }

            case R.id.profile_open_chat_with_present_btn: {
                //set param
                if (mProfileMap.get("lstTyp").equals(CHAT_TYPE_CODE2)) {
                    // chatTyp is set before the dialog appears; the gift button pressed later adds
                    // "berry". Cancelling leaves this value in mReqMap, which is harmless because
                    // every send path sets chatTyp again.
                    mReqMap.put("chatTyp", CHAT_TYPE_CODE1);
                } else {
                    mReqMap.put("chatTyp", CHAT_TYPE_CODE2);
                }
                //create dialog
                mDialog = new Dialog(this);
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialog.setContentView(R.layout.dialog_open_chat_with_present);
                // Transparent background and bottom gravity make the dialog's own layout look like
                // a sheet anchored at the screen bottom.
                mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                mDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

                //init views
                Button berry50Btn = (Button) mDialog.findViewById(R.id.dialog_open_chat_with_present_btn01);
                Button berry100Btn = (Button) mDialog.findViewById(R.id.dialog_open_chat_with_present_btn02);
                Button berry150Btn = (Button) mDialog.findViewById(R.id.dialog_open_chat_with_present_btn03);
                Button berry200Btn = (Button) mDialog.findViewById(R.id.dialog_open_chat_with_present_btn04);
                Button cancelBtn = (Button) mDialog.findViewById(R.id.dialog_open_chat_with_present_btn05);

                //set listeners
                berry50Btn.setOnClickListener(this);
                berry100Btn.setOnClickListener(this);
                berry150Btn.setOnClickListener(this);
                berry200Btn.setOnClickListener(this);
                cancelBtn.setOnClickListener(this);

                //show dialog
                mDialog.show();
                break;
            }

            case R.id.profile_report_btn:
                // Sends mProfileMap, by now merged with the fetched fields; a RESULT_OK reply is
                // handled in onActivityResult by finishing with 2222.
                startActivityForResult(new Intent(this, ReportActivity.class).putExtra("profileMap", mProfileMap), REQ_REPORT);
                break;

            case R.id.dialog_open_chat_with_present_btn01:
                //set param
                mReqMap.put("berry", CHAT_PRESENT_BERRY_50);
                //run asyncTask
                setOpenChat(mReqMap);
                //exit dialog
                mDialog.dismiss();
                break;

            case R.id.dialog_open_chat_with_present_btn02:
                //set param
                mReqMap.put("berry", CHAT_PRESENT_BERRY_100);
                //run asyncTask
                setOpenChat(mReqMap);
                //exit dialog
                mDialog.dismiss();
                break;

            case R.id.dialog_open_chat_with_present_btn03:
                //set param
                mReqMap.put("berry", CHAT_PRESENT_BERRY_150);
                //run asyncTask
                setOpenChat(mReqMap);
                //exit dialog
                mDialog.dismiss();
                break;

            case R.id.dialog_open_chat_with_present_btn04:
                //set param
                mReqMap.put("berry", CHAT_PRESENT_BERRY_200);
                //run asyncTask
                setOpenChat(mReqMap);
                //exit dialog
                mDialog.dismiss();
                break;

            case R.id.dialog_open_chat_with_present_btn05:
                //exit dialog
                mDialog.dismiss();
                break;
        }
    }

    /**
     * Sends chatMap only when no other request is in flight. chatMap is final so the callback can
     * read the "berry" and "chatTyp" that were actually sent when it builds the chat room map.
     */
    private void setOpenChat(final HashMap<String, String> chatMap) {
        if (mIng) {
            mIng = false;
            new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
                @Override
                public void onHttpAsyncTaskPreExecute() {
                    mProgress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                    // A null answer shows nothing; only the gate reopens and the progress bar
                    // hides. Every other branch expects "cmCode" to be present.
                    if (data != null) {
                        // Not enough berries: offers ChargeBerryActivity, and this screen stays
                        // open so the user can retry afterwards.
                        if (data.get("cmCode").equals("M.BERRY.U01")) {
                            //insufficient berry AlertDialog
                            AlertDialog.Builder alertChatOpenDialog = new AlertDialog.Builder(ProfileActivity.this);
                            alertChatOpenDialog.setMessage("베리가 부족합니다.\n결제 화면으로 이동합니다.");
                            alertChatOpenDialog.setPositiveButton("이동", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(ProfileActivity.this, ChargeBerryActivity.class));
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
                        } else if (data.get("cmCode").equals("M.MATCH.S04")) {
                            //matched
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ProfileActivity.this);
                            alertDialog.setCancelable(false);
                            alertDialog.setMessage("매칭 되었습니다.\n대화방으로 이동하여 대화를 시작해보세요!");
                            alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(RESULT_OK);
                                    finish();
                                    dialog.dismiss();
                                }
                            });

                            alertDialog.show();
                        } else if (data.get("cmCode").equals("M.MATCH.S05")) {
                            //show server message and finish
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ProfileActivity.this);
                            alertDialog.setCancelable(false);
                            alertDialog.setMessage(data.get("cmMsg"));
                            alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(33333);
                                    finish();
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        } else if (data.get("cmCode").equals("M.CHAT.E01")) {
                            //when chat limit count
                            AlertDialog.Builder alertD = new AlertDialog.Builder(ProfileActivity.this);
                            alertD.setMessage(data.get("cmMsg"));
                            alertD.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startActivityForResult(new Intent(ProfileActivity.this, LikeChatRoomLimitSettingActivity.class),REQ_LIKE_CHAT_ROOM_LIMIT);
                                }
                            });
                            alertD.show();
                        } else if (data.get("cmCode").equals("true") && data.get("cmMsg").equals("true") && !data.containsKey("berryRcCd")) {
                            //removed from the list of members who like me
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ProfileActivity.this);
                            alertDialog.setCancelable(false);
                            alertDialog.setMessage("나를 좋아하는 회원 목록에서 삭제되었습니다.");
                            alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(2222);
                                    finish();
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        } else if (data.get("cmCode").equals("true") && data.get("cmMsg").equals("true")) {
                            //open chat room

                            LoginActivity.mLoginEditor.putString("mbrCd", data.get("mbrCd"));
                            LoginActivity.mLoginEditor.apply();

                            // Everything ChatActivity needs to load the room's messages. The
                            // nickname is read from nickTxt, so before the profile fetch succeeds
                            // it holds the layout's default text.
                            HashMap<String, String> chatRoomMap = new HashMap<>();
                            chatRoomMap.put("http", getResources().getString(R.string.http_get_msg_list));
                            chatRoomMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                            chatRoomMap.put("chatNo", data.get("chatNo"));
                            chatRoomMap.put("mbrCd", data.get("mbrCd"));
                            chatRoomMap.put("tarMbrCd", mProfileMap.get("tarMbrCd"));
                            chatRoomMap.put("mbrPicFlNm1", mProfileMap.get("mbrPicFlNm1"));
                            // Taken from the map that was sent: "0" or the chosen gift amount for the
                            // open-chat paths. A like request sets no "berry", so its room gets "0";
                            // ChatActivity sends every entry of this map, and a null one fails its requests.
                            chatRoomMap.put("berry", chatMap.containsKey("berry") ? chatMap.get("berry") : CHAT_BERRY_ONLY);
                            chatRoomMap.put("berryRcCd", data.get("berryRcCd"));
                            chatRoomMap.put("nicNm", nickTxt.getText().toString());
                            chatRoomMap.put("chatTyp", chatMap.get("chatTyp"));
                            chatRoomMap.put("opYn", "Y"); // the opener is the member who gave the berries
                            Toast.makeText(ProfileActivity.this, "채팅방이 열렸습니다.", Toast.LENGTH_SHORT).show();
                            // Starts ChatActivity before finishing, so the chat replaces this
                            // screen and the caller receives 33334.
                            startActivity(new Intent(ProfileActivity.this, ChatActivity.class).putExtra("chatMap", chatRoomMap));
                            setResult(33334);
                            finish();

                        } else {
                            Toast.makeText(ProfileActivity.this, "오류가 발생하였습니다.\n다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Runs for every answer, null included, so the next tap can send again.
                    mIng = true;
                    mProgress.setVisibility(View.GONE);
                }
            }).execute(chatMap);

        }
    }

    /**
     * Fetches the full profile using the caller's map as parameters. The answer is merged into
     * mProfileMap so the report and photo screens see it, while the pager adapter gets only the
     * answer map.
     */
    private void getTargetProfileData() {
        new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPreExecute() {
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                if (data != null) {
                    //add data
                    mProfileMap.putAll(data);

                    mProfileViewPagerAdapter = new ProfileViewPagerAdapter(ProfileActivity.this, data, new OnAdapterClickListener() {
                        @Override
                        public void onAdapterClick() {
                            // Records the visible page so the full-screen viewer can open at the
                            // same photo; it is stored as a string to fit the String map.
                            mProfileMap.put("curItem", String.valueOf(mViewPager.getCurrentItem()));
                            startActivityForResult(new Intent(ProfileActivity.this, PhotoViewPagerActivity.class).putExtra("map", mProfileMap), REQ_PROFILE_FULL_SCREEN);
                        }
                    }, false);

                    //set viewpager
                    mViewPager.setAdapter(mProfileViewPagerAdapter);
                    mViewpagerIndicator.setViewPager(mViewPager);

                    //set TextViews
                    topTxt.setText(data.get("nicNm"));
                    nickTxt.setText(data.get("nicNm"));
                    topNickTxt.setText(data.get("nicNm"));
                    // Joins area, a bar and the age, e.g. area "A" and age "29" give "A|29세".
                    topAgeRegionTxt.setText(data.get("areaCd") + "|" + data.get("age") + "세");
                    ageTxt.setText(" " + data.get("age"));
                    regionTxt.setText(data.get("areaCd"));
                    heightTxt.setText(" " + data.get("height") + "cm");
                    // "M" picks the men's body-type mapping; any other value, missing excepted,
                    // uses the women's mapping.
                    if (data.get("mbrSex").equals("M")) {
                        bodyShapeTxt.setText(" " + new DBDataType().setManBodTypCd(data.get("bodTypCd")) + " 체형");
                    } else {
                        bodyShapeTxt.setText(" " + new DBDataType().setWomanBodTypCd(data.get("bodTypCd")) + " 체형");
                    }
                    bloodTypTxt.setText(" " + data.get("bTyp"));
                    // Maps each of the three personality codes separately and joins them with ",
                    // ", keeping a space at both ends.
                    personalityTxt.setText(" " + new DBDataType().setPerCd(data.get("perCd1")) + ", " + new DBDataType().setPerCd(data.get("perCd2")) + ", " + new DBDataType().setPerCd(data.get("perCd3")) + " ");
                    religionTxt.setText(" " + new DBDataType().setRlgCd(data.get("rlgCd")));
                    drinkTxt.setText(" " + new DBDataType().setAlcCd(data.get("alcCd")));
                    SmokeTxt.setText(" " + new DBDataType().setSkYn(data.get("skYn")) + "자");
                    jobTxt.setText(" " + data.get("job"));
                    schoolTxt.setText(" " + data.get("school"));
                    majorTxt.setText(" " + data.get("major"));
                }
                mProgress.setVisibility(View.GONE);
            }
        }).execute(mProfileMap);
    }

    /**
     * Fetches the logged-in member's own profile by email and stores the returned "mbrCd" in login
     * preferences.
     */
    private void getMyProfile() {
        //set param
        HashMap<String, String> profileMap = new HashMap<>();
        profileMap.put("http", getResources().getString(R.string.http_get_profile));
        profileMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
        //run asyncTask
        new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPreExecute() {
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                if (data != null) {
                    LoginActivity.mLoginEditor.putString("mbrCd", data.get("mbrCd"));
                    LoginActivity.mLoginEditor.apply();
                }
                mProgress.setVisibility(View.GONE);
            }
        }).execute(profileMap);
    }

    /**
     * A REQ_REPORT success finishes with 2222. Separately, for any request code, a 99999 reply is
     * passed on to this activity's caller and the screen finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_CHAT_ROOM:
                if (resultCode == RESULT_OK) {
                    // nothing to do
                }
                break;

            case REQ_REPORT:
                if (resultCode == RESULT_OK) {
                    setResult(2222);
                    finish();
                }
                break;
        }

        if (resultCode == 99999) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super so it is already attached when the default handling
        // finishes the activity.
        setResult(2222);
        super.onBackPressed();
    }

    /**
     * Closes the screen with result 99999 when the "com.seldatix.varymeeting.finish" broadcast
     * arrives.
     */
    BroadcastReceiver MyBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ProfileActivity.this.setResult(99999);
            finish();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver listens only while this screen
        // is in the foreground; a broadcast sent while paused is not delivered here.
        unregisterReceiver(MyBroadcast);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.seldatix.varymeeting.finish");
        // Only senders holding the permission named by Manifest.permission.C2D_MESSAGE are
        // delivered. With no android.Manifest import, Manifest resolves to the class in this app's
        // own package.
        registerReceiver(MyBroadcast, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }
}
