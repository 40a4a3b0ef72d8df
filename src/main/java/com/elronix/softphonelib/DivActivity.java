/*
 * Shows and edits a value kept through SoftPhoneApplication's DIV preference methods, where a
 * setting of "0" means disabled. onCreate loads the preference screen, shows the current state as
 * the title and the destination as the summary of div_setting, and attaches the listeners.
 * Changing the number item turns the entered value into a key and label pair for setDIVpref; the
 * voicemail and disable items each write a fixed pair. onWindowFocusChanged redraws the
 * div_setting title and summary whenever the window regains focus, so the state written by these
 * handlers is shown again.
 */
package com.elronix.softphonelib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import dialog.SoftphoneDialog;

public class DivActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	private SharedPreferences spref = null;       // Used for shared preferences
			
		@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("pref", "DivActivity onCreate");
		// Must run before the findPreference calls below, which return null for keys not in
		// R.xml.div.
		this.addPreferencesFromResource(R.xml.div);
		spref = SoftPhoneApplication.getAppContext().getPrefs();
		
		EditTextPreference divSetting = (EditTextPreference) findPreference("div_setting");
		if (divSetting != null)
		{
			// The stored setting "0" is shown as disabled with a blank summary; any other value is
			// shown as enabled with its destination.
			if (SoftPhoneApplication.getAppContext().getDIVSetting().equals("0"))
			{
				divSetting.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
				divSetting.setSummary("  ");
			}
			else
			{
				divSetting.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.enabled));
				divSetting.setSummary("-> "+SoftPhoneApplication.getAppContext().getDIVDest());
			}
		}
		
		Preference divNumber = findPreference("div_number");
		if (divNumber != null)
		{
			divNumber.setOnPreferenceChangeListener(numberCheckListener);
		}
		
		Preference divVoicemailSetting = findPreference("div_voicemail");
	    if (divVoicemailSetting != null)
	    	divVoicemailSetting.setOnPreferenceClickListener(this); 
		
		Preference divDisableSetting = findPreference("div_disable");
	    if (divDisableSetting != null)
	    	divDisableSetting.setOnPreferenceClickListener(this); 
	}
		
	/**
	 * Returning false rejects the entry and keeps the stored preference unchanged; returning true
	 * lets the preference store newValue as well.
	 */
	Preference.OnPreferenceChangeListener numberCheckListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if (preference.getKey().compareTo("div_number") == 0)
			{
				// The user's own extension is rejected.
				if (newValue.equals(SoftPhoneApplication.sMyExtn))
					return false;
				// Without the internal contact list every number is rejected.
				if (SoftphoneDialog.internalContactIdx != null)
				{
					// Find the selected item
					boolean bFoundExtn = false;
					int line = 0;
					// The loop is bounded by internalContactIdx but indexes the extension, type
					// and name lists, so all must be at least as long.
					int size = SoftphoneDialog.internalContactIdx.size();
					String userData = "";
					if ( (SoftphoneDialog.internalContactExtns != null) && (SoftphoneDialog.internalContactNames != null) )
					{
						for(line = 0; line < size; line++)
						{
							if ( (newValue.equals(SoftphoneDialog.internalContactExtns.get(line))) )
							{
								// Only matching entries of type "0" count as a found extension;
								// other matches fall through to the checks below.
								if (SoftphoneDialog.internalContactType.get(line).equals("0"))
								{
									userData = SoftphoneDialog.internalContactNames.get(line);
									bFoundExtn = true;
									break;
								}
							}
						}
					}
					if (bFoundExtn)
					{
						// A known extension is stored as "N_" plus the number, labelled with the
						// contact's name.
						SoftPhoneApplication.getAppContext().setDIVpref("N_"+newValue, userData);
					}
					else if ((newValue.toString().length() == 4) && (newValue.toString().startsWith("7")) )
						SoftPhoneApplication.getAppContext().setDIVpref("N_"+newValue, "AA "+newValue);
					else
						SoftPhoneApplication.getAppContext().setDIVpref("L_0_"+newValue, "("+SoftphoneDialog.sExtLine+")"+newValue);
				}
				else
				{
					return false;
				}
			}
			return true;
		}
	};
		
	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
        // Only regaining focus triggers the refresh; losing focus changes nothing.
        if (hasFocus)
        {
        	EditTextPreference divSetting = (EditTextPreference) findPreference("div_setting");
        	if (divSetting != null)
        	{
	        	if (SoftPhoneApplication.getAppContext().getDIVSetting().equals("0"))
	        	{
					divSetting.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
					divSetting.setSummary("  ");
	        	}
				else
				{
					divSetting.setTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.enabled));
					divSetting.setSummary("-> "+SoftPhoneApplication.getAppContext().getDIVDest());
				}
        	}
        }
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
	   // Voicemail is stored as the number "*99" with the "N_" prefix used for internal numbers.
	   if (preference.getKey().compareTo("div_voicemail") == 0)
	   {
		    SoftPhoneApplication.getAppContext().setDIVpref("N_*99", "Voicemail");
		    return true;
	   }
	   else if (preference.getKey().compareTo("div_disable") == 0)
	   {
		   // Writes "0", the value that the title checks treat as disabled.
		   SoftPhoneApplication.getAppContext().setDIVpref("0", "disabled");
			return true;
	   }
	   // Other keys are reported as not handled.
	   return false;
	}
}
