package com.seldatix.varymeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldatix.AppHost;
import com.seldatix.server.ReplacementServer;
import com.seldatix.server.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The push history: what the server sent the member, newest first, with an icon by type; the empty view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushActivityTest {

    /**
     * HANEUL must stay without pushes, because emptyHistoryShowsEmptyView expects an empty list
     * for that member.
     */
    static final String SORA = "sora@ourlg.example", MINHO = "minho@ourlg.example", HANEUL = "haneul@ourlg.example";
    ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startServerWhenFree();
        // The static login preferences outlive a test in the same JVM. They are cleared so each
        // test starts without them, and open() sets them again.
        LoginActivity.mLoginSharedpreferences = null;
        LoginActivity.mLoginEditor = null;
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** The screen as opened after this member's login (which set up the login preferences). */
    static PushActivity open(String email) {
        // This stands in for the login, which sets these preferences. The stored email decides
        // whose history the screen loads.
        LoginActivity.mLoginSharedpreferences = RuntimeEnvironment.getApplication().getSharedPreferences("login_info", 0);
        LoginActivity.mLoginSharedpreferences.edit().putString("email", email).commit();
        PushActivity push = Robolectric.buildActivity(PushActivity.class).setup().get();
        // The spinner goes both when the list loads and when the load fails, so this wait (up to 5
        // s) suits both cases.
        AppHost.idleUntil(() -> push.findViewById(R.id.push_progress).getVisibility() == View.GONE, 5000);
        return push;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The centre colour of what an image view shows once Glide has loaded it (in place of the layout's BitmapDrawable). */
    static int centre(ImageView img) {
        // Until Glide replaces the layout's BitmapDrawable, the colour read would be the
        // placeholder's. A timeout fails here rather than in the comparison.
        assertTrue(AppHost.idleUntil(() -> img.getDrawable() != null && !(img.getDrawable() instanceof BitmapDrawable), 5000));
        Drawable d = img.getDrawable();
        // Drawn at 48x48, so (24, 24) is its centre. centre(int) samples the same point of the
        // decoded resource.
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 48, 48);
        d.draw(new Canvas(b));
        return b.getPixel(24, 24);
    }

    static int centre(int drawable) {
        return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable).getPixel(24, 24);
    }

    // ---- the job ----

    /** From today's match, the bell opens sora's history: the match, the opened room and the message, newest first. */
    @Test
    public void historyFromTodaysMatch() throws Exception {
        // Sora's own like gives sora no push. Minho's like back makes the match and returns the
        // room's chatNo, so sora gets three pushes: match, opened room, message.
        mServer.call("set_like", "email", SORA, "tarMbrCd", mServer.mbrCd(MINHO));
        String chatNo = mServer.call("set_like", "email", MINHO, "tarMbrCd", mServer.mbrCd(SORA)).get("chatNo");
        mServer.call("set_open", "email", MINHO, "chatNo", chatNo, "berry", "0");
        mServer.call("send_msg", "email", MINHO, "chatNo", chatNo, "msg", "안녕");
        RuntimeEnvironment.getApplication().getSharedPreferences("login_info", 0).edit()
                .putString("email", SORA).putBoolean("oneDayInvisible", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idleFor(300);

        main.findViewById(R.id.fragment1_push_btn).performClick();
        PushActivity push = AppHost.next(1000);
        AppHost.idleUntil(() -> push.findViewById(R.id.push_progress).getVisibility() == View.GONE, 5000);
        ListView list = push.findViewById(R.id.push_listview);
        assertEquals(3, list.getCount());
        String[] shown = new String[3];
        // Row 0 is the newest.
        for (int i = 0; i < 3; i++) shown[i] = text(list.getAdapter().getView(i, null, list), R.id.push_container_content_txt);
        assertEquals("민호: 안녕", shown[0]);
        assertEquals("민호님이 대화방을 열었습니다.", shown[1]);
        assertEquals("민호님과 서로 좋아요! 매칭되었습니다.", shown[2]);
        List<State.Push> sent = mServer.pushes(SORA);
        // sent is in send order, so sent.get(2), the message, is the newest and carries row 0's
        // time.
        assertEquals(sent.get(2).time, text(list.getAdapter().getView(0, null, list), R.id.push_container_time_txt));
        assertEquals(View.GONE, push.findViewById(R.id.push_empty_linear).getVisibility());

        push.findViewById(R.id.push_close_btn).performClick();
        assertTrue(push.isFinishing());
    }

    // ---- the rules ----

    /** A like shows the like icon and a device change the system icon, also in a row recycled from the other. */
    @Test
    public void iconsByType() throws Exception {
        // The second login from another device gives sora the device-change push. Minho's later
        // like is newest, so it becomes row 0 and the device change row 1.
        mServer.call("login", "email", SORA, "pwd", sha("sora1234"), "dvId", "device-a");
        mServer.call("login", "email", SORA, "pwd", sha("sora1234"), "dvId", "device-b");   // DC to device-a
        mServer.call("set_like", "email", MINHO, "tarMbrCd", mServer.mbrCd(SORA));         // LK
        ListView list = open(SORA).findViewById(R.id.push_listview);
        int like = centre(R.drawable.push_like_in), system = centre(R.drawable.push_system_in);
        // If both icons had the same centre colour, the checks below would prove nothing.
        assertTrue(like != system);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals(like, centre((ImageView) row.findViewById(R.id.push_container_img)));
        row = list.getAdapter().getView(1, row, list);
        assertEquals("다른 기기에서 로그인하여 로그아웃되었습니다.", text(row, R.id.push_container_content_txt));
        assertEquals(system, centre((ImageView) row.findViewById(R.id.push_container_img)));
        row = list.getAdapter().getView(0, row, list);
        assertEquals(like, centre((ImageView) row.findViewById(R.id.push_container_img)));
    }

    /** A member who was sent nothing sees the empty view (it stayed hidden: the screen waited for a null list). */
    @Test
    public void emptyHistoryShowsEmptyView() {
        PushActivity push = open(HANEUL);
        assertEquals(0, ((ListView) push.findViewById(R.id.push_listview)).getCount());
        assertEquals(View.VISIBLE, push.findViewById(R.id.push_empty_linear).getVisibility());
    }

    /** Without the server the list comes back null: the spinner goes and the empty view shows. */
    @Test
    public void failedLoadShowsEmptyView() {
        // Stopped before the screen opens, so the load fails. tearDown stops it again, so a second
        // stop() must not throw.
        mServer.stop();
        PushActivity push = open(SORA);
        assertEquals(View.GONE, push.findViewById(R.id.push_progress).getVisibility());
        assertEquals(View.VISIBLE, push.findViewById(R.id.push_empty_linear).getVisibility());
    }

    /**
     * Passwords reach the server hashed. The tests send the same hash the app stores.
     */
    static String sha(String s) {
        return new com.seldatix.util.ConvertSHA256().convert_SHA256(s);
    }
}
