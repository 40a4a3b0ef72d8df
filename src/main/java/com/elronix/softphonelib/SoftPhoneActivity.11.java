package com.elronix.softphonelib;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.SeekBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import dialog.SoftphoneDialog;
import java.util.TimerTask;

public class SoftPhoneActivity extends AppCompatActivity implements Displayable, GestureDetector.OnGestureListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener
{
    private class SoftphoneApi
    {
        void doCommand(int MessageId)
        {
            context.getPackageManager();

            if (SoftPhoneApplication.bLog2)
                Log.e("SoftPhoneActivity", "doCommand " + MessageId);

            final byte[] l_doCommandWParameter = {99, (byte)MessageId };

            sendApiCommand(l_doCommandWParameter);
        }
    }

    public static PowerManager.WakeLock wakeWl = null;
    public static PowerManager.WakeLock wake2Wl = null;
    public static int wakeWlType = 0;
    public static int wakeWlCount = 5;

    private static Handler mHandler;
    public static TimerTask timerTask8;
    public static int iLastDisplay = -1;
    public static boolean bStartupRecents = false;
    public static int iStartupVoicemail = 0;
    private Context context;
    public static boolean bForeground = false;
    private String[] wakeString;
    public static String sessionUrl = null;
    public static String sDialStr;
    static SoftphoneDialog dialog_2;
    static SoftphoneApi dialog1;
    static ViewPager pager;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    static PowerManager pm = null;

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
                        wakeWl_acquire(2);
                    }
                    else if (msg.contains("cause=4"))
                    {
                        wakeWl_acquire(1);

                        if (!SoftPhoneApplication.bStartupAnswer && !SoftPhoneApplication.bStartupDecline)
                        {
                            if (iLastDisplay == R.layout.calling_waiting)
                            {
                                if (SoftphoneDialog.apps != null)
                                {
                                    if (wakeWlType == 2 && SoftphoneDialog.apps.GetState(SoftphoneDialog.iCurrentApp) == 0 && wakeWlCount > 3)    // lower wakelock count
                                        wakeWlCount = 3;

                                    if (SoftphoneDialog.apps.GetState(SoftphoneDialog.iCurrentApp) == 0)
                                        changeDisplay(-1);
                                }
                                else
                                {
                                    if (wakeWlType == 2 && wakeWlCount > 3)    // lower wakelock count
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
                        wakeWl_acquire(1);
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
                    dialog1.doCommand(104);
                }
                else if (msg.contains("Negative"))
                {
                    dialog1.doCommand(105);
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

                        if (dialog1 != null && SoftphoneDialog.apps != null)
                            if (SoftphoneDialog.apps.GetState(SoftphoneDialog.iCurrentApp) == 7)
                            {
                                SoftPhoneApplication.bStartupAnswer = false;
                                dialog1.doCommand(16);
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
                        if (dialog1 != null && SoftphoneDialog.apps != null)
                            if (SoftphoneDialog.apps.GetState(SoftphoneDialog.iCurrentApp) == 7)
                            {
                                dialog1.doCommand(18);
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

                    if (SoftPhoneApplication.bRinging && dialog1 != null)
                        dialog1.doCommand(119);
                }

                wakeWl_acquire(2);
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
                case 0:
                    Log.e("SoftPhoneActivity", "wakeWl_acquire noWL");
                    DBG_LOG("wakeWl_acquire noWL" + "\n");
                    break;
                case 1:
                    Log.e("SoftPhoneActivity", "wakeWl_acquire partialWL");
                    DBG_LOG("wakeWl_acquire partialWL" + "\n");
                    break;
                case 2:
                    Log.e("SoftPhoneActivity", "wakeWl_acquire full");
                    DBG_LOG("wakeWl_acquire full" + "\n");
                    break;
                case 3:
                    Log.e("SoftPhoneActivity", "wakeWl_acquire ringWL");
                    DBG_LOG("wakeWl_acquire ringWL" + "\n");
                    break;
                case 4:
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
                case 4:
                    wakeWlCount = 0;
                    breakKeyguard(4);
                    break;
                case 3:
                    wakeWlCount = 0;
                    breakKeyguard(3);
                    break;
                case 2:
                    wakeWlCount = 10;
                    breakKeyguard(2);
                    break;
                case 1:
                    wakeWlCount = 6;
                    breakKeyguard(1);
                    break;
                default:
                    Log.e("SoftPhoneActivity", "Error: invalid wakelock type " + level);
                    break;
            }
            return;
        }

        if (wakeWl != null && wakeWlType < level && wakeWlType < 4)   // a call wakelock is never replaced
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
                case 1:
                {
                    breakKeyguard(1);
                    wakeWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "amiba:part");
                    wakeWl.acquire();
                    wakeWlType = 1;
                    wakeWlCount = 6;
                    break;
                }
                case 2:
                {
                    breakKeyguard(2);
                    wakeWl = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "amiba:full");
                    wakeWl.acquire();
                    wakeWlType = 2;
                    wakeWlCount = 10;
                    break;
                }
                case 3:
                {
                    breakKeyguard(3);
                    wakeWl = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "amiba:wake1");
                    wakeWl.acquire();
                    wakeWlType = 3;
                    wakeWlCount = 0;
                    break;
                }
                case 4:
                {
                    if (wake2Wl == null)
                    {
                        wake2Wl = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "amiba:wake2");
                        wake2Wl.acquire();
                    }
                    breakKeyguard(4);
                    wakeWl = pm.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), "amiba:wake1");
                    wakeWl.acquire();
                    wakeWlType = 4;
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

        if (dialog_2 != null)
        {
            if (SoftPhoneApplication.bLog)
            {
                Log.e("SoftPhoneActivity", "SET dialog in onStart Act");
                DBG_LOG("SET dialog in onStart Act" + "\n");
            }
            dialog_2.setDialogActivity(this);
            dialog_2.handleStart();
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

        if (dialog_2 != null)
        {
            dialog_2.handleRestart();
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

        if (dialog_2 != null)
            dialog_2.handleResume();

        runOnUiThread(new Runnable() { @Override public void run() { doDisplay(true); } });

        if (bStartupRecents)
        {
            if (pager != null)
            {
                pager.setCurrentItem(1);
                bStartupRecents = false;
                SoftphoneDialog.bClearMissedCalls = true;
            }
        }
        else if (iStartupVoicemail != 0)
        {
            changeDisplay(R.layout.calling_waiting);
            if (mHandler != null &&  timerTask8 != null)
            {
                mHandler.removeCallbacks(timerTask8);
                mHandler.postDelayed(timerTask8, 1000);
            }
        }
    }

    @Override
    public void onStop()
    {
        if (dialog_2 != null)
            dialog_2.handleStop();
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
        if (dialog_2 != null)
            dialog_2.handlePause();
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
}
