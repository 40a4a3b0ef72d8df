/*
 * Cursor adapter that lets SimpleCursorAdapter bind each row and then adjusts the row's thumbnail.
 * A row whose thumbnail got no image receives one of the shared placeholder drawables from
 * SoftPhoneActivity, chosen from the displayed name so that a name keeps the same placeholder. A
 * row that has an image gets it replaced by a rounded, oval version.
 */
package com.elronix.softphonelib;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import com.makeramen.roundedimageview.RoundedImageView;

public class ExtendedCursorAdapter extends SimpleCursorAdapter {
    
    Context localContext;
    /**
     * Hold the views of the row last passed through getView; each call overwrites them.
     */
    ImageView thumbnailView = null;
    TextView nameView = null;
    
    public ExtendedCursorAdapter(Context context, int layout, Cursor c,
            String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.localContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        
        thumbnailView = (ImageView) v.findViewById(R.id.contact_thumbnail);
        if (thumbnailView.getDrawable() == null)
        {
	        nameView = (TextView)v.findViewById(R.id.text_name);
	        
		 // select thumbnail       
	    	String name = null;
	    	if (nameView != null)
	    		name = nameView.getText().toString();
	    	int pos = position;
	    	// Falls back to the row position when there is no name view; otherwise the name's
	    	// character sum picks the picture. If rivNum were 7, "Al" sums to 65 + 108 = 173, and
	    	// 173 % 7 = 5 selects rivBlank5; results of 6 and above go to the default.
	    	if (name != null) pos = getIntPic(name);
	    	
	    	switch (pos % SoftPhoneActivity.rivNum) {
	    	case 0:
	    		thumbnailView.setImageDrawable(SoftPhoneActivity.rivBlank0.getDrawable());
	    		break;
	    	case 1:
	    		thumbnailView.setImageDrawable(SoftPhoneActivity.rivBlank1.getDrawable());
	    		break;
	    	case 2:
	    		thumbnailView.setImageDrawable(SoftPhoneActivity.rivBlank2.getDrawable());
	    		break;
	    	case 3:
	    		thumbnailView.setImageDrawable(SoftPhoneActivity.rivBlank3.getDrawable());
	    		break;
	    	case 4:
	    		thumbnailView.setImageDrawable(SoftPhoneActivity.rivBlank4.getDrawable());
	    		break;
	    	case 5:
	    		thumbnailView.setImageDrawable(SoftPhoneActivity.rivBlank5.getDrawable());
	    		break;
         default:
	    		thumbnailView.setImageDrawable(SoftPhoneActivity.rivBlank6.getDrawable());
	    		break;
	     }
        }
	    else
        {
    		Drawable picD = thumbnailView.getDrawable();
    		// This RoundedImageView is never shown. It only turns picD into a drawable carrying
    		// the corner, border and oval settings, which is then moved back into the row's own
    		// view.
    		RoundedImageView riv = new RoundedImageView(SoftPhoneApplication.getAppContext());
			riv.setScaleType(ImageView.ScaleType.CENTER_CROP); // possible options are: CENTER CENTER_CROP CENTER_INSIDE FIT_CENTER FIT_END FIT_START FIT_XY MATRIX
			riv.setCornerRadius(10.0F); 
			riv.setBorderWidth(0.0F);
			riv.setBorderColor(Color.DKGRAY); 
			riv.mutateBackground(true); 
			
			riv.setImageDrawable(picD);
			riv.setOval(true);
			
			thumbnailView.setImageDrawable(riv.getDrawable());


        }
	    
        return v;
    }
   
    /**
     * Adds up the character codes of the name, skipping spaces, so "Al B" and "AlB" give the same
     * value.
     */
    private int getIntPic(String name)
    {
    	int nLen = name.length();
    	int intPic = 0;
    	for (int i=0; i < nLen; i++)
    	{
    		if (name.charAt(i) != ' ')
    			intPic += name.charAt(i);
    	}
    	return intPic;
    }

}
