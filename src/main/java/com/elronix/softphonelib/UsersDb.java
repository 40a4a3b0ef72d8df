/*
 * Holds the schema of the Users table as static onCreate and onUpgrade methods. This class is not
 * a helper itself, so an SQLiteOpenHelper must call them. The columns other than _id carry no
 * declared type, and code is unique, so a second row with an existing code breaks the UNIQUE
 * constraint.
 */
package com.elronix.softphonelib;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class UsersDb {
    public static final String KEY_CODE = "code";
    public static final String KEY_NAME = "name";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_PHOTO = "photo";

    public static final String KEY_ROWID = "_id";

    private static final String LOG_TAG = "UsersDb";
    public static final String SQLITE_TABLE = "Users";

    /**
     * "if not exists" lets onCreate run without failing on a database that already has the table.
     */
    private static final String DATABASE_CREATE =
            "CREATE TABLE if not exists "+SQLITE_TABLE+" (" +
                    KEY_ROWID + " integer PRIMARY KEY autoincrement," +
                    KEY_CODE + "," +
                    KEY_NAME + "," +
                    KEY_NUMBER + "," +
                    KEY_PHOTO +
                    ", UNIQUE (" + KEY_CODE +"));";

    public static void onCreate(SQLiteDatabase db) {
        String qry = DATABASE_CREATE;
              Log.w(LOG_TAG, qry);
        db.execSQL(qry);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + SQLITE_TABLE);
        onCreate(db);
    }
}
