/*
 * Lists users from UsersProvider sorted by name, optionally filtered by a name search, and turns a
 * tap into a selection that the pager then shows as UsersDetailsFragment. jumpToName stores the
 * search term, and onCreateLoader turns it into a LIKE filter. onLoadFinished swaps the cursor
 * into the adapter and switches between the list and a no-users placeholder. A tap copies the
 * row's code, name and number into static fields that UsersDetailsFragment and ViewPagerAdapter
 * read.
 */
package com.elronix.softphonelib;

import android.database.Cursor;
import android.os.Bundle;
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
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import dialog.SoftphoneDialog;

public class UsersListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Static so that the static jumpToName can check whether a list view exists; it holds the list
     * of the most recently created view.
     */
    private static ListView lv;
    static String mSearchString = null;
    String[] mSelectionArgs;
    public static int sPosition=0;
    public static String sName;
    public static String sNumber;
    Animation scaleUp;
    private ImageView nouser=null;
    private TextView nouserTitle=null;
    private TextView nouserHint=null;

    public static boolean bReturn = false;

    public static void jumpToName(String string) {

        // A search is kept only when a non-empty term is given and a list view exists. Otherwise
        // the filter is cleared and the next load returns all users.
        if (string==null||string.length()==0||lv==null)
            mSearchString = null;
        else
            mSearchString = string;
    }


    private SimpleCursorAdapter mAdapter;

    private static final String SORT = "name ASC";

    private static final String[] PROJECTION = { "_id", "code",
            "name", "number" ,
            "photo"};
    private static final String[] FROM = { "name", "photo" };
    private static final int[] TO = {R.id.text_name,R.id.contact_thumbnail};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built with no cursor, so rows appear only once onLoadFinished swaps one in. FROM maps
        // name to the text view and photo to the thumbnail.
        mAdapter = new ExtendedCursorAdapter(getActivity(),
                R.layout.contacts_list_item, null, FROM, TO, 0);

        mSelectionArgs = new String[1];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.users_list_button, container, false);

        final Button button = view.findViewById(R.id.keypad1);
        scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
        button.startAnimation(scaleUp);

        button.setOnClickListener(SoftPhoneActivity.softphoneActivity);

        View returnView = view.findViewById(R.id.return1);
        // The return button is shown only when SoftphoneDialog.apps exists and its state check
        // passes; in every other case it is hidden.
        if(returnView!=null&& SoftphoneDialog.apps!=null) {
            if(SoftphoneDialog.apps.GetAnyStates(SoftphoneDialog.iCurrentApp,11, false)) {

                // Decremented only while positive, so the counter never goes below zero.
                if (SoftPhoneActivity.toast1Count > 0)
                    SoftPhoneActivity.toast1Count--;

                final Button returnButton = returnView.findViewById(R.id.return1);
                scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                returnButton.startAnimation(scaleUp);

                returnButton.setOnClickListener(SoftPhoneActivity.softphoneActivity);
            }
            else
                returnView.setVisibility(View.GONE);
        }
        else if(returnView!=null)
            returnView.setVisibility(View.GONE);

        // android.R.id.list is the id ListFragment requires for its list view.
        lv = view.findViewById(android.R.id.list);
        lv.setDividerHeight(0);
        lv.setFastScrollEnabled(true);
        lv.setFastScrollAlwaysVisible(true);

        nouser = view.findViewById(R.id.nousers);
        nouserTitle = view.findViewById(R.id.nousersText1);
        nouserHint = view.findViewById(R.id.nousersText2);

        return view;

    }

    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        setListAdapter(mAdapter);
        // The adapter is set before the loader starts, because onLoadFinished swaps the cursor
        // into it.
        getLoaderManager().initLoader(0, null, this);
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String sel="";
        if(mSearchString!=null) {
            // Wraps the term in SQL wildcards, so "ann" becomes "%ann%" and matches any name
            // containing it. The value is bound through the ? placeholder.
            mSearchString = "%" + mSearchString + "%";
            sel = "name LIKE ?";
            mSelectionArgs[0] = mSearchString;
        }
        // With no search, the empty selection and null arguments return every row, ordered by
        // name.
        return new CursorLoader(getActivity(), UsersProvider.CONTENT_URI, PROJECTION, sel,mSearchString==null? null:mSelectionArgs, SORT);
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);

        // The placeholder appears only when there are no users at all. A search with no matches
        // keeps the empty list visible instead.
        if(mAdapter.getCount()<=0 && mSearchString==null)
        {
            lv.setVisibility(View.GONE);
            nouser.setVisibility(View.VISIBLE);
            nouserTitle.setVisibility(View.VISIBLE);
            nouserHint.setVisibility(View.VISIBLE);
        }
        else
        {
            lv.setVisibility(View.VISIBLE);
            nouser.setVisibility(View.GONE);
            nouserTitle.setVisibility(View.GONE);
            nouserHint.setVisibility(View.GONE);
        }

    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // Clear the data from the adapter when resetting the loader.
        mAdapter.swapCursor(null);
    }

    public void onListItemClick(ListView lv,View view, int pos,long id) {
        Cursor cursor;

        sPosition = pos;
        cursor = mAdapter.getCursor();

        // Cleared first, so that no earlier user stays selected when no cursor is loaded.
        SoftPhoneActivity.sUsersLookupKey = null;
        if(cursor!=null)
        {
            cursor.moveToPosition(pos);
            // Columns follow PROJECTION: 1 is code, 2 name, 3 number. A non-null key makes
            // ViewPagerAdapter.getItemPosition drop this list page and getItem build
            // UsersDetailsFragment in its place.
            SoftPhoneActivity.sUsersLookupKey = cursor.getString(1);
            // Reset so that getItemPosition does not at once discard the new details page.
            bReturn = false;

            sName = cursor.getString(2);
            sNumber = cursor.getString(3);

            SoftPhoneActivity.adapterDataSetChanged(1);

        }
    }

}
