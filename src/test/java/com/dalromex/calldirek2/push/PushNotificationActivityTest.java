/*
 * Exercises the push popup by delivering pushes through PushMessaging and starting
 * PushNotificationActivity with the intent the app then asked for. push() builds that intent, and
 * click() opens it, presses one button and returns the screen that button asked for. started()
 * reduces a call intent to its class and video flag. Every push carries the same caller address in
 * cl and the same display name in cdn, so the tests can match them on the resulting screens.
 * Screens.nextStarted hands out started intents one at a time, so each helper reads exactly the
 * one its own action produced.
 */
package com.dalromex.calldirek2.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.Screens;
import com.dalromex.calldirek2.dialer.NewCallingActivity;
import com.dalromex.calldirek2.features.voicemail.MainVoicemailActivity;
import com.dalromex.calldirek2.messages.MessagesActivity;

import stub.PushMessaging;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationActivityTest {

	/**
	 * Delivers a push through the push-messaging service.
	 * @return the popup the app asked for
	 */
	private static Intent push(int type, String os) {
		// Extras are passed as alternating keys and values; the type is sent as a decimal string,
		// and os may be null, as in the voicemail tests.
		PushMessaging.deliver(RuntimeEnvironment.getApplication(), "type", String.valueOf(type), "cl", "sip:4860@sip.voip-service.example",
				"cdn", "Alice", "os", os);
		Screens.idle();
		return Screens.nextStarted();
	}

	/**
	 * Opens the push, clicks the button and tells which screen it asked for.
	 */
	private static Intent click(int type, int button) {
		// Pushes here always carry os "and", since only the button's target is checked.
		Activity activity = Screens.start(PushNotificationActivity.class, push(type, "and"));
		Screens.click(activity, button);
		// Every button closes the popup as well as starting the next screen.
		assertTrue(activity.isFinishing());
		return Screens.nextStarted();
	}

	private static String started(Intent intent) {
		// The short class name is relative to the app package, hence the leading dot in the
		// expected strings.
		return intent.getComponent().getShortClassName() + " " + intent.getExtras().get(NewCallingActivity.EXTRA_VIDEO);
	}

	@Test
	public void socialPushShowsTheSenderWithTheirPlatformAndActsOnItsButtons() {
		Activity activity = Screens.start(PushNotificationActivity.class, push(PushNotificationActivity.TYPE_SOCIAL, "and"));
		TextView name = (TextView) activity.findViewById(R.id.push_call_info_display_name);
		assertEquals("Alice", name.getText().toString());
		// Index 2 of getCompoundDrawables is the right-hand drawable, where the os value "and"
		// puts the Android badge; an unknown os leaves that slot empty.
		assertEquals(R.drawable.platform_android, shadowOf(name.getCompoundDrawables()[2]).getCreatedFromResId());
		activity = Screens.start(PushNotificationActivity.class, push(PushNotificationActivity.TYPE_SOCIAL, "unknown"));
		assertNull(((TextView) activity.findViewById(R.id.push_call_info_display_name)).getCompoundDrawables()[2]);

		assertEquals(".dialer.NewCallingActivity false", started(click(PushNotificationActivity.TYPE_SOCIAL, R.id.push_social_vippie_call)));
		assertEquals(".dialer.NewCallingActivity true", started(click(PushNotificationActivity.TYPE_SOCIAL, R.id.push_social_vippie_video_call)));
		Intent conversation = click(PushNotificationActivity.TYPE_SOCIAL, R.id.push_social_vippie_freesms);
		assertEquals(MessagesActivity.class.getName(), conversation.getComponent().getClassName());
		// The free-SMS button opens the conversation for the cl address, not for the display name.
		assertEquals("sip:4860@sip.voip-service.example", conversation.getStringExtra(MessagesActivity.EXTRA_ADDRESS));
	}

	@Test
	public void voiceMailPushShowsTheCallerAndActsOnItsButtons() {
		Activity activity = Screens.start(PushNotificationActivity.class, push(PushNotificationActivity.TYPE_VOICEMAIL, null));
		assertEquals("Alice", ((TextView) activity.findViewById(R.id.push_voicemail_display_name)).getText().toString());
		Drawable avatar = ((ImageView) activity.findViewById(R.id.call_avatar)).getDrawable();
		// The avatar is the generic unknown-caller drawable.
		assertEquals(R.drawable.calling_unknown_image, shadowOf(avatar).getCreatedFromResId());

		assertEquals(MainVoicemailActivity.class.getName(),
				click(PushNotificationActivity.TYPE_VOICEMAIL, R.id.push_voicemail_listen_btn).getComponent().getClassName());
		assertEquals(".dialer.NewCallingActivity false", started(click(PushNotificationActivity.TYPE_VOICEMAIL, R.id.push_voicemail_freecall)));
		assertEquals(MessagesActivity.class.getName(),
				click(PushNotificationActivity.TYPE_VOICEMAIL, R.id.push_voicemail_freesms).getComponent().getClassName());
	}

	/**
	 * The popup stays open while pushes come in: a text message after a push body gets the
	 * message popup back.
	 */
	@Test
	public void textMessageAfterAPushShowsTheMessage() {
		ActivityController<PushNotificationActivity> controller = Robolectric
				.buildActivity(PushNotificationActivity.class, push(PushNotificationActivity.TYPE_VOICEMAIL, null)).setup();
		Intent message = new Intent(RuntimeEnvironment.getApplication(), PushNotificationActivity.class);
		message.putExtra("cdn", "sip:4860@sip.voip-service.example");
		message.putExtra("message", "hello");
		// The popup already on screen receives the message through onNewIntent instead of as a new
		// instance; the cdn here is the SIP address, not a name.
		controller.newIntent(message);
		Screens.idle();

		assertEquals("hello", ((TextView) controller.get().findViewById(R.id.push_notification_message)).getText().toString());
	}

}
