/*
 * Reports device and platform facts read from android.os.Build, plus two feature checks that
 * always return true.
 */
package com.dalromex.calldirek2.util;

import android.os.Build;

/**
 * The device and platform the app runs on.
 */
public class VersionManager {

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getPlatformVersion() {
		return Build.VERSION.RELEASE;
	}

	public static int getApiLevel() {
		// SDK_INT is the platform API level as an int, suited to comparisons against
		// Build.VERSION_CODES.
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Text messages are part of every build of the app.
	 */
	public static boolean isMessagesSupported() {
		return true;
	}

	/**
	 * Call rates are asked from the provider's billing service in every build of the app.
	 */
	public static boolean isCheckRateSupported() {
		return true;
	}

}
