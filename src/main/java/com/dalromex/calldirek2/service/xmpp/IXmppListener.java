package com.dalromex.calldirek2.service.xmpp;

/**
 * Interface definition for any callback to be invoked by a XmppManager or
 * iterating over its resources.
 */
public interface IXmppListener
{
    /**
     * Called when XMPP account started connecting.
     * @param account
     */
    void onConnecting(XmppAccount account);
    
    /**
     * Called when a connection to XMPP was established 
     */
    void onConnected(XmppAccount account);
    
    /**
     * When disconnect to xmpp server
     * @param account
     */
    void onDisconnected(XmppAccount account);
    
    /**
     * Called when any network or session error occurred
     * @param xmppError
     */
    void onConnectionError(XmppAccount account, XmppError xmppError);
    
    /**
     * Called when we successfully retrieved roster
     */
    void onRosterRetrieved(XmppAccount account, XmppRoster xmppRoster);
    
    /**
     * Called when new Xmpp message was received
     */
    void onMessageReceived(XmppAccount account, XmppMessage xmppMessage);
    
    /**
     * Called when a message was just sent
     */
    void onMessageSent(XmppAccount account, XmppMessage xmppMessage);

    /**
     * Carries the contact's jid, the avatar hash and an optional url. The image bytes come through
     * onAvatar.
     */
    void onAvatarInfo(XmppAccount account, XmppAvatarInfo avatarInfo);

    /**
     * Delivers the avatar image bytes together with the info they belong to.
     */
    void onAvatar(XmppAccount account, XmppAvatarInfo avatarInfo, byte[] avatar);

    void onVCard(XmppAccount account, String jid, XmppVCard vcard);
    
    void onPresenceChanged(XmppAccount account, XmppPresence xmppPresence);

    /**
     * Reports the account's own presence as an int code together with its status text.
     */
    void onMyPresenceChanged(XmppAccount account, int presence, String statusText);

    void onContactAdded(XmppAccount account, XmppContact xmppContact);

    void onContactUpdated(XmppAccount account, XmppContact xmppContact);

    /**
     * The deleted contact is identified only by this string.
     */
    void onContactDeleted(XmppAccount account, String jid);
    
    /**
     * from is the address that asked to subscribe.
     */
    void onSubscriptionRequest(XmppAccount account, String from);
}
