package com.renravia.cameralive.cameraliveapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.renravia.cameralive.SLiveController;
import com.renravia.cameralive.cameraliveapp.AppTestSupport;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.core.License;
import com.renravia.cameralive.service.model.server.LiveRoomEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest extends AppTestSupport {

    LiveActivity openLiveScreen() throws Exception {
        registerAndLogin("pass1");
        UIEventManager events = UIEventManager.sharedInstance();
        waitFor(() -> events.get("cache.myroom_list") != null);
        List<LiveRoomEntity> rooms = (List<LiveRoomEntity>) events.get("cache.myroom_list");
        events.set("cache.current_room", rooms.get(0));
        events.set("accepted_license", true);
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class).setup();
        LiveActivity activity = controller.get();
        waitFor(() -> SLiveController.sharedInstance().getCameraParameters().camera != null);
        // the camera delivers preview frames
        waitFor(() -> {
            frame();
            return activity.liveController.isPreviewReady;
        });
        return activity;
    }

    static void frame() {
        Camera camera = SLiveController.sharedInstance().getCameraParameters().camera;
        if (camera == null)
            return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }

    @Test
    public void startingALiveWithoutALicenceSaysItIsInvalid() throws Exception {
        LiveActivity activity = openLiveScreen();
        activity.live_btn.performClick();
        waitFor(() -> activity.pop != null && "授权码无效".equals(activity.pop.getActionItem(0).getTitle()));
        assertEquals(LiveActivity.LiveState.Ready, activity.liveController.liveState);
    }

    @Test
    public void behindTheLicenceALiveStreamsToTheIngestAndStops() throws Exception {
        LiveActivity activity = openLiveScreen();
        // the test's own call: the licence state as a valid key would leave it
        Field valid = License.class.getDeclaredField("license_valid");
        valid.setAccessible(true);
        valid.set(null, true);

        activity.live_btn.performClick();
        Field liveID = SLiveController.class.getDeclaredField("currentLiveID");
        liveID.setAccessible(true);
        waitFor(() -> {
            frame();
            Long id = (Long) liveID.get(SLiveController.sharedInstance());
            return id != null && backend.ingestedBytes("/live/" + id) > 0
                    && activity.liveController.liveState == LiveActivity.LiveState.Streaming;
        });
        String path = "/live/" + liveID.get(SLiveController.sharedInstance());
        long sent = backend.ingestedBytes(path);
        waitFor(() -> {
            frame();
            return backend.ingestedBytes(path) > sent && !activity.live_info_lbl.getText().toString().isEmpty();
        });

        activity.live_btn.performClick();
        waitFor(() -> activity.liveController.liveState == LiveActivity.LiveState.Ready);
        assertNull(liveID.get(SLiveController.sharedInstance()));
    }
}
