/*
 * Detail screen for one contact, showing the name, a picture and a tappable list of the contact's
 * phone numbers. The contact is picked elsewhere and read from static fields: the lookup key from
 * SoftPhoneActivity, the name and photo from FavouriteListFragment. onCreateView builds the views
 * and an adapter over the static list, and onActivityCreated, which runs after it, starts a
 * CursorLoader over every Data row with that lookup key. onLoadFinished parses those rows into
 * "number (label)" strings, sets the name text and refreshes the adapter. Tapping an entry dials
 * it through SoftPhoneActivity.makeCall.
 */
package com.elronix.softphonelib;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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

public class FavouriteDetailsFragment extends Fragment 
		implements LoaderManager.LoaderCallbacks<Cursor> {
    private TextView tv;
    private ImageView iv;
    private ListView lv = null;
    Animation slideDown;
	Animation slideSide;
    
    // Defines the array to hold values that replace the ?
    private String[] mSelectionArgs = { "" };
    
    /**
     * Copied from SoftPhoneActivity.sFavouriteLookupKey when the loader starts and bound as the
     * selection argument in onCreateLoader.
     */
    private String mLookupKey;
    
    // Defines the text expression
	private static final String SELECTION = Data.LOOKUP_KEY + " = ?";

	private static final String SORT_ORDER = Data.MIMETYPE;
	
    final int DETAILS_QUERY_ID = 0;

    /*
     * Defines a list of columns to retrieve from the Cursor and load into an output row
     */
    static private final String[] PROJECTION =new String[] {
    	// Data Table		 
        Data._ID,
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
		  Data.DATA15,
		};

	/**
	 * Static, so every instance of this fragment shares one list; it is cleared whenever a load
	 * starts or finishes, and the adapter reads it directly.
	 */
	static final ArrayList<String> list = new ArrayList<String>();	
	ArrayAdapter<String> adaptor; 

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Always call the super method first
        super.onActivityCreated(savedInstanceState);
        
        // Without a lookup key no loader starts, so the name text and the number list are not
        // filled from the provider.
        if (SoftPhoneActivity.sFavouriteLookupKey != null) {
        	mLookupKey = SoftPhoneActivity.sFavouriteLookupKey;
            getLoaderManager().initLoader(DETAILS_QUERY_ID, null, this);
        }  else {
        	if (SoftPhoneApplication.bLog2) Log.d("FavDetails", "null sLookupKey");
        }
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.favourite_details_fragmentf, container, false);

        tv = (TextView) v.findViewById(R.id.linetext);
        slideSide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
        tv.startAnimation(slideSide);

      iv = (ImageView) v.findViewById(R.id.basepic);
        slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        iv.startAnimation(slideDown);
        
        lv = (ListView) v.findViewById(R.id.sampleListView);
        slideSide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
        lv.startAnimation(slideSide);

		// The adapter wraps the static list itself, so onLoadFinished only has to change the list
		// and call notifyDataSetChanged.
		adaptor = new DetailArrayAdapter(getActivity(), R.layout.details_list_item, list);
    	lv.setAdapter(adaptor);
	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentView, View itemView, int position, long itemId) {
					if (position < list.size()) {
						String temptext = list.get(position);
						int labelStart = temptext.lastIndexOf("(");
						// Cuts the text at its last "(" to drop the label, then keeps only digits,
						// +, * and #, so "+1 555-0100 (mobile)" becomes "+15550100". An entry with
						// nothing dialable left, or with no SoftPhoneActivity instance, does
						// nothing.
						String number = (labelStart >= 0 ? temptext.substring(0, labelStart) : temptext).replaceAll("[^0-9+*#]","");
						if (number.length() > 0) {
							if (SoftPhoneActivity.softphoneActivity != null) SoftPhoneActivity.softphoneActivity.makeCall(number);
						}			
					}
				}
	    	});

      int pos = 0;
        if (FavouriteListFragment.sName != null) {
    		// The sum of the name's non-space character codes modulo rivNum picks a bundled
    		// picture, with 0 used when no name is known; a photo, when present, is shown instead.
    		pos = getIntPic(FavouriteListFragment.sName);
    	}
        if (FavouriteListFragment.photo != null)
        {
        	iv.setImageBitmap(FavouriteListFragment.photo);
        }
        else
        {
        	switch (pos % SoftPhoneActivity.rivNum) {
	    	case 0:
	    		iv.setImageBitmap((BitmapFactory.decodeResource(getResources(),R.drawable.picture0)));
	    		break;
	    	case 1:
	    		iv.setImageBitmap((BitmapFactory.decodeResource(getResources(),R.drawable.picture1)));
	    		break;
	    	case 2:
	    		iv.setImageBitmap((BitmapFactory.decodeResource(getResources(),R.drawable.picture2)));
	    		break;
	    	case 3:
	    		iv.setImageBitmap((BitmapFactory.decodeResource(getResources(),R.drawable.picture3)));
	    		break;
	    	case 4:
	    		iv.setImageBitmap((BitmapFactory.decodeResource(getResources(),R.drawable.picture4)));
	    		break;
	    	case 5:
	    		iv.setImageBitmap((BitmapFactory.decodeResource(getResources(),R.drawable.picture5)));
	    		break;
        default:
	    		iv.setImageBitmap((BitmapFactory.decodeResource(getResources(),R.drawable.picture1)));
	    		break;
	    	}
        }
        return v;
    }
    
	@Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
    	list.clear();
        /*
         * Takes action based on the ID of the Loader that's being created
         */
        switch (loaderId) {
            case DETAILS_QUERY_ID:
                // Queries all data rows of the contact with the given lookup key
                mSelectionArgs[0] = mLookupKey;
                
	            // Selects every Data row of the contact, of any mimetype, with columns in
	            // PROJECTION order; onLoadFinished reads the columns by that order.
	            return new CursorLoader(
	                    getActivity(),        
	                    Data.CONTENT_URI,  
	                    PROJECTION,             
	                    SELECTION,              
	                    mSelectionArgs,         
	                    SORT_ORDER);   

            default:
                /*
                 * An invalid id was passed in. Return null.
                 */
                return null;
		}
	}
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	int i;
    	list.clear();
		// If the Cursor contains at least one matching row for the contact
    	if (loader.getId() == DETAILS_QUERY_ID && cursor.moveToFirst()) {
			// Each row is scanned column by column until a null value is found.
			// A name mimetype marks the next value as the display name,
			// a phone mimetype marks it as a number followed by its type and label.
			String mimeType;
			String label = null;
			boolean bIsName = false, bIsNumber = false;

			do {
				// Column indexes follow PROJECTION: 0 is _ID, 1 the mimetype, then DATA1 onward. A
				// name or phone flag set while reading the mimetype column applies to the next
				// column read, which is DATA1.
				i=0;

				do {
					mimeType = cursor.getString(i);
					i++;
					if (bIsName) {
						if (mimeType != null) {
							tv.setText(mimeType);
						}
						bIsName = false;
					} else if (bIsNumber) {
						if (mimeType != null) {
							String number = mimeType;
							// For phone rows DATA2 holds the type code and DATA3 the custom label;
							// the codes follow the ContactsContract.CommonDataKinds.Phone TYPE
							// values, where 0 means custom.
							mimeType = cursor.getString(i);
							i++;
							boolean bIsLabelExists = false;
							if (mimeType != null) {
								bIsLabelExists = true;
								if (mimeType.length() == 1) {
									switch (mimeType.charAt(0)) {
										// Type 0 uses DATA3 as the label with its brackets
										// removed, so "Desk (2)" shows as " (Desk 2)"; this keeps
										// the last "(" of an entry at the start of its label, as
										// the click handler and the duplicate check expect.
										case '0':
											mimeType = cursor.getString(i);
											i++;
											if (mimeType != null) {
												mimeType = mimeType.replace("(", "").replace(")", "");
                                    			label = " (".concat(mimeType).concat(")");
                                    		} else bIsLabelExists = false;
                                    		break;
										case '1':
											label = " (home)";
											break;
										case '2':
											label = " (mobile)";
											break;
										case '3':
											label = " (work)";
											break;
										case '4':
											label = " (work fax)";
											break;
										case '5':
											label = " (home fax)";
											break;
										case '6':
											label = " (pager)";
											break;
										case '7':
											label = " (other)";
											break;
										case '8':
											label = " (callback)";
											break;
										case '9':
											label = " (car)";
											break;
										default: { bIsLabelExists = false;
										}
									}
								} else if (mimeType.length() == 2) {
									if (mimeType.charAt(0) == '1') {
										switch (mimeType.charAt(1)) {
											case '0':
												label = " (company main)";
												break;
											case '1':
												label = " (isdn)";
												break;
											case '2':
												label = " (main)";
												break;
											case '3':
												label = " (other fax)";
												break;
											case '4':
												label = " (radio)";
												break;
											case '5':
												label = " (telex)";
												break;
											case '6':
												label = " (tty ttd)";
												break;
											case '7':
												label = " (work mobile)";
												break;
											case '8':
												label = " (work pager)";
												break;
											case '9':
												label = " (assistant)";
												break;
											default: { bIsLabelExists = false;
											}
										}
									} else if ((mimeType.charAt(0) == '2') && (mimeType.charAt(1) == '0')) {
                                  		label = " (mms)";
                               		} else bIsLabelExists = false;
								} else bIsLabelExists = false;
							}

							// Duplicates are found by comparing digits only, so "+1 555 0100" and
							// "15550100" count as the same number and only the first is kept. A
							// listed entry's label, from its last "(", is left out.
							String digits = number.replaceAll("[^0-9]","");
							boolean bNumberExists = false;
							for (int i2 = 0; i2 < list.size(); i2++) {
								// Every stored entry ends in a bracketed label or " (unknown)", so
								// lastIndexOf finds a "(" here.
								if (digits.equals(list.get(i2).substring(0, list.get(i2).lastIndexOf("(")).replaceAll("[^0-9]",""))) {
									bNumberExists = true;
									break;
								}
							}
							
							if (!bNumberExists) {
								// With type "2", "+1 555 0100" is listed as "+1 555 0100
								// (mobile)"; without a recognised type it becomes "+1 555 0100
								// (unknown)".
								if (bIsLabelExists == true) {
									list.add(number.concat(label));
								} else {
									list.add(number.concat(" (unknown)"));
								}
							}
						}		
						bIsNumber = false;
					}
					// Checked after the flag handling above, so the value just read can mark the
					// next column; "nickname" is excluded because it also ends in "name". The
					// inner loop stops at the first null column.
					if ((mimeType != null) && (mimeType.endsWith("name")) && (!mimeType.endsWith("nickname"))) {
						bIsName = true;
					} else
					if ((mimeType != null) && (mimeType.endsWith("phone_v2"))) {
						bIsNumber = true;
					}
				} while (mimeType != null);
			} while (cursor.moveToNext());
    	}

		// Runs even when nothing loaded, so the list view shows the cleared list.
		adaptor.notifyDataSetChanged();

    }
    
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		loader.getId();
	}
    /**
     * Same character-code sum as ExtendedCursorAdapter's, so a name gets the same index modulo
     * rivNum in both places.
     */
    private int getIntPic(String s) {
    	int nLen = s.length();
    	int intPic = 0;
    	for (int i=0; i < nLen; i++) {
    		if (s.charAt(i) != ' ') {
    			intPic += s.charAt(i);
    		}
    	}
    	return intPic;
    }

}
