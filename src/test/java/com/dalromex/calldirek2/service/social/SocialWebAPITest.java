/*
 * Runs SocialWebAPI against the stub web services. With the user name set to 1234 and a Google
 * account "alice" holding contact bob, it sends the chat login and the contact list. It then
 * checks the parameters the stub received, and that the sent contact is marked 1. With the stub
 * stopped, a new contact carol, sent both singly and in bulk, keeps mark 0.
 */
package com.dalromex.calldirek2.service.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.service.social.database.AccountDAO;
import com.dalromex.calldirek2.service.social.database.HubContactDAO;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppContact;
import com.dalromex.calldirek2.service.xmpp.XmppUri;
import com.dalromex.calldirek2.settings.SettingsEditor;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.WebServices;

@RunWith(RobolectricTestRunner.class)
public class SocialWebAPITest {

	/** The database handle outlives each test's application; this test counts rows, so it starts afresh. */
	@Before
	public void openFreshDatabase() {
		VippieDatabase.release();
		VippieDatabase.open(RuntimeEnvironment.getApplication());
	}

	@Test
	public void syncSendsTheChatLoginAndContactsAndMarksThem() throws Exception {
		WebServices services = WebServices.start();
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		// This setting is what the login request carries as its "l" parameter.
		editor.get("settings_key_user_name").setValue("1234");
		editor.commit();
		SQLiteDatabase db = VippieDatabase.getDatabase();
		XmppAccount account = XmppAccount.createDefaultAccount(XmppAccount.XmppAccountType.GOOGLE);
		account.setLogin("alice");
		account.setId(AccountDAO.insertAccount(db, account));
		HubContactDAO.addContact(db, account, new XmppContact(XmppUri.parse("bob@gmail.com")));
		SocialWebAPI api = new SocialWebAPI(db, account);

		// These are the replies the stub gives to the login and contact posts.
		assertEquals("000", api.sendSocialLoginToServer());
		assertEquals("[]", api.sendSocialContactsToServer());
		// Stopping the stub here also leaves the service down for the carol part below.
		services.stop();

		Map<String, String> login = services.received("/sn.ashx").get(0);
		// The four login parameters are joined so a failure shows them all at once.
		assertEquals("1234 alice google register", login.get("l") + " " + login.get("sid") + " " + login.get("sns") + " " + login.get("a"));
		Map<String, String> contacts = services.received("/contacts.ashx").get(0);
		assertEquals("google", contacts.get("sm"));
		assertTrue(contacts.get("cl").contains("\"sid\":\"bob@gmail.com\""));
		// Mark 1 shows the contact was included in a successful send.
		assertEquals(1, HubContactDAO.getContactByJid(db, "bob@gmail.com").getMark());

		XmppContact carol = new XmppContact(XmppUri.parse("carol@gmail.com"));
		HubContactDAO.addContact(db, account, carol);
		api.sendSingleSocialContactToServer(carol);
		api.sendSocialContactsToServer();
		assertEquals("unsent while the service is down", 0, HubContactDAO.getContactByJid(db, "carol@gmail.com").getMark());
	}
}
