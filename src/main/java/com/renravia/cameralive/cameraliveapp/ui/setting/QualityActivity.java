/*
 * Shows the streaming quality settings screen and writes each choice into the shared Settings
 * object held by UIEventManager. Setup loads the preference XML, fills summaries from the preset
 * table and sets each check box from Settings. A single click listener then updates Settings and
 * keeps the preset boxes mutually exclusive through checkQuality. As an event receiver, the
 * activity handles network test results: it measures the RTMP upload speed off the main thread and
 * picks a preset on the UI thread. Back goes to the live screen or the settings screen, depending
 * on the isLive extra.
 */
package com.renravia.cameralive.cameraliveapp.ui.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.cameraliveapp.model.Settings;
import com.renravia.cameralive.cameraliveapp.ui.LiveActivity;
import com.renravia.cameralive.entity.EncodeParameters;
import com.renravia.cameralive.entity.LiveParameters;

public class QualityActivity extends PreferenceActivity implements UIEventManager.IUIEventReceiver {

    /**
     * Taken from the launching intent. It decides where Back goes and is passed on unchanged to
     * UserQualityActivity.
     */
    boolean isLive = false;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Intent intent = getIntent();
        // Read before the screen is built. It defaults to false when the extra is absent, so Back
        // then returns to SettingsActivity.
        isLive = intent.getBooleanExtra("isLive", false);
        setupSimplePreferencesScreen();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isLive) {
                Intent intent = new Intent(this, LiveActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
            }
            // This screen is left, and returning true consumes Back, so the default back handling
            // does not run after the explicit navigation.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Object onGet(UIEventManager manager, String path) {
        return null;
    }

    @Override
    public Boolean onSet(UIEventManager manager, String path, Object newData) {
        return null;
    }

    @Override
    public Boolean onEvent(UIEventManager manager, String path, final Object data) {
        // Paths are compared ignoring case. A success event carries the RTMP URL as its data, and
        // the speed is measured against that URL here rather than taken from the event.
        if (path.equalsIgnoreCase("data.setting.network_test")) {
            // When the test was cancelled, the event is reported as handled and no measurement
            // starts.
            if (cancelNetworkTest) {
                return true;
            }
            final String rtmp = (String) data;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    // Runs on the background thread before the measurement and writes the
                    // refresh_quality key as null through the shared manager.
                    UIEventManager.sharedInstance().set("refresh_quality", null);
                    // The measurement blocks, which is why it sits in doInBackground. The result
                    // is in bytes per second, and dividing by 1024 gives the KB/s used in the
                    // comparisons and in the summary.
                    double bytePerSec = LiveParameters.getRtmpNetworkSpeedBytePerSec(rtmp);
                    final double kbps = bytePerSec / 1024;
                    // The dialog, the preferences and Settings are touched only on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (networkTestDialog != null) {
                                networkTestDialog.hide();
                                networkTestDialog = null;
                            }
                            Settings settings = (Settings) UIEventManager.sharedInstance().get("settings");
                            EncodeParameters medium = settings.qualityPresetDic.get("medium");
                            EncodeParameters high = settings.qualityPresetDic.get("high");
                            EncodeParameters superhighEnc = settings.qualityPresetDic.get("superhigh");
                            // Checked again after the measurement, because cancellation can happen
                            // while the test runs. In that case the dialog is still dismissed, but
                            // Settings and the summary are left unchanged.
                            if (cancelNetworkTest) {
                                return;
                            }
                            // pick the highest preset whose video bitrate fits in 80% of the measured speed
                            if (medium.video_bitrate/8 > kbps * 0.8) {
                                settings.qualityPreset = "low";
                                checkQuality(3);
                            } else if (high.video_bitrate/8 > kbps * 0.8) {
                                settings.qualityPreset = "medium";
                                checkQuality(2);
                            } else if (superhighEnc.video_bitrate/8 > kbps * 0.8) {
                                settings.qualityPreset = "high";
                                checkQuality(1);
                            }else if (superhighEnc.video_bitrate/8 <= kbps * 0.8) {
                                settings.qualityPreset = "superhigh";
                                checkQuality(0);
                            }
                            else {
                                settings.qualityPreset = "low";
                                checkQuality(3);
                            }
                            // The modified Settings object is written back through the shared
                            // manager. The auto_quality summary then shows the measured speed to
                            // one decimal place.
                            UIEventManager.sharedInstance().set("settings", settings);
                            Preference p = findPreference("auto_quality");
                            if (p!=null) {
                                p.setSummary(String.format("当前速度：%1.1f KB/s", kbps));
                            }
                        }
                    });
                    return null;
                }
            }.execute();
        } else if (path.equalsIgnoreCase("error.setting.network_test")) {
            // Error path: the data, when not null, is the message shown under auto_quality, and a
            // null message falls back to a fixed text. Like the success path, it dismisses any
            // open test dialog on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (networkTestDialog != null) {
                        networkTestDialog.hide();
                        networkTestDialog = null;
                    }
                    Preference p =   findPreference("auto_quality");
                    String str;
                    if (p!=null) {
                        str = (String) data;
                        if (str == null) {
                            str = "未能完成测试，请检查网络。";
                        }
                        p.setSummary(str);
                    }
                }
            });
        }
        return null;
    }

    /**
     * Dialog shown during the network test. Both result paths hide it and clear the reference,
     * checking for null first.
     */
    AlertDialog networkTestDialog;
    /**
     * When true, a network test result neither starts a measurement nor changes the preset.
     */
    boolean cancelNetworkTest;
    /**
     * Attached to each preference bound in setupSimplePreferencesScreen, and dispatches on the
     * preference key, ignoring case. Each of the five choice branches checks its own box, unchecks
     * the others and stores the preset name in Settings. Returning true marks the click as
     * handled.
     */
    private Preference.OnPreferenceClickListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            String key = preference.getKey();
            if (key.equalsIgnoreCase("auto_quality")) {
                // Index 5 of checkQuality is auto_quality. This branch only records auto as the
                // preset and starts no speed test itself.
                checkQuality(5);
                Settings settings = (Settings) UIEventManager.sharedInstance().get("settings");
                settings.qualityPreset = "auto";
                UIEventManager.sharedInstance().set("settings", settings);
            } else if (key.equalsIgnoreCase("superhigh_preset")) {
                checkQuality(0);
                Settings settings = (Settings) UIEventManager.sharedInstance().get("settings");
                settings.qualityPreset = "superhigh";
                UIEventManager.sharedInstance().set("settings", settings);
            }else if (key.equalsIgnoreCase("high_preset")) {
                checkQuality(1);
                Settings settings = (Settings) UIEventManager.sharedInstance().get("settings");
                settings.qualityPreset = "high";
                UIEventManager.sharedInstance().set("settings", settings);
            } else if (key.equalsIgnoreCase("medium_preset")) {
                checkQuality(2);
                Settings settings = (Settings) UIEventManager.sharedInstance().get("settings");
                settings.qualityPreset = "medium";
                UIEventManager.sharedInstance().set("settings", settings);
            } else if (key.equalsIgnoreCase("low_preset")) {
                checkQuality(3);
                Settings settings = (Settings) UIEventManager.sharedInstance().get("settings");
                settings.qualityPreset = "low";
                UIEventManager.sharedInstance().set("settings", settings);
            } else if (key.equalsIgnoreCase("manual_quality")) {
                // Asks for confirmation before opening the manual editor. Nothing happens if the
                // dialog is dismissed without pressing the positive button.
                AlertDialog alertDialog = new AlertDialog.Builder(QualityActivity.this)
                        .setTitle("提示")
                        .setMessage("非专业人员请勿修改直播参数")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Settings settings = (Settings) UIEventManager.sharedInstance().get("settings");
                                // Only auto is turned into manual; a fixed preset name stays as it
                                // is while the editor opens.
                                if (settings.qualityPreset.equalsIgnoreCase("auto")) {
                                    settings.qualityPreset = "manual";
                                    UIEventManager.sharedInstance().set("settings", settings);
                                }
                                Intent intent = new Intent(QualityActivity.this, UserQualityActivity.class);
                                intent.putExtra("isLive", isLive);
                                startActivity(intent);
                            }
                        }).create();
                alertDialog.show();
            } else if (key.equalsIgnoreCase("audio_enhancement")) {
                // The click listener runs after the box has toggled, so isChecked is already the
                // new value.
                CheckBoxPreference box = (CheckBoxPreference) preference;
                Settings settings = (Settings) UIEventManager.sharedInstance().get("settings");
                settings.liveParameters.audio_volume_enhancement = box.isChecked();
                UIEventManager.sharedInstance().set("settings", settings);
            } else if (key.equalsIgnoreCase("save_to_local")) {
                CheckBoxPreference box = (CheckBoxPreference) preference;
                Settings settings = (Settings) UIEventManager.sharedInstance().get("settings");
                // the LIVE_MODE_LOCAL bit of live_mode enables saving to local storage
                settings.liveParameters.live_mode = box.isChecked() ? LiveParameters.LIVE_MODE_SERVER_LOCAL : LiveParameters.LIVE_MODE_SERVER;
                UIEventManager.sharedInstance().set("settings", settings);
            } else if (key.equalsIgnoreCase("video_hardware_encode")) {
                CheckBoxPreference box = (CheckBoxPreference) preference;
                Settings settings = (Settings) UIEventManager.sharedInstance().get("settings");
                settings.liveParameters.video_hardware_encode = box.isChecked();
                UIEventManager.sharedInstance().set("settings", settings);
            }
            return true;
        }
    };

    /**
     * Checks only the box at index i and unchecks every other one found, so an index outside 0–5
     * unchecks them all. Slot 4 is null and skipped. The order must match the indexes used by the
     * listener and the network test: 0 superhigh, 1 high, 2 medium, 3 low, 5 auto.
     */
    private void checkQuality(int i) {
        String[] keys = {"superhigh_preset", "high_preset", "medium_preset", "low_preset", null, "auto_quality"};
        for (int k = 0; k < keys.length; k++) {
            // Keys missing from the inflated screen give null and are skipped.
            Preference p = keys[k] == null ? null : findPreference(keys[k]);
            if (p != null) {
                ((CheckBoxPreference) p).setChecked(k == i);
            }
        }
    }

    private void initPrefrences() {
    }

    private void setupSimplePreferencesScreen() {
        // Must run before any findPreference call below, otherwise each lookup returns null.
        addPreferencesFromResource(R.xml.pref_quality);
        initPrefrences();

        // Settings is read once here and only read; this method writes nothing back.
        Settings settings = (Settings) UIEventManager.sharedInstance().get("settings");

        Preference p;

        p = findPreference("video_hardware_encode");
        if (p!=null) {
            // bindPreferenceSummaryToValue first sets the box from the default shared preferences,
            // and the setChecked that follows overrides it with the Settings value. The same order
            // is used for every box below and must be kept.
            bindPreferenceSummaryToValue(p);
            ((CheckBoxPreference) p).setChecked(settings.liveParameters.video_hardware_encode);
        }


        p = findPreference("auto_quality");
        if (p!=null) {
            p.setSummary("直播前测试网速，并为您选择适合的质量配置");
            bindPreferenceSummaryToValue(p);
            ((CheckBoxPreference) p).setChecked(settings.qualityPreset!=null && settings.qualityPreset.equalsIgnoreCase("auto"));
        }
        p = findPreference("superhigh_preset");
        if (p!=null) {
            String summary = "";
            if (settings.qualityPresetDic.containsKey("superhigh")) {
                EncodeParameters enc = settings.qualityPresetDic.get("superhigh");
                // The summary is the resolution, a space, then video plus audio bitrate divided by
                // 8. For example, 800 + 64 gives "108KB/s", and the advice text is appended with
                // no separator. A preset missing from the table gets only the advice text.
                summary = enc.video_resolution.toString() + " " + (enc.video_bitrate + enc.audio_bitrate)/8 + "KB/s";
            }
            p.setSummary(summary+"建议3G/4G/高速WIFI下使用");
            bindPreferenceSummaryToValue(p);
            ((CheckBoxPreference) p).setChecked(settings.qualityPreset!=null && settings.qualityPreset.equalsIgnoreCase("superhigh"));
        }
        p = findPreference("high_preset");
        if (p!=null) {
            String summary = "";
            if (settings.qualityPresetDic.containsKey("high")) {
                EncodeParameters enc = settings.qualityPresetDic.get("high");
                summary = enc.video_resolution.toString() + " " + (enc.video_bitrate + enc.audio_bitrate)/8 + "KB/s";
            }
            p.setSummary(summary+"建议3G/4G/高速WIFI下使用");
            bindPreferenceSummaryToValue(p);
            ((CheckBoxPreference) p).setChecked(settings.qualityPreset!=null && settings.qualityPreset.equalsIgnoreCase("high"));
        }
        p = findPreference("medium_preset");
        if (p!=null) {
            String summary = "";
            if (settings.qualityPresetDic.containsKey("medium")) {
                EncodeParameters enc = settings.qualityPresetDic.get("medium");
                summary = enc.video_resolution.toString() + " " + (enc.video_bitrate + enc.audio_bitrate)/8 + "KB/s";
            }
            p.setSummary(summary+"建议3G/普通WIFI下使用");
            bindPreferenceSummaryToValue(p);
            ((CheckBoxPreference) p).setChecked(settings.qualityPreset!=null && settings.qualityPreset.equalsIgnoreCase("medium"));
        }
        p = findPreference("low_preset");
        if (p!=null) {
            String summary = "";
            if (settings.qualityPresetDic.containsKey("low")) {
                EncodeParameters enc = settings.qualityPresetDic.get("low");
                summary = enc.video_resolution.toString() + " " + (enc.video_bitrate + enc.audio_bitrate)/8 + "KB/s";
            }
            p.setSummary(summary+"建议网络较差的情况下使用");
            bindPreferenceSummaryToValue(p);
            ((CheckBoxPreference) p).setChecked(settings.qualityPreset!=null && settings.qualityPreset.equalsIgnoreCase("low"));
        }
        p = findPreference("manual_quality");
        if (p!=null) {
            // Shows the parameters currently in use, in the same format as the preset summaries.
            // This entry has no checked state to restore.
            EncodeParameters encoder = settings.liveParameters;
            String summary = encoder.video_resolution.toString() + " " + (encoder.video_bitrate + encoder.audio_bitrate)/8 + "KB/s";
            p.setSummary(summary);
            bindPreferenceSummaryToValue(p);
        }
        p = findPreference("audio_enhancement");
        if (p!=null) {
            bindPreferenceSummaryToValue(p);
            ((CheckBoxPreference) p).setChecked(settings.liveParameters.audio_volume_enhancement);
        }
        p = findPreference("save_to_local");
        if (p!=null) {
            // The checked state comes from the LIVE_MODE_LOCAL bit of live_mode, which the click
            // handler sets or clears.
            bindPreferenceSummaryToValue(p);
            ((CheckBoxPreference) p).setChecked((settings.liveParameters.live_mode&LiveParameters.LIVE_MODE_LOCAL)!=0);
        }
    }

    /**
     * Attaches the shared click listener to the preference and, for check boxes,
     * initialises the checked state from the default shared preferences.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceClickListener(sBindPreferenceSummaryToValueListener);
        // Keys absent from the shared preferences read as false. setupSimplePreferencesScreen
        // overwrites this state from Settings right after each call.
        if (preference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) preference).setChecked(PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                    .getBoolean(preference.getKey(), false));
        }
    }
}
