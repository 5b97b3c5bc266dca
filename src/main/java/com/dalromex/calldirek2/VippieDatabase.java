/*
 * Defines the app's SQLite schema, migrates it between versions and holds one shared writable
 * connection for the whole process. Table and column names are public constants, and the CREATE
 * and ALTER strings are built from them, so queries and schema use the same names. The first
 * successful open() builds the helper, and getWritableDatabase then runs onCreate for a new file
 * or onUpgrade when the stored version is below 14; getDatabase hands out that handle. onUpgrade
 * either applies stepwise migrations through applyDatabaseUpgrades or, for versions below 10 or
 * any failed step, drops and recreates every table, which loses all rows. createTables and
 * dropTables must name the same tables, including the three that the social DAOs manage.
 */
package com.dalromex.calldirek2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalromex.calldirek2.service.social.database.AccountDAO;
import com.dalromex.calldirek2.service.social.database.HubContactDAO;
import com.dalromex.calldirek2.service.social.database.VippieSocialDAO;
import com.jalvatra.util.Log;

/**
 * helper class for accessing application database
 */
public class VippieDatabase extends SQLiteOpenHelper {

	/**
	 * database name
	 */
	private static final String DATABASE_NAME = "data";

	/**
	 * database version - bump this value any time your database structure changes
	 */
	private static final int DATABASE_VERSION = 14;

	/**
	 * The contacts table has no primary key or unique constraint, so the schema itself does not
	 * reject two rows with the same key.
	 */
	public static final String TABLE_CONTACTS = "contacts";

	public static final String KEY_CONTACTS_KEY = "key";
	public static final String KEY_CONTACTS_NUMBER = "sip_number";
	public static final String KEY_CONTACTS_LOGIN = "sip_login";

	public static final String TABLE_CALLLOG = "calllog";

	/**
	 * Call log columns; id is an autoincrement primary key, and the date is stored as text rather
	 * than as a number.
	 */
	public static final String KEY_CALLOG_ID = "id";
	public static final String KEY_CALLOG_NUMBER = "number";
	public static final String KEY_CALLOG_TYPE = "type";
	public static final String KEY_CALLOG_DURATION = "duration";
	public static final String KEY_CALLOG_DISPLAY_NAME = "display_name";
	public static final String KEY_CALLOG_DATE = "date";
	
	public static final String TABLE_MESSAGES = "messages";
	
	/**
	 * The messages and xmpp_messages tables share these column names; login is NOT NULL only in
	 * messages.
	 */
	public static final String KEY_MESSAGE_ADDR = "address";
	public static final String KEY_MESSAGE_BODY = "body";
	public static final String KEY_MESSAGE_STATUS = "status";
	public static final String KEY_MESSAGE_FOLDER = "folder";
	public static final String KEY_MESSAGE_DATE = "date";
	public static final String KEY_MESSAGE_ATT_TYPE = "att_type";
	public static final String KEY_MESSAGE_ID = "id";
	public static final String KEY_MESSAGE_DELIVERY_CONFIRMATION_ID = "delivery_conf_id";
	public static final String KEY_MESSAGE_LOGIN = "login";
	
	public static final String TABLE_XMPP_MESSAGES = "xmpp_messages";
	public static final String TABLE_XMPP_CONTACTS = "xmpp_contacts";
	
	public static final String KEY_XMPP_CONTACT_ID = "id";
	public static final String KEY_XMPP_CONTACT_JID = "jid";
	public static final String KEY_XMPP_CONTACT_NAME = "name";
	public static final String KEY_XMPP_CONTACT_LAST_PRESENCE_STATUS = "last_presence_status";
	
	/**
	 * Lists the xmpp_contacts columns in table order, in the form a query projection takes.
	 */
	public static final String[] KEYS_XMPP_CONTACT = {
		KEY_XMPP_CONTACT_ID,
		KEY_XMPP_CONTACT_JID,
		KEY_XMPP_CONTACT_NAME,
		KEY_XMPP_CONTACT_LAST_PRESENCE_STATUS,
	};
	
	public static final String KEY_NUMBERS_ID = "id";
	public static final String KEY_NUMBERS_PHONE_NUMBER = "phone_number";
	public static final String KEY_NUMBERS_VIPPIE_NUMBER = "vippie_number";
	public static final String KEY_NUMBERS_MARK = "vippie_mark";
	public static final String KEY_NUMBERS_VIPPIE_ID = "vippie_id";
	public static final String KEY_NUMBERS_OS = "vippie_os";

	/**
	 * None of the CREATE statements in this class uses these hub_contact names; that table is
	 * created and dropped through HubContactDAO.
	 */
	public static final String TABLE_HUB_CONTACT = "hub_contact";

	public static final String KEY_HUB_CONTACT_ID = "_id";
	public static final String KEY_HUB_CONTACT_JID = "jid";
	public static final String KEY_HUB_CONTACT_NAME = "name";
	public static final String KEY_HUB_CONTACT_MARK = "mark";
	public static final String KEY_HUB_CONTACT_PRESENCE = "presence";
	public static final String KEY_HUB_CONTACT_PRESENCE_TEXT = "presence_text";
	public static final String KEY_HUB_CONTACT_AVATAR_HASH = "avatar_hash";
	public static final String KEY_HUB_CONTACT_AVATAR_SYNC = "avatar_sync";
	public static final String KEY_HUB_CONTACT_AVATAR_BLOB = "avatar";
	public static final String KEY_HUB_CONTACT_ACCOUNT_ID = "account_id";
	
	public static final String TABLE_VIPPIE_NUMBERS = "vippie_numbers";
	
	public static final String TABLE_VIPPIE_SOCIAL = "vippie_social";
	
	public static final String KEY_VIPPIE_SOCIAL_ID = "id";
	public static final String KEY_VIPPIE_SOCIAL_JID = "jid";
	public static final String KEY_VIPPIE_SOCIAL_VIPPIE_NUMBER = "vippie_number";
	public static final String KEY_VIPPIE_SOCIAL_OS = "vippie_os";
	public static final String KEY_VIPPIE_SOCIAL_ACCOUNT_ID = "account_id";
	
	public static final String TABLE_VIPPIE_AVATARS = "vippie_avatars";
	
	public static final String KEY_AVATAR_ID = "id";
	public static final String KEY_AVATAR_VIPPIE_LOGIN = "vippie_login";
	public static final String KEY_AVATAR_LAST_CHANGE = "avatar_last_change";
	public static final String KEY_AVATAR_THUMBNAIL_FILENAME = "avatar_thumbnail_fialename";
	public static final String KEY_AVATAR_FILENAME = "avatar_filename";
	public static final String KEY_AVATAR_DOWNLOADED = "downloaded";
	
	/**
	 * Renaming a constant changes both the queries and the CREATE text, but an existing install
	 * keeps the old name until an upgrade step or a rebuild recreates that table.
	 */
	public static final String DATABASE_CREATE_CONTACTS_TABLE =
		"CREATE TABLE " + TABLE_CONTACTS + " (" +
			KEY_CONTACTS_KEY + " text not null, " +
			KEY_CONTACTS_NUMBER + " text, " +
			KEY_CONTACTS_LOGIN + " text);";

	public static final String DATABASE_CREATE_CALLLOG_TABLE =
		"CREATE TABLE " + TABLE_CALLLOG + " (" +
			KEY_CALLOG_ID + " integer primary key autoincrement, " +
			KEY_CALLOG_NUMBER + " text not null, " +
			KEY_CALLOG_TYPE + " integer, " +
			KEY_CALLOG_DURATION + " integer, " +
			KEY_CALLOG_DISPLAY_NAME + " text not null, " +
			KEY_CALLOG_DATE + " text);";
	
	/**
	 * The column type "date text" contains TEXT, so SQLite gives the date column text affinity.
	 */
	public static final String DATABASE_CREATE_MESSAGE_TABLE = 
		"CREATE TABLE " + TABLE_MESSAGES + " (" +
			KEY_MESSAGE_ID + " integer primary key autoincrement, " + 
			KEY_MESSAGE_ADDR + " text not null, " +
			KEY_MESSAGE_BODY + " text, " +
			KEY_MESSAGE_STATUS + " text, " +
			KEY_MESSAGE_DATE + " date text, " + 
			KEY_MESSAGE_FOLDER + " text, " + 
			KEY_MESSAGE_ATT_TYPE + " text, " +
			KEY_MESSAGE_DELIVERY_CONFIRMATION_ID + " text, " +
			KEY_MESSAGE_LOGIN + " text not null);";
	
	/**
	 * Uses IF NOT EXISTS, unlike the contacts, calllog and messages statements, which fail if
	 * their table is already there; login is nullable here.
	 */
	public static final String DATABASE_CREATE_XMPP_MESSAGE_TABLE = 
		"CREATE TABLE IF NOT EXISTS " + TABLE_XMPP_MESSAGES + " (" +
			KEY_MESSAGE_ID + " integer primary key autoincrement, " + 
			KEY_MESSAGE_ADDR + " text not null, " +
			KEY_MESSAGE_LOGIN + " text, " +
			KEY_MESSAGE_BODY + " text, " +
			KEY_MESSAGE_STATUS + " text, " +
			KEY_MESSAGE_DATE + " date text, " + 
			KEY_MESSAGE_FOLDER + " text, " + 
			KEY_MESSAGE_ATT_TYPE + " text," +
			KEY_MESSAGE_DELIVERY_CONFIRMATION_ID + " text);";
	
	/**
	 * jid is unique, so a plain insert of a jid that is already stored fails with a constraint
	 * error.
	 */
	public static final String DATABASE_CREATE_XMPP_CONTACTS_TABLE = 
		"CREATE TABLE IF NOT EXISTS " + TABLE_XMPP_CONTACTS + " (" + 
			KEY_XMPP_CONTACT_ID + " integer primary key autoincrement, " +
			KEY_XMPP_CONTACT_JID + " text unique not null, " +
			KEY_XMPP_CONTACT_NAME + " text, " + 
			KEY_XMPP_CONTACT_LAST_PRESENCE_STATUS + " text);";
	
	public static final String DATABASE_CREATE_NUMBERS_TABLE = 
		"CREATE TABLE " + TABLE_VIPPIE_NUMBERS + " (" +
			KEY_NUMBERS_ID + " integer primary key autoincrement, " +
			KEY_NUMBERS_PHONE_NUMBER + " text not null, " +
			KEY_NUMBERS_VIPPIE_NUMBER + " text not null, " +
			KEY_NUMBERS_MARK + " integer, " +
			KEY_NUMBERS_VIPPIE_ID + " integer, " +
			KEY_NUMBERS_OS + " text);";
	
	public static final String DATABASE_CREATE_VIPPIE_SOCIAL_TABLE = 
		"CREATE TABLE " + TABLE_VIPPIE_SOCIAL + " (" +
			KEY_VIPPIE_SOCIAL_ID + " integer primary key autoincrement, " +
			KEY_VIPPIE_SOCIAL_JID + " text not null unique, " +
			KEY_VIPPIE_SOCIAL_VIPPIE_NUMBER + " text, " +
			KEY_VIPPIE_SOCIAL_OS + " text, " +
			KEY_VIPPIE_SOCIAL_ACCOUNT_ID + " integer);";
	
	public static final String DATABASE_CREATE_AVATART_TABLE = 
		"CREATE TABLE " + TABLE_VIPPIE_AVATARS + " (" +
			KEY_AVATAR_ID + " integer primary key autoincrement, " +
			KEY_AVATAR_VIPPIE_LOGIN + " text not null, " +
			KEY_AVATAR_LAST_CHANGE + " text not null, " +
			KEY_AVATAR_THUMBNAIL_FILENAME + " text, " +
			KEY_AVATAR_FILENAME + " text, " +
			KEY_AVATAR_DOWNLOADED + " text);";
	
	/**
	 * SQLite requires a non-null default when adding a NOT NULL column to a table that has rows,
	 * so every existing message gets '' as its login.
	 */
	public static final String DATABASE_ALTER_MESSAGE_TABLE_ADD_LOGIN =
		"ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + KEY_MESSAGE_LOGIN + " text not null default ''";
	
	/** open database instance - shared by all clients */
	private static SQLiteDatabase mDb;

	/**
	 * create database helper
	 * @param context application context
	 */
	private VippieDatabase(Context context) {
		// The null cursor factory selects the default one; DATABASE_VERSION is compared with the
		// file's stored version to choose between onCreate and onUpgrade.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the database file has no schema yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) { createTables(db); }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		Log.i(String.format("VippieDatabase - onUpgrade: %d -> %d", oldVersion, newVersion));
		
		boolean recreationNeeded = false;
		
		// There is no migration path from versions below 10, so those schemas are rebuilt and
		// their data is discarded.
		if (oldVersion < 10) {
			recreationNeeded = true;
		} else {
			try {
				// The steps run nested in the helper's own transaction, so a failed one must not end
				// unsuccessfully: that would roll back the rebuild and the version as well. The
				// rebuild below drops every table, so a half-upgraded schema does not survive it.
				db.beginTransaction();
				// Example: upgrading from 11 to 14 skips the version-10 step, creates both xmpp
				// tables, adds login to messages, then creates the social tables and rebuilds
				// xmpp_messages.
				applyDatabaseUpgrades(db, oldVersion, newVersion);
				db.setTransactionSuccessful();
				Log.i("VippieDatabase - onUpgrade successful!");
			} catch (Exception e) {
				Log.e("VippieDatabase - Error while upgrading database - recreate needed");
				recreationNeeded = true;
				db.setTransactionSuccessful();
			} finally {
				// beginTransaction may itself have thrown, and endTransaction throws when no
				// transaction is open, so the call is guarded.
				if (db.inTransaction())
					db.endTransaction();
			}
		}
		
		if (recreationNeeded) {
			// Still inside the helper's upgrade transaction; the new version number is recorded
			// after onUpgrade returns.
			recreateDatabase(db);
		}
	}
	
	/**
	 * The tables are dropped first because several CREATE statements lack IF NOT EXISTS and would
	 * fail on a table that already exists.
	 */
	private void recreateDatabase(SQLiteDatabase db) {
		Log.d("VippieDatabase - recreating database");
		dropTables(db);
		createTables(db);
	}
	
	private void applyDatabaseUpgrades(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		Log.d("VippieDatabase - applying database upgrades");
		
		// Each step is gated on a version range, so one call runs every step between oldVersion
		// and newVersion in ascending order. Example: 12 to 14 runs only the login ALTER and the
		// social step.
		if (oldVersion <= 10 && newVersion > 10) {
			Log.v("Recreating messages table");
			// Dropping discards every stored message; the new table already has the login column.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
			db.execSQL(DATABASE_CREATE_MESSAGE_TABLE);
		}
		
		if (oldVersion <= 11 && newVersion > 11) {
			Log.v("Creating xmpp messages table");
			db.execSQL(DATABASE_CREATE_XMPP_MESSAGE_TABLE);
			Log.v("Creating xmpp contacts table");
			db.execSQL(DATABASE_CREATE_XMPP_CONTACTS_TABLE);
		}
		
		// A version-10 messages table was just recreated with its login column.
		if (oldVersion > 10 && oldVersion <= 12 && newVersion > 12) {
			Log.v("Altering messages table");
			db.execSQL(DATABASE_ALTER_MESSAGE_TABLE_ADD_LOGIN);
		}
		
		// xmpp_messages is dropped and recreated, discarding its rows, so it picks up the current
		// column set.
		if (oldVersion <= 13 && newVersion > 13) {
			Log.v("Creating social tables");
			AccountDAO.create(db);
			HubContactDAO.create(db);
			VippieSocialDAO.create(db);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_XMPP_MESSAGES);
			db.execSQL(DATABASE_CREATE_XMPP_MESSAGE_TABLE);
		}
	}

	/**
	 * open database for writing
	 * @param context context
	 */
	public static void open(Context context) {
		// Later calls reuse the shared handle. If opening fails, mDb stays null, getDatabase
		// returns null, and the next open() tries again.
		if (mDb == null) {
			try {
				// getWritableDatabase opens or creates the file and runs onCreate or onUpgrade on
				// the calling thread before it returns.
				mDb = (new VippieDatabase(context)).getWritableDatabase();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Error getting writable database");
			}
		}
		
	}

	/**
	 * get database
	 * @return writable database
	 */
	public static SQLiteDatabase getDatabase() { return mDb; }

	/**
	 * Afterwards getDatabase returns null until open() is called again, and any caller still
	 * holding the old handle has a closed database.
	 */
	public static void release() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}
	
	/**
	 * Every table created here must also be dropped in dropTables; otherwise a rebuild would hit a
	 * CREATE without IF NOT EXISTS on an existing table.
	 */
	private void createTables(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_CONTACTS_TABLE);
		db.execSQL(DATABASE_CREATE_CALLLOG_TABLE);
		db.execSQL(DATABASE_CREATE_MESSAGE_TABLE);
		db.execSQL(DATABASE_CREATE_XMPP_MESSAGE_TABLE);
		db.execSQL(DATABASE_CREATE_XMPP_CONTACTS_TABLE);
		db.execSQL(DATABASE_CREATE_NUMBERS_TABLE);
		db.execSQL(DATABASE_CREATE_AVATART_TABLE);
		
		AccountDAO.create(db);
		HubContactDAO.create(db);
		VippieSocialDAO.create(db);
		
	}
	
	/**
	 * IF EXISTS lets this run on an older schema in which some of these tables were never created.
	 */
	private void dropTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLLOG);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_XMPP_MESSAGES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_XMPP_CONTACTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIPPIE_NUMBERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIPPIE_AVATARS);
		
		AccountDAO.drop(db);
		HubContactDAO.drop(db);
		VippieSocialDAO.drop(db);
		
	}
}
