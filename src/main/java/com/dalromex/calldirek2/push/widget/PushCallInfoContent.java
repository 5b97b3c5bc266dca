/*
 * Holds only the listener through which a push body reports the action chosen for a caller, each
 * of the three methods given the address and display name.
 */
package com.dalromex.calldirek2.push.widget;

/**
 * The missed-call push body. This build shows no missed-call push; the social push acts on its
 * buttons through the same listener.
 */
public class PushCallInfoContent {

	/**
	 * Told which action the user chose for the caller at the address.
	 */
	public interface PushCallInfoContentListener {
		void onMissedCallCall(String address, String displayName);

		void onMissedCallVideo(String address, String displayName);

		void onMissedCallSMS(String address, String displayName);
	}

}
