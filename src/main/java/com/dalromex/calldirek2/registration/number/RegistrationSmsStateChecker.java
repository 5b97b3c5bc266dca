/*
 * Groups the three states an activation SMS can be in as one nested enum, with no logic of its
 * own.
 */
package com.dalromex.calldirek2.registration.number;

/**
 * Holds the states an activation SMS can be in, as IRegistrationSmsStateChecker reports them.
 */
public class RegistrationSmsStateChecker {

	public enum RegistrationSmsState {
		SENT, PENDING, NOT_SENT
	}

}
