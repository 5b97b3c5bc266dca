/*
 * Sends login and sign-up requests for an account id as form POSTs, one new thread per call, and
 * turns each reply into exactly one call on the state provider. Registration replies are read as
 * numeric status codes; login replies longer than three characters are read as JSON holding SIP
 * credentials, shorter ones as codes. A failed or empty request is replaced by the text "001",
 * which every path turns into onUnknownError. Callbacks run on the worker thread, so callers must
 * move UI work to their own thread.
 */
package com.dalromex.calldirek2.registration.id;

import android.content.Context;

import com.dalromex.calldirek2.http.FastPostHttp;
import com.dalromex.calldirek2.util.StringUtils;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationHandler {
	/**
	 * Endpoints for login and registration, posted to through FastPostHttp.
	 */
	private String WS_LOGIN_VIPPIE_ID = "https://ercs.voip-service.example/authorize.ashx";
	private String WS_REGISTER_VIPPIE_ID = "https://ercs.voip-service.example/register.ashx";

	/**
	 * Plain-text status codes the server returns; any other value, including unparseable text,
	 * falls through to onUnknownError.
	 */
	private static final int REGISTRATION_WAITING_FOR_ACTIVATION = 201;
	private static final int REGISTRATION_INVALID_LOGIN = 406;
	private static final int REGISTRATION_VIPPIE_ID_USED = 408;
	private static final int REGISTRATION_EMAIL_USED = 409;
	private static final int REGISTRATION_WRONG_EMAIL = 410;
	private static final int REGISTRATION_NOT_ACTIVATED = 445;

	private IRegistrationStateProvider stateProvider;
	private Context mContext;

	public RegistrationHandler(Context context, IRegistrationStateProvider stateProvider) {
		mContext = context;
		this.stateProvider = stateProvider;
	}

	/**
	 * Returns at once; the result reaches the caller only through stateProvider, called from the
	 * new thread.
	 */
	public void register(final String vippieId, final String pass, final String email, final String countryCode) {
		Thread request = new Thread() {
			@Override
			public void run() {
				List<NameValuePair> nameValuePairs = createRegistrationParameters(vippieId, pass, email, countryCode);

				Log.d("RegistrationHandler: id registration " + vippieId);

				FastPostHttp httpPoster = new FastPostHttp();
				String response = "";
				try {
					response = httpPoster.request(nameValuePairs, WS_REGISTER_VIPPIE_ID);
					// A null or empty reply and a thrown exception both end up as "001".
					if (StringUtils.isNullOrEmpty(response)) {
						response = handleResponseAsError();
					}
				} catch (Exception e) {
					Log.e("Error sending registration by id request ", e);
					response = handleResponseAsError();
				}

				handleCreateResponseAsCode(response, vippieId, pass, email);
			}
		};
		request.start();
	}

	protected void handleCreateResponseAsCode(String response, String vippieId, String pass, String email) {
		int response_code = 0;
		// A parse failure keeps response_code at 0, which no case matches.
		try {
			response_code = Integer.parseInt(response);
			Log.d("RegistrationActivityId: register response code " + response);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		switch (response_code) {
			case REGISTRATION_WAITING_FOR_ACTIVATION:
				stateProvider.onWaitingForActivation(vippieId, pass);
				break;

			case REGISTRATION_VIPPIE_ID_USED:
				stateProvider.onUsedVippieId(vippieId);
				break;

			case REGISTRATION_EMAIL_USED:
				stateProvider.onUsedEmail(email);
				break;

			case REGISTRATION_WRONG_EMAIL:
				stateProvider.onWrongEmail(email);
				break;


			default:
				stateProvider.onUnknownError();
				break;
		}

	}

	private String handleResponseAsError() {
		// "001" parses to 1, matching no status code; it is three characters long, so login also
		// routes it to the code path.
		return "001";
	}

	protected List<NameValuePair> createRegistrationParameters(String vippieId, String pass,
	                                                           String email, String countryCode) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		// The fixed values "and" for os and "-3" for code are sent with every registration.
		nameValuePairs.add(new BasicNameValuePair("os", "and"));
		nameValuePairs.add(new BasicNameValuePair("un", vippieId));
		nameValuePairs.add(new BasicNameValuePair("up", pass));
		nameValuePairs.add(new BasicNameValuePair("em", email));
		nameValuePairs.add(new BasicNameValuePair("code", "-3"));
		return nameValuePairs;
	}

	public void loginWithVippieIdFP(final String vippieId, final String pass, final String countryCode) {
		Thread request = new Thread() {
			@Override
			public void run() {
				List<NameValuePair> nameValuePairs = createloginParameters(vippieId, pass, countryCode);

				Log.d("RegistrationHandler: id login " + vippieId);

				FastPostHttp httpPoster = new FastPostHttp();
				String response = "";
				try {
					response = httpPoster.request(nameValuePairs, WS_LOGIN_VIPPIE_ID);
					if (StringUtils.isNullOrEmpty(response)) {
						response = handleResponseAsError();
					}
				} catch (Exception e) {
					Log.e("Error sending login by id request ", e);
					response = handleResponseAsError();
				}

				// longer responses carry the account as JSON, short ones are status codes
				if (response.length() > 3) {
					// For example "406" takes the code path and gives onWrongUserPass, while a
					// JSON object with "l" and "p" keys takes the JSON path.
					handleLoginResponseAsJson(response, vippieId, pass, countryCode);
				} else {
					handleLoginResponseAsCode(response, vippieId, pass, countryCode);
				}


			}
		};
		request.start();
	}

	protected void handleLoginResponseAsJson(String response, String vippieId, String pass, String countryCode) {
		try {
			JSONObject jObj = new JSONObject(response);
			String sipLogin = jObj.getString("l");
			String sipPassword = jObj.getString("p");
			// An empty login or password means wrong credentials; a missing key or non-JSON text
			// throws JSONException and gives onUnknownError instead.
			if ("".equals(sipLogin) || "".equals(sipPassword)) {
				stateProvider.onWrongUserPass();
			} else {
				stateProvider.onAccount(sipLogin, sipPassword, countryCode, vippieId);
			}
		} catch (JSONException e) {
			Log.d("Registration Activity login id: error or not a JsonObject " + response, e);
			stateProvider.onUnknownError();
		}
	}

	protected void handleLoginResponseAsCode(String response, String vippieId, String pass, String countryCode) {
		int response_code = 0;
		try {
			response_code = Integer.parseInt(response);
			Log.d("RegistrationActivityId: register response code " + response);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		switch (response_code) {
			// 406 maps to wrong credentials and 445 to not activated; any other code, including
			// 201, becomes an unknown error.
			case REGISTRATION_INVALID_LOGIN:
				stateProvider.onWrongUserPass();
				break;

			case REGISTRATION_NOT_ACTIVATED:
				stateProvider.onNotActivated();
				break;

			default:
				stateProvider.onUnknownError();
				break;
		}

	}

	protected List<NameValuePair> createloginParameters(String vippieId, String pass, String countryCode) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		// Login sends the id, password and country code; the capacity argument is only a starting
		// size, so the third element still fits.
		nameValuePairs.add(new BasicNameValuePair("un", vippieId));
		nameValuePairs.add(new BasicNameValuePair("up", pass));
		nameValuePairs.add(new BasicNameValuePair("cc", countryCode));
		return nameValuePairs;
	}
}
