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

    public static final int PORT = 8080;

    private AppHost() {
    }

    /** Starts the replacement server in-process on the port the app's http_* strings name. */
    public static ReplacementServer startServer() throws IOException {
        return ReplacementServer.start(PORT);
    }

    /** Registers the billing stand-in for the intent ChargeBerryActivity binds to. */
    public static void registerBilling() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBillingService.reset();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "StandInBillingService"), new StandInBillingService(app));
    }

    /** Runs the main looper (its clock along with the real one) until the condition holds; false after the limit. */
    public static boolean idleUntil(BooleanSupplier condition, long limitMs) {
        long end = System.currentTimeMillis() + limitMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper for a while of real and looper time. */
    public static void idleFor(long ms) {
        idleUntil(() -> false, ms);
    }

    /** Waits for the next activity the app starts (from any context) and starts it; null when none comes. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(long limitMs) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        idleUntil(() -> (found[0] = shadowOf(app).getNextStartedActivity()) != null, limitMs);
        if (found[0] == null) return null;
        return (T) start(found[0]);
    }

    /** Starts an activity for an intent through its whole start-up, as the system does. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands a finished activity's result back to the activity that started it for a result. */
    public static void returnResult(Activity caller, Activity finished) {
        ShadowActivity from = shadowOf(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), from.getResultCode(), from.getResultIntent());
        idleFor(50);
    }
}
