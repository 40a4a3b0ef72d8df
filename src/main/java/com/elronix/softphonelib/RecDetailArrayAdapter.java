/*
 * Adapts a list of strings to detail rows, each showing the text and an icon chosen by row
 * position: the first row gets the phone icon, the second the add icon and the third the bin icon.
 * getView reuses recycled rows and keeps their child views in a ViewHolder stored as the row's
 * tag, so findViewById runs only when a row is first inflated.
 */
package com.elronix.softphonelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class RecDetailArrayAdapter extends ArrayAdapter<String> {

    // View lookup cache
    private static class ViewHolder {
        TextView number;
        ImageView icon;
    }

    public RecDetailArrayAdapter(Context context, int resource, ArrayList<String> recents) {
        super(context, resource, recents);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        String recent = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflating with attachToRoot false applies the parent's layout params while leaving
            // the list to add the row itself.
            convertView = inflater.inflate(R.layout.details_list_item, parent, false);
            viewHolder.number = (TextView) convertView.findViewById(R.id.phone_number);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.call_symbol);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Populate the data into the template view using the data object
        viewHolder.number.setText(recent);
        Bitmap bm;
        // The icon depends on position, not on the text, and positions past 2 set no icon here.
        // Each call decodes the bitmap from resources again.
        switch(position) {
            case 0:
                bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.phone_icon);
                viewHolder.icon.setImageBitmap(bm);
                break;
            case 1:
                bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.add_icon);
                viewHolder.icon.setImageBitmap(bm);
                break;
            case 2:
                bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bin_icon);
                viewHolder.icon.setImageBitmap(bm);
                break;
        }

        return convertView;
    }

}
