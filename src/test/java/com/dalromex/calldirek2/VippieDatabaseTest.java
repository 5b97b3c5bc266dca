/*
 * Tests VippieDatabase's creation and upgrade by writing a database file by hand at an older
 * version and reopening it through VippieDatabase.open. Each test first releases the shared
 * database and deletes the file named "data" in the app's database directory, so it starts from
 * nothing. The first test checks a fresh create at version 14, then an upgrade from 10 that keeps
 * the contacts and call log rows. The second checks that an upgrade from 12 over a partial schema
 * ends at version 14 with empty tables.
 */
package com.dalromex.calldirek2;

import static org.junit.Assert.assertEquals;

import java.io.File;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VippieDatabaseTest {

	@Test
	public void databaseIsCreatedAndVersion10IsUpgradedWithItsData() {
		Context context = RuntimeEnvironment.getApplication();
		File file = context.getDatabasePath("data");
		// Releases the database before its file is deleted, so that no open connection is left on
		// it.
		VippieDatabase.release();
		SQLiteDatabase.deleteDatabase(file);
		VippieDatabase.open(context);
		assertEquals(14, VippieDatabase.getDatabase().getVersion());
		assertEquals(0, count(VippieDatabase.getDatabase(), "vippie_social"));
		VippieDatabase.release();

		SQLiteDatabase.deleteDatabase(file);
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL(VippieDatabase.DATABASE_CREATE_CONTACTS_TABLE);
		old.execSQL(VippieDatabase.DATABASE_CREATE_CALLLOG_TABLE);
		old.execSQL(VippieDatabase.DATABASE_CREATE_NUMBERS_TABLE);
		old.execSQL(VippieDatabase.DATABASE_CREATE_AVATART_TABLE);
		// messages is created without a login column; the later insert that names login succeeds
		// only if the upgrade added that column.
		old.execSQL("CREATE TABLE messages (id integer primary key autoincrement, address text not null, body text)");
		old.execSQL("INSERT INTO contacts (key, sip_number) VALUES (?, ?)", new Object[] { "7", "48600700800" });
		old.execSQL("INSERT INTO calllog (number, type, duration, display_name) VALUES (?, ?, ?, ?)", new Object[] { "48600700800", 1, 30, "Ann" });
		// Stamping the version as 10 makes the next open run the upgrade from 10 to 14.
		old.setVersion(10);
		old.close();

		VippieDatabase.open(context);
		SQLiteDatabase db = VippieDatabase.getDatabase();
		assertEquals(14, db.getVersion());
		assertEquals(1, count(db, "contacts"));
		assertEquals(1, count(db, "calllog"));
		db.execSQL("INSERT INTO messages (address, login) VALUES (?, ?)", new Object[] { "48600700800", "me" });
		assertEquals(0, count(db, "xmpp_messages") + count(db, "account") + count(db, "hub_contact") + count(db, "vippie_social"));
	}

	@Test
	public void aFailedUpgradeStepRebuildsTheTablesAtTheNewVersion() {
		Context context = RuntimeEnvironment.getApplication();
		File file = context.getDatabasePath("data");
		VippieDatabase.release();
		SQLiteDatabase.deleteDatabase(file);
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL(VippieDatabase.DATABASE_CREATE_CONTACTS_TABLE);
		// Only the contacts table exists at version 12; after reopening, messages and
		// vippie_social must exist and be empty, since counting them would throw otherwise.
		old.setVersion(12);
		old.close();

		VippieDatabase.open(context);
		SQLiteDatabase db = VippieDatabase.getDatabase();
		assertEquals(14, db.getVersion());
		assertEquals(0, count(db, "messages") + count(db, "vippie_social"));
	}

	private static int count(SQLiteDatabase db, String table) {
		// COUNT(*) always returns exactly one row, so moveToFirst needs no check; an unknown table
		// makes rawQuery throw.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

}
