/*
 * A bar built in code from an icon and two texts, added in that order. Because LinearLayout
 * defaults to horizontal orientation, they sit side by side. The owner passes one string resource
 * to both the registration text and the icon, and sets the account text separately.
 */
package com.dalromex.calldirek2.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.calldirek2.R;

/**
 * The account's state above the dialpad: an icon, the registration state and the account's text.
 */
public class StatusBar extends LinearLayout {

	private final ImageView mIcon;
	private final TextView mRegisterState;
	private final TextView mAccountState;

	public StatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mIcon = new ImageView(context);
		mRegisterState = new TextView(context);
		mAccountState = new TextView(context);
		addView(mIcon);
		addView(mRegisterState);
		addView(mAccountState);
	}

	public void setRegisterStateText(int stringResId) {
		mRegisterState.setText(stringResId);
	}

	/**
	 * @param stringResId the state's text, account_registered, account_trying_register or another
	 * for not registered
	 */
	public void setStatusIcon(int stringResId) {
		// The icon is chosen by comparing resource ids. Any id other than these two, such as a
		// failure message, shows status_not_registered.
		if (stringResId == R.string.account_registered) {
			mIcon.setImageResource(R.drawable.status_registered);
		} else if (stringResId == R.string.account_trying_register) {
			mIcon.setImageResource(R.drawable.status_trying);
		} else {
			mIcon.setImageResource(R.drawable.status_not_registered);
		}
	}

	public void setAccountStateText(CharSequence text) {
		mAccountState.setText(text);
	}

}
