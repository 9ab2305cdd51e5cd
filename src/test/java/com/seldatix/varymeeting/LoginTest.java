/*
 * Exercises LoginActivity end to end under Robolectric: runtime permissions, automatic login from
 * a stored e-mail, and manual login through the real input fields. Each test runs against a fresh
 * server whose account states are set up first with mServer.call. setUp clears LoginActivity's
 * static prefs and editor so that no test sees another test's login. open grants every permission
 * before building the screen, so the guide is skipped. logIn waits for the enter button to be
 * enabled again as the sign that the reply was handled, and send posts one request through
 * MultipartHttpAsyncTask the way the screens do. Results are read from started-activity intents,
 * toasts, dialogs and the stored prefs.
 */
package com.seldatix.varymeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.seldatix.AppHost;
import com.seldatix.join.JoinMemberBasicActivity;
import com.seldatix.server.ReplacementServer;
import com.seldatix.settings.DormantClearActivity;
import com.seldatix.interfaces.OnHttpAsyncTaskListener;
import com.seldatix.util.ConvertSHA256;
import com.seldatix.util.MultipartHttpAsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The login screen: permissions, automatic login, manual login and every reply branch, against the server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Seven permissions; index 3, READ_PHONE_STATE, is the one the permission tests deny.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS};
    static final String SORA = "sora@ourlg.example";

    private ReplacementServer mServer;
    /**
     * JUnit builds a new test instance for each test, so this is read from the current test's
     * application every time.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Static fields outlive a single test in the same JVM, so they are reset here; the screen
        // under test assigns them again.
        LoginActivity.mLoginSharedpreferences = null;
        LoginActivity.mLoginEditor = null;
        mServer = AppHost.startServerWhenFree();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    static LoginActivity open(Intent extras) {
        // With everything granted, the permission guide is not started and the form can be used at
        // once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        return Robolectric.buildActivity(LoginActivity.class, extras).setup().get();
    }

    /** Types into the real fields, taps the button and waits for the reply (the button is enabled again). */
    static void logIn(LoginActivity login, String email, String pwd) {
        ((EditText) login.findViewById(R.id.login_activity_email_input)).setText(email);
        ((EditText) login.findViewById(R.id.login_activity_pw_input)).setText(pwd);
        View enter = login.findViewById(R.id.activity_login_enter_btn);
        enter.performClick();
        // If an input check refuses before sending, the button is never disabled and the wait ends
        // at once; otherwise it ends when the reply handling enables it again, or the test fails
        // after 5 seconds.
        assertTrue("reply", AppHost.idleUntil(enter::isEnabled, 5000));
    }

    /** One call through the app's own task class, as the screens send it. */
    static HashMap<String, String> send(int http, String... keyValues) {
        HashMap<String, String> map = new HashMap<>();
        // The request URL is looked up from the string resource and passed under the "http" key,
        // the way the screens pass it.
        map.put("http", RuntimeEnvironment.getApplication().getString(http));
        // keyValues alternates key and value; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        // A list is used because the anonymous listener can only capture effectively final locals;
        // the first reply is returned.
        List<HashMap<String, String>> reply = new ArrayList<>();
        new MultipartHttpAsyncTask(new OnHttpAsyncTaskListener() {
            @Override
            public void onHttpAsyncTaskPreExecute() {
            }

            @Override
            public void onHttpAsyncTaskPostExecute(HashMap<String, String> data) {
                reply.add(data);
            }
        }).execute(map);
        assertTrue("reply", AppHost.idleUntil(() -> !reply.isEmpty(), 5000));
        return reply.get(0);
    }

    static String sha(String text) {
        // Calls that tests make directly on the server must send the password hashed by the same
        // helper the screen uses.
        return new ConvertSHA256().convert_SHA256(text);
    }

    private Intent nextStarted() {
        // Returns null when nothing was started; each call removes the intent it returns.
        return shadowOf(mApp).getNextStartedActivity();
    }

    private static void confirm() {
        // Idles briefly so the click handler's work runs before the next check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(50);
    }

    /** Sora, haneul and jiwoo report this member: the report limit, so the server restricts the member (M.LOGIN.L09). */
    private void reportByThree(String email) {
        // Three reports from three different members reach the limit.
        for (String from : new String[]{SORA, "haneul@ourlg.example", "jiwoo@ourlg.example"}) {
            mServer.call("report", "email", from, "tarMbrCd", mServer.mbrCd(email), "blkCd", "01");
        }
    }

    /** The job: e-mail and password typed -> MainActivity, with the push extra that started the app. */
    @Test
    public void logInOpensMainWithPushExtra() throws Exception {
        LoginActivity login = open(new Intent().putExtra("CM", true));
        logIn(login, SORA, "sora1234");
        assertEquals("오늘 첫 로그인으로 베리 선물드립니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        MainActivity main = AppHost.next(1000);
        assertNotNull(main);
        assertTrue(main.getIntent().getBooleanExtra("CM", false));
        assertEquals(SORA, LoginActivity.mLoginSharedpreferences.getString("email", ""));
    }

    @Test
    public void inputChecksRefuseBeforeSending() {
        LoginActivity login = open(new Intent());
        // The address has no @ sign, so the input check refuses it before anything is sent.
        logIn(login, "sora.ourlg.example", "sora1234");
        assertEquals("이메일을 정확히 입력하세요.", ShadowToast.getTextOfLatestToast());
        // Five characters, one short of the six-character minimum.
        logIn(login, SORA, "sora1");
        assertEquals("비밀번호는 6~12자로 정확히 입력해주세요.", ShadowToast.getTextOfLatestToast());
        // The refused password field is cleared.
        assertEquals("", ((EditText) login.findViewById(R.id.login_activity_pw_input)).getText().toString());
        assertNull(nextStarted());
        assertFalse(login.isFinishing());
    }

    /** Wrong passwords count on the server; the fifth locks the account and sends the user to the reissue. */
    @Test
    public void fiveWrongPasswordsLeadToReissue() {
        LoginActivity login = open(new Intent());
        // Four wrong tries; the server's count appears in the toast as 4/5.
        for (int i = 1; i <= 4; i++) logIn(login, SORA, "wrong123");
        assertEquals("비밀번호가 틀렸습니다. (4/5)", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) login.findViewById(R.id.login_activity_email_input)).getText().toString());
        // The fifth wrong try locks the account, so the correct password that follows is refused
        // with the lock dialog: the count is kept by the server, not by the screen.
        logIn(login, SORA, "wrong123");
        logIn(login, SORA, "sora1234");
        assertEquals("비밀번호가 5회 틀렸습니다.\n비밀번호를 찾으신 후 로그인해주세요.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertEquals(ReissuePasswordActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(login.isFinishing());
    }

    /** Blocked, reported, missing basic info: each account state the server keeps has its branch. */
    @Test
    public void accountStateBranches() throws Exception {
        mServer.block("haneul@ourlg.example");
        reportByThree("minho@ourlg.example");
        // The phone number is certified first, because join takes the same number and code; the
        // new member has no basic info yet.
        mServer.call("check_cert", "celNo", "01099998888", "smsCertNo", "123456");
        mServer.call("join", "email", "new@ourlg.example", "pwd", sha("new12345"), "mbrNm", "신입", "celNo",
                "01099998888", "smsCertNo", "123456");
        LoginActivity login = open(new Intent());

        logIn(login, "haneul@ourlg.example", "haneul1234");
        assertEquals("로그인이 제한되었습니다.\n우연시 고객센터로 문의해주세요.", ShadowToast.getTextOfLatestToast());
        // A blocked account gets only the toast; no screen is started.
        assertNull(nextStarted());

        logIn(login, "minho@ourlg.example", "minho1234");
        Activity reported = AppHost.next(1000);
        assertTrue(reported instanceof ReportedActivity);
        // The reported screen opens on top while the login screen stays.
        assertFalse(login.isFinishing());

        logIn(login, "new@ourlg.example", "new12345");
        Intent basic = nextStarted();
        assertEquals(JoinMemberBasicActivity.class.getName(), basic.getComponent().getClassName());
        // The Join flag and the joinMap carrying the e-mail are what the basic-info screen
        // receives to continue the join.
        assertTrue(basic.getBooleanExtra("Join", false));
        assertEquals("new@ourlg.example", ((HashMap<?, ?>) basic.getSerializableExtra("joinMap")).get("email"));
        assertTrue(login.isFinishing());
    }

    /** Dormant: the clear screen lifts dormancy with the login it was given, then the login runs on its own. */
    @Test
    public void dormantAccountIsClearedThenLogsIn() throws Exception {
        // Puts the account into the server's dormant state.
        mServer.call("change_status", "email", SORA, "stat", "03", "dorYn", "Y");
        LoginActivity login = open(new Intent());
        logIn(login, SORA, "sora1234");
        assertTrue(login.isFinishing());
        // The stored e-mail is blanked rather than removed: the default of null would come back if
        // the key were missing.
        assertEquals("", LoginActivity.mLoginSharedpreferences.getString("email", null));
        DormantClearActivity clear = AppHost.next(1000);
        assertNotNull(clear);
        clear.findViewById(R.id.dormant_clear_btn).performClick();
        assertTrue(AppHost.idleUntil(clear::isFinishing, 5000));
        assertTrue(AppHost.next(1000) instanceof LoginActivity);
        // After clearing, a new login screen starts and logs in without typing; it gets up to 5
        // seconds.
        assertTrue(AppHost.next(5000) instanceof MainActivity);
    }

    /** Withdrawn: the restore request is confirmed, and the account logs in after the restore time. */
    @Test
    public void withdrawnAccountAsksForRestore() throws Exception {
        mServer.call("change_status", "email", SORA, "stat", "01", "leavYn", "Y");
        LoginActivity login = open(new Intent());
        logIn(login, SORA, "sora1234");
        assertEquals("탈퇴된 계정입니다.\n복구 신청하겠습니까?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // The second dialog appears only after the restore request's reply, so the test polls for
        // it.
        assertTrue(AppHost.idleUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("회원 복구 신청이 완료되었습니다."), 5000));
        confirm();
        assertEquals("", LoginActivity.mLoginSharedpreferences.getString("email", null));
        // Two days on the server clock pass the restore time, after which the same login succeeds.
        mServer.passTime(Duration.ofDays(2));
        logIn(login, SORA, "sora1234");
        assertTrue(AppHost.next(1000) instanceof MainActivity);
    }

    /**
     * The guide, the system request, a denial that asks again, then with everything granted the automatic login
     * of the stored e-mail; once another device logged in, the automatic login resets the stored data instead.
     */
    @Test
    public void permissionsThenAutomaticLogin() throws Exception {
        // Logging in once with the Firebase token as dvId registers this device on the server.
        String token = FirebaseInstanceId.getInstance().getToken();
        send(R.string.http_login, "email", SORA, "pwd", sha("sora1234"), "dvId", token, "dvTyp", "A");
        // A stored e-mail is what makes the screen try an automatic login.
        mApp.getSharedPreferences("login_info", 0).edit().putString("email", SORA).commit();
        // Built without open, so the permissions are not granted and the guide is started.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        PermissionActivity guide = AppHost.next(1000);
        assertNotNull(guide);
        guide.findViewById(R.id.permission_ok_btn).performClick();
        // Hands the guide's result back to the login screen, which then makes the system
        // permission request.
        AppHost.returnResult(login, guide);

        // Kept for an identity check: a new request records a new object.
        Object asked = shadowOf(login).getLastRequestedPermission();
        // The array is zero-filled, and 0 is PERMISSION_GRANTED, so only index 3 counts as denied.
        int[] results = new int[PERMISSIONS.length];
        results[3] = PackageManager.PERMISSION_DENIED;
        // With a rationale allowed, the denial is not permanent, so the screen explains and then
        // asks again.
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[3], true); // may be asked again
        login.onRequestPermissionsResult(2000, PERMISSIONS, results);
        assertEquals("모든 권한을 허락해주셔야 앱을 정상적으로 사용하실 수 있습니다.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(login.isFinishing());
        confirm();
        // Confirming the dialog made a new permission request.
        assertNotSame(asked, shadowOf(login).getLastRequestedPermission());

        shadowOf(mApp).grantPermissions(PERMISSIONS);
        // All zeros means every permission was granted; the form hides and the automatic login
        // runs.
        login.onRequestPermissionsResult(2000, PERMISSIONS, new int[PERMISSIONS.length]);
        assertEquals(View.GONE, login.findViewById(R.id.login_linear).getVisibility());
        assertTrue(AppHost.idleUntil(login::isFinishing, 5000));
        assertTrue(AppHost.next(1000) instanceof MainActivity);

        // A login from another device makes the server push a DC message to this device's earlier
        // token.
        mServer.call("login", "email", SORA, "pwd", sha("sora1234"), "dvId", "other-device");
        assertEquals("DC", mServer.pushes(SORA).get(0).data.get("type"));
        assertEquals(token, mServer.pushes(SORA).get(0).dvId);
        // The stored e-mail makes the new screen attempt an automatic login, which the server now
        // refuses.
        LoginActivity later = open(new Intent());
        assertTrue(AppHost.idleUntil(() -> later.findViewById(R.id.login_linear).getVisibility() == View.VISIBLE, 5000));
        assertEquals("다른 기기에서 로그인하였습니다.\n다시 로그인해주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals("", LoginActivity.mLoginSharedpreferences.getString("email", ""));
        // Only the e-mail is reset; the device id stays stored.
        assertEquals(token, LoginActivity.mLoginSharedpreferences.getString("dvId", ""));
        assertFalse(later.isFinishing());
    }

    /** A permission denied for good ("never ask again") is not asked for again and again: the login form is free. */
    @Test
    public void permissionDeniedForGoodIsNotAskedAgain() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        PermissionActivity guide = AppHost.next(1000);
        guide.findViewById(R.id.permission_ok_btn).performClick();
        AppHost.returnResult(login, guide);
        Object asked = shadowOf(login).getLastRequestedPermission();
        int[] results = new int[PERMISSIONS.length];
        results[3] = PackageManager.PERMISSION_DENIED;
        // No rationale was set, so the denial counts as permanent and no dialog follows.
        login.onRequestPermissionsResult(2000, PERMISSIONS, results);
        AppHost.idleFor(50);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Same object: no further permission request was made.
        assertSame(asked, shadowOf(login).getLastRequestedPermission());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_linear).getVisibility());
    }

    /** The device token came only after the screen opened (stored by the guide): a login keeps the stored dvId. */
    @Test
    public void loginKeepsTheStoredDeviceId() {
        String token = FirebaseInstanceId.getInstance().getToken();
        LoginActivity login = open(new Intent());
        // The screen's own token field is emptied, so the login must use the dvId already in the
        // prefs.
        login.token = null;
        assertEquals(token, LoginActivity.mLoginSharedpreferences.getString("dvId", null));
        logIn(login, SORA, "sora1234");
        assertEquals(token, LoginActivity.mLoginSharedpreferences.getString("dvId", null));
    }

    /** A refused automatic login (reported while away) puts the form back, so the user can log in by hand. */
    @Test
    public void refusedAutomaticLoginShowsTheForm() throws Exception {
        reportByThree("minho@ourlg.example");
        // The stored e-mail of a reported member starts the automatic login when the screen opens.
        mApp.getSharedPreferences("login_info", 0).edit().putString("email", "minho@ourlg.example").commit();
        LoginActivity login = open(new Intent());
        assertTrue(AppHost.next(5000) instanceof ReportedActivity);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_linear).getVisibility());
        // The automatic-login panel is hidden again, so only the form remains.
        assertEquals(View.GONE, login.findViewById(R.id.login_auto_linear).getVisibility());
    }

    @Test
    public void backTwiceLeaves() {
        LoginActivity login = open(new Intent());
        // The first press only shows the toast; the second press finishes the screen.
        login.onBackPressed();
        assertFalse(login.isFinishing());
        assertEquals("'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }
}
