package com.dalromex.calldirek2.service.xmpp;

import java.util.Collection;

/**
 * Interface definition for a callback to be invoked when state of roster changes
 */
public interface IXmppRosterListener
{
    /**
     * Called when state of contacts list changes 
     */
    void onEntriesAdded(XmppRoster xmppRoster, Collection<XmppRosterEntry> xmppRosterEntries);
    
    /**
     * Called when state of entries was changed
     */
    void onEntriesUpdated(XmppRoster xmppRoster, Collection<XmppRosterEntry> xmppRosterEntries);
    
    /**
     * Called when entries are deleted from roster
     */
    void onEntriesDeleted(XmppRoster xmppRoster, Collection<String> jids);
    
    /**
     * Call when contact presence changes.
     */
    void onPresenceChanged(XmppRoster xmppRoster, XmppPresence xmppPresence);
}
