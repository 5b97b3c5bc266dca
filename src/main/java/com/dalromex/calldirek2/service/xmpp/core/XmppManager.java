/*
 * Keeps one process-wide registry of chat accounts, with one connection handler per account, and
 * routes handler events into the local database and out to social hub listeners. init must run
 * first. It stores the database, builds the handler factory around the shared notifier, subscribes
 * the inner listener to that notifier, loads accounts and hooks into SIP registration results.
 * Handler callbacks then arrive at the inner listener, which persists rosters, contacts, presences
 * and vCards before fanning them out to listeners and the social web API. Account add, modify,
 * remove and presence calls create, replace or close handlers, and mHandlers, mLoginStates and
 * mErrors are guarded by mLock.
 */
package com.dalromex.calldirek2.service.xmpp.core;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.messages.AndroidMessage;
import com.dalromex.calldirek2.service.social.HubContact;
import com.dalromex.calldirek2.service.social.SocialHubListenerStub;
import com.dalromex.calldirek2.service.social.SocialWebAPI;
import com.dalromex.calldirek2.service.social.database.AccountDAO;
import com.dalromex.calldirek2.service.social.database.HubContactDAO;
import com.dalromex.calldirek2.service.social.database.VippieSocialDAO;
import com.dalromex.calldirek2.service.xmpp.IXmppListener;
import com.dalromex.calldirek2.service.xmpp.IXmppManager;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppAvatarInfo;
import com.dalromex.calldirek2.service.xmpp.XmppContact;
import com.dalromex.calldirek2.service.xmpp.XmppError;
import com.dalromex.calldirek2.service.xmpp.XmppException;
import com.dalromex.calldirek2.service.xmpp.XmppListenerStub;
import com.dalromex.calldirek2.service.xmpp.XmppMessage;
import com.dalromex.calldirek2.service.xmpp.XmppPresence;
import com.dalromex.calldirek2.service.xmpp.XmppRoster;
import com.dalromex.calldirek2.service.xmpp.XmppUri;
import com.dalromex.calldirek2.service.xmpp.XmppVCard;
import com.dalromex.calldirek2.service.xmpp.connection.IXmppConnectionStateHandler;
import com.dalromex.calldirek2.service.xmpp.connection.XmppConnectionStateHandler;
import com.dalromex.calldirek2.service.xmpp.core.listener.XmppOnPhoneStateListeners;
import com.dalromex.calldirek2.service.xmpp.facebook.FacebookAccountHandler;
import com.dalromex.calldirek2.settings.SettingsManagerImpl;
import com.dalromex.calldirek2.util.NotificationHelper;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.messages.Message;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This is main XMPP manager class for abstracting XMPP core to client API.
 * 
 */
public class XmppManager implements IXmppManager {

    /**
     * Creates account handlers for accounts.
     */
    private interface IAccountHandlerFactory {
        /**
         * Returns a handler bound to the given account; the single implementation below picks the
         * handler class from the account type.
         */
        XmppAccountHandler create(XmppAccount account);
    }
    
    /**
     * Receives notifications from the account handlers, stores their results
     * and forwards them to the attached social hub listeners.
     */
    private class XmppListener extends XmppListenerStub {
        @Override
        public void onRosterRetrieved(XmppAccount account, XmppRoster roster) {
            Log.d(String.format("XMPP manager - roster retrieved, size: %d", roster.size()));
            Log.d(String.format("xxxA ROSTER from account %s,host %s", account.getId(), account.getHost()));
            // The roster is stored before listeners are told, so a listener that rereads the
            // database already sees the new contacts.
            HubContactDAO.insertRoster(mDb, account,roster);
            for (SocialHubListenerStub l : mListeners) {
                l.onRosterRetrieved(account, roster);
            }
            // Runs after the listeners are notified and only requests vCards, so avatars arrive
            // later through onVCard.
            synchronizeAvatars(account, roster); 
            // A new SocialWebAPI is built per event from the shared database and this account,
            // then the whole stored contact list is uploaded.
            SocialWebAPI  sWA=new SocialWebAPI(mDb,account);
            sWA.sendSocialContactsToServer();
        }
        private void synchronizeAvatars(XmppAccount account, XmppRoster roster) {
            Log.v("Synchronizing avatars for account id:  "+account.getId());
            // Each roster entry is checked on its own; with three entries of which one is in sync,
            // two vCard requests are issued.
            for (int i=0; i < roster.size(); ++i) {
                String jid = roster.getEntry(i).getJid();
                if (HubContactDAO.isAvatarSync(mDb, account, jid)) {
                       Log.v(jid + " avatar is up-to-date");
                    }
                else {
                    Log.v("Synchronizing avatar for: " + jid);
                    // The handler is looked up again for every jid, and a missing handler makes
                    // scheduleVCardRetrieve return without a request.
                    scheduleVCardRetrieve(findHandlerByAccountId(account.getId()), jid);
                }
            }
        }

        /**
         * Failures are logged and swallowed, so one jid cannot stop the roster loop or the
         * contact-added flow. An account without a handler gets no request.
         */
        private void scheduleVCardRetrieve(XmppAccountHandler handler, String jid) {
            if (handler == null) {
                return;
            }
            try {
                handler.getVCard(jid);
            } catch (XmppException e) {
                Log.w(String.format("Error while scheduling vCard retrieve: %s", jid));
            }
        }

        @Override
        public void onContactAdded(XmppAccount account, XmppContact contact) {
            Log.d(String.format("XMPP manager - contact added: %s", contact));
            // The contact is persisted first, then its vCard is requested so the name and avatar
            // can be filled in later by onVCard.
            HubContactDAO.addContact(mDb,account, contact);
            scheduleVCardRetrieve(findHandlerByAccountId(account.getId()), contact.getUri().getUriString());
            for (SocialHubListenerStub l : mListeners) {
                l.onContactAdded(account);
            }
            SocialWebAPI     sWA =new SocialWebAPI(mDb,account);
            Log.d("xxxA NEW CONTACT ADDED! "+account.toString());
            // Only the added contact is uploaded here, unlike the roster path, which sends the
            // full list.
            sWA.sendSingleSocialContactToServer(contact);
        }

        @Override
        public void onContactUpdated(XmppAccount account, XmppContact contact) {
            // Updates are only logged; neither the database nor the listeners see them.
            Log.d(String.format("XMPP manager - contact updated: %s", contact));
        }

        @Override
        public void onContactDeleted(XmppAccount account, String jid) {
            Log.d(String.format("XMPP manager - contact deleted: %s", jid));
            // A positive count means a stored row was deleted, and only then is the social table
            // cleaned and onContactRemoved fired. A count of zero only logs an error.
            if(HubContactDAO.deleteContact(mDb, account, jid)>0) {
                VippieSocialDAO.delelteFromVippieSocial(mDb,jid);
                for (SocialHubListenerStub l : mListeners) {
                	l.onContactRemoved(account, jid);
                }
            }
            else
            {
                //contact does not exist
                Log.e("Failed to delete " + jid + " from account: " + account);
            }
        }

        @Override
        public void onPresenceChanged(XmppAccount account, XmppPresence presence) {
            Log.d(String.format("XMPP manager - presence changed: %s", presence));
            // The contact presence is written for this account before the listeners are called, so
            // the stored state and the notifications agree.
            HubContactDAO.updateContactPresence(mDb, account, presence);
            for (SocialHubListenerStub l : mListeners) {
                l.onPresenceChanged( account, presence);
            }
        }

        @Override 
        public void onMyPresenceChanged(XmppAccount account, int presence,String status){
           // Own presence goes to the database and onto the passed account object, whose
           // getPresence and getPresenceStatus are what onSubscriptionRequest later re-sends.
           AccountDAO.updatePresence(mDb, account, presence, status);
           account.setPresence(presence);
           account.setPresenceStatus(status);
           for (SocialHubListenerStub l : mListeners) {
               l.onMyPresenceChanged(account,presence,status);
           }
        }
        
        @Override
        public void onMessageReceived(XmppAccount account,XmppMessage message) {
            Log.d(String.format("XMPP manager - message received: %s", message));
            // Holding mLock makes concurrent incoming messages reach the repository and
            // notifications one at a time. It also blocks other mLock users, such as handler
            // lookups, for as long as it runs.
            synchronized (mLock) {    
                handleMessageReceived(account, message);
            }
        }

        private void handleMessageReceived(XmppAccount account,XmppMessage message) {
            IMessagesRepository repo = VippieApplication.getMessagesRepository();
            // The stored time is the local moment of reception, not any time carried by the
            // message.
            Date date = Calendar.getInstance().getTime();
            Message msg = AndroidMessage.createNewIncoming(
                                                Message.TYPE_XMPP, 
                                                message.getJid(), 
                                                account.getLogin(), 
                                                message.getBody(), 
                                                date,
                                                -1);
            repo.add(msg, false);

            // The notification is raised only after the message has been added to the repository,
            // with the sender resolved as a hub contact by jid alone.
            NotificationHelper.showXmppMessageNotification(    
                                       VippieApplication.getContext(), 
                                       HubContactDAO.getContactByJid(VippieDatabase.getDatabase(),message.getJid()), 
                                       message, date);
        }

        @Override
        public void onConnecting(XmppAccount account) {
            synchronized (mLock) {
                // Connecting, connected and disconnected all clear the stored error, so
                // requestConnectionError returns null once the account recovers.
                mLoginStates.put(account, XmppLoginState.CONNECTING);
                mErrors.remove(account);
            }

            // Listeners are notified after the lock is released, so their callbacks run without
            // holding mLock.
            notifyConnectionChanged(account, XmppLoginState.CONNECTING, null);
        }

        @Override
        public void onConnected(XmppAccount account) {
            synchronized (mLock) {
                mLoginStates.put(account, XmppLoginState.CONNECTED);
                mErrors.remove(account);
            }

            notifyConnectionChanged(account, XmppLoginState.CONNECTED, null);
        }

        @Override
        public void onDisconnected(XmppAccount account) {
            synchronized (mLock) {
                mLoginStates.put(account, XmppLoginState.DISCONNECTED);
                mErrors.remove(account);
            }
            // Stored contact presences for the account are cleared, so contacts do not keep
            // showing their last online state.
            setPresencesToUnknown(account);
            notifyConnectionChanged(account, XmppLoginState.DISCONNECTED, null);
        }

        @Override
        public void onConnectionError(XmppAccount account, XmppError error) {
            Log.e(String.format("XMPP manager - on connection error: %s", error));
            synchronized (mLock) {
                mLoginStates.put(account, XmppLoginState.CONNECTION_ERROR);
                mErrors.put(account, error);
                // Invalid credentials drop the handler for every account type except FACEBOOK.
                // After that, registerAccounts skips the account, and only modifyAccount, a SIP
                // credential update or a non-unavailable setPresence creates a new handler.
                if(error.getErrorCode()==XmppError.INVALID_CREDENTIALS && account.getType() != XmppAccount.XmppAccountType.FACEBOOK) mHandlers.remove(account);
            }
            setPresencesToUnknown(account);
            // Listeners receive onConnectionError first and then onConnectionChanged with
            // CONNECTION_ERROR and the same error.
            for (SocialHubListenerStub l : mListeners) {
                l.onConnectionError(error, account);
            }
            notifyConnectionChanged(account, XmppLoginState.CONNECTION_ERROR, error);
        }

        private void setPresencesToUnknown(XmppAccount account) {
           HubContactDAO.clearPresence(mDb,account);			
        }

        @Override
        public void onSubscriptionRequest(XmppAccount account, String jid) {
            Log.d(String.format("XMPP manager - on subscription request: %s", jid));
            // The incoming request is answered by sending a subscription request back and then
            // re-sending the account's current presence and status.
            XmppAccountHandler handler = findHandlerByAccountId(account.getId());
            // An account without a handler cannot answer.
            if (handler == null) {
                return;
            }
            try {
                handler.sendSubscriptionRequest(jid);
                
            } catch (XmppException ex) {
                Log.e(ex);
            }
            // This runs in its own try, so a failure to send the subscription request does not
            // stop the presence from being sent.
            try {
                handler.sendMyPresence(account.getPresence(), account.getPresenceStatus());
            } catch (XmppException ex) {
                Log.e(ex);
            }
        }

        @Override
        public void onVCard(XmppAccount account, String jid, XmppVCard vCard) {
            Log.d(String.format("XMPP manager - vCard retrieved for jid: %s - %s", jid, vCard));
            // The vCard is written both to the contact table and through AccountDAO for the same
            // jid, before the listeners get it.
            HubContactDAO.updateVCard(mDb, account, jid, vCard);
            //update Account as well
            AccountDAO.updateVCard(mDb,account,jid,vCard);
            for (SocialHubListenerStub l : mListeners) {
                l.onVCard(account, vCard);
            }
        }

        @Override
        public void onAvatarInfo(XmppAccount account, XmppAvatarInfo avatarInfo) {
            Log.d(String.format("XMPP manager - onAvatarInfo: %s", avatarInfo));
            // let's see if we have to fetch this avatar
            String jid = avatarInfo.getJid();
            // A true result from updateAvatarHash triggers a fresh vCard request; a false one
            // leaves the stored avatar as it is.
            if (HubContactDAO.updateAvatarHash(mDb, account,jid, avatarInfo.getHash())) {
                // we need to re-download vCard (update avatar)
                Log.d("Scheduling vCard/avatar retrieve for: "+jid);
                scheduleVCardRetrieve(findHandlerByAccountId(account.getId()), jid);
            }
        }
    }
    
    
    /**
     * Connection states stored per account in mLoginStates. The listener callbacks set
     * DISCONNECTED, CONNECTING, CONNECTED and CONNECTION_ERROR, and loadAccounts,
     * prepareHandlerAndRegister and handlePresenceUnavailable reset states to DISCONNECTED.
     */
    public static enum XmppLoginState {
        DISCONNECTED,
        CONNECTION_ERROR,
        CONNECTING,
        AUTHENTICATING,
        CONNECTED
    }
    
    /**
     * Created eagerly, but the constructor does no setup, so callers of getInstance must call init
     * before any method that uses mDb or the handler factory.
     */
    private static final XmppManager sInstance = new XmppManager(); 

    /**
     * Guards mHandlers, mLoginStates and mErrors, the whole of init and close, and incoming
     * message handling.
     */
    private final Object mLock = new Object();                    // mutex for all operations

    /**
     * This single notifier is passed to every handler the factory creates; addListener and
     * removeListener attach outside IXmppListeners to it as well.
     */
    private final XmppListenersNotifier mListenersNotifier = new XmppListenersNotifier();
    private final XmppListener mXmppListener = new XmppListener();
    
    // xmpp account - handler mapping
    private Map<XmppAccount, XmppAccountHandler> mHandlers = new HashMap<XmppAccount, XmppAccountHandler>();
    // xmpp account - login state mapping
    private Map<XmppAccount, XmppLoginState> mLoginStates = new HashMap<XmppAccount, XmppLoginState>();
    // xmpp errors - account mapping
    private Map<XmppAccount, XmppError> mErrors = new HashMap<XmppAccount, XmppError>();
    
    /**
     * Assigned in init and set to null in close. Every DAO call in this class goes through it.
     */
    private SQLiteDatabase mDb;                                   // db reference
    
    /**
     * Copy-on-write, so the notification loops iterate a snapshot without locking, and listeners
     * may be added or removed while a callback runs.
     */
    private CopyOnWriteArraySet<SocialHubListenerStub> mListeners = new CopyOnWriteArraySet<SocialHubListenerStub>();
    /**
     * Null until init runs, so addAccount or prepareHandlerAndRegister before init would have no
     * factory.
     */
    private IAccountHandlerFactory mAccountHandlerFactory;
    private XmppOnPhoneStateListeners mOnPhoneCallsListeners = null;
    private IMessagesRepository mMessageRepository;
    private SipListener mSipManagerListener = null;
    private class SipListener implements
                ISipManager.SipManagerListener {
    @Override
    public void onOpen(ISipManager sipManager) {};

    @Override
    public void onReady(ISipManager sipManger) {};
    
    /**
     * Sip manager has closed
     * @param sipManager
     */
    @Override
    public void onClose(ISipManager sipManager) {};
    
    @Override
    public void onRegistrationStarted(ISipManager sipManager) {};
    
    @Override
    public void onRegistrationResult(ISipManager sipManager,
            int statusCode, int activeAccountsNumber, String[] registrationErrors) {
        // Only status 200 is acted on; every other registration result is ignored.
        switch(statusCode) {
        case 200:
             SettingsManagerImpl settings = SettingsManagerImpl.getInstance();
             String login = settings.getUserName();
             String passwd= settings.getPassword();
             XmppAccount account = AccountDAO.getAccountByType(mDb,XmppAccount.XmppAccountType.PREDEFINED);
             // Without a stored PREDEFINED account there is nothing to update.
             if(account == null) return; // do nothing
             // prev is handed to handleAccountUpdate as the previous account, and removeHandler
             // matches it against mHandlers keys with equals.
             XmppAccount prev = AccountDAO.getAccountByType(mDb,XmppAccount.XmppAccountType.PREDEFINED);
             // When the SIP registration succeeds with credentials that differ from the stored
             // PREDEFINED account, the stored account is updated and the handler found under the
             // old credentials is replaced.
             if(!account.getLogin().equals(login) || !account.getPassword().equals(passwd)){
                 account.setLogin(login);
                 account.setPassword(passwd);
                 // The handler is replaced only when the database update reports success;
                 // otherwise the old handler stays in place.
                 if(AccountDAO.updateAccount(mDb, account))
                     handleAccountUpdate(account, prev); 
             }
        }
    };
}

    /**
     * Both callbacks funnel into onMessageChanged. A repository-wide change arrives as null and
     * its type argument is dropped, so listeners must accept a null message.
     */
    private IMessagesRepository.IMessagesRepositoryChangeListener mMessageRepositoryListener = new  IMessagesRepository.IMessagesRepositoryChangeListener() {
        public	void	onMessageRepositoryChanged(int	type){ 
            notifyMessageChanged(null);
        }; 
        
        public	void	onMessageChanged(Message message){ 
            notifyMessageChanged(message);
        };
        
        private void notifyMessageChanged(Message m){
            for(SocialHubListenerStub l : mListeners){
                l.onMessageChanged(m);
            }
        }
    };

    /**
     * Factory object that stores the listeners notifier and creates account handlers bound to it.
     */
    private static class AccountHandlerFactory implements IAccountHandlerFactory {
    	private XmppListenersNotifier mNotifier;
    	
    	public AccountHandlerFactory(XmppListenersNotifier m) {
    		mNotifier = m;
    	}
    	
        public XmppAccountHandler create(XmppAccount account) {
        	// Each handler gets its own notifier provider and connection state handler, while all
        	// providers point at the same shared notifier.
        	XmppListenersNotifierProvider listenersNotifierProvider = new XmppListenersNotifierProvider();
        	listenersNotifierProvider.setNotifier(mNotifier);
        	IXmppConnectionStateHandler connectionHandler = new XmppConnectionStateHandler();
        	
        	XmppAccountHandler handler;
            // The FACEBOOK type gets its own handler subclass; every other type falls through to
            // the base XmppAccountHandler.
            switch (account.getType()) {
                case FACEBOOK:
                    handler = new FacebookAccountHandler(account, connectionHandler, listenersNotifierProvider);
                    break;
                
                default:
                	handler = new XmppAccountHandler(account, connectionHandler, listenersNotifierProvider);
            }
            return handler;
        }
    }
    
    /**
     * @return - global instance of xmpp manager
     */
    public static IXmppManager getInstance() {
        return sInstance;
    }
    
    @Override
    public void init(SQLiteDatabase database) {
        // The order matters: the factory must exist before loadAccounts creates handlers, and the
        // inner listener is on the notifier before any handler is built.
        synchronized (mLock) {
            mDb = database;
            mAccountHandlerFactory = new AccountHandlerFactory(mListenersNotifier);
            mListenersNotifier.add(mXmppListener);
            mMessageRepository = VippieApplication.getMessagesRepository();
            // Registering here is paired with unregisterListener in close.
            mMessageRepository.registerListener(mMessageRepositoryListener);
            mOnPhoneCallsListeners = new XmppOnPhoneStateListeners(this);
            loadAccounts();
            initSipStuff();
        }
    }

    private void initSipStuff() {
        mSipManagerListener=new SipListener();
        VippieApplication.getSipManager().registerListener(mSipManagerListener);
    }

    /**
     * Loads accounts from db and creates proper handlers.
     */
    private void loadAccounts() {
        List<XmppAccount> accounts = AccountDAO.getAccounts(mDb);
        for (XmppAccount a : accounts) {
            // Accounts saved as UNAVAILABLE get no handler but still get a DISCONNECTED state, so
            // requestConnectionState returns DISCONNECTED for them rather than null. Handlers are
            // only created here, and registerAccounts registers them.
            if (a.getPresence() != XmppPresence.UNAVAILABLE) {
	            XmppAccountHandler handler = mAccountHandlerFactory.create(a);
	            mHandlers.put(a, handler);
            }
            mLoginStates.put(a, XmppLoginState.DISCONNECTED);
        }
        mErrors.clear();
    }

    @Override
    public  XmppLoginState requestConnectionState(XmppAccount account) {
         // Returns null for an account that has no stored state, for example one added through the
         // DAO without passing through loadAccounts.
         return requestConnectionStateImpl(account);
    }
    
    @Override
    public XmppError requestConnectionError(XmppAccount account) {
        synchronized (mLock) {
            return mErrors.get(account);
        }
    }
    
    private XmppLoginState   requestConnectionStateImpl(XmppAccount account){
        synchronized (mLock) {
            return mLoginStates.get(account);
        }
    }

    @Override
    public   XmppLoginState requestConnectionStateById(long accountid) {
        // The account is loaded fresh from the database, so the state lookup depends on
        // XmppAccount equality matching the stored map key. An unknown id reaches the map as null.
        XmppAccount account=findAccount(accountid);
        return requestConnectionStateImpl(account);
    }
    
    private void autoregisterIfEnabled(XmppAccount a, XmppAccountHandler handler) {
        // Registration happens only when the account's startup flag is set, and a failure is
        // printed, not rethrown.
        if (a.isRegisterOnStartupEnabled()) {
            try {
                handler.register();
            }catch (XmppException e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void registerAccounts() {
        try {
	        Map<XmppAccount, XmppAccountHandler> handlers;
	        synchronized (mLock) {
	            // The handler map is copied under the lock and registration runs outside it, so
	            // mLock is not held while handlers register.
	            handlers = new HashMap<XmppAccount, XmppAccountHandler>(mHandlers);
	        }
	        for (Map.Entry<XmppAccount, XmppAccountHandler> e : handlers.entrySet() ) {
	            XmppAccountHandler handler = e.getValue();
	            // Already registered handlers are skipped. The try surrounds the whole loop, so an
	            // exception from one handler stops registration of the ones after it.
	            if (!handler.isRegistered()) {
	                handler.register();
	            }
	        }
        } catch (Exception e) {
        		Log.e("Registering accounts failed. Reason: "+e.getMessage());
        }
    }


    
    @Override
    public void close() {
        Log.d("XMPP manager - closing");
        synchronized (mLock) {
        	// Handlers are closed before the state maps are cleared and the listeners detached.
        	closeConnections();
        	if (mLoginStates != null) { mLoginStates.clear(); }
        	if (mErrors != null) { mErrors.clear(); }
            if (mDb != null) { mDb=null; }
            mListenersNotifier.remove(mXmppListener);
            mMessageRepository.unregisterListener(mMessageRepositoryListener);
            if(mOnPhoneCallsListeners != null) mOnPhoneCallsListeners.close();
            if(mSipManagerListener != null) VippieApplication.getSipManager().unregisterListener(mSipManagerListener);
        }
    }

    /**
     * Closes xmpp account connections.
     */
    private void closeConnections() {
        if (mHandlers != null) {
        	for (Map.Entry<XmppAccount, XmppAccountHandler> e : mHandlers.entrySet()) {
        		// Every handler is closed before the map is emptied, so none stay open without an
        		// entry.
        		e.getValue().close();
        	}
        	mHandlers.clear();
        }
    }

    @Override
    public void addSocialHubListener(SocialHubListenerStub listener) {
        // Null listeners are ignored, and the set keeps only one copy of a listener added twice.
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeSocialHubListener(SocialHubListenerStub listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }
    
    @Override
    public List<XmppAccount> getAccounts() {
        // Reads straight from the database, so the list also contains accounts that currently have
        // no handler.
        return AccountDAO.getAccounts(mDb);
    }
    
    @Override
    public boolean addAccount(XmppAccount a) {
        boolean result = false;
        // An existing account makes the call return false without touching handlers.
        if (AccountDAO.exists(mDb, a)) {
            Log.e("Account " + a + " already exists!");
        }
        else {
        	 Log.d("xxxA jestem w addAccount");
             long id = AccountDAO.insertAccount(mDb, a);
             // A positive id means the insert succeeded. It is set on the account before the
             // handler is created, so findHandlerByAccountId can match it.
             if (id > 0) {
                    a.setId(id);
                    XmppAccountHandler handler = mAccountHandlerFactory.create(a);
                    synchronized (mLock) {
                        mHandlers.put(a, handler);
                    }
                    // Registration errors are only printed, so the account stays added and the
                    // method still returns true.
                    tryRegister(handler);
                    
                    SocialWebAPI sWA= new SocialWebAPI(mDb,a);    
                    sWA.sendSocialLoginToServer();
                result = true;
             }
        }
        return result;
    }

    @Override
    public boolean removeAccount(XmppAccount a) {
        Log.d("Removing account: " + a);
        boolean result = false;
        // Only when a row was actually deleted are the contacts, the handler and the server login
        // removed; otherwise the method returns false.
        if (AccountDAO.removeAccount(mDb, a) > 0) {
            HubContactDAO.removeContacts(mDb, a.getId());
            removeHandler(a);
            SocialWebAPI sWA= new SocialWebAPI(mDb,a);    
            sWA.removeSocialLoginFromServer();
            result = true;
        }
        return result;
    }
    
    
    @Override
    public boolean modifyAccount(XmppAccount account) {
        boolean result = false;
        // With the same login and password only the presence is applied, and the method returns
        // false even though the presence changed. A changed password takes the update path and
        // returns true if the database write succeeds.
        XmppAccount prev = AccountDAO.getAccountById(mDb, account.getId());
        if (account.getLogin().equals(prev.getLogin()) && account.getPassword().equals(prev.getPassword())) {
        	// just presence change
        	setPresence(account, new XmppPresence(account.getJid(), account.getPresence(), account.getPresenceStatus()));
        }
        else {
        	if (AccountDAO.updateAccount(mDb, account)) {
            	result = handleAccountUpdate(account, prev);      		               
            }
        }
        return result;
    }
    
    private boolean handleAccountUpdate(XmppAccount account, XmppAccount prev) {
         // The account's stored contacts are deleted before the new handler registers, so no
         // contacts from the old credentials remain.
         HubContactDAO.removeContacts(mDb, account.getId());
         removeHandler(prev);
         prepareHandlerAndRegister(account);
         return true;
    }
    
    private void prepareHandlerAndRegister(XmppAccount account) {
   	 // The new handler is stored and its state reset to DISCONNECTED under the lock, then
   	 // registered outside it. Any error stored for the account is left in mErrors.
   	 XmppAccountHandler handler = mAccountHandlerFactory.create(account);
                
   	 synchronized (mLock) {
   		 mHandlers.put(account, handler);
   		 mLoginStates.put(account, XmppLoginState.DISCONNECTED);
   	 } 
   	 tryRegister(handler);
    }

    @Override
    public void setPresence(XmppAccount account, XmppPresence presence) {
    	// UNAVAILABLE closes and drops the handler, then tells listeners DISCONNECTED directly.
    	// Any other value reuses, registers or creates a handler.
    	if (presence.getPresence() == XmppPresence.UNAVAILABLE) {
    		handlePresenceUnavailable(account, presence);
    		notifyConnectionChanged(account, XmppLoginState.DISCONNECTED, null);
    	}
    	else {
    		handlePresenceSet(account, presence);
    	}
    }
    
    private void handlePresenceSet(XmppAccount account, XmppPresence presence) {
    	XmppAccountHandler handler = getHandler(account);
        		
		// Without a handler, only the presence value is copied onto the account and a new handler
		// is registered; the status text is not applied on this path.
		if(handler == null) {
			account.setPresence(presence.getPresence());
    		prepareHandlerAndRegister(account);
    	}
    	else {
    		// An unregistered handler is registered and the requested presence is not sent; a
    		// registered one gets the presence and status directly.
    		if (!handler.isRegistered()) {
                tryRegister(handler);
            }
            else {
                trySendPresence(handler, presence);
            }
    	}
    }
    
    private void handlePresenceUnavailable(XmppAccount account, XmppPresence p) {
       // set presence to unavailable
       removeHandler(account);
       AccountDAO.updatePresence(mDb, account, p.getPresence(), p.getPresenceStatus());
       synchronized (mLock) {
            mLoginStates.put(account, XmppLoginState.DISCONNECTED);
       }
    }

    private void removeHandler(XmppAccount account) {
        Log.d("Removing handler for account " + account);
        // The handler is looked up and closed, then taken out of the map. A missing handler only
        // logs a warning.
        XmppAccountHandler handler = getHandler(account);
        if (handler != null) {
                handler.close();
                synchronized (mLock) {
                    mHandlers.remove(account);
                    Log.d("XmppAccountHandler removed succesfully!");	
                }
        }
        else {
            Log.w("Removing XmppAccountHandler failed! Handler does not exist!");
        }
    }

    private void trySendPresence(XmppAccountHandler handler, XmppPresence presence) {
            try {
                handler.sendMyPresence(presence.getPresence(), presence.getPresenceStatus());
            } catch (XmppException e) {
                e.printStackTrace();
            }
    }

    private XmppAccountHandler getHandler(XmppAccount account) {
        synchronized (mLock) {
            // Scans the entries with equals instead of calling get, and returns the first match.
            for (Map.Entry<XmppAccount, XmppAccountHandler> e : mHandlers.entrySet()) {
                if (account.equals(e.getKey())) {
                    return e.getValue();
                }
            }
        }
        return null;
    }
    
    @Override
    public void sendMessage(XmppMessage message, long accountId) throws XmppException {
    	Log.e("accountId: "+accountId +", sending message: "+message);
        XmppAccountHandler handler = findHandlerByAccountId(accountId);
        // An account id without a handler makes the call do nothing, without throwing.
        if (handler != null) {
            handler.sendMessage(message);
        }
    }
    
    private void tryRegister(XmppAccountHandler handler) {
        try {
            handler.register();
        } catch (XmppException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean isRegistered(long accountId) {
	XmppAccountHandler handler = findHandlerByAccountId(accountId);
        // Returns false for an account with no handler, such as one set to UNAVAILABLE.
        return handler != null ? handler.isRegistered() : false;
   }
    
    
    private XmppAccountHandler findHandlerByAccountId(long accountId) {
        synchronized (mLock) {
            for (Map.Entry<XmppAccount, XmppAccountHandler> entry : mHandlers.entrySet()) {
                // Returns the first handler whose account id matches; ids come from
                // AccountDAO.insertAccount or the database load.
                if (entry.getKey().getId() == accountId) {
                    return entry.getValue();
                }
            }
            return null;
        }
    }
    
    private XmppAccount findAccount(long accountId) {
        return AccountDAO.getAccountById(mDb, accountId);
    }

    @Override
    public void setLastRegistrationError(XmppError error) {
        // Unsupported here; every call throws IllegalStateException.
        throw new IllegalStateException("method not supported!");
    }
    
    @Override
    public XmppError getLastRegistrationError() {
        throw new IllegalStateException("method not supported!");
    }

    @Override
    public String getXmppAccountDomain(long accountId) {
        // Relies on an account row existing for the given id.
        return AccountDAO.getAccountById(mDb, accountId).getHost();
    }
    
    private void notifyConnectionChanged(XmppAccount account, XmppLoginState state, XmppError error) {
        // Called after each state change, and for UNAVAILABLE presences from setPresence.
        for (SocialHubListenerStub l : mListeners) {
            l.onConnectionChanged(account, state, error);
        }
    }
    
    @Override
    public void addListener(IXmppListener xmppListener) {
    	mListenersNotifier.add(xmppListener);
    }
    
    @Override
    public void removeListener(IXmppListener listener) {
    	mListenersNotifier.remove(listener);
    }

    @Override
    public void startXmppService(Context context) {
        Log.d("XMPP manager - service starting");
        // Starts XmppService through an explicit intent built from the caller's context.
        Intent intent = new Intent(context, XmppService.class);
        context.startService(intent);
    }

    @Override
    public void stopXmppService(Context context) {
        Log.d("XMPP manager - service stopping");
        Intent intent = new Intent(context, XmppService.class);
        context.stopService(intent);
    }

    @Override
    public void addContact(XmppAccount account, XmppContact c) throws XmppException {
    	XmppAccountHandler handler = findHandlerByAccountId(account.getId());
        try {
            if (handler != null) {
                String jid = c.getUri().getUriString();
                // A contact without a name uses its jid as the name. The jid is parsed into a new
                // XmppContact before it is passed to the handler.
                String name = c.getName() == null ? jid : c.getName();
                handler.addContact(new XmppContact(XmppUri.parse(jid), name));
            }
        } catch (XmppException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void deleteContact(XmppContact c) throws XmppException {
        throw new IllegalStateException("method not supported!");
    }
    
    @Override
    public void removeContact(HubContact c){
        
        XmppAccountHandler handler = findHandlerByAccountId(c.getAccountId());
        
        // Without a handler for the contact's account, the removal is logged and dropped.
        if (handler == null) {
            Log.e("Account with id: " + c.getAccountId() + " does not exist! Failure!!!");
            return;
        }
       try {
           // The handler receives a new XmppContact built only from the parsed jid.
           handler.deleteContact( new XmppContact(XmppUri.parse(c.getJid()) ));
       } catch (XmppException ex) {
           ex.printStackTrace();
       }
        
    }

    @Override
    public void editContact(XmppAccount account, XmppContact contact) throws XmppException {
    	throw new IllegalStateException("method not supported!");
    }
    
    @Override
    public void reLogin() {
        synchronized (mLock) {
            for (Map.Entry<XmppAccount, XmppAccountHandler> entry : mHandlers.entrySet()) {
                // reLogin runs for every handler while mLock is held, so handler map changes wait
                // until all calls return.
                entry.getValue().reLogin();
            }
        }
    }

	public Map<XmppAccount, XmppAccountHandler> getActiveAccountHandlers() {
		synchronized (mLock) {
			// The returned map is a read-only view of the live mHandlers, not a copy. Later
			// changes show through it, and iterating it happens outside mLock.
			return Collections.unmodifiableMap(mHandlers); // return immutable map
		}
	}
}
