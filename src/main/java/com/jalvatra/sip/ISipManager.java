/*
 * Controls the SIP account's life through open and close, and reports its registration progress to
 * registered listeners. It also hands out the audio, presence, message-waiting, codec and server
 * managers.
 */
package com.jalvatra.sip;

import com.dalromex.calldirek2.sip.SipServersManager;

/**
 * The app's SIP account: the service behind it, its registration and the managers of its parts.
 */
public interface ISipManager {

	/**
	 * Told about the manager's life and each registration attempt.
	 */
	interface SipManagerListener {

		void onOpen(ISipManager sipManager);

		/**
		 * The SIP service is bound and takes calls.
		 */
		void onReady(ISipManager sipManager);

		void onClose(ISipManager sipManager);

		void onRegistrationStarted(ISipManager sipManager);

		/**
		 * @param status the SIP status the registrar answered, 200 when registered
		 * @param lastStatus the status before this one, so a change into 200 can be told from a
		 * refresh
		 * @param info the status texts that came with the answer
		 */
		void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String[] info);
	}

	/**
	 * @param startedFromPushNotification whether a push notification woke the app
	 */
	void open(boolean startedFromPushNotification);

	void close();

	boolean isStartedFromPushNotification();

	boolean isRegistered();

	boolean isRegistering();

	void registerListener(SipManagerListener listener);

	void unregisterListener(SipManagerListener listener);

	ISipAudioManager getAudioManager();

	ISipPresenceManager getPresenceManager();

	ISipMwiManager getMwiManager();

	ISipCodecsManager getCodecsManager();

	/**
	 * Returns the concrete SipServersManager class rather than an interface.
	 */
	SipServersManager getSipServersManager();

}
