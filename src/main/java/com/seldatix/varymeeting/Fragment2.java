/*
 * Shows three matching lists in a three-column grid, where each list is a titled section followed
 * by a "more" footer section. The user can page through the lists, open profiles, and spend
 * berries to open locked ones. onCreate builds the six section holders. A full load, started by
 * pull to refresh, a "Refresh2" bus event or a non-matching berry reply, runs initHttpAllData.
 * That method fetches lists 02, 01 and 03 one after another and attaches the adapter only when the
 * last one arrives. Footer taps call getMoreHttpData to append a page, item taps open
 * ProfileActivity (locked items go through getHttpData first), and results from child screens go
 * back to the host through OnFragmentInteractionListener.
 */
package com.seldatix.varymeeting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baoyz.widget.PullRefreshLayout;
import com.crashlytics.android.Crashlytics;
import com.seldatix.adapter.MatchListRecyclerViewAdapter;
import com.seldatix.datatype.ArrayListItems;
import com.seldatix.datatype.MatchingRecyclerViewHeaderItems;
import com.seldatix.interfaces.MessageEvent;
import com.seldatix.interfaces.OnArrayHttpAsyncTaskListener;
import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.interfaces.OnRecyclerItemClickListener;
import com.seldatix.settings.ChargeBerryActivity;
import com.seldatix.util.ArrayMultipartHttpAsyncTask;
import com.seldatix.util.MultipartHttpAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Fragment2 extends Fragment implements View.OnClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private LinearLayout mEmptyLinear;
    private Button mEmptyBtn;
    /**
     * Codes passed to the host through onFragmentInteraction.
     */
    private final int GO_FRAGMENT1 = 1111;
    private final int GO_FRAGMENT3 = 3333;
    private final int GO_FRAGMENT3S = 33333;
    private final int GO_FRAGMENT3L = 33334;
    private final int GO_FRAGMENT2 = 2222;

    private final String TAG = "Fragment2";
    private ProgressBar mProgress;
    /**
     * Page last requested for lists 01, 02 and 03. initHttpAllData resets all three to 1, and each
     * footer tap raises the matching one before requesting it.
     */
    private int cmPageNo1 = 1;
    private int cmPageNo2 = 1;
    private int cmPageNo3 = 1;
    /**
     * Section indexes into mMatchingArrayList: lists sit at 0, 2 and 4, each followed by its
     * footer at 1, 3 and 5. Section 0 holds list type 02, section 2 list type 01 and section 4
     * list type 03, so section 0 pairs with cmPageNo2 and cmTotalRowCount2, and section 2 pairs
     * with the 1 counters.
     */
    public static final int MAT_CD1 = 0;
    public static final int MAT_CD2 = 2;
    public static final int MAT_CD3 = 4;
    public static final int FOOTER1 = 1;
    public static final int FOOTER2 = 3;
    public static final int FOOTER3 = 5;
    /**
     * Rows still to page through per list type. Each full load sets them from the first row's
     * cmTotalRowCount, and each footer tap lowers them by 9. They are static, so every instance of
     * this class shares them.
     */
    public static int cmTotalRowCount1 = 0;
    public static int cmTotalRowCount2 = 0;
    public static int cmTotalRowCount3 = 0;
    /**
     * List types sent as lstTyp; a full load chains from 02 to 01 to 03.
     */
    private final String LIKE_CD1 = "01";
    private final String LIKE_CD2 = "02";
    private final String LIKE_CD3 = "03";

    /**
     * True while a pull to refresh runs, so the pre-execute hooks keep the progress bar hidden
     * under the pull indicator.
     */
    private boolean mRefreshing = false;
    PullRefreshLayout mPullRefreshLayout;
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    /**
     * Blocks repeat taps. It is cleared on an accepted footer or item tap and set again one second
     * later on a background thread, or right away when a footer has nothing left to load.
     */
    private boolean mIsOnClick = true;

    HashMap<String ,String> mMatchMap;

    RecyclerView mMatchingRecyclerView;
    MatchListRecyclerViewAdapter mMatchingRecyclerAdpater;

    ArrayList<MatchingRecyclerViewHeaderItems> mMatchingArrayList;
    /**
     * Copy of the profile request for the last tapped section 0 item, kept so getHttpData can open
     * that profile once the berry charge succeeds.
     */
    private HashMap<String, String> mLikeCD2Map;
    /**
     * Request codes for child screens; onActivityResult acts on REQ_PROFILE results and on code
     * 99999 from any screen.
     */
    private final int REQ_PROFILE = 8001;
    private final int REQ_PUSH = 8002;
    private final int REQ_CHARGE_BERRY = 8003;

    public Fragment2() {
    }

    /**
     * Puts both values in the arguments bundle, which the platform restores with the fragment, so
     * onCreate can read them back.
     */
    public static Fragment2 newInstance(String param1, String param2) {
        Fragment2 fragment = new Fragment2();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        mMatchMap = new HashMap<>();
        mMatchMap.put("http", getActivity().getResources().getString(R.string.http_get_match_list));
        mMatchMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
        // Six section holders, each given an empty list at once so the adapter and the tap handler
        // can index any section before data arrives.
        mMatchingArrayList = new ArrayList<>();
        mMatchingArrayList.add(new MatchingRecyclerViewHeaderItems());
        mMatchingArrayList.add(new MatchingRecyclerViewHeaderItems());
        mMatchingArrayList.add(new MatchingRecyclerViewHeaderItems());
        mMatchingArrayList.add(new MatchingRecyclerViewHeaderItems());
        mMatchingArrayList.add(new MatchingRecyclerViewHeaderItems());
        mMatchingArrayList.add(new MatchingRecyclerViewHeaderItems());
        for (int i = 0; i < mMatchingArrayList.size(); i++) {
            mMatchingArrayList.get(i).setArrayList(new ArrayList<ArrayListItems>());
        }

        // List sections take their titles from resources; the footer sections at the odd indexes
        // share one fixed label.
        mMatchingArrayList.get(2).setTitle(getActivity().getResources().getString(R.string.fragment2_str1));
        mMatchingArrayList.get(0).setTitle(getActivity().getResources().getString(R.string.fragment2_str2));
        mMatchingArrayList.get(4).setTitle(getActivity().getResources().getString(R.string.fragment2_str3));
        mMatchingArrayList.get(3).setTitle("더 보기");
        mMatchingArrayList.get(1).setTitle("더 보기");
        mMatchingArrayList.get(5).setTitle("더 보기");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment2, container, false);
        ImageButton pushBtn = (ImageButton) view.findViewById(R.id.fragment2_push_btn);
        ImageButton berryBtn = (ImageButton) view.findViewById(R.id.fragment2_berry_btn);
        pushBtn.setOnClickListener(this);
        berryBtn.setOnClickListener(this);
        mEmptyLinear = (LinearLayout) view.findViewById(R.id.fragment2_matching_empty_linear);
        mEmptyBtn = (Button) view.findViewById(R.id.fragment2_matching_empty_btn);
        mEmptyBtn.setOnClickListener(this);
        mProgress = (ProgressBar) view.findViewById(R.id.fragment_progress);
        mPullRefreshLayout = (PullRefreshLayout) view.findViewById(R.id.fragment2_matching_refresh);
        mMatchingRecyclerView = (RecyclerView) view.findViewById(R.id.fragment2_matching_list_recyclerview);
        // Three columns; the adapter is handed this same manager below.
        final GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        mMatchingRecyclerView.setLayoutManager(manager);

        // Setting mRefreshing first keeps the progress bar hidden for the whole chained load,
        // which starts from list 02.
        mPullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mRefreshing = true;
                initHttpAllData(LIKE_CD2);
            }
        });


        // The adapter reports each tap as (section, position, abs). abs -3 marks a footer and -2 a
        // list item, and -10 in any of the three asks the user to tap again.
        mMatchingRecyclerAdpater = new MatchListRecyclerViewAdapter(getActivity(), mMatchingArrayList, new OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(final int section, final int position, int abs) {
                // The list is disabled first. The -10 case, a footer with nothing left,
                // getMoreHttpData's reply and the end or failure of initHttpAllData enable it
                // again.
                mMatchingRecyclerView.setEnabled(false);
                if (section == -10 || position == -10 || abs == -10) {
                    Toast.makeText(getActivity(), "보시려는 프로필을 다시 한 번 눌러주세요.", Toast.LENGTH_SHORT).show();
                    mMatchingRecyclerView.setEnabled(true);
                    return;
                }


                // "more" footer: load the next page of the section, 9 items per page
                if (position == 0 && abs == -3 && mIsOnClick) {
                    mIsOnClick = false;
                    // mIsOnClick is already cleared here, so further footer taps are ignored until
                    // the page reply plus one second.
                    switch (section) {
                        case Fragment2.FOOTER1:
                            // The remaining count drops by one page of 9 before the check. With a
                            // total of 20, the first click leaves 11 and loads page 2. The second
                            // leaves 2 and loads page 3. The third leaves -7, loads nothing and
                            // frees the list again.
                            cmTotalRowCount2 -= 9;
                            if (cmTotalRowCount2 > 0) {
                                cmPageNo2++;
                                getMoreHttpData("02", cmPageNo2 + "");
                            } else {
                                mIsOnClick = true;
                                mMatchingRecyclerView.setEnabled(true);
                            }
                            break;


                        case Fragment2.FOOTER2:
                            // FOOTER2 follows section 2, which holds list 01, so it works on the 1
                            // counters with the same arithmetic as above.
                            cmTotalRowCount1 -= 9;
                            if (cmTotalRowCount1 > 0) {
                                cmPageNo1++;
                                getMoreHttpData("01", cmPageNo1 + "");
                            } else {
                                mIsOnClick = true;
                                mMatchingRecyclerView.setEnabled(true);
                            }
                            break;


                        case Fragment2.FOOTER3:
                            // FOOTER3 follows section 4 and pages list 03 the same way.
                            cmTotalRowCount3 -= 9;
                            if (cmTotalRowCount3 > 0) {
                                cmPageNo3++;
                                getMoreHttpData("03", cmPageNo3 + "");
                            } else {
                                mIsOnClick = true;
                                mMatchingRecyclerView.setEnabled(true);
                            }

                            break;
                    }
                } else if (abs == -2 && mIsOnClick) {
                    mIsOnClick = false;
                    final HashMap<String, String> profileMap = new HashMap<>();
                    profileMap.put("http", getActivity().getResources().getString(R.string.http_set_open_target));
                    profileMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                    // position indexes the section's own list, so this assumes the adapter reports
                    // a list section and a position inside it.
                    profileMap.put("tarMbrCd", mMatchingArrayList.get(section).getArrayList().get(position).getTarMbrCd());
                    switch (section) {
                        // Section 2 is list 01, so lstTyp is LIKE_CD1 here; section 0 gets
                        // LIKE_CD2 and section 4 gets LIKE_CD3.
                        case Fragment2.MAT_CD2:
                            profileMap.put("lstTyp", LIKE_CD1);
                            startActivityForResult(new Intent(getActivity(), ProfileActivity.class).putExtra("profileMap", profileMap), REQ_PROFILE);
                            break;
                        case Fragment2.MAT_CD1:
                            profileMap.put("lstTyp", LIKE_CD2);
                            mLikeCD2Map = new HashMap<>();
                            mLikeCD2Map.putAll(profileMap);
                            // An unopened profile costs berries; ask before spending them
                            if (mMatchingArrayList.get(section).getArrayList().get(position).getChkYn().equals("N")) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                alertDialog.setMessage("5베리를 사용하여 " + mMatchingArrayList.get(section).getArrayList().get(position).getNicNm() + "님의 프로필을 볼까요?");
                                alertDialog.setPositiveButton("보기", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Charge request; getHttpData gets the section and
                                        // position so that, on success, it can mark this row as
                                        // opened.
                                        HashMap<String, String> useMap = new HashMap<>();
                                        useMap.put("http", getActivity().getResources().getString(R.string.http_set_berry));
                                        useMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                                        useMap.put("pdCd", "LG105");
                                        getHttpData(useMap, section, position);
                                        dialog.dismiss();
                                    }
                                });
                                alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialog.show();
                            } else {
                                // Rows already opened skip the charge and open directly.
                                startActivityForResult(new Intent(getActivity(), ProfileActivity.class).putExtra("profileMap", profileMap), REQ_PROFILE);
                            }

                            break;
                        case Fragment2.MAT_CD3:
                            profileMap.put("lstTyp", LIKE_CD3);
                            startActivityForResult(new Intent(getActivity(), ProfileActivity.class).putExtra("profileMap", profileMap), REQ_PROFILE);
                            break;
                    }
                    // Re-allow clicks after one second
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                                mIsOnClick = true;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });

        mMatchingRecyclerAdpater.setLayoutManager(manager);
        // Empty sections still show their headers, so titles and footers appear even when a list
        // has no rows.
        mMatchingRecyclerAdpater.shouldShowHeadersForEmptySections(true);
        return view;
    }

    private void InitData() {

    }


    // Loads the first page of each list in turn: 02, then 01, then 03
    private void initHttpAllData(final String likeCd) {
        // All pages restart at 1. Each chained call runs this again, so one full load resets them
        // three times, always back to 1.
        cmPageNo1 = 1;
        cmPageNo2 = 1;
        cmPageNo3 = 1;
        final HashMap<String, String> initMap = new HashMap<>();
        initMap.put("http", getActivity().getResources().getString(R.string.http_get_match_list));
        initMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
        initMap.put("cmPageNo", "1");
        initMap.put("lstTyp", likeCd);


        // Each reply starts the next request, so the three requests never overlap and the grid is
        // only redrawn after list 03 arrives.
        final ArrayMultipartHttpAsyncTask initTask = new ArrayMultipartHttpAsyncTask(new OnArrayHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPostExecute(ArrayList<ArrayListItems> resultArray) {
                // The screen closed while the request ran: nothing is left to update.
                if (getActivity() == null) return;
                try {
                    // A failed request (null list) throws at size() before the section's list
                    // is replaced, so the catch below keeps the lists that are shown.
                    if (likeCd.equals(LIKE_CD2)) {
                        if (resultArray.size() == 0) {
                            cmTotalRowCount2 = 0;
                        } else {
                            // Only the first row is read for the total, so every page's rows are
                            // taken to carry the list's full count.
                            cmTotalRowCount2 = Integer.parseInt(resultArray.get(0).getCmTotalRowCount());
                        }
                        // The new list replaces the section's old one, so a full load drops any
                        // pages added by footer taps.
                        mMatchingArrayList.get(MAT_CD1).setArrayList(resultArray);
                        initHttpAllData(LIKE_CD1);
                    } else if (likeCd.equals(LIKE_CD1)) {
                        if (resultArray.size() == 0) {
                            cmTotalRowCount1 = 0;
                        } else {
                            cmTotalRowCount1 = Integer.parseInt(resultArray.get(0).getCmTotalRowCount());
                        }
                        mMatchingArrayList.get(MAT_CD2).setArrayList(resultArray);
                        initHttpAllData(LIKE_CD3);
                    } else if (likeCd.equals(LIKE_CD3)) {
                        if (resultArray.size() == 0) {
                            cmTotalRowCount3 = 0;
                        } else {
                            cmTotalRowCount3 = Integer.parseInt(resultArray.get(0).getCmTotalRowCount());
                        }
                        mMatchingArrayList.get(MAT_CD3).setArrayList(resultArray);
                        mPullRefreshLayout.setRefreshing(false);
                        // The adapter is set only here, so the grid shows nothing until the first
                        // full load completes, and each later load redraws all six sections this
                        // way.
                        mMatchingRecyclerView.setAdapter(mMatchingRecyclerAdpater);
                        mProgress.setVisibility(View.GONE);
                        mRefreshing = false;

                        // The empty view shows only when all three totals are 0; for example,
                        // totals 0, 3 and 0 keep the grid and hide the empty view.
                        if (cmTotalRowCount1 == 0 && cmTotalRowCount2 == 0 && cmTotalRowCount3 == 0) {
                            mEmptyLinear.setVisibility(View.VISIBLE);
                        } else {
                            mEmptyLinear.setVisibility(View.GONE);
                        }

                        mMatchingRecyclerView.setEnabled(true);
                    }
                } catch (NullPointerException e) {
                    Toast.makeText(getActivity(), "다시 한 번 새로고침 해주세요", Toast.LENGTH_SHORT).show();
                    mPullRefreshLayout.setRefreshing(false);
                    mProgress.setVisibility(View.GONE);
                    mRefreshing = false;
                    mMatchingRecyclerView.setEnabled(true);
                }
            }

            @Override
            public void onHttpAsyncTaskPreExecute() {
                if (!mRefreshing) {
                    mProgress.setVisibility(View.VISIBLE);
                }
            }
        });

        // Runs asynchronously; this method returns before any list changes.
        initTask.execute(initMap);


    }

    /**
     * Appends one page to a list. The caller has already raised the page number and lowered the
     * remaining count.
     */
    private void getMoreHttpData(final String likeCd, String cmPageNo) {
        mMatchingRecyclerView.setEnabled(false);
        final HashMap<String, String> moreMap = new HashMap<>();
        moreMap.put("http", getActivity().getResources().getString(R.string.http_get_match_list));
        moreMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
        moreMap.put("cmPageNo", cmPageNo);
        moreMap.put("lstTyp", likeCd);


        final ArrayMultipartHttpAsyncTask moreTask = new ArrayMultipartHttpAsyncTask(new OnArrayHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPostExecute(ArrayList<ArrayListItems> resultArray) {
                // A null reply appends nothing, but the steps below still hide the progress bar
                // and reopen taps.
                if (resultArray != null) {
                    Log.d(TAG, "resultArray.size() " + resultArray.size());
                    if (likeCd.equals(LIKE_CD2)) {
                        // addAll keeps the pages already shown; each list section is notified
                        // together with the footer that follows it.
                        mMatchingArrayList.get(MAT_CD1).getArrayList().addAll(resultArray);
                        mMatchingRecyclerAdpater.notifySectionChanged(MAT_CD1);
                        mMatchingRecyclerAdpater.notifySectionChanged(FOOTER1);
                    } else if (likeCd.equals(LIKE_CD1)) {
                        mMatchingArrayList.get(MAT_CD2).getArrayList().addAll(resultArray);
                        mMatchingRecyclerAdpater.notifySectionChanged(MAT_CD2);
                        mMatchingRecyclerAdpater.notifySectionChanged(FOOTER2);
                    } else if (likeCd.equals(LIKE_CD3)) {
                        mMatchingArrayList.get(MAT_CD3).getArrayList().addAll(resultArray);
                        mMatchingRecyclerAdpater.notifySectionChanged(MAT_CD3);
                        mMatchingRecyclerAdpater.notifySectionChanged(FOOTER3);
                    }
                }

                mProgress.setVisibility(View.GONE);
                mRefreshing = false;

                // mIsOnClick comes back one second after the reply, while the list itself is
                // enabled at once below.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                            mIsOnClick = true;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                mMatchingRecyclerView.setEnabled(true);
            }

            @Override
            public void onHttpAsyncTaskPreExecute() {
                if (!mRefreshing) mProgress.setVisibility(View.VISIBLE);
            }
        });

        moreTask.execute(moreMap);


    }


    /**
     * Sends a berry charge and acts on the reply code. M.BERRY.R01 opens the profile, M.BERRY.U01
     * offers the charge screen, and any other reply, including a null one, reloads all lists.
     */
    private void getHttpData(HashMap<String, String> dataMap, final int section, final int position) {
        new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                // The screen closed while the request ran: nothing is left to update.
                if (getActivity() == null) return;
                try {
                    if (data != null && data.get("cmCode").equals("M.BERRY.R01")) {
                        // Marks the row opened so a later tap skips the charge dialog. Only
                        // section 0 taps reach this method, so only that section and its footer
                        // are notified.
                        mMatchingArrayList.get(section).getArrayList().get(position).setChkYn("Y");
                        mMatchingRecyclerAdpater.notifySectionChanged(MAT_CD1);
                        mMatchingRecyclerAdpater.notifySectionChanged(FOOTER1);
                        // Opens the profile with mLikeCD2Map, the copy saved at tap time.
                        startActivityForResult(new Intent(getActivity(), ProfileActivity.class).putExtra("profileMap", mLikeCD2Map), REQ_PROFILE);
                    } else if (data != null && data.get("cmCode").equals("M.BERRY.U01")) {
                        Toast.makeText(getActivity(), data.get("cmMsg"), Toast.LENGTH_SHORT).show();

                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                        // Not cancelable, so the dialog closes only through one of its two
                        // buttons.
                        alertBuilder.setCancelable(false);

                        alertBuilder.setMessage("베리가 부족합니다.\n충전 화면으로 이동할까요?");

                        alertBuilder.setPositiveButton("이동", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivityForResult(new Intent(getActivity(), ChargeBerryActivity.class), REQ_CHARGE_BERRY);
                                dialog.dismiss();
                            }
                        });
                        alertBuilder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertBuilder.show();

                    }
                    else {
                        // Clearing mRefreshing makes the reload show the progress bar; it starts
                        // again from list 02.
                        mRefreshing = false;
                        initHttpAllData(LIKE_CD2);
                    }
                } catch (NullPointerException e) {
                    Crashlytics.log("Fragment2 Error with buying berry for Profile edit");
                    Toast.makeText(getActivity(), "다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onHttpAsyncTaskPreExecute() {

            }
        }).execute(dataMap);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For REQ_PROFILE, RESULT_OK is forwarded to the host as GO_FRAGMENT3S, GO_FRAGMENT3L is
        // forwarded as itself, and GO_FRAGMENT2 only clears mRefreshing.
        if (requestCode == REQ_PROFILE && resultCode == Activity.RESULT_OK) {
            onButtonPressed(GO_FRAGMENT3S);
        } else if (requestCode == REQ_PROFILE && resultCode == GO_FRAGMENT3L) {
            onButtonPressed(GO_FRAGMENT3L);
        } else if (requestCode == REQ_PROFILE && resultCode == GO_FRAGMENT2) {
            mRefreshing = false;
        } else if (resultCode == 99999) {
            onButtonPressed(resultCode);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscriber is registered only between onStart and onStop, so a Refresh2 posted while
        // the fragment is stopped is not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // The login preferences are static on LoginActivity. If either is null, both are rebuilt
        // from "login_info" before the reload below reads the email.
        if (LoginActivity.mLoginSharedpreferences == null || LoginActivity.mLoginEditor == null) {
            Log.w(TAG, "LoSharedPre Null");
            LoginActivity.mLoginSharedpreferences = getActivity().getSharedPreferences("login_info", Context.MODE_PRIVATE);
            LoginActivity.mLoginEditor = LoginActivity.mLoginSharedpreferences.edit();
        }
        // Refresh2 reloads with the progress bar shown, since mRefreshing is cleared first, and
        // the list stays disabled until the chain ends.
        if (event.message.equals("Refresh2")) {
            mRefreshing = false;
            mMatchingRecyclerView.setEnabled(false);
            initHttpAllData(LIKE_CD2);
        }
    }

    /**
     * Passes a code to the host activity; once onDetach has cleared the listener, the code is
     * dropped.
     */
    public void onButtonPressed(int position) {
        if (mListener != null) {
            mListener.onFragmentInteraction(position);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching fails with a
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
        mListener = null;
    }

    /**
     * The push and berry buttons open their screens for a result handled in onActivityResult, and
     * the empty-view button sends GO_FRAGMENT1 to the host.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment2_push_btn:
                startActivityForResult(new Intent(getActivity(), PushActivity.class), REQ_PUSH);
                break;
            case R.id.fragment2_berry_btn:
                startActivityForResult(new Intent(getActivity(), ChargeBerryActivity.class), REQ_CHARGE_BERRY);
                break;
            case R.id.fragment2_matching_empty_btn:
                onButtonPressed(GO_FRAGMENT1);
                break;
            default:
                break;
        }
    }

    /**
     * Implemented by the host activity; it receives the GO_FRAGMENT codes and the forwarded result
     * codes.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int resultCode);
    }
}
