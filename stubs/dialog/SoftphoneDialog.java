/*
 * Runs the app's call handling in-process. readCommands takes each two-byte command from
 * SoftPhoneActivity.commandBuffer and posts it to the newest instance's main-thread handler, where
 * command turns 'c' and 'b' commands into key codes and 'a' into exit. key moves appearances
 * between the states kept in the static AppStates apps: dial and answer go straight to 5, hold
 * sets 11 and end sets 0. iCurrentApp names the appearance the screen follows, and the calls map
 * keeps each appearance's type, digits and start times. Each ended call is appended to
 * recentCalls, and the activity's recents and display are refreshed. The 300 ms heartbeat clears
 * the flags the app raises, sets bPbxSocketConnected from Wi-Fi and the stored server address, and
 * sends the running call time to the activity.
 */
package dialog;

/*
 * Plain stand-in for the softphone engine (PBX signalling, RTP audio and its native library),
 * which is not in this repository and is served by no registry. It models no protocol: no SIP,
 * no RTP, no sockets. It keeps the state the app reads and reacts to what the app sends it
 * through SoftPhoneActivity.commandBuffer, computing everything from that input.
 *
 * One daemon thread reads the command ring and one daemon heartbeat runs per engine instance;
 * both only wait and hand their work to the main looper, because the app's UI code changes
 * AppStates (not synchronised) on the main thread too. A newer engine instance stops the older
 * one's heartbeat and receives the commands from then on. While not connected, every heartbeat
 * tries the PBX again (Wi-Fi up and a server address stored: connected) until the app exits.
 * Once connected, it dials a pending tel: link (SoftPhoneActivity.sDialStr).
 */

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elronix.softphonelib.AppStates;
import com.elronix.softphonelib.CommandBuffer;
import com.elronix.softphonelib.R;
import com.elronix.softphonelib.RecentCall;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.SoftPhoneService;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SoftphoneDialog {

    private static final String TAG = "SoftphoneDialog";

    // State of one engine run: set again by every new engine instance
    public static AppStates apps;
    public static int iCurrentApp;
    public static ArrayList<RecentCall> recentCalls;
    public static List<String> internalContactNames, internalContactExtns, internalContactIdx, internalContactType;
    public static boolean bPbxSocketConnected, bUsersChange, bHoldChange, bDublineGroupMode, bImplicitDial;
    public static String sExtLine, sSystemInfo, sNational, sArea, sInternational, sCountry, sUser, sUrl, sPin;
    public static int rxQuality, iRtpTXDPackets, iRtpRXDPackets, iJitterMin;
    public static int audio1_out, audio1_in, audio2_out, audio2_in, blue_out, blue_in, head_out, head_in;

    // Requests and settings the app raises; the engine answers the requests and clears them
    public static boolean bInSettings, bVoicemailCall, bVoicemailRequest, bMuteN, bCheckMissedCalls, bClearMissedCalls,
            bSendLog, bShowAccountSettingWebpage, bSetCLI, bSetDND, bSetDivSettings, bSetDnaSettings, bSetDobSettings,
            bNetworkChange, bDevDisplay;
    public static String sGroupModeNumber, sGroupModeIdx;
    public static int iWsSettingsDelay, iHeartBeatCount;

    public MediaPlayer mediaPlayer;
    public int iMissedCalls;
    public boolean bRetryConnection, bReconnectConnection;
    // Call statistics the stats screen prints; there is no RTP here, so they stay 0
    public int rtp_dump, rtp_early, rtp_late, rtp_skip, rtp_resync, rtp_full, rtp_ovr, spkr_drop, threada_ovr,
            threadr_ovr, thread_max, thread_min, maxTime0, maxTime1, maxTime2, iJitterBufferSize, iJitterBufferMin;

    private static volatile SoftphoneDialog current;
    private static Thread reader;

    static {
        System.loadLibrary("softphonedialog");
        newRun();
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SoftPhoneService service;
    private SoftPhoneActivity activity;
    private AudioManager audioManager;
    private Thread heartbeat;
    private volatile boolean bBeatPending;
    private boolean bExited;                            // the app has exited: no more retries
    private int iStatus = -1;                           // the status shown: 0 connected, 1 no Wi-Fi, 2 not registered
    private final StringBuilder digits = new StringBuilder();
    private final HashMap<Integer, Call> calls = new HashMap<Integer, Call>();
    private String sLastTime = "";

    /** What the engine knows of one appearance's call. */
    private static class Call {
        int iType;                                      // 1 outgoing, 2 incoming
        String sNumber;                                 // digits dialled
        long lTime = localSeconds();                    // start, in the seconds RecentCall expects
        long lConnect = System.currentTimeMillis();
        Call(int type, String number) { iType = type; sNumber = number; }
    }

    private static void newRun() {
        apps = new AppStates();
        iCurrentApp = -1;
        recentCalls = new ArrayList<RecentCall>();
        internalContactNames = internalContactExtns = internalContactIdx = internalContactType = null;
        bPbxSocketConnected = bUsersChange = bHoldChange = bDublineGroupMode = bImplicitDial = false;
        sExtLine = sSystemInfo = sNational = sArea = sInternational = sCountry = sUser = sUrl = sPin = null;
        rxQuality = iRtpTXDPackets = iRtpRXDPackets = 0;
        iJitterMin = 6;
        audio1_out = audio1_in = audio2_out = audio2_in = blue_out = blue_in = head_out = head_in = -1;
    }

    public SoftphoneDialog(Context ctx) {
        context = ctx;
        newRun();
        current = this;
    }

    public void passSoftphone1(SoftPhoneService s) { service = s; }
    public void setDialogActivity(SoftPhoneActivity a) { activity = a; }
    public void handleStart() { DBG_LOG("handleStart"); }
    public void handleRestart() { DBG_LOG("handleRestart"); }
    public void handleResume() { DBG_LOG("handleResume"); }
    public void handlePause() { DBG_LOG("handlePause"); }
    public void handleStop() { DBG_LOG("handleStop"); }
    public void handleDestroy() { DBG_LOG("handleDestroy"); activity = null; }

    public void DBG_LOG(String s) { Log.d(TAG, s.trim()); }

    public static boolean isCallActive() {
        return apps.GetAppearance(3) != -1 || apps.GetAppearance(5) != -1 || apps.GetAppearance(11) != -1;
    }

    /**
     * Starts the threads. The connection is checked by the first heartbeat, once the service has
     * finished starting.
     */
    public void autoConnect(AudioManager am, NotificationManager nm) {
        audioManager = am;
        bRetryConnection = true;
        if (heartbeat == null) {
            heartbeat = daemon("engine heartbeat", new Runnable() {
                public void run() {
                    while (current == SoftphoneDialog.this) {
                        if (!bBeatPending) {
                            bBeatPending = true;
                            handler.post(beat);
                        }
                        pause(300);
                    }
                }
            });
        }
        if (reader == null)
            reader = daemon("engine commands", new Runnable() { public void run() { readCommands(); } });
    }

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void pause(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }

    /** Waits for the activity's command ring and hands every command to the newest engine. */
    private static void readCommands() {
        while (true) {
            try {
                CommandBuffer cb = SoftPhoneActivity.commandBuffer;
                if (cb == null) { pause(100); continue; }      // the activity has not made it yet
                ByteBuffer bb = cb.readCommand();
                final byte b0 = bb.get(0), b1 = bb.get(1);
                final SoftphoneDialog d = current;
                d.handler.post(new Runnable() {
                    public void run() {
                        try { d.command(b0, b1); } catch (RuntimeException e) { Log.e(TAG, "command " + b1, e); }
                    }
                });
            } catch (RuntimeException e) {
                Log.e(TAG, "command reader", e);
                pause(100);
            }
        }
    }

    private void command(byte b0, byte b1) {
        DBG_LOG("command " + (char) b0 + " " + (b1 & 0xff));
        if (b0 == 'c')
            key(b1 & 0xff);
        else if (b0 == 'b')
            key(b1 == 1 ? 18 : 16);                         // headset hook: 1 hang up, else off-hook
        else if (b0 == 'a')
            exit();
        else
            DBG_LOG("ignored command " + b0 + " " + b1);
    }

    private void key(int k) {
        int cur = iCurrentApp, st = apps.GetState(cur), held = apps.GetAppInState(cur, 11, false);
        if (k >= 1 && k <= 12) {
            if (st == 5)
                DBG_LOG("DTMF " + k);                       // no far end to send it to
            else
                digits.append("1234567890*#".charAt(k - 1));
            return;
        }
        switch (k) {
            case 16:
                offHook();
                break;
            case 18:
                if (st == 6 || st == 7) {
                    reject(cur);
                } else if (st == 3 || st == 5 || st == 11) {
                    end(cur, call(cur).iType);
                    afterCall(true);
                } else if (apps.GetAppearance(7) != -1) {
                    reject(apps.GetAppearance(7));
                }
                digits.setLength(0);
                break;
            case 100:                                       // hold / retrieve
                if (st == 5 && held == -1) {                // hold, freeing a line for another call
                    apps.SetState(cur, 11);
                    iCurrentApp = newAppearance();
                    bHoldChange = true;
                    display(-1);
                } else if (st == 5) {
                    swap(cur, held);
                } else if (st == 11 || held != -1) {
                    apps.SetState(st == 11 ? cur : held, 5);
                    iCurrentApp = st == 11 ? cur : held;
                    bHoldChange = true;
                    display(R.layout.call_active);
                }
                break;
            case 102:                                       // transfer: join the two calls and leave
                if (st == 5 && held != -1) {
                    end(held, call(held).iType);
                    end(cur, call(cur).iType);
                    afterCall(true);
                }
                break;
            case 103:
                conference(cur, held);
                break;
            case 104:                                       // answer / reject the waiting call
            case 105:
                int w = apps.GetAppearance(6);
                if (w != -1 && k == 104)
                    answer(w);
                else if (w != -1)
                    reject(w);
                break;
            case 106:                                       // swap
                if (st == 5 && held != -1) swap(cur, held);
                break;
            case 95:
            case 96:
                SoftPhoneActivity.setLoudspeaker(k == 96);
                if (audioManager != null)
                    audioManager.setSpeakerphoneOn(k == 96);
                break;
            case 15:                                        // activate: this phone registers with the PBX again
                bReconnectConnection = true;
                break;
            case 0x77:                                      // ring again in the app (119)
                if (SoftPhoneApplication.bRinging)
                    StartStopRing(new byte[]{'1'});
                break;
            default:
                DBG_LOG("ignored key " + k);
                break;
        }
    }

    private void offHook() {
        int ring = apps.GetState(iCurrentApp) == 7 ? iCurrentApp : apps.GetAppearance(7);
        if (ring != -1) {
            answer(ring);
        } else if (digits.length() > 0) {
            dial();
        }
    }

    private void dial() {
        if (!bPbxSocketConnected || digits.length() == 0) { // no PBX: no call, back to idle
            digits.setLength(0);
            display(-1);
            return;
        }
        // makeCall labels the appearance it expects: the current one, or -2 before the first call
        int a = iCurrentApp == -1 ? -2 : iCurrentApp;
        if (apps.GetState(a) != 0) {
            if (apps.GetState(a) == 5) {
                apps.SetState(a, 11);
                bHoldChange = true;
            }
            a = newAppearance();
        }
        calls.put(a, new Call(1, digits.toString()));
        digits.setLength(0);
        iCurrentApp = a;
        apps.SetTransferred(a, false);
        apps.SetState(a, 3);
        if (apps.GetNumber(a) == null)                      // a call the app did not label
            apps.SetNameAndNumber(a, calls.get(a).sNumber, null);
        apps.SetState(a, 5);                                // no far end: connected at once
        connected(a);
    }

    private void answer(int a) {
        if (iCurrentApp != a && apps.GetState(iCurrentApp) == 5) {
            apps.SetState(iCurrentApp, 11);
            bHoldChange = true;
        }
        StartStopRing(new byte[]{'0'});
        Call c = call(a);
        c.iType = 2;
        c.lConnect = System.currentTimeMillis();
        apps.SetQueued(a, false);
        apps.SetAlerted(a, false);
        apps.SetTransferred(a, false);
        iCurrentApp = a;
        apps.SetState(a, 5);
        connected(a);
    }

    private void connected(int a) {
        String s = apps.GetName(a);
        if (s == null)
            s = apps.GetNumber(a);
        SoftPhoneApplication.getAppContext().showNotification(s == null ? "" : s);
        sLastTime = "";
        display(R.layout.call_active);
    }

    /** A ringing or waiting call turned away goes into the recents as missed. */
    private void reject(int a) {
        if (apps.GetState(a) == 7)
            StartStopRing(new byte[]{'0'});
        apps.SetAlerted(a, false);
        end(a, 0);
        iMissedCalls++;
        service.changeMissedCallNotification(iMissedCalls);
        afterCall(false);
    }

    private void swap(int cur, int held) {
        apps.SetState(cur, 11);
        apps.SetState(held, 5);
        iCurrentApp = held;
        bHoldChange = true;
        display(R.layout.call_active);
    }

    /** Joins the current call with the held one, or splits a conference, holding the other call. */
    private void conference(int cur, int held) {
        if (apps.GetConfer(cur)) {
            int other = apps.GetAppInState(cur, 5, false);
            apps.SetConfer(cur, false);
            if (other != -1) {
                apps.SetConfer(other, false);
                apps.SetState(other, 11);
            }
        } else if (apps.GetState(cur) == 5 && held != -1) {
            apps.SetState(held, 5);
            apps.SetConfer(held, true);
            apps.SetConfer(cur, true);
        } else {
            return;
        }
        bHoldChange = true;
        display(R.layout.call_active);
    }

    /** The app exits: every call is dropped and the PBX connection closed. */
    private void exit() {
        StartStopRing(new byte[]{'0'});
        for (int st : new int[]{3, 5, 6, 7, 11}) {
            for (int a = apps.GetAppearance(st); a != -1; a = apps.GetAppearance(st))
                end(a, st == 6 || st == 7 ? 0 : call(a).iType);
        }
        bPbxSocketConnected = false;
        bExited = true;
        afterCall(false);
    }

    /** Clears the appearance and records its call in the recents. */
    private void end(int a, int type) {
        Call c = call(a);
        calls.remove(a);
        String num = apps.GetNumber(a);
        num = num == null ? c.sNumber : num.replaceAll("[^0-9*#+]", "");
        String name = apps.GetName(a);
        int other = apps.GetAppInState(a, 5, false);
        if (apps.GetConfer(a) && other != -1)
            apps.SetConfer(other, false);
        boolean bTransferred = apps.GetTransferred(a);     // marked by the app when it transfers
        apps.SetState(a, 0);
        apps.SetTransferred(a, bTransferred);              // so the call screen can say so
        recentCalls.add(new RecentCall(num, name == null ? "" : name, c.lTime, type, "", "" + recentCalls.size()));
    }

    /**
     * Shows the call left, or idle. A call the user was in (bShowEnd) first leaves the call screen
     * up for a moment, where the app says how it ended ("cleared" or "transferred").
     */
    private void afterCall(boolean bShowEnd) {
        if (apps.GetState(iCurrentApp) != 5 && apps.GetAppearance(5) != -1)
            iCurrentApp = apps.GetAppearance(5);
        if (!isCallActive())
            SoftPhoneApplication.getAppContext().hideNotification();
        if (apps.GetState(iCurrentApp) == 5) {
            display(R.layout.call_active);
        } else if (bShowEnd) {
            display(R.layout.call_active);
            handler.postDelayed(idle, 2000);
        } else {
            display(-1);
        }
        deliverRecents();
    }

    /** Idle after the end of a call, unless another call has come up meanwhile. */
    private final Runnable idle = new Runnable() {
        public void run() {
            if (apps.GetState(iCurrentApp) == 0 && apps.GetAppearance(7) == -1)
                display(-1);
        }
    };

    private Call call(int a) {
        if (!calls.containsKey(a)) calls.put(a, new Call(2, ""));     // a call the PBX set up
        return calls.get(a);
    }

    private int newAppearance() {
        int a = 1;
        while (a == iCurrentApp || apps.GetState(a) != 0)
            a++;
        apps.SetState(a, 0);
        return a;
    }

    private void display(int layout) {
        if (activity != null) activity.changeDisplay(layout);
    }

    private void deliverRecents() {
        if (activity != null) {
            activity.clearRecentAdaptor();
            activity.updateRecentAdaptor();
        }
    }

    private static long localSeconds() {
        long now = System.currentTimeMillis();
        return (now + TimeZone.getDefault().getOffset(now)) / 1000;
    }

    /** Answers the flags the app raises, and shows the call time while connected. */
    private final Runnable beat = new Runnable() {
        public void run() {
            bBeatPending = false;
            try { heartbeat(); } catch (RuntimeException e) { Log.e(TAG, "heartbeat", e); }
        }
    };

    private void heartbeat() {
        SoftPhoneApplication app = SoftPhoneApplication.getAppContext();
        boolean bAsked = bNetworkChange || bReconnectConnection || bRetryConnection;
        if (bAsked || (!bPbxSocketConnected && !bExited)) {
            bNetworkChange = bReconnectConnection = bRetryConnection = false;
            boolean bWifi = app.IsWifiUp();
            bPbxSocketConnected = bWifi && app.getIpAddr1().length() > 0;
            int status = bPbxSocketConnected ? 0 : bWifi ? 2 : 1;
            if (bAsked || status != iStatus) {              // the notification follows the state, not every retry
                if (bPbxSocketConnected && iStatus != 0)
                    bSetDND = true;                         // connecting: the DND mark from the stored setting
                iStatus = status;
                service.changeNotification(0);
                if (!bPbxSocketConnected)
                    service.changeNotification(status);
            }
        }
        SoftPhoneApplication.bCheckSettings = false;
        if (bPbxSocketConnected) {                          // these come from or go to the PBX
            SoftPhoneApplication.bCheckGroups = false;
            boolean bWasDND = SoftPhoneApplication.bDND;
            if (bSetDND && app.getDND() != bWasDND && SoftPhoneActivity.iLastView == R.layout.white_main_keypad)
                display(-1);                                // the main screen shows the mark again
            bSetCLI = bSetDND = bSetDivSettings = bSetDnaSettings = bSetDobSettings = bSendLog = false;
        }
        bDevDisplay = false;
        if (bClearMissedCalls) {
            bClearMissedCalls = false;
            iMissedCalls = 0;
            service.changeMissedCallNotification(0);
        }
        if (SoftPhoneActivity.bCheckDelete) {              // recents the user deleted leave the list
            SoftPhoneActivity.bCheckDelete = false;
            for (int i = recentCalls.size() - 1; i >= 0; i--) {
                if (recentCalls.get(i).getDelete())
                    recentCalls.remove(i);
            }
            deliverRecents();
        }
        if (activity == null)
            return;
        if (bPbxSocketConnected && SoftPhoneActivity.sDialStr != null) {       // a tel: link
            digits.setLength(0);
            digits.append(SoftPhoneActivity.sDialStr.replaceAll("[^0-9*#+]", ""));
            SoftPhoneActivity.sDialStr = null;
            dial();
        }
        if (bCheckMissedCalls) {
            bCheckMissedCalls = false;
            deliverRecents();
        }
        if (bShowAccountSettingWebpage) {
            bShowAccountSettingWebpage = false;
            activity.reloadAccountSettingsView("https://" + app.getIpAddr1());
        }
        if (apps.GetState(iCurrentApp) == 5) {             // display text: type 0x12, length, row 2, 0, text
            if (SoftPhoneActivity.timerTask10 != null)
                SoftPhoneActivity.timerTask10.run();        // the quality bars (no RTP: rxQuality stays 0)
            long s = (System.currentTimeMillis() - call(iCurrentApp).lConnect) / 1000;
            String t = String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
            if (!t.equals(sLastTime)) {
                sLastTime = t;
                byte[] txt = t.getBytes(StandardCharsets.ISO_8859_1), msg = new byte[4 + txt.length];
                msg[0] = 0x12; msg[1] = (byte) msg.length; msg[2] = 2;      // type, length, row
                System.arraycopy(txt, 0, msg, 4, txt.length);
                activity.receiveApiMsg(msg, msg.length);
            }
        }
    }

    /** '1' in b[0] starts the ring tone; anything else stops it and ends the ringing. */
    public void StartStopRing(byte[] b) {
        if (b[0] == '1') {
            SoftPhoneApplication.bRinging = true;
            if (mediaPlayer != null)
                return;
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.setDataSource(context, Uri.parse(SoftPhoneApplication.getAppContext().getRingTone()));
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                Log.e(TAG, "ring tone " + e);
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            SoftPhoneApplication.bRinging = false;
        }
    }
}
