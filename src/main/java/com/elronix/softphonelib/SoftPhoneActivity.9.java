package com.elronix.softphonelib;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import dialog.SoftphoneDialog;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimerTask;

// Activity - displays the GUI
public class SoftPhoneActivity extends AppCompatActivity implements Displayable, GestureDetector.OnGestureListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener {
    // these are static so that they persist across instances of this class
    private static Handler mHandler;   // handler for timer events
    public static int iLastDisplay = -1;   // resource id. of last displayed page
    public static int iLastView = -1;      // last view id
    public static TimerTask timerTask1;  // timer task 1
    private static TimerTask timerTask2;  // timer task 2
    private static TimerTask timerTask3;  // timer task 3
    public static TimerTask timerTask4;  // timer task 4
    public static TimerTask timerTask8;  // timer task 8
    private static TimerTask timerTask9;  // timer task 9
    public static TimerTask timerTask10;  // timer task 10
    public static TimerTask timerTask11;  // timer task 11
    public static int displayHeight;       // display height

    // proximity sensor
    private SensorManager mSensorManager;
    private Sensor mProximity;

    private static GestureDetector gestureDetector;

    /**
     * Nonzero after the first full onCreate. Later onCreate calls then return early, skipping the
     * handler, timers, images, database and keyboard setup.
     */
    private static int iInstances;  //instance count
    public static boolean bLoudspeaker;    // set when loudspeaker enabled

    public static SoftPhoneActivity softphoneActivity = null;   // instance of this activity

    // default profile images
    public static RoundedImageView rivBlank0;
    public static RoundedImageView rivBlank1;
    public static RoundedImageView rivBlank2;
    public static RoundedImageView rivBlank3;
    public static RoundedImageView rivBlank4;
    public static RoundedImageView rivBlank5;
    public static RoundedImageView rivBlank6;
    public static int rivNum = 6;

    /**
     * The task is posted through mHandler, not a Timer. runOnUiThread keeps doBars on the UI
     * thread whichever thread runs the task.
     */
    private class TimerTask10 extends TimerTask {
        @Override
        public void run() {
            SoftPhoneActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SoftPhoneActivity.this.doBars();
                }
            });
        }
    }

    private class TimerTask1 extends TimerTask {
        @Override
        public void run() {
            SoftPhoneActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SoftPhoneActivity.this.doDisplay(true);
                }
            });
        }
    }

    private static TimerTask timerTask7;  // timer task 7

    /**
     * Unlike the other tasks, this calls changeDisplay directly. It relies on being run by
     * mHandler, which onCreate creates on the UI thread.
     */
    private class TimerTask7 extends TimerTask {
        @Override
        public void run() {
            SoftPhoneActivity.this.changeDisplay(R.layout.exiting);
        }
    }

    // hands the activity to the dialog, retrying until the phone service has started
    private class TimerTask9 extends TimerTask {
        @Override
        public void run() {
            if (dialog_2 != null && softphoneActivity != null)
                dialog_2.setDialogActivity(softphoneActivity);
            // The task reschedules itself every 500 ms until startPhoneService returns true and
            // both the dialog and the activity exist. startPhoneService is called again on every
            // pass.
            if ((!SoftPhoneApplication.getAppContext().startPhoneService() || dialog_2 == null
                    || softphoneActivity == null) && mHandler != null && timerTask9 != null) {
                // Removing first keeps at most one pending copy of the task in the handler queue.
                // The same pattern is used for every post in onCreate.
                mHandler.removeCallbacks(timerTask9);
                mHandler.postDelayed(timerTask9, 500L);
            }
        }
    }

    /**
     * The request codes are distinct so each permission result can be told apart.
     */
    private static final int PERMISSION_REQUEST_READ_CONTACTS = 1005;
    private static final int PERMISSION_REQUEST_RECORD_AUDIO = 1006;
    private static final int PERMISSION_REQUEST_READ_PHONE_STATE = 1007;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1008;

    private SharedPreferences preferences;

    private static boolean bKeyboardOpened;    // true if showing keyboard
    private static View activityRootView = null;      // used to monitor keyboard visibile

    private class TimerTask4 extends TimerTask {
        @Override
        public void run() {
            SoftPhoneActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Setup the required display page
                    SoftPhoneActivity.this.timerChangeDisplay();
                }
            });
        }
    }

    public static ArrayList<RecentCall> recentActCalls = null;  // recent calls for this activity
    public static ArrayList<spgDevices> spgdevices = null;
    public static CommandBuffer commandBuffer;

    public static int iConnectionState = 0;    // connection state of softphone

    public static String sDialStr = null;      // URI string from user interaction with phone

    private Context context;                // context

    private SoftPhoneApplication app;   // This Application's instance
    private static WebView myWebView = null; // Our webView

    public AsYouTypeFormatter aytf = null;

    // Power Management items for switching screen off
    public static PowerManager.WakeLock wakeWl = null;
    public static PowerManager.WakeLock wake2Wl = null;
    static PowerManager pm = null;
    public static int wakeWlType = 0;

    public static int memoryClass = 0;
    public static int memoryLimit = 148;

    static SoftphoneDialog dialog_2;

    private static SQLiteDatabase database;   // SoftPhone's database
    private static SpeedDialHelper dbHelper;   // SoftPhone's dbHelper

    public static boolean bSamsung;   // true if device brand is samsung

    public static boolean bSuppressSettings;   // true if settings suppressed

    private static boolean bWebView;           // true is using webview GUI

    // API command interface
    static SoftphoneApi dialog1;

    private class SoftphoneApi {
        void doCommand(int i) {
            SoftPhoneActivity.this.context.getPackageManager();
            if (SoftPhoneApplication.bLog2)
                Log.e("SoftPhoneActivity", "doCommand " + i);
            // The int is narrowed to a byte: 5 is sent as {99, 5}, 200 as {99, -56} and 300 as
            // {99, 44}.
            byte[] bs = {99, (byte) i};
            SoftPhoneActivity.this.sendApiCommand(bs);
        }
    }

    // Initialise variables and Set up the GUI
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.e("SoftPhoneActivity","onCreate");

        pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

        context = getApplicationContext();
        // The launch intent is routed through onNewIntent, so it is handled the same way as an
        // intent delivered to a running instance.
        onNewIntent(getIntent());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // The colour only takes effect because of the two flag changes above.
            window.setStatusBarColor(this.getResources().getColor(R.color.color_primary_dark));
            // Above M means API 24 and up; there the window may turn the screen on when shown.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // The memory class is in MB and is compared with memoryLimit (148) to choose between full
        // and low-memory layouts.
        memoryClass = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                .getMemoryClass();
        DBG_LOG("memoryClass: " + memoryClass + "M (" + memoryLimit + "M lim)\n");
        Log.e("onCreate","memoryClass: " + memoryClass + "M (" + memoryLimit + "M lim)");

        app = SoftPhoneApplication.getAppContext();
        // Set before any timer is posted, because TimerTask9 keeps retrying until this is
        // non-null.
        softphoneActivity = this;
        SoftPhoneApplication.setActivity(this);

        if (iInstances > 0) {
            Log.e("SoftPhoneActivity","iInstances " + iInstances);
            DBG_LOG("iInstances " + iInstances + "\n");
        }

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        mProximity = mSensorManager
                .getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Locked to portrait. displayHeight below is therefore read in portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // set up the display's height
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        displayHeight = display.getHeight();

        //get access to the softphone's system preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        //check for samsung device
        if (Build.MODEL.startsWith("GT-")||Build.MODEL.startsWith("SM-")) {
            Log.e("SoftPhoneActivity","Samsung Device");
            DBG_LOG("Samsung Device\n");
            bSamsung = true;
        }

        // registration debug - force registration to hard-coded server
        if (SoftPhoneApplication.registration_debug != 0){
            // registration_debug is 1-based: a value of 1 picks index 0 of each registration
            // array. It must not exceed the length of those arrays.
            bSuppressSettings = true;
            SoftPhoneApplication.getAppContext()
                    .setIpAddr1(SoftPhoneApplication.registration_ip[SoftPhoneApplication.registration_debug - 1]);
            SoftPhoneApplication.getAppContext()
                    .setRegName(SoftPhoneApplication.registration_name[SoftPhoneApplication.registration_debug - 1]);
            SoftPhoneApplication.getAppContext()
                    .setRegPin(SoftPhoneApplication.registration_pin[SoftPhoneApplication.registration_debug - 1]);
        }

        String ipAddr1 = SoftPhoneApplication.getAppContext().getIpAddr1();

        // A stored server address means the phone is configured, and state 4 starts the permission
        // checks and the waiting page. With no address, breakKeyguard(0) is called and every held
        // wakelock is dropped.
        if ((ipAddr1 != null) && (ipAddr1.length() != 0))
            iConnectionState = 4;          //preps display for registration
        else {
            breakKeyguard(0);

            // power up wakelock no longer needed so release it
            if (SoftPhoneApplication.powerWl != null) {
                // release() throws if the lock is no longer held, so the throw is caught. The
                // field is then nulled so this code never releases the same lock twice. The two
                // blocks below follow the same rule.
                try {
                    SoftPhoneApplication.powerWl.release();
                } catch (Throwable th) {
                    // Ignoring this exception, probably wakeLock was already released
                    Log.e("SoftPhoneActivity","Release powerup wakelock exception");
                    DBG_LOG("Release powerup wakelock exception\n");
                }
                SoftPhoneApplication.powerWl = null;

                if (SoftPhoneApplication.bLog) {
                    Log.e("SoftPhoneActivity", Build.MANUFACTURER + " (" + Build.MODEL + ")");
                    DBG_LOG(Build.MANUFACTURER + " (" + Build.MODEL + ")\n");
                    Log.e("SoftPhoneActivity", "Release powerWl timer 3");
                    DBG_LOG("Release powerWl timer 3\n");
                }
            }

            if (wakeWl != null) {
                try {
                    wakeWl.release();
                } catch (Throwable th) {
                    // Ignoring this exception, probably wakeLock was already released
                    Log.e("SoftPhoneActivity","Release wakeWl wakelock exception");
                    DBG_LOG("Release wakeWl wakelock exception\n");
                }
                wakeWl = null;
                if (SoftPhoneApplication.bLog) {
                    Log.e("SoftPhoneActivity", "Release wakeWl timer 3");
                    DBG_LOG("Release wakeWl timer 3\n");
                }
            }

            if (wake2Wl != null) {
                try {
                    wake2Wl.release();
                } catch (Throwable th) {
                    // Ignoring this exception, probably wakeLock was already released
                    Log.e("SoftPhoneActivity","Release wake2Wl wakelock exception");
                    DBG_LOG("Release wake2Wl wakelock exception\n");
                }
                wake2Wl = null;
                if (SoftPhoneApplication.bLog) {
                    Log.e("SoftPhoneActivity", "Release wake2Wl timer 3");
                    DBG_LOG("Release wake2Wl timer 3\n");
                }
            }
        }

        if (iConnectionState == 4) {    // permission requests as needed

            // Only one permission is requested per pass, in the order contacts, audio, phone
            // state, storage. State 5 is reached only when all four are already granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                        PERMISSION_REQUEST_READ_CONTACTS);
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                        PERMISSION_REQUEST_RECORD_AUDIO);
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                        PERMISSION_REQUEST_READ_PHONE_STATE);
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
            else
                iConnectionState = 5;
        }

        if (iConnectionState == 5) {
            // iLastView is static, so the content view is not set again when the recorded view is
            // already this one.
            if (iLastView != R.layout.white_main_keypad) {
                setContentView(R.layout.white_main_keypad);
                iLastView = R.layout.white_main_keypad;
            }
        }else if (iConnectionState == 4) {
            if (iLastView != R.layout.calling_waiting) {
                // Devices below memoryLimit get the low-memory variant. iLastView records
                // calling_waiting for both, so the check above does not tell them apart.
                if(memoryClass >= memoryLimit)
                    setContentView(R.layout.calling_waiting);
                else
                    setContentView(R.layout.calling_waiting_lowmem);
                iLastView = R.layout.calling_waiting;
            }
            iLastDisplay = R.layout.calling_waiting;
        }
        else if(iConnectionState != 2){
            refreshWebView();
            bWebView = true;
        }

        // log the activity start time
        if(SoftPhoneApplication.bLog) {
            Time today = new Time(Time.getCurrentTimezone());
            today.setToNow();
            String dateString = today.format("%c");

            DBG_LOG("onCreate Act  " + dateString + "\n");
            Log.e("SoftPhoneActivity","onCreate Act  " + dateString + "\n");
        }
        DBG_LOG("android " + Build.VERSION.RELEASE + "\n");
        DBG_LOG("android sdk " + Build.VERSION.SDK_INT + "\n");
        DBG_LOG("brand " + Build.MANUFACTURER + "\n");
        DBG_LOG("model " + Build.MODEL + "\n");
        DBG_LOG("dev " + Build.DEVICE+"\n");
        // display softphone version
        PackageManager packageMgr = context.getPackageManager();
        PackageInfo pInfo;
        try {
            pInfo = packageMgr.getPackageInfo(this.getPackageName(), 1);
            int vCode;
            if (pInfo == null)
                vCode = 0;
            else
                vCode = pInfo.versionCode;

            DBG_LOG("softphone version "+vCode+" vname "+pInfo.versionName+"\n");
            Log.e("SoftPhoneActivity","softphone version "+vCode+" vname "+pInfo.versionName+"\n");
            app.setAppVersion(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            DBG_LOG("softphone NameNotFoundException\n");
        }

        if (!bWebView && (iConnectionState == 3)) {
            if (myWebView != null) {
                myWebView.clearSslPreferences();
                myWebView.clearCache(false);
            }
            iConnectionState = 4;
        }
        if (!bWebView) {
            // States 2 and 4 do not show the main keypad layout, so its elements are not wired up.
            if ((iConnectionState != 2) && (iConnectionState != 4))
                setMainViewElements();
            // In state 5, a pending dial string or a wakeWlType of 2 replaces the keypad with the
            // calling page.
            if ((iConnectionState == 5)&&((wakeWlType == 2)||(sDialStr != null))){
                if (iLastView != R.layout.calling_waiting) {
                    if(memoryClass >= memoryLimit)
                        setContentView(R.layout.calling_waiting);
                    else
                        setContentView(R.layout.calling_waiting_lowmem);
                    iLastView = R.layout.calling_waiting;
                }
                iLastDisplay = R.layout.calling_waiting;
            }
        }

        // Initialize the gesture detector
        gestureDetector = new GestureDetector(this);

        // Everything below runs only for the first instance: handler, timer tasks, command buffer,
        // images and database live in static fields and are created once.
        if (iInstances > 0) {
            DBG_LOG("iInstances " + iInstances + "\n");
            return;
        }

        boolean startServiceFailed = false;                 // assume it works

        // the callback interface is available from API 21
        if (Build.VERSION.SDK_INT >= 21) {
            dialog1 = new SoftphoneApi();
        } else
            startServiceFailed = true;

        if ((iInstances == 0) && isMyServiceRunning(SoftPhoneService.class))
            startServiceFailed = true;      // service already running

        if(SoftPhoneApplication.registration_debug != 0)
            startServiceFailed = true;      // using registration debug

        // Keyguard flags are added only while the power-up wakelock is still held and the keyguard
        // is locked.
        if (!startServiceFailed) {
            // show over the keyguard while the power up wakelock is held
            if (SoftPhoneApplication.powerWl != null) {
                Window window = this.getWindow();
                KeyguardManager km = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
                if (km.isKeyguardLocked()) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                }
            }
        } else {
            // take this path when the service is already running, or
            // the API callback interface is not defined.
            if (SoftPhoneApplication.powerWl != null) {
                // power up wakelock no longer needed so release it
                try {
                    SoftPhoneApplication.powerWl.release();
                } catch (Throwable th) {
                    // Ignoring this exception, probably wakeLock was already released
                    Log.e("SoftPhoneActivity","Release powerup wakelock exception Act");
                }
                SoftPhoneApplication.powerWl = null;
                if (SoftPhoneApplication.bLog) {
                    Log.e("SoftPhoneActivity", Build.MANUFACTURER + " (" + Build.MODEL + ")");
                    DBG_LOG(Build.MANUFACTURER + " (" + Build.MODEL + ")\n");
                    Log.e("SoftPhoneActivity", "Release powerWl Act");
                    DBG_LOG("Release powerWl Act\n");
                }
            }
            // timerTask7 is created only on this path. Otherwise it stays null and the 500 ms post
            // below is skipped.
            timerTask7 = new TimerTask7();
        }

        bLoudspeaker = false;              // loudspeaker off

        // Handler() binds to the looper of the calling thread. Created here on the UI thread, it
        // runs every posted task on the UI thread.
        mHandler = new Handler();           // set up a handler for timed events

        timerTask1 = new TimerTask1();        // display page update timer
        timerTask2 = new TimerTask2();
        timerTask3 = new TimerTask3();
        timerTask4 = new TimerTask4();          // display change timer
        timerTask8 = new TimerTask8();
        timerTask9 = new TimerTask9();          // dialog activity setup timer
        timerTask10 = new TimerTask10();        // bars update timer
        timerTask11 = new TimerTask11();

        // Counted only after the tasks exist, so a later instance never returns early with the
        // timers still null.
        iInstances++;
        // create a new command buffer
        commandBuffer = new CommandBuffer();

        if (dialog_2 != null) {
            if (SoftPhoneApplication.bLog) {
                Log.e("SoftPhoneActivity", "SET dialog in onCreate Act");
                DBG_LOG("SET dialog in onCreate Act\n");
            }
            dialog_2.setDialogActivity(this);
        }
        else if (SoftPhoneApplication.bLog) {
            Log.e("SoftPhoneActivity","dialog null in onCreate Act");
            DBG_LOG("dialog null in onCreate Act\n");
        }

        // Service not started from here: timerTask2 runs after 8 s, and timerTask7 switches to the
        // exiting page after 0.5 s. Otherwise timerTask9 starts its 500 ms retry loop.
        if (startServiceFailed) {
            if ((mHandler != null) && (timerTask2 != null)) {
                mHandler.removeCallbacks(timerTask2);
                mHandler.postDelayed(timerTask2, 8000);
            }

            if ((mHandler != null) && (timerTask7 != null)) {
                mHandler.removeCallbacks(timerTask7);
                mHandler.postDelayed(timerTask7, 500);
            }
        } else if ((mHandler != null) && (timerTask9 != null)) {
            mHandler.removeCallbacks(timerTask9);
            mHandler.postDelayed(timerTask9, 500);
        }

        if (recentActCalls == null)
            recentActCalls = new ArrayList<>();

        if (spgdevices == null)
            spgdevices = new ArrayList<>();

        Drawable d;

        // The default images are built once per process, guarded by rivBlank0. They use the
        // application context, so they do not hold this activity.
        if(rivBlank0 == null) {
            // i runs from 0 to rivNum inclusive, which is 7 passes for rivNum 6. The default case
            // builds rivBlank6 and reuses the profile1 drawable.
            for (int i = 0; i <= rivNum; i++) {
                switch (i) {
                    case 0: {
                        d = softphoneActivity.getResources().getDrawable(R.drawable.profile0);
                        rivBlank0 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank0.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        rivBlank0.setCornerRadius(10f);
                        rivBlank0.setBorderWidth(0f);
                        rivBlank0.setBorderColor(Color.DKGRAY);
                        rivBlank0.mutateBackground(true);
                        rivBlank0.setImageDrawable(d);
                        rivBlank0.setOval(true);
                        break;
                    }
                    case 1: {
                        d = softphoneActivity.getResources().getDrawable(R.drawable.profile1);
                        rivBlank1 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        rivBlank1.setCornerRadius(10f);
                        rivBlank1.setBorderWidth(0f);
                        rivBlank1.setBorderColor(Color.DKGRAY);
                        rivBlank1.mutateBackground(true);
                        rivBlank1.setImageDrawable(d);
                        rivBlank1.setOval(true);
                        break;
                    }
                    case 2: {
                        d = softphoneActivity.getResources().getDrawable(R.drawable.profile2);
                        rivBlank2 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        rivBlank2.setCornerRadius(10f);
                        rivBlank2.setBorderWidth(0f);
                        rivBlank2.setBorderColor(Color.DKGRAY);
                        rivBlank2.mutateBackground(true);
                        rivBlank2.setImageDrawable(d);
                        rivBlank2.setOval(true);
                        break;
                    }
                    case 3: {
                        d = softphoneActivity.getResources().getDrawable(R.drawable.profile3);
                        rivBlank3 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank3.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        rivBlank3.setCornerRadius(10f);
                        rivBlank3.setBorderWidth(0f);
                        rivBlank3.setBorderColor(Color.DKGRAY);
                        rivBlank3.mutateBackground(true);
                        rivBlank3.setImageDrawable(d);
                        rivBlank3.setOval(true);
                        break;
                    }
                    case 4: {
                        d = softphoneActivity.getResources().getDrawable(R.drawable.profile4);
                        rivBlank4 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank4.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        rivBlank4.setCornerRadius(10f);
                        rivBlank4.setBorderWidth(0f);
                        rivBlank4.setBorderColor(Color.DKGRAY);
                        rivBlank4.mutateBackground(true);
                        rivBlank4.setImageDrawable(d);
                        rivBlank4.setOval(true);
                        break;
                    }
                    case 5: {
                        d = softphoneActivity.getResources().getDrawable(R.drawable.profile5);
                        rivBlank5 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank5.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        rivBlank5.setCornerRadius(10f);
                        rivBlank5.setBorderWidth(0f);
                        rivBlank5.setBorderColor(Color.DKGRAY);
                        rivBlank5.mutateBackground(true);
                        rivBlank5.setImageDrawable(d);
                        rivBlank5.setOval(true);
                        break;
                    }
                    default: {
                        d = softphoneActivity.getResources().getDrawable(R.drawable.profile1);
                        rivBlank6 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank6.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        rivBlank6.setCornerRadius(10f);
                        rivBlank6.setBorderWidth(0f);
                        rivBlank6.setBorderColor(Color.DKGRAY);
                        rivBlank6.mutateBackground(true);
                        rivBlank6.setImageDrawable(d);
                        rivBlank6.setOval(true);
                        break;
                    }
                }
            }
        }

        // setup database here
        dbHelper = new SpeedDialHelper(context);
        database = dbHelper.getWritableDatabase();

        // The keyboard listener is attached only when the main layout was set. findViewById
        // returns null on other pages, and the check below covers that.
        if (!bWebView && (iConnectionState != 2) && (iConnectionState != 4)) {
            activityRootView = findViewById(R.id.mainLayout);

            if (activityRootView != null) {
                activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {

                                Rect r = new Rect();

                                //r will be populated with the coordinates of your view that area still visible.
                                activityRootView.getWindowVisibleDisplayFrame(r);

                                // Example: with a root height of 1920 and a visible bottom of
                                // 1200, heightDiff is 720. That is above 288 (15%), so the
                                // keyboard counts as open. A bottom of 1860 gives 60, so it counts
                                // as closed.
                                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom);

                                if (heightDiff > (0.15 * activityRootView.getRootView().getHeight())) { // if more than 15% of the screen, its probably a keyboard
                                    bKeyboardOpened = true;
                                } else {
                                    bKeyboardOpened = false;
                                }
                            }
                        });
            }
        }

        // set up a phone number formatter
        if (aytf == null) {
            try {
                // Uses the region code of the default locale. Any failure leaves aytf null, and
                // later instances never reach this code, so users of aytf must check for null.
                aytf = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(Locale.getDefault().getCountry());
            } catch (Throwable th) {
                Log.e("SoftPhoneActivity", "ayft fail");
                DBG_LOG("ayft fail\n");
            }
        }
    }

}
