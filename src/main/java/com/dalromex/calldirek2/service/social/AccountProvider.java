/*
 * Connects account and contact operations to a caller-supplied listener through the XMPP manager
 * obtained from VippieApplication. The constructor registers mHubListener with that manager, and
 * its callbacks are relayed to mListener. Request methods queue a Runnable on the single-thread
 * executor inherited from BaseProvider, so they run one at a time, in call order, off the caller's
 * thread, and report back through mListener. Count methods query AccountDAO directly, and
 * getAllAccounts calls the manager synchronously. release() must be the last call, because it
 * shuts the executor and nulls mManager.
 */
package com.dalromex.calldirek2.service.social;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.service.social.database.AccountDAO;
import com.dalromex.calldirek2.service.xmpp.IXmppManager;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppContact;
import com.dalromex.calldirek2.service.xmpp.XmppError;
import com.dalromex.calldirek2.service.xmpp.XmppException;
import com.dalromex.calldirek2.service.xmpp.XmppPresence;
import com.dalromex.calldirek2.service.xmpp.XmppRoster;
import com.dalromex.calldirek2.service.xmpp.XmppUri;
import com.dalromex.calldirek2.service.xmpp.XmppVCard;
import com.dalromex.calldirek2.service.xmpp.core.XmppManager;
import com.jalvatra.util.Log;

import java.util.List;

/**
 * AccountProvider class is used to gather all account modification actions in one place.
 * XmppManager is not accessed directly
 */
public class AccountProvider extends BaseProvider implements IAccountProvider 
{

	final static String TAG = AccountProvider.class.getSimpleName();
	/**
	 * May stay null; every relay checks it first, so events that arrive before setListener are
	 * dropped.
	 */
	private IAccountProviderListener mListener;
	private IXmppManager mManager;
	
	public AccountProvider() {
		// Field initializers such as mHubListener run before this constructor body, so the
		// listener passed below is already non-null.
		mManager = VippieApplication.getXmppManager();
		mManager.addSocialHubListener(mHubListener);
	}
	
	@Override
	public void setListener(IAccountProviderListener providerListener) {
		mListener = providerListener;
	}
	
	@Override
	public int getAccountsCount() {
		return AccountDAO.getAccountsCount(VippieDatabase.getDatabase());
	}
	
	@Override
	public int getGmailAccountsCount() {
		return AccountDAO.getGmailAccountsCount(VippieDatabase.getDatabase());
	}
	
	@Override
	public int getFacebookAccountsCount() {
		return AccountDAO.getFacebookAccountsCount(VippieDatabase.getDatabase());
	}
	
	@Override
	public void requestAllAccounts() {
		// The manager is queried on the executor thread, so onAccountsRequested fires on that
		// thread, not the caller's.
		execute(new Runnable() {

			@Override
			public void run() {
				List<XmppAccount> list = mManager.getAccounts();
				notifyListener(list);
			}
			
			private void notifyListener(List<XmppAccount> list) {
				if (mListener != null) {
					mListener.onAccountsRequested(list);
				}
			}
		});
	}
	
	@Override
	public List<XmppAccount> getAllAccounts() {
		return mManager.getAccounts();
	}
	
	@Override
	public void requestConnectionState(final XmppAccount account) {
		execute(new Runnable() {

			@Override
			public void run() {
				// State and error come from two separate manager calls and are then reported
				// together as one onConnectionChanged event.
				XmppManager.XmppLoginState loginState = mManager.requestConnectionState(account);
				XmppError error = mManager.requestConnectionError(account);
				notifyListener(account, loginState, error);
			}
			
			private void notifyListener(XmppAccount account, XmppManager.XmppLoginState loginState, XmppError error) {
				if (mListener != null) {
					mListener.onConnectionChanged(account, loginState, error);
				}
			}
		});
	}

	@Override
	public void addAccount(final XmppAccount account) {
		execute(new Runnable() {
			@Override
			public void run() {
				boolean result = mManager.addAccount(account);
				// Only success is reported; a false result from the manager produces no callback
				// at all.
				if (result) {
					notifyListener(account);
				}
			}
			
			private void notifyListener(XmppAccount account) {
				if (mListener != null) {
					mListener.onAccountAdded(account);
				}
			}
		});
	}
	
	@Override
	public void removeAccount(final XmppAccount account) {
		execute(new Runnable() {
			
			@Override
			public void run() {
				boolean result = mManager.removeAccount(account);
				// As with addAccount, a failed removal is silent to the listener.
				if (result) {
					notifyListener(account);
				}
			}
			
			private void notifyListener(XmppAccount account) {
				if (mListener != null) {
					mListener.onAccountRemoved(account);
				}
				
			}
		});
	}
	
	@Override
	public void modifyAccount(final XmppAccount account) {
		execute(new Runnable() {
			
			@Override
			public void run() {
				boolean result = mManager.modifyAccount(account);
				// A failed modification also produces no callback.
				if (result) {
					notifyListener(account);
				}
			}
			
			private void notifyListener(XmppAccount account) {
				if (mListener != null) {
					mListener.onAccountModified(account);
				}
				
			}
		});
	}
	
	@Override
	public void setPresence(final XmppAccount account, final XmppPresence presence) {
		execute(new Runnable() {
			@Override
			public void run() {
				// presence must be non-null, since this log line dereferences it before
				// setPresence runs.
				Log.d("Setting presence: " + presence.getJid() + ", status: " + presence.getPresence() + ", text: " + presence.getPresenceStatus());
				mManager.setPresence(account, presence);
			}
		});
	}
	
	@Override
	public void addContact(final XmppAccount acocunt, final String jid) {
		execute(new Runnable() {
			@Override
			public void run() {
				XmppContact contact;
				try {
					// A JID that XmppUri.parse rejects, or a failing addContact, ends in a printed
					// stack trace with no listener callback.
					contact = new XmppContact(XmppUri.parse(jid));
					mManager.addContact(acocunt, contact);
				} catch (XmppException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	public void addContact(final XmppAccount acocunt, final XmppContact xmppContact) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					mManager.addContact(acocunt, xmppContact);
				} catch (XmppException e) {
					// Failures are logged as warnings only; no listener method reports them.
					Log.w(e);
					if (e.getError().getErrorCode() == 7) {
					}
				}
			}
		});
	}
	
	@Override
	public void release() {
		// The executor is shut down first, waiting up to 5000 ms, so queued tasks can still use
		// mManager before it is set to null.
		super.release();
		if (mManager != null) {
			mManager.removeSocialHubListener(mHubListener);
			mManager = null;
		}
	}
	
	/**
	 * Forwards manager callbacks straight to mListener on whichever thread the manager calls from,
	 * without going through the executor.
	 */
	private SocialHubListenerStub mHubListener = new SocialHubListenerStub() {
		@Override
		public void onContactAdded(XmppAccount account) {
			if (mListener != null) {
				mListener.onContactAdded(account);
			}
		}
		
		@Override
		public void onConnectionChanged(XmppAccount account, XmppManager.XmppLoginState state, XmppError error) {
			if (mListener != null) {
				mListener.onConnectionChanged(account, state, error);
			}
		}
		
		@Override
		public void onMyPresenceChanged(XmppAccount data, int presence, String presenceStatus) {
			if (mListener != null) {
				mListener.onMyPresenceChanged(data, presence, presenceStatus);
			}
		}
		
		@Override
		public void onPresenceChanged(XmppAccount data, XmppPresence presence) {
			if (mListener != null) {
				mListener.onPresenceChanged(data, presence);
			}
		}
		
		@Override
		public void onVCard(XmppAccount accountData, XmppVCard vCard) {
			if (mListener != null) {
				mListener.onVCard(accountData, vCard);
			}
		}
		
		// Empty override: roster retrieval and contact removal are not passed on to mListener.
		@Override
		public void onRosterRetrieved(XmppAccount account, XmppRoster roster) {
		}
		
		@Override
		public void onContactRemoved(XmppAccount account, String jid) {
		}
	};
}
