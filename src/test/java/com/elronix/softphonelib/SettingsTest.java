/*
 * Covers the settings path from the main screen's toolbar: the activity waits for the engine
 * before starting PrefActivity for a result, its preference rows start the forwarding screens, and
 * what the user enters lands in SoftPhoneApplication getters. The static helpers chain in a fixed
 * order. select fires a menu item, started waits for and takes the next for-result launch, and
 * open builds that activity from the captured intent. click and enter act on preference rows and
 * their text dialogs. Engine state lives in static fields of SoftphoneDialog and
 * SoftPhoneApplication, so tests set those fields directly to shape what the engine knows.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.View;
import androidx.appcompat.widget.Toolbar;
import dialog.SoftphoneDialog;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Job 11: Settings from the menu, PrefActivity, call forwarding screens, preference-change handling. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The user picks a menu item on the main screen's toolbar (the action bar). */
    static void select(SoftPhoneActivity a, int id) {
        // onOptionsItemSelected is called directly with the toolbar's menu item; the overflow menu
        // is never opened.
        Toolbar tb = a.findViewById(R.id.my_toolbar);
        a.onOptionsItemSelected(tb.getMenu().findItem(id));
    }

    /** Waits for the activity to start another one for a result. */
    static IntentForResult started(Activity a) {
        // The peek leaves the launch in place while waiting; the get then removes it, so each
        // launch is taken only once.
        Host.until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        return shadowOf(a).getNextStartedActivityForResult();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(IntentForResult r) {
        try {
            // The class comes from the intent's component, so the caller's type parameter must
            // match it or the assignment at the call site fails with a cast error.
            Class<T> c = (Class<T>) Class.forName(r.intent.getComponent().getClassName());
            // setup() takes the activity through create, start and resume to visible, so its
            // preference list exists before any row is clicked.
            return Robolectric.buildActivity(c, r.intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Menu → Settings, then the screen the app starts once the engine has answered. */
    static PrefActivity openSettings(SoftPhoneActivity a) {
        select(a, R.id.phsettings);
        return open(started(a));
    }

    /** The user taps a preference's row. */
    static void click(PreferenceActivity p, String key) {
        PreferenceScreen ps = p.getPreferenceScreen();
        // A preference's position in the root adapter is the list row to click, since the list
        // view shows that adapter.
        for (int i = 0; i < ps.getRootAdapter().getCount(); i++) {
            if (ps.getRootAdapter().getItem(i) == p.findPreference(key)) {
                p.getListView().performItemClick(null, i, i);
                return;
            }
        }
        // A key with no row on the shown screen fails the test with the key as its message.
        throw new AssertionError(key);
    }

    /** The user taps a text preference, types and presses OK. */
    static void enter(PreferenceActivity p, String key, String text) {
        click(p, key);
        // The first settle lets the text dialog open before its field is filled; the second lets
        // the work triggered by OK run.
        Host.settle(50);
        EditTextPreference e = (EditTextPreference) p.findPreference(key);
        e.getEditText().setText(text);
        ((AlertDialog) e.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(50);
    }

    @Test
    public void menuOpensSettingsOnceTheEngineHasAnswered() {
        SoftPhoneActivity a = Host.startConnected();
        select(a, R.id.phsettings);
        // Choosing Settings at first only raises bCheckSettings and shows progressBar0.
        // PrefActivity follows, with request code 101, once the engine has cleared the flag.
        assertTrue(SoftPhoneApplication.bCheckSettings);
        assertNull(shadowOf(a).getNextStartedActivityForResult());     // not before the engine answers
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressBar0).getVisibility());
        IntentForResult r = started(a);
        assertFalse(SoftPhoneApplication.bCheckSettings);
        assertEquals(PrefActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(101, r.requestCode);
        assertEquals(View.GONE, a.findViewById(R.id.progressBar0).getVisibility());
        // With no group leaders listed, no group-mode number is chosen.
        assertNull(SoftphoneDialog.sGroupModeNumber);

        // with a group leader the user first picks the leader the settings are for
        SoftPhoneActivity.spgdevices.add(new spgDevices("1", "d1", "500", "Sales", "1"));
        // With one spgDevices entry, whose third field is 500, the menu item first opens a pick
        // list; picking row 0 stores 500 as the group-mode number before PrefActivity starts.
        select(a, R.id.phsettings);
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        pick.getListView().performItemClick(null, 0, 0);
        assertEquals("500", SoftphoneDialog.sGroupModeNumber);
        assertEquals(PrefActivity.class.getName(), started(a).intent.getComponent().getClassName());
    }

    @Test
    public void forwardingEntriesWorkOnlyWhileTheEngineIsConnected() {
        SoftPhoneActivity a = Host.startConnected();
        PrefActivity p = openSettings(a);
        // While connected, all three forwarding rows are enabled, and forward_all shows the
        // disabled summary.
        for (String k : FORWARDS) assertTrue(k, p.findPreference(k).isEnabled());
        assertEquals(p.getString(R.string.disabled), p.findPreference("forward_all").getSummary());
        click(p, "forward_busy");
        IntentForResult r = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(DobActivity.class.getName(), r.intent.getComponent().getClassName());
        // forward_busy opens DobActivity with request code 105.
        assertEquals(105, r.requestCode);

        // Wi-Fi drops: Android broadcasts the change and the engine loses the PBX
        Host.wifi(false);
        // After the broadcast, the test waits for the socket flag to drop and then reopens
        // settings so the rows are read again.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.until(() -> !SoftphoneDialog.bPbxSocketConnected);
        p = openSettings(a);
        for (String k : FORWARDS) assertFalse(k, p.findPreference(k).isEnabled());
        click(p, "forward_all");
        // A disabled row starts nothing.
        assertNull(shadowOf(p).getNextStartedActivityForResult());
    }

    /**
     * Keys of the three forwarding rows, checked together in the connection test.
     */
    private static final String[] FORWARDS = {"forward_all", "forward_noans", "forward_busy"};

    @Test
    public void forwardingToAKnownExtensionStoresItsName() {
        SoftPhoneActivity a = Host.startConnected();
        SoftPhoneApplication app = Host.app();
        PrefActivity p = openSettings(a);
        click(p, "forward_all");
        // forward_all leads to DivActivity, where entered numbers are checked against the engine's
        // directory.
        DivActivity d = open(shadowOf(p).getNextStartedActivityForResult());

        // before the engine has the PBX directory no destination is known: refused
        enter(d, "div_number", "201");
        // With an empty directory the destination is unknown, and the stored setting stays "0".
        assertEquals("0", app.getDIVSetting());

        // the engine fills the directory: 201 Alice (an extension), 500 Sales (a group)
        SoftphoneDialog.internalContactIdx = Arrays.asList("1", "2");
        SoftphoneDialog.internalContactExtns = Arrays.asList("201", "500");
        SoftphoneDialog.internalContactNames = Arrays.asList("Alice", "Sales");
        SoftphoneDialog.internalContactType = Arrays.asList("0", "1");
        // sMyExtn is set to 200 so that the own-extension refusal can be shown below, even though
        // 200 is not in the directory.
        SoftPhoneApplication.sMyExtn = "200";
        enter(d, "div_number", "201");
        // An accepted extension is stored as "N_" plus the digits, and the directory name becomes
        // the destination.
        assertEquals("N_201", app.getDIVSetting());
        assertEquals("Alice", app.getDIVDest());
        // the change reopens the forwarding screen
        assertEquals(DivActivity.class.getName(), started(a).intent.getComponent().getClassName());

        // the user's own extension is refused
        enter(d, "div_number", "200");
        assertEquals("N_201", app.getDIVSetting());
    }

    @Test
    public void noAnswerTimeIsKeptWithin5To180() {
        SoftPhoneActivity a = Host.startConnected();
        PrefActivity p = openSettings(a);
        click(p, "forward_noans");
        DnaActivity d = open(shadowOf(p).getNextStartedActivityForResult());
        // Each pair is the entered text and the stored time expected: 200 is capped at 180, 2 is
        // raised to 5, and non-numeric text falls back to 30. The entered text is the assertion
        // message.
        for (String[] c : new String[][] {{"200", "180"}, {"2", "5"}, {"abc", "30"}}) {
            enter(d, "dna_time", c[0]);
            assertEquals(c[0], c[1], Host.app().getDNATime());
        }
    }

    @Test
    public void dndChangeRaisesTheEngineFlagAndTheMarkFollows() {
        SoftPhoneActivity a = Host.startConnected();
        assertEquals(View.GONE, a.findViewById(R.id.logoXmarks2).getVisibility());
        PrefActivity p = openSettings(a);
        assertFalse(((SwitchPreference) p.findPreference("DND")).isChecked());
        // Toggling DND only raises bSetDND. The test then waits until the flag is cleared and
        // logoXmarks2 on the main screen matches the new state, with bDND true after the first
        // toggle.
        click(p, "DND");
        assertTrue(SoftphoneDialog.bSetDND);
        // the engine takes the flag; the main screen behind shows the mark, and hides it once off
        Host.until(() -> !SoftphoneDialog.bSetDND && a.findViewById(R.id.logoXmarks2).getVisibility() == View.VISIBLE);
        assertTrue(SoftPhoneApplication.bDND);
        click(p, "DND");
        Host.until(() -> !SoftphoneDialog.bSetDND && a.findViewById(R.id.logoXmarks2).getVisibility() == View.GONE);
    }

    @Test
    public void pickedRingtoneIsStored() {
        // the phone can play the bundled tone, so the service makes the ring channel with it
        String softlite = "android.resource://" + Host.app().getPackageName() + "/" + R.raw.softlite;
        // Media info with a duration of 1000 and no preparation delay makes the bundled softlite
        // resource playable under Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(softlite), new MediaInfo(1000, 0));
        SoftPhoneActivity a = Host.startConnected();
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("NOTIFICATION_2"));
        PrefActivity p = openSettings(a);
        click(p, "ringTone");
        IntentForResult r = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, r.intent.getAction());
        // The picker opens with the bundled tone as its default entry.
        assertEquals(softlite, r.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI).toString());
        Uri tone = Uri.parse("content://media/internal/audio/media/12");
        shadowOf(p).receiveResult(r.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), Host.app().getRingTone());
        // Once a picked tone is stored, channel NOTIFICATION_2 no longer exists.
        assertNull(nm.getNotificationChannel("NOTIFICATION_2"));

        // "Silent": no tone
        click(p, "ringTone");
        r = shadowOf(p).getNextStartedActivityForResult();
        // A result without a picked URI counts as Silent: the stored tone becomes empty and the
        // summary shows the none string.
        shadowOf(p).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
        assertEquals("", Host.app().getRingTone());
        assertEquals(p.getString(R.string.none), p.findPreference("ringTone").getSummary());
    }
}
