/*
 * Robolectric tests that drive the keypad page of SoftPhoneActivity through its buttons. They
 * check what reaches the engine, read back from its log by Host.engineCommands, and what the call
 * screen shows. Every test starts with keypad(wifi), which configures the host, launches the
 * activity, waits for the engine link to match wifi and opens the keypad page. type and dial press
 * the digit buttons, and connected waits for the call state and the call layout together.
 * finishLoads runs after each test so that background list loads cannot reach the next test's app.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.TextView;
import dialog.SoftphoneDialog;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 9 (and issue 6's test): the user dials on the keypad page; the engine stand-in receives the
 * digit commands and 16 (it logs every command it receives) and connects the call.
 */
@RunWith(RobolectricTestRunner.class)
public class DialTest {
    /**
     * KEYS and BUTTONS are parallel: the character at index i of KEYS is pressed through
     * BUTTONS[i], e.g. '*' at index 10 uses R.id.digits.
     */
    private static final String KEYS = "0123456789*#";
    private static final int[] BUTTONS = {R.id.digit0, R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4,
            R.id.digit5, R.id.digit6, R.id.digit7, R.id.digit8, R.id.digit9, R.id.digits, R.id.digith};

    @After
    public void finishLoads() {
        Host.finishLoads();
    }

    @Test
    public void commandReaderStopsWhenInterrupted() throws InterruptedException {
        // the engine stops its reader while the app's command ring is empty
        Thread reader = new Thread(() -> new CommandBuffer().readCommand());
        reader.start();
        reader.interrupt();
        reader.join(3000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void typedNumberReachesEngineAndCallScreen() {
        SoftPhoneActivity a = keypad(true);
        dial(a, "0612345678");
        connected(a);
        // The expected list comes from keys(), so it is each dialled character's key followed by
        // the closing 16.
        assertEquals(keys("0612345678"), Host.engineCommands());       // no contact: dialled unchanged
        assertNull(SoftphoneDialog.apps.GetName(SoftphoneDialog.iCurrentApp));
        // Non-digits are stripped from the name line, so any formatting the call screen adds
        // around the number does not affect the check.
        assertEquals("0612345678", line(a).replaceAll("[^0-9]", ""));
    }

    @Test
    public void seededContactNamesTheCall() {
        Host.addContact("Anna de Vries", "0201234567", false);
        SoftPhoneActivity a = keypad(true);
        dial(a, "0201234567");
        connected(a);
        assertEquals("Anna de Vries", SoftphoneDialog.apps.GetName(SoftphoneDialog.iCurrentApp));
        assertEquals("Anna de Vries", line(a));
    }

    @Test
    public void plusNumberIsRewrittenWithResourceCodes() {
        SoftPhoneActivity a = keypad(true);
        a.findViewById(R.id.digit0).performLongClick();      // long press 0 gives +
        // The country code from resources is typed after the +. The expected commands replace it
        // with the line access code followed by the national access code, and then the rest of the
        // number.
        type(a, a.getString(R.string.mds_country_code) + "201234567");
        a.findViewById(R.id.makecall).performClick();
        connected(a);
        assertEquals(keys(a.getString(R.string.mds_line_access_code) + a.getString(R.string.mds_national_access_code)
                + "201234567"), Host.engineCommands());
    }

    @Test
    public void notConnectedShowsToastAndSendsNothing() {
        SoftPhoneActivity a = keypad(false);
        dial(a, "0612345678");
        // The toast is checked straight after the tap. The later 1.5 s settle gives any late
        // command time to appear in the log before the empty-list check.
        assertTrue(ShadowToast.showedToast(a.getString(R.string.no_wifi)));
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.white_main_keypad);
        Host.settle(1500);
        assertEquals(new ArrayList<String>(), Host.engineCommands());

        // voicemail goes to the engine unchecked; without the PBX it places no call
        a.findViewById(R.id.keypad1).performClick();
        Host.settle(100);
        a.findViewById(R.id.digit1).performLongClick();
        // Waits for the closing 16 in the log, then lets 1.5 s pass so that a call, had one
        // started, would have changed the layout.
        Host.until(() -> Host.engineCommands().contains("c 16"));
        Host.settle(1500);
        assertEquals(R.layout.white_main_keypad, SoftPhoneActivity.iLastView);
        assertFalse(SoftphoneDialog.isCallActive());
    }

    @Test
    public void loggingAndEchoCodesAreStored() {
        SoftPhoneActivity a = keypad(true);
        SharedPreferences prefs = Host.app().getPrefs();
        // Both codes end on the makecall button like a number, yet they only change stored
        // preferences, and the final check expects no engine commands for either.
        dial(a, "#2#");
        assertTrue(prefs.getBoolean("blog2", false));
        // The code returns to the main keypad layout, so the keypad page has to be opened again
        // before the next code is typed.
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.white_main_keypad);
        a.findViewById(R.id.keypad1).performClick();
        Host.settle(100);
        dial(a, "##07##");
        // The two digits between the ## pairs are expected as the int 7 under iecholevel.
        assertEquals(7, prefs.getInt("iecholevel", 0));
        Host.settle(1500);
        assertEquals(new ArrayList<String>(), Host.engineCommands());
    }

    @Test
    public void voicemailWithoutLeadersDialsStar99() {
        SoftPhoneActivity a = keypad(true);
        a.findViewById(R.id.digit1).performLongClick();      // long press 1: makeCall("1233")
        connected(a);
        // The long press sends the keys for *99, not the digits in the makeCall argument.
        assertEquals(keys("*99"), Host.engineCommands());
        assertEquals(a.getString(R.string.voicemail), SoftphoneDialog.apps.GetName(SoftphoneDialog.iCurrentApp));
        assertEquals(a.getString(R.string.voicemail), line(a));
    }

    @Test
    public void emptyFieldCallButtonFillsInLastOutgoingNumber() {
        SoftPhoneActivity a = keypad(true);
        dial(a, "0612345678");
        connected(a);
        a.findViewById(R.id.hangup).performClick();
        // Waits for both the main layout and a non-empty recentActCalls. Only then is the call
        // button pressed with an empty field.
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.white_main_keypad && !SoftPhoneActivity.recentActCalls.isEmpty());
        a.findViewById(R.id.keypad1).performClick();
        Host.settle(100);
        // The command count is taken before the tap, so the equality below shows that the tap sent
        // nothing.
        int sent = Host.engineCommands().size();
        a.findViewById(R.id.makecall).performClick();
        assertEquals("0612345678", ((TextView) a.findViewById(R.id.linenum)).getText().toString());
        Host.settle(1500);
        assertEquals(sent, Host.engineCommands().size());                // filled in, not dialled
    }

    /** Configured, Wi-Fi up or down, main screen, engine attached; then the keypad page opened. */
    private static SoftPhoneActivity keypad(boolean wifi) {
        Host.configure("pbx.example");
        Host.wifi(wifi);
        Host.grantAll();
        SoftPhoneActivity a = Host.launch().get();
        // the service started, the activity handed to the engine (a 500 ms retry) and the connection checked
        long t = SystemClock.uptimeMillis() + 1500;
        // t is computed once outside the lambda. Robolectric's SystemClock moves as Host.settle
        // idles the main looper, so the deadline is reached by settling.
        Host.until(() -> SystemClock.uptimeMillis() > t && SoftPhoneActivity.softphoneDialog != null
                && SoftphoneDialog.bPbxSocketConnected == wifi);
        a.findViewById(R.id.keypad1).performClick();
        Host.settle(100);                                     // laid out before the user taps
        assertEquals(R.layout.phone_keypada, SoftPhoneActivity.iLastView);
        return a;
    }

    private static void type(SoftPhoneActivity a, String number) {
        // An unknown character makes indexOf return -1, and the array access then throws. Only
        // characters found in KEYS can be typed.
        for (char c : number.toCharArray()) a.findViewById(BUTTONS[KEYS.indexOf(c)]).performClick();
    }

    private static void dial(SoftPhoneActivity a, String number) {
        type(a, number);
        a.findViewById(R.id.makecall).performClick();
    }

    /** The engine has connected the call and the call screen shows it. */
    private static void connected(SoftPhoneActivity a) {
        // GetState must read 5 and the call_active layout must show at the same time; Host.until
        // fails the test after 30 s otherwise.
        Host.until(() -> SoftphoneDialog.apps.GetState(SoftphoneDialog.iCurrentApp) == 5
                && SoftPhoneActivity.iLastView == R.layout.call_active);
    }

    /** The call screen's name line. */
    static String line(SoftPhoneActivity a) {
        return ((TextView) a.findViewById(R.id.linea)).getText().toString();
    }

    /** The commands dialling these digits sends: '1'-'9' themselves, '0' 10, '*' 11, '#' 12, then 16. */
    private static List<String> keys(String digits) {
        List<String> l = new ArrayList<>();
        // Example: "0*9" gives c 10, c 11, c 9 and then c 16. The c - '0' arithmetic covers '1' to
        // '9'.
        for (char c : digits.toCharArray()) l.add("c " + (c == '0' ? 10 : c == '*' ? 11 : c == '#' ? 12 : c - '0'));
        l.add("c 16");
        return l;
    }
}
