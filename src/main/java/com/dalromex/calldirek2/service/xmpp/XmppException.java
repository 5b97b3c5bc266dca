/*
 * Carries an XmppError as a checked exception; the error's text becomes the exception message, so
 * logs show both the code and the detail.
 */
package com.dalromex.calldirek2.service.xmpp;

/**
 * A failed XMPP request; getError tells why.
 */
public class XmppException extends Exception {

	private static final long serialVersionUID = 1L;

	private final XmppError mError;

	public XmppException(XmppError error, Throwable cause) {
		super(error.toString(), cause);
		mError = error;
	}

	public XmppError getError() {
		return mError;
	}
}
