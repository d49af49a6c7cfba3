/*
 * Shows an editable list of encoding options (preset, one or two resolutions, frame rate, video
 * and audio bitrate, audio sample rate) and writes the chosen values back into the shared Settings
 * object each time the screen pauses. On start, initPrefrences copies settings.liveParameters into
 * the default SharedPreferences, fills each ListPreference with choices from EncodeParameters, and
 * binds each one so its stored value and summary agree. Two listeners keep the screen consistent:
 * the change listener rewrites summaries and turns video options on or off, and the click listener
 * switches the preset to manual when any other list is clicked. Values are stored as strings, and
 * a resolution is stored as four numbers joined by "x", which onPause splits apart again.
 */
package com.renravia.cameralive.cameraliveapp.ui.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp._BuildConfig;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.cameraliveapp.model.Settings;
import com.renravia.cameralive.entity.EncodeParameters;

import java.util.ArrayList;
import java.util.List;


/**
 * Preference screen for manual quality settings; the Settings object it reads and writes is shared
 * with other screens through UIEventManager under the key "settings".
 */
public class UserQualityActivity extends PreferenceActivity {

    /**
     * Taken from the launching intent and handed back unchanged to QualityActivity when the user
     * presses back.
     */
    private boolean isLive = false;

    /**
     * Runs when a preference is clicked, before any new value is chosen. Clicking any list other
     * than the preset list moves the preset to "manual" and shows the manual label, so the preset
     * no longer claims to describe the values being edited.
     */
    private Preference.OnPreferenceClickListener sBindPreferenceSummaryToValueClickListener = new Preference.OnPreferenceClickListener() {


        @Override
        public boolean onPreferenceClick(Preference preference) {

            // The do/while(false) acts as a block that break can leave early; it never loops.
            do {
                if (!(preference instanceof ListPreference))
                    break;

                String key = preference.getKey();
                if (key.equalsIgnoreCase("quality_preset"))
                    break;

                // Null when the preset list is not in the screen; initPrefrences removes its
                // category at the end, and the null check allows for that.
                ListPreference presetSelect = (ListPreference) findPreference("quality_preset");
                if (presetSelect != null) {
                    presetSelect.setValue("manual");
                    String valName = presetNameTranslate("manual");
                    presetSelect.setSummary(valName);
                }

            } while (false);

            return true;
        }
    };

    /**
     * Keeps each preference's summary in step with its value and applies side effects per key. It
     * always returns true, so every change is accepted and saved. bindPreferenceSummaryToValue
     * also calls it directly with the stored string to set the starting summary.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            CharSequence stringDisplay = stringValue;

            String key = preference.getKey();
            if (preference instanceof ListPreference) {

                ListPreference listPreference = (ListPreference) preference;
                // Position of the value among the list's entry values, or -1 when it is not one of
                // them; the summary choice below depends on this.
                int index = listPreference.findIndexOfValue(stringValue);

                if (key.equalsIgnoreCase("quality_preset")) {
                    // Picking the manual preset loads the current liveParameters into storage and
                    // refreshes the summaries of the individual lists through setPrefrencesValue.
                    if (stringValue.equalsIgnoreCase("manual")) {
                        Settings settings = (Settings) UIEventManager.sharedInstance().get("settings");
                        setPrefrencesValue(settings.liveParameters);
                    } else if (stringValue.equalsIgnoreCase("auto")) {

                    }
                }

                // A video bitrate of 0 is the "no video" choice that initPrefrences puts first in
                // the list, so resolution and frame rate are greyed out; any other bitrate turns
                // them back on. The second resolution may be absent, hence its null checks.
                if (key.equalsIgnoreCase("video_bitrate")) {
                    int value_int = Integer.valueOf(stringValue);
                    ListPreference resolutionPreference = (ListPreference) findPreference("video_resolution");
                    ListPreference resolution2Preference = (ListPreference) findPreference("video_resolution_1");
                    ListPreference fpsPreference = (ListPreference) findPreference("video_fps");
                    if (value_int == 0) {
                        resolutionPreference.setEnabled(false);
                        if (resolution2Preference != null) resolution2Preference.setEnabled(false);
                        fpsPreference.setEnabled(false);
                    } else {
                        resolutionPreference.setEnabled(true);
                        if (resolution2Preference != null) resolution2Preference.setEnabled(true);
                        fpsPreference.setEnabled(true);
                    }
                }

                // A bitrate that is not among the entries gets a made-up label instead; for
                // example 1200 is shown as "150 KB/s(1200 kbps)", where 1200 / 8 = 150 uses
                // integer division.
                if (index < 0 && (key.equalsIgnoreCase("video_bitrate") || key.equalsIgnoreCase("audio_bitrate"))) {
                    int value_int = Integer.valueOf(stringValue);
                    stringDisplay = String.format("%d KB/s(%d kbps)", value_int / 8, value_int);
                }
                // Entries and entry values are parallel arrays, so the label at the same index is
                // the one shown for a known value.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : stringDisplay);
            } else {
                preference.setSummary(stringDisplay);
            }

            return true;
        }
    };

    /**
     * The screen is built in onPostCreate, after super has run, and only once isLive has been read
     * from the intent.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Intent intent=getIntent();
        isLive=intent.getBooleanExtra("isLive",false);
        setupSimplePreferencesScreen();
    }

    //以下代码处理用户按非home回退按键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens QualityActivity with the same isLive flag and consumes the key, so the
        // default back handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent=new Intent(UserQualityActivity.this, QualityActivity.class);
            intent.putExtra("isLive",isLive);
            startActivity(intent);
            return true;
        }else
            return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("deprecation")
    private void setupSimplePreferencesScreen() {
        // The XML must declare every key looked up later; initPrefrences expects "video" to be a
        // group and "quality_category" to be a category.
        addPreferencesFromResource(R.xml.pref_user_quality);
        initPrefrences();
    }

    /**
     * Every pause copies the lists' current values into the shared Settings, so leaving the screen
     * in any way saves what is shown.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Settings settings = (Settings) UIEventManager.sharedInstance().get("settings");

        ListPreference resolutionPref = (ListPreference) findPreference("video_resolution");
        ListPreference resolutionPref2 = (ListPreference) findPreference("video_resolution_1");
        ListPreference fpsPref = (ListPreference) findPreference("video_fps");
        ListPreference videoBitratePref = (ListPreference) findPreference("video_bitrate");
        ListPreference audioSamplePref = (ListPreference) findPreference("audio_samplerate");
        ListPreference audioBitratePref = (ListPreference) findPreference("audio_bitrate");

        // The preset is forced to "manual" first, so the block below always copies the list values
        // into liveParameters.
        settings.qualityPreset = "manual";
        if (settings.qualityPreset.equalsIgnoreCase("manual")) {
            // A resolution value has the form width x height x previewWidth x previewHeight, for
            // example "1280x720x1280x720", which splits into four integers in that order; the same
            // form is built in setPrefrencesValue and initPrefrences.
            String strs[] = resolutionPref.getValue().split("x");
            settings.liveParameters.video_resolution = new EncodeParameters.Size(
                    Integer.parseInt(strs[0].trim()),
                    Integer.parseInt(strs[1].trim()),
                    Integer.parseInt(strs[2].trim()),
                    Integer.parseInt(strs[3].trim())
            );
            // The second resolution is only rewritten when the settings already have one, matching
            // the screen, which drops that list when none exists.
            if (settings.liveParameters.video_resolution_1 != null) {
                strs = resolutionPref2.getValue().split("x");
                settings.liveParameters.video_resolution_1 = new EncodeParameters.Size(
                        Integer.parseInt(strs[0].trim()),
                        Integer.parseInt(strs[1].trim()),
                        Integer.parseInt(strs[2].trim()),
                        Integer.parseInt(strs[3].trim())
                );
            }

            settings.liveParameters.video_fps = Integer.parseInt(fpsPref.getValue());
            settings.liveParameters.video_bitrate = Integer.parseInt(videoBitratePref.getValue());
            settings.liveParameters.audio_samplerate = Integer.parseInt(audioSamplePref.getValue());
            settings.liveParameters.audio_bitrate = Integer.parseInt(audioBitratePref.getValue());
        }

        UIEventManager.sharedInstance().set("settings", settings);
        // Sets a flag in the separate private preferences file "isSettings"; commit writes it
        // synchronously before onPause returns.
        SharedPreferences.Editor editor = getSharedPreferences("isSettings", 0).edit();
        editor.putBoolean("isSettings", true);
        editor.commit();
    }

    /**
     * Maps a preset name to its display label, ignoring case; a name not listed falls through
     * every check and returns the empty string.
     */
    private String presetNameTranslate(String presetName) {
        String valName = "";
        do {
            if (presetName.equalsIgnoreCase("superhigh")) {
                valName = "超清";
                break;
            }
            if (presetName.equalsIgnoreCase("high")) {
                valName = "高清";
                break;
            }
            if (presetName.equalsIgnoreCase("medium")) {
                valName = "标清";
                break;
            }
            if (presetName.equalsIgnoreCase("low")) {
                valName = "流畅";
                break;
            }
            if (presetName.equalsIgnoreCase("novideo")) {
                valName = "无视频";
                break;
            }
            if (presetName.equalsIgnoreCase("manual")) {
                valName = "自定义";
                break;
            }

        } while (false);
        return valName;
    }

    /**
     * Writes every field of the given parameters into the default SharedPreferences as strings,
     * then rebinds each list that is present so its value and summary pick up what was written. A
     * null argument changes nothing.
     */
    private void setPrefrencesValue(EncodeParameters liveParameters) {
        if (liveParameters == null)
            return;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("video_resolution", liveParameters.video_resolution.width + "x" + liveParameters.video_resolution.height + "x" + liveParameters.video_resolution.previewWidth + "x" + liveParameters.video_resolution.previewHeight);
        if (liveParameters.video_resolution_1 != null)
            editor.putString("video_resolution_1", liveParameters.video_resolution_1.width + "x" + liveParameters.video_resolution_1.height + "x" + liveParameters.video_resolution_1.previewWidth + "x" + liveParameters.video_resolution_1.previewHeight);

        editor.putString("video_fps", "" + liveParameters.video_fps);
        editor.putString("video_bitrate", "" + liveParameters.video_bitrate);
        editor.putString("audio_samplerate", "" + liveParameters.audio_samplerate);
        editor.putString("audio_bitrate", "" + liveParameters.audio_bitrate);
        // The write must be committed before the rebinding below, because
        // bindPreferenceSummaryToValue reads the values back from the same SharedPreferences.
        editor.commit();

        Preference preference = findPreference("video_resolution");
        if (preference != null)
            bindPreferenceSummaryToValue(preference);
        preference = findPreference("video_resolution_1");
        if (preference != null)
            bindPreferenceSummaryToValue(preference);
        preference = findPreference("video_fps");
        if (preference != null)
            bindPreferenceSummaryToValue(preference);
        preference = findPreference("video_bitrate");
        if (preference != null)
            bindPreferenceSummaryToValue(preference);
        preference = findPreference("audio_samplerate");
        if (preference != null)
            bindPreferenceSummaryToValue(preference);
        preference = findPreference("audio_bitrate");
        if (preference != null)
            bindPreferenceSummaryToValue(preference);
    }


    private void initPrefrences() {
        // Fills every list and binds it. The stored values are written first by
        // setPrefrencesValue, so each later bind finds a value for its key.
        Settings settings = (Settings) UIEventManager.sharedInstance().get("settings");
        // When no presets are loaded, "refresh_quality" builds them at once, and the settings are
        // read again with them.
        if (settings.qualityPresetDic == null || settings.qualityPresetDic.size() == 0) {
            UIEventManager.sharedInstance().set("refresh_quality", null);
            settings = (Settings) UIEventManager.sharedInstance().get("settings");
        }

        // Called before the lists get their entries; the binds inside it read values that may not
        // match any entry yet, and each list is bound again below once its entries are set.
        setPrefrencesValue(settings.liveParameters);
        ListPreference presetPref = (ListPreference) findPreference("quality_preset");
        if (presetPref != null) {
            List<String> valueList = new ArrayList<String>();
            List<String> valNameList = new ArrayList<>();
            List<Integer> bitrateList = new ArrayList<Integer>();
            // Builds the preset lists ordered by total bitrate, highest first. Each preset goes in
            // front of the first entry whose total is not larger. Example: totals 800, 1500, 1000
            // in map order give [800], then [1500, 800], then [1500, 1000, 800]. An equal total
            // lands before the one already there.
            for (String presetVal : settings.qualityPresetDic.keySet()) {
                EncodeParameters param = settings.qualityPresetDic.get(presetVal);
                int k;
                for (k = 0; k < bitrateList.size(); k++) {
                    if (param.video_bitrate + param.audio_bitrate < bitrateList.get(k))
                        continue;
                    else
                        break;
                }
                bitrateList.add(k, param.video_bitrate + param.audio_bitrate);
                valueList.add(k, presetVal);

                String itemName = ((param.video_bitrate + param.audio_bitrate) / 8) + "KB/s";
                valNameList.add(k, presetNameTranslate(presetVal) + " " + itemName);
            }

            // Insertion sort on pixel area, largest first, moving name and label together. Swaps
            // happen only when the upper entry's area is strictly smaller, so presets of equal
            // area keep the bitrate order from above. The bitrate list is not reordered and is not
            // read after this point.
            for (int i = 0; i < valueList.size(); i++) {
                for (int j = i - 1; j >= 0; j--) {
                    EncodeParameters param1 = settings.qualityPresetDic.get(valueList.get(j + 1));
                    EncodeParameters param2 = settings.qualityPresetDic.get(valueList.get(j));

                    if (param2.video_resolution.width * param2.video_resolution.height < param1.video_resolution.width * param1.video_resolution.height) {
                        String temp = valueList.get(j + 1);
                        valueList.set(j + 1, valueList.get(j));
                        valueList.set(j, temp);

                        temp = valNameList.get(j + 1);
                        valNameList.set(j + 1, valNameList.get(j));
                        valNameList.set(j, temp);
                    }
                }
            }

            {
                // "manual" is always added last, after the sorted presets, so it can be chosen
                // even though it has no entry in the preset map.
                String presetVal = "manual";
                valueList.add(presetVal);
                valNameList.add(presetNameTranslate(presetVal));
            }

            CharSequence[] values = new CharSequence[valueList.size()];

            CharSequence[] valueNames = new CharSequence[valNameList.size()];

            presetPref.setEntryValues(valueList.toArray(values));
            presetPref.setEntries(valNameList.toArray(valueNames));
            presetPref.setDefaultValue("high");
            // Sets the list to the preset held in the settings. The bind that follows then calls
            // the change listener with that value, which reloads liveParameters when it is
            // "manual".
            presetPref.setValue(settings.qualityPreset);
            bindPreferenceSummaryToValue(presetPref);
        }

        ListPreference resolution1Pref = (ListPreference) findPreference("video_resolution");
        if (resolution1Pref != null) {
            // Choices for the first resolution come from index 0. The stored value keeps all four
            // numbers, but the label shows only width x height.
            List<EncodeParameters.Size> resolutions = EncodeParameters.getAvailableResolution(0, _BuildConfig.Switch.Only16x9Resolution);
            List<String> resolutionStr = new ArrayList<String>();
            List<String> resolutionDisplayStr = new ArrayList<>();
            if (resolutions != null) {
                for (EncodeParameters.Size r : resolutions) {
                    resolutionStr.add(r.width + "x" + r.height + "x" + r.previewWidth + "x" + r.previewHeight);
                    resolutionDisplayStr.add(r.width + "x" + r.height);
                }
            }

            CharSequence[] rsEntries = new CharSequence[resolutionStr.size()];
            CharSequence[] rsDisplayEntries = new CharSequence[resolutionDisplayStr.size()];

            resolution1Pref.setEntryValues(resolutionStr.toArray(rsEntries));
            resolution1Pref.setEntries(resolutionDisplayStr.toArray(rsDisplayEntries));

            bindPreferenceSummaryToValue(resolution1Pref);
        }

        // The second resolution list is filled only when the settings define one; otherwise it is
        // removed near the end of this method.
        if (settings.liveParameters.video_resolution_1 != null) {
            ListPreference resolution2Pref = (ListPreference) findPreference("video_resolution_1");
            if (resolution2Pref != null) {
                // Same as the first list, but the choices come from index 1.
                List<EncodeParameters.Size> resolutions = EncodeParameters.getAvailableResolution(1, _BuildConfig.Switch.Only16x9Resolution);
                List<String> resolutionStr = new ArrayList<String>();
                List<String> resolutionDisplayStr = new ArrayList<>();
                if (resolutions != null) {
                    for (EncodeParameters.Size r : resolutions) {
                        resolutionStr.add(r.width + "x" + r.height + "x" + r.previewWidth + "x" + r.previewHeight);
                        resolutionDisplayStr.add(r.width + "x" + r.height);
                    }
                }

                CharSequence[] rs2Entries = new CharSequence[resolutionStr.size()];
                CharSequence[] rs2DisplayEntries = new CharSequence[resolutionDisplayStr.size()];

                resolution2Pref.setEntryValues(resolutionStr.toArray(rs2Entries));
                resolution2Pref.setEntries(resolutionDisplayStr.toArray(rs2DisplayEntries));

                bindPreferenceSummaryToValue(resolution2Pref);
            }
        }

        // Frame rates are stored as plain numbers and shown with a " fps" suffix.
        ListPreference fpsPref = (ListPreference) findPreference("video_fps");
        if (fpsPref != null) {
            List<Integer> availiableFpss = EncodeParameters.getAvailableFps();
            List<String> fpsStr = new ArrayList<String>();
            List<String> fpsDisplayStr = new ArrayList<>();

            for (Integer fps : availiableFpss) {
                fpsStr.add(fps + "");
                fpsDisplayStr.add(fps + " fps");
            }

            CharSequence[] fpsEntries = new CharSequence[fpsStr.size()];
            CharSequence[] fpsDisplayEntries = new CharSequence[fpsDisplayStr.size()];

            fpsPref.setEntryValues(fpsStr.toArray(fpsEntries));
            fpsPref.setEntries(fpsDisplayStr.toArray(fpsDisplayEntries));

            bindPreferenceSummaryToValue(fpsPref);
        }

        ListPreference videoBitratePref = (ListPreference) findPreference("video_bitrate");
        if (videoBitratePref != null) {
            List<Integer> availiableBitrates = EncodeParameters.getAvailableVideoBitrate();
            List<String> bitrateStr = new ArrayList<String>();
            List<String> bitrateDisplayStr = new ArrayList<>();

            // Entry "0" is placed first as the no-video choice, which the change listener uses to
            // disable the resolution and frame rate lists.
            bitrateStr.add("0");
            bitrateDisplayStr.add("无视频");

            for (Integer bitrate : availiableBitrates) {
                bitrateStr.add(bitrate + "");
                // Labels show kilobytes per second and kilobits per second; for example 800 gives
                // "100 KB/s(800 kbps)".
                bitrateDisplayStr.add(bitrate / 8 + " KB/s(" + bitrate + " kbps)");
            }

            CharSequence[] bitrateEntries = new CharSequence[bitrateStr.size()];
            CharSequence[] bitrateDisplayEntries = new CharSequence[bitrateDisplayStr.size()];
            videoBitratePref.setEntryValues(bitrateStr.toArray(bitrateEntries));
            videoBitratePref.setEntries(bitrateDisplayStr.toArray(bitrateDisplayEntries));

            bindPreferenceSummaryToValue(videoBitratePref);
        }

        // Sample rates are stored as plain numbers and shown with an " hz" suffix.
        ListPreference audioSamplePref = (ListPreference) findPreference("audio_samplerate");
        if (audioSamplePref != null) {
            List<Integer> availiableAudioSamplerates = EncodeParameters.getAvailableAudioSamplerate();
            List<String> audioSamplerateStr = new ArrayList<String>();
            List<String> audioSampleRateDisplayStr = new ArrayList<>();

            for (Integer audioSamplerate : availiableAudioSamplerates) {
                audioSamplerateStr.add(audioSamplerate + "");
                audioSampleRateDisplayStr.add(audioSamplerate + " hz");
            }

            CharSequence[] audioSamplerateEntries = new CharSequence[audioSamplerateStr.size()];
            CharSequence[] audioSampleRateDisplayEntries = new CharSequence[audioSampleRateDisplayStr.size()];

            audioSamplePref.setEntryValues(audioSamplerateStr.toArray(audioSamplerateEntries));
            audioSamplePref.setEntries(audioSampleRateDisplayStr.toArray(audioSampleRateDisplayEntries));

            bindPreferenceSummaryToValue(audioSamplePref);
        }

        ListPreference audioBitratePref = (ListPreference) findPreference("audio_bitrate");
        if (audioBitratePref != null) {
            List<Integer> availiableBitrates = EncodeParameters.getAvailableAudioBitrate();
            List<String> bitrateStr = new ArrayList<String>();
            List<String> bitrateDisplayStr = new ArrayList<>();

            for (Integer bitrate : availiableBitrates) {
                // Only audio bitrates up to 128 kbps are offered; larger ones are left out of the
                // list.
                if (bitrate > 128)
                    continue;
                bitrateStr.add(bitrate + "");
                bitrateDisplayStr.add(bitrate / 8 + " KB/s(" + bitrate + " kbps)");
            }

            CharSequence[] bitrateEntries = new CharSequence[bitrateStr.size()];
            CharSequence[] bitrateDisplayEntries = new CharSequence[bitrateDisplayStr.size()];
            audioBitratePref.setEntryValues(bitrateStr.toArray(bitrateEntries));
            audioBitratePref.setEntries(bitrateDisplayStr.toArray(bitrateDisplayEntries));

            bindPreferenceSummaryToValue(audioBitratePref);
        }

        // With no second resolution, its list is taken out of the "video" group so it does not
        // appear at all.
        if (settings.liveParameters.video_resolution_1 == null) {
            PreferenceGroup prefs = (PreferenceGroup) findPreference("video");
            prefs.removePreference(findPreference("video_resolution_1"));
        }

        PreferenceCategory category=(PreferenceCategory)findPreference("quality_category");
        // The preset category is removed from the screen after it was filled and bound, so the
        // preset list is never shown here; changes go only through the individual lists.
        getPreferenceScreen().removePreference(category);
    }

    /**
     * Attaches both listeners, then reads the stored string (empty when the key is missing) and
     * applies it. For a list the value is set first, then the change listener is called directly
     * to set the summary and its side effects, because setting a value in code does not call that
     * listener.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        preference.setOnPreferenceClickListener(sBindPreferenceSummaryToValueClickListener);
        SharedPreferences prefrences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        String str = prefrences.getString(preference.getKey(), "");

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setValue(str);
        }
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, str);
    }
}
