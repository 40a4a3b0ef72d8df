/*
 * Handles Firebase data pushes for the softphone by matching substrings of the data map's toString
 * rendering. Depending on the match, it marks the app alive, posts or cancels missed-call and
 * voicemail count notifications, shows an incoming-call or restart alert, or launches
 * SoftPhoneActivity. Results reach the rest of the app through static fields on
 * SoftPhoneApplication and through intent extras aimed at SoftPhoneActivity. Default shared
 * preferences supply the server-address gate, Do Not Disturb, logging and ringtone settings, and
 * onNewToken stores the new token there. Two task-list helpers decide whether to notify or to
 * bring the activity forward.
 */
package com.elronix.softphonelib;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

public class FirebaseMsgingService extends FirebaseMessagingService {

    /**
     * Dispatch is by plain substring tests on the rendered data: "ping=mdspatch" is checked before
     * "packet=mdspatch", and inside a packet cause=3, cause=2, cause=1 and cause=4 are tried in
     * that order, with the first match winning and everything else falling to the final branch.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A null result means no server address was ever saved, and the method then ignores every
        // push.
        String sIpAddr = sharedpreferences.getString("ipaddrs1", null);
        String sRingtone;
        boolean bDND = sharedpreferences.getBoolean("DND", false);
        // When true, the raw data and several branch decisions are written to the error log under
        // the tag FIRE.
        boolean bBLog = sharedpreferences.getBoolean("blog5", false);

        // A null message or a missing stored address ends handling before any parsing or UI work.
        if (remoteMessage == null || sIpAddr == null) {
            return;
        }
        if (bBLog) {
            Log.e("FIRE", "[" + remoteMessage.getData().toString() + "]");
        }

        // An address of one character or less, or an empty data map, also drops the push silently.
        if (sIpAddr.length() > 1 && remoteMessage.getData().size() > 0) {
            // Every later search works on this rendering, so the key "extra" must appear as ",
            // extra=" (preceded by a comma and space) for the count and caller parsing to find it.
            String sFullMessage = remoteMessage.getData().toString();
            int iFrom;
            int iTo;
            String sTemp;
            String sTemp2;
            int iNum;

            String sTarget;
            // no ringtone is treated the same as Do Not Disturb
            boolean bNoSound = bDND;

            sTarget = getPackageName();
            // The default points at the bundled raw ringtone; a stored value of length 0 or 1
            // counts as silent and joins the Do Not Disturb case.
            sRingtone = sharedpreferences.getString("ringTone", "android.resource://" + getPackageName() + "/" + R.raw.softlite);
            if (sRingtone.length() <= 1)
                bNoSound = true;

            // Running means some task has SoftPhoneActivity as its base; top means the front
            // task's top activity belongs to this package. Both are computed once, before
            // branching, and reused by every launch decision below.
            boolean bActRunning = isMyActivityRunning(SoftPhoneActivity.class);
            boolean bActTop = isMyActivityTop(sTarget);


            // The cause portion is logged whether or not blog5 is set, but only when both "cause="
            // and ", extra=" are present.
            if (sFullMessage.contains("cause=")) {
                int iStart = sFullMessage.indexOf("cause=");
                int iEnd = sFullMessage.indexOf(", extra=");
                if (iStart != -1 && iEnd != -1) {
                    sTemp = sFullMessage.substring(iStart, iEnd);
                    Log.e("FIRE", sTemp + " Top (" + bActTop + ") Run (" + bActRunning + ")");
                }
            }

            // A ping only raises two shared flags for the rest of the app to act on; no
            // notification or activity start happens.
            if (remoteMessage.getData().toString().contains("ping=mdspatch")) {
                SoftPhoneApplication.bCheckGroups = true;
                SoftPhoneApplication.bPingedAlive = true;
            } else if (remoteMessage.getData().toString().contains("packet=mdspatch")) {
                // Missed-call count: iNum stays -1 when no extra field exists, and that value
                // selects the generic missed-call text.
                if (remoteMessage.getData().toString().contains("cause=3")) {
                    iNum = -1;
                    if (remoteMessage.getData().toString().contains(", extra=")) {
                        // Adding 8 skips the eight characters of ", extra=", so "..., extra=4}"
                        // yields "4" and therefore four missed calls.
                        iFrom = remoteMessage.getData().toString().indexOf(", extra=") + 8;
                        // The value ends at the first '(' anywhere in the rendering, or at the
                        // closing brace when there is none.
                        iTo = remoteMessage.getData().toString().indexOf('(');
                        if (iTo == -1) {
                            iTo = remoteMessage.getData().toString().indexOf('}');
                        }
                        sTemp = remoteMessage.getData().toString().substring(iFrom, iTo);
                        try {
                            iNum = Integer.parseInt(sTemp);
                        } catch (NumberFormatException nfe) {
                            iNum = 0;
                            Log.e("Fire", "MC number format error " + remoteMessage.getData());
                        }
                    }
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // This builder is created without a channel; setChannelId below supplies one
                    // on every path that reaches notify.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                    builder.setContentTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.mds_app_name));
                    // Cases: -1 shows generic text; 0 cancels and returns before bCheckGroups is
                    // set; 1 uses singular text on the ONE channel unless silent; any other value
                    // uses plural text and always uses the MANY channel.
                    if (iNum != -1) {
                        if (iNum == 0) {
                            if (manager != null)
                                manager.cancel(SoftPhoneApplication.NOTIFICATION_MC_ID);
                            return;
                        } else if (iNum == 1) {
                            String sMesg = "" + iNum + " " + SoftPhoneApplication.getAppContext().getResources().getString(R.string.missed_call);
                            builder.setContentText(sMesg);
                            if (!bNoSound) {
                                builder.setChannelId("NOTIFICATION_ONE_ID");
                            } else
                                builder.setChannelId("NOTIFICATION_MANY_ID");
                        } else {
                            String sMesg = "" + iNum + " " + SoftPhoneApplication.getAppContext().getResources().getString(R.string.missed_calls);
                            builder.setContentText(sMesg);
                            builder.setChannelId("NOTIFICATION_MANY_ID");
                        }
                    } else {
                        builder.setContentText(SoftPhoneApplication.getAppContext().getResources().getString(R.string.mc_notif));
                        if (!bNoSound) {
                            builder.setChannelId("NOTIFICATION_ONE_ID");
                        } else
                            builder.setChannelId("NOTIFICATION_MANY_ID");
                    }
                    builder.setSmallIcon(R.drawable.missed_call);
                    builder.setPriority(Notification.PRIORITY_DEFAULT);
                    // Tapping reopens SoftPhoneActivity with the MDS_MCNotif extra, and CLEAR_TOP
                    // with SINGLE_TOP reuses an existing instance rather than stacking a new one.
                    Intent intent = new Intent(this, SoftPhoneActivity.class);
                    intent.putExtra("MDS_MCNotif", "MC Message");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Request code 12 here versus 13 in the voicemail branch keeps the two
                    // PendingIntents separate, because extras do not count toward PendingIntent
                    // identity and FLAG_UPDATE_CURRENT would otherwise overwrite one with the
                    // other.
                    builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 12, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    if (manager != null)
                        manager.notify(SoftPhoneApplication.NOTIFICATION_MC_ID, builder.build());
                    SoftPhoneApplication.bCheckGroups = true;
                } else if (remoteMessage.getData().toString().contains("cause=2")) {
                    // Voicemail count: same parsing and count cases as the missed-call branch,
                    // using voicemail strings, NOTIFICATION_VM_ID and request code 13.
                    iNum = -1;
                    if (remoteMessage.getData().toString().contains(", extra=")) {
                        iFrom = remoteMessage.getData().toString().indexOf(", extra=") + 8;
                        iTo = remoteMessage.getData().toString().indexOf('(');
                        if (iTo == -1) {
                            iTo = remoteMessage.getData().toString().indexOf('}');
                        }
                        sTemp = remoteMessage.getData().toString().substring(iFrom, iTo);
                        try {
                            iNum = Integer.parseInt(sTemp);
                        } catch (NumberFormatException nfe) {
                            iNum = 0;
                            Log.e("Fire", "VM number format error " + remoteMessage.getData());
                        }
                    }
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                    builder.setContentTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.mds_app_name));
                    if (iNum != -1) {
                        if (iNum == 0) {
                            if (manager != null)
                                manager.cancel(SoftPhoneApplication.NOTIFICATION_VM_ID);
                            return;
                        } else if (iNum == 1) {
                            String sMesg = "" + iNum + " " + SoftPhoneApplication.getAppContext().getResources().getString(R.string.voice_mail);
                            builder.setContentText(sMesg);
                            if (!bNoSound) {
                                builder.setChannelId("NOTIFICATION_ONE_ID");
                            } else
                                builder.setChannelId("NOTIFICATION_MANY_ID");
                        } else {
                            String sMesg = "" + iNum + " " + SoftPhoneApplication.getAppContext().getResources().getString(R.string.voice_mails);
                            builder.setContentText(sMesg);
                            builder.setChannelId("NOTIFICATION_MANY_ID");
                        }
                    } else {
                        builder.setContentText(SoftPhoneApplication.getAppContext().getResources().getString(R.string.vm_notif));
                        if (!bNoSound) {
                            builder.setChannelId("NOTIFICATION_ONE_ID");
                        } else
                            builder.setChannelId("NOTIFICATION_MANY_ID");
                    }
                    builder.setSmallIcon(R.drawable.voice_mails);
                    builder.setPriority(Notification.PRIORITY_DEFAULT);
                    Intent intent = new Intent(this, SoftPhoneActivity.class);
                    intent.putExtra("MDS_VMNotif", "VM Message");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 13, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    if (manager != null)
                        manager.notify(SoftPhoneApplication.NOTIFICATION_VM_ID, builder.build());
                    SoftPhoneApplication.bCheckGroups = true;
                } else if (remoteMessage.getData().toString().contains("cause=1")) {
                    // The called party from an earlier call is cleared first, so it stays null
                    // unless this push supplies one.
                    SoftPhoneApplication.calledName = null;
                    SoftPhoneApplication.calledNumber = null;
                    String sCallerNum;
                    String sCallerName;
                    String sCalledNum;
                    String sCalledName;
                    Cursor cursor = null;

                    // Without a TelephonyManager the state defaults to idle. A ringing or off-hook
                    // cellular call drops the push entirely, with no notification.
                    TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    int callState = TelephonyManager.CALL_STATE_IDLE;
                    if (telManager != null) {
                        callState = telManager.getCallState();
                    }
                    // check for not in call
                    if (callState != TelephonyManager.CALL_STATE_IDLE) {
                        return;
                    }

                    // extra=[caller number][caller name][called number][called name]
                    if (remoteMessage.getData().toString().contains(", extra=")) {
                        // indexOf returns -1 when no '[' exists, so after adding 1 a value of 0
                        // signals a missing field, here and in the searches below.
                        iFrom = remoteMessage.getData().toString().indexOf('[') + 1;
                        iTo = remoteMessage.getData().toString().indexOf(']');
                        if (iFrom == 0 || iTo == -1) {
                            sTemp = "";
                        } else {
                            sTemp = remoteMessage.getData().toString().substring(iFrom, iTo);
                            // Values longer than two characters drop everything up to and
                            // including the first ')', so "(9)5551234" becomes "5551234".
                            if (sTemp.length() > 2) {
                                int iBracket = sTemp.indexOf(")");
                                if (iBracket != -1) {
                                    sTemp = sTemp.substring(iBracket + 1);
                                }
                            }
                        }
                        sCallerNum = sTemp;
                        // The remaining fields are searched in the text after the first ']'; if
                        // none was found, iTo is -1 and the whole rendering is searched again.
                        sTemp2 = remoteMessage.getData().toString().substring(iTo + 1);
                        iFrom = sTemp2.indexOf('[') + 1;
                        iTo = sTemp2.indexOf(']');
                        if (iFrom == 0 || iTo == -1) {
                            sCallerName = "";
                        } else {
                            sCallerName = sTemp2.substring(iFrom, iTo);
                            // The search window only advances past a field that was found; a
                            // missing field leaves sTemp2 unchanged for the next lookup.
                            sTemp2 = sTemp2.substring(iTo + 1);
                        }
                        iFrom = sTemp2.indexOf('[') + 1;
                        iTo = sTemp2.indexOf(']');
                        if (iFrom == 0 || iTo == -1) {
                            sCalledNum = "";
                        } else {
                            // The called number gets the same ')' prefix trimming as the caller
                            // number.
                            sCalledNum = sTemp2.substring(iFrom, iTo);
                            if (sCalledNum.length() > 2) {
                                int iBracket = sCalledNum.indexOf(")");
                                if (iBracket != -1) {
                                    sCalledNum = sCalledNum.substring(iBracket + 1);
                                }
                            }
                            sTemp2 = sTemp2.substring(iTo + 1);
                        }
                        iFrom = sTemp2.indexOf('[') + 1;
                        iTo = sTemp2.indexOf(']');
                        if (iFrom == 0 || iTo == -1) {
                            sCalledName = "";
                        } else {
                            sCalledName = sTemp2.substring(iFrom, iTo);
                        }
                    } else {
                        // Without an extra field all four parts are empty, which later selects the
                        // bracketed generic incoming text.
                        sCallerName = sCallerNum = "";
                        sCalledName = sCalledNum = "";
                    }
                    // Contacts lookup runs only for caller numbers longer than two characters. The
                    // last matching row's display name replaces the pushed caller name, and any
                    // failure, including a missing contacts permission, is logged and leaves the
                    // pushed name in place.
                    if (sCallerNum.length() > 2) {
                        // use the contact's name for the caller when known
                        String sContactName = null;
                        try {
                            cursor = getApplicationContext().getContentResolver().query(
                                    Uri.withAppendedPath(
                                            ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri
                                                    .encode(sCallerNum)),
                                    new String[]{
                                            ContactsContract.PhoneLookup.DISPLAY_NAME,
                                            ContactsContract.PhoneLookup._ID}, null, null,
                                    null);
                            while (cursor.moveToNext()) {
                                sContactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                            }
                            if (sContactName != null) {
                                sCallerName = sContactName;
                            }
                        } catch (Exception e) {
                            Log.e("FIRE", "excep after photo thumb");
                        } finally {
                            // The cursor is closed in every path, including after an exception.
                            if (cursor != null)
                                cursor.close();
                        }
                    }
                    // The called party is published only when its name or number has more than two
                    // characters; otherwise both stay null.
                    if (sCalledName.length() > 2 || sCalledNum.length() > 2) {
                        SoftPhoneApplication.calledName = sCalledName;
                        SoftPhoneApplication.calledNumber = sCalledNum;
                    }
                    // On API 28 and below the activity is started directly, with the whole
                    // rendered data as MDS_Firebase, and only if it is not already running. Newer
                    // releases take the notification path below.
                    if (Build.VERSION.SDK_INT <= 28) {
                        if (!bActRunning) {
                            Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("MDS_Firebase", remoteMessage.getData().toString());
                            startActivity(intent);
                        }
                    } else {
                        // Reason 2 and the alive flag are set, and both startup choice flags are
                        // reset to false, before this call is offered.
                        SoftPhoneApplication.iPingedReason = 2;
                        SoftPhoneApplication.bPingedAlive = true;
                        SoftPhoneApplication.bStartupAnswer = false;
                        SoftPhoneApplication.bStartupDecline = false;

                        // While another app is in front, a full-screen call notification is
                        // posted. When this package is already on top, the activity is reordered
                        // to the front instead.
                        if (!bActTop){
                            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            Intent fullScreenIntent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
                            fullScreenIntent.putExtra("MDS_IncomFire", "");
                            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                                    fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
                            intent.putExtra("MDS_IncomFire", "");
                            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 15,
                                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            NotificationCompat.Builder builder;
                            // NOTIFICATION_1 is only the starting channel; the ringing and sound
                            // checks below may replace it.
                            builder = new NotificationCompat.Builder(getApplicationContext(), "NOTIFICATION_1")
                                    .setSmallIcon(R.drawable.inc_call)
                                    .setContentTitle(getApplicationContext().getString(R.string.mds_app_name))
                                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.dubline_icon))
                                    .setPriority(NotificationCompat.PRIORITY_MAX)
                                    .setCategory(NotificationCompat.CATEGORY_CALL)
                                    .setFullScreenIntent(fullScreenPendingIntent, true)
                                    .setAutoCancel(true)
                                    .setColor(getApplicationContext().getResources().getColor(R.color.color_primary_dark))
                                    .setOnlyAlertOnce(true)
                                    .setContentIntent(pendingIntent);

                            // If the app is not already ringing and sound is allowed,
                            // NOTIFICATION_2 is used, but only when that channel exists, which
                            // leaves NOTIFICATION_1 otherwise. Ringing or silent always uses
                            // NOTIFICATION_0.
                            if (!SoftPhoneApplication.bRinging && !bNoSound) {
                                if (bBLog)
                                    Log.e("FIRE", "bRinging NOT SET");
                                if (manager.getNotificationChannel("NOTIFICATION_2") != null) {
                                    builder.setChannelId("NOTIFICATION_2");
                                }
                            } else {
                                if (bBLog)
                                    Log.e("FIRE", "bRinging SET");
                                builder.setChannelId("NOTIFICATION_0");
                            }

                            // The text is the incoming label, then the caller name when it is
                            // longer than two characters or else the number, then the callingvia
                            // label with the called name or number.
                            if (sCallerName.length() > 1 || sCallerNum.length() > 1) {
                                String sTmp = getApplicationContext().getString(R.string.incoming) + " ";
                                if (sCallerName.length() > 2) {
                                    sTmp += sCallerName;
                                } else
                                    sTmp += sCallerNum;
                                // A call to the user's own extension adds no "via" part; this
                                // empty statement just blocks the two branches below.
                                if (SoftPhoneApplication.sMyExtn != null && sCalledNum.equals(SoftPhoneApplication.sMyExtn)) {
                                    ;
                                } else if (sCalledName.length() > 2) {
                                    sTmp += " " + getApplicationContext().getString(R.string.callingvia) + " " + sCalledName;
                                } else if (sCalledNum.length() > 2) {
                                    sTmp += " " + getApplicationContext().getString(R.string.callingvia) + " " + sCalledNum;
                                }
                                builder.setContentText(sTmp);
                                builder.setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(sTmp));
                            } else {
                                // Used when neither caller field is longer than one character.
                                builder.setContentText("(" + getApplicationContext().getString(R.string.incoming2) + ")");
                            }

                            Intent onCclIntent = new Intent(this, SoftPhoneApplication.MyBroadcastReceiver.class);
                            onCclIntent.putExtra("NOTIFICATION_INCOMFIRE_ID", SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);
                            // Dismissing the notification broadcasts its id to
                            // MyBroadcastReceiver.
                            PendingIntent onCclPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                                    15,
                                    onCclIntent,
                                    0);
                            builder.setDeleteIntent(onCclPendingIntent);

                            // answer
                            Intent iAnswer = new Intent(this, SoftPhoneActivity.class);
                            iAnswer.putExtra("MDS_IncomFire", "Positive");
                            iAnswer.setAction("Positive");
                            // Answer, decline and the content intent all use request code 15, and
                            // they stay distinct PendingIntents only because their actions differ
                            // ("Positive", "Negative" and none).
                            PendingIntent piAnswer = PendingIntent.getActivity(getApplicationContext(), 15, iAnswer, PendingIntent.FLAG_UPDATE_CURRENT);
                            // decline
                            Intent iDecline = new Intent(this, SoftPhoneActivity.class);
                            iDecline.putExtra("MDS_IncomFire", "Negative");
                            iDecline.setAction("Negative");
                            PendingIntent piDecline = PendingIntent.getActivity(getApplicationContext(), 15, iDecline, PendingIntent.FLAG_UPDATE_CURRENT);

                            builder.addAction(R.drawable.answer_icon, getApplicationContext().getString(R.string.answer), piAnswer);
                            builder.addAction(R.drawable.decline_icon, getApplicationContext().getString(R.string.decline), piDecline);

                            Notification notification = builder.build();
                            // FLAG_INSISTENT repeats the alert sound until the notification is
                            // cancelled or the shade is opened.
                            notification.flags |= Notification.FLAG_INSISTENT;

                            if (manager != null) {
                                manager.notify(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID, notification);
                                if (bBLog){
                                    Log.e("FIRE", "Set bNotifIncomfire");
                                }
                               // These flags are set only after a successful notify, and the
                               // cause=4 branch reads bNotifIncomfire to know the notification
                               // needs cancelling.
                               SoftPhoneApplication.bNotifIncomfire = true;
                                SoftPhoneApplication.bNotifComplete = false;
                            }

                        } else {
                            if (bBLog)
                                Log.e("FIRE", "bActTop SET no Notif");
                            // bring to top
                            Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("MDS_Firebase", remoteMessage.getData().toString());
                            startActivity(intent);
                        }

                    }
                } else if (remoteMessage.getData().toString().contains("cause=4")) {
                    if (Build.VERSION.SDK_INT <= 28) {
                        if (!bActRunning) {
                            Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("MDS_Firebase", remoteMessage.getData().toString());
                            startActivity(intent);
                        }
                    } else {
                        SoftPhoneApplication.bStartupAnswer = false;
                        SoftPhoneApplication.bStartupDecline = false;
                        if (SoftPhoneApplication.bNotifIncomfire) {
                            if (bBLog)
                                Log.e("FIRE", "CANCEL notif1");
                            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            if (manager != null) {
                                manager.cancel(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);
                                SoftPhoneApplication.bNotifIncomfire = false;
                            }
                        }
                        Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("MDS_Firebase", remoteMessage.getData().toString());
                        startActivity(intent);
                    }
                } else {
                    // any other cause
                    SoftPhoneApplication.iPingedReason = 3;
                    SoftPhoneApplication.bPingedAlive = true;
                    if (Build.VERSION.SDK_INT <= 28) {
                        if (!bActRunning) {
                            Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("MDS_Firebase", remoteMessage.getData().toString());
                            startActivity(intent);
                        }
                    } else {
                        if (!bActTop) {
                            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            Intent fullScreenIntent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
                            fullScreenIntent.putExtra("MDS_IncomFire", "");
                            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                                    fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
                            intent.putExtra("MDS_IncomFire", "");
                            // Request code 16 separates these PendingIntents from the code-15
                            // incoming-call ones.
                            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 16,
                                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            NotificationCompat.Builder builder;
                            builder = new NotificationCompat.Builder(getApplicationContext(), "NOTIFICATION_0")
                                    .setSmallIcon(R.drawable.alert)
                                    .setContentTitle(getApplicationContext().getString(R.string.mds_app_name))
                                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.dubline_icon))
                                    .setPriority(NotificationCompat.PRIORITY_MAX)
                                    .setCategory(NotificationCompat.CATEGORY_CALL)
                                    .setFullScreenIntent(fullScreenPendingIntent, true)
                                    .setAutoCancel(true)
                                    .setColor(getApplicationContext().getResources().getColor(R.color.color_primary_dark))
                                    .setOnlyAlertOnce(true)
                                    .setContentIntent(pendingIntent);
                            builder.setContentText(SoftPhoneApplication.getAppContext().getResources().getString(R.string.request));
                            builder.setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(SoftPhoneApplication.getAppContext().getResources().getString(R.string.request)));
                            // clear on exit (attempt)
                            Intent ccIntent = new Intent(this, SoftPhoneApplication.MyBroadcastReceiver.class);
                            ccIntent.putExtra("NOTIFICATION_RESTART_ID", SoftPhoneApplication.NOTIFICATION_RESTART_ID);
                            PendingIntent onCclPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 16, ccIntent, 0);
                            builder.setDeleteIntent(onCclPendingIntent);
                            Notification notification = builder.build();
                            // As with the incoming call, the sound repeats until the notification
                            // is cancelled or the shade is opened.
                            notification.flags |= Notification.FLAG_INSISTENT;
                            if (manager != null)
                                manager.notify(SoftPhoneApplication.NOTIFICATION_RESTART_ID, notification);
                        } else {

                            Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("MDS_Firebase", remoteMessage.getData().toString());
                            startActivity(intent);

                        }
                    }
                }
            }
        }

    }

    /**
     * Returns true at the first task whose base activity class name equals the given class's
     * canonical name, ignoring case. The list comes from getRunningTasks, which on newer releases
     * reports only the caller's own tasks.
     */
    private boolean isMyActivityRunning(Class<?> activityClass) {
        ActivityManager manager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningTaskInfo task : manager.getRunningTasks(Integer.MAX_VALUE)) {
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Inspects only the front task and compares its top activity's package with sTarget. An empty
     * or null list gives false.
     */
    private boolean isMyActivityTop(String sTarget) {
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);

        if (runningTaskInfo != null && !runningTaskInfo.isEmpty()) {
            ComponentName componentName = runningTaskInfo.get(0).topActivity;
            return componentName.getPackageName().equals(sTarget);
        } else {
            return false;
        }
    }

    @Override
    public void onNewToken(String token) {
        // Runs whenever Firebase issues a new registration token for this install.
        super.onNewToken(token);

        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putString("mds_registration_id", token);
        // apply writes the token asynchronously under mds_registration_id, where other code can
        // read it.
        editor.apply();

        // A new token starts the activity when it is not running. If it is running and already
        // registered, reason 1 is set so the app can act on the change.
        if (!isMyActivityRunning(SoftPhoneActivity.class)) {
            Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else if (SoftPhoneActivity.iConnectionState == SoftPhoneApplication.cREGISTERED) {
            SoftPhoneApplication.iPingedReason = 1;
        }
    }


}
