package com.elronix.softphonelib;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import androidx.appcompat.app.AppCompatActivity;

import dialog.SoftphoneDialog;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class SoftPhoneActivity extends AppCompatActivity implements Displayable, GestureDetector.OnGestureListener,
        SensorEventListener, View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener {
    public static int iPagerPrimaryPosition;

    static SoftphoneApi dialog1;
    private SoftPhoneApplication app;

    private boolean screenOn;
    private Context context;

    public static boolean bUnlocked = false;
    public static boolean bLoudspeaker;
    private static Button spkbutton;
    private static Button mutebutton;
    private static Button addbutton;

    private static Handler mHandler;
    private static TimerTask timerTask2;

    private int scrollState;
    public static EditText et;
    /**
     * Current font size of the dialled digits. It shrinks as the number grows and may grow back on
     * backspace, never past dialledDigitOriginalSize.
     */
    static Float dialledDigitDynamicSize = 34f;
    static Float dialledDigitOriginalSize = 34f;

    /**
     * Stays null until filled elsewhere; the call button copes with null.
     */
    public static ArrayList<RecentCall> recentActCalls = null;

    /**
     * Clicks are ignored unless screenOn is true. The digit* keys edit the text field, while the
     * ddigit* keys send the same digit commands straight to dialog1.
     */
    public void onClick(View v) {
        if (screenOn == true) {
            switch (v.getId()) {
                case R.id.activateButton:
                    changeDisplay(-1);
                    dialog1.doCommand(15);
                    SoftphoneDialog.bCheckMissedCalls = true;
                    break;

                case R.id.keypad3:
                    changeDisplay(-1);
                    break;

                case R.id.keypad2:
                    changeDisplay(R.layout.dialpada);
                    break;

                case R.id.keypad1:
                    changeDisplay(R.layout.phone_keypada);
                    break;

                case R.id.keypad4:
                    changeDisplay(R.layout.call_active);
                    break;

                case R.id.settingsButton:
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri
                            .parse("package:" + SoftPhoneActivity.this.getPackageName()));
                    intent.addCategory("android.intent.category.DEFAULT");
                    // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK. It is needed because the start
                    // goes through the stored context rather than through this activity.
                    intent.setFlags(268435456);
                    context.startActivity(intent);
                    // Dismiss: the settings activity will display.
                    if (mHandler != null && timerTask2 != null) {
                        // background task to wait for user to return from settings and redisplay dialer.
                        mHandler.removeCallbacks(timerTask2);
                        mHandler.postDelayed(timerTask2, 1000); // get back into the main window 1 second after starting settings activity
                    }
                    break;

                case R.id.exitButton:
                    if (mHandler != null && timerTask2 != null) {
                        // restart the background task shortly
                        mHandler.removeCallbacks(timerTask2);
                        // A short delay re-runs the background task soon after the exit press.
                        mHandler.postDelayed(timerTask2, 100);
                    }
                    break;

                case R.id.digit1:
                    handleDigit("1");
                    break;
                case R.id.digit2:
                    handleDigit("2");
                    break;
                case R.id.digit3:
                    handleDigit("3");
                    break;
                case R.id.digit4:
                    handleDigit("4");
                    break;
                case R.id.digit5:
                    handleDigit("5");
                    break;
                case R.id.digit6:
                    handleDigit("6");
                    break;
                case R.id.digit7:
                    handleDigit("7");
                    break;
                case R.id.digit8:
                    handleDigit("8");
                    break;
                case R.id.digit9:
                    handleDigit("9");
                    break;
                case R.id.digits:
                    handleDigit("*");
                    break;
                case R.id.digit0:
                    handleDigit("0");
                    break;
                case R.id.digith:
                    handleDigit("#");
                    break;

                case R.id.ddigith:
                    dialog1.doCommand(12);
                    break;
                case R.id.ddigits:
                    dialog1.doCommand(11);
                    break;
                case R.id.ddigit0:
                    dialog1.doCommand(10);
                    break;
                case R.id.ddigit1:
                    dialog1.doCommand(1);
                    break;
                case R.id.ddigit2:
                    dialog1.doCommand(2);
                    break;
                case R.id.ddigit3:
                    dialog1.doCommand(3);
                    break;
                case R.id.ddigit4:
                    dialog1.doCommand(4);
                    break;
                case R.id.ddigit5:
                    dialog1.doCommand(5);
                    break;
                case R.id.ddigit6:
                    dialog1.doCommand(6);
                    break;
                case R.id.ddigit7:
                    dialog1.doCommand(7);
                    break;
                case R.id.ddigit8:
                    dialog1.doCommand(8);
                    break;
                case R.id.ddigit9:
                    dialog1.doCommand(9);
                    break;

                case R.id.makecall:
                    String num = et.getText().toString().replaceAll("[ ]", "");
                    if (num.length() == 0) {
                        // empty input box
                        if (recentActCalls != null) {
                            // With an empty field, the field is filled from the first recent call
                            // of type 1 whose number is not 0000000000. Nothing is dialled; a
                            // second press dials it.
                            for (int i = 0; i < recentActCalls.size(); i++) {
                                RecentCall c = recentActCalls.get(i);
                                if (c.getType() == 1) {
                                    String number = c.getNumber();
                                    if (!number.equals("0000000000")) {
                                        et.setText(number);
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // Stripped of spaces, the field text is dialled. If makeCall reports
                        // failure, the default display is shown.
                        if (makeCall(num) == false) {
                            changeDisplay(-1);
                        }
                    }
                    break;
                case R.id.hangup:
                case R.id.hangup1:
                    dialog1.doCommand(18);
                    break;
                case R.id.backspace:
                    // Extract all digits from the current text.
                    if (SoftPhoneApplication.bLog2)
                        Log.e("SoftPhoneActivity", "got backspace\n");
                    if (et != null) {
                        String number = et.getText().toString();
                        number = number.replaceAll("[ ]", "");
                        if (number != null && number.length() > 0) {
                            // Remove formatting such as brackets and dashes
                            number = number.replaceAll("[^0-9*#+]", "");
                            if (number.length() > 0) {
                                number = number.substring(0, number.length() - 1); // remove last char
                                number = check_formatting(number);
                                et.setText(number);
                            }
                        }

                        if (number != null && number.length() > 2) { // grow the text back to fit the field
                            // The contact lookup uses the reformatted field text, not the stripped
                            // digits. It runs only when more than two digits remain.
                            number = et.getText().toString();
                            int myWidth = et.getWidth();
                            Float length = et.getPaint().measureText(number);
                            // The text only grows back once it has been shrunk. Size rises by 1
                            // until the text is as wide as the field, then steps back one. For
                            // example, from 30, if 33 is the first size that reaches the width,
                            // the size ends at 32. It never goes above the original 34.
                            if (dialledDigitDynamicSize < dialledDigitOriginalSize) {
                                while (length < myWidth) {
                                    dialledDigitDynamicSize = dialledDigitDynamicSize + 1;
                                    et.setTextSize(dialledDigitDynamicSize);
                                    length = et.getPaint().measureText(number);
                                } // while
                                // go back to one size smaller
                                dialledDigitDynamicSize = dialledDigitDynamicSize - 1;
                                if (dialledDigitDynamicSize > dialledDigitOriginalSize)
                                    dialledDigitDynamicSize = dialledDigitOriginalSize;
                                et.setTextSize(dialledDigitDynamicSize);
                            } // if
                            // Look up contact name and photo for the number
                            Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI, ContactsContract.PhoneLookup.PHOTO_URI}, null,
                                    null, null);
                            try {
                                // Every matching contact row writes to the current app entry, so
                                // the last row's photo and name win. Name and number are only set
                                // when a display name is present.
                                while (cursor.moveToNext()) {
                                    String contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                                    String Thumb = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                                    String ImageUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_URI));
                                    if (SoftphoneDialog.apps != null) {
                                        SoftphoneDialog.apps.SetPhoto(SoftphoneDialog.iCurrentApp, ImageUri);
                                        SoftphoneDialog.apps.SetPhotoThumb(SoftphoneDialog.iCurrentApp, Thumb);
                                        if (contactName != null) {
                                            SoftphoneDialog.apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, number, contactName);
                                        }
                                    }
                                }
                            } finally {
                                cursor.close();
                            }
                        } // if more than 2 characters
                        if (number == null) {
                            et.setText(" ");
                        }
                    }
                    break;
                case R.id.swap:
                    dialog1.doCommand(106);
                    dialog1.doCommand(100);
                    dialog1.doCommand(100);
                    break;
                case R.id.confer:
                case R.id.unconfer:
                    dialog1.doCommand(103);
                    break;
                case R.id.transfer:
                    dialog1.doCommand(102);
                    // Assumes apps is set; this is unlike the backspace lookup, which checks it
                    // first.
                    SoftphoneDialog.apps.SetTransferred(SoftphoneDialog.iCurrentApp, true);
                    break;
                case R.id.speaker1:
                    Log.d("SoftPhoneActivity", "got speaker1");
                    // This handler does not change bLoudspeaker. It only picks the command and
                    // icon from its current value.
                    if (bLoudspeaker) {
                        dialog1.doCommand(95);
                        if (spkbutton != null) {
                            spkbutton.setBackgroundResource(R.drawable.speaker_act);
                        }
                    } else {
                        dialog1.doCommand(96);
                        if (spkbutton != null) {
                            spkbutton.setBackgroundResource(R.drawable.speaker_pressed_2x);
                        }
                    }
                    break;
                case R.id.mute1:
                    Log.d("SoftPhoneActivity", "got mute1");
                    // The mute flag and its icon change together, and only when the button is
                    // bound. No command is sent here.
                    if (SoftphoneDialog.bMuteN) {
                        if (mutebutton != null) {
                            mutebutton.setBackgroundResource(R.drawable.mute_act_2x);
                            SoftphoneDialog.bMuteN = false;
                        }
                    } else {
                        if (mutebutton != null) {
                            mutebutton.setBackgroundResource(R.drawable.mute_pressed_2x);
                            SoftphoneDialog.bMuteN = true;
                        }
                    }
                    break;
                case R.id.return1:
                    dialog1.doCommand(100);
                    break;
                case R.id.pause:
                    boolean locked;
                    KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    // isDeviceLocked exists from API 22. Below it the device counts as locked, so
                    // the keyguard input mode alone decides.
                    if (Build.VERSION.SDK_INT >= 22) {
                        locked = myKM.isDeviceLocked();
                    } else {
                        locked = true;
                    }
                    // While the keyguard is active and bUnlocked is false, the credential screen
                    // is requested under request code 102 and nothing is added. If the keyguard is
                    // not secure, the intent is null and the press does nothing.
                    if (myKM.inKeyguardRestrictedInputMode() && locked && bUnlocked == false) {
                        String appName = getResources().getString(R.string.mds_app_name);
                        String messag = getResources().getString(R.string.mds_explain);
                        Intent i = myKM.createConfirmDeviceCredentialIntent(appName, messag);
                        if (i != null) {
                            startActivityForResult(i, 102);
                        }
                        return;
                    } else {
                        if (addbutton != null) {
                            addbutton.setBackgroundResource(R.drawable.add_pressed);
                        }

                        dialog1.doCommand(100);
                    }
                    break;
                case R.id.etSearch0:
                case R.id.btn_search:
                    openSearchBar("");
                    break;
                case R.id.btn_back:
                    closeSearchBar();
                    // Position 2 reloads contacts and 3 reloads users, both with no filter. Other
                    // positions only close the search bar.
                    if (iPagerPrimaryPosition == 2) {
                        updateContacts(null);
                    } else if (iPagerPrimaryPosition == 3) {
                        updateUsers(null);
                    }
                    break;
                default:
                    Log.e("SoftPhoneActivity", "Unhandled Button Press");
                    break;
            } // switch
        }
    }

    /**
     * Cycles 1→2→3→1. Any other state starts at 1.
     */
    void scrollUp() {
        switch (scrollState) {
            case 1:
                setScrollState(2);
                break;
            case 2:
                setScrollState(3);
                break;
            default:
                setScrollState(1);
                break;
        }
    }

    /**
     * Cycles the other way, 1→3→2→1. Any other state, including 3, goes to 2.
     */
    void scrollDown() {
        switch (scrollState) {
            case 1:
                setScrollState(3);
                break;
            case 2:
                setScrollState(1);
                break;
            default:
                setScrollState(2);
                break;
        }
    }

    void setScrollState(int scrollState) {
        this.scrollState = scrollState;
    }

    /**
     * Long presses are only handled while screenOn is true. Returning true stops the normal click
     * from also firing.
     */
    public boolean onLongClick(View v) {
        if (screenOn == true) {
            if (v.getId() == R.id.digit0) {
                handleDigit("+");
                return true;
            }
            // Dials the fixed number 1233 through makeCall, leaving the field untouched.
            if (v.getId() == R.id.digit1) {
                // The digits go through makeCall, not straight to dialog1.
                String voicemail = "1233";
                makeCall(voicemail);
                return true;
            }
            if (v.getId() == R.id.backspace) {
                if (SoftPhoneApplication.bLog2)
                    Log.e("SoftPhoneActivity", "got long backspace\n");
                // Clears the field to a single space, and only when it is not already empty.
                if (et != null && et.getText().length() > 0) {
                    et.setText(" ");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Dials the number with international, national and line access prefix handling.
     *
     * @param number to dial
     */
    public void dialStr(String number) {
        // The international code replaces a leading '+'. A number in the own country is then
        // rewritten to the national code. For example, with international code 00, country 44 and
        // national 0, "+44 20 7946" becomes "0044207946" and then "0207946".
        number = number.replaceAll("[^0-9*#+]", "");
        if (number.length() > 0) {
            String intStr = number;
            char firstChar = intStr.charAt(0);
            if (firstChar == '+') {
                // replace with international dialling preamble code
                intStr = intStr.replaceFirst(Pattern.quote("+"), app.getInternationalCode());
            }
            String international = app.getInternationalCode() + app.getCountryCode();
            if (intStr.startsWith(international)) {
                // numbers in the own country are dialled with the national code
                intStr = intStr.replaceFirst(international, app.getNationalCode());
            }

            // The line prefix is added after the rewrite above, so it is never changed by it.
            // sExtLine takes precedence over the application's line access code.
            if (!SoftphoneDialog.bImplicitDial) {
                if (SoftphoneDialog.sExtLine != null) {
                    intStr = SoftphoneDialog.sExtLine + intStr;
                } else {
                    intStr = SoftPhoneApplication.getAppContext().getLineAccessCode() + intStr;
                }
            }

            // Each character maps to a command: 1-9 send themselves, 0 sends 10, '*' 11 and '#'
            // 12. A '+' that is not the first character is kept in the string but never sent.
            for (int i = 0; i < intStr.length(); i++) {
                char c = intStr.charAt(i);
                switch (c) {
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
                    default:
                        break;
                }
            } // for

            // Command 16 follows the digits, and only when at least one dialable character was
            // left after stripping.
            dialog1.doCommand(16);
        } // if
    } // dialStr

    /**
     * Dials the digits of the number without any prefix handling.
     *
     * @param number to dial
     */
    static void directDialStr(String number) {
        number = number.replaceAll("[^0-9*#+]", "");
        if (number.length() > 0) {
            String intStr = number;
            for (int i = 0; i < intStr.length(); i++) {
                char c = intStr.charAt(i);
                switch (c) {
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
                    default:
                        break;
                }
            } // for

            dialog1.doCommand(16);
        } // if
    } // directDialStr
}
