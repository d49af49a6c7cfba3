/*
 * Checks BufferBridge as a fixed pool: each buffer is lent once, getBuffer gives null when all are
 * out, and releaseBuffer returns 1 for a pool buffer and 0 for any other array.
 */
package com.renravia.cameralive.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BufferBridgeTest {

    @Test
    public void poolLendsEachBufferOnceAndTakesThemBack() throws Exception {
        BufferBridge pool = new BufferBridge(16, 2);
        byte[] first = pool.getBuffer();
        byte[] second = pool.getBuffer();
        assertNotNull(second);
        assertEquals(16, first.length);
        assertNull(pool.getBuffer());
        assertEquals(1, pool.releaseBuffer(first));
        assertSame(first, pool.getBuffer());
        // The same buffer released twice after being lent again still returns 1, while a new array
        // of the right size returns 0.
        assertEquals(1, pool.releaseBuffer(first));
        assertEquals(1, pool.releaseBuffer(second));
        assertEquals(0, pool.releaseBuffer(new byte[16]));
    }

    @Test(expected = Exception.class)
    public void emptyPoolIsRefused() throws Exception {
        new BufferBridge(16, 0);
    }
}
