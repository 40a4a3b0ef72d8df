/*
 * Opens speeddials.db through SQLiteOpenHelper. The helper calls onCreate to build the single
 * speeddials table the first time the database is opened, and onUpgrade when the stored version is
 * lower than DATABASE_VERSION. Every column except the autoincrement _id is text not null, so an
 * insert missing name, number or authkey fails.
 */
package com.elronix.softphonelib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SpeedDialHelper extends SQLiteOpenHelper {

    public static final String TABLE_SPEEDDIALS = "speeddials";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_AUTHKEY = "authkey";

    private static final String DATABASE_NAME = "speeddials.db";
    /**
     * Raising this number makes onUpgrade drop the table and recreate it empty, so every stored
     * speed dial is lost.
     */
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_SPEEDDIALS + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_NAME
            + " text not null, " + COLUMN_NUMBER
            + " text not null, " + COLUMN_AUTHKEY
            + " text not null " + ");";

    public SpeedDialHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(SpeedDialHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SPEEDDIALS);
        onCreate(db);
    }

}
