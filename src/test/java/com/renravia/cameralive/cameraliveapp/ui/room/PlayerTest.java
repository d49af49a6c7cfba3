/*
 * Robolectric tests cover the VideoPlayer singleton and the player screen. The first two drive
 * VideoPlayer directly on zero-filled files in the cache directory and record its events through a
 * listener. One plays, pauses, seeks, resumes and stops; the other starts playing with no SDL
 * surface, destroys the player, then checks by reflection that its two threads end and no event
 * was sent. recordedLive starts a live for a room, pushes bytes to the backend's ingest port and
 * ends it. The last test records two lives that way and checks that PlayerActivity plays them in
 * order, seeks on drags and ends its timer threads when destroyed.
 */
package com.renravia.cameralive.cameraliveapp.ui.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceView;
import android.widget.SeekBar;

import com.renravia.VideoPlayer;
import com.renravia.cameralive.cameraliveapp.AppTestSupport;
import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.service.ServerApiController;
import com.renravia.cameralive.service.ServerAPI;
import com.renravia.cameralive.service.model.server.EndLiveRequest;
import com.renravia.cameralive.service.model.server.StartLiveRequest;
import com.renravia.cameralive.service.model.server.StartLiveResponse;
import com.renravia.cameralive.service.model.server.base.ResponseEntity;

import org.junit.Test;
import org.libsdl.SDLView;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppTestSupport {

    @Test
    public void playerPlaysAFileWithPauseSeekAndStop() throws Exception {
        // 256 KiB of zeros must last 1.0 s below, the same 256 KiB per second that makes the 1 MiB
        // record in the screen test last 4 s.
        File movie = new File(RuntimeEnvironment.getApplication().getCacheDir(), "movie.flv");
        try (FileOutputStream out = new FileOutputStream(movie)) {
            out.write(new byte[256 * 1024]);
        }
        SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
        VideoPlayer player = VideoPlayer.getInstance();
        // Events arrive on the player's threads, so a CopyOnWriteArrayList lets them be added
        // while the test thread reads the list.
        List<VideoPlayer.Event> events = new CopyOnWriteArrayList<VideoPlayer.Event>();
        VideoPlayer.EventListener listener = events::add;
        // The listener is removed in finally because the player is a shared instance that outlives
        // this test.
        player.addEventListener(listener);
        try {
            player.setDisplay(view.getHolder());
            player.play("file://" + movie.getAbsolutePath());
            waitFor(player::isPlaying);
            assertEquals(1.0, player.totalDuration(), 0.01);
            player.pause();
            waitFor(() -> events.contains(VideoPlayer.Event.pause));
            assertTrue(player.isPause());
            // With a total of 1.0 s, seeking to 0.5 and resuming must bring currentDuration to at
            // least 0.5.
            player.seek(0.5f);
            player.resume();
            waitFor(() -> player.currentDuration() >= 0.5);
            player.stop();
            assertTrue(!player.isPlaying());
            // The first event must be play and the last stop, with resume somewhere between them.
            assertEquals(VideoPlayer.Event.play, events.get(0));
            assertTrue(events.contains(VideoPlayer.Event.resume));
            assertEquals(VideoPlayer.Event.stop, events.get(events.size() - 1));
        } finally {
            player.removeEventListener(listener);
        }
    }

    @Test
    public void lastDestroyWhileWaitingForASurfaceStartsNothingAndQuitsThePlayersThreads() throws Exception {
        File movie = new File(RuntimeEnvironment.getApplication().getCacheDir(), "short.flv");
        try (FileOutputStream out = new FileOutputStream(movie)) {
            out.write(new byte[64 * 1024]);
        }
        VideoPlayer player = VideoPlayer.getInstance();
        List<VideoPlayer.Event> events = new CopyOnWriteArrayList<VideoPlayer.Event>();
        player.addEventListener(events::add);
        // Clearing the static SDL surface leaves play with nothing to draw on, so the player is
        // still waiting when it is destroyed.
        SDLView.theSurface = null;
        player.play("file://" + movie.getAbsolutePath());
        // The 300 ms pause lets play get going before destroy is called.
        Thread.sleep(300);
        Field instance = VideoPlayer.class.getDeclaredField("_this");
        instance.setAccessible(true);
        // destroy is repeated until the static _this field reads null, so the check holds however
        // many earlier calls left the instance set.
        while (instance.get(null) != null)
            player.destroy();
        // Both thread fields, ht and htPlay, are read by reflection, and each must have ended
        // within the 2 s join.
        for (String name : new String[]{"ht", "htPlay"}) {
            Field field = VideoPlayer.class.getDeclaredField(name);
            field.setAccessible(true);
            Thread thread = (Thread) field.get(player);
            thread.join(2000);
            assertFalse(name, thread.isAlive());
        }
        // Putting the events in the message shows what was sent if the player reported anything.
        assertTrue(events.toString(), events.isEmpty());
    }

    /**
     * Starts a live for the room through the generic invokeService call, then opens a socket to
     * the backend's ingest port and writes a PUBLISH line naming /live/ and the live id, followed
     * by the given count of zero bytes. It waits until the backend has taken exactly that many
     * bytes under that path before ending the live, so the record is complete when the id is
     * returned.
     */
    static long recordedLive(long roomID, int bytes) throws Exception {
        ServerApiController api = ServerApiController.sharedInstance();
        StartLiveRequest start = new StartLiveRequest();
        start.setRoomID(roomID);
        Reply<StartLiveResponse> started = new Reply<StartLiveResponse>();
        api.invokeService(ServerAPI.Service.startLive.toString(), start, StartLiveResponse.class, started);
        long liveID = started.await().getLiveID();
        try (Socket engine = new Socket("127.0.0.1", backend.ingestPort())) {
            OutputStream out = engine.getOutputStream();
            out.write(("PUBLISH /live/" + liveID + "\n").getBytes("UTF-8"));
            out.write(new byte[bytes]);
        }
        waitFor(() -> backend.ingestedBytes("/live/" + liveID) == bytes);
        EndLiveRequest end = new EndLiveRequest();
        end.setLiveID(liveID);
        Reply<ResponseEntity> ended = new Reply<ResponseEntity>();
        api.invokeService(ServerAPI.Service.endLive.toString(), end, ResponseEntity.class, ended);
        ended.await();
        return liveID;
    }

    @Test
    public void playerScreenPlaysTheRoomsRecordsOneAfterAnother() throws Exception {
        registerAndLogin("pass1");
        // The room is read from cache.current_room once the login has filled it.
        waitFor(() -> com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager.sharedInstance().get("cache.current_room") != null);
        long roomID = ((com.renravia.cameralive.service.model.server.LiveRoomEntity)
                com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager.sharedInstance().get("cache.current_room")).roomID;
        long older = recordedLive(roomID, 1024 * 1024); // 4 s at the player's rate
        // At 256 KiB per second, 32 KiB makes a 0.125 s record; recorded second, it is expected
        // first in the room's lives list.
        long newer = recordedLive(roomID, 32 * 1024);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("roomID", roomID);
        // The live threads are captured before the screen is built, so only threads started after
        // this point are checked at the end.
        java.util.Set<Thread> others = Thread.getAllStackTraces().keySet();
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity screen = controller.get();
        // Playback starts with the older record even though the newer one is first in
        // room.getLives(), and each of the two records gets a row in recordBox.
        waitFor(() -> screen.currentLive != null && screen.currentLive.getLiveID() == older);
        assertEquals(newer, (long) screen.room.getLives().get(0).getLiveID());
        assertEquals(2, ((android.view.ViewGroup) screen.findViewById(R.id.recordBox)).getChildCount());

        // the record plays over http: dragging the bar to the middle moves there at once, and back
        waitFor(() -> screen.player.totalDuration() == 4.0);
        SeekBar bar = ((VideoPlayerControlbar) screen.findViewById(R.id.videoPlayerControlbar1)).sb;
        // The clock is read before the drag, so the check below shows the jump to 2.0 s took under
        // 1.5 s instead of happening by playing through.
        long dragged = System.currentTimeMillis();
        // Half the bar's max on a 4.0 s record is 2.0 s. The later quarter is 1.0 s, which the
        // wait tells apart from 2.0 by requiring under 1.5.
        bar.setProgress(bar.getMax() / 2);
        // setProgress alone does not seek, so the test calls the listener's onStopTrackingTouch as
        // a finished drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitFor(() -> screen.player.currentDuration() >= 2.0);
        assertTrue(System.currentTimeMillis() - dragged < 1500);
        bar.setProgress(bar.getMax() / 4);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitFor(() -> screen.player.currentDuration() < 1.5);
        controller.pause().stop();
        assertTrue(!screen.player.isPlaying());
        // stopped, the bar has no player and takes a drag; destroyed, its clock ends
        bar.setProgress(bar.getMax() / 2);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        controller.destroy();
        // java.util.Timer names its threads Timer- followed by a number by default, so each such
        // thread the screen started must end within 2 s after destroy.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!others.contains(thread) && thread.getName().startsWith("Timer-")) {
                thread.join(2000);
                assertFalse(thread.getName(), thread.isAlive());
            }
    }
}
