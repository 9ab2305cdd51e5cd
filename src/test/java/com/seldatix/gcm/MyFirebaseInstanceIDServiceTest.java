package com.seldatix.gcm;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.seldatix.varymeeting.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A refreshed FCM token is stored as the dvId that login sends, whether or not the login screen set up its preferences. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseInstanceIDServiceTest {

    @Test
    public void newTokenIsStoredAsDvId() {
        // The assertions read the file directly, so they hold whichever path the service writes
        // through.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("login_info", 0);
        String token = FirebaseInstanceId.getInstance().getToken();
        MyFirebaseInstanceIDService service = Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get();

        prefs.edit().putString("dvId", "old-token").commit();
        LoginActivity.mLoginSharedpreferences = null;                   // no screen has opened the preferences
        LoginActivity.mLoginEditor = null;
        // With both statics null the service must open the preferences itself instead of
        // dereferencing them.
        service.onTokenRefresh();
        assertEquals(token, prefs.getString("dvId", ""));

        // The first refresh must have left LoginActivity.mLoginEditor set, or this line throws
        // NullPointerException.
        LoginActivity.mLoginEditor.putString("dvId", "old-token").commit();   // through the login screen's editor
        service.onTokenRefresh();
        assertEquals(token, prefs.getString("dvId", ""));
    }
}
