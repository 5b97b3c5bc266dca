/*
 * Builds one summary of unread incoming messages for a notification. It returns null when the
 * handle is null, when the cursor has no first row, or when the query throws. The cursor is always
 * closed in the finally block, so NotificationDTO.fromCursor must copy what it needs before
 * returning.
 */
package com.dalromex.calldirek2.service.social.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalromex.calldirek2.service.social.NotificationDTO;
import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

public class NotificationDAO {
	public static NotificationDTO getNotification(SQLiteDatabase db) {
		NotificationDTO nd = null;

		if (db==null) {
			Log.e("getNotification failed! db handle is null");
		}
		else {
			Cursor c = null;

			try {
				// The two values bind in order to the outgoing and read bit tests. A message with
				// either bit set is excluded, so only incoming unread ones are counted.
				String[] params = new String[] {
					String.valueOf(Message.STATUS_OUTGOING),
					String.valueOf(Message.STATUS_READ)
				};

				// The outer aggregate has no GROUP BY, so SQLite returns a single row even when
				// nothing matches. In that case UnreadCount is NULL and ContactsCount is 0.
				c = db.rawQuery(
						 " SELECT " +
						 "     c.name        AS Name, " +
						 "     c.jid         AS Jid, " +
						 "     c.avatar      AS Avatar, " +
						 "     t.Body        AS LastMessage, " +
						 "     t.Date        AS Date, " +
						 "     sum(t.Unread) AS UnreadCount, " +
						 "     count(DISTINCT c.jid)  AS ContactsCount " +
						 "FROM hub_contact c " +
						 " JOIN ( " +
						 "  SELECT m.address, count(status) AS UnRead , m.body AS Body, m.date AS Date " +
						 "   FROM xmpp_messages m " +
						 "   WHERE (m.status & ? = 0) AND (m.status & ? = 0) " +
						 "   GROUP BY m.address, m.body, m.date " +
						 "   ORDER BY m.date " +
						 " ) t ON t.address = c.jid ", params);

				if (c!=null && c.moveToFirst()) {
					nd = NotificationDTO.fromCursor(c);
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if (c!=null) {
					c.close();
				}
			}
		}

		return nd;
	}
}
