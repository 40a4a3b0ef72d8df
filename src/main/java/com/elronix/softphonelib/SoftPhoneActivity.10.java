package com.elronix.softphonelib;
import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.util.TimerTask;

/**
 * The activity keeps a static reference to itself (softphoneActivity), which the permission
 * handler uses both for findViewById and as the click listener for the buttons it wires.
 */
public class SoftPhoneActivity extends AppCompatActivity
        implements Displayable, GestureDetector.OnGestureListener, SensorEventListener,
        View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Layout resource id last passed to setContentView; -1 means no layout has been set yet. Each
     * guard compares against it so a layout already on screen is not inflated again.
     */
    public static int iLastView = -1;

    /**
     * This must point at the live instance before a permission result arrives, because the result
     * handler dereferences it without a null check.
     */
    public static SoftPhoneActivity softphoneActivity;

    /**
     * mHandler and timerTask2 may both be null; every reschedule below checks both before posting.
     */
    private static Handler mHandler = null;
    private static TimerTask timerTask2 = null;

    /**
     * Starts at 0 and is set to 5 only once all four permissions are held.
     */
    public static int iConnectionState = 0;



    // handle user's response to requestPermissions()
    // codes 100x are the first request, 200x the repeated one:
    // x=5 READ_CONTACTS, x=6 RECORD_AUDIO, x=7 READ_PHONE_STATE, x=8 WRITE_EXTERNAL_STORAGE
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Permissions are asked one at a time in a fixed chain: READ_CONTACTS, then RECORD_AUDIO,
        // then READ_PHONE_STATE, then WRITE_EXTERNAL_STORAGE. Only grantResults[0] is read because
        // each request names a single permission. An empty grantResults matches neither branch and
        // ends at the settings screen.
        switch (requestCode) {
            case 1005:
            case 2005:
                // A grant only rechecks the permissions later in the chain, since earlier ones are
                // taken as already held.
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                1006);
                        // Returning leaves just one request outstanding. Its result comes back
                        // here under the next 100x code.
                        return;
                    }
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                1007);
                        return;
                    }
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1008);
                        return;
                    }
                    // All four permissions are held at this point, whichever case reached it.
                    iConnectionState = 5;
                    if (iLastView!=R.layout.white_main_keypad) { setContentView(R.layout.white_main_keypad); iLastView = R.layout.white_main_keypad; }
                    setMainViewElements();
                    return;
                } else if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // permission not granted
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                        // explain why the permission is needed
                        if (iLastView!=R.layout.permissions) { setContentView(R.layout.permissions); iLastView = R.layout.permissions; }
                        ((TextView)softphoneActivity.findViewById(R.id.text1)).setText(getResources().getString(R.string.perm1_txt1));
                        ((TextView)softphoneActivity.findViewById(R.id.text2)).setText(getResources().getString(R.string.perm1_txt2));
                        ((TextView)softphoneActivity.findViewById(R.id.text3)).setText(getResources().getString(R.string.perm1_txt3));
                        ((TextView)softphoneActivity.findViewById(R.id.text4)).setText(getResources().getString(R.string.perm1_txt4));
                        ((TextView)softphoneActivity.findViewById(R.id.text5)).setText(getResources().getString(R.string.perm1_txt5));
                        ((Button)softphoneActivity.findViewById(R.id.exitButton)).setOnClickListener(softphoneActivity);
                        // Removing before posting keeps a single pending run of timerTask2.
                        // Without it, each visit would queue another run. The task is then
                        // restarted 30000 ms (30 s) from now.
                        if (mHandler!=null) if (timerTask2!=null) { mHandler.removeCallbacks(timerTask2); mHandler.postDelayed(timerTask2, 30000); }
                        return;
                    } else if (requestCode == 1005) {
                        // request permission once more
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 2005);
                        // A 200x code marks the second attempt. A denial on 2005 without a
                        // rationale does not ask again, so the loop ends after two requests.
                        return;
                    }
                }
                // This point is reached on a 2005 denial with no rationale, on a result that is
                // neither grant nor deny, or on empty results. All of these go to the settings
                // screen below.
                break;
            case 1006:
            case 2006:
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                1007);
                        return;
                    }
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1008);
                        return;
                    }
                    iConnectionState = 5;
                    if (iLastView!=R.layout.white_main_keypad) { setContentView(R.layout.white_main_keypad); iLastView = R.layout.white_main_keypad; }
                    setMainViewElements();
                    return;
                } else if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // permission not granted
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        // explain why the permission is needed
                        if (iLastView!=R.layout.permissions) { setContentView(R.layout.permissions); iLastView = R.layout.permissions; }
                        ((TextView)softphoneActivity.findViewById(R.id.text1)).setText(getResources().getString(R.string.perm1_txt1));
                        ((TextView)softphoneActivity.findViewById(R.id.text2)).setText(getResources().getString(R.string.perm1_txt2));
                        ((TextView)softphoneActivity.findViewById(R.id.text3)).setText(getResources().getString(R.string.perm1_txt3));
                        ((TextView)softphoneActivity.findViewById(R.id.text4)).setText(getResources().getString(R.string.perm1_txt4));
                        ((TextView)softphoneActivity.findViewById(R.id.text5)).setText(getResources().getString(R.string.perm1_txt5));
                        ((Button)softphoneActivity.findViewById(R.id.exitButton)).setOnClickListener(softphoneActivity);
                        // Same single-pending restart of timerTask2 as above, 30 s from now.
                        if (mHandler!=null) if (timerTask2!=null) { mHandler.removeCallbacks(timerTask2); mHandler.postDelayed(timerTask2, 30000); }
                        return;
                    } else if (requestCode == 1006) {
                        // request permission once more
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 2006);
                        // The repeat request uses 2006 so that a further refusal falls through to
                        // the settings screen instead of asking a third time.
                        return;
                    }
                }
                break;
            case 1007:
            case 2007:
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1008);
                        return;
                    }
                    iConnectionState = 5;
                    if (iLastView!=R.layout.white_main_keypad) { setContentView(R.layout.white_main_keypad); iLastView = R.layout.white_main_keypad; }
                    setMainViewElements();
                    return;
                } else if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // permission not granted
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                        // explain why the permission is needed
                        if (iLastView!=R.layout.permissions) { setContentView(R.layout.permissions); iLastView = R.layout.permissions; }
                        ((TextView)softphoneActivity.findViewById(R.id.text1)).setText(getResources().getString(R.string.perm1_txt1));
                        ((TextView)softphoneActivity.findViewById(R.id.text2)).setText(getResources().getString(R.string.perm1_txt2));
                        ((TextView)softphoneActivity.findViewById(R.id.text3)).setText(getResources().getString(R.string.perm1_txt3));
                        ((TextView)softphoneActivity.findViewById(R.id.text4)).setText(getResources().getString(R.string.perm1_txt4));
                        ((TextView)softphoneActivity.findViewById(R.id.text5)).setText(getResources().getString(R.string.perm1_txt5));
                        ((Button)softphoneActivity.findViewById(R.id.exitButton)).setOnClickListener(softphoneActivity);
                        // Same single-pending restart of timerTask2, 30 s from now.
                        if (mHandler!=null) if (timerTask2!=null) { mHandler.removeCallbacks(timerTask2); mHandler.postDelayed(timerTask2, 30000); }
                        return;
                    } else if (requestCode == 1007) {
                        // request permission once more
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 2007);
                        return;
                    }
                }
                break;
            case 1008:
            case 2008:
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // WRITE_EXTERNAL_STORAGE is last in the chain, so a grant here needs no
                    // further checks.
                    iConnectionState = 5;
                    if (iLastView!=R.layout.white_main_keypad) { setContentView(R.layout.white_main_keypad); iLastView = R.layout.white_main_keypad; }
                    setMainViewElements();
                    return;
                } else if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // permission not granted
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // explain why the permission is needed
                        if (iLastView!=R.layout.permissions) { setContentView(R.layout.permissions); iLastView = R.layout.permissions; }
                        ((TextView)softphoneActivity.findViewById(R.id.text1)).setText(getResources().getString(R.string.perm1_txt1));
                        ((TextView)softphoneActivity.findViewById(R.id.text2)).setText(getResources().getString(R.string.perm1_txt2));
                        ((TextView)softphoneActivity.findViewById(R.id.text3)).setText(getResources().getString(R.string.perm1_txt3));
                        ((TextView)softphoneActivity.findViewById(R.id.text4)).setText(getResources().getString(R.string.perm1_txt4));
                        ((TextView)softphoneActivity.findViewById(R.id.text5)).setText(getResources().getString(R.string.perm1_txt5));
                        ((Button)softphoneActivity.findViewById(R.id.exitButton)).setOnClickListener(softphoneActivity);
                        // Same single-pending restart of timerTask2, 30 s from now.
                        if (mHandler!=null) if (timerTask2!=null) { mHandler.removeCallbacks(timerTask2); mHandler.postDelayed(timerTask2, 30000); }
                        return;
                    } else if (requestCode == 1008) {
                        // request permission once more
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2008);
                        return;
                    }
                }
                break;
            default:
                // An unknown code does not show any permission screen. It only reschedules
                // timerTask2 after 500 ms instead of 30 s, and returns.
                Log.e("SoftPhoneActivity", "Invalid Permission Code in onRequestPermissionsResult");
                if (mHandler!=null) if (timerTask2!=null) { mHandler.removeCallbacks(timerTask2); mHandler.postDelayed(timerTask2, 500); }
                return;
        }
        // permission still missing: point the user to the app settings
        if (iLastView!=R.layout.permissions2) {setContentView(R.layout.permissions2); iLastView = R.layout.permissions2; }
        ((TextView)softphoneActivity.findViewById(R.id.text1)).setText(getResources().getString(R.string.perm2_txt1));
        ((TextView)softphoneActivity.findViewById(R.id.text2)).setText(getResources().getString(R.string.perm2_txt2));
        ((Button)softphoneActivity.findViewById(R.id.settingsButton)).setOnClickListener(softphoneActivity);
        // The settings screen restarts timerTask2 with the same 30 s delay as the rationale
        // screen.
        if (mHandler!=null) if (timerTask2!=null) { mHandler.removeCallbacks(timerTask2); mHandler.postDelayed(timerTask2, 30000); }
    }



}
