/*
 * Builds three tabs, each hosting its own screen through an intent, and routes every start intent,
 * the first and any later one, through showDialer. The dialer tab is added first.
 */
package com.dalromex.calldirek2;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.dalromex.calldirek2.dialer.DialerActivity;
import com.dalromex.calldirek2.settings.SettingsActivity;
import com.dalromex.calldirek2.sip.SipContactsSynchronizationManager;
import com.dalromex.calldirek2.social.SocialHubActivity;
import com.dalromex.calldirek2.util.NativeActionInterceptHelper;
import com.jalvatra.contacts.Contact;

/**
 * The home screen of a registered user: the dialer, social hub and settings tabs. A message to
 * send opens the SIP text conversation with its number and text; an intent with any other action,
 * a call to place or the status notification's CALLED_FROM_NOTIFICATION_BAR_STATE, brings the
 * dialer to the front and goes on to it.
 */
public class DialerTabsActivity extends VippieTabsActivity {

	private static final String TAB_DIALER = "dialer";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addTab(TAB_DIALER, R.string.tab_dialer, DialerActivity.class);
		addTab("social", R.string.tab_social_hub, SocialHubActivity.class);
		addTab("settings", R.string.tab_settings, SettingsActivity.class);
		showDialer(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showDialer(intent);
	}

	private void addTab(String tag, int labelId, Class<?> activity) {
		TabHost tabHost = getTabHost();
		// Each tab shows its label text and starts the given screen class inside the tab host.
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(labelId)).setContent(new Intent(this, activity)));
	}

	/**
	 * The dialer is singleTop, so the tab's running dialer gets the intent in onNewIntent.
	 */
	private void showDialer(Intent intent) {
		if (NativeActionInterceptHelper.isSmsInterceptAction(intent.getAction())) {
			// The scheme-specific part is the address after the scheme, so "scheme:12345" gives
			// "12345". It is then brought into the app's number form.
			String number = SipContactsSynchronizationManager.prepareNumber(intent.getData().getSchemeSpecificPart());
			VippieApplication.sendMessageWithLogin(this, new Contact.Phone(number).getUri(),
					intent.getStringExtra(NativeActionInterceptHelper.KEY_SMS_BODY));
		} else if (intent.getAction() != null) {
			// Switching to the dialer tab before restarting its screen makes the dialer the
			// visible tab, whichever tab the user was on.
			getTabHost().setCurrentTabByTag(TAB_DIALER);
			// The copy keeps the incoming action, data and extras and changes only the target
			// class, so the dialer sees what the home screen was started with.
			getLocalActivityManager().startActivity(TAB_DIALER, new Intent(intent).setClass(this, DialerActivity.class));
		}
	}

}
