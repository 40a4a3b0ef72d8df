package com.elronix.softphonelib;
import android.hardware.SensorEventListener;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import androidx.appcompat.app.AppCompatActivity;

import dialog.SoftphoneDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.TimerTask;

/**
 * Activity that turns hardware keys into two-byte commands for sendApiCommand and reacts to
 * display lines given to it through Displayable.giveDisplay.
 */
public class SoftPhoneActivity extends AppCompatActivity implements Displayable, GestureDetector.OnGestureListener,
        SensorEventListener, View.OnClickListener,
        View.OnLongClickListener, SeekBar.OnSeekBarChangeListener {

    public static SoftPhoneActivity softphoneActivity;
    public static String sFavouriteLookupKey;
    public static String sRecentLookupKey;
    public static String sContactLookupKey;
    public static String sUsersLookupKey;
    private static WebView myWebView = null;
    private static Handler mHandler;
    private static boolean bRefreshPosition;
    private static boolean bAccountSettingActive;
    public static boolean bNormalExit;
    private static TimerTask timerTask2;
    public static TimerTask timerTask11;
    static ViewPagerAdapter adapter;
    static SoftphoneDialog dialog_2;
    static SoftphoneApi dialog1;
    long lTime0;

    public static BufferedWriter recvlogfileApp;
    public static File lfpApp;
    public static String linestr2 ="";
    public static int iConnectionState = 0;
    public static int iPagerPrimaryPosition;
    public static int iLastDisplay = -1;

    private class SoftphoneApi {

        /**
         * Sends the two-byte command 'c' followed by control. The control value is cast to a byte,
         * so values above 127 wrap to negative bytes; every code sent from this file is 107 or
         * lower.
         */
        void doCommand(int control) {
            context.getPackageManager();
            if (SoftPhoneApplication.bLog2)
                Log.e("SoftPhoneActivity", "doCommand "+control);
            byte[] soap = new byte[2];
            soap[0] = (byte)'c';
            soap[1] = (byte)control;
            sendApiCommand(soap);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Digit keys send their own digit, except 0, which sends 10. Star sends 11, pound 12, up
        // 14 and down 17. DEL, ENTER, left and right are consumed without sending anything.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                dialog1.doCommand(10);
                break;
            case KeyEvent.KEYCODE_1:
                dialog1.doCommand(1);
                break;
            case KeyEvent.KEYCODE_2:
                dialog1.doCommand(2);
                break;
            case KeyEvent.KEYCODE_3:
                dialog1.doCommand(3);
                break;
            case KeyEvent.KEYCODE_4:
                dialog1.doCommand(4);
                break;
            case KeyEvent.KEYCODE_5:
                dialog1.doCommand(5);
                break;
            case KeyEvent.KEYCODE_6:
                dialog1.doCommand(6);
                break;
            case KeyEvent.KEYCODE_7:
                dialog1.doCommand(7);
                break;
            case KeyEvent.KEYCODE_8:
                dialog1.doCommand(8);
                break;
            case KeyEvent.KEYCODE_9:
                dialog1.doCommand(9);
                break;
            case KeyEvent.KEYCODE_STAR:
                dialog1.doCommand(11);
                break;
            case KeyEvent.KEYCODE_POUND:
                dialog1.doCommand(12);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                dialog1.doCommand(14);
                break;
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_ENTER:
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                dialog1.doCommand(17);
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
                // While ringing, these keys only stop the ring player and are consumed. The player
                // is set to null after release so a second press does not stop or release it
                // again. When not ringing, the platform handles them as usual.
                if (SoftPhoneApplication.bRinging) {
                    if (dialog_2.mediaPlayer != null) {
                        dialog_2.mediaPlayer.stop();
                        dialog_2.mediaPlayer.release();
                        dialog_2.mediaPlayer = null;
                    }
                } else
                    return super.onKeyUp(keyCode, event);
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK:
                // 'b' command: 1 if more than 225 ms have passed since lTime0, else 0
                int sinceT0 = (int)((System.nanoTime()-lTime0)/1000000);
                byte [] soap = new byte[2];
                soap[0] = (byte)'b';
                if (sinceT0 > 225)
                    soap[1] = (byte)1;
                else
                    soap[1] = (byte)0;
                sendApiCommand(soap);
                break;

            case KeyEvent.KEYCODE_BACK:
                // An overlay layout is dropped first. Then the lookup key for the current pager
                // tab is cleared, and the adapter is notified so the tab redraws its list.
                if (iLastDisplay == R.layout.phone_keypada ||
                        iLastDisplay == R.layout.call_stats ||
                        iLastDisplay == R.layout.calling_waiting) {
                    changeDisplay(-1);
                    if (iPagerPrimaryPosition == 0) {
                        sFavouriteLookupKey = null;
                        FavouriteListFragment.bReturn = true;
                        if (adapter != null) {
                            Log.d("SoftPhoneActivity", "fav adapterDataSetChanged");
                            adapter.notifyDataSetChanged();
                        }
                    } else if (iPagerPrimaryPosition == 1) {
                        sRecentLookupKey = null;
                        RecentListFragment.bReturn = true;
                        if (adapter != null) {
                            Log.d("SoftPhoneActivity", "recent adapterDataSetChanged");
                            adapter.notifyDataSetChanged();
                        }
                    } else if (iPagerPrimaryPosition == 2) {
                        bRefreshPosition = true;
                        sContactLookupKey = null;
                        ContactListFragment.bReturn = true;
                        if (adapter != null) {
                            Log.d("SoftPhoneActivity", "contact2 adapterDataSetChanged");
                            adapter.notifyDataSetChanged();
                        }
                    } else if (iPagerPrimaryPosition == 3) {
                        sUsersLookupKey = null;
                        bRefreshPosition = true;
                        UsersListFragment.bReturn = true;
                        if (adapter != null) {
                            Log.d("SoftPhoneActivity", "users adapterDataSetChanged");
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (sFavouriteLookupKey != null &&
                        iPagerPrimaryPosition == 0) {
                    sFavouriteLookupKey = null;
                    FavouriteListFragment.bReturn = true;
                    if (adapter != null) {
                        Log.d("SoftPhoneActivity", "fav adapterDataSetChanged");
                        adapter.notifyDataSetChanged();
                    }
                } else if (sRecentLookupKey != null &&
                        iPagerPrimaryPosition == 1) {
                    sRecentLookupKey = null;
                    RecentListFragment.bReturn = true;
                    if (adapter != null) {
                        Log.d("SoftPhoneActivity", "recent adapterDataSetChanged");
                        adapter.notifyDataSetChanged();
                    }
                } else if (sContactLookupKey != null &&
                        iPagerPrimaryPosition == 2) {
                    sContactLookupKey = null;
                    bRefreshPosition = true;
                    ContactListFragment.bReturn = true;
                    if (adapter != null) {
                        Log.d("SoftPhoneActivity", "contact adapterDataSetChanged");
                        adapter.notifyDataSetChanged();
                    }
                } else if (sUsersLookupKey != null &&
                        iPagerPrimaryPosition == 3) {
                    sUsersLookupKey = null;
                    bRefreshPosition = true;
                    UsersListFragment.bReturn = true;
                    if (adapter != null) {
                        Log.d("SoftPhoneActivity", "users adapterDataSetChanged");
                        adapter.notifyDataSetChanged();
                    }
                } else if (iLastDisplay == R.layout.dialpada) {
                    changeDisplay(R.layout.call_active);
                } else if (!bAccountSettingActive) {
                    if (iLastDisplay == R.layout.calling_waiting) {
                        changeDisplay(-1);
                        if (dialog1 != null)
                            dialog1.doCommand(18);
                    }
                    // With a connection in progress, the task goes to the background instead of
                    // ending. Otherwise timerTask2 runs after 500 ms. Removing it first ensures
                    // repeated presses leave only one pending run.
                    if (iConnectionState != 0)
                        moveTaskToBack(true);
                    else {
                        bNormalExit = true;
                        if (mHandler != null && timerTask2 != null) {
                            mHandler.removeCallbacks(timerTask2);
                            mHandler.postDelayed(timerTask2, 500);
                        }
                    }
                }

                // These checks run after the branch chain above, whatever branch was taken. While
                // account settings are open, back moves through the WebView history and closes the
                // settings only when there is no page left to go back to.
                if (bAccountSettingActive && myWebView != null) {
                    if (myWebView.canGoBack()) {
                        myWebView.goBack();
                    } else {
                        bAccountSettingActive = false;
                        changeDisplay(-1);
                    }
                } else if (bAccountSettingActive && myWebView == null) {
                    bAccountSettingActive = false;
                    changeDisplay(-1);
                }

                // On return from settings, the current tab's progress bar is hidden and any
                // pending timerTask11 run is cancelled.
                if (SoftphoneDialog.bInSettings) {
                    if (SoftPhoneApplication.bLog)
                        Log.e("SoftPhoneActivity", "back from settings");
                    SoftphoneDialog.bInSettings = false;
                    if (iLastDisplay == R.layout.calling_waiting)
                        changeDisplay(-1);
                    ProgressBar pb = null;
                    if (iPagerPrimaryPosition == 0)
                        pb = softphoneActivity.findViewById(R.id.progressBar0);
                    else if (iPagerPrimaryPosition == 1)
                        pb = softphoneActivity.findViewById(R.id.progressBar1);
                    else if (iPagerPrimaryPosition == 2)
                        pb = softphoneActivity.findViewById(R.id.progressBar2);
                    else if (iPagerPrimaryPosition == 3)
                        pb = softphoneActivity.findViewById(R.id.progressBar3);
                    if (pb != null)
                        pb.setVisibility(View.GONE);
                    if (mHandler != null) {
                        if (timerTask11 != null)
                            mHandler.removeCallbacks(timerTask11);
                    }
                }

                if (SoftphoneDialog.bVoicemailRequest) {
                    if (SoftPhoneApplication.bLog)
                        Log.e("SoftPhoneActivity", "return from VM request");
                    SoftphoneDialog.bVoicemailRequest = false;
                    if (iLastDisplay == R.layout.calling_waiting)
                        changeDisplay(-1);
                }
                // Back is always consumed here, so the default handler never finishes the
                // activity.
                return true;

            default:
                return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean giveDisplay(String linestr, int linenum) {
        if (linenum == 2) {
            if (SoftphoneDialog.apps != null &&
                    (SoftphoneDialog.apps.GetState(SoftphoneDialog.iCurrentApp) == 6 ||
                        SoftphoneDialog.apps.GetState(SoftphoneDialog.iCurrentApp) == 7))
                return false;

            if (linestr.contentEquals(linestr2))
                return false;
            // The raw, untrimmed text is stored before the colon check, so a repeated line
            // containing a colon also returns false the next time.
            linestr2 = linestr;
            // Trims leading and trailing whitespace; for example, "  12:34 " becomes "12:34".
            linestr = linestr.replaceAll("\\A\\s+", "").replaceAll("\\s+\\Z", "");
            // Text containing a colon is accepted without sending command 107.
            if (linestr.contains(":"))
                return true;

            if (SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog3) {
                Log.e("SoftPhoneActivity", "CLG update " + linestr2);
                DBG_LOG("CLG update "+ linestr2 +"\n");
            }

            dialog1.doCommand(107);
            return true;
        }

        return false;
    }

    /**
     * Appends text to a log file on external storage. The file is opened once and its writer kept
     * for later calls.
     */
    public void DBG_LOG(String sText) {
        if (lfpApp == null) {
            // The file name depends on registration_debug only at the first call; later changes to
            // registration_debug do not switch files.
            if (SoftPhoneApplication.registration_debug != 0)
                lfpApp = new File(Environment.getExternalStorageDirectory(),
                        "debugapp.log");
            else
                lfpApp = new File(Environment.getExternalStorageDirectory(),
                        "softapp.log");
        }
        if (lfpApp == null)
            return;

        if (recvlogfileApp == null) {
            try {
                // Opened in append mode, so earlier log content is kept. If opening fails, the
                // writer stays null and the next call tries again.
                recvlogfileApp = new BufferedWriter(new FileWriter(lfpApp, true));
            }
            catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        if (recvlogfileApp == null)
            return;

        try {
            recvlogfileApp.write(sText);
            // Flushed after every write so entries reach the file even if the process ends
            // abruptly. A failed write is printed, and the writer is kept.
            recvlogfileApp.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
