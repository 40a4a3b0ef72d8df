/*
 * Drives the push service the way the messaging library delivers a data message: each case builds
 * the service under Robolectric and calls onMessageReceived with packet, cause and an optional
 * extra, then reads the posted notifications back through Host. Cause "3" carries a missed-call
 * count that shows or cancels notification 12. Cause "1" carries a bracketed caller record that
 * becomes notification 15 with two actions, and any other cause posts notification 16. Every case
 * but the first configures a server address first, because without one nothing is posted. Token
 * refresh is checked on its own through onNewToken.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.provider.ContactsContract;
import com.google.firebase.messaging.RemoteMessage;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** Push messages reaching FirebaseMsgingService. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /** The push server's data message "packet=mdspatch, cause=…, extra=…", as the service receives it. */
    private static void push(String cause, String extra) {
        // LinkedHashMap keeps the keys in insertion order, and extra is left out entirely when
        // null rather than stored as null, so cause "9" arrives with no extra key at all.
        Map<String, String> data = new LinkedHashMap<>();
        data.put("packet", "mdspatch");
        data.put("cause", cause);
        if (extra != null) data.put("extra", extra);
        // A new service is built and created for every push, so onCreate has run before each
        // message reaches onMessageReceived.
        Robolectric.buildService(FirebaseMsgingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").setData(data).build());
    }

    @Test
    public void noStoredAddressPostsNothing() {
        push("3", "3");
        // No server is configured here, so even a valid missed-call count of 3 yields zero
        // notifications.
        assertEquals(0, Host.notifications().size());
    }

    @Test
    public void missedCallsCountThenCancel() {
        Host.configure("pbx.example");
        push("3", "3");
        assertEquals("3 missed calls", Host.notificationText(12));
        // A count of "0" for the same cause removes notification 12 rather than posting a zero
        // count.
        push("3", "0");
        assertNull(Host.notifications().getNotification(12));
    }

    @Test
    public void incomingCallNotification() {
        Host.configure("pbx.example");
        // The extra holds four bracketed fields: a number prefixed with (1), the name Bob, 200 and
        // Sales. The text check expects the name followed later by "via Sales", and the
        // notification carries two actions.
        push("1", "[(1)0612345678][Bob][200][Sales]");
        Notification n = Host.notifications().getNotification(15);
        assertTrue(Host.notificationText(15).matches(".*Bob.*via Sales"));
        assertEquals(2, n.actions.length);
    }

    @Test
    public void incomingCallerNameFromContacts() {
        Host.configure("pbx.example");
        // The contact's digits equal the record's number without its (1) prefix, and the
        // notification then shows the contact name Bob Smith instead of only Bob.
        Host.addContact("Bob Smith", "0612345678", false);
        push("1", "[(1)0612345678][Bob][200][Sales]");
        assertTrue(Host.notificationText(15).contains("Bob Smith"));
    }

    @Test
    public void incomingCallWithoutContactsCursor() {
        Host.configure("pbx.example");
        // the phone's contacts give no cursor: the call shows with the message's name
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, null);
        push("1", "[(1)0612345678][Bob][200][Sales]");
        assertTrue(Host.notificationText(15).contains("Bob"));
    }

    @Test
    public void otherCausePostsRequest() {
        Host.configure("pbx.example");
        // Cause 9 with no extra falls to the catch-all branch, whose notification 16 shows the
        // app's request string.
        push("9", null);
        assertEquals(Host.app().getString(R.string.request), Host.notificationText(16));
    }

    @Test
    public void newTokenIsStored() {
        // No server is configured: the token is still stored under mds_registration_id, and
        // SoftPhoneActivity is started, as the next started activity on the application's shadow
        // shows.
        Robolectric.buildService(FirebaseMsgingService.class).create().get().onNewToken("tok123");
        assertEquals("tok123", Host.app().getPrefs().getString("mds_registration_id", null));
        assertEquals(SoftPhoneActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
