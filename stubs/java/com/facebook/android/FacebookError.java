package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's error from the Graph API (a sign-in service, not rebuilt here).
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Message only; the SDK's class also takes an error type and code.
	 */
	public FacebookError(String message) {
		super(message);
	}

}
