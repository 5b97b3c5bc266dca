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

}
