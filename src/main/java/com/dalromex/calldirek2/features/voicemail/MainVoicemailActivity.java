/*
 * Shows a single text view with the voicemail title and clears the voicemail notification every
 * time the screen comes to the front.
 */
package com.dalromex.calldirek2.features.voicemail;

import android.os.Bundle;
import android.widget.TextView;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieActivity;
import com.dalromex.calldirek2.util.NotificationHelper;

/**
 * The voice mailbox; opening it answers the voicemail notification.
 */
public class MainVoicemailActivity extends VippieActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.voicemail_notification_title);
		setContentView(text);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Placed in onResume rather than onCreate, so returning to a screen that is already open
		// also clears the notification.
		NotificationHelper.clearVoicemailNotification(this);
	}

}
