/*
 * Immutable pair of a bare jid and a text, used both for received messages and for the ones handed
 * to sendMessage.
 */
package com.dalromex.calldirek2.service.xmpp;

/**
 * A chat message: the bare jid of the other side (sender of a received message, recipient of a
 * sent one) and the text.
 */
public class XmppMessage {

	private final String mJid;
	private final String mBody;

	public XmppMessage(String jid, String body) {
		mJid = jid;
		mBody = body;
	}

	public String getJid() {
		return mJid;
	}

	public String getBody() {
		return mBody;
	}

	@Override
	public String toString() {
		return String.format("jid: %s body: %s", mJid, mBody);
	}
}
