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

import android.view.KeyEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.model.Settings;
import com.renravia.cameralive.cameraliveapp.ui.setting.QualityTextView;
import com.renravia.cameralive.entity.CameraParameters;
import com.renravia.cameralive.entity.LiveParameters;

import org.robolectric.RuntimeEnvironment;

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

    /** The items of the popup menu the screen shows last. */
    static ViewGroup latestMenu() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return (ViewGroup) popup.getContentView();
    }

    @Test
    public void menusAndKeysChangeQualityAndCamera() throws Exception {
        LiveActivity activity = openLiveScreen();
        CameraParameters camera = SLiveController.sharedInstance().getCameraParameters();
        LiveParameters live = SLiveController.sharedInstance().getLiveParameters();

        activity.quality_btn.performClick();
        ViewGroup qualities = latestMenu();
        for (int i = 0; i < qualities.getChildCount(); i++) {
            QualityTextView item = (QualityTextView) qualities.getChildAt(i);
            if (((TextView) item.findViewById(R.id.quality_txt)).getText().toString().startsWith("流畅"))
                item.performClick();
        }
        assertEquals("low", ((Settings) UIEventManager.sharedInstance().get("settings")).qualityPreset);
        waitFor(() -> SLiveController.sharedInstance().getLiveParameters().video_bitrate == 400);

        activity.more_btn.performClick();
        ViewGroup more = latestMenu();
        more.getChildAt(more.getChildCount() - 1).performClick(); // flash
        waitFor(() -> Boolean.TRUE.equals(camera.torch_on));
        activity.more_btn.performClick();
        more = latestMenu();
        more.getChildAt(more.getChildCount() - 2).performClick(); // camera swap
        assertEquals(1, live.camera_index);

        Camera device = camera.camera;
        Camera.Parameters zoomable = device.getParameters();
        zoomable.set("zoom-supported", "true");
        zoomable.set("max-zoom", "10");
        device.setParameters(zoomable);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN));
        waitFor(() -> device.getParameters().getZoom() == 2);

        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        activity.onSensorChanged(null);
        waitFor(() -> live.video_rotation == Surface.ROTATION_90);
    }
}
