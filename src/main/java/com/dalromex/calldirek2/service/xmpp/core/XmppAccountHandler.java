/*
 * Drives one account's XMPP session through Smack. Work that blocks on the network (login, logout,
 * vCard loads) is queued on a single-thread executor, so a reLogin's logout and login run back to
 * back and never overlap another login. Stanza sends run on the caller's thread, but their success
 * events are queued behind that work. mConnection is set only after a successful login and is
 * cleared on logout or failed setup; getConnection gates every request on it. Roster, subscription
 * and message callbacks come from Smack and are passed on with bare jids.
 */
package com.dalromex.calldirek2.service.xmpp.core;

import com.dalromex.calldirek2.service.xmpp.IXmppListener;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppAvatarInfo;
import com.dalromex.calldirek2.service.xmpp.XmppContact;
import com.dalromex.calldirek2.service.xmpp.XmppError;
import com.dalromex.calldirek2.service.xmpp.XmppException;
import com.dalromex.calldirek2.service.xmpp.XmppMessage;
import com.dalromex.calldirek2.service.xmpp.XmppPresence;
import com.dalromex.calldirek2.service.xmpp.XmppRoster;
import com.dalromex.calldirek2.service.xmpp.XmppRosterEntry;
import com.dalromex.calldirek2.service.xmpp.XmppUri;
import com.dalromex.calldirek2.service.xmpp.XmppVCard;
import com.dalromex.calldirek2.service.xmpp.connection.IXmppConnectionStateHandler;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntries;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.SubscribeListener;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Speaks XMPP for one account through Smack. Logging in, logging out and vCard requests run on
 * the handler's own thread, in order; every event goes to the notifier with this handler's
 * account and bare jids, never from the caller's thread.
 */
public class XmppAccountHandler {

	/**
	 * System property, unset by default: "host" or "host:port" of the XMPP server that accounts
	 * not on localhost connect to in place of their own host (runs against a local server).
	 */
	public static final String HOST_PROPERTY = "xmpp.host";

	/**
	 * An account with this host always uses its own host and port, even when HOST_PROPERTY is set.
	 */
	private static final String LOCAL_HOST = "localhost";
	/**
	 * Used when HOST_PROPERTY gives a host without a port.
	 */
	private static final int DEFAULT_PORT = 5222;
	/**
	 * Namespace of the presence extension whose photo child announces a contact's avatar hash.
	 */
	private static final String AVATAR_UPDATE_NAMESPACE = "vcard-temp:x:update";

	protected final XmppAccount mAccount;
	private final IXmppConnectionStateHandler mStateHandler;
	private final IXmppListener mListener;
	/**
	 * One thread runs the tasks in submission order; after close it rejects new ones, which
	 * execute turns into REQUEST_FAILED.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Volatile: written on the executor thread and read by requests on callers' threads and by
	 * Smack's listener threads. A connection the server dropped stays here until logout, so
	 * getConnection also checks that it is authenticated.
	 */
	private volatile XMPPTCPConnection mConnection;

	/**
	 * Contacts added, changed or removed on the server, and their presences. The presence reported
	 * is the most available of the contact's resources.
	 */
	private final RosterListener mRosterListener = new RosterListener() {
		public void entriesAdded(Collection<Jid> jids) {
			for (Jid jid : jids) {
				// toContact reads the entry's name; a jid it cannot parse throws
				// IllegalArgumentException out of this callback.
				mListener.onContactAdded(mAccount, toContact(jid));
			}
		}

		public void entriesUpdated(Collection<Jid> jids) {
			for (Jid jid : jids) {
				mListener.onContactUpdated(mAccount, toContact(jid));
			}
		}

		public void entriesDeleted(Collection<Jid> jids) {
			for (Jid jid : jids) {
				mListener.onContactDeleted(mAccount, jid.asBareJid().toString());
			}
		}

		public void presenceChanged(Presence presence) {
			BareJid jid = presence.getFrom().asBareJid();
			// Read once into a local, since logout may clear the field in the meantime.
			XMPPTCPConnection connection = mConnection;
			// Without a connection the stanza itself is used.
			Presence best = connection != null ? Roster.getInstanceFor(connection).getPresence(jid) : presence;
			String status = best.getStatus() != null ? best.getStatus() : "";
			mListener.onPresenceChanged(mAccount, new XmppPresence(jid.toString(), XmppPresence.fromPresence(best), status));
			// The avatar hash is read from this stanza, not from the aggregated one, so each
			// resource's announcement is passed on.
			ExtensionElement update = presence.getExtensionElement("x", AVATAR_UPDATE_NAMESPACE);
			if (update instanceof StandardExtensionElement) {
				StandardExtensionElement photo = ((StandardExtensionElement) update).getFirstElement("photo");
				// A photo element that is missing or empty produces no onAvatarInfo.
				if (photo != null && photo.getText() != null && photo.getText().length() > 0) {
					mListener.onAvatarInfo(mAccount, new XmppAvatarInfo(jid.toString(), photo.getText()));
				}
			}
		}
	};

	/**
	 * Leaves the answer to the listener: the manager answers with sendSubscriptionRequest.
	 */
	private final SubscribeListener mSubscribeListener = new SubscribeListener() {
		public SubscribeAnswer processSubscribe(Jid from, Presence subscribeRequest) {
			mListener.onSubscriptionRequest(mAccount, from.asBareJid().toString());
			// Returning null makes no decision here, so the request waits for the listener.
			return null;
		}
	};

	private final StanzaListener mMessageListener = new StanzaListener() {
		public void processStanza(Stanza stanza) {
			// The filter set in login lets through only normal or chat messages that have a body,
			// so the cast holds and the body is present.
			Message message = (Message) stanza;
			mListener.onMessageReceived(mAccount, new XmppMessage(message.getFrom().asBareJid().toString(), message.getBody()));
		}
	};

	public XmppAccountHandler(XmppAccount account, IXmppConnectionStateHandler stateHandler,
			XmppListenersNotifierProvider notifierProvider) {
		mAccount = account;
		mStateHandler = stateHandler;
		// The notifier is fetched once and shared with the state handler, so connection events and
		// data events reach the same listeners.
		mListener = notifierProvider.getNotifier();
		// Done in the constructor, since the state handler needs the account and the listener
		// before login calls onConnecting.
		mStateHandler.init(account, mListener);
	}

	/**
	 * Connects and logs in, sends the account's presence and fetches the roster. It returns at
	 * once; the outcome comes as onConnected or onConnectionError.
	 */
	public void register() throws XmppException {
		// Throws only once the handler is closed; a failed login is reported, not thrown.
		execute(new Runnable() {
			public void run() {
				login();
			}
		});
	}

	public boolean isRegistered() {
		// True from onConnected until the state handler hears the connection end or a login fail.
		return mStateHandler.isConnected();
	}

	public void reLogin() {
		try {
			// logout clears mConnection first, so the login after it does not stop at the
			// already-logged-in check.
			execute(new Runnable() {
				public void run() {
					logout();
					login();
				}
			});
		} catch (XmppException e) {
			Log.w("reLogin of a closed handler: " + mAccount);
		}
	}

	/**
	 * Ends the session (the server tells the contacts the account went offline); the handler
	 * can't be used again.
	 */
	public void close() {
		try {
			execute(new Runnable() {
				public void run() {
					logout();
				}
			});
		} catch (XmppException e) {
			Log.w("Handler already closed: " + mAccount);
		}
		// Shutdown still runs the queued logout and any other pending tasks; any later execute is
		// rejected.
		mExecutor.shutdown();
	}

	public void sendMyPresence(final int presence, final String status) throws XmppException {
		XMPPTCPConnection connection = getConnection();
		// getMode returns null only for UNAVAILABLE, which sends an unavailable stanza; for
		// example code 3 sends an available stanza with mode away.
		Presence.Mode mode = XmppPresence.getMode(presence);
		try {
			connection.sendStanza(connection.getStanzaFactory().buildPresenceStanza()
					.ofType(mode != null ? Presence.Type.available : Presence.Type.unavailable)
					.setMode(mode).setStatus(status).build());
		} catch (Exception e) {
			throw requestFailed(e);
		}
		// Queued after the stanza has gone out, so the event never runs on the caller's thread;
		// when login calls this on the executor, the event runs after the rest of login.
		report(new Runnable() {
			public void run() {
				mListener.onMyPresenceChanged(mAccount, presence, status);
			}
		});
	}

	/**
	 * Answers a contact's subscription request: lets it see this account, and asks to see it.
	 */
	public void sendSubscriptionRequest(String jid) throws XmppException {
		XMPPTCPConnection connection = getConnection();
		try {
			// subscribed goes first, granting the contact's request before asking for its presence
			// in return; if the second send fails, the first has already gone out.
			for (Presence.Type type : new Presence.Type[] { Presence.Type.subscribed, Presence.Type.subscribe }) {
				connection.sendStanza(connection.getStanzaFactory().buildPresenceStanza()
						.to(JidCreate.entityBareFrom(jid)).ofType(type).build());
			}
		} catch (Exception e) {
			throw requestFailed(e);
		}
	}

	/**
	 * Asks for the jid's vCard; it comes as onVCard.
	 */
	public void getVCard(final String jid) throws XmppException {
		// Queued behind any pending login, so the load sees the new session; with no session,
		// loadVCard only logs.
		execute(new Runnable() {
			public void run() {
				loadVCard(jid);
			}
		});
	}

	/**
	 * Adds the contact to the roster and asks to see its presence; the server's answer comes as
	 * onContactAdded.
	 */
	public void addContact(XmppContact contact) throws XmppException {
		try {
			Roster.getInstanceFor(getConnection()).createItemAndRequestSubscription(
					JidCreate.entityBareFrom(contact.getUri().getUriString()), contact.getName(), null);
		} catch (XmppException e) {
			// Rethrown as is, so a not-logged-in error keeps its code and text instead of being
			// wrapped by the catch-all below.
			throw e;
		} catch (Exception e) {
			throw requestFailed(e);
		}
	}

	/**
	 * Removes the contact from the roster, which also ends both subscriptions; the server's answer
	 * comes as onContactDeleted.
	 */
	public void deleteContact(XmppContact contact) throws XmppException {
		try {
			Roster roster = Roster.getInstanceFor(getConnection());
			RosterEntry entry = roster.getEntry(JidCreate.entityBareFrom(contact.getUri().getUriString()));
			// A contact that is not in the roster is no error: nothing is sent and no event
			// follows.
			if (entry != null) {
				roster.removeEntry(entry);
			}
		} catch (XmppException e) {
			throw e;
		} catch (Exception e) {
			throw requestFailed(e);
		}
	}

	public void sendMessage(final XmppMessage message) throws XmppException {
		XMPPTCPConnection connection = getConnection();
		try {
			// Addressed to the bare jid as a chat message, leaving the choice of the contact's
			// resource to the server.
			connection.sendStanza(connection.getStanzaFactory().buildMessageStanza()
					.to(JidCreate.entityBareFrom(message.getJid())).ofType(Message.Type.chat)
					.setBody(message.getBody()).build());
		} catch (Exception e) {
			throw requestFailed(e);
		}
		// onMessageSent gets the message object passed in, not the stanza built from it.
		report(new Runnable() {
			public void run() {
				mListener.onMessageSent(mAccount, message);
			}
		});
	}

	/**
	 * @return what the account logs in with; the password here
	 */
	protected String getSecret() {
		// Protected so a subclass can log in with something other than the stored password.
		return mAccount.getPassword();
	}

	private void login() {
		// The service and the hub both register at start: a second login would replace the first
		// session, which the server then ends with an error.
		if (mConnection != null && mConnection.isAuthenticated()) {
			return;
		}
		// Arms the state handler; every path below ends in onConnected or in fail.
		mStateHandler.onConnecting();
		XMPPTCPConnection connection = null;
		try {
			connection = new XMPPTCPConnection(getConfiguration());
			Roster roster = Roster.getInstanceFor(connection);
			// Loading at login is turned off so retrieveRoster can load the roster itself and
			// report it before the presence goes out.
			roster.setRosterLoadedAtLogin(false);
			roster.addSubscribeListener(mSubscribeListener);
			// Set up before connecting, so they are in place when the first stanzas arrive.
			connection.addSyncStanzaListener(mMessageListener,
					new AndFilter(MessageTypeFilter.NORMAL_OR_CHAT, MessageWithBodiesFilter.INSTANCE));
			connection.addConnectionListener(mStateHandler);
			connection.connect().login();
		} catch (SASLErrorException e) {
			fail(connection, XmppError.INVALID_CREDENTIALS, e);
			return;
		} catch (Exception e) {
			fail(connection, XmppError.CONNECTION_FAILED, e);
			return;
		}
		// Published only after login succeeded, so requests never get a connection that is still
		// being set up.
		mConnection = connection;
		mStateHandler.onConnected();
		try {
			// Runs after the assignment above, because sendMyPresence and loadVCard go through
			// getConnection, which needs mConnection set.
			retrieveRoster(Roster.getInstanceFor(connection));
			sendMyPresence(mAccount.getPresence(), mAccount.getPresenceStatus());
			loadVCard(connection.getUser().asBareJid().toString());
		} catch (Exception e) {
			// Cleared before fail, so other threads are refused while the connection is torn down.
			mConnection = null;
			fail(connection, XmppError.CONNECTION_FAILED, e);
		}
	}

	/**
	 * Reports the roster before this account's presence goes out, so the contacts' presences,
	 * which answer it, come after it.
	 */
	private void retrieveRoster(final Roster roster) throws Exception {
		// Blocks until the server's roster has loaded.
		roster.reloadAndWait();
		final List<XmppRosterEntry> entries = new ArrayList<XmppRosterEntry>();
		final Map<String, XmppPresence> presences = new HashMap<String, XmppPresence>();
		// Reads the entries and adds the listener in one step, so no change can fall between the
		// snapshot and the listener.
		roster.getEntriesAndAddListener(mRosterListener, new RosterEntries() {
			public void rosterEntries(Collection<RosterEntry> rosterEntries) {
				for (RosterEntry entry : rosterEntries) {
					String jid = entry.getJid().toString();
					// fromPresence maps a contact with no available resource to UNAVAILABLE.
					Presence presence = roster.getPresence(entry.getJid());
					entries.add(new XmppRosterEntry(jid, entry.getName()));
					presences.put(jid, new XmppPresence(jid, XmppPresence.fromPresence(presence),
							presence.getStatus() != null ? presence.getStatus() : ""));
				}
			}
		});
		// Runs on the executor thread inside login, before sendMyPresence.
		mListener.onRosterRetrieved(mAccount, new XmppRoster(entries, presences));
	}

	private void fail(XMPPTCPConnection connection, int errorCode, Exception e) {
		Log.w(String.format("Login of %s failed: %s", mAccount, e));
		if (connection != null) {
			// Removed before disconnecting, so the close is not reported as onDisconnected beside
			// the error.
			connection.removeConnectionListener(mStateHandler);
			connection.disconnect();
		}
		// onError reports only while the attempt is still active, so a failure after a drop that
		// was already reported stays silent.
		mStateHandler.onError(new XmppError(errorCode, String.valueOf(e)));
	}

	private void logout() {
		XMPPTCPConnection connection = mConnection;
		// Cleared before disconnecting, so other threads stop using the connection at once; the
		// state handler, still attached, reports the close.
		mConnection = null;
		if (connection != null) {
			connection.disconnect();
		}
	}

	private void loadVCard(String jid) {
		try {
			// Needs a logged-in session; before login or after logout getConnection throws, and
			// the request is only logged.
			VCard vCard = VCardManager.getInstanceFor(getConnection()).loadVCard(JidCreate.entityBareFrom(jid));
			mListener.onVCard(mAccount, jid, new XmppVCard(vCard.getAvatar(), vCard.getAvatarHash()));
		} catch (Exception e) {
			// A failed load produces no onVCard at all.
			Log.w(String.format("vCard of %s not retrieved: %s", jid, e));
		}
	}

	/**
	 * The account's own server, or the one HOST_PROPERTY names. The resource defaults to
	 * DEFAULT_XMPP_RESOURCE, since reloaded accounts have none.
	 */
	private XMPPTCPConnectionConfiguration getConfiguration() throws XmppStringprepException {
		String login = mAccount.getLogin();
		// A blank service name falls back to the host as the domain; for example login "bob", no
		// service name and host "srv" give the address "bob@srv".
		String domain = mAccount.getServiceName().length() > 0 ? mAccount.getServiceName() : mAccount.getHost();
		String resource = mAccount.getResource();
		XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
				.setXmppAddressAndPassword(login.contains("@") ? login : login + "@" + domain, getSecret())
				.setResource(resource.length() > 0 ? resource : XmppAccount.DEFAULT_XMPP_RESOURCE)
				.setSecurityMode(SecurityMode.ifpossible)
				.setSendPresence(false);
		String server = System.getProperty(HOST_PROPERTY);
		if (server != null && !LOCAL_HOST.equals(mAccount.getHost())) {
			// For example "srv:5223" gives host srv and port 5223, and "srv" gives port 5222; a
			// non-numeric port throws NumberFormatException, which login reports as
			// CONNECTION_FAILED.
			String[] hostAndPort = server.split(":");
			builder.setHostAddressByNameOrIp(hostAndPort[0])
					.setPort(hostAndPort.length > 1 ? Integer.parseInt(hostAndPort[1]) : DEFAULT_PORT);
		} else {
			builder.setHostAddressByNameOrIp(mAccount.getHost()).setPort(mAccount.getPort());
			// The SSL socket factory is set only on this branch, for the account's own host.
			if (mAccount.isSslEnabled()) {
				builder.setSocketFactory(SSLSocketFactory.getDefault());
			}
		}
		return builder.build();
	}

	private XMPPTCPConnection getConnection() throws XmppException {
		XMPPTCPConnection connection = mConnection;
		// A connection the server dropped stays in the field but is no longer authenticated, so it
		// is refused here too.
		if (connection == null || !connection.isAuthenticated()) {
			throw new XmppException(new XmppError(XmppError.REQUEST_FAILED, "not logged in: " + mAccount), null);
		}
		return connection;
	}

	private XmppContact toContact(Jid jid) {
		XMPPTCPConnection connection = mConnection;
		// The name comes from the roster entry; with no connection or no entry it is null.
		RosterEntry entry = connection != null ? Roster.getInstanceFor(connection).getEntry(jid.asBareJid()) : null;
		try {
			return new XmppContact(XmppUri.parse(jid.asBareJid().toString()), entry != null ? entry.getName() : null);
		} catch (XmppException e) {
			// Made unchecked because the callers are Smack roster callbacks, which cannot throw
			// XmppException.
			throw new IllegalArgumentException(e);
		}
	}

	private void execute(Runnable task) throws XmppException {
		try {
			mExecutor.execute(task);
		} catch (RejectedExecutionException e) {
			// Happens only once close has shut the executor down.
			throw new XmppException(new XmppError(XmppError.REQUEST_FAILED, "handler closed: " + mAccount), e);
		}
	}

	/**
	 * Reports from the handler's thread, so that no listener runs on the caller's thread, which
	 * may be the UI's.
	 */
	private void report(Runnable event) {
		try {
			execute(event);
		} catch (XmppException e) {
			Log.w("Event after close dropped: " + mAccount);
		}
	}

	private static XmppException requestFailed(Exception e) {
		// The error text is the cause's toString, and the cause is kept as well.
		return new XmppException(new XmppError(XmppError.REQUEST_FAILED, String.valueOf(e)), e);
	}
}
