/*
 * Account handler that keeps everything of XmppAccountHandler except its secret, which it takes
 * from the account's token rather than a password.
 */
package com.dalromex.calldirek2.service.xmpp.facebook;

import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.connection.IXmppConnectionStateHandler;
import com.dalromex.calldirek2.service.xmpp.core.XmppAccountHandler;
import com.dalromex.calldirek2.service.xmpp.core.XmppListenersNotifierProvider;

/**
 * Facebook chat account: it has no password, it logs in with the token the Facebook sign-in gave.
 */
public class FacebookAccountHandler extends XmppAccountHandler {

	public FacebookAccountHandler(XmppAccount account, IXmppConnectionStateHandler stateHandler,
			XmppListenersNotifierProvider notifierProvider) {
		super(account, stateHandler, notifierProvider);
	}

	@Override
	protected String getSecret() {
		// The token is handed back unchanged, with no check for null or an empty value.
		return mAccount.getToken();
	}
}
