/*
 * Turns a push broadcast into a PushNotificationActivity launch, copying the type as an integer
 * along with the three caller extras.
 */
package com.dalromex.calldirek2.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows each push message the push-messaging service delivers in the push popup: its "type"
 * (PushNotificationActivity's TYPE_SOCIAL or TYPE_VOICEMAIL) with the caller's address ("cl"),
 * name ("cdn") and platform ("os").
 */
public class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent message) {
		Intent popup = new Intent(context, PushNotificationActivity.class);
		// The type extra must hold an integer as text; a missing or non-numeric one makes parseInt
		// throw here.
		popup.putExtra("push_notification_type", Integer.parseInt(message.getStringExtra("type")));
		popup.putExtra("cl", message.getStringExtra("cl"));
		popup.putExtra("cdn", message.getStringExtra("cdn"));
		popup.putExtra("os", message.getStringExtra("os"));
		// Needed because a receiver's context is not an activity.
		popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(popup);
	}

}
