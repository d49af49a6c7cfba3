/*
 * Checks FPSController, which calls a frame callback at a set rate from frames written to it. No
 * frame may arrive mixing old and new bytes, and stopping must end its thread.
 */
package com.renravia.cameralive.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class FPSControllerTest {

    @Test
    public void aFrameRepeatedWhileTheNextIsPushedArrivesWhole() throws Exception {
        FPSController pacer = new FPSController();
        AtomicInteger frames = new AtomicInteger(), torn = new AtomicInteger();
        pacer.setFrameCallback(buffer -> {
            frames.incrementAndGet();
            for (byte b : buffer)
                if (b != buffer[0]) {
                    torn.incrementAndGet();
                    break;
                }
            return 0;
        });
        pacer.setFps(100);
        pacer.start();
        // An 8 MB frame makes each copy slow enough for a repeat and a write to overlap; each
        // write fills it with one byte value, so any mixed buffer is torn.
        byte[] frame = new byte[8 * 1024 * 1024];
        long end = System.currentTimeMillis() + 2000;
        for (int i = 0; System.currentTimeMillis() < end; i++) {
            Arrays.fill(frame, (byte) i);
            pacer.writeFrame(frame);
            Thread.sleep(15);
        }
        pacer.stop();
        // At 100 fps over about 2 seconds, far more than 50 callbacks are expected.
        assertTrue(frames.get() > 50);
        assertEquals(0, torn.get());
    }

    @Test
    public void aStoppedPacerLeavesNoThreadBehind() throws Exception {
        int before = Thread.activeCount();
        for (int i = 0; i < 20; i++) {
            FPSController pacer = new FPSController();
            pacer.setFps(25);
            pacer.start();
            pacer.stop();
        }
        Thread.sleep(200);
        // Leaves slack for unrelated threads; twenty leftover threads would exceed it.
        assertTrue(Thread.activeCount() < before + 10);
    }
}
