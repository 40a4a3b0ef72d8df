/*
 * Feeds hardware keys to SoftPhoneActivity and checks what the engine receives and which screen
 * shows. main() configures the app, launches it in touch mode and waits until the engine is
 * attached and connected. press() builds a down and an up event that share one down time, so
 * waiting between them turns a short press into a long one. The @After hook finishes any loads the
 * tests leave running.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import androidx.test.platform.app.InstrumentationRegistry;
import dialog.SoftphoneDialog;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 19: hardware keys, delivered to the activity as Android does (dispatchKeyEvent, down then
 * up); the engine stand-in logs every command it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    @After
    public void finishLoads() {
        Host.finishLoads();
    }

    @Test
    public void digitKeysSendTheirCommands() {
        SoftPhoneActivity a = main();
        // Digit 0 reaches the engine as "c 10", digit 7 as "c 7".
        press(a, KeyEvent.KEYCODE_0, 0);
        press(a, KeyEvent.KEYCODE_7, 0);
        Host.until(() -> Host.engineCommands().size() == 2);
        assertEquals(Arrays.asList("c 10", "c 7"), Host.engineCommands());
    }

    @Test
    public void backOnKeypadReturnsToMainScreen() {
        SoftPhoneActivity a = main();
        // The keypad button switches to the dialling keypad. Back from there returns to the main
        // screen and does not close the activity.
        a.findViewById(R.id.keypad1).performClick();
        assertEquals(R.layout.phone_keypada, SoftPhoneActivity.iLastView);
        press(a, KeyEvent.KEYCODE_BACK, 0);
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.white_main_keypad);
        assertFalse(a.isFinishing());
    }

    @Test
    public void backOnContactDetailsReturnsToList() {
        Host.addContact("Anna de Vries", "0201234567", false);
        SoftPhoneActivity a = main();
        LinearLayout strip = (LinearLayout) ((SlidingTabLayout) a.findViewById(R.id.tabs)).getChildAt(0);
        // The contact list must hold the one added contact before it is tapped.
        strip.getChildAt(2).performClick();                  // the contacts tab
        Host.until(() -> Host.list(a, ContactListFragment.class) != null && Host.list(a, ContactListFragment.class).getCount() == 1);
        Host.tap(Host.list(a, ContactListFragment.class), 0);
        Host.until(() -> Host.page(a, ContactDetailsFragment.class) != null);
        press(a, KeyEvent.KEYCODE_BACK, 0);
        // Back must bring the list back, remove the details page and clear the looked-up contact
        // key.
        Host.until(() -> Host.list(a, ContactListFragment.class) != null && Host.list(a, ContactListFragment.class).getCount() == 1 && Host.page(a, ContactDetailsFragment.class) == null);
        assertNull(SoftPhoneActivity.sContactLookupKey);
        assertFalse(a.isFinishing());
    }

    @Test
    public void backWhenIdleAndNotConnectedFinishes() {
        SoftPhoneActivity a = launch();                      // nothing set up: the setup page, no connection
        // With nothing configured, the connection state is still 0 after 1.5 s. Back is then taken
        // as quitting.
        Host.settle(1500);
        assertEquals(0, SoftPhoneActivity.iConnectionState);
        assertFalse(a.isFinishing());
        press(a, KeyEvent.KEYCODE_BACK, 0);
        Host.until(a::isFinishing);                          // QuitTask, 500 ms later
        assertTrue(SoftPhoneActivity.bNormalExit);
    }

    @Test
    public void hookDialsTypedDigitsAndLongPressSendsB1() {
        SoftPhoneActivity a = main();
        press(a, KeyEvent.KEYCODE_0, 0);
        press(a, KeyEvent.KEYCODE_7, 0);
        press(a, KeyEvent.KEYCODE_HEADSETHOOK, 0);            // a short press: {'b', 0}, the engine dials
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.call_active);
        assertEquals("07", SoftphoneDialog.apps.GetNumber(SoftphoneDialog.iCurrentApp));
        assertEquals("07", DialTest.line(a).trim());
        // Held for 300 ms, the hook becomes a long press, "b 1". The log then holds both digits,
        // the short press and this one, in that order.
        press(a, KeyEvent.KEYCODE_HEADSETHOOK, 300);
        Host.until(() -> Host.engineCommands().size() == 4);
        assertEquals(Arrays.asList("c 10", "c 7", "b 0", "b 1"), Host.engineCommands());
    }

    /** Configured, main screen, the engine attached to the activity and its connection checked. */
    private static SoftPhoneActivity main() {
        Host.configure("pbx.example");
        Host.wifi(true);
        Host.grantAll();
        SoftPhoneActivity a = launch();
        // For example, if launched at uptime 1000 ms, this waits past 2500 ms even when the
        // connection is up sooner.
        long t = SystemClock.uptimeMillis() + 1500;
        Host.until(() -> SystemClock.uptimeMillis() > t && SoftPhoneActivity.softphoneDialog != null
                && SoftphoneDialog.bPbxSocketConnected);
        return a;
    }

    /**
     * Launched in touch mode, as a phone's windows start (Robolectric's start out of it, and then
     * the tab strip holds the focus and takes the first key to move it into its tabs).
     */
    private static SoftPhoneActivity launch() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        return Host.launch().get();
    }

    /** A key pressed and, after holdMs of real time, released. */
    private static void press(SoftPhoneActivity a, int code, long holdMs) {
        long down = SystemClock.uptimeMillis();
        // The up event keeps this down time, and its event time is later by holdMs: with 300 ms
        // the hook gives "b 1", with 0 ms it gives "b 0".
        a.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        if (holdMs > 0) Host.settle(holdMs);
        a.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }
}
