package stub;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.Headers;

/**
 * Stand-in for the provider's recommendation service (reco.ashx) and the texts it shows
 * (res.ashx). reco.ashx knows the asking user by the login ("l") sent with every form: a type
 * ("t", "un" or "pn") and a value ("v") set the user's recommender, "200" the first time and
 * "426" once one is set; a form without them asks for it: {"t":..,"v":..}, or "404" while none is
 * set. res.ashx answers the text of a key ("k") in the first language of the Accept-Language
 * header as {"t":..}, or "404" for a key or language it lacks.
 */
public class Recommendations {

	private static final Map<String, String> TEXTS = new HashMap<String, String>();

	static {
		TEXTS.put("tf/en", "Who recommended CallDirek to you?");
		TEXTS.put("tf/de", "Wer hat dir CallDirek empfohlen?");
	}

	private final Map<String, Map<String, String>> mRecommenders = new HashMap<String, Map<String, String>>();

	public static void install(WebServices services) {
		final Recommendations recommendations = new Recommendations();
		services.on("/reco.ashx", new WebServices.Endpoint() {
			@Override
			public String answer(Map<String, String> form, Headers headers) {
				return recommendations.recommender(form);
			}
		});
		services.on("/res.ashx", new WebServices.Endpoint() {
			@Override
			public String answer(Map<String, String> form, Headers headers) {
				String language = String.valueOf(headers.getFirst("Accept-Language")).split("[-_,;]")[0].toLowerCase();
				String text = TEXTS.get(form.get("k") + "/" + language);
				return text == null ? "404" : new JSONObject(Collections.singletonMap("t", text)).toString();
			}
		});
	}

	private synchronized String recommender(Map<String, String> form) {
		String user = form.get("l");
		if (form.get("t") == null) {
			return mRecommenders.containsKey(user) ? new JSONObject(mRecommenders.get(user)).toString() : "404";
		}
		if (mRecommenders.containsKey(user)) {
			return "426";
		}
		Map<String, String> recommender = new HashMap<String, String>();
		recommender.put("t", form.get("t"));
		recommender.put("v", form.get("v"));
		mRecommenders.put(user, recommender);
		return "200";
	}

}
