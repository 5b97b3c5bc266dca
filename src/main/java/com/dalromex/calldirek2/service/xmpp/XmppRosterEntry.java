/*
 * Immutable pair of a roster contact's jid and its display name; the name is null when the roster
 * entry has none.
 */
package com.dalromex.calldirek2.service.xmpp;

/**
 * One contact of an account's roster: its bare jid and the name the user gave it.
 */
public class XmppRosterEntry {

	private final String mJid;
	private final String mName;

	public XmppRosterEntry(String jid, String name) {
		mJid = jid;
		mName = name;
	}

	public String getJid() {
		return mJid;
	}

	public String getName() {
		return mName;
	}
}
