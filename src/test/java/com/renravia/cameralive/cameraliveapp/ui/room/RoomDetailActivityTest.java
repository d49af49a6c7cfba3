/*
 * Robolectric tests cover the room detail screen and its crop screen, run against the test backend
 * after a login. They create, rename and delete rooms through the form and check that the last
 * room cannot be deleted. They rename, reorder and delete a room's records and start the player.
 * They pick and crop a picture and check the uploaded image's colour on the backend, then switch a
 * bound encoder on and off while posting and deleting a comment. The helpers read the first cached
 * room, open the screen with or without a roomID extra, read a record row's live id, run an empty
 * live, and confirm the latest alert.
 */
package com.renravia.cameralive.cameraliveapp.ui.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renravia.cameralive.cameraliveapp.AppTestSupport;
import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.cameraliveapp.service.ServerApiController;
import com.renravia.cameralive.service.ServerAPI;
import com.renravia.cameralive.service.model.server.EndLiveRequest;
import com.renravia.cameralive.service.model.server.LiveRoomEntity;
import com.renravia.cameralive.service.model.server.LiveRoomGetResponse;
import com.renravia.cameralive.service.model.server.StartLiveRequest;
import com.renravia.cameralive.service.model.server.StartLiveResponse;
import com.renravia.cameralive.service.model.server.base.ResponseEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoomDetailActivityTest extends AppTestSupport {

    /**
     * Waits for the login to fill cache.myroom_list and returns the id of its first room; the
     * unchecked cast takes the cache to hold a List of LiveRoomEntity.
     */
    static Long firstRoom() throws Exception {
        waitFor(() -> UIEventManager.sharedInstance().get("cache.myroom_list") != null);
        return ((List<LiveRoomEntity>) UIEventManager.sharedInstance().get("cache.myroom_list")).get(0).roomID;
    }

    /**
     * A null id leaves the intent without a roomID extra, which opens the form for a new room;
     * otherwise the screen edits that room.
     */
    static RoomDetailActivity open(Long roomID) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomDetailActivity.class);
        if (roomID != null)
            intent.putExtra("roomID", roomID);
        return Robolectric.buildActivity(RoomDetailActivity.class, intent).setup().get();
    }

    /**
     * Reads the live id of the record entity at a row through the adapter's getItem, without
     * building the row's view.
     */
    static long record(ListView records, int row) {
        return ((com.renravia.cameralive.service.model.server.LiveTaskEntity) records.getAdapter().getItem(row)).getLiveID();
    }

    /**
     * Starts and at once ends a live on the room, so the room gains one record without any data
     * being sent, unlike recordedLive in PlayerTest.
     */
    static void live(long roomID) throws Exception {
        ServerApiController api = ServerApiController.sharedInstance();
        StartLiveRequest start = new StartLiveRequest();
        start.setRoomID(roomID);
        Reply<StartLiveResponse> started = new Reply<StartLiveResponse>();
        api.invokeService(ServerAPI.Service.startLive.toString(), start, StartLiveResponse.class, started);
        EndLiveRequest end = new EndLiveRequest();
        end.setLiveID(started.await().getLiveID());
        Reply<ResponseEntity> ended = new Reply<ResponseEntity>();
        api.invokeService(ServerAPI.Service.endLive.toString(), end, ResponseEntity.class, ended);
        ended.await();
    }

    /**
     * Presses the positive button of the most recent alert dialog, which must already be showing.
     */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void roomsAreCreatedEditedAndTheLastOneIsKept() throws Exception {
        registerAndLogin("pass1");
        Long first = firstRoom();
        RoomDetailActivity create = open(null);
        // In create mode the info box is hidden.
        assertEquals(View.GONE, create.findViewById(R.id.info_box).getVisibility());
        ((EditText) create.findViewById(R.id.title)).setText("Concert");
        ((CheckBox) create.findViewById(R.id.check)).setChecked(false);
        create.findViewById(R.id.save_btn).performClick();
        // Saving finishes the screen only after the server replies, so the test waits for
        // isFinishing.
        waitFor(create::isFinishing);
        List<LiveRoomEntity> rooms = (List<LiveRoomEntity>) UIEventManager.sharedInstance().get("cache.myroom_list");
        // The new room is expected first in the cached list, and unchecking the box saves it with
        // isPublic 0.
        assertEquals("Concert", rooms.get(0).roomTitle);
        assertEquals(0, rooms.get(0).getIsPublic());

        RoomDetailActivity edit = open(rooms.get(0).roomID);
        EditText title = (EditText) edit.findViewById(R.id.title);
        // The edit form fills its fields from the server after setup, so the title is polled.
        waitFor(() -> "Concert".equals(title.getText().toString()));
        assertFalse(((CheckBox) edit.findViewById(R.id.check)).isChecked());
        title.setText("Concert hall");
        edit.findViewById(R.id.save_btn).performClick();
        waitFor(edit::isFinishing);
        assertEquals("Concert hall", ((List<LiveRoomEntity>) UIEventManager.sharedInstance().get("cache.myroom_list")).get(0).roomTitle);

        // Deleting the new room leaves the account with only its first room.
        RoomDetailActivity delete = open(rooms.get(0).roomID);
        delete.findViewById(R.id.del_btn).performClick();
        confirm();
        waitFor(delete::isFinishing);
        RoomDetailActivity last = open(first);
        last.findViewById(R.id.del_btn).performClick();
        confirm();
        // Deleting the only room left is refused with a toast showing the expected text, and the
        // screen stays open.
        waitFor(() -> "必须保留一个直播间".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(last.isFinishing());
    }

    @Test
    public void recordsAreRenamedResortedDeletedAndPlayed() throws Exception {
        registerAndLogin("pass1");
        Long roomID = firstRoom();
        // Three lives give three records, which the test then names by their list order, newest
        // first.
        live(roomID);
        live(roomID);
        live(roomID);
        RoomDetailActivity screen = open(roomID);
        ListView records = (ListView) screen.findViewById(R.id.listView);
        waitFor(() -> records.getAdapter().getCount() == 3);
        long newest = record(records, 0), second = record(records, 1), oldest = record(records, 2);

        View row = records.getAdapter().getView(0, null, records);
        // Tapping the title in row 0 opens an alert whose view is the name field.
        row.findViewById(R.id.recordTitle).performClick();
        EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        name.setText("Opening");
        confirm();
        waitFor(() -> "Opening".equals(((com.renravia.cameralive.service.model.server.LiveTaskEntity) records.getAdapter().getItem(0)).getRecordName()));

        // The down button on row 0 moves it below the next record, so the order becomes second,
        // newest, oldest.
        records.getAdapter().getView(0, null, records).findViewById(R.id.down).performClick();
        waitFor(() -> record(records, 0) == second && record(records, 1) == newest && record(records, 2) == oldest);

        // Row 1 now holds the record that was newest, and deleting it leaves two rows.
        records.getAdapter().getView(1, null, records).findViewById(R.id.delete).performClick();
        waitFor(() -> records.getAdapter().getCount() == 2);

        screen.findViewById(R.id.play).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(roomID.longValue(), play.getLongExtra("roomID", 0));
    }

    @Test
    public void thePictureIsCroppedUploadedAndShownAsTheRoomsPicture() throws Exception {
        registerAndLogin("pass1");
        Long roomID = firstRoom();
        RoomDetailActivity screen = open(roomID);
        screen.findViewById(R.id.modify_post_btn).performClick();
        // The picture button starts an ACTION_GET_CONTENT request for a result.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // A 400 by 300 PNG filled with red is written to the cache and handed back as the picked
        // content.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap red = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // After a picked result, the screen starts the crop screen for a result and passes the
        // room id.
        Intent upload = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(roomID.longValue(), upload.getLongExtra("roomID", 0));

        org.robolectric.android.controller.ActivityController<UploadPostImageActivity> cropping =
                Robolectric.buildActivity(UploadPostImageActivity.class, upload).setup();
        UploadPostImageActivity crop = cropping.get();
        crop.findViewById(R.id.save_btn).performClick();
        waitFor(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        cropping.pause().stop().destroy();
        // After pause, stop and destroy, listening must report that the crop screen is no longer
        // listening.
        assertFalse(listening(crop));
        // a picture that can't be read closes the crop screen at once
        Intent gone = new Intent(upload).setData(Uri.fromFile(new File(picture.getParent(), "gone.png")));
        assertTrue(Robolectric.buildActivity(UploadPostImageActivity.class, gone).setup().get().isFinishing());

        Reply<LiveRoomGetResponse> room = new Reply<LiveRoomGetResponse>();
        ServerApiController.sharedInstance().getLiveRoom(roomID, room);
        // The room's picture URL, read back from the server, must contain /pic/.
        assertTrue(room.await().getRoomPic().contains("/pic/"));
        // the backend has the picked picture, red
        java.awt.image.BufferedImage uploaded = javax.imageio.ImageIO.read(new java.net.URL(room.data.getRoomPic()));
        // The mask keeps the high four bits of each channel, so a red centre such as 0xfe0102
        // still gives 0xf00000 and small encoding shifts pass.
        assertEquals(0xf00000, uploaded.getRGB(uploaded.getWidth() / 2, uploaded.getHeight() / 2) & 0xf0f0f0);
    }

    @Test
    public void theBoundEncoderIsStartedAndCommentsArePostedAndDeleted() throws Exception {
        registerAndLogin("pass1");
        Long roomID = firstRoom();
        // Binding an encoder before the screen opens makes its device-live box visible.
        backend.bindEncoder(roomID, "encoder-7");
        RoomDetailActivity screen = open(roomID);
        waitFor(() -> screen.findViewById(R.id.devicelive_box).getVisibility() == View.VISIBLE);
        // Each click on the switch toggles the device live, and the status shows one expected text
        // and then the other after the server replies.
        screen.findViewById(R.id.devicelive_switch).performClick();
        TextView status = (TextView) screen.findViewById(R.id.devicelive_status_txt);
        waitFor(() -> "设备直播中".equals(status.getText().toString()));
        screen.findViewById(R.id.devicelive_switch).performClick();
        waitFor(() -> "设备已停止".equals(status.getText().toString()));

        ((EditText) screen.findViewById(R.id.commentPostEdit)).setText("nice room");
        screen.findViewById(R.id.post_comment_btn).performClick();
        ListView comments = (ListView) screen.findViewById(R.id.listView1);
        waitFor(() -> comments.getAdapter().getCount() == 1 && comments.getAdapter().getItem(0).toString().contains("nice room"));
        // The long click goes straight to the listener at position 0 with a null view, then the
        // delete is confirmed.
        comments.getOnItemLongClickListener().onItemLongClick(comments, null, 0, 0);
        confirm();
        waitFor(() -> comments.getAdapter().getCount() == 0);
    }
}
