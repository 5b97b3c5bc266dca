/*
 * Defines storing a message and notifying registered listeners, either with a change type for the
 * whole store or with the single message that changed.
 */
package com.jalvatra.messages;

/**
 * The store of the app's text messages; listeners hear of every change.
 */
public interface IMessagesRepository {

	interface IMessagesRepositoryChangeListener {
		void onMessageRepositoryChanged(int type);

		void onMessageChanged(Message message);
	}

	void registerListener(IMessagesRepositoryChangeListener listener);

	void unregisterListener(IMessagesRepositoryChangeListener listener);

	/**
	 * Stores the message; read marks it as seen.
	 *
	 * @return false when it could not be stored
	 */
	boolean add(Message message, boolean read);
}
