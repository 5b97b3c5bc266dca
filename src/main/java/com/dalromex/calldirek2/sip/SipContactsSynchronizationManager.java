package com.dalromex.calldirek2.sip;

import java.util.concurrent.CopyOnWriteArraySet;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.social.IOnSyncSocialContactsListener;

/**
 * Which phone numbers belong to users of the app, as the vippie_numbers table lists them, and
 * the screens that want to hear when a social contact changes.
 */
public class SipContactsSynchronizationManager {

	private final CopyOnWriteArraySet<IOnSyncSocialContactsListener> mSocialContactListeners = new CopyOnWriteArraySet<IOnSyncSocialContactsListener>();

	/**
	 * Brings a dialled number to the international form without a prefix, the form the table
	 * keeps: "+48 600 700 800", "0048600700800" and "011 48600700800" all give "48600700800", and
	 * a national "0600700800" takes the registration country's code in place of its 0.
	 */
	public static String prepareNumber(String number) {
		String digits = number.replaceAll("\\D", "");
		if (number.trim().startsWith("+")) {
			return digits;
		} else if (digits.startsWith("00")) {
			return digits.substring(2);
		} else if (digits.startsWith("011")) {
			return digits.substring(3);
		} else if (digits.startsWith("0")) {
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
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public void addSocialContactListener(IOnSyncSocialContactsListener listener) {
		mSocialContactListeners.add(listener);
	}

	public void removeSocialContactListener(IOnSyncSocialContactsListener listener) {
		mSocialContactListeners.remove(listener);
	}

}
