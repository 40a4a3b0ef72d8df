/*
 * Shows the contacts marked as starred in a list, loaded off the main thread by a CursorLoader on
 * the Contacts provider and bound through a SimpleCursorAdapter. onCreate builds the adapter with
 * no cursor, onCreateView inflates the layout and wires the keypad and return buttons to the
 * activity, and onActivityCreated attaches the adapter and starts the loader. onLoadFinished swaps
 * in the cursor and switches between the list and an empty-state image and texts, so it relies on
 * the views found in onCreateView. A row click copies that contact's lookup key, name, position
 * and full photo into static fields and then notifies the activity.
 */
package com.elronix.softphonelib;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.io.InputStream;

import dialog.SoftphoneDialog;

public class FavouriteListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String SORT = "display_name ASC";
    private static final String FLF = "FavList";
    /**
     * These public statics are written by onListItemClick so other classes can read the chosen
     * favourite; bReturn is set to false on each click with a non-null cursor.
     */
    public static boolean bReturn;
    public static String sName;
    public static int sPosition;
    public static Bitmap photo;
    Animation scaleUp;
    /**
     * Static, so it refers to the list of the most recently created view; onLoadFinished toggles
     * its visibility.
     */
    private static ListView lv;
    private ImageView nofav = null;
    private TextView nofavTitle = null;
    private TextView nofavHint = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = this.getActivity();
        // The adapter starts with a null cursor and gets rows only once onLoadFinished swaps one
        // in; FROM and TO pair by position, so the name fills text_name and the thumbnail URI
        // fills contact_thumbnail.
        mAdapter = new ExtendedCursorAdapter(activity, R.layout.contacts_list_item, null, FROM,
                TO, 0);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fav_list_button, container,
                false);

        Button keypad = view.findViewById(R.id.keypad1);
        // The same field is reused for the return button's shake animation, so afterwards it holds
        // whichever animation was loaded last.
        scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
        keypad.startAnimation(scaleUp);
        keypad.setOnClickListener(
                SoftPhoneActivity.softphoneActivity);
        Button returnButton = view.findViewById(R.id.return1);
        if (returnButton != null) {
            if (SoftphoneDialog.apps != null) {
                // The return button stays only when apps exists and GetAnyStates returns true;
                // otherwise it is hidden.
                if (SoftphoneDialog.apps.GetAnyStates(
                        SoftphoneDialog.iCurrentApp,
                        11, false)) {
                    // Decrements only while positive, so the counter never goes below zero here.
                    if (SoftPhoneActivity.toast1Count > 0)
                        SoftPhoneActivity.toast1Count--;


                    scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);

                    returnButton.startAnimation(scaleUp);

                    returnButton.setOnClickListener(SoftPhoneActivity.softphoneActivity);
                } else
                    returnButton.setVisibility(View.GONE);
            } else
                returnButton.setVisibility(View.GONE);
        }
        //For setting the Dividerheight to 0

        lv = view.findViewById(android.R.id.list);
        // A divider height of zero removes the separators between rows.
        lv.setDividerHeight(0);

        //For loading the no contacts image to the screen
        nofav = view.findViewById(R.id.nofavs);
        nofavTitle = view.findViewById(R.id.nofavsText1);
        nofavHint = view.findViewById(R.id.nofavsText2);

        return view;

    }

    /**
     * onListItemClick reads columns by index, relying on this order: 0 is _ID, 1 LOOKUP_KEY, 2
     * DISPLAY_NAME_PRIMARY, 3 PHOTO_URI; reordering breaks those reads.
     */
    private static final String[] PROJECTION = {
            Contacts._ID, Contacts.LOOKUP_KEY,
            Contacts.DISPLAY_NAME_PRIMARY,
            Contacts.PHOTO_URI, Contacts.PHOTO_THUMBNAIL_URI,
    };

    private static final String[] FROM = new String[]{Contacts.DISPLAY_NAME_PRIMARY,
            Contacts.PHOTO_THUMBNAIL_URI,

    };

    private static final int[] TO = new int[]{R.id.text_name,
            R.id.contact_thumbnail,

    };

    private SimpleCursorAdapter mAdapter;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(mAdapter);
        LoaderManager manager = this.getLoaderManager();
        // Loader id 0 is the only loader; initLoader reuses an existing loader with that id,
        // otherwise it calls onCreateLoader.
        manager.initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle b) {
        final Context context = this.getActivity();
        // The selection keeps only starred contacts, with no selection arguments, sorted by
        // display_name ascending.
        CursorLoader mCursor = new CursorLoader(context, ContactsContract.Contacts.CONTENT_URI,
                PROJECTION, "STARRED='1'", null, SORT);

        return mCursor;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader,
                               final Cursor data) {
        mAdapter.swapCursor(data);

        // With zero rows, for example no starred contacts, the list is hidden and the placeholder
        // image and both texts are shown; any row reverses that.
        if (mAdapter.getCount() <= 0) {
            lv.setVisibility(View.GONE);
            nofav.setVisibility(View.VISIBLE);
            nofavTitle.setVisibility(View.VISIBLE);
            nofavHint.setVisibility(View.VISIBLE);
        } else {
            lv.setVisibility(View.VISIBLE);
            nofav.setVisibility(View.GONE);
            nofavTitle.setVisibility(View.GONE);
            nofavHint.setVisibility(View.GONE);
        }

    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor when the loader's data is reset.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(final ListView l,
                                final View v,
                                final int position,
                                final long id) {

        sPosition = position;
        l.getAdapter().getItem(position);

        Cursor cursor = mAdapter.getCursor();
        // Cleared first so that with a null cursor the key and photo stay null.
        SoftPhoneActivity.sFavouriteLookupKey = null;
        photo = null;
        int index;
        if (cursor != null) {
            // Rows appear in cursor order, so the clicked position is also the cursor row.
            cursor.moveToPosition(position);
            index = 0;
            cursor.getLong(index);
            index = 1;
            SoftPhoneActivity.sFavouriteLookupKey = cursor.getString(index);
            bReturn = false;
            index = 2;
            sName = cursor.getString(index);

            index = 3;
            String picture = cursor.getString(index);

            // The full-size PHOTO_URI is decoded, not the thumbnail; if opening or decoding
            // throws, the error is logged and photo stays null or keeps whatever was decoded.
            if (picture != null) {
                Uri picUri = Uri.parse(picture);
                ContentResolver cr = getContext().getContentResolver();
                InputStream inputStream = null;
                try {
                    inputStream = cr.openInputStream(picUri);
                    photo = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (Exception e) {
                    Log.e(FLF, "except after photo\n");
                }
            }
            SoftPhoneActivity.adapterDataSetChanged(0);
        }


    }
}
