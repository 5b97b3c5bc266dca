/*
 * Collects setting changes in a pending map and writes them to the store in one commit. Reads
 * through an editor see pending values first, then stored ones, then defaults. Loading from other
 * preferences and resetting also only fill the pending map; only saveToPreferences writes at once.
 */
package com.dalromex.calldirek2.settings;

import java.util.HashMap;
import java.util.Map;

import android.content.SharedPreferences;

/**
 * One edit of the app settings: values set through get(key) stay pending until commit() writes
 * them to the store. A key is boolean or text, as its default in AndroidSettings says.
 */
public class SettingsEditor {

	/**
	 * One setting as seen through the editor: its pending value, else its stored one.
	 */
	public class Entry {

		private final String mKey;

		private Entry(String key) {
			mKey = key;
		}

		public void setValue(String value) {
			// A boolean key turns the text into a Boolean with Boolean.valueOf, so only "true", in
			// any letter case, gives true, and "yes" gives false.
			mPending.put(mKey, isBoolean(mKey) ? Boolean.valueOf(value) : value);
		}

		public void setValue(boolean value) {
			// A text key stores "true" or "false".
			mPending.put(mKey, isBoolean(mKey) ? value : String.valueOf(value));
		}

		public String getValue() {
			// Booleans come back as "true" or "false"; a key with no pending value, no stored
			// value and no default reads as "".
			return String.valueOf(read(mKey));
		}

	}

	private final SharedPreferences mStore;
	private final Map<String, Object> mDefaults;
	private final Map<String, Object> mPending = new HashMap<String, Object>();

	SettingsEditor(SharedPreferences store, Map<String, Object> defaults) {
		mStore = store;
		mDefaults = defaults;
	}

	public Entry get(String key) {
		return new Entry(key);
	}

	public void commit() {
		SharedPreferences.Editor editor = mStore.edit();
		put(editor, mPending);
		editor.commit();
		// Pending values are dropped only after the write, so later reads through this editor come
		// from the store.
		mPending.clear();
	}

	/**
	 * Copies every setting into the given preferences, so that a preference screen shows them.
	 */
	public void saveToPreferences(SharedPreferences preferences) {
		Map<String, Object> values = new HashMap<String, Object>();
		for (String key : mDefaults.keySet()) {
			// read() puts pending values ahead of stored ones, so uncommitted changes are copied
			// too; only keys that have a default are copied.
			values.put(key, read(key));
		}
		SharedPreferences.Editor editor = preferences.edit();
		put(editor, values);
		editor.commit();
	}

	/**
	 * Takes every setting from the given preferences as a pending value.
	 */
	public void loadFromPreferences(SharedPreferences preferences) {
		for (String key : mDefaults.keySet()) {
			if (isBoolean(key)) {
				// A key absent from the given preferences keeps its current value, now as a
				// pending one.
				mPending.put(key, preferences.getBoolean(key, (Boolean) read(key)));
			} else {
				mPending.put(key, preferences.getString(key, (String) read(key)));
			}
		}
	}

	/**
	 * Sets every setting back to its default as a pending value.
	 */
	public void resetToDefaults() {
		// Nothing is stored until commit(); the defaults map itself is only read.
		mPending.putAll(mDefaults);
	}

	private boolean isBoolean(String key) {
		return mDefaults.get(key) instanceof Boolean;
	}

	private Object read(String key) {
		if (mPending.containsKey(key)) {
			return mPending.get(key);
		}
		return AndroidSettings.read(mStore, mDefaults, key);
	}

	private static void put(SharedPreferences.Editor editor, Map<String, Object> values) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getValue() instanceof Boolean) {
				editor.putBoolean(e.getKey(), (Boolean) e.getValue());
			} else {
				editor.putString(e.getKey(), (String) e.getValue());
			}
		}
	}

}
