/*
 * Holds a snapshot of an account's roster: the entries in the order given, read by index, and the
 * presences, looked up by bare jid.
 */
package com.dalromex.calldirek2.service.xmpp;

import java.util.List;
import java.util.Map;

/**
 * An account's contacts with their presences, as fetched after login.
 */
public class XmppRoster {

	private final List<XmppRosterEntry> mEntries;
	private final Map<String, XmppPresence> mPresences;

	public XmppRoster(List<XmppRosterEntry> entries, Map<String, XmppPresence> presences) {
		mEntries = entries;
		// Both collections are stored as passed, not copied, so the caller should not change them
		// afterwards.
		mPresences = presences;
	}

	public int size() {
		return mEntries.size();
	}

	public XmppRosterEntry getEntry(int index) {
		return mEntries.get(index);
	}

	/**
	 * Never null: HubContactDAO.insertRoster reads every entry's presence, and a contact not
	 * heard from is unavailable.
	 */
	public XmppPresence getPresence(String jid) {
		XmppPresence presence = mPresences.get(jid);
		// The fallback has an empty status rather than null, the same as presences built from
		// stanzas without a status.
		return presence != null ? presence : new XmppPresence(jid, XmppPresence.UNAVAILABLE, "");
	}
}
