/*
 * Wraps the native noise-removal library "nr". isSupported loads it once and caches whether that
 * worked, and the native methods can only be called after a successful load. setFrameRate calls
 * setup with fixed tuning values.
 */
package com.renravia.utility;

public class NoiseRemoval {
    // native methods to call the JNI wrapped libnr.so functions

    Boolean _isSupported = null;

    public void setFrameRate(int audioFrameRate) {
        setup(audioFrameRate, 70.0, 0.2, 15.0, 10.0);
    }

    public boolean isSupported() {
        // Caches the result, so a failed load is not retried on later calls.
        if(_isSupported == null) {
            try {
                System.loadLibrary("nr");
                _isSupported = true;
            } catch(Exception | UnsatisfiedLinkError e) {
                _isSupported = false;
                e.printStackTrace();
            }
        }
        return _isSupported;
    }

    public native void setup(int _audioFrameRate, double _depth,
												 double _audioRef, double _agcThreshold, double _recoveryTime);
    public native void profile(byte[] profiledataLC);
    public native void remove(byte[] inOut);
    public native void reset();
}
