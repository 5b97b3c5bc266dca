package com.dalromex.calldirek2.contacts;

import com.jalvatra.contacts.Contact;

/**
 * A row for one contact; its handler answers the row's clicks, icons and menu.
 */
public class RegularContactEntry extends ContactEntry {

	private final Contact mContact;
	private final IRegularContactEntryHandler mHandler;

	private RegularContactEntry(Contact contact, IRegularContactEntryHandler handler) {
		mContact = contact;
		mHandler = handler;
	}

	public static RegularContactEntry create(Contact contact, IRegularContactEntryHandler handler) {
		return new RegularContactEntry(contact, handler);
	}

	public Contact getContact() {
		return mContact;
	}

}
