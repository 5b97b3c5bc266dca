/*
 * Picks the next screen from two settings flags, checked in order: intro not yet shown, then not
 * registered, otherwise the home tabs. Start data is passed on only in the last case, and this
 * screen finishes in every branch.
 */
package com.dalromex.calldirek2;

import android.content.Intent;
import android.os.Bundle;

import com.dalromex.calldirek2.registration.intro.Intro;
import com.dalromex.calldirek2.registration.number.RegistrationActivity;
import com.dalromex.calldirek2.settings.AndroidSettings;
import com.dalromex.calldirek2.util.NativeActionInterceptHelper;

/**
 * The launcher's entry: opens the screen the user's state calls for and closes itself, so Back
 * never lands here. The intro comes first, then registration by number, then the home tabs, which
 * get the call or message the app was started for.
 */
public class Main extends VippieActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AndroidSettings settings = VippieApplication.getSettings();
		if (!settings.wasIntroShown()) {
			startActivity(new Intent(this, Intro.class));
		} else if (!settings.isRegistered()) {
			startActivity(new Intent(this, RegistrationActivity.class));
		} else {
			Intent home = new Intent(this, DialerTabsActivity.class);
			// If the home tabs are already in the task, the screens above them are closed.
			home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The helper is given both this screen's start intent and the home intent; the home
			// screen's showDialer then reads whatever action the home intent ends up with.
			NativeActionInterceptHelper.extractDataFromStartIntent(getIntent(), home);
			startActivity(home);
		}
		finish();
	}

}
