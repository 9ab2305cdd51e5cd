/*
 * Follows the app's start under Robolectric with native graphics: the launcher activity is looked
 * up in the manifest through the package manager, the intro hands on to the login screen after its
 * delay, the permission guide comes first, and the granted system request shows the login form.
 * Each screen reached is drawn at 480x800 into a PNG under target/screens. The other tests check
 * the intro's timed handover when it is recreated, left with back, offline, or started with the DC
 * extra; the looper is advanced with AppHost.idleFor past the 2 s.
 */
package com.seldatix.varymeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;

import com.seldatix.AppHost;
import com.seldatix.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start, as the README runs it: the host's part (the replacement server, the billing stand-in), the
 * launcher activity of the manifest, the looper past the intro's 2 s, and a PNG of each screen it reaches under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        try {
            // A BindException means a server already listens on the port; the tests then use that
            // one and mServer stays null.
            mServer = AppHost.startServer();
        } catch (java.net.BindException e) {
            mServer = null; // the README's server is already running on the port
        }
        AppHost.registerBilling();
    }

    @After
    public void tearDown() {
        // The null check covers the BindException case, where the running server is not this
        // test's to stop.
        if (mServer != null) mServer.stop();
    }

    /** The manifest's MAIN/LAUNCHER activity, started as the launcher does. */
    private static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Exactly one activity of this package may answer MAIN/LAUNCHER, otherwise the test fails
        // before starting anything.
        assertEquals(1, found.size());
        // The explicit component from the lookup makes AppHost.start open the same class the
        // launcher would.
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        return AppHost.start(main);
    }

    static void shot(Activity activity, String name) throws Exception {
        View v = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 480x800 px so its drawing fills the
        // bitmap of that size.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality of 100 has no effect on it.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Launcher -> intro -> permission guide -> system request (granted) -> login screen. */
    @Test
    public void start() throws Exception {
        Activity intro = launch();
        assertTrue(intro instanceof IntroActivity);
        shot(intro, "1-intro");

        // 5000 ms covers the intro's 2 s delay before the login screen starts.
        LoginActivity login = AppHost.next(5000);
        assertNotNull("the intro hands on to the login screen", login);
        assertTrue(intro.isFinishing());

        // The guide is started after the login screen, so it comes second in the queue of started
        // activities.
        PermissionActivity guide = AppHost.next(1000);
        assertNotNull("missing permissions bring the guide first", guide);
        shot(guide, "2-permission");
        guide.findViewById(R.id.permission_ok_btn).performClick();
        AppHost.returnResult(login, guide);

        String[] asked = shadowOf(login).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every asked
        // permission reads as granted.
        int[] granted = new int[asked.length];
        // The request result is handed to the login screen by hand, with the request code the
        // shadow recorded.
        login.onRequestPermissionsResult(shadowOf(login).getLastRequestedPermission().requestCode, asked, granted);
        AppHost.idleFor(200);
        shot(login, "3-login");
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_linear).getVisibility());
    }

    /** Turned during the intro's 2 s, the intro opens the login screen once; left with back, not at all. */
    @Test
    public void introGoneOpensNoLogin() throws Exception {
        // Recreated during the delay, the intro must still start the login screen only once,
        // checked by the two reads below.
        Robolectric.buildActivity(IntroActivity.class).setup().recreate();
        AppHost.idleFor(2500);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ActivityController<IntroActivity> left = Robolectric.buildActivity(IntroActivity.class).setup();
        // Back followed by a full teardown; 2.5 s later nothing may have been started.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        AppHost.idleFor(2500);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Without a network the intro says so and stays until its button closes it. */
    @Test
    public void noNetworkShowsDialog() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Both network types set to null leave the intro with no connection.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("네트워크 연결 상태 확인 후 다시 시도해 주십시오.", shadowOf(dialog).getMessage().toString());
        // Past the intro's delay nothing was started: the dialog holds the intro.
        AppHost.idleFor(2500);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(50);
        assertTrue(intro.isFinishing());
    }

    /** Started by the push service after another device logged in (extra DC): blanks the stored e-mail and exits. */
    @Test
    public void deviceChangedBlanksEmailAndExits() throws Exception {
        LoginActivity.mLoginSharedpreferences = null;
        LoginActivity.mLoginEditor = null;
        RuntimeEnvironment.getApplication().getSharedPreferences("login_info", 0).edit()
                .putString("email", "sora@ourlg.example").commit();
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class).putExtra("DC", true));
        assertEquals("기기가 변경되었습니다.\n다시 실행하여 로그인 해주세요.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The e-mail is kept as an empty string, not removed, since a missing key would give the
        // null default here.
        assertEquals("", LoginActivity.mLoginSharedpreferences.getString("email", null));
        AppHost.idleFor(2500);
        // The intro ends by killing its own process, which ShadowProcess records.
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
