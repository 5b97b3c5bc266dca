package com.dalromex.calldirek2.service.social;

import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppContact;
import com.dalromex.calldirek2.service.xmpp.XmppError;
import com.dalromex.calldirek2.service.xmpp.XmppPresence;
import com.dalromex.calldirek2.service.xmpp.XmppVCard;
import com.dalromex.calldirek2.service.xmpp.core.XmppManager;

import java.util.List;

/**
 * Base account interface
 */
public interface IAccountProvider {

	/**
	 * In AccountProvider, request results arrive on its worker thread and hub events arrive on the
	 * manager's thread, so implementations must not assume the caller's thread. Failed add, remove
	 * and modify operations produce no callback at all.
	 */
	public interface IAccountProviderListener {
		/**
		 * Called when the account is successfully added.
		 * Notify this method only if the account is successfully written in the database and can be retrieved
		 * @param account
		 */
		public void onAccountAdded(XmppAccount account);
		
		/**
		 * Called after the request is executed by the request {@link AccountProvider#requestAllAccounts()}
		 * @param list
		 */
		public void onAccountsRequested(List<XmppAccount> list);
		
		/**
		 * Called when the account is successfully removed
		 * @param account
		 */
		public void onAccountRemoved(XmppAccount account);
		
		/**
		 * Called when the account is successfully modified
		 * @param account
		 */
		public void onAccountModified(XmppAccount account);
		
		/**
		 * Called when connection state for particular account is changed
		 * @param account
		 */
		public void onConnectionChanged(XmppAccount account, XmppManager.XmppLoginState state, XmppError error);
		
		/**
		 * Called when contact is added to the one of the account
		 * @param account
		 */
		public void onContactAdded(XmppAccount account);
		
		/**
		 * Called when my presence has changed (ie. my "Available" status or status description)
		 * @param account
		 * @param status
		 * @param statusText
		 */
		public void onMyPresenceChanged(XmppAccount account, int status, String statusText);
		
		/**
		 * Called when someones presence has changed
		 * @param account
		 * @param presence
		 */
		public void onPresenceChanged(XmppAccount account, XmppPresence presence);
				
		/**
		 * Called when avatar has changed
		 * @param account
		 * @param elem
		 */
		public void onVCard(XmppAccount account, XmppVCard elem);
	}

	/**
	 * Set listener to get all the operations notifications
	 * @param providerListener
	 */
	public void setListener(IAccountProviderListener providerListener);

	/**
	 * Returns count of accounts in the database.
	 * 
	 * @return int
	 */
	public int getAccountsCount();
	
	/**
	 * Returns count of Facebook accounts in the database.
	 * 
	 * @return int
	 */
	public int getFacebookAccountsCount();
	
	/**
	 * Returns count of Gmail accounts in the database.
	 * 
	 * @return int
	 */
	public int getGmailAccountsCount();
	
	/**
	 * Immediately returns list of all accounts in memory 
	 * @return
	 */
	public List<XmppAccount> getAllAccounts();
	
	/**
	 * Requested list of all accounts is returned by {@link IAccountProviderListener}
	 */
	public void requestAllAccounts();
	
	/**
	 * Request connection {@link XmppManager.XmppLoginState} for particular account
	 * @param account
	 */
	public void requestConnectionState(XmppAccount account);
	
	/**
	 * Add account into the database and start-log on to the service.
	 * See {@link IAccountProviderListener#onAccountAdded(XmppAccount)}
	 * 
	 * @param account - Account to add.
	 */
	public void addAccount(XmppAccount account);

	/**
	 * Remove account from database and log-off from the service.
	 * See {@link IAccountProviderListener#onAccountRemoved(XmppAccount)}
	 * 
	 * @param account - Account to remove.
	 */
	public void removeAccount(XmppAccount account);

	/**
	 * Modify account in database.
	 * See {@link IAccountProviderListener#onAccountModified(XmppAccount)}
	 * 
	 * @param account - Account to modify.
	 */
	public void modifyAccount(XmppAccount account);
	
	/**
	 * Set presence (status and status text) for the given account
	 * @param account
	 * @param presence
	 */
	public void setPresence(XmppAccount account, XmppPresence presence);
	
	/**
	 * Add a new Contact to the the specified account
	 * @param acocunt
	 * @param jid
	 */
	public void addContact(XmppAccount acocunt, String jid);
	/**
	 * Add a new Contact to the the specified account
	 * @param acocunt
	 * @param xmppContact
	 */
	public void addContact(XmppAccount acocunt, XmppContact xmppContact);
	
	/**
	 * Release this object so no more actions can be executed from this one
	 */
	public void release();
}
