package com.elronix.softphonelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.neovisionaries.ws.client.WebSocket;

import dialog.SoftphoneDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.TimerTask;

public class SoftPhoneActivity extends AppCompatActivity  implements  Displayable, GestureDetector.OnGestureListener, SensorEventListener,
        View.OnClickListener, View.OnLongClickListener,SeekBar.OnSeekBarChangeListener
{
    public static boolean bLoudspeaker;
    public static boolean bNormalExit;
    public static boolean bSamsung;
    public static boolean bSearchUse;
    public static boolean bSearchCon;
    public static boolean bCheckDelete;
    public static boolean	bReconnecting;
    public static boolean soundInit;
    public static boolean bStartupRecents;
    public static boolean bSuppressSettings;   
    public static boolean bForeground;

    public static String sDialStr;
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
    private static boolean	bKeyboardOpened;
    private static boolean	bRefreshPosition;

    private SoftPhoneApplication app;
	private Context context;
    private static int iInstances;
    // index of the primary pager page
    public static int iPagerPrimaryPosition;
    
    public static EditText et;
    private static EditText mSearchEt;
    public static int displayHeight;
    private static View activityRootView;
    
    private SensorManager mSensorManager;
    private Sensor mProximity;
    
    public static String linestr1="";
    public static String linestr2="";
    public AsYouTypeFormatter aytf = null;
    boolean slidePermission=false;
    boolean firstCheck=false;
    
    final int CMD_MSG_UPDATE_LCD = 0x0012;
    final int CMD_MSG_UPDATE_LED_CADENCE = 0x0021;
    private static boolean bWebView;
    
    /**
     * The value starts at zero, so any division by this ratio must wait until it has been set.
     */
    private float heightRatio=(float) 0;
    private int scrollState=1;
    private SharedPreferences preferences = null;
    private boolean screenOn=true;
    private static Handler mHandler;

    static TextView tv5a, tv5b, tv6a, tv6b;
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
    private static SQLiteDatabase database;
    private static SpeedDialHelper dbHelper;
    private static String[] allColumns = {"_id", "name", "number", "authkey"};
    public static CommandBuffer commandBuffer;
    public static ArrayList<SpeedDial> speedDials;
    public static Toolbar myToolbar;
    static SlidingTabLayout tabs;
    static ViewPager pager;
    public static ArrayList<RecentCall> recentActCalls=null;
    public static ArrayList<spgDevices> spgdevices=null;
    public static String sGenerator=null;
    public static int iConnectionState = 0;                // the state of the connection
    public static int iLastDisplay = -1;
    public static int iLastView = -1;
    static ViewPagerAdapter adapter;
    public static String sessionUrl=null;
    
    private static WebView myWebView=null;
    public static int memoryClass=0;
    public static int memoryLimit=148;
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
	
	RequestQueue ReqQueue=null;
	
	private static GestureDetector gestureDetector;
	
	String reqURL=null;
	String altReqURL=null;
	String altReqPair=null;
	public static SoftPhoneActivity softphoneActivity;
	
	static Float dialledDigitOriginalSize;
	/**
	 * The chained assignment sets both sizes to 34f. The original size is the fixed baseline, and
	 * the dynamic size is the one that is allowed to change.
	 */
	static Float dialledDigitDynamicSize=dialledDigitOriginalSize=34f;
	
	public static Button vbutton;
	public static int iStartupVoicemail;
    private static String lastNumber;
    private static String lastUri;
    private static String lastLocalContactName;
    private static RoundedImageView lastRiv;
    public static boolean bRecentAdapterCleared=true;
    public static TimerTask timerTask1;
    public static TimerTask timerTask4;
    public static TimerTask timerTask10;
    public static TimerTask timerTask11;
    private static TimerTask timerTask2;
    private static TimerTask timerTask3;
    private static TimerTask timerTask5;
	private static TimerTask timerTask7;
    public static TimerTask timerTask8;
    private static TimerTask timerTask9;

	static SoftPhoneActivity.SoftphoneApi dialog1;
	static SoftphoneDialog dialog_2;
	
	// base32 alphabet without I and O
	static char b32_enc[] = {'A','B','C','D','E','F','G','H','J','K','L','M','N','P','Q','R','S','T','U','V','W','X','Y','Z','2','3','4','5','6','7','8','9'};
	long lTime0;

    // pairs of ST7066 (ROM 0B) LCD character codes and their Unicode code points
    int[][] ST7066_0B_to_UTF8 = {{129, 252}, {130, 233}, {131, 226}, {132, 228}, {133, 224}, {134, 229},
            {136, 234}, {137, 235}, {138, 232}, {139, 239}, {140, 238}, {141, 236}, {142, 196}, {143, 197},
            {144, 201}, {145, 230}, {146, 198}, {147, 244}, {148, 246}, {149, 242}, {150, 251}, {151, 249},
            {152, 255}, {153, 214}, {154, 220}, {155, 241}, {156, 209}, {160, 225}, {161, 237}, {162, 243},
            {163, 250}, {170, 195}, {171, 227}, {172, 213}, {173, 245}, {174, 216}, {175, 248}, {178, 176},
            {224, 223}};
    public long val=0L;
    public long tempVal=0L;
    public long rnum=0L;
    public long provServerId=0L;

    private SoftPhoneActivity.MyPhoneStateListener phoneListener;
	    
	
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
 
}
