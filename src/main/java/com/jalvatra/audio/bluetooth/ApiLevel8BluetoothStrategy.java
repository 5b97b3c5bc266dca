/*
 * Controls Bluetooth SCO audio through AudioManager from API level 8 up. connect starts or stops
 * SCO and records the new state at once. The SCO state broadcast, received only after init,
 * overwrites that record with what the platform reports and then tells the listener. init must run
 * first because it obtains AudioManager and registers the receiver; release unregisters it. State
 * is guarded by this object's monitor.
 */
package com.jalvatra.audio.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.jalvatra.util.Log;

public class ApiLevel8BluetoothStrategy implements IBluetoothStrategy {
    /**
     * Set by connect as soon as SCO is requested and corrected later by the state broadcast, so it
     * can be true before the link is up.
     */
    private boolean mBluetoothConnected;
    private Context mContext;
    private AudioManager mAudioManager;
    private IBluetoothListener mListener;

    public ApiLevel8BluetoothStrategy(Context context) {
        mContext = context;
    }

    @Override
    public synchronized void init() {
        // AudioManager is obtained before the receiver is registered, so the receiver never runs
        // with it null; a connect before init fails inside its try and is only logged.
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        registerBroadcastReceiver();
    }

    @Override
    public synchronized boolean connected() {
        return mBluetoothConnected;
    }

    @Override
    public synchronized void connect(boolean connect) {
        // A request matching the recorded state does nothing; for example, two connect(true) calls
        // start SCO once.
        if (connect != mBluetoothConnected) {
            try {
                if (connect) {
                    Log.d("Bluetooth connecting...");
                    // The steps run in reverse order on disconnect: SCO is switched on before
                    // starting, and stopped before being switched off.
                    mAudioManager.setBluetoothScoOn(true);
                    mAudioManager.startBluetoothSco();
                } else {
                    Log.d("Bluetooth disconnecting...");
                    mAudioManager.stopBluetoothSco();
                    mAudioManager.setBluetoothScoOn(false);
                }
                // Reached only when both calls returned; an exception leaves the recorded state
                // unchanged.
                setBluetoothConnected(connect);
            } catch (Exception e) {
                Log.w("Bluetooth connect failed: " + e);
            }
        }
    }

    @Override
    public synchronized void release() {
        Log.d("Bluetooth releasing...");
        unregisterBroadcastReceiver();
        Log.d("Bluetooth released");
    }

    @Override
    public void setListener(IBluetoothListener listener) {
        mListener = listener;
    }

    private synchronized void setBluetoothConnected(boolean connected) {
        mBluetoothConnected = connected;
        Log.d("Bluetooth connected:" + connected);
    }

    private void notifyBluetoothConnected(boolean connected) {
        IBluetoothListener listener = mListener;
        if (listener != null) {
            listener.onBluetoothConnected(connected);
        }
    }

    //---------------------------------------------------------------------
    // BLUETOOTH STATE RECEIVER 
    //---------------------------------------------------------------------

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        try {
            mContext.registerReceiver(bluetoothStateReceiver, filter);
            Log.d("Bluetooth broadcast receiver registered");
        } catch (Exception e) {
            Log.w("Bluetooth could not register broadcast receiver: " + e);
        }
    }

    private void unregisterBroadcastReceiver() {
        try {
            mContext.unregisterReceiver(bluetoothStateReceiver);
            Log.d("Bluetooth broadcast receiver unregistered");
        } catch (Exception e) {
            Log.w("Bluetooth could not unregister broadcast receiver: " + e);
        }
    }

    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) {
                // A missing extra reads as SCO_AUDIO_STATE_ERROR; every state other than
                // CONNECTED, that one included, counts as a disconnect.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                logBluetoothStateChanged(state);
                handleBluetoothStateChanged(state == AudioManager.SCO_AUDIO_STATE_CONNECTED);
            }
        }

        private void logBluetoothStateChanged(int state) {
            switch (state) {
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                Log.e("Bluetooth state changed : DISCONNECTED");
                break;
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                Log.i("Bluetooth state changed : CONNECTED");
                break;
            default:
                Log.i("Bluetooth state changed : UNKNOWN");
                break;
            }
        }

        private void handleBluetoothStateChanged(boolean connected) {
            synchronized (ApiLevel8BluetoothStrategy.this) {
                setBluetoothConnected(connected);
                if (!connected) {
                    // On any non-connected state the SCO request is stopped, while
                    // setBluetoothScoOn is left as it was.
                    mAudioManager.stopBluetoothSco();
                }
            }
            // The listener runs after the monitor is released, so its callback does not execute
            // under this strategy's lock.
            notifyBluetoothConnected(connected);
        }
    };

}
