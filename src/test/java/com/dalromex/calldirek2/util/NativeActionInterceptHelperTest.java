package com.dalromex.calldirek2.util;

import static com.dalromex.calldirek2.sip.SipServiceHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.dialer.NewCallingActivity;
import com.dalromex.calldirek2.settings.SettingsEditor;
import com.dalromex.calldirek2.sip.SipContactsSynchronizationManager;
import com.dalromex.calldirek2.sip.SipServiceHost;

@RunWith(RobolectricTestRunner.class)
public class NativeActionInterceptHelperTest {

	private Application mApp;
	private NativeActionInterceptHelper mHelper;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		new SipServiceHost();
		mHelper = new NativeActionInterceptHelper(mApp);
		ContentValues values = new ContentValues();
		values.put(VippieDatabase.KEY_NUMBERS_PHONE_NUMBER, "15551234");
		values.put(VippieDatabase.KEY_NUMBERS_VIPPIE_NUMBER, "bob");
		VippieDatabase.getDatabase().insert(VippieDatabase.TABLE_VIPPIE_NUMBERS, null, values);
	}

	private void dial(String number) {
		mHelper.handleCallInterceptFromIntentIfProvided(new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:" + Uri.encode(number))));
		idle();
	}

	private String placedUri() {
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		return intent == null ? null : intent.getStringExtra(NewCallingActivity.EXTRA_URI);
	}

	/**
	 * A number the app knows goes out in-app to its user; any other to the phone network.
	 */
	@Test
	public void registeredUserCallsAtOnceInAppOrToThePhoneNetwork() {
		SipServiceHost.storeUser("48600700800", "secret");
		VippieApplication.register();
		idle();

		dial("+1 555 1234");
		assertEquals("sip:bob@sip.voip-service.example", placedUri());

		dial("+1 555 9999");
		assertEquals("sip:01115559999@sip.voip-service.example", placedUri());
	}

	@Test
	public void callWaitsForTheRegistrationAndGoesOutOnce() {
		SipServiceHost.storeUser("48600700800", "secret");
		dial("+15551234");
		assertNull(placedUri());

		VippieApplication.register();
		idle();
		assertEquals("sip:bob@sip.voip-service.example", placedUri());

		VippieApplication.register();
		idle();
		assertNull(placedUri());
	}

	@Test
	public void failedRegistrationDropsTheCall() {
		SipServiceHost.storeUser("48600700800", "");
		dial("+15551234");
		VippieApplication.register();
		idle();
		assertNull(placedUri());

		SipServiceHost.storeUser("48600700800", "secret");
		VippieApplication.register();
		idle();
		assertNull(placedUri());
	}

	@Test
	public void numbersArePreparedToTheInternationalFormWithoutPrefix() {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.get("settings_key_country_code").setValue("48");
		editor.commit();

		assertEquals("15551234", SipContactsSynchronizationManager.prepareNumber("+1 (555) 1234"));
		assertEquals("48600700800", SipContactsSynchronizationManager.prepareNumber("0048600700800"));
		assertEquals("48600700800", SipContactsSynchronizationManager.prepareNumber("01148600700800"));
		assertEquals("48600700800", SipContactsSynchronizationManager.prepareNumber("0600700800"));
		assertEquals("48600700800", SipContactsSynchronizationManager.prepareNumber("48600700800"));
	}

}
