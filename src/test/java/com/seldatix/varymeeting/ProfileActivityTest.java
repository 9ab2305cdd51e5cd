/*
 * Drives ProfileActivity against a per-test ReplacementServer, building the same profileMap extra
 * that Fragment2 sends and then waiting for the server's reply to fill the screen. Each test
 * stores the viewer's email in the login preferences, opens the target's profile from a given list
 * type, then taps one action and checks the result. It checks the result through the confirm
 * dialogs, the activity started next, the result code the profile sets, and the server's own state
 * queried with mServer.call. The list type alone decides which buttons the screen shows.
 */
package com.seldatix.varymeeting;

import static com.seldatix.varymeeting.Fragment2Test.HANEUL;
import static com.seldatix.varymeeting.Fragment2Test.JIWOO;
import static com.seldatix.varymeeting.Fragment2Test.MINHO;
import static com.seldatix.varymeeting.Fragment2Test.SORA;
import static com.seldatix.varymeeting.Fragment2Test.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seldatix.AppHost;
import com.seldatix.server.ReplacementServer;
import com.seldatix.settings.ChargeBerryActivity;
import com.seldatix.settings.LikeChatRoomLimitSettingActivity;
import com.seldatix.util.CustomViewPager;
import com.seldatix.util.PhotoViewPagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

/** ProfileActivity opened as Fragment2 opens it (profileMap of http_set_open_target, tarMbrCd, lstTyp). */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startServerWhenFree();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** The profile of target as the member viewer sees it, opened from list lstTyp, once it has loaded. */
    private ProfileActivity open(String viewer, String target, String lstTyp, boolean fromChat) {
        // The static preferences and editor are set directly and the viewer's email is committed,
        // so the activity reads the viewer as the logged-in member.
        LoginActivity.mLoginSharedpreferences = RuntimeEnvironment.getApplication().getSharedPreferences("login_info", Context.MODE_PRIVATE);
        LoginActivity.mLoginEditor = LoginActivity.mLoginSharedpreferences.edit();
        LoginActivity.mLoginEditor.putString("email", viewer).commit();
        HashMap<String, String> map = new HashMap<>();
        // The request path comes from a string resource, and tarMbrCd is the member code the
        // server assigned to the target.
        map.put("http", RuntimeEnvironment.getApplication().getString(R.string.http_set_open_target));
        map.put("email", viewer);
        map.put("tarMbrCd", mServer.mbrCd(target));
        // A null lstTyp leaves the key out entirely, as in the chat-room case, where fromChat is
        // passed as true.
        if (lstTyp != null) map.put("lstTyp", lstTyp);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("profileMap", map)
                .putExtra("fromChatActivity", fromChat);
        // setup() takes the activity through create, start and resume; loaded then waits for the
        // server's reply.
        return loaded(Robolectric.buildActivity(ProfileActivity.class, intent).setup().get());
    }

    /** The profile screen once the server's reply has filled it (the layout fills only profile_top_txt). */
    static ProfileActivity loaded(ProfileActivity profile) {
        // The top nickname stays empty until the reply arrives, so non-empty text marks the load
        // as done; the wait gives up after 5000 ms.
        assertTrue(AppHost.idleUntil(() -> text(profile, R.id.profile_top_nickname_txt).length() > 0, 5000));
        return profile;
    }

    private static String text(ProfileActivity profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    private static boolean shown(ProfileActivity profile, int id) {
        // isShown is true only when the view and every ancestor are visible, so a hidden container
        // also hides its buttons.
        return profile.findViewById(id).isShown();
    }

    /** Every field of a member from the "01" list, the photo pager and its full-screen viewer, and the open-chat buttons. */
    @Test
    public void showsTheProfileAndItsPhotos() throws Exception {
        ProfileActivity p = open(SORA, JIWOO, "01", false);
        // Whole years from the birth date to today in Seoul, so the day before the birthday still
        // counts one year fewer; the screen's age is expected to match.
        int age = Period.between(LocalDate.of(1993, 3, 17), LocalDate.now(ZoneId.of("Asia/Seoul"))).getYears();
        assertEquals("지우", text(p, R.id.profile_top_nickname_txt));
        assertEquals("지우", text(p, R.id.profile_nickname_txt));
        assertEquals("부산|" + age + "세", text(p, R.id.profile_top_age_region_txt));
        assertEquals("부산", text(p, R.id.profile_region_txt));
        // The detail fields carry a leading space, and the character list also a trailing one, so
        // these compare as exact strings.
        assertEquals(" " + age, text(p, R.id.profile_age_txt));
        assertEquals(" 175cm", text(p, R.id.profile_height_txt));
        assertEquals(" 슬림탄탄 체형", text(p, R.id.profile_body_shape_txt));
        assertEquals(" AB", text(p, R.id.profile_bloodtype_txt));
        assertEquals(" 상냥한, 듬직한, 거침없는 ", text(p, R.id.profile_character_txt));
        assertEquals(" 기타", text(p, R.id.profile_religion_txt));
        assertEquals(" 즐기는편", text(p, R.id.profile_drink_txt));
        assertEquals(" 비흡연자", text(p, R.id.profile_smoke_txt));
        assertEquals(" 연구원", text(p, R.id.profile_job_txt));
        assertEquals(" 바다대학교", text(p, R.id.profile_school_txt));
        assertEquals(" 기계공학", text(p, R.id.profile_major_txt));
        assertTrue(shown(p, R.id.profile_open_chat_btn) && shown(p, R.id.profile_open_chat_with_present_btn));
        assertTrue(!shown(p, R.id.profile_validation_like_btn) && !shown(p, R.id.profile_validation_dislike_btn));

        CustomViewPager pager = (CustomViewPager) p.findViewById(R.id.profile_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // findViewById returns the first matching image among the pager's pages, so the tap opens
        // the viewer at page "0".
        pager.findViewById(R.id.main_viewpager1_profile_viewpager_container_img).performClick();
        PhotoViewPagerActivity photos = AppHost.next(1000);
        // The viewer receives a serializable map under "map", and its curItem value is a string,
        // not an int.
        Map<?, ?> map = (Map<?, ?>) photos.getIntent().getSerializableExtra("map");
        assertEquals("0", map.get("curItem"));
        assertEquals("지우", map.get("nicNm"));
    }

    /** "02" shows like and dislike, "99" and the chat room's view none; a woman's body type comes from the women's table. */
    @Test
    public void buttonsFollowTheListType() throws Exception {
        ProfileActivity p = open(MINHO, SORA, "02", false);
        assertTrue(shown(p, R.id.profile_validation_like_btn) && shown(p, R.id.profile_validation_dislike_btn));
        assertTrue(!shown(p, R.id.profile_open_chat_linear));
        assertEquals(" 슬림섹시 체형", text(p, R.id.profile_body_shape_txt));
        // Two ways of reaching the no-button state: list type "99", and no list type with
        // fromChatActivity set.
        for (ProfileActivity none : new ProfileActivity[]{open(MINHO, SORA, "99", false), open(MINHO, SORA, null, true)}) {
            assertTrue(!shown(none, R.id.profile_validation_like_btn) && !shown(none, R.id.profile_validation_dislike_btn));
            assertTrue(!shown(none, R.id.profile_open_chat_linear));
        }
    }

    /** A dislike from "나를 좋아한" removes the entry (2222); the same member evaluated again from a stale screen is refused (33333). */
    @Test
    public void dislikeRemovesTheEntryAndASecondEvaluationIsRefused() throws Exception {
        // On the server, JIWOO likes SORA first, so SORA's view of JIWOO from list "02" shows like
        // and dislike.
        mServer.call("set_like", "email", JIWOO, "tarMbrCd", mServer.mbrCd(SORA));
        // Both screens load before either acts, so the second still offers evaluation after the
        // first has already evaluated.
        ProfileActivity first = open(SORA, JIWOO, "02", false), second = open(SORA, JIWOO, "02", false);
        first.findViewById(R.id.profile_validation_dislike_btn).performClick();
        confirm("나를 좋아하는 회원 목록에서 삭제되었습니다.");
        assertTrue(first.isFinishing());
        assertEquals(2222, shadowOf(first).getResultCode());
        // After the dislike, the server's "03" list for SORA holds exactly one item.
        assertEquals(1, mServer.call("get_match_list", "email", SORA, "lstTyp", "03").items().size());

        // The stale screen's like reaches the server after the dislike, and the server refuses it.
        second.findViewById(R.id.profile_validation_like_btn).performClick();
        confirm("이미 평가한 회원입니다.");
        assertEquals(33333, shadowOf(second).getResultCode());
    }

    /** Opening with a 50-berry gift: the room opens with the giver's banner in ChatActivity; the berries move. */
    @Test
    public void openWithGiftOpensTheRoomAsTheGiver() throws Exception {
        ProfileActivity p = open(SORA, MINHO, "01", false);
        p.findViewById(R.id.profile_open_chat_with_present_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_open_chat_with_present_btn01).performClick();
        ChatActivity chat = AppHost.next(3000);
        // ChatActivity gets the open's type and the gift amount as strings in the chatMap extra.
        Map<?, ?> chatMap = (Map<?, ?>) chat.getIntent().getSerializableExtra("chatMap");
        assertEquals("02", chatMap.get("chatTyp"));
        assertEquals("50", chatMap.get("berry"));
        assertEquals("를 선물하였습니다!", ((TextView) chat.findViewById(R.id.chat_profile_txt1_4)).getText().toString());
        // The profile sets 33334 after a gift open, which differs from the 2222 used when it
        // closes after a dislike or report.
        assertEquals(33334, shadowOf(p).getResultCode());
        // 100 - 30 - 50 leaves 20 for the giver, and the receiver's 100 + 50 gives 150.
        assertEquals("20", mServer.call("get_berry", "email", SORA).get("berry"));
        assertEquals("150", mServer.call("get_berry", "email", MINHO).get("berry"));
    }

    /** Not enough berries offers the charge screen; a full crush-room quota sends to the limit setting. */
    @Test
    public void openChatReplyBranches() throws Exception {
        // HANEUL cannot pay the 30, so the second dialog offers the charge screen, and the test
        // expects it to start.
        ProfileActivity poor = open(HANEUL, JIWOO, "03", false);
        poor.findViewById(R.id.profile_open_chat_btn).performClick();
        confirm("30베리를 사용하여 대화방을 여시겠습니까?");
        confirm("베리가 부족합니다.\n결제 화면으로 이동합니다.");
        assertTrue(AppHost.next(1000) instanceof ChargeBerryActivity);

        // Coupons are redeemed for SORA first, so the final request's reply is the quota message
        // rather than the short-berry one checked above.
        for (String coupon : new String[]{"WELCOME50", "OURLG100"}) mServer.call("set_use_coupon", "email", SORA, "copnNo", coupon);
        mServer.call("set_open", "email", MINHO, "tarMbrCd", mServer.mbrCd(SORA), "chatTyp", "02", "berry", "70");
        // Ten zero-berry type "02" rooms opened by SORA: i = 1 and 2 target HANEUL and JIWOO, and
        // i = 3..10 target Fragment2Test.join(i); the eleventh target, join(11), then meets the
        // limit of 10.
        for (int i = 1; i <= 10; i++) {
            String target = i <= 2 ? new String[]{HANEUL, JIWOO}[i - 1] : Fragment2Test.join(i);
            mServer.call("set_open", "email", SORA, "tarMbrCd", mServer.mbrCd(target), "chatTyp", "02", "berry", "0");
        }
        ProfileActivity full = open(SORA, Fragment2Test.join(11), "01", false);
        full.findViewById(R.id.profile_open_chat_btn).performClick();
        confirm("30베리를 사용하여 대화방을 여시겠습니까?");
        confirm("짝사랑 대화방은 10개까지 열 수 있습니다.\n대화방 개수 설정을 변경해주세요.");
        assertTrue(AppHost.next(1000) instanceof LikeChatRoomLimitSettingActivity);
    }

    /** A report from the profile reports the shown member and closes the profile (2222). */
    @Test
    public void reportClosesTheProfile() throws Exception {
        ProfileActivity p = open(SORA, MINHO, "01", false);
        p.findViewById(R.id.profile_report_btn).performClick();
        ReportActivity report = AppHost.next(1000);
        ((Spinner) report.findViewById(R.id.report_cause_spinner)).setSelection(1);
        report.findViewById(R.id.report_finish_btn).performClick();
        assertTrue(AppHost.idleUntil(report::isFinishing, 3000));
        // The report screen's result is fed back to the profile, which then sets 2222 and
        // finishes.
        AppHost.returnResult(p, report);
        assertEquals(2222, shadowOf(p).getResultCode());
        assertTrue(p.isFinishing());
        // A repeat report of the same member, sent straight to the server, is answered with
        // M.REPORT.E02, which the test takes as proof that the screen's report was recorded.
        assertEquals("M.REPORT.E02", mServer.call("report", "email", SORA, "tarMbrCd", mServer.mbrCd(MINHO), "blkCd", "02").get("cmCode"));
    }

    /** A like the server answers with an opened room: the room gets the like's chat type "01" and loads its messages. */
    @Test
    public void likeThatOpensARoom() throws Exception {
        ProfileActivity p = open(MINHO, SORA, "02", false);
        // The room is opened on the server and a message is sent into it; set_like is then
        // overridden to return that open reply, so the like leads into a room that already holds
        // one message.
        ReplacementServer.Reply opened = mServer.call("set_open", "email", MINHO, "tarMbrCd", mServer.mbrCd(SORA), "chatTyp", "01", "berry", "0");
        mServer.call("send_msg", "email", SORA, "chatNo", opened.get("chatNo"), "msg", "안녕하세요");
        mServer.on("set_like", q -> opened);
        p.findViewById(R.id.profile_validation_like_btn).performClick();
        ChatActivity chat = AppHost.next(3000);
        assertEquals("01", ((Map<?, ?>) chat.getIntent().getSerializableExtra("chatMap")).get("chatTyp"));
        // Waits up to 5000 ms for the list to show exactly the one message sent above.
        assertTrue(AppHost.idleUntil(() -> ((ListView) chat.findViewById(R.id.chat_listview)).getCount() == 1, 5000));
    }
}
