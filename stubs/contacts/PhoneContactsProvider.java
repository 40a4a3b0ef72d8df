/*
 * Stand-in for the host's contacts provider: on a phone Android's own contacts provider answers the
 * authority com.android.contacts; under Robolectric there is none, so the host side (start command,
 * tests) registers this one with
 *   Robolectric.setupContentProvider(PhoneContactsProvider.class, "com.android.contacts").
 * The contacts live in an in-memory SQLite database whose columns carry the ContactsContract names,
 * and it answers the queries the app makes:
 *   contacts                Contacts.CONTENT_URI (contacts and favourites tabs)
 *   data, data/<id>         Data.CONTENT_URI (contact and favourite details), a picked phone row
 *   phone_lookup/<number>   PhoneLookup.CONTENT_FILTER_URI (names for numbers), matched with
 *                           PhoneNumberUtils.compare against the stored numbers
 * insert(Contacts.CONTENT_URI, values) adds a contact: Contacts.DISPLAY_NAME, optional
 * Contacts.STARRED (1 = favourite), and a phone number Phone.NUMBER with Phone.TYPE (and Phone.LABEL
 * for the custom type 0). An insert with a display name already stored adds the number to that
 * contact. No photos are kept: photo_uri and photo_thumb_uri are always null.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class PhoneContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int DATA = 2;
    private static final int DATA_ID = 3;
    private static final int PHONE_LOOKUP = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
                + " display_name TEXT, starred INTEGER NOT NULL DEFAULT 0,"
                + " has_phone_number INTEGER NOT NULL DEFAULT 0, photo_uri TEXT, photo_thumb_uri TEXT)");
        StringBuilder dataColumns = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            dataColumns.append(", data").append(i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " mimetype TEXT" + dataColumns + ")");
        // Data rows with their contact's columns, as Data.CONTENT_URI shows them
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, lookup, display_name, starred,"
                + " photo_uri, photo_thumb_uri FROM data JOIN contacts ON contacts._id = contact_id");
        // One row per phone number, with the PhoneLookup column names (_id is the contact's)
        db.execSQL("CREATE VIEW view_phone_lookup AS SELECT contacts._id AS _id, data._id AS data_id,"
                + " lookup, display_name, starred, has_phone_number, photo_uri, photo_thumb_uri,"
                + " data1 AS number, data2 AS type, data3 AS label"
                + " FROM data JOIN contacts ON contacts._id = contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                table = "contacts";
                break;
            case DATA:
                table = "view_data";
                break;
            case DATA_ID:
                table = "view_data";
                selection = DatabaseUtils.concatenateWhere(selection, Data._ID + " = ?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] {uri.getLastPathSegment()});
                break;
            case PHONE_LOOKUP:
                table = "view_phone_lookup";
                ArrayList<String> ids = matchingPhoneRows(uri.getLastPathSegment());
                selection = DatabaseUtils.concatenateWhere(selection, "data_id IN ("
                        + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        ids.toArray(new String[0]));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    /** Ids of the phone data rows whose number is the same phone number as the given one. */
    private ArrayList<String> matchingPhoneRows(String number) {
        ArrayList<String> ids = new ArrayList<String>();
        Cursor c = db.query("data", new String[] {Data._ID, Phone.NUMBER}, Data.MIMETYPE + " = ?",
                new String[] {Phone.CONTENT_ITEM_TYPE}, null, null, null);
        try {
            while (c.moveToNext()) {
                if (PhoneNumberUtils.compare(c.getString(1), number)) {
                    ids.add(c.getString(0));
                }
            }
        } finally {
            c.close();
        }
        return ids;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // This stub accepts inserts on Contacts.CONTENT_URI. Android's contacts provider refuses
        // them with UnsupportedOperationException, because its contacts are built from raw
        // contacts.
        if (MATCHER.match(uri) != CONTACTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String name = values.getAsString(Contacts.DISPLAY_NAME);
        long id = -1;
        Cursor c = db.query("contacts", new String[] {Contacts._ID}, Contacts.DISPLAY_NAME + " = ?",
                new String[] {name}, null, null, null);
        try {
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
        } finally {
            c.close();
        }
        if (id == -1) {
            ContentValues contact = new ContentValues();
            contact.put(Contacts.LOOKUP_KEY, UUID.randomUUID().toString());
            contact.put(Contacts.DISPLAY_NAME, name);
            if (values.containsKey(Contacts.STARRED)) {
                contact.put(Contacts.STARRED, values.getAsInteger(Contacts.STARRED));
            }
            id = db.insert("contacts", null, contact);
            // the name row the details screens read the display name from
            ContentValues nameRow = new ContentValues();
            nameRow.put(Data.CONTACT_ID, id);
            nameRow.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            nameRow.put(StructuredName.DISPLAY_NAME, name);
            db.insert("data", null, nameRow);
        }
        if (values.containsKey(Phone.NUMBER)) {
            ContentValues phone = new ContentValues();
            phone.put(Data.CONTACT_ID, id);
            phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, values.getAsString(Phone.NUMBER));
            phone.put(Phone.TYPE, values.getAsString(Phone.TYPE));
            phone.put(Phone.LABEL, values.getAsString(Phone.LABEL));
            db.insert("data", null, phone);
            ContentValues hasPhone = new ContentValues();
            hasPhone.put(Contacts.HAS_PHONE_NUMBER, 1);
            db.update("contacts", hasPhone, Contacts._ID + " = ?", new String[] {Long.toString(id)});
        }
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, unlike Android's contacts provider, which gives MIME types
        // such as Contacts.CONTENT_TYPE for its URIs.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always throws in this stub, while Android's contacts provider updates its rows.
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always throws in this stub, while Android's contacts provider deletes its rows.
        throw new UnsupportedOperationException("delete " + uri);
    }
}
