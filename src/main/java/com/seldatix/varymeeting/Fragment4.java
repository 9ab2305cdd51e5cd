/*
 * Shows the signed-in member's own profile screen with entry points to the settings screens,
 * inside a host activity that must implement OnFragmentInteractionListener. The profile loads only
 * when a "Refresh4" MessageEvent arrives over EventBus while the fragment is started. That handler
 * creates mProfileMap and calls InitProfileData, whose background request fills the views and
 * merges the reply into mProfileMap. Each button starts another screen for a result. Depending on
 * which screen answers and with what code, onActivityResult reloads the profile, closes the host,
 * returns to login or forwards a code to the host. mProfileMap is the shared state: the reply data
 * that the photo viewer and the photo editor receive as an extra.
 */
package com.seldatix.varymeeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.seldatix.interfaces.MessageEvent;
import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.join.JoinMemberPhotoActivity;
import com.seldatix.settings.AlarmActivity;
import com.seldatix.settings.ChangePasswordActivity;
import com.seldatix.settings.ChargeBerryActivity;
import com.seldatix.settings.DormantActivity;
import com.seldatix.settings.ExceptFriendActivity;
import com.seldatix.settings.NoticeActivity;
import com.seldatix.settings.ProfileEditActivity;
import com.seldatix.util.MultipartHttpAsyncTask;
import com.seldatix.util.PhotoViewPagerActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Fragment4 extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Request codes for startActivityForResult; each value differs from the others so
     * onActivityResult can tell which screen replied.
     */
    private final int REQ_DORMANT = 9999;
    private final int REQ_PROFILE_EDIT = 9998;
    private final int REQ_PROFILE_PHOTO_EDIT = 9996;
    private final int REQ_LIKE_CHAT_SETTING_EDIT = 9990;
    private final int REQ_CHARGE_BERRY = 9997;
    private final int REQ_CHANGE_PASSWORD = 9995;
    /**
     * This is a result code, not a request code: onActivityResult compares it with resultCode, and
     * a password-screen reply carrying it sends the user back to login.
     */
    private final int RES_EXIT_SERVICE = 4444;
    private final int REQ_PUSH = 9994;
    private final int REQ_PROFILE_FULL_SCREEN = 9993;
    private final int REQ_EXCEPT_FRIEND = 9992;
    private final int REQ_NOTICE = 9991;
    private final int REQ_ALARM_SETTINGS = 9989;

    private final String TAG = "Fragment4";

    private String mParam1;
    private String mParam2;

    private ProgressBar mProgress;

    /**
     * Null until the first "Refresh4" event creates it. After that it holds the request keys, the
     * merged server reply and "curItem" "0", and it is passed whole to the photo viewer and the
     * photo editor.
     */
    HashMap<String, String> mProfileMap;

    CircleImageView mProfileImg;
    private TextView mNickNameTxt;
    private TextView mRegionAgeTxt;
    private TextView mBerryTxt;
    private TextView mLikeCntTxt;

    /**
     * The host activity, set in onAttach and cleared in onDetach; onButtonPressed skips the call
     * while it is null.
     */
    private OnFragmentInteractionListener mListener;

    public Fragment4() {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the arguments bundle, which Android keeps when it re-creates the
     * fragment, so onCreate reads them from there rather than from constructor fields.
     */
    public static Fragment4 newInstance(String param1, String param2) {
        Fragment4 fragment = new Fragment4();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        Log.d("Fragment4", param1);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the empty constructor instead of
        // newInstance; both params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment4, container, false);

        // Every clickable view sends its clicks to this fragment's onClick, which switches on the
        // view id.
        ImageButton pushBtn = (ImageButton) view.findViewById(R.id.fragment4_push_btn);
        pushBtn.setOnClickListener(this);

        mProfileImg = (CircleImageView) view.findViewById(R.id.fragment4_profile_img);
        Button chargeBerryBtn = (Button) view.findViewById(R.id.fragment4_charge_berry_btn);
        Button dormantBtn = (Button) view.findViewById(R.id.fragment4_dormant_btn);
        Button profileEditBtn = (Button) view.findViewById(R.id.fragment4_profile_edit_btn);
        Button profilePhotoEditBtn = (Button) view.findViewById(R.id.fragment4_profile_photo_edit_btn);
        Button alarmSettingBtn = (Button) view.findViewById(R.id.fragment4_alarm_setting_btn);
        Button exceptFriendBtn = (Button) view.findViewById(R.id.fragment4_except_friend_btn);
        Button changePasswordBtn = (Button) view.findViewById(R.id.fragment4_change_password_btn);
        Button noticeBtn = (Button) view.findViewById(R.id.fragment4_notice_btn);
        Button inquiryBtn = (Button) view.findViewById(R.id.fragment4_qnd_btn);

        mProfileImg.setOnClickListener(this);
        chargeBerryBtn.setOnClickListener(this);
        dormantBtn.setOnClickListener(this);
        profileEditBtn.setOnClickListener(this);
        profilePhotoEditBtn.setOnClickListener(this);
        alarmSettingBtn.setOnClickListener(this);
        exceptFriendBtn.setOnClickListener(this);
        changePasswordBtn.setOnClickListener(this);
        noticeBtn.setOnClickListener(this);
        inquiryBtn.setOnClickListener(this);

        mProgress = (ProgressBar) view.findViewById(R.id.fragment_progress);

        mNickNameTxt = (TextView) view.findViewById(R.id.fragment4_profile_nickname_txt);
        mRegionAgeTxt = (TextView) view.findViewById(R.id.fragment4_profile_region_age_txt);
        mBerryTxt = (TextView) view.findViewById(R.id.fragment4_profile_myberry_txt);
        mLikeCntTxt = (TextView) view.findViewById(R.id.fragment4_profile_likecnt_txt);

        return view;
    }

    /**
     * Requests the profile for the stored email on a background task and shows it. The request map
     * is local, so the request does not need mProfileMap's "http" and "email" entries. The reply
     * handler merges into mProfileMap, though, so that field must already exist, which holds after
     * a "Refresh4" event.
     */
    private void InitProfileData(){
        HashMap<String, String> profileMap = new HashMap<>();
        profileMap.put("http", getActivity().getResources().getString(R.string.http_get_profile));
        profileMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
        new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                // A null reply, or one that comes after the screen closed (the fragment is
                // detached), leaves the views unchanged and only hides the progress bar.
                if (data != null && getActivity() != null){
                    // putAll merges rather than replaces, so callers that want only fresh data
                    // clear mProfileMap first, as onActivityResult does.
                    mProfileMap.putAll(data);
                    // The "curItem" value "0" travels with the map into PhotoViewPagerActivity and
                    // JoinMemberPhotoActivity.
                    mProfileMap.put("curItem", "0");
                    // The image URL is the photo base string followed by the file name, e.g. base
                    // + "a.jpg". A missing "mbrPicFlNm1" gives base + "null" through string
                    // concatenation.
                    String url = getActivity().getResources().getString(R.string.http_get_photo);
                    Glide.with(getActivity())
                            .load(url + data.get("mbrPicFlNm1"))
                            .into(mProfileImg);

                    mNickNameTxt.setText(data.get("nicNm"));
                    // Example: areaCd "X" and age "27" show "X|27세", berry "5" shows " 5개", and
                    // likeCnt "3" shows " 3명".
                    mRegionAgeTxt.setText(data.get("areaCd") + "|" + data.get("age") + "세");
                    mBerryTxt.setText(" " + data.get("berry") + "개");
                    mLikeCntTxt.setText(" " + data.get("likeCnt") + "명");
                }
                // Runs after every reply, null included, so the spinner shown in
                // onHttpAsyncTaskPreExecute is hidden again.
                mProgress.setVisibility(View.GONE);
            }

            @Override
            public void onHttpAsyncTaskPreExecute() {
                mProgress.setVisibility(View.VISIBLE);
            }
        }).execute(profileMap);
    }

    @Override
    public void onStart() {
        // Registration lasts only while the fragment is started. The subscriber is not sticky, so
        // a "Refresh4" posted while the fragment is stopped does not reach it.
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, so the handler can touch views and
     * start the request from there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        /* SharedPreferences 수신 유무 */
        if (LoginActivity.mLoginSharedpreferences == null | LoginActivity.mLoginEditor == null) {
            Log.w(TAG, "LoSharedPre Null");
            LoginActivity.mLoginSharedpreferences = getActivity().getSharedPreferences("login_info", Context.MODE_PRIVATE);
            LoginActivity.mLoginEditor = LoginActivity.mLoginSharedpreferences.edit();
        }
        // Only "Refresh4" triggers a load; other messages leave the screen untouched. The new map
        // replaces any previous one, so every old reply key is gone before the new reply is
        // merged.
        if (event.message.equals("Refresh4")){
            mProfileMap = new HashMap<>();
            mProfileMap.put("http", getActivity().getResources().getString(R.string.http_get_profile));
            mProfileMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
            InitProfileData();
        }
    }

    /**
     * Passes a code to the host activity; onActivityResult uses it to send result 99999 upward.
     */
    public void onButtonPressed(int position) {
        if (mListener != null) {
            mListener.onFragmentInteraction(position);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other host fails with a RuntimeException
        // during attach.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.fragment4_push_btn:
                // Each branch starts a screen for a result, using the request code that
                // onActivityResult later matches.
                startActivityForResult(new Intent(getActivity(), PushActivity.class), REQ_PUSH);
                break;
            case R.id.fragment4_profile_img:
                // Passes the current mProfileMap (reply data plus "curItem") as the "map" extra.
                startActivityForResult(new Intent(getActivity(), PhotoViewPagerActivity.class)
                        .putExtra("map", mProfileMap), REQ_PROFILE_FULL_SCREEN);
                break;
            case R.id.fragment4_charge_berry_btn: // 구매
                startActivityForResult(new Intent(getActivity(), ChargeBerryActivity.class),
                        REQ_CHARGE_BERRY);
                break;
            case R.id.fragment4_dormant_btn: // 꿀잠
                startActivityForResult(new Intent(getActivity(), DormantActivity.class),
                        REQ_DORMANT);
                break;
            case R.id.fragment4_profile_edit_btn: // 내 정보 변경
                startActivityForResult(new Intent(getActivity(), ProfileEditActivity.class),
                        REQ_PROFILE_EDIT);
                break;
            case R.id.fragment4_profile_photo_edit_btn: // 프로필 사진 변경
                startActivityForResult(new Intent(getActivity(), JoinMemberPhotoActivity.class)
                        .putExtra("profileMap", mProfileMap), REQ_PROFILE_PHOTO_EDIT);
                break;
            case R.id.fragment4_alarm_setting_btn: // 알림 설정
                startActivityForResult(new Intent(getActivity(), AlarmActivity.class),
                        REQ_ALARM_SETTINGS);
                break;
            case R.id.fragment4_except_friend_btn: // 차단친구 관리
                startActivityForResult(new Intent(getActivity(), ExceptFriendActivity.class),
                        REQ_EXCEPT_FRIEND);
                break;
            case R.id.fragment4_change_password_btn: // 비밀번호 변경
                startActivityForResult(new Intent(getActivity(), ChangePasswordActivity.class),
                        REQ_CHANGE_PASSWORD);
                break;
            case R.id.fragment4_notice_btn: // 공지사항
                startActivityForResult(new Intent(getActivity(), NoticeActivity.class), REQ_NOTICE);
                break;
            // Opens a chooser for a pre-addressed email with a fixed subject; the "message/rfc822"
            // type narrows the choice to apps that handle email. It is not started for a result,
            // so nothing returns to onActivityResult.
            case R.id.fragment4_qnd_btn: // 이메일 전송
                Intent it = new Intent(Intent.ACTION_SEND);
                String[] tos = {"support@service.example"};
                it.putExtra(Intent.EXTRA_EMAIL, tos);
                it.putExtra(Intent.EXTRA_SUBJECT, "우연시 사용하며 문의가 있습니다.");
                it.setType("message/rfc822");
                startActivity(Intent.createChooser(it,"이메일 앱을 선택하세요."));
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch tests the request code and the result code together, so a reply with a
        // different result falls through to later checks. For example, REQ_DORMANT with result
        // 99999 matches none of the first seven branches and reaches the last one.
        if (requestCode == REQ_DORMANT && resultCode == Activity.RESULT_OK){
            // Finishing the host activity also ends this fragment.
            getActivity().finish();
        } else if (requestCode == REQ_PROFILE_EDIT && resultCode == Activity.RESULT_OK){
            // Clearing before the reload drops any keys the new reply may lack, since
            // InitProfileData only merges.
            mProfileMap.clear();
            InitProfileData();
        } else if (requestCode == REQ_CHARGE_BERRY && resultCode == Activity.RESULT_OK){
            mProfileMap.clear();
            InitProfileData();
        } else if (requestCode == REQ_PROFILE_PHOTO_EDIT && resultCode == Activity.RESULT_OK){
            mProfileMap.clear();
            InitProfileData();
        } else if (requestCode == REQ_LIKE_CHAT_SETTING_EDIT && resultCode == Activity.RESULT_OK){
            mProfileMap.clear();
            InitProfileData();
        } else if (requestCode == REQ_ALARM_SETTINGS && resultCode == Activity.RESULT_OK){
            mProfileMap.clear();
            InitProfileData();
        } else if (requestCode == REQ_CHANGE_PASSWORD && resultCode == RES_EXIT_SERVICE){
            // A password-screen reply of 4444 opens LoginActivity and closes the host.
            mProfileMap.clear();
            startActivity(new Intent(getActivity(), LoginActivity.class));
            getActivity().finish();
        } else if (resultCode == 99999) {
            onButtonPressed(resultCode);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int position);
    }
}
