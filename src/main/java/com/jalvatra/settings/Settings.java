/*
 * Declares getters for the stored credentials, registration data, display name, presence status
 * and dialpad feedback switches; several string getters answer "" rather than null when unset.
 */
package com.jalvatra.settings;

/**
 * Read access to the app's stored settings.
 */
public interface Settings {

	String getUserName();

	String getPassword();

	/**
	 * @return the number the user registered with, "" when none
	 */
	String getRegistrationNumber();

	/**
	 * @return the digits of the registration country's calling code, "" when none
	 */
	String getRegistrationCountry();

	/**
	 * @return the name shown to others, "" when none
	 */
	String getDisplayName();

	/**
	 * @return the status text published with the user's SIP presence
	 */
	String getSipPresenceStatus();

	boolean isButtonsVibrationEnabled();

	boolean isDialpadButtonsToneEnabled();

}
