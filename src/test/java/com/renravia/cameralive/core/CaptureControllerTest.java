package com.renravia.cameralive.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.renravia.cameralive.entity.LiveParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CaptureControllerTest {

    /** A calculator's probe thread that is not among those given. */
    static Thread probeThread(Set<Thread> others) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (!others.contains(thread) && Arrays.stream(thread.getStackTrace()).anyMatch(frame ->
                        frame.getClassName().startsWith(CaptureController.DynamicVideoParamCalculator.class.getName())))
                    return thread;
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void aCalculatorDestroyedAtItsMaximumBitrateEndsItsProbeThread() throws Exception {
        Set<Thread> others = Thread.getAllStackTraces().keySet();
        CaptureController.DynamicVideoParamCalculator calculator =
                new CaptureController.DynamicVideoParamCalculatorImpl(new LiveParameters(), null);
        Thread probe = probeThread(others);
        assertNotNull(probe);
        calculator.destory();
        probe.join(2000);
        assertFalse(probe.isAlive());
    }
}
