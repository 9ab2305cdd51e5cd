/*
 * Runs the password reissue end to end under Robolectric, each test with its own replacement
 * server started in setUp and stopped in tearDown. A reissue request fills the reissue form and
 * waits for its button to come back, the temporary password is then read out of the last text the
 * server recorded for PHONE, and that password drives a login and the change dialog MainActivity
 * opens. The direct server calls (find_pwd, LoginTest.send) check what the server itself accepts
 * afterwards, apart from the screens.
 */
package com.seldatix.varymeeting;

import static com.seldatix.varymeeting.LoginTest.SORA;
import static com.seldatix.varymeeting.LoginTest.send;
import static com.seldatix.varymeeting.LoginTest.sha;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.seldatix.AppHost;
import com.seldatix.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The password reissue and the change of the temporary password that MainActivity then forces. */
@RunWith(RobolectricTestRunner.class)
public class ReissuePasswordTest {

    /**
     * Paired with SORA this number gets a reissue, as the first test shows; reissueRefusals checks
     * that no text reached it.
     */
    private static final String PHONE = "01011112222";
    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        // The static login preferences are cleared so that a value left in these fields by an
        // earlier test does not reach this one.
        LoginActivity.mLoginSharedpreferences = null;
        LoginActivity.mLoginEditor = null;
        mServer = AppHost.startServerWhenFree();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private ReissuePasswordActivity request(ReissuePasswordActivity reissue, String email, String phone) {
        ((EditText) reissue.findViewById(R.id.reissue_password_email_input)).setText(email);
        ((EditText) reissue.findViewById(R.id.reissue_password_phone_input)).setText(phone);
        reissue.findViewById(R.id.reissue_password_btn).performClick();
        // The button coming back enabled marks the end of the request, refused or not, so one wait
        // serves all three calls in reissueRefusals; the result of idleUntil is not checked, so a
        // button that never returns just costs the 5000 ms.
        AppHost.idleUntil(() -> reissue.findViewById(R.id.reissue_password_btn).isEnabled(), 5000);
        return reissue;
    }

    /** The temporary password the server texted to the phone. */
    private String texted() {
        List<String> sms = mServer.sms(PHONE);
        // Only the newest text is read, so after several reissues the latest password wins; \S+
        // takes the token up to the first whitespace inside the fixed sentence.
        Matcher m = Pattern.compile("임시 비밀번호는 (\\S+) 입니다").matcher(sms.get(sms.size() - 1));
        // Fails when the last text is not that sentence; with no text at all, sms.get above throws
        // first.
        assertTrue(m.find());
        return m.group(1);
    }

    private static void change(Dialog dialog, String old, String pwd, String again) {
        ((EditText) dialog.findViewById(R.id.main_repwd_oldpw_input)).setText(old);
        ((EditText) dialog.findViewById(R.id.main_repwd_newpw_input)).setText(pwd);
        ((EditText) dialog.findViewById(R.id.main_repwd_re_newpw_input)).setText(again);
        dialog.findViewById(R.id.main_repwd_change_btn).performClick();
        // A fixed 300 ms of looper time rather than a condition; the toast asserted after each
        // call must be up by then.
        AppHost.idleFor(300);
    }

    /** The job: reissue from the login screen, log in with the texted password, change it in MainActivity. */
    @Test
    public void reissueThenLogInAndChange() throws Exception {
        LoginActivity login = LoginTest.open(new Intent());
        // The device id the login screen stored, compared after the reissue to show the reissue
        // leaves it unchanged.
        String dvId = LoginActivity.mLoginSharedpreferences.getString("dvId", "");
        login.findViewById(R.id.activity_login_reissue_pw_btn).performClick();
        ReissuePasswordActivity reissue = AppHost.next(1000);
        request(reissue, SORA, PHONE);
        assertEquals("임시 비밀번호를 문자로 보내드렸습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(reissue.isFinishing());
        SharedPreferences prefs = LoginActivity.mLoginSharedpreferences;
        assertTrue(prefs.getBoolean("tmpPwdYn", false));
        assertEquals(dvId, prefs.getString("dvId", ""));

        String tmp = texted();
        LoginTest.logIn(login, SORA, tmp);
        // The login keeps the SHA-256 of the temporary password, the same form the sha helper
        // produces, not the password itself.
        assertEquals(sha(tmp), prefs.getString("tmpPwd", ""));
        MainActivity main = AppHost.next(1000);
        assertTrue(main.getIntent().getBooleanExtra("tmpPwdYn", false));
        // The latest dialog is the forced change; its change button proves it is not some other
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.main_repwd_change_btn));
        change(dialog, tmp, "newpass1", "newpass1");
        // Closing waits on the server, hence the 5000 ms wait here instead of the 300 ms in
        // change.
        assertTrue(AppHost.idleUntil(() -> !dialog.isShowing(), 5000));
        assertEquals("비밀번호가 변경되었습니다.", ShadowToast.getTextOfLatestToast());
        // Both keys are removed, not set to false.
        assertFalse(prefs.contains("tmpPwdYn"));
        assertFalse(prefs.contains("tmpPwd"));

        // Sent straight to the server with the stored device id: the new password logs in without
        // the temporary flag, and the old temporary one gets M.LOGIN.L01.
        HashMap<String, String> reply = send(R.string.http_login, "email", SORA, "pwd", sha("newpass1"), "dvId", dvId, "dvTyp", "A");
        assertEquals("true", reply.get("cmCode"));
        assertNull(reply.get("tmpPwdYn"));
        assertEquals("M.LOGIN.L01", send(R.string.http_login, "email", SORA, "pwd", sha(tmp), "dvId", dvId, "dvTyp", "A").get("cmCode"));
    }

    @Test
    public void reissueRefusals() throws Exception {
        LoginTest.open(new Intent()).findViewById(R.id.activity_login_reissue_pw_btn).performClick();
        ReissuePasswordActivity reissue = AppHost.next(1000);
        // The refusals come in this order: an e-mail without "@", a phone of only 7 digits, then a
        // well-formed phone the server does not know.
        request(reissue, "sora.ourlg.example", PHONE);
        assertEquals("이메일을 정확히 입력해주세요.", ShadowToast.getTextOfLatestToast());
        request(reissue, SORA, "0101111");
        assertEquals("전화번호를 정확히 입력해주세요.", ShadowToast.getTextOfLatestToast());
        request(reissue, SORA, "01099990000");
        assertEquals("가입 정보와 일치하는 회원이 없습니다.", ShadowToast.getTextOfLatestToast());
        // A refused request keeps the screen open, sets no temporary flag and sends no text.
        assertFalse(reissue.isFinishing());
        assertFalse(LoginActivity.mLoginSharedpreferences.contains("tmpPwdYn"));
        assertTrue(mServer.sms(PHONE).isEmpty());
    }

    /** A stored temporary password logs in on its own (http_login), and the forced change checks its fields. */
    @Test
    public void storedTemporaryPasswordLogsInAndChangeChecks() throws Exception {
        // The reissue happens on the server alone; the preferences are then written as a reissue
        // plus login would leave them.
        mServer.call("find_pwd", "email", SORA, "celNo", PHONE);
        String tmp = texted();
        RuntimeEnvironment.getApplication().getSharedPreferences("login_info", 0).edit().putString("email", SORA)
                .putBoolean("tmpPwdYn", true).putString("tmpPwd", sha(tmp)).commit();
        // With these stored values the login screen goes on to MainActivity without the form, so
        // next gets 5000 ms for the server round trip.
        LoginTest.open(new Intent());
        MainActivity main = AppHost.next(5000);
        assertTrue(main.getIntent().getBooleanExtra("tmpPwdYn", false));
        Dialog dialog = ShadowDialog.getLatestDialog();

        // "abc12" has only 5 characters, under the 6 the old password needs.
        change(dialog, "abc12", "newpass1", "newpass1");
        assertEquals("기존 비밀번호를 6~12자로 정확히 입력하세요.", ShadowToast.getTextOfLatestToast());
        change(dialog, tmp, tmp, tmp);
        assertEquals("기존 비밀번호와 다른 비밀번호를 입력하세요.", ShadowToast.getTextOfLatestToast());
        // "new12" is 5 characters, too short for a new password.
        change(dialog, tmp, "new12", "new12");
        assertEquals("새로운 비밀번호는 6~12자로 영문, 숫자를 섞어서 입력해주세요.", ShadowToast.getTextOfLatestToast());
        change(dialog, tmp, "newpass1", "newpass2");
        assertEquals("새로운 비밀번호가 일치하지 않습니다.", ShadowToast.getTextOfLatestToast());
        // "wrongpw1" passes every format check above, so it is refused only for not matching the
        // old password.
        change(dialog, "wrongpw1", "newpass1", "newpass1");
        assertEquals("기존 비밀번호가 일치하지 않습니다.", ShadowToast.getTextOfLatestToast());
        // The refusal clears the old password field while the dialog stays open and the temporary
        // flag stays set.
        assertEquals("", ((EditText) dialog.findViewById(R.id.main_repwd_oldpw_input)).getText().toString());
        assertTrue(dialog.isShowing());
        assertTrue(LoginActivity.mLoginSharedpreferences.getBoolean("tmpPwdYn", false));
    }
}
