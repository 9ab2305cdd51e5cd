/*
 * Shows two server-backed lists of chat rooms, chosen by two radio buttons, in one ListView, and
 * sends taps on them to chat screens. Each list is fetched page by page through getHttpData, which
 * posts the chat type and page number. Its callback replaces or extends the matching ArrayList,
 * appends a "More" sentinel row while more rows remain, and swaps the adapter only if that tab is
 * still selected. Pull-to-refresh, radio changes, returning chat screens and EventBus messages all
 * trigger getHttpData, while broadcast receivers patch rows in place. Receivers live from onResume
 * to onPause, the EventBus subscription from onStart to onStop, and the host activity must
 * implement OnFragmentInteractionListener.
 */
package com.seldatix.varymeeting;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import com.baoyz.widget.PullRefreshLayout;
import com.seldatix.adapter.ChatRoomAdapter;
import com.seldatix.datatype.ArrayListItems;
import com.seldatix.interfaces.MessageEvent;
import com.seldatix.interfaces.OnArrayHttpAsyncTaskListener;
import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.settings.ChargeBerryActivity;
import com.seldatix.util.ArrayMultipartHttpAsyncTask;
import com.seldatix.util.MultipartHttpAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Fragment3 extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys under which newInstance stores its two strings; onCreate reads them back into
     * mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Log tag used by onMessageEvent.
     */
    private final String TAG = "Fragment3";

    /***
     *  REQ_SSUM : 썸 요청
     *  REQ_LIKE : 짝사랑 요청
     */
    private final String REQ_SSUM = "01";
    /**
     * These codes are sent as chatTyp by getHttpData and setOpenChat, and the response callback
     * compares chatTyp against them to pick which list to update.
     */
    private final String REQ_LIKE = "02";

    /**
     * startActivityForResult 요청 코드
     */
    private final int REQ_SSUM_CHAT_ROOM = 6001;
    /**
     * Both chat-room codes make onActivityResult reload page 1 of the matching list when the
     * screen returns RESULT_OK; the OpenChatActivity and setOpenChat paths reuse
     * REQ_SSUM_CHAT_ROOM.
     */
    private final int REQ_LIKE_CHAT_ROOM = 6002;


    private final int REQ_OPEN_CHAT_ROOM = 6003;
    /**
     * The push and berry-charge screens are started with these codes, but onActivityResult acts
     * only on the two chat-room codes and on result code 99999.
     */
    private final int REQ_PUSH = 6004;
    private final int REQ_CHARGE_BERRY = 6005;

    /**
     * totalRowCount,
     * pageNo : 현재 페이지
     */
    private int mCmTotalRowCountSsum = 0;
    /**
     * Page counters start at 1; each More tap increments them and each fresh (non-More) response
     * resets them to 1.
     */
    private int mCmPageNoSsum = 1;

    /**
     * The total-row counters start from the server's cmTotalRowCount on a fresh load and drop by
     * PAGE_UNIT per More tap, so they count rows from the start of the newest loaded page: 25 rows
     * give 25, 15, 5 across pages 1 to 3, and More is appended only while the value exceeds
     * PAGE_UNIT.
     */
    private int mCmTotalRowCountLike = 0;
    private int mCmPageNoLike = 1;

    /**
     * True while dataSetObserverSsum and dataSetObserverLike are registered, so onSetLastList and
     * onSetFirstList register and unregister each observer at most once per cycle.
     */
    private boolean mFlagLast = false;

    private final String CHAT_PRESENT_BERRY_50 = "50";
    private final String CHAT_PRESENT_BERRY_100 = "100";
    private final String CHAT_PRESENT_BERRY_150 = "150";
    /**
     * Sent as the berry field when a chat is opened from the open-chat dialog button.
     */
    private final String CHAT_BERRY_ONLY = "0";
    /**
     * Page size assumed by the paging arithmetic: the More threshold, the counter decrement and
     * the scroll position after a page loads.
     */
    private final int PAGE_UNIT = 10;

    /**
     * One ListView shows either adapter. Each adapter wraps its own list, which getHttpData and
     * the broadcast receivers change in place before calling notifyDataSetChanged.
     */
    ChatRoomAdapter mChatRoomSSumAdapter;
    ChatRoomAdapter mChatRoomLikeAdapter;
    ArrayList<ArrayListItems> mChatRoomSSumArrayList;
    ArrayList<ArrayListItems> mChatRoomLikeArrayList;
    ListView mChatRoomListView;

    RadioButton mSsumRadio;
    RadioButton mLikeRadio;
    /**
     * Empty-state layout. It is shown when a fetch for the selected tab returns nothing, and
     * hidden on a non-empty result and on every radio change.
     */
    LinearLayout mEmptyLinear;
    private String mParam1;
    private String mParam2;

    /**
     * While registered, it scrolls the shared ListView to the last row of mChatRoomSSumAdapter
     * after every data change, whether or not that adapter is the one attached.
     */
    DataSetObserver dataSetObserverSsum = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            mChatRoomListView.setSelection(mChatRoomSSumAdapter.getCount()-1);
        }
    };

    /**
     * Same as dataSetObserverSsum, for mChatRoomLikeAdapter.
     */
    DataSetObserver dataSetObserverLike = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            mChatRoomListView.setSelection(mChatRoomLikeAdapter.getCount()-1);
        }
    };

    /**
     * Set in onAttach from the host activity and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    private ProgressBar mProgress;
    PullRefreshLayout mRefreshView;

    View mFooter;
    private Button mDialogBtn1, mDialogBtn2, mDialogBtn3;
    private Dialog mDialog;

    public Fragment3() {
        // Required empty public constructor
    }

    /**
     * Passes the two strings through the arguments Bundle, which survives fragment re-creation
     * through the required empty constructor.
     */
    public static Fragment3 newInstance(String param1, String param2) {
        Fragment3 fragment = new Fragment3();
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
    }

    /**
     * Builds the view, creates both lists and adapters, attaches the ssum adapter with its
     * background highlighted, and wires clicks, pull-to-refresh and the radio listeners; it loads
     * no data itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment3, container, false);
        final ImageButton pushBtn = (ImageButton) view.findViewById(R.id.fragment3_push_btn);
        final ImageButton berryBtn = (ImageButton) view.findViewById(R.id.fragment3_berry_btn);

        pushBtn.setOnClickListener(this);
        berryBtn.setOnClickListener(this);

        mProgress = (ProgressBar) view.findViewById(R.id.fragment_progress);
        mRefreshView = (PullRefreshLayout) view.findViewById(R.id.fragment3_refresh);

        mSsumRadio = (RadioButton) view.findViewById(R.id.fragment3_ssum_btn);
        mLikeRadio = (RadioButton) view.findViewById(R.id.fragment3_like_btn);

        mEmptyLinear = (LinearLayout) view.findViewById(R.id.fragment3_empty_chatlist_img);

        final ImageView ssumBg = (ImageView) view.findViewById(R.id.fragment3_ssum_bg);
        final ImageView likeBg = (ImageView) view.findViewById(R.id.fragment3_like_bg);

        // This starting highlight matches the ssum adapter attached below; the radio listeners
        // swap these two backgrounds.
        ssumBg.setImageResource(R.color.colorBasicBtn);
        likeBg.setImageResource(android.R.drawable.btn_default);

        /**
         * RadioButton
         * 1. 썸
         * 2. 짝사랑
         * ListView
         */

        mChatRoomListView = (ListView) view.findViewById(R.id.fragment3_chat_list);

        // The lists are created once per view and handed to the adapters, so later code must clear
        // or add to them rather than replace them.
        mChatRoomSSumArrayList = new ArrayList<>();
        mChatRoomLikeArrayList = new ArrayList<>();

        mChatRoomSSumAdapter = new ChatRoomAdapter(getActivity(), mChatRoomSSumArrayList, false);
        mChatRoomLikeAdapter = new ChatRoomAdapter(getActivity(), mChatRoomLikeArrayList, true);

        mChatRoomListView.setAdapter(mChatRoomSSumAdapter);

        // The clicked position indexes the list of whichever radio is checked, which matches the
        // attached adapter as long as the radio listeners and getHttpData keep the two in step.
        mChatRoomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> chatRoomMap = new HashMap<>();
                chatRoomMap.put("http", getActivity().getResources().getString(R.string.http_get_msg_list));
                // The email comes from the static login preferences in LoginActivity; a missing
                // key yields an empty string.
                chatRoomMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));

                if (mSsumRadio.isChecked()) {
                    if (mChatRoomSSumArrayList.size() > 0) {
                        // The row's member code is saved to the login preferences before any
                        // screen opens.
                        LoginActivity.mLoginEditor.putString("mbrCd", mChatRoomSSumArrayList.get(position).getMbrCd());
                        LoginActivity.mLoginEditor.apply();

                        chatRoomMap.put("chatNo", mChatRoomSSumArrayList.get(position).getChatNo());
                        chatRoomMap.put("mbrCd", mChatRoomSSumArrayList.get(position).getMbrCd());
                        chatRoomMap.put("tarMbrCd", mChatRoomSSumArrayList.get(position).getTarMbrCd());
                        chatRoomMap.put("mbrPicFlNm1", mChatRoomSSumArrayList.get(position).getMbrPicFlNm1());
                        chatRoomMap.put("berry", mChatRoomSSumArrayList.get(position).getBerry());
                        chatRoomMap.put("berryRcCd", mChatRoomSSumArrayList.get(position).getBerryRcCd());
                        chatRoomMap.put("nicNm", mChatRoomSSumArrayList.get(position).getNicNm());
                        chatRoomMap.put("chatTyp", mChatRoomSSumArrayList.get(position).getChatTyp());
                        chatRoomMap.put("opYn", mChatRoomSSumArrayList.get(position).getOpYn());

                        // A More row loads the next page instead of opening a chat. With total 25
                        // on page 1, the tap leaves total 15 and page 2, and getHttpData appends
                        // that page to the list.
                        if (mChatRoomSSumArrayList.get(position).getTitle() != null
                                && mChatRoomSSumArrayList.get(position).getTitle().equals("More")) {
                            mCmTotalRowCountSsum = mCmTotalRowCountSsum - PAGE_UNIT;
                            mCmPageNoSsum++;
                            getHttpData(REQ_SSUM, mCmPageNoSsum, true);
                        } else if (mChatRoomSSumArrayList.get(position).getChatYn().equals("Y")) {
                            startActivityForResult(new Intent(getActivity(), ChatActivity.class)
                                    .putExtra("chatMap", chatRoomMap), REQ_SSUM_CHAT_ROOM);
                        } else if (mChatRoomSSumArrayList.get(position).getChatYn().equals("N")) {
                            startActivityForResult(new Intent(getActivity(), OpenChatActivity.class)
                                    .putExtra("chatMap", chatRoomMap), REQ_SSUM_CHAT_ROOM);
                        }
                    } else {
                        // When nothing has been loaded or the last response was empty, the tap
                        // only shows a toast asking the user to refresh.
                        Toast.makeText(getActivity(), "썸 대화방 목록을 새로고침 해주세요.", Toast.LENGTH_SHORT).show();
                    }
                } else if (mLikeRadio.isChecked()) {
                    if (mChatRoomLikeArrayList.size() > 0) {
                        /**
                         * title == More 인 항목 : 다음 페이지 요청 (getHttpData(cmPageNo + 1))
                         */
                        if (mChatRoomLikeArrayList.get(position).getTitle() != null
                                && mChatRoomLikeArrayList.get(position).getTitle().equals("More")) {
                            mCmTotalRowCountLike = mCmTotalRowCountLike - PAGE_UNIT;
                            mCmPageNoLike++;
                            getHttpData(REQ_LIKE, mCmPageNoLike, true);
                        } else {

                            // Like rows other than More always open ChatActivity, with
                            // REQ_LIKE_CHAT_ROOM, so a successful return reloads the like list.
                            LoginActivity.mLoginEditor.putString("mbrCd", mChatRoomLikeArrayList.get(position).getMbrCd());
                            LoginActivity.mLoginEditor.apply();

                            chatRoomMap.put("chatNo", mChatRoomLikeArrayList.get(position).getChatNo());
                            chatRoomMap.put("mbrCd", mChatRoomLikeArrayList.get(position).getMbrCd());
                            chatRoomMap.put("tarMbrCd", mChatRoomLikeArrayList.get(position).getTarMbrCd());
                            chatRoomMap.put("mbrPicFlNm1", mChatRoomLikeArrayList.get(position).getMbrPicFlNm1());
                            chatRoomMap.put("berry", mChatRoomLikeArrayList.get(position).getBerry());
                            chatRoomMap.put("berryRcCd", mChatRoomLikeArrayList.get(position).getBerryRcCd());
                            chatRoomMap.put("nicNm", mChatRoomLikeArrayList.get(position).getNicNm());
                            chatRoomMap.put("chatTyp", mChatRoomLikeArrayList.get(position).getChatTyp());
                            chatRoomMap.put("opYn", mChatRoomLikeArrayList.get(position).getOpYn());

                            startActivityForResult(new Intent(getActivity(), ChatActivity.class)
                                    .putExtra("chatMap", chatRoomMap), REQ_LIKE_CHAT_ROOM);
                        }
                    } else {
                        Toast.makeText(getActivity(), "짝사랑 대화방 목록을 새로고침 해주세요.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Pull-to-refresh reloads page 1 of the selected tab; the spinner stops in getHttpData's
        // response callback.
        mRefreshView.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mSsumRadio.isChecked()) {
                    getHttpData(REQ_SSUM, 1, false);
                } else if (mLikeRadio.isChecked()) {
                    getHttpData(REQ_LIKE, 1, false);
                }

                // Also removes the scroll-to-last-row observers if onSetLastList had registered
                // them.
                onSetFirstList();
            }
        });

        // A RadioButton reports both being checked and being unchecked. Both events hide the
        // empty-state view, but only the newly checked side highlights its background, fetches
        // page 1 and attaches its adapter.
        final CompoundButton.OnCheckedChangeListener ssumCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mEmptyLinear.setVisibility(View.GONE);
                if (isChecked) {
                    ssumBg.setImageResource(R.color.colorBasicBtn);
                    likeBg.setImageResource(android.R.drawable.btn_default);
                    getHttpData(REQ_SSUM, 1, false);
                    // Attaching now shows the list's current contents until the fetched page
                    // replaces them.
                    mChatRoomListView.setAdapter(mChatRoomSSumAdapter);
                    mChatRoomSSumAdapter.notifyDataSetChanged();
                }
            }
        };

        final CompoundButton.OnCheckedChangeListener likeCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mEmptyLinear.setVisibility(View.GONE);
                if (isChecked) {
                    ssumBg.setImageResource(android.R.drawable.btn_default);
                    likeBg.setImageResource(R.color.colorBasicBtn);
                    getHttpData(REQ_LIKE, 1, false);
                    mChatRoomListView.setAdapter(mChatRoomLikeAdapter);
                    mChatRoomLikeAdapter.notifyDataSetChanged();
                }
            }
        };

        mSsumRadio.setOnCheckedChangeListener(ssumCheckedChangeListener);
        mLikeRadio.setOnCheckedChangeListener(likeCheckedChangeListener);
        return view;
    }

    /**
     * Posts the chat-list request for one type and page. isMoreData false means a fresh load that
     * clears the list and resets page and total from the response; true means append to what is
     * already loaded.
     */
    public void getHttpData(final String chatTyp, int cmPageNo, final boolean isMoreData) {
        HashMap<String, String> chatMap = new HashMap<>();
        // The request URL travels in the same map under "http", next to the form fields.
        chatMap.put("http", getActivity().getResources().getString(R.string.http_get_chat_list));
        chatMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
        chatMap.put("chatTyp", chatTyp);
        chatMap.put("cmPageNo", String.valueOf(cmPageNo));

        new ArrayMultipartHttpAsyncTask(new OnArrayHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPostExecute(ArrayList<ArrayListItems> resultArray) {
                // 응답 전에 탭이 바뀌었으면 그 탭의 목록만 고치고 화면은 지금 탭에 둔다
                boolean shown = chatTyp.equals(REQ_SSUM) ? mSsumRadio.isChecked() : mLikeRadio.isChecked();
                // A null or empty response counts as no rows and goes to the else branch.
                if (resultArray != null && resultArray.size() > 0) {
                    if (shown) {
                        mEmptyLinear.setVisibility(View.GONE);
                    }
                    if (chatTyp.equals(REQ_SSUM)) {
                        if (!isMoreData) {
                            mChatRoomSSumArrayList.clear();
                            mCmPageNoSsum = 1;
                            // The total is read as a decimal string from the first row of the
                            // response.
                            mCmTotalRowCountSsum = Integer.parseInt(resultArray.get(0).getCmTotalRowCount());
                        }

                        // Drop the trailing More row before appending, so the sentinel only ever
                        // sits at the end.
                        if (mChatRoomSSumArrayList.size() > 0) {
                            if(mChatRoomSSumArrayList.get(mChatRoomSSumArrayList.size()-1).getTitle().equals("More")){
                                mChatRoomSSumArrayList.remove(mChatRoomSSumArrayList.size()-1);
                            }
                        }

                        mChatRoomSSumArrayList.addAll(resultArray);

                        // Append a new sentinel while rows remain beyond the newest page: total 15
                        // after one More tap still adds it, total 5 does not.
                        if (mCmTotalRowCountSsum > PAGE_UNIT) {
                            ArrayListItems moreItem = new ArrayListItems();
                            moreItem.setTitle("More");
                            // The sentinel also gets "More" as its chatNo, so the receiver's
                            // chatNo comparison has a value on this row too.
                            moreItem.setChatNo("More");
                            mChatRoomSSumArrayList.add(moreItem);
                        }
                        if (shown) {
                            mChatRoomListView.setAdapter(mChatRoomSSumAdapter);
                        }
                        mChatRoomSSumAdapter.notifyDataSetChanged();
                        if (isMoreData && shown) {
                            // Scrolls to five rows above the first row of the page just added:
                            // page 2 gives (2-1)*10-5 = 5, page 3 gives 15.
                            mChatRoomListView.setSelection((mCmPageNoSsum - 1) * PAGE_UNIT - 5);
                        }
                    } else if (chatTyp.equals(REQ_LIKE)) {
                        if (!isMoreData) {
                            mChatRoomLikeArrayList.clear();
                            mCmPageNoLike = 1;
                            mCmTotalRowCountLike = Integer.parseInt(resultArray.get(0).getCmTotalRowCount());
                        }

                        if (mChatRoomLikeArrayList.size() > 0) {
                            if(mChatRoomLikeArrayList.get(mChatRoomLikeArrayList.size()-1).getTitle().equals("More")){
                                mChatRoomLikeArrayList.remove(mChatRoomLikeArrayList.size()-1);
                            }
                        }

                        mChatRoomLikeArrayList.addAll(resultArray);

                        if (mCmTotalRowCountLike > PAGE_UNIT) {
                            ArrayListItems moreItem = new ArrayListItems();
                            moreItem.setTitle("More");
                            moreItem.setChatNo("More");
                            mChatRoomLikeArrayList.add(moreItem);
                        }
                        if (shown) {
                            mChatRoomListView.setAdapter(mChatRoomLikeAdapter);
                        }
                        mChatRoomLikeAdapter.notifyDataSetChanged();
                        if (isMoreData && shown) {
                            mChatRoomListView.setSelection((mCmPageNoLike - 1) * PAGE_UNIT - 5);
                        }
                    }
                } else {
                    // A response with no rows clears that type's list; the empty-state view
                    // appears only if that type's tab is selected.
                    if (chatTyp.equals(REQ_SSUM)) {
                        mChatRoomSSumArrayList.clear();
                        mChatRoomSSumAdapter.notifyDataSetChanged();
                    } else if (chatTyp.equals(REQ_LIKE)) {
                        mChatRoomLikeArrayList.clear();
                        mChatRoomLikeAdapter.notifyDataSetChanged();
                    }
                    if (shown) {
                        mEmptyLinear.setVisibility(View.VISIBLE);
                    }
                }
                // Runs for every response, for the shown tab or not, so both the pull-to-refresh
                // indicator and the progress bar stop.
                mRefreshView.setRefreshing(false);
                mProgress.setVisibility(View.GONE);
            }

            @Override
            public void onHttpAsyncTaskPreExecute() {
                // The progress bar appears when the task starts and is hidden only in the response
                // callback.
                mProgress.setVisibility(View.VISIBLE);
            }


        }).execute(chatMap);
    }

    /**
     * Posts the open-chat request built in onClick and handles the reply. The code M.BERRY.U01
     * leads to a dialog offering the berry-charge screen; any other non-null reply opens
     * ChatActivity for the ssum row at position.
     */
    private void setOpenChat(final HashMap<String, String> dataMap, final int position){
        new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPreExecute() {

            }

            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                if (data != null && data.get("cmCode").equals("M.BERRY.U01")) {
                    AlertDialog.Builder alertChatOpenDialog = new AlertDialog.Builder(getActivity());
                    alertChatOpenDialog.setTitle("대화방 열기");
                    alertChatOpenDialog.setMessage("베리가 부족합니다.\n결제 화면으로 이동합니다.");

                    alertChatOpenDialog.setPositiveButton("이동", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Either choice closes this alert and mDialog as well.
                            startActivityForResult(new Intent(getActivity(), ChargeBerryActivity.class), REQ_CHARGE_BERRY);
                            dialog.dismiss();
                            mDialog.dismiss();
                        }
                    });

                    alertChatOpenDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mDialog.dismiss();
                        }
                    });

                    alertChatOpenDialog.show();
                } else if (data != null) {
                    // The member code and berry code returned by the server are used here instead
                    // of the row's values; target member, photo and nickname still come from the
                    // ssum list at position.
                    LoginActivity.mLoginEditor.putString("mbrCd", data.get("mbrCd"));
                    LoginActivity.mLoginEditor.apply();

                    HashMap<String, String> chatRoomMap = new HashMap<>();
                    chatRoomMap.put("http", getActivity().getResources().getString(R.string.http_get_msg_list));
                    chatRoomMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));

                    chatRoomMap.put("chatNo", dataMap.get("chatNo"));
                    chatRoomMap.put("mbrCd", data.get("mbrCd"));
                    chatRoomMap.put("tarMbrCd", mChatRoomSSumArrayList.get(position).getTarMbrCd());
                    chatRoomMap.put("mbrPicFlNm1", mChatRoomSSumArrayList.get(position).getMbrPicFlNm1());
                    chatRoomMap.put("berry", dataMap.get("berry"));
                    chatRoomMap.put("berryRcCd", data.get("berryRcCd"));
                    chatRoomMap.put("nicNm", mChatRoomSSumArrayList.get(position).getNicNm());
                    chatRoomMap.put("opYn", dataMap.get("opYn"));

                    Toast.makeText(getActivity(), "채팅방이 열렸습니다.", Toast.LENGTH_SHORT).show();
                    // Uses REQ_SSUM_CHAT_ROOM so the ssum list reloads when the chat screen
                    // returns RESULT_OK.
                    startActivityForResult(new Intent(getActivity(), ChatActivity.class)
                            .putExtra("chatMap", chatRoomMap), REQ_SSUM_CHAT_ROOM);
                    mDialog.dismiss();
                }
            }
        }).execute(dataMap);
    }

    /**
     * Handles the push and berry buttons wired in onCreateView, plus two dialog buttons matched by
     * id here.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {

            case R.id.fragment3_push_btn:
                startActivityForResult(new Intent(getActivity(), PushActivity.class), REQ_PUSH);
                break;

            case R.id.fragment3_berry_btn:
                startActivityForResult(new Intent(getActivity(), ChargeBerryActivity.class), REQ_CHARGE_BERRY);
                break;

            case R.id.dialog_matching_ssum_open_chat_btn01:
                AlertDialog.Builder alertChatOpenDialog = new AlertDialog.Builder(getActivity());
                alertChatOpenDialog.setTitle("대화방 열기");
                alertChatOpenDialog.setMessage("30베리를 사용하여 대화방을 여시겠습니까?");

                alertChatOpenDialog.setPositiveButton("열기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HashMap<String, String> chatMap = new HashMap<>();
                        chatMap.put("http", getActivity().getResources().getString(R.string.http_set_open));
                        chatMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                        // The clicked button's tag holds the row index into
                        // mChatRoomSSumArrayList; setOpenChat receives the same index for the same
                        // row.
                        chatMap.put("chatNo", mChatRoomSSumArrayList.get((Integer) v.getTag()).getChatNo());
                        chatMap.put("tarMbrCd", mChatRoomSSumArrayList.get((Integer) v.getTag()).getTarMbrCd());
                        chatMap.put("chatTyp", REQ_SSUM);
                        chatMap.put("berry", CHAT_BERRY_ONLY);

                        setOpenChat(chatMap,(Integer) v.getTag());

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

            // This button only closes mDialog.
            case R.id.dialog_matching_ssum_open_chat_btn03:
                mDialog.dismiss();
                break;
        }
    }

    /**
     * Calls the host only while attached, because mListener is null after onDetach.
     */
    public void onButtonPressed(int position) {
        if (mListener != null) {
            mListener.onFragmentInteraction(position);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at once with a RuntimeException when
        // the fragment attaches.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK from a chat-room request reloads; RESULT_OK for other request codes falls
        // through the switch.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_SSUM_CHAT_ROOM:
                    getHttpData(REQ_SSUM, 1, false);
                    break;

                case REQ_LIKE_CHAT_ROOM:
                    getHttpData(REQ_LIKE, 1, false);
                    break;
            }
        } else if (resultCode == 99999) {
            // Result code 99999 from any started screen is forwarded to the host, whatever the
            // request code.
            onButtonPressed(resultCode);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Unregisters the receivers registered in onResume. The calls must stay paired with those
     * registrations, since unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(NewChatBroadcast);
        getActivity().unregisterReceiver(NewChatRoomBroadcast);
    }

    /**
     * Ends the EventBus subscription started in onStart, so onMessageEvent runs only between
     * onStart and onStop.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }

    /**
     * Registers both scroll-to-last-row observers; the flag stops the same observer from being
     * registered twice.
     */
    private void onSetLastList() {
        if (!mFlagLast) {
            mChatRoomSSumAdapter.registerDataSetObserver(dataSetObserverSsum);
            mChatRoomLikeAdapter.registerDataSetObserver(dataSetObserverLike);
            mFlagLast = true;
        }
    }

    /**
     * Undoes onSetLastList; the flag limits this to observers that are currently registered.
     */
    private void onSetFirstList() {
        if (mFlagLast) {
            mChatRoomSSumAdapter.unregisterDataSetObserver(dataSetObserverSsum);
            mChatRoomLikeAdapter.unregisterDataSetObserver(dataSetObserverLike);
            mFlagLast = false;
        }
    }

    /**
     * Updates the selected tab's row whose chatNo matches the broadcast's chatData. It raises the
     * unread count stored as a string, for example "2" to "3", and shows the message text as the
     * row's title. Only the first match in the checked tab's list changes; the other tab's list is
     * left as is.
     */
    BroadcastReceiver NewChatBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HashMap<String, String> chatData = (HashMap) intent.getSerializableExtra("chatData");
            if (mSsumRadio.isChecked()) {
                for (int i = 0; i < mChatRoomSSumArrayList.size(); i++) {
                    if (mChatRoomSSumArrayList.get(i).getChatNo().equals(chatData.get("chatNo"))) {
                        int noti = Integer.parseInt(mChatRoomSSumArrayList.get(i).getPushCnt());
                        noti++;
                        mChatRoomSSumArrayList.get(i).setPushCnt(String.valueOf(noti));
                        mChatRoomSSumArrayList.get(i).setTitle(chatData.get("msg"));
                        mChatRoomSSumAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            } else if (mLikeRadio.isChecked()) {
                for (int i = 0; i < mChatRoomLikeArrayList.size(); i++) {
                    if (mChatRoomLikeArrayList.get(i).getChatNo().equals(chatData.get("chatNo"))) {
                        int noti = Integer.parseInt(mChatRoomLikeArrayList.get(i).getPushCnt());
                        noti++;
                        mChatRoomLikeArrayList.get(i).setPushCnt(String.valueOf(noti));
                        mChatRoomLikeArrayList.get(i).setTitle(chatData.get("msg"));
                        mChatRoomLikeAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    };

    /**
     * Marks the row whose target member code equals the broadcast's mbrCd as having a chat (chatYn
     * "Y"), so the next tap on it in the ssum tab opens ChatActivity instead of OpenChatActivity.
     */
    BroadcastReceiver NewChatRoomBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HashMap<String, String> chatData = (HashMap) intent.getSerializableExtra("chatData");
            if (mSsumRadio.isChecked()) {
                for (int i = 0; i < mChatRoomSSumArrayList.size(); i++) {
                    if (chatData.get("mbrCd").equals(mChatRoomSSumArrayList.get(i).getTarMbrCd())) {
                        mChatRoomSSumArrayList.get(i).setChatYn("Y");
                        mChatRoomSSumAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            } else if (mLikeRadio.isChecked()) {
                for (int i = 0; i < mChatRoomLikeArrayList.size(); i++) {
                    if (chatData.get("mbrCd").equals(mChatRoomLikeArrayList.get(i).getTarMbrCd())) {
                        mChatRoomLikeArrayList.get(i).setChatYn("Y");
                        mChatRoomLikeAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    };

    /**
     * Registers both receivers for the app's chat actions. Passing the C2D_MESSAGE permission
     * means only senders holding it can deliver, and the null scheduler runs onReceive on the main
     * thread.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter chatIntentFilter = new IntentFilter();
        chatIntentFilter.addAction("com.seldatix.varymeeting.receive_chat");

        getActivity().registerReceiver(NewChatBroadcast, chatIntentFilter, Manifest.permission.C2D_MESSAGE, null);

        IntentFilter chatRoomIntentFilter = new IntentFilter();
        chatRoomIntentFilter.addAction("com.seldatix.varymeeting.receive_chat_room");

        getActivity().registerReceiver(NewChatRoomBroadcast, chatRoomIntentFilter, Manifest.permission.C2D_MESSAGE, null);
    }

    /**
     * Subscribes to EventBus before the fragment becomes visible; onStop undoes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the main thread, so it can change views and radios directly; handles three refresh
     * messages posted elsewhere in the app.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // getHttpData reads the login email from these statics, so they are rebuilt from the
        // "login_info" preferences when null.
        if(LoginActivity.mLoginSharedpreferences==null || LoginActivity.mLoginEditor==null){
            Log.w(TAG, "LoSharedPre Null");
            LoginActivity.mLoginSharedpreferences = getActivity().getSharedPreferences("login_info", Context.MODE_PRIVATE);
            LoginActivity.mLoginEditor = LoginActivity.mLoginSharedpreferences.edit();
        }
        Log.d(TAG, "event.message " + event.message);
        // Refresh3 reloads whichever tab is selected; the else branch treats anything other than
        // ssum as like.
        if(event.message.equals("Refresh3")){
            if (mSsumRadio.isChecked()) {
                getHttpData(REQ_SSUM, 1, false);
            } else {
                getHttpData(REQ_LIKE, 1, false);
            }
        } else if(event.message.equals("Refresh3L")){
            // setChecked notifies the listener only when the state changes. The explicit fetch
            // after it reloads even when the tab was already selected; when it was not, both the
            // listener and this line request page 1.
            mLikeRadio.setChecked(true);
            getHttpData(REQ_LIKE, 1, false);

        } else if(event.message.equals("Refresh3S")){
            mSsumRadio.setChecked(true);
            getHttpData(REQ_SSUM, 1, false);
        }
    }

    /**
     * Implemented by the host activity; onActivityResult passes result code 99999 through it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int position);
    }
}
