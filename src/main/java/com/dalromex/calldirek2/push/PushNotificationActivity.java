package com.dalromex.calldirek2.push;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieActivity;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.messages.MessagesActivity;
import com.jalvatra.sip.SipUri;

/**
 * The popup for a text message that came in over SIP: who sent it and what, with buttons to call
 * the sender back or to answer in the conversation.
 */
public class PushNotificationActivity extends VippieActivity {

	private String mFrom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_notification);
		onNewIntent(getIntent());

		findViewById(R.id.push_notification_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VippieApplication.makeCall(PushNotificationActivity.this, toSipUri(mFrom), 1);
				finish();
			}
		});
		findViewById(R.id.push_notification_reply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PushNotificationActivity.this, MessagesActivity.class);
				intent.putExtra(MessagesActivity.EXTRA_ADDRESS, mFrom);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * A newer message replaces the one shown.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mFrom = intent.getStringExtra("cdn");
		((TextView) findViewById(R.id.push_notification_from)).setText(VippieApplication.getDisplayName(mFrom));
		((TextView) findViewById(R.id.push_notification_message)).setText(intent.getStringExtra("message"));
	}

	/**
	 * @param address "sip:user@host", or the user alone on the account's own server
	 */
	private static SipUri toSipUri(String address) {
		String uri = address.startsWith("sip:") ? address.substring(4) : address;
		int at = uri.indexOf('@');
		return at < 0 ? SipUri.create(uri, "", null, "") : SipUri.create(uri.substring(0, at), uri.substring(at + 1), null, "");
	}

}
