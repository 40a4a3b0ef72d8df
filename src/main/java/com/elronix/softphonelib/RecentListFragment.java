/*
 * Lists SoftPhoneActivity.recentActCalls through a RecentArrayAdapter and turns a tap into a
 * selection for the details view. Tapping a row stores its position as a string in
 * sRecentLookupKey and calls SoftPhoneActivity.adapterDataSetChanged(0). A row whose number is
 * 0000000000 clears the key instead. The keypad and return buttons both send their clicks to the
 * activity instance. The static adaptor lets updateAdaptor refresh the list from outside once the
 * shared call list changes.
 */
package com.elronix.softphonelib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import dialog.SoftphoneDialog;

public class RecentListFragment extends Fragment {
    ListView lv = null;

    public static boolean bReturn=false ;

    //ListViewAnimation
    Animation scaleUp;
    View v=null;

    /**
     * Static so updateAdaptor can reach it from anywhere. It stays null until the first
     * onCreateView, and after that it points at the newest view's adapter.
     */
    static ArrayAdapter<RecentCall> adaptor;

    public static void updateAdaptor(){
        if (adaptor != null)
            adaptor.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.recent_list_button, container, false);

        FragmentActivity activity = getActivity();

        lv = (ListView) v.findViewById(android.R.id.list);

        Button keypad = (Button) v.findViewById(R.id.keypad1);
        scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
        keypad.startAnimation(scaleUp);
        keypad.setOnClickListener(SoftPhoneActivity.softphoneActivity);

        // Show return button icon when required
        //get return button
        Button rtn = (Button) v.findViewById(R.id.return1);
        // The return button is shown and shaken only when SoftphoneDialog.apps exists and
        // GetAnyStates(iCurrentApp, 11, false) is true. Every other case hides it with GONE, so it
        // takes no space.
        if (rtn!=null) {
            if (SoftphoneDialog.apps!=null) {
                if (SoftphoneDialog.apps.GetAnyStates(SoftphoneDialog.iCurrentApp, 11, false)) {
                    // Counts down, but never below zero.
                    if (SoftPhoneActivity.toast1Count>0)
                        SoftPhoneActivity.toast1Count--;
                    scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);

                    rtn.startAnimation(scaleUp);

                    //button to return to app
                    rtn.setOnClickListener(SoftPhoneActivity.softphoneActivity);
                }
                else
                    rtn.setVisibility(View.GONE);
            }
            else
                rtn.setVisibility(View.GONE);
        }

        adaptor = new RecentArrayAdapter(activity,R.layout.recent_list_item, SoftPhoneActivity.recentActCalls);

        lv.setAdapter(adaptor);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes recentActCalls directly, because the adapter is built over that
                // same list.
                if (SoftPhoneActivity.recentActCalls.get(position).getNumber().equals("0000000000"))
                    SoftPhoneActivity.sRecentLookupKey = null;
                else {
                    SoftPhoneActivity.sRecentLookupKey = Integer.toString(position);
                    SoftPhoneActivity.adapterDataSetChanged(0);
                }
            }
        });

        return v;
    }

    public RecentListFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
