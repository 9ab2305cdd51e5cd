/*
 * Hosts the four main pages in a swipeable pager and keeps it in step with a bottom navigation
 * bar. Intent extras, fragment callbacks and tab taps pick a page, then a string MessageEvent
 * naming that page is posted on EventBus. The delays before those posts give the pager time to
 * settle. On start it may force a temporary-password change dialog and open an event screen for
 * result. While resumed it listens for two broadcasts: a forced logout that returns the user to
 * login, and new-chat notices that mark the third tab.
 */
package com.seldatix.varymeeting;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.multidex.MultiDex;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tsengvn.typekit.Typekit;
import com.tsengvn.typekit.TypekitContextWrapper;
import com.seldatix.interfaces.MessageEvent;
import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.util.BackPressCloseHandler;
import com.seldatix.util.ConvertSHA256;
import com.seldatix.util.CustomViewPager;
import com.seldatix.util.MultipartHttpAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends FragmentActivity implements View.OnClickListener,
        Fragment1.OnFragmentInteractionListener, Fragment2.OnFragmentInteractionListener,
        Fragment3.OnFragmentInteractionListener, Fragment4.OnFragmentInteractionListener{

    private final String TAG = "MainActivity";
    /**
     * Static flag set true in onCreate and onResume and false only in onDestroy, so other classes
     * can tell whether this screen exists; it stays true while the screen is paused.
     */
    public static boolean MainActivityOn = false;
    /**
     * Codes the fragments pass to onFragmentInteraction; GO_FRAGMENT3 and GO_FRAGMENT3S lead to
     * the same result, page 2 with a Refresh3S event.
     */
    private final int GO_FRAGMENT1 = 1111, GO_FRAGMENT3 = 3333, GO_FRAGMENT3S = 33333, GO_FRAGMENT3L = 33334;
    private final int REQ_LOGIN_EVENT = 1001;
    /**
     * Serves both as an onFragmentInteraction code and as the result code the event screen
     * returns; onActivityResult maps the second onto the first, so both paths show the same logout
     * dialog.
     */
    public static final int REQ_OTHER_LOGIN = 99999;


    /**
     * The pager widget, which handles animation and allows swiping horizontally between the pages.
     */
    private CustomViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;
    private BottomNavigationView mNavigation;

    /**
     * The four page fragments in page order. The adapter hands out these same instances by index,
     * so the order must match navigation menu items 0 to 3.
     */
    ArrayList<Fragment> mFragmentArray;

    /**
     * Must equal mFragmentArray's size and the number of menu items, since a pager position
     * indexes both.
     */
    private final int NUM_PAGES = 4;

    private BackPressCloseHandler backPressCloseHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MainActivityOn = true;
        // Registers a bundled font for normal and bold text; it reaches views through the
        // TypekitContextWrapper set in attachBaseContext.
        Typekit.getInstance()
                .addNormal(Typekit.createFromAsset(this, "NanumBarunGothic.ttf"))
                .addBold(Typekit.createFromAsset(this, "NanumBarunGothic.ttf"));

        // Setting the status bar color needs API 21; older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorBasicBtn));
        }

        // LoginActivity's static preferences can be null when LoginActivity has not run in this
        // process. Reopening the same login_info file lets the password change and the
        // oneDayInvisible check below read stored values.
        if (LoginActivity.mLoginSharedpreferences == null || LoginActivity.mLoginEditor == null) {
            Log.w(TAG, "LoSharedPre Null");
            LoginActivity.mLoginSharedpreferences = getSharedPreferences("login_info", Activity.MODE_PRIVATE);
            LoginActivity.mLoginEditor = LoginActivity.mLoginSharedpreferences.edit();
        }

        backPressCloseHandler = new BackPressCloseHandler(this);

        mFragmentArray = new ArrayList<>();
        mFragmentArray.add(new Fragment1());
        mFragmentArray.add(new Fragment2());
        mFragmentArray.add(new Fragment3());
        mFragmentArray.add(new Fragment4());

        Intent intentCheck = getIntent();

        // Reports OK to any screen that started this one for result.
        setResult(Activity.RESULT_OK);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (CustomViewPager) findViewById(R.id.main_viewpager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // A limit of 3 keeps all four pages created at once, so none is torn down while the user
        // swipes between them.
        mPager.setOffscreenPageLimit(3);
        mPager.addOnPageChangeListener(onPageChangeListener);

        mNavigation = (BottomNavigationView) findViewById(R.id.navigation);
        mNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Launch extras pick a start page: NM and CM mark the third tab's icon as new and open
        // page 2 with Refresh3S or Refresh3L, and LK opens page 1. Only the first true extra is
        // handled, and the 900 ms delay lets the pager finish setting up first.
        if (intentCheck.getBooleanExtra("NM", false)) {
            mNavigation.getMenu().getItem(2).setIcon(R.drawable.home3_new_1);
            mPager.postDelayed(new Runnable() {public void run() {
                mPager.setCurrentItem(2, true);
                EventBus.getDefault().post(new MessageEvent("Refresh3S"));
            }}, 900);
        } else if (intentCheck.getBooleanExtra("CM", false)) {
            mNavigation.getMenu().getItem(2).setIcon(R.drawable.home3_new_1);
            mPager.postDelayed(new Runnable() {public void run() {
                mPager.setCurrentItem(2, true);
                EventBus.getDefault().post(new MessageEvent("Refresh3L"));
            }}, 900);
        } else if (intentCheck.getBooleanExtra("LK", false)) {
            mPager.postDelayed(new Runnable() {public void run() {
                mPager.setCurrentItem(1, true);
            }}, 900);
        }

        Log.d(TAG, "tmpPwdYn "+intentCheck.getBooleanExtra("tmpPwdYn", false));
        // When the login flagged a temporary password, a non-cancelable dialog stays up until the
        // password is changed successfully.
        if (intentCheck.getBooleanExtra("tmpPwdYn", false)) {

            final Dialog dialog = new Dialog(this);

            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.main_repwd_dialog);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().getAttributes().gravity = Gravity.CENTER;

            final EditText oldInput = (EditText) dialog.findViewById(R.id.main_repwd_oldpw_input);
            final EditText newInput = (EditText) dialog.findViewById(R.id.main_repwd_newpw_input);
            final EditText reNewInput = (EditText) dialog.findViewById(R.id.main_repwd_re_newpw_input);
            Button rePwdBtn = (Button) dialog.findViewById(R.id.main_repwd_change_btn);

            rePwdBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The http entry names the endpoint and the rest are form fields. Both
                    // passwords are sent as SHA-256 hashes of the typed text, never as plain text.
                    HashMap<String, String> changeMap = new HashMap<>();
                    changeMap.put("http", getResources().getString(R.string.http_change_pwd));
                    changeMap.put("email", LoginActivity.mLoginSharedpreferences.getString("email", ""));
                    changeMap.put("tmpPwdYn", "N");
                    changeMap.put("pwd", new ConvertSHA256().convert_SHA256(oldInput.getText().toString()));

                    // Passwords must be 6 to 12 characters long
                    if (oldInput.getText().toString().length() > 5 && oldInput.getText().toString().length() < 13) {
                        if (oldInput.getText().toString().equals(newInput.getText().toString())) {
                            Toast.makeText(MainActivity.this, "기존 비밀번호와 다른 비밀번호를 입력하세요.", Toast.LENGTH_SHORT).show();
                            newInput.setText("");
                            reNewInput.setText("");
                            newInput.requestFocus();
                            return;
                        } else if (newInput.getText().toString().length() > 5 && newInput.getText().toString().length() < 13) {
                            if (newInput.getText().toString().equals(reNewInput.getText().toString())) {
                                // chgPwd is added only after every check passes, so any request
                                // that is sent carries it.
                                changeMap.put("chgPwd", new ConvertSHA256().convert_SHA256(reNewInput.getText().toString()));
                            } else {
                                Toast.makeText(MainActivity.this, "새로운 비밀번호가 일치하지 않습니다.", Toast.LENGTH_SHORT).show();
                                reNewInput.setText("");
                                reNewInput.requestFocus();
                                return;
                            }
                        } else {
                            Toast.makeText(MainActivity.this, "새로운 비밀번호는 6~12자로 영문, 숫자를 섞어서 입력해주세요.", Toast.LENGTH_SHORT).show();
                            newInput.setText("");
                            reNewInput.setText("");
                            newInput.requestFocus();
                            return;
                        }
                    } else {
                        Toast.makeText(MainActivity.this, "기존 비밀번호를 6~12자로 정확히 입력하세요.", Toast.LENGTH_SHORT).show();
                        oldInput.setText("");
                        oldInput.requestFocus();
                        return;
                    }

                    // Sends the change in the background; the listener receives the server reply
                    // as a map.
                    new MultipartHttpAsyncTask(
                            new OnHttpAsyncTaskListener() {

                                @Override
                                public void onHttpAsyncTaskPreExecute() {

                                }

                                @Override
                                public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {

                                    try {
                                        // On M.LOGIN.C01 the stored temporary-password markers are
                                        // removed, so the dialog is not forced on the next start,
                                        // and the dialog closes. On M.LOGIN.L07 the old-password
                                        // field is cleared. Any other code leaves the dialog open
                                        // with no message.
                                        if (data.get("cmCode").equals("M.LOGIN.C01")) {
                                            LoginActivity.mLoginEditor.remove("tmpPwdYn");
                                            LoginActivity.mLoginEditor.remove("tmpPwd");
                                            LoginActivity.mLoginEditor.apply();

                                            Toast.makeText(MainActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                                            dialog.dismiss();

                                        } else if (data.get("cmCode").equals("M.LOGIN.L07")) {
                                            Toast.makeText(MainActivity.this, data.get("cmMsg"), Toast.LENGTH_SHORT).show();
                                            oldInput.setText("");
                                            oldInput.requestFocus();
                                        }
                                    } catch (NullPointerException npe) {
                                        Toast.makeText(MainActivity.this, "잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                    ).execute(changeMap);

                }
            });

            dialog.show();
        }



        // Unless the user chose to hide it for a day, opens the event screen; its result returns
        // to onActivityResult under REQ_LOGIN_EVENT.
        if (!LoginActivity.mLoginSharedpreferences.getBoolean("oneDayInvisible", false)) {
            Intent loginEventIntent = new Intent(MainActivity.this, LoginEventActivity.class);
            startActivityForResult(loginEventIntent, REQ_LOGIN_EVENT);
        }
    }

    @Override
    public void onClick(View v) {


    }

    /**
     * Serves the prebuilt fragments from mFragmentArray by position instead of creating new ones.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentArray.get(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        /**
         * Returning null here and doing nothing in restoreState means the adapter keeps no saved
         * page state, so pages always come from mFragmentArray.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }

    /**
     * Keeps the bottom bar in step with swipes and posts a refresh event for the page now shown.
     */
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Checking the menu item here covers swipes, which never pass through the navigation
            // listener.
            mNavigation.getMenu().getItem(position).setChecked(true);
            // Each position posts its own event name: Refresh1 to Refresh4 for positions 0 to 3.
            switch (position) {
                case 0:
                    Log.d(TAG, "onPageSelected1 " + position);
                    EventBus.getDefault().post(new MessageEvent("Refresh1"));
                    break;
                case 1:
                    Log.d(TAG, "onPageSelected2 " + position);
                    EventBus.getDefault().post(new MessageEvent("Refresh2"));
                    break;
                case 2:
                    Log.d(TAG, "onPageSelected3 " + position);
                    EventBus.getDefault().post(new MessageEvent("Refresh3"));
                    // Visiting the third page swaps its new-chat icon back to the normal selector.
                    mNavigation.getMenu().getItem(2).setIcon(R.drawable.selector_navi3);
                    break;
                case 3:
                    Log.d(TAG, "onPageSelected4 " + position);
                    EventBus.getDefault().post(new MessageEvent("Refresh4"));
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Tab taps only move the pager; onPageSelected then syncs the bar and posts the refresh, so
     * taps and swipes end up on the same path.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home1:
                    mPager.setCurrentItem(0, true);
                    return true;
                case R.id.navigation_home2:
                    mPager.setCurrentItem(1, true);
                    return true;
                case R.id.navigation_home3:
                    mPager.setCurrentItem(2, true);
                    return true;
                case R.id.navigation_home4:
                    mPager.setCurrentItem(3, true);
                    return true;
            }
            // Returning false for an unknown id leaves that item unselected.
            return false;
        }
    };

    @Override
    public void onFragmentInteraction(int position) {
        if (position == GO_FRAGMENT3S || position == GO_FRAGMENT3) {
            mNavigation.getMenu().getItem(2).setChecked(true);
            mPager.setCurrentItem(2, true);
            // A worker thread waits 500 ms so the page switch settles before the event is posted;
            // the post is made from that background thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        EventBus.getDefault().post(new MessageEvent("Refresh3S"));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else if (position == GO_FRAGMENT3L) {
            mNavigation.getMenu().getItem(2).setChecked(true);
            mPager.setCurrentItem(2, true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        EventBus.getDefault().post(new MessageEvent("Refresh3L"));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else if (position == GO_FRAGMENT1) {
            mNavigation.getMenu().getItem(0).setChecked(true);
            mPager.setCurrentItem(0, true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        EventBus.getDefault().post(new MessageEvent("Refresh1"));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else if (position == REQ_OTHER_LOGIN) {

            // The dialog cannot be cancelled; its only button opens login and finishes this
            // screen.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);

            alertDialog.setTitle("다른 기기 로그인");
            alertDialog.setMessage("다른 기기에서 로그인하여 현재 기기에서 로그아웃합니다.");
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton("로그아웃", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    finish();
                    dialog.dismiss();
                }
            });

            alertDialog.show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Same routing as in onCreate for an intent delivered to the running instance. setIntent
        // is not called, so getIntent still returns the original launch intent.
        if (intent.getBooleanExtra("NM", false)) {
            mNavigation.getMenu().getItem(2).setIcon(R.drawable.home3_new_1);
            mPager.postDelayed(new Runnable() {public void run() {
                mPager.setCurrentItem(2, true);
                EventBus.getDefault().post(new MessageEvent("Refresh3S"));
            }}, 900);
        } else if (intent.getBooleanExtra("CM", false)) {
            mNavigation.getMenu().getItem(2).setIcon(R.drawable.home3_new_1);
            mPager.postDelayed(new Runnable() {public void run() {
                mPager.setCurrentItem(2, true);
                EventBus.getDefault().post(new MessageEvent("Refresh3L"));
            }}, 900);
        } else if (intent.getBooleanExtra("LK", false)) {
            mPager.postDelayed(new Runnable() {public void run() {
                mPager.setCurrentItem(1, true);
            }}, 900);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Typekit fonts reach inflated views. MultiDex is
        // installed here, before onCreate, so classes in secondary dex files can load.
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }

    @Override
    public void onBackPressed() {
        // Back presses go to BackPressCloseHandler instead of the default finish.
        backPressCloseHandler.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The event screen closes with 99999 when the finish broadcast reached it instead of
        // this paused screen.
        if (requestCode == REQ_LOGIN_EVENT && resultCode == REQ_OTHER_LOGIN) {
            onFragmentInteraction(REQ_OTHER_LOGIN);
        }
    }

    /**
     * Receives the forced-finish broadcast while this screen is resumed and shows the same logout
     * dialog as onFragmentInteraction.
     */
    BroadcastReceiver ForcedFinishBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);

            alertDialog.setTitle("다른 기기 로그인");
            alertDialog.setMessage("다른 기기에서 로그인하여 현재 기기에서 로그아웃합니다.");
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton("로그아웃", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    finish();
                    dialog.dismiss();
                }
            });

            alertDialog.show();
        }
    };

    BroadcastReceiver NewChatBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Marks the third tab only when it is not the current page; opening that page resets
            // the icon in onPageSelected.
            if (!mNavigation.getMenu().getItem(2).isChecked()) {
                mNavigation.getMenu().getItem(2).setIcon(R.drawable.home3_new_1);
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so the receivers are active only while this
        // screen is in front. Unregistering a receiver that is not registered throws, so the two
        // methods must stay paired.
        unregisterReceiver(ForcedFinishBroadcast);
        unregisterReceiver(NewChatBroadcast);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivityOn = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.seldatix.varymeeting.finish");
        // Only senders holding the app's C2D_MESSAGE permission can deliver these broadcasts.
        registerReceiver(ForcedFinishBroadcast, filter, Manifest.permission.C2D_MESSAGE, null);

        IntentFilter chatFilter = new IntentFilter();
        chatFilter.addAction("com.seldatix.varymeeting.receive_chat");
        chatFilter.addAction("com.seldatix.varymeeting.receive_chat_room");
        registerReceiver(NewChatBroadcast, chatFilter, Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    protected void onDestroy() {
        MainActivityOn = false;
        // Clears all of this app's notifications when the screen is destroyed.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        super.onDestroy();
    }
}
