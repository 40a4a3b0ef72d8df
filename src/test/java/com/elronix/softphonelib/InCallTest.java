/*
 * Robolectric tests of the in-call screens. Each test starts from Host.startConnected and a call
 * placed with makeCall, then presses the call-screen buttons. Host.recordCommands is called after
 * the setup, so the recorded list holds only the keys sent by the buttons under test. Host.until
 * waits for the layouts, text lines and SoftphoneDialog call states those keys lead to. call and
 * twoCalls build the one-call screen and the held-plus-new-call screen shared by several tests.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.hardware.Sensor;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import dialog.SoftphoneDialog;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Issue 11: the in-call screen, with a call dialled through the activity and the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {

    @Test
    public void hangUpShowsMainScreenAndRecentCall() {
        SoftPhoneActivity a = Host.startConnected();
        // Recording starts before makeCall, so the list holds the dialled keys.
        List<Integer> sent = Host.recordCommands();
        a.makeCall("0201234567");
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.call_active);
        assertEquals(Host.dialKeys("0201234567"), sent);
        assertEquals(5, SoftphoneDialog.apps.GetState(SoftphoneDialog.iCurrentApp));
        // Cleared after the dial check, so the next assertion sees only the hang-up key.
        sent.clear();
        a.findViewById(R.id.hangup).performClick();
        // The cleared text is awaited while the call screen still shows, then the return to the
        // main keypad.
        Host.until(() -> a.getString(R.string.cleared).equals(text(a, R.id.lineb)));
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.white_main_keypad);
        assertEquals(List.of(18), sent);
        // The last entry of recentCalls is the call just ended.
        RecentCall c = SoftphoneDialog.recentCalls.get(SoftphoneDialog.recentCalls.size() - 1);
        assertEquals("0201234567", c.getNumber());
        assertEquals(1, c.getType());
    }

    @Test
    public void holdShowsHeldCallOnReturnButton() {
        SoftPhoneActivity a = call();
        List<Integer> sent = Host.recordCommands();
        a.findViewById(R.id.pause).performClick();
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.white_main_keypad);
        // The return button sits in the favourites page's view, so it is looked up through
        // Host.page.
        Button back = Host.page(a, FavouriteListFragment.class).findViewById(R.id.return1);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals("Held call", back.getText().toString());
        back.performClick();
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.call_active);
        // Two 100 keys are expected: one for the pause press and one for the return button.
        assertEquals(List.of(100, 100), sent);
        assertEquals(5, SoftphoneDialog.apps.GetState(SoftphoneDialog.iCurrentApp));
        assertEquals("0201234567", text(a, R.id.linea));
    }

    @Test
    public void conferenceJoinsBothCalls() {
        SoftPhoneActivity a = twoCalls();
        List<Integer> sent = Host.recordCommands();
        a.findViewById(R.id.confer).performClick();
        Host.until(() -> a.getString(R.string.conferred).equals(text(a, R.id.linea)));
        assertEquals(List.of(103), sent);
        // Both calls are still counted after the conference.
        assertEquals(2, SoftphoneDialog.apps.GetCount());
        assertTrue(SoftphoneDialog.apps.GetConfer(SoftphoneDialog.iCurrentApp));
    }

    @Test
    public void transferEndsBothCallsAsTransferred() {
        SoftPhoneActivity a = twoCalls();
        List<Integer> sent = Host.recordCommands();
        a.findViewById(R.id.transfer).performClick();
        Host.until(() -> a.getString(R.string.transferred).equals(text(a, R.id.lineb)));
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.white_main_keypad);
        assertEquals(List.of(102), sent);
        assertFalse(SoftphoneDialog.isCallActive());
        // Both calls end, and each leaves its own recent-call entry.
        assertEquals(2, SoftphoneDialog.recentCalls.size());
    }

    @Test
    public void otherControlsSendTheirCommands() {
        SoftPhoneActivity a = call();
        List<Integer> sent = Host.recordCommands();
        // Each speaker press flips bLoudspeaker. The waits make sure each press has taken effect
        // before the next one.
        a.findViewById(R.id.speaker1).performClick();
        Host.until(() -> SoftPhoneActivity.bLoudspeaker);
        a.findViewById(R.id.speaker1).performClick();
        Host.until(() -> !SoftPhoneActivity.bLoudspeaker);
        a.findViewById(R.id.mute1).performClick();
        assertTrue(SoftphoneDialog.bMuteN);
        // The background is identified by the drawable resource it was created from.
        assertEquals(R.drawable.mute_pressed_2x, shadowOf(a.findViewById(R.id.mute1).getBackground()).getCreatedFromResId());
        a.findViewById(R.id.keypad2).performClick();
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.dialpada);
        a.findViewById(R.id.ddigit5).performClick();
        a.findViewById(R.id.ddigith).performClick();
        a.findViewById(R.id.keypad4).performClick();
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.call_active);
        // Settles 200 ms so that a late command from the keypad switch would still appear before
        // the comparison.
        Host.settle(200);
        // The mute press adds no entry to the expected list; 5 and 12 are the dial-pad digit 5 and
        // hash key.
        assertEquals(List.of(96, 95, 5, 12), sent);
    }

    @Test
    public void engineDisplayMessageReachesStatusLine() {
        SoftPhoneActivity a = call();
        // the engine shows the call time as its display text
        Host.until(() -> "00:02".equals(text(a, R.id.lineb)));
    }

    @Test
    public void proximityTurnsCallViewOffAndOn() {
        SoftPhoneActivity a = call();
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A reading of 0 is expected to hide the call view and make the window full screen; the
        // reading of 5 below restores both.
        a.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0f}).build());
        assertEquals(View.GONE, a.findViewById(R.id.callActive).getVisibility());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        a.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {5f}).build());
        assertEquals(View.VISIBLE, a.findViewById(R.id.callActive).getVisibility());
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void ongoingCallNotificationWhileConnected() {
        SoftPhoneActivity a = call();
        // Id 10 carries the dialled number as its text line.
        Notification n = Host.notifications().getNotification(10);
        assertNotNull(n);
        assertEquals("0201234567", Host.notificationText(10));
        a.findViewById(R.id.hangup).performClick();
        Host.until(() -> !SoftphoneDialog.isCallActive());
        Host.settle(100);
        // stopServices does the system's part after the app has stopped its service. Only then is
        // the foreground notification expected to be gone.
        Host.stopServices();
        assertNull(Host.notifications().getNotification(10));
    }

    private static String text(SoftPhoneActivity a, int id) {
        TextView tv = a.findViewById(id);
        // Null when the view is not in the current layout, so an until condition can call equals
        // on a string with this as the argument without throwing.
        return tv == null ? null : tv.getText().toString();
    }

    /** Starts the app and dials a call; the call screen shows it connected. */
    private static SoftPhoneActivity call() {
        SoftPhoneActivity a = Host.startConnected();
        a.makeCall("0201234567");
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.call_active);
        return a;
    }

    /** A call put on hold and a second call dialled: the two-call screen. */
    private static SoftPhoneActivity twoCalls() {
        SoftPhoneActivity a = call();
        // Pause puts the first call on hold and returns to the main keypad. The second makeCall
        // then shows the two-call layout, with the new call on linea and the held one on linec.
        a.findViewById(R.id.pause).performClick();
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.white_main_keypad);
        a.makeCall("0307654321");
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.call_active_x2);
        assertEquals("0307654321", text(a, R.id.linea));
        assertEquals("0201234567", text(a, R.id.linec));
        return a;
    }
}
