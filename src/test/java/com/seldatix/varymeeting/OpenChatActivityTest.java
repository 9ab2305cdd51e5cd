/*
 * Drives OpenChatActivity from a matched room in tab 3 against a ReplacementServer that is started
 * fresh for each test. Each test first matches two members on the server. It then opens one
 * member's tab 3 with the Fragment3Test helpers, taps the first room row, and follows whatever
 * activity starts next through AppHost.next. Outcomes are checked in two places: berry balances
 * read back from the server with get_berry, and the banners and room rows the screens show
 * afterwards.
 */
package com.seldatix.varymeeting;

import static com.seldatix.varymeeting.Fragment3Test.JIWOO;
import static com.seldatix.varymeeting.Fragment3Test.MINHO;
import static com.seldatix.varymeeting.Fragment3Test.SORA;
import static com.seldatix.varymeeting.Fragment3Test.busy;
import static com.seldatix.varymeeting.Fragment3Test.confirm;
import static com.seldatix.varymeeting.Fragment3Test.match;
import static com.seldatix.varymeeting.Fragment3Test.rooms;
import static com.seldatix.varymeeting.Fragment3Test.row;
import static com.seldatix.varymeeting.Fragment3Test.tab3;
import static com.seldatix.varymeeting.Fragment3Test.tap;
import static com.seldatix.varymeeting.Fragment3Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.seldatix.AppHost;
import com.seldatix.server.ReplacementServer;
import com.seldatix.settings.ChargeBerryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Opening a matched 썸 room: for 30 berries, with a gift, or to the charge screen when berries are short. */
@RunWith(RobolectricTestRunner.class)
public class OpenChatActivityTest {

    /**
     * Started in setUp and stopped in tearDown; openWithoutReply also stops it partway through its
     * test.
     */
    ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startServerWhenFree();
        // The static login preferences and editor are cleared so that no handle from an earlier
        // test carries into this one.
        LoginActivity.mLoginSharedpreferences = null;
        LoginActivity.mLoginEditor = null;
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Taps row 0 of tab 3's room list and waits up to 1000 ms for the next started activity, which
     * callers assign to OpenChatActivity.
     */
    static OpenChatActivity openFromTab3(MainActivity main) throws Exception {
        tap(rooms(main), 0);
        return AppHost.next(1000);
    }

    /**
     * Returns the balance exactly as the server's reply holds it, a string, so asserts compare
     * against text such as "70".
     */
    String berry(String email) {
        return mServer.call("get_berry", "email", email).get("berry");
    }

    /** The job: sora opens the room with minho for 30 berries, lands in it, and tab 3 shows it open. */
    @Test
    public void openForThirtyBerries() throws Exception {
        match(mServer, MINHO, SORA);
        MainActivity main = tab3(SORA);
        OpenChatActivity open = openFromTab3(main);
        open.findViewById(R.id.open_chat_btn).performClick();
        confirm();
        // ChatActivity starts only after the server answers the open, so it is awaited for up to
        // 5000 ms.
        ChatActivity chat = AppHost.next(5000);
        assertEquals("민호님과 대화방이 열렸습니다.", text(chat, R.id.chat_profile_txt1_1));
        assertTrue(open.isFinishing());
        // Opening costs 30, and 70 remains afterwards.
        assertEquals("70", berry(SORA));
        // Hands the finished screen's result back to main, then waits for tab 3 to stop reloading
        // before reading its first row.
        AppHost.returnResult(main, open);
        AppHost.idleUntil(() -> !busy(main), 5000);
        assertEquals("대화방이 열렸어요! 대화를 시작해보세요",
                text(row(rooms(main), 0), R.id.fragment3_chat_list_container_chat_txt));
    }

    /** A 50-berry gift: the giver's banner (opYn) and the receiver's row and banner; no berries -> the charge screen. */
    @Test
    public void giftAndTooFewBerries() throws Exception {
        match(mServer, MINHO, SORA);
        OpenChatActivity open = openFromTab3(tab3(SORA));
        open.findViewById(R.id.open_chat_with_present_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_open_chat_with_present_btn01).performClick();
        ChatActivity chat = AppHost.next(5000);
        // The giver's banner is split over four text views, and joined they form one sentence.
        assertEquals("민호님에게 50베리를 선물하였습니다!", text(chat, R.id.chat_profile_txt1_1) + text(chat, R.id.chat_profile_txt1_2)
                + text(chat, R.id.chat_profile_txt1_3) + text(chat, R.id.chat_profile_txt1_4));
        // Both balances fit members who start at 100: the giver paid 30 to open plus the 50 gift
        // (100 - 80 = 20), and the receiver gained the 50.
        assertEquals("20", berry(SORA));
        assertEquals("150", berry(MINHO));

        MainActivity minho = tab3(MINHO);
        View room = row(rooms(minho), 0);
        assertEquals("50베리", text(room, R.id.fragment3_chat_list_container_present_txt));
        tap(rooms(minho), 0);
        ChatActivity received = AppHost.next(1000);
        assertEquals("를 선물받았습니다!", text(received, R.id.chat_profile_txt1_4));

        // A second pair in which the opener lacks berries: the first confirm accepts spending 30,
        // and the second, once the server's refusal dialog shows, accepts the move to the charge
        // screen.
        match(mServer, JIWOO, "haneul@ourlg.example");
        open = openFromTab3(tab3("haneul@ourlg.example"));
        open.findViewById(R.id.open_chat_btn).performClick();
        confirm();
        AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
        confirm();
        assertEquals(ChargeBerryActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(open.isFinishing());
    }

    /** No reply to the open request (server gone): the screen stays for another try (the listener used to throw). */
    @Test
    public void openWithoutReply() throws Exception {
        match(mServer, MINHO, SORA);
        OpenChatActivity open = openFromTab3(tab3(SORA));
        // With the server stopped before the tap, the open request never gets a reply.
        mServer.stop();
        open.findViewById(R.id.open_chat_btn).performClick();
        confirm();
        AppHost.idleFor(1000);
        assertFalse(open.isFinishing());
    }
}
