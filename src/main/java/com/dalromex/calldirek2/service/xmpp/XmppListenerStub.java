/*
 * Gives every IXmppListener callback an empty body, so a subclass overrides only the events it
 * handles and every other event is dropped silently.
 */
package com.dalromex.calldirek2.service.xmpp;

/**
 * An IXmppListener that ignores every event; listeners override the ones they need.
 */
public class XmppListenerStub implements IXmppListener {

	public void onConnecting(XmppAccount account) {
	}

	public void onConnected(XmppAccount account) {
	}

	public void onDisconnected(XmppAccount account) {
	}

	public void onConnectionError(XmppAccount account, XmppError xmppError) {
	}

	public void onRosterRetrieved(XmppAccount account, XmppRoster xmppRoster) {
	}

	public void onMessageReceived(XmppAccount account, XmppMessage xmppMessage) {
	}

	public void onMessageSent(XmppAccount account, XmppMessage xmppMessage) {
	}

	public void onAvatarInfo(XmppAccount account, XmppAvatarInfo avatarInfo) {
	}

	/**
	 * Not called from XmppAccountHandler; an avatar's bytes arrive there only inside onVCard.
	 */
	public void onAvatar(XmppAccount account, XmppAvatarInfo avatarInfo, byte[] avatar) {
	}

	/**
	 * jid is the one passed to the request as given, which lets a listener match the answer to
	 * what it asked for.
	 */
	public void onVCard(XmppAccount account, String jid, XmppVCard vcard) {
	}

	public void onPresenceChanged(XmppAccount account, XmppPresence xmppPresence) {
	}

	/**
	 * presence is an XmppPresence code, the same int passed to sendMyPresence.
	 */
	public void onMyPresenceChanged(XmppAccount account, int presence, String statusText) {
	}

	public void onContactAdded(XmppAccount account, XmppContact xmppContact) {
	}

	public void onContactUpdated(XmppAccount account, XmppContact xmppContact) {
	}

	/**
	 * Only the bare jid string is passed here, not a contact, since the entry is already gone.
	 */
	public void onContactDeleted(XmppAccount account, String jid) {
	}

	public void onSubscriptionRequest(XmppAccount account, String from) {
	}
}
