/*
 * Runs LiveActivity under Robolectric against the AppTestSupport backend. openLiveScreen registers
 * and logs in, makes the first cached room current through UIEventManager, marks the licence as
 * accepted and builds the activity. It then feeds shadow camera preview frames until the live
 * controller reports its preview ready. Tests click the screen's buttons and popup menus and read
 * state back from the SLiveController and CameraLive singletons, the backend and Robolectric
 * shadows, using reflection for private fields. Waiting conditions that depend on encoding call
 * frame() each time they are checked, so the camera keeps delivering data. closeLiveScreen tears
 * the activity down after each test unless a test has already done so and cleared controller.
 */
package com.renravia.cameralive.cameraliveapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.renravia.cameralive.CameraLive;
import com.renravia.cameralive.SLiveController;
import com.renravia.cameralive.cameraliveapp.AppTestSupport;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.core.License;
import com.renravia.cameralive.service.model.server.LiveRoomEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.model.Settings;
import com.renravia.cameralive.cameraliveapp.model.server.ThirdPartyConnectResponse;
import com.renravia.cameralive.ServerApiController;
import com.renravia.cameralive.service.IServerAPI;
import com.renravia.cameralive.service.ServerAPI;
import com.renravia.cameralive.service.ServerAPIService;
import com.renravia.cameralive.service.model.server.LiveRoomGetResponse;
import com.renravia.cameralive.service.model.server.base.Const;
import com.renravia.cameralive.service.model.server.base.ResponseEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QZoneShareContent;
import com.renravia.cameralive.cameraliveapp.ui.setting.QualityTextView;
import com.renravia.cameralive.entity.CameraParameters;
import com.renravia.cameralive.entity.EncodeParameters;
import com.renravia.cameralive.entity.LiveParameters;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import redis.clients.jedis.Jedis;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest extends AppTestSupport {

    /**
     * User code returned by registerAndLogin, used later to change that user's remaining live time
     * on the backend.
     */
    String user;
    /**
     * Activity lifecycle driver. It stays null until openLiveScreen builds the activity.
     */
    ActivityController<LiveActivity> controller;

    @After
    public void closeLiveScreen() {
        // A test that destroys the activity itself sets controller to null, so the activity is not
        // torn down twice.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    LiveActivity openLiveScreen() throws Exception {
        user = registerAndLogin("pass1");
        UIEventManager events = UIEventManager.sharedInstance();
        // The room list reaches the cache some time after login, so it is polled before the first
        // room is made current.
        waitFor(() -> events.get("cache.myroom_list") != null);
        List<LiveRoomEntity> rooms = (List<LiveRoomEntity>) events.get("cache.myroom_list");
        events.set("cache.current_room", rooms.get(0));
        events.set("accepted_license", true);
        // setup() takes the activity through create, start and resume before the test goes on.
        controller = Robolectric.buildActivity(LiveActivity.class).setup();
        LiveActivity activity = controller.get();
        // Waits for the camera to be opened, and only then feeds frames.
        waitFor(() -> SLiveController.sharedInstance().getCameraParameters().camera != null);
        // the camera delivers preview frames
        waitFor(() -> {
            frame();
            return activity.liveController.isPreviewReady;
        });
        return activity;
    }

    /**
     * Feeds one zero-filled preview frame of width × height × 3 / 2 bytes, the size of a 4:2:0 YUV
     * frame. For example, 640x480 gives 460800 bytes. It returns without doing anything while no
     * camera is open, as after a pause.
     */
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
        // Without a valid licence, pressing live leaves the state Ready and shows a popup whose
        // first action reads "授权码无效" (invalid authorisation code).
        activity.live_btn.performClick();
        waitFor(() -> activity.pop != null && "授权码无效".equals(activity.pop.getActionItem(0).getTitle()));
        assertEquals(LiveActivity.LiveState.Ready, activity.liveController.liveState);
    }

    static void licenceValidForThisTest() throws Exception {
        // the test's own call: the licence state as a valid key would leave it
        Field valid = License.class.getDeclaredField("license_valid");
        valid.setAccessible(true);
        valid.set(null, true);
    }

    @Test
    public void behindTheLicenceALiveStreamsToTheIngestAndStops() throws Exception {
        LiveActivity activity = openLiveScreen();
        licenceValidForThisTest();
        // The room gets two watermarks, an image of three bytes and the text "LIVE". Both must
        // reach the live's parameters in this order.
        backend.addWatermark(activity.cRoom.roomID, new byte[]{1, 2, 3}, null);
        backend.addWatermark(activity.cRoom.roomID, null, "LIVE");

        activity.live_btn.performClick();
        // currentLiveID is private to SLiveController, so it is read by reflection. It is null
        // when no live runs, as the check after the stop asserts.
        Field liveID = SLiveController.class.getDeclaredField("currentLiveID");
        liveID.setAccessible(true);
        waitFor(() -> {
            frame();
            Long id = (Long) liveID.get(SLiveController.sharedInstance());
            // Streaming counts only when the backend has bytes at this live's ingest path and the
            // screen's state is Streaming.
            return id != null && backend.ingestedBytes("/live/" + id) > 0
                    && activity.liveController.liveState == LiveActivity.LiveState.Streaming;
        });
        String path = "/live/" + liveID.get(SLiveController.sharedInstance());
        // the room's watermarks went into the live, the image one as the downloaded file
        List<LiveParameters.Watermark> marks = SLiveController.sharedInstance().getLiveParameters().watermarks;
        assertEquals(2, marks.size());
        // The image watermark's content is a local file path holding the three downloaded bytes.
        assertEquals(3, new File(marks.get(0).content).length());
        assertEquals("LIVE", marks.get(1).content);
        // the live's picture reached the backend: the JPEG of a camera frame
        Camera.Size preview = SLiveController.sharedInstance().getCameraParameters().camera.getParameters().getPreviewSize();
        // pictures is a private map on the backend of the images it received. One of them must
        // decode as a JPEG with the preview's exact width and height.
        Field pictures = backend.getClass().getDeclaredField("pictures");
        pictures.setAccessible(true);
        waitFor(() -> ((Map<Long, byte[]>) pictures.get(backend)).values().stream().anyMatch(picture -> {
            try {
                java.awt.image.BufferedImage jpeg = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(picture));
                return jpeg != null && jpeg.getWidth() == preview.width && jpeg.getHeight() == preview.height;
            } catch (java.io.IOException e) {
                return false;
            }
        }));
        // Bytes beyond this mark, together with a non-empty info label, show that the stream keeps
        // running.
        long sent = backend.ingestedBytes(path);
        waitFor(() -> {
            frame();
            return backend.ingestedBytes(path) > sent && !activity.live_info_lbl.getText().toString().isEmpty();
        });

        // the engine writes at the live's video and audio bitrates
        LiveParameters started = SLiveController.sharedInstance().getLiveParameters();
        // The live's bitrates are multiplied by 1024 to compare with the engine's media_bitrate.
        // For instance, 800 video and 64 audio give 864 × 1024 = 884736.
        int media = (started.video_bitrate + started.audio_bitrate) * 1024;
        waitFor(() -> {
            frame();
            return CameraLive.sharedInstance().getEncodeInfo().media_bitrate == media;
        });

        // while live, the quality menu changes the bitrate, and the engine encodes at it
        activity.quality_btn.performClick();
        ViewGroup rates = latestMenu();
        for (int i = 0; i < rates.getChildCount(); i++)
            if ("流畅".equals(((TextView) rates.getChildAt(i).findViewById(R.id.kbps_txt)).getText().toString()))
                rates.getChildAt(i).performClick();
        int kbps = SLiveController.sharedInstance().getLiveParameters().video_bitrate;
        // While live, this choice is expected to set the video bitrate to 464, written as 400 +
        // 64.
        assertEquals(400 + 64, kbps);
        waitFor(() -> {
            frame();
            // Only the video encoder's figure is compared here: 464 × 1024 = 475136.
            return CameraLive.sharedInstance().getEncodeInfo().video_encode_bitrate == kbps * 1024;
        });

        // the first end-live request meets a network error: a retry ends the live on the server
        com.renravia.cameralive.cameraliveapp.service.ServerApiController app =
                com.renravia.cameralive.cameraliveapp.service.ServerApiController.sharedInstance();
        // The first endLive request is sent to a failing address. The returned flag shows whether
        // that has happened.
        AtomicBoolean refused = refuseOnce(ServerAPI.Service.endLive);
        activity.live_btn.performClick();
        waitFor(() -> activity.liveController.liveState == LiveActivity.LiveState.Ready);
        // The live ID is cleared locally even though the first endLive request failed.
        assertNull(liveID.get(SLiveController.sharedInstance()));
        // Each check asks the server for the room afresh. The wait ends only after the refusal has
        // really happened and the room is no longer Live, which only the retried endLive can bring
        // about.
        waitFor(() -> {
            Reply<LiveRoomGetResponse> room = new Reply<LiveRoomGetResponse>();
            app.getLiveRoom(activity.cRoom.roomID, room);
            return refused.get() && room.await().getStatus() != Const.RoomStatus.Live.ordinal();
        });
    }

    /** The app's next request to this service meets a network error; the flag tells it has. */
    static AtomicBoolean refuseOnce(ServerAPI.Service service) throws Exception {
        // ServerAPIService keeps its URL source in the private field api, which is swapped here
        // for a wrapping lambda.
        ServerAPIService app = com.renravia.cameralive.cameraliveapp.service.ServerApiController.sharedInstance();
        Field api = ServerAPIService.class.getDeclaredField("api");
        api.setAccessible(true);
        IServerAPI server = (IServerAPI) api.get(app);
        AtomicBoolean refused = new AtomicBoolean();
        // compareAndSet lets exactly one request for this service take port 1 on the loopback
        // address. Every other service code, and every later request for this one, goes on to the
        // URL from the original source.
        api.set(app, (IServerAPI) code -> service.toString().equals(code) && refused.compareAndSet(false, true)
                ? "http://127.0.0.1:1/" : server.getApiUrl(code));
        return refused;
    }

    /** The items of the popup menu the screen shows last. */
    static ViewGroup latestMenu() {
        // Robolectric's shadow application keeps the last PopupWindow shown, and its content view
        // holds the menu items as children.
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
        // The item whose label starts with "流畅" stores the "low" preset in settings and, while not
        // live, brings the video bitrate to 400.
        assertEquals("low", ((Settings) UIEventManager.sharedInstance().get("settings")).qualityPreset);
        waitFor(() -> SLiveController.sharedInstance().getLiveParameters().video_bitrate == 400);

        // the back camera has a torch; the front one has Robolectric's modes, a flash but no torch
        Camera.Parameters torch = camera.camera.getParameters();
        // Adding torch to the supported flash modes lets the flash item turn the torch on for this
        // camera.
        torch.set("flash-mode-values", "auto,on,off,torch");
        camera.camera.setParameters(torch);
        activity.more_btn.performClick();
        ViewGroup more = latestMenu();
        more.getChildAt(more.getChildCount() - 1).performClick(); // flash
        waitFor(() -> Boolean.TRUE.equals(camera.torch_on));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.camera.getParameters().getFlashMode());
        activity.more_btn.performClick();
        more = latestMenu();
        more.getChildAt(more.getChildCount() - 2).performClick(); // camera swap
        // The same CameraParameters object is read after the swap, so camera.camera and torch_on
        // now describe the camera just opened.
        assertEquals(1, live.camera_index);
        assertNull(camera.torch_on);
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.camera.getParameters().getFlashMode());

        Camera device = camera.camera;
        Camera.Parameters zoomable = device.getParameters();
        zoomable.set("zoom-supported", "true");
        zoomable.set("max-zoom", "10");
        // Zoom support with a maximum of 10 is written into the device's parameters, so the zoom
        // key and the menu can act on it.
        device.setParameters(zoomable);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN));
        // The key press alone brings the device zoom to 2.
        waitFor(() -> device.getParameters().getZoom() == 2);
        // the zoom menu: in twice from level 1, then out once
        activity.zoom_btn.performClick();
        ViewGroup zoom = latestMenu();
        zoom.getChildAt(0).performClick();
        zoom.getChildAt(0).performClick();
        waitFor(() -> device.getParameters().getZoom() == 3);
        zoom.getChildAt(1).performClick();
        waitFor(() -> device.getParameters().getZoom() == 2);

        // a rotation resets the running camera: its new preview size and the plain auto focus
        // asked for are both in force once the preview runs again
        Camera.Parameters focusable = device.getParameters();
        // Offering continuous-video as well gives the camera a real choice. With camera.auto_focus
        // false, the restarted camera must still end in plain auto.
        focusable.set("focus-mode-values", "auto,continuous-video");
        device.setParameters(focusable);
        UIEventManager.sharedInstance().set("camera.auto_focus", false);
        // A 320x240 resolution is set straight on the live parameters, so the restart has to add
        // callback buffers of 320 × 240 × 3 / 2 = 115200 bytes.
        live.video_resolution_1 = new EncodeParameters.Size(320, 240, 0, 0);
        // Buffer count before the rotation. A larger count later shows the restarted preview has
        // added its own buffers.
        int buffers = shadowOf(device).getAddedCallbackBuffers().size();
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Calling onSensorChanged with null after rotating the shadow display makes the screen
        // pick up the new rotation without a real sensor event.
        activity.onSensorChanged(null);
        waitFor(() -> live.video_rotation == Surface.ROTATION_90);
        waitFor(() -> shadowOf(device).getAddedCallbackBuffers().size() > buffers);
        List<byte[]> added = shadowOf(device).getAddedCallbackBuffers();
        assertEquals(320 * 240 * 3 / 2, added.get(added.size() - 1).length);
        Thread.sleep(300); // the restart ends just after the buffer
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, device.getParameters().getFocusMode());
        // the resized preview stands in the middle of the screen
        android.util.DisplayMetrics screen = new android.util.DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(screen);
        android.widget.RelativeLayout.LayoutParams preview = (android.widget.RelativeLayout.LayoutParams) activity.preview_surface.getLayoutParams();
        // Centring means equal side margins. For example, a 480-pixel-wide screen and a 320-pixel
        // preview give a left margin of 80.
        assertEquals((screen.widthPixels - preview.width) / 2, preview.leftMargin);
    }

    @Test
    public void aSmallThumbnailLimitStillGivesAJpeg() throws Exception {
        openLiveScreen();
        Camera.Size size = SLiveController.sharedInstance().getCameraParameters().camera.getParameters().getPreviewSize();
        byte[] noise = new byte[size.width * size.height * 3 / 2];
        // A seeded Random fills the frame with noise that compresses poorly, so a limit of 1
        // cannot be met. The capture must still return bytes that ImageIO decodes.
        new java.util.Random(1).nextBytes(noise);
        shadowOf(SLiveController.sharedInstance().getCameraParameters().camera).invokePreviewCallback(noise);
        byte[] jpeg = CameraLive.sharedInstance().thumbnailCapture(1);
        assertNotNull(javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(jpeg)));
    }

    @Test
    public void aSurfaceCreatedAfterThePreviewStoppedLeavesTheCameraClosed() throws Exception {
        LiveActivity activity = openLiveScreen();
        CameraParameters camera = SLiveController.sharedInstance().getCameraParameters();
        // Pausing closes the camera. Calling surfaceCreated on every surface callback afterwards
        // acts out a late surface, which must not reopen it, while resume does.
        controller.pause();
        waitFor(() -> camera.camera == null);
        android.view.SurfaceHolder holder = activity.preview_surface.getHolder();
        for (android.view.SurfaceHolder.Callback callback : ((org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())
            callback.surfaceCreated(holder);
        assertNull(camera.camera);
        controller.resume();
        waitFor(() -> camera.camera != null);
    }

    @Test
    public void aUsedUpPackageStopsTheLive() throws Exception {
        LiveActivity activity = openLiveScreen();
        licenceValidForThisTest();
        // The live in this test starts with the Public try flag.
        UIEventManager.sharedInstance().set("tryflag", Const.TryFlag.Public.ordinal());
        activity.live_btn.performClick();
        waitFor(() -> {
            frame();
            return activity.liveController.liveState == LiveActivity.LiveState.Streaming;
        });
        // Back while live leaves the screen where it is
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Setting the user's remaining live bill to 0 on the backend ends the running live. The
        // screen returns to Ready and shows "直播时长已用完" (live time used up).
        backend.setLiveBillNum(user, 0);
        waitFor(() -> activity.liveController.liveState == LiveActivity.LiveState.Ready);
        assertEquals("直播时长已用完", activity.pop.getActionItem(0).getTitle());
    }

    @Test
    public void speedTestPopupRecommendsAPreset() throws Exception {
        LiveActivity activity = openLiveScreen();
        activity.more_btn.performClick();
        // The first item of the more menu opens the speed test popup. When the test finishes, its
        // message starts with "网速" (network speed) and includes "推荐编码参数" (recommended encoding
        // parameters).
        latestMenu().getChildAt(0).performClick();
        TextView message = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.message);
        waitFor(() -> message.getText().toString().startsWith("网速"));
        assertTrue(message.getText().toString().contains("推荐编码参数"));

        // the room was deleted meanwhile, elsewhere: the test asks for one
        Reply<com.renravia.cameralive.service.model.server.LiveRoomDeleteResponse> deleted = new Reply<>();
        // Once the current room is deleted on the server, the same item answers "请先设置当前直播间" (set
        // the current live room first) instead.
        com.renravia.cameralive.cameraliveapp.service.ServerApiController.sharedInstance().deleteLiveRoom(activity.cRoom.roomID, deleted);
        deleted.await();
        activity.more_btn.performClick();
        latestMenu().getChildAt(0).performClick();
        TextView again = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.message);
        waitFor(() -> "请先设置当前直播间".equals(again.getText().toString()));
    }

    @Test
    public void commentsArePostedAndOthersShowAsNew() throws Exception {
        LiveActivity activity = openLiveScreen();
        activity.findViewById(R.id.comment_box_btn).performClick();
        ((EditText) activity.findViewById(R.id.commentPostEdit)).setText("hello room");
        // a post that meets a network error says so and can be sent again
        refuseOnce(ServerAPI.Service.createLiveRoomDiscuss);
        // The refused post shows the toast "评论未能发出，请检查网络" (comment not sent, check the network).
        // The button stays enabled and the text stays in the box for a resend.
        activity.findViewById(R.id.post_comment_btn).performClick();
        waitFor(() -> "评论未能发出，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.findViewById(R.id.post_comment_btn).isEnabled());
        assertEquals("hello room", ((EditText) activity.findViewById(R.id.commentPostEdit)).getText().toString());
        activity.findViewById(R.id.post_comment_btn).performClick();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.commentList);
        // The resent post shows as the only entry in the list.
        waitFor(() -> list.getChildCount() == 1 && ((TextView) list.getChildAt(0)).getText().toString().contains("hello room"));
        // its context menu deletes it
        activity.sns.currentItem = list.getChildAt(0);
        activity.sns.onMenuItemClick(new RoboMenuItem(activity.sns.MENU_DELETE));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 0);

        // a viewer with an account of its own comments once the screen polls the room's status
        Field since = com.renravia.cameralive.cameraliveapp.service.ServerApiController.class.getDeclaredField("getStatusSignStartTime");
        since.setAccessible(true);
        // getStatusSignStartTime becomes non-null once the screen has started polling the room
        // status. The viewer acts only after that, so its play and its comment each fall into a
        // later poll.
        waitFor(() -> since.get(com.renravia.cameralive.cameraliveapp.service.ServerApiController.sharedInstance()) != null);
        // The viewer uses its own controller on the backend's HTTP port, apart from the app's
        // session.
        ServerApiController viewer = new ServerApiController(new ServerAPI("http://127.0.0.1:" + backend.httpPort()), null, null,
                RuntimeEnvironment.getApplication());
        Map<String, Object> wechat = new HashMap<String, Object>();
        wechat.put("code", "viewer-code");
        Reply<ThirdPartyConnectResponse> account = new Reply<ThirdPartyConnectResponse>();
        // thirdPartyConnect with a code gives back a user code and password, which become the
        // viewer's account.
        viewer.invokeService(ServerAPI.Service.thirdPartyConnect.toString(), wechat, ThirdPartyConnectResponse.class, account);
        viewer.setAccount(RuntimeEnvironment.getApplication(), account.await().getUserCode(), account.data.getPasswd());
        // it plays the room, then comments: each shows at a poll of its own
        Reply<com.renravia.cameralive.service.model.server.PlayAddressResponse> address = new Reply<>();
        viewer.playAddress(activity.cRoom.roomID, 0, Const.PlayType.Live, address);
        address.await();
        Reply<ResponseEntity> posted = new Reply<ResponseEntity>();
        viewer.createLiveRoomDiscuss(activity.cRoom.roomID, "from a viewer", 0, (d, s, m) -> posted.complete(d, s, m));
        assertEquals(Const.ServiceResult.Succed.ordinal(), posted.await().getResult());
        // The viewer's play shows as "播放数：1" (play count 1), and its comment makes the new-comment
        // tip visible.
        waitFor(() -> "播放数：1".equals(((TextView) activity.findViewById(R.id.playNum)).getText().toString()));
        waitFor(() -> activity.findViewById(R.id.newTip).getVisibility() == View.VISIBLE);
    }

    @Test
    public void tallyLightFollowsTheRoomsRedisChannel() throws Exception {
        startRedis();
        LiveActivity activity = openLiveScreen();
        waitFor(() -> activity.pgm_view.getVisibility() == View.VISIBLE);
        Button pgm = (Button) activity.pgm_view.findViewById(R.id.pgm);
        // The Redis port comes from the system property redis.port, and the client authenticates
        // before publishing.
        try (Jedis redis = new Jedis("127.0.0.1", Integer.getInteger("redis.port"))) {
            redis.auth("tally");
            waitFor(() -> {
                // Each check publishes again, so the test does not depend on one message sent
                // before the screen subscribed. State 2 turns the PGM button white, and state 0
                // turns it transparent.
                redis.publish("tally.room." + activity.cRoom.roomID, "{\"state\":2}");
                return ((ColorDrawable) pgm.getBackground()).getColor() == Color.WHITE;
            });
            waitFor(() -> {
                redis.publish("tally.room." + activity.cRoom.roomID, "{\"state\":0}");
                return ((ColorDrawable) pgm.getBackground()).getColor() == Color.TRANSPARENT;
            });
        }
        // closed, the screen lets go of the tally light, the sensors, the receivers and the events
        Thread subscriber = null;
        // The subscriber thread is found by a JedisPubSub frame on its stack. After destroy it
        // must end within 5 seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (java.util.Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getClassName().startsWith("redis.clients.jedis.JedisPubSub")))
                subscriber = thread;
        assertNotNull(subscriber);
        controller.pause().stop().destroy();
        controller = null;
        subscriber.join(5000);
        assertFalse(subscriber.isAlive());
        // After destroy the activity must also have no sensor listener, neither of its two
        // receivers may still be registered, and the support helper listening must report false
        // for the live controller.
        assertFalse(shadowOf((android.hardware.SensorManager) activity.getSystemService(android.content.Context.SENSOR_SERVICE)).hasListener(activity));
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            assertTrue(wrapper.broadcastReceiver != activity.audioSource && wrapper.broadcastReceiver != activity.batteryReceiver);
        assertFalse(listening(activity.liveController));
    }

    @Test
    public void shareHandsTheRoomsPlayPageToTheShareService() throws Exception {
        LiveActivity activity = openLiveScreen();
        // The share button sets up the "com.umeng.share" service. Its target URL is the backend's
        // /p/ path with the room ID in Base64 without line wraps (room 7 gives /p/Nw==). The share
        // text ends with the room title, "，快来看 " (come and watch) and that URL, and the share
        // board is open.
        activity.sns_btn.performClick();
        UMSocialService share = UMServiceFactory.getUMSocialService("com.umeng.share");
        String url = "http://127.0.0.1:" + backend.httpPort() + "/p/"
                + Base64.encodeToString(activity.cRoom.roomID.toString().getBytes(), Base64.NO_WRAP);
        assertEquals(url, share.getShareMedia(QZoneShareContent.class).getTargetUrl());
        assertTrue(share.getShareContent(), share.getShareContent().endsWith(activity.cRoom.roomTitle + "，快来看 " + url));
        assertTrue(share.isShareBoardOpen());
    }
}
