/*
 * Test support that starts the local XMPP server through its script and builds accounts and
 * XmppAccountHandlers. Each handler is wired so every listener callback becomes a text event in
 * mEvents. Tests create one LocalXmpp per account, call mHandler, then await events by prefix in
 * order. record marks an event "wrong " when it carries another account or runs on the thread that
 * created the object, and await fails on such an event. Static helpers log other users in through
 * plain Smack, make pairs of users contacts, remove contacts and poll conditions for up to about
 * ten seconds.
 */
package com.dalromex.calldirek2.service.xmpp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppAvatarInfo;
import com.dalromex.calldirek2.service.xmpp.XmppContact;
import com.dalromex.calldirek2.service.xmpp.XmppError;
import com.dalromex.calldirek2.service.xmpp.XmppException;
import com.dalromex.calldirek2.service.xmpp.XmppListenerStub;
import com.dalromex.calldirek2.service.xmpp.XmppMessage;
import com.dalromex.calldirek2.service.xmpp.XmppPresence;
import com.dalromex.calldirek2.service.xmpp.XmppRoster;
import com.dalromex.calldirek2.service.xmpp.XmppVCard;
import com.dalromex.calldirek2.service.xmpp.connection.XmppConnectionStateHandler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;

/**
 * The local XMPP server (stubs/xmpp/server) and what the tests drive on it: account handlers
 * whose events are recorded as text, and users of their own through Smack.
 */
class LocalXmpp extends XmppListenerStub {

	/**
	 * Every user the tests log in, through Smack or the handler, uses this password.
	 */
	static final String PASSWORD = "secret";

	/**
	 * Filled by callbacks on other threads and drained by await on the test thread.
	 */
	final BlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();
	final XmppAccountHandler mHandler;
	private final XmppAccount mAccount;
	/**
	 * Captured at construction; callbacks arriving on this thread are flagged "wrong ".
	 */
	private final Thread mTestThread = Thread.currentThread();

	static void startServer() throws Exception {
		// The script must exit with 0; inheritIO shows its output with the test output.
		assertEquals(0, new ProcessBuilder("stubs/xmpp/server", "start").inheritIO().start().waitFor());
	}

	static XmppAccount account(XmppAccount.XmppAccountType type, String login, String password) {
		XmppAccount account = XmppAccount.createDefaultAccount(type);
		if (type == XmppAccount.XmppAccountType.CUSTOM) {
			// Only CUSTOM accounts get a host here; other types keep what createDefaultAccount
			// set.
			account.setHost("localhost");
		}
		account.setLogin(login);
		account.setPassword(password);
		return account;
	}

	/**
	 * A handler of the account, as the manager builds it; this records its events.
	 */
	LocalXmpp(XmppAccount account) {
		mAccount = account;
		// This object is the notifier's only listener, so every event the handler emits reaches
		// record.
		XmppListenersNotifier notifier = new XmppListenersNotifier();
		notifier.add(this);
		XmppListenersNotifierProvider provider = new XmppListenersNotifierProvider();
		provider.setNotifier(notifier);
		mHandler = new XmppAccountHandler(account, new XmppConnectionStateHandler(), provider);
	}

	/**
	 * Logs a user in as another client would, answering every subscription request.
	 */
	static XMPPTCPConnection user(String jid) throws Exception {
		XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setXmppAddressAndPassword(jid, PASSWORD).setHostAddressByNameOrIp("127.0.0.1").setPort(5222)
				.setSecurityMode(XMPPTCPConnectionConfiguration.SecurityMode.disabled).build());
		// Set before login so subscription requests arriving right after login are accepted.
		Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		connection.connect().login();
		return connection;
	}

	/**
	 * Removes the contact from the user's roster, which ends the subscriptions both ways.
	 */
	static void forget(XMPPTCPConnection connection, String jid) throws Exception {
		Roster roster = Roster.getInstanceFor(connection);
		// Waits for the server's roster; without this, getEntry could see an empty roster and
		// nothing would be removed.
		roster.reloadAndWait();
		RosterEntry entry = roster.getEntry(JidCreate.bareFrom(jid));
		if (entry != null) {
			roster.removeEntry(entry);
		}
	}

	/**
	 * Logs bob in as a contact of alice's, each seeing the other.
	 */
	static XMPPTCPConnection bobWithAlice() throws Exception {
		XMPPTCPConnection bob = user("bob@localhost");
		XMPPTCPConnection alice = user("alice@localhost");
		befriend(alice, bob);
		// Alice is logged out so the handler can log in as her; the contacts stay stored on the
		// server.
		alice.disconnect();
		return bob;
	}

	/**
	 * Makes the two users contacts of each other, named by their local parts.
	 */
	private static void befriend(XMPPTCPConnection first, XMPPTCPConnection second) throws Exception {
		// Both sides request a subscription, so the subscriptions go both ways; the name is the
		// local part, e.g. "bob", which shows up as "bob@localhost=bob" in roster events.
		Roster.getInstanceFor(first).createItemAndRequestSubscription(second.getUser().asBareJid(), second.getUser().getLocalpart().toString(), null);
		Roster.getInstanceFor(second).createItemAndRequestSubscription(first.getUser().asBareJid(), first.getUser().getLocalpart().toString(), null);
		// Returns once each user can see the other's presence.
		waitUntil(() -> sees(first, second.getUser().asBareJid().toString()) && sees(second, first.getUser().asBareJid().toString()));
	}

	static boolean sees(XMPPTCPConnection connection, String jid) {
		RosterEntry entry = Roster.getInstanceFor(connection).getEntry(JidCreate.bareFromOrThrowUnchecked(jid));
		// False both when the contact is missing and when its subscription does not yet show its
		// presence.
		return entry != null && entry.canSeeHisPresence();
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 checks, 100 ms apart, so roughly ten seconds before the assertion fails.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue(i < 100);
			Thread.sleep(100);
		}
	}

	/**
	 * @return the next event starting with prefix; earlier ones are dropped
	 */
	String await(String prefix) throws InterruptedException {
		// Each event is waited for up to 10 seconds; a timeout ends the loop and fails.
		for (String event; (event = mEvents.poll(10, TimeUnit.SECONDS)) != null;) {
			// A "wrong " event also stops the search, so the assertEquals fails on it: for "wrong
			// connected" the first 9 characters are "wrong con", not "connected".
			if (event.startsWith(prefix) || event.startsWith("wrong ")) {
				assertEquals(prefix, event.substring(0, prefix.length()));
				return event;
			}
		}
		throw new AssertionError("no event " + prefix);
	}

	private void record(XmppAccount account, String event) {
		// Events must carry the handler's own account and come from another thread than the caller's.
		mEvents.add(account == mAccount && Thread.currentThread() != mTestThread ? event : "wrong " + event);
	}

	@Override
	public void onConnecting(XmppAccount account) {
		record(account, "connecting");
	}

	@Override
	public void onConnected(XmppAccount account) {
		record(account, "connected");
	}

	@Override
	public void onDisconnected(XmppAccount account) {
		record(account, "disconnected");
	}

	@Override
	public void onConnectionError(XmppAccount account, XmppError error) {
		record(account, "error " + error.getErrorCode());
	}

	@Override
	public void onRosterRetrieved(XmppAccount account, XmppRoster roster) {
		// The event text is "roster" followed by " jid=name/code" for each entry, e.g. "
		// bob@localhost=bob/7".
		StringBuilder event = new StringBuilder("roster");
		for (int i = 0; i < roster.size(); i++) {
			String jid = roster.getEntry(i).getJid();
			event.append(' ').append(jid).append('=').append(roster.getEntry(i).getName()).append('/').append(roster.getPresence(jid).getPresence());
		}
		record(account, event.toString());
	}

	@Override
	public void onMessageReceived(XmppAccount account, XmppMessage message) {
		record(account, "message " + message.getJid() + " " + message.getBody());
	}

	@Override
	public void onAvatarInfo(XmppAccount account, XmppAvatarInfo info) {
		record(account, "avatar " + info.getJid() + " " + info.getHash());
	}

	@Override
	public void onVCard(XmppAccount account, String jid, XmppVCard vCard) {
		// The last field is the avatar's byte count, or 0 when there is none.
		record(account, "vcard " + jid + " " + vCard.getAvatarHash() + " " + (vCard.getAvatar() == null ? 0 : vCard.getAvatar().length));
	}

	@Override
	public void onPresenceChanged(XmppAccount account, XmppPresence presence) {
		record(account, "presence " + presence.getJid() + " " + presence.getPresence() + " " + presence.getPresenceStatus());
	}

	@Override
	public void onMyPresenceChanged(XmppAccount account, int presence, String status) {
		record(account, "mypresence " + presence + " " + status);
	}

	@Override
	public void onContactAdded(XmppAccount account, XmppContact contact) {
		record(account, "added " + contact.getUri() + " " + contact.getName());
	}

	@Override
	public void onContactDeleted(XmppAccount account, String jid) {
		record(account, "deleted " + jid);
	}

	/**
	 * Answers as the manager does.
	 */
	@Override
	public void onSubscriptionRequest(XmppAccount account, String from) {
		// Recorded before answering, so tests see the request before its effects.
		record(account, "subscribe " + from);
		try {
			// Answering with a request of our own makes the subscription mutual.
			mHandler.sendSubscriptionRequest(from);
		} catch (XmppException e) {
			// A failure is queued directly, so it bypasses the account and thread check.
			mEvents.add("failed " + e);
		}
	}
}
