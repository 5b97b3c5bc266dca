package stub;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.Headers;

/**
 * Stand-in for the provider's social sync services: sn.ashx registers ("a"=register) or removes
 * ("a"=unregister) a user's chat account of a network ("sns"), contacts.ashx takes the contacts of
 * a user's chat account ("cl", a JSON list, for the network "sm"). Both are kept per user ("l").
 * sn.ashx answers "000"; contacts.ashx answers the contacts whose chat account an app user
 * registered, as a JSON list of their "sid" with that user's login ("l") and platform ("os", as
 * the sign-in stand-in keeps it). Either answers "001" for a request it can't read.
 */
public class SocialService {

	private static final String OK = "000";
	private static final String ERROR = "001";

	private final Map<String, Set<String>> mLogins = new HashMap<String, Set<String>>();
	private final Map<String, JSONArray> mContacts = new HashMap<String, JSONArray>();

	private final WebServices mServices;

	private SocialService(WebServices services) {
		mServices = services;
	}

	public static void install(WebServices services) {
		final SocialService social = new SocialService(services);
		services.on("/sn.ashx", new WebServices.Endpoint() {
			@Override
			public String answer(Map<String, String> form, Headers headers) {
				return social.login(form);
			}
		});
		services.on("/contacts.ashx", new WebServices.Endpoint() {
			@Override
			public String answer(Map<String, String> form, Headers headers) {
				return social.contacts(form);
			}
		});
	}

	private synchronized String login(Map<String, String> form) {
		String user = form.get("l");
		String network = form.get("sns");
		if (user == null || network == null) {
			return ERROR;
		}
		if (!mLogins.containsKey(user)) {
			mLogins.put(user, new HashSet<String>());
		}
		if ("register".equals(form.get("a")) && form.get("sid") != null) {
			mLogins.get(user).add(network + ":" + localPart(form.get("sid")));
		} else if ("unregister".equals(form.get("a"))) {
			for (Iterator<String> logins = mLogins.get(user).iterator(); logins.hasNext();) {
				if (logins.next().startsWith(network + ":")) {
					logins.remove();
				}
			}
		} else {
			return ERROR;
		}
		return OK;
	}

	private synchronized String contacts(Map<String, String> form) {
		if (form.get("l") == null || form.get("cl") == null) {
			return ERROR;
		}
		JSONArray users = new JSONArray();
		try {
			JSONArray contacts = new JSONArray(form.get("cl"));
			mContacts.put(form.get("l") + ":" + form.get("sm"), contacts);
			for (int i = 0; i < contacts.length(); i++) {
				String sid = contacts.getJSONObject(i).getString("sid");
				SignInService.Account user = registeredBy(form.get("sm") + ":" + localPart(sid));
				if (user != null) {
					users.put(new JSONObject().put("sid", sid).put("l", user.login).put("os", user.os));
				}
			}
		} catch (JSONException e) {
			return ERROR;
		}
		return users.toString();
	}

	/**
	 * @return the sign-in stand-in's account of the user who registered the chat account, null
	 * when none did
	 */
	private SignInService.Account registeredBy(String login) {
		for (SignInService.Account account : SignInService.of(mServices).accounts()) {
			if (mLogins.containsKey(account.login) && mLogins.get(account.login).contains(login)) {
				return account;
			}
		}
		return null;
	}

	/**
	 * A network's chat account is one whatever its domain: "bob" and "bob@gmail.com" on Google.
	 */
	private static String localPart(String sid) {
		return sid.replaceFirst("@.*", "");
	}
}
