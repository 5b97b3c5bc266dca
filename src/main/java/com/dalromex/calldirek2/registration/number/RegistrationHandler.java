/*
 * Drives phone-number registration against the provider's service. Each request method checks
 * isOpen, builds its form on the calling thread, posts it on a new thread, and hands the raw body
 * to a handler that maps the status code to stateProvider callbacks. Step one's success codes save
 * the number, and an SMS also records it in the private registration_states preferences; step
 * two's success or existing-account answer clears those preferences again. open must come before
 * any request, since it supplies the device id sent with each.
 */
package com.dalromex.calldirek2.registration.number;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.http.FastPostHttp;
import com.dalromex.calldirek2.registration.RegistrationUtils;
import com.dalromex.calldirek2.settings.AndroidSettings;
import com.dalromex.calldirek2.settings.SettingsEditor;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the number registration requests as HTTP POSTs, like the id handler: step one asks for an
 * activation code by SMS or callback, step two sends the code back and gets the SIP account. Each
 * call starts its own thread and reports through stateProvider on that thread, so callers must
 * post any UI work themselves. Requests go out only while the handler is open. The number an SMS
 * went to is kept across screens and restarts, so a reopened screen can read its code.
 */
public class RegistrationHandler {
	/**
	 * Both steps post here; they differ in the code sent and in the un and up fields that step two
	 * adds.
	 */
	private String WS_REGISTER_NUMBER = "https://ercs.voip-service.example/register.ashx";
	/**
	 * Used by doNeverGot only.
	 */
	private String WS_NEVER_GOT = "https://ercs.voip-service.example/nevergot.ashx";

	/**
	 * Preferences file of the saved states; clearSavedStates wipes every key in it.
	 */
	private static final String STATES_NAME = "registration_states";
	private static final String STATE_SMS_SENT_NUMBER = "sms_sent_number";

	/**
	 * Status codes the service sends as the whole response body. Step two sends a JSON account
	 * {"l":..,"p":..} instead when the number already has one.
	 */
	private static final int RESPONSE_OK = 200;
	private static final int RESPONSE_SMS_PENDING = 202;
	private static final int RESPONSE_CALLBACK_STARTED = 203;
	private static final int RESPONSE_WRONG_NUMBER = 411;
	private static final int RESPONSE_SMS_NOT_SENT = 412;
	private static final int RESPONSE_BLACKLISTED_NUMBER = 413;
	private static final int RESPONSE_TOO_MANY_SMS_REQUESTS = 414;
	private static final int RESPONSE_CALLBACK_USED = 415;
	private static final int RESPONSE_NUMBER_EXISTS = 416;
	private static final int RESPONSE_NUMBER_ASSIGNED = 417;
	private static final int RESPONSE_SMS_API_ERROR = 420;
	private static final int RESPONSE_WRONG_CODE = 421;
	private static final int RESPONSE_TOO_MANY_ATTEMPTS = 422;
	private static final int RESPONSE_BADLY_DEACTIVATED = 446;
	private static final int RESPONSE_SERVER_ERROR = 500;

	/**
	 * Called on the request threads, never on the caller's thread.
	 */
	private IRegistrationStateProvider stateProvider;
	private SharedPreferences mStates;
	private String mDeviceId;
	/**
	 * Volatile so a close on one thread is seen by later calls on another; it gates only new
	 * requests and wasSmsSent.
	 */
	private volatile boolean mOpen;

	/**
	 * For clearing the saved states only: no callbacks are reported.
	 */
	public RegistrationHandler(Context context) {
		this(context, null);
	}

	public RegistrationHandler(Context context, IRegistrationStateProvider stateProvider) {
		this.stateProvider = stateProvider;
		mStates = context.getSharedPreferences(STATES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @param deviceId sent with every request, so the service can count the codes one device asks for
	 */
	public void open(String deviceId) {
		mDeviceId = deviceId;
		mOpen = true;
	}

	/**
	 * Answers already on their way are still reported.
	 */
	public void close() {
		mOpen = false;
	}

	/**
	 * The number may be typed with or without its country code or trunk prefix.
	 */
	public boolean wasSmsSent(String number) {
		String sent = mStates.getString(STATE_SMS_SENT_NUMBER, "");
		// Non-digits are stripped and the saved raw number must end the result: saved 5551234
		// matches a typed +49 555 1234, as 495551234 ends with 5551234. A closed handler or an
		// empty saved state always gives false.
		return mOpen && sent.length() > 0 && number.replaceAll("\\D", "").endsWith(sent);
	}

	public void clearSavedStates() {
		// Also runs on the request thread after a successful step two.
		mStates.edit().clear().commit();
	}

	/**
	 * @param createCode "-1" for an SMS, "-2" for a callback that speaks the code
	 */
	public void registerStepOne(final String rawNumber, final String countryCode, final String createCode, final boolean isPhoneNumberAdd) {
		if (!isOpen()) {
			return;
		}
		// Built before the thread starts, so the device id sent is the one set at call time.
		final List<NameValuePair> nameValuePairs = createParameters(rawNumber, countryCode, createCode, isPhoneNumberAdd);
		new Thread() {
			@Override
			public void run() {
				Log.d("RegistrationHandler: number registration step one " + createCode);
				String response = new FastPostHttp().request(nameValuePairs, WS_REGISTER_NUMBER);
				// Runs on the request thread, so every callback below does too.
				handleStepOneResponse(response, rawNumber, countryCode);
			}
		}.start();
	}

	/**
	 * A new account logs in with the number and a generated password. When a number is added, the
	 * stored account's login goes along, and the number joins that account.
	 */
	public void registerStepTwo(final String rawNumber, final String countryCode, final String code, final boolean isPhoneNumberAdd) {
		if (!isOpen()) {
			return;
		}
		AndroidSettings settings = VippieApplication.getSettings();
		// A new number's login is the country code followed by the raw number: 49 and 5551234 give
		// 495551234.
		final String login = isPhoneNumberAdd ? settings.getUserName() : countryCode + rawNumber;
		final String password = isPhoneNumberAdd ? settings.getPassword() : RegistrationUtils.generatePass();
		final List<NameValuePair> nameValuePairs = createParameters(rawNumber, countryCode, code, isPhoneNumberAdd);
		// createParameters sizes its list for these two fields: its six plus un and up make eight.
		nameValuePairs.add(new BasicNameValuePair("un", login));
		nameValuePairs.add(new BasicNameValuePair("up", password));
		new Thread() {
			@Override
			public void run() {
				Log.d("RegistrationHandler: number registration step two");
				String response = new FastPostHttp().request(nameValuePairs, WS_REGISTER_NUMBER);
				handleStepTwoResponse(response, login, password, rawNumber, countryCode);
			}
		}.start();
	}

	/**
	 * Tells the service that no code came to the number, and reports whether it got the message.
	 */
	public void doNeverGot(String number, String deviceId) {
		if (!isOpen()) {
			return;
		}
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("n", number));
		nameValuePairs.add(new BasicNameValuePair("dev", deviceId));
		new Thread() {
			@Override
			public void run() {
				String response = new FastPostHttp().request(nameValuePairs, WS_NEVER_GOT);
				// Only a body of exactly 200, untrimmed, counts as received; null or anything else
				// reports false.
				stateProvider.onFeedbackSent(String.valueOf(RESPONSE_OK).equals(response));
			}
		}.start();
	}

	protected void handleStepOneResponse(String response, String rawNumber, String countryCode) {
		if (response == null) {
			stateProvider.onConnectionError();
			return;
		}
		// Reported for every body that arrived, before the code-specific callback.
		stateProvider.onRegistrationStepOneResponse();
		// A body that is not a number parses to 0 and ends in onUnknownError through
		// handleErrorCode.
		int responseCode = parseCode(response);
		switch (responseCode) {
			case RESPONSE_OK:
				// Codes 200 and 202 both concern an SMS, so the number is saved as an SMS state;
				// 203 saves it for the settings only.
				saveNumber(rawNumber, countryCode, true);
				stateProvider.onSmsState(true);
				break;
			case RESPONSE_SMS_PENDING:
				saveNumber(rawNumber, countryCode, true);
				stateProvider.onSmsPending();
				break;
			case RESPONSE_CALLBACK_STARTED:
				saveNumber(rawNumber, countryCode, false);
				stateProvider.onCallbackStarted();
				break;
			case RESPONSE_SMS_NOT_SENT:
				stateProvider.onSmsState(false);
				break;
			case RESPONSE_WRONG_NUMBER:
				stateProvider.onWrongNumberSmsSentError();
				break;
			case RESPONSE_BLACKLISTED_NUMBER:
				stateProvider.onBlacklistedNumberSmsSentError();
				break;
			case RESPONSE_TOO_MANY_SMS_REQUESTS:
				stateProvider.onTooManySmsRequests();
				break;
			case RESPONSE_CALLBACK_USED:
				stateProvider.onCallbackUsed();
				break;
			case RESPONSE_SMS_API_ERROR:
				stateProvider.onApiErrorSmsSentError();
				break;
			default:
				// Codes shared with step two, such as 416 or 500, are mapped there.
				handleErrorCode(responseCode);
				break;
		}
	}

	/**
	 * Every answer that brings no account ends with onAccountActivationError, so the screen lets
	 * the user send a code again.
	 */
	protected void handleStepTwoResponse(String response, String login, String password, String rawNumber, String countryCode) {
		// A null body means no answer came at all.
		if (response == null) {
			stateProvider.onConnectionError();
			stateProvider.onAccountActivationError();
			return;
		}
		stateProvider.onRedistrationStepTwoResponse();
		// longer responses carry an existing account as JSON, short ones are status codes
		if (response.length() > 3) {
			// A JSON account empties the saved states, so wasSmsSent turns false, and skips
			// onAccountActivationError; a long body that is not JSON falls through to the code
			// check.
			try {
				JSONObject jObj = new JSONObject(response);
				clearSavedStates();
				stateProvider.onAccountAlreadyExists(jObj.getString("l"), jObj.getString("p"), countryCode, rawNumber);
				return;
			} catch (JSONException e) {
				Log.d("RegistrationHandler: not an account " + response, e);
			}
		}
		// A status such as "200" is three characters, so it always reaches here.
		int responseCode = parseCode(response);
		switch (responseCode) {
			case RESPONSE_OK:
				// Clearing first means a reopened screen no longer finds the SMS state.
				clearSavedStates();
				stateProvider.onAccountActivated(login, password, countryCode, rawNumber);
				return;
			case RESPONSE_WRONG_CODE:
				stateProvider.onWrongAuthorizationCode();
				break;
			case RESPONSE_TOO_MANY_ATTEMPTS:
				stateProvider.onTooManyAuthorizationAttempts();
				break;
			default:
				handleErrorCode(responseCode);
				break;
		}
		// Reached for every code except 200, after its specific callback.
		stateProvider.onAccountActivationError();
	}

	private void handleErrorCode(int responseCode) {
		switch (responseCode) {
			case RESPONSE_NUMBER_EXISTS:
				stateProvider.onAlreadyExistNumberError();
				break;
			case RESPONSE_NUMBER_ASSIGNED:
				stateProvider.onAlreadyAssignedNumberError();
				break;
			case RESPONSE_BADLY_DEACTIVATED:
				stateProvider.onBadlyDeactivatedAccount();
				break;
			case RESPONSE_SERVER_ERROR:
				stateProvider.onServerInternalError();
				break;
			default:
				stateProvider.onUnknownError();
				break;
		}
	}

	/**
	 * @return the status code in the body, 0 when it is not an integer
	 */
	private int parseCode(String response) {
		try {
			// Trimming lets a body of 421 followed by a newline parse as 421.
			return Integer.parseInt(response.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private boolean isOpen() {
		if (!mOpen) {
			// A request on a closed handler is dropped with only this warning, and no callback is
			// made.
			Log.w("RegistrationHandler: request on a closed handler");
		}
		return mOpen;
	}

	/**
	 * The number the code went to is stored in the settings, so the number screen shows it again,
	 * and, for an SMS, as a saved state for wasSmsSent.
	 */
	private void saveNumber(String rawNumber, String countryCode, boolean smsSent) {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		// Saved for both SMS and callback answers; only an SMS adds the state that wasSmsSent
		// reads.
		editor.get("settings_key_registration_number").setValue(rawNumber);
		editor.get("settings_key_country_code").setValue(countryCode);
		editor.commit();
		if (smsSent) {
			// The raw number without its country code is kept, which is why wasSmsSent matches by
			// suffix.
			mStates.edit().putString(STATE_SMS_SENT_NUMBER, rawNumber).commit();
		}
	}

	protected List<NameValuePair> createParameters(String rawNumber, String countryCode, String code, boolean isPhoneNumberAdd) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
		nameValuePairs.add(new BasicNameValuePair("os", "and"));
		// "n" joins country code and number, while "cc" also sends the code alone.
		nameValuePairs.add(new BasicNameValuePair("n", countryCode + rawNumber));
		nameValuePairs.add(new BasicNameValuePair("cc", countryCode));
		nameValuePairs.add(new BasicNameValuePair("dev", mDeviceId));
		nameValuePairs.add(new BasicNameValuePair("add", isPhoneNumberAdd ? "1" : "0"));
		// For step one this is -1 or -2; for step two it is the activation code.
		nameValuePairs.add(new BasicNameValuePair("code", code));
		return nameValuePairs;
	}
}
