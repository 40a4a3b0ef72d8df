package com.elronix.softphonelib;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import dialog.SoftphoneDialog;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Main softphone screen. Most state is static, so helpers called without an instance reach the
 * live activity through softphoneActivity.
 */
public class SoftPhoneActivity extends AppCompatActivity implements Displayable,
        GestureDetector.OnGestureListener,
        View.OnClickListener,
        SensorEventListener,
        View.OnLongClickListener,
        SeekBar.OnSeekBarChangeListener{
    public static boolean bForeground = false;

private static boolean bKeyboardOpened = false;
private static boolean bAccountSettingActive = false;
public static ArrayList<spgDevices> spgdevices = null;

static ViewPagerAdapter adapter;
private static EditText mSearchEt;
public static boolean bSearchUse = false;
public static boolean bSearchCon = false;
private static Handler mHandler;
public static TimerTask timerTask11;
private static TimerTask timerTask2;
private static TimerTask timerTask3;

private static WebView myWebView = null;
private SoftPhoneApplication app;

static SoftphoneDialog dialog_2;
public static boolean bLoudspeaker = false;
public static boolean bNormalExit = false;

static SoftphoneApi dialog1;
public static CommandBuffer commandBuffer = null;
public static SoftPhoneActivity softphoneActivity = null;
private Context context;

public static int iPagerPrimaryPosition;

public static Toolbar myToolbar;

private static GestureDetector gestureDetector;
long lTime0;

/**
 * Stores the dialog whose media player onKeyDown stops while ringing. It must be set before a ring
 * can reach that path.
 */
public static void setDialog(SoftphoneDialog dialog){
    dialog_2 = dialog;
    return;
    }

/**
 * Any mode refreshes the pager. Mode 1 also closes the keyboard and the search bar, which needs
 * softphoneActivity to be non-null.
 */
public static void adapterDataSetChanged(int iMode){
    if(adapter != null) {
        Log.d("SoftPhoneActivity", "chrome adapterDataSetChanged");
        adapter.notifyDataSetChanged();
    }

    if(iMode == 1){
        if (bKeyboardOpened) {
            InputMethodManager imm = (InputMethodManager) softphoneActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            if (mSearchEt != null)
                imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
            bKeyboardOpened = false;
        }
        // The flags are cleared on the calling thread right away. The toolbar reset runs later on
        // the UI thread, so a check right after this call already sees search as closed.
        if (bSearchCon || bSearchUse) {
            softphoneActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (myToolbar != null) {
                        myToolbar.setTitle(SoftPhoneApplication.sTitle);
                        ImageView editImgView = (ImageView) myToolbar.findViewById(R.id.logoXmarks);
                        if(editImgView !=null)
                            editImgView.setVisibility(View.VISIBLE);
                        editImgView = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
                        if(editImgView !=null){
                            // The second logo mark is shown only while bDND is set.
                            if(SoftPhoneApplication.bDND)
                                editImgView.setVisibility(View.VISIBLE);
                            else
                                editImgView.setVisibility(View.GONE);
                        }
                    }
                    softphoneActivity.getSupportActionBar().setDisplayShowCustomEnabled(false);
                    // Cancels a pending timerTask3 so it cannot act on a search bar that is now
                    // closed.
                    if(mHandler != null && timerTask3 != null)
                        mHandler.removeCallbacks(timerTask3);
                }
            });
            bSearchCon = false;
            bSearchUse = false;
            Log.d("SoftPhoneActivity", "bSearch false 2");
        }
    }
    return;
        }
@Override
public void onBackPressed(){
    super.onBackPressed();

    return;
     }
    @Override
public boolean onCreateOptionsMenu(Menu menu) {
         MenuInflater inflater = getMenuInflater();
         inflater.inflate(R.menu.phone_menu, menu);
         return true;
     }
     @SuppressWarnings("deprecation")
    @Override
     protected Dialog onCreateDialog(int iItem) {
         Context context = this;
         Dialog dialog = null;
         AlertDialog.Builder builder = null;
         AlertDialog alert = null;

         switch(iItem) {
              case 10:
                  builder = new AlertDialog.Builder(context);
                  builder.setMessage(getResources().getString(R.string.exit_msg))
                         .setCancelable(false)
         .setPositiveButton(getResources().getString(R.string.sayYes), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                          // The flag is set before the command is sent, so anything reacting to it
                          // sees a deliberate exit.
                          bNormalExit = true;
                          // A one-letter command followed by a 0 terminator.
                          byte[] tmp = {(byte) 'a', 0};
                          sendApiCommand(tmp);
                       // Remove-then-post leaves a single pending timerTask2, due 500 ms after the
                       // last Yes.
                       if(mHandler != null && timerTask2 != null)  {
                         mHandler.removeCallbacks(timerTask2);
                         mHandler.postDelayed(timerTask2, 500);
                       }
             }
         })
         .setNegativeButton(getResources().getString(R.string.sayNo), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                         dialog.cancel();
                     }
                });
                    alert = builder.create();
                    return alert;
                default:
                         break;
         }
         return dialog;
     }

public void genSettings(){
         Log.e("pref","genSettings");
         Intent i = new Intent(context, PrefActivity.class);
         // CLEAR_TOP finishes any activities above an existing instance instead of stacking a new
         // one. The request code (101, 103, 104, 105) tells the returning results apart.
         i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivityForResult(i, 101);
         return;
         }

public void divSettings(){
         Log.e("pref","divSettings");
         Intent i = new Intent(context, DivActivity.class);
         i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivityForResult(i, 103);
         return;
         }

public void dnaSettings(){
         Log.e("pref","dnaSettings");
         Intent i = new Intent(context, DnaActivity.class);
         i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivityForResult(i, 104);
         return;
         }

public void dobSettings(){
         Log.e("pref","dobSettings");
         Intent i = new Intent(context, DobActivity.class);
         i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivityForResult(i, 105);
         return;
         }

     @Override
public boolean onOptionsItemSelected(final MenuItem item) {
         // Handle item selection
         int iSel;

         iSel = item.getItemId();
         if(iSel == R.id.phsettings) {
             View v = null;

             // With leaders present and not in group mode, the user first picks a leader.
             // Otherwise the group target is cleared and the plain settings path below runs.
             if (!SoftphoneDialog.bDublineGroupMode) {
             if (spgdevices != null && spgDevices.getNumLeaders() != 0) {
                 List<String> ar = new ArrayList<String>();
                 for (int i = 0; i < spgdevices.size(); i++) {
                     spgDevices devices = spgdevices.get(i);
                     if (devices.getLeader()) {
                         ar.add(devices.getName());
                     }
                 }

                 String[] strings = new String[ar.size()];
                 strings = ar.toArray(strings);
                 AlertDialog.Builder builder = new AlertDialog.Builder((Context) this);
                 builder.setTitle(SoftPhoneApplication.getAppContext().getString(R.string.sOption));
                 builder.setItems(strings, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         ProgressBar bar = null;
                         // which is 0-based. iSel counts leaders from 1, matching the order of the
                         // names in strings.
                         int iSel = which + 1;

                         if (iSel != 0) {
                             // Walks the full device list and counts only leaders until the
                             // iSel-th one. For example, which = 1 stops at the second leader even
                             // when non-leaders sit between them.
                             int iCnt = 1;
                             int i = 0;
                             for (; i < spgdevices.size(); i++) {
                                 spgDevices devices = spgdevices.get(i);
                                 if (!devices.getLeader())
                                     continue;
                                 if (iCnt == iSel)
                                     break;
                                 iCnt++;
                             }
                             spgDevices devices = spgdevices.get(i);
                             SoftphoneDialog.sGroupModeNumber = devices.getNumber();
                             SoftphoneDialog.sGroupModeIdx = devices.getIdx();
                             SoftPhoneApplication.bCheckSettings = true;
                             SoftphoneDialog.iWsSettingsDelay = 0;
                             SoftphoneDialog.bInSettings = true;
                             // Shows the progress bar of the visible pager page. Case 3 has no
                             // break, but default only breaks, so the result is the same.
                             switch (iPagerPrimaryPosition) {
                                 case 0:
                                     bar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar0);
                                     break;
                                 case 1:
                                     bar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar1);
                                     break;
                                 case 2:
                                     bar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar2);
                                     break;
                                 case 3:
                                     bar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar3);
                                 default:
                                     break;
                             }
                             if (bar != null)
                                 bar.setVisibility(View.VISIBLE);

                             // Remove-then-post restarts the 300 ms delay, so repeated selections
                             // leave only one pending timerTask11.
                             if (mHandler != null && timerTask11 != null) {
                                 mHandler.removeCallbacks(timerTask11);
                                 mHandler.postDelayed(timerTask11, 300);
                             }
                         } else {
                             SoftphoneDialog.sGroupModeNumber = null;
                             SoftphoneDialog.sGroupModeIdx = null;

                             SoftPhoneApplication.bCheckSettings = true;
                             SoftphoneDialog.iWsSettingsDelay = 0;
                             SoftphoneDialog.bInSettings = true;
                             switch (iPagerPrimaryPosition) {
                                 case 0:
                                     bar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar0);
                                     break;
                                 case 1:
                                     bar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar1);
                                     break;
                                 case 2:
                                     bar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar2);
                                     break;
                                 case 3:
                                     bar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar3);
                                 default:
                                     break;
                             }

                             if (bar != null)
                                 bar.setVisibility(View.VISIBLE);
                             if (mHandler != null && timerTask11 != null) {
                                 mHandler.removeCallbacks(timerTask11);
                                 mHandler.postDelayed(timerTask11, 300);
                             }
                         }
                     }
                 });

                 builder.show();
                 return true;
             }
             else{
                 SoftphoneDialog.sGroupModeNumber = null;
                 SoftphoneDialog.sGroupModeIdx = null;
             }
             }

             // The settings flags are set before timerTask11 is posted, so the task sees them when
             // it runs.
             SoftphoneDialog.bInSettings = true;
             SoftPhoneApplication.bCheckSettings = true;
             SoftphoneDialog.iWsSettingsDelay = 0;
             switch(iPagerPrimaryPosition) {
                 case 0:
                     v = softphoneActivity.findViewById(R.id.progressBar0);
                     break;
                 case 1:
                     v = softphoneActivity.findViewById(R.id.progressBar1);
                     break;
                 case 2:
                     v = softphoneActivity.findViewById(R.id.progressBar2);
                     break;
                 case 3:
                     v = softphoneActivity.findViewById(R.id.progressBar3);
                 default:
                     break;
             }
             if(v != null)
                 v.setVisibility(View.VISIBLE);
             if(mHandler != null && timerTask11 != null)  {
                 mHandler.removeCallbacks(timerTask11);
                 mHandler.postDelayed(timerTask11, 300);
             }
             return true;
         }
         else
         if(iSel == R.id.asettings) {
             // The cached WebView is cleared of SSL choices and cache, then destroyed and dropped.
             // The flag then asks for the account settings page.
             if(myWebView != null) {
                 myWebView.clearSslPreferences();
                 myWebView.clearCache(false);
                 myWebView.removeAllViews();
                 myWebView.destroy();
                 myWebView = null;
             }
             SoftphoneDialog.bShowAccountSettingWebpage = true;
             bAccountSettingActive = true;
             return true;
         }
         else if (iSel == R.id.help){
             String helpStr = app.getDistributorString("help_url");
             Intent intent;
             // An empty or missing help_url leaves the item doing nothing, but still marks it as
             // handled.
             if(helpStr != null && helpStr.length() > 0){
                 intent = new Intent(Intent.ACTION_VIEW);
                 intent.setData(Uri.parse(helpStr));
                 startActivity(intent);
                 intent = new Intent(Intent.ACTION_VIEW);
                 intent.setData(Uri.parse(helpStr));
                 startActivity(intent);
             }
             return true;
         }
         else
         if(iSel == R.id.exit_app) {
             showDialog(10);
             return true;
         }
         else
         if(iSel == R.id.voicemail) {
             // The voicemail item dials this fixed number through makeCall.
             makeCall("1233");
             return true;
         }
         return super.onOptionsItemSelected(item);
     }

/**
 * jumpToName runs on the calling thread. Only the adapter refresh is posted to the UI thread.
 */
private void updateContacts(final String str){
    ContactListFragment.jumpToName(str);
    runOnUiThread(new Runnable() {
        public void run() {
            if(adapter != null) {
                ViewPagerAdapter.bRefreshContacts = true;
                Log.d("SoftPhoneActivity", "contact4 adapterDataSetChanged");
                adapter.notifyDataSetChanged();
            }
        }
    });
    return;
    }

private void updateUsers(final String str){
    UsersListFragment.jumpToName(str);
    runOnUiThread(new Runnable() {
        public void run() {
            if(adapter != null) {
                ViewPagerAdapter.bRefreshUsers = true;
                adapter.notifyDataSetChanged();
            }
        }
    });
    return;
    }


private void openSearchBar(String str0) {
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setCustomView(R.layout.search_bar);

    View searchBarView = actionBar.getCustomView();
    mSearchEt = (EditText) searchBarView.findViewById(R.id.etSearch);
    // The watcher is attached before setText, so the initial text fires afterTextChanged and
    // filters the list straight away.
    mSearchEt.addTextChangedListener(new SearchWatcher());
    mSearchEt.setText(str0);
    mSearchEt.requestFocus();

    ImageButton imageButton = (ImageButton) searchBarView.findViewById(R.id.btn_back);
    imageButton.setOnClickListener(this);

    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
    // Toggles rather than shows the keyboard. If it is already open, this call may close it.
    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    Log.d("SoftPhoneActivity", "toggle openSearch");
    return;

    }

private class SearchWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }
    @Override
    public void afterTextChanged(Editable editable) {
        String str = editable.toString();
        if(str != null) {
            Log.d("SoftPhoneActivity", "afterTextChanged " + str);
            // Only the contacts page (2) and the users page (3) filter. Text typed on other pages
            // is ignored.
            if (iPagerPrimaryPosition == 2)
                updateContacts(str);
            else
            if (iPagerPrimaryPosition == 3)
                updateUsers(str);
        }
    }
}

@SuppressWarnings("deprecation")
private void closeSearchBar() {
    // The custom view is replaced with new views, so the click listeners below must be bound
    // again.
    getSupportActionBar().setCustomView(R.layout.search_icon);
    ImageButton imageButton = (ImageButton)softphoneActivity.findViewById(R.id.btn_search);
    Activity activity = SoftPhoneActivity.softphoneActivity;
    imageButton.setOnClickListener(softphoneActivity);
    activity = SoftPhoneActivity.softphoneActivity;
    final TextView textView = (TextView)activity.findViewById(R.id.etSearch0);
    textView.setOnClickListener(softphoneActivity);
    if(bSearchUse)
        textView.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_use));
    else
        textView.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_con));

    InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Hides the keyboard only if it was opened. The flag keeps a repeat close from toggling it
        // back open.
        if(bKeyboardOpened) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            if(mSearchEt != null)
                imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
            bKeyboardOpened = false;
        }

    return;

    }

public boolean onTouchEvent(MotionEvent event) {
    // Every touch goes to gestureDetector, which must be created before the first touch or this
    // throws.
    return gestureDetector.onTouchEvent(event);

    }

@Override
public boolean onDown(MotionEvent event) {
    // Stores the raw Y of the touch start for later gesture callbacks. Returning false reports the
    // down event as not consumed.
    fDownY = event.getRawY();
    return false;
    }

private static float fDownY;
    public static void setLoudspeaker(boolean bLoudspeaker){
    SoftPhoneActivity.bLoudspeaker = bLoudspeaker;
    return;
    }

public void goToFront() {
    // Does nothing while the activity is already in front.
    if(!bForeground) {

        Intent appIntent = new Intent();
        appIntent.setAction(Intent.ACTION_VIEW);

        // NEW_TASK is needed because the start goes through the application context, not an
        // activity. REORDER_TO_FRONT brings an existing instance forward instead of creating
        // another.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        appIntent.setClass(app, SoftPhoneActivity.class);

        try {
            app.startActivity(appIntent);
        } catch (ActivityNotFoundException e) {
            DBG_LOG("failed to start softphone\n");
        }
    }
}

/**
 * A null commandBuffer drops the command silently. A full buffer only logs and does not retry.
 */
void sendApiCommand(final byte[] obj){
    ByteBuffer buf = ByteBuffer.wrap(obj);

    if(commandBuffer != null) {
        if (!commandBuffer.writeCommand(buf)) {
            Log.e("TAG", "cmds full\n");
            DBG_LOG("cmds full\n");
        }
    }
    return;
    }
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean eat = false;
    lTime0 = System.nanoTime();

        // Returning true consumes the key so the system does not act on it. Back and Enter are
        // swallowed here.
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                eat = true;
                break;

            case KeyEvent.KEYCODE_ENTER:
                eat = true;
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK:
                eat = true;
                break;


            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            // Outside ringing these keys fall through to super, so the volume still changes.
            case KeyEvent.KEYCODE_POWER:
                // while ringing, these keys silence the ring tone
                if(SoftPhoneApplication.bRinging){
                    // Stops and releases the ring player and drops the reference, so a second
                    // press finds null and does nothing. dialog_2 must be set whenever bRinging is
                    // true.
                    if(dialog_2.mediaPlayer != null){
                        dialog_2.mediaPlayer.stop();
                        dialog_2.mediaPlayer.release();
                        dialog_2.mediaPlayer = null;
                    }
                    eat = true;
                    break;
                }
                break;

            // Control Pad
            case KeyEvent.KEYCODE_DPAD_UP:
                eat = true;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                eat = true;
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                eat = true;
                break;


            case KeyEvent.KEYCODE_F2:
                // F2 sends command 39 through dialog1, which must be non-null here.
                dialog1.doCommand(39);
                eat = true;
                break;

            default:
                break;
        }

    if(eat)
        return true;

    return super.onKeyDown(keyCode, event);
}
}
