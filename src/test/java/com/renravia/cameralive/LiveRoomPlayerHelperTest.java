/*
 * Runs LiveRoomPlayerHelper against the backend replacement. A logged-in account's room is polled
 * for room info and the start of a live, then bytes are published and played over RTMP until the
 * publisher disconnects. After five more play-address requests the live ends, and polling must
 * then report a single play count of 6 and the live's stop within the time bound.
 */
package com.renravia.cameralive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renravia.VideoPlayer;
import com.renravia.cameralive.cameraliveapp.AppTestSupport;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.service.ServerAPI;
import com.renravia.cameralive.service.model.server.EndLiveRequest;
import com.renravia.cameralive.service.model.server.EndLiveResponse;
import com.renravia.cameralive.service.model.server.LiveRoomEntity;
import com.renravia.cameralive.service.model.server.PlayAddressResponse;
import com.renravia.cameralive.service.model.server.StartLiveRequest;
import com.renravia.cameralive.service.model.server.StartLiveResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.view.SurfaceView;

import java.io.OutputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LiveRoomPlayerHelperTest extends AppTestSupport {

    @Test
    public void helperReportsTheRoomsEventsAndPlaysItsLive() throws Exception {
        String user = registerAndLogin("pass1");
        // The room comes from the app's cache, which fills asynchronously after login, so the test
        // waits for it.
        waitFor(() -> UIEventManager.sharedInstance().get("cache.current_room") != null);
        long roomID = ((LiveRoomEntity) UIEventManager.sharedInstance().get("cache.current_room")).roomID;

        // a player app with its own account on the SDK
        ServerApiController api = new ServerApiController(new ServerAPI("http://127.0.0.1:" + backend.httpPort()),
                user, "pass1", RuntimeEnvironment.getApplication());
        LiveRoomPlayerHelper helper = new LiveRoomPlayerHelper(roomID, api);
        List<LiveRoomPlayerHelper.Event> events = new CopyOnWriteArrayList<LiveRoomPlayerHelper.Event>();
        List<Object> playCounts = new CopyOnWriteArrayList<Object>();
        helper.setEventCallback((event, data) -> {
            events.add(event);
            if (event == LiveRoomPlayerHelper.Event.PlayCountChange)
                playCounts.add(data);
        });
        // Polling must report RoomInfo before the live starts, so the LiveStart seen next comes
        // from the start call below.
        helper.startPooling();
        waitFor(() -> events.contains(LiveRoomPlayerHelper.Event.RoomInfo));

        StartLiveRequest start = new StartLiveRequest();
        start.setRoomID(roomID);
        Reply<StartLiveResponse> started = new Reply<StartLiveResponse>();
        api.invokeService(ServerAPI.Service.startLive.toString(), start, StartLiveResponse.class, started);
        long liveID = started.await().getLiveID();
        waitFor(() -> events.contains(LiveRoomPlayerHelper.Event.LiveStart));
        // Polling stops here, so no play-count change is reported before all six plays are made.
        helper.stopPooling();

        Socket engine = new Socket("127.0.0.1", backend.ingestPort());
        OutputStream out = engine.getOutputStream();
        // The publisher names the stream path /live/<liveID> on one line, then sends 64 KiB of
        // zero bytes; the wait below checks that the backend received exactly that many.
        out.write(("PUBLISH /live/" + liveID + "\n").getBytes("UTF-8"));
        out.write(new byte[64 * 1024]);
        waitFor(() -> backend.ingestedBytes("/live/" + liveID) == 64 * 1024);
        VideoPlayer player = VideoPlayer.getInstance();
        player.setDisplay(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder());
        List<VideoPlayer.Event> played = new CopyOnWriteArrayList<VideoPlayer.Event>();
        VideoPlayer.EventListener listener = played::add;
        player.addEventListener(listener);
        try {
            // as the README's example: vodId 0 plays the room's live, followed while it is published
            helper.play(roomID, 0, player, LiveRoomPlayerHelper.StreamType.Rtmp);
            waitFor(() -> played.contains(VideoPlayer.Event.play));
            // A second 64 KiB keeps the stream published while playback passes 0.5 s.
            out.write(new byte[64 * 1024]);
            waitFor(() -> player.currentDuration() >= 0.5);
            assertFalse(played.contains(VideoPlayer.Event.stop));
            // Closing the publisher's socket must make the player raise stop, which it must not
            // have raised before.
            engine.close();
            waitFor(() -> played.contains(VideoPlayer.Event.stop));
        } finally {
            // The listener is removed in finally because the player comes from getInstance and
            // would otherwise keep this listener.
            player.removeEventListener(listener);
        }

        // five more viewers, then the live ends: polling again, one answer tells all six plays, the next the end
        for (int i = 0; i < 5; i++) {
            Reply<PlayAddressResponse> viewer = new Reply<PlayAddressResponse>();
            // Each call asks for roomID's play address with vodId 0 and counts as one more play;
            // with the earlier play that makes six.
            helper.getPlayAddress(roomID, 0, viewer);
            viewer.await();
        }
        EndLiveRequest end = new EndLiveRequest();
        end.setLiveID(liveID);
        Reply<EndLiveResponse> ended = new Reply<EndLiveResponse>();
        api.invokeService(ServerAPI.Service.endLive.toString(), end, EndLiveResponse.class, ended);
        ended.await();
        long endedAt = System.currentTimeMillis();
        helper.startPooling();
        waitFor(() -> events.contains(LiveRoomPlayerHelper.Event.LiveStop));
        helper.stopPooling();
        // The live's stop must be seen within 2 * 5000 + 2000 = 12000 ms of the end call
        // returning.
        assertTrue(System.currentTimeMillis() - endedAt < 2 * 5000 + 2000);
        // Exactly one PlayCountChange, carrying 6, across both polling phases.
        assertEquals(Collections.<Object>singletonList(6), playCounts);
    }
}
