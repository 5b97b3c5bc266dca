/*
 * Persists messages and sends change notices. add fills one row from the message, picks the table
 * by type and inserts it. On success it hands listeners a copy that carries the database id, the
 * resolved date and the final status. Listeners are kept in a copy-on-write set, so registering or
 * removing one during a notification does not disturb the loop.
 */
package com.dalromex.calldirek2.messages;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dalromex.calldirek2.VippieDatabase;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the app's text messages in the database: XMPP chats in xmpp_messages, SIP messages in
 * messages. The date is stored as the text the readers parse (NotificationDTO, SocialHubMessage,
 * SQLite's date()).
 */
public class MessagesRepository implements IMessagesRepository {

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * A set, so registering the same listener twice still gives one callback.
	 */
	private final CopyOnWriteArraySet<IMessagesRepositoryChangeListener> mListeners = new CopyOnWriteArraySet<IMessagesRepositoryChangeListener>();

	public void registerListener(IMessagesRepositoryChangeListener listener) {
		mListeners.add(listener);
	}

	public void unregisterListener(IMessagesRepositoryChangeListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Stores the message and tells the listeners, with the stored id.
	 */
	public boolean add(Message message, boolean read) {
		SQLiteDatabase db = VippieDatabase.getDatabase();
		// A missing date is stored as the current time, and the copy sent to listeners carries
		// that same date.
		Date date = message.getDate() != null ? message.getDate() : new Date();
		// With read true, STATUS_READ is OR-ed in: a status of STATUS_OUTGOING becomes
		// STATUS_OUTGOING | STATUS_READ.
		int status = read ? message.getStatus() | Message.STATUS_READ : message.getStatus();

		ContentValues values = new ContentValues();
		values.put(VippieDatabase.KEY_MESSAGE_ADDR, message.getAddress());
		values.put(VippieDatabase.KEY_MESSAGE_LOGIN, message.getLogin());
		values.put(VippieDatabase.KEY_MESSAGE_BODY, message.getBody());
		values.put(VippieDatabase.KEY_MESSAGE_STATUS, status);
		// A new formatter on each call, as SimpleDateFormat is not thread-safe; calls on different
		// threads share none.
		values.put(VippieDatabase.KEY_MESSAGE_DATE, new SimpleDateFormat(DATE_FORMAT).format(date));
		values.put(VippieDatabase.KEY_MESSAGE_FOLDER, message.getFolder());
		values.put(VippieDatabase.KEY_MESSAGE_ATT_TYPE, message.getAttType());
		values.put(VippieDatabase.KEY_MESSAGE_DELIVERY_CONFIRMATION_ID, message.getDeliveryConfId());

		String table = message.getType() == Message.TYPE_XMPP ? VippieDatabase.TABLE_XMPP_MESSAGES : VippieDatabase.TABLE_MESSAGES;
		long id = db.insert(table, null, values);
		// insert returns -1 on failure; then no listener is told.
		if (id < 0) {
			Log.e("Storing message failed: " + message);
			return false;
		}

		Message stored = new AndroidMessage(id, message.getType(), message.getAddress(), message.getLogin(), message.getBody(),
				date, status, message.getFolder(), message.getAttType(), message.getDeliveryConfId());
		for (IMessagesRepositoryChangeListener l : mListeners) {
			l.onMessageChanged(stored);
		}
		return true;
	}
}
