/*
 * Counts a contact's numbers of one kind.
 */
package com.dalromex.calldirek2.contacts;

import com.jalvatra.contacts.Contact;

/**
 * Counts of a contact's numbers.
 */
public class ContactNumbers {

	/**
	 * Phone numbers, the one kind of number the address book gives.
	 */
	public static final int KIND_PHONE = 1;

	public static int getNumbersCount(Contact contact, int kind) {
		// Any kind other than KIND_PHONE counts 0; for phones it is the length of getPhones.
		return kind == KIND_PHONE ? contact.getPhones().length : 0;
	}

}
