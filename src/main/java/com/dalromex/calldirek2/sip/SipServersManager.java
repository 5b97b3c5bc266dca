/*
 * Looks up the SIP server for a login by reading the single server stored in the app settings.
 */
package com.dalromex.calldirek2.sip;

import com.dalromex.calldirek2.VippieApplication;

/**
 * Which SIP server each login is on. Every login of this app is on the account's own server, so
 * no list of servers is kept.
 */
public class SipServersManager {

	/**
	 * The login argument is not read, so every call returns the same setting.
	 */
	public static String getServerForLogin(String login) {
		return VippieApplication.getSettings().getSipServer();
	}

	/**
	 * There is no list to clear: each login's server is read from the settings.
	 */
	public void clearServersList() {
	}

}
