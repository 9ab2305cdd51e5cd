/*
 * Exercises JoinMemberPhotoActivity opened from my page to edit profile photos. The test plays the
 * camera by writing a JPEG to the output URI the app passed, and hands results back through
 * AppHost. Each test signs SORA in on a freshly started server with billing registered. The
 * helpers tap slots and dialog buttons and read the photo names the server stores, through
 * get_profile.
 */
package com.seldatix.join;

import static com.seldatix.varymeeting.Fragment4Test.SORA;
import static com.seldatix.varymeeting.Fragment4Test.open;
import static com.seldatix.varymeeting.Fragment4Test.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.seldatix.AppHost;
import com.seldatix.server.ReplacementServer;
import com.seldatix.util.CropImageActivity;
import com.seldatix.varymeeting.Fragment4Test;
import com.seldatix.varymeeting.MainActivity;
import com.seldatix.varymeeting.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.HashMap;

/** The photo screen in edit mode (my page's "프로필 사진 변경"); the camera is the host's part. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JoinMemberPhotoEditTest {

    /**
     * The six slot buttons in order; slot n is SLOTS[n - 1].
     */
    private static final int[] SLOTS = {R.id.join_member_photo_activity_imagebtn01, R.id.join_member_photo_activity_imagebtn02,
            R.id.join_member_photo_activity_imagebtn03, R.id.join_member_photo_activity_imagebtn04,
            R.id.join_member_photo_activity_imagebtn05, R.id.join_member_photo_activity_imagebtn06};
    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startServerWhenFree();
        AppHost.registerBilling();
        Fragment4Test.signIn(SORA);
        // Makes the shared pictures directory exist before any test taps the camera.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
    }

    @After
    public void tearDown() {
        // mServer is null when uploadWithoutReplyCanBeRetried has already stopped it.
        if (mServer != null) mServer.stop();
    }

    /** Taps a slot and a button of its dialog (01 camera, 03 delete). */
    private static void slot(JoinMemberPhotoActivity photo, int slot, int button) {
        photo.findViewById(SLOTS[slot - 1]).performClick();
        // The latest dialog is the picker that the slot tap just opened.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private static boolean finish(JoinMemberPhotoActivity photo) {
        photo.findViewById(R.id.join_member_photo_activity_finish_btn).performClick();
        // Counts as done only if the screen finishes within 5 seconds of the tap, that is, after
        // its upload is answered.
        return AppHost.idleUntil(photo::isFinishing, 5000);
    }

    private String serverPhoto(int slot) {
        // Returns null for a slot with no photo, which is how a deletion shows up.
        return mServer.call("get_profile", "email", SORA).get("mbrPicFlNm" + slot);
    }

    @Test
    public void addThenDeletePhotoFromMyPage() throws Exception {
        MainActivity main = Fragment4Test.openMyPage();
        JoinMemberPhotoActivity photo = open(main, R.id.fragment4_profile_photo_edit_btn);
        // SORA joined with two photos, so slot 3 is the next open slot and slot 4 stays locked
        // until slot 3 is filled.
        assertTrue(photo.findViewById(SLOTS[2]).isEnabled());
        assertFalse(photo.findViewById(SLOTS[3]).isEnabled());

        slot(photo, 3, R.id.dialog_photo_picker_btn01);
        // The camera intent is captured, not launched, so the test answers it.
        ShadowActivity.IntentForResult camera = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap picture = Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF4DB6AC);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the picture where the app asked the camera to put it.
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with null data, so the app has to read the file it named in EXTRA_OUTPUT.
        shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The crop screen the app starts next; its load toast is checked once it is open.
        CropImageActivity crop = AppHost.next(1000);
        assertTrue(toasted("사진 불러오기 완료"));
        crop.findViewById(R.id.crop_photo_btn).performClick();
        assertTrue(AppHost.idleUntil(crop::isFinishing, 3000));
        // Returning the crop result fills slot 3, which unlocks slot 4.
        AppHost.returnResult(photo, crop);
        assertTrue(photo.findViewById(SLOTS[3]).isEnabled());
        assertTrue(finish(photo));
        assertTrue(serverPhoto(3).endsWith(".jpg"));
        // Main gets the photo screen's result before the screen is opened again.
        AppHost.returnResult(main, photo);

        JoinMemberPhotoActivity again = open(main, R.id.fragment4_profile_photo_edit_btn);
        // The third photo now stored on the server shows its order badge.
        assertEquals(View.VISIBLE, again.findViewById(R.id.join_member_photo_activity_order_img03).getVisibility());
        slot(again, 3, R.id.dialog_photo_picker_btn03);
        assertEquals("3번째 사진이 삭제되었습니다.", ShadowToast.getTextOfLatestToast());
        slot(again, 3, R.id.dialog_photo_picker_btn01);
        // A cancelled camera leaves the slot empty, not restored.
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue("a cancelled pick keeps the deletion", finish(again));
        // The server cleared slot 3 and kept slot 2.
        assertNull(serverPhoto(3));
        assertTrue(serverPhoto(2).endsWith(".jpg"));
    }

    /** An upload that gets no reply (server down) says so and gives the finish button back. */
    @Test
    public void uploadWithoutReplyCanBeRetried() throws Exception {
        JoinMemberPhotoActivity photo = open(Fragment4Test.openMyPage(), R.id.fragment4_profile_photo_edit_btn);
        // The server stops after the screen has opened, so the upload gets no reply.
        mServer.stop();
        mServer = null;
        // A direct click rather than finish(), because the screen is expected to stay open.
        photo.findViewById(R.id.join_member_photo_activity_finish_btn).performClick();
        assertTrue(toasted("사진 업로드를 다시 시도해주세요."));
        assertTrue(photo.findViewById(R.id.join_member_photo_activity_finish_btn).isEnabled());
        assertFalse(photo.isFinishing());
    }

    /** A reply with empty photo elements reads "true" in the flat parser: those slots are empty, not filled. */
    @Test
    public void emptyPhotoElementsAreEmptySlots() {
        HashMap<String, String> profile = new HashMap<>();
        // Slots 1 and 2 get SORA's stored names and slot 3 reuses slot 2's name, while slots 4 to
        // 6 get "true". So slot 4 is the next open slot, slot 5 is locked and badge 4 is hidden.
        for (int i = 1; i <= 6; i++) profile.put("mbrPicFlNm" + i, i <= 3 ? serverPhoto(i == 3 ? 2 : i) : "true");
        // The profile comes in through the profileMap extra, not from the server.
        JoinMemberPhotoActivity photo = Robolectric.buildActivity(JoinMemberPhotoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), JoinMemberPhotoActivity.class).putExtra("profileMap", profile)).setup().get();
        assertTrue(photo.findViewById(SLOTS[3]).isEnabled());
        assertFalse(photo.findViewById(SLOTS[4]).isEnabled());
        assertEquals(View.GONE, photo.findViewById(R.id.join_member_photo_activity_order_img04).getVisibility());

        // Slot 1 is the main photo; deleting it is refused with a toast.
        slot(photo, 1, R.id.dialog_photo_picker_btn03);
        assertEquals("메인 사진은 삭제할 수 없습니다.\n변경만 가능합니다.", ShadowToast.getTextOfLatestToast());
        slot(photo, 3, R.id.dialog_photo_picker_btn03);
        assertEquals("3번째 사진이 삭제되었습니다.", ShadowToast.getTextOfLatestToast());
        // Deleting slot 3 asks for no confirmation dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With slot 3 empty again, slot 4 locks, because slot 3 is once more the next open one.
        assertFalse(photo.findViewById(SLOTS[3]).isEnabled());
    }
}
