/*
 * Declares the callbacks a listener implements to learn how a phone-number registration exchange
 * went: SMS and step responses, feedback results, a finished or already existing account with its
 * SIP credentials, country code and phone number, and a separate method for each error case.
 */
package com.dalromex.calldirek2.registration;

public interface IRegistrationStateProvider {
	void onCallbackUsed();

	void onCallbackStarted();

	void onRegistrationStepOneResponse();

	void onTooManySmsRequests();

	void onAlreadyExistNumberError();

	void onWrongNumberSmsSentError();

	void onBlacklistedNumberSmsSentError();

	void onAlreadyAssignedNumberError();

	void onSmsState(Boolean smsPending);

	void onFeedbackSent(boolean success);

	void onRedistrationStepTwoResponse();

	void onAccountActivationError();

	void onApiErrorSmsSentError();

	void onTooManyAuthorizationAttempts();

	void onUnknownError();

	void onConnectionError();

	void onBadlyDeactivatedAccount();

	void onWrongUserPass();

	void onAccountActivated(String sipLogin, String sipPassword, String userCountryCode, String userPhoneNumber);

	void onSmsPending();

	void onServerInternalError();

	void onWrongAuthorizationCode();

	void onAccountAlreadyExists(String login, String password, String userCountryCode, String userPhoneNumber);
}
