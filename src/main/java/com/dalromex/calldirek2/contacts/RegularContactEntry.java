/*
 * Holds one contact for a contacts list row; instances come only from create, because the
 * constructor is private.
 */
package com.dalromex.calldirek2.contacts;

import com.jalvatra.contacts.Contact;

/**
 * A row for one contact. No list of this build shows the rows, so the handler that would answer
 * their clicks, icons and menu is not kept.
 */
public class RegularContactEntry extends ContactEntry {

	private final Contact mContact;

	private RegularContactEntry(Contact contact) {
		mContact = contact;
	}

	public static RegularContactEntry create(Contact contact, IRegularContactEntryHandler handler) {
		return new RegularContactEntry(contact);
	}

	/**
	 * Returns the contact that was given to create.
	 */
	public Contact getContact() {
		return mContact;
	}

}
