/*
 * Feeds three answers to a fresh synchronization manager and checks two results. One is the
 * numbers its listener is told. The other is the single row left in vippie_social for the contact.
 */
package com.dalromex.calldirek2.sip;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import android.database.DatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dalromex.calldirek2.VippieDatabase;

@RunWith(RobolectricTestRunner.class)
public class SipContactsSynchronizationManagerTest {

	/**
	 * An error answer changes nothing; a contact named again keeps one row with the newer user, and
	 * the listeners hear of each.
	 */
	@Test
	public void socialServiceAnswerIsKeptOncePerContactAndTold() {
		SipContactsSynchronizationManager manager = new SipContactsSynchronizationManager();
		List<String> told = new ArrayList<String>();
		// told::add records each number the listener receives, in order.
		manager.addSocialContactListener(told::add);

		manager.synchronizeSocialContacts("001");
		manager.synchronizeSocialContacts("[{\"sid\":\"dave@gmail.com\",\"l\":\"48600700801\",\"os\":\"and\"}]");
		manager.synchronizeSocialContacts("[{\"sid\":\"dave@gmail.com\",\"l\":\"48600700802\",\"os\":\"ios\"}]");

		// Only the two array answers reach the listener, once each; the first string yields no
		// call.
		assertEquals("[48600700801, 48600700802]", told.toString());
		// group_concat over the jid's rows returns a single entry, so the second answer replaced
		// the first row instead of adding one.
		assertEquals("48600700802|ios", DatabaseUtils.stringForQuery(VippieDatabase.getDatabase(),
				"SELECT group_concat(vippie_number || '|' || vippie_os) FROM vippie_social WHERE jid = ?", new String[] { "dave@gmail.com" }));
	}

}
