/*
 * Maps the platform key sent in a social push to a small platform id: the key's position in a
 * fixed list.
 */
package com.dalromex.calldirek2.push;

import java.util.Arrays;
import java.util.List;

/**
 * The pushes the app shows beside its own popups.
 */
public class VippiePushNotification {

	/**
	 * A push telling that a social contact is on the app too, from the platform named by its "os".
	 */
	public static class SocialPushNotification {

		/** By platform id: android ("and", as the app names itself), iphone, bb, symbian, pc. */
		private static final List<String> PLATFORM_KEYS = Arrays.asList("and", "ios", "bb", "sym", "pc");

		/**
		 * @return the platform id of the key, 0 to 4, or -1 for a key of no known platform
		 */
		public static int getPlatrofmFromKey(String key) {
			// indexOf gives the position, so "ios" is 1, and -1 for null or an unknown key.
			return PLATFORM_KEYS.indexOf(key);
		}

	}

}
