/*
 * Holds an account together with its login state and last error as one value with final fields, so
 * a list row can be drawn from a single object.
 */
package com.dalromex.calldirek2.social;

import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppError;
import com.dalromex.calldirek2.service.xmpp.core.XmppManager;

/**
 * An account as a row of the account list shows it: the account, its login state and the error
 * that ended its last connection, if any.
 */
public class XmppAccountWrapper {

	private final XmppAccount mAccount;
	private final XmppManager.XmppLoginState mLoginState;
	private final XmppError mError;

	/**
	 * Any argument may be null; the constructor stores each as given, without checks.
	 */
	public XmppAccountWrapper(XmppAccount account, XmppManager.XmppLoginState loginState, XmppError error) {
		mAccount = account;
		mLoginState = loginState;
		mError = error;
	}

	public XmppAccount getAccount() {
		return mAccount;
	}

	public XmppManager.XmppLoginState getLoginState() {
		return mLoginState;
	}

	/**
	 * @return null when the account has no error
	 */
	public XmppError getError() {
		return mError;
	}

}
