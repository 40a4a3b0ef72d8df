/*
 * Test-side helpers that play Android and the user around the app under Robolectric. They store an
 * account in preferences, set the Wi-Fi state, grant permissions, insert contacts and launch the
 * activity from its launcher intent. Time moves only through settle: it steps the main looper in
 * 10 ms slices, creates every service the app asked to start and sleeps the same real time so the
 * engine's own threads keep pace. until polls a condition between settles. Services made by settle
 * are kept in the static list services, so that stopServices can destroy them later.
 */
package com.elronix.softphonelib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import dialog.SoftphoneDialog;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's side for the tests and the start command: what Android and the user do around the
 * app (stored account, granted permissions, the phone's contacts, launching the activity from its
 * launcher intent, creating the services the app starts, running the main looper).
 */
public class Host {
    public static SoftPhoneApplication app() {
        return (SoftPhoneApplication) RuntimeEnvironment.getApplication();
    }

    /** A provisioned phone: server address, name and PIN stored. */
    public static void configure(String server) {
        // commit writes the values synchronously, so they are stored before the activity reads
        // them at launch.
        app().getPrefs().edit().putString("ipaddrs1", server).putString("regname", "user1")
                .putString("regpin", "1234").commit();
    }

    /** The phone's Wi-Fi connection, which the engine needs to connect. */
    public static void wifi(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the TYPE_WIFI entry is replaced. The detailed state and the plain state both follow
        // up, and the true argument always marks the network as available.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    public static void grantAll() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void addContact(String name, String number, boolean starred) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        v.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
        v.put(Phone.NUMBER, number);
        v.put(Phone.TYPE, Phone.TYPE_MOBILE);
        // Every call inserts its own row, so two calls with one name give two entries sharing that
        // name.
        app().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, v);
    }

    public static ActivityController<SoftPhoneActivity> launch() {
        // The intent the launcher would send, so the activity sees the same start as it would from
        // the launcher.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<SoftPhoneActivity> c = Robolectric.buildActivity(SoftPhoneActivity.class, intent);
        // setup runs create, start, postCreate, resume and visible. settle(1000) then lets the
        // looper and any requested services run for one second.
        c.setup();
        settle(1000);
        return c;
    }

    /** Configured, Wi-Fi up, all permissions granted, launched and settled on the main screen. */
    public static SoftPhoneActivity start() {
        configure("pbx.example");
        wifi(true);
        grantAll();
        return launch().get();
    }

    /**
     * Lets ms pass on the main looper's clock (and at least as long for the engine's threads): runs
     * the looper and creates the services the app asked to start.
     */
    public static void settle(long ms) {
        // Works in 10 ms steps, e.g. settle(1500) makes 150 steps of looper idling, service
        // starting and a 10 ms sleep. Any ms from 1 to 10 makes one step, and 0 makes none.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Intent s;
            // Drains every start request queued so far, including requests made by services just
            // created, before time moves on.
            while ((s = shadowOf(app()).getNextStartedService()) != null) {
                startService(s);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns the interrupt into an unchecked exception so that callers need no throws
                // clause.
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static Service startService(Intent s) {
        try {
            // Loads the service class named by the intent's component; this unchecked cast is why
            // the method suppresses warnings.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(s.getComponent().getClassName());
            // Every service is created and then started with flags 0 and start id 1.
            Service svc = Robolectric.buildService(cls, s).create().startCommand(0, 1).get();
            // The list is static, so it outlives a test; stopServices drops entries whose
            // application is an earlier one.
            services.add(svc);
            return svc;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets time pass (settle) until the app reaches a state, at most 30 s; fails if it never does. */
    public static void until(java.util.function.BooleanSupplier done) {
        // Polls on the wall clock with a settle of 50 ms between checks. Each settle sleeps 50 ms,
        // so there are at most about 600 polls.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            settle(50);
        // Checks once more, so a condition met at the deadline passes and one never met fails with
        // an assertion error.
        org.junit.Assert.assertTrue(done.getAsBoolean());
    }

    /**
     * From now on notes the key of every {0x63, n} command the app writes to the engine's command
     * ring; the engine still reads them all. Call it with the ring idle (after settle).
     */
    public static List<Integer> recordCommands() {
        // Synchronized because writeCommand may be called from threads other than the test's.
        final List<Integer> sent = Collections.synchronizedList(new ArrayList<Integer>());
        // Replacing the static field gives the activity a new, empty ring. The subclass only
        // observes, and passes every write on to super.
        SoftPhoneActivity.commandBuffer = new CommandBuffer() {
            @Override
            public synchronized boolean writeCommand(ByteBuffer bb) {
                // Absolute gets leave the buffer's position unchanged for super. & 0xff reads byte
                // 1 as unsigned, e.g. a stored -100 is noted as 156.
                if (bb.get(0) == 0x63) sent.add(bb.get(1) & 0xff);
                return super.writeCommand(bb);
            }
        };
        return sent;
    }

    /** The commands dialling a number sends: one key per digit ('0' is 10) and then 16, off-hook. */
    public static List<Integer> dialKeys(String number) {
        List<Integer> keys = new ArrayList<Integer>();
        // Example: "0201" gives 10, 2, 10, 1 and then 16.
        for (char c : number.toCharArray()) keys.add(c == '0' ? 10 : c - '0');
        keys.add(16);
        return keys;
    }

    /** The view of the activity's fragment of this class (e.g. a pager page), or null. */
    public static View page(SoftPhoneActivity a, Class<? extends Fragment> c) {
        // Fragments of the class that have no view yet are skipped, so null means that none is
        // shown yet.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f) && f.getView() != null) return f.getView();
        }
        return null;
    }

    /** The user taps a list row. */
    public static void tap(ListView lv, int position) {
        // The first settle lets the list lay out. getChildAt needs an index relative to the first
        // visible row, e.g. position 5 with row 3 on top is child 2.
        settle(100);
        lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, lv.getItemIdAtPosition(position));
        // Gives the click's handlers 300 ms of looper time to run.
        settle(300);
    }

    /**
     * Lets the loads still running in the background (the lists' loaders run on AsyncTask's pool)
     * finish and deliver, so that none reaches the next test's app. For a test's @After.
     */
    public static void finishLoads() {
        // Cast so the pool's active count and queue can be read.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until no task runs and none is queued, then settles 50 ms so their results are
        // delivered on the main looper.
        until(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        settle(50);
    }

    /** start(), then lets time pass until the engine has connected to the PBX. */
    public static SoftPhoneActivity startConnected() {
        SoftPhoneActivity a = start();
        // Polls, up to 30 s, until the engine reports its PBX socket connected.
        until(() -> SoftphoneDialog.bPbxSocketConnected);
        return a;
    }

    private static final List<Service> services = new ArrayList<Service>();    // made by startService

    /**
     * What Android does with the services the app has stopped (stopService): destroys them, and
     * with them goes the notification they showed in the foreground.
     */
    public static void stopServices() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent s;
        // For each stop request, every service of that class from the current app is destroyed,
        // not only the first one found.
        while ((s = shadowOf(app()).getNextStoppedService()) != null) {
            for (java.util.Iterator<Service> i = services.iterator(); i.hasNext(); ) {
                Service svc = i.next();
                if (svc.getApplication() != app()) {
                    i.remove();                                         // an earlier test's app
                } else if (svc.getClass().getName().equals(s.getComponent().getClassName())) {
                    i.remove();
                    svc.onDestroy();
                    // The id is 0 when the service never went to the foreground; otherwise that
                    // notification is cancelled, as the system would do.
                    int id = shadowOf(svc).getLastForegroundNotificationId();
                    if (id != 0) nm.cancel(id);
                }
            }
        }
    }

    /** The commands the engine received, in order, as it logs them ("c 16", "b 1"). */
    public static List<String> engineCommands() {
        List<String> l = new ArrayList<>();
        // Only messages starting with "command " are kept, with those 8 characters cut off.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("SoftphoneDialog"))
            if (i.msg.startsWith("command ")) l.add(i.msg.substring(8));
        return l;
    }

    /** The PBX rings the phone on appearance 1, played as the engine does; the ring screen shows. */
    public static void ringIn(SoftPhoneActivity a, String number, String name) {
        // the ring screen's arrows repeat forever: frames only as time passes, or one idle never ends
        ShadowChoreographer.setPaused(true);
        // the phone can play the ring tone
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(app().getRingTone())),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Appearance 1's state and caller are set before StartStopRing runs, so the ring screen
        // reads them when it shows.
        SoftphoneDialog.apps.SetState(1, 7);
        SoftphoneDialog.apps.SetNameAndNumber(1, number, name);
        SoftphoneDialog.iCurrentApp = 1;
        app().getDialog().StartStopRing(new byte[] {'1', 3, 2});
        // The ring layout is requested directly, and until then waits for iLastView to report it.
        a.changeDisplay(R.layout.calling_active);
        until(() -> SoftPhoneActivity.iLastView == R.layout.calling_active);
    }

    /** The notifications the app shows, as Robolectric's NotificationManager records them. */
    public static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The text line of the notification shown under this id. */
    public static String notificationText(int id) {
        // String.valueOf gives the text "null" when the notification has no text line.
        return String.valueOf(notifications().getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The list on a pager page, or null while the page isn't there. */
    public static ListView list(SoftPhoneActivity a, Class<? extends Fragment> c) {
        View v = page(a, c);
        // Null also when the page has no view yet, so callers can poll on it.
        return v == null ? null : (ListView) v.findViewById(android.R.id.list);
    }

    /** The names the list's rows show. */
    public static List<String> names(ListView lv) {
        List<String> l = new ArrayList<>();
        // Reads only the rows laid out as children, so rows scrolled out of view are missing from
        // the result.
        for (int i = 0; i < lv.getChildCount(); i++)
            l.add(((android.widget.TextView) lv.getChildAt(i).findViewById(R.id.text_name)).getText().toString());
        return l;
    }
}
