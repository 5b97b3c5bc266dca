/*
 * Drives the settings screen under Robolectric for a user stored as registered. It checks the
 * summaries, the types the preference store holds, how leaving applies changes, which preferences
 * enable others, the chat server fields and account deactivation. Each test stores the user first,
 * then calls open, which builds the activity, drains the main looper and clears what the SIP
 * listener heard, so later assertions see only events the test's own steps caused. The helpers
 * click, choose and type each change a preference and then idle, so listeners posted to the main
 * looper have run before the assertions. stopServices stops any web-services stub a test started
 * and clears the XMPP host property, because both outlive a single test.
 */
package com.dalromex.calldirek2.settings;

import static com.dalromex.calldirek2.sip.SipServiceHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.dialer.SimpleWebView;
import com.dalromex.calldirek2.http.FastPostHttp;
import com.dalromex.calldirek2.service.social.database.AccountDAO;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.core.XmppAccountHandler;
import com.dalromex.calldirek2.sip.SipServiceHost;

import stub.PushMessaging;
import stub.WebServices;

/**
 * The settings screen of a registered user, opened as the Settings tab opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * Created in storeRegisteredUser, before any activity is built, so the SIP service binding and
	 * the listener are in place when open runs.
	 */
	private SipServiceHost mHost;
	private ActivityController<SettingsActivity> mController;
	private SettingsActivity mActivity;
	/**
	 * Set only by tests that need the local web services and null otherwise, which is why
	 * stopServices checks it.
	 */
	private WebServices mServices;

	@Before
	public void storeRegisteredUser() {
		mHost = new SipServiceHost();
		// deactivate later posts this same number to the stub, so the provider's account matches
		// the stored user.
		SipServiceHost.storeUser("48600100200", "secret");
	}

	@After
	public void stopServices() {
		if (mServices != null) {
			mServices.stop();
		}
		// Cleared even in tests that never set it; clearing an unset system property does nothing.
		System.clearProperty(XmppAccountHandler.HOST_PROPERTY);
	}

	private void open() {
		// setup runs create, start, postCreate, resume and visible in that order, so the screen is
		// fully shown before the looper is drained.
		mController = Robolectric.buildActivity(SettingsActivity.class).setup();
		mActivity = mController.get();
		idle();
		// Clearing after idle drops the startup events (open, ready, registration), so the
		// listener history holds only what the test's later steps cause.
		mHost.heard.clear();
	}

	private void leave() {
		// Only a pause is treated as leaving; the events expected in
		// leavingAppliesEachChangeAsItsKeyAsks are those recorded by this pause and the idle after
		// it.
		mController.pause();
		idle();
	}

	private Preference pref(String key) {
		return mActivity.findPreference(key);
	}

	private void click(String key) {
		// performClick needs the screen that holds the preference and fires its click listener or
		// its intent.
		pref(key).performClick(mActivity.getPreferenceScreen());
		idle();
	}

	private void choose(String key, String value) {
		((ListPreference) pref(key)).setValue(value);
		idle();
	}

	private void type(String key, String text) {
		((EditTextPreference) pref(key)).setText(text);
		idle();
	}

	private static String stored(String key) {
		// Reads through the app's settings editor rather than the screen's shared preferences, so
		// a match shows the change reached the app's own store.
		return VippieApplication.getSettings().getEditor().get(key).getValue();
	}

	@Test
	public void everyPreferenceShowsItsValueOrItsHint() {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.get("settings_key_display_name").setValue("Alice");
		editor.get("settings_key_turn_realm").setValue("realm.example");
		// Values are committed before the screen opens, so the summaries shown at creation must
		// come from the store.
		editor.commit();
		open();

		assertEquals("Alice", pref("settings_key_display_name").getSummary());
		assertEquals("realm.example", pref("settings_key_turn_realm").getSummary());
		// The TURN password shows a fixed resource string as its summary rather than any stored
		// value.
		assertEquals(mActivity.getString(R.string.settings_key_turn_pass_summary), pref("settings_key_turn_password").getSummary());
		// Transport, presence and version show these values although the test stored none of them.
		assertEquals("UDP", pref("settings_key_transport").getSummary());
		assertEquals("Available", pref("settings_key_xmpp_presence").getSummary());
		assertEquals("1.0", pref("settings_key_version").getSummary());

		// Emptying the name brings back the hint text instead of leaving an empty summary.
		type("settings_key_display_name", "");
		assertEquals(mActivity.getString(R.string.settings_key_display_name_summary), pref("settings_key_display_name").getSummary());

		click("settings_key_website");
		// getNextStartedActivity removes the intent it returns, so the call after the legal click
		// sees only the legal screen's intent.
		Intent website = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		assertEquals(mActivity.getString(R.string.dialer_website), website.getDataString());
		click("settings_key_legal");
		assertEquals(SimpleWebView.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Each preference on the screen holds a value of the type its element stores, so the store and
	 * the screen hand every key back and forth.
	 */
	@Test
	public void everyKeyOnTheScreenIsInTheStoreWithItsType() {
		open();
		// getAll holds only stored keys, so a screen key missing from the store gives null and
		// fails the instanceof check.
		Map<String, ?> values = mActivity.getPreferenceScreen().getSharedPreferences().getAll();
		List<Preference> all = new ArrayList<Preference>();
		collect(mActivity.getPreferenceScreen(), all);
		for (Preference p : all) {
			if (p instanceof CheckBoxPreference) {
				assertTrue(p.getKey(), values.get(p.getKey()) instanceof Boolean);
			} else if (p.getClass() != Preference.class && !(p instanceof PreferenceGroup)) {
				assertTrue(p.getKey(), values.get(p.getKey()) instanceof String);
			}
		}
	}

	/**
	 * Walks depth first, adding each group before its children, so nested categories and screens
	 * are checked too.
	 */
	private static void collect(PreferenceGroup group, List<Preference> all) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			all.add(p);
			if (p instanceof PreferenceGroup) {
				collect((PreferenceGroup) p, all);
			}
		}
	}

	/**
	 * Leaving saves the change and follows it up as its key asks: an engine key restarts the SIP
	 * manager, another key re-registers, a presence key does neither; push is dropped at once.
	 */
	@Test
	public void leavingAppliesEachChangeAsItsKeyAsks() {
		// Each row holds a key, a new value and the expected events, where "200 after 0" is a
		// status after the last status: transport closes and reopens the manager before
		// registering, display name only registers, presence status yields nothing.
		String[][] changes = {
				{ "settings_key_transport", "TCP", "[close, open, ready, started, 200 after 0]" },
				{ "settings_key_display_name", "Bob", "[started, 200 after 0]" },
				{ "settings_key_sip_presence_status", "Busy", "[]" },
		};
		for (String[] change : changes) {
			// Reopening for each row resets heard, because open clears it after startup.
			open();
			// The value is written straight to shared preferences, not through the widget, so only
			// leaving can apply it.
			mActivity.getPreferenceScreen().getSharedPreferences().edit().putString(change[0], change[1]).commit();
			leave();
			assertEquals(change[0], change[2], mHost.heard.toString());
			assertEquals(change[1], stored(change[0]));
		}

		// Push registration is live while the box is checked, and unchecking drops it at once
		// without leaving the screen.
		assertTrue(PushMessaging.isRegistered(mActivity));
		((CheckBoxPreference) pref("settings_key_push_notifications")).setChecked(false);
		assertFalse(PushMessaging.isRegistered(mActivity));
	}

	@Test
	public void stunServerIsEnabledOnlyInStunModeTwo() {
		open();
		assertFalse(pref("settings_key_stun_server").isEnabled());
		// The stun mode values are strings; only "2" enables the server field, and going back to
		// "1" disables it again.
		choose("settings_key_stun_mode", "2");
		assertTrue(pref("settings_key_stun_server").isEnabled());
		choose("settings_key_stun_mode", "1");
		assertFalse(pref("settings_key_stun_server").isEnabled());
	}

	@Test
	public void xmppServerChoiceShowsOrFillsTheServerFields() throws Exception {
		// The chat account connects to a closed local port and syncs with the local web services.
		mServices = WebServices.start();
		System.setProperty(XmppAccountHandler.HOST_PROPERTY, "127.0.0.1:1");
		open();
		SharedPreferences prefs = mActivity.getPreferenceScreen().getSharedPreferences();
		// With the predefined server chosen, the server field is not on the screen, yet the store
		// still holds the predefined host.
		assertNull(pref("settings_key_xmpp_server"));
		assertEquals("xmpp.voip-service.example", prefs.getString("settings_key_xmpp_server", null));

		// Choosing custom brings back the server, port and service fields, with an empty server
		// and the port 5222 filled in.
		choose("settings_key_xmpp_server_list", "custom");
		assertEquals("", ((EditTextPreference) pref("settings_key_xmpp_server")).getText());
		assertEquals("5222", ((EditTextPreference) pref("settings_key_xmpp_port")).getText());
		assertNotNull(pref("settings_key_xmpp_service"));
		type("settings_key_xmpp_server", "chat.example.org");
		assertEquals("chat.example.org", pref("settings_key_xmpp_server").getSummary());

		// Choosing the predefined server again removes the port field and writes the predefined
		// host back into the store.
		choose("settings_key_xmpp_server_list", "xmpp.voip-service.example");
		assertNull(pref("settings_key_xmpp_port"));
		assertEquals("xmpp.voip-service.example", prefs.getString("settings_key_xmpp_server", null));

		choose("settings_key_xmpp_server_list", "custom");
		type("settings_key_xmpp_server", "chat.example.org");
		type("settings_key_xmpp_port", "5223");
		type("settings_key_display_name", "Alice");
		leave();
		// After leaving, the predefined chat account in the database carries the custom host and
		// the port, read back as the int 5223.
		XmppAccount account = AccountDAO.getAccountByType(VippieDatabase.getDatabase(), XmppAccount.XmppAccountType.PREDEFINED);
		assertEquals("chat.example.org", account.getHost());
		assertEquals(5223, account.getPort());
	}

	@Test
	public void ringtonePickersAreEnabledOnlyWhileTheAppsOwnToneIsOff() {
		open();
		// The system ringtone picker starts disabled, so the app's own tone is on by default; each
		// click on its checkbox toggles the picker.
		assertFalse(pref("settings_key_ringtone").isEnabled());
		click("settings_use_vippie_ringtone");
		assertTrue(pref("settings_key_ringtone").isEnabled());
		click("settings_use_vippie_ringtone");
		assertFalse(pref("settings_key_ringtone").isEnabled());

		// The message tone follows the same rule with its own pair of keys.
		click("settings_use_vippie_sms_ring");
		assertTrue(pref("settings_sms_key_ringtone").isEnabled());
	}

	private void deactivate(String serverPassword) throws Exception {
		// The stub must be running before the account is created at the provider and before
		// deactivation posts to it.
		mServices = WebServices.start();
		// The user's account at the provider, made as an id registration makes it.
		new FastPostHttp().request(Arrays.<NameValuePair>asList(new BasicNameValuePair("code", "-3"), new BasicNameValuePair("un", "48600100200"),
				new BasicNameValuePair("up", serverPassword), new BasicNameValuePair("em", "user@mail.example")), "https://account.service.example/register.ashx");
		open();
		click("settings_deactivate_acount");
		// After confirming, the loop polls because the answer arrives asynchronously: up to 200
		// rounds of 25 ms sleep plus idle (about 5 seconds), stopping once the activity finishes
		// or a toast appears.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 200 && !mActivity.isFinishing() && ShadowToast.shownToastCount() == 0; i++) {
			Thread.sleep(25);
			idle();
		}
	}

	@Test
	public void deactivationAcceptedExitsAndResetsTheSettings() throws Exception {
		deactivate("secret");

		// An accepted deactivation finishes the screen, clears the registered flag and user name,
		// and sends the number to the stub's remove handler as parameter l.
		assertTrue(mActivity.isFinishing());
		assertFalse(VippieApplication.getSettings().isRegistered());
		assertEquals("", VippieApplication.getSettings().getUserName());
		assertEquals("48600100200", mServices.received("/remove.ashx").get(0).get("l"));
	}

	@Test
	public void deactivationRefusedShowsTheError() throws Exception {
		deactivate("other");

		// A refused deactivation keeps the screen open, shows the error toast and leaves the user
		// registered.
		assertFalse(mActivity.isFinishing());
		assertEquals(mActivity.getString(R.string.error_deactivating), ShadowToast.getTextOfLatestToast());
		assertTrue(VippieApplication.getSettings().isRegistered());
	}

}
