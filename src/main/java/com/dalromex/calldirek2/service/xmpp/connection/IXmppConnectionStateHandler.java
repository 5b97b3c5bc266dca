/*
 * Contract between the account handler and its state tracker. The handler calls init once, then
 * onConnecting and either onConnected or onError for each login. Smack calls the
 * ConnectionListener methods on the same object when the link closes.
 */
package com.dalromex.calldirek2.service.xmpp.connection;

import com.dalromex.calldirek2.service.xmpp.IXmppListener;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppError;

import org.jivesoftware.smack.ConnectionListener;

/**
 * Keeps the state of one account's connection and reports each change to the listener. It hears
 * the connection itself (ConnectionListener) and the handler's login steps.
 */
public interface IXmppConnectionStateHandler extends ConnectionListener {

	/**
	 * Must come before any other call, since every other method reports to this account and
	 * listener.
	 */
	void init(XmppAccount account, IXmppListener listener);

	void onConnecting();

	void onConnected();

	/**
	 * The connection could not be made or logged in, or was lost.
	 */
	void onError(XmppError error);

	/**
	 * @return true while the account is logged in
	 */
	boolean isConnected();
}
