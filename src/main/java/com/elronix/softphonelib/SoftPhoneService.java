/*
 * Runs the softphone as an Android started service. onCreate builds the SoftphoneDialog and shares
 * it with the application and the activity. On API 23 and later it also watches audio devices, and
 * each device change rescans outputs and inputs into SoftphoneDialog's static id fields, stops any
 * active Bluetooth SCO link and pauses the native streams. The first onStartCommand of an instance
 * starts the dialog's automatic connection, creates any missing notification channels on API 26
 * and later, and clears the registration notification. Public change methods post or cancel the
 * missed-call, voicemail and no-WiFi/registration notifications, whose builders, counts and posted
 * notification live in static fields shared by every instance in the process.
 */
package com.elronix.softphonelib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import dialog.SoftphoneDialog;

public class SoftPhoneService extends Service {

    /**
     * Created in onCreate and handed to the application and to SoftPhoneActivity's static field,
     * so all three share one instance; onStartCommand and onDestroy call into it and rely on
     * onCreate having run first.
     */
    SoftphoneDialog softphoneDialog = null;
    private AudioManager mAudioManager;
    private NotificationManager mNotificationManager;
    private AudioDeviceCallback mDeviceCallback;

    private boolean bServiceStarted = false;
    private static final String TAG = "SoftPhoneService";

    /**
     * Upper bound for the device types scanDevices accepts: 25 is the number of names in typeStr,
     * so types 0 to 24 go through the switch and any other value is only logged.
     */
    private int maxTypeStr = 25;

    /**
     * Last missed-call count that was posted. displayMissedCallNotification reposts only when the
     * new count differs from it, and resets it to 0 when it cancels.
     */
    private static long MCMissedCalls;
   /**
    * Voicemail counterpart of MCMissedCalls, kept by displayVoiceMailNotification in the same way.
    */
   private static long VMVoiceMails;
    /**
     * Each builder is created on the first nonzero count and dropped on a zero count. A null
     * builder therefore marks the first post, which is the only time the tap intent is attached.
     */
    private static NotificationCompat.Builder mMCBuilder;
    private static NotificationCompat.Builder mVMBuilder;

    private static final String[] typeStr = {"TYPE_UNKNOWN","TYPE_BUILTIN_EARPIECE","TYPE_BUILTIN_SPEAKER","TYPE_WIRED_HEADSET","TYPE_WIRED_HEADPHONES",
            "TYPE_LINE_ANALOG","TYPE_LINE_DIGITAL","TYPE_BLUETOOTH_SCO", "TYPE_BLUETOOTH_A2DP", "TYPE_HDMI", "TYPE_HDMI_ARC", "TYPE_USB_DEVICE",
            "TYPE_USB_ACCESSORY","TYPE_DOCK","TYPE_FM","TYPE_BUILTIN_MIC","TYPE_FM_TUNER","TYPE_TV_TUNER","TYPE_TELEPHONY","TYPE_AUX_LINE",
            "TYPE_IP","TYPE_BUS","TYPE_USB_HEADSET","TYPE_HEARING_AID","TYPE_BUILTIN_SPEAKER_SAFE"};

    /**
     * Non-null while a no-WiFi or registration-error notification is shown. displayNotification
     * uses it both to skip reposting and to decide whether a cancel is needed.
     */
    private static Notification connectedNotification;
    /**
     * One builder shared by both registration notices; it is cleared together with
     * connectedNotification on cancel.
     */
    private static NotificationCompat.Builder mLEDBuilder;


    public SoftPhoneService() {

    }

    /**
     * Returning null means clients can only start this service, never bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Declared native, so its body comes from a native library that must be loaded before the
     * first call, or an UnsatisfiedLinkError is thrown. It is called after each audio device add
     * or remove, once scanDevices has refreshed the device ids.
     */
    public native int pauseStreams();

    @Override
    public void onCreate() {

        Context ctx = getApplicationContext();

        // Built here because onStartCommand calls autoConnect and DBG_LOG on it; passSoftphone1
        // then gives the dialog a reference back to this service.
        softphoneDialog = new SoftphoneDialog(ctx);
        SoftPhoneApplication app = SoftPhoneApplication.getAppContext();
        app.setDialog(softphoneDialog);
        SoftPhoneActivity.softphoneDialog = softphoneDialog;
        softphoneDialog.passSoftphone1(this);
           mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (SoftPhoneApplication.bLog) {
            Log.e("SoftPhoneService", "service onCreate");
            softphoneDialog.DBG_LOG("service onCreate\n");
        }

        // Puts audio into normal, non-call mode when the service is created.
        mAudioManager.setMode(AudioManager.MODE_NORMAL);

        // Device callbacks exist only from API 23. Below that, no callback is registered,
        // mDeviceCallback stays null and onDestroy skips the unregister.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            // The callback is also stored in mDeviceCallback so onDestroy can unregister it; the
            // null handler makes the callbacks run on the main looper.
            mAudioManager.registerAudioDeviceCallback(mDeviceCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    // Rescans first, so the device ids and bBlueScoConnected match the new device
                    // set before the Bluetooth link is dropped and the streams are paused.
                    scanDevices();
                    // Any device change ends an active SCO link. The flag is cleared first, and
                    // setBluetoothScoOn(false) still runs if stopBluetoothSco throws a
                    // NullPointerException.
                    if (SoftPhoneApplication.bBlueActive ) {
                        SoftPhoneApplication.bBlueActive = false;
                        Log.e("SoftPhoneService", "BT stop");
                        try {
                            mAudioManager.stopBluetoothSco();
                        } catch (NullPointerException e) {
                            Log.e("SoftPhoneService", "BT stop exception");
                        }
                        mAudioManager.setBluetoothScoOn(false);
                    }

                    pauseStreams();
                    // Raises SoftphoneDialog's static bDevDisplay flag after every device change.
                    SoftphoneDialog.bDevDisplay = true;
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    // Repeats the steps of onAudioDevicesAdded, so removing a device triggers the
                    // same rescan, SCO stop and stream pause.
                    scanDevices();
                    if (SoftPhoneApplication.bBlueActive ) {
                        SoftPhoneApplication.bBlueActive = false;
                        Log.e("SoftPhoneService", "BT stop");
                        try {
                            mAudioManager.stopBluetoothSco();
                        } catch (NullPointerException e) {
                            Log.e("SoftPhoneService", "BT stop exception");
                        }
                        mAudioManager.setBluetoothScoOn(false);
                    }

                    pauseStreams();
                    SoftphoneDialog.bDevDisplay = true;
                }
            }, null);

        }
    }


    /**
     * Rebuilds SoftphoneDialog's static device ids from scratch. Every id is first set to -1,
     * meaning none, so a device that has gone away does not keep its old id; then outputs and
     * inputs are read. Below API 23 nothing is read and all ids stay -1. bBlueScoConnected is
     * recomputed the same way and ends true only if an SCO output or input is found.
     */
    public void scanDevices() {
            SoftphoneDialog.audio1_out = -1;
            SoftphoneDialog.audio1_in = -1;
            SoftphoneDialog.audio2_out = -1;
            SoftphoneDialog.audio2_in = -1;
            SoftphoneDialog.blue_out = -1;
            SoftphoneDialog.blue_in = -1;
            SoftphoneDialog.head_out = -1;
            SoftphoneDialog.head_in = -1;

            SoftPhoneApplication.bBlueScoConnected = false;


            if (android.os.Build.VERSION.SDK_INT >= 23) {

                // Outputs: the earpiece fills audio1_out, the built-in speaker audio2_out, a wired
                // or USB headset head_out and an SCO device blue_out. When two devices match one
                // slot, the one listed later wins.
                AudioDeviceInfo[] outdevs = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                for (int i = 0; i < outdevs.length; i++) {

                    // Type values below 0 or from 25 upward skip the switch and are only logged
                    // with their id.
                    if ((outdevs[i].getType() < maxTypeStr) && (outdevs[i].getType() >= 0)) {
                        switch (outdevs[i].getType()) {
                            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                                SoftphoneDialog.audio1_out = outdevs[i].getId();
                                break;

                            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                                SoftphoneDialog.audio2_out = outdevs[i].getId();

                                break;

                            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                            case AudioDeviceInfo.TYPE_USB_DEVICE:
                            case AudioDeviceInfo.TYPE_USB_HEADSET:
                                SoftphoneDialog.head_out = outdevs[i].getId();

                                break;

                            // SCO has no break and falls into default, whose speaker-safe test is
                            // false for an SCO device, so nothing more changes.
                            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                                SoftphoneDialog.blue_out = outdevs[i].getId();
                                SoftPhoneApplication.bBlueScoConnected = true;
                            default:
                                // a safe speaker is used only when no built-in speaker was found
                                if ((outdevs[i].getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE) && (SoftphoneDialog.audio2_out == -1)) {
                                    SoftphoneDialog.audio2_out = outdevs[i].getId();
                                }
                                break;
                        }
                    } else {
                        Log.e("SoftPhoneService", "DevId " + outdevs[i].getId() + " Type " + outdevs[i].getType() + " unknown type");
                    }
                }


                // Without an earpiece the first output falls back to the speaker. For example, an
                // earpiece-less device with speaker id 3 ends with audio1_out = audio2_out = 3; if
                // neither device exists, both stay -1.
                if (SoftphoneDialog.audio1_out == -1) {
                    SoftphoneDialog.audio1_out = SoftphoneDialog.audio2_out;
                }


                // Inputs: the first built-in mic goes to audio1_in and each later one overwrites
                // audio2_in. With mics 10, 11 and 12 listed in that order, audio1_in is 10 and
                // audio2_in ends as 12.
                AudioDeviceInfo[] indevs = mAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
                for (int i = 0; i < indevs.length; i++) {
                    if ((indevs[i].getType() < maxTypeStr) && (indevs[i].getType() >= 0)) {
                        switch (indevs[i].getType()) {
                            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                                if (SoftphoneDialog.audio1_in == -1) {
                                    SoftphoneDialog.audio1_in = indevs[i].getId();
                                } else {
                                    SoftphoneDialog.audio2_in = indevs[i].getId();
                                }
                                break;

                            // An SCO input on its own also marks Bluetooth SCO as connected, even
                            // with no SCO output.
                            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:

                                SoftphoneDialog.blue_in = indevs[i].getId();
                                SoftPhoneApplication.bBlueScoConnected = true;
                                break;
                            // Wired and USB headsets share head_in; the fall-through into default
                            // only breaks.
                            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                            case AudioDeviceInfo.TYPE_USB_DEVICE:
                            case AudioDeviceInfo.TYPE_USB_HEADSET:
                                SoftphoneDialog.head_in = indevs[i].getId();
                            default:
                                break;
                        }
                    } else {
                        Log.e("SoftPhoneService", "DevId " + indevs[i].getId() + " Type " + indevs[i].getType() + " unknown type");
                    }
                }
            }

    }

    /**
     * Runs on every startService call, but the setup block runs once per instance because of
     * bServiceStarted; later calls only log and fetch the two managers again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (SoftPhoneApplication.bLog) {
            Log.e("SoftPhoneService", "SoftphoneService onStart " + bServiceStarted);
            softphoneDialog.DBG_LOG("SoftphoneService onStart " + bServiceStarted + "\n");
        }
        mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (!bServiceStarted) {
            bServiceStarted = true; // avoid multiple
            // Starts the dialog's automatic connection once, using the audio and notification
            // managers fetched just above.
            softphoneDialog.autoConnect(mAudioManager, mNotificationManager);
            // Notification channels
            if (android.os.Build.VERSION.SDK_INT >= 26) {

                // Channels exist only from API 26. Each channel is created only when
                // getNotificationChannel returns null, so an existing channel is left as it is and
                // the settings below apply only on first creation.
                NotificationManager nMgr = getSystemService(NotificationManager.class);

                // Default-importance channel that displayNotification uses for both the no-WiFi
                // and the registration-error notices.
                NotificationChannel mChannel = nMgr.getNotificationChannel("NOTIFICATION_REG_IDQ");
                if (mChannel == null) {
                    // The user-visible name of the channel.
                    CharSequence name = "Registration Notification";
                    // The user-visible description of the channel.
                    String description = "Notification to indicate a problem connecting/registering the app";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    mChannel = new NotificationChannel("NOTIFICATION_REG_IDQ", name, importance);
                    // Configure the notification channel.
                    mChannel.setDescription(description);
                    nMgr.createNotificationChannel(mChannel);
                    if (SoftPhoneApplication.bLog) {
                        Log.e("SoftPhoneService", "NOTIFICATION_REG_IDQ create");
                        softphoneDialog.DBG_LOG("NOTIFICATION_REG_IDQ create\n");
                    }
                }



                // single missed call/vm notification
                mChannel = nMgr.getNotificationChannel("NOTIFICATION_ONE_ID");
                // Default importance with the default sound, a cyan light and no vibration;
                // displayVoiceMailNotification picks it when the count is 1.
                if (mChannel == null) {
                    // The user-visible name of the channel.
                    CharSequence name = "Single Notification";
                    // The user-visible description of the channel.
                    String description = "Notification to indicate a single missed call or voicemail";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    mChannel = new NotificationChannel("NOTIFICATION_ONE_ID", name, importance);
                    // Configure the notification channel.
                    mChannel.setDescription(description);

                    mChannel.enableLights(true);
                    mChannel.enableVibration(false);

                    // Sets the notification light color for notifications posted to this
                    // channel, if the device supports this feature.
                    mChannel.setLightColor(Color.CYAN);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);


                    nMgr.createNotificationChannel(mChannel);
                    if (SoftPhoneApplication.bLog) {
                        Log.e("SoftPhoneService", "NOTIFICATION_ONE_ID create");
                        softphoneDialog.DBG_LOG("NOTIFICATION_ONE_ID create\n");
                    }
                }


                // multiple missed call/vm notification
                mChannel = nMgr.getNotificationChannel("NOTIFICATION_MANY_ID");
                // Like NOTIFICATION_ONE_ID but silent, with a magenta light. It is used for every
                // missed-call count and for voicemail counts other than 1.
                if (mChannel == null) {
                    // The user-visible name of the channel.
                    CharSequence name = "Many Notification";
                    // The user-visible description of the channel.
                    String description = "Notification to indicate more than one missed call or voicemail";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    mChannel = new NotificationChannel("NOTIFICATION_MANY_ID", name, importance);
                    // Configure the notification channel.
                    mChannel.setDescription(description);
                    mChannel.setSound(null, null);
                    mChannel.enableLights(true);
                    mChannel.enableVibration(false);

                    // Sets the notification light color for notifications posted to this
                    // channel, if the device supports this feature.
                    mChannel.setLightColor(Color.MAGENTA);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);


                    nMgr.createNotificationChannel(mChannel);
                    if (SoftPhoneApplication.bLog) {
                        Log.e("SoftPhoneService", "NOTIFICATION_MANY_ID create");
                        softphoneDialog.DBG_LOG("NOTIFICATION_MANY_ID create\n");
                    }
                }


                // High-importance ringing-call channel that vibrates but plays no sound.
                mChannel = nMgr.getNotificationChannel("NOTIFICATION_WAIT_ID");
                if (mChannel == null) {
                    // The user-visible name of the channel.
                    CharSequence name = "Waiting Notification";
                    // The user-visible description of the channel.
                    String description = "Notification to indicate ringing call";
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    mChannel = new NotificationChannel("NOTIFICATION_WAIT_ID", name, importance);
                    // Configure the notification channel.
                    mChannel.setDescription(description);
                    // no sound for this one
                    mChannel.setSound(null, null);
                    mChannel.enableVibration(true);

                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);


                    nMgr.createNotificationChannel(mChannel);
                    if (SoftPhoneApplication.bLog) {
                        Log.e("SoftPhoneService", "NOTIFICATION_WAIT_ID create");
                        softphoneDialog.DBG_LOG("NOTIFICATION_WAIT_ID create\n");
                    }
                }


                // Low importance, silent and without vibration, for an active call.
                mChannel = nMgr.getNotificationChannel("NOTIFICATION_ONCALL_ID");
                if (mChannel == null) {
                    // The user-visible name of the channel.
                    CharSequence name = "On-call Notification";
                    // The user-visible description of the channel.
                    String description = "Notification to indicate active call";
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    mChannel = new NotificationChannel("NOTIFICATION_ONCALL_ID", name, importance);
                    // Configure the notification channel.
                    mChannel.setDescription(description);
                    // no sound for this one
                    mChannel.setSound(null, null);
                    mChannel.enableVibration(false);

                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);


                    nMgr.createNotificationChannel(mChannel);
                    if (SoftPhoneApplication.bLog) {
                        Log.e("SoftPhoneService", "NOTIFICATION_ONCALL_ID create");
                        softphoneDialog.DBG_LOG("NOTIFICATION_ONCALL_ID create\n");
                    }
                }

                // Ringing-call channel with high importance but neither sound nor vibration.
                mChannel = nMgr.getNotificationChannel("NOTIFICATION_0");
                if (mChannel == null) {
                    // The user-visible name of the channel.
                    CharSequence name = "Incoming Notification Mute";
                    // The user-visible description of the channel.
                    String description = "Notification to indicate ringing call no volume";
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    mChannel = new NotificationChannel("NOTIFICATION_0", name, importance);
                    // Configure the notification channel.
                    mChannel.setDescription(description);
                    // no sound for this one
                    mChannel.setSound(null, null);
                    mChannel.enableVibration(false);

                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);


                    nMgr.createNotificationChannel(mChannel);
                    if (SoftPhoneApplication.bLog) {
                        Log.e("SoftPhoneService", "NOTIFICATION_0 create");
                        softphoneDialog.DBG_LOG("NOTIFICATION_0 create\n");
                    }
                }


                mChannel = nMgr.getNotificationChannel("NOTIFICATION_1");
                if (mChannel == null) {
                    // The tone is the app's raw incomingcall resource, addressed as an
                    // android.resource URI built from the package name and the resource id.
                    Uri sound = Uri.parse("android.resource://"
                            + SoftPhoneApplication.getAppContext().getPackageName() + "/"
                            + R.raw.incomingcall);
                    if (sound != null) {
                        // The user-visible name of the channel.
                        CharSequence name = "Incoming Notification Default";
                        // The user-visible description of the channel.
                        String description = "Notification to indicate ringing call default tone";
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        mChannel = new NotificationChannel("NOTIFICATION_1", name, importance);
                        // Configure the notification channel.
                        mChannel.setDescription(description);
                        mChannel.setSound(sound, null);
                        mChannel.enableVibration(false);

                        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);


                        nMgr.createNotificationChannel(mChannel);
                        if (SoftPhoneApplication.bLog) {
                            Log.e("SoftPhoneService", "NOTIFICATION_1 create");
                            softphoneDialog.DBG_LOG("NOTIFICATION_1 create\n");
                        }
                    }
                }


                // Uses the ringtone string stored in the application. An empty string, or one
                // RingtoneManager cannot turn into a Ringtone, leaves the channel uncreated, so a
                // later service start can create it once a valid tone is set. rt serves only this
                // check. Once created, the channel keeps its tone, because this code never
                // rebuilds it.
                mChannel = nMgr.getNotificationChannel("NOTIFICATION_2");
                Ringtone rt = null;
                if (mChannel == null) {
                    String ringstr = SoftPhoneApplication.getAppContext().getRingTone();
                    Uri sound = null;
                    if (ringstr.length() > 0) {
                        sound = Uri.parse(ringstr);
                        rt = RingtoneManager.getRingtone(SoftPhoneApplication.getAppContext(), sound);

                        if (sound != null && rt != null) {
                            // The user-visible name of the channel.
                            CharSequence name = "Incoming Notification Selected";
                            // The user-visible description of the channel.
                            String description = "Notification to indicate ringing call selected tone";
                            int importance = NotificationManager.IMPORTANCE_HIGH;
                            mChannel = new NotificationChannel("NOTIFICATION_2", name, importance);
                            // Configure the notification channel.
                            mChannel.setDescription(description);
                            mChannel.setSound(sound, null);
                            mChannel.enableVibration(false);

                            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);


                            nMgr.createNotificationChannel(mChannel);
                            if (SoftPhoneApplication.bLog) {
                                Log.e("SoftPhoneService", "NOTIFICATION_2 create");
                                softphoneDialog.DBG_LOG("NOTIFICATION_2 create\n");
                            }
                        }
                    }
                }
            }

            // Cancels a registration notice still held in the static fields, for example one
            // posted by an earlier instance in the same process; if none is held, nothing happens.
            changeNotification(0);
        }

                // START_NOT_STICKY: if the system kills the process, the service is not recreated
                // until something starts it again.
                return Service.START_NOT_STICKY;
    }


    /**
     * Shows topass as the missed-call count. A count of 0 cancels the notification and forgets the
     * builder and count, so the next nonzero count builds a new one with its tap intent. Any other
     * value yields text such as "1 " + missed_call or "4 " + missed_calls, and is posted only when
     * it differs from MCMissedCalls, so two calls with 4 post once.
     */
    private void displayMissedCallNotification(int topass) {

        boolean bAdd = false;


        if (topass == 0) {
            mNotificationManager.cancel(SoftPhoneApplication.NOTIFICATION_MC_ID);
            mMCBuilder = null;
            MCMissedCalls = 0;
            return;
        }

        String contentTitle = SoftPhoneApplication.getAppContext().getDistributorString("app_name");

        String contentText;

        if (mMCBuilder == null) {
            mMCBuilder = new NotificationCompat.Builder(this);
            bAdd = true;
        }

        if (topass == 1) {
            contentText = " " + getResources().getString(R.string.missed_call);
        } else {
            contentText = " " + getResources().getString(R.string.missed_calls);
        }
        contentText = topass + contentText;


        if (topass != MCMissedCalls) {
            mMCBuilder.setContentTitle(contentTitle);
            mMCBuilder.setContentText(contentText);
            mMCBuilder.setSmallIcon(R.drawable.missed_call);
            mMCBuilder.setPriority(Notification.PRIORITY_HIGH);
            mMCBuilder.setCategory(Notification.CATEGORY_MESSAGE);

            // Missed calls always use the silent NOTIFICATION_MANY_ID channel, whatever the count.
            mMCBuilder.setChannelId("NOTIFICATION_MANY_ID");


            // The tap intent is attached only on the first post after a builder is created, and
            // later updates reuse it. It opens SoftPhoneActivity with the MDS_MCNotif extra,
            // bringing an existing instance to the top, under request code 12, which keeps it
            // apart from the voicemail intent's 13.
            if (bAdd) {
                Intent intent = new Intent(this, SoftPhoneActivity.class);
                intent.putExtra("MDS_MCNotif", "MC Message");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 12, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                mMCBuilder.setContentIntent(pendingNotificationIntent);
            }
            // Posting again under the same id replaces the shown notification rather than adding a
            // second one.
            mNotificationManager.notify(SoftPhoneApplication.NOTIFICATION_MC_ID, mMCBuilder.build());
            MCMissedCalls = topass;
        }
    }



    /**
     * Voicemail counterpart of displayMissedCallNotification. It takes a long count and stores it
     * in VMVoiceMails, and differs in its texts, icon, notification id, count-based channel
     * choice, and the MDS_VMNotif extra with request code 13.
     */
    private void displayVoiceMailNotification(long topass) {

        boolean bAdd = false;

        if (topass == 0) {
            mNotificationManager.cancel(SoftPhoneApplication.NOTIFICATION_VM_ID);
            mVMBuilder = null;
            VMVoiceMails = 0;
            return;
        }


        String contentTitle = SoftPhoneApplication.getAppContext().getDistributorString("app_name");

        String contentText;

        if (mVMBuilder == null) {
            mVMBuilder = new NotificationCompat.Builder(this);
            bAdd = true;
        }
        if (topass == 1) {
            contentText = " " + getResources().getString(R.string.voice_mail);
        } else {
            contentText = " " + getResources().getString(R.string.voice_mails);
        }
        contentText = topass + contentText;


        if (topass != VMVoiceMails) {
            mVMBuilder.setContentTitle(contentTitle);
            mVMBuilder.setContentText(contentText);
            mVMBuilder.setSmallIcon(R.drawable.voice_mails);
            mVMBuilder.setPriority(Notification.PRIORITY_HIGH);
            mVMBuilder.setCategory(Notification.CATEGORY_MESSAGE);

            // Picks the channel from topass, the count this update shows.
            if (topass == 1)
                mVMBuilder.setChannelId("NOTIFICATION_ONE_ID");
            else
                mVMBuilder.setChannelId("NOTIFICATION_MANY_ID");


            if (bAdd) {
                Intent intent = new Intent(this, SoftPhoneActivity.class);
                intent.putExtra("MDS_VMNotif", "VM Message");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 13, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);


                mVMBuilder.setContentIntent(pendingNotificationIntent);
            }


            mNotificationManager.notify(SoftPhoneApplication.NOTIFICATION_VM_ID, mVMBuilder.build());
            VMVoiceMails = topass;
        }
    }


    /**
     * Forwards to displayVoiceMailNotification. toadd is the full count to show, not an increment,
     * and 0 removes the notification.
     */
    public void  changeVoiceMailNotification(long toadd) {
        displayVoiceMailNotification(toadd);
    }


    /**
     * Forwards to displayMissedCallNotification with the same meaning: toadd is the full count,
     * and 0 removes the notification.
     */
    public void  changeMissedCallNotification(int toadd) {
        displayMissedCallNotification(toadd);
    }

    /**
     * Cancels the registration notice, then unregisters the device callback; the missed-call and
     * voicemail notifications and their static counts are left as they are.
     */
    @Override
    public void onDestroy() {
        displayNotification(0);
        if (mDeviceCallback != null)
            mAudioManager.unregisterAudioDeviceCallback(mDeviceCallback);
        Log.e("SoftPhoneService","SoftphoneService onDestroy");
        softphoneDialog.DBG_LOG("SoftphoneService onDestroy\n");
        bServiceStarted = false; // allow start again on restart
    }


    /**
     * toadd selects a state, not a count: 0 cancels, 1 posts the no-WiFi notice, 2 posts the
     * registration error, and any other value is ignored.
     */
    public void  changeNotification(int toadd) {
        displayNotification(toadd);
    }

    /**
     * Both posted states share the id NOTIFICATION_REG_IDQ and connectedNotification, so only one
     * is shown at a time and any post is skipped while either is up. Going from 1 to 2 therefore
     * needs a 0 in between, or the no-WiFi text stays.
     */
    private void displayNotification(int topass) {

        Context ctx = getApplicationContext();
        if (ctx == null)
            return;

        // Fetches the manager if the field is null; if it is still null, nothing is posted or
        // cancelled.
        if (this.mNotificationManager == null) {
            this.mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (this.mNotificationManager != null){
            switch (topass) {
                case 0:    // Cancel
                    // Cancels only when connectedNotification shows that this code posted a
                    // notice, then clears both statics so the next post starts afresh.
                    if (connectedNotification != null) {
                        this.mNotificationManager.cancel(SoftPhoneApplication.NOTIFICATION_REG_IDQ);
                        connectedNotification = null;
                        mLEDBuilder = null;
                    }
                    break;
                case 1:  // Add wifi disconnect notification
                    if ( connectedNotification == null) {

                        if (mLEDBuilder == null )
                            mLEDBuilder = new NotificationCompat.Builder(ctx);
                        Intent intent = new Intent(ctx, SoftPhoneActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setClass(SoftPhoneApplication.getAppContext(), SoftPhoneActivity.class);

                        // Request code 0 with no flags, and the intent matches the one in case 2,
                        // so both states resolve to the same PendingIntent.
                        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

                        // setAutoCancel(false) keeps the notice shown after it is tapped.
                        mLEDBuilder.setContentTitle(getResources().getString(R.string.no_wifi))
                                .setSmallIcon(R.drawable.notregistered_notify)
                                .setContentText(getResources().getString(R.string.no_wifi2))
                                .setAutoCancel(false).setContentIntent(pIntent);

                        mLEDBuilder.setPriority(Notification.PRIORITY_HIGH)
                                .setCategory(NotificationCompat.CATEGORY_ERROR);

                        mLEDBuilder.setChannelId("NOTIFICATION_REG_IDQ");

                        connectedNotification = mLEDBuilder.build();
                        this.mNotificationManager.notify(SoftPhoneApplication.NOTIFICATION_REG_IDQ, connectedNotification);
                    }

                    break;
                case 2: // register error notification
                    if ( connectedNotification == null) {

                        if (mLEDBuilder == null )
                            mLEDBuilder = new NotificationCompat.Builder(ctx);
                        Intent intent = new Intent(ctx, SoftPhoneActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setClass(SoftPhoneApplication.getAppContext(), SoftPhoneActivity.class);

                        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

                        // Same steps as the no-WiFi case, with the registration texts and icon.
                        mLEDBuilder.setContentTitle(getResources().getString(R.string.no_reg))
                                .setSmallIcon(R.drawable.notregistered_notify2)
                                .setContentText(getResources().getString(R.string.no_reg2))
                                .setAutoCancel(false).setContentIntent(pIntent);

                        mLEDBuilder.setPriority(Notification.PRIORITY_HIGH)
                                .setCategory(NotificationCompat.CATEGORY_ERROR);

                        mLEDBuilder.setChannelId("NOTIFICATION_REG_IDQ");


                        connectedNotification = mLEDBuilder.build();
                        this.mNotificationManager.notify(SoftPhoneApplication.NOTIFICATION_REG_IDQ, connectedNotification);
                    }

                    break;
                default:
                    break;

            }
        }


    }

}
