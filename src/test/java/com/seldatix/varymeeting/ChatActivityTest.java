/*
 * Robolectric tests of a chat room between the MINHO and SORA accounts, which are matched on a
 * fresh replacement server. Messages enter either through the server (say) or by typing in the
 * room (type), and lastOnServer reads back what the server holds. The room is entered from tab 3,
 * and its rows are read through Fragment3Test helpers. Pushes are delivered with deliverLastPush,
 * and older pages load when the list is scrolled to the top and the refresh view pulled. Leaving
 * the room returns a result to MainActivity, which then reloads tab 3.
 */
package com.seldatix.varymeeting;

import static com.seldatix.varymeeting.Fragment3Test.MINHO;
import static com.seldatix.varymeeting.Fragment3Test.SORA;
import static com.seldatix.varymeeting.Fragment3Test.busy;
import static com.seldatix.varymeeting.Fragment3Test.confirm;
import static com.seldatix.varymeeting.Fragment3Test.deliverLastPush;
import static com.seldatix.varymeeting.Fragment3Test.match;
import static com.seldatix.varymeeting.Fragment3Test.pull;
import static com.seldatix.varymeeting.Fragment3Test.rooms;
import static com.seldatix.varymeeting.Fragment3Test.row;
import static com.seldatix.varymeeting.Fragment3Test.tab3;
import static com.seldatix.varymeeting.Fragment3Test.tap;
import static com.seldatix.varymeeting.Fragment3Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.seldatix.AppHost;
import com.seldatix.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** A chat room: its messages and pages, sending, a pushed message, the partner's profile, leaving and back. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    ReplacementServer mServer;
    /**
     * Chat number of the room matched in setUp, used by every server call about the room.
     */
    String mChatNo;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startServerWhenFree();
        // The static login preference fields are cleared so that values from an earlier test in
        // the same JVM are not reused.
        LoginActivity.mLoginSharedpreferences = null;
        LoginActivity.mLoginEditor = null;
        // The match creates the room, and set_open as MINHO with berry "0" opens it.
        mChatNo = match(mServer, MINHO, SORA);
        mServer.call("set_open", "email", MINHO, "chatNo", mChatNo, "berry", "0");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Sora taps the room in tab 3; the room with its first page loaded. */
    static ChatActivity enter(MainActivity main) throws Exception {
        // Index 0 is the only room in tab 3. The progress view being gone marks the first page as
        // loaded, though that wait is not asserted.
        tap(rooms(main), 0);
        ChatActivity chat = AppHost.next(1000);
        AppHost.idleUntil(() -> chat.findViewById(R.id.chat_progress).getVisibility() == View.GONE, 5000);
        return chat;
    }

    void say(String email, String msg) {
        mServer.call("send_msg", "email", email, "chatNo", mChatNo, "msg", msg);
    }

    void type(Activity chat, String msg) {
        ((EditText) chat.findViewById(R.id.chat_input_txt)).setText(msg);
        chat.findViewById(R.id.chat_send_btn).performClick();
    }

    /** The newest message of the room on the server, or null before the first one. */
    String lastOnServer() {
        // Index 0 is the newest message, so the server's list comes newest first.
        java.util.List<java.util.Map<String, String>> msgs = mServer.call("get_msg_list", "email", MINHO, "chatNo", mChatNo).items();
        return msgs.isEmpty() ? null : msgs.get(0).get("msg");
    }

    static void scrollUpAndPull(ChatActivity chat) {
        ((ListView) chat.findViewById(R.id.chat_listview)).setSelection(0);
        AppHost.idleFor(50);
        pull(chat.findViewById(R.id.chat_refresh));
    }

    /** The job: enter from tab 3, read, send, get a pushed message, leave the room. */
    @Test
    public void chatAndLeave() throws Exception {
        say(MINHO, "안녕하세요");
        MainActivity main = tab3(SORA);
        ChatActivity chat = enter(main);
        MainActivityTest.receiversHearOnlyTheApp();
        assertEquals("민호님과 대화방이 열렸습니다.", text(chat, R.id.chat_profile_txt1_1));
        ListView msgs = chat.findViewById(R.id.chat_listview);
        // The partner's message uses the yourchat layout.
        assertEquals("안녕하세요", text(row(msgs, 0), R.id.activity_chat_listview_yourchat_content));

        type(chat, "반가워요");
        // The wait ends once the server holds the typed message. The same message then shows in
        // row 1 with the mychat layout.
        assertTrue(AppHost.idleUntil(() -> "반가워요".equals(lastOnServer()), 5000));
        assertEquals(View.VISIBLE, row(msgs, 1).findViewById(R.id.activity_chat_listview_mychat_linear).getVisibility());
        assertEquals("반가워요", text(row(msgs, 1), R.id.activity_chat_listview_mychat_content));

        say(MINHO, "잘 지냈어요?");
        // The pushed message is appended without a reload, which gives 3 rows.
        deliverLastPush(mServer, SORA);
        assertEquals(3, msgs.getCount());
        assertEquals("잘 지냈어요?", text(row(msgs, 2), R.id.activity_chat_listview_yourchat_content));

        chat.findViewById(R.id.chat_exit_btn).performClick();
        // Confirming the exit finishes the room with the left-room toast, and tab 3 then reloads
        // with no rooms.
        confirm();
        assertTrue(AppHost.idleUntil(chat::isFinishing, 5000));
        assertEquals("대화방에서 나갔습니다.", ShadowToast.getTextOfLatestToast());
        AppHost.returnResult(main, chat);
        AppHost.idleUntil(() -> !busy(main), 5000);
        assertEquals(0, rooms(main).getCount());
    }

    /** 25 messages over two days: 20 newest first, date headers, mine and theirs, the photo once a run, older pages on pull. */
    @Test
    public void pagesDatesAndSides() throws Exception {
        // Trace: SORA sends m2, m5, m8, m11 and m14. A day passes before m15, so m0 to m14 fall on
        // day 1 and m15 to m24 on day 2.
        for (int i = 0; i < 25; i++) {
            if (i == 15) mServer.passTime(Duration.ofDays(1));
            say(i % 3 == 2 && i < 15 ? SORA : MINHO, "m" + i);
        }
        ChatActivity chat = enter(tab3(SORA));
        ListView msgs = chat.findViewById(R.id.chat_listview);
        // The first page holds the 20 newest messages, m5 to m24. Row 0 is m5, from SORA, and it
        // carries a date header. Row 10 is m15, the first message of day 2, so it shows a header,
        // while row 9 (m14) does not.
        assertEquals(20, msgs.getCount());
        View first = row(msgs, 0), day2 = row(msgs, 10);
        assertEquals("m5", text(first, R.id.activity_chat_listview_mychat_content));          // sora's
        assertEquals(View.VISIBLE, first.findViewById(R.id.activity_chat_listview_date_linear).getVisibility());
        assertEquals(View.GONE, row(msgs, 9).findViewById(R.id.activity_chat_listview_date_linear).getVisibility());
        assertEquals(View.VISIBLE, day2.findViewById(R.id.activity_chat_listview_date_linear).getVisibility());
        assertNotEquals(text(first, R.id.activity_chat_listview_date), text(day2, R.id.activity_chat_listview_date));
        // Row 1 (m6) is the partner's first message after one of SORA's, so it shows the photo.
        // Row 2 (m7) continues the same run, so it does not.
        assertEquals(View.VISIBLE, row(msgs, 1).findViewById(R.id.activity_chat_listview_yourchat_profile_img).getVisibility());
        assertEquals(View.GONE, row(msgs, 2).findViewById(R.id.activity_chat_listview_yourchat_profile_img).getVisibility());

        // The first pull adds the five older messages, with m0 on top. The second pull finds
        // nothing older, shows the toast and leaves the count at 25.
        scrollUpAndPull(chat);
        assertTrue(AppHost.idleUntil(() -> msgs.getCount() == 25, 5000));
        assertEquals("m0", text(row(msgs, 0), R.id.activity_chat_listview_yourchat_content));
        scrollUpAndPull(chat);
        assertTrue(AppHost.idleUntil(() -> "이전 대화가 없습니다.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(25, msgs.getCount());
    }

    /** Blank input sends nothing; the partner's photo opens the profile view-only; back marks read; a send after the partner left is taken back. */
    @Test
    public void sendProfileBackAndPartnerGone() throws Exception {
        MainActivity main = tab3(SORA);
        ChatActivity chat = enter(main);
        ListView msgs = chat.findViewById(R.id.chat_listview);
        // Input of only spaces adds no row, and the box ends up empty.
        type(chat, "   ");
        assertEquals(0, msgs.getCount());
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_input_txt)).getText().toString());

        chat.findViewById(R.id.chat_profile_img).performClick();
        // The partner's photo starts ProfileActivity with fromChatActivity set to true.
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("fromChatActivity", false));

        say(MINHO, "거기 있어요?");                       // read in the room only after back
        chat.findViewById(R.id.chat_back_btn).performClick();
        assertTrue(AppHost.idleUntil(chat::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
        AppHost.returnResult(main, chat);
        AppHost.idleUntil(() -> !busy(main), 5000);
        // The unread notice on the room row is gone after back, so the message was marked read.
        assertEquals(View.GONE, row(rooms(main), 0).findViewById(R.id.fragment3_chat_list_container_noti_txt).getVisibility());

        // The partner leaves the room. A message typed afterwards shows at once as row 2, is then
        // removed, and a toast asks to send it again.
        mServer.call("del_open", "email", MINHO, "chatNo", mChatNo, "berryRcCd", "R");
        ChatActivity again = enter(main);
        ListView msgs2 = again.findViewById(R.id.chat_listview);
        type(again, "여보세요");
        assertEquals(2, msgs2.getCount());
        AppHost.idleUntil(() -> msgs2.getCount() == 1, 5000);
        assertEquals("메세지를 다시 보내주세요.", ShadowToast.getTextOfLatestToast());
    }

    /** A new room's empty first page, a send, then a pull: page 1 is not loaded again (the page count used to drop to 0). */
    @Test
    public void pullAfterAnEmptyFirstPage() throws Exception {
        // A new room has an empty first page. After one send, a pull finds nothing older and the
        // sent message remains the only row.
        ChatActivity chat = enter(tab3(SORA));
        ListView msgs = chat.findViewById(R.id.chat_listview);
        type(chat, "처음이에요");
        assertTrue(AppHost.idleUntil(() -> "처음이에요".equals(lastOnServer()), 5000));
        scrollUpAndPull(chat);
        AppHost.idleUntil(() -> "이전 대화가 없습니다.".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(1, msgs.getCount());
    }

    /** Paged back, then 5555 from the partner's profile: the room reloads its newest page (it used to reload the old page). */
    @Test
    public void reloadFromProfileStartsAtTheNewestPage() throws Exception {
        // Here all 25 messages come from the partner, and one pull shows all of them.
        for (int i = 0; i < 25; i++) say(MINHO, "m" + i);
        ChatActivity chat = enter(tab3(SORA));
        ListView msgs = chat.findViewById(R.id.chat_listview);
        scrollUpAndPull(chat);
        assertTrue(AppHost.idleUntil(() -> msgs.getCount() == 25, 5000));
        chat.findViewById(R.id.chat_profile_img).performClick();
        // receiveResult hands code 5555 to the room without running the profile screen. The room
        // then reloads 20 rows ending with the newest, m24.
        shadowOf(chat).receiveResult(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), 5555, null);
        AppHost.idleUntil(() -> chat.findViewById(R.id.chat_progress).getVisibility() == View.GONE, 5000);
        assertEquals(20, msgs.getCount());
        assertEquals("m24", text(row(msgs, 19), R.id.activity_chat_listview_yourchat_content));
    }

    /** No replies (server gone): a send is taken back, a pull ends, back still leaves (the listeners used to throw). */
    @Test
    public void noReplies() throws Exception {
        ChatActivity chat = enter(tab3(SORA));
        ListView msgs = chat.findViewById(R.id.chat_listview);
        // With the server stopped, the typed message is removed again, a pull ends with the
        // no-older toast, send stays enabled and back still finishes the room.
        mServer.stop();
        type(chat, "들려요?");
        assertTrue(AppHost.idleUntil(() -> msgs.getCount() == 0, 5000));
        scrollUpAndPull(chat);
        assertTrue(AppHost.idleUntil(() -> "이전 대화가 없습니다.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(chat.findViewById(R.id.chat_send_btn).isEnabled());
        chat.findViewById(R.id.chat_back_btn).performClick();
        assertTrue(AppHost.idleUntil(chat::isFinishing, 5000));
    }
}
