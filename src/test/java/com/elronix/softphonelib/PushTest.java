package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import com.google.firebase.messaging.RemoteMessage;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages reaching FirebaseMsgingService. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static ShadowNotificationManager nm() {
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(int id) {
        return String.valueOf(nm().getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The push server's data message "packet=mdspatch, cause=…, extra=…", as the service receives it. */
    private static void push(String cause, String extra) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("packet", "mdspatch");
        data.put("cause", cause);
        if (extra != null) data.put("extra", extra);
        Robolectric.buildService(FirebaseMsgingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").setData(data).build());
    }

    @Test
    public void noStoredAddressPostsNothing() {
        push("3", "3");
        assertEquals(0, nm().size());
    }

    @Test
    public void missedCallsCountThenCancel() {
        Host.configure("pbx.example");
        push("3", "3");
        assertEquals("3 missed calls", text(12));
        push("3", "0");
        assertNull(nm().getNotification(12));
    }

    @Test
    public void incomingCallNotification() {
        Host.configure("pbx.example");
        push("1", "[(1)0612345678][Bob][200][Sales]");
        Notification n = nm().getNotification(15);
        assertTrue(text(15).matches(".*Bob.*via Sales"));
        assertEquals(2, n.actions.length);
    }

    @Test
    public void incomingCallerNameFromContacts() {
        Host.configure("pbx.example");
        Host.addContact("Bob Smith", "0612345678", false);
        push("1", "[(1)0612345678][Bob][200][Sales]");
        assertTrue(text(15).contains("Bob Smith"));
    }

    @Test
    public void otherCausePostsRequest() {
        Host.configure("pbx.example");
        push("9", null);
        assertEquals(Host.app().getString(R.string.request), text(16));
    }

    @Test
    public void newTokenIsStored() {
        Robolectric.buildService(FirebaseMsgingService.class).create().get().onNewToken("tok123");
        assertEquals("tok123", Host.app().getPrefs().getString("mds_registration_id", null));
        assertEquals(SoftPhoneActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
