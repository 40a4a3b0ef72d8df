/*
 * Shows the phone numbers of the contact picked in the contact list. onActivityCreated starts a
 * loader only when SoftPhoneActivity.sContactLookupKey is set. onCreateLoader then queries every
 * Data row for that lookup key, sorted by MIME type. onLoadFinished walks each row column by
 * column, putting the contact's name in the header text and adding labelled, de-duplicated numbers
 * to list, which the DetailArrayAdapter built in onCreateView displays. Tapping an entry strips
 * its label and passes the dialable characters to makeCall.
 */
package com.elronix.softphonelib;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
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

public class ContactDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{			
	Animation slideSide;
	Animation slideDown;
	/**
	 * One slot, filled with mLookupKey in onCreateLoader to bind the "?" in SELECTION.
	 */
	private String[] mSelectionArgs = { "" };
	/**
	 * Shared by the adapter and onLoadFinished; being final, the adapter always holds the same
	 * object that is refilled. Entries take the form "number (label)".
	 */
	final ArrayList<String> list = new ArrayList<String>();
	ArrayAdapter<String> adaptor;
    private String mLookupKey;
    
    // Projection containing the columns we will need
    private static final String[] PROJECTION = 
    	{Data._ID,
    	Data.MIMETYPE,
    	Data.DATA1,
    	Data.DATA2,
    	Data.DATA3,
    	Data.DATA4,
    	Data.DATA5,
    	Data.DATA6,
    	Data.DATA7,
    	Data.DATA8,
    	Data.DATA9,
    	Data.DATA10,
    	Data.DATA11,
    	Data.DATA12,
    	Data.DATA13,
    	Data.DATA14,
    	Data.DATA15};
	
	/**
	 * Sorting by MIME type keeps the rows of each kind together.
	 */
	private static final String SORT_ORDER = Data.MIMETYPE;
	/*
	 * A selection clause that matches the data rows of one contact by its lookup key
	 */
	private static final String SELECTION = Data.LOOKUP_KEY + " = ?";
	
	private ListView lv = null;
	private TextView tv;
	/**
	 * Static, so it refers to the image view from the most recently created view.
	 */
	static ImageView iv;
	
	/**
	 * Usable as a case label because it is a final int with a constant initializer.
	 */
	final int DETAILS_QUERY_ID = 0;
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState)
    {
        // Always call the super method first
        super.onActivityCreated(savedInstanceState);
        // Initialize the loader framework
        if (SoftPhoneActivity.sContactLookupKey != null)
        {
        	// Captured before initLoader, since onCreateLoader reads it. With no key no loader
        	// starts and the list stays empty.
        	mLookupKey = SoftPhoneActivity.sContactLookupKey;
        	getLoaderManager().initLoader(DETAILS_QUERY_ID, null, this);
        }
        else
        {
        	if (SoftPhoneApplication.bLog2)
        		Log.d("DetailsFrag", "null sLookupKey");
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{	
		View rootView = inflater.inflate(R.layout.favourite_details_fragmentf, container, false);
		tv = (TextView) rootView.findViewById(R.id.linetext);
		slideSide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
        tv.startAnimation(slideSide);
  		
		iv = (ImageView) rootView.findViewById(R.id.basepic);
		slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        iv.startAnimation(slideDown);
		
		lv = (ListView) rootView.findViewById(R.id.sampleListView);
		// A fresh Animation instance is loaded, so the text view and the list do not share one
		// object.
		slideSide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
        lv.startAnimation(slideSide);
  
		// Wraps the same list that onLoadFinished fills, so notifyDataSetChanged there is enough
		// to refresh the view.
		final DetailArrayAdapter customAdaptor = new DetailArrayAdapter(getActivity(),R.layout.details_list_item, list);
		adaptor = customAdaptor;

		lv.setAdapter(customAdaptor);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				// Ignores positions past the end of the list.
				if (position < list.size())
				{
					String item = list.get(position);
					// The label starts at the last "(": "+44 20 1234 (mobile)" becomes "+44 20
					// 1234 ", then "+44201234" once only digits, +, * and # are kept. An empty
					// result makes no call.
					int idx = item.lastIndexOf("(");
					if (idx >= 0)
						item = item.substring(0, idx);
					item = item.replaceAll("[^0-9+*#]", ""); // remove non phone number characters
					if (item.length() > 0)
					{
						// The activity reference is static and may be null, in which case the tap
						// does nothing.
						if (SoftPhoneActivity.softphoneActivity != null)
							SoftPhoneActivity.softphoneActivity.makeCall(item);
					}
				}
			}
		});
		
		// Stays 0 when there is no name, which selects picture0.
		int pic = 0;
		if (ContactListFragment.sName != null)
		{
			pic = getIntPic(ContactListFragment.sName);
		}
		// A decoded contact photo takes precedence over the generated picture.
		if ( ContactListFragment.photo != null)
			iv.setImageBitmap(ContactListFragment.photo);
		else
		{
		
		// work out a picture
		switch (pic % SoftPhoneActivity.rivNum)
		{
			// The remainder of the name's character sum picks one of the built-in pictures.
			case 0:
	            iv.setImageBitmap(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.picture0));	     	
				break;	
			case 1:
	            iv.setImageBitmap(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.picture1));	     	
				break;
			case 2:
	            iv.setImageBitmap(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.picture2));	     					
				break;
			case 3:
	            iv.setImageBitmap(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.picture3));	     					
				break;
			case 4:
	            iv.setImageBitmap(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.picture4));	     					
				break;
			case 5:
	            iv.setImageBitmap(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.picture5));	     					
				break;
			// Remainders above 5 show picture1.
			default:
	            iv.setImageBitmap(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.picture1));	     		
				break;
		}
		}  
		return rootView;				
	}

	/*
	 * Callback that's invoked when the system has initialized the Loader and is ready to start the query.
	 */
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
	{
		// Cleared here too, so numbers from an earlier contact are not shown while the new query
		// runs.
		list.clear();
		switch (loaderId)
		{
		case DETAILS_QUERY_ID:
			// Assigns the selection parameter
			mSelectionArgs[0] = mLookupKey;
			// Starts the query
			return new CursorLoader(getActivity(),ContactsContract.Data.CONTENT_URI,PROJECTION, SELECTION,
					mSelectionArgs, // the lookup key of the selected contact
					SORT_ORDER);
		}
		// Any other loader id yields no loader.
		return null;
	}

	/**
	 * Each row is read from column 0 up to its first null column. A value ending in "name" (but
	 * not "nickname"), as the name MIME type does, makes the next column the header text. A value
	 * ending in "phone_v2" makes the next column a number, followed by its type code and, for a
	 * custom type, its label. These checks apply to every column value read, not only MIMETYPE.
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// Rebuild the list of phone numbers from the contact's data rows
		list.clear();
		String sBuf;
		String sLabel = null;
		String sNumber;
		String sType;
		// Each flag is set by one column and consumed by the next, so it never survives into the
		// next row.
		boolean bIsName = false;
		boolean bIsPhone = false;
		boolean bLabelled;
		switch (loader.getId())
		{
		case DETAILS_QUERY_ID:
			// An empty cursor leaves the list empty, but the adapter is still notified below.
			if (cursor.moveToFirst())
			{
				while (true)
				{
					// Walk the columns of this row until a null one is reached
					int i = 0;
					while (true)
					{
						sBuf = cursor.getString(i);
						// The column after a name MIME type holds the display name; a null one
						// leaves the header text unchanged.
						if (bIsName)
						{
							bIsName = false;
							if (sBuf != null)
								tv.setText(sBuf);
						}
						else if (bIsPhone)
						{
							// bLabelled is cleared on every path that leaves sLabel null, so a
							// labelled entry never appends null.
							bLabelled = true;
							bIsPhone = false;
							if (sBuf != null)
							{
								// Advancing i here means the i++ at the end of the loop skips past
								// the type column.
								sType = cursor.getString(++i);
								sLabel = null;
								if (sType != null)
								{
									// The digits are the standard Phone TYPE values: 0 is custom,
									// 1 to 9 are the fixed kinds below.
									if (sType.length() == 1)
									{
										bLabelled = true;
										switch (sType.charAt(0))
										{
										// Parentheses are removed from a custom label because
										// duplicate checks and taps cut each entry at its last
										// "(": "Office (2)" becomes " (Office 2)". A missing label
										// gives "(unknown)".
										case '0':
			                        	{
			                            	// custom type: the label follows in the next column
			                            	sType = cursor.getString(++i);
			                            	if (sType != null)
			                            	{
				    	                		sType = sType.replace("(", "");
				    	                		sType = sType.replace(")", "");
				    	                		sLabel = " ("+sType+")";
			                            	}
			                            	else
			                            		bLabelled = false;
			                            	break;
			                        	}
										case '1':
											sLabel = " (home)";
											break;
										case '2':
											sLabel = " (mobile)";
											break;
										case '3':
											sLabel = " (work)";
											break;
										case '4':
											sLabel = " (work fax)";
											break;
										case '5':
											sLabel = " (home fax)";
											break;
										case '6':
											sLabel = " (pager)";
											break;
										case '7':
											sLabel = " (other)";
											break;
										case '8':
											sLabel = " (callback)";
											break;
										case '9':
											sLabel = " (car)";
											break;
										default:
											bLabelled = false;
											break;
										}
			    	            	}
									else if (sType.length() == 2)
									{
										// Two-digit type values: 10 to 19, plus 20 for MMS; any
										// other value is shown as "(unknown)".
										bLabelled = true;
										if (sType.charAt(0) == '1')
										{
					    	            	switch (sType.charAt(1))
					    	            	{
											case '0':
												sLabel = " (company main)";
												break;
											case '1':
												sLabel = " (isdn)";
												break;
											case '2':
												sLabel = " (main)";
												break;
											case '3':
												sLabel = " (other fax)";
												break;
											case '4':
												sLabel = " (radio)";
												break;
											case '5':
												sLabel = " (telex)";
												break;
											case '6':
												sLabel = " (tty ttd)";
												break;
											case '7':
												sLabel = " (work mobile)";
												break;
											case '8':
												sLabel = " (work pager)";
												break;
											case '9':
												sLabel = " (assistant)";
												break;
											default:
												bLabelled = false;
												break;
					    	            	}
										}
										else if (sType.charAt(0) == '2')
										{
					    	            	switch (sType.charAt(1))
					    	            	{
											case '0':
												sLabel = " (mms)";
												break;
											default:
												bLabelled = false;
												break;
					    	            	}
										}
										else
											bLabelled = false;
			    	            	}
									else
										bLabelled = false;
								}
								else
									bLabelled = false;
		    	            	// Duplicates are matched on digits only, so "+1 555 0100" and
		    	            	// "1-555-0100" count as the same number. The first one read is
		    	            	// kept. A listed entry's label, from its last "(", is left out.
		    	            	sNumber = sBuf.replaceAll("[^0-9]", ""); // remove non phone number characters
								boolean bSame = false;
								for (int j = 0; j < list.size(); j++)
								{
									String sPhone = list.get(j);
									// Every stored entry ends with a " (label)" suffix, so
									// lastIndexOf always finds a "(" here.
									sPhone = sPhone.substring(0, sPhone.lastIndexOf("(")).replaceAll("[^0-9]", ""); // remove the label and non phone number characters
									if (sNumber.equals(sPhone))
									{
										bSame = true;
										break;
									}
								}
								if (!bSame)
								{
									// Entries keep their original formatting; only the duplicate
									// check uses digits alone.
									if (bLabelled)
										list.add(sBuf.concat(sLabel));
									else
										list.add(sBuf.concat(" (unknown)"));
								}
								// carry on from the last column read
								sBuf = sType;
							}
						}
						// After a phone entry sBuf holds the last type or label column read, so
						// that value is also tested.
						if ((sBuf != null) && sBuf.endsWith("name") && !sBuf.endsWith("nickname"))
							bIsName = true;
						if ((sBuf != null) && sBuf.endsWith("phone_v2"))
							bIsPhone = true;
						// A null column ends the row; after a phone entry this happens when its
						// type or label column is null.
						if (sBuf == null)
							break;
						i++;
					}
					// Rows are processed in SORT_ORDER, so numbers appear grouped by MIME type.
					if (!cursor.moveToNext())
						break;
				}
			}
		}
		// Refreshes the view even when the list is unchanged.
		adaptor.notifyDataSetChanged();
	}

	public void onLoaderReset(Loader<Cursor> loader)
	{
		// The list is not cleared on reset, so the last numbers stay shown.
		loader.getId();
	}
	
	/**
	 * Sums character codes, skipping spaces: "Al" gives 65 + 108 = 173, and so does "A l". An
	 * empty name gives 0.
	 */
	private int getIntPic(String sPic)
	{
		int iSum = 0;
		int iLen = sPic.length();
		for (int i = 0; i < iLen; i++)
		{
			if (sPic.charAt(i) != ' ')
				iSum += sPic.charAt(i);
		}
		return iSum;
	}
}
