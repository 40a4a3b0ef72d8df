/*
 * Content provider over the Users table of the database opened by UsersHelper, addressed by
 * CONTENT_URI for all rows or CONTENT_URI/<_id> for one row. Each operation resolves the URI
 * through uriMatcher and throws IllegalArgumentException for any other URI. Single-row URIs add an
 * _id condition to the caller's own filter. Insert, update and delete call notifyChange on the
 * URI, and queries register it as their notification URI, so the users fragments' loaders reload
 * after changes.
 */
package com.elronix.softphonelib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class UsersProvider extends ContentProvider {

    private UsersHelper dbHelper;
    private static final String AUTHORITY = "com.elronix.softphonelib.contentprovider.dubline_commercial";

    private static final int ALL_USERS = 1;
    private static final int SINGLE_USER = 2;

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
            + "/users");

    static final String CONTACT_ID_KEY = BaseColumns._ID;

    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // "users" matches the whole table, and "users/#" matches one row whose last path segment
        // is numeric, such as users/7.
        uriMatcher.addURI(AUTHORITY, "users", ALL_USERS);
        uriMatcher.addURI(AUTHORITY, "users/#", SINGLE_USER);
    }

    @Override
    public boolean onCreate() {

        // The helper opens the database only on the first getWritableDatabase call.
        dbHelper = new UsersHelper(getContext());

        return false;
    }

    @Override
    public String getType(Uri uri) {

        switch (uriMatcher.match(uri)) {
            // Get all users
            case ALL_USERS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "/users";
            // Get a particular user
            case SINGLE_USER:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + "/users";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case ALL_USERS:

                // Inserts are accepted only on the table URI. The new row id is appended to
                // CONTENT_URI, so id 12 gives CONTENT_URI/12.
                long id = db.insert( "Users", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return Uri.parse(CONTENT_URI + "/" + id);
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables( "Users");

        switch (uriMatcher.match(uri)) {
            case ALL_USERS:

                break;

            case SINGLE_USER:
                // SQLiteQueryBuilder ANDs this condition with the caller's selection, so users/7
                // with "code = ?" returns row 7 only if its code matches.
                qb.appendWhere(CONTACT_ID_KEY + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        Cursor cursor = qb.query(db, projection, selection, selectionArgs,
                null, null, sortOrder);
        // Ties the cursor to this URI, so notifyChange from insert, update or delete makes loaders
        // reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;

    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case ALL_USERS:
                break;

            case SINGLE_USER:
                String id = uri.getPathSegments().get(1);
                where = CONTACT_ID_KEY + "=" + id + (!TextUtils.isEmpty(where) ? " AND ("+ where + ')' : "");
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        int delcount = db.delete("Users", where, selectionArgs);

        // Listeners are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return delcount;

    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case ALL_USERS:
                break;

            case SINGLE_USER:
                String id = uri.getPathSegments().get(1);
                where = CONTACT_ID_KEY + "=" + id + (!TextUtils.isEmpty(where) ? " AND "+  '(' + where + ')' : "");
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        int count = db.update( "Users", values, where,
                selectionArgs);

        getContext().getContentResolver().notifyChange(uri, null);

        return count;

    }
}
