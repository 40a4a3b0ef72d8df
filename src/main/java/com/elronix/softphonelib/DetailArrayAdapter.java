package com.elronix.softphonelib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DetailArrayAdapter extends ArrayAdapter<String> {

    /**
     * The fragment passes its own list, so changes to it followed by notifyDataSetChanged update
     * the rows directly.
     */
    public DetailArrayAdapter(Context context, int resource, ArrayList<String> items) {
        super(context, resource, items);

    }

    // view lookup cache
    private static class ViewHolder {
        TextView number;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        String number = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // attachToRoot is false because the ListView adds the returned row itself.
            convertView = inflater.inflate(R.layout.details_list_item, parent, false);
            viewHolder.number = (TextView) convertView.findViewById(R.id.phone_number);

            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }
        viewHolder.number.setText(number);

        return result;
    }
}
