package com.elronix.softphonelib;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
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
import java.util.ArrayList;
import java.util.TimerTask;

public class SoftPhoneActivity extends AppCompatActivity
                            implements Displayable,
                               GestureDetector.OnGestureListener,
                               SensorEventListener, View.OnClickListener,
                               View.OnLongClickListener, SeekBar.OnSeekBarChangeListener
{

    public static SoftPhoneActivity softphoneActivity;
    static ViewPagerAdapter adapter;
    static SoftphoneDialog dialog_2;
    public static Toolbar myToolbar;
    public static String sRecentLookupKey;
    public static String sFavouriteLookupKey;
    public static String sContactLookupKey;
    public static String sUsersLookupKey;
    private static boolean bRefreshPosition;
    public static boolean bRecentAdapterCleared = true;
    public static boolean bSearchCon;
    public static boolean bSearchUse;
    public static boolean bSuppressSettings;
    private static EditText mSearchEt;
    private static boolean bKeyboardOpened;
    public static int iPagerPrimaryPosition;

    private static Handler mHandler;

    private SoftPhoneApplication app;

    // support for speednumbers
    private static String[] allColumns = { "_id", "name", "number", "authkey" };
    private static SQLiteDatabase database;
    public static ArrayList<SpeedDial> speedDials;
    public static String sessionUrl = null;

    private static WebView myWebView = null;
    public static boolean bUnlocked = false;

    private static TimerTask timerTask3, timerTask5;

    /**
     * A TimerTask is a Runnable, so this is posted to mHandler rather than run by a Timer. It
     * refreshes whichever search tab is current when it fires, 2 for contacts or 3 for users, and
     * passes null to the update call. Any other tab gets no refresh.
     */
    private static class TimerTask5 extends TimerTask
    {
        @Override
        public void run()
        {
            if (softphoneActivity != null)
            {
                if (iPagerPrimaryPosition == 2)
                {
                    softphoneActivity.updateContacts(null);
                }
                else if (iPagerPrimaryPosition == 3)
                {
                    softphoneActivity.updateUsers(null);
                }
            }
            // The slot is cleared after the task runs, whatever the current tab. The null check
            // before scheduling therefore allows only one pending TimerTask5 at a time, and a new
            // one only after the last has fired.
            timerTask5 = null;
        }
    }

    /**
     * This must be called with softphoneActivity set. The keyboard and toolbar branches
     * dereference it without a null check. Each tab clears the lookup keys that belong to the
     * other tabs and sets those fragments' bReturn flags. The adapter is refreshed if any key was
     * cleared or a users change is pending.
     */
    public static void setPagerPrimaryPosition(int position)
    {
        boolean b0 = false;
        // When bRefreshPosition is set, the same-position early return is skipped, so the tab's
        // setup runs again. The flag is cleared at the end of every call that gets past this
        // check, including calls with a bad position.
        if (!bRefreshPosition)
        {
            if (SoftPhoneApplication.bLog2)
            {
                Log.d("SoftPhoneActivity", "setPagerPrimaryPosition bRefreshPosition false " + position);
            }
            if (iPagerPrimaryPosition == position)
            {
                if (SoftPhoneApplication.bLog2)
                {
                    Log.d("SoftPhoneActivity", "setPagerPrimaryPosition return " + position);
                }

                return;
            }
        }
        if (SoftPhoneApplication.bLog2)
        {
            Log.d("SoftPhoneActivity", "setPagerPrimaryPosition " + position + " bSearchCon " + bSearchCon + " bSearchUse " + bSearchUse);
        }

        // The position is stored before the switch, so a value outside 0..3 is still recorded even
        // though the default branch does nothing else. TimerTask5 reads this value when it runs,
        // not when it was posted.
        iPagerPrimaryPosition = position;
        switch(position)
        {
            case 0:
            {
                // Favourites
                b0 = false;
                if (sRecentLookupKey != null)
                {
                    sRecentLookupKey = null;
                    RecentListFragment.bReturn = true;
                    b0 = true;
                }
                if (sContactLookupKey != null)
                {
                    sContactLookupKey = null;
                    ContactListFragment.bReturn = true;
                    b0 = true;
                }
                if (sUsersLookupKey != null)
                {
                    sUsersLookupKey = null;
                    UsersListFragment.bReturn = true;
                    b0 = true;
                }
                // bUsersChange is consumed here even when adapter is null, so that pending change
                // will not trigger a refresh later.
                if (b0 || SoftphoneDialog.bUsersChange)
                {
                    SoftphoneDialog.bUsersChange = false;
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                if (bKeyboardOpened)
                {
                    InputMethodManager imm = (InputMethodManager) softphoneActivity.getSystemService(INPUT_METHOD_SERVICE);

                    // The keyboard is toggled first and then hidden from the search field's
                    // window. bKeyboardOpened is cleared even when mSearchEt is null and only the
                    // toggle ran.
                    imm.toggleSoftInput(0, 1);
                    if (mSearchEt != null)
                    {
                        imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
                    }
                    bKeyboardOpened = false;
                }
                // The search flags are cleared right away on the calling thread. The title and
                // logo restore runs later on the UI thread. The second logo follows bDND, while
                // the first is always shown again.
                if (bSearchCon || bSearchUse)
                {
                    softphoneActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // restore title and logos
                            if (myToolbar != null)
                            {
                                myToolbar.setTitle(SoftPhoneApplication.sTitle);

                                ImageView view0 = (ImageView) myToolbar.findViewById(R.id.logoXmarks);
                                if (view0 != null)
                                {
                                    view0.setVisibility(View.VISIBLE);
                                }
                                view0 = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
                                if (view0 != null)
                                {
                                    if (SoftPhoneApplication.bDND)
                                    {
                                        view0.setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                        view0.setVisibility(View.GONE);
                                    }
                                }
                            }
                            ActionBar actionBar = softphoneActivity.getSupportActionBar();
                            actionBar.setDisplayShowCustomEnabled(false);
                            // This cancels any pending timerTask3, so it does not run after the
                            // search header is removed.
                            if (mHandler != null && timerTask3 != null)
                            {
                                mHandler.removeCallbacks(timerTask3);
                            }
                        }
                    });
                    bSearchCon = false;
                    bSearchUse = false;
                }
                break;
            }
            case 1:
            {
                // Recents
                if (dialog_2 != null)
                {
                    // Missed calls are cleared only when the keyguard is not restricting input or
                    // bUnlocked is set. While locked, the count and the notification are left in
                    // place.
                    if (dialog_2.iMissedCalls != 0)
                    {
                        KeyguardManager keyguardManager = (KeyguardManager) SoftPhoneApplication.getAppContext().getSystemService(KEYGUARD_SERVICE);

                        if ((keyguardManager.inKeyguardRestrictedInputMode()) && !bUnlocked)
                        {
                            if (SoftPhoneApplication.bLog2)
                            {
                                Log.d("SoftPhoneActivity", "bClearMissedCalls requires unlock");
                            }
                        }
                        else
                        {
                            NotificationManager manager = (NotificationManager) SoftPhoneApplication.getAppContext().getSystemService(NOTIFICATION_SERVICE);
                            // This cancels the notification posted under id 12. bClearMissedCalls
                            // is then left for SoftphoneDialog to act on.
                            manager.cancel(12);

                            SoftphoneDialog.bClearMissedCalls = true;
                        }
                    }
                }
                b0 = false;
                if (sFavouriteLookupKey != null)
                {
                    sFavouriteLookupKey = null;
                    FavouriteListFragment.bReturn = true;
                    b0 = true;
                }
                if (sContactLookupKey != null)
                {
                    sContactLookupKey = null;
                    ContactListFragment.bReturn = true;
                    b0 = true;
                }
                if (sUsersLookupKey != null)
                {
                    sUsersLookupKey = null;
                    UsersListFragment.bReturn = true;
                    b0 = true;
                }
                if (b0 || SoftphoneDialog.bUsersChange)
                {
                    SoftphoneDialog.bUsersChange = false;
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                if (bKeyboardOpened)
                {
                    InputMethodManager imm = (InputMethodManager) softphoneActivity.getSystemService(INPUT_METHOD_SERVICE);

                    imm.toggleSoftInput(0, 1);
                    if (mSearchEt != null)
                    {
                        imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
                    }
                    bKeyboardOpened = false;
                }
                if (bSearchCon || bSearchUse)
                {
                    softphoneActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // restore title and logos
                            if (myToolbar != null)
                            {
                                myToolbar.setTitle(SoftPhoneApplication.sTitle);

                                ImageView view0 = (ImageView) myToolbar.findViewById(R.id.logoXmarks);
                                if (view0 != null)
                                {
                                    view0.setVisibility(View.VISIBLE);
                                }
                                view0 = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
                                if (view0 != null)
                                {
                                    if (SoftPhoneApplication.bDND)
                                    {
                                        view0.setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                        view0.setVisibility(View.GONE);
                                    }
                                }
                            }
                            ActionBar actionBar = softphoneActivity.getSupportActionBar();
                            actionBar.setDisplayShowCustomEnabled(false);
                            if (mHandler != null && timerTask3 != null)
                            {
                                mHandler.removeCallbacks(timerTask3);
                            }
                        }
                    });
                    bSearchCon = false;
                    bSearchUse = false;
                }
                // When the recents adapter has been emptied, a progress bar is shown and a
                // missed-call check is requested. The flag is read here but not reset.
                if (bRecentAdapterCleared)
                {
                    softphoneActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ProgressBar progressBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBarRecent);
                            if (progressBar != null)
                            {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            SoftphoneDialog.bCheckMissedCalls = true;
                        }
                    });
                }
                break;
            }
            case 2:
            {
                // Contacts
                b0 = false;
                if (sFavouriteLookupKey != null)
                {
                    sFavouriteLookupKey = null;
                    FavouriteListFragment.bReturn = true;
                    b0 = true;
                }
                if (sRecentLookupKey != null)
                {
                    sRecentLookupKey = null;
                    RecentListFragment.bReturn = true;
                    b0 = true;
                }
                if (sUsersLookupKey != null)
                {
                    sUsersLookupKey = null;
                    UsersListFragment.bReturn = true;
                    b0 = true;
                }
                if (b0 || SoftphoneDialog.bUsersChange)
                {
                    SoftphoneDialog.bUsersChange = false;
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                if (bKeyboardOpened)
                {
                    InputMethodManager imm = (InputMethodManager) softphoneActivity.getSystemService(INPUT_METHOD_SERVICE);

                    imm.toggleSoftInput(0, 1);
                    if (mSearchEt != null)
                    {
                        imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
                    }
                    bKeyboardOpened = false;
                }
                // Entering contacts ends any users search, so only one of bSearchCon and
                // bSearchUse is true after this tab.
                bSearchUse = false;
                // bSearchCon becomes true only inside the posted Runnable, and only if the search
                // button is found. Until then, another selection of this tab posts the header
                // setup again.
                if (!bSearchCon)
                {
                    softphoneActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // add shaded magnifier icon
                            if (myToolbar != null)
                            {
                                myToolbar.setTitle("");

                                ImageView view0 = (ImageView) myToolbar.findViewById(R.id.logoXmarks);
                                if (view0 != null)
                                {
                                    view0.setVisibility(View.GONE);
                                }
                                view0 = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
                                if (view0 != null)
                                {
                                    view0.setVisibility(View.GONE);
                                }
                            }
                            ActionBar actionBar = softphoneActivity.getSupportActionBar();
                            actionBar.setDisplayShowCustomEnabled(true);
                            // The custom view is inflated before the lookups, because btn_search
                            // and etSearch0 live in R.layout.search_icon.
                            actionBar.setCustomView(R.layout.search_icon);

                            ImageButton button = (ImageButton) softphoneActivity.findViewById(R.id.btn_search);
                            if (button != null)
                            {
                                button.setOnClickListener(softphoneActivity);

                                // and add search text
                                TextView textView = (TextView) softphoneActivity.findViewById(R.id.etSearch0);
                                if (textView != null)
                                {
                                    textView.setOnClickListener(softphoneActivity);
                                    textView.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_con));
                                }
                                bSearchCon = true;
                            }
                            // Removing before reposting keeps at most one timerTask3 pending. It
                            // fires 200 ms after the header is built.
                            if (mHandler != null && timerTask3 != null)
                            {
                                mHandler.removeCallbacks(timerTask3);
                                mHandler.postDelayed(timerTask3, 200);
                            }
                        }
                    });
                }
                // A delayed list refresh is scheduled only when a search string exists in either
                // fragment and no TimerTask5 is already waiting. After 500 ms it refreshes the tab
                // current at that moment.
                if ((ContactListFragment.mSearchString != null || UsersListFragment.mSearchString != null) && timerTask5 == null)
                {
                    timerTask5 = new TimerTask5();

                    if (mHandler != null && timerTask5 != null)
                    {
                        mHandler.removeCallbacks(timerTask5);
                        mHandler.postDelayed(timerTask5, 500);
                    }
                }
                break;
            }
            case 3:
            {
                // Users
                b0 = false;
                if (sFavouriteLookupKey != null)
                {
                    sFavouriteLookupKey = null;
                    FavouriteListFragment.bReturn = true;
                    b0 = true;
                }
                if (sRecentLookupKey != null)
                {
                    sRecentLookupKey = null;
                    RecentListFragment.bReturn = true;
                    b0 = true;
                }
                if (sContactLookupKey != null)
                {
                    sContactLookupKey = null;
                    ContactListFragment.bReturn = true;
                    b0 = true;
                }
                if (b0 || SoftphoneDialog.bUsersChange)
                {
                    SoftphoneDialog.bUsersChange = false;
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                if (bKeyboardOpened)
                {
                    InputMethodManager imm = (InputMethodManager) softphoneActivity.getSystemService(INPUT_METHOD_SERVICE);

                    imm.toggleSoftInput(0, 1);
                    if (mSearchEt != null)
                    {
                        imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
                    }
                    bKeyboardOpened = false;
                }
                // Entering users ends any contacts search. This mirrors case 2.
                bSearchCon = false;

                if (!bSearchUse)
                {
                    softphoneActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // add shaded magnifier icon
                            if (myToolbar != null)
                            {
                                myToolbar.setTitle("");

                                ImageView view0 = (ImageView) myToolbar.findViewById(R.id.logoXmarks);
                                if (view0 != null)
                                {
                                    view0.setVisibility(View.GONE);
                                }
                                view0 = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
                                if (view0 != null)
                                {
                                    view0.setVisibility(View.GONE);
                                }
                            }
                            ActionBar actionBar = softphoneActivity.getSupportActionBar();
                            actionBar.setDisplayShowCustomEnabled(true);
                            actionBar.setCustomView(R.layout.search_icon);

                            ImageButton button = (ImageButton) softphoneActivity.findViewById(R.id.btn_search);
                            if (button != null)
                            {
                                button.setOnClickListener(softphoneActivity);

                                // and add search text
                                TextView textView = (TextView) softphoneActivity.findViewById(R.id.etSearch0);
                                if (textView != null)
                                {
                                    textView.setOnClickListener(softphoneActivity);
                                    textView.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_use));
                                }
                                bSearchUse = true;
                            }
                            if (mHandler != null && timerTask3 != null)
                            {
                                mHandler.removeCallbacks(timerTask3);
                                mHandler.postDelayed(timerTask3, 200);
                            }
                        }
                    });
                }
                if ((ContactListFragment.mSearchString != null || UsersListFragment.mSearchString != null) && timerTask5 == null)
                {
                    timerTask5 = new TimerTask5();

                    if (mHandler != null && timerTask5 != null)
                    {
                        mHandler.removeCallbacks(timerTask5);
                        mHandler.postDelayed(timerTask5, 500);
                    }
                }
                break;
            }
            default:
            {
                // The position is not rejected. iPagerPrimaryPosition already holds it, and
                // bRefreshPosition is still cleared below.
                Log.e("SoftPhoneActivity", "bad tab position " + position + " in setPagerPrimaryPosition");
                break;
            }
        }
        bRefreshPosition = false;
    }

    // support for speeddials
    private static void getAllSpeedDials0()
    {
        if (database != null)
        {
            speedDials = new ArrayList<SpeedDial>();

            Cursor cursor = database.query("speeddials", allColumns, null, null, null, null, null);
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                SpeedDial dial = cursorToSpeedDial(cursor);
                speedDials.add(dial);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
    }

    /**
     * speednumber is a 0-based index into the cached list. An empty string is returned when there
     * is no database, the index is past the end, the entry is null or its authkey is null. The
     * list is loaded only while speedDials is null. Later changes to the table are not re-read by
     * this method.
     */
    public static String getSpeedDialAuthkey(int speednumber)
    {
        if (database != null)
        {
            if (speedDials == null)
            {
                getAllSpeedDials0();
            }
            if (speedDials.size() > speednumber)
            {
                SpeedDial speedDial = speedDials.get(speednumber);
                if (speedDial == null)
                {
                    return "";
                }
                String sAuthKey = speedDial.getAuthkey();
                if (sAuthKey != null)
                {
                    return sAuthKey;
                }
            }
        }
        return "";
    }

    /**
     * The column indices follow the order of allColumns: 0 _id, 1 name, 2 number, 3 authkey.
     * Reordering allColumns breaks this mapping.
     */
    private static SpeedDial cursorToSpeedDial(Cursor cursor)
    {
        SpeedDial models = new SpeedDial();
        models.setId(cursor.getLong(0));
        models.setName(cursor.getString(1));
        models.setNumber(cursor.getString(2));
        models.setAuthkey(cursor.getString(3));

        return models;
    }

    /**
     * sessionUrl is cleared before refreshWebView, so the refresh sees no session.
     * clearCache(false) drops the in-memory cache but keeps disk files.
     */
    public void logout()
    {
        if (myWebView != null)
        {
            myWebView.clearSslPreferences();
            myWebView.clearCache(false);
        }
        sessionUrl = null;

        refreshWebView();

        clearRecentAdaptor();
        // Both connection flags are set so the dialog reconnects. Blank address, name and PIN are
        // stored, and bSuppressSettings is raised alongside them.
        app.getDialog().bReconnectConnection = true;
        app.getDialog().bRetryConnection = true;
        bSuppressSettings = true;
        app.setIpAddr1("");
        app.setRegName("");
        app.setRegPin("");

        if (database != null)
        {
            // All speed dial rows are removed, but the speedDials list in memory is left as it
            // was.
            database.delete("speeddials", null, null);
        }
        // These flags and nulled fields make groups, missed calls, group mode, system info and the
        // user's own name and extension be fetched again after the next login.
        SoftPhoneApplication.bCheckGroups = true;
        SoftphoneDialog.bCheckMissedCalls = true;
        SoftphoneDialog.sGroupModeNumber = null;
        SoftphoneDialog.sGroupModeIdx = null;
        SoftphoneDialog.sSystemInfo = null;
        SoftPhoneApplication.sMyName = null;
        SoftPhoneApplication.sMyExtn = null;
    }

    /**
     * Every existing row is deleted before the insert, so the table holds at most one speed dial.
     * This does nothing when database is null.
     */
    public static void addSpeedDial(String name, String number, String authkey)
    {
        if (database != null)
        {
            database.delete("speeddials", null, null);

            ContentValues initialValues = new ContentValues();
            initialValues.put("name", name);
            initialValues.put("number", number);
            initialValues.put("authkey", authkey);
            database.insert("speeddials", null, initialValues);
        }
    }
}
