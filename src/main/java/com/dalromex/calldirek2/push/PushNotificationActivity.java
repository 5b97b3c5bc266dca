/*
 * Shows one push at a time. onCreate and every later intent go through onNewIntent. A social or
 * voicemail type is inflated as a PushNotificationContent whose listener buttons end in a call, a
 * conversation or the voicemail screen. Any other type shows the text popup, whose call and reply
 * buttons act on the sender kept in mFrom. Every action finishes the activity.
 */
package com.dalromex.calldirek2.push;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieActivity;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.features.voicemail.MainVoicemailActivity;
import com.dalromex.calldirek2.messages.MessagesActivity;
import com.dalromex.calldirek2.push.widget.PushCallInfoContent;
import com.dalromex.calldirek2.push.widget.PushNotificationContent;
import com.dalromex.calldirek2.push.widget.PushSocialContent;
import com.dalromex.calldirek2.push.widget.PushVoiceMailContent;
import com.jalvatra.sip.SipUri;

/**
 * The popup for a text message that came in over SIP: who sent it and what, with buttons to call
 * the sender back or to answer in the conversation. A social push and a voicemail push show their
 * own bodies here instead.
 */
public class PushNotificationActivity extends VippieActivity {

	/** Values of "push_notification_type" beside the text message's 1. */
	public static final int TYPE_SOCIAL = 2;
	public static final int TYPE_VOICEMAIL = 3;

	/**
	 * Sender of the text popup now shown; replaced by each new text intent.
	 */
	private String mFrom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first intent takes the same path as later ones.
		onNewIntent(getIntent());
	}

	/**
	 * Sets up the message popup, for the first message and for one after a push body.
	 */
	private void showMessagePopup() {
		// Replaces whatever body was shown, so the buttons are wired again each time this layout
		// is set.
		setContentView(R.layout.push_notification);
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
		if (showPushContent(intent)) {
			return;
		}
		// The text layout is set only when it is not already showing: for the first text, or for
		// one after a social or voicemail body replaced it; a later text reuses the views.
		if (findViewById(R.id.push_notification_from) == null) {
			showMessagePopup();
		}
		// mFrom comes from the cdn extra and serves both for the display name and for the call and
		// reply buttons.
		mFrom = intent.getStringExtra("cdn");
		((TextView) findViewById(R.id.push_notification_from)).setText(VippieApplication.getDisplayName(mFrom));
		((TextView) findViewById(R.id.push_notification_message)).setText(intent.getStringExtra("message"));
	}

	/**
	 * Shows the body of a social or a voicemail push; its buttons act here.
	 * @return false for any other push
	 */
	private boolean showPushContent(Intent intent) {
		PushNotificationContent content;
		// Without the extra the type is 1, the text message.
		int type = intent.getIntExtra("push_notification_type", 1);
		if (type == TYPE_SOCIAL) {
			PushSocialContent social = (PushSocialContent) View.inflate(this, R.layout.push_notification_social_content, null);
			social.setListener(mSocialListener);
			content = social;
		} else if (type == TYPE_VOICEMAIL) {
			PushVoiceMailContent voiceMail = (PushVoiceMailContent) View.inflate(this, R.layout.push_notification_voicemail_content, null);
			voiceMail.setListener(mVoiceMailListener);
			content = voiceMail;
		} else {
			return false;
		}
		setContentView(content);
		content.setNotificationContentFromIntent(intent);
		return true;
	}

	/**
	 * Every button path ends the popup after starting its action.
	 */
	private void call(String address, int callType) {
		VippieApplication.makeCall(this, toSipUri(address), callType);
		finish();
	}

	private void openConversation(String address) {
		VippieApplication.sendMessageWithLogin(this, toSipUri(address));
		finish();
	}

	/**
	 * onMissedCallCall passes call type 1 and onMissedCallVideo passes 2; the SMS action opens a
	 * conversation instead.
	 */
	private final PushCallInfoContent.PushCallInfoContentListener mSocialListener = new PushCallInfoContent.PushCallInfoContentListener() {
		@Override
		public void onMissedCallCall(String address, String displayName) {
			call(address, 1);
		}

		@Override
		public void onMissedCallVideo(String address, String displayName) {
			call(address, 2);
		}

		@Override
		public void onMissedCallSMS(String address, String displayName) {
			openConversation(address);
		}
	};

	private final PushVoiceMailContent.PushVoiceMailContentListener mVoiceMailListener = new PushVoiceMailContent.PushVoiceMailContentListener() {
		@Override
		public void onListenButtonClick(int index, String address) {
			// The index and address are not passed on; only the voicemail screen is opened.
			startActivity(new Intent(PushNotificationActivity.this, MainVoicemailActivity.class));
			finish();
		}

		@Override
		public void onCallButtonClick(String address, String displayName) {
			call(address, 1);
		}

		@Override
		public void onSmsButtonClick(String address, String displayName) {
			openConversation(address);
		}
	};

	/**
	 * @param address "sip:user@host", or the user alone on the account's own server
	 */
	private static SipUri toSipUri(String address) {
		// "sip:user@host" becomes "user@host", at is 4, giving user "user" and host "host"; a bare
		// "user" has no @ and gets an empty host.
		String uri = address.startsWith("sip:") ? address.substring(4) : address;
		int at = uri.indexOf('@');
		return at < 0 ? SipUri.create(uri, "", null, "") : SipUri.create(uri.substring(0, at), uri.substring(at + 1), null, "");
	}

}
