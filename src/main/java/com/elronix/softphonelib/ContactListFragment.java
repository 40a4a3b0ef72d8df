package com.elronix.softphonelib;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import dialog.SoftphoneDialog;

import java.io.InputStream;
import java.util.ArrayList;

public class ContactListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	// Holds the ListView's text filter
	static String mSearchString;
	// The contacts data CursorAdapter 
	private SimpleCursorAdapter mAdapter;
    public static Bitmap photo;
    public static String sName;
    public static int sPosition;
    public static boolean bReturn;
    public static ArrayList<String> contactNames;
    public static ArrayList<String> contactPhotos; 
    String [] mSelectionArgs;
    private static ListView lv = null;
    Animation scaleUp;
    
    /**
     * Null or empty names clear the filter, and the filter is also cleared while no list view
     * exists yet. It only takes effect on the next onCreateLoader.
     */
    public static void jumpToName(String sName)
    {
		if ( (sName == null) || (sName.length() == 0) || (lv == null))
			mSearchString = null;
		else
			mSearchString = sName;
    }
	
	/**
	 * Localized ascending order keeps the fast-scroll index consistent with the user's language.
	 */
	private static final String SORT = Contacts.DISPLAY_NAME_PRIMARY+" COLLATE LOCALIZED ASC";
	
  
    // Defines a list of columns to retrieve from the Cursor and load into an output row
    private static final String[] PROJECTION =
    {
        Contacts._ID,
        Contacts.LOOKUP_KEY,
        Contacts.DISPLAY_NAME_PRIMARY,                     // name
        Contacts.PHOTO_URI,
        Contacts.PHOTO_THUMBNAIL_URI,
     };
      
    // Defines a list of columns to retrieve from the Cursor and load into an output row
    private static final String[] FROM =
    {
    	Contacts.DISPLAY_NAME_PRIMARY,                     // name
    	Contacts.PHOTO_THUMBNAIL_URI,
    };
    
    /**
     * Pairs by position with FROM: the name goes to text_name and the thumbnail URI goes to
     * contact_thumbnail.
     */
    private static final int[] TO = { R.id.text_name, R.id.contact_thumbnail };

    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Construct the new adapter and pass into it the column names and the widgets we want to show them in
        mAdapter = new ExtendedCursorAdapter(
        	getActivity(),       	
        	R.layout.contacts_list_item,      	
        	null,        	
        	FROM,        	
        	TO,        	
        	0);     
        contactNames = new ArrayList<String>();
        contactPhotos = new ArrayList<String>();
        mSelectionArgs = new String[1];
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
     	View rootView = inflater.inflate(R.layout.list_button, container, false);
     	Button keypad = rootView.findViewById(R.id.keypad1);
        scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
        keypad.startAnimation(scaleUp);
        keypad.setOnClickListener(SoftPhoneActivity.softphoneActivity);
		Button returnButton = rootView.findViewById(R.id.return1);
		if (returnButton != null)
		{
			if (SoftphoneDialog.apps != null)
			{
				if (SoftphoneDialog.apps.GetAnyStates(SoftphoneDialog.iCurrentApp, 11, false))
				{
					if (SoftPhoneActivity.toast1Count > 0)
						SoftPhoneActivity.toast1Count--;
				    scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
				    returnButton.startAnimation(scaleUp);
				    returnButton.setOnClickListener(SoftPhoneActivity.softphoneActivity);
				}
				else
					returnButton.setVisibility(View.GONE); 
			}
			else
			{
				returnButton.setVisibility(View.GONE);		
			} 
		}
		lv = rootView.findViewById(android.R.id.list);
		lv.setDividerHeight(0);
		lv.setFastScrollEnabled(true);
		lv.setFastScrollAlwaysVisible(true);
		return rootView;	
    }
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState)
    {
        // Always call the super method first
        super.onActivityCreated(savedInstanceState);
        // Initialize the list adapter
        setListAdapter(mAdapter);
  	  	// Cleared before loading; onLoadFinished also clears them before each fill.
  	  	contactNames.clear();
  	  	contactPhotos.clear();
        // Initialize the loader framework
        getLoaderManager().initLoader(0, null, this);
    }
     
    /*
     * Callback that's invoked when the system has initialized the Loader and is ready to start the query.
     */
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle arguments)
	{
		String SELECTION;
		if (mSearchString != null)
		{
			// The wrapping is applied to the static field itself, so a later load wraps it again.
			// Extra "%" still match the same names, e.g. "ann" becomes "%ann%" and matches
			// "Joanna".
			mSearchString = "%"+mSearchString+"%";
			mSelectionArgs[0] = mSearchString;
			// PROJECTION[2] is DISPLAY_NAME_PRIMARY. Reordering PROJECTION also shifts the
			// getString indices used below and in onListItemClick.
			SELECTION = "HAS_PHONE_NUMBER='1' AND "+PROJECTION[2]+" LIKE ?";
		}
		else
		{
			SELECTION = "HAS_PHONE_NUMBER='1'";
		}
		
        // Create the main contacts content URI
        Uri CONTENT_URI = Contacts.CONTENT_URI;
		return new CursorLoader(getActivity(), CONTENT_URI,
				PROJECTION,
				SELECTION, // Contacts with a phone number, optionally matching the name pattern
				(mSearchString == null) ? null : mSelectionArgs, // Either null, or the name pattern
				SORT);
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// Put the result Cursor in the adapter for the ListView
		mAdapter.swapCursor(cursor);
		contactNames.clear();
		contactPhotos.clear();
		if (cursor.moveToFirst())
		{
			do
			{
				cursor.getString(0);
				String sName = cursor.getString(2);
				// Column 4 is the thumbnail URI. onListItemClick decodes the full-size photo from
				// column 3 instead.
				String sPhoto = cursor.getString(4);
				contactNames.add(sName);
			 	contactPhotos.add(sPhoto);
			} while (cursor.moveToNext());
		}
	}
	
	/*
	 * Invoked when the CursorLoader is being reset. For example, this is
	 * called if the data in the provider changes and the Cursor becomes stale.
	 */
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Clear the Cursor we were using with another call to the swapCursor()
		mAdapter.swapCursor(null);
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id)
	{
		sPosition = position;
		Cursor cursor = mAdapter.getCursor();
		// Reset first so a missing cursor or failed decode leaves nulls rather than the previous
		// contact's data. The details fragment skips its query when the key is null.
		SoftPhoneActivity.sContactLookupKey = null;
		photo = null;
	    if (cursor != null)
	    {
	    	// Moves to the Cursor row corresponding to the ListView item that was clicked
	    	cursor.moveToPosition(position);
	    	// Get the lookup key for the contact
	        SoftPhoneActivity.sContactLookupKey = cursor.getString(1);
	      	bReturn = false;
	        sName = cursor.getString(2);
	        String sPic = cursor.getString(3);
	        if (sPic != null)
	        {
	        	Uri nUri = Uri.parse(sPic);
	        	ContentResolver cr = (getContext().getContentResolver());
	        	InputStream input;
	        	// Any failure here leaves photo null, and the details screen then falls back to a
	        	// generated picture.
	        	try
	        	{
	        		input = cr.openInputStream(nUri);
	        		photo = BitmapFactory.decodeStream(input);
	        		input.close();
	        	}
					catch (Exception e)
	        		{
	        	}
	        }
	    	SoftPhoneActivity.adapterDataSetChanged(1);
	    }
	}
}
