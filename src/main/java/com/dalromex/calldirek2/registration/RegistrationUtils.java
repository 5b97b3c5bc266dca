/*
 * Static helpers for registration input: a random password generator that retries until its own
 * checker accepts the result, and validators for numeric codes and letter-digit usernames.
 */
package com.dalromex.calldirek2.registration;

import java.security.SecureRandom;
import java.util.Random;

public class RegistrationUtils {

	private static final int UPPER_CODE_VALUE = 9999;
	private static final int LOWER_CODE_VALUE = 1000;

	public static String generatePass() {
		String pass;
		String chars1 = "abcdefghijklmnopqrstuwxyz";
		String chars2 = "ABCDEFGHIJKLMNOPQRSTUWXYZ";
		// Digits appear twice, so of the 70 pool characters each digit is drawn with chance 2/70
		// and each letter with 1/70.
		String digits = "12345678901234567890";
		String chars = chars1 + digits + chars2;
		Random generator = new SecureRandom();
		int i, cnt = 0;
		// Each 13-character draw is discarded whole and redrawn until it holds an uppercase
		// letter, a lowercase letter and a digit.
		do {
			pass = "";
			for (i = 0; i < 13; i++) {
				int max = chars.length();
				int idx = generator.nextInt(max);
				pass += chars.charAt(idx);
			}
			cnt++;
		} while (!isPassOk(pass));
		System.out.println("pass generation count " + cnt);
		return pass;
	}

	public static boolean isPassOk(String pass) {
		boolean caps = false;
		for (char i : pass.toCharArray()) {
			if (Character.isUpperCase(i)) {
				caps = true;
				break;
			}
		}
		boolean letters = false;
		for (char i : pass.toCharArray()) {
			if (Character.isLowerCase(i)) {
				letters = true;
				break;
			}
		}
		boolean number = false;
		for (char i : pass.toCharArray()) {
			if (Character.isDigit(i)) {
				number = true;
				break;
			}
		}
		return caps && letters && number;
	}

	public static boolean isCodeValid(String code) {

		// A null or non-numeric code leaves 0, which fails the range; "1234" passes, while "0999"
		// parses to 999 and fails.
		int codeValue = 0;
		try {
			codeValue = Integer.parseInt(code);
		} catch (Exception e) {
		}

		return codeValue >= LOWER_CODE_VALUE && codeValue <= UPPER_CODE_VALUE;

	}


	public static boolean containsOnlyLetersAndNumbers(String word) {
		// The first character must be a letter, so "a1" matches but "1a" or an empty string does
		// not.
		return word.matches("[a-zA-Z][a-zA-Z0-9]*");
	}
}
