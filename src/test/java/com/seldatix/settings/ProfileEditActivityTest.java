/*
 * Robolectric tests of the profile edit screen, each run against a fresh replacement server with
 * the SORA account signed in and billing registered. A test drives the screen's views and dialogs,
 * then checks the toasts, the activity's result and what the server stored, read back through
 * get_detail. Most actions open an alert dialog. answer presses one of its buttons and drains the
 * main looper, and the waits poll the UI until a field becomes enabled or filled. Locked fields
 * must be unlocked through a paid confirmation before they can be typed in. Server values are read
 * only after the save toast has appeared.
 */
package com.seldatix.settings;

import static com.seldatix.varymeeting.Fragment4Test.SORA;
import static com.seldatix.varymeeting.Fragment4Test.text;
import static com.seldatix.varymeeting.Fragment4Test.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.ixrerix.widget.MultiSpinner;
import com.seldatix.AppHost;
import com.seldatix.server.ReplacementServer;
import com.seldatix.varymeeting.Fragment4Test;
import com.seldatix.varymeeting.MainActivity;
import com.seldatix.varymeeting.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditActivityTest {

    /**
     * Set to null by the test that stops the server itself, so tearDown does not stop it a second
     * time.
     */
    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        // Server, billing and sign-in are prepared before every test, so each test starts with the
        // SORA account signed in.
        mServer = AppHost.startServerWhenFree();
        AppHost.registerBilling();
        Fragment4Test.signIn(SORA);
    }

    @After
    public void tearDown() {
        // The null check covers saveRetryAfterFailedNicknameCheck, which stops and clears the
        // server partway through.
        if (mServer != null) mServer.stop();
    }

    /**
     * The birth date text turning non-empty is taken as the sign that the profile has loaded. The
     * assertion fails the test if idleUntil does not report this within its 5000 wait. The
     * activity is returned unchanged so the call can wrap a builder or an open call.
     */
    private static ProfileEditActivity loaded(ProfileEditActivity edit) {
        assertTrue(AppHost.idleUntil(() -> text(edit, R.id.profile_edit_birth_txt).length() > 0, 5000));
        return edit;
    }

    private static ProfileEditActivity start() {
        // setup() takes the activity through create, start and resume before the wait for the
        // profile begins.
        return loaded(Robolectric.buildActivity(ProfileEditActivity.class).setup().get());
    }

    /**
     * which is a DialogInterface button constant. Idling the main looper lets the work posted by
     * the click run before the caller asserts.
     */
    private static void answer(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String asked() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps a lock and agrees to pay 50 berries; true when the field opened. */
    private static boolean unlock(ProfileEditActivity edit, int lockId, int fieldId) {
        // The lock shows a confirmation dialog, and the positive button accepts the charge. The
        // field becoming enabled is the only success signal, so a refused unlock returns false
        // when the wait runs out.
        edit.findViewById(lockId).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        return AppHost.idleUntil(() -> edit.findViewById(fieldId).isEnabled(), 5000);
    }

    /** Types a nickname and moves on to the next field. */
    private static void typeNickname(ProfileEditActivity edit, String nick) {
        EditText input = edit.findViewById(R.id.profile_edit_nickname_input);
        // The focus move to the major field is what triggers the nickname check. Every check toast
        // in the tests follows this second requestFocus.
        input.requestFocus();
        input.setText(nick);
        edit.findViewById(R.id.profile_edit_major_input).requestFocus();
    }

    /**
     * Reads one field of the SORA account's stored detail straight from the server, bypassing the
     * screen.
     */
    private String stored(String key) {
        return mServer.call("get_detail", "email", SORA).get(key);
    }

    @Test
    public void editNicknameAndJobFromMyPage() throws Exception {
        // The screen is opened from my page so that its result goes back to MainActivity, which
        // then shows the new values.
        MainActivity main = Fragment4Test.openMyPage();
        ProfileEditActivity edit = loaded(Fragment4Test.open(main, R.id.fragment4_profile_edit_btn));
        assertEquals("소라", text(edit, R.id.profile_edit_nickname_input));
        assertTrue(unlock(edit, R.id.profile_edit_nickname_lock_img, R.id.profile_edit_nickname_input));
        typeNickname(edit, "소라봄");
        // Typing a free name and leaving the field gives the available-name toast.
        assertTrue(toasted("사용 가능한 닉네임입니다."));
        ((EditText) edit.findViewById(R.id.profile_edit_job_input)).setText("교사");
        edit.findViewById(R.id.profile_edit_finish_btn).performClick();
        assertTrue(toasted("회원정보가 수정되었습니다."));
        assertTrue(edit.isFinishing());

        // Passes the edit screen's result to main. Main then refreshes its nickname and berry
        // count from the server. The expected count text keeps its leading space as the view shows
        // it.
        AppHost.returnResult(main, edit);
        assertTrue(AppHost.idleUntil(() -> text(main, R.id.fragment4_profile_nickname_txt).equals("소라봄"), 5000));
        assertEquals(" 50개", text(main, R.id.fragment4_profile_myberry_txt));
        assertEquals("교사", stored("job"));
    }

    @Test
    public void nicknameRules() {
        ProfileEditActivity edit = start();
        // The nickname starts locked and only becomes editable through unlock.
        assertFalse(edit.findViewById(R.id.profile_edit_nickname_input).isEnabled());
        assertTrue(unlock(edit, R.id.profile_edit_nickname_lock_img, R.id.profile_edit_nickname_input));
        // Latin letters break the Korean-and-digits rule: the toast names that rule and the field
        // is emptied.
        typeNickname(edit, "sora봄");
        assertEquals("닉네임은 한글 및 숫자로 입력해주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(edit, R.id.profile_edit_nickname_input));
        // A single character breaks the 2 to 10 length rule. This case does not check that the
        // field is emptied.
        typeNickname(edit, "봄");
        assertEquals("닉네임은 2~10자로 입력해주세요.", ShadowToast.getTextOfLatestToast());
        // A taken name gets the duplicate toast and clears the field.
        typeNickname(edit, "하늘");
        assertTrue(toasted("이미 사용중인 닉네임입니다."));
        assertEquals("", text(edit, R.id.profile_edit_nickname_input));

        // A name not yet confirmed is checked before the save: a taken one stops it, a free one goes on to it.
        ((EditText) edit.findViewById(R.id.profile_edit_nickname_input)).setText("하늘");
        edit.findViewById(R.id.profile_edit_finish_btn).performClick();
        // The finish button is enabled again once the taken-name reply arrives. Because the
        // activity is not finishing, the save was stopped.
        assertTrue(AppHost.idleUntil(() -> edit.findViewById(R.id.profile_edit_finish_btn).isEnabled(), 5000));
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.profile_edit_nickname_input)).setText("소라");
        // This is the account's own current nickname, so the check lets the save go ahead.
        edit.findViewById(R.id.profile_edit_finish_btn).performClick();
        assertTrue(toasted("회원정보가 수정되었습니다."));
        assertEquals("소라", stored("nicNm"));
    }

    /** A duplicate check that gets no reply (server down) gives the finish button back. */
    @Test
    public void saveRetryAfterFailedNicknameCheck() {
        ProfileEditActivity edit = start();
        assertTrue(unlock(edit, R.id.profile_edit_nickname_lock_img, R.id.profile_edit_nickname_input));
        ((EditText) edit.findViewById(R.id.profile_edit_nickname_input)).setText("소라봄");
        // With the server stopped, the duplicate check that the finish press starts cannot get a
        // reply. The field is cleared so tearDown skips it.
        mServer.stop();
        mServer = null;
        edit.findViewById(R.id.profile_edit_finish_btn).performClick();
        // The button turning enabled again shows that the failure path ran, and the screen stays
        // open.
        assertTrue(AppHost.idleUntil(() -> edit.findViewById(R.id.profile_edit_finish_btn).isEnabled(), 5000));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void unlockWithoutBerriesLeadsToCharge() throws Exception {
        // Signs in a second account, for which the paid unlock below fails for lack of berries.
        Fragment4Test.signIn("haneul@ourlg.example");
        ProfileEditActivity edit = start();
        edit.findViewById(R.id.profile_edit_school_lock_img).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toasted("베리가 부족합니다."));
        // The field stays locked, and a second dialog then offers to move to the charge screen.
        assertFalse(edit.findViewById(R.id.profile_edit_school_input).isEnabled());
        assertEquals("베리가 부족합니다.\n충전 화면으로 이동할까요?", asked());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The charge screen is the next activity started after the second positive answer.
        Activity charge = AppHost.next(1000);
        assertEquals(ChargeBerryActivity.class, charge.getClass());
        // 99999 is an arbitrary code. The asserts show that the edit screen passes the charge
        // screen's result code on as its own result and then finishes.
        charge.setResult(99999);
        AppHost.returnResult(edit, charge);
        assertEquals(99999, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
    }

    /** The day limit follows the month and leap years; leaving after a paid unlock warns and saves. */
    @Test
    public void birthDialogAndSavingOnLeave() {
        ProfileEditActivity edit = start();
        // In this test the birth date text is the field that unlocks.
        assertTrue(unlock(edit, R.id.profile_edit_birth_lock_img, R.id.profile_edit_birth_txt));
        edit.findViewById(R.id.profile_edit_birth_txt).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker year = dialog.findViewById(R.id.birth_dialog_year_picker);
        NumberPicker month = dialog.findViewById(R.id.birth_dialog_month_picker);
        NumberPicker day = dialog.findViewById(R.id.birth_dialog_day_picker);
        // The year starts at the stored 1996. The starting month has 30 days, so the day maximum
        // is 30.
        assertEquals(1996, year.getValue());
        assertEquals(1940, year.getMinValue());
        assertEquals(LocalDate.now().getYear() - 19, year.getMaxValue());
        assertEquals(30, day.getMaxValue());
        // Trace: February in 1996, a leap year, allows 29 days. Year 1997 in February allows 28.
        // August allows 31. No turn moves the day, so it stays 12.
        turn(month, 2);
        assertEquals(29, day.getMaxValue());
        turn(year, 1997);
        assertEquals(28, day.getMaxValue());
        turn(month, 8);
        assertEquals(31, day.getMaxValue());
        dialog.findViewById(R.id.birth_dialog_ok_btn).performClick();
        // OK writes the date as "yyyy. MM. dd", with the day still 12 after the three maximum
        // changes.
        assertEquals("1997. 08. 12", text(edit, R.id.profile_edit_birth_txt));

        // Back after a paid unlock asks to save and warns that spent berries are not refunded. The
        // positive answer saves the date as yyyyMMdd.
        edit.onBackPressed();
        assertEquals("베리를 사용하셨습니다. 변경 내용 저장 후 종료할까요?\n이미 사용된 베리는 환불되지 않습니다.", asked());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toasted("회원정보가 수정되었습니다."));
        assertEquals("19970812", stored("birDt"));
    }

    /** Turns a picker as the user's swipe does (its listener hears of it). */
    private static void turn(NumberPicker picker, int value) {
        // NumberPicker.setValue does not call the OnValueChangeListener, so the helper calls the
        // listener itself with the old and new values, as a swipe would.
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /** Exactly three personalities: a fourth is taken back, two block the save; leaving without saving keeps the old. */
    @Test
    public void threePersonalitiesAndLeavingWithoutSaving() {
        ProfileEditActivity edit = start();
        MultiSpinner personality = edit.findViewById(R.id.profile_edit_personality_spinner);
        // The spinner's text before any change, which shows the three stored personalities.
        String three = personality.getText().toString();
        // Item 10 would be a fourth choice: it gets the count toast and the text stays unchanged.
        // Item 0 also gets the count toast, and the finish press below is refused by the same
        // rule.
        for (int item : new int[]{10, 0}) {
            // Resetting first means the toast assert sees only this round's toast.
            ShadowToast.reset();
            personality.performClick();
            // Idling shows the spinner's choice dialog before an item is clicked.
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            answer(DialogInterface.BUTTON_POSITIVE);
            assertEquals("성격은 3개를 선택해주세요.", ShadowToast.getTextOfLatestToast());
            if (item == 10) assertEquals(three, personality.getText().toString());
        }
        ShadowToast.reset();
        edit.findViewById(R.id.profile_edit_finish_btn).performClick();
        assertEquals("성격은 3개를 선택해주세요.", ShadowToast.getTextOfLatestToast());

        // Without a paid unlock, back shows only the plain save prompt. The negative answer leaves
        // with RESULT_OK, and the server keeps the old first personality code.
        edit.findViewById(R.id.profile_edit_back_btn).performClick();
        assertEquals("현재 내용 저장 후 종료할까요?", asked());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
        assertEquals("01", stored("perCd1"));
    }
}
