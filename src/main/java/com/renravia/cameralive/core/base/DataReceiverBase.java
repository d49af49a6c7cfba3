/*
 * Template for receivers: the public start, stop and writeData methods delegate directly to the
 * protected hooks onStart, onStop and onData, which subclasses implement, and start forwards the
 * LiveContext.
 */
package com.renravia.cameralive.core.base;

import com.renravia.cameralive.entity.LiveContext;

public abstract class DataReceiverBase {

    protected abstract boolean onStart(LiveContext context);

    protected abstract int onData(byte[] data, int type);

    protected abstract void onStop();

    public boolean start(LiveContext context) {
        return onStart(context);
    }

    public void stop() {
        onStop();
    }

    public int writeData(byte[] value, int type) {
        return onData(value, type);
    }
}
