/*
 * Checks how the app takes over the phone's call intents: a CALL_PRIVILEGED intent, given to
 * NativeActionInterceptHelper directly or through Main, must start one call activity whose
 * EXTRA_URI holds the SIP address. setUp builds a fresh helper on the Robolectric application,
 * dial hands it a number and runs the queued work with idle, and placedUri takes the next started
 * activity off Robolectric's queue, so each check sees only what the latest step started. The
 * tests cover a call that waits for SIP registration, a call dropped after a failed registration,
 * the choice between in-app and network calls for address book numbers, and number normalising.
 */
package com.dalromex.calldirek2.util;

import static com.dalromex.calldirek2.Screens.waitFor;
import static com.dalromex.calldirek2.sip.SipServiceHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.dalromex.calldirek2.DialerTabsActivity;
import com.dalromex.calldirek2.HomeTabs;
import com.dalromex.calldirek2.Main;
import com.dalromex.calldirek2.QueryOnlyProvider;
import com.dalromex.calldirek2.Screens;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.dialer.NewCallingActivity;
import com.dalromex.calldirek2.settings.SettingsEditor;
import com.dalromex.calldirek2.sip.SipContactsSynchronizationManager;
import com.dalromex.calldirek2.sip.SipServiceHost;

import stub.WebServices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeTabs.NoSdkSandbox.class)
public class NativeActionInterceptHelperTest {

	/**
	 * The phone's address book as its contacts provider answers the app: one contact, Bob.
	 */
	public static class AddressBook extends QueryOnlyProvider {
		/**
		 * Bob's number "+48 600 700 801" normalises to 48600700801, the number registered as an
		 * app user in the first test.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			if (!Phone.CONTENT_URI.equals(uri)) {
				return null;
			}
			MatrixCursor cursor = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER });
			cursor.addRow(new Object[] { 1, "Bob", "+48 600 700 801" });
			return cursor;
		}
	}

	private Application mApp;
	private NativeActionInterceptHelper mHelper;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		new SipServiceHost();
		mHelper = new NativeActionInterceptHelper(mApp);
	}

	private void dial(String number) {
		// The number is URI-encoded, so "+15551234" arrives as "tel:%2B15551234", in the form the
		// phone sends.
		mHelper.handleCallInterceptFromIntentIfProvided(new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:" + Uri.encode(number))));
		idle();
	}

	private String placedUri() {
		// Robolectric removes the intent it returns, so a second call gives null unless another
		// activity was started in between.
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		return intent == null ? null : intent.getStringExtra(NewCallingActivity.EXTRA_URI);
	}

	/**
	 * Once registered, the app learns which numbers of the address book belong to its users: a
	 * call intent for one of them goes out in-app to its user, any other to the phone network.
	 */
	@Test
	public void callIntentForAnAppUserInTheAddressBookGoesOutInApp() throws Exception {
		WebServices services = WebServices.start();
		try {
			HomeTabs.registerAppUser(services, "48600700801");
			Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
			ActivityController<DialerTabsActivity> tabs = HomeTabs.openAsRegisteredUser();
			// Waits until the contact sync has marked Bob's number as belonging to an app user.
			waitFor(() -> VippieApplication.getSipManager().getSipContactsSynchronizationManager().isVippieNumber("48600700801"));

			// Bob's number goes out in-app as 48600700801, while the unknown +1 555 9999 goes out
			// to the network as 01115559999.
			assertEquals("sip:48600700801@sip.voip-service.example", callFromMain(tabs, "tel:%2B48%20600%20700%20801"));
			assertEquals("sip:01115559999@sip.voip-service.example", callFromMain(tabs, "tel:%2B1%20555%209999"));
		} finally {
			services.stop();
		}
	}

	/**
	 * Hands the call intent to Main as the phone does; Main passes it on to the running tabs.
	 */
	private String callFromMain(ActivityController<DialerTabsActivity> tabs, String uri) {
		// Robolectric only records the activity that Main starts, so the test delivers that intent
		// to the running tabs itself through newIntent.
		Screens.start(Main.class, new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse(uri)).setClass(mApp, Main.class));
		tabs.newIntent(Screens.nextStarted());
		idle();
		return placedUri();
	}

	@Test
	public void callWaitsForTheRegistrationAndGoesOutOnce() {
		SipServiceHost.storeUser("48600700800", "secret");
		dial("+15551234");
		// Before registration nothing is placed; the call is held until register succeeds.
		assertNull(placedUri());

		VippieApplication.register();
		idle();
		assertEquals("sip:01115551234@sip.voip-service.example", placedUri());

		// A second registration must not place the same call again.
		VippieApplication.register();
		idle();
		assertNull(placedUri());
	}

	@Test
	public void failedRegistrationDropsTheCall() {
		// With an empty password, PJSIPManager.register refuses the registration with 401.
		SipServiceHost.storeUser("48600700800", "");
		dial("+15551234");
		VippieApplication.register();
		idle();
		assertNull(placedUri());

		// A later successful registration still places nothing: the call was dropped, not held.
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

		// With country code 48, "+", spaces and brackets are removed, the "00" and "011" prefixes
		// are dropped, a leading "0" becomes "48", and a number already in that form is kept as it
		// is.
		assertEquals("15551234", SipContactsSynchronizationManager.prepareNumber("+1 (555) 1234"));
		assertEquals("48600700800", SipContactsSynchronizationManager.prepareNumber("0048600700800"));
		assertEquals("48600700800", SipContactsSynchronizationManager.prepareNumber("01148600700800"));
		assertEquals("48600700800", SipContactsSynchronizationManager.prepareNumber("0600700800"));
		assertEquals("48600700800", SipContactsSynchronizationManager.prepareNumber("48600700800"));
	}

}
