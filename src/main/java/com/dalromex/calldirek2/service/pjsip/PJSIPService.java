/*
 * Ties the SIP engine and an AudioController to the Android service's lifetime. onCreate sets both
 * up and then starts listening for call-state broadcasts; onDestroy undoes the same steps in
 * reverse order. Each broadcast carries a call state, which the receiver maps to one of three
 * audio broadcasts. The audio therefore follows the call without the engine calling the audio code
 * itself.
 */
package com.dalromex.calldirek2.service.pjsip;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.dalromex.calldirek2.service.SipServiceCallbacks;
import com.jalvatra.audio.AudioController;
import com.jalvatra.util.Log;

/**
 * The SIP service: runs the engine, hands out its binder and puts the phone's audio in the state
 * each call state needs.
 */
public class PJSIPService extends Service {

	private AudioController mAudioController;

	@Override
	public void onCreate() {
		super.onCreate();
		PJSIPManager.init(this);
		mAudioController = new AudioController(this);
		mAudioController.init();
		// Registered last, after the engine and the audio controller exist, and unregistered first
		// in onDestroy, so no state change is handled while they are being torn down.
		registerReceiver(mCallStateReceiver, new IntentFilter(SipServiceCallbacks.INTENT_CALLSTATE_CHANGED));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets a fresh binder object.
		return new PJSIPServiceBinder();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mCallStateReceiver);
		mAudioController.release();
		PJSIPManager.destroy();
		super.onDestroy();
	}

	/**
	 * Until a call is answered only Bluetooth is brought up (ringing); an answered call takes the
	 * in-call audio, and an ended one gives it back.
	 */
	private final BroadcastReceiver mCallStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra falls back to CALL_STATE_NULL, which matches no case,
			// so the audio is left as it is; any other state the switch does not list is ignored
			// the same way.
			int state = intent.getIntExtra(SipServiceCallbacks.EXTRA_CALL_STATE, PJSIPManager.CALL_STATE_NULL);
			Log.d("PJSIPService call state: " + state);
			switch (state) {
				case PJSIPManager.CALL_STATE_CALLING:
				case PJSIPManager.CALL_STATE_INCOMING:
				case PJSIPManager.CALL_STATE_EARLY:
					AudioController.broadcastAudioRinging(context);
					break;
				case PJSIPManager.CALL_STATE_CONNECTING:
				case PJSIPManager.CALL_STATE_CONFIRMED:
					AudioController.broadcastAudioInCall(context);
					break;
				case PJSIPManager.CALL_STATE_DISCONNECTED:
					AudioController.broadcastAudioNormal(context);
					break;
			}
		}
	};

}
