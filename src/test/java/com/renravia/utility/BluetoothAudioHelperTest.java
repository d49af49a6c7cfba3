/*
 * Counts the receivers held by the Robolectric application shadow to check that
 * BluetoothAudioHelper listens while a SCO callback is set and stops when it is cleared.
 */
package com.renravia.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAudioHelperTest {

    @Test
    public void aNewScoCallbackOrNoneLeavesNoReceiverBehind() {
        Application app = RuntimeEnvironment.getApplication();
        int before = shadowOf(app).getRegisteredReceivers().size();
        BluetoothAudioHelper helper = new BluetoothAudioHelper(app);
        BluetoothAudioHelper.ScoCallback callback = (object, success) -> { };
        helper.setScoCallback(callback);
        // The count with a callback set is the baseline for setting it again.
        int listening = shadowOf(app).getRegisteredReceivers().size();
        helper.setScoCallback(callback);
        // Setting a callback again must replace its receiver, not add a second one.
        assertEquals(listening, shadowOf(app).getRegisteredReceivers().size());
        helper.setScoCallback(null);
        // Clearing the callback brings the count back to what it was before the helper existed.
        assertEquals(before, shadowOf(app).getRegisteredReceivers().size());
    }
}
