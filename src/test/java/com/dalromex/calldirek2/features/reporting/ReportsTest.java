/*
 * Checks how failed-connection reports are kept as a JSON array in the settings and when they
 * leave it. Failures come either from a real registration attempt or straight from ReportsManager.
 * A success, from registration or from reportSuccesConnection, decides which stored entries are
 * dropped, and stored() reads the array back after each step.
 */
package com.dalromex.calldirek2.features.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.sip.SipServiceHost;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	/**
	 * Ages below are built from the manager's own hour, so they fall on either side of its one-day
	 * line: 25 hours is past it and 23 hours is not.
	 */
	private static final long HOUR = ReportsManager.HOUR;

	private static JSONArray stored() throws Exception {
		return new JSONArray(VippieApplication.getSettings().getEditor().get("settings_key_complex_connection_info").getValue());
	}

	@Test
	public void failedRegistrationIsStoredAndTheNextSuccessClearsIt() throws Exception {
		new SipServiceHost();
		// An empty password makes this first registration fail, which leaves one report whose type
		// and address are the SIP server.
		SipServiceHost.storeUser("48600700800", "");
		VippieApplication.register();
		SipServiceHost.idle();

		JSONArray reports = stored();
		assertEquals(1, reports.length());
		Report failure = Report.deserialise(reports.getJSONObject(0));
		assertEquals("sip " + VippieApplication.getSettings().getSipServer(), failure.getType() + " " + failure.getIp());

		// Adds a second entry that is more than a day old, so the following success has two
		// entries to deal with.
		new ReportsManager().reportFailedConnection(new Report("sip", "old.example", System.currentTimeMillis() - 25 * HOUR));
		SipServiceHost.storeUser("48600700800", "secret");
		VippieApplication.register();
		SipServiceHost.idle();

		// A successful registration leaves nothing behind: both the failure for the server itself
		// and the 25-hour-old entry are gone.
		assertEquals(0, stored().length());
	}

	/**
	 * Only failures older than a day go to the sender; a newer one waits, and a repeated failure
	 * keeps its first date.
	 */
	@Test
	public void reportsOlderThanADayAreSentOthersWait() throws Exception {
		ReportsManager manager = new ReportsManager();
		long now = System.currentTimeMillis();
		manager.reportFailedConnection(new Report("sip", "a.example", now - 25 * HOUR));
		manager.reportFailedConnection(new Report("sip", "b.example", now - 23 * HOUR));
		manager.reportFailedConnection(new Report("sip", "b.example", now));

		// The success is for c.example, an address with no stored entry, so what remains depends
		// only on age: a.example goes and b.example stays.
		manager.reportSuccesConnection(new Report("sip", "c.example"));

		JSONArray reports = stored();
		assertEquals(1, reports.length());
		Report waiting = Report.deserialise(reports.getJSONObject(0));
		assertEquals("b.example", waiting.getIp());
		assertEquals(now - 23 * HOUR, waiting.getDate());
	}

	@Test
	public void reportsAreEqualByServiceAndAddressWhateverTheDate() {
		// Dates 1 and 2 differ, yet the reports are equal and have equal hashes; this is what lets
		// the repeated b.example failure collapse into one entry.
		assertEquals(new Report("sip", "a.example", 1), new Report("sip", "a.example", 2));
		assertEquals(new Report("sip", "a.example", 1).hashCode(), new Report("sip", "a.example", 2).hashCode());
		assertFalse(new Report("sip", "a.example", 1).equals(new Report("sip", "b.example", 1)));
		assertFalse(new Report("sip", "a.example", 1).equals(new Report("xmpp", "a.example", 1)));
	}

}
