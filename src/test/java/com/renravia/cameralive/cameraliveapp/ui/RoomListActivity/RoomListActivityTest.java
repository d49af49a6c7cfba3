/*
 * Robolectric tests drive the room list screen against the test backend after a login. They check
 * that rows come from the server with titles and thumbnails, that a pull-down reloads the list and
 * the search box filters it, and that the row's live button, the settings and add buttons and a
 * row click each start the expected screen. openList logs in, builds the activity and returns it
 * once the list holds a row. row builds a row view for a position so that its tag and buttons can
 * be used.
 */
package com.renravia.cameralive.cameraliveapp.ui.RoomListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.renravia.cameralive.cameraliveapp.AppTestSupport;
import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.cameraliveapp.service.ServerApiController;
import com.renravia.cameralive.cameraliveapp.ui.LiveActivity;
import com.renravia.cameralive.cameraliveapp.ui.room.RoomDetailActivity;
import com.renravia.cameralive.cameraliveapp.ui.setting.SettingsActivity;
import com.renravia.cameralive.service.model.server.LiveRoomCreateRequest;
import com.renravia.cameralive.service.model.server.LiveRoomCreateResponse;
import com.renravia.cameralive.service.model.server.LiveRoomEntity;
import com.renravia.cameralive.service.model.server.base.ResponseEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RoomListActivityTest extends AppTestSupport {

    /**
     * Returns only after the adapter reports at least one row, so callers can read position 0
     * without racing the server load.
     */
    RoomListActivity openList() throws Exception {
        registerAndLogin("pass1");
        RoomListActivity activity = Robolectric.buildActivity(RoomListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listBox);
        waitFor(() -> list.getAdapter().getCount() > 0);
        return activity;
    }

    /**
     * Passing null as the convert view makes the adapter inflate a fresh, detached row on each
     * call, so every call gives a new View whose tag and button listeners come from the adapter's
     * current item.
     */
    static View row(RoomListActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.listBox);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listShowsTheServersRoomsWithThumbnailsAndFollowsSearchAndRefresh() throws Exception {
        registerAndLogin("pass1");
        ServerApiController api = ServerApiController.sharedInstance();
        LiveRoomCreateRequest create = new LiveRoomCreateRequest();
        create.setRoomTitle("Garden");
        Reply<LiveRoomCreateResponse> created = new Reply<LiveRoomCreateResponse>();
        // Creates a room titled Garden through the API, then uploads a 40 by 30 JPEG at quality 90
        // as its picture, so there is a room with a thumbnail to load.
        api.createLiveRoom(create, created);
        long garden = created.await().getRoomID();
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Reply<ResponseEntity> uploaded = new Reply<ResponseEntity>();
        api.uploadPic((int) garden, null, jpeg.toByteArray(), uploaded);
        uploaded.await();

        // The activity is built only after the room and its picture exist on the server.
        RoomListActivity activity = Robolectric.buildActivity(RoomListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listBox);
        PullRefreshLayout refresh = (PullRefreshLayout) activity.findViewById(R.id.tab1Box);
        // pulling the list down from its top reloads it from the server
        long now = SystemClock.uptimeMillis();
        // The three events form one gesture with the same down time: a press near the top at y 10,
        // a drag of 390 pixels down to y 400 after 50 ms, and a release 10 ms later.
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 100, 400, 0));
        // Two rows are expected after the reload, and row 0 must be the Garden room.
        waitFor(() -> list.getAdapter().getCount() == 2);

        View gardenRow = row(activity, 0);
        assertEquals("Garden", ((TextView) gardenRow.findViewById(R.id.title)).getText().toString());
        ImageView thumb = (ImageView) gardenRow.findViewById(R.id.thumb);
        // The thumbnail arrives after the row is built, so the test waits until the image view
        // holds a BitmapDrawable with a bitmap.
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap() != null);

        ((android.widget.SearchView) activity.findViewById(R.id.search)).setQuery("Gard", false);
        // The query is set with submit false, so the count drops to 1 from the text change alone.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void liveButtonOpensTheLiveScreenUnlessAnEncoderIsBound() throws Exception {
        RoomListActivity activity = openList();
        View row = row(activity, 0);
        // The row's tag holds the room id as a Long, which is later compared with the id of the
        // room cached under cache.current_room.
        Long roomID = (Long) row.getTag();
        row.findViewById(R.id.live_btn).performClick();
        // peek leaves the intent queued; getNextStartedActivity then takes it off, which is why
        // the second click below can be checked for null.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LiveActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(roomID, ((LiveRoomEntity) UIEventManager.sharedInstance().get("cache.current_room")).roomID);

        // Once the backend binds an encoder to this room, the same button must show an alert with
        // the expected title instead of opening a screen.
        backend.bindEncoder(roomID, "encoder-1");
        row.findViewById(R.id.live_btn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "未能直播".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // The first intent was already taken off the queue, so null here means the second click
        // started nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsAddAndRowOpenTheirScreens() throws Exception {
        RoomListActivity activity = openList();
        // These clicks start their screens synchronously, so no wait is needed.
        activity.findViewById(R.id.config_btn).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.add_btn).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoomDetailActivity.class.getName(), add.getComponent().getClassName());
        // The add screen gets no roomID extra, the same way RoomDetailActivityTest opens the form
        // for a new room.
        assertTrue(!add.hasExtra("roomID"));
        View row = row(activity, 0);
        row.performClick();
        // The row click must pass its tagged room id as the roomID extra; the default of 0 would
        // not match.
        assertEquals(row.getTag(), shadowOf(activity).getNextStartedActivity().getLongExtra("roomID", 0));
    }
}
