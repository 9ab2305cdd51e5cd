/*
 * Robolectric tests of the my-page settings screens: alarms, notices, blocked contacts, password
 * change, withdrawal, dormancy and the crush room limit. Each test runs against a fresh
 * replacement server, with the SORA account signed in and a fake contacts provider registered. A
 * screen is reached either through a my-page button, so its result can be returned to MainActivity
 * with AppHost.returnResult, or by building the activity directly. The tests then check toasts,
 * result codes and the server's stored values through the setting, login and blocked helpers.
 * Every contacts query gets the same rows from the Contacts provider, and the blocking tests
 * compare them with the filtered, sorted list the screen shows.
 */
package com.seldatix.settings;

import static com.seldatix.varymeeting.Fragment4Test.SORA;
import static com.seldatix.varymeeting.Fragment4Test.open;
import static com.seldatix.varymeeting.Fragment4Test.openMyPage;
import static com.seldatix.varymeeting.Fragment4Test.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldatix.AppHost;
import com.seldatix.server.ReplacementServer;
import com.seldatix.util.ConvertSHA256;
import com.seldatix.varymeeting.Fragment4Test;
import com.seldatix.varymeeting.LoginActivity;
import com.seldatix.varymeeting.MainActivity;
import com.seldatix.varymeeting.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** The settings screens of my page (alarms, notices, blocked contacts, password and withdrawal, dormancy, crush rooms). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ReplacementServer mServer;

    /** The device's phone contacts (the host's part): display name and number as the contacts app stored them. */
    public static class Contacts extends ContentProvider {
        /**
         * Mixed formats: one number written both with and without dashes under the same name, a
         * space-separated number, an 011 number, landlines and a +82 form. Only three rows reach
         * the screen's list in blockPhoneContacts.
         */
        static final String[][] ROWS = {{"하늘", "010-2222-3333"}, {"민호", "010 3333 4444"}, {"가람", "011-123-4567"},
                {"하늘", "01022223333"}, {"회사", "02-123-4567"}, {"해외", "+82 10-1234-5678"}, {"집", "0311234567"}};

        /**
         * onCreate returns true so the provider counts as loaded. The write operations change
         * nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The uri, projection, selection and sort are all ignored: every query gets both
            // columns for every row, in ROWS order. Any ordering by name is done by the screen.
            MatrixCursor c = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            for (String[] row : ROWS) c.addRow(row);
            return c;
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startServerWhenFree();
        AppHost.registerBilling();
        Fragment4Test.signIn(SORA);
        // Registered under the contacts authority, so the screen's ContentResolver queries for
        // phone contacts reach this provider.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts());
    }

    @After
    public void tearDown() {
        // Unlike the profile test there is no null check, because no test here stops the server.
        mServer.stop();
    }

    private String setting(String key) {
        return mServer.call("get_mbr_setting_list", "email", SORA).get(key);
    }

    /**
     * Hashes the plain password with the same SHA-256 helper before the login call and returns
     * cmCode. "true" means the password matched, and other codes are asserted as they come.
     */
    private String login(String pwd) {
        return mServer.call("login", "email", SORA, "pwd", new ConvertSHA256().convert_SHA256(pwd)).get("cmCode");
    }

    /**
     * CompoundButton covers both the alarm checkboxes and the crush-room radio buttons.
     */
    private static boolean checked(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    @Test
    public void turnOffMessageAlarm() throws Exception {
        MainActivity main = openMyPage();
        AlarmActivity alarm = open(main, R.id.fragment4_alarm_setting_btn);
        // The message alarm showing as checked is the sign that the settings have loaded, since it
        // starts on.
        assertTrue(AppHost.idleUntil(() -> checked(alarm, R.id.alarm_msg_check), 5000));
        // A tap saves at once, with no save button, and the server then holds "N".
        alarm.findViewById(R.id.alarm_msg_check).performClick();
        assertTrue(toasted("설정이 저장되었습니다."));
        assertEquals("N", setting("msgAlmYn"));
        alarm.findViewById(R.id.alarm_back_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(alarm).getResultCode());
        AppHost.returnResult(main, alarm);

        // The reopened screen reflects the server: it waits until the notification check has
        // loaded, then finds the message alarm off.
        AlarmActivity again = open(main, R.id.fragment4_alarm_setting_btn);
        assertTrue(AppHost.idleUntil(() -> checked(again, R.id.alarm_noti_check), 5000));
        assertFalse(checked(again, R.id.alarm_msg_check));
    }

    @Test
    public void readNotices() throws Exception {
        NoticeActivity notice = open(openMyPage(), R.id.fragment4_notice_btn);
        // The web view loads the URL from a string resource. The test fetches the same URL itself
        // to check the page heading.
        String url = shadowOf((WebView) notice.findViewById(R.id.notice_webview)).getLastLoadedUrl();
        assertEquals(notice.getString(R.string.http_get_notice), url);
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>공지사항</h2>"));
        }
    }

    /**
     * A TreeSet makes comparisons ignore order and duplicate numbers.
     */
    private Set<String> blocked() {
        Set<String> numbers = new TreeSet<>();
        for (Map<String, String> item : mServer.call("except_friend_get", "email", SORA).items()) numbers.add(item.get("celNo"));
        return numbers;
    }

    @Test
    public void deleteAllBlockedContacts() throws Exception {
        // Registration takes pipe-terminated lists, with names and numbers in matching order.
        mServer.call("except_friend_regi", "email", SORA, "savNm", "민호|하늘|", "celNo", "01033334444|01022223333|");
        ExceptFriendActivity except = open(openMyPage(), R.id.fragment4_except_friend_btn);
        // One press deletes everything, with no confirmation dialog.
        except.findViewById(R.id.except_friend_contact_del_btn).performClick();
        assertTrue(toasted("차단한 연락처를 모두 삭제하였습니다."));
        assertEquals(Set.of(), blocked());
    }

    /** The contact list once contacts and the server's blocked numbers are in: "name phone checked" a row. */
    private static List<String> rows(ExceptFriendListActivity list) {
        // An adapter being set and the progress view gone together mark the end of loading. Each
        // row is built with a null convertView, so every row is bound fresh, even one off-screen.
        ListView view = list.findViewById(R.id.except_friend_list_listview);
        assertTrue(AppHost.idleUntil(() -> view.getAdapter() != null
                && list.findViewById(R.id.except_friend_list_progress).getVisibility() == View.GONE, 5000));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            rows.add(((TextView) row.findViewById(R.id.except_friend_list_items_name_txt)).getText() + " "
                    + ((TextView) row.findViewById(R.id.except_friend_list_items_phone_txt)).getText() + " "
                    + ((CheckBox) row.findViewById(R.id.except_friend_list_items_check)).isChecked());
        }
        return rows;
    }

    /**
     * Mobile numbers only (10-11 digits once " ", "-", "+" are gone), once each, by name, the blocked ones checked;
     * select all checks every row, a second press clears them all.
     */
    @Test
    public void blockPhoneContacts() throws Exception {
        // One number is blocked in advance so that its row starts checked.
        mServer.call("except_friend_regi", "email", SORA, "savNm", "민호|", "celNo", "01033334444|");
        ExceptFriendActivity except = open(openMyPage(), R.id.fragment4_except_friend_btn);
        except.findViewById(R.id.except_friend_contact_add_btn).performClick();
        ExceptFriendListActivity list = AppHost.next(1000);
        // Trace: the list is sorted by name, and the name with two entries of the same number
        // appears once. "010 3333 4444" is shown as 010-3333-4444 and checked because it is
        // already blocked.
        assertEquals(List.of("가람 011-123-4567 false", "민호 010-3333-4444 true", "하늘 010-2222-3333 false"), rows(list));
        ListView view = list.findViewById(R.id.except_friend_list_listview);
        // Row 2 is the unchecked mobile row. Checking it and registering sends the two checked
        // numbers, as the toast's count of 2 confirms.
        view.getAdapter().getView(2, null, view).findViewById(R.id.except_friend_list_items_check).performClick();
        list.findViewById(R.id.except_friend_list_regi_btn).performClick();
        assertTrue(toasted("2개의 연락처를 차단하였습니다."));
        assertEquals(Set.of("01022223333", "01033334444"), blocked());

        // Select all checks every row, and a second press clears them all. Registering with none
        // checked then empties the server's list, so registering replaces the list rather than
        // adding to it.
        list.findViewById(R.id.except_friend_list_select_all_btn).performClick();
        assertEquals(List.of("가람 011-123-4567 true", "민호 010-3333-4444 true", "하늘 010-2222-3333 true"), rows(list));
        list.findViewById(R.id.except_friend_list_select_all_btn).performClick();
        list.findViewById(R.id.except_friend_list_regi_btn).performClick();
        assertTrue(toasted("0개의 연락처를 차단하였습니다."));
        assertEquals(Set.of(), blocked());
    }

    /** Select all and register before the contacts are in do nothing: no crash, the server's list stays. */
    @Test
    public void buttonsBeforeContactsLoad() {
        mServer.call("except_friend_regi", "email", SORA, "savNm", "민호|", "celNo", "01033334444|");
        // held catches the AsyncTask work, so the contacts never load while both buttons are
        // pressed. The executor is restored and the held work is run afterwards.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ExceptFriendListActivity list = Robolectric.buildActivity(ExceptFriendListActivity.class).setup().get();
        list.findViewById(R.id.except_friend_list_select_all_btn).performClick();
        list.findViewById(R.id.except_friend_list_regi_btn).performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        assertEquals(List.of("가람 011-123-4567 false", "민호 010-3333-4444 true", "하늘 010-2222-3333 false"), rows(list));
        // The server's list is unchanged, so the early register press sent nothing.
        assertEquals(Set.of("01033334444"), blocked());
    }

    /** Types the three passwords, taps change and returns the toast that follows. */
    private static String change(ChangePasswordActivity screen, String old, String pwd, String again) {
        // The reset lets the wait below see only this attempt's toast. If no toast appears within
        // the wait, null is returned.
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.change_password_old_pw_input)).setText(old);
        ((EditText) screen.findViewById(R.id.change_password_new_pw_input)).setText(pwd);
        ((EditText) screen.findViewById(R.id.change_password_re_pw_input)).setText(again);
        screen.findViewById(R.id.change_password_change_btn).performClick();
        AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void changePassword() throws Exception {
        MainActivity main = openMyPage();
        ChangePasswordActivity screen = open(main, R.id.fragment4_change_password_btn);
        // The new password differs from the old, is 6 to 12 characters long and mixes letters and
        // digits, so the change succeeds and the screen finishes with RESULT_OK.
        assertEquals("비밀번호가 변경되었습니다.", change(screen, "sora1234", "sora5678", "sora5678"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        AppHost.returnResult(main, screen);
        // Unlike withdrawal, a password change leaves main running.
        assertFalse(main.isFinishing());
        assertEquals("true", login("sora5678"));
    }

    @Test
    public void passwordRules() {
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Each call breaks one rule: "sora1" has 5 characters, the new password equals the old,
        // "sora567890123" has 13 characters, the confirmation differs, and the old password is
        // wrong. The wrong-password case clears the old field.
        assertEquals("기존 비밀번호를 6~12자로 정확히 입력하세요.", change(screen, "sora1", "sora5678", "sora5678"));
        assertEquals("기존 비밀번호와 다른 비밀번호를 입력하세요.", change(screen, "sora1234", "sora1234", "sora1234"));
        assertEquals("새로운 비밀번호는 6~12자로 영문, 숫자를 섞어서 입력해주세요.", change(screen, "sora1234", "sora567890123", "sora567890123"));
        assertEquals("새로운 비밀번호와 동일하게 입력하세요.", change(screen, "sora1234", "sora5678", "sora5679"));
        assertEquals("기존 비밀번호가 일치하지 않습니다.", change(screen, "sora4321", "sora5678", "sora5678"));
        assertEquals("", ((EditText) screen.findViewById(R.id.change_password_old_pw_input)).getText().toString());
        assertFalse(screen.isFinishing());
        // The password is unchanged after all the refused attempts.
        assertEquals("true", login("sora1234"));
    }

    @Test
    public void withdrawBackToLogin() throws Exception {
        // A device id is stored first. Afterwards the login preferences hold only that entry, so
        // withdrawal removes the rest and keeps it.
        LoginActivity.mLoginEditor.putString("dvId", "device-1").commit();
        MainActivity main = openMyPage();
        ChangePasswordActivity screen = open(main, R.id.fragment4_change_password_btn);
        screen.findViewById(R.id.change_password_exit_service_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.idleUntil(screen::isFinishing, 5000));
        // Main reacts to this result code by starting LoginActivity and finishing.
        assertEquals(4444, shadowOf(screen).getResultCode());
        assertEquals("{dvId=device-1}", RuntimeEnvironment.getApplication().getSharedPreferences("login_info", 0).getAll().toString());

        AppHost.returnResult(main, screen);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The withdrawn account's login then returns this code instead of "true".
        assertEquals("M.LOGIN.L11", login("sora1234"));
    }

    @Test
    public void dormancyBackToLogin() throws Exception {
        MainActivity main = openMyPage();
        DormantActivity dormant = open(main, R.id.fragment4_dormant_btn);
        // The dormancy screen needs no dialog. It starts LoginActivity itself, returns RESULT_OK
        // and removes the stored email, and main finishes once the result arrives.
        dormant.findViewById(R.id.dormant_btn).performClick();
        assertTrue(AppHost.idleUntil(dormant::isFinishing, 5000));
        assertEquals(LoginActivity.class.getName(), shadowOf(dormant).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(dormant).getResultCode());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("login_info", 0).contains("email"));
        AppHost.returnResult(main, dormant);
        assertTrue(main.isFinishing());
        assertEquals("M.LOGIN.L10", login("sora1234"));
    }

    @Test
    public void changeCrushRoomLimit() {
        // The limit is preset to 20 on the server so that the 20 radio shows as checked once the
        // screen loads.
        mServer.call("set_mbr_setting_list", "email", SORA, "crushChatNo", "20");
        LikeChatRoomLimitSettingActivity screen = Robolectric.buildActivity(LikeChatRoomLimitSettingActivity.class).setup().get();
        assertTrue(AppHost.idleUntil(() -> checked(screen, R.id.like_chat_setting_20_radio), 5000));
        // Choosing 0 saves at once and sets RESULT_OK with the new limit as a crushChatNo extra.
        screen.findViewById(R.id.like_chat_setting_0_radio).performClick();
        assertTrue(toasted("설정이 저장되었습니다."));
        assertFalse(checked(screen, R.id.like_chat_setting_20_radio));
        assertEquals("0", setting("crushChatNo"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("0", shadowOf(screen).getResultIntent().getStringExtra("crushChatNo"));
    }
}
