/*
 * Checks the event page that MainActivity starts after login, using MainActivityTest.main to build
 * the main screen and AppHost.next to pick up the LoginEventActivity it starts. The first test
 * follows the page URL into the WebView, fetches the same page from the server, and presses the
 * button that stores today's date, so that a second main screen starts nothing. The second test
 * covers a page finished without a file name and, after moving the server clock far ahead, the
 * toast shown when no event is running.
 */
package com.seldatix.varymeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.seldatix.AppHost;
import com.seldatix.server.ReplacementServer;
import com.seldatix.util.GetUtilNumber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The event page the main screen opens (http_get_event_noti), and "don't show today". */
@RunWith(RobolectricTestRunner.class)
public class LoginEventActivityTest {

    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startServerWhenFree();
    }

    @After
    public void tearDown() {
        // JUnit 4 still runs @After methods when setUp throws, and mServer is null if it threw
        // before the assignment.
        if (mServer != null) mServer.stop();
    }

    private static LoginEventActivity openEvent() throws Exception {
        // Builds the main screen for this member; the event page is the next activity it starts.
        MainActivityTest.main("sora@ourlg.example", new Intent(), true);
        return AppHost.next(1000);
    }

    /** The main screen opens today's event page from the server; "don't show today" closes it until tomorrow. */
    @Test
    public void eventPageAndDontShowToday() throws Exception {
        LoginEventActivity event = openEvent();
        WebView web = event.findViewById(R.id.login_event_webview);
        String page = event.getString(R.string.http_ourlg) + "event_open.html";
        // The page URL comes from a server reply, so the test polls until the WebView has been
        // asked to load it.
        assertTrue(AppHost.idleUntil(() -> page.equals(shadowOf(web).getLastLoadedUrl()), 5000));
        // Robolectric's WebView loads nothing, so the page is fetched directly to check that the
        // server serves the expected content.
        try (InputStream in = new URL(page).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("오픈 이벤트"));
        }
        // Called by hand, because no real page load ever reaches the client; this is what makes
        // the WebView visible.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        assertEquals(View.VISIBLE, web.getVisibility());

        event.findViewById(R.id.login_event_one_day_invisible_btn).performClick();
        assertTrue(event.isFinishing());
        assertTrue(LoginActivity.mLoginSharedpreferences.getBoolean("oneDayInvisible", false));
        // Today's number comes from the same GetUtilNumber helper, so the check holds on any day.
        assertEquals(new GetUtilNumber().generatorDateNumber(), LoginActivity.mLoginSharedpreferences.getInt("oneDayInvisibleDate", 0));
        org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        // Null means the second main screen, finding today's date stored, started no event page.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** A page without a file name closes the screen; with no event running it says so and closes. */
    @Test
    public void noEventCloses() throws Exception {
        LoginEventActivity event = openEvent();
        WebView web = event.findViewById(R.id.login_event_webview);
        assertTrue(AppHost.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 5000));
        // The base URL followed by the text null is what concatenating a null page name produces.
        shadowOf(web).getWebViewClient().onPageFinished(web, event.getString(R.string.http_ourlg) + "null");
        assertTrue(event.isFinishing());

        // 365 * 80 = 29200 days ahead, so the server clock lies past any event's period.
        mServer.passTime(Duration.ofDays(365 * 80));
        LoginEventActivity none = openEvent();
        assertTrue(AppHost.idleUntil(none::isFinishing, 5000));
        assertTrue(ShadowToast.showedToast("현재 진행중인 이벤트가 없습니다.\n더 좋은 이벤트로 다시 찾아오겠습니다!"));
    }
}
