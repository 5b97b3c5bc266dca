/*
 * Static helpers that read and change the xmpp_messages table for one contact's conversation,
 * joined with hub_contact and vippie_social where contact details are needed. Every method first
 * calls sanityCheck, so a null or closed database fails fast with IllegalStateException before any
 * SQL runs. Messages belong to a contact when their address equals the contact's jid;
 * getConversation also accepts the "xmpp:"-prefixed form of that jid.
 */
package com.dalromex.calldirek2.service.social.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalromex.calldirek2.service.social.HubContact;
import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

public class MessageDAO {

	public static Cursor getConversation(SQLiteDatabase db, HubContact contact) {
		sanityCheck(db);

		Cursor cursor = null;

		try {
			// The four values fill the placeholders in order: the first pair goes to the
			// day-separator subquery, the second pair to the message subquery, each as the plain
			// jid and the "xmpp:" jid.
			String[] params = new String[] {
				contact.getJid(),
				String.format("%s%s", "xmpp:", contact.getJid()),
				contact.getJid(),
				String.format("%s%s", "xmpp:", contact.getJid())
			};

			// The first half of the union yields one row per calendar day with messages, carrying
			// the day in TimeSeparator and nulls elsewhere. The second half yields the real
			// messages with their contact and optional vippie number. Sorting by SortOrder groups
			// rows by day. TimeSeparator DESC puts that day's separator row, which has a date,
			// ahead of its messages, whose value is NULL, because SQLite sorts NULL lowest.
			// Example: two messages on day A and one on day B give separator A, two messages,
			// separator B, one message.
			String sql = " " +
					"SELECT * FROM (" +
					"  SELECT " +
					"  0           AS MessageId, " +
					"  NULL        AS MessageAddress, " +
					"  NULL        AS MessageBody, " +
					"  NULL        AS MessageStatus, " +
					"  m.date        AS MessageDate, " +
					"  NULL        AS MessageFolder, " +
					"  0           AS _id, " +
					"  0           AS Id, " +
					"  0           AS AccountId, " +
					"  NULL        AS Name, " +
					"  NULL        AS Jid, " +
					"  NULL        AS Presence, " +
					"  NULL        AS PresenceText, " +
					"  0           AS AvatarHash, " +
					"  NULL        AS Avatar, " +
					"  0           AS Mark, " +
					"  -1          AS VippieNumber, " +
					"  date(m.date)    AS TimeSeparator, " +
					"  date(m.date)    AS SortOrder " +
					" FROM xmpp_messages m " +
					" WHERE m.address = ? OR m.address = ? " +
					" GROUP BY date(m.date) " +

					" UNION ALL " +

					" SELECT " +
					"  m.id           AS MessageId, " +
					"  m.address      AS MessageAddress, " +
					"  m.body         AS MessageBody, " +
					"  m.status       AS MessageStatus, " +
					"  m.date         AS MessageDate, " +
					"  m.folder       AS MessageFolder, " +
					"  c._id          AS _id, " +
					"  c._id          AS Id, " +
					"  c.account_id   AS AccountId, " +
					"  c.name         AS Name, " +
					"  c.jid          AS Jid, " +
					"  c.presence     AS Presence, " +
					"  c.presence_text AS PresenceText, " +
					"  c.avatar_hash   AS AvatarHash, " +
					"  c.avatar        AS Avatar, " +
					"  c.mark AS Mark, " +
					"  v.vippie_number AS VippieNumber, " +
					"  NULL            AS TimeSeparator, " +
					"  date(m.date)    AS SortOrder " +
					" FROM xmpp_messages m " +
					" JOIN hub_contact c ON (m.address = c.jid) " +
					" LEFT OUTER JOIN vippie_social v ON v.jid = c.jid "+
					" WHERE m.address = ? OR m.address = ? " +
					") t ORDER BY  t.SortOrder ASC, t.TimeSeparator DESC ";

			cursor = db.rawQuery(sql, params);
		}
		catch(Exception e) {
			// On any failure the error is logged and null is returned, so callers must handle a
			// null cursor. On success the caller owns the cursor and must close it.
			Log.e(String.format("Getting coversation for %s failed!", contact));
		}

		return cursor;
	}

	private static void sanityCheck(SQLiteDatabase db) {
		if (db!=null && db.isOpen()) {
			// OK
		} else {
			throw new IllegalStateException("MessageDAO: sanity check failed!");
		}
	}

	public static void markConversationAsRead(SQLiteDatabase db, HubContact contact) {
		sanityCheck(db);

		// Bitwise OR adds the read flag while keeping the other status bits. Rows that already
		// carry the flag are left unchanged.
		db.execSQL("UPDATE xmpp_messages SET status=status|? WHERE address=?",
				   new String[] {
					   String.valueOf(Message.STATUS_READ),
					   contact.getJid(),
				   });
	}

	public static int deleteMessage(SQLiteDatabase db, Message message) {
		sanityCheck(db);

		// Both the id and the address must match, so an id stored under another address is not
		// removed. The result is the number of deleted rows, 0 when nothing matched.
		int res = db.delete("xmpp_messages", "id = ? AND address = ?",
							new String[] {
								String.valueOf(message.getId()),
								message.getAddress(),
							});
		return res;
	}

	public static int deleteThread(SQLiteDatabase db, HubContact contact) {
		sanityCheck(db);

		// Removes every message whose address equals the jid and returns how many were removed.
		int res = db.delete("xmpp_messages", "address = ?",
							new String[] { contact.getJid(), });

		return res;
	}
}
