package com.seldatix.varymeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.google.firebase.messaging.RemoteMessage;
import com.seldatix.AppHost;
import com.seldatix.gcm.MyFirebaseMessagingService;
import com.seldatix.interfaces.MessageEvent;
import com.seldatix.server.ReplacementServer;
import com.seldatix.server.State;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/** Tab 3: the 썸 and 짝사랑 room lists, their rows, paging, live updates, and opening a room. */
@RunWith(RobolectricTestRunner.class)
public class Fragment3Test {

    static final String SORA = "sora@ourlg.example", MINHO = "minho@ourlg.example", JIWOO = "jiwoo@ourlg.example";
    ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, which is stopped in tearDown.
        mServer = AppHost.startServerWhenFree();
        // These statics outlive a test, so they are nulled to keep one test's prefs holder from
        // being reused by the next.
        LoginActivity.mLoginSharedpreferences = null;
        LoginActivity.mLoginEditor = null;
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    // ---- helpers shared by the chat tests ----

    /** MainActivity as after login of this member, on tab 3 with its first list loaded. */
    static MainActivity tab3(String email) {
        // commit writes synchronously, so the e-mail is stored before MainActivity reads it during
        // setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("login_info", 0).edit().putString("email", email).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idleFor(300);
        // The main screen starts the event page on launch; clearing it leaves a tap's own activity
        // as the next one started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the event page
        main.findViewById(R.id.navigation_home3).performClick();
        // The tab's progress view is the only sign that the list reply has arrived; the wait gives
        // up after 5 s.
        AppHost.idleUntil(() -> !busy(main), 5000);
        return main;
    }

    static boolean busy(MainActivity main) {
        // Index 2 is the third tab's fragment; it counts as busy while its progress view is
        // visible.
        return main.mFragmentArray.get(2).getView().findViewById(R.id.fragment_progress).getVisibility() == View.VISIBLE;
    }

    static ListView rooms(Activity a) {
        return a.findViewById(R.id.fragment3_chat_list);
    }

    static View row(ListView list, int pos) {
        // A null convertView builds a fresh row from the adapter's current data, so a row fetched
        // earlier shows none of the later updates; tests fetch rows again after each change.
        return list.getAdapter().getView(pos, null, list);
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void tap(ListView list, int pos) {
        // The position is passed as both the position and the row id.
        list.performItemClick(row(list, pos), pos, pos);
    }

    /** Both like each other: a 썸 room, matched but not open; its chatNo. */
    static String match(ReplacementServer s, String a, String b) {
        // The first like alone opens nothing; the second like, made back, is the one that returns
        // the chatNo.
        s.call("set_like", "email", a, "tarMbrCd", s.mbrCd(b));
        return s.call("set_like", "email", b, "tarMbrCd", s.mbrCd(a)).get("chatNo");
    }

    static void confirm() {
        // Needs a dialog to be showing; with none, getLatestAlertDialog gives null and the click
        // throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(50);
    }

    /** A finger pulls the layout's content down from its top. */
    static void pull(View layout) {
        // Every event shares one down time, and x stays at 100.
        long t = SystemClock.uptimeMillis();
        float y = 10;
        // The finger goes down at y 10, then moves to 110 and 310, and is lifted at 310, so the
        // drag ends 300 px below where it started.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 300},
                {MotionEvent.ACTION_UP, 300}}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 100, y + step[1], 0));
        }
    }

    /** Hands the server's last push to this member to the messaging service, as FCM would. */
    static void deliverLastPush(ReplacementServer s, String email) {
        // Takes the newest push, so the call that causes it must come right before; with no
        // pushes, get(-1) throws.
        List<State.Push> pushes = s.pushes(email);
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("fcm", pushes.get(pushes.size() - 1).data, null));
        AppHost.idleFor(100);
    }

    /** Jiwoo opens a 짝사랑 room with sora, paying with a coupon's berries. */
    private void crushRoomFromJiwoo() {
        // The coupon comes first so that jiwoo has berries when the room is opened with "berry"
        // set to "0".
        mServer.call("set_use_coupon", "email", JIWOO, "copnNo", "WELCOME50");
        mServer.call("set_open", "email", JIWOO, "tarMbrCd", mServer.mbrCd(SORA), "chatTyp", "02", "berry", "0");
    }

    // ---- the job ----

    /** Tab 3 shows the matched 썸 room locked; a tap opens OpenChatActivity; 짝사랑 shows a received room that opens ChatActivity. */
    @Test
    public void chatRoomsTab() throws Exception {
        match(mServer, MINHO, SORA);
        crushRoomFromJiwoo();

        MainActivity main = tab3(SORA);
        ListView list = rooms(main);
        // The 썸 list is the one shown first: only minho's matched room is in it, and jiwoo's room
        // waits in the 짝사랑 list.
        assertEquals(1, list.getCount());
        View minho = row(list, 0);
        assertEquals("민호", text(minho, R.id.fragment3_chat_list_container_nickname_txt));
        assertEquals("매칭되었어요! 대화를 시작해보세요", text(minho, R.id.fragment3_chat_list_container_chat_txt));
        assertEquals(View.VISIBLE, minho.findViewById(R.id.fragment3_chat_list_container_profile_lock_img).getVisibility());
        tap(list, 0);
        OpenChatActivity open = AppHost.next(1000);
        assertEquals("민호", ((TextView) open.findViewById(R.id.open_chat_top_txt)).getText().toString());

        main.findViewById(R.id.fragment3_like_btn).performClick();
        AppHost.idleUntil(() -> !busy(main), 5000);
        assertEquals(1, list.getCount());
        assertEquals("지우", text(row(list, 0), R.id.fragment3_chat_list_container_nickname_txt));
        assertEquals("받은 대화", text(row(list, 0), R.id.fragment3_chat_list_container_send_msg_txt));
        tap(list, 0);
        ChatActivity chat = AppHost.next(1000);
        assertEquals("지우", ((TextView) chat.findViewById(R.id.chat_profile_top_txt)).getText().toString());
        // Opening a chat leaves sora's own mbrCd in LoginActivity's prefs.
        assertEquals(mServer.mbrCd(SORA), LoginActivity.mLoginSharedpreferences.getString("mbrCd", ""));
    }

    // ---- the rules ----

    /** 31 짝사랑 rooms: the "more" row stays until the last page is in (page 3 used to drop it, hiding room 31). */
    @Test
    public void moreRowPagesToTheLastRoom() throws Exception {
        crushRooms(31);
        MainActivity main = tab3(SORA);
        // Sora has no 썸 room here, so the 썸 list opens empty and shows the empty image.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment3_empty_chatlist_img).getVisibility());
        main.findViewById(R.id.fragment3_like_btn).performClick();
        ListView list = rooms(main);
        // Pages hold 10 rooms, followed by a "more" row: 11, 21 and 31 rows, each time with the
        // "more" row last at index shown.
        for (int shown = 10; shown <= 30; shown += 10) {
            AppHost.idleUntil(() -> !busy(main), 5000);
            assertEquals(shown + 1, list.getCount());
            assertEquals(View.VISIBLE, row(list, shown).findViewById(R.id.fragment3_chat_more_list_linear).getVisibility());
            // Tapping the "more" row loads the next page.
            tap(list, shown);
        }
        AppHost.idleUntil(() -> !busy(main), 5000);
        // Once page 4 brings in room 31 there is no "more" row left: 31 rooms, 31 rows.
        assertEquals(31, list.getCount());
    }

    /** A new room pushed while the 짝사랑 list shows its "more" row (no tarMbrCd) leaves the list as it is (it used to throw). */
    @Test
    public void newRoomPushPassesTheMoreRow() throws Exception {
        // 11 rooms give a first page of 10 rooms plus the "more" row, so 11 rows both before and
        // after the push.
        crushRooms(11);
        MainActivity main = tab3(SORA);
        main.findViewById(R.id.fragment3_like_btn).performClick();
        AppHost.idleUntil(() -> !busy(main), 5000);
        crushRoomFromJiwoo();
        deliverLastPush(mServer, SORA);                                    // C1 -> receive_chat_room
        assertEquals(11, rooms(main).getCount());
    }

    /** Minho, with 1000 berries bought (paid by this test), opens and leaves this many 짝사랑 rooms with sora. */
    void crushRooms(int count) throws Exception {
        String sku = "com.seldatix.ourlg.004";
        StandInBillingService.setPaid(sku);
        // Purchase data and signature must come from the same result for set_verify_berry to
        // accept them.
        Intent paid = StandInBillingService.getPurchaseResult(new Intent().putExtra("sku", sku)).getResultData();
        String data = paid.getStringExtra("INAPP_PURCHASE_DATA");
        mServer.call("set_verify_berry", "email", MINHO, "signedData", data, "signature", paid.getStringExtra("INAPP_DATA_SIGNATURE"));
        mServer.call("set_buy_berry", "email", MINHO, "pdCd", sku, "signedData", data);
        for (int i = 0; i < count; i++) {
            // Although minho leaves each room, all of them still show in sora's 짝사랑 list, as the
            // counts in moreRowPagesToTheLastRoom prove.
            String chatNo = mServer.call("set_open", "email", MINHO, "tarMbrCd", mServer.mbrCd(SORA), "chatTyp", "02").get("chatNo");
            mServer.call("del_open", "email", MINHO, "chatNo", chatNo, "berryRcCd", "R");
        }
    }

    /** Rows (lock, sent gift, unread, last message) and their live updates: pushes, pull to refresh, Refresh3L/3S. */
    @Test
    public void rowsFollowPushesPullAndEvents() throws Exception {
        String ssum = match(mServer, MINHO, SORA);
        // Sora sends the 짝사랑 room with 50 berries, which is what the row later shows as "50베리" in
        // the sent colour.
        String crush = mServer.call("set_open", "email", SORA, "tarMbrCd", mServer.mbrCd(JIWOO), "chatTyp", "02", "berry", "50").get("chatNo");
        // Jiwoo's reply is the room's one unread message and its last message.
        mServer.call("send_msg", "email", JIWOO, "chatNo", crush, "msg", "고마워요");
        MainActivity main = tab3(SORA);
        ListView list = rooms(main);

        // Minho opens the matched room without berries; the push it sends to sora removes the
        // lock.
        mServer.call("set_open", "email", MINHO, "chatNo", ssum, "berry", "0");
        deliverLastPush(mServer, SORA);                                    // O1 -> receive_chat_room
        View minho = row(list, 0);
        assertEquals(View.GONE, minho.findViewById(R.id.fragment3_chat_list_container_profile_lock_img).getVisibility());
        assertEquals("대화방이 열렸어요! 대화를 시작해보세요", text(minho, R.id.fragment3_chat_list_container_chat_txt));
        mServer.call("send_msg", "email", MINHO, "chatNo", ssum, "msg", "안녕");
        deliverLastPush(mServer, SORA);                                    // NM -> receive_chat
        assertEquals("1", text(row(list, 0), R.id.fragment3_chat_list_container_noti_txt));
        assertEquals("안녕", text(row(list, 0), R.id.fragment3_chat_list_container_chat_txt));

        // With no push delivered, only the pull brings the unread count from 1 to 2.
        mServer.call("send_msg", "email", MINHO, "chatNo", ssum, "msg", "뭐해요?");   // no push delivered
        pull(main.findViewById(R.id.fragment3_refresh));
        AppHost.idleUntil(() -> !busy(main), 5000);
        assertEquals("2", text(row(list, 0), R.id.fragment3_chat_list_container_noti_txt));
        assertEquals("뭐해요?", text(row(list, 0), R.id.fragment3_chat_list_container_chat_txt));

        EventBus.getDefault().post(new MessageEvent("Refresh3L"));
        AppHost.idleUntil(() -> !busy(main), 5000);
        // Refresh3L also switches the tab over to the 짝사랑 list.
        assertTrue(((RadioButton) main.findViewById(R.id.fragment3_like_btn)).isChecked());
        View jiwoo = row(list, 0);
        assertEquals("보낸 대화", text(jiwoo, R.id.fragment3_chat_list_container_send_msg_txt));
        TextView gift = jiwoo.findViewById(R.id.fragment3_chat_list_container_present_txt);
        assertEquals("50베리", gift.getText().toString());
        assertEquals(main.getResources().getColor(R.color.colorSentBerry), gift.getCurrentTextColor());
        assertEquals("1", text(jiwoo, R.id.fragment3_chat_list_container_noti_txt));
        assertEquals("고마워요", text(jiwoo, R.id.fragment3_chat_list_container_chat_txt));

        EventBus.getDefault().post(new MessageEvent("Refresh3S"));
        AppHost.idleUntil(() -> !busy(main), 5000);
        assertEquals("민호", text(row(list, 0), R.id.fragment3_chat_list_container_nickname_txt));
    }

    /** The 짝사랑 list coming in after the user went back to 썸 leaves the 썸 list shown (it used to take its place). */
    @Test
    public void lateListOfTheOtherTab() throws Exception {
        match(mServer, MINHO, SORA);
        crushRoomFromJiwoo();
        MainActivity main = tab3(SORA);
        Fragment3 f3 = (Fragment3) main.mFragmentArray.get(2);
        // Both replies are taken before the handler is set, indexed by the order of the requests:
        // the like tap asks first (02), and the 썸 tap second (01).
        ReplacementServer.Reply[] lists = {mServer.call("get_chat_list", "email", SORA, "chatTyp", "02", "cmPageNo", "1"),
                mServer.call("get_chat_list", "email", SORA, "chatTyp", "01", "cmPageNo", "1")};
        AtomicInteger calls = new AtomicInteger();
        mServer.on("get_chat_list", q -> {
            int i = calls.getAndIncrement();
            // The delay lets the 짝사랑 reply land while 썸 is already selected; the 썸 list must still
            // be what stays shown.
            if (i == 1) LockSupport.parkNanos(1_500_000_000L);           // the 썸 list is slow
            return lists[i];
        });
        main.findViewById(R.id.fragment3_like_btn).performClick();
        main.findViewById(R.id.fragment3_ssum_btn).performClick();
        // The 5 s wait covers the 1.5 s delay of the 썸 reply.
        assertTrue(AppHost.idleUntil(() -> f3.mChatRoomLikeArrayList.size() == 1, 5000));
        assertEquals("민호", text(row(rooms(main), 0), R.id.fragment3_chat_list_container_nickname_txt));
    }

    /** No reply to a pull (server gone): the progress goes (the listener used to throw). */
    @Test
    public void pullWithoutReply() throws Exception {
        match(mServer, MINHO, SORA);
        MainActivity main = tab3(SORA);
        // With the server stopped, the pull's listener gets no data, and the progress must still
        // be hidden.
        mServer.stop();
        pull(main.findViewById(R.id.fragment3_refresh));
        assertTrue(AppHost.idleUntil(() -> main.findViewById(R.id.fragment3_empty_chatlist_img).getVisibility() == View.VISIBLE, 5000));
        assertTrue(!busy(main));
    }
}
