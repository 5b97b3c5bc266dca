/*
 * Reads the phone's address book through the contacts content provider: all contacts with numbers
 * at once, a single number's owner, or a contact's photo. fetch() turns the one-row-per-number
 * result into one Contact per contact id. fetch(number, fromSipUri) always returns a Contact, so
 * callers need no null check, and it marks numbers found in no contact with id -1.
 */
package com.jalvatra.contacts;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import com.dalromex.calldirek2.util.IImageRepository;

/**
 * The phone's address book.
 */
public class ContactsRepository {

	private final ContentResolver mResolver;

	public ContactsRepository(Context context) {
		mResolver = context.getContentResolver();
	}

	/**
	 * @return every contact that has a phone number, with its numbers, by name; null when the
	 * address book can't be read
	 */
	public Contact[] fetch() {
		// Each row is one phone number, so a contact with three numbers appears in three rows,
		// ordered by display name.
		Cursor cursor = mResolver.query(Phone.CONTENT_URI, new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null,
				null, Phone.DISPLAY_NAME);
		if (cursor == null) {
			return null;
		}
		// LinkedHashMap keeps the order in which ids first appear, which is the name order of the
		// query.
		Map<Long, String> names = new LinkedHashMap<Long, String>();
		Map<Long, List<Contact.Phone>> phones = new LinkedHashMap<Long, List<Contact.Phone>>();
		try {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				if (!names.containsKey(id)) {
					names.put(id, cursor.getString(1));
					phones.put(id, new ArrayList<Contact.Phone>());
				}
				// E.g. rows (7, Ann, 111), (7, Ann, 222), (3, Bob, 555) give Ann with two phones,
				// then Bob with one. Two contacts with the same name stay apart because the key is
				// the id.
				phones.get(id).add(new Contact.Phone(cursor.getString(2)));
			}
		} finally {
			cursor.close();
		}
		List<Contact> contacts = new ArrayList<Contact>();
		for (Map.Entry<Long, String> name : names.entrySet()) {
			List<Contact.Phone> numbers = phones.get(name.getKey());
			contacts.add(new Contact(name.getKey(), name.getValue(), numbers.toArray(new Contact.Phone[numbers.size()])));
		}
		return contacts.toArray(new Contact[contacts.size()]);
	}

	/**
	 * @param fromSipUri whether number is a SIP address ("sip:123@host"), whose user part is the
	 * number
	 * @return the contact with that number, or one with id -1 and no name that holds the number
	 */
	public Contact fetch(String number, boolean fromSipUri) {
		if (fromSipUri) {
			// E.g. "sips:123@host;transport=tcp" becomes "123": the scheme is dropped, then
			// everything from the first @ on.
			number = number.replaceFirst("^sips?:", "").replaceFirst("@.*", "");
		}
		Contact.Phone[] phone = { new Contact.Phone(number) };
		// Uri.encode keeps characters such as + or # from breaking the lookup path.
		Cursor cursor = mResolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// Only the first match is used, and the result keeps the looked-up number
					// rather than the contact's own numbers.
					return new Contact(cursor.getLong(0), cursor.getString(1), phone);
				}
			} finally {
				cursor.close();
			}
		}
		return new Contact(-1, null, phone);
	}

	/**
	 * @return the address book's screen for a new contact
	 */
	public Intent requestAddNew() {
		return new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
	}

	/**
	 * Photos are read at once, so the callback is never needed here.
	 * @return the contact's photo, null when it has none
	 */
	public Bitmap getContactPhoto(Contact contact, IImageRepository.IImageRepositoryCallback<Contact> callback) {
		// Negative ids mark numbers that are in no contact, so there is no address book entry to
		// read a photo from.
		if (contact.getId() < 0) {
			return null;
		}
		InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(mResolver,
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getId()));
		return photo == null ? null : BitmapFactory.decodeStream(photo);
	}

}
