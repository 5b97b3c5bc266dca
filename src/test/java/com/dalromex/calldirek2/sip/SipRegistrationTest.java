/*
 * Checks SIP registration at app start and on re-registration, by launching the main activity or
 * calling the application's register methods. Each test compares the ordered events recorded by a
 * SipServiceHost, which must be created before the activity because it binds the service and adds
 * the listener that fills heard. Events read as open, ready, started and then status after last
 * status, so "200 after 0" is a first success.
 */
package com.dalromex.calldirek2.sip;

import static com.dalromex.calldirek2.sip.SipServiceHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.dalromex.calldirek2.VippieActivity;
import com.dalromex.calldirek2.VippieApplication;

@RunWith(RobolectricTestRunner.class)
public class SipRegistrationTest {

	@Test
	public void registeredUserStartingTheAppRegistersWithTheStoredCredentials() {
		SipServiceHost host = new SipServiceHost();
		SipServiceHost.storeUser("48600700800", "secret");

		// setup alone is not enough: idle drains posted work so the registration result arrives
		// before the assertions.
		Robolectric.buildActivity(VippieActivity.class).setup();
		idle();

		assertEquals(Arrays.asList("open", "ready", "started", "200 after 0"), host.heard);
		assertTrue(VippieApplication.getSipManager().isRegistered());
		assertFalse(VippieApplication.getSipManager().isRegistering());
	}

	@Test
	public void emptyStoredCredentialsAreRefused() {
		SipServiceHost host = new SipServiceHost();
		SipServiceHost.storeUser("48600700800", "");

		Robolectric.buildActivity(VippieActivity.class).setup();
		idle();

		// Only the last event is checked; an empty password ends in 401 with no earlier success.
		assertEquals("401 after 0", host.heard.get(host.heard.size() - 1));
		assertFalse(VippieApplication.getSipManager().isRegistered());
	}

	@Test
	public void userWhoHasNotRegisteredStaysOffline() {
		SipServiceHost host = new SipServiceHost();

		Robolectric.buildActivity(VippieActivity.class).setup();
		idle();

		// With no stored registration, not even open is reported.
		assertTrue(host.heard.isEmpty());
	}

	/**
	 * The settings screen re-registers both ways; each time the listeners see a change into 200,
	 * while a refresh of a live registration reports 200 after 200.
	 */
	@Test
	public void settingsReRegister() {
		SipServiceHost host = new SipServiceHost();
		SipServiceHost.storeUser("48600700800", "secret");
		VippieApplication.register();
		idle();

		host.heard.clear();
		VippieApplication.unregister();
		VippieApplication.register();
		idle();
		// Unregister and register give no close or open, only a fresh start ending in "200 after
		// 0", so the last status starts from 0 again.
		assertEquals(Arrays.asList("started", "200 after 0"), host.heard);

		host.heard.clear();
		VippieApplication.getSipManager().close();
		assertFalse(VippieApplication.getSipManager().isRegistered());
		VippieApplication.getSipManager().open(false);
		idle();
		// Closing and reopening the manager brings it back to ready and registers again without a
		// separate register call.
		assertEquals(Arrays.asList("close", "open", "ready", "started", "200 after 0"), host.heard);

		host.heard.clear();
		VippieApplication.register();
		idle();
		// Registering while already registered is a refresh, so the last status reported is still
		// 200.
		assertEquals(Arrays.asList("started", "200 after 200"), host.heard);
		assertTrue(VippieApplication.getSipManager().isRegistered());
	}

}
