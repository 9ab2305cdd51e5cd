package com.seldatix.varymeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldatix.AppHost;
import com.seldatix.server.ReplacementServer;
import com.seldatix.settings.ChargeBerryActivity;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Tab 2 (Fragment2 in MainActivity, as after login): the three match lists, their pages and the locked entries. */
@RunWith(RobolectricTestRunner.class)
public class Fragment2Test {
    static final String SORA = "sora@ourlg.example", HANEUL = "haneul@ourlg.example",
            MINHO = "minho@ourlg.example", JIWOO = "jiwoo@ourlg.example";
    private ReplacementServer mServer;
    private MainActivity mMain;
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startServerWhenFree();
        // These static fields outlive a single test, so they are cleared before each one.
        LoginActivity.mLoginSharedpreferences = null;
        LoginActivity.mLoginEditor = null;
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Another member likes this one, through the server's own call. */
    private void like(String from, String to) {
        mServer.call("set_like", "email", from, "tarMbrCd", mServer.mbrCd(to));
    }

    /** MainActivity as the login leaves it: the stored e-mail, the event page hidden for today. */
    private void openMain(String email) {
        // commit writes synchronously, so the values are stored before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("login_info", Context.MODE_PRIVATE).edit()
                .putString("email", email).putBoolean("oneDayInvisible", true).commit();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mController.get();
    }

    /** The bottom bar's tab 2, once its lists have loaded; returns the empty view. */
    private View openTab2(String email) {
        // A test that already opened the main screen reuses it.
        if (mMain == null) openMain(email);
        mMain.findViewById(R.id.navigation_home2).performClick();
        // Waits until no progress view is shown anywhere in the window.
        AppHost.idleUntil(() -> shown(mMain.getWindow().getDecorView(), R.id.fragment_progress).isEmpty(), 5000);
        return mMain.findViewById(R.id.fragment2_matching_empty_linear);
    }

    /** The shown views with this id under v, in order. */
    static List<View> shown(View v, int id) {
        List<View> out = new ArrayList<>();
        // The walk is depth-first, so results come in tree order. isShown needs every ancestor to
        // be visible.
        if (v.getId() == id && v.isShown()) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(shown(((ViewGroup) v).getChildAt(i), id));
        return out;
    }

    /** The texts of the shown views with this id in the match grid, in order. */
    private List<String> texts(int id) {
        List<String> out = new ArrayList<>();
        for (View v : shown(mMain.findViewById(R.id.fragment2_matching_list_recyclerview), id)) out.add(((TextView) v).getText().toString());
        return out;
    }

    /** The cell of the member with this nickname. */
    private View cell(String nicNm) {
        for (View v : shown(mMain.findViewById(R.id.fragment2_matching_list_recyclerview), R.id.fragment2_recycler_username_txt)) {
            // The cell sits two levels above the nickname text; this relies on that nesting.
            if (((TextView) v).getText().toString().equals(nicNm)) return (View) v.getParent().getParent();
        }
        throw new AssertionError("no cell " + nicNm);
    }

    private int currentTab() {
        return ((ViewPager) mMain.findViewById(R.id.main_viewpager)).getCurrentItem();
    }

    /** Sections 02, 01, 03 with their cells; a tap on an "03" cell opens the profile, whose room opening sends Main to 짝사랑. */
    @Test
    public void listsShowThreeSectionsAndATapOpensTheProfile() throws Exception {
        like(HANEUL, SORA);
        openMain(SORA);
        evaluateOnTab1("민호", R.id.fragment1_dislike_btn);
        evaluateOnTab1("지우", R.id.fragment1_like_btn);
        View empty = openTab2(SORA);
        assertEquals(View.GONE, empty.getVisibility());
        // HANEUL liked SORA, giving section 02. SORA liked 지우 on tab 1 (01) and passed 민호 (03).
        assertEquals(List.of("나를 좋아한 회원", "내가 좋아한 회원", "지나간 추천 회원"), texts(R.id.fragment2_matching_list_header_txt));
        assertEquals(List.of("하늘", "지우", "민호"), texts(R.id.fragment2_recycler_username_txt));
        assertEquals(List.of("D-7", "D-7", "D-7"), texts(R.id.fragment2_recycler_d_day));
        assertTrue(texts(R.id.fragment2_recycler_region_age_txt).get(2).matches("서울 \\| \\d+세"));
        // The entry that liked SORA is locked, while the passed one is not.
        assertTrue(cell("하늘").findViewById(R.id.fragment2_recycler_lock_img2).isShown());
        assertTrue(!cell("민호").findViewById(R.id.fragment2_recycler_lock_img2).isShown());

        cell("민호").performClick();
        ProfileActivity profile = AppHost.next(1000);
        HashMap<?, ?> profileMap = (HashMap<?, ?>) profile.getIntent().getSerializableExtra("profileMap");
        assertEquals("03", profileMap.get("lstTyp"));
        assertEquals(mServer.mbrCd(MINHO), profileMap.get("tarMbrCd"));
        ProfileActivityTest.loaded(profile);
        profile.findViewById(R.id.profile_open_chat_btn).performClick();
        confirm("30베리를 사용하여 대화방을 여시겠습니까?");
        assertTrue(AppHost.next(3000) instanceof ChatActivity);
        AppHost.returnResult(mMain, profile);
        // Index 2 of the main pager is the chat tab.
        assertEquals(2, currentTab());
    }

    /** Clicks the positive button of the dialog on screen once it carries this message. */
    static void confirm(String message) {
        // The message must match, not just any dialog, because several dialogs can follow one
        // another.
        assertTrue(message, AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 3000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(50);
    }

    /** Today's match on tab 1 shows this member; the button evaluates it. */
    private void evaluateOnTab1(String nicNm, int button) {
        View btn = mMain.findViewById(button);
        assertTrue(AppHost.idleUntil(() -> btn.isEnabled()
                && ((TextView) mMain.findViewById(R.id.fragment1_nickname1_txt)).getText().toString().equals(nicNm), 5000));
        btn.performClick();
        // 1000 ms lets the evaluation reply arrive and the next profile load.
        AppHost.idleFor(1000);
    }

    /** With nothing in any list the empty view shows; its button goes to tab 1. */
    @Test
    public void emptyViewButtonGoesToTodaysMatch() throws Exception {
        View empty = openTab2(SORA);
        assertEquals(View.VISIBLE, empty.getVisibility());
        mMain.findViewById(R.id.fragment2_matching_empty_btn).performClick();
        AppHost.idleFor(100);
        assertEquals(0, currentTab());
    }

    /** A pull down on the grid reloads the lists. */
    @Test
    public void pullToRefreshShowsNewEntries() throws Exception {
        View empty = openTab2(SORA);
        like(MINHO, SORA);
        pull();
        assertTrue(AppHost.idleUntil(() -> empty.getVisibility() == View.GONE, 3000));
        assertEquals(List.of("민호"), texts(R.id.fragment2_recycler_username_txt));
    }

    private void pull() {
        View layout = mMain.findViewById(R.id.fragment2_matching_refresh);
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // A drag from y = 5 to 400 px down the middle of the layout, with every event sharing time
        // t.
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_MOVE, 400},
                {MotionEvent.ACTION_UP, 400}}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], x, e[1], 0));
        }
    }

    /** Ten members like this one: one page of nine and one more. */
    private void likedByTen(String email) throws Exception {
        // 3 + 7 = 10 likes. A page of nine leaves one for page 2. MINHO's like is the oldest and
        // ends up last.
        like(MINHO, email);
        like(JIWOO, email);
        like(HANEUL, email);
        for (int i = 1; i <= 7; i++) like(join(i), email);
    }

    /** Ten who liked me: nine, then "더 보기" loads page 2 and goes; a refresh starts at page 1 again. */
    @Test
    public void morePagesOfNine() throws Exception {
        likedByTen(SORA);
        openTab2(SORA);
        assertEquals(9, texts(R.id.fragment2_recycler_username_txt).size());
        View more = moreButton();
        more.performClick();
        assertTrue(AppHost.idleUntil(() -> texts(R.id.fragment2_recycler_username_txt).size() == 10, 3000));
        assertEquals("민호", texts(R.id.fragment2_recycler_username_txt).get(9));
        // With no page left, the "더 보기" button goes away.
        assertTrue(!more.isShown());

        pull();
        assertTrue(AppHost.idleUntil(() -> texts(R.id.fragment2_recycler_username_txt).size() == 9, 3000));
        // The 1000 ms idle lets the refresh settle before "더 보기" is tapped again.
        AppHost.idleFor(1000);
        moreButton().performClick();
        assertTrue(AppHost.idleUntil(() -> texts(R.id.fragment2_recycler_username_txt).size() == 10, 3000));
    }

    private View moreButton() {
        return shown(mMain.findViewById(R.id.fragment2_matching_list_recyclerview), R.id.fragment2_matching_list_more_btn).get(0);
    }

    /** Joins a complete member through the app's own calls (AppHost.signUp). */
    static String join(int i) throws Exception {
        String email = "m" + i + "@ourlg.example";
        // The phone number is zero-padded to four digits: i = 7 gives "01090000007", unique for
        // every i.
        assertNotNull(AppHost.signUp(email, "pass" + i, "회원" + i, "M", String.format("0109000%04d", i)));
        return email;
    }

    /** A "더 보기" whose page failed (server gone) stays; tapped again with no page left, the grid still takes taps. */
    @Test
    public void moreWithNoPageLeftKeepsTheGridUsable() throws Exception {
        likedByTen(SORA);
        openTab2(SORA);
        // The server stops after page 1 has loaded, so the next page fails.
        mServer.stop();
        moreButton().performClick();
        AppHost.idleFor(1500);
        moreButton().performClick();
        AppHost.idleFor(50);
        // The grid still takes taps: a locked entry raises its unlock dialog.
        cell("지우").performClick();
        confirm("5베리를 사용하여 지우님의 프로필을 볼까요?");
    }

    /** A pull that fails (server gone) stops its spinner, so a later pull loads the lists. */
    @Test
    public void failedPullCanBeRepeated() throws Exception {
        View empty = openTab2(SORA);
        mServer.stop();
        pull();
        assertTrue(AppHost.idleUntil(() -> ShadowToast.showedToast("다시 한 번 새로고침 해주세요"), 3000));
        mServer = AppHost.startServerWhenFree();
        like(MINHO, SORA);
        pull();
        assertTrue(AppHost.idleUntil(() -> empty.getVisibility() == View.GONE, 3000));
    }

    /** The screen closed while an unlock or the lists load: their late replies are let go. */
    @Test
    public void closedWhileUnlockOrListsRun() throws Exception {
        like(MINHO, SORA);
        // Every set_berry answers empty after 700 ms.
        mServer.on("set_berry", Fragment1Test.lateEmptyReply());
        openTab2(SORA);
        cell("민호").performClick();
        confirm("5베리를 사용하여 민호님의 프로필을 볼까요?");
        mController.pause().stop().destroy();
        // 1500 ms outlasts the 700 ms reply, so it lands after destroy.
        AppHost.idleFor(1500);
        openMain(SORA);
        AppHost.idleFor(1000);
        mMain.findViewById(R.id.navigation_home2).performClick();
        // The second screen is destroyed while tab 2's lists may still be loading.
        mController.pause().stop().destroy();
        AppHost.idleFor(1000);
    }

    /** A locked "나를 좋아한" entry opens for 5 berries; a like there is a match and Main goes to 썸. */
    @Test
    public void lockedMemberOpensForFiveBerriesAndALikeMatches() throws Exception {
        like(MINHO, SORA);
        openTab2(SORA);
        // The balance is read before the unlock so the cost can be checked.
        int berry = Integer.parseInt(mServer.call("get_berry", "email", SORA).get("berry"));
        cell("민호").performClick();
        confirm("5베리를 사용하여 민호님의 프로필을 볼까요?");
        ProfileActivity profile = AppHost.next(3000);
        // The unlock must spend exactly 5 berries.
        assertEquals(berry - 5, Integer.parseInt(mServer.call("get_berry", "email", SORA).get("berry")));
        ProfileActivityTest.loaded(profile);
        profile.findViewById(R.id.profile_validation_like_btn).performClick();
        confirm("매칭 되었습니다.\n대화방으로 이동하여 대화를 시작해보세요!");
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        AppHost.returnResult(mMain, profile);
        assertEquals(2, currentTab());
    }

    /** Without 5 berries the unlock offers the charge screen and the entry stays locked. */
    @Test
    public void unlockWithoutBerriesOffersTheChargeScreen() throws Exception {
        // JIWOO's like puts 지우 locked in HANEUL's list, and HANEUL has too few berries to unlock
        // it.
        like(JIWOO, HANEUL);
        openTab2(HANEUL);
        cell("지우").performClick();
        confirm("5베리를 사용하여 지우님의 프로필을 볼까요?");
        confirm("베리가 부족합니다.\n충전 화면으로 이동할까요?");
        assertEquals("베리가 부족합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.next(1000) instanceof ChargeBerryActivity);
        // The entry stays locked after the failed unlock.
        assertTrue(cell("지우").findViewById(R.id.fragment2_recycler_lock_img2).isShown());
    }
}
