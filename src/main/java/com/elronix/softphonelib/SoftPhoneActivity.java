package com.elronix.softphonelib;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;
import com.makeramen.roundedimageview.RoundedImageView;
import com.neovisionaries.ws.client.WebSocket;

import dialog.SoftphoneDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONObject;

import static com.elronix.softphonelib.SoftPhoneApplication.calledName;
import static com.elronix.softphonelib.SoftPhoneApplication.calledNumber;
import static com.elronix.softphonelib.SoftPhoneApplication.sMyExtn;
import static dialog.SoftphoneDialog.apps;
import static dialog.SoftphoneDialog.bVoicemailCall;
import static dialog.SoftphoneDialog.iCurrentApp;

/**
 * Main softphone screen. Most state is static, so helpers called without an instance reach the
 * live activity through softphoneActivity.
 *
 * Activity that turns hardware keys into two-byte commands for sendApiCommand and reacts to
 * display lines given to it through Displayable.giveDisplay.
 *
 * Call screen. Its views and flags are static fields, so their values persist across instances and
 * between doDisplay calls.
 *
 * Activity that serves as the single click, long-click, seek-bar, gesture and sensor listener for
 * its screens. View references are static and are rebound on every layout change.
 *
 * The activity keeps a static reference to itself (softphoneActivity), which the permission
 * handler uses both for findViewById and as the click listener for the buttons it wires.
 */
// Activity - displays the GUI
public class SoftPhoneActivity extends AppCompatActivity  implements  Displayable, GestureDetector.OnGestureListener, SensorEventListener,
        View.OnClickListener, View.OnLongClickListener,SeekBar.OnSeekBarChangeListener
{
	/**
	 * Read when views are rebound to pick the speaker button's background.
	 */
    public static boolean bLoudspeaker;    // set when loudspeaker enabled
    public static boolean bNormalExit;
    public static boolean bSamsung;   // true if device brand is samsung
    public static boolean bSearchUse;
    public static boolean bSearchCon;
    public static boolean bCheckDelete;
    public static boolean	bReconnecting;
    public static boolean soundInit;
    public static boolean bStartupRecents;
    public static boolean bSuppressSettings;   // true if settings suppressed
    public static boolean bForeground;

    public static String sDialStr = null;      // URI string from user interaction with phone
	//lookup keys used when searching the favourites, recents, contacts and users lists
    public static String sFavouriteLookupKey;
    public static String sContactLookupKey;
    public static String sRecentLookupKey;
    public static String sUsersLookupKey;

    /**
     * Request codes come back in the result and permission callbacks, so every code here must stay
     * distinct. Each permission kind has two codes whose values differ by 1000, with the same last
     * digit within a pair.
     */
    public static final int PICK_CONTACT = 100;
    public static final int GET_SETTINGS = 101;
    public static final int UNLOCK_CODE = 102;
    public static final int DIV_SETTINGS = 103;
    public static final int DNA_SETTINGS = 104;
    public static final int DOB_SETTINGS = 105;
    /**
     * Tab indexes run 0..3 without gaps. Inserting or reordering a tab means renumbering these
     * constants.
     */
    public static final int FAVOURITES_TAB = 0;
    public static final int RECENTS_TAB = 1;
    public static final int CONTACTS_TAB = 2;
    public static final int USERS_TAB = 3;
    public static final int CONTACTS_REQ1 = 1005;
    public static final int CONTACTS_REQ2 = 2005;
    public static final int AUDIO_REQ1 = 1006;
    public static final int AUDIO_REQ2 = 2006;
	public static final int	PHONE_REQ1 = 1007;
	public static final int PHONE_REQ2 = 2007;
	public static final int	STORAGE_REQ1 = 1008;
	public static final int STORAGE_REQ2 = 2008;
    private static final String TAG = "SoftPhoneActivity";
    private static boolean	bAccountSettingActive;
    private static boolean bKeyboardOpened;    // true if showing keyboard
    private static boolean	bRefreshPosition;

    private SoftPhoneApplication app;   // This Application's instance
	@SuppressWarnings("unused")
	private Context context; // app context
    /**
     * Nonzero after the first full onCreate. Later onCreate calls then return early, skipping the
     * handler, timers, images, database and keyboard setup.
     */
    private static int iInstances;  //instance count
    // index of the primary pager page
    public static int iPagerPrimaryPosition;
    
    public static EditText et;
    private static EditText mSearchEt;
    /**
     * Compared with 1200 in doDisplay to decide whether the photo size is capped.
     */
    public static int displayHeight;       // display height
    private static View activityRootView = null;      // used to monitor keyboard visibile
    
    // proximity sensor
    private SensorManager mSensorManager;
    private Sensor mProximity;
    
    public static String linestr1="";
    /**
     * Line status text, shown trimmed in tv6a for states 5 and 3.
     */
    public static String linestr2="";
    public AsYouTypeFormatter aytf = null;
    boolean slidePermission=false;
    boolean firstCheck=false;
    
    final int CMD_MSG_UPDATE_LCD = 0x0012;
    final int CMD_MSG_UPDATE_LED_CADENCE = 0x0021;
    private static boolean bWebView;           // true is using webview GUI
    
    /**
     * The value starts at zero, so any division by this ratio must wait until it has been set.
     */
    private float heightRatio=0;
    private int scrollState=1;
    private SharedPreferences preferences = null;
    private boolean screenOn=true;
    // these are static so that they persist across instances of this class
    /**
     * mHandler and quitTask may both be null; every reschedule below checks both before posting.
     */
	@SuppressWarnings({ "static-access", "deprecation" })
	private static Handler mHandler;                // a timer handler to kick off restarts    

    static TextView tv5a, tv5b, tv6a, tv6b;
    /**
     * Pending-resize flags, set when a text view had zero width and honoured at the start of
     * doDisplay.
     */
    static boolean btv5a, btv5b, btv6a;
    static ImageView ivphotoa, ivphotob;
    
    private static Button mutebutton;
    private static Button hangupbutton;
    private static Button keypadbutton;
    private static Button swapbutton;
    private static Button addbutton;
    private static Button conferbutton;
    private static Button unconferbutton;
    private static Button transferbutton;
    private static Button spkbutton;
    // Database fields
    private static SQLiteDatabase database;   // SoftPhone's database
    private static SpeedDialHelper dbHelper;   // SoftPhone's dbHelper
    // support for speednumbers
    private static String[] allColumns = {"_id", "name", "number", "authkey"};
    public static CommandBuffer commandBuffer;
    public static ArrayList<SpeedDial> speedDials;
    public static Toolbar myToolbar;
    static SlidingTabLayout tabs;
    static ViewPager pager;
    /**
     * Stays null until filled elsewhere; the call button copes with null.
     */
    public static ArrayList<RecentCall> recentActCalls = null;  // recent calls for this activity
    //   list of extensions for the spg
    public static ArrayList<spgDevices> spgdevices=null;
    public static String sGenerator=null;
	/**
	 * Set to 4 when provisioning data is stored and to 5 once all permissions are granted.
	 *
     * Starts at 0 and is set to 5 only once all four permissions are held.
	 */
    public static int iConnectionState = SoftPhoneApplication.cUNREGISTERED;                // the state of the connection
    /**
     * Layout resource id of the last shown screen, or -1 before any has been shown.
     *
     * -1 means no display or layout has been set yet.
     *
     * -1 marks no current display; SearchBarTask and StartupVoicemailTask test for it.
     */
    public static int iLastDisplay = -1;   // resource id. of last displayed page
	/**
	 * Layout id currently shown, or -1. It is compared before setContentView so the same layout is
	 * not set twice.
	 *
     * Layout resource id last passed to setContentView; -1 means no layout has been set yet. Each
     * guard compares against it so a layout already on screen is not inflated again.
	 */
    public static int iLastView = -1;      // last view id
    static ViewPagerAdapter adapter;
    public static String sessionUrl=null;
    
    private static WebView myWebView = null; // Our webView
    // Memory class in MB, shown by the #637# code
    public static int memoryClass=0;
    public static int memoryLimit=148;
    // Power Management items for switching screen off
    public static PowerManager.WakeLock wakeWl=null;
    public static PowerManager.WakeLock wake2Wl=null;
    public static  int wakeWlType=0;
    public static int	wakeWlCount = 5;
    static PowerManager pm=null;
    /**
     * These wake lock types are 0..4, contiguous, and double as indexes into wakeString.
     */
    public static  final int noWL=0;
    public static  final int partialWL=1;
    public static  final int fullWL=2;
    public static  final int ringWL=3;
    public static  final int callWL=4;
    /**
     * These are durations paired with the lock types, not further types. Their values overlap
     * nothing in 0..4 except powerWLtime, which is 5.
     */
    public static final int powerWLtime=5;
    public static final int partialWLtime=6;
    public static final int fullWLtime=10;
    public static final int callWLtime=20;
    /**
     * The wake lock type constants noWL..callWL (0..4) index this array, so its order must match
     * them. A new type needs a new name here, or the lookup runs past the end of the array. The
     * *time constants are not types and have no entries.
     */
    private String[] wakeString={"noWL","partialWL","fullWL","ringWL","callWL"};
    public static int toast1Count = 3;
    public static boolean bUnlocked = false;
    public static boolean bLogURL=false;
    
    private WebSocket ws=null;
	
    public static BufferedWriter recvlogfileApp;
    public static File	lfpApp=null;
    
	private static float fDownY;
    
    public static int rivNum=6;
    // default profile images
    public static RoundedImageView rivBlank0, rivBlank1, rivBlank2, rivBlank3, rivBlank4, rivBlank5, rivBlank6;
 
    private static ImageView qualitytag;
    Drawable incomingCallButton;
    ImageView acceptCallTarget;
    ImageView rejectCallTarget;
    ImageView acceptCallHovered;
    ImageView rejectCallHovered;
    ImageView callArrowLeft, callArrowRight;
    Animation blink, zoomOut, scaleUp, slideSide, fadeLeftAnim, fadeRightAnim, slideDown;
    SeekBar sb;
	
	RequestQueue requestQueue=null;
	
	private static GestureDetector gestureDetector;
	
	String reqURL=null;
	String altReqURL=null;
	String altReqPair=null;
    // Singleton
    /**
     * This must point at the live instance before a permission result arrives, because the result
     * handler dereferences it without a null check.
     *
     * Static handle used by the static timer tasks, which have no enclosing instance. Every use
     * checks it for null first.
     */
    public static SoftPhoneActivity softphoneActivity = null;   // instance of this activity
	
    /**
     * Base size of the dialled number; handleDigit replaces it with a size chosen from the screen
     * size class.
     */
	static Float dialledDigitOriginalSize;
	/**
	 * The chained assignment sets both sizes to 34f. The original size is the fixed baseline, and
	 * the dynamic size is the one that is allowed to change.
	 *
     * Current font size of the dialled digits. It shrinks as the number grows and may grow back on
     * backspace, never past dialledDigitOriginalSize.
	 */
	static Float dialledDigitDynamicSize=dialledDigitOriginalSize=34f;
	
	public static Button vbutton;
	public static int iStartupVoicemail;
    private static String lastNumber;
    private static String lastUri;
    private static String lastLocalContactName;
    private static RoundedImageView lastRiv;
    public static boolean bRecentAdapterCleared=true;
    public static TimerTask displayRefreshTask;
    public static TimerTask changeDisplayTask;
    public static TimerTask timerTask10;  // timer task 10
    public static TimerTask openSettingsTask;
    private static TimerTask quitTask;
    private static TimerTask searchBarTask;
    private static TimerTask searchRefreshTask;
    private static TimerTask exitingPageTask;
    public static TimerTask startupVoicemailTask;
    private static TimerTask dialogSetupTask;

    // API command interface
	static SoftphoneApi softphoneApi;                    // main api object
	static SoftphoneDialog softphoneDialog;				// link variable to allow direct communication with UI
	
	// base32 alphabet without I and O
	static char b32_enc[] = {'A','B','C','D','E','F','G','H','J','K','L','M','N','P','Q','R','S','T','U','V','W','X','Y','Z','2','3','4','5','6','7','8','9'};
	long lTime0;

    // pairs of ST7066 (ROM 0B) LCD character codes and their Unicode code points
    // Maps ST7066 LCD character codes (column 0) to ISO-8859-1 codes (column 1)
    int[][] ST7066_0B_to_UTF8 = {{129, 252}, {130, 233}, {131, 226}, {132, 228}, {133, 224}, {134, 229},
            {136, 234}, {137, 235}, {138, 232}, {139, 239}, {140, 238}, {141, 236}, {142, 196}, {143, 197},
            {144, 201}, {145, 230}, {146, 198}, {147, 244}, {148, 246}, {149, 242}, {150, 251}, {151, 249},
            {152, 255}, {153, 214}, {154, 220}, {155, 241}, {156, 209}, {160, 225}, {161, 237}, {162, 243},
            {163, 250}, {170, 195}, {171, 227}, {172, 213}, {173, 245}, {174, 216}, {175, 248}, {178, 176},
            {224, 223}};
    public long val=0L;
	// code is not re-entrant
    public long tempVal=0L;
    public long rnum=0L;
    public long provServerId=0L;

    private MyPhoneStateListener phoneListener;

    /**
     * Tracks whether the device's own phone line is ringing. Only CALL_STATE_RINGING sets the
     * flag. Both idle and off-hook clear it, so the flag is already false once a native call is
     * answered. Any other state value leaves the flag unchanged.
     */
    public class MyPhoneStateListener extends PhoneStateListener
    {
    	/**
    	 * This is a boxed Boolean, initialised to false so that reading it before the first state
    	 * change never unboxes a null.
    	 */
    	public  Boolean phoneRinging = false;
    	
    	
    	@Override
        public void onCallStateChanged(int state, String incomingNumber) 
    	{  
	        switch (state) 
	        {      
	           case TelephonyManager.CALL_STATE_IDLE:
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
	
    
    
	/**
	 * This is an inner class rather than a static one. Each instance needs an enclosing
	 * SoftPhoneActivity, because doCommand reads that activity's context and calls its
	 * sendApiCommand.
	 *
	 * Wraps the command channel to the softphone engine.
	 */
	private class SoftphoneApi {
		
		void doCommand(int command)
		{
 	        context.getPackageManager(); 
	        if (SoftPhoneApplication.bLog2)
	        	Log.e(TAG,"doCommand "+command);
	        // The command is cast to a byte, so only its low 8 bits are sent. For example, 0x0112
	        // goes out as 0x12. The fixed first byte is always 0x63, so every message is exactly
	        // two bytes long.
	        byte[] message = {0x63,(byte) command};
	        sendApiCommand(message);
    	} 
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
    	return super.dispatchKeyEvent(event);
    }

    /**
     * This must be called with softphoneActivity set. The keyboard and toolbar branches
     * dereference it without a null check. Each tab clears the lookup keys that belong to the
     * other tabs and sets those fragments' bReturn flags. The adapter is refreshed if any key was
     * cleared or a users change is pending.
     */
    public static void setPagerPrimaryPosition(int position)
    {
        boolean b0 = false;
        // When bRefreshPosition is set, the same-position early return is skipped, so the tab's
        // setup runs again. The flag is cleared at the end of every call that gets past this
        // check, including calls with a bad position.
        if (!bRefreshPosition)
        {
            if (SoftPhoneApplication.bLog2)
            {
                Log.d("SoftPhoneActivity", "setPagerPrimaryPosition bRefreshPosition false " + position);
            }
            if (iPagerPrimaryPosition == position)
            {
                if (SoftPhoneApplication.bLog2)
                {
                    Log.d("SoftPhoneActivity", "setPagerPrimaryPosition return " + position);
                }

                return;
            }
        }
        if (SoftPhoneApplication.bLog2)
        {
            Log.d("SoftPhoneActivity", "setPagerPrimaryPosition " + position + " bSearchCon " + bSearchCon + " bSearchUse " + bSearchUse);
        }

        // The position is stored before the switch, so a value outside 0..3 is still recorded even
        // though the default branch does nothing else. SearchRefreshTask reads this value when it runs,
        // not when it was posted.
        iPagerPrimaryPosition = position;
        switch(position)
        {
            case FAVOURITES_TAB:
            {
                // Favourites
                b0 = false;
                if (sRecentLookupKey != null)
                {
                    sRecentLookupKey = null;
                    RecentListFragment.bReturn = true;
                    b0 = true;
                }
                if (sContactLookupKey != null)
                {
                    sContactLookupKey = null;
                    ContactListFragment.bReturn = true;
                    b0 = true;
                }
                if (sUsersLookupKey != null)
                {
                    sUsersLookupKey = null;
                    UsersListFragment.bReturn = true;
                    b0 = true;
                }
                // bUsersChange is consumed here even when adapter is null, so that pending change
                // will not trigger a refresh later.
                if (b0 || SoftphoneDialog.bUsersChange)
                {
                    SoftphoneDialog.bUsersChange = false;
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                if (bKeyboardOpened)
                {
                    InputMethodManager imm = (InputMethodManager) softphoneActivity.getSystemService(INPUT_METHOD_SERVICE);

                    // The keyboard is toggled first and then hidden from the search field's
                    // window. bKeyboardOpened is cleared even when mSearchEt is null and only the
                    // toggle ran.
                    imm.toggleSoftInput(0, 1);
                    if (mSearchEt != null)
                    {
                        imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
                    }
                    bKeyboardOpened = false;
                }
                // The search flags are cleared right away on the calling thread. The title and
                // logo restore runs later on the UI thread. The second logo follows bDND, while
                // the first is always shown again.
                if (bSearchCon || bSearchUse)
                {
                    softphoneActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // restore title and logos
                            if (myToolbar != null)
                            {
                                myToolbar.setTitle(SoftPhoneApplication.sTitle);

                                ImageView view0 = (ImageView) myToolbar.findViewById(R.id.logoXmarks);
                                if (view0 != null)
                                {
                                    view0.setVisibility(View.VISIBLE);
                                }
                                view0 = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
                                if (view0 != null)
                                {
                                    if (SoftPhoneApplication.bDND)
                                    {
                                        view0.setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                        view0.setVisibility(View.GONE);
                                    }
                                }
                            }
                            ActionBar actionBar = softphoneActivity.getSupportActionBar();
                            actionBar.setDisplayShowCustomEnabled(false);
                            // This cancels any pending searchBarTask, so it does not run after the
                            // search header is removed.
                            if (mHandler != null && searchBarTask != null)
                            {
                                mHandler.removeCallbacks(searchBarTask);
                            }
                        }
                    });
                    bSearchCon = false;
                    bSearchUse = false;
                }
                break;
            }
            case RECENTS_TAB:
            {
                // Recents
                if (softphoneDialog != null)
                {
                    // Missed calls are cleared only when the keyguard is not restricting input or
                    // bUnlocked is set. While locked, the count and the notification are left in
                    // place.
                    if (softphoneDialog.iMissedCalls != 0)
                    {
                        KeyguardManager keyguardManager = (KeyguardManager) SoftPhoneApplication.getAppContext().getSystemService(KEYGUARD_SERVICE);

                        if ((keyguardManager.inKeyguardRestrictedInputMode()) && !bUnlocked)
                        {
                            if (SoftPhoneApplication.bLog2)
                            {
                                Log.d("SoftPhoneActivity", "bClearMissedCalls requires unlock");
                            }
                        }
                        else
                        {
                            NotificationManager manager = (NotificationManager) SoftPhoneApplication.getAppContext().getSystemService(NOTIFICATION_SERVICE);
                            // This cancels the notification posted under id 12. bClearMissedCalls
                            // is then left for SoftphoneDialog to act on.
                            manager.cancel(12);

                            SoftphoneDialog.bClearMissedCalls = true;
                        }
                    }
                }
                b0 = false;
                if (sFavouriteLookupKey != null)
                {
                    sFavouriteLookupKey = null;
                    FavouriteListFragment.bReturn = true;
                    b0 = true;
                }
                if (sContactLookupKey != null)
                {
                    sContactLookupKey = null;
                    ContactListFragment.bReturn = true;
                    b0 = true;
                }
                if (sUsersLookupKey != null)
                {
                    sUsersLookupKey = null;
                    UsersListFragment.bReturn = true;
                    b0 = true;
                }
                if (b0 || SoftphoneDialog.bUsersChange)
                {
                    SoftphoneDialog.bUsersChange = false;
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                if (bKeyboardOpened)
                {
                    InputMethodManager imm = (InputMethodManager) softphoneActivity.getSystemService(INPUT_METHOD_SERVICE);

                    imm.toggleSoftInput(0, 1);
                    if (mSearchEt != null)
                    {
                        imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
                    }
                    bKeyboardOpened = false;
                }
                if (bSearchCon || bSearchUse)
                {
                    softphoneActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // restore title and logos
                            if (myToolbar != null)
                            {
                                myToolbar.setTitle(SoftPhoneApplication.sTitle);

                                ImageView view0 = (ImageView) myToolbar.findViewById(R.id.logoXmarks);
                                if (view0 != null)
                                {
                                    view0.setVisibility(View.VISIBLE);
                                }
                                view0 = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
                                if (view0 != null)
                                {
                                    if (SoftPhoneApplication.bDND)
                                    {
                                        view0.setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                        view0.setVisibility(View.GONE);
                                    }
                                }
                            }
                            ActionBar actionBar = softphoneActivity.getSupportActionBar();
                            actionBar.setDisplayShowCustomEnabled(false);
                            if (mHandler != null && searchBarTask != null)
                            {
                                mHandler.removeCallbacks(searchBarTask);
                            }
                        }
                    });
                    bSearchCon = false;
                    bSearchUse = false;
                }
                // When the recents adapter has been emptied, a progress bar is shown and a
                // missed-call check is requested. The flag is read here but not reset.
                if (bRecentAdapterCleared)
                {
                    softphoneActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ProgressBar progressBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBarRecent);
                            if (progressBar != null)
                            {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            SoftphoneDialog.bCheckMissedCalls = true;
                        }
                    });
                }
                break;
            }
            case CONTACTS_TAB:
            {
                // Contacts
                b0 = false;
                if (sFavouriteLookupKey != null)
                {
                    sFavouriteLookupKey = null;
                    FavouriteListFragment.bReturn = true;
                    b0 = true;
                }
                if (sRecentLookupKey != null)
                {
                    sRecentLookupKey = null;
                    RecentListFragment.bReturn = true;
                    b0 = true;
                }
                if (sUsersLookupKey != null)
                {
                    sUsersLookupKey = null;
                    UsersListFragment.bReturn = true;
                    b0 = true;
                }
                if (b0 || SoftphoneDialog.bUsersChange)
                {
                    SoftphoneDialog.bUsersChange = false;
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                if (bKeyboardOpened)
                {
                    InputMethodManager imm = (InputMethodManager) softphoneActivity.getSystemService(INPUT_METHOD_SERVICE);

                    imm.toggleSoftInput(0, 1);
                    if (mSearchEt != null)
                    {
                        imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
                    }
                    bKeyboardOpened = false;
                }
                // Entering contacts ends any users search, so only one of bSearchCon and
                // bSearchUse is true after this tab.
                bSearchUse = false;
                // bSearchCon becomes true only inside the posted Runnable, and only if the search
                // button is found. Until then, another selection of this tab posts the header
                // setup again.
                if (!bSearchCon)
                {
                    softphoneActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // add shaded magnifier icon
                            if (myToolbar != null)
                            {
                                myToolbar.setTitle("");

                                ImageView view0 = (ImageView) myToolbar.findViewById(R.id.logoXmarks);
                                if (view0 != null)
                                {
                                    view0.setVisibility(View.GONE);
                                }
                                view0 = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
                                if (view0 != null)
                                {
                                    view0.setVisibility(View.GONE);
                                }
                            }
                            ActionBar actionBar = softphoneActivity.getSupportActionBar();
                            actionBar.setDisplayShowCustomEnabled(true);
                            // The custom view is inflated before the lookups, because btn_search
                            // and etSearch0 live in R.layout.search_icon.
                            actionBar.setCustomView(R.layout.search_icon);

                            ImageButton button = (ImageButton) softphoneActivity.findViewById(R.id.btn_search);
                            if (button != null)
                            {
                                button.setOnClickListener(softphoneActivity);

                                // and add search text
                                TextView textView = (TextView) softphoneActivity.findViewById(R.id.etSearch0);
                                if (textView != null)
                                {
                                    textView.setOnClickListener(softphoneActivity);
                                    textView.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_con));
                                }
                                bSearchCon = true;
                            }
                            // Removing before reposting keeps at most one searchBarTask pending. It
                            // fires 200 ms after the header is built.
                            if (mHandler != null && searchBarTask != null)
                            {
                                mHandler.removeCallbacks(searchBarTask);
                                mHandler.postDelayed(searchBarTask, 200);
                            }
                        }
                    });
                }
                // A delayed list refresh is scheduled only when a search string exists in either
                // fragment and no SearchRefreshTask is already waiting. After 500 ms it refreshes the tab
                // current at that moment.
                if ((ContactListFragment.mSearchString != null || UsersListFragment.mSearchString != null) && searchRefreshTask == null)
                {
                    searchRefreshTask = new SearchRefreshTask();

                    if (mHandler != null && searchRefreshTask != null)
                    {
                        mHandler.removeCallbacks(searchRefreshTask);
                        mHandler.postDelayed(searchRefreshTask, 500);
                    }
                }
                break;
            }
            case USERS_TAB:
            {
                // Users
                b0 = false;
                if (sFavouriteLookupKey != null)
                {
                    sFavouriteLookupKey = null;
                    FavouriteListFragment.bReturn = true;
                    b0 = true;
                }
                if (sRecentLookupKey != null)
                {
                    sRecentLookupKey = null;
                    RecentListFragment.bReturn = true;
                    b0 = true;
                }
                if (sContactLookupKey != null)
                {
                    sContactLookupKey = null;
                    ContactListFragment.bReturn = true;
                    b0 = true;
                }
                if (b0 || SoftphoneDialog.bUsersChange)
                {
                    SoftphoneDialog.bUsersChange = false;
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                if (bKeyboardOpened)
                {
                    InputMethodManager imm = (InputMethodManager) softphoneActivity.getSystemService(INPUT_METHOD_SERVICE);

                    imm.toggleSoftInput(0, 1);
                    if (mSearchEt != null)
                    {
                        imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
                    }
                    bKeyboardOpened = false;
                }
                // Entering users ends any contacts search. This mirrors case 2.
                bSearchCon = false;

                if (!bSearchUse)
                {
                    softphoneActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // add shaded magnifier icon
                            if (myToolbar != null)
                            {
                                myToolbar.setTitle("");

                                ImageView view0 = (ImageView) myToolbar.findViewById(R.id.logoXmarks);
                                if (view0 != null)
                                {
                                    view0.setVisibility(View.GONE);
                                }
                                view0 = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
                                if (view0 != null)
                                {
                                    view0.setVisibility(View.GONE);
                                }
                            }
                            ActionBar actionBar = softphoneActivity.getSupportActionBar();
                            actionBar.setDisplayShowCustomEnabled(true);
                            actionBar.setCustomView(R.layout.search_icon);

                            ImageButton button = (ImageButton) softphoneActivity.findViewById(R.id.btn_search);
                            if (button != null)
                            {
                                button.setOnClickListener(softphoneActivity);

                                // and add search text
                                TextView textView = (TextView) softphoneActivity.findViewById(R.id.etSearch0);
                                if (textView != null)
                                {
                                    textView.setOnClickListener(softphoneActivity);
                                    textView.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_use));
                                }
                                bSearchUse = true;
                            }
                            if (mHandler != null && searchBarTask != null)
                            {
                                mHandler.removeCallbacks(searchBarTask);
                                mHandler.postDelayed(searchBarTask, 200);
                            }
                        }
                    });
                }
                if ((ContactListFragment.mSearchString != null || UsersListFragment.mSearchString != null) && searchRefreshTask == null)
                {
                    searchRefreshTask = new SearchRefreshTask();

                    if (mHandler != null && searchRefreshTask != null)
                    {
                        mHandler.removeCallbacks(searchRefreshTask);
                        mHandler.postDelayed(searchRefreshTask, 500);
                    }
                }
                break;
            }
            default:
            {
                // The position is not rejected. iPagerPrimaryPosition already holds it, and
                // bRefreshPosition is still cleared below.
                Log.e("SoftPhoneActivity", "bad tab position " + position + " in setPagerPrimaryPosition");
                break;
            }
        }
        bRefreshPosition = false;
    }

    // support for speeddials
    private static void getAllSpeedDials0()
    {
        if (database != null)
        {
            speedDials = new ArrayList<SpeedDial>();

            Cursor cursor = database.query("speeddials", allColumns, null, null, null, null, null);
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                SpeedDial dial = cursorToSpeedDial(cursor);
                speedDials.add(dial);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
    }

    /**
     * speednumber is a 0-based index into the cached list. An empty string is returned when there
     * is no database, the index is past the end, the entry is null or its authkey is null. The
     * list is loaded only while speedDials is null; adding a speed dial or logging out clears it.
     */
    public static String getSpeedDialAuthkey(int speednumber)
    {
        if (database != null)
        {
            if (speedDials == null)
            {
                getAllSpeedDials0();
            }
            if (speedDials.size() > speednumber)
            {
                SpeedDial speedDial = speedDials.get(speednumber);
                if (speedDial == null)
                {
                    return "";
                }
                String sAuthKey = speedDial.getAuthkey();
                if (sAuthKey != null)
                {
                    return sAuthKey;
                }
            }
        }
        return "";
    }

    /**
     * The column indices follow the order of allColumns: 0 _id, 1 name, 2 number, 3 authkey.
     * Reordering allColumns breaks this mapping.
     */
    private static SpeedDial cursorToSpeedDial(Cursor cursor)
    {
        SpeedDial models = new SpeedDial();
        models.setId(cursor.getLong(0));
        models.setName(cursor.getString(1));
        models.setNumber(cursor.getString(2));
        models.setAuthkey(cursor.getString(3));

        return models;
    }

    /**
     * sessionUrl is cleared before refreshWebView, so the refresh sees no session.
     * clearCache(false) drops the in-memory cache but keeps disk files.
     */
    public void logout()
    {
        if (myWebView != null)
        {
            myWebView.clearSslPreferences();
            myWebView.clearCache(false);
        }
        sessionUrl = null;

        refreshWebView();

        clearRecentAdaptor();
        // Both connection flags are set so the dialog reconnects. Blank address, name and PIN are
        // stored, and bSuppressSettings is raised alongside them.
        app.getDialog().bReconnectConnection = true;
        app.getDialog().bRetryConnection = true;
        bSuppressSettings = true;
        app.setIpAddr1("");
        app.setRegName("");
        app.setRegPin("");

        if (database != null)
        {
            // All speed dial rows are removed, and the speedDials list in memory with them.
            database.delete("speeddials", null, null);
            speedDials = null;
        }
        // These flags and nulled fields make groups, missed calls, group mode, system info and the
        // user's own name and extension be fetched again after the next login.
        SoftPhoneApplication.bCheckGroups = true;
        SoftphoneDialog.bCheckMissedCalls = true;
        SoftphoneDialog.sGroupModeNumber = null;
        SoftphoneDialog.sGroupModeIdx = null;
        SoftphoneDialog.sSystemInfo = null;
        SoftPhoneApplication.sMyName = null;
        SoftPhoneApplication.sMyExtn = null;
    }

    /**
     * Every existing row is deleted before the insert, so the table holds at most one speed dial.
     * This does nothing when database is null.
     */
    public static void addSpeedDial(String name, String number, String authkey)
    {
        if (database != null)
        {
            database.delete("speeddials", null, null);

            ContentValues initialValues = new ContentValues();
            initialValues.put("name", name);
            initialValues.put("number", number);
            initialValues.put("authkey", authkey);
            database.insert("speeddials", null, initialValues);
            speedDials = null;      // read again on the next lookup
        }
    }

/**
 * Stores the dialog whose media player onKeyDown stops while ringing. It must be set before a ring
 * can reach that path.
 */
public static void setDialog(SoftphoneDialog dialog){
    softphoneDialog = dialog;
    return;
    }

/**
 * Any mode refreshes the pager. Mode 1 also closes the keyboard and the search bar, which needs
 * softphoneActivity to be non-null.
 */
public static void adapterDataSetChanged(int iMode){
    if(adapter != null) {
        Log.d("SoftPhoneActivity", "chrome adapterDataSetChanged");
        adapter.notifyDataSetChanged();
    }

    if(iMode == 1){
        if (bKeyboardOpened) {
            InputMethodManager imm = (InputMethodManager) softphoneActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            if (mSearchEt != null)
                imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
            bKeyboardOpened = false;
        }
        // The flags are cleared on the calling thread right away. The toolbar reset runs later on
        // the UI thread, so a check right after this call already sees search as closed.
        if (bSearchCon || bSearchUse) {
            softphoneActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (myToolbar != null) {
                        myToolbar.setTitle(SoftPhoneApplication.sTitle);
                        ImageView editImgView = (ImageView) myToolbar.findViewById(R.id.logoXmarks);
                        if(editImgView !=null)
                            editImgView.setVisibility(View.VISIBLE);
                        editImgView = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
                        if(editImgView !=null){
                            // The second logo mark is shown only while bDND is set.
                            if(SoftPhoneApplication.bDND)
                                editImgView.setVisibility(View.VISIBLE);
                            else
                                editImgView.setVisibility(View.GONE);
                        }
                    }
                    softphoneActivity.getSupportActionBar().setDisplayShowCustomEnabled(false);
                    // Cancels a pending searchBarTask so it cannot act on a search bar that is now
                    // closed.
                    if(mHandler != null && searchBarTask != null)
                        mHandler.removeCallbacks(searchBarTask);
                }
            });
            bSearchCon = false;
            bSearchUse = false;
            Log.d("SoftPhoneActivity", "bSearch false 2");
        }
    }
    return;
        }
@Override
public void onBackPressed(){
    super.onBackPressed();

    return;
     }
    @Override
public boolean onCreateOptionsMenu(Menu menu) {
         MenuInflater inflater = getMenuInflater();
         inflater.inflate(R.menu.phone_menu, menu);
         return true;
     }
     @SuppressWarnings("deprecation")
    @Override
     protected Dialog onCreateDialog(int iItem) {
         Context context = this;
         Dialog dialog = null;
         AlertDialog.Builder builder = null;
         AlertDialog alert = null;

         switch(iItem) {
              case 10:
                  builder = new AlertDialog.Builder(context);
                  builder.setMessage(getResources().getString(R.string.exit_msg))
                         .setCancelable(false)
         .setPositiveButton(getResources().getString(R.string.sayYes), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                          // The flag is set before the command is sent, so anything reacting to it
                          // sees a deliberate exit.
                          bNormalExit = true;
                          // A one-letter command followed by a 0 terminator.
                          byte[] tmp = {(byte) 'a', 0};
                          sendApiCommand(tmp);
                       // Remove-then-post leaves a single pending quitTask, due 500 ms after the
                       // last Yes.
                       if(mHandler != null && quitTask != null)  {
                         mHandler.removeCallbacks(quitTask);
                         mHandler.postDelayed(quitTask, 500);
                       }
             }
         })
         .setNegativeButton(getResources().getString(R.string.sayNo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                         dialog.cancel();
                     }
                });
                    alert = builder.create();
                    return alert;
                default:
                         break;
         }
         return dialog;
     }

public void genSettings(){
         Log.e("pref","genSettings");
         Intent i = new Intent(context, PrefActivity.class);
         // CLEAR_TOP finishes any activities above an existing instance instead of stacking a new
         // one. The request code (101, 103, 104, 105) tells the returning results apart.
         i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivityForResult(i, GET_SETTINGS);
         return;
         }

public void divSettings(){
         Log.e("pref","divSettings");
         Intent i = new Intent(context, DivActivity.class);
         i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivityForResult(i, DIV_SETTINGS);
         return;
         }

public void dnaSettings(){
         Log.e("pref","dnaSettings");
         Intent i = new Intent(context, DnaActivity.class);
         i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivityForResult(i, DNA_SETTINGS);
         return;
         }

public void dobSettings(){
         Log.e("pref","dobSettings");
         Intent i = new Intent(context, DobActivity.class);
         i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivityForResult(i, DOB_SETTINGS);
         return;
         }

     @Override
public boolean onOptionsItemSelected(final MenuItem item) {
         // Handle item selection
         int iSel;

         iSel = item.getItemId();
         if(iSel == R.id.phsettings) {
             View v = null;

             // With leaders present and not in group mode, the user first picks a leader.
             // Otherwise the group target is cleared and the plain settings path below runs.
             if (!SoftphoneDialog.bDublineGroupMode) {
             if (spgdevices != null && spgDevices.getNumLeaders() != 0) {
                 List<String> ar = new ArrayList<String>();
                 for (int i = 0; i < spgdevices.size(); i++) {
                     spgDevices devices = spgdevices.get(i);
                     if (devices.getLeader()) {
                         ar.add(devices.getName());
                     }
                 }

                 String[] strings = new String[ar.size()];
                 strings = ar.toArray(strings);
                 AlertDialog.Builder builder = new AlertDialog.Builder((Context) this);
                 builder.setTitle(SoftPhoneApplication.getAppContext().getString(R.string.sOption));
                 builder.setItems(strings, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         ProgressBar bar = null;
                         // which is 0-based. iSel counts leaders from 1, matching the order of the
                         // names in strings.
                         int iSel = which + 1;

                         if (iSel != 0) {
                             // Walks the full device list and counts only leaders until the
                             // iSel-th one. For example, which = 1 stops at the second leader even
                             // when non-leaders sit between them.
                             int iCnt = 1;
                             int i = 0;
                             for (; i < spgdevices.size(); i++) {
                                 spgDevices devices = spgdevices.get(i);
                                 if (!devices.getLeader())
                                     continue;
                                 if (iCnt == iSel)
                                     break;
                                 iCnt++;
                             }
                             spgDevices devices = spgdevices.get(i);
                             SoftphoneDialog.sGroupModeNumber = devices.getNumber();
                             SoftphoneDialog.sGroupModeIdx = devices.getIdx();
                             SoftPhoneApplication.bCheckSettings = true;
                             SoftphoneDialog.iWsSettingsDelay = 0;
                             SoftphoneDialog.bInSettings = true;
                             // Shows the progress bar of the visible pager page. Case 3 has no
                             // break, but default only breaks, so the result is the same.
                             switch (iPagerPrimaryPosition) {
                                 case 0:
                                     bar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar0);
                                     break;
                                 case 1:
                                     bar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar1);
                                     break;
                                 case 2:
                                     bar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar2);
                                     break;
                                 case 3:
                                     bar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar3);
                                 default:
                                     break;
                             }
                             if (bar != null)
                                 bar.setVisibility(View.VISIBLE);

                             // Remove-then-post restarts the 300 ms delay, so repeated selections
                             // leave only one pending openSettingsTask.
                             if (mHandler != null && openSettingsTask != null) {
                                 mHandler.removeCallbacks(openSettingsTask);
                                 mHandler.postDelayed(openSettingsTask, 300);
                             }
                         } else {
                             SoftphoneDialog.sGroupModeNumber = null;
                             SoftphoneDialog.sGroupModeIdx = null;

                             SoftPhoneApplication.bCheckSettings = true;
                             SoftphoneDialog.iWsSettingsDelay = 0;
                             SoftphoneDialog.bInSettings = true;
                             switch (iPagerPrimaryPosition) {
                                 case 0:
                                     bar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar0);
                                     break;
                                 case 1:
                                     bar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar1);
                                     break;
                                 case 2:
                                     bar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar2);
                                     break;
                                 case 3:
                                     bar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar3);
                                 default:
                                     break;
                             }

                             if (bar != null)
                                 bar.setVisibility(View.VISIBLE);
                             if (mHandler != null && openSettingsTask != null) {
                                 mHandler.removeCallbacks(openSettingsTask);
                                 mHandler.postDelayed(openSettingsTask, 300);
                             }
                         }
                     }
                 });

                 builder.show();
                 return true;
             }
             else{
                 SoftphoneDialog.sGroupModeNumber = null;
                 SoftphoneDialog.sGroupModeIdx = null;
             }
             }

             // The settings flags are set before openSettingsTask is posted, so the task sees them when
             // it runs.
             SoftphoneDialog.bInSettings = true;
             SoftPhoneApplication.bCheckSettings = true;
             SoftphoneDialog.iWsSettingsDelay = 0;
             switch(iPagerPrimaryPosition) {
                 case 0:
                     v = softphoneActivity.findViewById(R.id.progressBar0);
                     break;
                 case 1:
                     v = softphoneActivity.findViewById(R.id.progressBar1);
                     break;
                 case 2:
                     v = softphoneActivity.findViewById(R.id.progressBar2);
                     break;
                 case 3:
                     v = softphoneActivity.findViewById(R.id.progressBar3);
                 default:
                     break;
             }
             if(v != null)
                 v.setVisibility(View.VISIBLE);
             if(mHandler != null && openSettingsTask != null)  {
                 mHandler.removeCallbacks(openSettingsTask);
                 mHandler.postDelayed(openSettingsTask, 300);
             }
             return true;
         }
         else
         if(iSel == R.id.asettings) {
             // The cached WebView is cleared of SSL choices and cache, then destroyed and dropped.
             // The flag then asks for the account settings page.
             if(myWebView != null) {
                 myWebView.clearSslPreferences();
                 myWebView.clearCache(false);
                 myWebView.removeAllViews();
                 myWebView.destroy();
                 myWebView = null;
             }
             SoftphoneDialog.bShowAccountSettingWebpage = true;
             bAccountSettingActive = true;
             return true;
         }
         else if (iSel == R.id.help){
             String helpStr = app.getDistributorString("help_url");
             Intent intent;
             // An empty or missing help_url leaves the item doing nothing, but still marks it as
             // handled.
             if(helpStr != null && helpStr.length() > 0){
                 intent = new Intent(Intent.ACTION_VIEW);
                 intent.setData(Uri.parse(helpStr));
                 startActivity(intent);
             }
             return true;
         }
         else
         if(iSel == R.id.exit_app) {
             showDialog(10);
             return true;
         }
         else
         if(iSel == R.id.voicemail) {
             // The voicemail item dials this fixed number through makeCall.
             makeCall("1233");
             return true;
         }
         return super.onOptionsItemSelected(item);
     }

/**
 * jumpToName runs on the calling thread. Only the adapter refresh is posted to the UI thread.
 */
private void updateContacts(final String str){
    ContactListFragment.jumpToName(str);
    runOnUiThread(new Runnable() {
        public void run() {
            if(adapter != null) {
                ViewPagerAdapter.bRefreshContacts = true;
                Log.d("SoftPhoneActivity", "contact4 adapterDataSetChanged");
                adapter.notifyDataSetChanged();
            }
        }
    });
    return;
    }

private void updateUsers(final String str){
    UsersListFragment.jumpToName(str);
    runOnUiThread(new Runnable() {
        public void run() {
            if(adapter != null) {
                ViewPagerAdapter.bRefreshUsers = true;
                adapter.notifyDataSetChanged();
            }
        }
    });
    return;
    }


private void openSearchBar(String str0) {
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setCustomView(R.layout.search_bar);

    View searchBarView = actionBar.getCustomView();
    mSearchEt = (EditText) searchBarView.findViewById(R.id.etSearch);
    // The watcher is attached before setText, so the initial text fires afterTextChanged and
    // filters the list straight away.
    mSearchEt.addTextChangedListener(new SearchWatcher());
    mSearchEt.setText(str0);
    mSearchEt.requestFocus();

    ImageButton imageButton = (ImageButton) searchBarView.findViewById(R.id.btn_back);
    imageButton.setOnClickListener(this);

    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
    // Toggles rather than shows the keyboard. If it is already open, this call may close it.
    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    Log.d("SoftPhoneActivity", "toggle openSearch");
    return;

    }

private class SearchWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }
    @Override
    public void afterTextChanged(Editable editable) {
        String str = editable.toString();
        if(str != null) {
            Log.d("SoftPhoneActivity", "afterTextChanged " + str);
            // Only the contacts page (2) and the users page (3) filter. Text typed on other pages
            // is ignored.
            if (iPagerPrimaryPosition == CONTACTS_TAB)
                updateContacts(str);
            else
            if (iPagerPrimaryPosition == USERS_TAB)
                updateUsers(str);
        }
    }
}

@SuppressWarnings("deprecation")
private void closeSearchBar() {
    // The custom view is replaced with new views, so the click listeners below must be bound
    // again.
    getSupportActionBar().setCustomView(R.layout.search_icon);
    ImageButton imageButton = (ImageButton)softphoneActivity.findViewById(R.id.btn_search);
    Activity activity = SoftPhoneActivity.softphoneActivity;
    imageButton.setOnClickListener(softphoneActivity);
    activity = SoftPhoneActivity.softphoneActivity;
    final TextView textView = (TextView)activity.findViewById(R.id.etSearch0);
    textView.setOnClickListener(softphoneActivity);
    if(bSearchUse)
        textView.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_use));
    else
        textView.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_con));

    InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Hides the keyboard only if it was opened. The flag keeps a repeat close from toggling it
        // back open.
        if(bKeyboardOpened) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            if(mSearchEt != null)
                imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
            bKeyboardOpened = false;
        }

    return;

    }

public boolean onTouchEvent(MotionEvent event) {
    // Every touch goes to gestureDetector, which must be created before the first touch or this
    // throws.
    return gestureDetector.onTouchEvent(event);

    }

@Override
public boolean onDown(MotionEvent event) {
    // Stores the raw Y of the touch start for later gesture callbacks. Returning false reports the
    // down event as not consumed.
    fDownY = event.getRawY();
    return false;
    }
    public static void setLoudspeaker(boolean bLoudspeaker){
    SoftPhoneActivity.bLoudspeaker = bLoudspeaker;
    return;
    }

public void goToFront() {
    // Does nothing while the activity is already in front.
    if(!bForeground) {

        Intent appIntent = new Intent();
        appIntent.setAction(Intent.ACTION_VIEW);

        // NEW_TASK is needed because the start goes through the application context, not an
        // activity. REORDER_TO_FRONT brings an existing instance forward instead of creating
        // another.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        appIntent.setClass(app, SoftPhoneActivity.class);

        try {
            app.startActivity(appIntent);
        } catch (ActivityNotFoundException e) {
            DBG_LOG("failed to start softphone\n");
        }
    }
}

/**
 * A null commandBuffer drops the command silently. A full buffer only logs and does not retry.
 */
void sendApiCommand(final byte[] obj){
    ByteBuffer buf = ByteBuffer.wrap(obj);

    if(commandBuffer != null) {
        if (!commandBuffer.writeCommand(buf)) {
            Log.e("TAG", "cmds full\n");
            DBG_LOG("cmds full\n");
        }
    }
    return;
    }
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean eat = false;
    lTime0 = System.nanoTime();

        // Returning true consumes the key so the system does not act on it. Back and Enter are
        // swallowed here.
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                eat = true;
                break;

            case KeyEvent.KEYCODE_ENTER:
                eat = true;
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK:
                eat = true;
                break;


            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            // Outside ringing these keys fall through to super, so the volume still changes.
            case KeyEvent.KEYCODE_POWER:
                // while ringing, these keys silence the ring tone
                if(SoftPhoneApplication.bRinging){
                    // Stops and releases the ring player and drops the reference, so a second
                    // press finds null and does nothing. softphoneDialog must be set whenever bRinging is
                    // true.
                    if(softphoneDialog.mediaPlayer != null){
                        softphoneDialog.mediaPlayer.stop();
                        softphoneDialog.mediaPlayer.release();
                        softphoneDialog.mediaPlayer = null;
                    }
                    eat = true;
                    break;
                }
                break;

            // Control Pad
            case KeyEvent.KEYCODE_DPAD_UP:
                eat = true;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                eat = true;
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                eat = true;
                break;


            case KeyEvent.KEYCODE_F2:
                // F2 sends command 39 through softphoneApi, which must be non-null here.
                softphoneApi.doCommand(39);
                eat = true;
                break;

            default:
                break;
        }

    if(eat)
        return true;

    return super.onKeyDown(keyCode, event);
}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Digit keys send their own digit, except 0, which sends 10. Star sends 11, pound 12, up
        // 14 and down 17. DEL, ENTER, left and right are consumed without sending anything.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                softphoneApi.doCommand(10);
                break;
            case KeyEvent.KEYCODE_1:
                softphoneApi.doCommand(1);
                break;
            case KeyEvent.KEYCODE_2:
                softphoneApi.doCommand(2);
                break;
            case KeyEvent.KEYCODE_3:
                softphoneApi.doCommand(3);
                break;
            case KeyEvent.KEYCODE_4:
                softphoneApi.doCommand(4);
                break;
            case KeyEvent.KEYCODE_5:
                softphoneApi.doCommand(5);
                break;
            case KeyEvent.KEYCODE_6:
                softphoneApi.doCommand(6);
                break;
            case KeyEvent.KEYCODE_7:
                softphoneApi.doCommand(7);
                break;
            case KeyEvent.KEYCODE_8:
                softphoneApi.doCommand(8);
                break;
            case KeyEvent.KEYCODE_9:
                softphoneApi.doCommand(9);
                break;
            case KeyEvent.KEYCODE_STAR:
                softphoneApi.doCommand(11);
                break;
            case KeyEvent.KEYCODE_POUND:
                softphoneApi.doCommand(12);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                softphoneApi.doCommand(14);
                break;
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_ENTER:
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                softphoneApi.doCommand(17);
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
                // While ringing, these keys only stop the ring player and are consumed. The player
                // is set to null after release so a second press does not stop or release it
                // again. When not ringing, the platform handles them as usual.
                if (SoftPhoneApplication.bRinging) {
                    if (softphoneDialog.mediaPlayer != null) {
                        softphoneDialog.mediaPlayer.stop();
                        softphoneDialog.mediaPlayer.release();
                        softphoneDialog.mediaPlayer = null;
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
                    if (iPagerPrimaryPosition == FAVOURITES_TAB) {
                        sFavouriteLookupKey = null;
                        FavouriteListFragment.bReturn = true;
                        if (adapter != null) {
                            Log.d("SoftPhoneActivity", "fav adapterDataSetChanged");
                            adapter.notifyDataSetChanged();
                        }
                    } else if (iPagerPrimaryPosition == RECENTS_TAB) {
                        sRecentLookupKey = null;
                        RecentListFragment.bReturn = true;
                        if (adapter != null) {
                            Log.d("SoftPhoneActivity", "recent adapterDataSetChanged");
                            adapter.notifyDataSetChanged();
                        }
                    } else if (iPagerPrimaryPosition == CONTACTS_TAB) {
                        bRefreshPosition = true;
                        sContactLookupKey = null;
                        ContactListFragment.bReturn = true;
                        if (adapter != null) {
                            Log.d("SoftPhoneActivity", "contact2 adapterDataSetChanged");
                            adapter.notifyDataSetChanged();
                        }
                    } else if (iPagerPrimaryPosition == USERS_TAB) {
                        sUsersLookupKey = null;
                        bRefreshPosition = true;
                        UsersListFragment.bReturn = true;
                        if (adapter != null) {
                            Log.d("SoftPhoneActivity", "users adapterDataSetChanged");
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (sFavouriteLookupKey != null &&
                        iPagerPrimaryPosition == FAVOURITES_TAB) {
                    sFavouriteLookupKey = null;
                    FavouriteListFragment.bReturn = true;
                    if (adapter != null) {
                        Log.d("SoftPhoneActivity", "fav adapterDataSetChanged");
                        adapter.notifyDataSetChanged();
                    }
                } else if (sRecentLookupKey != null &&
                        iPagerPrimaryPosition == RECENTS_TAB) {
                    sRecentLookupKey = null;
                    RecentListFragment.bReturn = true;
                    if (adapter != null) {
                        Log.d("SoftPhoneActivity", "recent adapterDataSetChanged");
                        adapter.notifyDataSetChanged();
                    }
                } else if (sContactLookupKey != null &&
                        iPagerPrimaryPosition == CONTACTS_TAB) {
                    sContactLookupKey = null;
                    bRefreshPosition = true;
                    ContactListFragment.bReturn = true;
                    if (adapter != null) {
                        Log.d("SoftPhoneActivity", "contact adapterDataSetChanged");
                        adapter.notifyDataSetChanged();
                    }
                } else if (sUsersLookupKey != null &&
                        iPagerPrimaryPosition == USERS_TAB) {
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
                        if (softphoneApi != null)
                            softphoneApi.doCommand(18);
                    }
                    // With a connection in progress, the task goes to the background instead of
                    // ending. Otherwise quitTask runs after 500 ms. Removing it first ensures
                    // repeated presses leave only one pending run.
                    if (iConnectionState != SoftPhoneApplication.cUNREGISTERED)
                        moveTaskToBack(true);
                    else {
                        bNormalExit = true;
                        if (mHandler != null && quitTask != null) {
                            mHandler.removeCallbacks(quitTask);
                            mHandler.postDelayed(quitTask, 500);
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
                // pending openSettingsTask run is cancelled.
                if (SoftphoneDialog.bInSettings) {
                    if (SoftPhoneApplication.bLog)
                        Log.e("SoftPhoneActivity", "back from settings");
                    SoftphoneDialog.bInSettings = false;
                    if (iLastDisplay == R.layout.calling_waiting)
                        changeDisplay(-1);
                    ProgressBar pb = null;
                    if (iPagerPrimaryPosition == FAVOURITES_TAB)
                        pb = softphoneActivity.findViewById(R.id.progressBar0);
                    else if (iPagerPrimaryPosition == RECENTS_TAB)
                        pb = softphoneActivity.findViewById(R.id.progressBar1);
                    else if (iPagerPrimaryPosition == CONTACTS_TAB)
                        pb = softphoneActivity.findViewById(R.id.progressBar2);
                    else if (iPagerPrimaryPosition == USERS_TAB)
                        pb = softphoneActivity.findViewById(R.id.progressBar3);
                    if (pb != null)
                        pb.setVisibility(View.GONE);
                    if (mHandler != null) {
                        if (openSettingsTask != null)
                            mHandler.removeCallbacks(openSettingsTask);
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

            softphoneApi.doCommand(107);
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

    // Refreshes the call screen: fills and shrinks the name, status and hold texts to fit, and sets the photos.
    // A text view that has no width yet is marked pending and resized once displayRefreshTask runs again.
    @Override
    public int doDisplay(boolean wallpaper) {
        if(SoftPhoneApplication.bLog2)
            Log.e("SoftPhoneActivity", "doDisplay "+wallpaper);

        // Starting size by screen size bucket: small 24, large 48, xlarge 60, normal or undefined
        // 32.
        final Float INITIAL_CALLERNAME_TEXT_SIZE;
        if ((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            INITIAL_CALLERNAME_TEXT_SIZE = (float) 24;
        } else if ((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            INITIAL_CALLERNAME_TEXT_SIZE = (float) 48;
        }
        else if ((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            INITIAL_CALLERNAME_TEXT_SIZE = (float) 60;
        } else
            INITIAL_CALLERNAME_TEXT_SIZE = (float) 32;


        // Three quarters of the caller-name size: 24 gives 18, 32 gives 24, 48 gives 36, 60 gives
        // 45.
        final Float INITIAL_OTHERNAME_TEXT_SIZE = INITIAL_CALLERNAME_TEXT_SIZE - INITIAL_CALLERNAME_TEXT_SIZE/4;

        if(btv5a)
        {
            if (tv5a != null) {
                String caller_name = tv5a.getText().toString();
                int available_width = tv5a.getWidth();
                // The first measurement uses the view's current size. textSize only takes effect
                // once the text is found too wide.
                Float textSize = INITIAL_CALLERNAME_TEXT_SIZE;
                Float measuredWidth = tv5a.getPaint().measureText(caller_name);
                if (available_width != 0) {

                    // Shrinks one unit per step for at most 12 steps, so the smallest size reached
                    // is the initial size minus 12, e.g. 32 down to 20. Text still wider than the
                    // view after that is left as it is.
                    for (int i = 0; i < 12; i++) {
                        if (measuredWidth > available_width) {
                            textSize--;
                            tv5a.setTextSize(textSize);
                            measuredWidth = tv5a.getPaint().measureText(caller_name);
                        }
                        else
                            break;
                    }

                }
            }
        }
        if(btv5b)
        {
            if(tv5b!= null) {
                String other_name = tv5b.getText().toString();
                int available_width = tv5b.getWidth();
                Float textSize = INITIAL_OTHERNAME_TEXT_SIZE;
                Float measuredWidth = tv5b.getPaint().measureText(other_name);
                if(available_width!=0) {

                    for (int i = 0; i < 12; i++) {
                        if (measuredWidth > available_width) {
                            textSize--;
                            tv5b.setTextSize(textSize);
                            measuredWidth = tv5b.getPaint().measureText(other_name);
                        }
                        else
                            break;
                    }
                }
            }
        }
        if(btv6a)
        {
            if(tv6a!=null) {
                String statuslocal = tv6a.getText().toString();
                int available_width = tv6a.getWidth();
                Float textSize = INITIAL_CALLERNAME_TEXT_SIZE;
                Float measuredWidth = tv6a.getPaint().measureText(statuslocal);
                if(available_width != 0) {

                    // Status text gets at most 10 one-unit steps, e.g. 48 down to 38 on a large
                    // screen.
                    for (int i = 0; i < 10; i++) {
                        if (measuredWidth > available_width) {
                            textSize--;
                            tv6a.setTextSize(textSize);
                            measuredWidth = tv6a.getPaint().measureText(statuslocal);
                        }
                        else
                            break;
                    }
                }
            }
        }

        if(!wallpaper && tv6a!=null)
        {

            // States 9 and 0 both show the end-of-call text, chosen by whether the call was
            // transferred.
            if ((apps.GetState(iCurrentApp) == 9) || (apps.GetState(iCurrentApp) == 0)) {
                if (!apps.GetTransferred(iCurrentApp))
                    tv6a.setText(app.getString(R.string.cleared));
                else
                    tv6a.setText(app.getString(R.string.transferred));

            } else {
                // iLastDisplay holds the layout resource id last shown. Only the calling_active
                // layout shows the calling text.
                if (iLastDisplay == (R.layout.calling_active)) {
                    String lstrcalling = "";
                    // Only the plain calling text is shown when the called name or number is
                    // missing, or when the called number is the user's own extension. Otherwise
                    // the callingvia text is followed by the name if it has more than 2
                    // characters, else by the number if that has more than 2, else by nothing.
                    if (calledName == null || calledNumber == null)
                        lstrcalling = lstrcalling.concat(getResources().getString(R.string.calling));
                    else {
                        if (!calledNumber.equals(sMyExtn)) {
                            lstrcalling = lstrcalling.concat(getResources().getString(R.string.callingvia));

                            if (calledName.length() > 2)
                                lstrcalling = lstrcalling.concat(" " + calledName);
                            else {
                                if (calledNumber.length() > 2)
                                    lstrcalling = lstrcalling.concat(" " + calledNumber);
                            }
                        }
                        else
                            lstrcalling = lstrcalling.concat(getResources().getString(R.string.calling));

                    }
                    tv6a.setText(lstrcalling);

                    if (apps != null) {
                        lstrcalling=apps.GetNumber(iCurrentApp);
                        check_formatting(lstrcalling);
                    }
                }
                else
                if(((apps.GetState(iCurrentApp) == 5)||(apps.GetState(iCurrentApp) == 3)) && (!apps.GetConfer(iCurrentApp))) {
                    if(bReconnecting)
                    {
                        tv6a.setText(app.getString(R.string.reconnecting2));
                    }
                    else
                    {
                        String statuslocal = linestr2.replaceAll("\\A\\s+","");
                        statuslocal = statuslocal.replaceAll("\\s+\\Z","");
                        tv6a.setText(statuslocal);

                        int available_width=tv6a.getWidth();
                        Float measuredWidth = tv6a.getPaint().measureText(statuslocal);
                        if(available_width != 0)
                        {
                            Float textSize = INITIAL_CALLERNAME_TEXT_SIZE;

                            for(int i=0;i<10;i++)
                            {
                                if(measuredWidth > available_width) {
                                    --textSize;
                                    tv6a.setTextSize(textSize);
                                    measuredWidth = tv6a.getPaint().measureText(statuslocal);
                                }
                                else
                                    break;
                            }
                        }
                        else
                        {
                            btv6a = true;
                            // Removing before posting keeps at most one run of displayRefreshTask queued
                            // on mHandler, so several zero-width views in the same pass do not
                            // queue extra refreshes.
                            if(mHandler!=null && displayRefreshTask!=null) {
                                mHandler.removeCallbacks(displayRefreshTask);
                                mHandler.postDelayed(displayRefreshTask, 100);
                            }
                        }

                    }
                }
                else {
                    tv6a.setText("");
                }
            }
        }
        // A full refresh runs only for wallpaper calls with no pending caller-name or status
        // resize. While one is pending, only the blocks above run, re-fitting the text already
        // shown, and the flags are then cleared below.
        if(wallpaper && ((!btv5a)&&(!btv6a)))
        {

            String caller_name=null,other_name = null;
            int selected_app=-1;

            if(apps!=null) {
                caller_name=apps.GetName(iCurrentApp);
                if(caller_name==null)
                    caller_name=apps.GetNumber(iCurrentApp);

                // -1 means no call is in state 11. other_name then stays null and tv5b is emptied.
                selected_app = apps.GetAppInState(iCurrentApp, 11, false);
                if(selected_app!=-1) {
                    other_name = apps.GetName(selected_app);
                    if(other_name==null)
                        other_name=apps.GetNumber(selected_app);
                }
            }
            if(tv5a != null) {

                if(bReconnecting)
                {
                    tv5a.setText(app.getString(R.string.reconnecting1));
                }
                else
                {
                    // A conference label replaces the caller name, and the reconnecting text above
                    // takes priority over both.
                    if(apps.GetConfer(iCurrentApp))
                    {
                        tv5a.setText(app.getString(R.string.conferred));
                    }
                    else
                    {
                        if(caller_name!=null)
                            tv5a.setText(caller_name);
                        else
                            tv5a.setText("");
                    }
                }
                // Read back from the view so the measurement is for the text actually shown, which
                // may be a label rather than caller_name.
                String caller_name2 = tv5a.getText().toString();
                // Resetting to the initial size first makes each full refresh fit from the same
                // start. Otherwise it would shrink further from a size left by an earlier call.
                tv5a.setTextSize(INITIAL_CALLERNAME_TEXT_SIZE);
                int available_width = tv5a.getWidth();
                Float textSize = INITIAL_CALLERNAME_TEXT_SIZE;
                Float measuredWidth = tv5a.getPaint().measureText(caller_name2);
                if (available_width != 0) {

                    for (int i = 0; i < 12; i++) {
                        if (measuredWidth > available_width) {
                            textSize--;
                            tv5a.setTextSize(textSize);
                            measuredWidth = tv5a.getPaint().measureText(caller_name2);
                        }
                        else
                            break;
                    }

                }
                else
                {
                    // A width of 0 means the view has not been laid out yet. The flag makes a
                    // later call re-fit this text instead of refilling it.
                    btv5a = true;
                    if(mHandler!=null && displayRefreshTask!=null) {
                        mHandler.removeCallbacks(displayRefreshTask);
                        mHandler.postDelayed(displayRefreshTask, 100);
                    }

                }
            }
            if(tv5b!= null) {
                if(bReconnecting)
                {
                    tv5b.setText("");
                }
                else
                {
                    if(other_name!=null)
                        tv5b.setText(other_name);
                    else
                        tv5b.setText("");

                }
                String other_name2 = tv5b.getText().toString();
                tv5b.setTextSize(INITIAL_OTHERNAME_TEXT_SIZE);
                int available_width = tv5b.getWidth();
                Float textSize = INITIAL_OTHERNAME_TEXT_SIZE;
                Float measuredWidth = tv5b.getPaint().measureText(other_name2);
                if(available_width!=0) {
                    for (int i = 0; i < 12; i++) {
                        if (measuredWidth > available_width) {
                            textSize--;
                            tv5b.setTextSize(textSize);
                            measuredWidth = tv5b.getPaint().measureText(other_name2);
                        }
                        else
                            break;
                    }
                }
                else
                {
                    btv5b = true;
                    if(mHandler!=null && displayRefreshTask!=null) {
                        mHandler.removeCallbacks(displayRefreshTask);
                        mHandler.postDelayed(displayRefreshTask, 100);
                    }

                }
            }

            if(tv6a!= null) {
                if((apps.GetState(iCurrentApp) == 9) || (apps.GetState(iCurrentApp) == 0)) {
                    if (!apps.GetTransferred(iCurrentApp))
                        tv6a.setText(app.getString(R.string.cleared));
                    else
                        tv6a.setText(app.getString(R.string.transferred));

                }
                else
                {
                    if(iLastDisplay==(R.layout.calling_active)) {
                        String lstrcalling = "";
                        if (calledName == null || calledNumber == null)
                            lstrcalling = lstrcalling.concat(getResources().getString(R.string.calling));
                        else {
                            if (!calledNumber.equals(sMyExtn)) {
                                lstrcalling = lstrcalling.concat(getResources().getString(R.string.callingvia));

                                if (calledName.length() > 2)
                                    lstrcalling = lstrcalling.concat(" " + calledName);
                                else {
                                    if (calledNumber.length() > 2)
                                        lstrcalling = lstrcalling.concat(" " + calledNumber);
                                }
                            }
                            else
                                lstrcalling = lstrcalling.concat(getResources().getString(R.string.calling));

                        }
                        tv6a.setText(lstrcalling);

                        if (apps != null) {
                            lstrcalling=apps.GetNumber(iCurrentApp);
                            check_formatting(lstrcalling);
                        }
                    }
                    else
                    if(((apps.GetState(iCurrentApp) == 5)||(apps.GetState(iCurrentApp) == 3)) && (!apps.GetConfer(iCurrentApp))) {
                        if(bReconnecting)
                        {
                            tv6a.setText(app.getString(R.string.reconnecting2));
                        }
                        else
                        {
                            String statuslocal = linestr2.replaceAll("\\A\\s+","");
                            statuslocal = statuslocal.replaceAll("\\s+\\Z","");
                            tv6a.setText(statuslocal);

                            int available_width=tv6a.getWidth();
                            Float measuredWidth = tv6a.getPaint().measureText(statuslocal);
                            if(available_width != 0)
                            {
                                Float textSize = INITIAL_CALLERNAME_TEXT_SIZE;

                                for(int i=0;i<10;i++)
                                {
                                    if(measuredWidth > available_width) {
                                        --textSize;
                                        tv6a.setTextSize(textSize);
                                        measuredWidth = tv6a.getPaint().measureText(statuslocal);
                                    }
                                    else
                                        break;
                                }
                            }
                            else
                            {
                                btv6a = true;
                                if(mHandler!=null && displayRefreshTask!=null) {
                                    mHandler.removeCallbacks(displayRefreshTask);
                                    mHandler.postDelayed(displayRefreshTask, 100);
                                }

                            }

                        }
                    }
                    else {
                        tv6a.setText("");
                    }
                }
            }

            if(tv6b!=null)
            {
                if(bReconnecting)
                {
                    tv6b.setText("...");
                }
                else
                {
                    tv6b.setText(app.getString(R.string.on_hold));
                    tv6b.setTextSize(INITIAL_OTHERNAME_TEXT_SIZE);
                }
            }

            // Single-photo layout. The order is: voicemail icon, then conference icon, then the
            // call's contact thumbnail, then a picture chosen from the caller name. With neither a
            // thumbnail nor a name, the previous image stays.
            if(ivphotoa!=null && ivphotob==null){
                String thumb_uri=null;
                if(bVoicemailCall)
                {
                   ivphotoa.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.voicemail_oncall, null));
                }
                else
                {
                    if(apps.GetConfer(iCurrentApp)) {
                        ivphotoa.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.merge2, null));
                    }
                    else
                    {
                        int appInState = iCurrentApp;
                        thumb_uri=apps.GetPhotoThumbURI(appInState);
                        if(thumb_uri != null) {
                            // setImageURI must run before getDrawable so that the wrapped drawable
                            // is the loaded photo.
                            Uri uri = Uri.parse(thumb_uri);
                            ivphotoa.setImageURI(uri);
                            // This view is not added to any layout here. It only turns the photo
                            // into an oval, bordered drawable that is copied back into ivphotoa.
                            RoundedImageView riv = new RoundedImageView(SoftPhoneApplication.getAppContext());
                            Drawable drawable = ivphotoa.getDrawable();
                            riv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            riv.setCornerRadius(10.0f);
                            riv.setBorderWidth(1.0f);
                            riv.setBorderColor(0xff444444);
                            riv.mutateBackground(true);
                            riv.setImageDrawable(drawable);
                            riv.setOval(true);
                            ivphotoa.setImageDrawable(riv.getDrawable());
                        }
                        else if (caller_name != null) {
                            int resid=getProfileThumb(caller_name);
                            ivphotoa.setImageBitmap(
                            BitmapFactory.decodeResource(getResources(),
                            resid));
                        }
                    }

                }
                // On displays under 1200 high, a photo taller than 140 is capped to 140 by 140.
                // Smaller sizes keep the layout's values.
                if(displayHeight<1200)
                {
                    if(ivphotoa.getLayoutParams().height>140) {
                        ivphotoa.getLayoutParams().height = 140;
                        ivphotoa.getLayoutParams().width = 140;
                    }
                }
            }
            else
            {
                String thumb_uri=null;
                if (ivphotoa != null) {
                    int appInState = iCurrentApp;
                    thumb_uri=apps.GetPhotoThumbURI(appInState);
                    if(thumb_uri != null) {
                        Uri uri = Uri.parse(thumb_uri);
                        ivphotoa.setImageURI(uri);
                        RoundedImageView riv = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        Drawable drawable = ivphotoa.getDrawable();
                        riv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        riv.setCornerRadius(10.0f);
                        riv.setBorderWidth(1.0f);
                        riv.setBorderColor(0xff444444);
                        riv.mutateBackground(true);
                        riv.setImageDrawable(drawable);
                        riv.setOval(true);
                        ivphotoa.setImageDrawable(riv.getDrawable());
                    }
                    else if (caller_name != null) {
                        int resid=getProfileThumb(caller_name);
                        ivphotoa.setImageBitmap(
                        BitmapFactory.decodeResource(getResources(),
                        resid));
                    }
                }
                if (ivphotob != null) {
                    int appInState;
                    if(apps!=null) {
                        appInState = apps.GetAppInState(iCurrentApp, 11, false);
                        thumb_uri = apps.GetPhotoThumbURI(appInState);
                    }
                    else
                        thumb_uri=null;
                    if(thumb_uri != null) {
                        Uri uri = Uri.parse(thumb_uri);
                        ivphotob.setImageURI(uri);

                        RoundedImageView riv = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        Drawable drawable = ivphotob.getDrawable();
                        riv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        riv.setCornerRadius(10.0f);
                        riv.setBorderWidth(1.0f);
                        riv.setBorderColor(0xff444444);
                        riv.mutateBackground(true);
                        riv.setImageDrawable(drawable);
                        riv.setOval(true);
                        ivphotob.setImageDrawable(riv.getDrawable());
                    }
                    else if (other_name != null) {
                        int resid=getProfileThumb(other_name);
                        ivphotob.setImageBitmap(
                        BitmapFactory.decodeResource(getResources(),
                        resid));
                    }
                }
            }


            // doDisplay returns 0 on every path.
            appsDisplayUpdate();
            return 0;
        }
        // Reached by every non-wallpaper call and by wallpaper calls that found a pending resize.
        // Clearing these two flags lets the next wallpaper call do a full refresh. This method
        // does not clear btv5b, so tv5b keeps being re-fitted at the start of each call until
        // other code resets it.
        btv6a = false;
        btv5a = false;
        appsDisplayUpdate();
        return(0);

    }

    /**
     * Shows the receive quality icon only when bLog1 is set. Values 0 to 4 pick that many bars,
     * and any other value shows four bars.
     */
    public void doBars() {

        if(SoftPhoneApplication.bLog1) {
            if (qualitytag != null) {
                qualitytag.setVisibility(View.VISIBLE);
                switch (SoftphoneDialog.rxQuality) {
                    case 0:
                        qualitytag.setImageBitmap(
                                BitmapFactory.decodeResource(getResources(),
                                        R.drawable.ic_signal_cellular_0_bar_black_24dp));
                        break;
                    case 1:
                        qualitytag.setImageBitmap(
                                BitmapFactory.decodeResource(getResources(),
                                        R.drawable.ic_signal_cellular_1_bar_black_24dp));
                        break;
                    case 2:
                        qualitytag.setImageBitmap(
                                BitmapFactory.decodeResource(getResources(),
                                        R.drawable.ic_signal_cellular_2_bar_black_24dp));
                        break;
                    case 3:
                        qualitytag.setImageBitmap(
                                BitmapFactory.decodeResource(getResources(),
                                        R.drawable.ic_signal_cellular_3_bar_black_24dp));
                        break;
                    case 4:
                        qualitytag.setImageBitmap(
                                BitmapFactory.decodeResource(getResources(),
                                        R.drawable.ic_signal_cellular_4_bar_black_24dp));
                        break;
                    default:
                        qualitytag.setImageBitmap(
                                BitmapFactory.decodeResource(getResources(),
                                        R.drawable.ic_signal_cellular_4_bar_black_24dp));
                        break;
                }
            }
        }
    }

    private void appsDisplayUpdate()
    {
        if (SoftphoneDialog.apps != null && SoftphoneDialog.apps.GetDisplayUpdate(SoftphoneDialog.iCurrentApp))
        {
            if (SoftphoneDialog.apps.GetAnyStates(SoftphoneDialog.iCurrentApp, 11, false))
            {
                SoftphoneDialog.apps.SetDisplayUpdate(SoftphoneDialog.iCurrentApp, false);
        		int iApp = SoftphoneDialog.apps.GetAppearance(11);
                if (iApp != -1)
        		{
    				String sNumber = SoftphoneDialog.apps.GetNumber(iApp);
    				if (sNumber != null && iLastDisplay == -1 && toast1Count > 0)
    				{
    					Toast.makeText(this, getResources().getString(R.string.press_retrieve) + " " + sNumber, Toast.LENGTH_SHORT).show();
    				}
    			}
            }
            else if (SoftphoneDialog.apps.GetAnyStates(SoftphoneDialog.iCurrentApp, 6, false))
			{
            	int iApp = SoftphoneDialog.apps.GetAppInState(-1, 6, false);
            	if (iApp == -1)
					iApp = SoftphoneDialog.apps.GetAppInState(-1, 6, true);
            	if (iApp != -1)
				{
					// This marks the call as alerted so the toast and notification are raised only
					// once, until the else branch below clears the mark.
					if (SoftphoneDialog.apps.GetAlerted(iApp) == -1)
					{
						SoftphoneDialog.apps.SetAlerted(iApp, true);
						String sNumber = SoftphoneDialog.apps.GetNumber(iApp);
						if (sNumber != null && iLastDisplay == R.layout.call_active)
						{
							if (sNumber.length() == 0)// number not available
							{
								Toast.makeText(this, "Incoming call" , Toast.LENGTH_SHORT).show();
							}
							else
							{
								Toast.makeText(this, "Incoming call from " + sNumber, Toast.LENGTH_SHORT).show();

								NotificationManager om = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								if (om != null)
								{
									String sTitle = SoftPhoneApplication.getAppContext().getDistributorString("app_name");
									NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setContentTitle(sTitle);
									sNumber = "Incoming call from " + sNumber + "; tap to ignore";

									builder.setSmallIcon(R.drawable.dubline_icon);
									builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.dubline_icon));
									builder.setContentText(sNumber);
									builder.setAutoCancel(true);
									builder.setChannelId("NOTIFICATION_WAIT_ID");

									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
											Intent.FLAG_ACTIVITY_CLEAR_TOP |
											Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									intent.putExtra("MDS_Incom", "Ignore");
									intent.setClass(SoftPhoneApplication.getAppContext(), SoftPhoneActivity.class);

									// All three PendingIntents share request code 14. They stay
									// separate because their actions differ, and
									// FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
									PendingIntent pendingIntent = PendingIntent.getActivity(this, 14, intent,
											PendingIntent.FLAG_UPDATE_CURRENT);
									builder.setContentIntent(pendingIntent);

									Intent intentAnswer = new Intent(this, SoftPhoneActivity.class);
									intentAnswer.putExtra("MDS_Incom", "Positive");
									intentAnswer.setAction("Positive");
									PendingIntent answerIntent = PendingIntent.getActivity(this,
											14, intentAnswer, PendingIntent.FLAG_UPDATE_CURRENT);

									Intent intentIgnore = new Intent(this, SoftPhoneActivity.class);
									intentIgnore.putExtra("MDS_Incom", "Negative");
									intentIgnore.setAction("Negative");
									PendingIntent ignoreIntent = PendingIntent.getActivity(this,
											14, intentIgnore, PendingIntent.FLAG_UPDATE_CURRENT);

									builder.addAction(R.drawable.answer_icon,
											getApplicationContext().getString(R.string.answer),
											answerIntent);
									builder.addAction(R.drawable.decline_icon,
											getApplicationContext().getString(R.string.decline),
											ignoreIntent);

									// Id 14 must match the cancel call below, or the notification
									// would stay after the call ends.
									om.notify(14, builder.build());
								}
							}
						}
					}
				}
			}
			else
			{
				// When neither of the checked states is present, any alerted call is unmarked and
				// its notification removed.
				int iApp = SoftphoneDialog.apps.GetAlerted(-1);
				if (iApp != -1)
				{
					SoftphoneDialog.apps.SetAlerted(iApp, false);

					NotificationManager om = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
					if (om != null)
					{
						om.cancel(14);
					}
				}

				if (SoftphoneDialog.apps.GetAllStates(-1, 0))
				{
		            if (SoftphoneDialog.bHoldChange)
		            {
		            	SoftphoneDialog.bHoldChange = false;

		            	if (adapter != null)
		            	{
		                    // The refresh flags are set before notifyDataSetChanged so that every
		                    // page rebuilds its list.
		                    ViewPagerAdapter.bRefreshContacts = true;
		                    ViewPagerAdapter.bRefreshFavourites = true;
		                    ViewPagerAdapter.bRefreshRecents = true;
		                    ViewPagerAdapter.bRefreshUsers = true;

		        			adapter.notifyDataSetChanged();
		            	}
		            }
				}
			}
        }
    }

    @Override
    public void onActivityResult(final int reqCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(reqCode, resultCode, data);
        if (SoftPhoneApplication.bLog2)
        {
            Log.e("SoftPhoneActivity","onActivityResult reqCode " + reqCode + "\n");
        }
        switch (reqCode)
        {
            case PICK_CONTACT: // phone number picked
                if (resultCode == RESULT_OK && data != null)
                {
                    Uri uri = data.getData();
                    if (uri != null)
                    {
                        Cursor c = null;
                        try {
                            c = SoftPhoneActivity.this.getContentResolver().query(uri,
                                    new String[]{
                                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                                            ContactsContract.CommonDataKinds.Phone.TYPE},
                                    null, null, null);
                            // Column 0 is NUMBER because it is listed first in the projection.
                            // Only the first row is dialled.
                            if (c != null && c.moveToFirst()) {
                                String num = c.getString(0);
                                dialStr(num);
                            }
                        } finally
                        {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                }
                break;
            case 102:
            {
            	bUnlocked = true;
            	break;
            }
        }
	}

    /**
     * The input is truncated to 20 characters and then padded with one space on each side until it
     * is at least 19 long. For example, 15 characters become 17 and then 19, and 16 become 18 and
     * then 20. An empty string becomes 20 spaces. A null input throws.
     */
    public String getLcdString(String sIn)
    {
        String sOut = sIn;
        if (sOut.length() > 20)
        {
            sOut = sOut.substring(0, 20);
        }
		while (sOut.length() < 19)
		{
		    sOut =" " + sOut +" ";
		}
        return sOut;
    }

    public void receiveApiMsg(byte[] bytes, int iLength)
    {
        getResources();
        int i = 0;
        boolean bUpdate = false, bUpdateLine1 = true;
        
        while (iLength > 0)
        {
            // Every message needs at least a type byte and one more byte, so a short tail ends
            // parsing. This guard is what makes the unchecked bytes[i + 1] reads below stay in
            // range.
            if (i < 0 || i + 1 >= bytes.length)
            {
                break;
            }
            switch (bytes[i])
            {
                case 0x03:
                    switch (bytes[i+1])
                    {
                        case 0:
                        case 3:
                            bReconnecting = true;
                            bUpdate = true;
                            break;
                        case 7:
                            bReconnecting = false;
                            bUpdate = true;
                            break;
                    }
                    iLength -= 2;
                    i += 2;
                    break;
                    
                case 0x05:
                    switch (bytes[i+1])
                    {
                        case 0:
                            goToFront();
                            break;
                        case 4:
                            DBG_LOG("add contact\n");
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClassName(getPackageName(), "com.elronix.softphonelib.SoftPhoneActivity");
                            try
                            {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e)
                            {
                                DBG_LOG("failed to start softphone\n");
                            }
                            break;
                    }
                    iLength -= 2;
                    i += 2;
                    break;

                case 0x06:
                    if (i + 2 >= bytes.length)
                    {
                        iLength = 0;
                        break;
                    }
                    // The length is a 16-bit big-endian value in the two bytes after the type, so
                    // 0x01 0x02 gives 258. The payload starts at i + 3.
                    int iLen = ((bytes[i + 1] & 0xff) * 256) + (bytes[i+2] & 0xff);
                    DBG_LOG("got contact len " + iLen + "\n");
                    // The payload is copied only if it ends inside the array and below offset
                    // 1024. In either case the parser skips the full iLen + 3 bytes.
                    if ((i + iLen + 3) < 1024 && (i + iLen + 3) <= bytes.length)
                    {
                        byte[] buff = new byte[iLen];
                        for (int j = 0; j < iLen; j++)
                        {
                            DBG_LOG(" " + bytes[i + j + 3]);
                            buff[j] = bytes[i + j + 3];
                        }
                        DBG_LOG("\n");
                        DBG_LOG("add contact2\n");
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClassName(getPackageName(), "com.elronix.softphonelib.SoftPhoneActivity");
                        try
                        {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e)
                        {
                            DBG_LOG("failed to start softphone\n");
                        }
                    }
                    iLength -= iLen + 3;
                    i += iLen + 3;
                    break;
                    
                case 0x07:

                    if (i + 5 >= bytes.length)
                    {
                        iLength = 0;
                        break;
                    }
                    // The length byte excludes the type and length bytes. The message must reach
                    // at least i + 5 because the status byte is read there.
                    iLen = bytes[i+1] & 0xff;
                    DBG_LOG("got contact id  status " + bytes[i+5] + "\n");
                    iLength -= iLen + 2;
                    i += iLen + 2;
                    break;

                case (byte)0xf0:
                    if (bytes[i+1] == 1)
                    {
                    	// A value of 1 routes the volume keys to the voice-call stream, and
                    	// anything else returns them to the default.
                    	setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                    }
                    else
                    {
                    	setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                    }
                    iLength -= 2;
                    i += 2;
                    break;

                case (byte)0x08:	/* Message 8 is new voicemail */
	                if (i + 4 >= bytes.length)
	                {
	                    iLength = 0;
	                    break;
	                }
	                // This is a fixed 5-byte message. After advancing, i - 3 and i - 1 point at
	                // the original i + 2 and i + 4.
	                i += 5;
	                iLength -= 5;
	                DBG_LOG("new vm " + bytes[i-3] + " total vm " + bytes[i-1] + "\n");
	                break;

                case (byte)0x09:	/* Message 9 is divert call */
                    iLength -= 2;
                    i += 2;
                    // i has already moved, so i - 1 is the byte that followed the type.
                    DBG_LOG("divert " + bytes[i-1] + "\n");
                    break;
                case (byte)0x0a:	/* Message 0x0a is flip call */
                    iLength -= 2;
                    i += 2;
                    DBG_LOG("flip " + bytes[i-1] + "\n");
                    break;

            case (byte) 0x0b:
                        // The fixed header holds the type at i + 1, the date at i + 2..4, the time
                        // at i + 5..7 and the number length at i + 9. The number itself starts at
                        // i + 10.
                        if (i + 9 >= bytes.length)
                        {
                            iLength = 0;
                            break;
                        }
                        int iType = (int) bytes[i + 1];
                        String sNum = "", sName = "";
                        DBG_LOG("missed call time " + bytes[i + 5] + ":" + bytes[i + 6] + ":" + bytes[i + 7] + " ");
                        DBG_LOG("date " + bytes[i + 2] + ":" + bytes[i + 3] + ":" + bytes[i + 4] + " ");
                        iLen = bytes[i+9] & 0xff;
                        if (i + 10 + iLen > bytes.length)
                        {
                            iLength = 0;
                            break;
                        }

                        if (iLen > 0)
                        {
                    		try
                    		{
                    			sNum = new String(bytes, i+10, iLen, "US-ASCII");
                                DBG_LOG("number " + sNum + " ");

                    		}
                    		catch (UnsupportedEncodingException e)
                    		{
                                e.printStackTrace();
                                DBG_LOG("missed call bad str\n");
                    		}
                        }
                        i += 10 + iLen;
                        iLength -= 10 + iLen;

                        // A second section follows the number. Its length byte is at i + 1, and
                        // the section takes 2 + length bytes in total.
                        if (i + 1 >= bytes.length)
                        {
                            iLength = 0;
                            break;
                        }
                        iLen = bytes[i+1] & 0xff;
                        if (i + 2 + iLen > bytes.length)
                        {
                            iLength = 0;
                            break;
                        }
                        if (iLen > 0)
                        {
                    		try
                    		{
                    			sName = new String(bytes, i+2, iLen, "US-ASCII");
                                DBG_LOG("name " + sName + "\n");
                    		}
                    		catch (UnsupportedEncodingException e)
                    		{
                                e.printStackTrace();
                                DBG_LOG("missed call bad str\n");
                    		}
                        }
                        else
                        {
                            DBG_LOG("\n");
                        }

                        i += 2 + iLen;
                        iLength -= 2 + iLen;
                        break;
                    
            case (byte)0x12:	/* Display text */
                // The length byte counts the whole message, including its 4-byte header, and the
                // text starts at i + 4. A value under 4 is rejected because it would give a
                // negative text length, and a zero would never advance i.
                int iAddLen = bytes[i + 1] & 0xff;
                if (iAddLen < 4 || i + iAddLen > bytes.length)
                {
                    iLength = 0;
                    break;
                }

                // bytes[i + 2] is passed through to giveDisplay unchanged. A display-text message
                // makes the later redraw use doDisplay(false).
                bUpdate = giveDisplay(convertToUtf8(bytes, i + 4, iAddLen - 4), bytes[i + 2]);
                bUpdateLine1 = false;
                iLength -= iAddLen;
                i += iAddLen;
                break;
            
            case (byte)0x83:
                // Here the length byte includes the type and length bytes. A zero would leave i
                // unchanged and loop forever, so parsing stops instead.
                if (bytes[i+1] == 0)
                {
                    iLength = 0;
                    break;
                }
                iLength -= bytes[i+1] & 0xff;
                i += bytes[i+1] & 0xff;
                break;
                
            case 0x04:
                // Unlike 0x83 and 0x21, this length excludes the two header bytes, so 2 is added.
                iLength -= (bytes[i+1] & 0xff) + 2;
                i += (bytes[i+1] & 0xff) + 2;
                break;
                
            case 0x21:
                // Same rule as 0x83: the length counts the header, and zero ends parsing to avoid
                // an endless loop.
                if (bytes[i+1] == 0)
                {
                    iLength = 0;
                    break;
                }
                iLength -= bytes[i+1] & 0xff;
                i += bytes[i+1] & 0xff;
                break;

            // Lengths of unknown types cannot be known, so nothing after them can be parsed.
            default:	/* Unknown message: stop parsing */
                iLength = 0;
                break;
                    
            }
        }
        // Views may only be changed on the UI thread, and runOnUiThread runs the code at once if
        // it is already there. No redraw happens while the inactive or exiting layout is shown.
        if (bUpdate && iLastDisplay != R.layout.inactive && iLastDisplay != R.layout.exiting)
        {
            if (bUpdateLine1)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        doDisplay(true);
                    }
                });
            }
            else
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        doDisplay(false);
                    }
                });
            }
        }
    }

    public void setVolControlStream(int iStream)
    {
        setVolumeControlStream(iStream);
    }

    /**
    * @param bytes    lcd data from model
    * @param iOffset  start in data
    * @param iLength  length in data to use
    * @return string decoded as ISO-8859-1 after mapping through ST7066_0B_to_UTF8
    */
    private String convertToUtf8(byte[] bytes, int iOffset, int iLength)
    {
        for (int i = 0; i < iLength; i++)
        {
            int index = iOffset + i;
            if (bytes[index] < 0)
            {
                // This turns a signed byte into its 128..255 code, for example -2 + 256 = 254.
                int iCode = bytes[index] + 256;
                for (int j = 0; j < ST7066_0B_to_UTF8.length; j++)
                {
                    if (iCode == ST7066_0B_to_UTF8[j][0])
                    {
                        bytes[index] = (byte)(ST7066_0B_to_UTF8[j][1] - 256);
                        break;
                    }
                }
            }
            else
            {
                if (bytes[index] == 0x06)
                {
                    bytes[index] = (byte)0xAB;
                }
            }
        }
		String sResult = "";
		try 
		{
			sResult = new String(bytes, iOffset, iLength, "ISO-8859-1");
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		return sResult;
    }

    /**
     * Each byte gives two lowercase hex digits, with a leading zero below 0x10, so {0x0a, 0xff}
     * becomes "0aff".
     */
    public static String asHex(byte buf[])
    {
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        int i;
        for (i = 0; i < buf.length; i++)
        {
            if (((int) buf[i] & 0xff) < 0x10)
            {
                strbuf.append("0");
            }

            strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
        }
        return strbuf.toString();
    }

    /**
     * The lookup runs only when the number holds nothing but digits and '+'. Otherwise the method
     * returns null without a query. If several rows match, the last row's name wins. A null number
     * throws.
     */
    public String lookupName(String number)
    {
        String name = null;
        if (number.matches("[+0-9]+"))
        {
        	Cursor c = context.getContentResolver().query(
        		 Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
        		 Uri.encode(number)),
        		 new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
        			 			ContactsContract.PhoneLookup._ID },
        		 null,
        		 null,
        		 null);

        	try
        	{
        		while (c.moveToNext())
        		{
        			name = c.getString(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
        		}
        	} 
        	finally
        	{
        		c.close();
        	}
        }
        return name;
    }

	/*
	 * param iLastDisplay - layout id of the screen now shown
	 *
	 * set up references to the screen elements of this layout
	 */
	private void setOnCallViewElements(int iLastDisplay)
	{
		if (SoftPhoneApplication.bLog3)
		{
			if (iLastDisplay == R.layout.calling_active) {
				Log.e("SoftPhoneActivity", "setOnCallViewElements calling_active");
			} else if (iLastDisplay == R.layout.call_active) {
				Log.e("SoftPhoneActivity", "setOnCallViewElements call_active");
			} else if (iLastDisplay == R.layout.call_active_x2) {
				Log.e("SoftPhoneActivity", "setOnCallViewElements call_active_x2");
			} else {
				Log.e("SoftPhoneActivity", "setOnCallViewElements NOT call/calling state");
			}
		}
		ivphotoa = null;
		ivphotob = null;
		spkbutton = null;
		mutebutton = null;
		keypadbutton  = null;
		addbutton = null;
		swapbutton = null;
		transferbutton = null;
		conferbutton = null;
		unconferbutton = null;
		hangupbutton = null;
		qualitytag = null;
		// The calling screen has a photo but no buttons, so every listener block below is skipped.
		if (iLastDisplay == R.layout.calling_active)
		{
			ivphotoa = (ImageView) findViewById(R.id.basea);
			ivphotob = null;
		}
		else if (iLastDisplay == R.layout.call_active_x2)
		{
			ivphotoa = (ImageView) findViewById(R.id.basea);
			ivphotob = (ImageView) findViewById(R.id.basec);
			spkbutton = (Button) findViewById(R.id.speaker1);
			mutebutton = (Button) findViewById(R.id.mute1);
			keypadbutton =  (Button) findViewById(R.id.keypad2);
			swapbutton = (Button) findViewById(R.id.swap);
			transferbutton = (Button) findViewById(R.id.transfer);
			conferbutton = (Button) findViewById(R.id.confer);
			hangupbutton = (Button) findViewById(R.id.hangup);
		}
		else
		{
			ivphotoa = (ImageView) findViewById(R.id.basea);
			spkbutton = (Button) findViewById(R.id.speaker1);
			mutebutton = (Button) findViewById(R.id.mute1);
			keypadbutton =  (Button) findViewById(R.id.keypad2);
			addbutton = (Button) findViewById(R.id.pause);
			unconferbutton = (Button) findViewById(R.id.unconfer);
			hangupbutton = (Button) findViewById(R.id.hangup);
			qualitytag = (ImageView) findViewById(R.id.quality4);
		}

		if(spkbutton != null)
		{
			spkbutton.setOnClickListener(this);
			if (bLoudspeaker)
			{
					spkbutton.setBackgroundResource(R.drawable.speaker_pressed_2x);
			}
			else
			{
				spkbutton.setBackgroundResource(R.drawable.speaker_act);
			}
		}

		if(mutebutton != null)
		{
			mutebutton.setOnClickListener(this);
			if (!SoftphoneDialog.bMuteN)
			{
				mutebutton.setBackgroundResource(R.drawable.mute_act_2x);
			}
			else
			{
				mutebutton.setBackgroundResource(R.drawable.mute_pressed_2x);
			}
		}

		if(keypadbutton != null)
			keypadbutton.setOnClickListener(this);

		if(addbutton != null)
		{
			// The label is not null-checked. A layout with the pause button must also contain
			// pauseText.
			TextView tv = (TextView) findViewById(R.id.pauseText);
			boolean bCanAddCall = false;
			// Adding a call needs GetAllStates(iCurrentApp, 0) to be true and must not be a
			// voicemail call. It is also hidden while in conference.
			if (SoftphoneDialog.apps.GetAllStates(SoftphoneDialog.iCurrentApp, 0) &&
				(!SoftphoneDialog.bVoicemailCall)) {
				bCanAddCall = true;
			}

			if (bCanAddCall)
			{
				boolean bConfer = SoftphoneDialog.apps.GetConfer(SoftphoneDialog.iCurrentApp);

				if (bConfer)
				{
					addbutton.setVisibility(View.GONE);
					tv.setVisibility(View.GONE);
				}
				else
				{
					addbutton.setVisibility(View.VISIBLE);
					tv.setVisibility(View.VISIBLE);
					addbutton.setOnClickListener(this);
					addbutton.setBackgroundResource(R.drawable.add);
					tv.setText(SoftPhoneApplication.getAppContext().getString(R.string.add_call));
				}
			}
			else
			{
				addbutton.setVisibility(View.GONE);
				tv.setVisibility(View.GONE);
			}
		}

		if(swapbutton != null)
		{
			TextView tv = (TextView) findViewById(R.id.swapText);
			// Swap is shown only when GetAllStates is false, the opposite of the add-call rule.
			if (!SoftphoneDialog.apps.GetAllStates(SoftphoneDialog.iCurrentApp, 0))
			{
				swapbutton.setOnClickListener(this);
				swapbutton.setBackgroundResource(R.drawable.swap);
			}
			else
			{
				swapbutton.setVisibility(View.GONE);
				tv.setVisibility(View.GONE);
			}
		}

		if(transferbutton != null)
		{
			TextView tv = (TextView) findViewById(R.id.transferText);
			transferbutton.setOnClickListener(this);
			transferbutton.setBackgroundResource(R.drawable.transfer);
			tv.setText(SoftPhoneApplication.getAppContext().getString(R.string.tran_call));
		}

		if(conferbutton != null)
		{
			TextView tv = (TextView) findViewById(R.id.conferText);
			conferbutton.setOnClickListener(this);
			conferbutton.setBackgroundResource(R.drawable.merge);
			tv.setText(SoftPhoneApplication.getAppContext().getString(R.string.conf_call));
		}

		if(unconferbutton != null)
		{
			TextView tv = (TextView) findViewById(R.id.unconferText);
			// Unmerge is offered only while the current call is in conference.
			if (SoftphoneDialog.apps.GetConfer(SoftphoneDialog.iCurrentApp))
			{
				unconferbutton.setOnClickListener(this);
				unconferbutton.setBackgroundResource(R.drawable.unmerge);
				tv.setText(SoftPhoneApplication.getAppContext().getString(R.string.unconf_call));
			}
			else
			{
				unconferbutton.setVisibility(View.GONE);
				tv.setVisibility(View.GONE);
			}
		}

		if(hangupbutton != null)
		{
			scaleUp = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.zoom_in);
			hangupbutton.startAnimation(scaleUp);
			hangupbutton.setOnClickListener(this);
		}

		// The quality icon is shown only with bLog1. rxQuality 0 to 3 picks that many bars, and
		// any other value, including a negative one, shows four bars.
		if (SoftPhoneApplication.bLog1) {
			if(qualitytag != null) {
				qualitytag.setVisibility(View.VISIBLE);
				switch (SoftphoneDialog.rxQuality) {
					case 0:
						qualitytag.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_cellular_0_bar_black_24dp));
						break;
					case 1:
						qualitytag.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_cellular_1_bar_black_24dp));
						break;
					case 2:
						qualitytag.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_cellular_2_bar_black_24dp));
						break;
					case 3:
						qualitytag.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_cellular_3_bar_black_24dp));
						break;
					default:
						qualitytag.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_cellular_4_bar_black_24dp));
						break;
				}
			}
		}

		// These are looked up for every layout and are null where the layout lacks them.
		tv5a = (TextView) findViewById(R.id.linea);
		tv6a = (TextView) findViewById(R.id.lineb);
		tv5b = (TextView) findViewById(R.id.linec);
		tv6b = (TextView) findViewById(R.id.lined);
	}

	/**
	 * Every id below must exist in the current layout, or findViewById returns null and the call
	 * on it throws. Each button gets its own loaded animation. The field keeps only the last one.
	 */
	private void setDialpadViewElements()
	{
		Button b;

		b = (Button) findViewById(R.id.ddigit1);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigit2);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigit3);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigit4);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigit5);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigit6);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigit7);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigit8);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigit9);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigit0);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigits);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigith);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.hangup1);
		b.setOnClickListener(this);
		scaleUp = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.zoom_in);
		b.startAnimation(scaleUp);
		b = (Button) findViewById(R.id.keypad4);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
	}

	private void setActivateViewElements()
	{
		Button b;
		b = (Button) findViewById(R.id.activateButton);
		b.setOnClickListener(this);
	}

	private void setPairViewElements()
	{
		EditText et = (EditText) findViewById(R.id.pairText);
		et.setHint(getResources().getString(R.string.entercode));
		String language = Locale.getDefault().getDisplayLanguage();
		if (!language.startsWith("Eng")) {
			et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		et.setOnEditorActionListener(
				new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Looked up again by id, so nothing happens if the current layout no
						// longer has the field.
						EditText et = (EditText) findViewById(R.id.pairText);
						if (et == null) {
							return(false);
						}

						// Any editor action resets the size to 28sp, undoing the 20sp set for
						// non-English languages.
						et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);

						switch (actionId) {
							case EditorInfo.IME_ACTION_DONE:
							case EditorInfo.IME_ACTION_GO:
								// Only a code of exactly six characters is acted on. Other lengths
								// are ignored and the keyboard stays open.
								if (et.getText().length() == 6) {
									String pairString = et.getText().toString();
									// These checks are case-sensitive and run before upper-casing.
									// Neither of them sends a request.
									if (pairString.contains("MDSmds")) {
										if (iLastView != R.layout.provisioning2) {
											setContentView(R.layout.provisioning2);
											iLastView = R.layout.provisioning2;
										}
										setPair2ViewElements();
										break;
									}
									if (pairString.contains("MDSMDS")) {
										bLogURL = true;
										et.setText("");
										break;
									}
									// The code is upper-cased only here. Its length is already
									// known to be 6, so substring(0, 3) cannot throw. For example,
									// "ab12cd" becomes "AB12CD" and altString is "AB1".
									pairString = et.getText().toString().toUpperCase();
									String altString = pairString.substring(0, 3);
									// softphoneActivity must already be set when a code is
									// submitted.
									final InputMethodManager inputMgr = (InputMethodManager) SoftPhoneActivity.softphoneActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
									inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
									inputMgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
									int iServerId = SYS_GetServerIdFromProvCode(altString);
									// Any nonzero id sets provServerId to 999. Zero leaves the
									// previous value, which starts at 0.
									if (iServerId != 0) {
										// Clear every reference from the previous layout first.
										// The null checks below then decide which controls the new
										// layout has, and stale views are never touched.
										provServerId = 999;
									}
									// Created once, on the application context, and reused for
									// later codes.
									if (requestQueue == null) {
										requestQueue = Volley.newRequestQueue(SoftPhoneApplication.getAppContext());
									}

									// Both URLs and the pair code are kept in fields until a
									// response arrives.
									reqURL = "https://prov" + provServerId + ".provision.example?provcode=" + pairString;
									altReqURL = "https://prov" + provServerId + ".provision.example?provcode=" + pairString;
									altReqPair = new String(pairString);
									StringRequest sr = new StringRequest(Request.Method.GET,
											reqURL,
											new Response.Listener<String>() {
												@Override
												public void onResponse(String response) {
													stringRequestResponse(response);
												}
											}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {
											stringRequestError(error);
										}
									}
									)
									{
										@Override
										public Map<String, String> getHeaders() {
											Map<String, String> params = new HashMap<>();
											params.put("User-agent", "mdssmartphoneapp");
											return params;
										}
									};
									requestQueue.add(sr);
								}
								break;
							case EditorInfo.IME_NULL:
								break;
							default:
								Log.e("SoftPhoneActivity", "Invalid EditorActionId " + actionId);
						}
						// Returning false leaves the framework's default handling of the action in
						// place.
						return false;
					}
				});
	}

	/**
	 * Clears the pending request fields before parsing, so a malformed reply still ends the
	 * pending state. If any of serverUrl, regName, regPin, name or number is missing, a
	 * JSONException is thrown and logged, and nothing is stored.
	 */
	void stringRequestResponse(String response)
	{
		reqURL = null;
		altReqURL = null;
		altReqPair = null;
		String ipAddr1 = null;
		String regName = null;
		String regPin = null;
		try
		{
			JSONObject json = new JSONObject(response);
			ipAddr1 = json.getString("serverUrl");
			regName = json.getString("regName");
			regPin = json.getString("regPin");
			// read only to require these keys in the response
			json.getString("name");
			json.getString("number");

			// Without the application object nothing is stored and the connection state stays
			// unchanged.
			if (app != null)
			{
				// Set before the setters are called.
				bSuppressSettings = true;
				app.setIpAddr1(ipAddr1);
				app.setRegName(regName);
				app.setRegPin(regPin);
				// State 4 means the credentials are stored but permissions are still pending.
				// Permissions are requested one at a time in a fixed order (codes 1005 to 1008),
				// and this pass stops at the first one not granted.
				iConnectionState = SoftPhoneApplication.cPERMISSION;
				int state = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
				if (state != PackageManager.PERMISSION_GRANTED)
				{
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_REQ1);
				}
				else
				{
					state = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
					if (state != PackageManager.PERMISSION_GRANTED)
					{
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_REQ1);
					}
					else
					{
						state = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
						if (state != PackageManager.PERMISSION_GRANTED)
						{
							ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_REQ1);
						}
						else
						{
							state = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
							if (state != PackageManager.PERMISSION_GRANTED)
							{
								ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQ1);
							}
							else
							{
								// Only when all four permissions are already granted does the
								// state reach 5 and the display change.
								iConnectionState = SoftPhoneApplication.cREGISTERED;
								changeDisplay(-1);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e("SoftPhoneActivity", "json exception " + e.toString());
		}
	}

    public void stringRequestError(VolleyError er)
    {
        String newMessage = null;

        if ( er.getMessage() != null ) {
            if ( altReqURL == null ) {
                if ( er.getMessage().contains("SSLHandshakeException") )
                    newMessage = new String(
                            "Pairing Failed - please check your network connection and/or firewall & try again.");
                else
                    newMessage = "Pairing Failed - please check your pairing code & try again.";
                if ( bLogURL )
                    newMessage = newMessage.concat("\n" + er.getMessage());
            }
        } else {
            newMessage = "Pairing Failed - please check your pairing code & try again.";
            if ( bLogURL )
                newMessage = newMessage.concat("\nUNKNOWN ERROR for url (" + reqURL +")");
            altReqURL = null;
            altReqPair = null;
        }

        reqURL = null;
        // Is the altURL and no subjectAltNames for an IP URL
        if ( altReqURL != null ) {
            int iStart = 0, iEnd = 0, iDeltaNames = 0;

            iDeltaNames = er.getMessage().lastIndexOf("subjectAltNames");
            if ( iDeltaNames != -1 ) {
                iStart = er.getMessage().indexOf('[', iDeltaNames);
                iEnd = er.getMessage().indexOf(']', iStart);
                if ( iStart != -1 && iEnd != -1 ) {
                    int iDot = er.getMessage().indexOf('.',iStart);
                    int ii = iDot + 1;
                    while ( ii <= iEnd ) {
                        if ( er.getMessage().charAt(ii) == ',' || er.getMessage().charAt(ii) == ']' ) {
                            --ii;
                            break;
                        }
                        ++ii;
                    }
                    // The certificate that failed is not trusted: a domain it names is taken only
                    // inside the provisioning domain, so the code goes to no other host.
                    if ( ii != iEnd && ii > iDot && er.getMessage().substring(iDot, ii + 1).endsWith(".provision.example") )
                        reqURL = "https://prov" + provServerId + er.getMessage().substring(iDot, ii + 1) + "?provcode=" + altReqPair;
                }
            }
            if ( reqURL != null ) {
                StringRequest stringRequest = new StringRequest(Request.Method.GET,
                        reqURL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                stringRequestResponse(response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                stringRequestError(error);
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("User-agent", "mdssmartphoneapp");
                        return params;
                    }
                };
                altReqURL = null;
                altReqPair = null;
                requestQueue.add(stringRequest);
                return;
            }

            // No SubjectAltNames for URL
            if ( er.getMessage().contains("SSLHandshakeException") )
                newMessage = "Pairing Failed - please check your network connection and/or firewall & try again.";
            else
                newMessage = "Pairing Failed - please check your pairing code & try again.";
            if ( bLogURL )
                newMessage = newMessage.concat("\n" + er.getMessage());
            altReqURL = null;
            altReqPair = null;
        }

        if ( newMessage != null )
            Toast.makeText(this, newMessage, Toast.LENGTH_LONG).show();
        logout();
    }

    private void setPair2ViewElements() {
        EditText pwd_et = (EditText) findViewById(R.id.pairPwd);

        pwd_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                EditText urlEt = (EditText) findViewById(R.id.pairURL);
                String sipAddr = urlEt.getText().toString().trim();
                EditText nameEt = (EditText) findViewById(R.id.pairName);
                String regName = nameEt.getText().toString().trim();
                EditText pwdEt = (EditText) findViewById(R.id.pairPwd);
                String regPIN = pwdEt.getText().toString().trim();

                if ((urlEt.getText().length() < 10) || (nameEt.getText().length() < 4) || (pwdEt.getText().length() < 4))
                    return false;

                if (((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO)) && app != null) {
                    bSuppressSettings = true;
                    app.setIpAddr1(sipAddr);
                    app.setRegName(regName);
                    app.setRegPin(regPIN);
                    iConnectionState = SoftPhoneApplication.cPERMISSION;

                    // Request the first missing permission; continue only once all are granted
                    if (ContextCompat.checkSelfPermission(softphoneActivity,
                            Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(softphoneActivity,
                                new String[]{Manifest.permission.READ_CONTACTS},
                                CONTACTS_REQ1);
                    } else if (ContextCompat.checkSelfPermission(softphoneActivity,
                            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(softphoneActivity,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                AUDIO_REQ1);
                    } else if (ContextCompat.checkSelfPermission(softphoneActivity,
                            Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(softphoneActivity,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                PHONE_REQ1);
                    } else if (ContextCompat.checkSelfPermission(softphoneActivity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(softphoneActivity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                STORAGE_REQ1);
                    } else {
                        iConnectionState = SoftPhoneApplication.cREGISTERED;
                        changeDisplay(-1);
                    }
                }
                return true;
            }
        });
    }

    private void setKeypadViewElements() {
        // Set toolbar layout
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);

        if (myToolbar != null) {
            myToolbar.setTitle(SoftPhoneApplication.sTitle);
            ImageView imageView;
            imageView = (ImageView) myToolbar.findViewById(R.id.logoXmarks);
            if (imageView != null) {
                imageView.setVisibility(View.VISIBLE);
            }
            imageView = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
            if (imageView != null) {
                if (SoftPhoneApplication.bDND) {
                    imageView.setVisibility(View.VISIBLE);
                }
                else {
                    imageView.setVisibility(View.GONE);
                }
            }
        }
        else {
            Log.e("SoftPhoneActivity", "myToolbar null in setKeypadViewElements\n");
        }

        et = (EditText) findViewById(R.id.linenum);
        et.setShowSoftInputOnFocus(false);

        slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        et.startAnimation(slideDown);

        vbutton = (Button) findViewById(R.id.backspace);
        vbutton.setOnClickListener(this);
        vbutton.setOnLongClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        vbutton.startAnimation(slideSide);

        Button button = (Button) findViewById(R.id.digit1);
        button.setOnClickListener(this);
        button.setOnLongClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);
        button = (Button) findViewById(R.id.digit2);
        button.setOnClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.digit3);
        button.setOnClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.digit4);
        button.setOnClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.digit5);
        button.setOnClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.digit6);
        button.setOnClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.digit7);
        button.setOnClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.digit8);
        button.setOnClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.digit9);
        button.setOnClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.digit0);
        button.setOnClickListener(this);
        button.setOnLongClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.digits);
        button.setOnClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.digith);
        button.setOnClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.makecall);
        button.setOnClickListener(this);

        scaleUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
        button.startAnimation(scaleUp);

        button = (Button) findViewById(R.id.keypad3);
        button.setOnClickListener(this);

        scaleUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
        button.startAnimation(scaleUp);
    }

    private void setMainViewElements() {
        int iyyy = 0;

        String Titles[] = new String[4];   // This will contain the titles of the tab_view
        Titles[iyyy++] = getResources().getString(R.string.favs);
        Titles[iyyy++] = getResources().getString(R.string.recents);
        Titles[iyyy++] = getResources().getString(R.string.contacts);

        if (SoftPhoneApplication.bLog)  Log.e("SoftPhoneActivity", "setMainViewElements");

        SoftPhoneActivity.bSearchCon = false;
        SoftPhoneActivity.bSearchUse = false;

        // Set toolbar layout
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);

        if (myToolbar != null) {
            setSupportActionBar(myToolbar);
            myToolbar.setTitle(SoftPhoneApplication.sTitle);
            this.setTitle(SoftPhoneApplication.sTitle);
            ImageView imageView;
            imageView = (ImageView) myToolbar.findViewById(R.id.logoXmarks);
            if (imageView != null)
                imageView.setVisibility(View.VISIBLE);
            imageView = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
            if (imageView != null) {
                if (SoftPhoneApplication.bDND) {
                    imageView.setVisibility(View.VISIBLE);
                }
                else {
                    imageView.setVisibility(View.GONE);
                }
            }
        }
        else {
            Log.e("SoftPhoneActivity", "myToolbar null in setMainViewElements\n");
        }

        // Initializing the ViewPagerAdapter and Passing Fragment Manager, Titles fot the Tabs and Number Of Tabs.
        // An existing adapter is reused.
        if ( adapter == null ) {
            adapter = new ViewPagerAdapter(getSupportFragmentManager(), Titles, 3);
            Log.d("SoftPhoneActivity", "get new adapter");
        } else
            Log.d("SoftPhoneActivity", "do not get new adapter");

        // Assigning ViewPager View and setting the adapter
        pager = (ViewPager) findViewById(R.id.pager);
        while ( pager == null ) {
            DBG_LOG("pager wait...\n");
            Log.e("SoftPhoneActivity", "pager wait...");
            try {
                Thread.sleep(200L);
            } catch (InterruptedException ie) {
                DBG_LOG("caught pager sleep\n");
            }
            pager = (ViewPager) findViewById(R.id.pager);
        }
        pager.setAdapter(adapter);
        pager.setCurrentItem(iPagerPrimaryPosition);

        // Assigning the Sliding Tab Layout View
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        while ( tabs == null ) {
            DBG_LOG("tabs wait...\n");
            Log.e("SoftPhoneActivity", "tabs wait...");
            try {
                Thread.sleep(200L);
            } catch (InterruptedException ie) {
                DBG_LOG("caught tabs sleep\n");
            }
            tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        }
        tabs.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tab_view Space Evenly in Available width

        // Setting the ViewPager For the SlidingTabsLayout
        tabs.setViewPager(pager);

        Log.d("SoftPhoneActivity", "iPagerPrimaryPosition " + iPagerPrimaryPosition);

        try {
            et = (EditText) findViewById(R.id.linenum);
            if (et != null)
                et.setShowSoftInputOnFocus(false);
        } catch (Exception e) {
            Log.e("SoftPhoneActivity", "setMainViewElements Exception " + e.getMessage() + "\n");
            e.printStackTrace();
        }

        if (SoftPhoneApplication.bLog)  Log.e("SoftPhoneActivity", "exit setMainViewElements\n");
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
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
        // Set before any timer is posted, because DialogSetupTask keeps retrying until this is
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

        // A stored server address means the phone is configured, and cPERMISSION starts the permission
        // checks and the waiting page. With no address, breakKeyguard(noWL) is called and every held
        // wakelock is dropped.
        if ((ipAddr1 != null) && (ipAddr1.length() != 0))
            iConnectionState = SoftPhoneApplication.cPERMISSION;          //preps display for registration
        else {
            breakKeyguard(noWL);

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

        if (iConnectionState == SoftPhoneApplication.cPERMISSION) {    // permission requests as needed

            // Only one permission is requested per pass, in the order contacts, audio, phone
            // state, storage. State 5 is reached only when all four are already granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                        CONTACTS_REQ1);
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                        AUDIO_REQ1);
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                        PHONE_REQ1);
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        STORAGE_REQ1);
            else
                iConnectionState = SoftPhoneApplication.cREGISTERED;
        }

        if (iConnectionState == SoftPhoneApplication.cREGISTERED) {
            // iLastView is static, so the content view is not set again when the recorded view is
            // already this one.
            if (iLastView != R.layout.white_main_keypad) {
                setContentView(R.layout.white_main_keypad);
                iLastView = R.layout.white_main_keypad;
            }
        }else if (iConnectionState == SoftPhoneApplication.cPERMISSION) {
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

        if (!bWebView && (iConnectionState == SoftPhoneApplication.cLOGGEDIN)) {
            if (myWebView != null) {
                myWebView.clearSslPreferences();
                myWebView.clearCache(false);
            }
            iConnectionState = SoftPhoneApplication.cPERMISSION;
        }
        if (!bWebView) {
            // States 2 and 4 do not show the main keypad layout, so its elements are not wired up.
            if ((iConnectionState != 2) && (iConnectionState != 4))
                setMainViewElements();
            // When registered, a pending dial string or a full wake lock replaces the keypad with the
            // calling page.
            if ((iConnectionState == SoftPhoneApplication.cREGISTERED)&&((wakeWlType == fullWL)||(sDialStr != null))){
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
            softphoneApi = new SoftphoneApi();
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
            // exitingPageTask is created only on this path. Otherwise it stays null and the 500 ms post
            // below is skipped.
            exitingPageTask = new ExitingPageTask();
        }

        bLoudspeaker = false;              // loudspeaker off

        // Handler() binds to the looper of the calling thread. Created here on the UI thread, it
        // runs every posted task on the UI thread.
        mHandler = new Handler();           // set up a handler for timed events

        displayRefreshTask = new DisplayRefreshTask();        // display page update timer
        quitTask = new QuitTask();
        searchBarTask = new SearchBarTask();
        changeDisplayTask = new ChangeDisplayTask();          // display change timer
        startupVoicemailTask = new StartupVoicemailTask();
        dialogSetupTask = new DialogSetupTask();          // dialog activity setup timer
        timerTask10 = new QualityBarsTask();        // bars update timer
        openSettingsTask = new OpenSettingsTask();

        // Counted only after the tasks exist, so a later instance never returns early with the
        // timers still null.
        iInstances++;
        // create a new command buffer
        commandBuffer = new CommandBuffer();

        if (softphoneDialog != null) {
            if (SoftPhoneApplication.bLog) {
                Log.e("SoftPhoneActivity", "SET dialog in onCreate Act");
                DBG_LOG("SET dialog in onCreate Act\n");
            }
            softphoneDialog.setDialogActivity(this);
        }
        else if (SoftPhoneApplication.bLog) {
            Log.e("SoftPhoneActivity","dialog null in onCreate Act");
            DBG_LOG("dialog null in onCreate Act\n");
        }

        // Service not started from here: quitTask runs after 8 s, and exitingPageTask switches to the
        // exiting page after 0.5 s. Otherwise dialogSetupTask starts its 500 ms retry loop.
        if (startServiceFailed) {
            if ((mHandler != null) && (quitTask != null)) {
                mHandler.removeCallbacks(quitTask);
                mHandler.postDelayed(quitTask, 8000);
            }

            if ((mHandler != null) && (exitingPageTask != null)) {
                mHandler.removeCallbacks(exitingPageTask);
                mHandler.postDelayed(exitingPageTask, 500);
            }
        } else if ((mHandler != null) && (dialogSetupTask != null)) {
            mHandler.removeCallbacks(dialogSetupTask);
            mHandler.postDelayed(dialogSetupTask, 500);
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



    // handle user's response to requestPermissions()
    // codes 100x are the first request, 200x the repeated one:
    // x=5 READ_CONTACTS, x=6 RECORD_AUDIO, x=7 READ_PHONE_STATE, x=8 WRITE_EXTERNAL_STORAGE
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Permissions are asked one at a time in a fixed chain: READ_CONTACTS, then RECORD_AUDIO,
        // then READ_PHONE_STATE, then WRITE_EXTERNAL_STORAGE. Only grantResults[0] is read because
        // each request names a single permission. An empty grantResults matches neither branch and
        // ends at the settings screen.
        switch (requestCode) {
            case CONTACTS_REQ1:
            case CONTACTS_REQ2:
                // A grant only rechecks the permissions later in the chain, since earlier ones are
                // taken as already held.
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                AUDIO_REQ1);
                        // Returning leaves just one request outstanding. Its result comes back
                        // here under the next 100x code.
                        return;
                    }
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                PHONE_REQ1);
                        return;
                    }
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                STORAGE_REQ1);
                        return;
                    }
                    // All four permissions are held at this point, whichever case reached it.
                    iConnectionState = SoftPhoneApplication.cREGISTERED;
                    if (iLastView!=R.layout.white_main_keypad) { setContentView(R.layout.white_main_keypad); iLastView = R.layout.white_main_keypad; }
                    setMainViewElements();
                    return;
                } else if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // permission not granted
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                        // explain why the permission is needed
                        if (iLastView!=R.layout.permissions) { setContentView(R.layout.permissions); iLastView = R.layout.permissions; }
                        ((TextView)softphoneActivity.findViewById(R.id.text1)).setText(getResources().getString(R.string.perm1_txt1));
                        ((TextView)softphoneActivity.findViewById(R.id.text2)).setText(getResources().getString(R.string.perm1_txt2));
                        ((TextView)softphoneActivity.findViewById(R.id.text3)).setText(getResources().getString(R.string.perm1_txt3));
                        ((TextView)softphoneActivity.findViewById(R.id.text4)).setText(getResources().getString(R.string.perm1_txt4));
                        ((TextView)softphoneActivity.findViewById(R.id.text5)).setText(getResources().getString(R.string.perm1_txt5));
                        ((Button)softphoneActivity.findViewById(R.id.exitButton)).setOnClickListener(softphoneActivity);
                        // Removing before posting keeps a single pending run of quitTask.
                        // Without it, each visit would queue another run. The task is then
                        // restarted 30000 ms (30 s) from now.
                        if (mHandler!=null) if (quitTask!=null) { mHandler.removeCallbacks(quitTask); mHandler.postDelayed(quitTask, 30000); }
                        return;
                    } else if (requestCode == CONTACTS_REQ1) {
                        // request permission once more
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_REQ2);
                        // A 200x code marks the second attempt. A denial on 2005 without a
                        // rationale does not ask again, so the loop ends after two requests.
                        return;
                    }
                }
                // This point is reached on a 2005 denial with no rationale, on a result that is
                // neither grant nor deny, or on empty results. All of these go to the settings
                // screen below.
                break;
            case AUDIO_REQ1:
            case AUDIO_REQ2:
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                PHONE_REQ1);
                        return;
                    }
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                STORAGE_REQ1);
                        return;
                    }
                    iConnectionState = SoftPhoneApplication.cREGISTERED;
                    if (iLastView!=R.layout.white_main_keypad) { setContentView(R.layout.white_main_keypad); iLastView = R.layout.white_main_keypad; }
                    setMainViewElements();
                    return;
                } else if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // permission not granted
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        // explain why the permission is needed
                        if (iLastView!=R.layout.permissions) { setContentView(R.layout.permissions); iLastView = R.layout.permissions; }
                        ((TextView)softphoneActivity.findViewById(R.id.text1)).setText(getResources().getString(R.string.perm1_txt1));
                        ((TextView)softphoneActivity.findViewById(R.id.text2)).setText(getResources().getString(R.string.perm1_txt2));
                        ((TextView)softphoneActivity.findViewById(R.id.text3)).setText(getResources().getString(R.string.perm1_txt3));
                        ((TextView)softphoneActivity.findViewById(R.id.text4)).setText(getResources().getString(R.string.perm1_txt4));
                        ((TextView)softphoneActivity.findViewById(R.id.text5)).setText(getResources().getString(R.string.perm1_txt5));
                        ((Button)softphoneActivity.findViewById(R.id.exitButton)).setOnClickListener(softphoneActivity);
                        // Same single-pending restart of quitTask as above, 30 s from now.
                        if (mHandler!=null) if (quitTask!=null) { mHandler.removeCallbacks(quitTask); mHandler.postDelayed(quitTask, 30000); }
                        return;
                    } else if (requestCode == AUDIO_REQ1) {
                        // request permission once more
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_REQ2);
                        // The repeat request uses 2006 so that a further refusal falls through to
                        // the settings screen instead of asking a third time.
                        return;
                    }
                }
                break;
            case PHONE_REQ1:
            case PHONE_REQ2:
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                STORAGE_REQ1);
                        return;
                    }
                    iConnectionState = SoftPhoneApplication.cREGISTERED;
                    if (iLastView!=R.layout.white_main_keypad) { setContentView(R.layout.white_main_keypad); iLastView = R.layout.white_main_keypad; }
                    setMainViewElements();
                    return;
                } else if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // permission not granted
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                        // explain why the permission is needed
                        if (iLastView!=R.layout.permissions) { setContentView(R.layout.permissions); iLastView = R.layout.permissions; }
                        ((TextView)softphoneActivity.findViewById(R.id.text1)).setText(getResources().getString(R.string.perm1_txt1));
                        ((TextView)softphoneActivity.findViewById(R.id.text2)).setText(getResources().getString(R.string.perm1_txt2));
                        ((TextView)softphoneActivity.findViewById(R.id.text3)).setText(getResources().getString(R.string.perm1_txt3));
                        ((TextView)softphoneActivity.findViewById(R.id.text4)).setText(getResources().getString(R.string.perm1_txt4));
                        ((TextView)softphoneActivity.findViewById(R.id.text5)).setText(getResources().getString(R.string.perm1_txt5));
                        ((Button)softphoneActivity.findViewById(R.id.exitButton)).setOnClickListener(softphoneActivity);
                        // Same single-pending restart of quitTask, 30 s from now.
                        if (mHandler!=null) if (quitTask!=null) { mHandler.removeCallbacks(quitTask); mHandler.postDelayed(quitTask, 30000); }
                        return;
                    } else if (requestCode == PHONE_REQ1) {
                        // request permission once more
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_REQ2);
                        return;
                    }
                }
                break;
            case STORAGE_REQ1:
            case STORAGE_REQ2:
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // WRITE_EXTERNAL_STORAGE is last in the chain, so a grant here needs no
                    // further checks.
                    iConnectionState = SoftPhoneApplication.cREGISTERED;
                    if (iLastView!=R.layout.white_main_keypad) { setContentView(R.layout.white_main_keypad); iLastView = R.layout.white_main_keypad; }
                    setMainViewElements();
                    return;
                } else if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // permission not granted
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // explain why the permission is needed
                        if (iLastView!=R.layout.permissions) { setContentView(R.layout.permissions); iLastView = R.layout.permissions; }
                        ((TextView)softphoneActivity.findViewById(R.id.text1)).setText(getResources().getString(R.string.perm1_txt1));
                        ((TextView)softphoneActivity.findViewById(R.id.text2)).setText(getResources().getString(R.string.perm1_txt2));
                        ((TextView)softphoneActivity.findViewById(R.id.text3)).setText(getResources().getString(R.string.perm1_txt3));
                        ((TextView)softphoneActivity.findViewById(R.id.text4)).setText(getResources().getString(R.string.perm1_txt4));
                        ((TextView)softphoneActivity.findViewById(R.id.text5)).setText(getResources().getString(R.string.perm1_txt5));
                        ((Button)softphoneActivity.findViewById(R.id.exitButton)).setOnClickListener(softphoneActivity);
                        // Same single-pending restart of quitTask, 30 s from now.
                        if (mHandler!=null) if (quitTask!=null) { mHandler.removeCallbacks(quitTask); mHandler.postDelayed(quitTask, 30000); }
                        return;
                    } else if (requestCode == STORAGE_REQ1) {
                        // request permission once more
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQ2);
                        return;
                    }
                }
                break;
            default:
                // An unknown code does not show any permission screen. It only reschedules
                // quitTask after 500 ms instead of 30 s, and returns.
                Log.e("SoftPhoneActivity", "Invalid Permission Code in onRequestPermissionsResult");
                if (mHandler!=null) if (quitTask!=null) { mHandler.removeCallbacks(quitTask); mHandler.postDelayed(quitTask, 500); }
                return;
        }
        // permission still missing: point the user to the app settings
        if (iLastView!=R.layout.permissions2) {setContentView(R.layout.permissions2); iLastView = R.layout.permissions2; }
        ((TextView)softphoneActivity.findViewById(R.id.text1)).setText(getResources().getString(R.string.perm2_txt1));
        ((TextView)softphoneActivity.findViewById(R.id.text2)).setText(getResources().getString(R.string.perm2_txt2));
        ((Button)softphoneActivity.findViewById(R.id.settingsButton)).setOnClickListener(softphoneActivity);
        // The settings screen restarts quitTask with the same 30 s delay as the rationale
        // screen.
        if (mHandler!=null) if (quitTask!=null) { mHandler.removeCallbacks(quitTask); mHandler.postDelayed(quitTask, 30000); }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null)
            return;

        String action = intent.getDataString();
        if (action != null)
        {
            SoftPhoneApplication.bPingedAlive = true;
            if (action.startsWith("dublineapp"))
            {
                sessionUrl = action.replace("dublineapp:/", "https://provisioning.voip-provider.example");
                refreshWebView();
            }
            else if (action.startsWith("tel"))
            {
                String sNumber = action.replace("tel:","");
                sDialStr = new String(sNumber);
            }
        }

        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            if (extras.containsKey("MDS_MCNotif"))
            {
                Log.e("SoftPhoneActivity", "Firebase MC");
                DBG_LOG("Firebase MC" + "\n");
                if (SoftphoneDialog.apps != null)
                {
                    if (SoftphoneDialog.apps.GetAllStates(-1, 0))
                        bStartupRecents = true;
                }
                else
                    bStartupRecents = true;
            }
            else if (extras.containsKey("MDS_VMNotif"))
            {
                Log.e("SoftPhoneActivity", "Firebase VM");
                DBG_LOG("Firebase VM" + "\n");
                if (SoftphoneDialog.apps != null)
                {
                    if (SoftphoneDialog.apps.GetAllStates(-1, 0))
                        iStartupVoicemail = 10;
                }
                else
                    iStartupVoicemail = 10;
            }
            else if (extras.containsKey("MDS_Firebase"))
            {
                String msg = intent.getStringExtra("MDS_Firebase").toString();

                Time now = new Time(Time.getCurrentTimezone());
                now.setToNow();
                String sDate = now.format("%c");
                Log.e("SoftPhoneActivity", "Firebase " + sDate + "  " + msg);
                DBG_LOG( "Firebase " + sDate + "  " + msg + "\n");

                if (msg.contains("packet=mdspatch"))
                {
                    if (msg.contains("cause=1") || msg.contains("cause=5"))
                    {
                        wakeWl_acquire(fullWL);
                    }
                    else if (msg.contains("cause=4"))
                    {
                        wakeWl_acquire(partialWL);

                        if (!SoftPhoneApplication.bStartupAnswer && !SoftPhoneApplication.bStartupDecline)
                        {
                            if (iLastDisplay == R.layout.calling_waiting)
                            {
                                if (SoftphoneDialog.apps != null)
                                {
                                    if (wakeWlType == fullWL && SoftphoneDialog.apps.GetState(SoftphoneDialog.iCurrentApp) == 0 && wakeWlCount > 3)    // lower wakelock count
                                        wakeWlCount = 3;

                                    if (SoftphoneDialog.apps.GetState(SoftphoneDialog.iCurrentApp) == 0)
                                        changeDisplay(-1);
                                }
                                else
                                {
                                    if (wakeWlType == fullWL && wakeWlCount > 3)    // lower wakelock count
                                        wakeWlCount = 3;

                                    changeDisplay(-1);
                                }
                            }
                        }
                        else
                        {
                            Log.e("SoftPhoneActivity", "Clear startup flags from Intent");
                            DBG_LOG("Clear startup flags from Intent" + "\n");
                            SoftPhoneApplication.bStartupAnswer = false;
                            SoftPhoneApplication.bStartupDecline = false;
                            changeDisplay(-1);
                        }
                    }
                    else if (msg.contains("cause="))
                    {
                        wakeWl_acquire(partialWL);
                    }
                }
            }
            else if (extras.containsKey("MDS_Prefs"))
            {
                LogoutDialog logoutDialog = new LogoutDialog();
                Bundle args = new Bundle();
                args.putString("title", getResources().getString(R.string.logout_msg));
                logoutDialog.setArguments(args);
                logoutDialog.initialise(this);
                logoutDialog.show(getFragmentManager(), "tag");
            }
            else if (extras.containsKey("MDS_Incom"))
            {
                String msg = intent.getStringExtra("MDS_Incom").toString();

                Log.e("SoftPhoneActivity", "Firebase Incom " + msg.toString());
                DBG_LOG( "Firebase Incom " + msg.toString() + "\n");

                NotificationManager mNotificationManager  = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null)
                    mNotificationManager.cancel(14);

                int iApp = -1;
                if (SoftphoneDialog.apps != null)
                {
                    iApp = SoftphoneDialog.apps.GetAlerted(-1);
                }

                if (msg.contains("Positive"))
                {
                    softphoneApi.doCommand(104);
                }
                else if (msg.contains("Negative"))
                {
                    softphoneApi.doCommand(105);
                }
                else if (msg.contains("Ignore"))
                {
                    if (iApp != -1)
                    {
                        SoftphoneDialog.apps.SetQueued(iApp, true);
                        SoftphoneDialog.apps.SetAlerted(iApp, false);
                    }
                }
            }
            else if (extras.containsKey("MDS_IncomFire"))
            {
                String msg = intent.getStringExtra("MDS_IncomFire");

                Log.e("SoftPhoneActivity", "Firebase IncomFire " + msg.toString());
                DBG_LOG( "Firebase IncomFire " + msg.toString() + "\n");

                if (msg.contains("Positive"))
                {
                    if (!SoftPhoneApplication.bNotifComplete)
                    {
                        SoftPhoneApplication.bStartupAnswer = true;

                        if (softphoneApi != null && SoftphoneDialog.apps != null)
                            if (SoftphoneDialog.apps.GetState(SoftphoneDialog.iCurrentApp) == 7)
                            {
                                SoftPhoneApplication.bStartupAnswer = false;
                                softphoneApi.doCommand(16);
                            }

                        changeDisplay(R.layout.calling_waiting);
                    }
                    if (SoftPhoneApplication.bNotifIncomfire)
                    {
                        if (SoftPhoneApplication.bLog5)
                            Log.e("FIRE", "CANCEL notif2");

                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (mNotificationManager != null)
                            mNotificationManager.cancel(15);
                        SoftPhoneApplication.bNotifIncomfire = false;
                    }
                    SoftPhoneApplication.bNotifComplete = true;
                }
                else if (msg.contains("Negative"))
                {
                    if (!SoftPhoneApplication.bNotifComplete)
                    {
                        SoftPhoneApplication.bStartupDecline = true;
                        if (softphoneApi != null && SoftphoneDialog.apps != null)
                            if (SoftphoneDialog.apps.GetState(SoftphoneDialog.iCurrentApp) == 7)
                            {
                                softphoneApi.doCommand(18);
                                SoftPhoneApplication.bStartupDecline = false;
                            }

                        changeDisplay(R.layout.calling_waiting);
                    }
                    if (SoftPhoneApplication.bNotifIncomfire)
                    {
                        if (SoftPhoneApplication.bLog5)
                            Log.e("FIRE", "CANCEL notif3");

                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (mNotificationManager != null)
                            mNotificationManager.cancel(15);
                        SoftPhoneApplication.bNotifIncomfire = false;
                    }
                    SoftPhoneApplication.bNotifComplete = true;
                }
                else
                {
                    if (SoftPhoneApplication.bNotifIncomfire)
                    {
                        if (SoftPhoneApplication.bLog5)
                            Log.e("FIRE", "CANCEL notif4");

                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (mNotificationManager != null)
                            mNotificationManager.cancel(15);
                        SoftPhoneApplication.bNotifIncomfire = false;
                    }
                    SoftPhoneApplication.bNotifComplete = true;

                    if (SoftPhoneApplication.bRinging && softphoneApi != null)
                        softphoneApi.doCommand(119);
                }

                wakeWl_acquire(fullWL);
            }
        }
    }

    public void wakeWl_acquire(int level)
    {
        PowerManager.WakeLock prevWakeWl = null;

        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)
        {
            switch (level)
            {
                case noWL:
                    Log.e("SoftPhoneActivity", "wakeWl_acquire noWL");
                    DBG_LOG("wakeWl_acquire noWL" + "\n");
                    break;
                case partialWL:
                    Log.e("SoftPhoneActivity", "wakeWl_acquire partialWL");
                    DBG_LOG("wakeWl_acquire partialWL" + "\n");
                    break;
                case fullWL:
                    Log.e("SoftPhoneActivity", "wakeWl_acquire full");
                    DBG_LOG("wakeWl_acquire full" + "\n");
                    break;
                case ringWL:
                    Log.e("SoftPhoneActivity", "wakeWl_acquire ringWL");
                    DBG_LOG("wakeWl_acquire ringWL" + "\n");
                    break;
                case callWL:
                    Log.e("SoftPhoneActivity", "wakeWl_acquire callWL");
                    DBG_LOG("wakeWl_acquire callWL" + "\n");
                    break;
                default:
                    Log.e("SoftPhoneActivity", "wakeWl_acquire invalid value");
                    DBG_LOG("wakeWl_acquire invalid value" + "\n");
                    break;
            }
        }

        if (SoftPhoneApplication.powerWl != null)
        {
            try
            {
                SoftPhoneApplication.powerWl.release();
            }
            catch (Throwable th)
            {
                Log.e("SoftPhoneActivity", "Release powerup wakelock exception");
                DBG_LOG("Release powerup wakelock exception" + "\n");
            }
            SoftPhoneApplication.powerWl = null;

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)
            {
                Log.e("SoftPhoneActivity", Build.MANUFACTURER + " (" + Build.MODEL + ")");
                DBG_LOG(Build.MANUFACTURER + " (" + Build.MODEL + ")" + "\n");
                Log.e("SoftPhoneActivity", "Release powerWl");
                DBG_LOG("Release powerWl" + "\n");
            }
        }

        if (wakeWl != null && wakeWlType == level)
        {
            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)
            {
                Log.e("SoftPhoneActivity", "Already have wakelock " + wakeString[wakeWlType]);
                DBG_LOG( "Already have wakelock " + wakeString[wakeWlType] + "\n");
            }
            switch (level)
            {
                case callWL:
                    wakeWlCount = 0;
                    breakKeyguard(callWL);
                    break;
                case ringWL:
                    wakeWlCount = 0;
                    breakKeyguard(ringWL);
                    break;
                case fullWL:
                    wakeWlCount = fullWLtime;
                    breakKeyguard(fullWL);
                    break;
                case partialWL:
                    wakeWlCount = partialWLtime;
                    breakKeyguard(partialWL);
                    break;
                default:
                    Log.e("SoftPhoneActivity", "Error: invalid wakelock type " + level);
                    break;
            }
            return;
        }

        if (wakeWl != null && wakeWlType < level && wakeWlType < callWL)   // a call wakelock is never replaced
        {
            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)
            {
                Log.e("SoftPhoneActivity", "Release wrong wakelock " + wakeString[wakeWlType]);
                DBG_LOG("Release wrong wakelock " + wakeString[wakeWlType] + "\n");
            }
            prevWakeWl = wakeWl;
            wakeWl = null;
        }

        if (wakeWl == null)
        {
            switch (level)
            {
                case partialWL:
                {
                    breakKeyguard(partialWL);
                    wakeWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "amiba:part");
                    wakeWl.acquire();
                    wakeWlType = partialWL;
                    wakeWlCount = partialWLtime;
                    break;
                }
                case fullWL:
                {
                    breakKeyguard(fullWL);
                    wakeWl = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "amiba:full");
                    wakeWl.acquire();
                    wakeWlType = fullWL;
                    wakeWlCount = fullWLtime;
                    break;
                }
                case ringWL:
                {
                    breakKeyguard(ringWL);
                    wakeWl = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "amiba:wake1");
                    wakeWl.acquire();
                    wakeWlType = ringWL;
                    wakeWlCount = 0;
                    break;
                }
                case callWL:
                {
                    if (wake2Wl == null)
                    {
                        wake2Wl = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "amiba:wake2");
                        wake2Wl.acquire();
                    }
                    breakKeyguard(callWL);
                    wakeWl = pm.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), "amiba:wake1");
                    wakeWl.acquire();
                    wakeWlType = callWL;
                    wakeWlCount = 0;
                    break;
                }
                default:
                    Log.e("SoftPhoneActivity", "Error:: invalid wakelock type " + level);
                    DBG_LOG("Error:: invalid wakelock type " + level + "\n");
                    return;

            }
        }
        else
        {
            Log.e("SoftPhoneActivity", "Wakelock already set type " + wakeString[wakeWlType]);
            DBG_LOG("Wakelock already set type " + wakeString[wakeWlType] + "\n");
        }
        if (prevWakeWl != null)
        {
            if (prevWakeWl == wakeWl)
            {
                Log.e("SoftPhoneActivity", "NO WL RELEASE");
                DBG_LOG( "NO WL RELEASE" + "\n");
            }
            else
            {
                try
                {
                    prevWakeWl.release();
                }
                catch (Throwable th)
                {
                    Log.e("SoftPhoneActivity", "Release old wakelock exception");
                    DBG_LOG("Release old wakelock exception" + "\n");
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (SoftPhoneApplication.bLog)
        {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            String sDate = now.format("%c");
            DBG_LOG("onStart Act " + sDate + "\n");
            Log.e("SoftPhoneActivity", "onStart Act " + sDate);
        }

        if (softphoneDialog != null)
        {
            if (SoftPhoneApplication.bLog)
            {
                Log.e("SoftPhoneActivity", "SET dialog in onStart Act");
                DBG_LOG("SET dialog in onStart Act" + "\n");
            }
            softphoneDialog.setDialogActivity(this);
            softphoneDialog.handleStart();
        }
        else
            if (SoftPhoneApplication.bLog)
            {
                Log.e("SoftPhoneActivity", "dialog null in onStart Act");
                DBG_LOG("dialog null in onStart Act" + "\n");
            }
    }

    @Override
    public void onRestart()
    {
        super.onRestart();

        if (SoftPhoneApplication.bLog)
        {
            DBG_LOG("onRestart Act" + "\n");
            Log.e("SoftPhoneActivity", "onRestart Act");
        }

        if (softphoneDialog != null)
        {
            softphoneDialog.handleRestart();
        }
        else
        {
            Log.e("SoftPhoneActivity", "dialog null in onRestart");
            DBG_LOG("dialog null in onRestart" + "\n");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (SoftPhoneApplication.bLog)
        {
            Log.e("SoftPhoneActivity", "onResume Act");
            DBG_LOG("onResume Act" + "\n");
        }

        bForeground = true;
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);

        if (softphoneDialog != null)
            softphoneDialog.handleResume();

        runOnUiThread(new Runnable() { @Override public void run() { doDisplay(true); } });

        if (bStartupRecents)
        {
            if (pager != null)
            {
                pager.setCurrentItem(RECENTS_TAB);
                bStartupRecents = false;
                SoftphoneDialog.bClearMissedCalls = true;
            }
        }
        else if (iStartupVoicemail != 0)
        {
            changeDisplay(R.layout.calling_waiting);
            if (mHandler != null &&  startupVoicemailTask != null)
            {
                mHandler.removeCallbacks(startupVoicemailTask);
                mHandler.postDelayed(startupVoicemailTask, 1000);
            }
        }
    }

    @Override
    public void onStop()
    {
        if (softphoneDialog != null)
            softphoneDialog.handleStop();
        super.onStop();

        if (SoftPhoneApplication.bLog)
        {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            String sDate = now.format("%c");
            Log.e("SoftPhoneActivity", "onStop Act " + sDate);
            DBG_LOG("onStop Act " + sDate + "\n");
        }
    }

    @Override
    public void onPause()
    {
        if (softphoneDialog != null)
            softphoneDialog.handlePause();
        super.onPause();
        mSensorManager.unregisterListener(this);

        if (SoftPhoneApplication.bLog)
        {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            String sDate = now.format("%c");
            Log.e("SoftPhoneActivity", "onPause Act " + sDate);
            DBG_LOG("onPause Act " + sDate + "\n");
        }

        bForeground = false;
    }
    public class RecentCallComparator implements Comparator<RecentCall> {
        @Override
        public int compare(RecentCall s1, RecentCall s2) {
            // The arguments are reversed so the largest lTime sorts first, newest call first.
            // Long.compare avoids the overflow a subtraction could cause.
            return Long.compare(s2.getlTime(), s1.getlTime());
        }
    }

    @Override
    public void onDestroy() {
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        String nowString = now.format("%c");
        Log.e("SoftPhoneActivity","onDestroy Act " + nowString);
        DBG_LOG("onDestroy Act " + nowString + "\n");

        // The dialog is torn down before the phone service is stopped.
        if (softphoneDialog != null) {
            softphoneDialog.handleDestroy();
        }
        dbHelper.close();
        SoftPhoneApplication.getAppContext().stopPhoneService();
        if (myWebView != null) {
            myWebView.clearSslPreferences();
            myWebView.clearCache(false);
            myWebView.removeAllViews();
            myWebView.destroy();
            myWebView = null;
        }
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification 11 is always cancelled; 12 and 13 are kept unless the exit was flagged as
        // normal through bNormalExit.
        mNotificationManager.cancel(11);
        if (bNormalExit) {
            mNotificationManager.cancel(12);
            mNotificationManager.cancel(13);
        }
        super.onDestroy();

        // The process is ended right after cleanup, so anything placed after super.onDestroy()
        // never runs, and static state does not carry over to a later launch.
        System.exit(0);
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        float v0 = event.values[0];
        // Only an exact zero reading blanks the screen, and only during an active call or a
        // ringing GSM call; any other reading restores it.
        if (v0 == 0f) {
            if (SoftphoneDialog.isCallActive() || SoftPhoneApplication.gsmCallState() == TelephonyManager.CALL_STATE_RINGING) {
                screenOff();
            }
        } else {
            screenOn();
        }
    }

    public void screenOff() {
        if (screenOn) {
            View callActive = findViewById(R.id.callActive);
            if (callActive == null) {
                Log.e("SoftPhoneActivity","callActive not found in screenOff");
            }
            else {
                callActive.setVisibility(View.GONE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // The flag flips even when the view is missing, so a repeated call does nothing until
            // the opposite call is made.
            screenOn = false;
        }
    }

    public void screenOn() {
        if (!screenOn) {
            View callActive = findViewById(R.id.callActive);
            if (callActive == null) {
                Log.e("SoftPhoneActivity","callActive not found in screenOn");
            }
            else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                callActive.setVisibility(View.VISIBLE);
            }
            screenOn = true;
        }
    }

    private void refreshWebView() {
        // The layout is only inflated when it changes, so the current content view is not rebuilt
        // on every refresh.
        if (iLastView != R.layout.mf_webview) {
            SoftPhoneActivity.this.setContentView(R.layout.mf_webview);
            iLastView = R.layout.mf_webview;
        }
        myWebView = findViewById(R.id.mf_webview);

        if (myWebView == null) {
            Log.e("SoftPhoneActivity","findViewById mf_webview returned null");
            DBG_LOG("findViewById mf_webview returned null");
            return;
        }

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setDomStorageEnabled(true);

        myWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        myWebView.setWebChromeClient(new WebChromeClient());

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri parsedUri = Uri.parse(url);

                /* banking app schemes are handed to the external app */
                if (parsedUri.getScheme().equals("bunq")
                        || parsedUri.getScheme().equals("nl-asnbank-ideal") || parsedUri.getScheme().equals("intent")
                        || parsedUri.getScheme().equals("nl-regiobank-ideal")
                        || parsedUri.getScheme().equals("nl-snsbank-ideal")
                        || parsedUri.getScheme().equals("triodosmobilebanking")
                        || parsedUri.getScheme().equals("nl.rabobank.ideal")
                        || parsedUri.getScheme().equals("knab-app")
                        || parsedUri.getScheme().equals("shb-nlpriv")
                        || parsedUri.getScheme().equals("moneyougonl")
                        || parsedUri.getScheme().equals("nl.rabobank.ideal")
                        || parsedUri.getScheme().equals("com.ing.mobile")
                        || parsedUri.getScheme().equals("ideal-ing-nl")) {
                    if (myWebView != null) {
                        myWebView.clearSslPreferences();
                        myWebView.clearCache(false);
                    }
                    // An intent: link is opened as the same address over https.
                    if (parsedUri.getScheme().equals("intent")) {
                        parsedUri = Uri.parse(url.replace("intent://", "https://"));
                    }
                    try {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, parsedUri);
                        startActivity(myIntent);
                        // Returning true keeps the WebView from loading the link itself; if no app
                        // takes it, false lets the WebView try.
                        return true;
                    } catch (Exception e) {
                        Log.e("SoftPhoneActivity", "Invalid Banking App "+parsedUri.getScheme().toString());
                    }
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("SoftPhoneActivity", "in onPageFinished " + view.getUrl() + "\n");

                // After each page load, the page's HTML is passed to the HTMLOUT interface.
                myWebView.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }
        });

        myWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                try {

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
                    // Every download is saved as a PDF, whatever type the server reports.
                    request.setMimeType("application/pdf");
                    request.setVisibleInDownloadsUi(true);
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    request.setTitle(fileName);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), "Downloading File", //To notify the Client that the file is being downloaded
                            Toast.LENGTH_LONG).show();
                }
                catch (SecurityException e) {
                    Toast.makeText(getApplicationContext(), "Please grant the storage permission !",
                            Toast.LENGTH_LONG).show();
                }

            }
        });


        // A pending session URL is used once and then cleared, so the next refresh falls back to
        // the default page.
        if (sessionUrl != null) {
            String savedSessionUrl = sessionUrl;
            sessionUrl = null;
            iConnectionState = 2;
            myWebView.loadUrl(savedSessionUrl);
        }
        else {
            myWebView.loadUrl("https://setup.dubline.nl");
        }
    }
    public void reloadWebView(String url) {
        // If the WebView is not built yet, the URL stays in sessionUrl and refreshWebView loads it
        // later.
        sessionUrl = url;
        runOnUiThread(new Runnable() {
            public void run() {
                if (myWebView != null) {
                    myWebView.loadUrl(sessionUrl);
                }
            }
        });

    }
    public void reloadAccountSettingsView(String url) {
        sessionUrl = url;
        runOnUiThread(new Runnable() {
            public void run() {
                // The account settings page builds the WebView first if it does not exist.
                if (myWebView == null) {
                    refreshWebView();
                }
                if (myWebView != null) {
                    myWebView.loadUrl(sessionUrl);
                }
            }
        });

    }


    private void handleDigit(CharSequence digit) {
        String text = et.getText().toString();
        String ednum = text.replaceAll("[^0-9*#+]", "");
        // The 20-digit limit counts only dialable characters (digits, *, # and +), so spaces added
        // by formatting do not count.
        if (ednum.length() >= 20) {
            return; // limit nr of digits that can be dialled
        }

        // The base font size depends on the screen size class: 25.5 for small, 34 for normal, 51
        // for large and 68 for xlarge. Other classes keep the previous value.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            dialledDigitOriginalSize = 25.5F;
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            dialledDigitOriginalSize = 34F;
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            dialledDigitOriginalSize = 51F;
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            dialledDigitOriginalSize = 68F;
        }
        dialledDigitDynamicSize = dialledDigitOriginalSize;    // reset dynamic size to "normal" size

        et.append(digit);
        ednum = et.getText().toString().replaceAll("[ ]", "");
        ednum = check_formatting(ednum);
        et.setText(ednum);
        int dialledLength = ednum.length();

        if (dialledLength == 0) {
            dialledDigitDynamicSize = dialledDigitOriginalSize;
            et.setTextSize(dialledDigitDynamicSize);
        }

        int etTextWidth = et.getWidth();
        Float dialledDigitWidth = et.getPaint().measureText(ednum);

        // The size shrinks 1 unit at a time until the text fits the field width. For example, at
        // size 34 the first step tries 33.
        while (dialledDigitWidth > etTextWidth) {
            dialledDigitDynamicSize = dialledDigitDynamicSize - 1;
            et.setTextSize(dialledDigitDynamicSize);
            dialledDigitWidth = et.getPaint().measureText(ednum);
        }

        // Contacts are only searched once more than two characters are dialled.
        if (dialledLength > 2) {

            ContentResolver cr = context.getContentResolver();

            String [] proj;
            proj = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI, ContactsContract.PhoneLookup.PHOTO_URI};

            Cursor cursor = cr.query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(ednum)),
                    proj,
                    null,
                    null,
                    null);

            try {
                while (cursor.moveToNext()) {
                    String contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    String contactPhotoThumbUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                    String contactPhotoUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_URI));
                    // Without apps there is nowhere to store the match, so rows are skipped.
                    if (SoftphoneDialog.apps == null) {
                        continue;
                    }
                    if (contactName != null) {
                        SoftphoneDialog.apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, ednum, contactName);
                    }
                    SoftphoneDialog.apps.SetPhoto(SoftphoneDialog.iCurrentApp, contactPhotoUri);
                    SoftphoneDialog.apps.SetPhotoThumb(SoftphoneDialog.iCurrentApp, contactPhotoThumbUri);
                    // Only the first matching contact is used.
                    break;
                }
            }
            catch (Exception e) {
                Log.e("SoftPhoneActivity","excep after photo thumb");
            }
            finally {
                cursor.close();
            }

        }
    }


    private void lookupPhoto(RecentCall rci, int iterator) {
        boolean photoFound = false;

        // This all-zero number is shown as unknown and never looked up in contacts.
        if (rci.getNumber().equals("0000000000")) {
            rci.setName(getResources().getString(R.string.unknown_msg));
            rci.setPhoto(null);
            rci.setPhotoThumb(rivBlank6);
            photoFound = true;
        }

        if (!photoFound) {
            // One-entry cache: repeating the last looked-up number skips the contacts query. It is
            // only filled when a thumbnail view was built.
            if (rci.getNumber().equals(lastNumber)) {
                rci.setName(lastLocalContactName);
                rci.setPhoto(lastUri);
                rci.setPhotoThumb(lastRiv);
                photoFound = true;
            }
        }

        if (!photoFound) {
            ContentResolver cr = context.getContentResolver();
            String [] proj;
            proj = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.PHOTO_URI, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI};

            Cursor cursor = cr.query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(rci.getNumber())),
                    proj,
                    null,
                    null,
                    null);

            try {
                while (cursor.moveToNext()) {
                    String contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    // A row without a display name stops the search, and the blank picture is used
                    // instead.
                    if (contactName == null) {
                        break;
                    }
                    rci.setName(contactName);
                    String contactPhotoUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_URI));
                    rci.setPhoto(contactPhotoUri);

                    String contactPhotoThumbUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                    if (contactPhotoThumbUri != null) {
                        Uri photothumburi = Uri.parse(contactPhotoThumbUri);
                        try {
                            RoundedImageView mRivPhoto = new RoundedImageView(context);

                            mRivPhoto.setImageURI(photothumburi);
                            mRivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            mRivPhoto.setCornerRadius(10.0f);
                            mRivPhoto.setBorderWidth(0.0f);
                            mRivPhoto.setBorderColor(Color.DKGRAY);
                            mRivPhoto.mutateBackground(true);
                            mRivPhoto.setOval(true);

                            rci.setPhotoThumb(mRivPhoto);
                            photoFound = true;
                            lastRiv = mRivPhoto;
                            lastUri = contactPhotoUri;
                            lastLocalContactName = new String(contactName);
                            lastNumber = new String(rci.getNumber());

                        }
                        catch (Exception e){
                            Log.d("SoftPhoneActivity", "lookup exc after photo");
                        }
                    }
                    break;
                }
            }
            finally {
                // no contact picture: use one of the blank pictures, picked from the name
                if (!photoFound) {
                    rci.setPhoto(null);

                    // Java's % keeps the sign of the left operand, so a negative getIntPic result
                    // falls to default and gets rivBlank6. For example, 14 % 6 = 2 gives
                    // rivBlank2.
                    int ires = getIntPic(rci.getName()) % rivNum;
                    switch (ires) {
                        case 0:
                            rci.setPhotoThumb(rivBlank0);
                            break;
                        case 1:
                            rci.setPhotoThumb(rivBlank1);
                            break;
                        case 2:
                            rci.setPhotoThumb(rivBlank2);
                            break;
                        case 3:
                            rci.setPhotoThumb(rivBlank3);
                            break;
                        case 4:
                            rci.setPhotoThumb(rivBlank4);
                            break;
                        case 5:
                            rci.setPhotoThumb(rivBlank5);
                            break;
                        default:
                            rci.setPhotoThumb(rivBlank6);
                            break;
                    }
                }
                cursor.close();
            }
        }
    }

    public void updateRecentAdaptor() {
        if (SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog4) {
            Log.e("SoftPhoneActivity", "updateRecentAdaptor " + bRecentAdapterCleared + " size " + SoftphoneDialog.recentCalls.size());
        }

        // Sorting happens on the calling thread before the slow contact lookups, so the list is
        // newest first when it is handed to the UI.
        Collections.sort(SoftphoneDialog.recentCalls, new RecentCallComparator());
        runOnUiThread(new Runnable() {
            public void run() {
                ProgressBar pb = softphoneActivity.findViewById(R.id.progressBarRecent);
                if (pb != null) {
                    pb.setVisibility(View.VISIBLE);
                }
            }
        });
        // Every entry runs a contacts query here, not on the UI thread, while the progress bar is
        // shown.
        for (int i=0; i < SoftphoneDialog.recentCalls.size(); i++) {
            lookupPhoto(SoftphoneDialog.recentCalls.get(i), i);
        }
        runOnUiThread(new Runnable() {
            public void run() {
                ProgressBar pb = softphoneActivity.findViewById(R.id.progressBarRecent);
                if (pb != null) {
                    pb.setVisibility(View.INVISIBLE);
                }
                // addAll appends rather than replaces, so recentActCalls must have been emptied
                // through clearRecentAdaptor first.
                recentActCalls.addAll(SoftphoneDialog.recentCalls);
                RecentListFragment.updateAdaptor();
            }
        });
        // The flag is set before the posted runnable has run, so a clear requested right after
        // still posts a clear.
        bRecentAdapterCleared = false;
    }


    public void clearRecentAdaptor() {
        // The list is only cleared once per fill, but the progress bar is shown every time and
        // stays up until updateRecentAdaptor hides it.
        if (!bRecentAdapterCleared) {
            if (SoftPhoneApplication.bLog2) Log.e("SoftPhoneActivity","clearRecentAdaptor");
            runOnUiThread(new Runnable() {
                public void run() {
                    recentActCalls.clear();
                    RecentListFragment.updateAdaptor();
                }
            });
        }
        bRecentAdapterCleared = true;
        runOnUiThread(new Runnable() {
            public void run() {
                ProgressBar pb = softphoneActivity.findViewById(R.id.progressBarRecent);
                if (pb != null) {
                    pb.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void changeDisplay(int newDisplay) {
        // The keypad cancels any pending delayed switch and changes at once instead of waiting.
        if (newDisplay == (R.layout.phone_keypada)) {
            iLastDisplay = newDisplay;
            if (mHandler != null && changeDisplayTask != null) {
                mHandler.removeCallbacks(changeDisplayTask);
            }
            timerChangeDisplay();
        }
        else {
            // Other displays are only switched when both the handler and changeDisplayTask exist;
            // otherwise the request is dropped and iLastDisplay keeps its old value.
            if (mHandler != null && changeDisplayTask != null) {
                // With more than one entry in apps and none in state 6 or 7, the active-call
                // layout is replaced by the two-call variant.
                if (newDisplay == R.layout.call_active && SoftphoneDialog.apps != null && SoftphoneDialog.apps.GetCount() > 1 && !SoftphoneDialog.apps.GetAnyStates(-1, 6, false) &&
                        !SoftphoneDialog.apps.GetAnyStates(-1, 7, false)) {
                    newDisplay  = R.layout.call_active_x2;
                }
                iLastDisplay = newDisplay;
                // Each request cancels the pending one and re-arms a 120 ms delay, so of several
                // quick requests only the last one takes effect.
                mHandler.removeCallbacks(changeDisplayTask);
                mHandler.postDelayed(changeDisplayTask,120);
            }
        }
    }

	/**
	 * Selects and fills the screen for iLastDisplay. View work is posted with runOnUiThread, so
	 * the method can be called from a non-UI thread. Every branch ends with doDisplay(true) after
	 * its view elements are set.
	 */
	public void timerChangeDisplay()
	{
		// When the active-call screen is requested while more than one call exists and no call is
		// in state 6 or 7, the two-call layout is shown instead. This rewrite happens before
		// logging, so the log shows the layout actually used.
		if(SoftphoneDialog.apps != null && iLastDisplay ==  R.layout.call_active && SoftphoneDialog.apps.GetCount() > 1 && (SoftphoneDialog.apps.GetAnyStates(-1, 6, false) == false) && (SoftphoneDialog.apps.GetAnyStates(-1, 7, false) == false)) //multiple calls but none on hold
			iLastDisplay = R.layout.call_active_x2;
		
	
		// The per-layout trace is written only when one of the three log flags is on.
		if(SoftPhoneApplication.bLog ||  SoftPhoneApplication.bLog2 ||  SoftPhoneApplication.bLog3 )
			switch(iLastDisplay)
			{
			case -1: Log.e("SM","changeDisplay IDLE"); DBG_LOG("changeDisplay IDLE\n"); break;
			case R.layout.inactive: Log.e("SM","changeDisplay inactive"); DBG_LOG("changeDisplay inactive\n"); break;
			case R.layout.exiting:Log.e("SM","changeDisplay exiting"); DBG_LOG("changeDisplay exiting\n"); break;
			case R.layout.call_active:Log.e("SM","changeDisplay call_active"); DBG_LOG("changeDisplay call_active\n"); break;
			case R.layout.calling_active:Log.e("SM","changeDisplay calling_active"); DBG_LOG("changeDisplay calling_active\n"); break;
			case R.layout.call_stats:Log.e("SM","changeDisplay call_stats"); DBG_LOG("changeDisplay call_stats\n"); break;
			case R.layout.calling_waiting:Log.e("SM","changeDisplay calling_waiting"); DBG_LOG("changeDisplay calling_waiting\n"); break;
			case R.layout.phone_keypada:Log.e("SM","changeDisplay phone_keypada"); DBG_LOG("changeDisplay phone_keypada\n"); break;
			case R.layout.call_active_x2:Log.e("SM","changeDisplay call_active_x2"); DBG_LOG("changeDisplay call_active_x2\n"); break;
			default:Log.e("SM","changeDisplay " + iLastDisplay);  DBG_LOG("changeDisplay " + iLastDisplay + "\n");break;  
			}  
		bRefreshPosition = true;

		
		switch(iLastDisplay)
		{
			case -1: //IDLE state
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// All four lists are flagged for refresh before the adapter is notified,
						// so each fragment reloads on the rebuild.
						ViewPagerAdapter.bRefreshContacts = true;
						ViewPagerAdapter.bRefreshFavourites = true;
						ViewPagerAdapter.bRefreshRecents = true;
						ViewPagerAdapter.bRefreshUsers = true;
						if(SoftPhoneActivity.adapter != null)
						{
							Log.d("SoftPhoneActivity","contact3 adapterDataSetChanged");
							SoftPhoneActivity.adapter.notifyDataSetChanged();
						}
						
						
						// setContentView rebuilds every view. Each case inflates only when
						// iLastView differs, and refreshes the existing views otherwise. iLastView
						// must be updated with every inflate, or the next call re-inflates or
						// skips wrongly.
						if(iLastView != R.layout.white_main_keypad)
						{
							SoftPhoneActivity.this.setContentView(R.layout.white_main_keypad);
							iLastView = R.layout.white_main_keypad;
						}
						
						setMainViewElements();
						
						doDisplay(true);	
						
						View lastRootView = activityRootView;
						activityRootView = findViewById(R.id.mainLayout);
						
						// one keyboard listener per root view: a refresh of the same layout adds none
						if(activityRootView != null && activityRootView != lastRootView)
							activityRootView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() 
			    		{ 
							@Override
							public void onGlobalLayout() 
							{
								Rect r = new Rect();
								//r will be populated with the coordinates of the area of the view that is still visible.
								activityRootView.getWindowVisibleDisplayFrame(r);

								// The keyboard counts as open when the hidden part of the root
								// view is more than 15% of its height. For example, with a root
								// height of 2000 and r.bottom of 1600, the difference is 400. That
								// is above 300, so the keyboard is open.
								int heightDiff = activityRootView.getRootView().getHeight() - r.bottom;
								if (heightDiff > activityRootView.getRootView().getHeight() * 0.15)
								{ // if more than 15% of the screen, its probably a keyboard...
									bKeyboardOpened = true;
								}
								else
									bKeyboardOpened = false;
							}
						});
						
						
					}
				});
				return;
			}
			case R.layout.call_stats:
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(iLastView != R.layout.call_stats)
						{
							SoftPhoneActivity.this.setContentView(R.layout.call_stats);
							iLastView = R.layout.call_stats;
						}
						
						doDisplay(true);
						
						TextView statsText = (TextView) findViewById(R.id.statsText);
						// Stats are written only when softphoneDialog is set. Otherwise the text view
						// keeps its layout default.
						if(statsText != null && softphoneDialog != null)
						{
							statsText.setText("Call Stats\n\n"
									+ "rtp rx " + SoftphoneDialog.iRtpRXDPackets + "\n"
									+ "rtp tx " + SoftphoneDialog.iRtpTXDPackets + "\n"
									+ "rtp rx dump " + softphoneDialog.rtp_dump + "\n"
									+ "rtp rx early " + softphoneDialog.rtp_early + "\n"
									+ "rtp rx late " + softphoneDialog.rtp_late + "\n"
									+ "rtp rx skip range " + softphoneDialog.rtp_skip + "\n"
									+ "rtp rx resync " + softphoneDialog.rtp_resync + "\n"
									+ "rtp rx buffer full " + softphoneDialog.rtp_full + "\n"
									+ "rtp rx buffer overwrite " + softphoneDialog.rtp_ovr + "\n"
									+ "spkr drops " + softphoneDialog.spkr_drop + "\n"
									+ "audio thread ovr " + softphoneDialog.threada_ovr + "\n"
									+ "rtp thread ovr " + softphoneDialog.threadr_ovr + "\n"
									+ "thread max " + softphoneDialog.thread_max + "\n"
									+ "thread min " + softphoneDialog.thread_min + "\n"
									+ "time0      " + softphoneDialog.maxTime0 + "\n"
									+ "time1      " + softphoneDialog.maxTime1 + "\n"
									+ "time2      " + softphoneDialog.maxTime2 + "\n"
									+ "jBuf " + softphoneDialog.iJitterBufferSize + " (" + softphoneDialog.iJitterBufferMin + ")\n");
						}
					}
				});
				return;
			}
			case R.layout.calling_waiting:
			{
				if(iLastView != R.layout.calling_waiting)
				{
					// Devices whose memoryClass is below memoryLimit (148) get the low-memory
					// layout. memoryClass starts at 0, so this layout is used until it is set.
					// Both variants record calling_waiting in iLastView, so a later request does
					// not inflate again.
					if (memoryClass >= memoryLimit)
					{
						setContentView(R.layout.calling_waiting);
					} else
					{
						setContentView(R.layout.calling_waiting_lowmem);
					}
					iLastView = R.layout.calling_waiting;
				}
				return;
			}
			case R.layout.dialpada:
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(iLastView != R.layout.dialpada)
						{
							SoftPhoneActivity.this.setContentView(R.layout.dialpada);
							iLastView = R.layout.dialpada;
						}
						
						setDialpadViewElements();
						
						doDisplay(true);
					}
				});
				return;
			}
			case R.layout.exiting:
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(iLastView != R.layout.exiting)
						{
							SoftPhoneActivity.this.setContentView(R.layout.exiting);
							iLastView = R.layout.exiting;
						}
						
						doDisplay(true);
					}
				});
				return;
			}
			case R.layout.inactive:
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(iLastView != R.layout.inactive)
						{
							SoftPhoneActivity.this.setContentView(R.layout.inactive);
							iLastView = R.layout.inactive;
						}
						
						setActivateViewElements();
						
						doDisplay(true);
					}
				});
				return;
			}
			case R.layout.provisioning:
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(iLastView != R.layout.provisioning)
						{
							SoftPhoneActivity.this.setContentView(R.layout.provisioning);
							iLastView = R.layout.provisioning;
						}
						
						setPairViewElements();
					
				
						doDisplay(true);
					}
				});
				return;
				
			}
			case R.layout.phone_keypada: //keypad
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						
						// The soft keyboard is hidden before the layout changes, because the
						// search field it belongs to may be replaced.
						if(bKeyboardOpened == true)
						{
							InputMethodManager imm = (InputMethodManager)softphoneActivity.getSystemService( Context.INPUT_METHOD_SERVICE );
	
							imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
							
							if(mSearchEt != null)
								imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0); 
							bKeyboardOpened = false;
						}
						
						// Leaving a search restores the search icon in the action bar and clears
						// both search flags. Otherwise the keyboard action bar stays in place over
						// the keypad.
						if(bSearchCon == true || bSearchUse == true)
						{
							softphoneActivity.runOnUiThread(new Runnable()
							{
										     
										      public void run()
										      {
										  		 	softphoneActivity.getSupportActionBar().setDisplayShowCustomEnabled(false);
										    	  	softphoneActivity.getSupportActionBar().setCustomView(R.layout.search_icon); //remove old kbd action bar
										    	  	
										      } 	
									    });
						        	  			
							bSearchCon = false;
							bSearchUse = false;
							
							Log.d("SoftPhoneActivity","bSearch false 3");
						}
						
						// Marks the current app's display as needing an update before the keypad
						// is shown.
						if(SoftphoneDialog.apps != null)
							SoftphoneDialog.apps.SetDisplayUpdate(SoftphoneDialog.iCurrentApp, true);
							
						if(iLastView != R.layout.phone_keypada)
						{
							SoftPhoneActivity.this.setContentView(R.layout.phone_keypada);
							iLastView = R.layout.phone_keypada;
						}
						setKeypadViewElements();
						
						
					
						doDisplay(true);
					}
				});
				return;
			}						  
			default:
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(bKeyboardOpened == true)
						{
							InputMethodManager imm = (InputMethodManager)softphoneActivity.getSystemService( Context.INPUT_METHOD_SERVICE );
	
							imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
							
							if(mSearchEt != null)
								imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0); 
							bKeyboardOpened = false;
						}
					
					// Pager positions 0 to 3 are favourites, recents, contacts and users. Only the
					// visible page's lookup key is cleared and its list told to return, and only
					// when a search key was set.
					if(iPagerPrimaryPosition == FAVOURITES_TAB && sFavouriteLookupKey != null)
					{
						sFavouriteLookupKey = null;
						FavouriteListFragment.bReturn = true;
						if(SoftPhoneActivity.adapter != null)
						{
							Log.d("SoftPhoneActivity","fav adapterDataSetChanged");
							SoftPhoneActivity.adapter.notifyDataSetChanged();
						}
					}
					else if(iPagerPrimaryPosition == RECENTS_TAB && sRecentLookupKey != null)
					{
						sRecentLookupKey = null;
						RecentListFragment.bReturn = true;
						if(SoftPhoneActivity.adapter != null)
						{
							Log.d("SoftPhoneActivity","recent adapterDataSetChanged");
							SoftPhoneActivity.adapter.notifyDataSetChanged();
						}
					}
					else if(iPagerPrimaryPosition == CONTACTS_TAB && sContactLookupKey != null)
					{
						sContactLookupKey = null;
						ContactListFragment.bReturn = true;
						if(SoftPhoneActivity.adapter != null)
						{
							Log.d("SoftPhoneActivity","contact adapterDataSetChanged");
							SoftPhoneActivity.adapter.notifyDataSetChanged();
						}
					}

					else if(iPagerPrimaryPosition == USERS_TAB && sUsersLookupKey != null)
					{
						sUsersLookupKey = null;
						UsersListFragment.bReturn = true;
						if(SoftPhoneActivity.adapter != null)
						{
							Log.d("SoftPhoneActivity","users adapterDataSetChanged");
							SoftPhoneActivity.adapter.notifyDataSetChanged();
						}
					}

							// Any other display value ends up on the calling, waiting, two-call or
							// single active-call layout. Unknown values get call_active.
							if(iLastDisplay == R.layout.calling_active)
							{
							if(iLastView != R.layout.calling_active)
							{
							SoftPhoneActivity.this.setContentView(R.layout.calling_active);
							iLastView = R.layout.calling_active;
							} 

							acceptCallTarget = (ImageView) findViewById(R. id.answeraim);
							acceptCallHovered = (ImageView) findViewById(R. id.answeraimHover);
							rejectCallTarget = (ImageView)findViewById(R. id.rejectaimaim);
							rejectCallHovered = (ImageView)findViewById(R. id.rejectaimaimHover);
							callArrowLeft = (ImageView)findViewById(R. id.leftarrow);
							callArrowRight = (ImageView)findViewById(R. id.rightarrow);

							// The thumb drawable is kept in a field so the listener can change the
							// alpha of the same drawable the bar draws.
							incomingCallButton = getResources(). getDrawable( R.drawable.seekbarthumb);

							sb = (SeekBar)findViewById( R.id.myseek);
							sb.setThumb( incomingCallButton);
							fadeLeftAnim = AnimationUtils.loadAnimation( getApplicationContext(), R.anim.leftarrowanim);
							callArrowLeft.startAnimation(fadeLeftAnim);
							fadeRightAnim = AnimationUtils.loadAnimation( getApplicationContext(), R.anim.rightarrowanim);
							callArrowRight.startAnimation(fadeRightAnim);

							sb.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
							{
							@Override
							public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromTouch)
							{ 

							// The first progress event of a drag decides whether the slide counts.
							// Only a start strictly between 40 and 60 enables it. Any other start
							// locks the thumb at 50 until release.
							int progress1 = seekBar1.getProgress();

							// a slide only counts when it starts from the middle of the bar
							if ( firstCheck == false )
							{
							if(progress1 > 40 && progress1 < 60)
							{
							slidePermission = true;
							firstCheck = true;
								
							acceptCallTarget.setVisibility( View.VISIBLE);
							rejectCallTarget.setVisibility( View.VISIBLE);

							callArrowLeft.clearAnimation();
							callArrowRight.clearAnimation();

							callArrowLeft.setVisibility( View.GONE);
							callArrowRight.setVisibility( View.GONE);

						    } else
							{
							slidePermission = false;
							// firstCheck is set even on a rejected start, so later events in the
							// same drag skip the check and keep snapping back to 50.
							firstCheck = true;
							sb.setPressed( false);
							}

						   }

						if(!slidePermission )
						{
							seekBar1.setProgress( 50);
							sb.setPressed( false);

						}
						else
						{
						   // While sliding, progress at or below 30 snaps to 10 and shows the
						   // hovered reject target. Progress at or above 70 snaps to 90 and shows
						   // the hovered accept target. Setting the thumb alpha to 0 hides it
						   // while it sits on a target.
						   if(seekBar1.getProgress() <= 30)
						   {
			
				             incomingCallButton.setAlpha( 0);
							 rejectCallTarget.setVisibility( View.GONE);
							 rejectCallHovered.setVisibility( View.VISIBLE);
							 seekBar1.setProgress( 10);

						  } else if(seekBar1.getProgress() >= 70)
						  {
			
	            			 incomingCallButton.setAlpha( 0);
							 acceptCallTarget.setVisibility( View.GONE);
							 acceptCallHovered.setVisibility( View.VISIBLE);
							 seekBar1.setProgress( 90);

					         } else
					         {
								acceptCallTarget.setVisibility( View.VISIBLE);
								acceptCallHovered.setVisibility ( View.GONE);
								rejectCallTarget.setVisibility( View.VISIBLE);
								rejectCallHovered.setVisibility( View.GONE);
								incomingCallButton.setAlpha( 255);
						 	}

						  }

							
						}
	
					    @Override
						public void onStartTrackingTouch(SeekBar arg0){
					
					    }
						
						@Override
						public void onStopTrackingTouch(SeekBar seekBar1)
						{
							// A command is sent only on release below 20 or above 80. These can
							// only be reached through the snaps to 10 and 90. For example, a drag
							// from 50 to 25 snaps to 10, and releasing there sends command 18.
							// Releasing at 45 sends nothing.
							if ( seekBar1.getProgress()  < 20 )
							{
	                                softphoneApi.doCommand( 18);
							} else if ( seekBar1.getProgress()  > 80 )
							{
	                             softphoneApi.doCommand( 16);
						    } 

							// Every gesture ends by resetting the bar to 50 and clearing both
							// flags. The next touch must then start near the middle again.
							seekBar1.setProgress( 50);
							firstCheck = false;
							slidePermission = false;
							acceptCallTarget.setVisibility(View.GONE);
							rejectCallTarget.setVisibility(View.GONE);
							callArrowLeft.setVisibility( View.VISIBLE);
							callArrowRight.setVisibility( View.VISIBLE);
							fadeLeftAnim = AnimationUtils.loadAnimation( getApplicationContext(), R.anim.leftarrowanim);
							callArrowLeft.startAnimation(fadeLeftAnim);
							fadeRightAnim = AnimationUtils.loadAnimation( getApplicationContext(), R.anim.rightarrowanim);
							callArrowRight.startAnimation(fadeRightAnim);

						 }
						  
						});


						} else if ( iLastDisplay == R.layout.calling_waiting)
						{
	    				if(iLastView != R.layout.calling_waiting)
			             {
							 if (memoryClass >= memoryLimit)
							 {
								 SoftPhoneActivity.this.setContentView(R.layout.calling_waiting);
							 } else
							 {
								 SoftPhoneActivity.this.setContentView(R.layout.calling_waiting_lowmem);
							 }

							 iLastView = R.layout.calling_waiting;
	
						  }

						} else if(iLastDisplay == R.layout.call_active_x2)
						 {
							if(iLastView != R.layout.call_active_x2)
							{
								SoftPhoneActivity.this.setContentView(R.layout.call_active_x2);
								iLastView = R.layout.call_active_x2;
							}

						} else
						{
							if (iLastView != R.layout.call_active)
							{
								SoftPhoneActivity.this.setContentView(R.layout.call_active);
								iLastView = R.layout.call_active;
							}
						}

						setOnCallViewElements(iLastDisplay);

						doDisplay(true);
					}
				});
				break;
			}
		}
	}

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
                if (number.length() == 8 && number.startsWith("*#0000*#")) {
                    Toast.makeText(this, "It's life, Jim, but not as we know it!", Toast.LENGTH_SHORT).show();
                    FirebaseCrashlytics.getInstance().log("It's life, Jim, but not as we know it!");
                    throw new RuntimeException("It's life, Jim, but not as we know it!");
                }

                if (number.length() == 5 && number.startsWith("*#0*#")) {

                    final String packagename = SoftPhoneApplication.getAppContext().getPackageName();
                    Toast.makeText(this, "Default Settings", Toast.LENGTH_SHORT).show();
                    //Now suppress settings menu
                    bSuppressSettings = true;

                    Uri defaultRingtone = Uri.parse("android.resource://" + packagename + "/" + R.raw.softlite);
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
                        softphoneApi.doCommand(117);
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
                        softphoneApi.doCommand(117);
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
                        softphoneApi.doCommand(10);
                        break;
                    case '1':
                        softphoneApi.doCommand(1);
                        break;
                    case '2':
                        softphoneApi.doCommand(2);
                        break;
                    case '3':
                        softphoneApi.doCommand(3);
                        break;
                    case '4':
                        softphoneApi.doCommand(4);
                        break;
                    case '5':
                        softphoneApi.doCommand(5);
                        break;
                    case '6':
                        softphoneApi.doCommand(6);
                        break;
                    case '7':
                        softphoneApi.doCommand(7);
                        break;
                    case '8':
                        softphoneApi.doCommand(8);
                        break;
                    case '9':
                        softphoneApi.doCommand(9);
                        break;
                    case '*':
                        softphoneApi.doCommand(11);
                        break;
                    case '#':
                        softphoneApi.doCommand(12);
                        break;
                }
            }
            softphoneApi.doCommand(16);  //Start call in SoftphoneDialog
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

    /**
     * Clicks are ignored unless screenOn is true. The digit* keys edit the text field, while the
     * ddigit* keys send the same digit commands straight to softphoneApi.
     */
    public void onClick(View v) {
        if (screenOn == true) {
            switch (v.getId()) {
                case R.id.activateButton:
                    changeDisplay(-1);
                    softphoneApi.doCommand(15);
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
                    // Intent.FLAG_ACTIVITY_NEW_TASK is needed because the start
                    // goes through the stored context rather than through this activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    // Dismiss: the settings activity will display.
                    if (mHandler != null && quitTask != null) {
                        // background task to wait for user to return from settings and redisplay dialer.
                        mHandler.removeCallbacks(quitTask);
                        mHandler.postDelayed(quitTask, 1000); // get back into the main window 1 second after starting settings activity
                    }
                    break;

                case R.id.exitButton:
                    if (mHandler != null && quitTask != null) {
                        // restart the background task shortly
                        mHandler.removeCallbacks(quitTask);
                        // A short delay re-runs the background task soon after the exit press.
                        mHandler.postDelayed(quitTask, 100);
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
                    softphoneApi.doCommand(12);
                    break;
                case R.id.ddigits:
                    softphoneApi.doCommand(11);
                    break;
                case R.id.ddigit0:
                    softphoneApi.doCommand(10);
                    break;
                case R.id.ddigit1:
                    softphoneApi.doCommand(1);
                    break;
                case R.id.ddigit2:
                    softphoneApi.doCommand(2);
                    break;
                case R.id.ddigit3:
                    softphoneApi.doCommand(3);
                    break;
                case R.id.ddigit4:
                    softphoneApi.doCommand(4);
                    break;
                case R.id.ddigit5:
                    softphoneApi.doCommand(5);
                    break;
                case R.id.ddigit6:
                    softphoneApi.doCommand(6);
                    break;
                case R.id.ddigit7:
                    softphoneApi.doCommand(7);
                    break;
                case R.id.ddigit8:
                    softphoneApi.doCommand(8);
                    break;
                case R.id.ddigit9:
                    softphoneApi.doCommand(9);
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
                    softphoneApi.doCommand(18);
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
                    softphoneApi.doCommand(106);
                    softphoneApi.doCommand(100);
                    softphoneApi.doCommand(100);
                    break;
                case R.id.confer:
                case R.id.unconfer:
                    softphoneApi.doCommand(103);
                    break;
                case R.id.transfer:
                    softphoneApi.doCommand(102);
                    // Assumes apps is set; this is unlike the backspace lookup, which checks it
                    // first.
                    SoftphoneDialog.apps.SetTransferred(SoftphoneDialog.iCurrentApp, true);
                    break;
                case R.id.speaker1:
                    Log.d("SoftPhoneActivity", "got speaker1");
                    // This handler does not change bLoudspeaker. It only picks the command and
                    // icon from its current value.
                    if (bLoudspeaker) {
                        softphoneApi.doCommand(95);
                        if (spkbutton != null) {
                            spkbutton.setBackgroundResource(R.drawable.speaker_act);
                        }
                    } else {
                        softphoneApi.doCommand(96);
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
                    softphoneApi.doCommand(100);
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

                        softphoneApi.doCommand(100);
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
                    if (iPagerPrimaryPosition == CONTACTS_TAB) {
                        updateContacts(null);
                    } else if (iPagerPrimaryPosition == USERS_TAB) {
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
                // The digits go through makeCall, not straight to softphoneApi.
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
                        softphoneApi.doCommand(10);
                        break;
                    case '1':
                        softphoneApi.doCommand(1);
                        break;
                    case '2':
                        softphoneApi.doCommand(2);
                        break;
                    case '3':
                        softphoneApi.doCommand(3);
                        break;
                    case '4':
                        softphoneApi.doCommand(4);
                        break;
                    case '5':
                        softphoneApi.doCommand(5);
                        break;
                    case '6':
                        softphoneApi.doCommand(6);
                        break;
                    case '7':
                        softphoneApi.doCommand(7);
                        break;
                    case '8':
                        softphoneApi.doCommand(8);
                        break;
                    case '9':
                        softphoneApi.doCommand(9);
                        break;
                    case '*':
                        softphoneApi.doCommand(11);
                        break;
                    case '#':
                        softphoneApi.doCommand(12);
                        break;
                    default:
                        break;
                }
            } // for

            // Command 16 follows the digits, and only when at least one dialable character was
            // left after stripping.
            softphoneApi.doCommand(16);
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
                        softphoneApi.doCommand(10);
                        break;
                    case '1':
                        softphoneApi.doCommand(1);
                        break;
                    case '2':
                        softphoneApi.doCommand(2);
                        break;
                    case '3':
                        softphoneApi.doCommand(3);
                        break;
                    case '4':
                        softphoneApi.doCommand(4);
                        break;
                    case '5':
                        softphoneApi.doCommand(5);
                        break;
                    case '6':
                        softphoneApi.doCommand(6);
                        break;
                    case '7':
                        softphoneApi.doCommand(7);
                        break;
                    case '8':
                        softphoneApi.doCommand(8);
                        break;
                    case '9':
                        softphoneApi.doCommand(9);
                        break;
                    case '*':
                        softphoneApi.doCommand(11);
                        break;
                    case '#':
                        softphoneApi.doCommand(12);
                        break;
                    default:
                        break;
                }
            } // for

            softphoneApi.doCommand(16);
        } // if
    } // directDialStr

	/*
	 * These functions are required to satisfy the listener interfaces and do nothing.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {return false;}
		
	public void onLongPress(MotionEvent e) {}
	
	/**
	 * On gaining focus, this clears the incoming-call notifications and restarts ringing if a call
	 * is still ringing. It then runs displayRefreshTask again after 1 s. On losing focus, it drops any
	 * pending run.
	 */
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(SoftPhoneApplication.bLog||SoftPhoneApplication.bLog3)
        {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            String dateTime = now.format("%c");
    		DBG_LOG("onWindowFocusChanged  "+dateTime+" "+hasFocus+"\n");
            Log.e("SoftPhoneActivity", "onWindowFocusChanged  "+dateTime+" "+hasFocus);
        }
        if (hasFocus)
        {
        	SoftPhoneApplication.bFocusAlive = true;
        	NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        	if(mNotifyMgr != null)
        	{
        		if(SoftPhoneApplication.bNotifIncomfire)
        		{
        			if(SoftPhoneApplication.bLog5) Log.e("FIRE","CANCEL notif4");
        			mNotifyMgr.cancel(15);
        			SoftPhoneApplication.bNotifIncomfire = false;
                    if(SoftPhoneApplication.bRinging)
                    {
            			if(SoftPhoneApplication.bLog5) Log.e("FIRE","bRinging SET restart ringing");
                        if(softphoneApi != null)
                        {  
                           softphoneApi.doCommand(0x77);  // restart ringing
                        }
                    }
        		}
            	mNotifyMgr.cancel(16);
        	}

        	if(SoftphoneDialog.bInSettings)
        	{
        		if(SoftPhoneApplication.bLog)
        			Log.e("SoftPhoneActivity","return from settings");
        	}
        	if(SoftphoneDialog.bVoicemailRequest)
        	{
        		if(SoftPhoneApplication.bLog)
        			Log.e("SoftPhoneActivity","return from VM request");       		
        	}

    		if(mHandler != null && displayRefreshTask != null)
    		{
    			// Remove first so that repeated focus changes leave only one pending run.
    			mHandler.removeCallbacks(displayRefreshTask);
    			mHandler.postDelayed(displayRefreshTask, 1000L);
    		}
    		checkBattery();
        }
        else
        {
        	if(!SoftphoneDialog.bInSettings)
        	{
        		if(SoftphoneDialog.bVoicemailRequest)
        		{
        		}
        	}
    		if(mHandler != null && displayRefreshTask != null)
    		{
    			mHandler.removeCallbacks(displayRefreshTask);
    		}
        }
        // The dialog is re-linked on every focus change, but started only on gain.
        if(softphoneDialog != null)
        {
        	softphoneDialog.setDialogActivity(this);
        	if(hasFocus)
        		softphoneDialog.handleStart();
        }
    }	   	

	/**
	 * noWL, partialWL and unknown values clear the wake flags; fullWL and ringWL set all of them; callWL keeps
	 * the screen on without turning it on. Window flags are changed on the UI thread.
	 */
	public void breakKeyguard(int param)
	{
		if(SoftPhoneApplication.bLog||SoftPhoneApplication.bLog3)
		{
			switch(param)
			{
			case noWL: // strip keyguard and allow kbd
		        Log.e("SoftPhoneActivity","breakKeyguard noWL");
		        DBG_LOG("breakKeyguard noWL\n");
				break;
			case partialWL:
		        Log.e("SoftPhoneActivity","breakKeyguard partialWL");
		        DBG_LOG("breakKeyguard partialWL\n");
				break;
			case fullWL:
		        Log.e("SoftPhoneActivity","breakKeyguard full");
		        DBG_LOG("breakKeyguard full\n");
				break;
			case ringWL:
		        Log.e("SoftPhoneActivity","breakKeyguard ringWL");
		        DBG_LOG("breakKeyguard ringWL\n");
				break;
			case callWL:
		        Log.e("SoftPhoneActivity","breakKeyguard callWL");
		        DBG_LOG("breakKeyguard callWL\n");
				break;
			default:
		        Log.e("SoftPhoneActivity","breakKeyguard invalid value "+param);
		        DBG_LOG("breakKeyguard invalid value "+param+"\n");
			}									
		}
		switch(param)
		{
		// Cases 0 and 1 fall through to default on purpose.
		case noWL: // strip keyguard and allow kbd

		case partialWL:

		default:
			runOnUiThread(new Runnable() {
				public void run() {
					android.view.Window window = getWindow();
			        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
				    // The keyguard flags are added or cleared only while the keyguard is locked;
				    // the screen flags always are.
				    if(myKM.isKeyguardLocked())
			        {
						window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
						window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			        }
			        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);					
			        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);										
				}
			});
			break;
			
		case fullWL:
		case ringWL:
			runOnUiThread(new Runnable() {
				public void run() {            		
					android.view.Window window = getWindow();
			        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
				    if(myKM.isKeyguardLocked())
			        {
						window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
						window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			        }
			        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);					
			        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);										
				}
			});
			break;			
		// This is the in-call case: the screen stays on if it is already on, but the window does
		// not wake it.
		case callWL: // in call
			runOnUiThread(new Runnable() {
				public void run() {
					android.view.Window window = getWindow();
			        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
				    if(myKM.isKeyguardLocked())
			        {
						window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
						window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			        }
			        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);					
			        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);										
				}
			});
			break;			
			
		}

	}
    /**
     * Decodes a provisioning code into provServerId. The first character is a key, not a digit:
     * its value only masks the others. Returns 0 on success, or -1 if the code is shorter than 2
     * characters or holds a character not in b32_enc. provServerId changes only on success. It
     * shares val, tempVal and rnum with other calls, so it must not run on two threads at once.
     */
    public int SYS_GetServerIdFromProvCode(String provCode_ServerId)
    {
		int count = provCode_ServerId.length();
		char c;
        if(count < 2)
        {
    		Log.e("SoftPhoneActivity", "GetServer: Invalid len - must be at least 2");
        	return(-1);
        }
    	val = 0;
        int r = SYS_b32_decode(provCode_ServerId.charAt(0));
        if(r != 0)
        {
    		Log.e("SoftPhoneActivity", "GetServer: invalid char in provCode_ServerId");
        	return r;
        }
        else
       	rnum = tempVal;
        for(int i=0; i <  count-1; i++)
        {
        	c = provCode_ServerId.charAt(i+1);
        	r = SYS_b32_decode(c);
        	if(r != 0)
        	{
        		Log.e("SoftPhoneActivity", "GetServer: invalid char in provCode_ServerId");
        		return r;
        	}
        	// Unmask the digit with (key + position + 4) mod 32. For "AB": 'A' gives key 0; 'B'
        	// decodes to 1, and 1 ^ ((0+0+4)%32) = 5.
        	tempVal = ( tempVal ^ ((rnum + i + 4) % 32));
        	// Digits are little-endian base 32: the first one after the key is worth 1, the next
        	// 32, then 1024. "AB" gives 5. Codes of up to 13 characters fit in a long; from the
        	// 14th character on, the term can pass 2^63.
        	val += tempVal * (long) Math.pow(32,i);
        }
        provServerId = val;
        return 0;
    }
    /**
     * On a match, puts the symbol's value in tempVal and returns 0. Otherwise tempVal is left at 0
     * and it returns -1.
     */
    int SYS_b32_decode(char b32)
    {
    	tempVal = 0;
    	for(int i=0; i < 32; i++)
    	{
    		if(b32 == b32_enc[i])
    		{
    			tempVal = i;
        		return 0;
    		}
    	}
			Log.e("SoftPhoneActivity", "SYS_b32_decode: Invalid char "+b32);
    	return -1;
    }
    /**
     * Picks one of rivNum avatar images from the sum of the user's non-space character codes. For
     * "Al", 65 + 108 = 173 and 173 % 6 = 5, so picture5 is chosen. A null user, or an index with
     * no case when rivNum is above 6, falls back to picture1.
     */
    int getProfile(String user)
    {
    	int index = 0;
    	try
    	{
            int numSigChars = getIntPic(user);    
    		index = numSigChars%rivNum;
    	}
    	catch(Exception e)
    	{
    		Log.e("SoftPhoneActivity","exce after photob\n");
    		return R.drawable.picture1;
    	}
    	switch(index)
    	{
    		case 0: return R.drawable.picture0;
    		case 1: return R.drawable.picture1;
    		case 2: return R.drawable.picture2;
    		case 3: return R.drawable.picture3;
    		case 4: return R.drawable.picture4;
    		case 5: return R.drawable.picture5;
    	}
		return R.drawable.picture1;

    }
    /**
     * Same choice as getProfile, using the thumbnail set, so a user's picture and thumbnail stay
     * paired.
     */
    int getProfileThumb(String user)
    {
    	int index = 0;
    	try
    	{
            int numSigChars = getIntPic(user);    
    		index = numSigChars%rivNum;
    	}
    	catch(Exception e)
    	{
    		Log.e("SoftPhoneActivity","exce after photob\n");
    		return R.drawable.profile1;
    	}
    	switch(index)
    	{
    		case 0: return R.drawable.profile0;
    		case 1: return R.drawable.profile1;
    		case 2: return R.drawable.profile2;
    		case 3: return R.drawable.profile3;
    		case 4: return R.drawable.profile4;
    		case 5: return R.drawable.profile5;
    	}
		return R.drawable.profile1;

    }
    /**
     * Spaces are skipped, so "A l" and "Al" map to the same image. An empty name sums to 0.
     */
    private int getIntPic(String user) {
    	int ret = 0;
    	int count = user.length();
    	for(int i=0; i < count; i++)
    	{
    		if(user.charAt(i) != ' ')
    		  ret += user.charAt(i);
    	}
		return ret;
	}
    /**
     * Returns null for null input, and also when the formatter is set and no dialable characters
     * remain. It returns s unchanged, or only formatted, if the number does not parse. The toast
     * only reports a region; the return value does not depend on it.
     */
    public String check_formatting(String s)
	{
	   	if(s == null) return null;
		if(aytf!=null)
		{
			int i;
			aytf.clear();
			// clean out known invalid characters before parsing
		    String digits = s.replaceAll("[^0-9*#+]", "");
		    // it can happen that # is swallowed (? phone book) so return null
		    if(digits.length() == 0) return(null);			
		    String formatted = "";
		// The formatter is stateful, cleared above, and fed one digit at a time. Only the output
		// after the last digit is kept.
		for(i=0;i < digits.length();i++)
		   formatted = aytf.inputDigit(digits.charAt(i));
		    s = formatted;
		}

    	try {
    	   PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    	   PhoneNumberOfflineGeocoder geoc = PhoneNumberOfflineGeocoder.getInstance();
    	   Phonenumber.PhoneNumber numberProto = phoneUtil.parse(s, java.util.Locale.getDefault().getCountry());
    	   if(phoneUtil.getNumberType(numberProto) != PhoneNumberUtil.PhoneNumberType.UNKNOWN)
    	   {
	     	   Toast toast = Toast.makeText(this, geoc.getDescriptionForValidNumber(numberProto, java.util.Locale.getDefault()), Toast.LENGTH_SHORT);
	     	    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	     	    toast.show();
    	   }
    	   else
    	   {
    		    // try for the situation of a correct area but the user types it w/o
    		       if(s.length() > 4 && s.length() < 9)
    		       {
        	   	   // A short entry of 5 to 8 characters is retried with the national and area
        	   	   // prefixes in front, to see whether it is a local number typed without its area
        	   	   // code.
        	   	   PhoneNumberUtil tphoneUtil = PhoneNumberUtil.getInstance();
    	    	   Phonenumber.PhoneNumber tnumberProto = tphoneUtil.parse(SoftphoneDialog.sNational+SoftphoneDialog.sArea+s, java.util.Locale.getDefault().getCountry());
    	    	   if(tphoneUtil.getNumberType(tnumberProto) != PhoneNumberUtil.PhoneNumberType.UNKNOWN)
    	    	   {
	   	     	       Toast toast = Toast.makeText(this, geoc.getDescriptionForValidNumber(tnumberProto, java.util.Locale.getDefault()), Toast.LENGTH_SHORT);
	   	     	       toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	   	     	       toast.show();
    	    	   }
    		       }
    		       
    	   }
    	   // Puts brackets around one space-delimited group after the country code. For "+44 20
    	   // 1234 5678" the country code 44 is in the first group, so the spaces at 3 and 6 become
    	   // "(" and ")": "+44(20)1234 5678". If neither of the first two groups contains the
    	   // code, the first group is bracketed instead: "020 1234 5678" becomes "(020)1234 5678".
    	   if(numberProto.hasCountryCode() && numberProto.hasNationalNumber())
    	   {
    		   String countryCode = String.valueOf(numberProto.getCountryCode());
    		   int space1 = s.indexOf(' ');
    		   int space2 = space1 != -1 ? s.indexOf(' ', space1+1) : -1;
    		   int space3 = space2 != -1 ? s.indexOf(' ', space2+1) : -1;
    		   
    		   // Find the strings before the first space and between the first and second space
    		   String full1 = "";
    		   String full2 = "";
    		   if(space1 != -1)
    		   {
        		   full1 = full1 + s.substring(0, space1);
        		   if(space2 != -1)
        		   {
        			   full2 = full2 + s.substring(space1+1, space2);
        		   }
    		   }
    		   
    		   // pinpoint which space needs replacing with ( or ) based on where
    		   // the country code occurs
    		   int spaceCountry1 = -1;
    		   int spaceCountry2 = -1;
    		   if(full1.contains(countryCode))
    		   {
    			   spaceCountry1 = space1;
    			   spaceCountry2 = space2;
    		   }
    		   else if(full2.contains(countryCode))
    		   {
    			   spaceCountry1 = space2;
    			   spaceCountry2 = space3;    			   
    		   }
    		   else
    		   {
    			   spaceCountry1 = 0;
    			   spaceCountry2 = space1;
    		   }
    		   
    		   // Leaves s alone when a needed space is missing, e.g. when there is no space at all
    		   // or no third space for the middle case.
    		   if(spaceCountry1 != -1 && spaceCountry2 != -1)
    		   {
    			   // Here the leading "(" is added rather than swapped for a space, so ")" goes in
    			   // first while spaceCountry2 is still a valid index.
    			   if(spaceCountry1 == 0) //  at start
    			   {
    				   s = s.substring(0, spaceCountry2) +")"+s.substring(spaceCountry2+1);
    				   s = "(" + s;
    			   }
    			   else //  somewhere in the middle
    			   {
    				   s = s.substring(0, spaceCountry2) +")"+s.substring(spaceCountry2+1);
    				   s = s.substring(0, spaceCountry1) +"("+s.substring(spaceCountry1+1);
    			   }
    		   }
    	   }
		} catch (NumberParseException e) {
 			Log.d("SoftPhoneActivity", "No parse "+s);
		}
    	return s;
	}
    /**
     * Both commands do nothing while softphoneApi is null.
     */
    public void rejectRing(){if(softphoneApi != null) { softphoneApi.doCommand(18);} }
    public void restartStream(){if(softphoneApi != null) { softphoneApi.doCommand(118);} }

    /**
     * Only runs on API 29 and up, in connection state 5, and when GetAllStates allows it. All
     * three restrictions are logged. Only the first that applies is offered to the user, in this
     * order: background, background data, battery optimisation.
     */
    public void checkBattery()
    {
    	if(Build.VERSION.SDK_INT <= 28) return;
    	if(iConnectionState != SoftPhoneApplication.cREGISTERED) return;
    	if(SoftphoneDialog.apps != null)
    	{
    		if(!SoftphoneDialog.apps.GetAllStates(-1, 0))
    			return;
    	}
    	ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    	PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);        	
    	String packageName = this.getPackageName();	 
    	// Counter throttle: at 0 or below, the prompt is shown and the counter set to 1; otherwise
    	// it is decremented. From 0 the pattern is prompt, skip, prompt, so the user is asked on
    	// every other qualifying check.
    	int Count = SoftPhoneApplication.getAppContext().getResCounter();
    	if(activityManager != null && powerManager != null) 
    	{
    		if (activityManager.isBackgroundRestricted()) 
    		{
    			Log.e("BATT","BackgroundRestricted");
    			DBG_LOG("BackgroundRestricted\n");
    		}
    		if (checkBackgroundDataRestricted())
    		{
    			Log.e("BATT","BackgroundDataRestricted");
    			DBG_LOG("BackgroundDataRestricted\n");
    		}
    		if (!powerManager.isIgnoringBatteryOptimizations(packageName))
    		{
    			Log.e("BATT","Battery Optimisation");
    			DBG_LOG("Battery Optimisation\n");
    		}
	        if(activityManager.isBackgroundRestricted())
	        {
				if(softphoneDialog != null) softphoneDialog.DBG_LOG("BATT - BackgroundRestricted\n");
	            if(Count <= 0)
	            {
	                SoftPhoneApplication.getAppContext().setResCounter(1);
	                AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                String b1 = app.getString(R.string.sayYes);
	                String b2 = app.getString(R.string.sayNo);
	                builder.setMessage(app.getString(R.string.askBackground));
	                builder.setTitle(app.getString(R.string.Background));
	                builder.setPositiveButton(b1, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        try {
	                            Intent intent = new Intent();
	                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	                            intent.setData(Uri.parse("package:" + getPackageName()));
	                            startActivityForResult(intent, 0);
	                        } catch (Exception e) {
	                        }
	                    }
	                });
	                builder.setNegativeButton(b2, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    }
	                });
	                AlertDialog alert = builder.create();
	                alert.show();
	            } else
	                SoftPhoneApplication.getAppContext().setResCounter(Count - 1);
	        }
	        else if(checkBackgroundDataRestricted())
	        {
				if(softphoneDialog != null) softphoneDialog.DBG_LOG("BATT - checkBackgroundRestricted\n");
	           	if(Count <= 0)
	        	{
	                SoftPhoneApplication.getAppContext().setResCounter(1);
	                AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                String b1 = app.getString(R.string.sayYes);
	                String b2 = app.getString(R.string.sayNo);
	                builder.setMessage(app.getString(R.string.askBackgroundData));
	                builder.setTitle(app.getString(R.string.BackgroundData));
	                builder.setPositiveButton(b1, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        try {
	                            Intent intent = new Intent();
	                            intent.setAction("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS");
	                            intent.setData(Uri.parse("package:" + getPackageName()));
	                            startActivityForResult(intent, 0);
	                        } catch (Exception e) {
	                        }
	                    }
	                });
	                builder.setNegativeButton(b2, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    }
	                });
	                AlertDialog alert = builder.create();
	                alert.show();
				} else
					SoftPhoneApplication.getAppContext().setResCounter(Count - 1);
	        }
			else if (!powerManager.isIgnoringBatteryOptimizations(packageName))
			{
				if(softphoneDialog != null) softphoneDialog.DBG_LOG("BATT - Optimisation\n");
	        	if(Count <= 0)
	        	{
	                SoftPhoneApplication.getAppContext().setResCounter(1);
	                AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                String b1 = app.getString(R.string.sayYes);
	                String b2 = app.getString(R.string.sayNo);
	                builder.setMessage(app.getString(R.string.askBattery));
	                builder.setTitle(app.getString(R.string.Battery));
	                builder.setPositiveButton(b1, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        try {
	                            Intent intent = new Intent();
	                            intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
	                            startActivityForResult(intent, 0);
	                        } catch (Exception e) {
	                        }
	                    }
	                });
	                builder.setNegativeButton(b2, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    }
	                });
	                AlertDialog alert = builder.create();
	                alert.show();
				} else
					SoftPhoneApplication.getAppContext().setResCounter(Count - 1);
			}
        }
    }
    /**
     * Reports Data Saver restriction for this app. It is always false below API 24, where the
     * status call does not exist.
     */
    public boolean checkBackgroundDataRestricted() 
    {
    	boolean result = false;
        ConnectivityManager connectivityManager =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= 24)  // 24 is Nougat
        	result = (connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);

        return result;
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

    /**
     * Unlike the other tasks, this calls changeDisplay directly. It relies on being run by
     * mHandler, which onCreate creates on the UI thread.
     */
    private class ExitingPageTask extends TimerTask {
        @Override
        public void run() {
            SoftPhoneActivity.this.changeDisplay(R.layout.exiting);
        }
    }


    /*******************************************************************
     *  Timer to quit
     ******************************************************************/

    private class QuitTask extends TimerTask {

        @Override
        public void run() {

            // Teardown order: wakelocks are released, the phone service is stopped, the WebView is
            // destroyed, and the activity finishes 500 ms later.
            breakKeyguard(noWL);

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
     *  Timer to show the search bar
     ******************************************************************/

    private static class SearchBarTask extends TimerTask {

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

    private class ChangeDisplayTask extends TimerTask {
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
    /**
     * A TimerTask is a Runnable, so this is posted to mHandler rather than run by a Timer. It
     * refreshes whichever search tab is current when it fires, 2 for contacts or 3 for users, and
     * passes null to the update call. Any other tab gets no refresh.
     */
    private static class SearchRefreshTask extends TimerTask
    {
        @Override
        public void run()
        {
            if (softphoneActivity != null)
            {
                if (iPagerPrimaryPosition == CONTACTS_TAB)
                {
                    softphoneActivity.updateContacts(null);
                }
                else if (iPagerPrimaryPosition == USERS_TAB)
                {
                    softphoneActivity.updateUsers(null);
                }
            }
            // The slot is cleared after the task runs, whatever the current tab. The null check
            // before scheduling therefore allows only one pending SearchRefreshTask at a time, and a new
            // one only after the last has fired.
            searchRefreshTask = null;
        }
    }

    /*******************************************************************
     *  Timer to update progress bars.
     ******************************************************************/
    /**
     * The task is posted through mHandler, not a Timer. runOnUiThread keeps doBars on the UI
     * thread whichever thread runs the task.
     */
    private class QualityBarsTask extends TimerTask {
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

    /*******************************************************************
     *  Timer to refresh the display.
     ******************************************************************/

    private class DisplayRefreshTask extends TimerTask {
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
                            iConnectionState = SoftPhoneApplication.cREGISTERED_WAITING;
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
                            iConnectionState = SoftPhoneApplication.cPERMISSION;

                            // At most one permission is requested per pass, in this order, with
                            // request codes 1005 to 1008. State 5 and the display change are
                            // reached only when all four are already granted.
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_REQ1);
                            }
                            else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_REQ1);
                            }
                            else if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_REQ1);
                            }
                            else if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQ1);
                            }
                            else {
                                iConnectionState = SoftPhoneApplication.cREGISTERED;
                                changeDisplay(-1);
                            }
                        }
                    }
                }
            }
        }
    }

    /*******************************************************************
     * Timer to open settings once the settings check is done
     ******************************************************************/

    private class OpenSettingsTask extends TimerTask {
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
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, GET_SETTINGS);
                    }
                    else {

                        // While the settings check is still running, this task re-posts itself
                        // every 300 ms. Removing it first keeps at most one copy pending.
                        if (mHandler != null && openSettingsTask != null) {
                            mHandler.removeCallbacks(openSettingsTask);
                            mHandler.postDelayed(openSettingsTask, 300);
                        }
                    }
                }
            });
        }
    }

    /*********************************************************************************************
     *   Timer to attach the activity to the dialog
     ********************************************************************************************/

    // hands the activity to the dialog, retrying until the phone service has started
    private class DialogSetupTask  extends TimerTask {

        @Override
        public void run() {

            // === Set / reset activity ===

            if (softphoneDialog != null && softphoneActivity != null) {
                // The dialog is given the activity on every run, before the retry check.
                softphoneDialog.setDialogActivity(softphoneActivity);
            }

            // === Restart this timer if dialog object invalid ===

            if (!(SoftPhoneApplication.getAppContext().startPhoneService() &&
                    softphoneDialog != null &&
                    softphoneActivity != null))  {
                if (mHandler != null && dialogSetupTask != null) {
                    mHandler.removeCallbacks(dialogSetupTask) ;
                    mHandler.postDelayed(dialogSetupTask, 500);
                }
            }
        }
    }

    /*********************************************************************************************
     *   Timer to dial voicemail at startup
     ********************************************************************************************/

    private class StartupVoicemailTask  extends TimerTask {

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
                    if (mHandler != null && startupVoicemailTask != null) {
                        mHandler.removeCallbacks(startupVoicemailTask) ;
                        mHandler.postDelayed(startupVoicemailTask, 500);
                    }
                }
                else {
                    // On giving up, the display is reset to -1 and a display change is scheduled
                    // after 120 ms. This happens only if the display was not already -1.
                    if (iLastDisplay != -1) {
                        iLastDisplay = -1;
                        if (mHandler != null && changeDisplayTask != null) {
                            mHandler.removeCallbacks(changeDisplayTask) ;
                            mHandler.postDelayed(changeDisplayTask, 120);
                        }
                    }
                }
            }
        }
    }
}
