package com.jalvatra.pjsipwrapper;

/**
 * Stand-in for the native engine's audio controls (pjsip), which can't be had here: it keeps the
 * microphone, speaker and Bluetooth switches that a real engine applies to its sound device.
 */
public class PJSIPAudio {

	private static boolean sMuted;
	private static boolean sSpeaker;
	private static boolean sBluetooth;

	public static synchronized void setMute(boolean on) {
		sMuted = on;
	}

	public static synchronized boolean isMuted() {
		return sMuted;
	}

	public static synchronized void setSpeaker(boolean on) {
		sSpeaker = on;
	}

	public static synchronized boolean isSpeakerEnable() {
		return sSpeaker;
	}

	public static synchronized void setBluetoothEnable(boolean on) {
		sBluetooth = on;
	}

}
