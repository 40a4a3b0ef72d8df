/*
 * Exercises SoftPhoneService and the application's receivers mostly without the UI. The tests call
 * the service's notification methods, send broadcasts or change audio devices, then read the
 * notification manager and the engine's static fields. ringIn() sets up a ringing call as the
 * engine would, either queued behind a GSM call or ringing at once. phoneState() broadcasts a
 * telephony state and settles. Ids are fixed per kind: 10 ongoing call, 11 registration, 12 missed
 * calls, 13 voicemail.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import dialog.SoftphoneDialog;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The phone service: channels, status/missed/voicemail notifications, audio routes, receivers, work. */
@RunWith(RobolectricTestRunner.class)
public class PhoneServiceTest {
    private static SoftPhoneService service() {
        // The service is created and then started with flags 0 and start id 1, as a plain start
        // would do.
        return Robolectric.buildService(SoftPhoneService.class).create().startCommand(0, 1).get();
    }

    /** The engine's part when a call rings in: a ringing appearance, queued while a GSM call is up. */
    private static int ringIn(SoftPhoneActivity a, boolean queued) {
        // frames at the display's rate: with Robolectric's default every frame advances the clock,
        // so the ringing screen's endless arrow animations would never let the looper go idle
        ShadowChoreographer.setPaused(true);
        // Appearance 1 always gets state 7, the caller and the current index. Only an unqueued
        // call starts the ring and shows the ring screen.
        int app = 1;
        SoftphoneDialog.apps.SetState(app, 7);
        SoftphoneDialog.apps.SetNameAndNumber(app, "0612345678", "Bob");
        SoftphoneDialog.iCurrentApp = app;
        SoftphoneDialog.apps.SetQueued(app, queued);
        if (!queued) {
            Host.app().getDialog().StartStopRing(new byte[] {'1'});
            a.changeDisplay(R.layout.calling_active);
        }
        return app;
    }

    private static void phoneState(String state) {
        Host.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        // The 100 ms lets the broadcast reach its receiver before callers read gsmCallState.
        Host.settle(100);
    }

    @Test
    public void startPostsChannelsAndRegistrationError() {
        Host.wifi(true);
        // the phone can play the stored ring tone, so the channel with that sound is made too
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), Uri.parse(Host.app().getRingTone())),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        Host.app().startPhoneService();
        Host.until(() -> Host.notifications().getNotification(11) != null);
        TreeSet<String> ids = new TreeSet<>();
        for (Object c : Host.notifications().getNotificationChannels()) ids.add(((NotificationChannel) c).getId());
        // A TreeSet equals Set.of with the same ids, since set equality ignores the
        // implementation. All eight channels must exist, and no others.
        assertEquals(Set.of("NOTIFICATION_REG_IDQ", "NOTIFICATION_ONE_ID", "NOTIFICATION_MANY_ID",
                "NOTIFICATION_WAIT_ID", "NOTIFICATION_ONCALL_ID", "NOTIFICATION_0", "NOTIFICATION_1", "NOTIFICATION_2"), ids);
        Notification n = Host.notifications().getNotification(11);
        // While not registered, notification 11 carries the no_reg title and the no_reg2 text.
        assertEquals(Host.app().getString(R.string.no_reg), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Host.app().getString(R.string.no_reg2), Host.notificationText(11));
    }

    @Test
    public void missedCallsCountThenCancel() {
        SoftPhoneService s = service();
        // A count of 1 gives the singular text and a content intent with MDS_MCNotif, and 3 gives
        // the plural.
        s.changeMissedCallNotification(1);
        assertEquals("1 missed call", Host.notificationText(12));
        assertTrue(shadowOf(Host.notifications().getNotification(12).contentIntent).getSavedIntent().hasExtra("MDS_MCNotif"));
        s.changeMissedCallNotification(3);
        Notification n = Host.notifications().getNotification(12);
        assertEquals("3 missed calls", Host.notificationText(12));
        s.changeMissedCallNotification(3);
        // Repeating a count must leave the very same Notification object, so unchanged counts are
        // not reposted. A count of 0 cancels it.
        assertSame(n, Host.notifications().getNotification(12));
        s.changeMissedCallNotification(0);
        assertNull(Host.notifications().getNotification(12));
    }

    @Test
    public void voicemailsCountThenCancel() {
        SoftPhoneService s = service();
        s.changeVoiceMailNotification(1);
        assertEquals("1 voicemail", Host.notificationText(13));
        // One voicemail uses the single-message channel and three use the many channel. The
        // content intent carries MDS_VMNotif.
        assertEquals("NOTIFICATION_ONE_ID", Host.notifications().getNotification(13).getChannelId());
        assertTrue(shadowOf(Host.notifications().getNotification(13).contentIntent).getSavedIntent().hasExtra("MDS_VMNotif"));
        s.changeVoiceMailNotification(3);
        Notification n = Host.notifications().getNotification(13);
        assertEquals("3 voicemails", Host.notificationText(13));
        assertEquals("NOTIFICATION_MANY_ID", n.getChannelId());
        s.changeVoiceMailNotification(3);
        assertSame(n, Host.notifications().getNotification(13));
        s.changeVoiceMailNotification(0);
        assertNull(Host.notifications().getNotification(13));
    }

    @Test
    public void wiredHeadsetSetsRouteAndPausesStreams() {
        SoftPhoneService s = service();
        // Waiting for the flag to clear first means that its later setting can only come from this
        // device change.
        Host.until(() -> !SoftphoneDialog.bDevDisplay);        // the engine has shown the routes
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        ShadowAudioManager audio = shadowOf((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE));
        // The asserts that follow need no settling, so the service sees the device change within
        // this call.
        audio.addOutputDevice(headset, true);
        assertEquals(headset.getId(), SoftphoneDialog.head_out);
        // set right after the native pauseStreams returns
        assertTrue(SoftphoneDialog.bDevDisplay);
        // unplugged: the route is gone
        audio.removeOutputDevice(headset, true);
        assertEquals(-1, SoftphoneDialog.head_out);
        // a destroyed service no longer follows the devices
        s.onDestroy();
        audio.addOutputDevice(headset, true);
        assertEquals(-1, SoftphoneDialog.head_out);
    }

    @Test
    public void ongoingCallServicePostsNotification10() {
        // Posts notification 10 on the ongoing-call channel, with the number as its text.
        Host.app().showNotification("0612345678");
        Host.settle(100);
        Notification n = Host.notifications().getNotification(10);
        assertEquals("NOTIFICATION_ONCALL_ID", n.getChannelId());
        assertEquals("0612345678", Host.notificationText(10));
    }

    @Test
    public void gsmIdleResumesQueuedRingingCall() {
        SoftPhoneActivity a = Host.start();
        // Off hook first, so the ring is queued. Going idle must unqueue it, start ringing and
        // show the ring screen.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals(SoftPhoneApplication.GSM_OFF_HOOK, SoftPhoneApplication.gsmCallState());
        int app = ringIn(a, true);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(SoftPhoneApplication.GSM_IDLE, SoftPhoneApplication.gsmCallState());
        assertFalse(SoftphoneDialog.apps.GetQueued(app));
        assertTrue(SoftPhoneApplication.bRinging);
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.calling_active);
    }

    @Test
    public void bluetoothScoConnectRestartsStreamOnce() {
        Host.start();
        List<Integer> sent = Host.recordCommands();
        Host.app().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        Host.settle(100);
        // One SCO-connected broadcast must give exactly one command 118. Counting with frequency
        // ignores other commands in the list.
        assertEquals(1, Collections.frequency(sent, 118));
    }

    @Test
    public void notificationDeleteRejectsRing() {
        SoftPhoneActivity a = Host.start();
        int app = ringIn(a, false);
        // The explicit intent with the incoming-fire id plays the ring notification being
        // dismissed. Appearance 1 goes to state 0, ringing stops and one missed call is posted.
        Host.app().sendBroadcast(new Intent(Host.app(), SoftPhoneApplication.MyBroadcastReceiver.class)
                .putExtra("NOTIFICATION_INCOMFIRE_ID", SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID));
        Host.until(() -> SoftphoneDialog.apps.GetState(app) == 0);
        assertFalse(SoftPhoneApplication.bRinging);
        assertEquals("1 missed call", Host.notificationText(12));
    }

    @Test
    public void periodicWorkEnqueuedAndSucceeds() throws Exception {
        // No step of this test enqueues work, so the one entry found by the worker's class-name
        // tag comes from the app itself.
        List<WorkInfo> infos = WorkManager.getInstance(Host.app()).getWorkInfosByTag(myWorker.class.getName()).get();
        assertEquals(1, infos.size());
        assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());
        // its run as WorkManager makes it: the worker from the factory, started on the background executor
        WorkerFactory f = WorkerFactory.getDefaultWorkerFactory();
        // The factory builds the worker as WorkManager would. Runnable::run as the executor runs
        // its work on this thread, so startWork().get() returns at once.
        ListenableWorker w = f.createWorkerWithDefaultFallback(Host.app(), myWorker.class.getName(),
                new WorkerParameters(infos.get(0).getId(), Data.EMPTY, infos.get(0).getTags(),
                        new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, f, null, null));
        assertEquals(ListenableWorker.Result.success(), w.startWork().get());
    }
}
