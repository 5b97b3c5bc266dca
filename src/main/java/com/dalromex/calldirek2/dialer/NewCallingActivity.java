/*
 * Runs one outgoing call from its start to its end. onCreate reads the callee and the video flag
 * from the intent, starts listening for call-state broadcasts, then asks the SIP manager for the
 * call and keeps its id. The receiver drops broadcasts that carry another id, and it moves the
 * state text from ringing to in call to ended, closing the screen on disconnect. hangUp only asks
 * the engine to release the call, so the screen closes through the receiver, unless no call was
 * ever made. The static running flag is raised in onCreate and lowered in onDestroy.
 */
package com.dalromex.calldirek2.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieActivity;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.service.SipServiceCallbacks;
import com.dalromex.calldirek2.service.pjsip.PJSIPManager;
import com.dalromex.calldirek2.util.NotificationHelper;
import com.dalromex.calldirek2.util.StringUtils;

/**
 * The screen of one outgoing call: places it, shows whom it calls and the call's state, and hangs
 * it up.
 */
public class NewCallingActivity extends VippieActivity {

	/**
	 * The extras the starter puts in the intent: the SIP address to call, the name to show instead
	 * of it, and whether to ask for video, which is false when absent.
	 */
	public static final String EXTRA_URI = "EXTRA_URI";
	public static final String EXTRA_DISPLAY_NAME = "EXTRA_DISPLAY_NAME";
	public static final String EXTRA_VIDEO = "EXTRA_VIDEO";

	private static boolean sRunning;

	/**
	 * Stays -1 until makeCall answers. A negative id means no call exists, and both hangUp and the
	 * state text test for it.
	 */
	private int mCallId = -1;
	private TextView mStateView;

	public static boolean isRunning() {
		return sRunning;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_calling);
		sRunning = true;

		Intent intent = getIntent();
		String uri = intent.getStringExtra(EXTRA_URI);
		String displayName = intent.getStringExtra(EXTRA_DISPLAY_NAME);
		((TextView) findViewById(R.id.calling_name)).setText(StringUtils.isNullOrEmpty(displayName) ? uri : displayName);
		mStateView = (TextView) findViewById(R.id.calling_state);
		findViewById(R.id.calling_hang_up).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hangUp();
			}
		});

		// The receiver is in place before the call goes out, so none of its states is missed.
		registerReceiver(mCallStateReceiver, new IntentFilter(SipServiceCallbacks.INTENT_CALLSTATE_CHANGED));
		mCallId = VippieApplication.getSipManager().makeCall(uri, intent.getBooleanExtra(EXTRA_VIDEO, false));
		// A negative id from makeCall counts as a failed start. For example, -1 shows
		// calling_state_failed, and the hang-up key then just closes the screen.
		mStateView.setText(mCallId < 0 ? R.string.calling_state_failed : R.string.calling_state_calling);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the receiver lives exactly as long as the
		// activity.
		unregisterReceiver(mCallStateReceiver);
		sRunning = false;
		super.onDestroy();
	}

	/**
	 * The screen closes when the engine reports the call ended; a call that never started just
	 * closes it.
	 */
	private void hangUp() {
		if (mCallId < 0) {
			finish();
		} else {
			VippieApplication.getSipManager().releaseCall(mCallId);
		}
	}

	private final BroadcastReceiver mCallStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An intent that lacks the id extra reads as -1 here.
			if (intent.getIntExtra(SipServiceCallbacks.EXTRA_CALL_ID, -1) != mCallId) {
				return;
			}
			// States not listed below leave the screen as it is, and so does the CALL_STATE_NULL
			// default for a missing extra.
			switch (intent.getIntExtra(SipServiceCallbacks.EXTRA_CALL_STATE, PJSIPManager.CALL_STATE_NULL)) {
				case PJSIPManager.CALL_STATE_EARLY:
					mStateView.setText(R.string.calling_state_ringing);
					break;
				case PJSIPManager.CALL_STATE_CONNECTING:
				// CONNECTING and CONFIRMED both count as in call, and each of them shows the call
				// notification again.
				case PJSIPManager.CALL_STATE_CONFIRMED:
					mStateView.setText(R.string.calling_state_in_call);
					NotificationHelper.showCallNotification(NewCallingActivity.this);
					break;
				case PJSIPManager.CALL_STATE_DISCONNECTED:
					mStateView.setText(R.string.calling_state_ended);
					// The call's notification gives way to the account's status again.
					NotificationHelper.showRegisterNotification(NewCallingActivity.this);
					finish();
					break;
			}
		}
	};

}
