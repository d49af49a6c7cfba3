/*
 * Checks the preference screens of the settings. It covers where each entry leads, how ticking or
 * choosing values changes the Settings object that UIEventManager holds under "settings", and
 * which stream transfer server LocalCache keeps. Clicks go through click, which flips a check box
 * before calling its listener so the listener sees the new state. Screens that show login or
 * cached data are checked again after a pause and resume, once the AppTestSupport helpers have
 * logged in.
 */
package com.renravia.cameralive.cameraliveapp.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.renravia.cameralive.cameraliveapp.AppTestSupport;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.cameraliveapp.model.Settings;
import com.renravia.cameralive.service.model.server.StreamTransferEntity;
import com.renravia.pay.PickPricePackageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.renravia.cameralive.cameraliveapp.service.LocalCache;

@RunWith(RobolectricTestRunner.class)
public class PreferenceScreensTest extends AppTestSupport {

    /**
     * Throws NullPointerException if the preference has no intent, so it suits only entries that
     * open a screen.
     */
    static String target(Preference p) {
        return p.getIntent().getComponent().getClassName();
    }

    /**
     * Reads the shared Settings each time instead of holding a reference, so callers see whatever
     * object was stored last.
     */
    static Settings settings() {
        return (Settings) UIEventManager.sharedInstance().get("settings");
    }

    /**
     * The check box is flipped first so the listener reads the new checked state; a preference
     * without a click listener makes this throw NullPointerException.
     */
    static void click(Preference p) {
        if (p instanceof CheckBoxPreference)
            ((CheckBoxPreference) p).setChecked(!((CheckBoxPreference) p).isChecked());
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }

    @Test
    public void settingsEntriesOpenTheirScreensAndFollowTheLogin() throws Exception {
        startApp();
        // The controller is kept so the same screen can be paused and resumed after login.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceScreen screen = controller.get().getPreferenceScreen();
        assertEquals("登录", screen.findPreference("login").getTitle());
        assertEquals(AboutActivity.class.getName(), target(screen.findPreference("about")));
        assertEquals(PickPricePackageActivity.class.getName(), target(screen.findPreference("price")));
        assertEquals(NoticeListActivity.class.getName(), target(screen.findPreference("notice")));
        assertEquals(HelpActivity.class.getName(), target(screen.findPreference("help")));
        assertEquals(QualityActivity.class.getName(), target(screen.findPreference("live_quality")));
        assertEquals(NetworkTest.class.getName(), target(screen.findPreference("network_test")));
        assertEquals(StreamTransferActivity.class.getName(), target(screen.findPreference("stream_transfer")));
        // The about summary starts with version 1.0 followed by an opening bracket.
        assertTrue(screen.findPreference("about").getSummary().toString().startsWith("1.0(1"));

        // registerAndLogin returns the user name, which the login entry must then show as its
        // summary.
        String user = registerAndLogin("pass1");
        // Waits for the notice list, whose entry is expected as the notice summary after resume.
        waitFor(() -> UIEventManager.sharedInstance().get("cache.notice.list") != null);
        // The asserts below rely on this resume to show the logged-in title, user and notice.
        controller.pause().resume();
        assertEquals("已登录", screen.findPreference("login").getTitle());
        assertEquals(user, screen.findPreference("login").getSummary());
        assertEquals("欢迎使用", screen.findPreference("notice").getSummary());
    }

    @Test
    public void qualityChoicesAreStoredInTheSettings() throws Exception {
        startApp();
        QualityActivity quality = Robolectric.buildActivity(QualityActivity.class).setup().get();
        // Ticking a preset stores its name as qualityPreset.
        click(quality.findPreference("superhigh_preset"));
        assertEquals("superhigh", settings().qualityPreset);
        // Auto mode unticks every preset, as the loop below checks.
        click(quality.findPreference("auto_quality"));
        assertEquals("auto", settings().qualityPreset);
        // one preset ticked at a time
        for (String key : new String[]{"superhigh_preset", "high_preset", "medium_preset", "low_preset"})
            assertFalse(key, ((CheckBoxPreference) quality.findPreference(key)).isChecked());
        assertTrue(((CheckBoxPreference) quality.findPreference("auto_quality")).isChecked());
        // The manual entry summarises its rate in KB/s.
        assertTrue(quality.findPreference("manual_quality").getSummary().toString().endsWith("KB/s"));

        // Read first so the test works from whatever default the settings start with.
        boolean enhanced = settings().liveParameters.audio_volume_enhancement;
        click(quality.findPreference("audio_enhancement"));
        assertEquals(!enhanced, settings().liveParameters.audio_volume_enhancement);
        ((CheckBoxPreference) quality.findPreference("save_to_local")).setChecked(false);
        // Unticked first so that the click ticks it, which then shows as live mode 3.
        click(quality.findPreference("save_to_local"));
        assertEquals(3, settings().liveParameters.live_mode);
        ((CheckBoxPreference) quality.findPreference("video_hardware_encode")).setChecked(false);
        // Unticked first so that the click turns hardware encoding on.
        click(quality.findPreference("video_hardware_encode"));
        assertTrue(settings().liveParameters.video_hardware_encode);
        // Back goes to the settings and leaves this screen
        quality.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The started intent is read from the activity's shadow, which records it without
        // launching anything.
        assertEquals(SettingsActivity.class.getName(), shadowOf(quality).getNextStartedActivity().getComponent().getClassName());
        assertTrue(quality.isFinishing());
    }

    @Test
    public void manualParametersAreOfferedPerCameraAndStored() throws Exception {
        startApp();
        // opened before the presets were measured: they are measured then
        Settings unmeasured = settings();
        // Storing the object back under "settings" makes the cleared dictionary what the screen
        // reads when it opens.
        unmeasured.qualityPresetDic = null;
        UIEventManager.sharedInstance().set("settings", unmeasured);
        ActivityController<UserQualityActivity> controller = Robolectric.buildActivity(UserQualityActivity.class).setup();
        UserQualityActivity screen = controller.get();
        // Each camera has its own resolution list, keyed video_resolution and video_resolution_1.
        ListPreference back = (ListPreference) screen.findPreference("video_resolution");
        ListPreference front = (ListPreference) screen.findPreference("video_resolution_1");
        // Both lists must hold entries, which shows the presets were measured when the screen
        // opened.
        assertTrue(back.getEntryValues().length > 0 && front.getEntryValues().length > 0);
        // The first entry is chosen; its width is checked against the stored resolution below.
        back.setValue(back.getEntryValues()[0].toString());
        ((ListPreference) screen.findPreference("video_fps")).setValue("12");
        ((ListPreference) screen.findPreference("video_bitrate")).setValue("520");
        ((ListPreference) screen.findPreference("audio_samplerate")).setValue("44100");
        // The values are checked only after pause, which is when the screen is expected to store
        // them.
        controller.pause();

        Settings settings = settings();
        // Any manual choice switches the preset to manual.
        assertEquals("manual", settings.qualityPreset);
        assertEquals(12, settings.liveParameters.video_fps);
        assertEquals(520, settings.liveParameters.video_bitrate);
        assertEquals(44100, settings.liveParameters.audio_samplerate);
        // Splitting an entry at x gives the width, for example 640x480 gives 640.
        assertEquals(back.getEntryValues()[0].toString().split("x")[0], "" + settings.liveParameters.video_resolution.width);
        // the next preview takes the manual parameters
        assertEquals(12, settings.currentEncodeParameters().video_fps);
    }

    @Test
    public void streamTransferListsTheServersAndKeepsThePickedOne() throws Exception {
        registerAndLogin("pass1");
        // The preferences live in a fragment placed in android.R.id.content, not in the activity
        // itself.
        StreamTransferActivity activity = Robolectric.buildActivity(StreamTransferActivity.class).setup().get();
        StreamTransferActivity.StreamTransferFragment fragment = (StreamTransferActivity.StreamTransferFragment)
                activity.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // The server list loads after login; two servers are expected, with the main one first and
        // ticked.
        waitFor(() -> screen.getPreferenceCount() == 2);
        CheckBoxPreference main = (CheckBoxPreference) screen.getPreference(0);
        CheckBoxPreference backup = (CheckBoxPreference) screen.getPreference(1);
        assertTrue(main.isChecked());
        backup.setChecked(true);
        // The fragment is its own click listener and is called directly; picking backup must
        // untick main.
        fragment.onPreferenceClick(backup);
        assertFalse(main.isChecked());
        // A new LocalCache reads back the stored pick, so the choice must have been saved, not
        // only ticked.
        StreamTransferEntity picked = new LocalCache(RuntimeEnvironment.getApplication()).getStreamTransfer();
        assertEquals("backup", picked.getServerKey());
    }
}
