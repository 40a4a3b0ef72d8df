package com.elronix.softphonelib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialog.SoftphoneDialog;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SoftPhoneActivity extends AppCompatActivity implements
        Displayable,
        GestureDetector.OnGestureListener,
        SensorEventListener,
        View.OnClickListener,
        View.OnLongClickListener,
        SeekBar.OnSeekBarChangeListener {

    static SoftphoneApi dialog1;
    public static boolean bSuppressSettings = false;        // Set while default settings are being applied

    //   list of extensions for the spg
    public static ArrayList<spgDevices> spgdevices = null;

    // Memory class in MB, shown by the #637# code
    public static int memoryClass = 0;

    private Context context;
    private SoftPhoneApplication app;

    /**
     * Handles a dial request. Local service codes are acted on here and return false without
     * calling. So does a missing PBX socket. Everything else returns true, including numbers under
     * 2 characters, which dial nothing but still update the call label. Number rewriting applies
     * only when no earlier rule set bMatch.
     */
    public boolean makeCall(String number) {

        if (SoftPhoneApplication.bLog) { DBG_LOG("makeCall " + number + "\n"); Log.e("SoftPhoneActivity", "makeCall " + number); }

        String newNumber = number;
        boolean bMatch = false;
        String sname = null;
        String sphoto_thumb_uri, sphoto_uri;

        // Cleared on every call so the label at the end shows "voicemail" only when this request
        // set it.
        SoftphoneDialog.bVoicemailCall = false;

        // The length check also guards charAt(0) further down.
        if (number.length() >= 2) {

            String[] arguments = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID,ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,ContactsContract.CommonDataKinds.Phone.PHOTO_URI};
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(number));
            Cursor cursor = context.getContentResolver().query(uri,arguments,null,null, null);
            try{
                // Only the first matching contact is used. Its name and photos go to the current
                // slot, or to slot -2 when iCurrentApp is -1.
                if (cursor.moveToNext()) {
                    sname = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    sphoto_thumb_uri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                    sphoto_uri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                    if (SoftphoneDialog.apps != null) {
                        if (SoftphoneDialog.iCurrentApp == -1) {
                            SoftphoneDialog.apps.SetState(-2, 0);
                            SoftphoneDialog.apps.SetNameAndNumber(-2, number, sname);
                            SoftphoneDialog.apps.SetPhoto(-2, sphoto_uri);
                            SoftphoneDialog.apps.SetPhotoThumb(-2, sphoto_thumb_uri);
                        } else {
                            SoftphoneDialog.apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, number, sname);
                            SoftphoneDialog.apps.SetPhoto(SoftphoneDialog.iCurrentApp, sphoto_uri);
                            SoftphoneDialog.apps.SetPhotoThumb(SoftphoneDialog.iCurrentApp, sphoto_thumb_uri);
                        }
                    }
                    Log.d("SoftPhoneActivity","contactMatch len "+number.length()+ " name: "+sname);
                }
            } finally {
                cursor.close();
            }


            if (SoftphoneDialog.internalContactNames != null) {
                // The size comes from internalContactNames, so internalContactExtns and
                // internalContactType must be at least as long.
                int size = SoftphoneDialog.internalContactNames.size();

                for (int i = 0; i < size; i++) {
                    // A match requires type "0" and excludes "112". A matched extension is dialed
                    // exactly as typed, with no prefix or code rewriting.
                    if (SoftphoneDialog.internalContactExtns.get(i).equals(number) && !SoftphoneDialog.internalContactExtns.get(i).equals("112") && SoftphoneDialog.internalContactType.get(i).equals("0")) {
                        Log.d("SoftPhoneActivity", "Internal Match " + SoftphoneDialog.internalContactExtns.get(i) + " " + SoftphoneDialog.internalContactNames.get(i));
                        bMatch = true;
                        break;
                    }
                }
            }

            if (!bMatch) {
                if (number.length() == 6 && number.startsWith("*#0000*#")) {
                    Toast.makeText(this, "It's life, Jim, but not as we know it!", Toast.LENGTH_SHORT).show();
                    FirebaseCrashlytics.getInstance().log("It's life, Jim, but not as we know it!");
                    throw new RuntimeException("It's life, Jim, but not as we know it!");
                }

                if (number.length() == 5 && number.startsWith("*#0*#")) {

                    final String packagename = SoftPhoneApplication.getAppContext().getPackageName();
                    Toast.makeText(this, "Default Settings", Toast.LENGTH_SHORT).show();
                    //Now suppress settings menu
                    bSuppressSettings = true;

                    Uri defaultRingtone = Uri.parse("android.resource://" + packagename + "/2131689478");
                    SoftPhoneApplication.getAppContext().setRingTone(defaultRingtone.toString());

                    SoftPhoneApplication.getAppContext().setJitterMin(SoftphoneDialog.iJitterMin);
                    bSuppressSettings = false;
                    return false;
                }


                // Keeps bLog and bRtpLog on and clears the other flags, whatever the toast says.
                // The #1#–#6# codes below only add flags, so they build up until #0# or #00#
                // resets them.
                if (number.length() == 3 && number.startsWith("#0#")) {
                    SoftPhoneApplication.bLog = true;
                    SoftPhoneApplication.bLog1 = false;
                    SoftPhoneApplication.bLog2 = false;
                    SoftPhoneApplication.bLog3 = false;
                    SoftPhoneApplication.bLog4 = false;
                    SoftPhoneApplication.bLog5 = false;
                    SoftPhoneApplication.bRtpLog = true;
                    SoftPhoneApplication.bRtpLog1 = false;
                    SoftPhoneApplication.getAppContext().setLoggingPref();
                    Toast.makeText(this, "Debug disabled", Toast.LENGTH_SHORT).show();
                    return false;
                }

                if (number.length() == 4 && number.startsWith("#00#")) {
                    SoftPhoneApplication.bLog = false;
                    SoftPhoneApplication.bLog1 = false;
                    SoftPhoneApplication.bLog2 = false;
                    SoftPhoneApplication.bLog3 = false;
                    SoftPhoneApplication.bLog4 = false;
                    SoftPhoneApplication.bLog5 = false;
                    SoftPhoneApplication.bRtpLog = false;
                    SoftPhoneApplication.bRtpLog1 = false;
                    SoftPhoneApplication.getAppContext().setLoggingPref();
                    Toast.makeText(this, "ALL Debug disabled", Toast.LENGTH_SHORT).show();
                    return false;
                }

                if (number.length() == 3 && number.startsWith("#1#")) {
                    SoftPhoneApplication.bLog = true;
                    SoftPhoneApplication.bLog1 = true;
                    SoftPhoneApplication.getAppContext().setLoggingPref();
                    Toast.makeText(this, "RTP call stats enabled", Toast.LENGTH_LONG).show();
                    return false;
                }
                if (number.length() == 3 && number.startsWith("#2#")) {
                    SoftPhoneApplication.bLog2 = true;
                    SoftPhoneApplication.getAppContext().setLoggingPref();
                    Toast.makeText(this, "Debug enabled", Toast.LENGTH_LONG).show();
                    return false;
                }
                // The #3#, #4# and #5# codes also turn RTP logging off, so only the chosen area
                // logs.
                if (number.length() == 3 && number.startsWith("#3#")) {
                    SoftPhoneApplication.bLog3 = true;
                    SoftPhoneApplication.bRtpLog = false;
                    SoftPhoneApplication.bRtpLog1 = false;
                    SoftPhoneApplication.getAppContext().setLoggingPref();
                    Toast.makeText(this, "StateMachine debug enabled", Toast.LENGTH_LONG).show();
                    return false;
                }
                if (number.length() == 3 && number.startsWith("#4#")) {
                    SoftPhoneApplication.bLog4 = true;
                    SoftPhoneApplication.bRtpLog = false;
                    SoftPhoneApplication.bRtpLog1 = false;
                    SoftPhoneApplication.getAppContext().setLoggingPref();
                    Toast.makeText(this, "Websockets debug enabled", Toast.LENGTH_LONG).show();
                    return false;
                }
                if (number.length() == 3 && number.startsWith("#5#")) {
                    SoftPhoneApplication.bLog5 = true;
                    SoftPhoneApplication.bRtpLog = false;
                    SoftPhoneApplication.bRtpLog1 = false;
                    SoftPhoneApplication.getAppContext().setLoggingPref();
                    Toast.makeText(this, "Firebase debug enabled", Toast.LENGTH_LONG).show();
                    return false;
                }
                if (number.length() == 3 && number.startsWith("#6#")) {
                    SoftPhoneApplication.bLog = true;
                    SoftPhoneApplication.bRtpLog = true;
                    SoftPhoneApplication.bRtpLog1 = true;
                    SoftPhoneApplication.getAppContext().setLoggingPref();
                    Toast.makeText(this, "RTP debug enabled", Toast.LENGTH_LONG).show();
                    return false;
                }

                // Help toast listing the numbered #n# codes above.
                if (number.length() == 3 && number.startsWith("###")) {
                    Toast.makeText(this, "1. RTP Stats\n2. Extra\n3. SM\n4. WS\n5. Fire\n6. RTP Pkt", Toast.LENGTH_LONG).show();
                    return false;
                }


                if (number.length() == 5 && number.startsWith("#637#")) {
                    Toast.makeText(this, "url: " + SoftPhoneApplication.getAppContext().getIpAddr1() + "\nreg: " + SoftPhoneApplication.getAppContext().getRegName() + "\nver: " + SoftphoneDialog.sSystemInfo+"\nmem: "+memoryClass +"M", Toast.LENGTH_LONG).show();
                    return false;
                }

                // ##<DIGIT><DIGIT>## Echo canceller
                if (number.length() == 6 && number.startsWith("##") && number.endsWith("##")) {
                    // Takes the two characters between the ## marks. "##07##" gives level 7.
                    // "##00##", "##ab##" and "##-3##" all end as 0 (default), because parseInt
                    // accepts a sign but anything not above 0 is reset.
                    String sEcho = number.substring(2, 4);
                    try {
                        SoftPhoneApplication.iEchoLevel = Integer.parseInt(sEcho);
                    } catch (NumberFormatException err) {
                        SoftPhoneApplication.iEchoLevel = 0;
                    }
                    if (SoftPhoneApplication.iEchoLevel > 0) {
                        Toast.makeText(this, "Echo Level " + SoftPhoneApplication.iEchoLevel, Toast.LENGTH_LONG).show();
                    } else {
                        SoftPhoneApplication.iEchoLevel = 0;
                        Toast.makeText(this, "Echo Level default", Toast.LENGTH_LONG).show();
                    }
                    SoftPhoneApplication.getAppContext().setLoggingPref();
                    return false;
                } else

                {
                    // Must stay before the "#12" test. "#127#" is also five characters starting
                    // with "#12" and would otherwise be dialed.
                    if (number.length() == 5 && number.startsWith("#127#")) {
                        SoftphoneDialog.bSendLog = true;
                        dialog1.doCommand(117);
                        Toast.makeText(this, "Logfile sent", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    // Any other five-character "#12.." code turns on base logging and sends the
                    // log. bMatch then lets the code itself be dialed unchanged.
                    if (number.length() == 5 && number.startsWith("#12")) {
                        SoftPhoneApplication.bLog3 = false;
                        SoftPhoneApplication.bLog2 = false;
                        SoftPhoneApplication.bLog1 = false;
                        SoftPhoneApplication.bLog = true;
                        SoftPhoneApplication.bRtpLog1 = false;
                        SoftphoneDialog.bSendLog = true;
                        SoftPhoneApplication.getAppContext().setLoggingPref();
                        dialog1.doCommand(117);
                        Toast.makeText(this, "Logfile sent", Toast.LENGTH_SHORT).show();
                        bMatch = true;
                    } else {

                        // Voicemail codes are dialed as typed. "#99#" needs exactly three more
                        // characters, for example "#99#123".
                        if (number.length() == 3 && number.startsWith("*99")) {
                            SoftphoneDialog.bVoicemailCall = true;
                            bMatch = true;
                        } else {
                            if (number.length() == 7 && number.startsWith("#99#")) {
                                SoftphoneDialog.bVoicemailCall = true;
                                bMatch = true;
                            } else if (number.length() == 4 && number.startsWith("1233")) {

                                if (SoftphoneDialog.bDublineGroupMode) {
                                    SoftphoneDialog.bVoicemailCall = true;
                                    if (SoftphoneDialog.iCurrentApp == -1) {
                                        SoftphoneDialog.apps.SetState(-2, 0);
                                        SoftphoneDialog.apps.SetNameAndNumber(-2, "#99#" + SoftphoneDialog.sGroupModeNumber, SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
                                    } else {
                                        SoftphoneDialog.apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, "#99#" + SoftphoneDialog.sGroupModeNumber, SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
                                    }
                                    directDialStr("#99#" + SoftphoneDialog.sGroupModeNumber);
                                } else {
                                    // Without spg leaders the plain "*99" voicemail is dialed.
                                    // With leaders the user picks a mailbox from a dialog. The
                                    // method returns before that choice is made.
                                    if (spgdevices == null || spgDevices.getNumLeaders() == 0) {
                                        SoftphoneDialog.bVoicemailCall = true;
                                        if (SoftphoneDialog.iCurrentApp == -1) {
                                            SoftphoneDialog.apps.SetState(-2, 0);
                                            SoftphoneDialog.apps.SetNameAndNumber(-2, "*99", SoftPhoneApplication.getAppContext().getString((R.string.voicemail)));
                                        } else {
                                            SoftphoneDialog.apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, "*99", SoftPhoneApplication.getAppContext().getString((R.string.voicemail)));
                                        }

                                        directDialStr("*99");
                                    } else {
                                        SoftphoneDialog.bVoicemailRequest = true;

                                        List<String> listItems = new ArrayList<String>();

                                        for (int i = 0; i < spgdevices.size(); i++) {

                                            spgDevices dev = spgdevices.get(i);
                                            if (dev.getLeader() == true) {
                                                if (dev.getNewVM() == 0) {
                                                    listItems.add(dev.getName());
                                                } else {
                                                    listItems.add(dev.getName() + "  -  " + SoftPhoneApplication.getAppContext().getString(R.string.text_new) + "(" + dev.getNewVM() + ")");
                                                }
                                            }
                                        }

                                        // Items are added in spgdevices order and only for
                                        // leaders. The dialog position therefore maps back to the
                                        // n-th leader in that list.
                                        String[] list = new String[listItems.size()];
                                        listItems.toArray(list);

                                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                        builder.setTitle(SoftPhoneApplication.getAppContext().getString(R.string.vOption));
                                        builder.setItems(list, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // which is 0-based and numleaders counts from 1.
                                                // Example: devices [A, B leader, C leader] and which
                                                // = 1 give index 2, so the loop stops at j = 2 (C).
                                                int index = which + 1;

                                                if (index != 0) {
                                                    int j, numleaders = 1;
                                                    spgDevices dev;

                                                    // find the index-th leader in the device list
                                                    for (j = 0; j < spgdevices.size(); j++) {
                                                        dev = spgdevices.get(j);
                                                        if (dev.getLeader() == true) {
                                                            if (numleaders == index) {
                                                                break;
                                                            }
                                                            numleaders++;
                                                        }
                                                    }
                                                    dev = spgdevices.get(j);
                                                    SoftphoneDialog.bVoicemailCall = true;
                                                    if (SoftphoneDialog.iCurrentApp == -1) {
                                                        SoftphoneDialog.apps.SetState(-2, 0);
                                                        SoftphoneDialog.apps.SetNameAndNumber(-2, "#99#" + dev.getNumber(),SoftPhoneApplication.getAppContext().getString(R.string.voicemail));

                                                    } else {
                                                        SoftphoneDialog.apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, "#99#" + dev.getNumber(), SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
                                                    }

                                                    directDialStr("#99#" + dev.getNumber());
                                                 } else {
                                                    SoftphoneDialog.bVoicemailCall = true;
                                                    if (SoftphoneDialog.iCurrentApp == -1) {
                                                        SoftphoneDialog.apps.SetState(-2, 0);
                                                        SoftphoneDialog.apps.SetNameAndNumber(-2, "*99", SoftPhoneApplication.getAppContext().getString((R.string.voicemail)));
                                                    } else {
                                                        SoftphoneDialog.apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, "*99", SoftPhoneApplication.getAppContext().getString((R.string.voicemail)));
                                                    }
                                                     directDialStr("*99");
                                                }
                                            }
                                        });
                                        builder.show();
                                    }
                                }
                                return true;

                            } else if (number.length() == 4 && (number.startsWith("6") || number.startsWith("7")) || number.length() == 3 && number.startsWith("***")) {
                                bMatch = true;
                            }
                        }
                    }
                }
            }
            if (!bMatch) {
                // A number of four characters or fewer is dialed unchanged only when no internal
                // contact list is loaded. Otherwise it still goes through the rewriting below.
                if (SoftphoneDialog.internalContactNames != null || number.length() > 4) {
                } else {
                    bMatch = true;
                }
            }

            if (!bMatch) {
                //if starts with + then take next digits and map to international code
                if (number.charAt(0) == '+') {

                    // Pattern.quote is needed because "+" is a regex metacharacter. Example with
                    // international code "00", country "44" and national "0": "+441234" becomes
                    // "00441234", and the next step turns it into "01234".
                    newNumber = number.replaceFirst(Pattern.quote("+"), app.getInternationalCode());
                }

                //if starts with internationalCode+CountryCode replace with nationalCode
                if (newNumber.startsWith(app.getInternationalCode() + app.getCountryCode())) {
                    newNumber = newNumber.replaceFirst(app.getInternationalCode() + app.getCountryCode(), app.getNationalCode());
                }
                // Prefix the line or the line access code unless implicit dialling is used
                if (SoftphoneDialog.bImplicitDial != true)
                {
                    if (SoftphoneDialog.sExtLine != null) {
                        newNumber = SoftphoneDialog.sExtLine + newNumber;
                    } else {
                        newNumber = SoftPhoneApplication.getAppContext().getLineAccessCode() + newNumber;
                    }
                }
            }

            // Checked after the service codes so they still work offline. Nothing is sent and the
            // call label is not updated when the socket is down.
            if (!SoftphoneDialog.bPbxSocketConnected) {
                Toast.makeText(this,getResources().getString(R.string.no_wifi), Toast.LENGTH_LONG).show();
                return false;
            }

            // Each character becomes a keypad command: '1'–'9' give 1–9, '0' gives 10, '*' gives
            // 11 and '#' gives 12. Any other character, such as a space or a leftover '+', is
            // skipped without sending anything.
            for (int i = 0; i < newNumber.length(); i++) {
                char digit = newNumber.charAt(i);
                switch (digit) {
                    case '0':
                        dialog1.doCommand(10);
                        break;
                    case '1':
                        dialog1.doCommand(1);
                        break;
                    case '2':
                        dialog1.doCommand(2);
                        break;
                    case '3':
                        dialog1.doCommand(3);
                        break;
                    case '4':
                        dialog1.doCommand(4);
                        break;
                    case '5':
                        dialog1.doCommand(5);
                        break;
                    case '6':
                        dialog1.doCommand(6);
                        break;
                    case '7':
                        dialog1.doCommand(7);
                        break;
                    case '8':
                        dialog1.doCommand(8);
                        break;
                    case '9':
                        dialog1.doCommand(9);
                        break;
                    case '*':
                        dialog1.doCommand(11);
                        break;
                    case '#':
                        dialog1.doCommand(12);
                        break;
                }
            }
            dialog1.doCommand(16);  //Start call in SoftphoneDialog
        }

        // The displayed number keeps only digits, '*', '#' and '+'. It is built from the typed
        // number, not the rewritten one, so added prefixes never appear.
        String fnumber = number.replaceAll("[^0-9*#+]", "");
        // A contact whose name is just the number itself is shown as the formatted number instead.
        if (sname != null && sname.contentEquals(fnumber))
            sname = check_formatting(fnumber);

        String fname = check_formatting(fnumber);
        // Labelling order is contact name, then "voicemail" when a voicemail code set the flag,
        // then no name.
        if (SoftphoneDialog.iCurrentApp == -1)
        {
            SoftphoneDialog.apps.SetState(-2, 0);
            if (sname != null) {
                SoftphoneDialog.apps.SetNameAndNumber(-2, fname, sname);

            } else if (SoftphoneDialog.bVoicemailCall) {
                SoftphoneDialog.apps.SetNameAndNumber(-2, fname, SoftPhoneApplication.getAppContext().getString(R.string.voicemail));

            } else {
                SoftphoneDialog.apps.SetNameAndNumber(-2, fname, null);
            }
        }
        else {
            if (sname != null) {
                SoftphoneDialog.apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, fname, sname);
            } else if (SoftphoneDialog.bVoicemailCall) {
                SoftphoneDialog.apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, fname, SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
            } else {
                SoftphoneDialog.apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, fname, null);
            }
        }
        return true;
    }

}
