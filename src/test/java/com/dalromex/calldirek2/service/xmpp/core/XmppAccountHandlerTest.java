/*
 * Runs XmppAccountHandler against the local XMPP server, started once for the class, with other
 * users driven through LocalXmpp. Each test registers a handler and awaits its recorded events in
 * order. It acts as the other user and checks both what the handler reports and what that user
 * receives. HOST_PROPERTY points a GOOGLE account at a chosen address, and it is cleared after
 * every test so it cannot reach the next one.
 */
package com.dalromex.calldirek2.service.xmpp.core;

import static com.dalromex.calldirek2.service.xmpp.XmppAccount.XmppAccountType.CUSTOM;
import static com.dalromex.calldirek2.service.xmpp.XmppAccount.XmppAccountType.GOOGLE;
import static com.dalromex.calldirek2.service.xmpp.core.LocalXmpp.account;
import static com.dalromex.calldirek2.service.xmpp.core.LocalXmpp.user;
import static com.dalromex.calldirek2.service.xmpp.core.LocalXmpp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppContact;
import com.dalromex.calldirek2.service.xmpp.XmppMessage;
import com.dalromex.calldirek2.service.xmpp.XmppUri;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;

/**
 * The handler against the local XMPP server, with other users driven through Smack.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppAccountHandlerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once for all tests.
		LocalXmpp.startServer();
	}

	@After
	public void clearHostSetting() {
		// Cleared so a GOOGLE account in a later test is not sent to the address set here.
		System.clearProperty(XmppAccountHandler.HOST_PROPERTY);
	}

	@Test
	public void goodCredentialsGiveRosterPresencesAndMessages() throws Exception {
		XMPPTCPConnection bob = LocalXmpp.bobWithAlice();
		EntityBareJid alice = JidCreate.entityBareFrom("alice@localhost");
		LinkedBlockingQueue<String> bobReceived = new LinkedBlockingQueue<String>();
		// Records "from body" for every message with a body that bob receives.
		bob.addSyncStanzaListener(s -> bobReceived.add(s.getFrom() + " " + ((Message) s).getBody()), MessageWithBodiesFilter.INSTANCE);
		XmppAccount reloaded = account(CUSTOM, "alice", LocalXmpp.PASSWORD);
		// With an empty resource, the handler's messages still arrive from alice@localhost/vippie,
		// as checked below.
		reloaded.setResource("");

		LocalXmpp handler = new LocalXmpp(reloaded);
		handler.mHandler.register();
		// A second register while the first logs in keeps the one session.
		handler.mHandler.register();
		handler.await("connecting");
		handler.await("connected");
		// The roster is reported before any presence arrives, so bob is listed with code 7 even
		// though he is logged in.
		assertTrue(handler.await("roster").contains(" bob@localhost=bob/7"));
		// Code 2, available, with an empty status.
		assertEquals("mypresence 2 ", handler.await("mypresence"));
		assertTrue(handler.mHandler.isRegistered());

		bob.sendStanza(bob.getStanzaFactory().buildPresenceStanza().setMode(Presence.Mode.away).setStatus("lunch").build());
		// Away arrives as code 3 with the status text.
		handler.await("presence bob@localhost 3 lunch");
		bob.sendStanza(bob.getStanzaFactory().buildMessageStanza().to(alice).setBody("hello").build());
		handler.await("message bob@localhost hello");

		handler.mHandler.sendMessage(new XmppMessage("bob@localhost", "hi bob"));
		assertEquals("alice@localhost/vippie hi bob", bobReceived.poll(10, TimeUnit.SECONDS));
		handler.mHandler.sendMyPresence(5, "busy");
		// Code 5 reaches bob as dnd.
		waitUntil(() -> Roster.getInstanceFor(bob).getPresence(alice).getMode() == Presence.Mode.dnd);

		handler.mHandler.close();
		handler.await("disconnected");
		assertFalse(handler.mHandler.isRegistered());
		// After close, bob sees alice as unavailable.
		waitUntil(() -> !Roster.getInstanceFor(bob).getPresence(alice).isAvailable());
		bob.disconnect();
	}

	@Test
	public void subscriptionsAreAnsweredAndContactsComeAndGo() throws Exception {
		XMPPTCPConnection alice = user("alice@localhost");
		// Removes leftovers from earlier runs so that carol's subscription and dave's addition
		// arrive as new events.
		LocalXmpp.forget(alice, "carol@localhost");
		LocalXmpp.forget(alice, "dave@localhost");
		alice.disconnect();
		XMPPTCPConnection carol = user("carol@localhost");
		LocalXmpp handler = new LocalXmpp(account(CUSTOM, "alice", LocalXmpp.PASSWORD));
		handler.mHandler.register();
		handler.await("mypresence");

		Roster.getInstanceFor(carol).sendSubscriptionRequest(JidCreate.bareFrom("alice@localhost"));
		// The handler answers with its own request; carol's accept_all mode then makes the
		// subscription mutual, so carol's presence arrives as code 2.
		handler.await("subscribe carol@localhost");
		handler.await("added carol@localhost");
		waitUntil(() -> LocalXmpp.sees(carol, "alice@localhost"));
		handler.await("presence carol@localhost 2");

		handler.mHandler.addContact(new XmppContact(XmppUri.parse("dave@localhost"), "Dave"));
		handler.await("added dave@localhost Dave");
		handler.mHandler.deleteContact(new XmppContact(XmppUri.parse("dave@localhost")));
		handler.await("deleted dave@localhost");
		handler.mHandler.close();
		carol.disconnect();
	}

	@Test
	public void vCardCarriesTheAvatarWithTheAnnouncedHash() throws Exception {
		XMPPTCPConnection bob = LocalXmpp.bobWithAlice();
		byte[] avatar = { 1, 2, 3, 4, 5 };
		VCard vCard = new VCard();
		vCard.setAvatar(avatar, "image/png");
		VCardManager.getInstanceFor(bob).saveVCard(vCard);
		// The SHA-1 of the avatar as 40 lowercase hex digits, zero-padded on the left.
		String hash = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(avatar)));

		LocalXmpp handler = new LocalXmpp(account(CUSTOM, "alice", LocalXmpp.PASSWORD));
		handler.mHandler.register();
		handler.await("mypresence");
		// A presence carrying a vcard-temp:x:update photo hash is what announces bob's avatar to
		// the handler.
		bob.sendStanza(bob.getStanzaFactory().buildPresenceStanza()
				.addExtension(StandardExtensionElement.builder("x", "vcard-temp:x:update").addElement("photo", hash).build()).build());
		handler.await("avatar bob@localhost " + hash);
		handler.mHandler.getVCard("bob@localhost");
		// The fetched vCard carries the same hash and all 5 avatar bytes.
		assertEquals("vcard bob@localhost " + hash + " 5", handler.await("vcard bob@localhost"));
		handler.mHandler.close();
		bob.disconnect();
	}

	@Test
	public void wrongPasswordAndServerDownAreErrors() throws Exception {
		System.setProperty(XmppAccountHandler.HOST_PROPERTY, "127.0.0.1:5222");
		LocalXmpp wrong = new LocalXmpp(account(GOOGLE, "alice", "wrong"));
		wrong.mHandler.register();
		// Code 4 is the error the local server's rejection of a wrong password gives.
		wrong.await("error 4");
		assertFalse(wrong.mHandler.isRegistered());

		// Nothing listens on port 1, so the connection itself fails.
		System.setProperty(XmppAccountHandler.HOST_PROPERTY, "127.0.0.1:1");
		LocalXmpp down = new LocalXmpp(account(GOOGLE, "alice", LocalXmpp.PASSWORD));
		down.mHandler.register();
		// Any error other than the wrong-password code 4 passes.
		assertNotEquals("error 4", down.await("error"));
		assertFalse(down.mHandler.isRegistered());
	}
}
