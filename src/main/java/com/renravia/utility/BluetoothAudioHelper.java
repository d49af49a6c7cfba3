/*
 * Starts and stops Bluetooth SCO audio through AudioManager and reports each outcome through
 * ScoCallback. setScoCallback registers this object for SCO state broadcasts and an inner receiver
 * for ACL link events, and an ACL connect schedules setScoEnable(true, 3, 500). setScoEnable
 * stores a retry budget and starts or stops SCO, and onReceive consumes the resulting state
 * broadcasts, restarting SCO until the budget runs out and then reporting. btConnected and the
 * retry fields are shared between setScoEnable and onReceive, and a callback must be set before
 * enabling or no state broadcasts are received.
 */
package com.renravia.utility;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

public class BluetoothAudioHelper extends BroadcastReceiver {
    Context context = null;
    ScoCallback scoCallback = null;
    /**
     * Set true just before registering, so that onReceive drops the first delivery, which is the
     * replay of the last sticky SCO state.
     */
    Boolean ingnoreStickyScoIntent = false;
    Boolean btConnected = false;
    /**
     * Remaining restart attempts. It is decremented on each error or disconnect and cleared on
     * connect.
     */
    int retryOnDisconnected = 0;
    /**
     * Milliseconds to wait before a restart after DISCONNECTED; the ERROR path ignores it and
     * restarts at once.
     */
    int retryOnDisconnectedDelay = 0;
    LogCallback logCallback = null;
    /**
     * Kept so that setScoCallback can unregister it later.
     */
    BroadcastReceiver linkReceiver = null;


    public BluetoothAudioHelper(Context _context) {
        this.context = _context;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean isBluetoothHeadsetConnected() {
        boolean ret = false;
        try {
            // Any state other than disconnected, including connecting, counts as connected; below
            // API 14 or on any exception the result stays false.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                ret = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_DISCONNECTED;
        }
        catch(Exception e) { }
        return ret;
    }

    // determine whether the device support sco audio
    public Boolean isScoSupported() {
        // Checks run in order, and the first failure logs its reason and returns false.
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        BluetoothAdapter btHadapter = BluetoothAdapter.getDefaultAdapter();

        if(btHadapter == null) {
            log("bt not supported");
            return false;  // bluetooth is not supported
        }
        if(!btHadapter.isEnabled()) {
            log("bt service disabled");
            return false;  // bluetooth service is disabled
        }
        if(!audioManager.isBluetoothScoAvailableOffCall()) {
            log("bt sco off call not supported");
            return false;  // bluetooth sco off phone call is not supported;
        }

        return true;
    }

    public void setScoCallback(ScoCallback callback) {
        // Unregister both receivers before replacing the callback so neither is registered twice;
        // passing null only unregisters.
        synchronized (this) {
            // A non-null callback means both receivers are currently registered, since they are
            // only registered together below.
            if(this.scoCallback != null) {
                this.context.unregisterReceiver(this);
                this.context.unregisterReceiver(linkReceiver);
                this.scoCallback = null;
            }
            this.scoCallback = callback;
        }
        if(this.scoCallback == null)
            return;

        // Must be set before registerReceiver, because the sticky broadcast can arrive right after
        // registration.
        ingnoreStickyScoIntent = true;
        context.registerReceiver(this, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        context.registerReceiver(linkReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if(BluetoothDevice.ACTION_FOUND.equals(action))
                {
                    log("bt acl found");
                }
                if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    log("bt acl connected");
                    // Waits 500 ms after the link comes up, then requests SCO with up to 3
                    // restarts spaced 500 ms apart.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothAudioHelper.this.setScoEnable(true, 3, 500);
                        }
                    }, 500);
                }
                else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
                {
                    log("bt acl disconnected");
                }
            };

        }, intentFilter);
    }

    protected void sendCallback(BluetoothAudioHelper scoMng, Boolean success) {
        // Holding the lock keeps setScoCallback from swapping or clearing the callback during the
        // call.
        synchronized (this) {
            if(scoCallback != null)
                scoCallback.onComplete(scoMng, success);
        }
    }

    // return the current state
    public Boolean isScoEnable() {
        return btConnected;
    }

    /**
     * retry 1 means the first start plus one immediate restart, so false is reported only after
     * the second failure.
     */
    public void setScoEnable(Boolean enable) { setScoEnable(enable, 1, 0); }

    /**
     * The result arrives asynchronously through the callback from onReceive. With (true, 3, 500)
     * there is one start and up to 3 restarts 500 ms apart, and false is reported after the fourth
     * failure. If the state already matches the request, the callback fires at once and the audio
     * is left untouched.
     */
    public void setScoEnable(Boolean enable, final int retry, final int retryDelay) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if(enable) {
            if(btConnected) {
                sendCallback(this, true);
            }
            else {
                // start  bluetooth sco
                log("bt startBluetoothSco");
                // Stored because onReceive reads them for each failure broadcast.
                retryOnDisconnected = retry;
                retryOnDisconnectedDelay = retryDelay;
                audioManager.startBluetoothSco();
            }
        }
        else if(!enable) {
            if(!btConnected) {
                sendCallback(this, false);
            }
            else {
                // After a connect the retry budget is 0, so the DISCONNECTED broadcast that
                // follows reports false instead of restarting.
                audioManager.setBluetoothScoOn(false);
                log("bt stopBluetoothSco");
                audioManager.stopBluetoothSco();
            }
        }
    }

    public interface ScoCallback {
        void onComplete(BluetoothAudioHelper scoMgmt, Boolean success);
    }

    public interface LogCallback {
        void onLog(String str);
    }

    void setLogCallback(LogCallback callback) { this.logCallback = callback;}

    void log(String str) {
        if(this.logCallback!=null)
            logCallback.onLog(str);
        Log.d("BluetoothAudioHelper", str);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if(ingnoreStickyScoIntent) {
            ingnoreStickyScoIntent = false;
            return;   // should ignore the intent broadcasted on registration to a sticky action
        }
        // The default of -1 matches no case, so a broadcast without the extra is ignored.
        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        switch (state) {
            case AudioManager.SCO_AUDIO_STATE_ERROR:
                btConnected = false;
                // Unlike DISCONNECTED, an error restarts immediately without the configured delay.
                if(retryOnDisconnected > 0) {
                    retryOnDisconnected--;
                    log("bt retry");
                    AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.startBluetoothSco();
                }
                else
                    sendCallback(this, false);
                log("bt SCO_AUDIO_STATE_ERROR");
                break;
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                btConnected = true;
                // Clearing the budget makes a later drop report false rather than reconnect on its
                // own.
                retryOnDisconnected = 0;
                AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                // Audio is routed to SCO only once the link is confirmed up.
                audioManager.setBluetoothScoOn(true);
                sendCallback(this, true);
                log("bt SCO_AUDIO_STATE_CONNECTED");
                break;
            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                log("bt SCO_AUDIO_STATE_CONNECTING");
                break;
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                btConnected = false;
                if(retryOnDisconnected > 0) {
                    retryOnDisconnected--;
                    log("bt retry");
                    if(retryOnDisconnectedDelay>0) {
                        // The Handler is created on the thread running onReceive, and the restart
                        // uses the context passed into this call.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                                audioManager.startBluetoothSco();
                            }
                        }, retryOnDisconnectedDelay);
                    }
                    else
                    {
                        ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).startBluetoothSco();
                    }
                }
                else
                    sendCallback(this, false);
                log("bt SCO_AUDIO_STATE_DISCONNECTED");
                break;
        }
    }
}
