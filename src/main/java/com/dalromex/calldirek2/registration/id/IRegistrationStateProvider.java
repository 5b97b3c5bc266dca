/*
 * Extends the base registration callbacks with the outcomes of login and sign-up by account id:
 * returned credentials, not activated, waiting for activation, and email or id conflicts.
 */
package com.dalromex.calldirek2.registration.id;

import com.dalromex.calldirek2.registration.IBaseRegistrationProvider;

public interface IRegistrationStateProvider extends IBaseRegistrationProvider {
	void onWrongUserPass();

	void onAccount(String sipLogin, String sipPassword, String userCountryCode, String vippieId);

	void onNotActivated();

	void onWaitingForActivation(String login, String password);

	void onWrongEmail(String email);

	void onUsedEmail(String email);

	void onUsedVippieId(String vippieId);
}
