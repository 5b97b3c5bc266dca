/*
 * Builds the invitation from the tell_friend_text resource, filled in with the app's name. It then
 * starts either a chooser over share targets or a messaging app addressed to one number. Every
 * method starts its activity from the held Activity.
 */
package com.dalromex.calldirek2.features.tellfriend;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalromex.calldirek2.R;

/**
 * Tells friends about the app: the same invitation text goes out through a share intent, which the
 * user sends with the Twitter or Facebook app, or as an SMS to one number.
 */
public class TellFriendUtils {

	private final Activity mActivity;

	public TellFriendUtils(Activity activity) {
		mActivity = activity;
	}

	public void tellByTwitter() {
		share(R.string.tell_friend_twitter);
	}

	public void tellByFacebook() {
		share(R.string.tell_friend_facebook);
	}

	public void tellBySms(String number) {
		// ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the number, and the
		// text goes in the sms_body extra.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		intent.putExtra("sms_body", getText());
		mActivity.startActivity(intent);
	}

	private void share(int titleId) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getText());
		// Only the chooser's title differs between channels; the text is the same.
		mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(titleId)));
	}

	private String getText() {
		return mActivity.getString(R.string.tell_friend_text, mActivity.getString(R.string.app_name));
	}

}
