/*
 * Drives call audio from three app-wide broadcast actions sent by the static broadcast methods.
 * The receiver that init registers stores each action in mLastAction and applies it. Ringing tries
 * to bring up Bluetooth. In-call mutes music, unmutes the microphone, takes audio focus and sets
 * the audio mode. Normal gives focus back, sets MODE_NORMAL, unmutes music and drops Bluetooth.
 * The per-device Configuration from PJSIPAudioDevices decides which numbered hacks and focus
 * handling apply. A Bluetooth drop re-applies the last action. Broadcasts have no effect before
 * init or after release.
 */
package com.jalvatra.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.util.VersionManager;
import com.jalvatra.audio.bluetooth.Bluetooth;
import com.jalvatra.audio.bluetooth.IBluetoothListener;
import com.jalvatra.pjsipwrapper.PJSIPAudioDevices;
import com.jalvatra.util.Log;

public class AudioController {
    /**
     * The three action strings serve both as the intent filter in registerBroadcastReceiver and as
     * the values stored in mLastAction.
     */
    public static final String ACTION_AUDIO_IN_CALL = "com.jalvatra.audio.IN_CALL";
    public static final String ACTION_AUDIO_NORMAL = "com.jalvatra.audio.NORMAL";
    public static final String ACTION_AUDIO_RINGING = "com.jalvatra.audio.RINGING";
    /**
     * Null until the first broadcast arrives; setAudioModeBasingOnLastAction treats null as
     * ACTION_AUDIO_NORMAL.
     */
    private String mLastAction;
    private Bluetooth mBluetooth;
    private Context mContext;
    private AudioManager mAudioManager;

    public AudioController(Context context) {
        mContext = context;
        // Bluetooth chooses its strategy here from the API level but registers nothing until init.
        mBluetooth = new Bluetooth(mContext);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    //---------------------------------------------------------------------
    // PUBLIC INTERFACE
    //---------------------------------------------------------------------

    public void init() {
        Log.d("AudioController initializing...");
        registerBroadcastReceiver();
        mBluetooth.init();
        // From here on, a Bluetooth disconnect re-applies the last action through
        // handleBluetoothDisconnected.
        mBluetooth.setListener(bluetoothListener);
        Log.d("AudioController initialized");
    }

    public void release() {
        Log.d("AudioController releasing...");
        if (mBluetooth != null) {
            // The listener is cleared before release, so a late disconnect callback no longer
            // changes audio state.
            mBluetooth.setListener(null);
            mBluetooth.release();
        }
        unregisterBroadcastReceiver();
        Log.d("AudioController released");
    }

    //---------------------------------------------------------------------
    // HANDLING: AudioManager
    //---------------------------------------------------------------------

    private void setAudioInCall() {
        // The configuration is looked up afresh on every transition rather than kept in a field.
        PJSIPAudioDevices.Configuration configuration = PJSIPAudioDevices.getConfigurationForThisDevice();

        Log.i(String.format("AudioController device %s model: %s (%s)", VersionManager.getManufacturer(), VersionManager.getModel(), VersionManager.getPlatformVersion()));
        Log.i("AudioController configuration " + configuration);

        // setAudioNormal undoes only part of this: it gives back focus, sets MODE_NORMAL and
        // unmutes music, but leaves the microphone and voice stream as set here.
        muteNonCallStreams(configuration);
        setMicrophoneMute(configuration, false);
        requestAudioFocus(configuration);
        setAudioMode(configuration);
        unmuteCallStream(configuration);
    }

    // hack 4: leave stream and microphone states untouched
    private void setMicrophoneMute(PJSIPAudioDevices.Configuration configuration, boolean mute) {
        if (!configuration.isHackEnabled(4)) {
            mAudioManager.setMicrophoneMute(mute);
        }
    }

    private void unmuteCallStream(PJSIPAudioDevices.Configuration configuration) {
        if (!configuration.isHackEnabled(4)) {
            mAudioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
        }
    }

    private void requestAudioFocus(PJSIPAudioDevices.Configuration configuration) {
        // Focus is requested only when the configuration enables it; a failure is logged and call
        // setup carries on without focus.
        if (configuration.isAudioFocusEnabled()) {
            try {
                Log.d("AudioController requesting audio focus");
                // The returned result code is only logged, so a refused request does not stop the
                // remaining steps.
                int focusResult = mAudioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);

                Log.d("AudioController requested audio focus result: " + focusResult);
            } catch (Exception e) {
                Log.w("AudioController request audio focus error: " + e);
            }
        }
    }

    private void abandonAudioFocus(PJSIPAudioDevices.Configuration configuration) {
        // Guarded by the same configuration flag as requestAudioFocus, so focus is given back only
        // where it could have been taken.
        if (configuration.isAudioFocusEnabled()) {
            // Focus is matched by listener, so it is given back with the one it was requested with.
            int focusResult = mAudioManager.abandonAudioFocus(audioFocusListener);
            Log.d("AudioController abandoned audio focus result: " + focusResult);
        }
    }

    /**
     * Focus changes are only logged; losing focus does not alter the call audio set up here.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            Log.d("AudioController onAudioFocusChange: " + focusChange);
        }
    };

    private void setAudioModeBasingOnLastAction() {
        // For the three known actions exactly one branch runs, and any other string changes
        // nothing. Example: Bluetooth drops after ACTION_AUDIO_RINGING; enableBluetoothIfAvailable
        // runs again, and because the strategy now reports not connected, a new SCO connect is
        // attempted.
        String action = mLastAction != null ? mLastAction : ACTION_AUDIO_NORMAL;
        if (ACTION_AUDIO_IN_CALL.equals(action)) {
            setAudioInCall();
        }
        if (ACTION_AUDIO_NORMAL.equals(action)) {
            setAudioNormal();
            // disableBluetooth acts only while the strategy reports connected, so a normal action
            // after a dropped link does nothing here.
            disableBluetooth();
        }
        if (ACTION_AUDIO_RINGING.equals(action)) {
            setAudioRinging();
        }
    }

    private void setAudioNormal() {
        PJSIPAudioDevices.Configuration configuration = PJSIPAudioDevices.getConfigurationForThisDevice();
        abandonAudioFocus(configuration);
        // MODE_NORMAL is set directly, so the configured mode and hacks 1 and 2 play no part on
        // the way out.
        setAudioMode(AudioManager.MODE_NORMAL);
        unmuteNonCallStreams(configuration);
    }

    private void setAudioRinging() {
        // Ringing touches only Bluetooth; mode, focus and stream mutes stay as they were until
        // in-call.
        enableBluetoothIfAvailable();
    }

    private void muteNonCallStreams(PJSIPAudioDevices.Configuration configuration) {
        if (!configuration.isHackEnabled(4)) {
            // Only STREAM_MUSIC is muted for the call; other streams keep their state.
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }
    }

    private void unmuteNonCallStreams(PJSIPAudioDevices.Configuration configuration) {
        if (!configuration.isHackEnabled(4)) {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
    }

    private void setAudioMode(PJSIPAudioDevices.Configuration configuration) {
        Log.d("AudioController set audio mode for configuration");

        // The tone hack runs even while Bluetooth is connected; in that case only the mode change
        // is skipped.
        applyToneHackIfNeeded(configuration);
        // While the strategy reports connected, the mode is left alone; after a drop,
        // handleBluetoothDisconnected repeats the in-call setup, which then sets it.
        if (!mBluetooth.connected()) {
            int audioMode = configuration.getAudioMode();
            // Hack 1 may set MODE_IN_CALL first, and the configured mode is set after it, so the
            // configured mode is the one that stays.
            applyGalaxyHackIfNeeded(configuration);
            setAudioMode(audioMode);
        } else {
            Log.d("AudioController set audio mode for configuration skipped (bluetooth connected)");
        }
    }

    // hack 1: switch to in-call mode first on Galaxy devices
    private void applyGalaxyHackIfNeeded(PJSIPAudioDevices.Configuration configuration) {
        int audioMode = configuration.getAudioMode();
        boolean sgsHackEnabled = configuration.isHackEnabled(1);

        // Example: a configured MODE_NORMAL with hack 1 gives setMode(MODE_IN_CALL) followed by
        // setMode(MODE_NORMAL); a configured MODE_IN_CALL sets nothing extra.
        if ((audioMode != AudioManager.MODE_IN_CALL) && sgsHackEnabled) {
            Log.i("AudioController applying galaxy hack");
            setAudioMode(AudioManager.MODE_IN_CALL);
        }
    }

    // hack 2: play a short tone on the voice call stream
    private void applyToneHackIfNeeded(PJSIPAudioDevices.Configuration configuration) {
        if (configuration.isHackEnabled(2)) {
            // A new generator is created, its tone started and stopped at once, and then released,
            // so none outlives this call.
            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 1);
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_CONFIRM);
            toneGenerator.stopTone();
            toneGenerator.release();
        }
    }

    //---------------------------------------------------------------------
    // ACTION BROADCAST RECEIVER STUFF 
    //---------------------------------------------------------------------

    private void registerBroadcastReceiver() {
        // Only these three actions reach the receiver, so onReceive never sees any other action.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_AUDIO_RINGING);
        filter.addAction(ACTION_AUDIO_IN_CALL);
        filter.addAction(ACTION_AUDIO_NORMAL);

        try {
            // A registration failure is only logged; broadcasts then have no effect, and release
            // will log a failure too.
            mContext.registerReceiver(receiver, filter);
        } catch (Exception e) {
            Log.w("AudioController error registering broadcast receiver: " + e);
        }
    }

    private void unregisterBroadcastReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, for
            // example after a failed registration or a second release; it is caught and logged.
            mContext.unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.w("AudioController error unregistering broadcast receiver: " + e);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("AudioController action: " + action);
            // The action is stored before it is applied, so a later Bluetooth drop can repeat it.
            mLastAction = action;
            setAudioModeBasingOnLastAction();
        }
    };

    //---------------------------------------------------------------------
    // BROADCASTING OTHER INTENTS 
    //---------------------------------------------------------------------

    public static void broadcastAudioRinging(Context context) {
        // Static, so callers need no controller; only a controller that has run init and not
        // release acts on the intent.
        sendBroadcast(context, new Intent(ACTION_AUDIO_RINGING));
    }

    public static void broadcastAudioInCall(Context context) {
        sendBroadcast(context, new Intent(ACTION_AUDIO_IN_CALL));
    }

    public static void broadcastAudioNormal(Context context) {
        sendBroadcast(context, new Intent(ACTION_AUDIO_NORMAL));
    }

    private static void sendBroadcast(Context context, Intent intent) {
        try {
            // Send errors are logged and swallowed, so callers never see a failure.
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.w(String.format("AudioController error sending broadcast:%s e:%s", intent.getAction(), e));
        }
    }

    //---------------------------------------------------------------------
    // HANDLING: Bluetooth 
    //---------------------------------------------------------------------

    private IBluetoothListener bluetoothListener = new IBluetoothListener() {

        // A connect event is only logged; a disconnect re-applies the last action.
        public void onBluetoothConnected(boolean connected) {
            if (connected) {
                handleBluetoothConnected();
            } else {
                handleBluetoothDisconnected();
            }
        }
    };

    private void handleBluetoothConnected() {
        Log.i("AudioController handle bluetooth connected");
    }

    private void setAudioMode(int audioMode) {
        Log.v("AudioManager setting audio manager mode: " + audioMode);
        // mAudioManager.setMode is called only here, so every mode change, hacks included, is
        // logged on this line.
        mAudioManager.setMode(audioMode);
    }

    private void handleBluetoothDisconnected() {
        Log.w("AudioController handle bluetooth disconnected");
        setAudioModeBasingOnLastAction();
    }

    private void enableBluetoothIfAvailable() {
        Log.d("Bluetooth checking...");
        boolean bluetoothSupported = Bluetooth.isBluetoothSupported();
        // Both the API level check and the user setting must hold; the adapter itself is not
        // inspected here.
        boolean bluetoothEnabled = VippieApplication.getSettings().isBluetoothEnable();
        Log.d(String.format("Bluetooth supported:%b enabled:%b", bluetoothSupported, bluetoothEnabled));
        // Example: on API level 8 or higher with the setting on, connect(true) is called; if
        // either check is false, Bluetooth stays off.
        if (bluetoothSupported && bluetoothEnabled) {
            mBluetooth.connect(true);
        }
    }

    private void disableBluetooth() {
        // The strategy's connect also ignores a request that matches its state, so this check only
        // spares that call.
        if (mBluetooth.connected()) {
            mBluetooth.connect(false);
        }
    }
}
