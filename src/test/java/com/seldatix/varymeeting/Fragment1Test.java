package com.seldatix.varymeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldatix.AppHost;
import com.seldatix.server.ReplacementServer;
import com.seldatix.settings.ChargeBerryActivity;
import com.seldatix.util.CustomViewPager;
import com.seldatix.util.PhotoViewPagerActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Tab 1, today's match, against the replacement server (minho sees the women sora, haneul, then any made here). */
@RunWith(RobolectricTestRunner.class)
public class Fragment1Test {

    private static final String MINHO = "minho@ourlg.example";
    private ReplacementServer mServer;
    private MainActivity mMain;
    private View mTab;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startServerWhenFree();
    }

    @After
    public void tearDown() {
        // setUp may throw before mServer is assigned, hence the null check.
        if (mServer != null) mServer.stop();
    }

    /** The member's main screen, until tab 1 shows the profile numbered seq. */
    private void open(String email, String seq) {
        mMain = MainActivityTest.main(email, new Intent(), false).get();
        // Tab 1 is index 0 of mFragmentArray. Searching its view keeps ids scoped to that tab.
        mTab = mMain.mFragmentArray.get(0).getView();
        waitFor(seq);
    }

    private void waitFor(String seq) {
        // seq doubles as the failure message, so a timeout shows which count was awaited.
        assertTrue(seq, AppHost.idleUntil(() -> text(R.id.fragment1_daily_count_txt).equals(seq), 5000));
    }

    private String text(int id) {
        return ((TextView) mTab.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        mTab.findViewById(id).performClick();
        // 50 ms lets work posted by the click run before the next step.
        AppHost.idleFor(50);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(50);
    }

    /** Waits for the "too few berries" dialog. */
    private static void tooFewBerries() {
        // String.valueOf turns the CharSequence message into a String so equals can compare it.
        assertTrue(AppHost.idleUntil(() -> "베리가 부족합니다.\n결제 화면으로 이동합니다.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000));
    }

    /** The "too few berries" dialog; its 이동 opens the charge screen. */
    private static void chargeOffered() {
        tooFewBerries();
        confirm();
        assertEquals(ChargeBerryActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    private String berry(String email) {
        return mServer.call("get_profile", "email", email).get("berry");
    }

    private String code(String email) {
        return mServer.mbrCd(email);
    }

    /** The members of minho's match list lstTyp ("01" liked, "03" passed). */
    private String listed(String lstTyp) {
        StringBuilder codes = new StringBuilder();
        for (Map<String, String> item : mServer.call("get_match_list", "email", MINHO, "lstTyp", lstTyp).items()) {
            // Codes are joined in server order. With one member per list, the result equals that
            // member's code.
            codes.append(item.get("tarMbrCd"));
        }
        return codes.toString();
    }

    private static void tap(View v, long t) {
        // Both events share down time t, and the up comes 30 ms later: a short tap at (100, 100).
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    /** A like that matches: the mutual-match dialog for nick, and a tap on one of its buttons. */
    private void likeMatches(String nick, int button) {
        click(R.id.fragment1_like_btn);
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        Dialog match = ShadowDialog.getLatestDialog();
        // The dialog text is the nickname followed by dialog_fragment1_str4.
        assertEquals(nick + mMain.getString(R.string.dialog_fragment1_str4),
                ((TextView) match.findViewById(R.id.dialog_matching_each_other_txt)).getText().toString());
        match.findViewById(button).performClick();
        AppHost.idleFor(50);
    }

    /** Women made through the app's own join calls (AppHost.signUp), after sora and haneul. */
    private void join(int count) throws Exception {
        for (int i = 1; i <= count; i++) {
            // Nicknames 회원1..회원9 and phone numbers "01090000001".."01090000009" differ for every
            // i.
            AppHost.signUp("w" + i + "@ourlg.example", "pass" + i, "회원" + i, "F", "0109000000" + i);
        }
    }

    /** Today's profile with its photos; a photo opens the viewer on it, which zooms and closes on a tap. */
    @Test
    public void todaysProfileAndPhotoViewer() throws Exception {
        open(MINHO, "1/10");
        assertEquals("소라", text(R.id.fragment1_nickname1_txt));
        assertTrue(text(R.id.fragment1_age_region_txt).startsWith("서울|"));
        CustomViewPager pager = mTab.findViewById(R.id.fragment1_profile_viewpager);
        // Sora's profile carries two photos.
        assertEquals(2, pager.getAdapter().getCount());

        // The page is set without animation, and the 100 ms idle lets the pager build its child
        // view.
        pager.setCurrentItem(1, false);
        AppHost.idleFor(100);
        pager.getChildAt(1).findViewById(R.id.main_viewpager1_profile_viewpager_container_img).performClick();
        PhotoViewPagerActivity viewer = AppHost.next(1000);
        CustomViewPager photos = viewer.findViewById(R.id.photo_viewpager);
        assertEquals(1, photos.getCurrentItem());
        assertEquals("소라", ((TextView) viewer.findViewById(R.id.photo_viewpager_top_txt)).getText().toString());

        ImageView photo = photos.getChildAt(1).findViewById(R.id.main_viewpager1_profile_viewpager_container_photoview);
        assertTrue(AppHost.idleUntil(() -> photo.getDrawable() != null, 5000));
        float[] before = new float[9];
        float[] after = new float[9];
        new Matrix(photo.getImageMatrix()).getValues(before);
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart make a double tap; the 600 ms idle lets the zoom finish.
        tap(photo, t);
        tap(photo, t + 100);
        AppHost.idleFor(600);
        photo.getImageMatrix().getValues(after);
        // The zoom must grow the x scale by more than 20%.
        assertTrue("a double tap zooms", after[Matrix.MSCALE_X] > before[Matrix.MSCALE_X] * 1.2f);
        tap(photo, SystemClock.uptimeMillis());
        // After a lone tap, 500 ms with no second tap passes before the viewer is checked.
        AppHost.idleFor(500);
        assertTrue("a tap closes the viewer", viewer.isFinishing());
    }

    /** A dislike and a like go to the server as such; then no one is left and the completed panel shows. */
    @Test
    public void likeAndDislikeUntilNoOneIsLeft() {
        open(MINHO, "1/10");
        click(R.id.fragment1_dislike_btn);
        // Disliking sora brings haneul up as profile 2 of 10.
        waitFor("2/10");
        assertEquals("하늘", text(R.id.fragment1_nickname1_txt));
        click(R.id.fragment1_like_btn);
        assertTrue(AppHost.idleUntil(() -> mTab.findViewById(R.id.fragment1_evaluation_complete_linear).getVisibility() == View.VISIBLE, 5000));
        assertTrue(ShadowToast.showedToast("지금은 소개해드릴 회원이 없습니다."));

        // The like puts haneul in "01" and the dislike puts sora in "03", one code each.
        assertEquals(code("haneul@ourlg.example"), listed("01"));
        assertEquals(code("sora@ourlg.example"), listed("03"));
    }

    /** Sora liked minho first: his like matches, and he opens the chat plainly for 30 berries; the chat tab comes up. */
    @Test
    public void mutualLikeOpensChat() throws Exception {
        // Sora likes minho first, so his like in tab 1 makes the match mutual.
        mServer.call("set_like", "email", "sora@ourlg.example", "tarMbrCd", code(MINHO));
        open(MINHO, "1/10");
        likeMatches("소라", R.id.dialog_matching_each_other_btn01);
        confirm();
        ChatActivity chat = AppHost.next(5000);
        // Minho starts at 100 berries; the plain opening costs 30: 100 - 30 = 70.
        assertEquals("70", berry(MINHO));
        assertEquals("소라님과 대화방이 열렸습니다.", ((TextView) chat.findViewById(R.id.chat_profile_txt1_1)).getText().toString());
        // The plain opening chosen with btn01 is expected to carry chatTyp "01".
        assertEquals("01", ((HashMap<?, ?>) chat.getIntent().getSerializableExtra("chatMap")).get("chatTyp"));
        AppHost.idleFor(600);
        // Index 2 of the main pager is the chat tab.
        assertEquals(2, ((CustomViewPager) mMain.findViewById(R.id.main_viewpager)).getCurrentItem());

        chat.findViewById(R.id.chat_back_btn).performClick();
        assertTrue(AppHost.idleUntil(chat::isFinishing, 5000));
        AppHost.returnResult(mMain, chat);
        waitFor("2/10");
    }

    /** A reply without codes, after 700 ms: the screen can close before it comes. */
    static ReplacementServer.Call lateEmptyReply() {
        return q -> {
            try {
                // The 700 ms delay lets the screen be destroyed before the reply arrives.
                Thread.sleep(700);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared.
                Thread.currentThread().interrupt();
            }
            // An empty Reply carries no codes.
            return new ReplacementServer.Reply();
        };
    }

    /** A like answered without codes: the error shows and both buttons work again. */
    @Test
    public void failedLikeFreesTheButtons() {
        // Every set_like now answers with an empty reply.
        mServer.on("set_like", q -> new ReplacementServer.Reply());
        open(MINHO, "1/10");
        click(R.id.fragment1_like_btn);
        assertTrue(AppHost.idleUntil(() -> ShadowToast.showedToast("오류가 발생하였습니다.\n잠시후 다시 시도해주세요."), 5000));
        assertTrue(mTab.findViewById(R.id.fragment1_like_btn).isEnabled());
        assertTrue(mTab.findViewById(R.id.fragment1_dislike_btn).isEnabled());
    }

    /** The match dialog stays on back; a room opening answered without a code says so and goes on to the next profile. */
    @Test
    public void failedOpenGoesOn() {
        mServer.call("set_like", "email", "sora@ourlg.example", "tarMbrCd", code(MINHO));
        mServer.on("set_open", q -> new ReplacementServer.Reply());
        open(MINHO, "1/10");
        click(R.id.fragment1_like_btn);
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        Dialog match = ShadowDialog.getLatestDialog();
        match.onBackPressed();
        // Back must not dismiss the match dialog.
        assertTrue(match.isShowing());
        match.findViewById(R.id.dialog_matching_each_other_btn01).performClick();
        confirm();
        waitFor("2/10");
        assertTrue(ShadowToast.showedToast("오류가 발생하였습니다.\n다시 시도해주세요."));
    }

    /** The screen closed while a room opening or a like runs: their late replies are let go. */
    @Test
    public void closedWhileOpenOrLikeRuns() {
        // Both women like minho first, so both of his likes match.
        mServer.call("set_like", "email", "sora@ourlg.example", "tarMbrCd", code(MINHO));
        mServer.call("set_like", "email", "haneul@ourlg.example", "tarMbrCd", code(MINHO));
        // Every set_open answers empty after 700 ms.
        mServer.on("set_open", lateEmptyReply());
        for (String seq : new String[]{"1/10", "2/10"}) {
            ActivityController<MainActivity> main = MainActivityTest.main(MINHO, new Intent(), false);
            mMain = main.get();
            mTab = mMain.mFragmentArray.get(0).getView();
            // The first pass's like was recorded, so the second pass opens on 2/10.
            waitFor(seq);
            if (seq.equals("1/10")) {
                likeMatches("소라", R.id.dialog_matching_each_other_btn01);
                confirm();
            } else {
                mTab.findViewById(R.id.fragment1_like_btn).performClick();
            }
            // The screen is destroyed while the call runs. The 1500 ms idle outlasts the 700 ms
            // reply, which then lands on a closed screen; the test passes if nothing throws.
            main.pause().stop().destroy();
            AppHost.idleFor(1500);
        }
    }

    /** A gift of 50 berries goes to sora with the room; the next match finds too few berries left and offers to charge. */
    @Test
    public void giftThenTooFewBerries() throws Exception {
        mServer.call("set_like", "email", "sora@ourlg.example", "tarMbrCd", code(MINHO));
        mServer.call("set_like", "email", "haneul@ourlg.example", "tarMbrCd", code(MINHO));
        open(MINHO, "1/10");
        likeMatches("소라", R.id.dialog_matching_each_other_btn02);
        // btn02 chooses the gift, and this button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_open_chat_with_present_btn01).performClick();
        ChatActivity chat = AppHost.next(5000);
        assertEquals("를 선물하였습니다!", ((TextView) chat.findViewById(R.id.chat_profile_txt1_4)).getText().toString());
        // Minho pays 30 for the room plus a 50-berry gift: 100 - 30 - 50 = 20. Sora gets 100 + 50
        // = 150.
        assertEquals("20", berry(MINHO));
        assertEquals("150", berry("sora@ourlg.example"));

        chat.findViewById(R.id.chat_back_btn).performClick();
        assertTrue(AppHost.idleUntil(chat::isFinishing, 5000));
        AppHost.returnResult(mMain, chat);
        waitFor("2/10");
        likeMatches("하늘", R.id.dialog_matching_each_other_btn01);
        confirm();
        // 20 berries do not cover the 30 needed for the room.
        chargeOffered();
        // The failed opening spends nothing.
        assertEquals("20", berry(MINHO));
        assertTrue(AppHost.idleUntil(() -> mTab.findViewById(R.id.fragment1_evaluation_complete_linear).getVisibility() == View.VISIBLE, 5000));
    }

    /** Too few berries to open the matched room: 취소 loads the next profile (tab 1 used to stay on the match). */
    @Test
    public void tooFewBerriesThenCancelGoesOn() {
        String jiwoo = "jiwoo@ourlg.example";
        // Jiwoo's berries do not cover the 30 needed to open a room.
        mServer.call("set_like", "email", "sora@ourlg.example", "tarMbrCd", code(jiwoo));
        open(jiwoo, "1/10");
        likeMatches("소라", R.id.dialog_matching_each_other_btn01);
        confirm();
        tooFewBerries();
        // The negative button is 취소.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("2/10");
        assertEquals("하늘", text(R.id.fragment1_nickname1_txt));
    }

    /** High ranker for 15 berries: none yet, then too few berries (charge screen), then after a coupon the ranker shows. */
    @Test
    public void highRanker() {
        String jiwoo = "jiwoo@ourlg.example";
        open(jiwoo, "1/10");
        click(R.id.fragment1_high_ranker_btn);
        confirm();
        assertTrue(AppHost.idleUntil(() -> ShadowToast.showedToast("지금은 소개해드릴 상위랭커가 없습니다."), 5000));

        // After this like the server has a ranker to offer, so the next try reaches the berry
        // check.
        mServer.call("set_like", "email", MINHO, "tarMbrCd", code("haneul@ourlg.example"));
        click(R.id.fragment1_high_ranker_btn);
        confirm();
        chargeOffered();

        // The coupon adds the berries the 15-berry ranker needs.
        mServer.call("set_use_coupon", "email", jiwoo, "copnNo", "WELCOME50");
        click(R.id.fragment1_high_ranker_btn);
        confirm();
        // The ranker adds one profile to today's ten: 1/11.
        waitFor("1/11");
        assertEquals("하늘", text(R.id.fragment1_nickname1_txt));
        // 35 is what remains after the 15-berry ranker is paid for.
        assertEquals("35", berry(jiwoo));
    }

    /** The tenth evaluation earns a berry; today's ten are then done, and 30 berries buy ten more. */
    @Test
    public void rewardThenMoreEvaluations() throws Exception {
        // Minho sees 11 women: sora, haneul, then 회원1..회원9.
        join(9);
        // Nine server-side dislikes pass sora, haneul and 회원1..회원7, so 회원8 opens at 10/10.
        for (int i = 0; i < 9; i++) {
            String shown = mServer.call("get_match", "email", MINHO).get("mbrCd");
            mServer.call("set_dislike", "email", MINHO, "tarMbrCd", shown);
        }
        open(MINHO, "10/10");
        click(R.id.fragment1_dislike_btn);
        assertTrue(AppHost.idleUntil(() -> mTab.findViewById(R.id.fragment1_evaluation_complete_linear).getVisibility() == View.VISIBLE, 5000));
        assertTrue(ShadowToast.showedToast("10명을 평가하여 1베리가 지급되었습니다."));
        assertTrue(ShadowToast.showedToast("오늘의 매칭이 완료되었습니다."));

        click(R.id.fragment1_more_evaluation_btn);
        confirm();
        waitFor("11/20");
        assertEquals(View.VISIBLE, mTab.findViewById(R.id.fragment1_evaluate_linear).getVisibility());
        assertEquals("회원9", text(R.id.fragment1_nickname1_txt));
        // Minho has 100 berries, gains 1 for the tenth evaluation and pays 30 for ten more: 100 +
        // 1 - 30 = 71.
        assertEquals("71", berry(MINHO));
    }

    /** A report of today's profile goes to the server with its reason and counts as a dislike. */
    @Test
    public void reportCountsAsDislike() throws Exception {
        open(MINHO, "1/10");
        click(R.id.fragment1_report_btn);
        ReportActivity report = AppHost.next(1000);
        assertEquals("소라", ((TextView) report.findViewById(R.id.report_nickname_txt)).getText().toString());
        ((Spinner) report.findViewById(R.id.report_cause_spinner)).setSelection(1);
        report.findViewById(R.id.report_finish_btn).performClick();
        assertTrue(AppHost.idleUntil(report::isFinishing, 5000));
        assertTrue(ShadowToast.showedToast("신고가 접수되었습니다."));
        AppHost.returnResult(mMain, report);
        waitFor("2/10");

        // The test repeats the report for reason "02" on the server and checks the code that comes
        // back.
        assertEquals("M.REPORT.E02", mServer.call("report", "email", MINHO, "tarMbrCd", code("sora@ourlg.example"), "blkCd", "02").get("cmCode"));
        assertEquals(code("sora@ourlg.example"), listed("03"));
    }
}
