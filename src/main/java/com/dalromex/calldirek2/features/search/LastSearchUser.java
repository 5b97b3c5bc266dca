/*
 * Holds the result of the latest number search behind the instance lock, so one thread can write
 * it while another reads it.
 */
package com.dalromex.calldirek2.features.search;

import com.jalvatra.util.Log;

public class LastSearchUser {

	private boolean searchInProgress;
	private String number;

	private String sipNumber = SIP_NOT_FOUND;

	public static final String SIP_NOT_FOUND = "sip_not_found";

	public LastSearchUser() {
		super();
		searchInProgress = true;
	}

	public synchronized void setUser(FoundUser user) {
		// A null user or login 0 counts as not found. number then keeps its old value, but
		// sipNumber is reset, so every lookup returns SIP_NOT_FOUND.
		if (user != null && user.getLogin() != 0) {
			sipNumber = String.valueOf(user.getLogin());
			number = user.getPhoneNumber();
		} else {
			sipNumber = SIP_NOT_FOUND;
		}
	}

	public synchronized String getSipOnVippieNumber(String nb) {
		// nb must not be null; any number other than the one last stored returns SIP_NOT_FOUND.
		if (nb.equals(number)) {
			return sipNumber;
		} else {
			return SIP_NOT_FOUND;
		}
	}

	public synchronized boolean isSearchInProgress() {
		Log.d("xxx search in progress?: " + searchInProgress);
		return searchInProgress;
	}

	public synchronized void setSearchInProgress(boolean searchInProgress) {
		Log.d("xxx set search in progress to: " + searchInProgress);
		this.searchInProgress = searchInProgress;
	}

}
