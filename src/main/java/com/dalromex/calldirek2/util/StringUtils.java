/*
 * Null-or-empty checks for strings and an MD5 hex digest helper.
 */
package com.dalromex.calldirek2.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmptyWhenTrimmed(String s) {
		// Whitespace-only input such as "  " counts as empty here but not in isNullOrEmpty.
		return s == null || s.trim().length() == 0;
	}

	/**
	 * @return the MD5 digest of the UTF-8 bytes of s, as 32 lower-case hex digits
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// Masking with 0xff turns a signed byte such as -1 into 255, which %02x prints as
				// "ff"; bytes below 16 get a leading zero.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
