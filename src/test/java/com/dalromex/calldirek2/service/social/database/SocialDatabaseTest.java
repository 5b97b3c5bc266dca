/*
 * Checks two DAO behaviours on the shared database. A Facebook account saved with a bare numeric
 * login is read back with the login in full chat-address form, and updating that reloaded account
 * stores the bare login again. deleteContact returns the number of rows it removed.
 */
package com.dalromex.calldirek2.service.social.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppContact;
import com.dalromex.calldirek2.service.xmpp.XmppUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialDatabaseTest {

	/**
	 * Taken from the shared handle once per test instance.
	 */
	private final SQLiteDatabase mDb = VippieDatabase.getDatabase();

	@Test
	public void facebookAccountKeepsItsLoginWhenReloaded() {
		XmppAccount account = XmppAccount.createDefaultAccount(XmppAccount.XmppAccountType.FACEBOOK);
		account.setLogin("100001");
		account.setId(AccountDAO.insertAccount(mDb, account));

		XmppAccount reloaded = AccountDAO.getAccountById(mDb, account.getId());
		assertEquals("-100001@chat.facebook.com", reloaded.getLogin());
		assertTrue(AccountDAO.updateAccount(mDb, reloaded));
		// Saving the expanded form stores the bare login again, so repeated load and save cycles
		// do not grow it.
		assertEquals(account.getLogin(), AccountDAO.getAccountById(mDb, account.getId()).getLogin());
		assertTrue(AccountDAO.exists(mDb, reloaded));
	}

	@Test
	public void deleteContactCountsTheContactsRows() throws Exception {
		XmppAccount account = XmppAccount.createDefaultAccount(XmppAccount.XmppAccountType.GOOGLE);
		account.setLogin("alice");
		account.setId(AccountDAO.insertAccount(mDb, account));
		HubContactDAO.addContact(mDb, account, new XmppContact(XmppUri.parse("bob@gmail.com")));

		assertEquals(1, HubContactDAO.deleteContact(mDb, account, "bob@gmail.com"));
		// The row is already gone, so the count is 0.
		assertEquals(0, HubContactDAO.deleteContact(mDb, account, "bob@gmail.com"));
	}
}
