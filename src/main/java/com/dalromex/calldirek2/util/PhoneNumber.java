/*
 * Strips a phone number down to digits and plus signs; null returns null.
 */
package com.dalromex.calldirek2.util;

public class PhoneNumber {
	
	public static String normalize(String phoneNumber) {
		return phoneNumber == null ? null : phoneNumber.replaceAll("[^\\d\\+]", "");
	}

}
