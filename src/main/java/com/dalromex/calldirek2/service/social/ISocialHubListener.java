/*
 * Callbacks for XMPP account events: connection state with an XmppError, contact and own presence,
 * roster arrival, contact removal and addition, vCards, and message changes. Every callback but
 * onMessageChanged names the XmppAccount concerned, and onContactAdded passes nothing else.
 */
package com.dalromex.calldirek2.service.social;

import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppError;
import com.dalromex.calldirek2.service.xmpp.XmppPresence;
import com.dalromex.calldirek2.service.xmpp.XmppRoster;
import com.dalromex.calldirek2.service.xmpp.XmppVCard;
import com.dalromex.calldirek2.service.xmpp.core.XmppManager;
import com.jalvatra.messages.Message;

interface ISocialHubListener {
	void onConnectionChanged(XmppAccount accountData, XmppManager.XmppLoginState state, XmppError error);
	void onPresenceChanged(XmppAccount accountData, XmppPresence presence);
	void onRosterRetrieved(XmppAccount accountData, XmppRoster roster);
	void onMyPresenceChanged(XmppAccount accountData, int mode, String status);
	void onContactRemoved(XmppAccount accountData, String address);
	void onVCard(XmppAccount accountData, XmppVCard vCard);
	void onContactAdded(XmppAccount account);
	void onMessageChanged(Message m);
}
