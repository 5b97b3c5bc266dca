/*
 * Advanced SIP settings that a build can hide, each tied to one preference key and one mask bit.
 */
package com.dalromex.calldirek2.settings;

import android.preference.Preference;
import android.preference.PreferenceScreen;

/**
 * Fields of the settings screen that a build may leave out.
 */
public class SettingField {

	/**
	 * The advanced SIP fields. Each owns one bit of a build's mask of the fields it shows.
	 */
	public enum SipAdvancedField {
		TRANSPORT("settings_key_transport"),
		OUTBOUND_PROXY("settings_key_outbound_proxy"),
		CALL_SECURITY_MODE("settings_key_call_security_mode"),
		DTMF_MODE("settings_key_dtmf_mode"),
		STUN_MODE("settings_key_stun_mode"),
		STUN_SERVER("settings_key_stun_server"),
		ICE("settings_key_enabled_ice"),
		TURN("settings_key_enabled_turn");

		private final String mKey;

		private SipAdvancedField(String key) {
			mKey = key;
		}

		public int getBitPosition() {
			// Returns the bit's value, 1 shifted left by the ordinal: TRANSPORT gives 1,
			// OUTBOUND_PROXY 2 and TURN 128. Reordering or inserting constants therefore changes
			// every mask built from them.
			return 1 << ordinal();
		}

		/**
		 * Takes the field off the screen, wherever it is nested.
		 */
		public void removeField(PreferenceScreen ps) {
			Preference p = ps.findPreference(mKey);
			// findPreference returns null when the key is absent, so removing a field that is
			// already gone, or was never shown, does nothing.
			if (p != null) {
				p.getParent().removePreference(p);
			}
		}
	}

}
