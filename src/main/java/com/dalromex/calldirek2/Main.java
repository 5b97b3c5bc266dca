package com.dalromex.calldirek2;

import android.content.Intent;
import android.os.Bundle;

import com.dalromex.calldirek2.registration.intro.Intro;
import com.dalromex.calldirek2.registration.number.RegistrationActivity;
import com.dalromex.calldirek2.settings.AndroidSettings;

/**
 * The launcher's entry: opens the screen the user's state calls for and closes itself, so Back
 * never lands here. The intro comes first, then registration by number.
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
		}
		finish();
	}

}
