/*
 * Keeps XMPP accounts in a SQLite table named account and turns its rows into XmppAccount objects
 * and back. create() must have made the table before the other calls work, and drop() removes it
 * with all rows. Reads build each account through fromCursor, and inserts and full updates take
 * their columns from account.toContentValues(). Most failures are logged and turned into -1, 0,
 * false, null or an empty list. The methods that call sanityCheck throw IllegalStateException for
 * a null or closed database.
 */
package com.dalromex.calldirek2.service.social.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppVCard;
import com.jalvatra.util.Log;

import java.nio.channels.IllegalSelectorException;
import java.util.ArrayList;
import java.util.List;

public class AccountDAO {
    public enum AccountType {
        Google,
        Facebook
    }

    /**
     * IF NOT EXISTS lets create() run again without error. ssl_enabled holds 1 for true, and
     * account_type holds the integer that XmppAccountType.fromInt reads back and that
     * getAccountByType queries by ordinal.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS account ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type INTEGER, login TEXT, passwd TEXT, host TEXT, port INTEGER,"
            + " presence INTEGER, presence_text TEXT, service_name TEXT, token TEXT, expiration_time INTEGER,"
            + "avatar BLOB, " + "name TEXT, " + "ssl_enabled INTEGER)";

    private static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS account;";

    public static void create(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    public static void drop(SQLiteDatabase db) {
        db.execSQL(DROP_TABLE_SQL);
    }

    /**
     * Returns the new row id, or -1 when db.insert fails or toContentValues throws.
     */
    public static long insertAccount(SQLiteDatabase db, XmppAccount account) {
        sanityCheck(db);
        long id = -1;

        try {
            ContentValues values = account.toContentValues();
            id =  db.insert("account", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Returns the number of deleted rows, which is 0 when no row has this account's id.
     */
    public static int removeAccount(SQLiteDatabase db, XmppAccount account) {
        sanityCheck(db);
        return db.delete("account", "_id = ?", new String[] {String.valueOf(account.getId())});
    }

    /**
     * Same delete as removeAccount, for callers that hold only the numeric id.
     */
    public static int removeAccountById(SQLiteDatabase db, int accountId) {
        sanityCheck(db);
        return db.delete("account", "_id = ?", new String[] {String.valueOf(accountId)});
    }

    /**
     * A null database throws before any query, and there is no open-state check as in sanityCheck.
     */
    public static List<XmppAccount> getAccounts(SQLiteDatabase db) {
        List<XmppAccount> list = new ArrayList<>();

        if (db == null) {
            throw new IllegalSelectorException();
        }

        Cursor c = null;

        try {
            c = db.rawQuery("SELECT * FROM account;", null);

            while (c.moveToNext()) {
                list.add(fromCursor(c));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Clearing on failure gives the caller an empty list instead of the rows read before
            // the error.
            list.clear();
        } finally {
            closeCursor(c);
        }

        return list;
    }

    /**
     * There is no sanityCheck here, so a null db fails inside the try, is printed, and the method
     * returns null, the same as for an id with no row.
     */
    public static XmppAccount getAccountById(SQLiteDatabase db, long accountId) {
        Cursor c = null;
        XmppAccount account = null;

        try {
            c = db.query("account", null, "_id = ?", new String[] {String.valueOf(accountId)}, null, null, null);

            //account exists for given id
            if (c != null && c.moveToNext()) {
                account = fromCursor(c);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }

        return account;
    }

    private static void sanityCheck(SQLiteDatabase db) {
        if (db == null || db.isOpen() == false) {
            throw new IllegalStateException("AccountDAO: sanity check failed!");
        }
    }

    /**
     * Reads the row the cursor already points at, so the caller must have moved it onto a row
     * first. Columns are looked up by name, so column order in the table does not matter.
     */
    public static XmppAccount fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String host = cursor.getString(cursor.getColumnIndex("host"));
        int port = cursor.getInt(cursor.getColumnIndex("port"));
        String serviceName = cursor.getString(cursor.getColumnIndex("service_name"));
        String login = cursor.getString(cursor.getColumnIndex("login"));
        String password = cursor.getString(cursor.getColumnIndex("passwd"));
        // Not stored in the table, so every account read back is set to register on startup.
        boolean regiterOnStartup = true;
        int presence = cursor.getInt(cursor.getColumnIndex("presence"));
        String presenceText = cursor.getString(cursor.getColumnIndex("presence_text"));
        String token = cursor.getString(cursor.getColumnIndex("token"));
        long expirationTime = cursor.getLong(cursor.getColumnIndex("expiration_time"));
        byte[] avatar = cursor.getBlob(cursor.getColumnIndex("avatar"));

        int iType = cursor.getInt(cursor.getColumnIndex("account_type"));
        XmppAccount.XmppAccountType type = XmppAccount.XmppAccountType.fromInt(iType);

        String name = cursor.getString(cursor.getColumnIndex("name"));
        int sslEnabled = cursor.getInt(cursor.getColumnIndex("ssl_enabled"));

        XmppAccount account = new XmppAccount();
        account.setId(id);
        account.setHost(host);
        account.setPort(port);
        account.setLogin(login);
        account.setPassword(password);
        account.setServiceName(serviceName);
        account.setPresence(presence);
        account.setPresenceStatus(presenceText);
        account.setExpirationTime(expirationTime);
        account.setToken(token);
        account.setRegisterOnStartup(regiterOnStartup);
        account.setAvatar(avatar);
        account.setType(type);
        account.setName(name);
        // Only the stored value 1 counts as enabled, and 0, null or any other number reads as
        // false.
        account.setSsl(sslEnabled == 1);

        return account;
    }

    /**
     * Matches on the login and host pair. An error also returns false, so a failed query looks the
     * same as a missing account.
     */
    public static boolean exists(SQLiteDatabase db, XmppAccount account) {
        boolean result = true;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(" SELECT *  FROM account a " + " WHERE a.login = ? AND a.host = ?",
                    new String[] {account.getLogin(), account.getHost()});

            if (cursor.getCount() <= 0) {
                result = false;
            }

        } catch (Exception e) {
            Log.e("exist() failed!", e);
            return false;
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    public static boolean updateAccount(SQLiteDatabase db, XmppAccount account) {
        try {
            ContentValues values = account.toContentValues();
            // True only when at least one row with this account's id was changed.
            if (db.update("account", values, "_id = ?", new String[] {String.valueOf(account.getId())}) > 0) {
                return true;
            }

        } catch (Exception e) {
            Log.e("Updating account failed!", e);
        }

        return false;
    }

    public static void updatePresence(SQLiteDatabase db, XmppAccount account, int presence, String presenceStatus) {
        sanityCheck(db);

        try {
            ContentValues values = new ContentValues();
            values.put("presence", presence);
            values.put("presence_text", presenceStatus);

            int count = db.update("account", values, "_id = ?", new String[] {String.valueOf(account.getId())});
            Log.d("Presence update: " + count + "rows affected!");

        } catch (Exception e) {
            Log.e("updating presence failed!", e);
        }
    }

    public static void updateVCard(SQLiteDatabase db, XmppAccount account, String jid, XmppVCard vCard) {
        sanityCheck(db);

        try {
            int separator = jid.indexOf("@");
            String login = jid.substring(0, separator);
            String host = jid.substring(separator + 1);

            ContentValues values = new ContentValues();
            values.put("avatar", vCard.getAvatar());

            db.update("account", values, "_id = ? AND login = ? AND host = ?",
                    new String[] {String.valueOf(account.getId()), login, host});

        } catch (Exception e) {
            Log.e("vCard update failed! Reason: " + e.getMessage());
        }
    }

    /**
     * Counts by loading every row and reading the cursor size, and returns 0 when the query fails.
     */
    public static int getAccountsCount(SQLiteDatabase db) {
        Cursor c = null;
        int count = 0;

        try {
            c = db.rawQuery("SELECT * FROM account", null);
            count = c.getCount();

        } catch (Exception e) {
            Log.e("getting accounts count failed!", e);
        } finally {
            closeCursor(c);
        }

        return count;
    }

    /**
     * There is no try block here, so a query error reaches the caller. The host must equal
     * 'gmail.com' exactly.
     */
    public static int getGmailAccountsCount(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT * FROM account a WHERE a.host = 'gmail.com'", null);
        int result = c.getCount();
        closeCursor(c);

        return result;
    }

    /**
     * The same as getGmailAccountsCount for the exact host 'facebook.com'.
     */
    public static int getFacebookAccountsCount(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT * FROM account a WHERE a.host = 'facebook.com'", null);
        int result = c.getCount();
        closeCursor(c);

        return result;
    }

    /**
     * A null cursor is skipped, because a query can throw before any cursor is assigned.
     */
    private static void closeCursor(Cursor c) {
        if (c != null) {
            c.close();
        }
    }

    /**
     * Checks if an account with the given host is stored in the local database
     *
     * @return true if such an account exists
     */
    public static boolean isCustomAccountAvailabe(SQLiteDatabase db, String host) {
        // True when any stored account has exactly this host, and false when none does or the
        // query fails.
        boolean result = true;
        sanityCheck(db);
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(" SELECT *  FROM account a " + " WHERE a.host = ?", new String[] {host});

            if (cursor.getCount() <= 0) {
                result = false;
            }

        } catch (Exception e) {
            Log.e("checkin custom account failed!", e);
            return false;
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * Return FIRST account matching given XmppAccount type or null if account
     * doesn't exist
     */
    public static XmppAccount getAccountByType(SQLiteDatabase db, XmppAccount.XmppAccountType type) {
        // Only rows whose stored account_type equals this enum ordinal match, and the first row
        // the query returns is used. Exceptions are not caught, but finally still closes the
        // cursor.
        int iType = type.ordinal();
        Cursor c = null;

        try {
            c = db.query("account", null, "account_type = ?", new String[] {String.valueOf(iType)}, null, null, null);

            if (c.moveToNext()) {
                return fromCursor(c);
            } else {
                return null;
            }

        } finally {
            closeCursor(c);
        }
    }
}
