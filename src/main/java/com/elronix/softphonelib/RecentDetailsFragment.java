/*
 * Shows the details of one recent call, picked by index from SoftPhoneActivity.recentActCalls: a
 * sliding photo, a heading text and a three-row action list. onCreateView reads the index from the
 * shared string sRecentLookupKey. It fills the static row list with the number, the number with
 * the name, and a delete label. It takes the photo from the call's stored URI, or else from a
 * character sum of its name. The click handler re-reads the same key, so rows 0, 1 and 2 must keep
 * the order they are added in: call, add contact, mark deleted.
 */
package com.elronix.softphonelib;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

public class RecentDetailsFragment extends Fragment {

    Animation slideDown;
    Animation slideSide;
    private ImageView iv;
    private TextView tv;
    private ListView lv = null;
    /**
     * Static, so every instance shares one row list; onCreateView clears it before adding the
     * three rows again.
     */
    static final ArrayList<String> list = new ArrayList<String>();
    ArrayAdapter<String> adaptor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v=null;

        v = inflater.inflate(R.layout.recent_details_fragmentf, container, false);

        tv = (TextView) v.findViewById(R.id.linetext);
        slideSide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
        tv.startAnimation(slideSide);

        iv = (ImageView) v.findViewById(R.id.basepic);
        slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        iv.startAnimation(slideDown);

        lv = (ListView) v.findViewById(R.id.sampleListView);
        slideSide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
        lv.startAnimation(slideSide);

        FragmentActivity activity = getActivity();

        adaptor = new RecDetailArrayAdapter(activity, R.layout.details_list_item, list);

        // Clearing here drops the rows an earlier view left in the static list; without it each
        // new view would append three more rows.
        list.clear();
        lv.setAdapter(adaptor);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The call is looked up again at click time from the shared key, not kept from
                // onCreateView; a null key falls back to index 0 and a negative one ignores the
                // click.
                int lookupKeyN=0;

                if (SoftPhoneActivity.sRecentLookupKey!=null)
                    lookupKeyN=Integer.parseInt(SoftPhoneActivity.sRecentLookupKey);
                if (lookupKeyN < 0)
                    return;

                RecentCall listItem = null;
                // An index past the end of recentActCalls is logged and the click is dropped.
                try {
                    listItem = SoftPhoneActivity.recentActCalls.get(lookupKeyN);
                }
                catch(IndexOutOfBoundsException e) {
                    Log.e("RDF1", "recent call exception: "+e);
                    return;
                }

                if (position==0) {
                    String number = listItem.getNumber();
                    // Position 0 is the number row; it dials only when the activity instance
                    // exists and the number is not 0000000000.
                    if ((SoftPhoneActivity.softphoneActivity!=null) && (!number.equals("0000000000")))
                        SoftPhoneActivity.softphoneActivity.makeCall(number);

                } else if (position==1) {
                    //Add a new contact
                    String number = listItem.getNumber();
                    String name = listItem.getName();
                    Intent i = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                    i.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                    // The name is only prefilled when one is known, not the number an unnamed call shows.
                    if (!name.equals(number))
                      i.putExtra(ContactsContract.Intents.Insert.NAME, name);

                    startActivity(i);
                }
                else if (position==2) {
                    //Delete from list
                    if (!listItem.getDelete()){
                        listItem.setDelete(true);
                        SoftPhoneActivity.bCheckDelete = true;
                    }
                }
            }
        });

        // Same key parsing as the click handler: null means index 0, and a negative key returns
        // the view with no photo, heading or rows.
        int lookupKeyN=0;
        if (SoftPhoneActivity.sRecentLookupKey!=null)
            lookupKeyN=Integer.parseInt(SoftPhoneActivity.sRecentLookupKey);
        if (lookupKeyN < 0)
            return v;

        RecentCall recentCall = null;
        try {
            recentCall = SoftPhoneActivity.recentActCalls.get(lookupKeyN);
        }
        catch(IndexOutOfBoundsException e) {
            Log.e("RDF2", "recent call exception: "+e);
            return v;
        }

        String personPic = recentCall.getPhoto();

        if (personPic!=null)
            this.iv.setImageURI(Uri.parse(personPic));
        else {
            //Set picture
            int switchPic = -1;

            if (recentCall.getName()!=null)
               switchPic = getIntPic(recentCall.getName());

            // A null name keeps -1, and Java's remainder keeps the sign, so with a positive rivNum
            // it stays -1 and falls to default. Example with rivNum 6: the name "Al" sums to
            // 65+108=173, and 173 % 6 = 5, which shows picture5.
            switchPic = switchPic % SoftPhoneActivity.rivNum;

            switch(switchPic) {
                case 0 :
                    this.iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture0));
                    break;
                case 1:
                    this.iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture1));
                    break;
                case 2:
                    this.iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture2));
                    break;
                case 3:
                    this.iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture3));
                    break;
                case 4:
                    this.iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture4));
                    break;
                case 5:
                    this.iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture5));
                    break;
                // Any value outside 0 to 5 shows picture1, including -1 from a null name.
                default:
                    this.iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture1));
                    break;
            }
        }

        // Display number above name
        list.add(recentCall.getNumber());
        // The name is added in parentheses only when known; an unnamed call's name is its number.
        if (!recentCall.getName().equals(recentCall.getNumber()))
          list.add(recentCall.getNumber()+" ("+recentCall.getName()+")");
        else
          list.add(recentCall.getNumber());

        // Third row, matching position 2 in the click handler, which marks the call deleted.
        list.add(SoftPhoneApplication.getAppContext().getResources().getString(R.string.delete) + " "+ recentCall.getNumber());
        // For an unnamed call getName gives the number, which is shown here.
        this.tv.setText(recentCall.getName());

        return v;
    }

    /**
     * Sums the UTF-16 char values of all non-space characters. An empty or all-space string gives
     * 0, which selects picture0.
     */
    private int getIntPic(String str)
    {
        int length = str.length();
        int dec = 0;

        for(int n=0;n<length;n++)
        {
            //Ignore spaces
            if (str.charAt(n)!=' ')
                dec += str.charAt(n);
        }

        return dec;
    }

}
