/*
 * Preference screen for the DNA options, built from R.xml.dna, whose values are read and written
 * through SoftPhoneApplication rather than the preferences object. onCreate shows the current
 * setting and time and attaches the listeners, and onWindowFocusChanged repeats the display part.
 * A typed number is matched against the contact lists held statically in SoftphoneDialog and
 * handed to setDNApref as a key and a display name. The voicemail and disable entries hand over
 * fixed pairs.
 */
package com.elronix.softphonelib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.util.Log;

import dialog.SoftphoneDialog;

public class DnaActivity extends PreferenceActivity implements OnPreferenceClickListener{
	
	private SharedPreferences spref = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("pref", "DnaActivity onCreate"); 
		addPreferencesFromResource(R.xml.dna);
		
        spref = SoftPhoneApplication.getAppContext().getPrefs();
        
        EditTextPreference tpref = (EditTextPreference) findPreference("dna_setting");
        if (tpref != null) {
        	// A setting of "0" shows the disabled title with a blank summary; any other value
        	// shows time and destination, e.g. time "20" and destination "Reception" give "20s ->
        	// Reception".
        	if (SoftPhoneApplication.getAppContext().getDNASetting().equals("0")) {
        		tpref.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
        		tpref.setSummary("  ");
        	} else {
        		tpref.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.enabled));
        		tpref.setSummary(SoftPhoneApplication.getAppContext().getDNATime()+"s -> "+SoftPhoneApplication.getAppContext().getDNADest());
        	}
        }
        Preference pref = findPreference("dna_number"); 
        if (pref != null) pref.setOnPreferenceChangeListener(numberCheckListener);
        pref = findPreference("dna_voicemail");
        if (pref != null) pref.setOnPreferenceClickListener(this);
        tpref = (EditTextPreference) findPreference("dna_time");
        if (tpref != null) {
        	tpref.setSummary(SoftPhoneApplication.getAppContext().getDNATime());
        	tpref.setText(SoftPhoneApplication.getAppContext().getDNATime());
        	tpref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        pref = findPreference("dna_disable");
        if (pref != null) pref.setOnPreferenceClickListener(this);
	}
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
			
		// Runs whenever the window regains focus, such as after a preference dialog closes, so
		// values stored by the listeners below show without reopening the screen; the listeners
		// attached in onCreate stay in place.
		if (hasFocus) {
	        EditTextPreference tpref = (EditTextPreference) findPreference("dna_setting");
	        if (tpref != null) {
	        	if (SoftPhoneApplication.getAppContext().getDNASetting().equals("0")) {
	        		tpref.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
	        		tpref.setSummary("  ");
	        	} else {
	        		tpref.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.enabled));
	        		tpref.setSummary(SoftPhoneApplication.getAppContext().getDNATime()+"s -> "+SoftPhoneApplication.getAppContext().getDNADest());
	        	}
	        }
	        tpref = (EditTextPreference) findPreference("dna_time");
	        if (tpref != null) {
	        	tpref.setSummary(SoftPhoneApplication.getAppContext().getDNATime());
	        	tpref.setText(SoftPhoneApplication.getAppContext().getDNATime());
	        	tpref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
	        }
		}
	}

	Preference.OnPreferenceChangeListener numberCheckListener = 
        new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, 
                    Object newValue) {
            	
            	if (preference.getKey().compareTo("dna_number") == 0)
            	{
					// Returning false rejects the change, so the preference keeps its old value;
					// this happens for the user's own extension and while SoftphoneDialog has no
					// contact index.
					if (newValue.equals(SoftPhoneApplication.sMyExtn))
						return false;
					if (SoftphoneDialog.internalContactIdx == null) return false;
            		// gotname starts at max so that, when the extension or name list is null and
            		// the search is skipped, the value counts as not found.
            		int max = SoftphoneDialog.internalContactIdx.size(), gotname = max;
            		
					if ((SoftphoneDialog.internalContactExtns != null)
						&&	(SoftphoneDialog.internalContactNames != null)) 
					{
						
						// Picks the first contact whose extension equals the value and whose type
						// is "0"; without a match gotname ends at max.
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
						SoftPhoneApplication.getAppContext().setDNApref("N_"+newValue, SoftphoneDialog.internalContactNames.get(gotname));
					}
					else
					{
						// For unmatched values, four digits starting with 7, e.g. "7010", are
						// stored as key "N_7010" named "AA 7010". Anything else, e.g. "0123456",
						// is stored as "L_0_0123456", named with sExtLine in brackets before the
						// digits.
						if ( (newValue.toString().length() == 4) && (newValue.toString().startsWith("7")) )
							SoftPhoneApplication.getAppContext().setDNApref("N_"+newValue, "AA "+newValue);
						else
							SoftPhoneApplication.getAppContext().setDNApref("L_0_"+newValue, "("+SoftphoneDialog.sExtLine+")"+newValue);
					}
					
            	}
            	
                return true;
            }
    };
    
	@Override
	public boolean onPreferenceClick(final Preference preference) {

		// Each key stores a fixed key and name and returns true to mark the click handled; other
		// keys return false.
		if (preference.getKey().compareTo("dna_voicemail") == 0) 
		{
			SoftPhoneApplication.getAppContext().setDNApref("N_*99", "Voicemail");
			return true;
		}
		else if (preference.getKey().compareTo("dna_disable") == 0) 
		{
			// "0" is the setting value that the title code above shows as disabled.
			SoftPhoneApplication.getAppContext().setDNApref("0", "disabled");
			return true;
		}
		return false;
	}
}
