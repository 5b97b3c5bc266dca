/*
 * Tracks contacts' presence and incoming requests to see the user's own presence, and reports both
 * to the listeners that were added.
 */
package com.jalvatra.sip;

/**
 * SIP presence of the account's contacts, and other users' requests to see the user's own.
 */
public interface ISipPresenceManager {

	interface ISipPresenceListener {

		void onPresenceChanged(SipUri uri, int status, String statusText);

		void onAllPresencesChanged();

		void onPresenceSubscriptionRequestPermissionChanged(SipUri uri, int presPermission);

		void onPresenceHasAlc(SipUri uri, String alc);
	}

	void addPresenceListener(ISipPresenceListener listener);

	void removePresenceListener(ISipPresenceListener listener);

	/**
	 * @return the requests to see the user's presence that wait for an answer
	 */
	int getPendingPresenceSubscriptionRequestCount();

}
