package stub;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.Headers;

/**
 * Stand-in for the provider's user search (search.ashx): finds the accounts of the sign-in
 * stand-in by phone number ("pn", digits only). Replies a JSON array of the users found, with the
 * fields FoundUser reads, or "[]".
 */
public class UserSearch {

	public static void install(final WebServices services) {
		services.on("/search.ashx", new WebServices.Endpoint() {
			@Override
			public String answer(Map<String, String> form, Headers headers) {
				JSONArray found = new JSONArray();
				for (SignInService.Account account : SignInService.of(services).accounts()) {
					if (account.number != null && account.number.equals(form.get("pn"))) {
						found.put(json(account));
					}
				}
				return found.toString();
			}
		});
	}

	private static JSONObject json(SignInService.Account account) {
		try {
			return new JSONObject().put("l", account.login).put("pn", account.number).put("em", account.email)
					.put("un", account.vippieId);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

}
