package stub;

import java.util.Map;

import com.sun.net.httpserver.Headers;

/**
 * Stand-in for the provider's billing service (balance.ashx, rate.ashx and recharge.ashx), which
 * can't be had here. It answers unpaid: every account's balance is 0.00 and every recharge is
 * refused with "402"; a call to any number costs one flat rate a minute.
 */
public class Billing {

	public static final String BALANCE = "0.00";
	public static final String RATE = "0.05";
	public static final String RECHARGE_REFUSED = "402";

	public static void install(WebServices services) {
		services.on("/balance.ashx", answer(BALANCE));
		services.on("/rate.ashx", answer(RATE));
		services.on("/recharge.ashx", answer(RECHARGE_REFUSED));
	}

	private static WebServices.Endpoint answer(final String reply) {
		return new WebServices.Endpoint() {
			@Override
			public String answer(Map<String, String> form, Headers headers) {
				return reply;
			}
		};
	}

}
