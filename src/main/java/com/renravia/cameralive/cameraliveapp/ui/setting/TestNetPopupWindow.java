/*
 * Runs a performance test for the current live room as soon as the popup is built, then shows the
 * measured speed and a recommended quality. The constructor inflates and configures the popup and
 * then calls test. test reads the current room from LocalCache, disables the button and asks
 * SLiveController to measure. Its callback turns the upload rate and pixel throughput into encode
 * parameters. getQuality finds the preset in the shared settings that has the same video bitrate,
 * passes that label to the listener, and shows it through setMessage, which posts each text change
 * to the UI thread.
 */
package com.renravia.cameralive.cameraliveapp.ui.setting;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renravia.cameralive.SLiveController;
import com.renravia.cameralive.biz.LiveParametersGenerator;
import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.cameraliveapp.bizcontroller.util.AppQualityPresetGenerator;
import com.renravia.cameralive.cameraliveapp.model.Settings;
import com.renravia.cameralive.cameraliveapp.service.LocalCache;
import com.renravia.cameralive.entity.EncodeParameters;
import com.renravia.cameralive.service.model.server.LiveRoomEntity;

public class TestNetPopupWindow extends PopupWindow {

    private Button btn_sure;
    private TextView message;
    private View mMenuView;

    /**
     * Receives the recommended quality label. It is called directly on the thread that delivers
     * the performance callback and is not posted to the UI thread.
     */
    public interface OnTestRecommendListener {
        void getRecommendTxt(String quality);
    }

    public TestNetPopupWindow(final Activity context, OnTestRecommendListener onTestRecommendListener) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.popupwindow_network_test, null);
        message = (TextView) mMenuView.findViewById(R.id.message);
        btn_sure = (Button) mMenuView.findViewById(R.id.button);

        btn_sure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        this.setContentView(mMenuView);
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        this.setBackgroundDrawable(dw);
        // On ACTION_UP, a touch above the top of pop_layout dismisses the popup. Returning true
        // marks every touch delivered to this view as handled.
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int height = mMenuView.findViewById(R.id.pop_layout)
                        .getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });
        // The measurement starts right away, so building the popup is enough to start a test.
        test(context, onTestRecommendListener);
    }

    /**
     * Can be called from the test callback thread because the text is set inside runOnUiThread.
     */
    void setMessage(Activity context, final String msg) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView message = (TextView) mMenuView.findViewById(R.id.message);
                message.setText(msg);
            }
        });
    }

    void test(final Activity context, final OnTestRecommendListener onTestRecommendListener) {
        setMessage(context, "测试中...");

        LiveRoomEntity room = new LocalCache(context).getCurrentRoom();
        if (room != null) {
            // The button is disabled while the test runs and is enabled again in the callback. If
            // no room is set, the method returns early and the button stays enabled.
            mMenuView.findViewById(R.id.button).setEnabled(false);
        } else {
            // the test runs against the current room's server
            setMessage(context, "请先设置当前直播间");
            return;
        }

        SLiveController.sharedInstance().getEncodeParametersByTesting(
                room.getRoomID(), null, new LiveParametersGenerator.IPerformenceResultCallback() {
                @Override
                public void onPerformenceResult(long up_bytes_per_sec, long pixel_per_ms) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMenuView.findViewById(R.id.button).setEnabled(true);
                        }
                    });

                    // Only the case where both values are negative counts as a failure. If just
                    // one of them is negative, the result still goes through preset generation.
                    if (up_bytes_per_sec < 0 && pixel_per_ms < 0) {
                        setMessage(context, "未能完成测试");
                    } else {
                        AppQualityPresetGenerator generator = new AppQualityPresetGenerator(true);
                        // The generator takes the upload rate in KB/s. For example, 128000 bytes/s
                        // becomes 125.0.
                        EncodeParameters ep = generator.encodeParametersBy(pixel_per_ms, up_bytes_per_sec / 1024.0);
                        String quality = getQuality(ep.video_bitrate);
                        onTestRecommendListener.getRecommendTxt(quality);
                        // The displayed speed converts bytes to kilobits: 128000 bytes/s gives 125
                        // KB/s, times 8, which is "1000.00 kbps".
                        setMessage(context, "网速：" + String.format("%.2f", 1.0 * up_bytes_per_sec / 1024 * 8) + " kbps" + "\n推荐编码参数：" + quality);
                    }
                }
            }
        );
    }

    /**
     * Maps a preset key, ignoring case, to its display label. An unknown key gives an empty
     * string.
     */
    private String presetNameTranslate(String presetName) {
        String n = "";
        if (presetName.equalsIgnoreCase("superhigh")) {
            n = "超清";
        } else if (presetName.equalsIgnoreCase("high")) {
            n = "高清";
        } else if (presetName.equalsIgnoreCase("medium")) {
            n = "标清";
        } else if (presetName.equalsIgnoreCase("low")) {
            n = "流畅";
        } else if (presetName.equalsIgnoreCase("novideo")) {
            n = "无视频";
        } else if (presetName.equalsIgnoreCase("manual")) {
            n = "自定义";
        }
        return n;
    }

    /**
     * Returns the label of the first preset in the "settings" key set, in iteration order, whose
     * video bitrate equals curBitrate exactly. If none matches, the default is the same label
     * presetNameTranslate gives for "low". A bitrate that falls between two presets is therefore
     * shown as the low preset.
     */
    private String getQuality(int curBitrate) {
        String quality = "流畅";
        Settings settings = (Settings) UIEventManager.sharedInstance().get("settings");
        for (String presetName : settings.qualityPresetDic.keySet()) {
            EncodeParameters ep = settings.qualityPresetDic.get(presetName);
            if (ep.video_bitrate == curBitrate) {
                quality = presetNameTranslate(presetName);
                break;
            }
        }
        return quality;
    }
}
