/*
 * Manages the vippie_social table, which holds at most one row per jid with its vippie number and
 * OS. create and drop handle the schema. The other methods insert, update, list and delete rows.
 * Every method except drop first checks that the database is non-null and open.
 */
package com.dalromex.calldirek2.service.social.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class VippieSocialDAO {
	private static void sanityCheck(SQLiteDatabase db) {
		if (db!=null && db.isOpen()) {
			// OK
		}
		else {
			throw new IllegalStateException("HubContactDAO: sanity check failed!");
		}
	}

	public static void create(SQLiteDatabase db) {
		sanityCheck(db);
		// The unique constraint on jid makes a second insert for the same jid fail. account_id is
		// never filled by this class.
		String sql = "CREATE TABLE vippie_social (id integer primary key autoincrement, jid text not null unique, vippie_number text, vippie_os text, account_id integer);";
		db.execSQL(sql);
	}

	public static boolean insertVippieSocial(SQLiteDatabase db, String jid, String vippieNumber, String vippieOs) {
		sanityCheck(db);

		boolean result = false;

		ContentValues values = new ContentValues();

		values.put("jid", jid);
		values.put("vippie_number", vippieNumber);
		values.put("vippie_os", vippieOs);
		// db.insert returns -1 on failure, for example on a duplicate jid, so any id of 0 or more
		// counts as success.
		long id = db.insert("vippie_social", null, values);

		result = (id >= 0);

		return result;
	}

	public static boolean updateVippieSocial(SQLiteDatabase db, String jid, String vippieNumber, String vippieOs) {
		sanityCheck(db);

		boolean result = false;

		ContentValues values = new ContentValues();

		values.put("vippie_number", vippieNumber);
		values.put("vippie_os", vippieOs);
		// The result is false when no row has this jid, because update then changes zero rows.
		int ret = db.update("vippie_social", values, "jid = ?", new String[] {jid});
		result = (ret > 0);

		return result;
	}

	public static Cursor getAllSocialVippieJIDs(SQLiteDatabase db){
		sanityCheck(db);
		String sql = "SELECT * FROM vippie_social";
		// The caller owns the returned cursor and must close it.
		Cursor cursor = db.rawQuery(sql, new String[] {});

		return cursor;
	}

	public static void delelteFromVippieSocial(SQLiteDatabase database, String jid) {
		sanityCheck(database);

		database.delete("vippie_social", "jid = ?", new String[] {jid});
	}

	public static void drop(SQLiteDatabase db) {
		// IF EXISTS makes a repeated drop harmless.
		String sql = "DROP TABLE IF EXISTS vippie_social";
		db.execSQL(sql);
	}
}
