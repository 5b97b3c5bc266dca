/*
 * Supplies hub contact cursors for one account type to a single listener, and turns XMPP manager
 * events into refreshes and handler messages. Construction registers an anonymous
 * SocialHubListenerStub with the manager. Nearly every event queues a RequestHubContactsRunnable,
 * which queries all contacts or filtered contacts depending on the shared mFilter when it runs.
 * Roster and connection-error events also post what codes to the Handler given at construction.
 * Database deletes, manager calls and contact queries run through execute, while account counts
 * and connection state are answered on the caller's thread.
 */
package com.dalromex.calldirek2.service.social;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.service.social.database.AccountDAO;
import com.dalromex.calldirek2.service.social.database.HubContactDAO;
import com.dalromex.calldirek2.service.social.database.MessageDAO;
import com.dalromex.calldirek2.service.xmpp.IXmppManager;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppError;
import com.dalromex.calldirek2.service.xmpp.XmppPresence;
import com.dalromex.calldirek2.service.xmpp.XmppRoster;
import com.dalromex.calldirek2.service.xmpp.XmppVCard;
import com.dalromex.calldirek2.service.xmpp.core.XmppManager;
import com.dalromex.calldirek2.social.SocialHubActivity;
import com.jalvatra.util.Log;

public class SocialHubProvider extends BaseProvider {

	public interface ISocialProviderListener {
		void onHubContactsRequested(Cursor c);
		void onFilteredContactsRequested(Cursor c);
		void onConnectionError(XmppAccount accountData, XmppError error);
	}

	private ISocialProviderListener mListener;
	private IXmppManager mManager;
    private Handler mHandler;
	/**
	 * Empty means unfiltered. requestFilteredContacts sets it and requestHubContacts clears it,
	 * and event refreshes read it when they run, so after a filter search later refreshes stay
	 * filtered.
	 */
	private String mFilter = "";
	/**
	 * The type given when built, until setAccountType or requestHubContacts. Event refreshes use
	 * the value current when the event arrives.
	 */
	private XmppAccount.XmppAccountType mAccountType;

    private SocialHubListenerStub mHubListener = new SocialHubListenerStub() {
		@Override
		public void onMyPresenceChanged(XmppAccount accountData, int mode, String status) {
			// The runnable stores this listener, so a later setListener does not redirect a
			// refresh that is already queued.
			execute(new RequestHubContactsRunnable(mListener));
		}

		@Override
		public void onPresenceChanged(XmppAccount accountData, XmppPresence presence) {
            Log.d("SocialHubProvider: onPresenceChanged()");
            execute(new RequestHubContactsRunnable(mListener));
		}

		@Override
		public void onRosterRetrieved(XmppAccount accountData, XmppRoster roster) {
            // tell the handler which account type got its roster: 0 Facebook, 1 Google
            Message msg = null;
            // Handler messages go out only for Facebook and Google accounts; any other account
            // type just gets the refresh below.
            if(accountData.getType().equals(XmppAccount.XmppAccountType.FACEBOOK)) {
                msg = Message.obtain(mHandler, SocialHubActivity.FACEBOOK_ROSTER);
            } else if (accountData.getType().equals(XmppAccount.XmppAccountType.GOOGLE)) {
                msg = Message.obtain(mHandler, SocialHubActivity.GMAIL_ROSTER);
            }
            if(msg != null) {
                msg.sendToTarget();
            }
			execute(new RequestHubContactsRunnable(mListener));
		}

		@Override
		public void onContactRemoved(XmppAccount accountData, String address) {
            execute(new RequestHubContactsRunnable(mListener));
		}

		@Override
		public void onVCard(XmppAccount accountData, XmppVCard vCard) {
			execute(new RequestHubContactsRunnable(mListener));
			
		}

		@Override
		public void onContactAdded(XmppAccount account) {
			execute(new RequestHubContactsRunnable(mListener));
		}

		@Override
		public void onMessageChanged(com.jalvatra.messages.Message m) {
            execute(new RequestHubContactsRunnable(mListener));
		}

        @Override
        public void onConnectionError(XmppError error, XmppAccount accountData) {
            Log.d("xxxA Error int for acccount" + accountData.toString() + " = " + error.getErrorCode() );

            // error code 4 on a non-Facebook account drops the stored account
            if(error.getErrorCode() == XmppError.INVALID_CREDENTIALS && accountData.getType() != XmppAccount.XmppAccountType.FACEBOOK) {
                AccountDAO.removeAccount(VippieDatabase.getDatabase(), accountData);
                Message msg = Message.obtain(mHandler, SocialHubActivity.SOCIAL_WRONG_CREDINTIONALS);
                msg.sendToTarget();
            } else {
                Message msg = Message.obtain(mHandler, SocialHubActivity.CONNECTION_ERROR);
                msg.sendToTarget();
            }

        }
    };

    private class RequestHubContactsRunnable implements Runnable {
		/**
		 * Shadows the provider's mListener with the value captured at construction.
		 */
		private ISocialProviderListener mListener;
        XmppAccount.XmppAccountType type;

        public RequestHubContactsRunnable(ISocialProviderListener listener) {
			// Captures mAccountType now, so a setAccountType after this call does not change this
			// refresh's type.
			this(listener, mAccountType);

		}

		public RequestHubContactsRunnable(ISocialProviderListener listener, XmppAccount.XmppAccountType type) {
			mListener = listener;
			this.type = type;
		}
		
		@Override
		public void run() {
			Cursor c;
			// mFilter is read at run time, not captured. A filtered refresh still reports through
			// onHubContactsRequested, not onFilteredContactsRequested.
			if(mFilter.equals("")) {
				c = HubContactDAO.getAllContactsInAccount(VippieDatabase.getDatabase(), type);
			} else {
				c = HubContactDAO.getFilteredContactsInAccount(VippieDatabase.getDatabase(), mFilter, type);
			}
			nofityListener(c);
		}

		private void nofityListener(Cursor c) {
			// With no listener the cursor is closed here, since nothing else would take it.
			if(mListener != null) {
				mListener.onHubContactsRequested(c);
			} else if (c != null) {
				c.close();
			}
		}
	}

    /**
     * Queries use the given account type until setAccountType or requestHubContacts changes it.
     */
    public SocialHubProvider(XmppAccount.XmppAccountType accountType, Handler handler) {
        mAccountType = accountType;
        mHandler = handler;
        mManager = VippieApplication.getXmppManager();
        mManager.addSocialHubListener(mHubListener);
    }

    public void setListener(ISocialProviderListener providerListener) {
		mListener = providerListener;
	}
	
	@Override
	public void release() {
		// Unregistered first, so no late event queues work on the shut-down executor. The
		// queued tasks still use the manager.
		if(mManager != null) {
			mManager.removeSocialHubListener(mHubListener);
		}
		super.release();
		mManager = null;
		
	}

    public XmppAccount.XmppAccountType getAccountType() {
        return mAccountType;
    }

    public void setAccountType(XmppAccount.XmppAccountType mAccountType) {
        this.mAccountType = mAccountType;
    }

    /**
     * Counts run on the calling thread, unlike the queued queries.
     */
    public int getAccountsCount() {
        return AccountDAO.getAccountsCount(VippieDatabase.getDatabase());
    }

    public int getFacebookAccountsCount() {
        return AccountDAO.getFacebookAccountsCount(VippieDatabase.getDatabase());
    }

    public int getGmailAccountsCount() {
        return AccountDAO.getGmailAccountsCount(VippieDatabase.getDatabase());
    }

    public void connect()  {
        execute(new Runnable() {
            @Override
            public void run() {
                // Account registration is queued rather than run on the caller's thread.
                mManager.registerAccounts();
            }
        });
    }
	
	/**
	 * Resets the filter and remembers the type before queuing, so events after this refresh use
	 * the same unfiltered view.
	 */
	public void requestHubContacts(final XmppAccount.XmppAccountType type) {
		mFilter = "";
        mAccountType = type;
		execute(new RequestHubContactsRunnable(mListener, type));
	}

	/**
	 * Sets the shared filter but not mAccountType, so event refreshes keep the previous type with
	 * this filter. The query itself uses the filter and type captured here, and its result goes to
	 * onFilteredContactsRequested.
	 */
	public void requestFilteredContacts(final String filter, final XmppAccount.XmppAccountType type) {
		mFilter = filter;
		execute(new Runnable() {

			private void notifyListener(Cursor c) {
				if(mListener != null) {
					mListener.onFilteredContactsRequested(c);
				}
				
			}

			@Override
			public void run() {
				Cursor c = HubContactDAO.getFilteredContactsInAccount(VippieDatabase.getDatabase(), filter, type);
				notifyListener(c);
			}
		});
	}

	public void removeContact(final HubContact contact) {
		Log.d("Removing contact: " + contact);
		execute(new Runnable() {
			@Override
			public void run() {
				mManager.removeContact(contact);
			}
		});
	}

	public void deleteMessageThread(final HubContact contact) {
		execute(new Runnable() {			
			@Override
			public void run() {
				// The count is only logged; no refresh is queued after the delete.
				int count = MessageDAO.deleteThread(VippieDatabase.getDatabase(), contact);
				Log.d(String.format("Deleting message thread for %s: %d items removed", contact.getJid(), count));
			}
		});
	}

	public XmppManager.XmppLoginState getConnectionState(long accountId) {
		// Answered synchronously from the manager, without the executor.
		return mManager.requestConnectionStateById(accountId);
	}
}
