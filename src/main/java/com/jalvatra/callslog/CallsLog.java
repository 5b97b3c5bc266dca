/*
 * Reads every row's number and call type from the calllog table into an array of CallsLogEntry,
 * and closes the cursor even when reading fails.
 */
package com.jalvatra.callslog;

import android.database.Cursor;

import com.dalromex.calldirek2.VippieDatabase;

/**
 * The app's call log, the calllog table.
 */
public class CallsLog {

	/**
	 * @return every call, newest first
	 */
	public CallsLogEntry[] getNumbers() {
		Cursor cursor = VippieDatabase.getDatabase().query(VippieDatabase.TABLE_CALLLOG,
				new String[] { VippieDatabase.KEY_CALLOG_NUMBER, VippieDatabase.KEY_CALLOG_TYPE }, null, null, null, null,
				VippieDatabase.KEY_CALLOG_ID + " DESC");
		try {
			CallsLogEntry[] entries = new CallsLogEntry[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++) {
				// Column indexes 0 and 1 follow the projection order: number, then type.
				entries[i] = new CallsLogEntry(cursor.getString(0), cursor.getInt(1));
			}
			return entries;
		} finally {
			cursor.close();
		}
	}

}
