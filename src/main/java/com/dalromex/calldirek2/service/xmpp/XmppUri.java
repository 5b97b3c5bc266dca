/*
 * Normalises a contact address to a bare jid string, so that equal addresses compare and hash
 * alike whatever form they came in. parse strips the scheme and lets jxmpp validate the rest. The
 * Parcel constructor and writeToParcel round-trip that same string.
 */
package com.dalromex.calldirek2.service.xmpp;

import android.os.Parcel;

import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * A contact's address. It holds the bare jid, without an "xmpp:" scheme or a resource, so it
 * matches the jids of the roster and of the stored contacts.
 */
public class XmppUri {

	private static final String SCHEME = "xmpp:";

	private final String mJid;

	private XmppUri(String jid) {
		mJid = jid;
	}

	public XmppUri(Parcel in) {
		mJid = in.readString();
	}

	/**
	 * Accepts "user@host", "user@host/resource" and "xmpp:user@host".
	 */
	public static XmppUri parse(String uri) throws XmppException {
		// Only a leading "xmpp:" is stripped; null is passed on unchanged.
		String jid = uri != null && uri.startsWith(SCHEME) ? uri.substring(SCHEME.length()) : uri;
		try {
			// For example "xmpp:bob@host" and "bob@host/phone" both become "bob@host", so they are
			// equal as XmppUri.
			return new XmppUri(JidCreate.entityBareFrom(jid).toString());
		} catch (XmppStringprepException | IllegalArgumentException | NullPointerException e) {
			// Every kind of parse failure leaves as one INVALID_JID error that names the original
			// input.
			throw new XmppException(new XmppError(XmppError.INVALID_JID, "not a jid: " + uri), e);
		}
	}

	public String getUriString() {
		return mJid;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mJid);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof XmppUri && mJid.equals(((XmppUri) o).mJid);
	}

	@Override
	public int hashCode() {
		return mJid.hashCode();
	}

	@Override
	public String toString() {
		return mJid;
	}
}
