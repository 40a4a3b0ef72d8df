/*
 * Opens the local SQLite database named "Users" at schema version 1 for UsersProvider, handing
 * table creation and version upgrades to UsersDb. Raising DATABASE_VERSION makes Android call
 * onUpgrade on existing databases.
 */
package com.elronix.softphonelib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UsersHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Users";

    UsersHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        UsersDb.onCreate(db);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) {
        UsersDb.onUpgrade(db, oldVersion, newVersion);
    }
}
