/*
 * Runs as a foreground service while a call is active. The first start command that carries an
 * intent builds a notification from the "contentTitle" and "contentText" extras, and tapping it
 * opens SoftPhoneActivity. It then promotes the service to the foreground under
 * SoftPhoneApplication.NOTIFICATION_ID. bServiceStarted turns later start commands into no-ops
 * until onDestroy clears it, and binding is refused.
 */
package com.elronix.softphonelib;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class ActiveCallService extends Service {


    private boolean bServiceStarted = false;

    @Override
    public void onCreate() {


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent!=null) {
            // Only the first start after creation builds the notification, so later starts with
            // different extras leave the shown text unchanged.
            if (!bServiceStarted) {
                bServiceStarted = true;
                Bundle extras = intent.getExtras();

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                notificationBuilder.setContentTitle(extras.getString("contentTitle"));
                notificationBuilder.setContentText(extras.getString("contentText"));
                notificationBuilder.setSmallIcon(R.drawable.phone_call);

                notificationBuilder.setChannelId("NOTIFICATION_ONCALL_ID");

                PendingIntent pendingIntent = PendingIntent.getActivity(ActiveCallService.this, 0,
                        new Intent(ActiveCallService.this, SoftPhoneActivity.class), 0);
                notificationBuilder.setContentIntent(pendingIntent);

                startForeground(SoftPhoneApplication.NOTIFICATION_ID, notificationBuilder
                        .setSmallIcon(R.drawable.phone_call)
                        .setContentTitle(extras.getString("contentTitle"))
                        .setContentText(extras.getString("contentText"))
                        .setContentIntent(pendingIntent).build());

            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and such a
        // restart may deliver a null intent, which the check above skips.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        bServiceStarted = false;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
