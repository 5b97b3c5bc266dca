/*
 * Converts presences between Smack's stanza form and the app's int codes, and maps each code to an
 * icon, all through lookups in the one table. An instance carries one jid's code and status text.
 * fromPresence reads incoming stanzas, getMode builds outgoing ones, and getIconForPresence serves
 * the UI. A code missing from the table, such as 6 or 0, shows as offline but is sent as
 * available.
 */
package com.dalromex.calldirek2.service.xmpp;

import com.dalromex.calldirek2.R;

import org.jivesoftware.smack.packet.Presence;

/**
 * A contact's or the account's presence as an int code. A lower code means more available, so
 * lists sorted by code show the reachable contacts first. CODES is the one mapping between the
 * codes, XMPP's show values and the icons.
 */
public class XmppPresence {

	/** The default of a new account. */
	public static final int AVAILABLE = 2;

	/** Offline or unknown; setting it closes the account's connection. */
	public static final int UNAVAILABLE = 7;

	/** code, XMPP show value (null for unavailable), icon */
	private static final Object[][] CODES = {
		{ 1, Presence.Mode.chat, R.drawable.presence_online },
		{ AVAILABLE, Presence.Mode.available, R.drawable.presence_online },
		{ 3, Presence.Mode.away, R.drawable.presence_away },
		{ 4, Presence.Mode.xa, R.drawable.presence_away },
		{ 5, Presence.Mode.dnd, R.drawable.presence_busy },
		{ UNAVAILABLE, null, R.drawable.presence_offline },
	};

	private final String mJid;
	private final int mPresence;
	private final String mPresenceStatus;

	public XmppPresence(String jid, int presence, String presenceStatus) {
		mJid = jid;
		mPresence = presence;
		mPresenceStatus = presenceStatus;
	}

	public String getJid() {
		return mJid;
	}

	public int getPresence() {
		return mPresence;
	}

	public String getPresenceStatus() {
		return mPresenceStatus;
	}

	/**
	 * @return the drawable of the code; unknown codes show as offline
	 */
	public static int getIconForPresence(int presence) {
		for (Object[] row : CODES) {
			// row[0] is an autoboxed Integer, so equals compares the values; == on the boxed ints
			// would compare references instead.
			if (row[0].equals(presence)) {
				return (Integer) row[2];
			}
		}
		return R.drawable.presence_offline;
	}

	/**
	 * @return the code of a received presence stanza; an unknown show counts as available
	 */
	public static int fromPresence(Presence presence) {
		// A stanza whose type is not available, such as unavailable or a subscription request,
		// counts as unavailable whatever its mode.
		if (presence == null || !presence.isAvailable()) {
			return UNAVAILABLE;
		}
		for (Object[] row : CODES) {
			// Modes are enum constants, so identity comparison is enough. For example a stanza
			// with mode away gives 3, and one with mode chat gives 1.
			if (row[1] == presence.getMode()) {
				return (Integer) row[0];
			}
		}
		return AVAILABLE;
	}

	/**
	 * @return the show value to send for the code, null for unavailable; unknown codes are sent
	 * as available
	 */
	public static Presence.Mode getMode(int presence) {
		for (Object[] row : CODES) {
			if (row[0].equals(presence)) {
				// For UNAVAILABLE this returns null, which sendMyPresence turns into an
				// unavailable stanza.
				return (Presence.Mode) row[1];
			}
		}
		return Presence.Mode.available;
	}

	@Override
	public String toString() {
		return String.format("jid: %s presence: %d status: %s", mJid, mPresence, mPresenceStatus);
	}
}
