/*
 * Runs options-menu items through SettingsTest.select and checks the activities started, the
 * screens, the engine flags and the stored data. The DeviceWebView shadow, applied to the whole
 * class by @Config, keeps a null load from replacing the last loaded URL. back() sends Back down
 * and up and then settles. The logout test goes through the settings activity and hands the intent
 * it starts back to the running activity.
 */
package com.elronix.softphonelib;

import static com.elronix.softphonelib.SettingsTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import dialog.SoftphoneDialog;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Job 12: the options menu (help, account page, exit), logout and the speed dials. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MenuTest.DeviceWebView.class)
public class MenuTest {

    /** A device's WebView ignores loadUrl(null); Robolectric's would record it as the page. */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            // A null URL is dropped, so getLastLoadedUrl still reports the previous page.
            if (url != null) super.loadUrl(url);
        }
    }

    /** The user presses and releases Back. */
    static void back(SoftPhoneActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The 300 ms lets the screen change caused by Back finish before callers read iLastView.
        Host.settle(300);
    }

    @Test
    public void helpOpensTheHelpPage() {
        SoftPhoneActivity a = Host.start();
        select(a, R.id.help);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(a.getString(R.string.mds_help_url), i.getDataString());
        // A second started activity would appear here, so null proves one page opened.
        assertNull(shadowOf(a).getNextStartedActivity());      // one page, not two
    }

    @Test
    public void accountPageLoadsOnceTheEngineAnswers() {
        SoftPhoneActivity a = Host.start();
        select(a, R.id.asettings);
        // Selecting the item only sets this flag. The web screen shows once the engine answers,
        // and by then the flag is cleared.
        assertTrue(SoftphoneDialog.bShowAccountSettingWebpage);
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.mf_webview);
        assertFalse(SoftphoneDialog.bShowAccountSettingWebpage);
        WebView w = a.findViewById(R.id.mf_webview);
        assertEquals("https://pbx.example", shadowOf(w).getLastLoadedUrl());

        // the user follows a link on the page; Back walks the page history, then closes the page
        shadowOf(w).pushEntryToHistory("https://pbx.example");
        // With two history entries, the first Back goes back within the page and keeps the web
        // screen. The second finds no page left and returns to the main screen.
        shadowOf(w).pushEntryToHistory("https://pbx.example/forwarding");
        back(a);
        assertEquals(R.layout.mf_webview, SoftPhoneActivity.iLastView);
        back(a);
        assertEquals(R.layout.white_main_keypad, SoftPhoneActivity.iLastView);
    }

    @Test
    public void exitYesTellsTheEngineAndFinishes() {
        SoftPhoneActivity a = Host.startConnected();
        select(a, R.id.exit_app);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative answer closes the dialog and leaves the PBX connection up.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle(100);
        assertFalse(d.isShowing());
        assertTrue(SoftphoneDialog.bPbxSocketConnected);

        select(a, R.id.exit_app);
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(a::isFinishing);
        assertFalse(SoftphoneDialog.bPbxSocketConnected);      // the engine has closed the PBX connection
        assertNull(SoftPhoneApplication.powerWl);
        List<String> stopped = new ArrayList<>();
        // Drains stopped-service intents until null, so the check does not depend on the order in
        // which services stopped.
        for (Intent i; (i = shadowOf(Host.app()).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
        assertTrue(stopped.contains(SoftPhoneService.class.getName()));
    }

    @Test
    public void logoutEmptiesCredentialsAndSpeedDialsAndShowsTheSetupPage() {
        Host.configure("pbx.example");
        Host.wifi(true);
        Host.grantAll();
        ActivityController<SoftPhoneActivity> c = Host.launch();
        SoftPhoneActivity a = c.get();
        Host.until(() -> SoftphoneDialog.bPbxSocketConnected);
        // The speed dial's authkey is stored first, so the logout can be seen to empty it.
        SoftPhoneActivity.addSpeedDial("Bob", "201", "k1");
        assertEquals("k1", SoftPhoneActivity.getSpeedDialAuthkey(0));
        PrefActivity p = SettingsTest.openSettings(a);
        SettingsTest.click(p, "logOut");
        // singleTask: Android hands the intent to the running activity
        c.newIntent(shadowOf(p).getNextStartedActivity());
        Host.settle(100);
        // The logout dialog is found by its fragment tag, and its positive button confirms.
        LogoutDialog ld = (LogoutDialog) a.getFragmentManager().findFragmentByTag("tag");
        ((androidx.appcompat.app.AlertDialog) ld.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(500);

        SoftPhoneApplication app = Host.app();
        // Logout leaves empty strings, not null, for server, name, PIN and the speed-dial authkey.
        // It shows the setup page in the web screen and drops the PBX connection.
        assertEquals("", app.getIpAddr1());
        assertEquals("", app.getRegName());
        assertEquals("", app.getRegPin());
        assertEquals("", SoftPhoneActivity.getSpeedDialAuthkey(0));
        assertEquals(R.layout.mf_webview, SoftPhoneActivity.iLastView);
        assertEquals("https://setup.dubline.nl", shadowOf((WebView) a.findViewById(R.id.mf_webview)).getLastLoadedUrl());
        assertFalse(SoftphoneDialog.bPbxSocketConnected);
    }

    @Test
    public void speedDialKeepsOneRowAndReadsItsAuthkey() {
        Host.start();
        SoftPhoneActivity.addSpeedDial("Bob", "201", "k1");
        assertEquals("k1", SoftPhoneActivity.getSpeedDialAuthkey(0));
        SoftPhoneActivity.addSpeedDial("Ann", "202", "k2");
        // A second addSpeedDial replaces row 0, so its authkey becomes "k2" and row 1 still reads
        // "".
        assertEquals("k2", SoftPhoneActivity.getSpeedDialAuthkey(0));
        assertEquals("", SoftPhoneActivity.getSpeedDialAuthkey(1));
    }
}
