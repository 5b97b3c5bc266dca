/*
 * Pairs a numeric failure code with a free-text detail. Callers branch on the code, while the
 * detail leaves the object only through toString.
 */
package com.dalromex.calldirek2.service.xmpp;

/**
 * Why a connection or a request failed. Each code has its text in the UI.
 */
public class XmppError {

	/** The server can't be reached, or the connection was lost. */
	public static final int CONNECTION_FAILED = 1;
	/** The server refused or did not answer a request, or there is no session for it. */
	public static final int REQUEST_FAILED = 2;
	/** An address that is not a valid jid. */
	public static final int INVALID_JID = 3;
	/** The server refused the login or password. */
	public static final int INVALID_CREDENTIALS = 4;

	private final int mErrorCode;
	private final String mMessage;

	public XmppError(int errorCode, String message) {
		mErrorCode = errorCode;
		mMessage = message;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	@Override
	public String toString() {
		// For example code 3 with "not a jid: x" gives "error 3: not a jid: x".
		return String.format("error %d: %s", mErrorCode, mMessage);
	}
}
