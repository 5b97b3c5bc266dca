/*
 * Keeps one open conversation's messages up to date for a single listener. Construction registers
 * with the XMPP manager and with the messages repository; any message or repository change queues
 * a ConversationRequestor. That task reads the current contact when it runs, fetches its
 * conversation cursor, passes the cursor to the listener and marks the conversation read. Presence
 * events are forwarded only for the open contact, and release drops the contact and both
 * registrations.
 */
package com.dalromex.calldirek2.service.social;

import android.database.Cursor;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.service.social.database.MessageDAO;
import com.dalromex.calldirek2.service.xmpp.IXmppManager;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppPresence;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

public class SocialHubMessagesProvider extends BaseProvider {

	static final String TAG = SocialHubMessagesProvider.class.getSimpleName();
	
	public interface IMessageProviderListener {
		void onConversationFetch(HubContact contact, Cursor c);
		void onPresenceChanged(HubContact c, XmppPresence presence);
	}
	
	/*
	 * Message repository listener
	 */
	private IMessagesRepository.IMessagesRepositoryChangeListener mMessageRepositoryListener = new IMessagesRepository.IMessagesRepositoryChangeListener() {

		@Override
		public void onMessageRepositoryChanged(int type) {
			execute(new ConversationRequestor());
		}

		@Override
		public void onMessageChanged(Message message) {
			execute(new ConversationRequestor());
		}
	};
	
	/*
	 * Social Hub listener
	 */
	private SocialHubListenerStub mSocialHubListener = new SocialHubListenerStub() {
		@Override
		public void onMessageChanged(Message m) {
			execute(new ConversationRequestor());
		};
		
		@Override
		public void onPresenceChanged(XmppAccount accountData, XmppPresence presence) {
            // Forwarded directly on the calling thread, not through execute, and only when the
            // event's JID equals the open contact's JID; presence for other contacts is dropped.
            if(mContact != null && mContact.getJid().equals(presence.getJid())) {
                mListener.onPresenceChanged(mContact, presence);
            }
		}
	};
	
	private IXmppManager mManager;	
	private IMessagesRepository mMessageRepository;

	private HubContact mContact;
	private IMessageProviderListener mListener;

	public SocialHubMessagesProvider() {
		mManager = VippieApplication.getXmppManager();
		mManager.addSocialHubListener(mSocialHubListener);
		mMessageRepository = VippieApplication.getMessagesRepository();
		mMessageRepository.registerListener(mMessageRepositoryListener);
	}

	public void setListener(IMessageProviderListener providerListener) {
		mListener = providerListener;
	}

	/**
	 * The contact is set before marking read and the fetch are queued, in that order, so the fetch
	 * sees the new contact.
	 */
	public void openConversation(HubContact contact) {
		setContact(contact);
		markConversationsAsRead(contact);
		requestConversation();
	}
	
	private void requestConversation() {
		execute(new ConversationRequestor());
	}

	private void setContact(HubContact contact) {
		mContact = contact;
	}

	private void closeConversation() {
		setContact(null);
	}

	private void markConversationsAsRead(final HubContact contact) {
		execute(new Runnable() {
			@Override
			public void run() {
				MessageDAO.markConversationAsRead(VippieDatabase.getDatabase(), contact);
			}
		});
	}
	
	public boolean isRegistered(long accountId) {
		return mManager.isRegistered(accountId);
	}

	public void deleteMessage(final Message message) {
		execute(new Runnable() {			
			@Override
			public void run() {
				Log.d("Deleting message: " + message);
				int deletedCount = MessageDAO.deleteMessage(VippieDatabase.getDatabase(), message);
				if(deletedCount > 0) {
					// A refresh is queued only when at least one row was removed, so deleting a
					// message that is already gone sends no new cursor.
					execute(new ConversationRequestor());
				}
			}
		});
	}

	@Override
	public void release() {
		// Clearing the contact first makes any requestor still queued find no contact and skip the
		// query.
		closeConversation();
		mMessageRepository.unregisterListener(mMessageRepositoryListener);
		if(mManager != null) {
			mManager.removeSocialHubListener(mSocialHubListener);
			mManager = null;
		}
		super.release();
	}

	private class ConversationRequestor implements Runnable {
		@Override
		public void run() {
			// mContact is read when the task runs, not when it is queued, so a conversation
			// switched or closed in the meantime decides what is fetched.
			if(mContact != null) {
				Log.d(String.format("Requesting conversation for %s", mContact));
				Cursor c = MessageDAO.getConversation(VippieDatabase.getDatabase(), mContact);
				notifyListener(mContact, c);
				// Queues another mark-as-read after every fetch, so messages that arrived while
				// this conversation was open are covered too.
				markConversationsAsRead(mContact);
			}
		}

		private void notifyListener(HubContact contact, Cursor c) {
			if(mListener != null) {
				mListener.onConversationFetch(contact, c);
			}
		}
	}
}
