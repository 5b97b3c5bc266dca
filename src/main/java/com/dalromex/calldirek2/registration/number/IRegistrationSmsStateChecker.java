/*
 * Callback that receives a named RegistrationSmsState reported by the SMS state checker.
 */
package com.dalromex.calldirek2.registration.number;

public interface IRegistrationSmsStateChecker {
	void onSmsState(String name, RegistrationSmsStateChecker.RegistrationSmsState state);
}
