/*
 * Shows the softphone's settings screen from the preferences XML and keeps its summaries in line
 * with values held by SoftPhoneApplication. onCreate wires click listeners and writes the
 * summaries. The PBX-related entries (CLI, DND, forwarding and no-answer time) are disabled unless
 * SoftphoneDialog.bPbxSocketConnected is set. Clicking a forwarding entry opens DivActivity,
 * DnaActivity or DobActivity, and when this screen regains window focus onWindowFocusChanged
 * rewrites those summaries from the application getters. The ringtone entry launches the system
 * picker, whose result arrives in onActivityResult, is stored through setRingTone and is shown
 * through getRingToneTitle.
 */
package com.elronix.softphonelib;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.text.InputType;

import dialog.SoftphoneDialog;

public class PrefActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
    /**
     * Request code for the ringtone picker. onActivityResult acts only on results carrying this
     * code, so results for request codes 103 to 105 are ignored there.
     */
    private static final int GET_RINGTONE_REQ = 0;
    /**
     * Preferences taken from the application in onCreate. The field is null until then, which
     * onWindowFocusChanged tests before refreshing any summary.
     */
    private SharedPreferences spref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoftPhoneApplication.bPrefActive = true;
        // The XML must be inflated before any findPreference call below; otherwise every lookup
        // returns null and each block is skipped.
        addPreferencesFromResource(R.xml.preferences);
        spref = SoftPhoneApplication.getAppContext().getPrefs();

        SwitchPreference cliPref = (SwitchPreference) findPreference("CLI");
        if(cliPref != null)
        {
            // CLI and DND are left in their XML state when the PBX socket is connected and are
            // greyed out only when it is not.
            if(!SoftphoneDialog.bPbxSocketConnected)
                cliPref.setEnabled(false);
        }

        SwitchPreference dndPref = (SwitchPreference) findPreference("DND");
        if(dndPref != null)
        {
            if(!SoftphoneDialog.bPbxSocketConnected)
                dndPref.setEnabled(false);
        }

        Preference dnaTimePref = findPreference("dna_time");
        if(dnaTimePref != null)
        {
            if(SoftphoneDialog.bPbxSocketConnected)
            {
                // With a second ring destination, the summary names it after the time. For
                // example, a DNA time of 20 with destination 201 gives "20s -> 201", and without a
                // destination it reads "20s".
                if(SoftPhoneApplication.getAppContext().getRingDest2().length() > 0)
                    dnaTimePref.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s -> " + SoftPhoneApplication.getAppContext().getRingDest2());
                else
                    dnaTimePref.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s");
            }
            else
            {
                dnaTimePref.setEnabled(false);
            }
        }

        Preference forwardAllPref = findPreference("forward_all");
        if(forwardAllPref != null)
        {
            if(SoftphoneDialog.bPbxSocketConnected)
            {
                forwardAllPref.setOnPreferenceClickListener(this);
                // A setting of "0" means forwarding is off and shows the disabled string. Any
                // other value shows the target, for example "-> 300".
                if(SoftPhoneApplication.getAppContext().getDIVSetting().equals("0"))
                    forwardAllPref.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                else
                    forwardAllPref.setSummary("-> " + SoftPhoneApplication.getAppContext().getDIVDest());
            }
            else
            {
                forwardAllPref.setEnabled(false);
            }
        }

        Preference forwardNoAnsPref = findPreference("forward_noans");
        if(forwardNoAnsPref != null)
        {
            if(SoftphoneDialog.bPbxSocketConnected)
            {
                forwardNoAnsPref.setOnPreferenceClickListener(this);
                // No-answer forwarding also shows the delay. For example, a time of 15 with
                // destination 300 gives "15s -> 300".
                if(SoftPhoneApplication.getAppContext().getDNASetting().equals("0"))
                    forwardNoAnsPref.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                else
                    forwardNoAnsPref.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s -> " + SoftPhoneApplication.getAppContext().getDNADest());
            }
            else
            {
                forwardNoAnsPref.setEnabled(false);
            }
        }

        Preference forwardBusyPref = findPreference("forward_busy");
        if(forwardBusyPref != null)
        {
            if(SoftphoneDialog.bPbxSocketConnected)
            {
                forwardBusyPref.setOnPreferenceClickListener(this);
                if(SoftPhoneApplication.getAppContext().getDOBSetting().equals("0"))
                    forwardBusyPref.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                else
                    forwardBusyPref.setSummary("-> " + SoftPhoneApplication.getAppContext().getDOBDest());
            }
            else
            {
                forwardBusyPref.setEnabled(false);
            }
        }

        Preference ringTonePref = findPreference("ringTone");
        if(ringTonePref != null)
        {
            // The stored tone URI falls back to the defRingTone string when nothing is stored, and
            // getRingToneTitle turns it into readable text.
            ringTonePref.setSummary(getRingToneTitle(spref.getString("ringTone", getResources().getString(R.string.defRingTone))));
            ringTonePref.setOnPreferenceClickListener(this);
        }

        Preference extnPref = findPreference("extn_setting");
        String str="";
        if(extnPref != null) {
            // Unless both extension and name are known, the summary shows only the app version.
            // Otherwise it lists number, name and system info on separate lines.
            if(SoftPhoneApplication.sMyExtn == null || SoftPhoneApplication.sMyName == null)
                extnPref.setSummary(SoftPhoneApplication.getAppContext().getAppVersion() + "");

            else
                extnPref.setSummary(getResources().getString(R.string.user_number) + ": " + SoftPhoneApplication.sMyExtn + "\n" +
                        getResources().getString(R.string.user_name) + ": " + SoftPhoneApplication.sMyName + "\n\n" +
                        getResources().getString(R.string.system_name) + ": " + SoftphoneDialog.sSystemInfo);
        }
        // The group entry is enabled and filled only when the group list exists and is non-empty;
        // otherwise it keeps its XML state.
        if(SoftPhoneActivity.spgdevices != null) {
            if (SoftPhoneActivity.spgdevices.size() != 0) {
                Preference groupPref = findPreference("group_setting");
                if (groupPref != null) {
                    groupPref.setEnabled(true);
                    spgDevices spg;
                    for (int i = 0; i < SoftPhoneActivity.spgdevices.size(); i++) {

                        spg = SoftPhoneActivity.spgdevices.get(i);
                        // Each group adds one indented line, with a leading asterisk when
                        // getLeader returns true. For example, a leader group 200 named Sales
                        // gives "    *Grp: 200  [Sales]".
                        if(spg.getLeader())
                            str = str.concat("    *Grp: " + spg.getNumber() + "  [" + spg.getName() + "]\n");
                        else
                            str = str.concat("    Grp: " + spg.getNumber() + "  [" + spg.getName() + "]\n");
                    }

                    groupPref.setSummary(str);
                }
            }
        }

        Preference logOutPref = findPreference("logOut");
        if(logOutPref != null)
        {
            logOutPref.setOnPreferenceClickListener(this);
        }
    }

    /**
     * Runs when focus returns, such as after a forwarding activity or the picker closes, so values
     * changed there reach the summaries. Unlike onCreate, it rewrites them without checking the
     * PBX connection.
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus)
        {
            if(spref != null) {
                Preference dnaTimePref = findPreference("dna_time");
                if (dnaTimePref != null) {
                    if (SoftPhoneApplication.getAppContext().getRingDest2().length() > 0)
                        dnaTimePref.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s -> " + SoftPhoneApplication.getAppContext().getRingDest2());
                    else
                        dnaTimePref.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s");
                    // The dna_time entry is handled as a text entry here, and its editor is
                    // limited to numeric input again on each focus gain.
                    EditTextPreference etp = (EditTextPreference) dnaTimePref;
                    etp.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                }

                Preference forwardAllPref = findPreference("forward_all");
                if(forwardAllPref != null)
                {
                    if(SoftPhoneApplication.getAppContext().getDIVSetting().equals("0"))
                        forwardAllPref.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                    else
                        forwardAllPref.setSummary("-> " + SoftPhoneApplication.getAppContext().getDIVDest());
                }

                Preference forwardNoAnsPref = findPreference("forward_noans");
                if(forwardNoAnsPref != null)
                {
                    if(SoftPhoneApplication.getAppContext().getDNASetting().equals("0"))
                        forwardNoAnsPref.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                    else
                        forwardNoAnsPref.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s -> " + SoftPhoneApplication.getAppContext().getDNADest());
                }

                Preference forwardBusyPref = findPreference("forward_busy");
                if(forwardBusyPref != null)
                {
                    if(SoftPhoneApplication.getAppContext().getDOBSetting().equals("0"))
                        forwardBusyPref.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                    else
                        forwardBusyPref.setSummary("-> " + SoftPhoneApplication.getAppContext().getDOBDest());
                }

                Preference ringTonePref = findPreference("ringTone");
                if(ringTonePref != null)
                {
                    ringTonePref.setSummary(getRingToneTitle(spref.getString("ringTone", getResources().getString(R.string.defRingTone))));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers and other request codes leave the stored tone and summaries unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == GET_RINGTONE_REQ) {

            // On API levels above 28, an existing NOTIFICATION_2 channel is deleted, since an app
            // cannot change a notification channel's sound after creating it.
            if(Build.VERSION.SDK_INT > 28) {
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel("NOTIFICATION_2");
                if(notificationChannel != null)
                    mNotificationManager.deleteNotificationChannel("NOTIFICATION_2");
            }

            // The picker returns a null URI when Silent is chosen. The else branch then stores an
            // empty tone and shows the none string.
            Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (ringtone != null) {
                String ringtoneStr = ringtone.toString();
                SoftPhoneApplication.getAppContext().setRingTone(ringtoneStr);
                Preference ringTonePref = findPreference("ringTone");
                if(ringTonePref != null)
                {
                    // The summary reads the tone back from spref under the ringTone key rather
                    // than using ringtoneStr directly.
                    ringTonePref.setSummary(getRingToneTitle(spref.getString("ringTone", "")));
                }
            } else {
                SoftPhoneApplication.getAppContext().setRingTone("");
                Preference ringTonePref = findPreference("ringTone");
                if(ringTonePref != null)
                {
                    ringTonePref.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.none));
                }
            }

        }
    }

    /**
     * Maps a stored tone URI string to display text. The app's bundled softlite resource URI gives
     * the defRingTone label, and any other tone that RingtoneManager resolves gives its own title.
     * An empty or one-character string, or a URI with no Ringtone, gives the none string; for
     * example, "" yields none.
     */
    private String getRingToneTitle(String tone)
    {
        String packageName = SoftPhoneApplication.getAppContext().getPackageName();
        Uri uriTone = Uri.parse(tone);
        Uri uriDefTone = Uri.parse("android.resource://" + packageName + "/" + R.raw.softlite);
        Ringtone mRingtone = RingtoneManager.getRingtone(this, uriTone);
        if(mRingtone != null && tone.length() > 1) {
            if(uriTone.compareTo(uriDefTone) == 0)
                return getResources().getString(R.string.defRingTone);
            return mRingtone.getTitle(this);
        }
        return SoftPhoneApplication.getAppContext().getResources().getString(R.string.none);
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        String packageName = SoftPhoneApplication.getAppContext().getPackageName();

        if(p.getKey().compareTo("ringTone") == 0)
        {
            // The picker offers silent and default entries, with the app's bundled softlite tone
            // as the default. A non-empty stored tone is passed as the existing URI so that it is
            // preselected.
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Uri.parse("android.resource://" + packageName + "/" + R.raw.softlite));
            if(!SoftPhoneApplication.getAppContext().getRingTone().equals("")) {
                Uri ringTone = Uri.parse(SoftPhoneApplication.getAppContext().getRingTone());
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringTone);
            }
            // The picked result is handled in onActivityResult under GET_RINGTONE_REQ.
            startActivityForResult(intent, GET_RINGTONE_REQ);
            return true;
        }

        if(p.getKey().compareTo("logOut") == 0) {
            // Logout is handed to SoftPhoneActivity through the MDS_Prefs extra.
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing SoftPhoneActivity in the task forward and
            // finishes the activities above it.
            Intent i = new Intent(getApplicationContext(), SoftPhoneActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("MDS_Prefs", "logout");
            startActivity(i);
        }
        else if(p.getKey().compareTo("forward_all") == 0){
            // The forwarding editors use request codes 103, 104 and 105, which onActivityResult
            // does not handle. Their changes reach the summaries through onWindowFocusChanged when
            // this screen is shown again.
            Intent i = new Intent(getApplicationContext(), DivActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(i, 103);
        }
        else if(p.getKey().compareTo("forward_noans") == 0){
            Intent i = new Intent(getApplicationContext(), DnaActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(i, 104);
            return true;
        }
        else if(p.getKey().compareTo("forward_busy") == 0){
            Intent i = new Intent(getApplicationContext(), DobActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(i, 105);
        }

        // Returning false leaves the click to default handling; the ringtone and no-answer
        // branches return true above.
        return false;
    }
}
