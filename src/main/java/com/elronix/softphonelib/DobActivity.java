/*
 * Preference screen for the DOB options, built from R.xml.dob, with values read and written
 * through SoftPhoneApplication. The "dob_setting" entry shows enabled or disabled and, when
 * enabled, the destination; onCreate sets it and attaches the listeners, and onWindowFocusChanged
 * refreshes it. A typed number is resolved to a key and display name from SoftphoneDialog's
 * contact lists and passed to setDOBpref, while the voicemail and disable entries pass fixed
 * pairs.
 */
package com.elronix.softphonelib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.util.Log;

import dialog.SoftphoneDialog;

public class DobActivity extends PreferenceActivity implements OnPreferenceClickListener{
	
	private SharedPreferences spref = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("pref", "DobActivity onCreate"); 
		addPreferencesFromResource(R.xml.dob);
		
        spref = SoftPhoneApplication.getAppContext().getPrefs();
        
        EditTextPreference pref = (EditTextPreference) findPreference("dob_setting");
        if (pref != null) {
        	// Only "0" counts as disabled; any other setting shows the destination, e.g. "->
        	// Reception".
        	if (SoftPhoneApplication.getAppContext().getDOBSetting().equals("0")) {
        		pref.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
        		pref.setSummary("  ");
        	} else {
        		pref.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.enabled));
        		pref.setSummary("-> "+SoftPhoneApplication.getAppContext().getDOBDest());
        	}
        }

        Preference pref1 = findPreference("dob_number"); 
        if (pref1 != null) pref1.setOnPreferenceChangeListener(numberCheckListener);
        pref1 = findPreference("dob_voicemail");
        if (pref1 != null) pref1.setOnPreferenceClickListener(this);
        pref1 = findPreference("dob_disable");
        if (pref1 != null) pref1.setOnPreferenceClickListener(this);
	}
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
			
		// Refreshes the title and summary each time focus returns, so after a dialog closes the
		// display follows the current getters.
		if (hasFocus) {
	        EditTextPreference pref = (EditTextPreference) findPreference("dob_setting");
	        if (pref != null) {
	        	if (SoftPhoneApplication.getAppContext().getDOBSetting().equals("0")) {
	        		pref.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
	        		pref.setSummary("  ");
	        	} else {
	        		pref.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.enabled));
	        		pref.setSummary("-> "+SoftPhoneApplication.getAppContext().getDOBDest());
	        	}
	        }
		}
	}

	Preference.OnPreferenceChangeListener numberCheckListener = 
        new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, 
                    Object newValue) {
            	
            	if (preference.getKey().compareTo("dob_number") == 0)
            	{
					if (newValue.equals(SoftPhoneApplication.sMyExtn))
						return false;
					// Rejecting here leaves the old value in place: the user's own extension is
					// refused, as is any value while no contact index exists.
					if (SoftphoneDialog.internalContactIdx == null) return false;
            		int max = SoftphoneDialog.internalContactIdx.size(), gotname = max;
            		
					if ((SoftphoneDialog.internalContactExtns != null)
						&&	(SoftphoneDialog.internalContactNames != null)) 
					{
						
						// The search ends at the first type "0" contact with this extension.
						// gotname stays at max if either list is null or nothing matches, which
						// sends the value to the branch below.
						for (gotname = 0; gotname < max; gotname++)
						{
							if (newValue.equals(SoftphoneDialog.internalContactExtns.get(gotname))
								&& (SoftphoneDialog.internalContactType.get(gotname).equals("0")))
							{
								break;
							}
						}
					}
					
					if (gotname < max)
					{
						SoftPhoneApplication.getAppContext().setDOBpref("N_"+newValue, SoftphoneDialog.internalContactNames.get(gotname));
					}
					else
					{
						// Without a contact, a value like "7123" becomes key "N_7123" named "AA
						// 7123", and one like "5551234" becomes "L_0_5551234" with sExtLine in
						// brackets before it.
						if ( (newValue.toString().length() == 4) && (newValue.toString().startsWith("7")) )
							SoftPhoneApplication.getAppContext().setDOBpref("N_"+newValue, "AA "+newValue);
						else
							SoftPhoneApplication.getAppContext().setDOBpref("L_0_"+newValue, "("+SoftphoneDialog.sExtLine+")"+newValue);
					}
					
            	}
            	
                // Returning true lets the preference accept the new value.
                return true;
            }
    };
    
	@Override
	public boolean onPreferenceClick(final Preference preference) {

		// Voicemail stores key "N_*99" named "Voicemail"; disable stores "0", the value shown
		// above as disabled.
		if (preference.getKey().compareTo("dob_voicemail") == 0) 
		{
			SoftPhoneApplication.getAppContext().setDOBpref("N_*99", "Voicemail");
			return true;
		}
		else if (preference.getKey().compareTo("dob_disable") == 0) 
		{
			SoftPhoneApplication.getAppContext().setDOBpref("0", "disabled");
			return true;
		}

		return false;
	}
}
