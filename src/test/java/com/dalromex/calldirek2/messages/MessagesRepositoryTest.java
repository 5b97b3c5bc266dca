/*
 * Stores an incoming and an outgoing XMPP message through MessagesRepository, then reads them back
 * through the database DAOs. The account and the contact must be inserted first, so that the
 * conversation lookup by JID finds the messages. The listener is registered before anything is
 * added, and it records every changed message so the test can check the ids it was handed.
 */
package com.dalromex.calldirek2.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.service.social.SocialHubMessage;
import com.dalromex.calldirek2.service.social.database.AccountDAO;
import com.dalromex.calldirek2.service.social.database.HubContactDAO;
import com.dalromex.calldirek2.service.social.database.MessageDAO;
import com.dalromex.calldirek2.service.social.database.NotificationDAO;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppContact;
import com.dalromex.calldirek2.service.xmpp.XmppUri;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.messages.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesRepositoryTest {

	/** The database handle outlives each test's application; this test counts rows, so it starts afresh. */
	@Before
	public void openFreshDatabase() {
		VippieDatabase.release();
		VippieDatabase.open(RuntimeEnvironment.getApplication());
	}

	@Test
	public void keepsIncomingAndOutgoingMessagesAndTellsListeners() throws Exception {
		SQLiteDatabase db = VippieDatabase.getDatabase();
		XmppAccount account = XmppAccount.createDefaultAccount(XmppAccount.XmppAccountType.GOOGLE);
		account.setLogin("alice");
		// The id returned by the insert is set back on the account before the contact is added
		// under it.
		account.setId(AccountDAO.insertAccount(db, account));
		HubContactDAO.addContact(db, account, new XmppContact(XmppUri.parse("bob@gmail.com"), "Bob"));
		final List<Message> told = new ArrayList<Message>();
		MessagesRepository repository = new MessagesRepository();
		repository.registerListener(new IMessagesRepository.IMessagesRepositoryChangeListener() {
			public void onMessageRepositoryChanged(int type) {
			}

			public void onMessageChanged(Message message) {
				told.add(message);
			}
		});

		Date received = new Date(1700000000000L);
		assertTrue(repository.add(AndroidMessage.createNewIncoming(Message.TYPE_XMPP, "bob@gmail.com", "alice", "hello", received, -1), false));
		assertTrue(repository.add(new AndroidMessage(0, Message.TYPE_XMPP, "bob@gmail.com", "alice", "hi", new Date(1700000060000L),
				Message.STATUS_OUTGOING, "sent", -1, ""), false));

		assertEquals(2, told.size());
		// Ids are assigned on insert: the outgoing message was built with id 0, yet both come back
		// positive and in the order they were added.
		assertTrue(told.get(0).getId() > 0 && told.get(1).getId() > told.get(0).getId());
		// Only the incoming message counts as unread; the outgoing one leaves the count at 1.
		assertEquals(1, NotificationDAO.getNotification(db).getUnreadCount());
		Cursor conversation = MessageDAO.getConversation(db, HubContactDAO.getContactByJid(db, "bob@gmail.com"));
		// The cursor holds one row ahead of the two messages, so they are read at positions 1 and
		// 2.
		assertEquals(3, conversation.getCount());
		conversation.moveToPosition(1);
		SocialHubMessage incoming = SocialHubMessage.fromCursor(conversation);
		assertEquals("hello", incoming.getMessage().getBody());
		// The stored date compares equal to the Date passed in, so it survives the round trip to
		// the millisecond.
		assertEquals(received, incoming.getMessage().getDate());
		assertEquals(Message.DIRECTION_INCOMING, incoming.getDirection());
		// The outgoing message, 60 seconds later, sorts after the incoming one and keeps its
		// outgoing direction.
		conversation.moveToPosition(2);
		assertEquals(Message.DIRECTION_OUTGOING, SocialHubMessage.fromCursor(conversation).getDirection());
		conversation.close();
	}
}
