/*
 * Holds a contact's id, name and phone numbers, plus a free tag slot that a list can set. Each
 * number can be turned into a SIP address on the account's server.
 */
package com.jalvatra.contacts;

import com.jalvatra.sip.SipUri;

/**
 * A person from the phone's address book, or a number that is in none (a negative id).
 */
public class Contact {

	public static class Phone {

		private final String mNumber;

		public Phone(String number) {
			mNumber = number;
		}

		public String getNumber() {
			return mNumber;
		}

		/**
		 * @return the number as an address on the user's own SIP server
		 */
		public SipUri getUri() {
			// An empty host makes SipUri use the account's SIP server, so "123" becomes sip:123@
			// on that server, shown under the number itself.
			return SipUri.create(mNumber, "", mNumber, "");
		}
	}

	private final long mId;
	private final String mDisplayName;
	private final Phone[] mPhones;
	private Object mTag;

	public Contact(long id, String displayName, Phone[] phones) {
		mId = id;
		mDisplayName = displayName;
		mPhones = phones;
	}

	public long getId() {
		return mId;
	}

	/**
	 * @return the name in the address book, null for a number that is in none
	 */
	public String getDisplayName() {
		return mDisplayName;
	}

	public Phone[] getPhones() {
		return mPhones;
	}

	/**
	 * @return the number the contact is reached at, null when it has none
	 */
	public Phone getCurrentPhone() {
		// Takes the first of the phones, so the array's order decides which number is returned.
		return mPhones.length > 0 ? mPhones[0] : null;
	}

	public Object getTag() {
		return mTag;
	}

	/**
	 * Lets a list mark where the contact came from.
	 */
	public void setTag(Object tag) {
		mTag = tag;
	}

}
