package com.elronix.softphonelib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import com.makeramen.roundedimageview.RoundedImageView;

/**
 * Binds RecentCall items to recent_list_item rows, reusing views through the ViewHolder tag.
 */
public class RecentArrayAdapter extends ArrayAdapter<RecentCall> {

    // View lookup cache
    private static class ViewHolder {

        TextView name;
        TextView time;
        ImageView photo;
        ImageView type;
    }

    public RecentArrayAdapter(Context context, int resource, ArrayList<RecentCall> recents) {
        super(context, resource, recents);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        RecentCall recent = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.recent_list_item, parent, false);
            viewHolder.photo = (ImageView) convertView.findViewById(R.id.recent_thumbnail);
            viewHolder.name = (TextView) convertView.findViewById(R.id.recent_name);
            viewHolder.time = (TextView) convertView.findViewById(R.id.recent_time);
            viewHolder.type = (ImageView) convertView.findViewById(R.id.recent_type);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Populate the data into the template view using the data object
        viewHolder.name.setText(recent.getName());
        // The time text is reset on every bind, so the group prefix added for type 3 never carries
        // over to another row.
        viewHolder.time.setText(recent.getTime());

        RoundedImageView riv = recent.getPhotoThumb();
        // With no thumbnail the photo view is cleared, so a recycled row keeps no previous item's
        // photo.
        if(riv != null)
            viewHolder.photo.setImageDrawable(riv.getDrawable());
        else
            viewHolder.photo.setImageDrawable(null);
        // Types 0-3 pick the icon; any other type leaves the recycled row's previous icon. Type 3
        // also puts the group name above the time, e.g. "Sales\nToday, Mar 4, 10:15".
        switch(recent.getType())
        {
            case 0:
                viewHolder.type.setImageDrawable(SoftPhoneApplication.getAppContext().getResources().getDrawable(R.drawable.gemist));
                break;
            case 1:
                viewHolder.type.setImageDrawable(SoftPhoneApplication.getAppContext().getResources().getDrawable(R.drawable.uitgaand));
                break;
            case 2:
                viewHolder.type.setImageDrawable(SoftPhoneApplication.getAppContext().getResources().getDrawable(R.drawable.inkomend));
                break;
            case 3:
                viewHolder.type.setImageDrawable(SoftPhoneApplication.getAppContext().getResources().getDrawable(R.drawable.group));
                viewHolder.time.setText(recent.getGName() + "\n" + recent.getTime());
                break;
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
