/*
 * Drives the my-page tab of MainActivity under Robolectric, against a server that is started
 * before each test and stopped after it. setUp uses signIn to fill LoginActivity's static prefs
 * and editor, so MainActivity finds a logged-in e-mail without a login screen ever running.
 * openMyPage then switches to tab 4 and waits for the profile to be drawn. The helpers are public
 * and static so the settings screens' tests can build the same state. The tests check the profile
 * shown, the intents for the photo viewer and the mail chooser, a reply that arrives after the
 * screen is destroyed, and how child results are handled.
 */
package com.seldatix.varymeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.seldatix.AppHost;
import com.seldatix.server.ReplacementServer;
import com.seldatix.util.PhotoViewPagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** Tab 4 (my page) inside MainActivity, as after sora's login; its helpers serve the settings screens' tests. */
@RunWith(RobolectricTestRunner.class)
public class Fragment4Test {

    public static final String SORA = "sora@ourlg.example";
    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server; tearDown stops it again.
        mServer = AppHost.startServerWhenFree();
        AppHost.registerBilling();
        signIn(SORA);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** The state a login leaves: the member's e-mail in LoginActivity's prefs (the event page hidden for today). */
    public static void signIn(String email) {
        // The static fields are set directly because MainActivity and the tests read
        // LoginActivity.mLoginSharedpreferences even though no login screen has run; mode 0 is
        // MODE_PRIVATE.
        LoginActivity.mLoginSharedpreferences = RuntimeEnvironment.getApplication().getSharedPreferences("login_info", 0);
        LoginActivity.mLoginEditor = LoginActivity.mLoginSharedpreferences.edit();
        // commit() writes synchronously, so the values are stored before the next activity is
        // built.
        LoginActivity.mLoginEditor.putString("email", email).putBoolean("oneDayInvisible", true).commit();
    }

    /** The main screen after login, on tab 4 with the own profile loaded. */
    public static MainActivity openMyPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_home4).performClick();
        // The like count stays empty until the profile reply has been applied, so a non-empty
        // value marks the end of loading; the assert fails if that takes more than 5 seconds.
        assertTrue(AppHost.idleUntil(() -> text(main, R.id.fragment4_profile_likecnt_txt).length() > 0, 5000));
        // Drops the activities recorded while loading, so the AppHost.next call in open returns
        // only the screen the tapped button started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return main;
    }

    /** Taps a button of my page and starts the screen it asks for. */
    public static <T extends Activity> T open(MainActivity main, int button) throws Exception {
        main.findViewById(button).performClick();
        // The returned type is inferred from the variable the caller assigns it to.
        return AppHost.next(1000);
    }

    public static boolean toasted(String text) {
        // Only the latest toast is compared, so an earlier matching toast that was followed by
        // another one does not count; after 5 seconds it returns false instead of failing.
        return AppHost.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    public static String text(Activity a, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not in the layout.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void myPageShowsOwnProfileOpensPhotoAndMail() throws Exception {
        // The like is set before the screen opens, so the like count checked below comes from this
        // single call.
        mServer.call("set_like", "email", "minho@ourlg.example", "tarMbrCd", mServer.mbrCd(SORA), "chatTyp", "01");
        MainActivity main = openMyPage();
        assertEquals("소라", text(main, R.id.fragment4_profile_nickname_txt));
        // The age is matched by pattern rather than as fixed text, so any two-digit age passes.
        assertTrue(text(main, R.id.fragment4_profile_region_age_txt).matches("서울\\|\\d\\d세"));
        assertEquals(" 100개", text(main, R.id.fragment4_profile_myberry_txt));
        assertEquals(" 1명", text(main, R.id.fragment4_profile_likecnt_txt));

        PhotoViewPagerActivity viewer = open(main, R.id.fragment4_profile_img);
        // The viewer receives the whole profile map as a serializable extra; only the first
        // picture's file name is checked, and only by its extension.
        assertTrue(((String) ((HashMap<?, ?>) viewer.getIntent().getSerializableExtra("map")).get("mbrPicFlNm1")).endsWith(".jpg"));
        assertEquals("소라", text(viewer, R.id.photo_viewpager_top_txt));

        main.findViewById(R.id.fragment4_qnd_btn).performClick();
        // The shadow records started intents in order; the first one is the chooser that wraps the
        // send intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@service.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("우연시 사용하며 문의가 있습니다.", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** The screen closed while my page's profile request runs: the late reply is let go. */
    @Test
    public void replyAfterTheScreenClosed() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the main screen's startup requests finish before tab 4 starts its profile request.
        AppHost.idleFor(1000);
        main.get().findViewById(R.id.navigation_home4).performClick();
        // Destroys the activity while that request is still running; the test passes as long as
        // nothing throws while the looper idles afterwards.
        main.pause().stop().destroy();
        AppHost.idleFor(1000);
    }

    /** A charge that returns RESULT_OK reloads the profile, another result doesn't; 99999 goes on to the host's logout. */
    @Test
    public void childResultsReloadOrLogOut() throws Exception {
        MainActivity main = openMyPage();
        Activity charge = open(main, R.id.fragment4_charge_berry_btn);
        // Berries are added on the server while the charge screen is open, so a reload would show
        // the new count and a skipped reload would not.
        mServer.call("set_use_coupon", "email", SORA, "copnNo", "WELCOME50");
        charge.setResult(Activity.RESULT_CANCELED);
        AppHost.returnResult(main, charge);
        // A fixed wait, because there is no change to wait for: the count must stay at 100.
        AppHost.idleFor(300);
        assertEquals(" 100개", text(main, R.id.fragment4_profile_myberry_txt));
        charge = open(main, R.id.fragment4_charge_berry_btn);
        charge.setResult(Activity.RESULT_OK);
        AppHost.returnResult(main, charge);
        // 100 berries before plus the coupon's 50 gives the 150 expected once the profile reloads.
        assertTrue(AppHost.idleUntil(() -> text(main, R.id.fragment4_profile_myberry_txt).equals(" 150개"), 5000));

        Activity notice = open(main, R.id.fragment4_notice_btn);
        notice.setResult(99999);
        AppHost.returnResult(main, notice);
        // Only the dialog's message is checked; none of its buttons is pressed.
        assertEquals("다른 기기에서 로그인하여 현재 기기에서 로그아웃합니다.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
