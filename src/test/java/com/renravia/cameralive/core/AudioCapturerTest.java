/*
 * Resets a running AudioCapturer and then collects the threads that call its data callback,
 * checking that only one thread still delivers microphone data.
 */
package com.renravia.cameralive.core;

import static org.junit.Assert.assertEquals;

import com.renravia.cameralive.entity.LiveContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class AudioCapturerTest {

    @Test
    public void aResetLeavesOneThreadReadingTheMicrophone() throws Exception {
        AudioCapturer capturer = new AudioCapturer(new LiveContext());
        Set<Thread> readers = ConcurrentHashMap.newKeySet();
        capturer.setDataCallback((data, flag) -> {
            readers.add(Thread.currentThread());
            return 0;
        });
        capturer.start();
        // Lets the first session run before the reset.
        Thread.sleep(200);
        capturer.reset();
        // the first session's thread hands on at most the frame it was reading
        Thread.sleep(200);
        // Clearing after the extra wait drops any late frame from the old thread, so only threads
        // delivering during the last 300 ms are counted.
        readers.clear();
        Thread.sleep(300);
        capturer.stop();
        assertEquals(1, readers.size());
    }
}
