package com.seldatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.seldatix.server.ReplacementServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run, as Android and the user would do it: starts the replacement server, registers the
 * billing stand-in for the store's bind intent, starts the activities the app asks for and hands their results
 * back, and runs the main looper while the app's tasks wait for the server.
 */
public final class AppHost {

    /**
     * Must match the port in the app's http_* strings; every test binds it, so test runs on one
     * machine contend for it.
     */
    public static final int PORT = 8080;

    private AppHost() {
    }

    /** Starts the replacement server in-process on the port the app's http_* strings name. */
    public static ReplacementServer startServer() throws IOException {
        // Clears the previous test's process-wide singletons before the server starts answering
        // this test's calls.
        newProcess();
        return ReplacementServer.start(PORT);
    }

    /**
     * Each test's app starts as in a new process: without the image loader and event bus that earlier tests' screens
     * left behind, whose unfinished loads and subscribers would otherwise answer (or never answer) in this test.
     */
    private static void newProcess() {
        try {
            // The lookup goes by name with setAccessible; if the member is absent the lookup
            // throws and setup fails with IllegalStateException.
            java.lang.reflect.Method glide = com.bumptech.glide.Glide.class.getDeclaredMethod("tearDown");
            glide.setAccessible(true);
            glide.invoke(null);
            java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            // With the static default instance nulled, the next EventBus.getDefault() builds a
            // fresh bus with no subscribers.
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the server like startServer, waiting up to ten minutes while another test run on the machine holds the port. */
    public static ReplacementServer startServerWhenFree() throws IOException, InterruptedException {
        // 600_000 ms is ten minutes, retried every 50 ms; only BindException is retried, any other
        // IOException fails at once.
        for (long end = System.currentTimeMillis() + 600_000; ; Thread.sleep(50)) {
            try {
                return startServer();
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    /** Registers the billing stand-in for the intent ChargeBerryActivity binds to. */
    public static void registerBilling() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBillingService.reset();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "StandInBillingService"), new StandInBillingService(app));
    }

    /** Runs the main looper, its clock keeping pace with the real one, until the condition holds; false after the limit. */
    public static boolean idleUntil(BooleanSupplier condition, long limitMs) {
        long start = System.currentTimeMillis();
        long advanced = 0;
        while (true) {
            // Each pass advances looper time at least 20 ms, otherwise catching up with real
            // elapsed time capped at limitMs; e.g. 150 ms real with 100 advanced moves it 50.
            long due = Math.max(advanced + 20, Math.min(System.currentTimeMillis() - start, limitMs));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(due - advanced));
            advanced = due;
            if (condition.getAsBoolean()) return true;
            // Gives up only when both looper time and real time have passed the limit, so a slow
            // machine still gets the full real wait.
            if (advanced >= limitMs && System.currentTimeMillis() - start > limitMs) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure instead of propagating.
                return false;
            }
        }
    }

    /** Runs the main looper for a while of real and looper time. */
    public static void idleFor(long ms) {
        // The condition never holds, so this always runs the full span.
        idleUntil(() -> false, ms);
    }

    /** Waits for the next activity the app starts (from any context) and starts it; null when none comes. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(long limitMs) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so the one-element array keeps it
        // for use after the wait.
        idleUntil(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null, limitMs);
        if (found[0] == null) return null;
        return (T) start(found[0]);
    }

    /** Starts an activity for an intent through its whole start-up, as the system does. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully
        // shown when returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands a finished activity's result back to the activity that started it for a result. */
    public static void returnResult(Activity caller, Activity finished) {
        ShadowActivity from = shadowOf(finished);
        // The finished activity's own intent stands as the request; the short idle lets the
        // caller's result handling run.
        shadowOf(caller).receiveResult(finished.getIntent(), from.getResultCode(), from.getResultIntent());
        idleFor(50);
    }

    /**
     * Signs a complete member up on the running server through the app's own calls (http_check_cert, http_join,
     * http_set_detail with two photos, posted by the app's MultipartUtility), as the join screens send them; the
     * other profile fields get fixed values. Returns the new member's mbrCd (null when the join was refused).
     */
    public static String signUp(String email, String pwd, String nicNm, String mbrSex, String celNo) throws IOException {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        // The password travels as the hash the app's ConvertSHA256 makes, not in plain text.
        String sha = new com.seldatix.util.ConvertSHA256().convert_SHA256(pwd);
        // The certification call precedes the join with the same celNo and code; its reply is not
        // read.
        post(res.getString(com.seldatix.varymeeting.R.string.http_check_cert), null, "celNo", celNo, "smsCertNo", "135790");
        String join = post(res.getString(com.seldatix.varymeeting.R.string.http_join), null, "email", email, "pwd", sha,
                "mbrNm", nicNm, "celNo", celNo, "smsCertNo", "135790", "mbrTyp", "01", "joinChnl", "A", "dvTyp", "A");
        // One file per nickname in the cache directory, so sign-ups with different nicknames don't
        // overwrite each other's photo.
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), nicNm + ".jpg");
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(30, 40, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF9575CD);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        post(res.getString(com.seldatix.varymeeting.R.string.http_set_detail), photo, "email", email, "nicNm", nicNm,
                "mbrSex", mbrSex, "areaCd", "서울", "school", "한국대학교", "bTyp", "A", "rlgCd", "01", "skYn", "N",
                "alcCd", "01", "birDt", "19950101", "height", "170", "bodTypCd", "03", "perCd1", "01", "perCd2", "02",
                "perCd3", "03", "major", "경영학", "job", "회사원");
        // The member code is read from the join reply with a regex; a reply without an mbrCd
        // element gives null.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<mbrCd>([^<]*)</mbrCd>").matcher(join);
        return m.find() ? m.group(1) : null;
    }

    private static String post(String url, java.io.File photo, String... keyValues) throws IOException {
        com.seldatix.util.MultipartUtility form = new com.seldatix.util.MultipartUtility(url, "UTF-8");
        // The i + 1 bound skips a trailing key that has no value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) form.addFormField(keyValues[i], keyValues[i + 1]);
        if (photo != null) {
            // Both photo fields get the same file.
            form.addFilePart("mbrPicFl1", photo);
            form.addFilePart("mbrPicFl2", photo);
        }
        // Reply lines are joined with no separator, so the regex above sees the reply as one line.
        return String.join("", form.finish());
    }
}
