/*
 * Tests pairing-code and manual provisioning against a ProvisioningServer that runs for the length
 * of each test, plus the inactive screen's activate button. pairingScreen() launches an
 * unconfigured phone and switches to the pairing screen once the engine exists. type() fills a
 * field and optionally presses Done, which is what submits. assertStored() reads the server, name
 * and PIN the application holds.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Notification;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import dialog.SoftphoneDialog;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import provisioning.ProvisioningServer;

/** Job 3: pairing-code provisioning through the provisioning server, manual provisioning, the inactive screen. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    private ProvisioningServer server;

    @Before
    public void startServer() throws Exception {
        // the code the provisioning server has issued; K7P... codes go to prov112.provision.example:443
        server = new ProvisioningServer(443, System.getProperty("prov.tls.keystore"), "changeit",
                List.of("K7P2QX;pbx7.example;user7;4321;Ann Smith;201"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A new phone (all permissions granted) starts unconfigured; once running, the engine shows the pairing screen. */
    private static SoftPhoneActivity pairingScreen() {
        Host.wifi(true);
        Host.grantAll();
        SoftPhoneActivity a = Host.launch().get();
        Host.until(() -> Host.app().getDialog() != null);
        a.changeDisplay(R.layout.provisioning);
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.provisioning);
        return a;
    }

    /** The user types into a field and presses Done. */
    private static void type(SoftPhoneActivity a, int field, String text, boolean done) {
        EditText et = a.findViewById(field);
        et.setText(text);
        // Only Done submits. Setting text alone stores nothing, so several fields can be filled
        // before one submit.
        if (done) et.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static void assertStored(String server, String name, String pin) {
        assertEquals(server, Host.app().getIpAddr1());
        assertEquals(name, Host.app().getRegName());
        assertEquals(pin, Host.app().getRegPin());
    }

    @Test
    public void knownCodeStoresAccountAndShowsMainScreen() {
        SoftPhoneActivity a = pairingScreen();
        Host.until(() -> Host.notifications().getNotification(11) != null);        // not registered
        Notification n = Host.notifications().getNotification(11);
        Host.settle(1000);
        assertSame(n, Host.notifications().getNotification(11));                     // the engine's retries don't post it again
        // Typed in lower case, the code still matches the server's upper-case record. The account
        // is stored and the connection state becomes 5.
        type(a, R.id.pairText, "k7p2qx", true);
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.white_main_keypad);
        assertStored("pbx7.example", "user7", "4321");
        assertEquals(5, SoftPhoneActivity.iConnectionState);
        // the engine registers with the new account
        Host.until(() -> SoftphoneDialog.bPbxSocketConnected && Host.notifications().getNotification(11) == null);
    }

    @Test
    public void unknownCodeShowsFailureAndStoresNothing() {
        SoftPhoneActivity a = pairingScreen();
        // An unknown code shows the failure toast, stores nothing and ends on the web screen.
        type(a, R.id.pairText, "k7pzzz", true);
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Pairing Failed - please check your pairing code & try again.", ShadowToast.getTextOfLatestToast());
        assertStored("", "", "");
        assertEquals(R.layout.mf_webview, SoftPhoneActivity.iLastView);
    }

    @Test
    public void manualScreenStoresGoodInputAndRefusesShortInput() {
        SoftPhoneActivity a = pairingScreen();
        // This code opens the manual screen and does not query the server.
        type(a, R.id.pairText, "MDSmds", true);
        assertEquals(R.layout.provisioning2, SoftPhoneActivity.iLastView);

        // The 7-character server entry is refused: after 300 ms nothing is stored and the manual
        // screen stays.
        type(a, R.id.pairURL, "pbx7.ex", false);
        type(a, R.id.pairName, "user7", false);
        type(a, R.id.pairPwd, "4321", true);
        Host.settle(300);
        assertStored("", "", "");
        assertEquals(R.layout.provisioning2, SoftPhoneActivity.iLastView);

        // Only server and PIN are typed again, and the name field still holds its earlier text.
        // The 12-character server is accepted.
        type(a, R.id.pairURL, "pbx7.example", false);
        type(a, R.id.pairPwd, "4321", true);
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.white_main_keypad);
        assertStored("pbx7.example", "user7", "4321");
    }

    @Test
    public void activateButtonSendsCommand15() {
        SoftPhoneActivity a = Host.start();
        Host.until(() -> SoftphoneDialog.bPbxSocketConnected);
        // the engine finds this phone inactive: not registered, the inactive screen
        SoftphoneDialog.bPbxSocketConnected = false;
        a.changeDisplay(R.layout.inactive);
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.inactive);

        a.findViewById(R.id.activateButton).performClick();
        // the engine got 15 and registers again (and answers the missed-calls check); the main screen is back
        Host.until(() -> SoftphoneDialog.bPbxSocketConnected && !SoftphoneDialog.bCheckMissedCalls
                && SoftPhoneActivity.iLastView == R.layout.white_main_keypad);
        // Checked separately, after the main screen returns: the activate click must have reached
        // the engine as "c 15".
        Host.until(() -> Host.engineCommands().contains("c 15"));
    }
}
