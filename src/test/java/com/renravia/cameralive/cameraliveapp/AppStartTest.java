/*
 * Starts the app at RoomListActivity on a fresh install, checks the settings it publishes through
 * UIEventManager, and checks that it moves on to LoginActivity. A second case makes the backend
 * announce a newer version and expects an update dialog titled with that version's name.
 */
package com.renravia.cameralive.cameraliveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.cameraliveapp.model.Settings;
import com.renravia.cameralive.cameraliveapp.ui.RoomListActivity.RoomListActivity;
import com.renravia.cameralive.cameraliveapp.ui.setting.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestSupport {

    @Test
    public void freshInstallStartsControllersAndAsksForLogin() throws Exception {
        // setup() takes the activity through create, start and resume, as a launch would.
        RoomListActivity activity = Robolectric.buildActivity(RoomListActivity.class).setup().get();

        Settings settings = (Settings) UIEventManager.sharedInstance().get("settings");
        assertNotNull(settings);
        assertEquals(_BuildConfig.ServerAddress, settings.serverAddress);
        assertNotNull(settings.qualityPresetDic.get("high"));

        // Takes the earliest intent the activity started, which must target LoginActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aNewerVersionOnTheServerIsOffered() throws Exception {
        // Set before the app starts, and cleared in finally because system properties are
        // process-wide and other cases share this JVM.
        System.setProperty("backend.versionCode", "2");
        System.setProperty("backend.versionName", "2.0");
        try {
            Robolectric.buildActivity(RoomListActivity.class).setup();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("发现新版本 2.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        } finally {
            System.clearProperty("backend.versionCode");
            System.clearProperty("backend.versionName");
        }
    }
}
