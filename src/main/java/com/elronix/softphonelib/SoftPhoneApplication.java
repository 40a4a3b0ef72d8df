/*
 * Holds process-wide softphone state in static fields and connects Android system events to the
 * call engine. onCreate runs once per process: it stores the singleton, takes a partial wake lock,
 * loads preferences and logging flags, registers receivers for phone-state, Bluetooth and
 * connectivity broadcasts, reads the current GSM call state and enqueues a periodic worker. The
 * receivers turn broadcasts into changes on the static flags and into calls on the
 * SoftPhoneActivity and SoftphoneDialog supplied through setActivity and setDialog; while those
 * are null, the receivers skip the calls. Preference getters and setters wrap fixed keys, and
 * onSharedPreferenceChanged turns each stored change into SoftphoneDialog flags or an activity
 * refresh.
 */
package com.elronix.softphonelib;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialog.SoftphoneDialog;

import java.util.concurrent.TimeUnit;

/**
 * The instance registers itself as its own preference listener in onCreate, so every key written
 * by the setters below also passes through onSharedPreferenceChanged.
 */
public class SoftPhoneApplication extends Application  implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Used both in the intent filter and in the action comparison in MyBroadcastReceiver, so the
	 * two always match.
	 */
	private static final String PHONE_STATE_INTENT = "android.intent.action.PHONE_STATE";
    protected static final String TAG ="SoftPhoneApplication";
    private String appVersion = null;
    private Resources res;
    public static int registration_debug = 0;
    
    /**
     * Parallel arrays: entry n of registration_ip, registration_name and registration_pin together
     * describe one registration, so all three must keep the same length (six) and order.
     */
    public static String[] registration_ip =   {"pbx1.example", "pbx1.example", "pbx1.example", "192.168.1.77", "pbx2.example", "pbx3.example"};
    public static String[] registration_name = {"user1", "user2", "user3", "user4", "user5", "user6"};
    public static String[] registration_pin =  {"PIN_PLACEHOLDER_1", "PIN_PLACEHOLDER_1", "PIN_PLACEHOLDER_1", "PIN_PLACEHOLDER_1", "PIN_PLACEHOLDER_2", "PIN_PLACEHOLDER_3"};

    public static int iPingedReason = 0;
    public static final int cUNREGISTERED=0;
    public static final int cREGISTERED_WAITING=1;
    public static final int cPAID_WAITING=2;
    public static final int cLOGGEDIN=3;
    public static final int cPERMISSION=4;
    public static final int cREGISTERED=5;

    public static boolean bCheckGroups = true;
    public static boolean bCheckSettings = true;
    public static boolean bDND;

    public static boolean bPingedAlive = true;
    public static boolean bRinging = false;			// incoming ringer
    public static boolean bStartupAnswer = false;
    public static boolean bStartupDecline = false;
    public static String calledName = null;
    public static String calledNumber = null;
    
    public static boolean bActivityActive = false;		// soft phone is in front
    public static boolean bFocusAlive = false;			// soft phone has focus
    public static  boolean bPrefActive = false;

    public static String sTitle = null; 
    public static String sMyName = null; 
    public static String sMyExtn = null; 
    public static int iMyNewVM = 0; 
    public static boolean bNotifComplete = false;
    public static boolean bFirstStart = true;
    public static boolean bNotifIncomfire = false;
    
    public static final int NOTIFICATION_ID = 10;
    public static final int NOTIFICATION_REG_IDQ = 11;
    public static final int NOTIFICATION_MC_ID = 12;
    public static final int NOTIFICATION_VM_ID = 13;
    public static final int NOTIFICATION_WAIT_ID = 14;
    /**
     * Also sent as the int extra "NOTIFICATION_INCOMFIRE_ID" on action-less intents;
     * MyBroadcastReceiver rejects a ringing call when it finds this value.
     */
    public static final int NOTIFICATION_INCOMFIRE_ID = 15;
    public static final int NOTIFICATION_RESTART_ID = 16;
    	
	/**
	 * Set in onCreate and null before it, so getAppContext(), and getRingTone and showNotification
	 * that use it, need onCreate to have run.
	 */
	private static SoftPhoneApplication appContext = null;
    public SharedPreferences prefs = null;
    
    // What application is active
    public static SoftphoneDialog dialog = null;
    /**
     * Supplied through setActivity; each receiver path checks it for null before calling into the
     * activity.
     */
    private static SoftPhoneActivity softphoneAppActivity = null;

    private static final int GSM_RINGING    = 2;
    public static final int GSM_OFF_HOOK    = 1;
    public static final int GSM_IDLE        = 0;
    
    /**
     * Written by HandlePhoneStateBroadcast and read through gsmCallState(); onCreate seeds it from
     * TelephonyManager.getCallState().
     */
    public static int callState = GSM_IDLE;
    
    // Bluetooth state
    public static boolean bBlueScoConnected = false;
    public static boolean bBlueActive = false;
    
    // Logging level
    public static boolean bLog = true;					// active messages
    public static boolean bLog1 = false;
    public static boolean bLog2 = true;
    public static boolean bLog3 = false;
    public static boolean bLog4 = false;
    public static boolean bLog5 = false;
    public static boolean bRtpLog = true;
    public static boolean bRtpLog1 = false;

    public static int iEchoLevel = 0;
    public static boolean bPingDisplay = false;

    /**
     * Static, so the wake lock survives across instances and the null check in onCreate stops a
     * second lock from being created.
     */
    public static PowerManager powerPM = null;
    public static PowerManager.WakeLock powerWl = null;
    public static TelephonyManager telephonyManager = null;


    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	Log.e(TAG, "OnCreate carrier_commercial");
    	
		// Stored first so that getAppContext() already works for anything called later in
		// onCreate.
		appContext = this;
    	
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		crashlytics.setCrashlyticsCollectionEnabled(true);

    	// Setup a power lock
        if (powerWl == null) {
            powerPM = (PowerManager)getSystemService(Context.POWER_SERVICE);
            powerWl = powerPM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "amiba:power");  // keeps the CPU running
           powerWl.acquire();	// Always held
        }

        res = getResources();	
		
		sTitle = "";

		//set up preference manager
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// SharedPreferences keeps listeners only weakly, but the Application object lives as long
		// as the process, so this registration stays active.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		// We need to catch GSM RINGING IN and CALL STATE change
        IntentFilter bFilter = new IntentFilter();
        // One receiver instance serves all five filters; onReceive tells the events apart by the
        // action string.
        BroadcastReceiver broadcastReceiver = new MyBroadcastReceiver();

        bFilter.addAction(PHONE_STATE_INTENT);
        registerReceiver(broadcastReceiver, bFilter);

        // Lookout for Bluetooth events
		bFilter = new IntentFilter("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
		registerReceiver(broadcastReceiver, bFilter);
		
		bFilter = new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED");
		registerReceiver(broadcastReceiver, bFilter);
		
		bFilter = new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED");
		registerReceiver(broadcastReceiver, bFilter);
		
		bFilter = new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
		registerReceiver(broadcastReceiver, bFilter);
		
		// network change receiver
	    IntentFilter irNetwork = new IntentFilter();
		irNetwork.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Every connectivity broadcast only sets SoftphoneDialog.bNetworkChange; nothing in this
		// class clears it.
		registerReceiver(mIRNetwork,irNetwork);
				
		// Pickup current debugging level
	    getLoggingPref();

		// Pick up initial state of GSM
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		}

		if (telephonyManager != null) {
        	// getCallState() gives the call state at start-up, before the first PHONE_STATE
        	// broadcast arrives.
        	callState = telephonyManager.getCallState();
		}

		// periodic background work every 30 minutes
		PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(myWorker.class,
				30L,
				TimeUnit.MINUTES).build();
		// WorkManager runs myWorker about every 30 minutes, which is above its 15-minute minimum
		// period.
		WorkManager.getInstance(this).enqueue(periodicWorkRequest);

		Log.e(TAG, "exit OnCreate");
     }

    /**
     * Maps the EXTRA_STATE string onto callState; a missing or unknown state matches none of the
     * equals checks and leaves callState unchanged. When the GSM call goes idle, a softphone call
     * held during it is resumed: the current app is unqueued, the ring is started or stopped, the
     * activity switches to the active-call layout and a display update is flagged.
     */
    protected static void HandlePhoneStateBroadcast(Context context, Intent intent) {

    	String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
    	if (bLog2 || bLog3)
    		Log.e(TAG, "GSM call state " + state);
    	
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
        	callState = GSM_RINGING;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
        	callState = GSM_IDLE;
          	// Runs only when apps, dialog and activity are all set and GetAnyStates(-1, 7, true)
          	// reports true.
          	if (SoftphoneDialog.apps != null && dialog != null && softphoneAppActivity != null && SoftphoneDialog.apps.GetAnyStates(-1, 7, true)) {
				SoftphoneDialog.apps.SetQueued(SoftphoneDialog.iCurrentApp, false);
        		dialog.StartStopRing(new byte[]{ '1', 3, 2});
          		softphoneAppActivity.changeDisplay(R.layout.calling_active );		
				SoftphoneDialog.apps.SetDisplayUpdate(SoftphoneDialog.iCurrentApp, true);
        	}
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
        	callState = GSM_OFF_HOOK;
        }
    }

    
    /**
     * Checks only the TYPE_WIFI network; returns false both when there is no such network info and
     * when it is not connected.
     */
    public boolean IsWifiUp() {
    	ConnectivityManager conMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    	NetworkInfo[] netInfo = new NetworkInfo[2];
    	netInfo[0] = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	if (netInfo[0] != null && netInfo[0].isConnected())
    		return true;
    	return false;
    }
  
    public static int gsmCallState() {
    	return callState;
    }
    
    /**
     * Looks up a string resource by name at runtime after adding the "mds_" prefix, for example
     * "app_name" becomes "mds_app_name". getIdentifier returns 0 for an unknown name, and the
     * method then returns "".
     */
    public String getDistributorString(String supplied_key) {
    	
    	supplied_key = "mds_" + supplied_key;
    	int resId = res.getIdentifier(supplied_key, "string", getPackageName());
		String sReturn = "";
    	if (resId != 0) {
			sReturn = res.getString(resId); 
    	}

    	return sReturn;
    }
    
    // BroadcastReceiver to look after external broadcasts
	//
    public static class MyBroadcastReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {

	    	
	    	String action = intent.getAction();
	    	// An intent with no action is treated as a notification callback. getInt returns 0
	    	// when the extra is absent, so such an intent logs "unknownID 0".
	    	if (action == null) {
	    		Bundle extras = intent.getExtras();
	    		int index = extras.getInt("NOTIFICATION_INCOMFIRE_ID");
	    		if (index == NOTIFICATION_INCOMFIRE_ID) { 
	    			Log.e(TAG, "MyBroadcastReceiver NOTIFICATION_INCOMFIRE_ID");
	    			if (bRinging && softphoneAppActivity != null) {
     		    		softphoneAppActivity.rejectRing();
	    			}
	    		} else Log.e(TAG, "MyBroadcastReceiver unknownID " + index);
	    		
	       		return;
	    	}
	    	
	        // compareTo returning 0 means the strings are equal.
	        if (action.compareTo(PHONE_STATE_INTENT) == 0)	{
	        	
	        	Log.e(TAG, "MyBroadcastReceiver PHONE_STATE_INTENT");
	        	
			HandlePhoneStateBroadcast(context, intent);
	        	
	        } else if (action.compareTo("android.media.ACTION_SCO_AUDIO_STATE_UPDATED") == 0) {
	        	
	       // A missing extra gives -1 and falls to the default branch. The values 0, 1 and 2 are
	       // the platform's disconnected, connected and connecting SCO states, as the logs name
	       // them.
	       int	iState = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
	        	switch (iState) {
	        	case 0:
	        		Log.e(TAG, "SCO_AUDIO_STATE_DISCONNECTED");
			        // The stream restarts only on a real connected-to-disconnected change while an
			        // activity is set; the flag is cleared on either path.
			        if (softphoneAppActivity != null && bBlueScoConnected == true) {
			        	bBlueScoConnected = false;
				        softphoneAppActivity.restartStream();
			        } else bBlueScoConnected = false;
        		
		            break;
	        	case 1:
	        		Log.e(TAG, "SCO_AUDIO_STATE_CONNECTED");
			        // Set before restartStream so the restarted stream sees the SCO link as up.
			        bBlueScoConnected = true;
    			    if (softphoneAppActivity != null) {
    			    	softphoneAppActivity.restartStream();
    			    }
		            break;
	        	case 2:
	        		Log.e(TAG, "SCO_AUDIO_STATE_CONNECTING");
	        		break;
	        	default:
	        		Log.e(TAG, "Unhandled Audio SCO State = " + iState);
	        		break;
	        	}
	        	
	        	
	        } else if (action.compareTo("android.bluetooth.device.action.ACL_CONNECTED") == 0) {
	        	
	        	Log.e(TAG, "ACL_CONNECTED");
	            
	        } else if (action.compareTo("android.bluetooth.device.action.ACL_DISCONNECTED") == 0) {
	        	
	        	Log.e(TAG, "ACL_DISCONNECTED");
	            
	        } else if (action.compareTo("android.intent.action.BOOT_COMPLETED") == 0) {
	        	Log.e(TAG, "BOOT_COMPLETED");
	        	
	        	
	        } else {
	        	Log.e(TAG, "Unhandled MyBroadcastReceiver " + action);
	        }
	    }
	}

    // mIRNetwork broadcast receiver to handle network up/down
        
    private BroadcastReceiver mIRNetwork = new BroadcastReceiver() {
    	@Override
        public void onReceive(Context context, Intent intent) {
    		
    			// Always sets the flag; the intent's contents are not read.
    			SoftphoneDialog.bNetworkChange = true;
			}
    	};

    	
    // Preference handling. getXXX at start-up loads the prefs. setXXX/onSharedPreferenceChanged() used to update after user change
	//
	
	@Override
	public
	void onSharedPreferenceChanged(SharedPreferences sharedpreferences, String s) {		// preference change handler 
		
		int i;
		String sDNATime = null;
		
		// Filters the changed key in stages: suppression, then ignored keys, then the dna_time
		// range check, then routing to the activity.
		if (bLog) Log.e(TAG, "onSharedPreferenceChanged " + s + " " + "(" + SoftPhoneActivity.bSuppressSettings + ")");
		// While bSuppressSettings is true, every change is dropped. Only a change to "regpin"
		// clears the flag, so any key written after regpin in a batch is processed normally.
		if (SoftPhoneActivity.bSuppressSettings == true) {

			if (s.compareTo("regpin") == 0)
				SoftPhoneActivity.bSuppressSettings = false;
			return;
		}
		// These keys cause no action and never reach the activity refresh at the end;
		// setLoggingPref, setResCounter and setJitterMin write these same keys.
		if ((s.compareTo("blog")) == 0)								// don't respond to some "hidden" settings
			{
			return;
		} else if ((s.compareTo("blog1")) == 0)	{
			return;
		} else if ((s.compareTo("blog2")) == 0)	{
			return;
		} else if ((s.compareTo("blog3")) == 0)	{
			return;
		} else if ((s.compareTo("blog4")) == 0)	{
			return;
		} else if ((s.compareTo("blog5")) == 0)	{
			return;
		} else if ((s.compareTo("resCount")) == 0) {
			return;
		} else if ((s.compareTo("jitterMin")) == 0) {
			return;
		} else if ((s.compareTo("iecholevel")) == 0) {
			return;
		
		} else if ((s.compareTo("dna_time")) == 0) {
			
			// Clamps the stored delay to 5–180; a value that is not a number is reset to "30".
			// Example: "3" is rewritten as "5". That write fires the listener again, and 5 is in
			// range, so no further write follows. The key has no return, so it also reaches the
			// "dna_t" branch below.
			sDNATime = getDNATime();
			try {
				i = Integer.parseInt(sDNATime);			// check range
			}
			catch (Exception e) {
				Log.e(TAG, "caught integer exception");
				i = 30;
				setDNATime("30");
			}
			if (i < 5)
				setDNATime("5");
			else if (i > 180)
				setDNATime("180");
			
		} else if ((s.compareTo("CLI")) == 0) {						// handle CLI and DND settings
			// CLI and DND only raise SoftphoneDialog flags and skip the activity refresh.
			SoftphoneDialog.bSetCLI = true;
			return;
		} else if ((s.compareTo("DND")) == 0) {
			SoftphoneDialog.bSetDND = true;
			return;
			
		} else if ((s.compareTo("mds_registration_id")) == 0) {
			return;
		}
		
		// Only some prefixed keys refresh the activity. setDIVpref writes "div_setting", which
		// starts "div_" but not "div_d" and does nothing, and "div_dest", which triggers
		// divSettings. Any key without a listed prefix calls genSettings.
		if (softphoneAppActivity != null) {
			if (s.startsWith("div_")) {
				if (s.startsWith("div_d")) {
					SoftphoneDialog.bSetDivSettings = true;
					softphoneAppActivity.divSettings();
					}
				} else if (s.startsWith("dna_")) {
					if (s.startsWith("dna_d") || s.startsWith("dna_t")) {
						SoftphoneDialog.bSetDnaSettings = true;
						softphoneAppActivity.genSettings();
					}
				} else if (s.startsWith("dob_")) {
					if (s.startsWith("dob_d")) {
						SoftphoneDialog.bSetDobSettings = true;
						softphoneAppActivity.dobSettings();
					}
				} else softphoneAppActivity.genSettings();
		}
	}		

	public SharedPreferences getPrefs() {

		return prefs;
	}
	    
	public static SoftPhoneApplication getAppContext() {

	    return appContext;
	}

    /**
     * apply() updates the in-memory values at once and writes to disk in the background; the
     * listener also fires for this key.
     */
    public void setIpAddr1(String ip) {

    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("ipaddrs1", ip);
    	editor.apply();
    }

    public void setRegName(String ip) {

    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("regname", ip);
    	editor.apply();
    }

    /**
     * A change to "regpin" is the key that clears SoftPhoneActivity.bSuppressSettings in the
     * listener.
     */
    public void setRegPin(String ip) {
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("regpin", ip);
    	editor.apply();
    }
    
    public String getIpAddr1() {
    	return prefs.getString("ipaddrs1", "");
    }

    public String getRegName() {
    	return prefs.getString("regname", "");
    }
    
    public String getRegPin() {
    	return prefs.getString("regpin", "");
    }
   
    
    public String getRingDest1() {
    	// Default is "0", while ringdest2 defaults to "".
    	return prefs.getString("ringdest1", "0");
    }

    public String getRingDest2() {
    	return prefs.getString("ringdest2", "");
    }
    
    /**
     * Called from onCreate after prefs is assigned. The defaults here override the field
     * initializers; for example bLog2 starts as true but becomes false unless "blog2" has been
     * stored.
     */
    public void getLoggingPref() {
    	
    	bLog = prefs.getBoolean("blog", true);
    	bLog1 = prefs.getBoolean("blog1", false);
    	bLog2 = prefs.getBoolean("blog2", false);
    	bLog3 = prefs.getBoolean("blog3", false);
    	bLog4 = prefs.getBoolean("blog4", false);
    	bLog5 = prefs.getBoolean("blog5", false);
		bRtpLog = bLog;												// RTP logging follows main logging level
		
		iEchoLevel = prefs.getInt("iecholevel", 0);
    }

    public SoftphoneDialog getDialog() {
    	return dialog;
    }
    
    public static void setActivity(SoftPhoneActivity sa) {
    	
    	softphoneAppActivity = sa;
    }
    
    public void setDialog(SoftphoneDialog sd) {
    	dialog = sd;
    }
    
    public String getAppVersion() {
    	return appVersion;
    }
    
    public void setAppVersion(String av) {
    	appVersion = av;
    }
    
	public boolean getCLI() {
    	return prefs.getBoolean("CLI", true);
	}

	/**
	 * Also caches the value in the static bDND as a side effect.
	 */
	public boolean getDND() {
        bDND = prefs.getBoolean("DND", false);
    	return bDND;
	}
	
	public String getInternationalCode() {										// falls back to the built-in value when none is set
		
		if (SoftphoneDialog.sInternational == null)
			return res.getString(R.string.mds_international_access_code);
		else
			return SoftphoneDialog.sInternational;
	}

	/**
	 * Same pattern as getInternationalCode: the SoftphoneDialog value when it is non-null,
	 * otherwise the bundled resource.
	 */
	public String getNationalCode() {
		
		if (SoftphoneDialog.sNational == null)
			return res.getString(R.string.mds_national_access_code);
		else
			return SoftphoneDialog.sNational;
	}

	public String getCountryCode() {
		
		if (SoftphoneDialog.sCountry == null)
			return res.getString(R.string.mds_country_code);
		else
			return SoftphoneDialog.sCountry;
	}
	
	public String getAreaCode() {
		
		if (SoftphoneDialog.sArea == null)
			return res.getString(R.string.mds_area_code);
		else
			return SoftphoneDialog.sArea;
	}
	
	public String getLineAccessCode() {
		
		if (SoftphoneDialog.sExtLine == null)
			return res.getString(R.string.mds_line_access_code);
		else
			return SoftphoneDialog.sExtLine;
	}
	
	/**
	 * Both keys are written in one apply, but the listener is called once for each key.
	 */
	public void setDIVpref(String setting, String dest) {
		
	    if (bLog || bLog4) Log.e(TAG, "setDIV " + setting + " " + dest);
	    
		SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("div_setting", setting);
    	editor.putString("div_dest", dest);
    	editor.apply();
	}

	public String getDIVSetting() {
	
		return prefs.getString("div_setting", "0");
	}

	public String getDIVDest() {

		return prefs.getString("div_dest", "disabled");
	}

	public void setDNApref(String setting, String dest) {
		
	    if (bLog || bLog4) Log.e(TAG, "setDNApref " + setting + " " + dest);
	    
		SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("dna_setting", setting);
    	editor.putString("dna_dest", dest);
    	editor.apply();
	}

	/**
	 * Also used by onSharedPreferenceChanged to write back a clamped or default delay.
	 */
	public void setDNATime(String time) {
		
	    if (bLog || bLog4) Log.e(TAG, "setDNATime " + time);
	    
		SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("dna_time", time);
    	editor.apply();
	}

	public String getDNASetting() {

		return prefs.getString("dna_setting", "0");
	}

	public String getDNADest() {

		return prefs.getString("dna_dest", "Disabled");
	}

	public String getDNATime() {
		
		return prefs.getString("dna_time", "30");
	}
	
	public void setDOBpref(String setting, String dest) {
		
	    if (bLog || bLog4) Log.e(TAG, "setDOBpref " + setting + " " + dest);
		
		SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("dob_setting", setting);
    	editor.putString("dob_dest", dest);
    	editor.apply();
	}

	public String getDOBSetting() {
		
		return prefs.getString("dob_setting", "0");
	}

	public String getDOBDest() {

		return prefs.getString("dob_dest", "Disabled");
	}
	
	/**
	 * The listener ignores every key written here, so saving logging levels triggers no settings
	 * refresh.
	 */
	public void setLoggingPref() {
		
		SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("blog", bLog);
    	editor.putBoolean("blog1", bLog1);
    	editor.putBoolean("blog2", bLog2);
    	editor.putBoolean("blog3", bLog3);
    	editor.putBoolean("blog4", bLog4);
    	editor.putBoolean("blog5", bLog5);
    	editor.putInt("iecholevel", iEchoLevel);
    	editor.apply();
	}
	
	public void setCLI(boolean val) {

		SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("CLI", val);
    	editor.apply();
	}
	
	/**
	 * Updates the bDND cache along with the stored value; the stored change makes the listener set
	 * SoftphoneDialog.bSetDND.
	 */
	public void setDND(boolean val) {

		SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("DND", val);
    	editor.apply();
    	bDND = val;
	}
	
	public void setRingTone(String s) {
		
		SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("ringTone", s);
    	editor.apply();
	}
	
	public String getRingTone() {

		String packageName = SoftPhoneApplication.getAppContext().getPackageName();
    	return prefs.getString("ringTone", "android.resource://" + packageName + "/" + R.raw.softlite);		//ringtone
	}
	
	public void setResCounter(int val) {

		SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt("resCount", val);
    	editor.apply();
	}
	
	public int getResCounter() {

    	// Default 0; the listener ignores changes to this key.
    	return prefs.getInt("resCount", 0);
	}
	
	public void setJitterMin(int val) {

		SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt("jitterMin", val);
    	editor.apply();
	}
	
	public int getJitterMin() {

    	// Default 6 when no value is stored.
    	return prefs.getInt("jitterMin", 6);
	}
	
	// Notification
	
	public void showNotification(String contentText) {
		
    	// Starts ActiveCallService with the title and text as extras. An IllegalStateException
    	// from startService is logged and not passed on, so the caller gets no sign of failure.
    	CharSequence contentTitle =  SoftPhoneApplication.getAppContext().getDistributorString("app_name");
    	try {
    		Intent aSIntent = new Intent();
    		aSIntent.setClassName(this.getPackageName(),"com.elronix.softphonelib.ActiveCallService");								// Service Intent
    		aSIntent.putExtra("contentTitle", contentTitle);
    		aSIntent.putExtra("contentText", contentText);
    		startService(aSIntent);
    	}
		catch (IllegalStateException ex) {

    		Log.e(TAG, "showNotif fail " + ex); 
    	}    	    
	}

	public void hideNotification() {

    	try {
    		Intent aSIntent = new Intent();
    		aSIntent.setClassName(this.getPackageName(),"com.elronix.softphonelib.ActiveCallService");								// Service Intent
    		// Stops ActiveCallService by its class name; a failure is only logged.
    		stopService(aSIntent);
    	}
		catch (IllegalStateException ex) {
    		Log.e(TAG, "hideNotif fail " + ex);
    	}    
	}
	
	// SoftPhoneService starter - uses setClassName()
	
	static boolean startServ = false;
	/**
	 * The static startServ guard makes repeat calls do nothing and return true. It is set only
	 * after startService succeeds, so a failed start returns false and a later call tries again.
	 */
	public boolean startPhoneService() {
		
		if (startServ == false) {
			try {
				Intent theIntent = new Intent();
	            theIntent.setClassName(this.getPackageName(),"com.elronix.softphonelib.SoftPhoneService");						// Service Intent
	            startService(theIntent);
		     }
			catch (IllegalStateException ex) {
				Log.e(TAG, "Service Start Fail " + ex);
				return false;
			}
			startServ = true;
		}
		return true;
	}
	
	public void stopPhoneService() {
		
		if (startServ == true) {
			// The guard is cleared before stopService, so a later startPhoneService starts the
			// service again.
			startServ = false;
        	Intent theIntent = new Intent();
        	theIntent.setClassName(this.getPackageName(),"com.elronix.softphonelib.SoftPhoneService");						// Service Intent
        	stopService(theIntent);

		}
	}
	
	public boolean getVibrate() {
		
		// Always returns true; no preference is read.
		return true;
	}	
}
