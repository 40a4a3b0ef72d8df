/*
 * Shows a logout confirmation whose title and message come from the fragment's arguments,
 * defaulting to empty strings; arguments must be set before showing, since getArguments is
 * dereferenced directly. Yes calls logout on the activity passed to initialise, while No only
 * logs.
 */
package com.elronix.softphonelib;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

public class LogoutDialog extends DialogFragment {

    private SoftPhoneActivity spActivity = null;
    private static int iPosition;
    /**
     * Must be called before the user taps Yes. The reference is a plain field, so a fragment
     * recreated by the system starts with null.
     */
    public void initialise(SoftPhoneActivity spact) {
        spActivity = spact;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        String title;
        String message;
        Bundle bundle = this.getArguments();
        title = bundle.getString("title","");
        message = bundle.getString("message","");

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)

                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("logout","yes");
                        // Without an activity reference the Yes button only logs, and no logout
                        // happens.
                        if (spActivity != null){
                            spActivity.logout();
                        }

                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("logout","no");
                    }
                })
                .create();
    }

}
