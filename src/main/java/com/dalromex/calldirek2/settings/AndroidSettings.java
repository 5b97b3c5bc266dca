package com.dalromex.calldirek2.settings;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvatra.settings.Settings;

/**
 * The app settings, kept in their own shared preferences. Every key and its default is listed
 * here and nowhere else.
 */
public class AndroidSettings implements Settings {

	private static final String PREFERENCES_NAME = "settings";

	private static final Map<String, Object> DEFAULTS = new HashMap<String, Object>();

	static {
		DEFAULTS.put("was_intro", false);
		DEFAULTS.put("settings_key_first_run", true);
		DEFAULTS.put("settings_key_registered", false);
		DEFAULTS.put("settings_key_user_name", "");
		DEFAULTS.put("settings_key_password", "");
		DEFAULTS.put("settings_key_display_name", "");
		DEFAULTS.put("settings_key_country_code", "");
		DEFAULTS.put("settings_key_registration_number", "");
		DEFAULTS.put("settings_key_complex_connection_info", "");
		DEFAULTS.put("settings_key_sip_server", "sip.voip-service.example");
		DEFAULTS.put("settings_key_sip_port", "5060");
		DEFAULTS.put("settings_key_auth_user_name", "");
		DEFAULTS.put("settings_key_outbound_proxy", "");
		DEFAULTS.put("settings_key_bluetooth", false);
	}

	private final SharedPreferences mPreferences;

	public AndroidSettings(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public SettingsEditor getEditor() {
		return new SettingsEditor(mPreferences, DEFAULTS);
	}

	public boolean isRegistered() {
		return getBoolean("settings_key_registered");
	}

	public boolean wasIntroShown() {
		return getBoolean("was_intro");
	}

	@Override
	public String getUserName() {
		return getString("settings_key_user_name");
	}

	@Override
	public String getPassword() {
		return getString("settings_key_password");
	}

	@Override
	public String getRegistrationNumber() {
		return getString("settings_key_registration_number");
	}

	@Override
	public String getRegistrationCountry() {
		return getString("settings_key_country_code");
	}

	public String getSipServer() {
		return getString("settings_key_sip_server");
	}

	public int getSipPort() {
		return Integer.parseInt(getString("settings_key_sip_port"));
	}

	/**
	 * @return the name to authenticate with, "" to use the user name
	 */
	public String getAuthUserName() {
		return getString("settings_key_auth_user_name");
	}

	/**
	 * @return the proxy every request goes through, "" for none
	 */
	public String getOutboundProxy() {
		return getString("settings_key_outbound_proxy");
	}

	public boolean isBluetoothEnable() {
		return getBoolean("settings_key_bluetooth");
	}

	private String getString(String key) {
		return (String) read(mPreferences, DEFAULTS, key);
	}

	private boolean getBoolean(String key) {
		return (Boolean) read(mPreferences, DEFAULTS, key);
	}

	/**
	 * The stored value of a key, else its default ("" for a key with none).
	 */
	static Object read(SharedPreferences preferences, Map<String, Object> defaults, String key) {
		Object def = defaults.containsKey(key) ? defaults.get(key) : "";
		if (def instanceof Boolean) {
			return preferences.getBoolean(key, (Boolean) def);
		}
		return preferences.getString(key, (String) def);
	}

}
