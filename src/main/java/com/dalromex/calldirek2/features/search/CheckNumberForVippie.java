/*
 * Asks a web service whether a phone number belongs to a registered user, on a new thread for each
 * call. The listener gets onSearchStart first and onSearchEnd last. When the request returns
 * normally, either onFoundVippieByNb or onNotFoundVippieByNb is called between them, and a JSON
 * parse failure also ends in onNotFoundVippieByNb.
 */
package com.dalromex.calldirek2.features.search;

import com.dalromex.calldirek2.http.FastPostHttp;
import com.dalromex.calldirek2.util.StringUtils;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckNumberForVippie {

	public static final String SIP_NOT_FOUND = "sip_not_found";
	public static final String FREE_CALL = "free";

	private INumberSearch listener;

	public CheckNumberForVippie(INumberSearch listener) {
		this.listener = listener;
	}

	public void checkForVippie(final String number) {

		new Thread() {
			public void run() {
				listener.onSearchStart();

				String response = null;
				final List<NameValuePair> list = new ArrayList<NameValuePair>(
						2);

				// Only digits and dots are kept, e.g. "+48 (12) 345-67" becomes "481234567"; the
				// callbacks still get the number as it was passed in.
				final String tel = number.replaceAll("[^0-9.]", "");

				Log.d("check isVippie for number: " + tel);

				list.add(new BasicNameValuePair("pn", tel));
				final FastPostHttp httpPost = new FastPostHttp();
				try {
					response = httpPost.request(list,
									"https://ercs.app.example/search.ashx");
					handleSearchResponse(response, number);
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onNotFoundVippieByNb(number);
				} finally {
					listener.onSearchEnd();
				}

				Log.d("Response for check number is in Vippie: \n" + response);
			}
		}.start();
	}

	private void handleSearchResponse(final String searchResponse, final String number)
			throws JSONException {
				
		// A null, empty or "[]" reply means no match; otherwise only the first array element is
		// turned into a FoundUser.
		if (StringUtils.isNullOrEmpty(searchResponse)
				|| searchResponse.equals("[]")) {			
			Log.d("xxx number is not Vippie");		
			listener.onNotFoundVippieByNb(number);
		} else {
			Log.d("xxx getting Vippie login ");
			final JSONArray jArray = new JSONArray(searchResponse);
			final JSONObject jObject = jArray.getJSONObject(0);
			FoundUser foundUser = new FoundUser(jObject);
			listener.onFoundVippieByNb(foundUser);

		}
	}

}
