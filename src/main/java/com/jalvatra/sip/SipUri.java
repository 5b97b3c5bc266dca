/*
 * Stores the parts of a SIP address and renders them as a sip: string, filling in the account's
 * server when the address has no host of its own. The display name is kept but never written into
 * the string.
 */
package com.jalvatra.sip;

import com.dalromex.calldirek2.VippieApplication;

/**
 * A SIP address: user part, host, the name shown for it and any URI parameters.
 * An empty host stands for the server of the user's own account.
 */
public class SipUri {

	private final String mUser;
	private final String mHost;
	private final String mDisplayName;
	private final String mParameters;

	private SipUri(String user, String host, String displayName, String parameters) {
		mUser = user;
		mHost = host;
		mDisplayName = displayName;
		mParameters = parameters;
	}

	/**
	 * @param parameters appended as they are, e.g. ";transport=tcp", or ""
	 */
	public static SipUri create(String user, String host, String displayName, String parameters) {
		return new SipUri(user, host, displayName, parameters);
	}

	/**
	 * @return the name to show, may be null
	 */
	public String getDisplayName() {
		return mDisplayName;
	}

	public String getUriString() {
		// Reads the server from the app settings at each call, so a changed setting shows in the
		// next string.
		return getUriString(VippieApplication.getSettings().getSipServer());
	}

	/**
	 * @param accountHost the server of the user's account, taken when this address names none
	 */
	public String getUriString(String accountHost) {
		String host = (mHost == null || mHost.length() == 0) ? accountHost : mHost;
		// E.g. user 123, host "" and parameters ";transport=tcp" with account server h give
		// sip:123@h;transport=tcp.
		return "sip:" + mUser + "@" + host + mParameters;
	}

}
