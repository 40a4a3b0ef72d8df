/*
 * Checks the first-start paths of SoftPhoneActivity. With a stored server, it asks for four
 * permissions one at a time before the main keypad, and a denied permission with a rationale shows
 * the explanation screen. An unconfigured start shows the setup web page, which hands over a
 * generator and later the account, and tel: links are dialled both at launch and on a new intent.
 * answer plays one round of the permission dialog and reads the latest request, so it must follow
 * the order the app asks in. assertMainScreen and assertCalling wait on the shared static view and
 * call state.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;
import dialog.SoftphoneDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** Job 2: first start, the permission steps, the web setup page and tel: links. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /** The user answers the permission dialog the app shows: checks what it asks and grants or denies it. */
    private static void answer(SoftPhoneActivity a, String permission, int code, boolean grant) {
        // The latest request must carry the expected code with the permission first. Granting
        // updates the shadow application before the result is delivered, so later permission
        // checks see it.
        PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(code, r.requestCode);
        assertEquals(permission, r.requestedPermissions[0]);
        if (grant) shadowOf(Host.app()).grantPermissions(permission);
        a.onRequestPermissionsResult(code, r.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Settling puts the app's next request in place before the following answer reads it.
        Host.settle(200);
    }

    private static void assertMainScreen(SoftPhoneActivity a) {
        // The main screen counts as reached with the keypad layout, a pager, connection state 5
        // and the tab strip.
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.white_main_keypad && a.findViewById(R.id.pager) != null);
        assertEquals(5, SoftPhoneActivity.iConnectionState);
        assertNotNull(a.findViewById(R.id.tabs));
    }

    @Test
    public void configuredStartAsksPermissionsOneByOneThenShowsMainScreen() {
        Host.configure("pbx.example");
        Host.wifi(true);
        SoftPhoneActivity a = Host.launch().get();
        // Before any answer, the activity sits on the waiting layout with connection state 4.
        assertEquals(R.layout.calling_waiting, SoftPhoneActivity.iLastView);
        assertEquals(4, SoftPhoneActivity.iConnectionState);

        // Request codes run from 1005 to 1008 in this order; answering out of order fails the code
        // check.
        answer(a, Manifest.permission.READ_CONTACTS, 1005, true);
        answer(a, Manifest.permission.RECORD_AUDIO, 1006, true);
        answer(a, Manifest.permission.READ_PHONE_STATE, 1007, true);
        answer(a, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1008, true);
        assertMainScreen(a);

        // the phone service runs the engine, which has connected with the stored account
        Host.until(() -> SoftphoneDialog.bPbxSocketConnected);
        // Once connected, the activity's static dialog and the application's dialog are the same
        // object.
        assertEquals(SoftPhoneActivity.softphoneDialog, Host.app().getDialog());
    }

    @Test
    public void deniedPermissionShowsExplanationAndExit() {
        Host.configure("pbx.example");
        Host.wifi(true);
        SoftPhoneActivity a = Host.launch().get();
        // Set before the denial, so the app is told a rationale should be shown and switches to
        // the permissions layout.
        shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        answer(a, Manifest.permission.READ_CONTACTS, 1005, false);

        assertEquals(R.layout.permissions, SoftPhoneActivity.iLastView);
        assertEquals(a.getString(R.string.perm1_txt1), ((TextView) a.findViewById(R.id.text1)).getText().toString());
        a.findViewById(R.id.exitButton).performClick();
        Host.until(a::isFinishing);
    }

    @Test
    public void unconfiguredStartShowsSetupPageThenAppActionGoesToMainScreen() {
        // With no server configured and all permissions granted, the app opens the setup page and
        // registers the HTMLOUT interface.
        Host.grantAll();
        SoftPhoneActivity a = Host.launch().get();
        assertEquals(R.layout.mf_webview, SoftPhoneActivity.iLastView);
        WebView web = a.findViewById(R.id.mf_webview);
        assertEquals("https://setup.dubline.nl", shadowOf(web).getLastLoadedUrl());
        SoftPhoneActivity.MyJavaScriptInterface page = (SoftPhoneActivity.MyJavaScriptInterface) shadowOf(web).getJavascriptInterface("HTMLOUT");

        // the setup page hands over its generator
        page.showHTML("<head><body><div id=\"data\">gen-0123456789abcdefghij</div></body></head>");
        assertEquals("gen-0123456789abcdefghij", SoftPhoneActivity.sGenerator);
        assertEquals(1, SoftPhoneActivity.iConnectionState);

        // the running engine got the account for it and opens the session page
        Host.until(() -> Host.app().getDialog() != null);
        // These engine fields are set directly as the account the engine received, and they end up
        // as the application's server address, user name and pin.
        SoftphoneDialog.sUrl = "pbx.example";
        SoftphoneDialog.sUser = "user7";
        SoftphoneDialog.sPin = "4321";
        a.reloadWebView("https://provisioning.voip-provider.example/session/42");
        Host.settle(100);
        assertEquals("https://provisioning.voip-provider.example/session/42", shadowOf(web).getLastLoadedUrl());
        // An app-action link in the page moves the activity to the main screen and stores the
        // account taken from the engine fields.
        page.showHTML("<head><body>\n<a class=\"app-action\" href=\"#\">Start</a>\n</body></head>");

        assertMainScreen(a);
        assertEquals("pbx.example", Host.app().getIpAddr1());
        assertEquals("user7", Host.app().getRegName());
        assertEquals("4321", Host.app().getRegPin());
    }

    @Test
    public void telLinkIsDialledOnStartAndWhileRunning() {
        Host.configure("pbx.example");
        Host.wifi(true);
        Host.grantAll();
        Intent tel = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0201234567")).setPackage(Host.app().getPackageName());
        ActivityController<SoftPhoneActivity> c = Robolectric.buildActivity(SoftPhoneActivity.class, tel).setup();
        // At launch, the number waits in sDialStr and the waiting layout shows until the engine is
        // connected.
        assertEquals("0201234567", SoftPhoneActivity.sDialStr);
        assertEquals(R.layout.calling_waiting, SoftPhoneActivity.iLastView);
        // the engine connects and dials it
        assertCalling("0201234567");

        // hung up; on the main screen another link arrives (singleTask: the running activity gets it)
        c.get().findViewById(R.id.hangup).performClick();
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.white_main_keypad);
        // The formatted number loses its dashes but keeps the plus: +31-20-7654321 is dialled as
        // +31207654321.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+31-20-7654321")));
        assertCalling("+31207654321");
    }

    private static void assertCalling(String number) {
        // sDialStr returns to null once the number has been handed on; the current call's number
        // and state 5 are then checked.
        Host.until(() -> SoftPhoneActivity.iLastView == R.layout.call_active && SoftPhoneActivity.sDialStr == null);
        assertEquals(number, SoftphoneDialog.apps.GetNumber(SoftphoneDialog.iCurrentApp));
        assertEquals(5, SoftphoneDialog.apps.GetState(SoftphoneDialog.iCurrentApp));
    }
}
