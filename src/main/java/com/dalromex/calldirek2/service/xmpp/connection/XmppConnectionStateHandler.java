/*
 * Tracks one account's link with two flags: mActive gates the single end report, and mConnected
 * answers isConnected. onConnecting arms mActive. Whichever of onError, connectionClosed or
 * connectionClosedOnError comes first clears it atomically and reports; the later ones find it
 * clear and stay silent.
 */
package com.dalromex.calldirek2.service.xmpp.connection;

import com.dalromex.calldirek2.service.xmpp.IXmppListener;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppError;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reports the end of a connection once: one that closes after an error, or closes twice, is not
 * reported again.
 */
public class XmppConnectionStateHandler implements IXmppConnectionStateHandler {

	private XmppAccount mAccount;
	private IXmppListener mListener;
	/** Set from the start of a connection attempt until its end is reported. */
	private final AtomicBoolean mActive = new AtomicBoolean();
	/**
	 * Volatile because it is written on the handler's or Smack's thread and read by callers of
	 * isRegistered on their own threads.
	 */
	private volatile boolean mConnected;

	public void init(XmppAccount account, IXmppListener listener) {
		mAccount = account;
		mListener = listener;
	}

	public void onConnecting() {
		mActive.set(true);
		mListener.onConnecting(mAccount);
	}

	public void onConnected() {
		// Leaves mActive set, so a close after a successful login is still reported.
		mConnected = true;
		mListener.onConnected(mAccount);
	}

	public void onError(XmppError error) {
		// getAndSet checks and clears in one step, so two threads ending the link at once report
		// only once; for example an error followed by a close gives one onConnectionError and no
		// onDisconnected.
		if (mActive.getAndSet(false)) {
			mConnected = false;
			mListener.onConnectionError(mAccount, error);
		}
	}

	public boolean isConnected() {
		return mConnected;
	}

	@Override
	public void connectionClosed() {
		if (mActive.getAndSet(false)) {
			mConnected = false;
			mListener.onDisconnected(mAccount);
		}
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		onError(new XmppError(XmppError.CONNECTION_FAILED, String.valueOf(e)));
	}
}
