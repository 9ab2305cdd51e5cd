/*
 * Shows one candidate profile at a time for the user to rate with like or dislike, and handles the
 * paid extras around it: ten more candidates, top-ranked candidates, and opening a chat after a
 * mutual match, with or without a berry gift. Each server call hands a MultipartHttpAsyncTask a
 * map whose "http" entry comes from a string resource, and its reply callback updates the views.
 * Four fields carry state between calls: mProfileMap holds the shown profile, curMatMbrCd its
 * member code, openChatMap collects chat-open fields across several dialog clicks, and
 * mEvaluateFlag allows one rating per profile. After each profile load, a delayed handler message
 * re-enables the rating buttons. Activity results and an EventBus "Refresh1" event trigger
 * reloads, and some result codes are passed up to the host through OnFragmentInteractionListener.
 */
package com.seldatix.varymeeting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.seldatix.adapter.ProfileViewPagerAdapter;
import com.seldatix.datatype.DBDataType;
import com.seldatix.interfaces.MessageEvent;
import com.seldatix.interfaces.OnAdapterClickListener;
import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.settings.ChargeBerryActivity;
import com.seldatix.util.CustomViewPager;
import com.seldatix.util.MultipartHttpAsyncTask;
import com.seldatix.util.PhotoViewPagerActivity;

import java.util.HashMap;

import me.relex.circleindicator.CircleIndicator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link Fragment1#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Fragment1 extends Fragment implements View.OnClickListener {
    private final String TAG = "Fragment1";

    /**
     * Request codes for startActivityForResult; onActivityResult reacts only to REQ_REPORT and
     * REQ_OPEN_CHAT, and only when the result is RESULT_OK.
     */
    private final int REQ_REPORT = 3002;
    private final int REQ_PUSH = 3003;
    private final int REQ_CHARGE_BERRY = 3004;
    private final int REQ_PHOTO_FULL_SCREEN = 3005;
    private final int REQ_OPEN_CHAT = 3006;

    /**
     * Code passed to the host through onButtonPressed after a chat room is opened in setOpenChat.
     */
    private final int GO_FRAGMENT3 = 3333;

    /**
     * Gift amounts sent as the "berry" field when a chat is opened from the present dialog; each
     * present button puts its own value into openChatMap.
     */
    private final String CHAT_PRESENT_BERRY_50 = "50";
    private final String CHAT_PRESENT_BERRY_100 = "100";
    private final String CHAT_PRESENT_BERRY_150 = "150";
    private final String CHAT_PRESENT_BERRY_200 = "200";
    /**
     * Marks a plain chat open with no gift; setOpenChat compares "berry" with "0" to decide
     * whether the present dialog also has to be dismissed.
     */
    private final String CHAT_BERRY_ONLY = "0";

    /**
     * Member code of the profile on screen. getHttpData sets it, and setLike and both chat-open
     * paths send it as "tarMbrCd".
     */
    private String curMatMbrCd = "";

    ProfileViewPagerAdapter mProfileViewPagerAdapter;
    CircleIndicator mProfileIndicator;
    CustomViewPager mProfileViewPager;
    FrameLayout mProfileFrame;

    private Dialog mDialog, mDialogPresent;
    private Button mDialogBtn1, mDialogBtn2, mDialogBtn3;

    private TextView mLikeOrNotTxt;
    private ImageView mLikeOrNotImg;
    private LinearLayout mLikeOrNotLinear, mEvaluationLinear, mCompleteLinear;

    ImageButton likeBtn, dislikeBtn;

    /**
     * Copy of the last profile reply. The photo viewer and the report screen receive it as an
     * extra, and setOpenChat reads the first picture name from it.
     */
    HashMap<String, String> mProfileMap;
    /**
     * Collects the fields for the chat-open request in steps: "chatNo" from the mutual-match reply
     * in setLike, then endpoint, email, target and chat type from the dialog button, then "berry"
     * from the chosen button.
     */
    private HashMap<String, String> openChatMap;

    /**
     * True only while a loaded profile is waiting for a rating. setLike checks it and clears it at
     * once, so a second tap cannot send a second rating before the next profile arrives.
     */
    private boolean mEvaluateFlag = true;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private final String MORE_MATCH_BERRY = "30";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private ProgressBar mProgress;

    private TextView countTxt,
            nick1Txt, nick2Txt, ageRegionTxt,
            ageTxt, regionTxt, heightTxt,
            bodyShapeTxt, bloodTypTxt, personalityTxt,
            religionTxt, drinkTxt, smokeTxt,
            jobTxt, schoolTxt, majorTxt;

    /**
     * Lets only the first "Refresh1" event reload the profile; later events are ignored.
     */
    private boolean mInit = true;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Fragment1.
     */
    public static Fragment1 newInstance(String param1, String param2) {
        // The two strings travel in the arguments bundle so they are restored with the fragment,
        // and onCreate reads them back.
        Fragment1 fragment = new Fragment1();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public Fragment1() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // The maps are created once per fragment instance, before onCreateView starts the first
        // request whose callback fills mProfileMap.
        mProfileMap = new HashMap<>();
        openChatMap = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment1, container, false);

        ImageButton pushBtn = (ImageButton) rootView.findViewById(R.id.fragment1_push_btn);
        ImageButton berryBtn = (ImageButton) rootView.findViewById(R.id.fragment1_berry_btn);
        pushBtn.setOnClickListener(this);
        berryBtn.setOnClickListener(this);

        mProfileFrame = (FrameLayout) rootView.findViewById(R.id.fragment1_profile_img_frame);
        mProfileViewPager = (CustomViewPager) rootView.findViewById(R.id.fragment1_profile_viewpager);
        mProfileIndicator = (CircleIndicator) rootView.findViewById(R.id.fragment1_profile_indicator);

        countTxt = (TextView) rootView.findViewById(R.id.fragment1_daily_count_txt);
        nick1Txt = (TextView) rootView.findViewById(R.id.fragment1_nickname1_txt);
        nick2Txt = (TextView) rootView.findViewById(R.id.fragment1_nickname2_txt);
        ageRegionTxt = (TextView) rootView.findViewById(R.id.fragment1_age_region_txt);
        ageTxt = (TextView) rootView.findViewById(R.id.fragment1_age_txt);
        regionTxt = (TextView) rootView.findViewById(R.id.fragment1_region_txt);
        heightTxt = (TextView) rootView.findViewById(R.id.fragment1_height_txt);
        bodyShapeTxt = (TextView) rootView.findViewById(R.id.fragment1_body_shape_txt);
        bloodTypTxt = (TextView) rootView.findViewById(R.id.fragment1_bloodtype_txt);
        personalityTxt = (TextView) rootView.findViewById(R.id.fragment1_personality_txt);
        religionTxt = (TextView) rootView.findViewById(R.id.fragment1_religion_txt);
        drinkTxt = (TextView) rootView.findViewById(R.id.fragment1_drink_txt);
        smokeTxt = (TextView) rootView.findViewById(R.id.fragment1_smoke_txt);
        jobTxt = (TextView) rootView.findViewById(R.id.fragment1_job_txt);
        schoolTxt = (TextView) rootView.findViewById(R.id.fragment1_school_txt);
        majorTxt = (TextView) rootView.findViewById(R.id.fragment1_major_txt);

        mLikeOrNotLinear = (LinearLayout) rootView.findViewById(R.id.fragment1_like_or_no_linear);
        mLikeOrNotImg = (ImageView) rootView.findViewById(R.id.fragment1_like_or_no_img);
        mLikeOrNotTxt = (TextView) rootView.findViewById(R.id.fragment1_like_or_no_txt);

        mEvaluationLinear = (LinearLayout) rootView.findViewById(R.id.fragment1_evaluate_linear);
        mCompleteLinear = (LinearLayout) rootView.findViewById(R.id.fragment1_evaluation_complete_linear);

        mProgress = (ProgressBar) rootView.findViewById(R.id.fragment_progress);

        statusBarHeight(getActivity().getResources());
        // Sizes the picture frame from the screen width. The width is divided by 3 in integer
        // arithmetic before multiplying by 3.6, so 1080 px gives 360 * 3.6 = 1296 px, and 1081 px
        // gives the same 1296 px.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int heightPixels = (int) (widthPixels / 3 * 3.6);

        mProfileFrame.setLayoutParams(new LinearLayout.LayoutParams(widthPixels, heightPixels));

        Button highRankerBtn1 = (Button) rootView.findViewById(R.id.fragment1_high_ranker_btn);
        Button highRankerBtn2 = (Button) rootView.findViewById(R.id.fragment1_empty_high_ranker_btn);
        Button addMoreBtn = (Button) rootView.findViewById(R.id.fragment1_more_evaluation_btn);

        highRankerBtn1.setOnClickListener(this);
        highRankerBtn2.setOnClickListener(this);
        addMoreBtn.setOnClickListener(this);

        Button reportBtn = (Button) rootView.findViewById(R.id.fragment1_report_btn);

        reportBtn.setOnClickListener(this);

        dislikeBtn = (ImageButton) rootView.findViewById(R.id.fragment1_dislike_btn);
        likeBtn = (ImageButton) rootView.findViewById(R.id.fragment1_like_btn);

        dislikeBtn.setOnClickListener(this);
        likeBtn.setOnClickListener(this);

        // Requests the first profile as soon as the views exist; the callback writes into the
        // views looked up above, so this call must come after them.
        getHttpData();

        return rootView;
    }

    private void getHttpData() {
        // Request map: the "http" entry comes from a string resource and "email" comes from the
        // login preferences, with an empty string if none is stored.
        HashMap<String, String> matchMap = new HashMap<>();

        matchMap.put("http", getActivity().getResources().getString(R.string.http_get_match));
        matchMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));

        MultipartHttpAsyncTask httpAsyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                try {
                    // Compares the position with the daily limit as integers. For curSeq "11" and
                    // maxCnt "10", 11 > 10 takes this branch, while "10"/"10" still shows a
                    // profile. A null reply also lands here, and a missing or non-numeric count
                    // throws NumberFormatException into the catch below.
                    if (data == null || Integer.valueOf(data.get("curSeq")) > Integer.valueOf(data.get("maxCnt"))) {
                        // Only the L03 code switches to the completion view. A null reply or any
                        // other over-limit reply leaves the screen as it was and just runs the
                        // delayed button re-enable further down.
                        if (data != null && data.get("cmCode").equals("M.MATCH.L03")) {
                            Toast.makeText(getActivity(), data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                            HashMap<String, String> tmpMap = new HashMap<>();
                            tmpMap.put("mbrPicFlNm1", "true");
                            // Placeholder adapter whose map holds only "mbrPicFlNm1" and whose
                            // click listener is empty, so tapping the picture here opens nothing.
                            mProfileViewPagerAdapter = new ProfileViewPagerAdapter(getActivity(), tmpMap, new OnAdapterClickListener() {
                                @Override
                                public void onAdapterClick() {
                                }
                            }, false);

                            mProfileViewPager.setAdapter(mProfileViewPagerAdapter);
                            mProfileIndicator.setViewPager(mProfileViewPager);

                            // Clearing the flag makes setLike ignore the rating buttons while the
                            // completion panel is shown.
                            mEvaluateFlag = false;
                            mEvaluationLinear.setVisibility(View.GONE);
                            mCompleteLinear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mEvaluationLinear.setVisibility(View.VISIBLE);
                        mCompleteLinear.setVisibility(View.GONE);

                        // Cleared before copying so that keys from the previous profile do not
                        // remain in the map handed to the report and photo screens.
                        mProfileMap.clear();
                        mProfileMap.putAll(data);
                        mProfileViewPagerAdapter = new ProfileViewPagerAdapter(getActivity(), data, new OnAdapterClickListener() {
                            @Override
                            public void onAdapterClick() {
                                // Adds the current pager page to the shared profile map under
                                // "curItem" before passing the map to the full-screen viewer.
                                mProfileMap.put("curItem", String.valueOf(mProfileViewPager.getCurrentItem()));
                                startActivityForResult(new Intent(getActivity(), PhotoViewPagerActivity.class).putExtra("map", mProfileMap), REQ_PHOTO_FULL_SCREEN);
                            }
                        }, false);
                        mProfileViewPager.setAdapter(mProfileViewPagerAdapter);
                        mProfileIndicator.setViewPager(mProfileViewPager);

                        // Kept as the target member for the next like, dislike or chat-open
                        // request.
                        curMatMbrCd = data.get("mbrCd");

                        // Shows progress as position over limit, for example "3/10".
                        countTxt.setText(data.get("curSeq") + "/" + data.get("maxCnt"));
                        nick1Txt.setText(data.get("nicNm"));
                        nick2Txt.setText(data.get("nicNm"));
                        ageRegionTxt.setText(data.get("areaCd") + "|" + data.get("age") + "세");
                        ageTxt.setText(" " + data.get("age"));
                        regionTxt.setText(data.get("areaCd"));
                        heightTxt.setText(" " + data.get("height") + "cm");
                        // Only "M" selects the male body-type lookup; any other value uses the
                        // female one.
                        if (data.get("mbrSex").equals("M")) {
                            bodyShapeTxt.setText(" " + new DBDataType().setManBodTypCd(data.get("bodTypCd")) + " 체형");
                        } else {
                            bodyShapeTxt.setText(" " + new DBDataType().setWomanBodTypCd(data.get("bodTypCd")) + " 체형");
                        }
                        bloodTypTxt.setText(" " + data.get("bTyp"));
                        personalityTxt.setText(" " + new DBDataType().setPerCd(data.get("perCd1")) + ", " + new DBDataType().setPerCd(data.get("perCd2")) + ", " + new DBDataType().setPerCd(data.get("perCd3")) + " ");
                        religionTxt.setText(" " + new DBDataType().setRlgCd(data.get("rlgCd")));
                        drinkTxt.setText(" " + new DBDataType().setAlcCd(data.get("alcCd")));
                        smokeTxt.setText(" " + new DBDataType().setSkYn(data.get("skYn")) + "자");
                        jobTxt.setText(" " + data.get("job"));
                        schoolTxt.setText(" " + data.get("school"));
                        majorTxt.setText(" " + data.get("major"));

                        // Hides the like/dislike banner left from the previous rating and opens
                        // the new profile for rating.
                        mLikeOrNotLinear.setVisibility(View.GONE);
                        mEvaluateFlag = true;
                    }
                } catch (NumberFormatException numberFormatException) {
                    // Reached when curSeq or maxCnt is missing or not a number; the screen then
                    // shows the completion panel and the progress bar is hidden.
                    mEvaluateFlag = false;
                    mEvaluationLinear.setVisibility(View.GONE);
                    mCompleteLinear.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.GONE);
                } catch (NullPointerException nullPointerException) {

                }
                // After every reply, including null and failed ones, a background thread waits 500
                // ms and then posts arg1 = 100 to mHandler. The handler enables the buttons on the
                // main thread, undoing the disable done in onClick.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                            Message msg = mHandler.obtainMessage();
                            msg.arg1 = 100;
                            mHandler.sendMessage(msg);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                mProgress.setVisibility(View.GONE);

            }

            @Override
            public void onHttpAsyncTaskPreExecute() {

            }
        });

        // Shown before the task starts and hidden at the end of the reply callback.
        mProgress.setVisibility(View.VISIBLE);
        httpAsyncTask.execute(matchMap);
    }

    // Re-enables the like/dislike buttons once a new profile has been loaded
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean flag = false;
            // 100 is the value posted by the delayed thread in getHttpData; returning true marks
            // the message as handled, and other values fall through unhandled.
            if (msg.arg1 == 100) {
                flag = true;
                likeBtn.setEnabled(true);
                dislikeBtn.setEnabled(true);
            }
            return flag;
        }
    });

    private void getMoreMatch() {
        HashMap<String, String> matchMap = new HashMap<>();

        // Same request shape as getHttpData, but with the more-candidates endpoint resource.
        matchMap.put("http", getActivity().getResources().getString(R.string.http_get_more));
        matchMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));

        MultipartHttpAsyncTask httpAsyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                try {
                    // A "true" cmMsg means the extra candidates were granted: the evaluation panel
                    // returns and the next profile is loaded.
                    if (data != null && data.get("cmMsg").equals("true")) {
                        mEvaluationLinear.setVisibility(View.VISIBLE);
                        mCompleteLinear.setVisibility(View.GONE);
                        getHttpData();
                        mEvaluateFlag = true;
                    } else {
                        // U01 opens the charge screen with plain startActivity, so unlike
                        // getHighRanker no REQ_CHARGE_BERRY result comes back to onActivityResult.
                        if (data != null && data.get("cmCode").equals("M.BERRY.U01")) {
                            Toast.makeText(getActivity(), data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                            AlertDialog.Builder alertChargeBerryDialog = new AlertDialog.Builder(getActivity());
                            alertChargeBerryDialog.setMessage("베리가 부족합니다.\n결제 화면으로 이동합니다.");
                            alertChargeBerryDialog.setPositiveButton("이동", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(getActivity(), ChargeBerryActivity.class));
                                    dialog.dismiss();
                                }
                            });
                            alertChargeBerryDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertChargeBerryDialog.show();
                        } else {
                            // Any other non-null reply shows the server message and leaves the
                            // completion panel showing.
                            Toast.makeText(getActivity(), data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                            mEvaluateFlag = false;
                            mEvaluationLinear.setVisibility(View.GONE);
                            mCompleteLinear.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (NumberFormatException numberFormatException) {
                    mEvaluateFlag = false;
                    mEvaluationLinear.setVisibility(View.GONE);
                    mCompleteLinear.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.GONE);
                } catch (NullPointerException nullPointerException) {

                }
                mProgress.setVisibility(View.GONE);
            }

            @Override
            public void onHttpAsyncTaskPreExecute() {
                // Clears the previous rating banner and shows progress just before the request
                // runs.
                mLikeOrNotLinear.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
            }
        });

        httpAsyncTask.execute(matchMap);
    }

    private void getHighRanker() {
        HashMap<String, String> matchMap = new HashMap<>();

        matchMap.put("http", getActivity().getResources().getString(R.string.http_get_ranker));
        matchMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));

        MultipartHttpAsyncTask httpAsyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                try {
                    // L02 only shows the server message; the current screen stays as it is.
                    if (data != null && data.get("cmCode").equals("M.MATCH.L02")) {
                        Toast.makeText(getActivity(), data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                    } else if (data.get("cmCode").equals("M.BERRY.U01")) {
                        AlertDialog.Builder alertChatOpenDialog = new AlertDialog.Builder(getActivity());
                        alertChatOpenDialog.setMessage("베리가 부족합니다.\n결제 화면으로 이동합니다.");
                        alertChatOpenDialog.setPositiveButton("이동", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Opens the charge screen under REQ_CHARGE_BERRY; onActivityResult
                                // has no branch for this code.
                                startActivityForResult(new Intent(getActivity(), ChargeBerryActivity.class), REQ_CHARGE_BERRY);
                            }
                        });
                        alertChatOpenDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertChatOpenDialog.show();
                    } else {
                        // Both cmCode and cmMsg must be "true" for the ranker list to load; the
                        // next profile then comes through getHttpData.
                        if (data != null && data.get("cmCode").equals("true") && data.get("cmMsg").equals("true")) {
                            mEvaluationLinear.setVisibility(View.VISIBLE);
                            mCompleteLinear.setVisibility(View.GONE);
                            getHttpData();
                        } else {
                            // Any other reply shows the server message and switches to the
                            // completion panel.
                            Toast.makeText(getActivity(), data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                            mEvaluateFlag = false;
                            mEvaluationLinear.setVisibility(View.GONE);
                            mCompleteLinear.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (NumberFormatException numberFormatException) {
                    mEvaluateFlag = false;
                    mEvaluationLinear.setVisibility(View.GONE);
                    mCompleteLinear.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.GONE);
                } catch (NullPointerException nullPointerException) {

                }
                mProgress.setVisibility(View.GONE);
            }

            @Override
            public void onHttpAsyncTaskPreExecute() {
                mLikeOrNotLinear.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
            }
        });

        httpAsyncTask.execute(matchMap);
    }

    private void setLike(final boolean like) {
        // The flag is cleared before the request is sent and set again only by the next profile
        // load or the error catch, so there is at most one rating request per profile.
        if (mEvaluateFlag) {
            mLikeOrNotLinear.setVisibility(View.VISIBLE);
            mEvaluateFlag = false;

            final HashMap<String, String> likeMap = new HashMap<>();

            // The choice of image, label and endpoint resource is the only difference between a
            // like and a dislike request.
            if (like) {
                Glide.with(getActivity()).load(R.drawable.good).into(mLikeOrNotImg);
                mLikeOrNotTxt.setText("좋아요!");
                likeMap.put("http", getActivity().getResources().getString(R.string.http_set_like));
            } else {
                Glide.with(getActivity()).load(R.drawable.bad).into(mLikeOrNotImg);
                mLikeOrNotTxt.setText("별로에요!");
                likeMap.put("http", getActivity().getResources().getString(R.string.http_set_dislike));
            }

            likeMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
            // Rates the member whose profile is on screen, as stored by getHttpData.
            likeMap.put("tarMbrCd", curMatMbrCd);

            MultipartHttpAsyncTask httpAsyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
                @Override
                public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                    // The screen closed while the request ran: nothing is left to update.
                    if (getActivity() == null) return;
                    try {
                        // A successful reply with matPntYn "Y" shows the reward toast; every other
                        // reply goes to the branch below.
                        if (data != null && data.get("cmMsg").equals("true") && data.get("matPntYn").equals("Y")) {
                            Toast.makeText(getActivity(), "10명을 평가하여 1베리가 지급되었습니다.", Toast.LENGTH_SHORT).show();
                        } else {
                            // S04 is the mutual-match reply. Its chatNo is kept in openChatMap for
                            // a later setOpenChat, and the match dialog opens.
                            if (data.get("cmCode").equals("M.MATCH.S04")) {
                                openChatMap.put("chatNo", data.get("chatNo"));

                                mDialog = new Dialog(getActivity());
                                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                // Only its buttons close it, as they lead on to the next profile.
                                mDialog.setCancelable(false);
                                mDialog.setContentView(R.layout.dialog_matching_each_other);
                                mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                // Places the match dialog at the bottom centre of the screen, over
                                // a transparent background.
                                mDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                                TextView dialogNickTxt = (TextView) mDialog.findViewById(R.id.dialog_matching_each_other_txt);
                                // The dialog text is the matched nickname followed by a string
                                // resource.
                                dialogNickTxt.setText(nick1Txt.getText().toString() + getActivity().getResources().getString(R.string.dialog_fragment1_str4));
                                mDialogBtn1 = (Button) mDialog.findViewById(R.id.dialog_matching_each_other_btn01);
                                mDialogBtn2 = (Button) mDialog.findViewById(R.id.dialog_matching_each_other_btn02);
                                mDialogBtn3 = (Button) mDialog.findViewById(R.id.dialog_matching_each_other_btn03);
                                // All three dialog buttons are handled by this fragment's onClick
                                // switch, under the dialog_matching_each_other ids.
                                mDialogBtn1.setOnClickListener(Fragment1.this);
                                mDialogBtn2.setOnClickListener(Fragment1.this);
                                mDialogBtn3.setOnClickListener(Fragment1.this);
                                mDialog.show();
                            }
                        }
                        // For every reply except S04, the next profile loads after a 500 ms pause.
                        // On S04 the next load waits for a match-dialog button or for the
                        // chat-open outcome.
                        if (!data.get("cmCode").equals("M.MATCH.S04")) {
                            Thread.sleep(500);
                            getHttpData();
                        }
                    } catch (NullPointerException nullPointerException) {
                        // A null reply or a missing field ends here. The banner is hidden and the
                        // flag and both buttons are restored, so the same profile can be rated
                        // again.
                        Toast.makeText(getActivity(), "오류가 발생하였습니다.\n잠시후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                        mLikeOrNotLinear.setVisibility(View.GONE);
                        mEvaluateFlag = true;
                        likeBtn.setEnabled(true);
                        dislikeBtn.setEnabled(true);
                        nullPointerException.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onHttpAsyncTaskPreExecute() {

                }
            });

            httpAsyncTask.execute(likeMap);
        }
    }

    private void setOpenChat(final HashMap<String, String> dataMap) {
        MultipartHttpAsyncTask httpAsyncTask = new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                // The screen closed while the request ran: nothing is left to update.
                if (getActivity() == null) return;
                // The constant-first equals calls accept a missing cmCode or cmMsg without
                // throwing.
                if (data != null && "M.BERRY.U01".equals(data.get("cmCode"))) {
                    AlertDialog.Builder alertChatOpenDialog = new AlertDialog.Builder(getActivity());
                    alertChatOpenDialog.setTitle("대화방 열기");
                    alertChatOpenDialog.setMessage("베리가 부족합니다.\n결제 화면으로 이동합니다.");
                    alertChatOpenDialog.setPositiveButton("이동", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // "berry" is "0" only on the plain-open path, where the present dialog
                            // was never built, so only the match dialog is dismissed.
                            if (dataMap.get("berry").equals("0")) {
                                mDialog.dismiss();
                            } else {
                                mDialogPresent.dismiss();
                                mDialog.dismiss();
                            }
                            // Moves on to the next profile before opening the charge screen.
                            getHttpData();
                            startActivityForResult(new Intent(getActivity(), ChargeBerryActivity.class), REQ_CHARGE_BERRY);
                        }
                    });
                    alertChatOpenDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (dataMap.get("berry").equals("0")) {
                                mDialog.dismiss();
                            } else {
                                mDialogPresent.dismiss();
                                mDialog.dismiss();
                            }
                            getHttpData();
                        }
                    });
                    alertChatOpenDialog.show();
                } else if (data != null && "true".equals(data.get("cmCode")) && "true".equals(data.get("cmMsg"))) {
                    // Saves the member code returned by the server into the login preferences.
                    LoginActivity.mLoginEditor.putString("mbrCd", data.get("mbrCd"));
                    LoginActivity.mLoginEditor.apply();

                    HashMap<String, String> chatRoomMap = new HashMap<>();

                    // Everything ChatActivity receives under "chatMap": the room from this reply,
                    // the target and gift from the request map, and the picture and nickname of
                    // the profile on screen.
                    chatRoomMap.put("http", getActivity().getResources().getString(R.string.http_get_msg_list));
                    chatRoomMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                    chatRoomMap.put("chatNo", data.get("chatNo"));
                    chatRoomMap.put("mbrCd", data.get("mbrCd"));
                    chatRoomMap.put("tarMbrCd", dataMap.get("tarMbrCd"));
                    chatRoomMap.put("mbrPicFlNm1", mProfileMap.get("mbrPicFlNm1"));
                    chatRoomMap.put("berry", dataMap.get("berry"));
                    chatRoomMap.put("berryRcCd", data.get("berryRcCd"));
                    chatRoomMap.put("nicNm", nick2Txt.getText().toString());
                    chatRoomMap.put("chatTyp", dataMap.get("chatTyp"));
                    chatRoomMap.put("opYn", "Y"); // this member opened the room and sent any gift

                    Toast.makeText(getActivity(), "채팅방이 열렸습니다.", Toast.LENGTH_SHORT).show();
                    if (dataMap.get("berry").equals("0")) {
                        mDialog.dismiss();
                    } else {
                        mDialogPresent.dismiss();
                        mDialog.dismiss();
                    }
                    // Opens the room under REQ_OPEN_CHAT, whose OK result reloads a profile in
                    // onActivityResult, and tells the host GO_FRAGMENT3.
                    startActivityForResult(new Intent(getActivity(), ChatActivity.class).putExtra("chatMap", chatRoomMap), REQ_OPEN_CHAT);
                    onButtonPressed(GO_FRAGMENT3);
                } else {
                    // A failed or refused open, also a null reply, closes the dialogs and goes on
                    // to the next profile.
                    Toast.makeText(getActivity(), "오류가 발생하였습니다.\n다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                    mLikeOrNotLinear.setVisibility(View.GONE);
                    if (dataMap.get("berry").equals("0")) {
                        mDialog.dismiss();
                    } else {
                        mDialogPresent.dismiss();
                        mDialog.dismiss();
                    }
                    getHttpData();
                }
            }

            @Override
            public void onHttpAsyncTaskPreExecute() {

            }
        });

        httpAsyncTask.execute(dataMap);
    }

    @Override
    public void onClick(View view) {
        // One handler serves the fragment's own buttons, the match dialog and the present dialog,
        // since each of them registers this fragment as its listener.
        switch (view.getId()) {
            case R.id.fragment1_push_btn:
                startActivityForResult(new Intent(getActivity(), PushActivity.class), REQ_PUSH);
                break;
            case R.id.fragment1_berry_btn:
                startActivityForResult(new Intent(getActivity(), ChargeBerryActivity.class), REQ_CHARGE_BERRY);
                break;
            case R.id.fragment1_dislike_btn:
                // Both rating buttons are disabled before the request. They come back through
                // mHandler after the next profile load, or through the error catch in setLike.
                likeBtn.setEnabled(false);
                dislikeBtn.setEnabled(false);
                setLike(false);
                break;
            case R.id.fragment1_like_btn:
                likeBtn.setEnabled(false);
                dislikeBtn.setEnabled(false);
                setLike(true);
                break;
            case R.id.fragment1_high_ranker_btn:
            case R.id.fragment1_empty_high_ranker_btn:
                // Both ranker buttons lead to the same confirmation; getHighRanker runs only from
                // its positive button.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setMessage("15베리를 사용하여 상위랭커를 보시겠습니까?");
                alertDialog.setPositiveButton("보기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getHighRanker();
                    }
                });
                alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                break;
            case R.id.fragment1_report_btn:
                // An empty map, as before the first profile arrives, has size 0, so the report
                // screen does not open.
                if (mProfileMap.size() > 1) {
                    Log.d(TAG, "    " + mProfileMap.size());
                    startActivityForResult(new Intent(getActivity(), ReportActivity.class).putExtra("profileMap", mProfileMap), REQ_REPORT);
                }
                break;
            case R.id.fragment1_more_evaluation_btn:

                // getMoreMatch runs only after the user confirms this dialog.
                AlertDialog.Builder alertMoreMatchDialog = new AlertDialog.Builder(getActivity());
                alertMoreMatchDialog.setMessage("30베리를 사용하여 10명의 상대를 더 보시겠습니까?");
                alertMoreMatchDialog.setPositiveButton("더 보기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getMoreMatch();
                        dialog.dismiss();
                    }
                });
                alertMoreMatchDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertMoreMatchDialog.show();

                break;
            case R.id.dialog_matching_each_other_btn01:

                // Plain chat open: after confirmation the request fields are filled with berry
                // "0", the match dialog closes and the request is sent. Cancelling leaves the
                // match dialog open.
                final AlertDialog.Builder alertChatOpenDialog = new AlertDialog.Builder(getActivity());
                alertChatOpenDialog.setMessage("30베리를 사용하여 대화방을 여시겠습니까?");
                alertChatOpenDialog.setPositiveButton("열기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openChatMap.put("http", getActivity().getResources().getString(R.string.http_set_open));
                        openChatMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                        openChatMap.put("tarMbrCd", curMatMbrCd);
                        openChatMap.put("chatTyp", "01");
                        openChatMap.put("berry", CHAT_BERRY_ONLY);
                        dialog.dismiss();
                        mDialog.dismiss();
                        setOpenChat(openChatMap);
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
            case R.id.dialog_matching_each_other_btn02:

                // Builds a new present dialog on each click and fills every request field except
                // "berry", which the amount buttons below add. This step must come before any
                // amount button is pressed.
                mDialogPresent = new Dialog(getActivity());
                mDialogPresent.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialogPresent.setContentView(R.layout.dialog_open_chat_with_present);
                mDialogPresent.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                mDialogPresent.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                Button berry50Btn = (Button) mDialogPresent.findViewById(R.id.dialog_open_chat_with_present_btn01);
                Button berry100Btn = (Button) mDialogPresent.findViewById(R.id.dialog_open_chat_with_present_btn02);
                Button berry150Btn = (Button) mDialogPresent.findViewById(R.id.dialog_open_chat_with_present_btn03);
                Button berry200Btn = (Button) mDialogPresent.findViewById(R.id.dialog_open_chat_with_present_btn04);
                Button cancelBtn = (Button) mDialogPresent.findViewById(R.id.dialog_open_chat_with_present_btn05);
                berry50Btn.setOnClickListener(this);
                berry100Btn.setOnClickListener(this);
                berry150Btn.setOnClickListener(this);
                berry200Btn.setOnClickListener(this);
                cancelBtn.setOnClickListener(this);

                openChatMap.put("http", getActivity().getResources().getString(R.string.http_set_open));
                openChatMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                openChatMap.put("tarMbrCd", curMatMbrCd);
                openChatMap.put("chatTyp", "01");


                mDialogPresent.show();
                break;
            case R.id.dialog_matching_each_other_btn03:
                // Skips opening a chat. The match dialog closes and the next profile loads after a
                // 500 ms pause.
                Toast.makeText(getActivity(), "매칭 되었습니다.\n대화방으로 이동하여 대화를 시작해보세요!", Toast.LENGTH_SHORT).show();
                mDialog.dismiss();
                try {
                    Thread.sleep(500);
                    getHttpData();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            // Each amount button puts its value into the map filled by the btn02 case and sends
            // the open request.
            case R.id.dialog_open_chat_with_present_btn01:
                openChatMap.put("berry", CHAT_PRESENT_BERRY_50);
                setOpenChat(openChatMap);
                break;
            case R.id.dialog_open_chat_with_present_btn02:
                openChatMap.put("berry", CHAT_PRESENT_BERRY_100);
                setOpenChat(openChatMap);
                break;
            case R.id.dialog_open_chat_with_present_btn03:
                openChatMap.put("berry", CHAT_PRESENT_BERRY_150);
                setOpenChat(openChatMap);
                break;
            case R.id.dialog_open_chat_with_present_btn04:
                openChatMap.put("berry", CHAT_PRESENT_BERRY_200);
                setOpenChat(openChatMap);
                break;
            case R.id.dialog_open_chat_with_present_btn05:
                // Closes only the present dialog; the match dialog under it stays open.
                mDialogPresent.dismiss();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK, a report counts as a dislike and moves on, and a closed chat room reloads
        // a profile. Other request codes, and results that are not OK, are ignored except 99999.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_REPORT:
                    setLike(false);
                    break;
                case REQ_OPEN_CHAT:
                    getHttpData();
                    break;
            }
        } else if (resultCode == 99999) {
            // Passes the 99999 result code to the host unchanged.
            onButtonPressed(resultCode);
        }
    }

    private int statusBarHeight(Resources res) {
        // Multiplies 130 by the screen density, so a density of 3.0 gives 390 px.
        return (int) (65 * 2 * res.getDisplayMetrics().density);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so Refresh1 events that arrive while the
        // fragment is stopped are not delivered.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Recreates the shared login preferences and editor if the static fields are null, so that
        // later requests can read the email from them.
        if (LoginActivity.mLoginSharedpreferences == null || LoginActivity.mLoginEditor == null) {
            Log.w(TAG, "LoSharedPre Null");
            LoginActivity.mLoginSharedpreferences = getActivity().getSharedPreferences("login_info", Context.MODE_PRIVATE);
            LoginActivity.mLoginEditor = LoginActivity.mLoginSharedpreferences.edit();
        }
        // Only the first Refresh1 event reloads the profile; mInit stays false from then on.
        if (event.message.equals("Refresh1") && mInit) {
            mInit = false;
            getHttpData();
        }
    }

    /**
     * Forwards a code to the host activity; the codes sent from this fragment are GO_FRAGMENT3 and
     * 99999. It does nothing while the fragment is detached.
     */
    public void onButtonPressed(int params) {
        if (mListener != null) {
            mListener.onFragmentInteraction(params);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onButtonPressed does nothing after detach.
        mListener = null;
    }

    /**
     * Implemented by the host activity, which receives the codes sent through onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int params);
    }
}
