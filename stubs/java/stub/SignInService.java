package stub;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.Headers;

/**
 * Stand-in for the provider's sign-in services: register.ashx (an id account, or a phone number
 * through an activation code), authorize.ashx (id login) and nevergot.ashx (the "no code came"
 * feedback). A plain stand-in: it keeps the accounts and the codes it hands out, so a wrong code
 * or password is refused, but it sends no SMS, makes no call and mails no activation link;
 * codeFor and activate stand for those. Replies are status codes in the body, or a JSON account.
 */
public class SignInService {

	/** One account, reached by its SIP login, its id or its phone number. */
	public static class Account {
		public String login;
		public String password;
		public String vippieId;
		public String email;
		public String number;
		public String os;
		public boolean activated;
	}

	/** Codes a device may ask for by SMS, and wrong codes allowed for one number. */
	private static final int MAX_SMS_REQUESTS = 5;
	private static final int MAX_CODE_ATTEMPTS = 3;

	private static final Map<WebServices, SignInService> sInstances = new HashMap<WebServices, SignInService>();

	private final List<Account> mAccounts = new ArrayList<Account>();
	private final Map<String, String> mCodes = new HashMap<String, String>();
	private final Map<String, Integer> mAttempts = new HashMap<String, Integer>();
	private final Map<String, Integer> mSmsRequests = new HashMap<String, Integer>();
	private final List<String> mCallbacks = new ArrayList<String>();
	private final SecureRandom mRandom = new SecureRandom();

	public static void install(WebServices services) {
		final SignInService service = new SignInService();
		synchronized (sInstances) {
			sInstances.put(services, service);
		}
		services.on("/register.ashx", new WebServices.Endpoint() {
			@Override
			public String answer(Map<String, String> form, Headers headers) {
				return service.register(form);
			}
		});
		services.on("/authorize.ashx", new WebServices.Endpoint() {
			@Override
			public String answer(Map<String, String> form, Headers headers) {
				return service.authorize(form.get("un"), form.get("up"));
			}
		});
		services.on("/nevergot.ashx", new WebServices.Endpoint() {
			@Override
			public String answer(Map<String, String> form, Headers headers) {
				return form.containsKey("n") && form.containsKey("dev") ? "200" : "400";
			}
		});
	}

	/**
	 * @return the sign-in service of the given web services
	 */
	public static SignInService of(WebServices services) {
		synchronized (sInstances) {
			return sInstances.get(services);
		}
	}

	public synchronized List<Account> accounts() {
		return new ArrayList<Account>(mAccounts);
	}

	/**
	 * @return the code last sent to the number (country code and number), as the SMS or call tells it
	 */
	public synchronized String codeFor(String number) {
		return mCodes.get(number);
	}

	/**
	 * Does what the link in the activation e-mail does.
	 */
	public synchronized void activate(String vippieId) {
		find(vippieId, null).activated = true;
	}

	/**
	 * "code" tells the request apart: -1 sends a code by SMS, -2 by callback, -3 makes an id
	 * account, any other is a code sent back for the number.
	 */
	private synchronized String register(Map<String, String> form) {
		String code = form.get("code");
		if ("-3".equals(code)) {
			return registerId(form.get("un"), form.get("up"), form.get("em"), form.get("os"));
		}
		String number = form.get("n");
		if (number == null || !number.matches("\\d{6,18}")) {
			return "411";
		}
		if ("-1".equals(code) || "-2".equals(code)) {
			return sendCode(number, form.get("dev"), "-2".equals(code));
		}
		return checkCode(number, code, form.get("un"), form.get("up"), "1".equals(form.get("add")), form.get("os"));
	}

	private String registerId(String vippieId, String password, String email, String os) {
		if (find(vippieId, null) != null) {
			return "408";
		}
		for (Account account : mAccounts) {
			if (email != null && email.equalsIgnoreCase(account.email)) {
				return "409";
			}
		}
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return "410";
		}
		Account account = addAccount(vippieId, password, os);
		account.vippieId = vippieId;
		account.email = email;
		return "201";
	}

	private String sendCode(String number, String deviceId, boolean callback) {
		if (callback) {
			if (mCallbacks.contains(number)) {
				return "415";
			}
			mCallbacks.add(number);
		} else {
			Integer requests = mSmsRequests.get(deviceId);
			requests = requests == null ? 1 : requests + 1;
			if (requests > MAX_SMS_REQUESTS) {
				return "414";
			}
			mSmsRequests.put(deviceId, requests);
		}
		mCodes.put(number, String.valueOf(1000 + mRandom.nextInt(9000)));
		mAttempts.put(number, 0);
		return callback ? "203" : "200";
	}

	private String checkCode(String number, String code, String login, String password, boolean add, String os) {
		String sent = mCodes.get(number);
		if (sent == null) {
			return "421";
		}
		int attempts = mAttempts.get(number);
		if (attempts >= MAX_CODE_ATTEMPTS) {
			return "422";
		}
		if (!sent.equals(code)) {
			mAttempts.put(number, attempts + 1);
			return "421";
		}
		mCodes.remove(number);
		Account owner = find(null, number);
		if (add) {
			Account account = find(login, null);
			if (account == null || !account.password.equals(password)) {
				return "406";
			}
			if (owner != null) {
				return owner == account ? "416" : "417";
			}
			account.number = number;
			return "200";
		}
		if (owner != null) {
			return json(owner);
		}
		Account account = addAccount(login, password, os);
		account.number = number;
		account.activated = true;
		return "200";
	}

	private Account addAccount(String login, String password, String os) {
		Account account = new Account();
		account.login = login;
		account.password = password;
		account.os = os;
		mAccounts.add(account);
		return account;
	}

	private synchronized String authorize(String vippieId, String password) {
		Account account = find(vippieId, null);
		if (account == null || !account.password.equals(password)) {
			return "406";
		}
		return account.activated ? json(account) : "445";
	}

	/**
	 * Removes the account with this login (or id) when the password is its own.
	 * @return whether it was removed
	 */
	public synchronized boolean remove(String login, String password) {
		Account account = find(login, null);
		if (account == null || !account.password.equals(password)) {
			return false;
		}
		mAccounts.remove(account);
		return true;
	}

	/**
	 * @return the account with the given id (or login) or number, null when none
	 */
	private Account find(String vippieId, String number) {
		for (Account account : mAccounts) {
			if ((vippieId != null && (vippieId.equals(account.vippieId) || vippieId.equals(account.login)))
					|| (number != null && number.equals(account.number))) {
				return account;
			}
		}
		return null;
	}

	private static String json(Account account) {
		try {
			return new JSONObject().put("l", account.login).put("p", account.password).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

}
