package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's helpers (a sign-in service, not rebuilt here).
 */
public final class Util {

	private Util() {
	}

	/**
	 * @throws FacebookError when the Graph API answered with an error object
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		// Only "error" is checked here; the SDK also throws on "error_code" and "error_msg".
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").getString("message"));
		}
		return json;
	}

	/**
	 * The stand-in signs in without a web dialog, so it leaves no cookies to clear.
	 */
	public static void clearCookies(Context context) {
	}

}
