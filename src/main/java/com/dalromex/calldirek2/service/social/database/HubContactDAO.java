/*
 * Stores XMPP contacts in the hub_contact SQLite table and reads them back as Cursors for contact
 * lists and searches. Every method is static and works on an SQLiteDatabase that the caller opens
 * and owns. Query methods return cursors that the caller must close, and fromCursor turns one row
 * into a HubContact by reading the column aliases (Id, Name, Jid and so on) that all the queries
 * share. Rows are identified by account_id plus jid, and writers update first and insert only when
 * no row matched. Removing contacts also deletes their xmpp_messages and vippie_social rows, which
 * are linked by jid.
 */
package com.dalromex.calldirek2.service.social.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalromex.calldirek2.service.social.HubContact;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppContact;
import com.dalromex.calldirek2.service.xmpp.XmppPresence;
import com.dalromex.calldirek2.service.xmpp.XmppRoster;
import com.dalromex.calldirek2.service.xmpp.XmppRosterEntry;
import com.dalromex.calldirek2.service.xmpp.XmppVCard;
import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

import java.util.LinkedList;
import java.util.List;

public class HubContactDAO {

	/**
	 * The table has no unique constraint on account_id plus jid, so that pair stays unique only
	 * through the update-then-insert pattern in the writers. avatar_sync is used as a 0/1 flag:
	 * updateVCard sets it to 1, and updateAvatarHash and new roster inserts set it to 0.
	 */
	private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS hub_contact(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "account_id INTEGER, "
	        + "jid TEXT NOT NULL, " + "name TEXT, " + "presence INTEGER, " + "presence_text TEXT, "
	        + "avatar_hash TEXT, " + "avatar BLOB, " + "avatar_sync INTEGER, " + "mark INTEGER)";

	private static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS hub_contact;";

	/**
	 * IF NOT EXISTS lets this run on every database open without failing once the table already
	 * exists.
	 */
	public static void create(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL);
	}

	public static void drop(SQLiteDatabase db) {
		db.execSQL(DROP_TABLE_SQL);
	}

	/**
	 * Builds a list grouped by account from two UNION ALL branches: the first gives rows with Type
	 * 0, carrying the account type in AccountSeparator and 0 unread, and the second gives one Type
	 * 1 row per contact with its unread count. The outer ORDER BY sorts by AccountId, presence,
	 * Type, Name and Jid, in that order. Returns null if the query throws.
	 */
	public static Cursor getAllContacts(SQLiteDatabase db) {
		Cursor c = null;

		try {
			// The unread subquery counts, per address, the messages whose status has neither the
			// outgoing bit nor the read bit set. For example, a message with the read bit set
			// gives a non-zero status & STATUS_READ and is not counted. A contact with no matching
			// messages gets NULL through the left join.
			String sql =
				"SELECT * FROM ( "
				+ " SELECT "
				+ " c._id                        AS _id, "
				+ " c._id                        AS Id, "
				+ " c.account_id                 AS AccountId, "
				+ " c.name                       AS Name, "
				+ " c.jid           				AS Jid, "
				+ " c.presence      				AS Presence, "
				+ " c.presence_text 				AS PresenceText, "
				+ " c.avatar_hash   				AS AvatarHash, "
				+ " c.avatar        				AS Avatar, "
				+ " c.mark					AS Mark, "
				+ " v.vippie_number AS VippieNumber, "
				+ " a.account_type               AS AccountSeparator, "
				+ " 0                            AS UnReadMessages, "
				+ " 0                            AS Type "
				+ " FROM hub_contact c "
				+ " JOIN account a ON a._id=c.account_id "
				+ " LEFT OUTER JOIN vippie_social v ON c.jid=v.jid GROUP BY c.account_id "
				+ " UNION ALL "
				+ " SELECT "
				+ " c._id           AS _id, "
				+ " c._id           AS Id, "
				+ " c.account_id    AS AccountId, "
				+ " c.name          AS Name, "
				+ " c.jid           AS Jid, "
				+ " c.presence      AS Presence, "
				+ " c.presence_text AS PresenceText, "
				+ " c.avatar_hash   AS AvatarHash, "
				+ " c.avatar        AS Avatar, "
				+ " c.mark					AS Mark, "
				+ " v.vippie_number AS VippieNumber, "
				+ " NULL            AS AccountSeparator, "
				+ " m.Unread        AS UnReadMessages, "
				+ " 1               AS Type "
				+ " FROM hub_contact c "
				+ " JOIN account a ON a._id = c.account_id "
				+ " LEFT OUTER JOIN vippie_social v ON c.jid=v.jid "
				+ " LEFT OUTER JOIN ( "
				+ "     SELECT m.address, count(status) AS UnRead "
				+ "     FROM xmpp_messages m "
				+ "     WHERE (m.status & ? = 0) AND (m.status & ? = 0) "
				+ "     GROUP BY m.address) m ON m.address=c.jid "
				+ " ) t ORDER BY t.AccountId ASC, t.presence ASC, t.Type ASC, t.Name ASC, t.Jid ASC";

			// The two placeholders bind in order, first to STATUS_OUTGOING and then to
			// STATUS_READ, so swapping them would not change the result because both must be zero.
			String[] selectionArgs = new String[] { String.valueOf(Message.STATUS_OUTGOING), String.valueOf(Message.STATUS_READ) };
			c = db.rawQuery(sql, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
			// c is assigned only when rawQuery returns, so after a failure the caller gets null.
			closeCursor(c);
		}

		return c;
	}

	/**
	 * Lists the contacts of the accounts whose host matches the given type. GOOGLE and FACEBOOK
	 * map to fixed host strings, and every other type keeps "*", which the WHERE clause compares
	 * with = as a literal string.
	 */
	public static Cursor getAllContactsInAccount(SQLiteDatabase db, XmppAccount.XmppAccountType accountType) {
		Cursor c = null;

		String host = "*";

		if (accountType == XmppAccount.XmppAccountType.GOOGLE) {
			host = "gmail.com";
		} else if (accountType == XmppAccount.XmppAccountType.FACEBOOK) {
			host = "facebook.com";
		}

		try {
			// The host value is concatenated into the SQL text, while the two status bits are
			// bound through the ? placeholders. Sorting by Unread DESC puts contacts with the most
			// unread messages first, and SQLite sorts the NULL counts of contacts with none last.
			String sql =
				" SELECT "
				+ " c._id           AS _id, "
				+ " c._id           AS Id, "
				+ " c.account_id    AS AccountId, "
				+ " c.name          AS Name, "
				+ " c.jid           AS Jid, "
				+ " c.presence      AS Presence, "
				+ " c.presence_text AS PresenceText, "
				+ " c.avatar_hash   AS AvatarHash, "
				+ " c.avatar        AS Avatar, "
				+ " c.mark					AS Mark, "
				+ " v.vippie_number AS VippieNumber, "
				+ " a.host         AS Host, "
				+ " m.Unread        AS UnReadMessages "
				+ " FROM hub_contact c "
				+ " JOIN account a ON a._id = c.account_id "
				+ " LEFT OUTER JOIN vippie_social v ON c.jid=v.jid "
				+ " LEFT OUTER JOIN ( "
				+ "     SELECT m.address, count(status) AS UnRead "
				+ "     FROM xmpp_messages m "
				+ "     WHERE (m.status & ? = 0) AND (m.status & ? = 0) "
				+ "     GROUP BY m.address) m ON m.address=c.jid "
				+ "  WHERE a.host = '" + host + "'"
				+ " ORDER BY m.Unread DESC, c.presence ASC, c.name ASC, c.jid ASC";

			String[] selectionArgs = new String[] { String.valueOf(Message.STATUS_OUTGOING), String.valueOf(Message.STATUS_READ) };
			c = db.rawQuery(sql, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
			closeCursor(c);
		}

		return c;
	}

	/**
	 * Searches contacts across all accounts. In the inner UNION ALL, rows with Prio 0 match the
	 * keyword as a name prefix, and rows with Prio 1 match it anywhere in the name or jid. A
	 * contact matching both appears twice, and the GROUP BY over every other column merges the
	 * pair into one row where MIN keeps Prio 0. For example, with keyword "an", "Anna" matches
	 * both branches and ends with Prio 0, while "Joan" matches only the infix branch and gets Prio
	 * 1. There is no ORDER BY.
	 */
	public static Cursor getFilteredContacts(SQLiteDatabase db, String keyword) {

		Cursor c = null;

		try {
			String sql =
				" SELECT "
				+ "  x._id          AS _id, "
				+ "  x.Id           AS Id, "
				+ "  x.AccountId    AS AccountId, "
				+ "  x.Name         AS Name, "
				+ "  x.Jid          AS Jid, "
				+ "  x.presence     AS Presence, "
				+ "  x.PresenceText AS PresenceText, "
				+ "  x.AvatarHash   AS AvatarHash, "
				+ "  x.Avatar       AS Avatar, "
				+ "  x.Type         AS Type, "
				+ "   x.Mark					AS Mark, "
				+ "   v.vippie_number AS VippieNumber, "
				+ "  MIN(x.Prio)    AS Prio "
				+ "FROM ( "
				+ "  SELECT "
				+ "   c._id           AS _id, "
				+ "  c._id           AS Id, "
				+ "   c.account_id    AS AccountId, "
				+ "   c.name          AS Name, "
				+ "   c.jid AS Jid, "
				+ "   c.presence      AS Presence, "
				+ "   c.presence_text AS PresenceText, "
				+ "   c.avatar_hash   AS AvatarHash, "
				+ "   c.avatar        AS Avatar, "
				+ " c.mark				AS Mark, "
				+ "    1               AS Type, "
				+ "    0               AS Prio "
				+ "  FROM hub_contact c "
				+ "  WHERE c.Name LIKE ? ESCAPE '\\' "
				+ "  UNION ALL "
				+ "  SELECT "
				+ "   c._id           AS _id, "
				+ "  c._id           AS Id, "
				+ "   c.account_id    AS AccountId, "
				+ "   c.name          AS Name, "
				+ "   c.jid AS Jid, "
				+ "   c.presence      AS Presence, "
				+ "   c.presence_text AS PresenceText, "
				+ "   c.avatar_hash   AS AvatarHash, "
				+ "   c.avatar        AS Avatar, "
				+ " c.mark				AS Mark, "
				+ "    1               AS Type, "
				+ "    1               AS Prio "
				+ "  FROM hub_contact c "
				+ "   WHERE c.Name LIKE ? ESCAPE '\\' OR "
				+ "        c.Jid  LIKE ? ESCAPE '\\' "
				+ ") x "
				+ "  LEFT OUTER JOIN vippie_social v ON v.jid = x.Jid "
				+ ""
				+ "GROUP BY "
				+ "  x.Name, "
				+ "  x.Id , "
				+ "  x.AccountId, "
				+ "  x.Jid, "
				+ "  x.Presence, "
				+ "  x.PresenceText, "
				+ "  x.AvatarHash, "
				+ "  x.Avatar, "
				+ " x.Type,"
				+ " x.Mark, "
				+ "  v.vippie_number ; ";

			// The keyword is escaped so that a % or _ the user typed matches literally, and the
			// escape character passed here must be the same one named in ESCAPE '\\'. The prefix
			// pattern binds to the first ?, and the infix pattern binds to the second and third. A
			// null keyword throws inside the try, and the method returns null.
			String prefixKeyword = sqlEscapeString(keyword, "\\") + "%";
			String infixKeyword = "%" + sqlEscapeString(keyword, "\\")+ "%";

			String[] selectionArgs = new String[] { prefixKeyword, infixKeyword, infixKeyword };
			c = db.rawQuery(sql, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
			closeCursor(c);
		}

		return c;
	}

	/**
	 * Works like getFilteredContacts, but both branches join account and keep only rows whose host
	 * matches the one mapped from accountType, using the same mapping as getAllContactsInAccount.
	 */
	public static Cursor getFilteredContactsInAccount(SQLiteDatabase db, String keyword, XmppAccount.XmppAccountType accountType) {

		String host = "*";

		if (accountType == XmppAccount.XmppAccountType.GOOGLE) {
			host = "gmail.com";
		} else if (accountType == XmppAccount.XmppAccountType.FACEBOOK) {
			host = "facebook.com";
		}

		Cursor c = null;

		try {
			String sql =
				" SELECT "
				+ "  x._id          AS _id, "
				+ "  x.Id           AS Id, "
				+ "  x.AccountId    AS AccountId, "
				+ "  x.Name         AS Name, "
				+ "  x.Jid          AS Jid, "
				+ "  x.presence     AS Presence, "
				+ "  x.PresenceText AS PresenceText, "
				+ "  x.AvatarHash   AS AvatarHash, "
				+ "  x.Avatar       AS Avatar, "
				+ "  x.Type         AS Type, "
				+ "  x.Mark					AS Mark, "
				+ "  v.vippie_number AS VippieNumber, "
				+ "  MIN(x.Prio)    AS Prio "
				+ " FROM ( "
				+ "  SELECT "
				+ "   c._id           AS _id, "
				+ "  c._id           AS Id, "
				+ "   c.account_id    AS AccountId, "
				+ "   c.name          AS Name, "
				+ "   c.jid AS Jid, "
				+ "   c.presence      AS Presence, "
				+ "   c.presence_text AS PresenceText, "
				+ "   c.avatar_hash   AS AvatarHash, "
				+ "   c.avatar        AS Avatar, "
				+ "   c.mark					AS Mark, "
				+ "   a.host          AS Host, "
				+ "   1               AS Type, "
				+ "   0               AS Prio "
				+ "  FROM hub_contact c "
				+ "  JOIN account a ON a._id = c.account_id "
				+ "  WHERE a.Host = '" + host + "' AND c.Name LIKE ? ESCAPE '\\' "
				+ "  UNION ALL "
				+ "  SELECT "
				+ "   c._id           AS _id, "
				+ "  c._id           AS Id, "
				+ "   c.account_id    AS AccountId, "
				+ "   c.name          AS Name, "
				+ "   c.jid AS Jid, "
				+ "   c.presence      AS Presence, "
				+ "   c.presence_text AS PresenceText, "
				+ "   c.avatar_hash   AS AvatarHash, "
				+ "   c.avatar        AS Avatar, "
				+ "   c.mark					AS Mark, "
				+ "   a.host          AS Host, "
				+ "    1               AS Type, "
				+ "    1               AS Prio "
				+ "  FROM hub_contact c "
				+ "   JOIN account a ON a._id = c.account_id "
				+ "  WHERE a.Host = '" + host + "' AND (c.Name LIKE ? ESCAPE '\\' OR "
				+ "        c.Jid  LIKE ? ESCAPE '\\') "
				+ ") x "
				+ "  LEFT OUTER JOIN vippie_social v ON v.jid = x.Jid "
				+ ""
				+ "GROUP BY "
				+ "  x.Name, "
				+ "  x.Id , "
				+ "  x.AccountId, "
				+ "  x.Jid, "
				+ "  x.Presence, "
				+ "  x.PresenceText, "
				+ "  x.AvatarHash, "
				+ "  x.Avatar, "
				+ "  x.Type,"
				+ "  x.Mark,"
				+ "  v.vippie_number ; ";

			String prefixKeyword = sqlEscapeString(keyword, "\\") + "%";
			String infixKeyword = "%" + sqlEscapeString(keyword, "\\")+ "%";

			String[] selectionArgs = new String[] { prefixKeyword, infixKeyword, infixKeyword };
			c = db.rawQuery(sql, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
			closeCursor(c);
		}

		return c;
	}

	/**
	 * Accepts null and already closed cursors and swallows errors from close, so it can be called
	 * from catch and finally blocks without throwing.
	 */
	private static void closeCursor(Cursor c) {
		try {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		} catch (Exception e) {
			// nothing to do here
		}
	}

	/**
	 * The escape character must be doubled first: otherwise the escape characters added before %
	 * and _ would be doubled as well. For example, with "\\", 50%_a\b becomes 50%_a\\b, then
	 * 50\%_a\\b, then 50\%\_a\\b.
	 */
	public static String sqlEscapeString(String s, String escapeChar) {
	    return s.replace(escapeChar, escapeChar + escapeChar).replace("%", escapeChar + "%").replace("_", escapeChar + "_");
	}

	/**
	 * Reads the current cursor row through column aliases. The first nine reads are not guarded,
	 * so every query passed here must alias Id, AccountId, Name, Jid, Presence, PresenceText,
	 * AvatarHash, Mark and VippieNumber.
	 */
	public static HubContact fromCursor(Cursor cursor) {
		HubContact contact = new HubContact();
		contact.setId(cursor.getLong(cursor.getColumnIndex("Id")));
		contact.setAccountId(cursor.getLong(cursor.getColumnIndex("AccountId")));
		contact.setName(cursor.getString(cursor.getColumnIndex("Name")));
		contact.setJid(cursor.getString(cursor.getColumnIndex("Jid")));
		contact.setPresence(cursor.getInt(cursor.getColumnIndex("Presence")));
		contact.setPresenceText(cursor.getString(cursor.getColumnIndex("PresenceText")));
		contact.setAvatarHash(cursor.getString(cursor.getColumnIndex("AvatarHash")));
		contact.setMark(cursor.getInt(cursor.getColumnIndex("Mark")));
		contact.setVippieNumber(cursor.getString(cursor.getColumnIndex("VippieNumber")));

		// Avatar, Type, AccountSeparator and UnReadMessages appear only in some queries, so they
		// are read only when present. getAllContactsInAccount has no Type, the filtered queries
		// have no UnReadMessages, and only getAllContacts has AccountSeparator.
		int colIndex = cursor.getColumnIndex("Avatar");
		if (colIndex > 0) {
			contact.setAvatar(cursor.getBlob(colIndex));
		}

		colIndex = cursor.getColumnIndex("Type");
		if (colIndex > 0) {
			contact.setType(HubContact.ElementType.createFromId(cursor.getInt(colIndex)));
		}

		// The column holds the integer account_type from the account table and is turned back into
		// the enum with fromInt.
		colIndex = cursor.getColumnIndex("AccountSeparator");
		if (colIndex > 0) {
			XmppAccount.XmppAccountType accountType = XmppAccount.XmppAccountType.fromInt(cursor.getInt(colIndex));

			// the separator is stored as the enum name
			contact.setAccountSeparator(accountType.name());
		}

		colIndex = cursor.getColumnIndex("UnReadMessages");
		if (colIndex > 0) {
			contact.setUnreadMessagesCount(cursor.getInt(colIndex));
		}

		return contact;
	}

	/**
	 * A plain insert with no existence check, so calling it for an account_id and jid already
	 * stored adds a second row. avatar and avatar_sync stay NULL. When insert returns a negative
	 * row id, the failure is only logged.
	 */
	public static void insertContact(SQLiteDatabase db, HubContact contact) {

		sanityCheck(db);

		ContentValues values = new ContentValues();
		values.put("account_id", contact.getAccountId());
		values.put("name", contact.getName());
		values.put("jid", contact.getJid());
		values.put("presence", contact.getPresence());
		values.put("presence_text", contact.getPresenceText());
		values.put("avatar_hash", contact.getAvatarHash());
		values.put("mark", contact.getMark());

		if (db.insert("hub_contact", null, values) < 0) {
			Log.e("Inserting contact failed! " + contact);
		}
	}

	/**
	 * Throws IllegalStateException for a null or closed database, and the methods that call it do
	 * not catch it.
	 */
	private static void sanityCheck(SQLiteDatabase db) {
		if (db == null || !db.isOpen()) {
			throw new IllegalStateException("HubContactDAO: sanity check failed!");
		}
	}

	/**
	 * The order matters: the xmpp_messages and vippie_social deletes find their jids through a
	 * subquery on hub_contact, so they must run before the hub_contact rows are removed, or those
	 * rows would no longer be found. When no contact row is deleted, as for an account with no
	 * contacts, the result is only logged.
	 */
	public static void removeContacts(SQLiteDatabase db, long accountId) {
		if (db == null) {
			throw new NullPointerException("HubContactDAO: removeContacts failed!");
		}

		String purgeHistorySQL =
			"DELETE FROM xmpp_messages WHERE address IN (" +
			"  SELECT c.jid" +
			"  FROM hub_contact c" +
			"  WHERE c.account_id = ?" +
			")";

		String purgeVippieSocialSQL =
			"DELETE FROM vippie_social WHERE jid IN ( SELECT c.jid FROM hub_contact c  WHERE c.account_id = ? )";

		String[] selectionArgs = new String[] { String.valueOf(accountId) };

		db.execSQL(purgeHistorySQL, selectionArgs);
		db.execSQL(purgeVippieSocialSQL, selectionArgs);

		if (db.delete("hub_contact", "account_id=?", new String[] { String.valueOf(accountId) }) == 0) {
			Log.e("Removing contacts for account_id " + accountId + " failed! ");
		}
	}

	/**
	 * Syncs an account's contacts with a roster. The stored contacts are loaded first, and each
	 * roster jid is taken off that list; whatever is left afterwards is no longer in the roster
	 * and is deleted, together with its messages. For example, if the table holds a and b and the
	 * roster has b and c, then b is updated, c is inserted with avatar_sync 0, and a is deleted.
	 * Everything runs in one transaction, and an exception skips setTransactionSuccessful, so all
	 * changes roll back and the error is only printed.
	 */
	public static void insertRoster(SQLiteDatabase db, XmppAccount account, XmppRoster roster) {
		if (db == null || account == null || roster == null) {
			throw new NullPointerException("insertRoster failed!");
		}

		// This read runs before the transaction begins.
		List<HubContact> contactsToExclude = HubContactDAO.getContactsByAccountID(db, account.getId());

		try {
			db.beginTransaction();
			// One ContentValues is reused for every entry and cleared on each pass. Without the
			// clear, the avatar_sync 0 added for an insert would carry over into the next entry's
			// update and reset that contact's sync flag.
			ContentValues values = new ContentValues();

			for (int i = 0; i < roster.size(); i++) {
				XmppRosterEntry entry = roster.getEntry(i);

				String name = entry.getName();
				String jid = entry.getJid();

				XmppPresence presence = roster.getPresence(jid);

				values.clear();
				values.put("account_id", account.getId());
				values.put("jid", jid);
				values.put("name", name);
				values.put("presence", presence.getPresence());
				values.put("presence_text", presence.getPresenceStatus());

				// This removal works only if HubContact equality treats a contact built from just
				// the jid as equal to the stored one.
				contactsToExclude.remove(new HubContact(jid));

				// try to update an existing database record
				int affectedRawsCount = db.update("hub_contact", values, " account_id = ? AND jid = ?",
					new String[] { String.valueOf(account.getId()), jid });

				// else create new database record
				if (affectedRawsCount <= 0) {
					// avatar_sync is added only for new rows, so an update keeps the stored avatar
					// and its sync flag.
					values.put("avatar_sync", 0);
					db.insert("hub_contact", null, values);
				}
			}

			// delete the contacts left in the contactsToExclude list
			for (HubContact hub : contactsToExclude) {
				deleteContact(db, account, hub.getJid());
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Changes only presence and presence_text of an existing row; if no row matches the jid for
	 * this account, nothing is inserted. Exceptions are printed, not thrown.
	 */
	public static void updateContactPresence(SQLiteDatabase db, XmppAccount account, XmppPresence presence) {
		if (db == null || account == null || presence == null) {
			throw new NullPointerException("update presence failed!");
		}

		try {
			ContentValues values = new ContentValues();
			values.put("presence", presence.getPresence());
			values.put("presence_text", presence.getPresenceStatus());

			db.update("hub_contact", values, "account_id = ? AND jid = ?",
				new String[] { String.valueOf(account.getId()), presence.getJid() });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Upserts one contact, using its URI string as the jid. presence is not written, so an update
	 * keeps the stored value and an insert leaves it NULL. true means no exception was thrown, not
	 * that a row changed; a null account throws inside the try and gives false.
	 */
	public static boolean addContact(SQLiteDatabase db, XmppAccount account, XmppContact contact) {
		sanityCheck(db);

		try {
			ContentValues values = new ContentValues();
			values.put("account_id", account.getId());
			values.put("name", contact.getName());
			values.put("jid", contact.getUri().getUriString());
			values.put("presence_text", contact.getLastPresenceStatus());
			values.put("mark", contact.getMark());

			int affectedRowsCount = db.update("hub_contact", values, " account_id = ? AND jid = ?",
				new String[] { String.valueOf(account.getId()), contact.getUri().getUriString() });

			// else create new database record
			if (affectedRowsCount <= 0) {
				db.insert("hub_contact", null, values);
			}
			return true;
		} catch (Exception error) {
			Log.e("Adding contact failed! Reason: " + error.getMessage());
		}

		return false;
	}

	/**
	 * Deletes the contact's messages by address alone, then its hub_contact row for this account,
	 * then its vippie_social row by jid. affectedRowsCount is reassigned, so the return value is
	 * the number of hub_contact rows deleted, and the message count is only logged. For example, 5
	 * messages and 1 contact log 5 and return 1.
	 */
	public static int deleteContact(SQLiteDatabase db, XmppAccount account, String jid) {
		sanityCheck(db);

		int affectedRowsCount = 0;

		try {
			affectedRowsCount = db.delete("xmpp_messages", "address = ?", new String[] { jid });
			Log.d(String.format("Removed %d messages associated with %s", affectedRowsCount, jid));

			affectedRowsCount = db.delete("hub_contact", "account_id = ? AND jid = ?", new String[] { String.valueOf(account.getId()), jid });

			db.delete("vippie_social", "jid= ?", new String[] { String.valueOf(jid) });

		} catch (Exception e) {
			e.printStackTrace();
		}

		return affectedRowsCount;
	}

	/**
	 * Stores the vCard avatar and its hash and sets avatar_sync to 1, which isAvatarSync then
	 * reports as true. It never inserts: when no row matches, the failure is only logged.
	 */
	public static void updateVCard(SQLiteDatabase db, XmppAccount account, String jid, XmppVCard vCard) {

		sanityCheck(db);

		try {
			ContentValues values = new ContentValues();
			values.put("avatar_hash", vCard.getAvatarHash());
			values.put("avatar", vCard.getAvatar());
			values.put("avatar_sync", 1);

			int affectedRowsCount = db.update("hub_contact", values, "account_id = ? AND jid = ?",
				new String[] { String.valueOf(account.getId()), jid });

			if (affectedRowsCount <= 0) {
				Log.e("updateAvatar failed!");
			}
		} catch (Exception error) {
			Log.e(error.getMessage());
		}
	}

	/**
	 * Looks the jid up across all accounts, and if it exists in several, only the first row
	 * returned is used. Returns null when nothing is found or the query fails, and the finally
	 * block closes the cursor on every path. Here the alias a refers to vippie_social, not
	 * account.
	 */
	public static HubContact getContactByJid(SQLiteDatabase db, String jid) {
		HubContact contact = null;

		Cursor cursor = null;

		try {
			String sql = " SELECT "
					+ " x._id     AS _id, "
					+ "	x.Id              AS Id,"
					+ "	x.AccountId		AS AccountId, "
					+ "	x.Name 			AS Name, "
					+ "	x.Jid 			AS Jid, "
					+ "	x.Presence		AS Presence, "
					+ "	x.PresenceText 	AS PresenceText, "
					+ "	x.AvatarHash 		AS AvatarHash, "
					+ "	x.Avatar 			AS Avatar, "
					+ "	x.Mark 			AS Mark, "
					+ " a.vippie_number AS VippieNumber "
					+ " FROM ( "
					+ "  SELECT "
					+ "   c._id           AS _id, "
					+ "  c._id           AS Id, "
					+ "   c.account_id    AS AccountId, "
					+ "   c.name          AS Name, "
					+ "   c.jid           AS Jid, "
					+ "   c.presence      AS Presence, "
					+ "   c.presence_text AS PresenceText, "
					+ "   c.avatar_hash   AS AvatarHash, "
					+ "   c.avatar        AS Avatar, "
					+ "	c.mark			AS Mark "
					+ " FROM hub_contact c "
					+ " WHERE c.jid = ? ) x "
					+ " LEFT OUTER JOIN vippie_social a ON a.jid = x.Jid;";

			String[] selectionArgs = new String[] { jid };

			cursor = db.rawQuery(sql, selectionArgs);

			if (cursor != null && cursor.moveToFirst()) {
				contact = fromCursor(cursor);
			}
		} catch (Exception e) {
			Log.e(e.getMessage());
		} finally {
			closeCursor(cursor);
		}

		return contact;
	}

	/**
	 * Returns every contact of one account with its VippieNumber, unsorted, or an empty list when
	 * the account has none. The rows have no Type or unread columns, so fromCursor leaves those
	 * unset. insertRoster uses this list to find stale contacts.
	 */
	public static List<HubContact> getContactsByAccountID(SQLiteDatabase db, long accountID) {

		LinkedList<HubContact> contacts = new LinkedList<HubContact>();

		sanityCheck(db);

		String sql =
			" SELECT "
			+ " c._id           AS _id, "
			+ " c._id           AS Id, "
			+ " c.account_id    AS AccountId, "
			+ " c.name          AS Name, "
			+ " c.jid           AS Jid, "
			+ " c.presence      AS Presence, "
			+ " c.presence_text AS PresenceText, "
			+ " c.avatar_hash   AS AvatarHash, "
			+ " c.avatar        AS Avatar, "
			+ " c.mark					AS Mark, "
			+ " v.vippie_number AS VippieNumber "
			+ " FROM hub_contact c "
			+ " LEFT OUTER JOIN vippie_social v ON c.jid=v.jid "
			+ "WHERE c.account_id = ?";

		String[] selectionArgs = new String[] { Long.valueOf(accountID).toString() };

		Cursor cursor = db.rawQuery(sql, selectionArgs);

		if (cursor != null && cursor.moveToFirst()) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				contacts.add(fromCursor(cursor));
			}
		}

		closeCursor(cursor);

		return contacts;
	}

	/**
	 * Sets every contact of the account to XmppPresence.UNAVAILABLE and leaves presence_text
	 * unchanged.
	 */
	public static void clearPresence(SQLiteDatabase db, XmppAccount account) {
		sanityCheck(db);

		ContentValues values = new ContentValues();
		values.put("presence", XmppPresence.UNAVAILABLE);

		int rows = db.update("hub_contact", values, "account_id = ?", new String[] { String.valueOf(account.getId()) });
		Log.d(String.format("clearing presences: %d rows affected", rows));
	}

	/**
	 * Returns true only when the row exists and avatar_sync equals 1. A missing row, any other
	 * value, or an exception returns false.
	 */
	public static boolean isAvatarSync(SQLiteDatabase db, XmppAccount account, String jid) {
		sanityCheck(db);

		boolean result = true;

		Cursor cursor = null;
		try {
			String sql = " SELECT avatar_sync "
					+ " FROM hub_contact c "
					+ " WHERE account_id = ? AND c.jid = ?";

			String[] selectionArgs = new String[] { String.valueOf(account.getId()), jid };

			cursor = db.rawQuery(sql, selectionArgs);

			if (cursor == null || !cursor.moveToFirst()) {
				return false;
			}

			int avatarSync = cursor.getInt(cursor.getColumnIndex("avatar_sync"));

			if (1 != avatarSync) {
				result = false;
			}
		} catch (Exception e) {
			Log.e(e.getMessage());
			return false;
		} finally {
			closeCursor(cursor);
		}

		return result;
	}

	/**
	 * IS NOT is SQLite's null-safe inequality, so a row with a NULL hash counts as changed, and a
	 * row already holding this hash is left as it is. For example, stored "x" and new "x" update 0
	 * rows and return false, while stored NULL and new "x" update 1 row and return true. Setting
	 * avatar_sync to 0 makes isAvatarSync report false until updateVCard stores the new image.
	 */
	public static boolean updateAvatarHash(SQLiteDatabase db, XmppAccount account, String jid, String hash) {
		sanityCheck(db);

		boolean updated = false;

		ContentValues values = new ContentValues();
		values.put("avatar_sync", 0);
		values.put("avatar_hash", hash);

		if (db.update("hub_contact", values, "account_id = ? AND jid = ? AND avatar_hash IS NOT ?",
			new String[] { String.valueOf(account.getId()), jid, hash }) == 0) {
			Log.d(String.format("Avatar hash for %s DID NOT change", jid));
		} else {
			Log.d(String.format("Avatar hash for %s changed", jid));
			updated = true;
		}

		return updated;
	}

	/**
	 * Sets mark to 1 for one contact of the account, and returns true when a matching row was
	 * updated.
	 */
	public static boolean updateMarkValue(SQLiteDatabase db, XmppAccount account, String JID) {
		sanityCheck(db);

		boolean result = false;

		ContentValues values = new ContentValues();
		values.put("mark", 0x01);

		int affectedRawsCount = db.update("hub_contact", values, "account_id = ? AND jid = ?",
			new String[] { String.valueOf(account.getId()), JID });

		if (affectedRawsCount > 0) {
			result = true;
		}

		return result;
	}

}
