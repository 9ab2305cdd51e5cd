/*
 * Drives the member sign-up screens under Robolectric. Each test starts a ReplacementServer, types
 * into and taps the real screens, and waits for toasts and newly opened screens through AppHost.
 * It then reads the server's stored record to confirm what the screens sent. setUp writes a small
 * PNG to the cache directory and registers Gallery for the media authority, so a gallery pick
 * resolves to that file. fillBasic, fillAppeal and finishPhotos must run in that order, each on
 * the screen the previous step opened, because each ends by tapping that screen's next or finish
 * button.
 */
package com.seldatix.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldatix.AppHost;
import com.seldatix.server.ReplacementServer;
import com.seldatix.util.ConvertSHA256;
import com.seldatix.util.CropImageActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * Sign-up from the login screen's join button through the five join screens and the crop screen to the main screen,
 * against the replacement server; the gallery is the host's part (a provider that answers the pick with a test image).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JoinMemberTest {

    /**
     * Account e-mail and phone number shared by the tests. CEL is also the number the server's SMS
     * log is read for, through mServer.sms(CEL).get(0), to learn the texted code.
     */
    private static final String EMAIL = "nari@ourlg.example";
    private static final String CEL = "01055556666";

    /**
     * A new server is started for each test and stopped in tearDown. phoneRequestsFail stops it
     * early and sets this field to null to simulate a server that cannot be reached.
     */
    private ReplacementServer mServer;

    /** The host's gallery: content://media/... answers the DATA column with the file the test wrote. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so setUp and each test can choose what the provider returns without holding the
         * instance. galleryImageWithoutFile sets it to null, so the DATA column comes back null,
         * like a gallery item with no local file.
         */
        static String sPath;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The URI, projection and selection are ignored. Every query returns exactly one row
            // with only the DATA column, whatever item id the pick result names (7 or 8 in these
            // tests).
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{sPath});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports a PNG type, matching the file setUp writes.
            return "image/png";
        }

        /**
         * Writes are never expected in these tests, so insert returns no URI and delete and update
         * report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // A fresh server per test keeps accounts, SMS logs and handlers overridden with on() from
        // leaking between tests.
        mServer = AppHost.startServerWhenFree();
        // LoginActivity keeps its preferences and editor in static fields, which keep their values
        // across tests. They are cleared so that no test sees what an earlier test left.
        // phoneScreen sets them again for tests that open the phone screen directly.
        LoginActivity.mLoginSharedpreferences = null;
        LoginActivity.mLoginEditor = null;
        // Granted up front so that permission checks made by the screens pass without a runtime
        // prompt, which a Robolectric test cannot answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
        ShadowContentResolver.registerProviderInternal("media", new Gallery());
        // The 60×80 image is filled with one opaque colour and written as a lossless PNG, giving
        // the crop screen a real, decodable file to load.
        Bitmap b = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3060C0);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.sPath = picture.getAbsolutePath();
    }

    @After
    public void tearDown() {
        // Null when phoneRequestsFail has already stopped the server itself.
        if (mServer != null) mServer.stop();
    }

    /**
     * Sets the text directly, without key events, so only listeners that react to text changes or
     * focus changes see it.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * The short idle lets work that the click posted to the main looper run before the next step
     * reads the UI.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        AppHost.idleFor(20);
    }

    /**
     * Only the latest toast is compared, so an earlier toast with the same text still matches.
     * That is why phoneRequestsFail resets ShadowToast before waiting for a repeated error
     * message.
     */
    private static boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Renders the view into an off-screen bitmap of its own size and scans the pixels row by row,
     * returning at the first exact ARGB match. The class runs in NATIVE graphics mode so that
     * Canvas drawing produces real pixels. The view must already be laid out, because
     * Bitmap.createBitmap rejects a width or height of 0.
     */
    private static boolean drawn(View v, int colour) {
        Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) if (shot.getPixel(x, y) == colour) return true;
        }
        return false;
    }

    /** Nickname (checked when the field loses focus), gender, region, school, blood type, religion, smoking, drinking. */
    private static void fillBasic(JoinMemberBasicActivity basic, String nick) {
        type(basic, R.id.join_member_basic_nickname_input, nick);
        // Moving focus to the school field is what starts the nickname check. The wait of up to
        // 3000 ms covers the server round trip.
        basic.findViewById(R.id.join_member_basic_school_input).requestFocus();
        assertTrue(AppHost.idleUntil(() -> toasted("사용 가능한 닉네임입니다."), 3000));
        // The woman radio button is recorded as sex "F", which signUp later reads back from the
        // server.
        click(basic, R.id.join_member_basic_woman_radio);
        ((Spinner) basic.findViewById(R.id.join_member_basic_region_spinner)).setSelection(2);
        type(basic, R.id.join_member_basic_school_input, "한국대학교");
        click(basic, R.id.activity_join_member_basic_blood_o);
        ((Spinner) basic.findViewById(R.id.join_member_basic_religion_spinner)).setSelection(1);
        ((Spinner) basic.findViewById(R.id.join_member_basic_smoke_spinner)).setSelection(2);
        ((Spinner) basic.findViewById(R.id.join_member_basic_drink_spinner)).setSelection(2);
        // The next button opens the appeal screen, which the caller picks up with AppHost.next.
        click(basic, R.id.join_member_info_activity_next_btn);
    }

    /** Birth date in the dialog, height, body shape, three personalities, major, job. */
    private static void fillAppeal(JoinMemberAppealActivity appeal) {
        // Tapping the birth field opens a dialog with three number pickers, which is then read
        // back as the latest dialog.
        click(appeal, R.id.join_member_appeal_birth_txt);
        Dialog birth = ShadowDialog.getLatestDialog();
        ((NumberPicker) birth.findViewById(R.id.birth_dialog_year_picker)).setValue(1997);
        ((NumberPicker) birth.findViewById(R.id.birth_dialog_month_picker)).setValue(5);
        ((NumberPicker) birth.findViewById(R.id.birth_dialog_day_picker)).setValue(9);
        // OK writes the date as zero-padded "year. month. day". For example, 1997, 5, 9 becomes
        // "1997. 05. 09", and signUp later finds it stored as "19970509".
        birth.findViewById(R.id.birth_dialog_ok_btn).performClick();
        assertEquals("1997. 05. 09", ((TextView) appeal.findViewById(R.id.join_member_appeal_birth_txt)).getText().toString());
        ((Spinner) appeal.findViewById(R.id.join_member_appeal_body_shape_spinner)).setSelection(3);
        // The personality field opens a multi-choice alert. Items 0, 4 and 10 come back from the
        // server as codes 01, 05 and 11, that is, the index plus one, padded to two digits.
        click(appeal, R.id.join_member_appeal_personality_spinner);
        AlertDialog per = ShadowAlertDialog.getLatestAlertDialog();
        for (int i : new int[]{0, 4, 10}) shadowOf(per).clickOnItem(i);
        per.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button was clicked directly rather than through click(), so the posted work
        // is run here.
        AppHost.idleFor(20);
        type(appeal, R.id.join_member_appeal_major_input, "경영학");
        type(appeal, R.id.join_member_appeal_job_input, "회사원");
        click(appeal, R.id.join_member_appeal_activity_next_btn);
    }

    /** A slot: its dialog's gallery button, the host's pick answer, then the crop screen's crop. */
    private static void pickPhoto(JoinMemberPhotoActivity photo, int slot) throws Exception {
        // The slot opens the photo dialog. Its second button is the gallery choice, which must
        // start an ACTION_PICK intent.
        click(photo, slot);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_photo_picker_btn02).performClick();
        // getNextStartedActivity consumes the intent, so the assertion and receiveResult both use
        // this same object.
        Intent pick = shadowOf(photo).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        CropImageActivity crop = AppHost.next(1000);
        assertTrue(AppHost.idleUntil(() -> toasted("사진 불러오기 완료"), 3000));
        // The colour is the one the crop frame is drawn in, so a match shows that the frame was
        // rendered over the loaded image.
        assertTrue("the crop frame shows", drawn(crop.findViewById(R.id.cropImageView), 0xFF86C166));
        click(crop, R.id.crop_photo_btn);
        // Cropping finishes the crop screen. Only after that can returnResult hand its result back
        // to the photo screen that fills the slot.
        assertTrue(AppHost.idleUntil(crop::isFinishing, 3000));
        AppHost.returnResult(photo, crop);
    }

    /** Photo 1 (with the own-photo consent) and photo 2, then Finish: http_set_detail and the main screen. */
    private MainActivity finishPhotos(JoinMemberPhotoActivity photo) throws Exception {
        // Slot 2 stays disabled until slot 1 holds a photo.
        assertFalse("slots unlock in order", photo.findViewById(R.id.join_member_photo_activity_imagebtn02).isEnabled());
        pickPhoto(photo, R.id.join_member_photo_activity_imagebtn01);
        // After the first photo, an alert asks for the own-photo consent. Its positive button must
        // be pressed before slot 2 can be used.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pickPhoto(photo, R.id.join_member_photo_activity_imagebtn02);
        click(photo, R.id.join_member_photo_activity_finish_btn);
        // Finish sends the profile detail. The main screen opens only after the server answers,
        // hence the longer wait.
        return AppHost.next(3000);
    }

    /** The phone screen as the e-mail screen opens it. */
    private static ActivityController<JoinMemberPhoneActivity> phoneScreen() {
        // Sets the static login preferences that setUp cleared, as they are when the e-mail screen
        // opens the phone screen.
        LoginActivity.mLoginSharedpreferences = RuntimeEnvironment.getApplication().getSharedPreferences("login_info", 0);
        LoginActivity.mLoginEditor = LoginActivity.mLoginSharedpreferences.edit();
        // The e-mail screen's hand-off: the e-mail address and the SHA-256 hash of the password,
        // not the plain password.
        HashMap<String, String> joinMap = new HashMap<>();
        joinMap.put("email", EMAIL);
        joinMap.put("pwd", new ConvertSHA256().convert_SHA256("nari1234"));
        // setup() takes the screen through create, start and resume, so its views and listeners
        // are ready to use.
        return Robolectric.buildActivity(JoinMemberPhoneActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), JoinMemberPhoneActivity.class).putExtra("joinMap", joinMap)).setup();
    }

    /** Login -> join -> e-mail and password -> name, phone, texted code -> basic -> appeal -> photos -> main. */
    @Test
    public void signUp() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The join button on the login screen opens the e-mail and password screen.
        click(login, R.id.activity_login_join_btn);
        JoinMemberUserInfoActivity info = AppHost.next(1000);
        type(info, R.id.join_member_user_info_email_input, EMAIL);
        type(info, R.id.join_member_user_info_pw_input, "nari1234");
        type(info, R.id.join_member_user_info_re_pw_input, "nari1234");
        click(info, R.id.join_member_user_info_next_btn);

        JoinMemberPhoneActivity phone = AppHost.next(1000);
        type(phone, R.id.join_member_phone_activity_name_input, "한나리");
        type(phone, R.id.join_member_phone_activity_phone_num_input, CEL);
        click(phone, R.id.join_member_phone_activity_cert_num_btn);
        // The exact toast confirms the request reached the server and an SMS was logged for CEL.
        assertTrue(AppHost.idleUntil(() -> toasted("인증번호가 전송되었습니다.\n10초 후에 새 인증문자를 보낼 수 있습니다."), 3000));
        // The code is taken from the first SMS the server logged for CEL, with every non-digit
        // removed.
        type(phone, R.id.join_member_phone_activity_cert_num_input, mServer.sms(CEL).get(0).replaceAll("\\D", ""));
        click(phone, R.id.join_member_phone_activity_join_btn);
        // Joining calls the server before the basic screen opens, so the wait is 3000 ms rather
        // than 1000 ms.
        JoinMemberBasicActivity basic = AppHost.next(3000);
        assertNotNull(basic);
        // The results are handed back in reverse order: phone to the e-mail screen, then the
        // e-mail screen to login. The assertion checks that the whole chain finished and none of
        // the three screens stays on the back stack.
        AppHost.returnResult(info, phone);
        AppHost.returnResult(login, info);
        assertTrue(phone.isFinishing() && info.isFinishing() && login.isFinishing());

        fillBasic(basic, "나리");
        JoinMemberAppealActivity appeal = AppHost.next(1000);
        fillAppeal(appeal);
        JoinMemberPhotoActivity photo = AppHost.next(1000);
        assertNotNull(finishPhotos(photo));

        // The server's stored record checks what the screens sent, rather than what they showed.
        ReplacementServer.Reply me = mServer.call("get_detail", "email", EMAIL);
        assertEquals("나리", me.get("nicNm"));
        assertEquals("F", me.get("mbrSex"));
        assertEquals("19970509", me.get("birDt"));
        assertEquals("01|05|11", me.get("perCd1") + "|" + me.get("perCd2") + "|" + me.get("perCd3"));
        assertNotNull(me.get("mbrPicFlNm2"));
        // The account can log in with the same hashed password; a successful login returns cmCode
        // "true".
        assertEquals("true", mServer.call("login", "email", EMAIL, "pwd", new ConvertSHA256().convert_SHA256("nari1234")).get("cmCode"));
    }

    /** A login whose account lacks the basic info opens the basic screen in join mode; the sign-up finishes from there. */
    @Test
    public void resumeAfterLogin() throws Exception {
        // The account is created directly on the server with a verified code but no basic info,
        // which is the state this test resumes from.
        mServer.call("check_cert", "celNo", CEL, "smsCertNo", "482913");
        mServer.call("join", "email", EMAIL, "pwd", new ConvertSHA256().convert_SHA256("nari1234"), "mbrNm", "한나리",
                "celNo", CEL, "smsCertNo", "482913");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_activity_email_input, EMAIL);
        type(login, R.id.login_activity_pw_input, "nari1234");
        // Logging in with the incomplete account should open the basic screen in join mode and
        // finish the login screen.
        click(login, R.id.activity_login_enter_btn);
        JoinMemberBasicActivity basic = AppHost.next(3000);
        assertNotNull(basic);
        assertTrue(login.isFinishing());

        fillBasic(basic, "나리");
        // The appeal and photo screens are taken straight from AppHost.next, as each previous step
        // opens them.
        fillAppeal(AppHost.next(1000));
        assertNotNull(finishPhotos(AppHost.next(1000)));
        assertEquals("나리", mServer.call("get_detail", "email", EMAIL).get("nicNm"));
    }

    /**
     * A number already in use is refused and the countdown stops with it; a texted code must be typed exactly, or
     * the field is cleared and no account is made.
     */
    @Test
    public void phoneAndCode() throws Exception {
        // Opened directly with the hand-off the e-mail screen would send. The controller is kept
        // so the test can pause and stop the screen at the end.
        ActivityController<JoinMemberPhoneActivity> screen = phoneScreen();
        JoinMemberPhoneActivity phone = screen.get();
        type(phone, R.id.join_member_phone_activity_name_input, "한나리");
        TextView certBtn = phone.findViewById(R.id.join_member_phone_activity_cert_num_btn);
        // The server treats this number as already registered, so the code request is refused.
        type(phone, R.id.join_member_phone_activity_phone_num_input, "01011112222");
        click(phone, R.id.join_member_phone_activity_cert_num_btn);
        assertTrue(AppHost.idleUntil(() -> toasted("이미 가입된 휴대폰번호입니다."), 3000));
        assertEquals("", ((TextView) phone.findViewById(R.id.join_member_phone_activity_phone_num_input)).getText().toString());
        // After 1500 ms the button shows its plain label again and is enabled, which proves the
        // countdown stopped when the request was refused.
        AppHost.idleFor(1500);
        assertEquals("인증하기", certBtn.getText().toString());
        assertTrue(certBtn.isEnabled());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // A refused number gets no text, so the SMS log for it is empty.
        assertTrue(mServer.sms("01011112222").isEmpty());

        type(phone, R.id.join_member_phone_activity_phone_num_input, CEL);
        click(phone, R.id.join_member_phone_activity_cert_num_btn);
        assertTrue(AppHost.idleUntil(() -> toasted("인증번호가 전송되었습니다.\n10초 후에 새 인증문자를 보낼 수 있습니다."), 3000));
        String code = mServer.sms(CEL).get(0).replaceAll("\\D", "");
        // Rotates the correct code by one digit to make a wrong one. For example, "482913" becomes
        // "829134".
        type(phone, R.id.join_member_phone_activity_cert_num_input, code.substring(1) + code.charAt(0));
        click(phone, R.id.join_member_phone_activity_join_btn);
        // The wrong code is caught on the screen at the click itself, so the toast is checked
        // without waiting.
        assertTrue(toasted("인증 번호를 정확히 입력해주세요."));
        assertEquals("", ((TextView) phone.findViewById(R.id.join_member_phone_activity_cert_num_input)).getText().toString());
        AppHost.idleFor(300);
        // Even after idling, no member code exists for the e-mail and no next screen was started,
        // so no account was made.
        assertEquals(null, mServer.mbrCd(EMAIL));
        assertEquals(null, shadowOf(phone).getNextStartedActivity());
        // Pausing and stopping the screen ends it in place of the finish a join would do.
        screen.pause().stop();
    }

    /** A code typed before any was requested, or after the time ran out (three seconds here), is refused. */
    @Test
    public void codeBeforeRequestAndAfterExpiry() throws Exception {
        ActivityController<JoinMemberPhoneActivity> screen = phoneScreen();
        JoinMemberPhoneActivity phone = screen.get();
        type(phone, R.id.join_member_phone_activity_name_input, "한나리");
        type(phone, R.id.join_member_phone_activity_phone_num_input, CEL);
        // A code typed before any request is refused on the screen, without a server call.
        type(phone, R.id.join_member_phone_activity_cert_num_input, "0");
        click(phone, R.id.join_member_phone_activity_join_btn);
        assertTrue(toasted("인증 번호를 정확히 입력해주세요."));

        // Shortens the code's lifetime to 3 seconds. It must be set before the request, which
        // starts the countdown.
        phone.mCertSeconds = 3;
        click(phone, R.id.join_member_phone_activity_cert_num_btn);
        assertTrue(AppHost.idleUntil(() -> toasted("인증번호가 전송되었습니다.\n10초 후에 새 인증문자를 보낼 수 있습니다."), 3000));
        TextView certBtn = phone.findViewById(R.id.join_member_phone_activity_cert_num_btn);
        // The button shows the remaining time in brackets. "(0:00)" means the time has run out,
        // after which even the correct code is refused.
        assertTrue(AppHost.idleUntil(() -> certBtn.getText().toString().endsWith("(0:00)"), 5000));
        type(phone, R.id.join_member_phone_activity_cert_num_input, mServer.sms(CEL).get(0).replaceAll("\\D", ""));
        click(phone, R.id.join_member_phone_activity_join_btn);
        assertTrue(toasted("인증 번호를 정확히 입력해주세요."));
        AppHost.idleFor(300);
        assertEquals(null, mServer.mbrCd(EMAIL));
        screen.pause().stop();
    }

    /** A refused code request, and a join or number check that fails, leave the buttons usable. */
    @Test
    public void phoneRequestsFail() throws Exception {
        // Two phone screens share one server. One is used for a join that fails, and the other for
        // code requests that are refused or fail.
        ActivityController<JoinMemberPhoneActivity> first = phoneScreen(), second = phoneScreen();
        JoinMemberPhoneActivity phone = first.get(), other = second.get();
        type(phone, R.id.join_member_phone_activity_name_input, "한나리");
        type(phone, R.id.join_member_phone_activity_phone_num_input, CEL);
        click(phone, R.id.join_member_phone_activity_cert_num_btn);
        assertTrue(AppHost.idleUntil(() -> toasted("인증번호가 전송되었습니다.\n10초 후에 새 인증문자를 보낼 수 있습니다."), 3000));
        type(phone, R.id.join_member_phone_activity_cert_num_input, mServer.sms(CEL).get(0).replaceAll("\\D", ""));

        // A reply the server gives for an invalid number is captured here. The next line makes
        // check_cert answer with it, so the second screen's code request is refused.
        ReplacementServer.Reply refused = mServer.call("check_phone_num", "celNo", "0");
        mServer.on("check_cert", q -> refused);
        View otherCert = other.findViewById(R.id.join_member_phone_activity_cert_num_btn);
        type(other, R.id.join_member_phone_activity_name_input, "한소라");
        type(other, R.id.join_member_phone_activity_phone_num_input, "01077778888");
        click(other, R.id.join_member_phone_activity_cert_num_btn);
        // After the refusal, the second screen's code button becomes usable again.
        assertTrue(AppHost.idleUntil(otherCert::isEnabled, 3000));

        // With the server stopped, every request fails at the network level, and the screens show
        // their generic error toast.
        mServer.stop();
        mServer = null;
        click(phone, R.id.join_member_phone_activity_join_btn);
        assertTrue(AppHost.idleUntil(() -> toasted("오류가 발생하였습니다."), 5000));
        assertTrue(phone.findViewById(R.id.join_member_phone_activity_join_btn).isEnabled());
        // Both failures show the same toast text, so the reset makes the next wait see only the
        // toast from the second screen.
        ShadowToast.reset();
        click(other, R.id.join_member_phone_activity_cert_num_btn);
        assertTrue(AppHost.idleUntil(() -> toasted("오류가 발생하였습니다."), 5000));
        assertTrue(otherCert.isEnabled());
        first.pause().stop();
        second.pause().stop();
    }

    /** Opened without the Join extra, the screen still checks a nickname. */
    @Test
    public void nicknameCheckOutsideJoin() {
        // Built without extras, so the screen is not in join mode.
        JoinMemberBasicActivity basic = Robolectric.buildActivity(JoinMemberBasicActivity.class).setup().get();
        type(basic, R.id.join_member_basic_nickname_input, "나리");
        basic.findViewById(R.id.join_member_basic_school_input).requestFocus();
        assertTrue(AppHost.idleUntil(() -> toasted("사용 가능한 닉네임입니다."), 3000));
    }

    /** The nickname is checked when its field loses focus: Latin letters and a taken nickname are cleared, a free one stays. */
    @Test
    public void nicknameCheck() throws Exception {
        HashMap<String, String> joinMap = new HashMap<>();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JoinMemberBasicActivity.class)
                .putExtra("Join", true).putExtra("joinMap", joinMap);
        JoinMemberBasicActivity basic = Robolectric.buildActivity(JoinMemberBasicActivity.class, intent).setup().get();
        EditText nick = basic.findViewById(R.id.join_member_basic_nickname_input);
        View school = basic.findViewById(R.id.join_member_basic_school_input);
        // Each case is: typed text, expected toast, and text left in the field. Latin letters and
        // a taken nickname are cleared; a free one stays.
        String[][] cases = {{"nari", "닉네임은 한글 및 숫자로 입력해주세요.", ""}, {"소라", "이미 사용중인 닉네임입니다.", ""},
                {"나리", "사용 가능한 닉네임입니다.", "나리"}};
        for (String[] c : cases) {
            // Focus returns to the nickname field first, so moving it to the school field is a
            // fresh focus loss that starts the check again.
            nick.requestFocus();
            nick.setText(c[0]);
            school.requestFocus();
            assertTrue(c[0], AppHost.idleUntil(() -> toasted(c[1]), 3000));
            assertEquals(c[2], nick.getText().toString());
        }
    }

    /** Slots unlock in order; slots 1 and 2 are required (Finish sends nothing without both) and slot 1 can't be deleted. */
    @Test
    public void requiredPhotos() throws Exception {
        HashMap<String, String> joinMap = new HashMap<>();
        joinMap.put("email", EMAIL);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JoinMemberPhotoActivity.class)
                .putExtra("Join", true).putExtra("joinMap", joinMap);
        JoinMemberPhotoActivity photo = Robolectric.buildActivity(JoinMemberPhotoActivity.class, intent).setup().get();
        View slot2 = photo.findViewById(R.id.join_member_photo_activity_imagebtn02);
        assertFalse(slot2.isEnabled());
        // Finish with no photos is refused at once with the required-photos toast.
        click(photo, R.id.join_member_photo_activity_finish_btn);
        assertTrue(toasted("대표 및 필수 사진을 모두 등록해주세요."));

        pickPhoto(photo, R.id.join_member_photo_activity_imagebtn01);
        assertTrue(slot2.isEnabled());
        // The dialog's third button asks to delete. For slot 1 it is refused, and the photo stays.
        click(photo, R.id.join_member_photo_activity_imagebtn01);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_photo_picker_btn03).performClick();
        assertTrue(toasted("메인 사진은 삭제할 수 없습니다.\n변경만 가능합니다."));
        // With only slot 1 filled, Finish sends nothing and stays enabled. The repeated toast
        // after the idle confirms that no request finished with a different message.
        click(photo, R.id.join_member_photo_activity_finish_btn);
        AppHost.idleFor(500);
        assertTrue("nothing is sent", toasted("대표 및 필수 사진을 모두 등록해주세요."));
        assertTrue(photo.findViewById(R.id.join_member_photo_activity_finish_btn).isEnabled());
    }

    /** A gallery image with no local file (a cloud photo): the crop screen says it can't load it, and the slot stays empty. */
    @Test
    public void galleryImageWithoutFile() throws Exception {
        // With no path, the cursor's DATA column is null, as for a photo that exists only in the
        // cloud.
        Gallery.sPath = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JoinMemberPhotoActivity.class)
                .putExtra("Join", true).putExtra("joinMap", new HashMap<String, String>());
        JoinMemberPhotoActivity photo = Robolectric.buildActivity(JoinMemberPhotoActivity.class, intent).setup().get();
        click(photo, R.id.join_member_photo_activity_imagebtn01);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_photo_picker_btn02).performClick();
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        CropImageActivity crop = AppHost.next(1000);
        assertTrue(AppHost.idleUntil(() -> toasted("사진 불러오기 오류입니다.\n다시 시도해주세요."), 3000));
        // The back button leaves the crop screen without a crop. The returned result leaves slot 1
        // empty, so slot 2 stays disabled.
        click(crop, R.id.crop_photo_back_btn);
        AppHost.returnResult(photo, crop);
        assertFalse(photo.findViewById(R.id.join_member_photo_activity_imagebtn02).isEnabled());
    }
}
