package stub;

import java.util.Map;

import com.sun.net.httpserver.Headers;

/**
 * Stand-in for the provider's account removal (remove.ashx): the account that the sign-in
 * stand-in keeps goes when its own login ("l") and password ("p") ask for it; anything else is
 * refused. The reply is a status code in the body.
 */
public class AccountRemoval {

	public static void install(final WebServices services) {
		services.on("/remove.ashx", new WebServices.Endpoint() {
			@Override
			public String answer(Map<String, String> form, Headers headers) {
				return SignInService.of(services).remove(form.get("l"), form.get("p")) ? "200" : "406";
			}
		});
	}

}
