/*
 * A read-only record of one user, read from a JSON object with short keys: l is the login, pn the
 * phone, em the email, fn and ln the names, un the user name, c the country and av the avatar
 * flag. The constructor reads every field at once, and the getters return the stored values.
 */
package com.dalromex.calldirek2.features.search;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app user as the search service describes them. Missing texts are "", so names can be joined
 * for display.
 */
public class FoundUser {

	private final long mLogin;
	private final String mPhoneNumber;
	private final String mEmail;
	private final String mFirstName;
	private final String mLastName;
	private final String mUserName;
	private final String mCountry;
	private final boolean mFileExist;

	/**
	 * @throws JSONException when the user has no login
	 */
	public FoundUser(JSONObject user) throws JSONException {
		// getLong throws when "l" is absent or not a number. The other keys use opt getters, which
		// do not throw.
		mLogin = user.getLong("l");
		mPhoneNumber = user.optString("pn");
		mEmail = user.optString("em");
		mFirstName = user.optString("fn");
		mLastName = user.optString("ln");
		mUserName = user.optString("un");
		mCountry = user.optString("c");
		// optBoolean gives false when "av" is missing.
		mFileExist = user.optBoolean("av");
	}

	/**
	 * @return the user's SIP login, 0 for none
	 */
	public long getLogin() {
		return mLogin;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getCountry() {
		return mCountry;
	}

	/**
	 * @return whether the user has an avatar, kept as "&lt;login&gt;_thumbnail.jpg"
	 */
	public boolean isFileExist() {
		return mFileExist;
	}

}
