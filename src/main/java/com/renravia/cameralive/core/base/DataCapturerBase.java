/*
 * Base for capturers: subclasses implement start, stop and reset, and pass each captured buffer
 * with its type through callback to the registered IDataCapturerCallback.
 */
package com.renravia.cameralive.core.base;

public abstract class DataCapturerBase {

    public interface IDataCapturerCallback {
        int onData(byte[] data, int type);
    }

    private IDataCapturerCallback callback;

    /**
     * Returns the registered callback's result, or 0 when no callback is set.
     */
    protected int callback(byte[] data, int type) {
        if (callback != null) {
            return callback.onData(data, type);
        } else {
            return 0;
        }
    }

    public abstract Boolean start();

    public abstract void stop();

    public abstract Boolean reset();

    public void setDataCallback(IDataCapturerCallback value) {
        callback = value;
    }

}
