/*
 * Checks that SocialHubProvider reports the contacts of the account type it was built for, and
 * that both providers survive release while work is queued or events arrive. releaseWhileBusy
 * blocks the provider's worker on a latch and queues more work. It then starts release on its own
 * thread, runs an extra action, and finally frees the worker and waits for release to end. In the
 * test, adding a message to the repository makes the hub report its contact list, which holds bob.
 * The chat provider's conversation request, queued behind the blocked worker, must never be
 * delivered once release has begun.
 */
package com.dalromex.calldirek2.service.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.messages.AndroidMessage;
import com.dalromex.calldirek2.service.social.database.AccountDAO;
import com.dalromex.calldirek2.service.social.database.HubContactDAO;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppContact;
import com.dalromex.calldirek2.service.xmpp.XmppError;
import com.dalromex.calldirek2.service.xmpp.XmppPresence;
import com.dalromex.calldirek2.service.xmpp.XmppUri;
import com.dalromex.calldirek2.social.ChatServer;
import com.jalvatra.messages.Message;

/**
 * The providers behind the social screens: the account type they query, and their release while
 * work is still queued or events still come.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialProvidersTest {

	@Before
	public void startAfresh() {
		// Runs before each test so ChatServer does not carry over state from an earlier one.
		ChatServer.startAfresh();
	}

	/**
	 * Adding this incoming XMPP message from bob to the repository is what makes the hub provider
	 * report its contacts.
	 */
	private final Message mMessage = AndroidMessage.createNewIncoming(Message.TYPE_XMPP, "bob@gmail.com", "alice", "hi", new Date(), -1);

	/**
	 * Holds the provider's worker, queues work behind it, and runs release on another thread; then
	 * lets the worker go.
	 */
	private static void releaseWhileBusy(BaseProvider provider, Runnable queued, Runnable meanwhile) throws Exception {
		// Count 1: the first task waits until countDown, so everything queued after it stays
		// queued.
		CountDownLatch gate = new CountDownLatch(1);
		provider.execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag that await cleared.
				Thread.currentThread().interrupt();
			}
		});
		queued.run();
		// Release runs on its own thread so the test thread stays free to run meanwhile and then
		// open the gate.
		Thread releasing = new Thread(provider::release);
		releasing.start();
		// Gives release time to begin before meanwhile runs; this is a timing assumption, not a
		// guarantee.
		Thread.sleep(200);
		meanwhile.run();
		gate.countDown();
		// Release can only finish after the worker is let go, so join comes after countDown.
		releasing.join();
	}

	@Test
	public void providersQueryTheirAccountTypeAndTakeNoWorkOnceReleasing() throws Exception {
		SQLiteDatabase db = VippieDatabase.getDatabase();
		XmppAccount account = XmppAccount.createDefaultAccount(XmppAccount.XmppAccountType.GOOGLE);
		account.setLogin("alice");
		// insertAccount returns the new row id, which the account needs before contacts can be
		// attached to it.
		account.setId(AccountDAO.insertAccount(db, account));
		HubContactDAO.addContact(db, account, new XmppContact(XmppUri.parse("bob@gmail.com"), "bob"));
		BlockingQueue<Integer> lists = new LinkedBlockingQueue<Integer>();
		BlockingQueue<Cursor> conversations = new LinkedBlockingQueue<Cursor>();

		SocialHubProvider hub = new SocialHubProvider(XmppAccount.XmppAccountType.GOOGLE, new Handler(Looper.getMainLooper()));
		hub.setListener(new SocialHubProvider.ISocialProviderListener() {
			public void onHubContactsRequested(Cursor c) {
				// The listener owns the cursor, so it closes it once it has the count.
				lists.add(c.getCount());
				c.close();
			}

			public void onFilteredContactsRequested(Cursor c) {
			}

			public void onConnectionError(XmppAccount accountData, XmppError error) {
			}
		});
		VippieApplication.getMessagesRepository().add(mMessage, false);
		// Exactly bob for the GOOGLE account; a 5-second timeout yields null and fails on
		// unboxing.
		assertEquals(1, (int) lists.poll(5, TimeUnit.SECONDS));

		// A second message arrives while release is in progress; the test only requires that
		// release returns.
		releaseWhileBusy(hub, () -> {}, () -> VippieApplication.getMessagesRepository().add(mMessage, false));

		SocialHubMessagesProvider chat = new SocialHubMessagesProvider();
		chat.setListener(new SocialHubMessagesProvider.IMessageProviderListener() {
			public void onConversationFetch(HubContact contact, Cursor c) {
				conversations.add(c);
			}

			public void onPresenceChanged(HubContact c, XmppPresence presence) {
			}
		});
		HubContact bob = HubContactDAO.getContactByJid(db, "bob@gmail.com");
		// The conversation request sits behind the blocked task, so release begins before it can
		// run.
		releaseWhileBusy(chat, () -> chat.openConversation(bob), () -> {});
		// Nothing queued before release was delivered afterwards.
		assertTrue(conversations.isEmpty());
	}

}
