package com.dalromex.calldirek2.service.xmpp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalromex.calldirek2.service.social.HubContact;
import com.dalromex.calldirek2.service.social.SocialHubListenerStub;
import com.dalromex.calldirek2.service.xmpp.core.XmppManager;

import java.util.List;

/**
 * Interface to command any XmppManager. 
 */
public interface IXmppManager
{   
    /**
     * Registers a receiver for the connection, roster, message and presence callbacks in
     * IXmppListener.
     */
    void addListener(IXmppListener listener);  
    
    void removeListener(IXmppListener listener);

	/**
	 * Listeners of the social hub are registered separately from IXmppListener.
	 */
	void addSocialHubListener(SocialHubListenerStub listener);

	void removeSocialHubListener(SocialHubListenerStub listener);
    
    /**
     * Check if account with given id is registered on XMPP server
     */
    boolean isRegistered(long accountId);
    
    /**
     * Returns connection error for particular account. 
     * @param xmppAccount
     * @return XmppError describing the connection error
     */
    XmppError requestConnectionError(XmppAccount xmppAccount);
    
    /**
     * Returns authorization state (not logged in, logging in, logged in) for supplied xmpp account
     * @param xmppAccount
     */
    XmppManager.XmppLoginState requestConnectionState(XmppAccount xmppAccount);
    
    /**
     * Returns authorization state (not logged in, logging in, logged in) for supplied Xmpp account
     * @param accountId
     */
    XmppManager.XmppLoginState requestConnectionStateById(long accountId);

    /**
     * Try to add new account. 
     * @return true if account added
     */
    boolean addAccount(XmppAccount account);

	/**
	 * Removes account
	 * @param account
	 * @return true if account removed
	 */
	boolean removeAccount(XmppAccount account);
	
    /**
     * Modifies existing account
     * @param account
     * @return true if account modified, false if account does not exist
     */
    boolean modifyAccount(XmppAccount account);
	
    /**
     * Updating (saving in database) contact is done through XmppManager because every 
     * contact is linked to XmppAccount.
     */
    void addContact(XmppAccount xmppAccount, XmppContact contact) throws XmppException;
    
    /**
     * Edit contact (update in database)
     * @param xmppAccount
     * @param contact
     * @throws XmppException
     */
    void editContact(XmppAccount xmppAccount, XmppContact contact) throws XmppException; 
    
    /**
     * Deletes contact from account and from database
     */
    void deleteContact(XmppContact contact) throws XmppException;
    
    /**
     * Removes contact from list of contacts. 
     */
    void removeContact(HubContact contact);
    
    /**
     * Sets presence for specified account
     * @param xmppAccount
     * @param xmppPresence
     */
    void setPresence(final XmppAccount xmppAccount, XmppPresence xmppPresence);
    
    /**
     * Sends message to specified address
     * @param xmppMessage
     * @param accountId
     */
    void sendMessage(XmppMessage xmppMessage, long accountId) throws XmppException;
    
    /**
     * Lists the XMPP accounts known to this manager.
     */
    List<XmppAccount> getAccounts();
    
    /**
     * Registers the manager's accounts with their XMPP servers.
     */
    void registerAccounts();

    /**
     * Logs the accounts in again.
     */
    void reLogin();
    
    /**
     * Shuts down the manager.
     */
    void close();
    
	/**
	 * Helper method for obtaining error that was set in case of error during calling to addAccount 
	 * @return XmppError. Can be null.
	 */
	XmppError getLastRegistrationError();
	
	/**
	 * Sets last registration error occurred in case that call to addAccount resulted in failure 
	 * @param xmppError Can be null.
	 */
	void setLastRegistrationError(XmppError xmppError);
	
	/**
	 * Looks up the XMPP domain of the account with this id.
	 */
	String getXmppAccountDomain(long accountId);

	/**
	 * Hands the manager the database handle it uses.
	 */
	void init(SQLiteDatabase database);

	/**
	 * Starts the XMPP service within the given Android context.
	 */
	void startXmppService(Context context);

	/**
	 * Stops the XMPP service within the given Android context.
	 */
	void stopXmppService(Context context);
}
