/*
 * Drives the incoming-call flow: start() brings the app up connected to the PBX, ringIn() or
 * callWaiting() adds a call, and slide() plays the user's drag on the ring screen's slider through
 * its change listener. Each test starts recording engine commands only after the call is set up.
 * It then checks the appearances' states, the ringing flag, the screen shown and the
 * notifications. The controller field is set by start() and is reused to deliver a notification
 * action back to the running activity.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.widget.SeekBar;
import android.widget.TextView;
import dialog.SoftphoneDialog;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** Issue 10: incoming and waiting calls. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private ActivityController<SoftPhoneActivity> controller;

    @Test
    public void slideRightAnswers() {
        SoftPhoneActivity a = ringIn();
        assertEquals("Alice Jansen", ((TextView) a.findViewById(R.id.linea)).getText().toString());
        assertNotNull(Host.app().getDialog().mediaPlayer);
        // The list is read only after the slide, so it holds just the commands the slide causes.
        List<Integer> sent = Host.recordCommands();
        // A drag to the right from the centre (55, then 75, then 90) answers: one command, 16, and
        // appearance 1 in state 5, with the ring player released.
        slide(a, 55, 75, 90);
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.call_active);
        assertEquals(List.of(16), sent);
        assertEquals(5, SoftphoneDialog.apps.GetState(1));
        assertFalse(SoftPhoneApplication.bRinging);
        assertNull(Host.app().getDialog().mediaPlayer);
        assertEquals("Alice Jansen", ((TextView) a.findViewById(R.id.linea)).getText().toString());
    }

    @Test
    public void slideLeftRejectsAsMissed() {
        SoftPhoneActivity a = ringIn();
        List<Integer> sent = Host.recordCommands();
        // A drag to the left from the centre (45, then 25) rejects: command 18, ringing off,
        // missed-call notification 12 posted and a type-0 recent call for the caller's number.
        slide(a, 45, 25);
        Host.until(() -> Host.notifications().getNotification(12) != null);
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.white_main_keypad);
        assertEquals(List.of(18), sent);
        assertFalse(SoftPhoneApplication.bRinging);
        RecentCall c = SoftphoneDialog.recentCalls.get(SoftphoneDialog.recentCalls.size() - 1);
        assertEquals("0201234567", c.getNumber());
        assertEquals(0, c.getType());
    }

    @Test
    public void slideStartingOffCentreSendsNothing() {
        SoftPhoneActivity a = ringIn();
        List<Integer> sent = Host.recordCommands();
        // The drag starts at 30, away from the centre. The release puts the thumb back at 50,
        // sends nothing and leaves appearance 1 ringing in state 7 on the ring screen.
        SeekBar sb = slide(a, 30, 10);
        Host.settle(500);
        assertEquals(50, sb.getProgress());
        assertEquals(List.of(), sent);
        assertEquals(7, SoftphoneDialog.apps.GetState(1));
        assertTrue(SoftPhoneApplication.bRinging);
        assertEquals(R.layout.calling_active, SoftPhoneActivity.iLastView);
    }

    @Test
    public void waitingCallNotifiedOnce() {
        SoftPhoneActivity a = callWaiting();
        Notification n = Host.notifications().getNotification(14);
        assertEquals("Incoming call from 0201234567; tap to ignore", Host.notificationText(14));
        // the engine's call time keeps redrawing the call screen
        Host.until(() -> ((TextView) a.findViewById(R.id.lineb)).getText().toString().equals("00:02"));
        // The same Notification object after the call time has redrawn the screen means 14 was not
        // reposted. The single toast likewise shows the call was announced once.
        assertSame(n, Host.notifications().getNotification(14));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Incoming call from 0201234567", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void declineFromNotificationRejectsWaitingCall() {
        callWaiting();
        // Action 1 is taken as decline. The intent saved in its PendingIntent is what Android
        // would deliver.
        Notification.Action decline = Host.notifications().getNotification(14).actions[1];
        List<Integer> sent = Host.recordCommands();
        controller.newIntent(shadowOf(decline.actionIntent).getSavedIntent());
        // Appearance 2 back at 0 marks the rejection done. The current call must stay in state 5,
        // and the rejected caller is logged as missed with notification 12.
        Host.until(() -> SoftphoneDialog.apps.GetState(2) == 0);
        assertEquals(List.of(105), sent);
        assertNull(Host.notifications().getNotification(14));
        assertEquals(5, SoftphoneDialog.apps.GetState(SoftphoneDialog.iCurrentApp));
        RecentCall c = SoftphoneDialog.recentCalls.get(SoftphoneDialog.recentCalls.size() - 1);
        assertEquals("0201234567", c.getNumber());
        assertEquals(0, c.getType());
        assertNotNull(Host.notifications().getNotification(12));
    }

    /** The configured app launched onto its main screen and connected to the PBX. */
    private SoftPhoneActivity start() {
        // the ring screen's arrows repeat forever: frames only as time passes, or one idle never ends
        ShadowChoreographer.setPaused(true);
        Host.configure("pbx.example");
        Host.wifi(true);
        Host.grantAll();
        controller = Host.launch();
        Host.until(() -> SoftphoneDialog.bPbxSocketConnected);
        return controller.get();
    }

    /** Starts the app; the PBX rings it and the ring screen shows. */
    private SoftPhoneActivity ringIn() {
        SoftPhoneActivity a = start();
        Host.ringIn(a, "0201234567", "Alice Jansen");
        return a;
    }

    /**
     * Starts the app and dials a call; while it is connected the PBX offers a second call, played
     * as the engine does (appearance 2 offered, the current call's display updated), and the
     * waiting-call notification shows.
     */
    private SoftPhoneActivity callWaiting() {
        SoftPhoneActivity a = start();
        a.makeCall("0307654321");
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.call_active);
        // Plays the engine's part directly. The display-update flag on the current appearance
        // makes changeDisplay redraw the call screen with the waiting call known.
        SoftphoneDialog.apps.SetState(2, 6);
        SoftphoneDialog.apps.SetNameAndNumber(2, "0201234567", "Alice Jansen");
        SoftphoneDialog.apps.SetDisplayUpdate(SoftphoneDialog.iCurrentApp, true);
        a.changeDisplay(R.layout.call_active);
        Host.until(() -> Host.notifications().getNotification(14) != null);
        return a;
    }

    /** The user drags the slider's thumb through these positions and lets go. */
    private static SeekBar slide(SoftPhoneActivity a, int... positions) {
        SeekBar sb = a.findViewById(R.id.myseek);
        SeekBar.OnSeekBarChangeListener l = shadowOf(sb).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(sb);
        // Each setProgress happens between the start and stop callbacks, so the order of positions
        // is the path of the drag.
        for (int p : positions) sb.setProgress(p);
        l.onStopTrackingTouch(sb);
        return sb;
    }
}
