package com.elronix.softphonelib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import dialog.SoftphoneDialog;
import java.util.TimerTask;

public class SoftPhoneActivity extends AppCompatActivity implements Displayable, GestureDetector.OnGestureListener,
        SensorEventListener, View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener {
	@SuppressWarnings("unused")
	private Context context; // app context
	private SoftPhoneApplication app; // softphone app
	
	@SuppressWarnings({ "static-access", "deprecation" })
	private static Handler mHandler;                // a timer handler to kick off restarts    
		
	static SoftphoneApi dialog1;                    // main api object
	public static TimerTask timerTask1;             // timer task to kick off restarts    
	public static int iConnectionState = 0;
	static SoftphoneDialog dialog_2;				// link variable to allow direct communication with UI
	public AsYouTypeFormatter aytf = null; 
	
	public long val = 0;
	// code is not re-entrant
	public long tempVal;
	public long rnum;
	public long provServerId;

	/*
	 * These functions are required to satisfy the listener interfaces and do nothing.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {return false;}
		
	public void onLongPress(MotionEvent e) {}
	/**
	 * Wraps the command channel to the softphone engine.
	 */
	private class SoftphoneApi{
		// perform a 2 byte command
		void doCommand(int param)
		{
			context.getPackageManager();
			if(SoftPhoneApplication.bLog2) 
				Log.e("SoftPhoneActivity", "doCommand "+param);
			// A command is 'c' plus one byte, so only the low 8 bits of param are sent.
			byte[] msg = {'c',(byte)param};
			sendApiCommand(msg);			
		}
	};
	
	/**
	 * On gaining focus, this clears the incoming-call notifications and restarts ringing if a call
	 * is still ringing. It then runs timerTask1 again after 1 s. On losing focus, it drops any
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
                        if(dialog1 != null)
                        {  
                           dialog1.doCommand(0x77);  // restart ringing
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

    		if(mHandler != null && timerTask1 != null)
    		{
    			// Remove first so that repeated focus changes leave only one pending run.
    			mHandler.removeCallbacks(timerTask1);
    			mHandler.postDelayed(timerTask1, 1000L);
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
    		if(mHandler != null && timerTask1 != null)
    		{
    			mHandler.removeCallbacks(timerTask1);
    		}
        }
        // The dialog is re-linked on every focus change, but started only on gain.
        if(dialog_2 != null)
        {
        	dialog_2.setDialogActivity(this);
        	if(hasFocus)
        		dialog_2.handleStart();
        }
    }	   	

	/**
	 * 0, 1 and unknown values clear the wake flags; 2 and 3 set all of them; 4 keeps the screen on
	 * without turning it on. Window flags are changed on the UI thread.
	 */
	public void breakKeyguard(int param)
	{
		if(SoftPhoneApplication.bLog||SoftPhoneApplication.bLog3)
		{
			switch(param)
			{
			case 0: // strip keyguard and allow kbd
		        Log.e("SoftPhoneActivity","breakKeyguard noWL");
		        DBG_LOG("breakKeyguard noWL\n");
				break;
			case 1: // partial WL
		        Log.e("SoftPhoneActivity","breakKeyguard partialWL");
		        DBG_LOG("breakKeyguard partialWL\n");
				break;
			case 2: // full wl
		        Log.e("SoftPhoneActivity","breakKeyguard full");
		        DBG_LOG("breakKeyguard full\n");
				break;
			case 3: // ring wl
		        Log.e("SoftPhoneActivity","breakKeyguard ringWL");
		        DBG_LOG("breakKeyguard ringWL\n");
				break;
			case 4: // call wl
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
		case 0: // strip keyguard and allow kbd

		case 1: // partial WL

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
			
		case 2: // full
		case 3: // ring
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
		case 4: // in call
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
    
    static char b32_enc[] = {'A','B','C','D','E','F','G','H','J','K','L','M','N','P','Q','R','S','T','U','V','W','X','Y','Z','2','3','4','5','6','7','8','9'};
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
    public static int rivNum = 6;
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
	   	     	       Toast toast = Toast.makeText(this, geoc.getDescriptionForValidNumber(numberProto, java.util.Locale.getDefault()), Toast.LENGTH_SHORT);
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
     * Both commands do nothing while dialog1 is null.
     */
    public void rejectRing(){if(dialog1 != null) { dialog1.doCommand(18);} }
    public void restartStream(){if(dialog1 != null) { dialog1.doCommand(118);} }

    /**
     * Only runs on API 29 and up, in connection state 5, and when GetAllStates allows it. All
     * three restrictions are logged. Only the first that applies is offered to the user, in this
     * order: background, background data, battery optimisation.
     */
    public void checkBattery()
    {
    	if(Build.VERSION.SDK_INT <= 28) return;
    	if(iConnectionState != 5) return;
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
				if(dialog_2 != null) dialog_2.DBG_LOG("BATT - BackgroundRestricted\n");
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
				if(dialog_2 != null) dialog_2.DBG_LOG("BATT - checkBackgroundRestricted\n");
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
				if(dialog_2 != null) dialog_2.DBG_LOG("BATT - Optimisation\n");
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
}
