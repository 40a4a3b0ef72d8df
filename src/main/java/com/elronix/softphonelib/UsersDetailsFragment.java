/*
 * Shows one user's details: a header name, a list of phone numbers that place a call when tapped,
 * and a picture picked from a hash of the selected name. The lookup key that UsersListFragment
 * stores in SoftPhoneActivity.sUsersLookupKey drives a CursorLoader query against UsersProvider
 * for rows whose code matches it. onLoadFinished fills the static number list that the adapter
 * shows. onActivityCreated runs after onCreateView, so tv and adaptor already exist when the
 * loader delivers results into them.
 */
package com.elronix.softphonelib;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;

public class UsersDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Matches rows whose code column equals the single argument held in mSelectionArgs.
     */
    private static final String SELECTION = "code = ?";
    private String mLookupKey;
    private String[] mSelectionArgs = { "" };
    private ImageView iv;
    private TextView tv;
    private ListView lv = null;

    /**
     * Static, so every instance of this fragment shares one number list. It is cleared both when a
     * loader is created and when results arrive, so numbers from an earlier user do not pile up.
     */
    static final ArrayList<String> list = new ArrayList<String>();
    ArrayAdapter<String> adaptor ;
    Animation slideSide;
    Animation slideDown;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no key chosen there is nothing to query, so the loader is never started and the
        // list stays as it was.
        if(SoftPhoneActivity.sUsersLookupKey != null) {
            mLookupKey = SoftPhoneActivity.sUsersLookupKey;
            getLoaderManager().initLoader(DETAILS_QUERY_ID, null, this);
        }
        else
        {
            if (SoftPhoneApplication.bLog2)
                Log.d("UserDetails", "null sLookupKey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.users_details_fragmentf, container, false);

        tv = view.findViewById(R.id.linetext);

        slideSide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
        tv.startAnimation(slideSide);

        iv = view.findViewById(R.id.basepic);

        slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        iv.startAnimation(slideDown);

		

        lv = view.findViewById(R.id.sampleListView);
		// Reloading gives the list its own Animation instance instead of sharing the one already
		// running on the header text.
		slideSide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
        lv.startAnimation(slideSide);

        // The adapter wraps the static list itself, so changes to the list only show after
        // notifyDataSetChanged.
        adaptor = new DetailArrayAdapter(getActivity(),R.layout.details_list_item,list);

        lv.setAdapter(adaptor);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Guards against a tap that arrives after the list was cleared by a reload.
                if(position < list.size()) {

                    String s = list.get(position);

                    // keep only dialable characters
                    s=s.replaceAll("[^0-9+*#]", "");

                    // For example, "12-34 #5" reduces to "1234#5", while an entry such as "n/a"
                    // reduces to empty and places no call.
                    if (s.length() > 0) {
                        if (SoftPhoneActivity.softphoneActivity != null)
                            SoftPhoneActivity.softphoneActivity.makeCall(s);
                    }
                }
            }
        });

        ImageView iv;
		
		
        // When no name is selected rand stays 0, which gives picture0.
        int rand = 0;
        String s = UsersListFragment.sName;
		
        if(s!=null) {
            rand = getIntPic(s);
        }
        // The sum is reduced modulo SoftPhoneActivity.rivNum. For example, "Ab" sums to 65+98=163,
        // which gives 1 and picture1 if rivNum were 6. Any remainder above 5 falls into the
        // default branch and also shows picture1.
        rand%=SoftPhoneActivity.rivNum;

        switch (rand) {
            case 0:
                iv = view.findViewById(R.id.basepic);
                iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture0));
                break;

            default:
            case 1:
                iv = view.findViewById(R.id.basepic);
                iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture1));
                break;

            case 2:
                iv = view.findViewById(R.id.basepic);
                iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture2));
                break;

            case 3:
                iv = view.findViewById(R.id.basepic);
                iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture3));
                break;

            case 4:
                iv = view.findViewById(R.id.basepic);
                iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture4));
                break;

            case 5:
                iv = view.findViewById(R.id.basepic);
                iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture5));
                break;
        }


        return view;
    }

    /**
     * Loader id used both to start the loader and to recognise its callbacks.
     */
    final int DETAILS_QUERY_ID = 0;
    /**
     * Column order matters, because onLoadFinished reads columns by index: name at 2, number at 3.
     */
    String[] PROJECTION =
            {
                    "_id",
                    "code",
                    "name",
                    "number",
                    "photo",
            };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        list.clear();

        switch (id) {
            case DETAILS_QUERY_ID:

                // Copies the key into the shared argument array just before building the loader,
                // so the query matches the current selection.
                mSelectionArgs[0] = mLookupKey;

                return new CursorLoader(getActivity(), UsersProvider.CONTENT_URI,
                        PROJECTION, SELECTION, mSelectionArgs, null);
        }
        // Any other id yields no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        String name;

        list.clear();

        if(loader.getId() == DETAILS_QUERY_ID) {

            if (cursor.moveToFirst()) {
                do {

                    // i is incremented after each read. When i reaches 3, the value just read is
                    // column 2 (name) and becomes the header; at 4 it is column 3 (number) and is
                    // appended to the list. With several matching rows the last name wins and
                    // every number is listed.
                    int i = 0;

                    do
                    {
                        name = cursor.getString(i++);

                        if (i == 3)
                        {
                            tv.setText(name);
                        }
                        else if (i == 4)
                        {
                            list.add(name);
                        }
                    }
                    while(i<5);

                } while (cursor.moveToNext());

            }
        }

        // Refreshes even when nothing matched, so the list then shows empty.
        adaptor.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

		// Values are copied out of the cursor into tv and list, so no cursor reference needs
		// releasing on reset.
		switch (loader.getId()) {
        case DETAILS_QUERY_ID:
    		;
		}
        // Nothing.
    }
	
    // sum of the non-space characters, used to pick a picture
    private int getIntPic(String s)
    {
        // Adds the character codes of every character except spaces, so "A b" and "Ab" give the
        // same total.
        int rtn = 0;
        int len = s.length();

        for(int l=0;l<len;l++) {
            if (s.charAt(l) != ' ')
                rtn +=s.charAt(l);
        }
        return rtn;
	}
}
