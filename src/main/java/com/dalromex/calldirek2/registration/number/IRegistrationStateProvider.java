/*
 * Callback set through which the number registration flow reports each outcome to its listener:
 * SMS sending errors, authorization code problems, account activation or an existing account with
 * its credentials and number, rate limits, step responses, feedback results, SMS state and
 * callback events.
 */
package com.dalromex.calldirek2.registration.number;

import com.dalromex.calldirek2.registration.IBaseRegistrationProvider;

public interface IRegistrationStateProvider extends IBaseRegistrationProvider {
	void onWrongNumberSmsSentError();
	void onWrongAuthorizationCode();
	void onAccountActivated(String login, String password, String countryCode, String rawNumber);
	void onAccountAlreadyExists(String login, String password, String countryCode, String rawNumber);
	void onAccountActivationError();
	void onTooManySmsRequests();
	void onTooManyAuthorizationAttempts();
	void onAlreadyAssignedNumberError();
	void onAlreadyExistNumberError();
	void onApiErrorSmsSentError();
	void onRegistrationStepOneResponse();
	void onRedistrationStepTwoResponse();
	void onFeedbackSent(boolean success);
	void onSmsState(Boolean isSmsValid);
	void onSmsPending();
	void onCallbackStarted();
	void onCallbackUsed();
	void onBlacklistedNumberSmsSentError();
}
