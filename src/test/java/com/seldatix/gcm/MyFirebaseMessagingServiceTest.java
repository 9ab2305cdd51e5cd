/*
 * Drives MyFirebaseMessagingService with push data, either taken from what the server recorded or
 * built by hand. It checks the notification posted under id 0, the intent that notification opens
 * and the broadcasts sent. setUp starts the server, marks the main screen as not running, drops
 * the login preference handles and stores SORA's email in login_info so the app acts as her. Tests
 * then read the pushes the server recorded for her.
 */
package com.seldatix.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.seldatix.AppHost;
import com.seldatix.server.ReplacementServer;
import com.seldatix.server.State;
import com.seldatix.util.CustomViewPager;
import com.seldatix.varymeeting.IntroActivity;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A push handed to the messaging service as FCM would: its notification, the intent the notification opens, its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * Calls such as set_like and send_msg from one of these members make the server record a push
     * for the other.
     */
    static final String SORA = "sora@ourlg.example", MINHO = "minho@ourlg.example";
    final Application mApp = RuntimeEnvironment.getApplication();
    ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        // Waits while another test run holds the port.
        mServer = AppHost.startServerWhenFree();
        // Cleared so that a notification opens IntroActivity unless the test itself builds
        // MainActivity.
        MainActivity.MainActivityOn = false;
        // Null handles make the app reopen the preferences in this test's application, not reuse
        // an earlier test's.
        LoginActivity.mLoginSharedpreferences = null;
        LoginActivity.mLoginEditor = null;
        // The stored email is what the DC push is expected to clear.
        mApp.getSharedPreferences("login_info", 0).edit().putString("email", SORA).putBoolean("oneDayInvisible", true).commit();
    }

    @After
    public void tearDown() {
        // Frees the port for the next test's startServerWhenFree.
        mServer.stop();
    }

    void deliver(Map<String, String> data) {
        // A fresh service instance gets each push as the message's data map. The 50 ms of looper
        // time lets posted work, such as broadcasts, run.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage("fcm", data, null));
        AppHost.idleFor(50);
    }

    Map<String, String> lastPush(String email) {
        List<State.Push> pushes = mServer.pushes(email);
        // Returns the newest push recorded for that member. It throws when the server recorded
        // none.
        return pushes.get(pushes.size() - 1).data;
    }

    /** The notification on the screen, or null. */
    Notification shown() {
        // Every push here is read at id 0, so each delivery is checked through the notification it
        // replaced.
        return shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(0);
    }

    Intent opens(Notification n) {
        // contentIntent is a PendingIntent; its shadow gives back the intent it wraps.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    // ---- the job ----

    /** Sora is in the app; minho likes her: the like notification, a tap brings the main screen to the list tab. */
    @Test
    public void likePushOpensListTab() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the main screen's first loads run before the push arrives.
        AppHost.idleFor(300);
        // Minho liking Sora makes the server record a like push for her.
        mServer.call("set_like", "email", MINHO, "tarMbrCd", mServer.mbrCd(SORA));
        deliver(lastPush(SORA));

        Notification n = shown();
        assertEquals("회원님을 좋아하는 이성이 있습니다.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(mApp.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The main screen is running, so the tap target is MainActivity rather than the intro.
        assertEquals(MainActivity.class.getName(), opens(n).getComponent().getClassName());
        // A tap on a running main screen arrives as a new intent. Tab index 1 is the list tab.
        main.newIntent(opens(n));
        AppHost.idleFor(1000);
        assertEquals(1, ((CustomViewPager) main.get().findViewById(R.id.main_viewpager)).getCurrentItem());
        main.pause().stop().destroy();   // its tabs' loads end with it, not in the next test
    }

    // ---- the rules ----

    /** Each type's launch extra and broadcast (chat ones to this package with the push's data); DC also clears the login. */
    @Test
    public void typesGiveTheirExtrasAndBroadcasts() {
        // Each row gives the type, the boolean extra the opened intent must set to true (null
        // means no extras at all) and the expected broadcast action. For example, MT opens with NM
        // and broadcasts nothing, and the unknown XX still notifies but carries no extra.
        String[][] table = {   // type, extra, broadcast action
                {"DC", "DC", "com.seldatix.varymeeting.finish"}, {"LK", "LK", null}, {"MT", "NM", null},
                {"NM", "NM", "com.seldatix.varymeeting.receive_chat"}, {"CM", "CM", "com.seldatix.varymeeting.receive_chat"},
                {"O1", "NM", "com.seldatix.varymeeting.receive_chat_room"}, {"O2", "NM", "com.seldatix.varymeeting.receive_chat_room"},
                {"C1", "CM", "com.seldatix.varymeeting.receive_chat_room"}, {"C2", "CM", "com.seldatix.varymeeting.receive_chat_room"},
                {"RS", "NOTI", null}, {"CH", "NOTI", null}, {"NT", "NOTI", null}, {"ST", "NOTI", null}, {"XX", null, null}};
        for (String[] row : table) {
            Map<String, String> data = new HashMap<>();
            data.put("type", row[0]);
            data.put("message", "msg " + row[0]);
            // "N" makes every row post a notification to check.
            data.put("silent", "N");
            data.put("chatNo", "7");
            data.put("mbrCd", "M100");
            // Cleared so the size check counts only this delivery's broadcasts.
            shadowOf(mApp).clearBroadcastIntents();
            deliver(data);

            Notification n = shown();
            assertEquals(row[0], "msg " + row[0], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            Intent open = opens(n);
            // Exactly one extra is allowed when one is expected and none otherwise, so no other
            // type's extra can ride along.
            assertEquals(row[0], row[1] == null ? 0 : 1, open.getExtras() == null ? 0 : open.getExtras().size());
            if (row[1] != null) assertTrue(row[0], open.getBooleanExtra(row[1], false));
            List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
            assertEquals(row[0], row[2] == null ? 0 : 1, sent.size());
            if (row[2] == null) continue;
            assertEquals(row[0], row[2], sent.get(0).getAction());
            // The finish broadcast for DC is checked only by its action, not by its package or
            // data.
            if (!row[0].equals("DC")) {
                assertEquals(mApp.getPackageName(), sent.get(0).getPackage());
                // The whole delivered map travels under "chatData" and must equal the map sent.
                assertEquals(row[0], data, sent.get(0).getSerializableExtra("chatData"));
            }
        }
        // DC is the table's first row, and by the end of the loop its login clearing must have
        // removed the stored email.
        assertNull(mApp.getSharedPreferences("login_info", 0).getString("email", null));
    }

    /** A member who turned message alarms off gets the message's broadcast but no notification; on again, the notification. */
    @Test
    public void silentPushesOnlyBroadcast() {
        mServer.call("set_like", "email", SORA, "tarMbrCd", mServer.mbrCd(MINHO));
        // Mutual likes give the pair a chatNo, and set_open opens that chat before messages are
        // sent in it.
        String chatNo = mServer.call("set_like", "email", MINHO, "tarMbrCd", mServer.mbrCd(SORA)).get("chatNo");
        mServer.call("set_open", "email", MINHO, "chatNo", chatNo, "berry", "0");
        // With alarms off on the server, Sora's message pushes come marked silent.
        mServer.call("set_mbr_setting_list", "email", SORA, "msgAlmYn", "N");
        mServer.call("send_msg", "email", MINHO, "chatNo", chatNo, "msg", "안녕");
        shadowOf(mApp).clearBroadcastIntents();
        deliver(lastPush(SORA));
        // A silent push posts no notification but still sends the chat broadcast.
        assertNull(shown());
        assertEquals("com.seldatix.varymeeting.receive_chat", shadowOf(mApp).getBroadcastIntents().get(0).getAction());

        mServer.call("set_mbr_setting_list", "email", SORA, "msgAlmYn", "Y");
        mServer.call("send_msg", "email", MINHO, "chatNo", chatNo, "msg", "뭐해요?");
        deliver(lastPush(SORA));
        // The text is the sender's name and the message, as the server built the push.
        assertEquals("민호: 뭐해요?", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Map<String, String> noKey = new HashMap<>(lastPush(SORA));       // a push without "silent" notifies too
        noKey.remove("silent");
        noKey.put("message", "no key");
        deliver(noKey);
        assertEquals("no key", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The notification opens the intro (which hands the extras to login) unless the main screen runs, and again after it closed. */
    @Test
    public void notificationOpensMainOnlyWhileItRuns() throws Exception {
        mServer.call("set_like", "email", MINHO, "tarMbrCd", mServer.mbrCd(SORA));
        // The same like push is delivered three times, so only the running state of the main
        // screen differs between them.
        Map<String, String> like = lastPush(SORA);
        deliver(like);
        Intent open = opens(shown());
        assertEquals(IntroActivity.class.getName(), open.getComponent().getClassName());
        // ACTION_MAIN with the launcher category, as a launcher icon sends, brings an existing
        // task forward instead of starting a new one.
        assertEquals(Intent.ACTION_MAIN, open.getAction());
        assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        // The mask requires these three flags and still allows others.
        assertEquals(flags, open.getFlags() & flags);
        AppHost.start(open);
        // The intro hands off to LoginActivity; next waits up to 5 seconds for it to start.
        LoginActivity login = AppHost.next(5000);
        assertTrue(login.getIntent().getBooleanExtra("LK", false));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        deliver(like);
        assertEquals(MainActivity.class.getName(), opens(shown()).getComponent().getClassName());
        // After the main screen is destroyed, the target must go back to the intro without setUp
        // resetting MainActivityOn.
        main.pause().stop().destroy();
        deliver(like);
        assertEquals(IntroActivity.class.getName(), opens(shown()).getComponent().getClassName());
    }
}
