/*
 * No-op base implementation of ISocialHubListener, so a listener can extend it and override only
 * the callbacks it needs, as the providers' anonymous subclasses do. Every method body is empty.
 */
package com.dalromex.calldirek2.service.social;

import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppError;
import com.dalromex.calldirek2.service.xmpp.XmppPresence;
import com.dalromex.calldirek2.service.xmpp.XmppRoster;
import com.dalromex.calldirek2.service.xmpp.XmppVCard;
import com.dalromex.calldirek2.service.xmpp.core.XmppManager;
import com.jalvatra.messages.Message;

public class SocialHubListenerStub implements ISocialHubListener {

	@Override
	public void onConnectionChanged(XmppAccount accountData, XmppManager.XmppLoginState state, XmppError error) {
		
	}

	@Override
	public void onPresenceChanged(XmppAccount accountData, XmppPresence presence) {
		
	}

	@Override
	public void onRosterRetrieved(XmppAccount accountData, XmppRoster roster) {
		
	}

	@Override
	public void onMyPresenceChanged(XmppAccount accountData, int mode, String status) {
		
	}

	@Override
	public void onContactRemoved(XmppAccount accountData, String address) {
		
	}

	@Override
	public void onVCard(XmppAccount accountData, XmppVCard vCard) {
		
	}

	@Override
	public void onContactAdded(XmppAccount account) {
		
	}

	@Override
	public void onMessageChanged(Message m) {
		
	}

    public void onConnectionError(XmppError error, XmppAccount accountData) {

    }

}
