/*
 * Drives UsersProvider through the application's ContentResolver. The test makes two inserts, a
 * name-sorted list query, a single-row query by the Uri insert returned, an update and a delete,
 * then checks that a query on a path the provider does not answer throws.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the Users content provider as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class UsersProviderTest {

    /**
     * Inserts one row with the code, name and number columns and returns the Uri insert gives; the
     * test later uses it as the row's own Uri and parses the id from it.
     */
    static Uri addUser(ContentResolver cr, String code, String name, String number) {
        ContentValues v = new ContentValues();
        v.put(UsersDb.KEY_CODE, code);
        v.put(UsersDb.KEY_NAME, name);
        v.put(UsersDb.KEY_NUMBER, number);
        return cr.insert(UsersProvider.CONTENT_URI, v);
    }

    @Test
    public void insertQueryUpdateDelete() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Uri bob = addUser(cr, "b1", "Bob", "201");
        Uri ann = addUser(cr, "a1", "Ann", "202");

        // Sorted by KEY_NAME, so Ann, inserted second, comes first.
        try (Cursor c = cr.query(UsersProvider.CONTENT_URI, null, null, null, UsersDb.KEY_NAME)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Ann", c.getString(c.getColumnIndexOrThrow(UsersDb.KEY_NAME)));
        }
        // The Uri returned for Bob's insert selects just his row.
        try (Cursor c = cr.query(bob, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("201", c.getString(c.getColumnIndexOrThrow(UsersDb.KEY_NUMBER)));
        }

        ContentValues v = new ContentValues();
        v.put(UsersDb.KEY_NUMBER, "299");
        // Each call must touch exactly one row: the update sets Bob's number to 299, and the
        // delete removes Ann.
        assertEquals(1, cr.update(bob, v, null, null));
        assertEquals(1, cr.delete(ann, null, null));
        try (Cursor c = cr.query(UsersProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("299", c.getString(c.getColumnIndexOrThrow(UsersDb.KEY_NUMBER)));
            // The one row left is Bob's, with the new number, and its row id equals the id at the
            // end of the Uri his insert returned.
            assertEquals(ContentUris.parseId(bob), c.getLong(c.getColumnIndexOrThrow(UsersDb.KEY_ROWID)));
        }

        // A groups path the provider does not answer, so the query must throw
        // IllegalArgumentException.
        Uri bad = Uri.parse("content://com.elronix.softphonelib.contentprovider.dubline_commercial/groups");
        assertThrows(IllegalArgumentException.class, () -> cr.query(bad, null, null, null, null));
    }
}
