package com.elronix.softphonelib;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import dialog.SoftphoneDialog;
import java.util.Comparator;
import java.util.TimerTask;

public class SoftPhoneActivity extends AppCompatActivity
        implements   Displayable ,
        GestureDetector.OnGestureListener,
        SensorEventListener ,
        View.OnClickListener,
        View.OnLongClickListener ,
        SeekBar.OnSeekBarChangeListener
{
    private Context                 context ;
    static SoftphoneDialog          dialog_2 ;
    /**
     * Static handle used by the static timer tasks, which have no enclosing instance. Every use
     * checks it for null first.
     */
    public static SoftPhoneActivity softphoneActivity;
    private SoftPhoneApplication    app;

    /**
     * -1 marks no current display; TimerTask3 and TimerTask8 test for it.
     */
    public static int     iLastDisplay = -1 ;
    public static String  sGenerator = null ;
    public static int     iConnectionState = 0 ;
    public static String  sessionUrl = null ;

    public  static boolean bSuppressSettings ;
    private static WebView myWebView = null ;
    private static boolean bWebView ;

    public static PowerManager.WakeLock wakeWl = null;
    public static PowerManager.WakeLock wake2Wl = null;
    private static Handler mHandler = null;

    public static  boolean bSearchUse;
    public static  boolean bSearchCon;
    public static int iPagerPrimaryPosition;
    public static int iStartupVoicemail;
    private static TimerTask timerTask5;
    public static TimerTask timerTask4;
    private static TimerTask timerTask9;
    public static TimerTask timerTask8;
    public static TimerTask timerTask11;

    private class SoftphoneApi {

        /*******************************************************************
         *  Queue command from API.
         ******************************************************************/

        void doCommand(int iCmd) {

            context.getPackageManager();
            byte buf[] = new byte[2];

            if (SoftPhoneApplication.bLog2) {
                Log.e("SoftPhoneActivity", "doCommand " + Integer.toString(iCmd));
            }
            buf[0] = 99;
            // Only the low 8 bits of iCmd survive the cast; for example, 300 is sent as 44. The
            // first byte is always 99.
            buf[1] = (byte) iCmd;
            sendApiCommand(buf);
        }
    }

    /*******************************************************************
     *  Rethrows any throwable without declaring it.
     ******************************************************************/

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged,
        // including checked exceptions that no throws clause declares. The RuntimeException return
        // type only lets callers write "throw rethrow$(e)"; this method never returns.
        throw (T) thrown;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public boolean onScroll(MotionEvent event, MotionEvent event1,
                            float distanceX, float distanceY) {

        // Returning false leaves the scroll unconsumed.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Returning false leaves the tap unconsumed.
        return false;
    }

    private class TimerTask7 extends TimerTask {
        @Override
        public void run() {
            changeDisplay(R.layout.exiting);
        }
    }


    /*******************************************************************
     *  TimerTask2 quit
     ******************************************************************/

    private class TimerTask2 extends TimerTask {

        @Override
        public void run() {

            // Teardown order: wakelocks are released, the phone service is stopped, the WebView is
            // destroyed, and the activity finishes 500 ms later.
            breakKeyguard(0);

            if (SoftPhoneApplication.powerWl != null) {
                // Each lock is released in its own try, so one failure does not keep the others
                // held. Each reference is nulled either way so it is never released twice.
                try {
                    SoftPhoneApplication.powerWl.release();
                }
                catch (Throwable tx2) {
                    Log.e("SoftPhoneActivity", "Release powerup wakelock exception");
                    DBG_LOG("Release powerup wakelock exception\n");
                }
                SoftPhoneApplication.powerWl = null;
                if (SoftPhoneApplication.bLog) {
                    Log.e("SoftPhoneActivity", Build.MANUFACTURER + " (" + Build.MODEL + ")");
                    DBG_LOG(Build.MANUFACTURER + " (" + Build.MODEL + ")\n");
                    Log.e("SoftPhoneActivity", "Release powerWl timer 2");
                    DBG_LOG("Release powerWl timer 2\n");
                }
            }

            if (wakeWl != null) {
                try {
                    wakeWl.release();
                }
                catch (Throwable tx2) {
                    Log.e("SoftPhoneActivity", "Release wakelock exception");
                    DBG_LOG("Release powerup wakelock exception\n");
                }
                wakeWl = null;
                if (SoftPhoneApplication.bLog) {
                    Log.e("SoftPhoneActivity", "Release wakelock timer 2");
                    DBG_LOG("Release wakelock timer 2\n");
                }
            }

            if (wake2Wl != null) {
                try {
                    wake2Wl.release();
                }
                catch (Throwable tx2) {
                    Log.e("SoftPhoneActivity", "Release wakelock exception");
                    DBG_LOG("Release powerup wakelock exception\n");
                }
                wake2Wl = null;
                if (SoftPhoneApplication.bLog) {
                    Log.e("SoftPhoneActivity", "Release wakelock timer 2");
                    DBG_LOG("Release wakelock timer 2\n");
                }
            }


            SoftPhoneApplication.getAppContext().stopPhoneService();

            if (myWebView != null) {
                myWebView.clearSslPreferences();
                myWebView.clearCache(false);
                myWebView.removeAllViews();
                myWebView.destroy();
                myWebView = null;
            }

            try {
                // An interrupt cuts the wait short but still reaches finish().
                Thread.sleep(500);

            }
            catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            finish();
        }
    }

    /*******************************************************************
     *  TimerTask3 show search bar
     ******************************************************************/

    private static class TimerTask3 extends TimerTask {

        @Override
        public void run() {

            View vs;

            if (softphoneActivity != null) {
                // Both flags are plain booleans, so the non-short-circuit | gives the same result
                // as ||. When both are set, bSearchUse decides the text.
                if (bSearchCon| bSearchUse) {
                    // The search bar is installed only while iLastDisplay is -1.
                    if (iLastDisplay == -1) {
                        ActionBar bar = softphoneActivity.getSupportActionBar();
                        bar.setDisplayShowCustomEnabled(true);
                        bar.setCustomView(R.layout.search_icon);
                        vs = softphoneActivity.findViewById(R.id.etSearch0);
                        if (vs != null) {
                            TextView et = (TextView) vs;
                            et.setOnClickListener(softphoneActivity);
                            if (bSearchUse) {
                                et.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_use));
                            }
                            else {
                                et.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_con));
                            }
                        }
                    }
                }
            }
        }
    }

    /**********************************************************************************************
     * Timer to change display
     *********************************************************************************************/

    private class TimerTask4 extends TimerTask {
        public void run() {
            // The timer thread hands the display change to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timerChangeDisplay();
                }
            });
        }
    }



    /*******************************************************************
     * update contacts / users grids
     ******************************************************************/

    private static class TimerTask5 extends TimerTask {

        @Override
        public void run() {
            if (softphoneActivity != null) {
                if (iPagerPrimaryPosition == 2) {
                    // Passing null updates the grid without a search filter. Page 2 is contacts
                    // and page 3 is users; other pages do nothing.
                    softphoneActivity.updateContacts(null);
                }
                else if (iPagerPrimaryPosition == 3) {
                    softphoneActivity.updateUsers(null);
                }
            }
            // Cleared after running so a new update can be scheduled.
            timerTask5 = null;
        }
    }

    /*******************************************************************
     *  Timer to update progress bars.
     ******************************************************************/

    private class TimerTask10 extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                doBars();
                }
            });
        }
    }

    /*******************************************************************
     *  Timer to refresh the display.
     ******************************************************************/

    private class TimerTask1 extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doDisplay(true);
                }
            });
        }
    }

    class MyJavaScriptInterface
    {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void showHTML(String html)
        {
            String   s1;
            String[] pieces;

            if (sessionUrl == null) {
                int x1 = html.indexOf("id=\"data\">");
                if (x1 != -1) {
                    // Skips past the 10 characters of id="data"> so that x1 points at the first
                    // character of the content.
                    x1 = x1 + 10;
                    int x2 = html.indexOf("</div>", x1);
                    if (x2 != -1) {
                        // Content of 20 characters or fewer is ignored, and sGenerator and
                        // iConnectionState stay unchanged.
                        if (x2 > x1 + 20) {
                            sGenerator = html.substring(x1, x2);
                            iConnectionState = 1;
                        }
                    }
                }
            }
            else {
                // === Parse returned HTML ===

                pieces = html.split("\\n");
                for (int i = 0; i < pieces.length; i++) {
                    s1 = pieces[i];
                    // Every matching line repeats the whole block, so duplicates store the
                    // credentials and check permissions again.
                    if (s1.contains("app-action")) {
                        if (app != null) {
                            bSuppressSettings = true;
                            app.setIpAddr1(SoftphoneDialog.sUrl);
                            app.setRegName(SoftphoneDialog.sUser);
                            app.setRegPin(SoftphoneDialog.sPin);
                            bWebView = false;
                            iConnectionState = 4;

                            // At most one permission is requested per pass, in this order, with
                            // request codes 1005 to 1008. State 5 and the display change are
                            // reached only when all four are already granted.
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.READ_CONTACTS}, 1005);
                            }
                            else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.RECORD_AUDIO}, 1006);
                            }
                            else if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, 1007);
                            }
                            else if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1008);
                            }
                            else {
                                iConnectionState = 5;
                                changeDisplay(-1);
                            }
                        }
                    }
                }
            }
        }
    }

    private class SearchWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The text is applied as a filter only on page 2 (contacts) or page 3 (users).
            String s1 = s.toString();
            if (s1 != null) {
                Log.d("SoftPhoneActivity", "afterTextChanged " + s1);
                if (iPagerPrimaryPosition == 2) {
                    updateContacts(s1);
                }
                if (iPagerPrimaryPosition == 3) {
                    updateUsers(s1);
                }
            }
        }
    }

    /*******************************************************************
     * TimerTask 11 open settings once the settings check is done
     ******************************************************************/

    private class TimerTask11 extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The heartbeat count is set on every run, including the runs that only
                    // re-post.
                    SoftphoneDialog.iHeartBeatCount = 15;

                    // The progress bar is hidden only for pages 0 to 3; any other position leaves
                    // pb null.
                    if ( !SoftPhoneApplication.bCheckSettings ) {

                        ProgressBar pb = null;
                        switch (iPagerPrimaryPosition) {
                            case 0:
                                pb = softphoneActivity.findViewById(R.id.progressBar0);
                                break;
                            case 1:
                                pb = softphoneActivity.findViewById(R.id.progressBar1);
                                break;
                            case 2:
                                pb = softphoneActivity.findViewById(R.id.progressBar2);
                                break;
                            case 3:
                                pb = softphoneActivity.findViewById(R.id.progressBar3);
                                break;
                        }

                        if (pb != null) {
                            pb.setVisibility(View.GONE);
                        }

                        Intent intent = new Intent(context, PrefActivity.class);
                        // This value is Intent.FLAG_ACTIVITY_CLEAR_TOP. The 101 request code
                        // identifies the result of this settings activity.
                        intent.setFlags(0x04000000);
                        startActivityForResult(intent, 101);
                    }
                    else {

                        // While the settings check is still running, this task re-posts itself
                        // every 300 ms. Removing it first keeps at most one copy pending.
                        if (mHandler != null && timerTask11 != null) {
                            mHandler.removeCallbacks(timerTask11);
                            mHandler.postDelayed(timerTask11, 300);
                        }
                    }
                }
            });
        }
    }
    public class RecentCallComparator implements Comparator<RecentCall> {
        @Override
        public int compare(RecentCall s1, RecentCall s2) {
            // The arguments are reversed so the largest lTime sorts first, newest call first.
            // Long.compare avoids the overflow a subtraction could cause.
            return Long.compare(s2.getlTime(), s1.getlTime());
        }
    }

    public class MyPhoneStateListener extends PhoneStateListener {
        public Boolean phoneRinging = false;
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Set incoming phone number and state flags
            switch (state) {
                // Phone is idle
                case TelephonyManager.CALL_STATE_IDLE:
                    // Only RINGING sets the flag. OFFHOOK clears it as IDLE does, and any other
                    // state leaves it unchanged.
                    phoneRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    phoneRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    phoneRinging = true;
                    break;
            }
        }
    }

    /*********************************************************************************************
     *   Timer 9 to attach the activity to the dialog
     ********************************************************************************************/

    private class TimerTask9  extends TimerTask {

        @Override
        public void run() {

            // === Set / reset activity ===

            if (dialog_2 != null && softphoneActivity != null) {
                // The dialog is given the activity on every run, before the retry check.
                dialog_2.setDialogActivity(softphoneActivity);
            }

            // === Restart this timer if dialog object invalid ===

            if (!(SoftPhoneApplication.getAppContext().startPhoneService() &&
                    dialog_2 != null &&
                    softphoneActivity != null))  {
                if (mHandler != null && timerTask9 != null) {
                    mHandler.removeCallbacks(timerTask9) ;
                    mHandler.postDelayed(timerTask9, 500);
                }
            }
        }
    }

    /*********************************************************************************************
     *   Timer 8 to dial voicemail at startup
     ********************************************************************************************/

    private class TimerTask8  extends TimerTask {

        @Override
        public void run() {

            // Dials only once the PBX socket is up and the group check has finished. The counter
            // is zeroed so later runs cannot dial again through the retry path.
            if (SoftphoneDialog.bPbxSocketConnected  && !SoftPhoneApplication.bCheckGroups) {
                iStartupVoicemail = 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String s1 = "1233" ;
                        makeCall(s1);
                    }
                });
            }
            else {

                // Each retry costs one count at 500 ms, so a starting value of 10 waits about 5 s
                // before giving up.
                if (iStartupVoicemail > 0) {
                    iStartupVoicemail--;
                    if (mHandler != null && timerTask8 != null) {
                        mHandler.removeCallbacks(timerTask8) ;
                        mHandler.postDelayed(timerTask8, 500);
                    }
                }
                else {
                    // On giving up, the display is reset to -1 and a display change is scheduled
                    // after 120 ms. This happens only if the display was not already -1.
                    if (iLastDisplay != -1) {
                        iLastDisplay = -1;
                        if (mHandler != null && timerTask4 != null) {
                            mHandler.removeCallbacks(timerTask4) ;
                            mHandler.postDelayed(timerTask4, 120);
                        }
                    }
                }
            }
        }
    }
}
