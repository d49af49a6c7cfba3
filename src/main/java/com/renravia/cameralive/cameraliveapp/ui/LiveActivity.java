/*
 * Runs a camera live-streaming screen: it shows the camera preview, starts and stops a broadcast
 * by sending events through UIEventManager, and layers over the preview focus, exposure and zoom
 * gestures, a quality picker, a room comment panel, and battery, clock and audio-source labels.
 * onCreate builds the views, the Focus helper and the Live state machine, then fetches the current
 * room to publish to a Redis channel and to start a background subscription that colours a pgm
 * button. onResume sends "ui.live.prepare" with the preview surface holder; the engine answers
 * with "notify.live.event" callbacks, which Live turns into LiveState changes and UI updates. The
 * inner helpers Focus, SNS, Quality and Live share the activity's fields, such as liveController,
 * settings, height_p and bitrateMap, and several actions first check liveController.isLiving() to
 * block changes while a stream runs. Timer, camera and Redis callbacks run off the UI thread and
 * post their view changes with runOnUiThread.
 */
package com.renravia.cameralive.cameraliveapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.message.PushAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.renravia.cameralive.CameraLive;
import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp._BuildConfig;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.cameraliveapp.model.Settings;
import com.renravia.cameralive.cameraliveapp.service.SNSSharing;
import com.renravia.cameralive.cameraliveapp.service.ServerApiController;
import com.renravia.cameralive.cameraliveapp.ui.RoomListActivity.RoomListActivity;
import com.renravia.cameralive.cameraliveapp.ui.setting.LicenseTextActivity;
import com.renravia.cameralive.cameraliveapp.ui.setting.LoginActivity;
import com.renravia.cameralive.cameraliveapp.ui.setting.QualityActivity;
import com.renravia.cameralive.cameraliveapp.ui.setting.QualityTextView;
import com.renravia.cameralive.cameraliveapp.ui.setting.TestNetPopupWindow;
import com.renravia.cameralive.cameraliveapp.util.XXTea;
import com.renravia.cameralive.entity.EncodeInfo;
import com.renravia.cameralive.entity.EncodeParameters;
import com.renravia.cameralive.entity.LiveParameters;
import com.renravia.cameralive.service.ServerAPIService;
import com.renravia.cameralive.service.model.server.LiveRoomDiscussEntity;
import com.renravia.cameralive.service.model.server.LiveRoomDiscussListResponse;
import com.renravia.cameralive.service.model.server.LiveRoomEntity;
import com.renravia.cameralive.service.model.server.LiveRoomGetResponse;
import com.renravia.cameralive.service.model.server.RoomStatusResponse;
import com.renravia.cameralive.service.model.server.TerminalUserInfoResponse;
import com.renravia.cameralive.service.model.server.base.Const;
import com.renravia.cameralive.service.model.server.base.EntityUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickPopup;
import net.simonvt.menudrawer.MenuDrawer;

import org.json.JSONException;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * The activity is its own click listener for the toolbar buttons, and its own sensor listener for
 * orientation updates when portrait live is enabled; its IUIEventReceiver methods below answer
 * every query with false or null.
 */
public class LiveActivity extends Activity implements View.OnClickListener, SensorEventListener, UIEventManager.IUIEventReceiver {

    /**
     * Message for showMsg when a toolbar action is tried during a live session; it reads "this
     * operation cannot be done while live".
     */
    static final String LivingTip = "直播中不能进行该操作";
    /**
     * Seconds. Live.start uses this as validLiveTimeSec when "tryflag" equals the Try ordinal, so
     * checkLiveDuration stops a trial broadcast once it passes 300 s, the five minutes that the
     * showHelp text promises.
     */
    static final int TRY_LIVE_DURATION = 300;
    Settings settings;
    SurfaceView preview_surface;
    View record_tip;
    ImageButton more_btn, zoom_btn, quality_btn, live_btn, sns_btn, room_btn;
    TextView network_status_lbl, live_info_lbl, live_network_tip_lbl, time_lbl, quality_text, current_room_lbl;
    View live_progress, pgm_view=null;
    FrameLayout pgmFrameLayout;
    MenuDrawer rooms;
    BatteryReceiver batteryReceiver;
    AudioSource audioSource;
    TestNetPopupWindow testNetPopupWindow;
    Live liveController;
    /**
     * Keyed by the display name that presetNameTranslate returns, valued with the preset's
     * video_bitrate plus audio_bitrate; for example a "high" preset with 800 video and 64 audio is
     * stored as "高清" -> 864, which Quality then shows as kbps.
     */
    Map<String, Integer> bitrateMap = new HashMap<>();
    /**
     * Recommended quality name received from the speed-test popup's callback; Quality marks the
     * entry whose key equals it with "(推荐)". It stays empty until a speed test has reported, so no
     * entry is marked before that.
     */
    String default_txt = "";
    /**
     * Height of the current preview resolution, shown on the custom (自定义) entry and used as its
     * resolution value; it stays 540 until onResume, resetPreviewSize or a camera swap reads a
     * non-null resolution.
     */
    int height_p = 540;
    /**
     * Read from the "isSettings" preference in onCreate; when false, Quality.show leaves the
     * custom entry out of the picker.
     */
    boolean settingsFlag = false;
    /**
     * Set by Live.start and cleared on the engine's "willstart" event; while it is true,
     * onTouchEvent stops passing touches to Focus, so gestures can't change camera parameters
     * while a start request is pending.
     */
    boolean isAutoReady = false;
    /**
     * Written on the UI thread in onDestroy and read by the Redis subscriber thread's loop, hence
     * volatile.
     */
    volatile boolean stop=false;
    JedisPubSub jedisPubSub;
    /**
     * Current room taken from the "cache.current_room" entry; onCreate reads roomID from it
     * straight away, so that entry must be set before this activity starts.
     */
    LiveRoomEntity cRoom=null;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are only watched here: the method always returns false, so the event is never
        // reported as consumed.
        super.onTouchEvent(event);

        if (!isAutoReady) {
            // Focus turns the event into tap focus, long-press lock, drag exposure and pinch zoom.
            focus.sendOnTouchEvent(event);
        }

        Log.d("TAP", "name:" + event.getAction() + ", count:" + event.getPointerCount());
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView or the platform throws, so it
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // When portrait live is on, orientation is left free and the orientation sensor registered
        // below drives needCorrectRotation instead.
        if (!_BuildConfig.Switch.EnablePortraitLive) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //强制为横屏
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Keeps the display awake for as long as this window is shown, so a long broadcast isn't
        // cut off by screen timeout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_live);

        if (!_BuildConfig.Switch.EnableShare) {
            findViewById(R.id.sns_btn).setVisibility(View.INVISIBLE);
        }

        // Loaded before anything else uses cRoom; the getLiveRoom call at the end of this method
        // reads cRoom.roomID.
        cRoom=(LiveRoomEntity) UIEventManager.sharedInstance().get("cache.current_room");

        // bitrateMap is filled once per creation. Every preset name that presetNameTranslate does
        // not know maps to the empty string, so such presets share one key and the last one
        // iterated wins.
        Settings s = (Settings) UIEventManager.sharedInstance().get("settings");
        for (String item : s.qualityPresetDic.keySet()) {
            EncodeParameters ep = s.qualityPresetDic.get(item);
            bitrateMap.put(presetNameTranslate(item), ep.video_bitrate + ep.audio_bitrate);
        }

        // The push agent is started, given its app key and secret, and then enabled, in that
        // order.
        PushAgent mPushAgent=PushAgent.getInstance(this);
        mPushAgent.onAppStart();
        mPushAgent.setAppkeyAndSecret("YOUR_UMENG_APP_KEY", "YOUR_UMENG_APP_SECRET");
        mPushAgent.enable();

        if (_BuildConfig.Switch.EnablePortraitLive) {
            // TYPE_ORIENTATION updates arrive at UI rate; onSensorChanged reacts to them only
            // while no broadcast is running.
            SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
        }

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
        // soon after registering and the battery and clock labels fill without waiting for a
        // change.
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();

        registerReceiver(batteryReceiver, batteryFilter);

        // initUI must run before focus.init, which adds its views to the preview surface's parent.
        // The start tip that initUI posts runs after onCreate returns, by which time
        // liveController below exists.
        initUI();

        focus.init();

        // The Live constructor registers for the engine's start-error and live events; onDestroy
        // unregisters it.
        liveController = new Live();

        // The preference file and the key are both named "isSettings"; a missing key counts as
        // false.
        SharedPreferences sharedPre = getSharedPreferences("isSettings", Activity.MODE_PRIVATE);
        settingsFlag = sharedPre.getBoolean("isSettings", false);

        // onMessage runs on the subscriber thread. Each message is expected to be JSON with an
        // integer "state": 0 makes the pgm button transparent, 2 makes it white, and any other
        // value leaves its colour as it is.
        jedisPubSub = new JedisPubSub() {
            @Override
            public void onMessage(String channel, String message) {
                super.onMessage(channel, message);
                // state keeps its default of 0 when the message is not JSON or has no "state", so
                // a malformed message clears the highlight as if state 0 had been sent.
                int state=0;
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    state = jsonObject.getInt("state");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final int finalState = state;

                // Views may only be changed on the UI thread, so the colour change is posted
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The button is looked up inside pgm_view, which initUI inflates before
                        // this listener can be called.
                        Button pgm = (Button) pgm_view.findViewById(R.id.pgm);
                        if (finalState == 0) {
                            pgm.setBackgroundColor(Color.parseColor("#00000000"));
                        } else if (finalState == 2) {
                            pgm.setBackgroundColor(Color.parseColor("#ffffff"));
                        }
                    }
                });
            }
        };

        // Fetches the room to get its encrypted message-server string. Nothing happens when the
        // server returns null, and then pgm_view stays invisible.
        ServerApiController.sharedInstance().getLiveRoom(cRoom.roomID, new ServerAPIService.ServerAPICallback<LiveRoomGetResponse>() {
            @Override
            public void complete(LiveRoomGetResponse ret, ServerAPIService.ServerAPICallback.CallbackStatus status, String description) {
                if (ret != null) {
                    //      解码，获取到redis信息，进行连接，获取信息
                    try {
                        // The XXTea key is passed as the hex form of a string's UTF-8 bytes; the
                        // decrypted text carries the connection settings split below.
                        String keyHex = XXTea.decrypt(ret.getMqServer(), "utf8", EntityUtil.bytesToHexString("YOUR_MQ_SERVER_KEY".getBytes("UTF-8")));

                        // The decrypted text is colon-separated as password:host:port:channel.
                        // Fewer than four parts, or a port that is not a number, throws inside
                        // this try, so the whole tally setup is skipped and only a stack trace is
                        // printed.
                        final String[] redisParams = keyHex.split(":");
                        final String pwd = redisParams[0];
                        final String server = redisParams[1];
                        final int port = Integer.parseInt(redisParams[2]);
                        final String key = redisParams[3];

                        // A short-lived connection announces this room: it publishes msgType 1
                        // with the room id on the base channel, e.g. room 42 gives
                        // {"msgType":1,"data":{"roomId":42}}, then closes.
                        Jedis jedis = new Jedis(server, port);
                        jedis.auth(pwd);
                        jedis.publish(key,  "{\"msgType\":1,\"data\":{\"roomId\":" + cRoom.roomID + "}}");
                        jedis.close();

                        // The pgm view is shown only after the publish has gone through without
                        // throwing.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pgm_view.setVisibility(View.VISIBLE);
                            }
                        });

                        // subscribe blocks until the subscription ends, so it runs on its own
                        // thread with its own connection. The channel is the base key followed by
                        // the room id, e.g. "tally" and room 42 give "tally42".
                        Thread subThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Jedis subRedis = new Jedis(server, port);
                                subRedis.auth(pwd);

                                try {
                                    // If subscribe returns while stop is still false, the loop
                                    // subscribes again on the same connection; onDestroy sets stop
                                    // before unsubscribing, so the loop then ends.
                                    while (!stop) {
                                        subRedis.subscribe(jedisPubSub, key + cRoom.roomID);
                                    }
                                } catch (JedisConnectionException ex) {

                                } finally {
                                    // A connection failure ends the loop quietly, and the
                                    // connection is closed in every case.
                                    subRedis.close();
                                }
                            }
                        });
                        subThread.start();

                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Maps preset ids to the display names that bitrateMap and Quality use as keys, ignoring case:
     * superhigh, high, medium, low, novideo, manual and auto. Any other id gives the empty string.
     */
    private String presetNameTranslate(String item) {
        if (item.equalsIgnoreCase("superhigh")) {
            return "超清";
        } else if (item.equalsIgnoreCase("high")) {
            return "高清";
        } else if (item.equalsIgnoreCase("medium")) {
            return "标清";
        } else if (item.equalsIgnoreCase("low")) {
            return "流畅";
        } else if (item.equalsIgnoreCase("novideo")) {
            return "无视频";
        } else if (item.equalsIgnoreCase("manual")) {
            return "自定义";
        } else if (item.equalsIgnoreCase("auto")) {
            return "自适配";
        } else {
            return "";
        }
    }

    /**
     * Reverse lookup from a video bitrate to a preset id: it returns the first preset, in the
     * map's iteration order, whose video_bitrate equals the value exactly, or "low" when none
     * does. For example, a reported 800 gives "high" if that preset's video bitrate is 800.
     */
    private String getQuality(int videoBitrate) {
        String videoQ = "low";
        Settings s = (Settings) UIEventManager.sharedInstance().get("settings");
        for (String item : s.qualityPresetDic.keySet()) {
            EncodeParameters params = s.qualityPresetDic.get(item);
            if (params.video_bitrate == videoBitrate) {
                videoQ = item;
                break;
            }
        }
        return videoQ;
    }

    @Override
    protected void onDestroy() {
        // Both receivers registered in onCreate and initUI are dropped here, along with the sensor
        // listener and the Live event registration.
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(audioSource);
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        UIEventManager.sharedInstance().unregisterEventReceiver(liveController);

        // isDestroy makes Live's queued UI runnables return early and stops showPopTip from
        // showing new popups after teardown has begun.
        liveController.isDestroy = true;
        // Set before unsubscribing, so that the subscriber loop sees it when subscribe returns and
        // does not subscribe again.
        stop=true;
        // ends the tally light's subscription, which blocks its thread while it lasts
        if (jedisPubSub.isSubscribed())
            jedisPubSub.unsubscribe();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // SNS starts its comment views, its room-status poll timer and its event registration
        // while the activity is visible; onStop undoes each of them through sns.uninit.
        sns.init();
        super.onStart();
    }

    @Override
    protected void onStop() {
        sns.uninit();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Settings are read again on every resume, because QualityActivity or the quality picker
        // may have changed them while this screen was away.
        settings = ((Settings) UIEventManager.sharedInstance().get("settings"));
        EncodeParameters ep = settings.currentEncodeParameters();
        EncodeParameters.Size previewSize;

        LiveParameters params = CameraLive.sharedInstance().getLiveParameters();
        // Camera index 0 uses video_resolution and any other index uses video_resolution_1; the
        // same rule appears in resetPreviewSize and in the camera-swap action.
        if (params.camera_index == 0) {
            previewSize = ep.video_resolution;
        } else {
            previewSize = ep.video_resolution_1;
        }

        if(previewSize!=null)
        {
            height_p = previewSize.height;
        }

        // Gives Quality its default display name and the video-plus-audio bitrate sum of the
        // current encode parameters; this also refreshes quality_text.
        quality.setDefaultQuality(presetNameTranslate(settings.qualityPreset), ep.video_bitrate + ep.audio_bitrate);

        // dataDic is built only when a resolution exists; until then Quality.updateInfo falls back
        // to the default key and rate.
        if (ep.video_resolution != null) {
            quality.setResolution();
        }

        // Sent asynchronously; the engine answers with "notify.live.event" callbacks such as
        // previewready, preparedone and ready, which Live handles.
        UIEventManager.sharedInstance().sendEventAsyn("ui.live.prepare", preview_surface.getHolder());

        // Restarts the one-second focus timer; the camera reference itself comes back later,
        // through onCameraReady on "previewready".
        focus.onResume();
        resetPreviewSize();

        // The room is read again because RoomListActivity may have switched it; the title label is
        // left as it was when no room is cached.
        cRoom = (LiveRoomEntity) UIEventManager.sharedInstance().get("cache.current_room");
        if (cRoom != null) {
            TextView v = (TextView) findViewById(R.id.current_room_lbl);
            v.setText(cRoom.getRoomTitle());
        }
    }

    @Override
    protected void onPause() {
        // Passing null only dismisses the current tip.
        showPopTip(null);
        // stop() acts only in DidStart or Streaming, so a broadcast still starting is not stopped
        // here.
        liveController.stop();
        focus.onPause();

        // Sent after the stream stop and after the focus timer is cancelled, so the preview is
        // released last.
        UIEventManager.sharedInstance().sendEventAsyn("ui.live.unprepare", null);
        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Hardware zoom keys are turned into values written to "camera.zoom": -2 on a zoom-in
        // press, -3 on a zoom-out press and -1 on release of either. The positive values written
        // by the zoom menu are levels.
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_ZOOM_IN:
                if (action == KeyEvent.ACTION_DOWN) {
                    UIEventManager.sharedInstance().set("camera.zoom", -2);
                    return true;
                }
                // A key release falls through this switch and reaches the ACTION_UP check below.
                break;
            case KeyEvent.KEYCODE_ZOOM_OUT:
                if (action == KeyEvent.ACTION_DOWN) {
                    UIEventManager.sharedInstance().set("camera.zoom", -3);
                    return true;
                }
                break;
        }

        if (action == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ZOOM_IN:
                case KeyEvent.KEYCODE_ZOOM_OUT:
                    UIEventManager.sharedInstance().set("camera.zoom", -1);
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When no broadcast is running, Back first opens the room list and then the default
        // handling closes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && !liveController.isLiving()) {
            startActivity(new Intent(this, RoomListActivity.class));
        }

        // While living, every key that reaches here is consumed, so Back cannot leave a running
        // broadcast.
        if (!liveController.isLiving()) {
            return super.onKeyDown(keyCode, event);
        } else {
            return true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        WindowManager vm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Integer rotation = vm.getDefaultDisplay().getRotation();
        // Landscape and portrait are handled the same way: the tip and share board are dismissed,
        // and after one second the start tip comes back if no broadcast has begun.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            showPopTip(null);
            mController.dismissShareBoard();
            live_btn.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!liveController.isLiving()) {
                        showPopTip("点击开始直播");
                    }
                }
            }, 1000);
        } else {
            showPopTip(null);
            mController.dismissShareBoard();
            live_btn.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!liveController.isLiving()) {
                        showPopTip("点击开始直播");
                    }
                }
            }, 1000);
        }
    }

    /**
     * Starts at -1, which no rotation constant equals, so the first needCorrectRotation call
     * always counts as a change.
     */
    Integer currentRotation = -1;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Rotation is only followed while not living, so the preview is not resized and the engine
        // is not sent "ui.live.rotate" during a broadcast.
        if (!liveController.isLiving()) {
            needCorrectRotation();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Rebuilds R.id.commentList from scratch with one TextView per comment. The time shown is
     * characters 2 to 15 of getCreateDatetime, e.g. "yy-MM-dd HH:mm" from a "yyyy-MM-dd HH:mm:ss"
     * value; a value shorter than 16 characters makes substring throw.
     */
    void updateCommentData(List<LiveRoomDiscussEntity> data) {
        ViewGroup listBox = (ViewGroup) findViewById(R.id.commentList);
        listBox.removeAllViews();

        for (LiveRoomDiscussEntity item : data) {
            TextView t = new TextView(this, null);
            t.setTextSize(10);
            t.setTextColor(Color.WHITE);
            String displayName = item.getDiscussTeminalUserName();
            if (displayName == null || displayName.length() == 0) {
                // A missing or empty user name is shown as "游客" (guest).
                displayName = "游客";
            }
            String time = item.getCreateDatetime().substring(2, 16);
            String result = displayName + ": " + item.getDiscussContent() + " (" + time + ")";
            SpannableStringBuilder style = new SpannableStringBuilder(result);

            // The name is coloured light blue, ": " plus the content white, and the last 16
            // characters grey; those are "(" + the 14-character time + ")".
            style.setSpan(new ForegroundColorSpan(0xffe3f6ff), 0, displayName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            style.setSpan(new ForegroundColorSpan(Color.WHITE), displayName.length(), displayName.length() + 2 + item.getDiscussContent().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            style.setSpan(new ForegroundColorSpan(Color.GRAY), result.length() - 16, result.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            t.setText(style);
            // newest comment on top
            listBox.addView(t, 0);

            // The layout params exist only after addView, which is why the margin is set after the
            // view is added.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) t.getLayoutParams();
            lp.bottomMargin = 10;
            t.setLayoutParams(lp);
        }

        // A 50-pixel empty view is added at the end as spacing below the last comment.
        View view = new View(this, null);
        listBox.addView(view);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        lp.height = 50;
        view.setLayoutParams(lp);
    }

    @Override
    public Boolean onEvent(UIEventManager host, String event, Object data) {
        return false;
    }

    @Override
    public Object onGet(UIEventManager host, String name) {
        return null;
    }

    @Override
    public Boolean onSet(UIEventManager host, String name, Object newValue) {
        return null;
    }

    /**
     * Reads the display rotation and, when it differs from the last one seen, stores it, sends
     * "ui.live.rotate" with the Surface rotation constant and resizes the preview. Returns whether
     * a change was handled.
     */
    boolean needCorrectRotation() {
        final WindowManager vm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Integer rotation = vm.getDefaultDisplay().getRotation();
        if (currentRotation != rotation) {
            currentRotation = rotation;
            UIEventManager.sharedInstance().sendEventAsyn("ui.live.rotate", rotation);
            resetPreviewSize();
            return true;
        }
        return false;
    }

    /**
     * Share service instance; onConfigurationChanged uses it to close an open share board on
     * rotation.
     */
    final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    boolean hasUmengShareInited = false;

    /**
     * Runs its body at most once per activity because of hasUmengShareInited, registering two
     * single-sign-on handlers with the social SDK.
     */
    void umengShareInit() {
        if (hasUmengShareInited) {
            return;
        }
        hasUmengShareInited = true;
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        qqSsoHandler.addToSocialSDK();
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        qZoneSsoHandler.addToSocialSDK();
    }

    /**
     * At most one tip popup is kept; showPopTip dismisses the previous one before showing another.
     */
    QuickPopup pop = null;

    void showPopTip(String text) {
        showPopTip(text, 0);
    }

    /**
     * May be called from any thread, since all the work is posted to the UI thread. A null text
     * only hides the current tip. The popup is anchored to live_btn and is neither created after
     * the window is destroyed nor shown once liveController is marked destroyed.
     */
    void showPopTip(final String text, final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pop != null) {
                    pop.dismiss();
                    pop = null;
                }
                if (text != null) {
                    if (isDestroyed()) {
                        return;
                    }
                    pop = new QuickPopup(LiveActivity.this, 1, false);
                    pop.addActionItem(new ActionItem(2, text, null));
                    pop.setFocusable(false);
                    if (!liveController.isDestroy) {
                        pop.show(live_btn);
                    }
                }
            }
        });
    }

    void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the help overlay only the first time: the preference key is written before the mask
     * appears, so later calls find the key and do nothing. A tap on the mask hides it.
     */
    void showHelpIfNeed() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (!sp.contains("LiveHelp.liveHelp")) {
            sp.edit().putBoolean("LiveHelp.liveHelp", true).commit();
            findViewById(R.id.helpMask).setVisibility(View.VISIBLE);
            findViewById(R.id.helpMask).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                }
            });
        }
    }

    void showHelp() {
        // A missing "show_help" value counts as true. The text explains trial mode: later
        // broadcasts in the room are limited to five minutes and to a limited number of viewers,
        // do not use up live time, and cannot be recorded. "不再显示" (don't show again) stores false.
        Boolean showHelp = (Boolean) UIEventManager.sharedInstance().get("show_help");
        if (showHelp == null || showHelp) {
            AlertDialog ad = new AlertDialog.Builder(this).setTitle("帮助").setMessage("用于测试直播效果，打开测试后，该直播间以后的直播将有5分钟的时间限制，并且同时观看的人数有一定的限制，但是试播不扣除直播时长，试播不能录制。")
                    .setPositiveButton("不再显示", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UIEventManager.sharedInstance().set("show_help", false);
                        }
                    })
                    .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create();
            ad.show();
        }
    }

    private void initUI() {
        initUI(false);
    }

    private void initUI(boolean reset) {
        // AudioSource registers its own broadcast receivers inside init.
        audioSource = new AudioSource();
        audioSource.init((Button) findViewById(R.id.mic_tip));

        more_btn = (ImageButton) findViewById(R.id.more_btn);
        zoom_btn = (ImageButton) findViewById(R.id.zoom_btn);
        quality_btn = (ImageButton) findViewById(R.id.quality_btn);
        quality_text = (TextView) findViewById(R.id.quality_text);
        live_btn = (ImageButton) findViewById(R.id.live_btn);
        live_progress = findViewById(R.id.live_progress);
        sns_btn = (ImageButton) findViewById(R.id.sns_btn);
        room_btn = (ImageButton) findViewById(R.id.room_btn);
        current_room_lbl = (TextView) findViewById(R.id.current_room_lbl);
        live_info_lbl = (TextView) findViewById(R.id.live_info_lbl);
        network_status_lbl = (TextView) findViewById(R.id.network_status_lbl);
        live_network_tip_lbl = (TextView) findViewById(R.id.live_network_tip_lbl);
        time_lbl = (TextView) findViewById(R.id.time_lbl);
        record_tip = findViewById(R.id.record_tip);
        preview_surface = (SurfaceView) findViewById(R.id.preview_surface);

        // The pgm layout is inflated into the R.id.pgm frame and kept invisible; onCreate shows it
        // only after the Redis publish succeeds.
        pgm_view = LayoutInflater.from(this).inflate(R.layout.activity_pgm, null);
        pgmFrameLayout = (FrameLayout) findViewById(R.id.pgm);
        pgm_view.setVisibility(View.INVISIBLE);
        pgmFrameLayout.addView(pgm_view);

        network_status_lbl.setVisibility(View.GONE);

        // The test mask is visible only when "tryflag" equals the Try ordinal; a missing value
        // counts as not trial.
        Integer tryFlag = (Integer) UIEventManager.sharedInstance().get("tryflag");
        if (tryFlag != null && tryFlag == Const.TryFlag.Try.ordinal()) {
            findViewById(R.id.test_mask).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.test_mask).setVisibility(View.GONE);
        }

        live_info_lbl.setText("");
        live_info_lbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle between simple and extended info
                Integer tag = (Integer) live_info_lbl.getTag();
                // The tag toggles between 0 and 1 (null counts as 0, so the first tap gives 1);
                // encodeInfoToUI shows the extended statistics when it is 1.
                Integer next = ((tag == null ? 0 : tag) + 1) % 2;
                live_info_lbl.setTag(next);
            }
        });

        // Posted so the popup is shown after live_btn is attached and laid out and can serve as
        // the anchor.
        live_btn.post(new Runnable() {
            @Override
            public void run() {
                showPopTip("点击开始直播");
            }
        });

        more_btn.setOnClickListener(this);
        zoom_btn.setOnClickListener(this);
        quality_btn.setOnClickListener(this);
        live_btn.setOnClickListener(this);
        sns_btn.setOnClickListener(this);
        room_btn.setOnClickListener(this);
    }

    /**
     * Menu items are created once and reused each time the menu opens, so the swapped action ids
     * and icons of the focus and flash toggles survive between openings.
     */
    ActionItem testItem = null;
    ActionItem configItem = null;
    ActionItem swapItem = null;
    ActionItem focusItem = null;
    ActionItem flashItem = null;
    ActionItem testNet = null;

    @Override
    public void onClick(View v) {
        // The "more" menu holds speed test (7), settings (0), camera swap (2, only with more than
        // one camera) and flash (5 or 6). Icons are a quarter of a quarter of the shorter screen
        // side, e.g. 1080 x 1920 gives 135 px.
        if (v == more_btn) {
            QuickAction mQuickAction = new QuickAction(this, 1);

            if (configItem == null) {
                configItem = new ActionItem(0, null, getResources().getDrawable(R.drawable.config));
            }
            if (testItem == null) {
                Integer tryFlag = (Integer) UIEventManager.sharedInstance().get("tryflag");
                if (tryFlag != null && tryFlag == Const.TryFlag.Try.ordinal()) {
                    testItem = new ActionItem(1, null, getResources().getDrawable(R.drawable.test_disabled));
                } else {
                    testItem = new ActionItem(1, null, getResources().getDrawable(R.drawable.test));
                }
            }

            if (swapItem == null) {
                swapItem = new ActionItem(2, null, getResources().getDrawable(R.drawable.camera_swap));
            }

            if (focusItem == null) {
                focusItem = new ActionItem(3, null, getResources().getDrawable(R.drawable.focus_auto));
            }

            if (flashItem == null) {
                flashItem = new ActionItem(5, null, getResources().getDrawable(R.drawable.flash_off));
            }
            if (testNet == null) { //测速
                testNet = new ActionItem(7, null, null);
            }

            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int iconSize = Math.min(dm.heightPixels, dm.widthPixels) / 8;
            configItem.setSize(iconSize);
            swapItem.setSize(iconSize);
            flashItem.setSize(iconSize);
            testNet.setSize(iconSize);
            testNet.setTitle("测速");

            mQuickAction.addActionItem(testNet); //测速按钮
            mQuickAction.addActionItem(configItem);

            if (Camera.getNumberOfCameras() > 1) {
                mQuickAction.addActionItem(swapItem);
            }
            mQuickAction.addActionItem(flashItem);

            mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(QuickAction source, int pos,
                                        int actionId) {
                    switch (actionId) {
                        case 0:
                            // Opening the quality settings is refused while living. An "auto"
                            // preset is turned into "manual" first, so QualityActivity opens on
                            // editable values.
                            if (liveController.isLiving()) {
                                showMsg(LivingTip);
                                break;
                            }
                            Settings s = (Settings) UIEventManager.sharedInstance().get("settings");
                            if (s.qualityPreset.equalsIgnoreCase("auto")) {
                                s.qualityPreset = "manual";
                                UIEventManager.sharedInstance().set("settings", s);
                            }
                            Intent intent = new Intent(LiveActivity.this, QualityActivity.class);
                            intent.putExtra("isLive", true);
                            startActivity(intent);
                            break;
                        case 1:
                            if (liveController.isLiving()) {
                                showMsg(LivingTip);
                                break;
                            }
                            // Toggles between the Try and Public ordinals of "tryflag", updating
                            // the icon and the test mask to match; the help dialog appears only
                            // when switching into trial mode.
                            Integer tryFlag = (Integer) UIEventManager.sharedInstance().get("tryflag");
                            if (tryFlag != null && tryFlag == Const.TryFlag.Try.ordinal()) {
                                testItem.setIcon(getResources().getDrawable(R.drawable.test));
                                UIEventManager.sharedInstance().set("tryflag", Const.TryFlag.Public.ordinal());
                                findViewById(R.id.test_mask).setVisibility(View.GONE);
                            } else {
                                testItem.setIcon(getResources().getDrawable(R.drawable.test_disabled));
                                UIEventManager.sharedInstance().set("tryflag", Const.TryFlag.Try.ordinal());
                                findViewById(R.id.test_mask).setVisibility(View.VISIBLE);
                                showHelp();
                            }
                            break;
                        case 2:
                            if (liveController.isLiving()) {
                                showMsg(LivingTip);
                                break;
                            }
                            if (Camera.getNumberOfCameras() > 1) {
                                // The old camera object stops being valid after a swap, so Focus
                                // drops its reference first; it gets the new camera back on the
                                // next "previewready".
                                focus.onResetCamera();
                                UIEventManager.sharedInstance().set("camera.swap", null);
                                Settings sSwappedCamera = ((Settings) UIEventManager.sharedInstance().get("settings"));
                                EncodeParameters.Size previewSize;
                                // The resolution for the newly active camera is read from
                                // settings.liveParameters, using the same index-0 rule as
                                // onResume.
                                if (CameraLive.sharedInstance().getLiveParameters().camera_index == 0) { //后置摄像头
                                    previewSize = sSwappedCamera.liveParameters.video_resolution;
                                } else {
                                    previewSize = sSwappedCamera.liveParameters.video_resolution_1;
                                }
                                if(previewSize!=null)
                                {
                                    height_p = previewSize.height;
                                }

                                quality.updateInfo(presetNameTranslate(sSwappedCamera.qualityPreset), sSwappedCamera.liveParameters.video_bitrate + sSwappedCamera.liveParameters.audio_bitrate);
                                resetPreviewSize();
                            }
                            break;
                        case 3:
                            // Action ids 3 and 4 alternate on one item: choosing 3 turns auto
                            // focus off and relabels the item as 4, and choosing 4 does the
                            // reverse.
                            UIEventManager.sharedInstance().set("camera.auto_focus", false);
                            focusItem.setActionId(4);
                            focusItem.setIcon(getResources().getDrawable(R.drawable.focus_manual));
                            break;
                        case 4:
                            UIEventManager.sharedInstance().set("camera.auto_focus", true);
                            focusItem.setActionId(3);
                            focusItem.setIcon(getResources().getDrawable(R.drawable.focus_auto));
                            break;
                        case 5:
                            // The flash item alternates the same way between 5 (torch on) and 6
                            // (torch off).
                            UIEventManager.sharedInstance().set("camera.torch", true);
                            flashItem.setActionId(6);
                            flashItem.setIcon(getResources().getDrawable(R.drawable.flash_on));
                            break;
                        case 6:
                            UIEventManager.sharedInstance().set("camera.torch", false);
                            flashItem.setActionId(5);
                            flashItem.setIcon(getResources().getDrawable(R.drawable.flash_off));
                            break;
                        case 7: //测速界面
                            if (liveController.isLiving()) {
                                showMsg(LivingTip);
                            } else {
                                // The speed-test popup reports its recommendation through the
                                // callback into default_txt, which the quality picker reads the
                                // next time it is built.
                                testNetPopupWindow = new TestNetPopupWindow(LiveActivity.this, new TestNetPopupWindow.OnTestRecommendListener() {
                                    @Override
                                    public void getRecommendTxt(String recommendTxt) {
                                        default_txt = recommendTxt;
                                    }
                                });
                                testNetPopupWindow.showAtLocation((View) findViewById(R.id.root), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                            }
                            break;
                    }
                }
            });

            mQuickAction.show(v);
        } else if (v == sns_btn) {
            if (liveController.isLiving()) {
                showMsg(LivingTip);
                return;
            }
            // Sharing needs "login_state" equal to the Login ordinal; a missing value counts as
            // logged out.
            Integer loginState = (Integer) UIEventManager.sharedInstance().get("login_state");
            if (loginState == null || loginState != com.renravia.cameralive.cameraliveapp.model.Const.LoginState.Login.ordinal()) {
                showMsg("请先登录");
            } else {
                LiveRoomEntity room = (LiveRoomEntity) UIEventManager.sharedInstance().get("cache.current_room");
                SNSSharing.share(this, (String) UIEventManager.sharedInstance().get("sharetext"), (String) UIEventManager.sharedInstance().get("sharelink"), room);
            }
        } else if (v == room_btn) {
            if (liveController.isLiving()) {
                showMsg(LivingTip);
                return;
            }
            startActivity(new Intent(this, RoomListActivity.class));
        } else if (v == quality_btn) {
            quality.show();
        } else if (v == zoom_btn) {
            // Zoom menu with in and out items. zoomLevel never drops below 1 and has no upper
            // bound here; each step writes the new level to "camera.zoom", e.g. zoom-out at level
            // 1 writes 1 again.
            QuickAction mQuickAction = new QuickAction(this, 1);
            ActionItem iconIn = new ActionItem(0, null, getResources().getDrawable(R.drawable.zoom_in));
            ActionItem iconLbl = new ActionItem(1, zoomLevel.toString(), null);
            ActionItem iconOut = new ActionItem(2, null, getResources().getDrawable(R.drawable.zoom_out));

            iconIn.setSize(85);
            iconLbl.setSize(85);
            iconOut.setSize(85);

            iconIn.setSticky(true);
            iconLbl.setSticky(true);
            iconOut.setSticky(true);

            mQuickAction.addActionItem(iconIn);
            mQuickAction.addActionItem(iconOut);
            mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(QuickAction source, int pos,
                                        int actionId) {

                    if (actionId == 2) {
                        zoomLevel--;
                        if (zoomLevel < 1) {
                            zoomLevel = 1;
                        }
                    } else if (actionId == 0) {
                        zoomLevel++;
                    }
                    UIEventManager.sharedInstance().set("camera.zoom", zoomLevel);
                }
            });

            mQuickAction.show(v);
        } else if (v == live_btn) {
            // The start tip is closed before either action, so it does not cover the progress
            // indicator.
            showPopTip(null);
            if (liveController.isLiving()) {
                liveController.stop();
            } else {
                liveController.start();
            }
        }
    }

    /**
     * Zoom level kept across openings of the zoom menu; it starts at 1.
     */
    Integer zoomLevel = 1;

    /**
     * Sizes the preview SurfaceView to fit inside the screen with the video's aspect ratio and
     * centres it with equal margins. It reads the settings field, so it needs onResume to have
     * loaded it first.
     */
    private void resetPreviewSize() {
        final WindowManager vm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = vm.getDefaultDisplay();
        // the surface is always sized for landscape, independent of the display rotation
        Integer rotation = Surface.ROTATION_90;
        SurfaceView sv = (SurfaceView) findViewById(R.id.preview_surface);
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);

        EncodeParameters ep = settings.currentEncodeParameters();
        EncodeParameters.Size optResolution;
        LiveParameters params = CameraLive.sharedInstance().getLiveParameters();
        if (params.camera_index == 0) {
            optResolution = ep.video_resolution;
        } else {
            optResolution = ep.video_resolution_1;
        }

        // Without a resolution for the active camera the layout is left as it is.
        if (optResolution == null) {
            return;
        }

        height_p = optResolution.height;
        if (params.camera_index == 0) {
            // height_p comes from the encode parameters, but the size used for layout comes from
            // the engine's live parameters for the same camera index.
            optResolution = params.video_resolution;
        } else {
            optResolution = params.video_resolution_1;
        }

        // A preview size greater than zero takes priority; otherwise the encoded width and height
        // are used.
        int wP = optResolution.previewWidth > 0 ? optResolution.previewWidth : optResolution.width;
        int hP = optResolution.previewHeight > 0 ? optResolution.previewHeight : optResolution.height;

        int w = optResolution.width;
        int h = optResolution.height;
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                w = optResolution.height;
                h = optResolution.width;
                int tmp = wP;
                wP = hP;
                hP = tmp;
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                break;
        }
        // The larger of the two ratios is used so that both sides fit. E.g. a 1280 x 720 preview
        // on a 2160 x 1080 screen gives scaleX 0.593 and scaleY 0.667, so the scale is 0.667, the
        // new size is 1920 x 1080 and the horizontal margins are (2160 - 1920) / 2 = 120.
        float scaleX = (float) w / dm.widthPixels;
        float scaleY = (float) h / dm.heightPixels;
        float scale;
        if (scaleX > scaleY) {
            scale = scaleX;
        } else {
            scale = scaleY;
        }

        int newWidth = (int) (wP / scale);
        int newHeight = (int) (hP / scale);

        int vMargins = (dm.heightPixels - newHeight) / 2;
        int hMargins = (dm.widthPixels - newWidth) / 2;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sv.getLayoutParams();
        lp.bottomMargin = vMargins;
        lp.topMargin = vMargins;
        lp.rightMargin = hMargins;
        lp.leftMargin = hMargins;
        lp.width = newWidth;
        lp.height = newHeight;
        sv.setLayoutParams(lp);
        // Fixes the surface buffer to the computed size, so the camera renders at the size the
        // layout shows.
        sv.getHolder().setFixedSize(newWidth, newHeight);
    }

    Focus focus = new Focus();

    /**
     * Combines tap focus, long-press focus and exposure lock, vertical-drag exposure,
     * horizontal-drag and pinch zoom, and seekbar zoom. A one-second timer counts down three
     * timeouts: hiding the focus ring, hiding the zoom bar and restoring continuous focus. camera
     * is set by onCameraReady and cleared by onResetCamera, and most handlers do nothing while it
     * is null.
     */
    class Focus implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, Camera.AutoFocusMoveCallback, SeekBar.OnSeekBarChangeListener {
        /**
         * Pixel size of the square focus ring, also used as the focus-area size in camera
         * coordinates and as the drag distance for exposure.
         */
        final int FOCUS_VIEW_SIZE = 300;

        /**
         * These three timeouts are counted in onTick calls, which the timer makes once a second.
         */
        final int HIDE_FOCUS_VIEW_TIMEOUT_SEC = 3;
        final int HIDE_ZOOM_VIEW_TIMEOUT_SEC = 3;
        final int CHECK_CONTINUES_MODE_DELAY_SEC = 3;

        Camera camera;
        /**
         * The last focus mode requested by focus(); onTick and onAutoFocusMoving compare it with
         * continuous-video.
         */
        String focusMode = "continuous-video";
        FocusView focusView;
        View lockFocusView;
        GestureDetector ges;
        ScaleGestureDetector scaleGes;

        ViewGroup zoomView;
        SeekBar zoomSeekbar;

        /**
         * A value of -1 means idle. Each counter is set to its timeout and counted down by onTick,
         * which acts when it reaches 0.
         */
        int hideFocusViewWhenZero = -1;
        int hideZoomViewWhenZero = -1;
        int checkContinuousModeWhenZero = -1;
        /**
         * Camera zoom when a pinch began; onScale adds the scaled change to it.
         */
        int beginZoom;
        /**
         * Zoom target before it is clamped to 0..max.
         */
        int tickTargetZoom = -1;

        /**
         * Where a single-finger drag started and the sun position at that moment, used to turn
         * vertical movement into exposure.
         */
        float sunBegin;
        int sunBeginX, sunBeginY;
        boolean sunMoving;

        Timer tickTmr;

        /**
         * Safe to call again: later calls only invalidate the existing ring. The first call adds
         * the ring, the lock indicator (centred, 100 px from the top) and the zoom bar (900 x 150,
         * 150 px above the bottom, range 0..100) to the preview's parent, which must be a
         * RelativeLayout for these casts to work.
         */
        public void init() {
            if (focusView != null) {
                focusView.invalidate();
                ((View) focusView.getParent()).invalidate();
            }

            if (focusView != null) {
                return;
            }

            focusView = new FocusView(LiveActivity.this);
            focusView.setVisibility(View.GONE);

            ViewGroup vpg = ((ViewGroup) preview_surface.getParent());
            vpg.addView(focusView);
            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //レイアウトファイルからViewを作成します。
            lockFocusView = mInflater.inflate(R.layout.focus_lock, null);
            lockFocusView.setVisibility(View.GONE);

            vpg.addView(lockFocusView);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lockFocusView.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            lp.topMargin = 100;
            lockFocusView.setLayoutParams(lp);

            zoomView = (ViewGroup) getLayoutInflater().inflate(R.layout.zoom_seekbar, null);
            zoomView.setVisibility(View.GONE);

            vpg.addView(zoomView);
            zoomSeekbar = (SeekBar) zoomView.findViewById(R.id.seekbar);
            zoomSeekbar.setMax(100);
            zoomSeekbar.setMinimumHeight(5);
            zoomSeekbar.setSecondaryProgress(100);
            zoomSeekbar.setOnSeekBarChangeListener(this);
            lp = (RelativeLayout.LayoutParams) zoomView.getLayoutParams();
            lp.width = 900;
            lp.height = 150;
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            lp.bottomMargin = 150;
            zoomView.setLayoutParams(lp);

            lp = (RelativeLayout.LayoutParams) focusView.getLayoutParams();
            lp.width = FOCUS_VIEW_SIZE;
            lp.height = FOCUS_VIEW_SIZE;
            focusView.setLayoutParams(lp);

            // The detectors are created last; sendOnTouchEvent checks them for null, so touches
            // arriving before init are ignored.
            ges = new GestureDetector(LiveActivity.this, this);
            scaleGes = new ScaleGestureDetector(LiveActivity.this, this);
        }

        /**
         * Errors, including a null camera, are only printed, so this can be called with or without
         * a camera.
         */
        public void onResetCamera() {
            try {
                camera.setAutoFocusMoveCallback(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            camera = null;
        }

        /**
         * The camera is read on the UI thread from the engine's camera parameters; a device that
         * refuses the move callback leaves focus without the continuous-focus restore that
         * onAutoFocusMoving provides.
         */
        public void onCameraReady() {
            LiveActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    camera = CameraLive.sharedInstance().getCameraParameters().camera;
                    try {
                        camera.setAutoFocusMoveCallback(Focus.this);
                    } catch (Exception xe) {

                    }

                }
            });
        }

        /**
         * Any earlier timer is cancelled first, so there is never more than one tick source.
         * onTick runs on the timer's own thread, one second after scheduling and every second
         * after that.
         */
        public void onResume() {
            if (tickTmr != null) {
                tickTmr.cancel();
                tickTmr = null;
            }
            tickTmr = new Timer();
            tickTmr.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTick();
                }
            }, 1000, 1000);
        }

        public void onPause() {
            if (tickTmr != null) {
                tickTmr.cancel();
                tickTmr = null;
            }
            // Releasing the camera reference on pause keeps Focus from touching a camera that the
            // engine is about to release.
            onResetCamera();
        }

        public void activeFocusView() {
            hideFocusViewWhenZero = HIDE_FOCUS_VIEW_TIMEOUT_SEC;
            focusView.show();
        }

        public void activeFocusView(int left, int top, boolean locked) {
            hideFocusViewWhenZero = HIDE_FOCUS_VIEW_TIMEOUT_SEC;
            focusView.showAt(left, top, locked);
        }

        public void activeZoomView() {
            hideZoomViewWhenZero = HIDE_ZOOM_VIEW_TIMEOUT_SEC;
            zoomView.setVisibility(View.VISIBLE);
        }

        /**
         * Counts each timeout down by one per call. E.g. activeFocusView sets 3, and the ring is
         * handled on the third tick, about three seconds later.
         */
        void onTick() {
            if (hideFocusViewWhenZero > 0) {
                --hideFocusViewWhenZero;
            }
            // After the timeout, a ring with focus areas still set is dimmed to half opacity, so a
            // chosen point stays marked; in continuous mode with no areas the ring is hidden.
            if (hideFocusViewWhenZero == 0) {
                hideFocusViewWhenZero = -1;
                LiveActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (camera == null) {
                            return;
                        }

                        List<Camera.Area> area = null;
                        try {
                            area = camera.getParameters().getFocusAreas();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (area != null && area.size() > 0) {
                            focusView.setAlpha(0.5f);
                        } else if (focusMode.equalsIgnoreCase("continuous-video")) {
                            focusView.setVisibility(View.GONE);
                        }
                    }
                });
            }

            if (hideZoomViewWhenZero > 0) {
                --hideZoomViewWhenZero;
            }
            if (hideZoomViewWhenZero == 0) {
                hideZoomViewWhenZero = -1;
                LiveActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        zoomView.setVisibility(View.GONE);
                    }
                });
            }

            if (checkContinuousModeWhenZero > 0) {
                --checkContinuousModeWhenZero;
            }

            // This counter is not reset to -1 at zero, so the check repeats on every tick
            // afterwards and onAutoFocusMoving, which waits for 0, stays armed.
            if (checkContinuousModeWhenZero == 0) {
                if (focusMode == "continuous-video") {
                    LiveActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (camera == null) {
                                return;
                            }
                            try {
                                // The camera is put back into continuous-video mode whenever an
                                // earlier focus() call left it in "auto".
                                Camera.Parameters param = camera.getParameters();
                                if (!param.getFocusMode().equalsIgnoreCase("continuous-video")) {
                                    param.setFocusMode("continuous-video");
                                    camera.setParameters(param);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        }

        /**
         * Records the mode even without a camera, then returns if the camera does not support the
         * requested mode. It switches to "auto", unlocks exposure, sets the one area as focus and
         * metering area where supported, cancels any focus in progress, arms the three-second
         * continuous check and starts one autofocus run.
         */
        void focus(final Camera.Area area, final String mode) {
            focusMode = mode;

            if (camera == null) {
                return;
            }
            final Camera.Parameters param = camera.getParameters();
            List<String> li = param.getSupportedFocusModes();
            if (!li.contains(mode)) {
                return;
            }

            param.setFocusMode("auto");

            if (param.isAutoExposureLockSupported()) {
                param.setAutoExposureLock(false);
            }

            Log.d("focus", "focus: area:" + area.rect.left + "," + area.rect.top + "," + area.rect.right + "," + area.rect.bottom);
            List<Camera.Area> areas = new ArrayList<>();
            areas.add(area);
            if (param.getMaxNumFocusAreas() >= 1) {
                param.setFocusAreas(areas);
            }

            if (param.getMaxNumMeteringAreas() >= 1) {
                param.setMeteringAreas(areas);
            }
            camera.setParameters(param);
            camera.cancelAutoFocus();
            checkContinuousModeWhenZero = CHECK_CONTINUES_MODE_DELAY_SEC;
            // When the run finishes, a long press ("auto") locks exposure at the focused value,
            // and a tap ("continuous-video") goes back to continuous focus while keeping its area.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, final Camera camera) {
                    Log.d("focus", "onAutoFocus:" + success);

                    if (mode.equalsIgnoreCase("auto")) {
                        param.setAutoExposureLock(true);
                        camera.setParameters(param);
                    }

                    if (mode.equalsIgnoreCase("continuous-video")) {
                        Camera.Parameters param = camera.getParameters();
                        param.setFocusMode("continuous-video");
                        camera.setParameters(param);
                    }
                }
            });
        }

        /**
         * Feeds both gesture detectors, then handles a one-finger drag itself. Moving down by 300
         * px shifts the sun position by 0.5, clamped to 0..1. Exposure is min + (max - min) * (1 -
         * pos), so with -12..12 a position of 0.25 gives 6.
         */
        public void sendOnTouchEvent(MotionEvent ev) {
            if (ges != null) {
                ges.onTouchEvent(ev);
            }
            if (scaleGes != null) {
                scaleGes.onTouchEvent(ev);
            }

            if (ev.getPointerCount() == 1) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    sunBeginX = (int) ev.getX();
                    sunBeginY = (int) ev.getY();

                    sunBegin = focusView.getSunPosition();
                    sunMoving = true;
                } else if (sunMoving && ev.getAction() == MotionEvent.ACTION_MOVE) {
                    // Horizontal drag ratio relative to the touch-down x; above 1 it zooms in at a
                    // third of the excess, below 1 it zooms out at twice the shortfall.
                    float scale = ev.getX() / sunBeginX;

                    int dY = (int) (ev.getY() - sunBeginY);
                    float focusRange = FOCUS_VIEW_SIZE;
                    float newPos = Math.min(1, Math.max(0, sunBegin + dY / focusRange / 2));

                    focusView.setSunPosition(newPos);

                    if (camera != null) {
                        try {
                            Camera.Parameters param = camera.getParameters();
                            int max = param.getMaxExposureCompensation();
                            int min = param.getMinExposureCompensation();

                            int newExp = (int) (min + (max - min) * (1 - newPos));
                            Log.d("focus", "exposureComponsetion:" + newExp);
                            // A range of 0..0 means the camera has no exposure compensation, so
                            // nothing is set.
                            if (max != 0 || min != 0) {
                                param.setExposureCompensation(newExp);
                                camera.setParameters(param);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        try {
                            Camera.Parameters param = camera.getParameters();
                            // The current zoom is read again on every move event and used as the
                            // base. E.g. start x 500, now 800 gives scale 1.6 and useScale 0.2;
                            // with max 60 and current zoom 10 that gives 22.
                            beginZoom = param.getZoom();
                            int max = param.getMaxZoom();
                            float useScale;
                            if (scale > 1) {
                                useScale = (float) ((scale - 1) / 3.0);
                            } else {
                                useScale = (float) ((1 - scale) / -0.5);
                            }

                            int newZoom = (int) (beginZoom + useScale * max);
                            Log.d("focus", "max:" + max + " ,zoom:" + newZoom);
                            tickTargetZoom = newZoom;
                            param.setZoom(Math.min(max, Math.max(0, tickTargetZoom)));

                            camera.setParameters(param);

                            // Keeps the bar in step, e.g. 22 of 60 gives progress 36. setProgress
                            // also calls onProgressChanged, which applies max * progress / 100 and
                            // shows the zoom bar.
                            zoomSeekbar.setProgress((int) (newZoom / (float) max * zoomSeekbar.getMax()));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Each drag step pushes the continuous-focus restore back by the full
                        // three seconds and shows the ring again.
                        checkContinuousModeWhenZero = CHECK_CONTINUES_MODE_DELAY_SEC;
                        activeFocusView();
                    }

                } else {
                    // Any action other than down or move, such as up or cancel, ends the drag, and
                    // so does a second finger.
                    sunMoving = false;
                }
            } else {
                sunMoving = false;
            }

        }

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            Log.d("TAP2", "onDown");
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
            Log.d("TAP2", "onShowPress");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            Log.d("TAP2", "onSingleTapUp");
            // A tap places an unlocked ring at the touch point and focuses there in
            // continuous-video mode, with area weight 1.
            activeFocusView((int) motionEvent.getX(), (int) motionEvent.getY(), false);
            focus(new Camera.Area(new FocusAreaCalc().uiToFocusAreaRect(motionEvent.getX(), motionEvent.getY(), preview_surface.getWidth(), preview_surface.getHeight()), 1), "continuous-video");
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            Log.d("TAP2", "onLongPress");
            //focus at , lock exposure & focus use move Callback
            activeFocusView((int) motionEvent.getX(), (int) motionEvent.getY(), true);
            // A long press shows the locked ring and focuses in "auto" mode, so the exposure lock
            // in focus()'s callback applies.
            focus(new Camera.Area(new FocusAreaCalc().uiToFocusAreaRect(motionEvent.getX(), motionEvent.getY(), preview_surface.getWidth(), preview_surface.getHeight()), 1), "auto");
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
            Log.d("TAP2", "onFling velocityX:" + velocityX + ",velocityY:" + velocityY);
            return false;
        }

        /**
         * Called for user moves and for setProgress calls from drag and pinch alike; progress
         * 0..100 is mapped onto 0..maxZoom, e.g. 50 with max 60 gives 30.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            float change = (float) progress / (float) seekBar.getMax();

            if (camera != null) {
                Camera.Parameters param = camera.getParameters();
                int max = param.getMaxZoom();
                param.setZoom((int) (max * change));
                camera.setParameters(param);
            }

            activeZoomView();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        /**
         * Camera callback for continuous autofocus. Once the continuous check has reached 0 and
         * focus areas are still set in continuous-video mode, it clears the areas, resets exposure
         * compensation to 0, centres the sun and shows an unlocked ring in the middle of the
         * preview.
         */
        @Override
        public void onAutoFocusMoving(boolean start, Camera camera) {
            Log.d("focus", "onAutoFocusMoving: start:" + start + " , checkContinuousModeWhenZero:" + checkContinuousModeWhenZero + ",focusMode:" + camera.getParameters().getFocusMode());
            if (checkContinuousModeWhenZero == 0) {
                Camera.Parameters param = camera.getParameters();
                List<Camera.Area> areas = null;
                try {
                    areas = param.getFocusAreas();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (areas != null && areas.size() > 0 && param.getFocusMode().equalsIgnoreCase("continuous-video")) {
                    Log.d("focus", "resume to continuous");
                    focusMode = "continuous-video";
                    param.setFocusAreas(null);
                    param.setMeteringAreas(null);

                    int max = param.getMaxExposureCompensation();
                    int min = param.getMinExposureCompensation();
                    if (max != 0 || min != 0) {
                        param.setExposureCompensation(0);
                    }

                    camera.setParameters(param);

                    final ViewGroup vpg = ((ViewGroup) preview_surface.getParent());
                    // setSunPosition posts its own redraw, so it can be called from this camera
                    // callback thread.
                    focusView.setSunPosition(0.5f);
                    LiveActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activeFocusView(vpg.getWidth() / 2, vpg.getHeight() / 2, false);
                        }
                    });
                }
            }
        }

        /**
         * Returning false leaves the event unhandled, so the detector keeps accumulating the scale
         * factor since the last handled event; the factor is then relative to the pinch start,
         * which is why beginZoom from onScaleBegin is used as the base. E.g. factor 0.9, max 60
         * and begin 30 give 30 + (-0.2 * 60) = 18.
         */
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            Log.d("TAP2", "onScale:" + scaleGestureDetector.getScaleFactor());
            if (camera != null) {
                try {
                    Camera.Parameters param = camera.getParameters();
                    int max = param.getMaxZoom();

                    float scale = scaleGestureDetector.getScaleFactor();
                    float useScale;
                    if (scale > 1) {
                        useScale = (float) ((scale - 1) / 3.0);
                    } else {
                        useScale = (float) ((1 - scale) / -0.5);
                    }

                    int newZoom = (int) (beginZoom + useScale * max);
                    Log.d("focus", "max:" + max + " ,zoom:" + newZoom);
                    tickTargetZoom = newZoom;
                    param.setZoom(Math.min(max, Math.max(0, tickTargetZoom)));

                    camera.setParameters(param);

                    zoomSeekbar.setProgress((int) (newZoom / (float) max * zoomSeekbar.getMax()));

                    activeZoomView();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return false;
        }

        /**
         * Returning true accepts the pinch; the starting zoom is recorded so onScale can add to
         * it.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            Log.d("TAP2", "onScaleBegin");
            if (camera != null) {
                try {
                    beginZoom = camera.getParameters().getZoom();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            Log.d("TAP2", "onScaleEnd");
        }

        /**
         * Turns a touch point into a Camera.Area rectangle in the camera's -1000..1000 coordinate
         * space.
         */
        class FocusAreaCalc {
            int FocusAreaSize = FOCUS_VIEW_SIZE;

            /**
             * Builds a square of FocusAreaSize * coefficient centred on the point. left and top
             * are clamped to at most 999 and right and bottom to at least -999, so the rectangle
             * is at least one unit wide. E.g. x = -1000 gives left -1000 and right -700.
             */
            private Rect calculateTapArea(int x, int y, float coefficient) {
                int areaSize = Float.valueOf(FocusAreaSize * coefficient).intValue();

                int halfAreaSize = areaSize / 2;
                int left = clamp(x - halfAreaSize, -1000, 999);
                int right = clamp(left + areaSize, -999, 1000);
                int top = clamp(y - halfAreaSize, -1000, 999);
                int bottom = clamp(top + areaSize, -999, 1000);

                if (left >= right) {
                    right = clamp(left + 1, -999, 1000);
                }

                if (top >= bottom) {
                    bottom = clamp(top + 1, -999, 1000);
                }

                return new Rect(left, top, right, bottom);
            }

            /**
             * Maps view coordinates linearly onto -1000..1000, e.g. x 480 in a 1920-wide view
             * gives -500. For ROTATION_0 the axes are swapped, for ROTATION_270 both are mirrored,
             * and any other rotation not listed falls back to the view centre.
             */
            public Rect uiToFocusAreaRect(float x, float y, int w, int h) {
                int wC = w;
                int hC = h;
                final WindowManager vm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Integer rotation = vm.getDefaultDisplay().getRotation();

                int wCX = wC / 2;
                int hCX = hC / 2;

                // map the touch point into the camera sensor orientation
                switch (rotation) {
                    case Surface.ROTATION_0: {
                        float oldY = y;
                        y = w - x;
                        x = oldY;
                        int tmp = wC;
                        wC = hC;
                        hC = tmp;
                        break;
                    }
                    case Surface.ROTATION_90:
                        break;
                    case Surface.ROTATION_270:
                        x = w - x;
                        y = h - y;
                        break;
                    default:
                        x = wCX;
                        y = hCX;
                        break;
                }

                Rect ret = calculateTapArea((int) ((x / wC * 2000 - 1000)), (int) ((y / hC * 2000 - 1000)), 1.0f);
                // These guards keep each edge off the extreme value on its own side after
                // clamping.
                if (ret.left == 1000) {
                    ret.left = 999;
                }
                if (ret.right == -1000) {
                    ret.right = -999;
                }
                if (ret.top == 1000) {
                    ret.top = 999;
                }
                if (ret.bottom == -1000) {
                    ret.bottom = -999;
                }
                return ret;
            }

            private int clamp(int x, int min, int max) {
                if (x > max) {
                    return max;
                } else if (x < min) {
                    return min;
                }
                return x;
            }
        }

        /**
         * Draws the focus ring and an exposure "sun" on a vertical track inside the 300 px square;
         * sunPosition 0 puts the sun at the top and 1 at the bottom.
         */
        class FocusView extends RelativeLayout {
            ScaleAnimation scaleAnimation;
            private float sunPosition = 0.5f;

            public FocusView(Context context) {
                super(context);
                setWillNotDraw(false);

                // Scales from 2x down to 1x about the point (150, 150), the centre of the 300 px
                // ring.
                scaleAnimation = new ScaleAnimation(2, 1, 2, 1, 150, 150);

            }

            public void show() {
                showAt(null, null, null);
            }

            /**
             * With coordinates, the margins centre the ring on the point, e.g. a tap at 500 gives
             * leftMargin 350. Without them, the ring is centred in its parent only while both
             * margins are still 0. A null locked skips the animation and the lock indicator.
             */
            public void showAt(Integer left, Integer top, Boolean locked) {
                if (left != null && top != null) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) focusView.getLayoutParams();

                    lp.leftMargin = left - lp.width / 2;
                    lp.topMargin = top - lp.height / 2;
                    setLayoutParams(lp);
                } else {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) focusView.getLayoutParams();
                    if (lp.leftMargin == 0 && lp.topMargin == 0) {
                        View vpg = (View) getParent();

                        lp.leftMargin = vpg.getWidth() / 2 - lp.width / 2;
                        lp.topMargin = vpg.getHeight() / 2 - lp.height / 2;
                        setLayoutParams(lp);
                    }
                }
                setAlpha(1);
                setVisibility(VISIBLE);

                if (locked != null) {
                    scaleAnimation.setDuration(200);
                    startAnimation(scaleAnimation);

                    if (locked) {
                        lockFocusView.setVisibility(VISIBLE);
                    } else {
                        lockFocusView.setVisibility(GONE);
                    }
                    // For a locked ring the listener restarts the animation once when it ends and
                    // then removes itself, so the ring pulses twice.
                    if (locked) {
                        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                scaleAnimation.setAnimationListener(null);
                                startAnimation(scaleAnimation);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                    }
                }
            }

            public void setInacive() {
                focusView.setAlpha(0.5f);
            }

            /**
             * Redraw is posted to the UI thread because this is called from the camera callback as
             * well as from touch handling.
             */
            public void setSunPosition(float position) {
                sunPosition = position;

                LiveActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();

                    }
                });
            }

            public float getSunPosition() {
                return sunPosition;
            }


            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                Bitmap focus = BitmapFactory.decodeResource(getResources(), R.drawable.focus);
                // The ring bitmap is drawn into the 150 px square at (75, 75) to (225, 225),
                // centred in the view.
                canvas.drawBitmap(focus, new Rect(0, 0, focus.getWidth(), focus.getHeight()), new Rect(75, 75, 225, 225), null);

                Bitmap sun = BitmapFactory.decodeResource(getResources(), R.drawable.sun);
                // The sun's top is at 10 + pos * 225 and its bottom at pos * 225 + 65; at 0.5 that
                // is 122 to 177, with track lines from 0 to 112 and from 187 to 300.
                canvas.drawBitmap(sun, new Rect(0, 0, sun.getWidth(), sun.getHeight()), new Rect(235, 10 + (int) (sunPosition * 225), 290, (int) (sunPosition * 225) + 75 - 10), null);
                Paint p = new Paint();
                p.setStrokeWidth(3);
                p.setColor(Color.YELLOW);
                canvas.drawLine(262.5f, 0, 262.5f, 10 + (int) (sunPosition * 225) - 10, p);
                canvas.drawLine(262.5f, (int) (sunPosition * 225) + 75 - 10 + 10, 262.5f, 300, p);
            }
        }
    }

    ExcuteOnce excuteOnce = new ExcuteOnce();

    /**
     * Throttles runnables: a call is accepted only when nothing is pending and is run on the
     * handler after whatever remains of 200 ms since the last accepted call. E.g. a call 50 ms
     * after the previous one waits 150 ms; calls made while one is pending are dropped.
     */
    class ExcuteOnce implements Runnable {
        final int DelayMs = 200;
        long tick = 0;
        boolean accept = true;
        /**
         * The Handler is created with the activity's field initialisers, so runnables run on the
         * UI thread.
         */
        Handler handler = new Handler();
        Runnable nextRun = null;

        public void excute(Runnable run) {
            if (accept == false) {
                return;
            }
            nextRun = run;

            long now = System.currentTimeMillis();

            long delay = DelayMs - (now - tick);

            if (delay < 0) {
                delay = 0;
            }
            tick = now;
            accept = false;
            Log.d("CameraZoom", "Zoom delayed:" + delay);
            handler.postDelayed(this, delay);
        }

        @Override
        public void run() {
            if (nextRun != null) {
                nextRun.run();
            }
            accept = true;
        }
    }

    class SNS implements UIEventManager.IUIEventCallback, UIEventManager.IUIEventReceiver, View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
        // 评论相关
        Button more_comment_btn, send_comment_btn;
        /**
         * SNS keeps the room's comment panel and play and commend counters up to date. init starts
         * a poll timer and registers for comment and room-check events; results come back as
         * UIEventManager events handled in onEvent.
         */
        EditText send_comment_edit;
        /**
         * The poll delay is 5000 +/- 3000 ms, so each check fires at a random moment between 2 and
         * 8 seconds after the previous one.
         */
        final int CHECKTMR_INTERVAL = 5000;
        final int CHECKTMR_DITHERING = 3000;
        /**
         * Comments are always fetched as page 1; "more" enlarges the page size by 12, and
         * reopening the panel resets it to 12.
         */
        private Integer commentPageSize = 12;
        private Integer commentPage = 1;

        View currentItem = null;

        Timer checkTmr = null;
        TimerTask checkTmrTask = null;

        /**
         * Reacts to bit flags in the status type. E.g. type 12 (8 | 4) reloads the comments, shows
         * the new-comment tip and updates only the play count.
         */
        void checkStatus(RoomStatusResponse status) {
            byte type = status.getType();

            if ((type & 1) != 0) { // live status changed
                cRoom.setStatus(status.getLiveStatus());
            }
            if ((type & 8) != 0) { // new comments
                loadComment(false);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View tip = findViewById(R.id.newTip);
                        if (tip != null) {
                            tip.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            if ((type & 4) != 0 || (type & 2) != 0) { // play count / commend count changed
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView play_num = (TextView) findViewById(R.id.playNum);
                        TextView commend_num = (TextView) findViewById(R.id.commendNum);
                        if ((type & 4) != 0) {
                            play_num.setText("播放数：" + Integer.toString(status.getPlayCount()));
                        }
                        if ((type & 2) != 0) {
                            commend_num.setText("点赞数：" + Integer.toString(status.getCommendNum()));
                        }
                    }
                });
            }
        }

        /**
         * Cancelling and nulling checkTmr also ends the polling chain, since CheckTimerTask
         * schedules its next run only while checkTmr is non-null.
         */
        public void uninit() {
            UIEventManager.sharedInstance().unregisterEventReceiver(this);

            if (checkTmr != null) {
                checkTmr.cancel();
                checkTmr = null;
            }
        }

        public void init() {
            send_comment_btn = (Button) findViewById(R.id.post_comment_btn);
            send_comment_edit = (EditText) findViewById(R.id.commentPostEdit);
            more_comment_btn = (Button) findViewById(R.id.moreCommentBtn);

            more_comment_btn.setOnClickListener(this);
            send_comment_btn.setOnClickListener(this);
            findViewById(R.id.comment_box_btn).setOnClickListener(this);

            TextView play_num = (TextView) findViewById(R.id.playNum);
            TextView commend_num = (TextView) findViewById(R.id.commendNum);
            // Counters start from the values cached on the room and are then updated by room
            // checks.
            play_num.setText("播放数：" + Integer.toString(cRoom.playNum));
            commend_num.setText("点赞数：" + Integer.toString(cRoom.commendNum));

            checkTmr = new Timer();
            // Schedules a single run; each CheckTimerTask schedules the next, so polling continues
            // until uninit.
            checkTmr.schedule(checkTmrTask = new CheckTimerTask(), (int) (CHECKTMR_INTERVAL + (Math.random() * CHECKTMR_DITHERING * 2) - CHECKTMR_DITHERING));

            UIEventManager.sharedInstance().registerEventReceiver(
                    new String[]{"data.room.comment", "error.room.comment", "notify.room.comment.post", "notify.room.comment.delete", "data.room.check"}, this);
        }

        /**
         * Requests page commentPage with commentPageSize items for the current room; the list
         * arrives later as "data.room.comment".
         */
        public void loadComment(boolean loadMore) {
            if (loadMore) {
                commentPageSize += 12;
            }
            Object[] params = new Object[]{cRoom.getRoomID(), commentPage, commentPageSize};
            UIEventManager.sharedInstance().sendEventAsyn("ui.room.comment.list", params);
        }

        /**
         * Rebuilds the list in the order received, showing the no-comment tip when it is empty.
         * Each row keeps its entity as its tag for deletion. Name and time are grey, the text
         * white, and the 16-character "(time)" suffix is drawn at 20 px.
         */
        public void updateCommentData(List<LiveRoomDiscussEntity> data) {
            ViewGroup listBox = (ViewGroup) findViewById(R.id.commentList);
            listBox.removeAllViews();
            if (data.size() > 0) {
                findViewById(R.id.noCommentTip).setVisibility(View.GONE);
            } else {
                findViewById(R.id.noCommentTip).setVisibility(View.VISIBLE);
            }

            for (LiveRoomDiscussEntity item : data) {
                TextView t = new TextView(LiveActivity.this, null);
                t.setTextSize(15);
                t.setTextColor(Color.BLACK);
                String displayName = item.getDiscussTeminalUserName();
                if (displayName == null || displayName.length() == 0) {
                    displayName = "游客";
                }
                String time = item.getCreateDatetime().substring(2, 16);
                String result = displayName + ": " + item.getDiscussContent() + " (" + time + ")";
                SpannableStringBuilder style = new SpannableStringBuilder(result);

                int color = Color.GRAY;
                style.setSpan(new ForegroundColorSpan(color), 0, displayName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                color = Color.WHITE;
                style.setSpan(new ForegroundColorSpan(color), displayName.length(), displayName.length() + 2 + item.getDiscussContent().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                color = Color.GRAY;
                style.setSpan(new ForegroundColorSpan(color), result.length() - 16, result.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                style.setSpan(new AbsoluteSizeSpan(20), result.length() - 16, result.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); //绝对大小（像素）

                t.setText(style);
                t.setTag(item);
                listBox.addView(t);
                t.setOnCreateContextMenuListener(this);
                t.setOnClickListener(this);

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) t.getLayoutParams();
                lp.bottomMargin = 15;
                t.setLayoutParams(lp);
            }
        }

        @Override
        public Boolean onEvent(UIEventManager host, String event, final Object data) {
            // Event callbacks may come from any thread, so view work is posted to the UI thread.
            if (event.equalsIgnoreCase("data.room.comment")) {
                final LiveRoomDiscussListResponse resp = (LiveRoomDiscussListResponse) data;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCommentData(resp.getLiveRoomDiscuss());
                    }
                });
            } else if (event.equalsIgnoreCase("error.room.comment")) {

            } else if (event.equalsIgnoreCase("notify.room.comment.post")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only Boolean.TRUE counts as a successful post: the list reloads, the
                        // input is cleared and the keyboard is hidden. Anything else re-enables
                        // the button and shows a network-failure toast.
                        if (Boolean.TRUE.equals(data)) {
                            loadComment(false);
                            send_comment_btn.setEnabled(true);
                            send_comment_edit.setText("");
                            send_comment_edit.clearFocus();

                            View view = getWindow().peekDecorView();
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                        } else {
                            send_comment_btn.setEnabled(true);
                            Toast.makeText(LiveActivity.this, "评论未能发出，请检查网络", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else if (event.equalsIgnoreCase("notify.room.comment.delete")) {
                // the server has deleted it: reload the list
                loadComment(false);
            } else if (event.equalsIgnoreCase("data.room.check")) {
                RoomStatusResponse status = (RoomStatusResponse) data;
                // Only results whose code equals the Succed ordinal are applied; failed or null
                // checks are ignored until the next poll.
                if (status != null && status.getResult() == Const.ServiceResult.Succed.ordinal()) {
                    checkStatus(status);
                }
            }
            return null;
        }

        @Override
        public Object onGet(UIEventManager host, String name) {
            return null;
        }

        @Override
        public Boolean onSet(UIEventManager host, String name, Object newValue) {
            return null;
        }

        @Override
        public void onClick(View v) {
            // The send button is disabled when a post goes out and enabled again by
            // "notify.room.comment.post", so a second tap cannot send the same comment twice.
            if (v == send_comment_btn) {
                if (send_comment_btn.isEnabled()) {

                    String txt = send_comment_edit.getText().toString().trim();
                    // Text that is empty after trimming is rejected with a toast.
                    if (txt.length() == 0) {
                        Toast.makeText(LiveActivity.this, "评论不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Map<String, Object> param = new HashMap<>();
                    param.put("msg", txt);
                    param.put("roomID", cRoom.getRoomID());
                    send_comment_btn.setEnabled(false);
                    UIEventManager.sharedInstance().sendEventAsyn("ui.room.comment.post", param);
                }
            } else if (v.getId() == R.id.moreCommentBtn) {
                loadComment(true);

            } else if (v.getId() == R.id.comment_box_btn) { //评论图标
                View listBox = findViewById(R.id.commentListBox);
                View list = findViewById(R.id.commentList);
                View box = findViewById(R.id.comment_box_btn);
                View send = findViewById(R.id.send_comment_box);
                // Toggles the panel; opening it moves the comment icon away from the right edge,
                // resets the page size, clears the new-comment tip and reloads the list.
                if (listBox.getVisibility() == View.VISIBLE) {
                    listBox.setVisibility(View.GONE);
                    list.setVisibility(View.GONE);
                    send.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) box.getLayoutParams();
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    box.setLayoutParams(lp);
                } else {
                    listBox.setVisibility(View.VISIBLE);
                    list.setVisibility(View.VISIBLE);
                    send.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) box.getLayoutParams();
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    box.setLayoutParams(lp);
                    commentPageSize = 12;
                    View newTip = findViewById(R.id.newTip);
                    if (newTip != null) {
                        newTip.setVisibility(View.GONE);
                    }
                    sns.loadComment(false);
                }
            } else {
                // Any other clicked view is a comment row: it flashes yellow for 500 ms and opens
                // the context menu built in onCreateContextMenu.
                currentItem = v;
                v.setBackgroundColor(0xffffff80);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }
                }, 500);
                v.showContextMenu();
            }
        }

        final int MENU_DELETE = 4;

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contentMenuInfo) {
            currentItem = view;
            TextView txt = (TextView)view;
            contextMenu.setHeaderTitle(txt.getText());
            contextMenu.add(0, MENU_DELETE, 0, "删除").setOnMenuItemClickListener(this);
        }

        /**
         * Asks for confirmation, then sends the delete with the comment's discussID; the list
         * reloads when the event completes, whatever the result.
         */
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (menuItem.getItemId() == MENU_DELETE) {
                final LiveRoomDiscussEntity discuss = (LiveRoomDiscussEntity)currentItem.getTag();
                AlertDialog ad = new AlertDialog.Builder(LiveActivity.this).setTitle("删除").setMessage("确定删除该评论？").setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UIEventManager.sharedInstance().sendEventAsyn("ui.room.comment.delete", discuss.discussID, new UIEventManager.ISendEventCallback() {
                            @Override
                            public void complete(Boolean ret) {
                                loadComment(false);
                            }
                        });
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();

                ad.show();
            }
            return true;
        }

        /**
         * One-shot task that sends a room check and, if the timer is still set, schedules a fresh
         * task with a new random delay.
         */
        class CheckTimerTask extends TimerTask {
            @Override
            public void run() {
                UIEventManager.sharedInstance().sendEventAsyn("ui.room.check", cRoom.getRoomID());
                if (checkTmr != null) {
                    checkTmr.schedule(checkTmrTask = new CheckTimerTask(), (int) (CHECKTMR_INTERVAL + (Math.random() * CHECKTMR_DITHERING * 2) - CHECKTMR_DITHERING));
                }
            }
        }
    }

    SNS sns = new SNS();
    Quality quality = new Quality();

    /**
     * Manages the quality picker and the quality_text label. Keys are display names. dataDic comes
     * from resolutionToDataDic, whose values are resolution heights, but setDefaultQuality writes
     * the default key's rate into it. currentKey is the preset chosen while idle, and
     * currentRateKbpsKey the bitrate chosen while living.
     */
    class Quality implements QuickAction.OnActionItemClickListener {
        String currentKey;
        String currentRateKbpsKey;
        Dictionary<String, Integer> dataDic;
        String defaultKey;
        int defaultRateKbs;

        /**
         * Heights per display name; the custom entry takes height_p as it is when this is called,
         * and auto is 0.
         */
        Dictionary<String, Integer> resolutionToDataDic() {
            Dictionary<String, Integer> res = new Hashtable<>();
            res.put("超清", 720);
            res.put("高清", 540);
            res.put("标清", 540);
            res.put("流畅", 360);
            res.put("自适配", 0);
            res.put("自定义", height_p);
            return res;
        }

        /**
         * Idle-mode entry: "name height P" on top and the bitrate from bitrateMap below. disable
         * is true for the current choice, so that entry is drawn disabled. Custom shows height_p
         * and defaultRateKbs, and auto shows only its name.
         */
        View generateActionItemContainer(final String key, final int height, boolean disable) {
            QualityTextView txt = new QualityTextView(LiveActivity.this);

            txt.setEnabled(!disable);
            txt.setBackgroundResource(R.drawable.quality_item_bkg);

            txt.setQualityTxt(key + " " + height + " P");
            txt.setKbpsTxt(bitrateMap.get(key) + " kbps");
            if (default_txt.equals(key)) {
                txt.setDefaultTxt("(推荐)");
            }
            if ("自定义".equals(key)) {
                txt.setDefaultTxt("自定义");
                txt.setQualityTxt(key + " " + height_p + " P");
                txt.setKbpsTxt(defaultRateKbs + " kbps");
            }
            if ("自适配".equals(key)) {
                txt.setQualityTxt(key);
                txt.setKbpsTxt("");
            }

            txt.setGravity(Gravity.CENTER);
            return txt;
        }

        /**
         * Living-mode entry: the bitrate goes on the first line and the name on the second, since
         * only the bitrate can change during a broadcast.
         */
        View generateActionItemContainerLiving(final String key, boolean disable) {
            QualityTextView txt = new QualityTextView(LiveActivity.this);

            txt.setEnabled(!disable);
            txt.setBackgroundResource(R.drawable.quality_item_bkg);
            txt.setQualityTxt(bitrateMap.get(key) + " kbps");
            txt.setKbpsTxt(key);
            if (default_txt.equals(key)) {
                txt.setDefaultTxt("(推荐)");
            }
            if ("自定义".equals(key)) {
                txt.setDefaultTxt("自定义");
                txt.setQualityTxt(defaultRateKbs + " kbps");
                txt.setKbpsTxt(key + " " + height_p + " P");
            }
            if ("自适配".equals(key)) {
                txt.setQualityTxt(key);
                txt.setKbpsTxt("");
            }
            txt.setGravity(Gravity.CENTER);
            return txt;
        }

        /**
         * Insertion sort by value, largest first; a new key is placed before the first equal or
         * smaller value, so of two equal values the one enumerated later comes first. Custom and
         * auto are always appended last, in that order.
         */
        List<String> sortedKeyList() {
            Enumeration<String> keys = dataDic.keys();
            List<Integer> values = new ArrayList<>();
            List<String> keysRet = new ArrayList<>();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                Integer v = dataDic.get(key);
                if (key.equals("自定义") || key.equals("自适配")) {
                    continue;
                }
                int i = 0;
                for (i = 0; i < values.size(); ++i) {
                    int item = values.get(i);
                    if (v >= item) {
                        break;
                    }
                }

                values.add(i, v);
                keysRet.add(i, key);
            }

            keysRet.add("自定义");
            keysRet.add("自适配");
            return keysRet;
        }

        /**
         * Chooses the living or idle key, takes its value from dataDic and passes both on; without
         * dataDic it falls back to the default key and rate.
         */
        void updateInfo() {
            String keyToShow;
            int rateToShow;
            if (dataDic == null) {
                rateToShow = this.defaultRateKbs;
                keyToShow = this.defaultKey;
            } else {
                if (liveController.isLiving()) {
                    keyToShow = currentRateKbpsKey;
                    rateToShow = dataDic.get(keyToShow);
                } else {
                    keyToShow = currentKey;
                    rateToShow = dataDic.get(keyToShow);
                }
            }

            updateInfo(keyToShow, rateToShow);
        }

        void updateInfo(String key, int rate) {
            if (quality_text != null) {
                Dictionary<String, Integer> sizeMap = quality.resolutionToDataDic();
                // Base text is "height P" and a bitrate on a second line, e.g. "540 P\n864 kbps";
                // keys missing from bitrateMap show defaultRateKbs. The branches below then
                // overwrite it for auto, and for every key while living.
                quality_text.setText(sizeMap.get(key) + " P\n" + (bitrateMap.get(key) == null ? (defaultRateKbs + "") : bitrateMap.get(key)) + " kbps");

                if ("自适配".equals(key)) {
                    if (liveController.isLiving()) {
                        quality_text.setText(rate + " kbps");
                    } else {
                        quality_text.setText(key);
                    }
                } else {
                    if (liveController.isLiving()) {
                        if (!"自定义".equals(key)) {
                            quality_text.setText(bitrateMap.get(key) + " kbps");
                        } else {
                            quality_text.setText(defaultRateKbs + " kbps");
                        }
                    }
                }
            }
        }

        /**
         * Applies a bitrate to a running stream without a restart: the live parameters are updated
         * and the encoder is reset, e.g. 864 becomes 884736.
         */
        void onSetQuality(String key, Integer rate) {
            LiveParameters params = CameraLive.sharedInstance().getLiveParameters();
            params.video_bitrate = rate;
            CameraLive.sharedInstance().setLiveParameters(params);
            CameraLive.sharedInstance().resetVideoParam(0, rate * 1024); //单位bps
        }

        @Override
        public void onItemClick(QuickAction quickAction, int pos, int actionId) {
            // An item's title is its display-name key: while living only the bitrate changes,
            // otherwise the full preset changes.
            ActionItem item = quickAction.getActionItem(pos);
            if (liveController.isLiving()) {
                setCurrentRateKbps(item.getTitle());
            } else {
                setCurrentQuality(item.getTitle());
            }
            quickAction.dismiss();
        }

        /**
         * Builds the picker from sortedKeyList, always leaving out 超清 and 自适配; custom appears only
         * when settingsFlag is set and no broadcast is running. The current choice is shown
         * disabled.
         */
        public void show() {
            QuickAction mQuickAction = new QuickAction(LiveActivity.this, 1);

            int id = 0;

            List<String> keys = sortedKeyList();
            for (String key : keys) {
                if (key.equals("超清")) {
                    continue;
                }

                if (key.equals("自适配")) {
                    continue;
                }

                if (!settingsFlag && key.equals("自定义")) {
                    continue;
                }
                if (liveController.isLiving() && key.equals("自定义")) {
                    continue;
                }

                ActionItem item = new ActionItem(id, key, null);
                boolean choosed = false;
                if (liveController.isLiving()) {
                    choosed = key.equalsIgnoreCase(currentRateKbpsKey);
                } else {
                    choosed = key.equalsIgnoreCase(currentKey);
                }

                if (liveController.isLiving()) {
                    item.setContainer(generateActionItemContainerLiving(key, choosed));
                } else {
                    item.setContainer(generateActionItemContainer(key, dataDic.get(key), choosed));
                }
                item.setSticky(true);

                if (!liveController.isLiving() || !"自适配".equals(key)) {
                    mQuickAction.addActionItem(item);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) (item.getContainer().getLayoutParams());
                    lp.setMargins(15, 15, 15, 15);
                }

                ++id;
            }

            mQuickAction.setOnActionItemClickListener(this);
            mQuickAction.show(quality_btn);
        }

        public void setResolution() {
            dataDic = resolutionToDataDic();
        }

        /**
         * currentRateKbpsKey is reset on every call, while currentKey takes the default only if
         * nothing has been chosen yet, so a user's idle choice survives later calls.
         */
        public void setDefaultQuality(String key, int rate) {
            defaultKey = key;
            defaultRateKbs = rate;

            currentRateKbpsKey = key;

            if (currentKey == null) {
                currentKey = defaultKey;
            }

            if (dataDic != null) {
                dataDic.put(defaultKey, defaultRateKbs);
            }

            updateInfo();
        }

        /**
         * Maps a display name back to its preset id; names not listed leave the preset unchanged.
         * The settings are stored, and the preview is then unprepared and prepared again so the
         * engine picks up the new preset.
         */
        public void setCurrentQuality(String qualityKey) {
            currentKey = qualityKey;
            Settings settings = (Settings) (UIEventManager.sharedInstance().get("settings"));
            if ("自适配".equals(qualityKey)) {
                settings.qualityPreset = "auto";
            } else {

                if ("超清".equals(qualityKey)) {
                    settings.qualityPreset = "superhigh";
                } else if ("高清".equals(qualityKey)) {
                    settings.qualityPreset = "high";
                } else if ("标清".equals(qualityKey)) {
                    settings.qualityPreset = "medium";
                } else if ("流畅".equals(qualityKey)) {
                    settings.qualityPreset = "low";
                } else if ("自定义".equals(qualityKey)) {
                    settings.qualityPreset = "manual";
                }
            }
            UIEventManager.sharedInstance().set("settings", settings);
            UIEventManager.sharedInstance().sendEventAsyn("ui.live.unprepare", null);
            UIEventManager.sharedInstance().sendEventAsyn("ui.live.prepare", preview_surface.getHolder());
            updateInfo();
        }

        public void setCurrentRateKbps(String key) {
            currentRateKbpsKey = key;
            // The rate comes from bitrateMap, i.e. the preset's video plus audio bitrate.
            Integer rate = bitrateMap.get(currentRateKbpsKey);

            onSetQuality(currentKey, rate);

            updateInfo();
        }

        public void setQualityDataDic(Dictionary<String, Integer> dic) {
            dataDic = dic;
        }
    }

    /**
     * Live state machine driven by engine events: Ready, then Start when requested, then
     * WillStart, DidStart and Streaming. stop() goes back to Start and waits for willstop and
     * didstop, which return to Ready, as do errors. isLiving covers Start through Streaming, so
     * WillStop does not count as living.
     */
    public class Live implements UIEventManager.IUIEventReceiver {
        LiveState liveState = LiveState.Ready;
        Date startLiveTime;
        /**
         * Allowed broadcast length in seconds; 0 means no limit.
         */
        int validLiveTimeSec = 0;
        boolean isPreviewReady = false;
        public boolean isDestroy = false;
        /**
         * Number of further info events for which the network tip stays visible.
         */
        int showTip = 0;
        /**
         * Drop value from the previous info event, so that only a new drop shows the stutter
         * status.
         */
        int pre_drop_data_ms = 0;
        /**
         * Consecutive status rounds that looked like a performance shortfall; the warning appears
         * at 3.
         */
        int performenceCount = 0;
        /**
         * The network status label is re-evaluated only on every fourth info event.
         */
        int keepCount = 0;

        public Live() {
            UIEventManager.sharedInstance().registerEventReceiver(
                    new String[]{"error.live.start", "notify.live.event"},
                    this);
        }

        /**
         * With a limit, elapsed milliseconds / 1000 are compared with it. E.g. a 300 s limit at
         * 301 s stops the broadcast and shows the limit tip. Without a running broadcast, a set
         * limit makes this return false.
         */
        boolean checkLiveDuration() {
            if (validLiveTimeSec == 0) {
                return true;
            }

            if (!isLiving()) {
                return false;
            }
            long liveSec = new Date().getTime() - startLiveTime.getTime();

            if (validLiveTimeSec < liveSec / 1000) {
                stop();

                showPopTip("免费直播限制直播时长为:" + (validLiveTimeSec) + "秒");
                return false;
            }
            return true;
        }

        /**
         * Returns true, and shows a dialog leading to the license screen with needAccept and
         * fromLive set, unless "accepted_license" is true. start() then aborts, so the user has to
         * press live again after accepting.
         */
        Boolean needAcceptLicense() {
            Boolean hasAccepted = (Boolean) UIEventManager.sharedInstance().get("accepted_license");

            if (hasAccepted != null && hasAccepted == true) {
                return false;
            }

            AlertDialog ad = new AlertDialog.Builder(LiveActivity.this).setTitle("许可协议").setMessage("必须先同意《手机直播软件使用许可协议》")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(LiveActivity.this, LicenseTextActivity.class);
                            intent.putExtra("needAccept", true);
                            intent.putExtra("fromLive", true);
                            startActivity(intent);
                        }
                    })
                    .create();
            ad.show();
            return true;
        }

        /**
         * Returns true and shows a dialog leading to LoginActivity unless "login_state" equals the
         * Login ordinal; a missing value counts as logged out.
         */
        Boolean needLogin() {
            Integer loginState = (Integer) UIEventManager.sharedInstance().get("login_state");

            if (loginState == null || loginState != com.renravia.cameralive.cameraliveapp.model.Const.LoginState.Login.ordinal()) {
            } else {
                return false;
            }

            AlertDialog ad = new AlertDialog.Builder(LiveActivity.this).setTitle("登录").setMessage("必须先登录")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(LiveActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    })
                    .create();
            ad.show();
            return true;
        }

        Boolean needNotLiving() {
            return false;
        }

        /**
         * isAutoReady is set before the checks, so touches stop reaching Focus even when the start
         * is then refused. The checks run in order: preview ready, login, license; only the Ready
         * state starts a broadcast.
         */
        public void start() {
            isAutoReady = true;

            if (!isPreviewReady) {
                showPopTip("摄像头未准备好");
                return;
            }

            if (needNotLiving()) {
                return;
            }

            if (needLogin()) {
                return;
            }

            if (needAcceptLicense()) {
                return;
            }

            if (liveState == LiveState.Ready) {
                // The button stays disabled and the progress indicator visible until "didstart" or
                // an error event.
                live_btn.setEnabled(false);
                liveState = LiveState.Start;
                live_progress.setVisibility(View.VISIBLE);
                lockOri();
                startLiveTime = new Date();
                TerminalUserInfoResponse userInfo = (TerminalUserInfoResponse) UIEventManager.sharedInstance().get("cache.user_info");
                Integer tryFlag = (Integer) UIEventManager.sharedInstance().get("tryflag");
                // The limit comes from the user's live duration when user info is cached, and
                // trial mode overrides it with TRY_LIVE_DURATION.
                validLiveTimeSec = 0;
                if (userInfo != null) {
                    validLiveTimeSec = userInfo.getLiveDuration(); //直播时长限制
                }

                if (tryFlag != null && tryFlag == Const.TryFlag.Try.ordinal()) {
                    validLiveTimeSec = TRY_LIVE_DURATION;
                }

                UIEventManager.sharedInstance().sendEventAsyn("ui.live.start", null);
            }
        }

        public void lockOri()
        {
        }

        /**
         * Acts only in DidStart or Streaming, so a broadcast still starting cannot be stopped
         * here. The state goes back to Start to mark a transition until willstop and didstop
         * arrive.
         */
        public void stop() {
            if (liveState == LiveState.DidStart || liveState == LiveState.Streaming) {
                live_btn.setEnabled(false);
                liveState = LiveState.Start;
                live_progress.setVisibility(View.VISIBLE);
                UIEventManager.sharedInstance().sendEventAsyn("ui.live.stop", null);
            }
        }

        public boolean isLiving() {
            return liveState == LiveState.Start || liveState == LiveState.WillStart || liveState == LiveState.DidStart || liveState == LiveState.Streaming;
        }

        @Override
        public Boolean onEvent(UIEventManager host, String event, final Object data) {
            // A failed start resets the button, record tip and state to Ready and shows the
            // engine's message as a tip.
            if (event.equalsIgnoreCase("error.live.start")) {
                live_btn.setImageResource(R.drawable.live);
                record_tip.setBackgroundResource(R.drawable.record_tip_back);

                liveState = LiveState.Ready;
                live_btn.setEnabled(true);
                live_progress.setVisibility(View.GONE);
                showPopTip((String) data);
            } else if (event.equalsIgnoreCase("notify.live.event")) {
                // The payload is an array: the event name, then its data.
                Object[] objs = (Object[]) data;
                final String event_name = (String) objs[0];
                final Object event_data = objs[1];
                LiveActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Events that arrive after onDestroy are ignored.
                        if (isDestroy) {
                            return;
                        }

                        if (event_name.equalsIgnoreCase("preparing")) {
                            showPopTip("准备中");
                        } else if (event_name.equalsIgnoreCase("previewready")) {
                            // Only from this point can start() go ahead, and Focus gets its
                            // camera.
                            isPreviewReady = true;

                            focus.onCameraReady();
                        } else if (event_name.equalsIgnoreCase("preparedone")) {
                            resetPreviewSize();
                        } else if (event_name.equalsIgnoreCase("ready")) {
                            // Takes the preset from the stored settings, copies it into the
                            // activity's settings, sets Quality's default and resolution table,
                            // labels the preset matching the engine's current video bitrate, and
                            // then stores "auto" back as the preset.
                            Settings s_ready = (Settings) UIEventManager.sharedInstance().get("settings");
                            String key_ready = s_ready.qualityPreset;
                            settings.qualityPreset = key_ready;
                            LiveParameters p = CameraLive.sharedInstance().getLiveParameters();
                            quality.setDefaultQuality(presetNameTranslate(key_ready), p.video_bitrate + p.audio_bitrate);
                            quality.setResolution();
                            String qualityKey = getQuality(p.video_bitrate);

                            quality.updateInfo(presetNameTranslate(key_ready), bitrateMap.get(presetNameTranslate(qualityKey)));
                            s_ready.qualityPreset = "auto";

                            UIEventManager.sharedInstance().set("settings", s_ready);
                            resetPreviewSize();
                        } else if (event_name.equalsIgnoreCase("willstart")) {
                            isAutoReady =false;
                            showPopTip(null);
                            liveState = LiveState.WillStart;
                            live_btn.setImageResource(R.drawable.live_orange);
                            LiveParameters p = CameraLive.sharedInstance().getLiveParameters();
                            // With auto selected, the live key becomes the actual preset's name
                            // and the label shows the real bitrate sum; otherwise the live key is
                            // the idle choice.
                            if (quality.currentKey.equals("自适配")) {
                                quality.currentRateKbpsKey = presetNameTranslate(settings.qualityPreset);
                                quality.updateInfo(quality.currentKey, (p.video_bitrate + p.audio_bitrate));
                            } else {
                                quality.currentRateKbpsKey = quality.currentKey;
                                quality.updateInfo(quality.currentKey, quality.dataDic.get(quality.currentKey));
                            }
                        } else if (event_name.equalsIgnoreCase("didstart")) {
                            liveState = LiveState.DidStart;
                            // Re-enabling the button here lets the same tap now stop the
                            // broadcast.
                            live_btn.setEnabled(true);
                            live_progress.setVisibility(View.GONE);
                        } else if (event_name.equalsIgnoreCase("streaming")) {
                            liveState = LiveState.Streaming;
                            live_btn.setImageResource(R.drawable.live_red);
                            record_tip.setBackgroundResource(R.drawable.record_tip_back_red);
                        } else if (event_name.equalsIgnoreCase("willstop")) {
                            liveState = LiveState.WillStop;
                        } else if (event_name.equalsIgnoreCase("didstop")) {
                            // DidStop is immediately replaced by Ready, so the next start is
                            // allowed straight away.
                            liveState = LiveState.DidStop;
                            network_status_lbl.setVisibility(View.GONE);
                            live_btn.setImageResource(R.drawable.live);
                            record_tip.setBackgroundResource(R.drawable.record_tip_back);
                            liveState = LiveState.Ready;
                            live_btn.setEnabled(true);
                            live_progress.setVisibility(View.GONE);
                            quality.updateInfo(quality.currentKey, quality.dataDic.get(quality.currentKey));
                        } else if (event_name.equalsIgnoreCase("needrecharge")) {
                            showPopTip("直播时长已用完");
                        } else if (event_name.equalsIgnoreCase("needstop")) {
                            showPopTip("直播已被停止");
                        } else if (event_name.equalsIgnoreCase("error") ||
                                event_name.equalsIgnoreCase("licenseexpired") ||
                                event_name.equalsIgnoreCase("licenseinvalid")) {
                            network_status_lbl.setVisibility(View.GONE);
                            live_btn.setImageResource(R.drawable.live);
                            record_tip.setBackgroundResource(R.drawable.record_tip_back);
                            liveState = LiveState.Ready;
                            live_btn.setEnabled(true);
                            live_progress.setVisibility(View.GONE);
                            // License errors have fixed tips ("invalid" and "expired"); other
                            // errors show the engine's text when it is a String, or "直播已停止" (live
                            // stopped).
                            if (event_name.equalsIgnoreCase("licenseinvalid")) {
                                showPopTip("授权码无效");
                            } else if (event_name.equalsIgnoreCase("licenseexpired")) {
                                showPopTip("授权码已过期");
                            } else if (event_data != null && event_data instanceof String) {
                                String eventDataTxt = (String) event_data;
                                showPopTip(eventDataTxt, Color.RED);
                            } else {
                                showPopTip("直播已停止", Color.RED);
                            }
                        } else if (event_name.equalsIgnoreCase("info")) {
                            EncodeInfo info = (EncodeInfo) event_data;

                            // Statistics are shown only while the time limit has not been passed;
                            // checkLiveDuration stops the broadcast otherwise.
                            if (checkLiveDuration()) {
                                encodeInfoToUI(info);
                            }
                        } else if (event_name.equalsIgnoreCase("recordid")) {
                            Log.d("LiveActivity", "on recordid event : " + ((Long) event_data).toString());
                        }
                    }
                });
            }
            return null;
        }

        /**
         * Formats engine statistics for the labels and updates the network status, the quality tip
         * and the info text on the UI thread.
         */
        void encodeInfoToUI(final EncodeInfo info) {
            long liveSec;
            if (startLiveTime == null) {
                liveSec = 0;
            } else {
                liveSec = new Date().getTime() - startLiveTime.getTime();
            }

            final float target_video_bitrate_rate = info.target_video_bitrate_rate;
            final int encode_fps = info.encode_fps;
            final int media_bitrate = info.media_bitrate;
            final int network_avg_bitrate = info.network_avg_bitrate;
            final int write_bitrate = info.write_bitrate;
            final int video_buffer_data_length = info.video_buffer_data_length;
            final float video_encode_fps = info.video_encode_fps;
            final int audio_buffer_data_length = info.audio_buffer_data_length;
            final float audio_encode_fps = info.audio_encode_fps;
            final int drop_data_ms = info.drop_data_ms;
            final float buffer_remaining_rate = info.buffer_remaining_rate;

            // Time is "HH:MM:SS" only from one hour on, e.g. 3725 s gives "01:02:05"; below an
            // hour it is "MM:SS".
            final int sec = (int) (liveSec / 1000);
            final int minute = sec / 60;
            final int hour = minute / 60;

            final String textSec = ((hour > 0) ? (new StringBuilder().append(String.format("%02d", hour)).append(":").toString()) : "") +
                    new StringBuilder().append(String.format("%02d", (minute % 60))).append(":").toString() +
                    new StringBuilder().append(String.format("%02d", (sec % 60))).toString();

            // Shows elapsed time, average network bitrate / 1024, and encode speed as a percentage
            // of target fps capped at 100, e.g. 24 of 25 fps gives 96%.
            final String infoLive = textSec + "," + String.format("%1.1f", network_avg_bitrate / 1024.0) + "kbps(" + Math.min(100, (int) (video_encode_fps / (float) encode_fps * 100)) + "%)";
            final String strMediaBitrate = String.format("%1.1f", media_bitrate / 1024.0);
            final String strVideoBufferLen = String.format("%1.1f", (video_buffer_data_length / 1024.0));
            final String strAudioBufferLen = String.format("%1.1f", (audio_buffer_data_length / 1024.0));
            final String infoEx = "帧率: " + encode_fps + "目标码率: " + strMediaBitrate + "kbps\n" +
                    "视频编码速度: " + (int) (video_encode_fps) + "fps ; 音频编码速度: " + (int) (audio_encode_fps) + "Hz ; \n" +
                    "视频缓冲: " + strVideoBufferLen + "KB音频缓冲: " + strAudioBufferLen + "KB\n" +
                    "发送速度: " + String.format("%1.1f", (write_bitrate / 1024.0 / 8.0)) + "KB/s";
            LiveActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Integer tag = (Integer) live_info_lbl.getTag();

                    // The status label is shown only in Streaming or Start.
                    if (liveState == LiveState.Streaming || liveState == LiveState.Start) {
                        network_status_lbl.setVisibility(View.VISIBLE);

                        if (keepCount > 0) {
                            --keepCount;
                        } else {
                            keepCount = 3;

                            // Red "too slow" when the network carries under a tenth of the media
                            // bitrate with under 10% buffer left; orange "stutter" on a drop value
                            // that differs from the last one; otherwise green.
                            if (network_avg_bitrate < media_bitrate * 0.1 && buffer_remaining_rate < 0.1) {
                                network_status_lbl.setBackgroundResource(R.drawable.network_status_bkg_red);
                                network_status_lbl.setText("网络太慢");
                            } else if (drop_data_ms > 0 && drop_data_ms != pre_drop_data_ms) {
                                network_status_lbl.setBackgroundResource(R.drawable.network_status_bkg_orange);
                                network_status_lbl.setText("网络卡顿");
                            } else {
                                network_status_lbl.setBackgroundResource(R.drawable.network_status_bkg_green);
                                network_status_lbl.setText("网络通畅");
                            }

                            // The "device too slow" warning appears after three consecutive rounds
                            // of either an fps shortfall or writes over twice the network rate
                            // with a nearly full buffer; any good round resets the count.
                            if (video_encode_fps < encode_fps || (write_bitrate > network_avg_bitrate * 2 && buffer_remaining_rate < 0.1)) {
                                ++performenceCount;
                                if (performenceCount >= 3) {
                                    network_status_lbl.setBackgroundResource(R.drawable.network_status_bkg_red);
                                    network_status_lbl.setText("机器性能不足");
                                }
                            } else {
                                performenceCount = 0;
                            }
                        }
                    }

                    pre_drop_data_ms = drop_data_ms;

                    if (target_video_bitrate_rate < 0.5) {
                        // Suggests a quality below half the target rate: useKB = rate * media /
                        // 1024 / 8, compared with each preset's video_bitrate / 8 against 0.8 *
                        // useKB. E.g. rate 0.4 and media 2048000 give useKB 100; medium at 500
                        // gives 62.5 < 80, high at 800 gives 100 > 80, so "标清".
                        double useKB = target_video_bitrate_rate * media_bitrate / 1024.0 / 8.0;
                        Settings s = (Settings) UIEventManager.sharedInstance().get("settings");
                        EncodeParameters epMedium = s.qualityPresetDic.get("medium");
                        EncodeParameters epHigh = s.qualityPresetDic.get("high");
                        EncodeParameters epHighHigh = s.qualityPresetDic.get("superhigh");
                        String currentQuality = "流畅";
                        currentQuality = epMedium.video_bitrate / 8 > useKB * 0.8 ? "流畅" :
                                epHigh.video_bitrate / 8 > useKB * 0.8 ? "标清" :
                                        epHighHigh.video_bitrate / 8 > useKB * 0.8 ? "高清" :
                                                epHighHigh.video_bitrate / 8 <= useKB * 0.8 ? "超清" : "流畅";

                        live_network_tip_lbl.setText("网速太慢，建议使用" + currentQuality + "质量");
                        // The countdown restarts only once it has run out, so a steady slowdown
                        // keeps the tip on for five of every six info events.
                        if (showTip == 0) {
                            showTip = 5;
                        }
                    } else if (target_video_bitrate_rate < 0.9) {
                        live_network_tip_lbl.setText("网速太慢，画质下降");
                        if (showTip == 0) {
                            showTip = 5;
                        }
                    }

                    if (showTip > 0) {
                        --showTip;
                        live_network_tip_lbl.setVisibility(View.VISIBLE);
                    } else {
                        live_network_tip_lbl.setVisibility(View.GONE);
                    }

                    // Tag 1 from the info label's tap toggle adds the extended statistics.
                    if (tag != null && tag == 1) {
                        live_info_lbl.setText(infoLive + "\n" + infoEx);
                    } else {
                        live_info_lbl.setText(infoLive);
                    }
                }
            });
        }

        @Override
        public Object onGet(UIEventManager host, String name) {
            return null;
        }

        @Override
        public Boolean onSet(UIEventManager host, String name, Object newValue) {
            return null;
        }
    }

    /**
     * Live states; isLiving treats Start, WillStart, DidStart and Streaming as a broadcast in
     * progress.
     */
    enum LiveState {
        Ready,
        Start,
        WillStart,
        DidStart,
        Streaming,
        Stop,
        WillStop,
        DidStop,
    }

    /**
     * Shows which microphone is in use: Bluetooth SCO is checked before a wired headset, and the
     * label is hidden for the built-in microphone. init registers this receiver for SCO state and
     * headset plug broadcasts.
     */
    class AudioSource extends BroadcastReceiver {
        public Button audioSourceView;

        public void init(Button audioSourceView) {
            this.audioSourceView = audioSourceView;
            audioSourceView.setTextColor(Color.WHITE);
            audioSourceView.setPadding(0, 0, dip2px(LiveActivity.this, 5), 0);
            audioSourceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);

            float r = dip2px(LiveActivity.this, 10);
            RoundRectShape rr = new RoundRectShape(new float[]{r, r, r, r, r, r, r, r},
                    null, null);
            ShapeDrawable dra = new ShapeDrawable(rr);
            dra.getPaint().setColor(0x33000000);

            audioSourceView.setBackground(dra);

            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am.isBluetoothScoOn()) {
                setText("当前使用蓝牙音源", R.drawable.bluetooth);
            } else if (am.isWiredHeadsetOn()) {
                setText("当前使用外接音源", R.drawable.mic_plug);
            } else {
                this.audioSourceView.setVisibility(View.GONE);
            }

            registerReceiver(this, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }

        /**
         * Both conversions round to the nearest integer, e.g. at density 3, 10 dip is 30 px, and 5
         * dip at 2.625 gives 13.6, which becomes 13.
         */
        public int px2dip(Context ctx, float pxValue) {
            final float scale = ctx.getResources().getDisplayMetrics().density;
            return (int) (pxValue / scale + 0.5f);
        }

        public int dip2px(Context ctx, float dipValue) {
            final float scale = ctx.getResources().getDisplayMetrics().density;
            return (int) (dipValue * scale + 0.5f);
        }

        /**
         * Makes the label visible with the text and a 15 dip square icon on its left.
         */
        public void setText(String txt, int iconId) {
            this.audioSourceView.setVisibility(View.VISIBLE);
            this.audioSourceView.setText(txt);
            Drawable d = getResources().getDrawable(iconId);
            d.setBounds(0, 0, dip2px(LiveActivity.this, 15), dip2px(LiveActivity.this, 15));
            this.audioSourceView.setCompoundDrawables(d, null, null, null);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Either broadcast triggers the same check of the audio manager state, so the label
            // follows the current input whichever event fired.
            switch (action) {
                case Intent.ACTION_HEADSET_PLUG:
                case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED:
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (am.isBluetoothScoOn()) {
                        setText("当前使用蓝牙音源", R.drawable.bluetooth);
                    } else if (am.isWiredHeadsetOn()) {
                        setText("当前使用外接音源", R.drawable.mic_plug);
                    } else {
                        this.audioSourceView.setVisibility(View.GONE);
                    }

                    break;
            }

        }
    }

    /**
     * Updates the battery percentage and the HH:mm clock label on each battery broadcast, so the
     * clock refreshes only when a battery broadcast arrives.
     */
    class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

                int current = intent.getIntExtra("level", 0);//获得当前电量

                int total = intent.getIntExtra("scale", 100);//获得手机总电量

                TextView tipView = ((TextView) findViewById(R.id.batteryTxt));
                // Integer percentage, e.g. level 37 of scale 50 gives 74%.
                tipView.setText((current * 100 / total) + "%");
                tipView = ((TextView) findViewById(R.id.time_lbl));
                tipView.setText(new SimpleDateFormat("HH:mm").format(new Date()));

            }
        }
    }
}
