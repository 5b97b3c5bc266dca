/*
 * Reads the app settings from a private shared-preferences file, falling back to a fixed table of
 * defaults, and hands out SettingsEditor objects for changing them. The type of each default
 * decides how its key is read: a Boolean default reads a boolean, and anything else reads text.
 * Numeric settings such as ports are stored as text and parsed by their getter. The static read
 * method is shared with SettingsEditor, so both resolve missing values the same way.
 */
package com.dalromex.calldirek2.settings;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.jalvatra.settings.Settings;

/**
 * The app settings, kept in their own shared preferences. Every key and its default is listed
 * here and nowhere else.
 */
public class AndroidSettings implements Settings {

	/**
	 * Name of the preferences file opened in MODE_PRIVATE; SettingsEditor copies its values to and
	 * from any other preferences passed to it.
	 */
	private static final String PREFERENCES_NAME = "settings";

	/**
	 * Maps each key to its default value. A key's stored value must have the same type as its
	 * default, because read() picks getBoolean or getString from the default, and
	 * SharedPreferences throws ClassCastException when the stored type differs. Numeric values are
	 * kept as strings, for example "5060" for the SIP port.
	 */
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
		DEFAULTS.put("settings_key_auto_answer_audio", false);
		DEFAULTS.put("settings_key_auto_answer_video", false);
		DEFAULTS.put("settings_key_push_notifications", true);
		DEFAULTS.put("settings_key_popup_notification", true);
		DEFAULTS.put("settings_key_buttons_vibration", false);
		DEFAULTS.put("settings_key_dialpad_tone", true);
		DEFAULTS.put("settings_use_vippie_ringtone", true);
		DEFAULTS.put("settings_key_ringtone", "content://settings/system/ringtone");
		DEFAULTS.put("settings_use_vippie_sms_ring", true);
		DEFAULTS.put("settings_sms_key_ringtone", "content://settings/system/notification_sound");
		DEFAULTS.put("settings_key_callthru_enabled", false);
		DEFAULTS.put("settings_key_callthru_number", "");
		DEFAULTS.put("settings_key_default_call", "1");
		DEFAULTS.put("settings_key_native_call_mode", "0");
		DEFAULTS.put("settings_key_transport", "UDP");
		DEFAULTS.put("settings_key_call_security_mode", "0");
		DEFAULTS.put("settings_key_dtmf_mode", "0");
		DEFAULTS.put("settings_key_message_type", "0");
		DEFAULTS.put("settings_disable_auto_server", false);
		DEFAULTS.put("settings_key_stun_mode", "0");
		DEFAULTS.put("settings_key_stun_server", "");
		DEFAULTS.put("settings_key_enabled_ice", false);
		DEFAULTS.put("settings_key_enabled_turn", false);
		DEFAULTS.put("settings_key_turn_server", "");
		DEFAULTS.put("settings_key_turn_realm", "");
		DEFAULTS.put("settings_key_turn_username", "");
		DEFAULTS.put("settings_key_turn_password", "");
		DEFAULTS.put("settings_key_voice", "");
		DEFAULTS.put("settings_key_video_bps", "256");
		DEFAULTS.put("settings_key_video_res", "352x288");
		DEFAULTS.put("settings_key_video_fps", "15");
		DEFAULTS.put("settings_key_sip_presence", "2");
		DEFAULTS.put("settings_key_sip_presence_status", "");
		DEFAULTS.put("settings_key_sip_presence_publish_method", "PUBLISH");
		DEFAULTS.put("settings_key_xmpp_user_name", "");
		DEFAULTS.put("settings_key_xmpp_password", "");
		DEFAULTS.put("settings_key_xmpp_server_list", "xmpp.voip-service.example");
		DEFAULTS.put("settings_key_xmpp_server", "xmpp.voip-service.example");
		DEFAULTS.put("settings_key_xmpp_port", "5222");
		DEFAULTS.put("settings_key_xmpp_service", "");
		DEFAULTS.put("settings_key_xmpp_presence", "2");
		DEFAULTS.put("settings_key_xmpp_presence_status", "");
	}

	private final SharedPreferences mPreferences;

	public AndroidSettings(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public SettingsEditor getEditor() {
		// Each call gives a new editor with its own pending values, so two editors never see each
		// other's changes before commit.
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
		// The stored text must be a decimal integer, else Integer.parseInt throws
		// NumberFormatException; with nothing stored, the default "5060" gives 5060.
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

	@Override
	public String getDisplayName() {
		return getString("settings_key_display_name");
	}

	@Override
	public String getSipPresenceStatus() {
		return getString("settings_key_sip_presence_status");
	}

	@Override
	public boolean isButtonsVibrationEnabled() {
		return getBoolean("settings_key_buttons_vibration");
	}

	@Override
	public boolean isDialpadButtonsToneEnabled() {
		return getBoolean("settings_key_dialpad_tone");
	}

	/**
	 * Whether a message that arrives while no chat screen shows pops up a notification.
	 */
	public boolean isPopUpNotificationEnabled() {
		return getBoolean("settings_key_popup_notification");
	}

	/**
	 * The app's own chat account (PREDEFINED), as the settings_key_xmpp_* settings describe it.
	 */
	public XmppAccount createXmppAccount() {
		// Each value is read at this call. Port and presence are stored as text and parsed, so a
		// non-numeric value throws NumberFormatException, as in getSipPort.
		XmppAccount account = XmppAccount.createDefaultAccount(XmppAccount.XmppAccountType.PREDEFINED);
		account.setLogin(getString("settings_key_xmpp_user_name"));
		account.setPassword(getString("settings_key_xmpp_password"));
		account.setHost(getString("settings_key_xmpp_server"));
		account.setPort(Integer.parseInt(getString("settings_key_xmpp_port")));
		account.setServiceName(getString("settings_key_xmpp_service"));
		account.setPresence(Integer.parseInt(getString("settings_key_xmpp_presence")));
		account.setPresenceStatus(getString("settings_key_xmpp_presence_status"));
		return account;
	}

	private String getString(String key) {
		// Only for keys whose default is text: a key with a Boolean default comes back as a
		// Boolean, and the cast throws ClassCastException. A key missing from DEFAULTS reads as
		// the stored text or "".
		return (String) read(mPreferences, DEFAULTS, key);
	}

	private boolean getBoolean(String key) {
		// Only for keys whose default is a Boolean; a key with a text default or no default yields
		// a String, and the cast throws ClassCastException.
		return (Boolean) read(mPreferences, DEFAULTS, key);
	}

	/**
	 * The stored value of a key, else its default ("" for a key with none).
	 */
	static Object read(SharedPreferences preferences, Map<String, Object> defaults, String key) {
		// A key not in the table gets "" and so is always read as text. For example, with nothing
		// stored, "settings_key_bluetooth" returns false and "settings_key_sip_port" returns
		// "5060".
		Object def = defaults.containsKey(key) ? defaults.get(key) : "";
		if (def instanceof Boolean) {
			return preferences.getBoolean(key, (Boolean) def);
		}
		return preferences.getString(key, (String) def);
	}

}
