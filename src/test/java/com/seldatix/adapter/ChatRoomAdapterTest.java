/*
 * Checks that ChatRoomAdapter resets a reused row's profile image when the room that row now shows
 * has no picture file name.
 */
package com.seldatix.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.seldatix.datatype.ArrayListItems;
import com.seldatix.varymeeting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomAdapterTest {

    /**
     * Only the picture differs between rooms; the counters and the chat flag get the same values,
     * "0" and "Y", in both.
     */
    private static ArrayListItems room(String picture) {
        ArrayListItems room = new ArrayListItems();
        room.setMbrPicFlNm1(picture);
        room.setBerry("0");
        room.setChatYn("Y");
        room.setPushCnt("0");
        return room;
    }

    /** A recycled row for a room with no picture file shows no_photo, not the photo of the room it showed before. */
    @Test
    public void roomWithoutPictureDropsTheRecycledPhoto() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<ArrayListItems> rooms = new ArrayList<>();
        rooms.add(room("sora1.jpg"));
        rooms.add(room(null));
        ChatRoomAdapter adapter = new ChatRoomAdapter(context, rooms, false);
        FrameLayout list = new FrameLayout(context);
        View row = adapter.getView(0, null, list);
        ImageView photo = row.findViewById(R.id.fragment3_chat_list_container_profile_img);
        // Stands in for a photo that finished loading, so the test can see whether getView
        // replaces it.
        photo.setImageResource(R.drawable.berry);              // the first room's photo has arrived
        // Passing the row as convertView checks that the adapter reuses it rather than inflating a
        // new one.
        assertEquals(row, adapter.getView(1, row, list));
        // getCreatedFromResId reports the resource the drawable was loaded from.
        assertEquals(R.drawable.no_photo, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }
}
