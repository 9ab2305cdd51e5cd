package com.seldatix.varymeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.view.MotionEvent;
import android.widget.TextView;

import com.seldatix.AppHost;
import com.seldatix.interfaces.MessageEvent;
import com.seldatix.server.ReplacementServer;
import com.seldatix.util.CustomViewPager;
import com.tsengvn.typekit.Typekit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/** The main screen: tabs and bottom bar, refresh events, launch extras, the chat badge, forced logout, back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The member whose login the main screen is built for in every test here.
     */
    private static final String MINHO = "minho@ourlg.example";
    private ReplacementServer mServer;
    /**
     * Event messages in arrival order; assertions read the newest one or search the whole list,
     * because startup posts refreshes of its own.
     */
    private final List<String> mEvents = new ArrayList<>();

    /** Hears the refresh events the tabs get. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        mEvents.add(event.message);
    }

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startServerWhenFree();
        // The default bus is shared by the whole process, so tearDown must unregister; otherwise
        // the next test's register would fail on a subscriber already registered.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // JUnit still runs this when setUp threw before the server was assigned, so mServer can be
        // null here.
        if (mServer != null) mServer.stop();
    }

    /** A member logged in on this device (today's event page already seen unless showEvent), and the main screen built for it. */
    static ActivityController<MainActivity> main(String email, Intent intent, boolean showEvent) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric builds a new Application for each test, but these static fields keep the
        // previous test's objects until they are cleared.
        LoginActivity.mLoginSharedpreferences = null;
        LoginActivity.mLoginEditor = null;
        // commit writes at once, so the activity reads these values when it is built;
        // oneDayInvisible is the inverse of showEvent.
        app.getSharedPreferences("login_info", Activity.MODE_PRIVATE).edit()
                .putString("email", email).putBoolean("oneDayInvisible", !showEvent).commit();
        // setClass changes the caller's intent in place, so the extras it carries reach
        // MainActivity; setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
    }

    private static int iconRes(BottomNavigationView bar, int item) {
        // The resource the icon was inflated from is how the badge icon is told apart from the
        // plain selector.
        return shadowOf(bar.getMenu().getItem(item).getIcon()).getCreatedFromResId();
    }

    /** Each receiver the screens registered hears only senders holding the app's signature permission. */
    static void receiversHearOnlyTheApp() {
        List<ShadowApplication.Wrapper> receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers();
        // Without this check, an empty list would let the loop pass without testing anything.
        assertFalse(receivers.isEmpty());
        for (ShadowApplication.Wrapper receiver : receivers) {
            assertEquals(Manifest.permission.C2D_MESSAGE, receiver.broadcastPermission);
        }
    }

    private static void broadcast(String action) {
        // Every action the app listens for carries this package prefix; the short idle lets the
        // receiver run.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.seldatix.varymeeting." + action));
        AppHost.idleFor(50);
    }

    /**
     * A tap on the bar turns the pager, a swipe turns the bar; each page change posts its refresh. A new chat badges
     * the chat tab unless it shows, and opening it clears the badge. Back twice leaves.
     */
    @Test
    public void tabsFollowTheBarBothWays() throws Exception {
        MainActivity main = main(MINHO, new Intent(), false).get();
        CustomViewPager pager = main.findViewById(R.id.main_viewpager);
        BottomNavigationView bar = main.findViewById(R.id.navigation);
        AppHost.idleFor(300);
        broadcast("receive_chat");
        // Item 2 is the chat tab, and it is not showing, so the new chat puts the badge on it.
        assertEquals(R.drawable.home3_new_1, iconRes(bar, 2));

        main.findViewById(R.id.navigation_home2).performClick();
        AppHost.idleFor(50);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(bar.getMenu().getItem(1).isChecked());
        // The refresh name follows the page: page index 1 posts "Refresh2".
        assertEquals("Refresh2", mEvents.get(mEvents.size() - 1));

        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            // x runs 0.9, 0.5, 0.1, then 0.1 of the width (Math.min caps i at 2), so the up event
            // lands where the last move did: a right-to-left swipe of 80% that moves the pager
            // from page 1 to page 2.
            float x = pager.getWidth() * (0.9f - Math.min(i, 2) * 0.4f);
            // Every event shares down time t, and the events fall 50 ms apart.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], x, pager.getHeight() / 2f, 0));
        }
        // Gives the page settle animation time to finish before the page is read.
        AppHost.idleFor(500);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(bar.getMenu().getItem(2).isChecked());
        assertEquals("Refresh3", mEvents.get(mEvents.size() - 1));
        // Opening the chat tab put back the plain selector in place of the badge.
        assertEquals(R.drawable.selector_navi3, iconRes(bar, 2));
        broadcast("receive_chat_room");
        // With the chat tab showing, the receive_chat_room broadcast leaves the plain icon.
        assertEquals(R.drawable.selector_navi3, iconRes(bar, 2));

        assertEquals(Typekit.getInstance().get(Typekit.Style.Normal),
                ((TextView) main.findViewById(R.id.fragment1_nickname1_txt)).getTypeface());
        main.onBackPressed();
        // The first back press does not leave; only a second one finishes the screen.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Push extras at launch and on a new intent: NM and CM badge and open the chat tab with their refresh, LK the list tab. */
    @Test
    public void launchExtrasAndNewIntent() {
        ActivityController<MainActivity> controller = main(MINHO, new Intent().putExtra("NM", true), false);
        CustomViewPager pager = controller.get().findViewById(R.id.main_viewpager);
        BottomNavigationView bar = controller.get().findViewById(R.id.navigation);
        AppHost.idleFor(1000);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(bar.getMenu().getItem(2).isChecked());
        // The list is searched because other refreshes may be posted after this one.
        assertTrue(mEvents.contains("Refresh3S"));

        // newIntent hands the extras to the running activity rather than building a new one.
        controller.newIntent(new Intent().putExtra("LK", true));
        AppHost.idleFor(1000);
        assertEquals(1, pager.getCurrentItem());
        controller.newIntent(new Intent().putExtra("CM", true));
        // The badge is set as soon as the intent arrives, before the tab changes; the next
        // assertions show it cleared once the tab opens.
        assertEquals(R.drawable.home3_new_1, iconRes(bar, 2));
        AppHost.idleFor(1000);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(mEvents.contains("Refresh3L"));
        assertEquals(R.drawable.selector_navi3, iconRes(bar, 2));
    }

    /** Another device logged in: the finish broadcast, or 99999 from the event page or a tab's screen on top, forces the logout. */
    @Test
    public void forcedLogout() throws Exception {
        ActivityController<MainActivity> first = main(MINHO, new Intent(), false);
        // Checked while the first screen's receivers are registered.
        receiversHearOnlyTheApp();
        broadcast("finish");
        assertLogoutDialog(first.get());
        first.pause().stop().destroy();

        ActivityController<MainActivity> withEvent = main(MINHO, new Intent(), true);
        // With showEvent set, the screen on top is the event page.
        childForcesLogout(withEvent, AppHost.next(1000));
        withEvent.pause().stop().destroy();

        ActivityController<MainActivity> controller = main(MINHO, new Intent(), false);
        // The push button opens a tab's screen on top of the main one.
        controller.get().findViewById(R.id.fragment1_push_btn).performClick();
        childForcesLogout(controller, AppHost.next(1000));
    }

    /** The finish broadcast reaches the child on top while the main screen is paused; the child's 99999 comes back. */
    private static void childForcesLogout(ActivityController<MainActivity> main, Activity child) {
        // Main is paused so the screen on top handles the broadcast, as it would on a device.
        main.pause();
        broadcast("finish");
        assertTrue(child.isFinishing());
        // Hands the child's result to the main screen; the dialog is expected only after the
        // resume.
        AppHost.returnResult(main.get(), child);
        main.resume();
        assertLogoutDialog(main.get());
    }

    private static void assertLogoutDialog(MainActivity main) {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog must be the one for another device's login, not just any alert.
        assertEquals("다른 기기 로그인", shadowOf(dialog).getTitle().toString());
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(50);
        assertTrue(main.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
