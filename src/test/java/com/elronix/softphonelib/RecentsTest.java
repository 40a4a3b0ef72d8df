/*
 * Exercises the recents tab end to end on a connected activity. Calls are made or rung in through
 * the real activity, the tab is opened by clicking the second tab in the strip, and rows are read
 * back from the RecentListFragment's list view. The helpers keep one order: start adds the contact
 * Alice Jansen before the activity starts so names can resolve, and call waits for the call screen
 * and then for the keypad. recents clicks the tab and waits until the list holds exactly n rows.
 * After every test, Host.finishLoads runs.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import dialog.SoftphoneDialog;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 13: the recents tab (1) and its details page. */
@RunWith(RobolectricTestRunner.class)
public class RecentsTest {

    @After
    public void finishLoads() {
        Host.finishLoads();
    }

    @Test
    public void callsAppearNewestFirstWithTypeAndName() {
        SoftPhoneActivity a = start();
        call(a, "0201234567");
        // Times are stored in whole seconds, so the second call waits until the clock has moved
        // on; the two entries then differ and the newest-first order can be checked.
        long first = System.currentTimeMillis() / 1000;
        Host.until(() -> System.currentTimeMillis() / 1000 > first);   // a later second
        call(a, "0307654321");

        ListView lv = recents(a, 2);
        // Newest first: the number with no contact sits on row 0 as digits, while the earlier call
        // to Alice's number shows her contact name.
        assertEquals("0307654321", name(lv, 0));
        assertEquals("Alice Jansen", name(lv, 1));
        assertEquals(R.drawable.uitgaand, typeIcon(lv, 0));
        assertEquals(R.drawable.uitgaand, typeIcon(lv, 1));
        // Row 0 was made today, so its time text starts with the today label followed by a comma
        // and a space.
        assertTrue(((TextView) lv.getChildAt(0).findViewById(R.id.recent_time)).getText().toString()
                .startsWith(a.getString(R.string.today_msg) + ", "));
    }

    @Test
    public void openingTabClearsMissedCallNotification() {
        SoftPhoneActivity a = start();
        // An incoming call from Alice's number with no name; rejecting it with the slider is what
        // turns it into a missed call.
        Host.ringIn(a, "0201234567", null);
        // the user slides to reject
        SeekBar sb = a.findViewById(R.id.myseek);
        SeekBar.OnSeekBarChangeListener l = shadowOf(sb).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(sb);
        // Progress moves from 45 down to 25 between the touch start and stop, a leftward slide.
        sb.setProgress(45);
        sb.setProgress(25);
        l.onStopTrackingTouch(sb);
        // The reject raises missed-call notification 12 and returns to the keypad before the tab
        // is opened.
        Host.until(() -> Host.notifications().getNotification(12) != null);
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.white_main_keypad);

        ListView lv = recents(a, 1);
        assertEquals(R.drawable.gemist, typeIcon(lv, 0));
        // Opening the tab brings the dialog's missed-call counter to 0, and with it notification
        // 12 is removed.
        Host.until(() -> SoftPhoneApplication.getAppContext().getDialog().iMissedCalls == 0);
        assertNull(Host.notifications().getNotification(12));
    }

    @Test
    public void callBackFromDetailsDials() {
        SoftPhoneActivity a = start();
        call(a, "0201234567");
        // Tapping the first row opens the details page, whose list has the number as its first
        // item.
        Host.tap(recents(a, 1), 0);
        Host.until(() -> Host.page(a, RecentDetailsFragment.class) != null);
        ListView rows = Host.page(a, RecentDetailsFragment.class).findViewById(R.id.sampleListView);
        assertEquals("0201234567", rows.getItemAtPosition(0));

        // Commands are recorded only from here on, so the list holds just what the call-back tap
        // sends.
        List<Integer> sent = Host.recordCommands();
        Host.tap(rows, 0);
        // Once the current call reaches state 5, the recorded commands must equal Host.dialKeys
        // for the same number.
        Host.until(() -> SoftphoneDialog.apps.GetState(SoftphoneDialog.iCurrentApp) == 5);
        assertEquals(Host.dialKeys("0201234567"), sent);
    }

    @Test
    public void unknownEntryShowsUnknownAndOpensNoDetails() {
        SoftPhoneActivity a = start();
        // the PBX's list holds a call without a number, handed over as the engine does
        SoftphoneDialog.recentCalls.add(new RecentCall("", "", System.currentTimeMillis() / 1000, 0, "", "0"));
        a.clearRecentAdaptor();
        a.updateRecentAdaptor();
        ListView lv = recents(a, 1);
        assertEquals(a.getString(R.string.unknown_msg), name(lv, 0));

        Host.tap(lv, 0);
        // A row without a number sets no lookup key and leaves the list page in place.
        assertNull(SoftPhoneActivity.sRecentLookupKey);
        assertNull(Host.page(a, RecentDetailsFragment.class));
        assertNotNull(Host.page(a, RecentListFragment.class));
    }

    private static SoftPhoneActivity start() {
        Host.addContact("Alice Jansen", "0201234567", false);
        return Host.startConnected();
    }

    /** Dials through the activity, waits for the call screen, then taps its hang-up button. */
    private static void call(SoftPhoneActivity a, String number) {
        a.makeCall(number);
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.call_active);
        a.findViewById(R.id.hangup).performClick();
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.white_main_keypad);
    }

    /** Taps the recents tab in the tab strip and waits for its list to hold n calls. */
    private static ListView recents(SoftPhoneActivity a, int n) {
        // The strip is the SlidingTabLayout's first child, and its child 1 is the recents tab.
        LinearLayout strip = (LinearLayout) ((SlidingTabLayout) a.findViewById(R.id.tabs)).getChildAt(0);
        strip.getChildAt(1).performClick();
        // Waits for the page and its list to exist and for the row count to equal n, because the
        // list fills only after the tab switch.
        Host.until(() -> {
            View p = Host.page(a, RecentListFragment.class);
            ListView lv = p == null ? null : p.findViewById(android.R.id.list);
            return lv != null && lv.getChildCount() == n;
        });
        return Host.page(a, RecentListFragment.class).findViewById(android.R.id.list);
    }

    private static String name(ListView lv, int row) {
        return ((TextView) lv.getChildAt(row).findViewById(R.id.recent_name)).getText().toString();
    }

    private static int typeIcon(ListView lv, int row) {
        // Reads the drawable resource the row's type icon was created from, so icons compare as
        // resource ids.
        return shadowOf(((ImageView) lv.getChildAt(row).findViewById(R.id.recent_type)).getDrawable()).getCreatedFromResId();
    }
}
