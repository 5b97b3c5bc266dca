/*
 * Finds out which phone numbers and chat contacts belong to app users, and caches the answers in
 * the local database. Numbers go through prepareNumber before being stored, so every lookup must
 * pass a number prepared the same way. Numbers are stored from the user search's callbacks. Social
 * contacts are stored from a JSON answer passed in, after which each listener hears of each login
 * in it.
 */
package com.dalromex.calldirek2.sip;

import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.features.search.CheckNumberForVippie;
import com.dalromex.calldirek2.features.search.FoundUser;
import com.dalromex.calldirek2.features.search.INumberSearch;
import com.dalromex.calldirek2.service.social.database.VippieSocialDAO;
import com.dalromex.calldirek2.social.IOnSyncSocialContactsListener;
import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

/**
 * Which phone numbers and chat contacts belong to users of the app: the address book's numbers
 * are looked up with the user search into the vippie_numbers table, and the social service's
 * answer to the chat contacts goes into vippie_social, which the screens that listen hear of.
 */
public class SipContactsSynchronizationManager {

	/**
	 * Copy-on-write, so listeners may be added or removed while a notification loop runs.
	 */
	private final CopyOnWriteArraySet<IOnSyncSocialContactsListener> mSocialContactListeners = new CopyOnWriteArraySet<IOnSyncSocialContactsListener>();

	/**
	 * Brings a dialled number to the international form without a prefix, the form the table
	 * keeps: "+48 600 700 800", "0048600700800" and "011 48600700800" all give "48600700800", and
	 * a national "0600700800" takes the registration country's code in place of its 0.
	 */
	public static String prepareNumber(String number) {
		String digits = number.replaceAll("\\D", "");
		// The plus sign is tested on the raw text because stripping non-digits drops it; "00" and
		// "011" are tested before the lone "0", which they also start with.
		if (number.trim().startsWith("+")) {
			return digits;
		} else if (digits.startsWith("00")) {
			return digits.substring(2);
		} else if (digits.startsWith("011")) {
			return digits.substring(3);
		} else if (digits.startsWith("0")) {
			// An empty stored country leaves just the digits after the 0.
			return VippieApplication.getSettings().getRegistrationCountry() + digits.substring(1);
		}
		return digits;
	}

	public boolean isVippieNumber(String preparedNumber) {
		return getVippieLoginForNumber(preparedNumber) != null;
	}

	/**
	 * @return the SIP login of the app's user with this number, null when none has it
	 */
	public String getVippieLoginForNumber(String preparedNumber) {
		SQLiteDatabase db = VippieDatabase.getDatabase();
		Cursor cursor = db.query(VippieDatabase.TABLE_VIPPIE_NUMBERS, new String[] { VippieDatabase.KEY_NUMBERS_VIPPIE_NUMBER },
				VippieDatabase.KEY_NUMBERS_PHONE_NUMBER + " = ?", new String[] { preparedNumber }, null, null, null);
		try {
			// Only the first matching row is read; no row gives null.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Looks up every number of the address book with the user search, each on the search's own
	 * thread, and keeps the login of each app user found for the number.
	 */
	public void synchronizeNumbers() {
		Contact[] contacts = VippieApplication.getContactsRepository().fetch();
		// With no contact list there is nothing to look up.
		if (contacts == null) {
			return;
		}
		for (Contact contact : contacts) {
			for (Contact.Phone phone : contact.getPhones()) {
				// Final so that the anonymous callback below can store the result under the same
				// prepared number.
				final String preparedNumber = prepareNumber(phone.getNumber());
				new CheckNumberForVippie(new INumberSearch() {
					@Override
					public void onSearchStart() {
					}

					@Override
					public void onSearchEnd() {
					}

					@Override
					public void onFoundVippieByNb(FoundUser fUser) {
						// Only a found user changes the table; a number that is no longer found
						// keeps any row stored before.
						storeVippieNumber(preparedNumber, String.valueOf(fUser.getLogin()));
					}

					@Override
					public void onNotFoundVippieByNb(String phoneNumber) {
					}
				}).checkForVippie(preparedNumber);
			}
		}
	}

	private void storeVippieNumber(String preparedNumber, String login) {
		SQLiteDatabase db = VippieDatabase.getDatabase();
		ContentValues values = new ContentValues();
		values.put(VippieDatabase.KEY_NUMBERS_PHONE_NUMBER, preparedNumber);
		values.put(VippieDatabase.KEY_NUMBERS_VIPPIE_NUMBER, login);
		// Update first and insert only when no row has the number, so repeated lookups keep one
		// row per number.
		if (db.update(VippieDatabase.TABLE_VIPPIE_NUMBERS, values, VippieDatabase.KEY_NUMBERS_PHONE_NUMBER + " = ?",
				new String[] { preparedNumber }) == 0) {
			db.insert(VippieDatabase.TABLE_VIPPIE_NUMBERS, null, values);
		}
	}

	/**
	 * Keeps the chat contacts that the social service names as app users, from its answer to the
	 * contacts sent: a JSON array of their sid, login ("l") and platform ("os"). Any other answer,
	 * such as an error code, changes nothing.
	 */
	public void synchronizeSocialContacts(String response) {
		JSONArray users;
		try {
			users = new JSONArray(response);
		} catch (JSONException e) {
			Log.d("No app users among the chat contacts: " + response);
			return;
		}
		SQLiteDatabase db = VippieDatabase.getDatabase();
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.optJSONObject(i);
			String jid = user.optString("sid");
			String vippieNumber = user.optString("l");
			String os = user.optString("os");
			// Same update-then-insert pattern as for numbers: a false result from the update leads
			// to an insert.
			if (!VippieSocialDAO.updateVippieSocial(db, jid, vippieNumber, os)) {
				VippieSocialDAO.insertVippieSocial(db, jid, vippieNumber, os);
			}
			for (IOnSyncSocialContactsListener listener : mSocialContactListeners) {
				// Listeners get one call per user in the answer, with its login, even when the row
				// was only updated.
				listener.notifyContactChanged(vippieNumber);
			}
		}
	}

	public void addSocialContactListener(IOnSyncSocialContactsListener listener) {
		mSocialContactListeners.add(listener);
	}

	public void removeSocialContactListener(IOnSyncSocialContactsListener listener) {
		mSocialContactListeners.remove(listener);
	}

}
