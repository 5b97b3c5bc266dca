/*
 * Robolectric tests of the calling screen and of the audio routing around a call. Each test
 * creates a SipServiceHost. makeCall must ask for NewCallingActivity, which openCallScreen builds
 * from the started intent. Call states arrive as INTENT_CALLSTATE_CHANGED broadcasts, which
 * callStates collects in order. The tests check the placed call's URI and video flag, the screen
 * texts, the audio mode, Bluetooth SCO and audio focus while a call is placed, hung up, failed
 * without registration, and stepped through a scripted sequence of states.
 */
package com.dalromex.calldirek2.dialer;

import static com.dalromex.calldirek2.sip.SipServiceHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.service.SipServiceCallbacks;
import com.dalromex.calldirek2.service.pjsip.PJSIPManager;
import com.dalromex.calldirek2.settings.SettingsEditor;
import com.dalromex.calldirek2.sip.SipServiceHost;
import com.jalvatra.sip.SipUri;

@RunWith(RobolectricTestRunner.class)
public class NewCallingActivityTest {

	private Application mApp;
	private AudioManager mAudioManager;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mAudioManager = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
		new SipServiceHost();
	}

	private void registerUser() {
		SipServiceHost.storeUser("48600700800", "secret");
		// The user is stored before register is called, and idle then runs what register queued.
		VippieApplication.register();
		idle();
	}

	/**
	 * Plays the host: opens the screen that makeCall asked for.
	 */
	private NewCallingActivity openCallScreen() {
		// Takes the next intent the application started, requires that it names
		// NewCallingActivity, and builds the screen with it so that the screen sees the call's
		// extras.
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(NewCallingActivity.class.getName(), intent.getComponent().getClassName());
		NewCallingActivity activity = Robolectric.buildActivity(NewCallingActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private List<Intent> callStates() {
		List<Intent> states = new ArrayList<Intent>();
		// getBroadcastIntents lists every broadcast sent so far, in order; only call state changes
		// are kept, so index 0 is the first state and the last entry is the newest.
		for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
			if (SipServiceCallbacks.INTENT_CALLSTATE_CHANGED.equals(intent.getAction())) {
				states.add(intent);
			}
		}
		return states;
	}

	@Test
	public void videoCallGoesOutInCallAudioAndHangUpReleasesIt() {
		registerUser();

		// The third argument, 2 here and 1 in the Bluetooth test, goes with the video flag being
		// true and false respectively in the placed call's broadcast.
		VippieApplication.makeCall(mApp, SipUri.create("alice", "", "Alice", ""), 2);
		NewCallingActivity activity = openCallScreen();

		Intent placed = callStates().get(0);
		assertEquals("sip:alice@sip.voip-service.example", placed.getStringExtra(SipServiceCallbacks.EXTRA_CALL_URI));
		assertTrue(placed.getBooleanExtra(SipServiceCallbacks.EXTRA_CALL_VIDEO, false));
		assertTrue(NewCallingActivity.isRunning());
		assertEquals("Alice", ((TextView) activity.findViewById(R.id.calling_name)).getText().toString());
		assertEquals(mApp.getString(R.string.calling_state_in_call), ((TextView) activity.findViewById(R.id.calling_state)).getText().toString());
		// Once the call is placed, the screen shows the in-call state and the audio mode is
		// MODE_IN_CALL.
		assertEquals(AudioManager.MODE_IN_CALL, mAudioManager.getMode());

		activity.findViewById(R.id.calling_hang_up).performClick();
		idle();

		List<Intent> states = callStates();
		// Hang-up must end with a disconnected state as the last broadcast, the screen finishing,
		// and the audio mode back to normal.
		assertEquals(PJSIPManager.CALL_STATE_DISCONNECTED, states.get(states.size() - 1).getIntExtra(SipServiceCallbacks.EXTRA_CALL_STATE, -1));
		assertTrue(activity.isFinishing());
		assertEquals(AudioManager.MODE_NORMAL, mAudioManager.getMode());
		ShadowAudioManager audio = shadowOf(mAudioManager);
		assertNotNull(audio.getLastAbandonedAudioFocusListener());
		// The listener that gave up focus must be the same one that requested it.
		assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
	}

	@Test
	public void audioCallMovesToBluetoothWhenTheSettingAllows() {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		// Bluetooth routing is switched on in settings and committed before registering and
		// calling.
		editor.get("settings_key_bluetooth").setValue(true);
		editor.commit();
		registerUser();

		VippieApplication.makeCall(mApp, SipUri.create("alice", "", "Alice", ""), 1);
		NewCallingActivity activity = openCallScreen();

		assertFalse(callStates().get(0).getBooleanExtra(SipServiceCallbacks.EXTRA_CALL_VIDEO, true));
		// SCO is on during the call and off after hang-up.
		assertTrue(mAudioManager.isBluetoothScoOn());

		activity.findViewById(R.id.calling_hang_up).performClick();
		idle();
		assertFalse(mAudioManager.isBluetoothScoOn());
	}

	@Test
	public void callWithoutRegistrationFailsAndHangUpCloses() {
		// No user is stored or registered, and the display name is null.
		VippieApplication.makeCall(mApp, SipUri.create("alice", "", null, ""), 1);
		NewCallingActivity activity = openCallScreen();

		// Without a display name, the screen shows the full SIP URI; the call fails at once and no
		// call state is broadcast.
		assertEquals("sip:alice@sip.voip-service.example", ((TextView) activity.findViewById(R.id.calling_name)).getText().toString());
		assertEquals(mApp.getString(R.string.calling_state_failed), ((TextView) activity.findViewById(R.id.calling_state)).getText().toString());
		assertTrue(callStates().isEmpty());

		activity.findViewById(R.id.calling_hang_up).performClick();
		// Hang-up finishes the screen at once, without the looper being idled.
		assertTrue(activity.isFinishing());
	}

	/**
	 * Before a call is answered only Bluetooth comes up; answered, the audio is in-call; ended, normal.
	 */
	@Test
	public void audioModeFollowsTheCallState() {
		// Parallel arrays: each state is broadcast in turn and the audio mode is checked against
		// the mode at the same index. For example, CONNECTING at index 2 expects MODE_IN_CALL,
		// while INCOMING and EARLY leave the mode NORMAL.
		int[] states = { PJSIPManager.CALL_STATE_INCOMING, PJSIPManager.CALL_STATE_EARLY, PJSIPManager.CALL_STATE_CONNECTING,
				PJSIPManager.CALL_STATE_DISCONNECTED };
		int[] modes = { AudioManager.MODE_NORMAL, AudioManager.MODE_NORMAL, AudioManager.MODE_IN_CALL, AudioManager.MODE_NORMAL };
		for (int i = 0; i < states.length; i++) {
			mApp.sendBroadcast(new Intent(SipServiceCallbacks.INTENT_CALLSTATE_CHANGED).putExtra(SipServiceCallbacks.EXTRA_CALL_STATE, states[i]));
			idle();
			// The state value goes into the failure message, so a mismatch names the step that
			// failed.
			assertEquals("state " + states[i], modes[i], mAudioManager.getMode());
		}
	}

}
