package com.jalvatra.pjsipwrapper;

import android.media.AudioManager;

/**
 * Stand-in for the native engine's table of per-device audio quirks (pjsip), which can't be had
 * here: every device gets the plain entry, with no hacks, audio focus taken and in-call mode.
 */
public class PJSIPAudioDevices {

	public static class Configuration {

		/**
		 * @param id 1 in-call mode first, 2 a short tone on the call stream, 4 leave the mute
		 * states alone
		 */
		public boolean isHackEnabled(int id) {
			return false;
		}

		public boolean isAudioFocusEnabled() {
			return true;
		}

		/**
		 * @return the AudioManager mode for calls
		 */
		public int getAudioMode() {
			return AudioManager.MODE_IN_CALL;
		}

		@Override
		public String toString() {
			return "plain device: no hacks, audio focus, mode " + getAudioMode();
		}
	}

	public static Configuration getConfigurationForThisDevice() {
		return new Configuration();
	}

}
