/*
 * Holds the notifier for account handlers to fetch; getNotifier gives null until setNotifier is
 * called, and each set replaces the last.
 */
package com.dalromex.calldirek2.service.xmpp.core;

/**
 * Gives an account handler the notifier its events go to.
 */
public class XmppListenersNotifierProvider {

	private XmppListenersNotifier mNotifier;

	public void setNotifier(XmppListenersNotifier notifier) {
		mNotifier = notifier;
	}

	public XmppListenersNotifier getNotifier() {
		return mNotifier;
	}
}
