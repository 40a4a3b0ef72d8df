package com.elronix.softphonelib;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import dialog.SoftphoneDialog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimerTask;

public class SoftPhoneActivity extends AppCompatActivity implements Displayable,
        GestureDetector.OnGestureListener,
        SensorEventListener,
        View.OnClickListener, View.OnLongClickListener,
        SeekBar.OnSeekBarChangeListener {
    // Singleton
    public static SoftPhoneActivity softphoneActivity;

    static SoftphoneDialog dialog_2;

    private boolean screenOn;
    public static EditText et;

    private static SpeedDialHelper dbHelper;

    public static ArrayList<RecentCall> recentActCalls = null;
    public static boolean bRecentAdapterCleared = true;

    public static boolean bNormalExit = false;
    public static int iConnectionState = 0;

    public static String sessionUrl = null;

    private Context context;

    public static int rivNum = 6;
    public static RoundedImageView rivBlank0 = null;
    public static RoundedImageView rivBlank1 = null;
    public static RoundedImageView rivBlank2 = null;
    public static RoundedImageView rivBlank3 = null;
    public static RoundedImageView rivBlank4 = null;
    public static RoundedImageView rivBlank5 = null;
    public static RoundedImageView rivBlank6 = null;
    /**
     * -1 means no display or layout has been set yet.
     */
    public static int iLastDisplay = -1;
    public static int iLastView = -1;

    private static Handler mHandler = null;
    public static TimerTask timerTask4 = null;

    private static String lastNumber = null;
    private static String lastLocalContactName = null;
    private static String lastUri = null;
    private static RoundedImageView lastRiv = null;

    public class RecentCallComparator implements Comparator<RecentCall> {
        @Override
        public int compare(RecentCall left, RecentCall right) {
            // Arguments are swapped to sort newest first; Long.compare avoids the overflow a
            // subtraction of two times could cause.
            return Long.compare(right.getlTime(), left.getlTime());
        }
    }

    /**
     * Base size of the dialled number; handleDigit replaces it with a size chosen from the screen
     * size class.
     */
    static Float dialledDigitOriginalSize = 34F;
    static Float dialledDigitDynamicSize = dialledDigitOriginalSize;

    @Override
    public void onDestroy() {
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        String nowString = now.format("%c");
        Log.e("SoftPhoneActivity","onDestroy Act " + nowString);
        DBG_LOG("onDestroy Act " + nowString + "\n");

        // The dialog is torn down before the phone service is stopped.
        if (dialog_2 != null) {
            dialog_2.handleDestroy();
        }
        dbHelper.close();
        SoftPhoneApplication.getAppContext().stopPhoneService();
        if (myWebView != null) {
            myWebView.clearSslPreferences();
            myWebView.clearCache(false);
            myWebView.removeAllViews();
            myWebView.destroy();
            myWebView = null;
        }
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification 11 is always cancelled; 12 and 13 are kept unless the exit was flagged as
        // normal through bNormalExit.
        mNotificationManager.cancel(11);
        if (bNormalExit) {
            mNotificationManager.cancel(12);
            mNotificationManager.cancel(13);
        }
        super.onDestroy();

        // The process is ended right after cleanup, so anything placed after super.onDestroy()
        // never runs, and static state does not carry over to a later launch.
        System.runFinalizersOnExit(true);
        System.exit(0);
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        float v0 = event.values[0];
        // Only an exact zero reading blanks the screen, and only during an active call or a
        // ringing GSM call; any other reading restores it.
        if (v0 == 0f) {
            if (SoftphoneDialog.isCallActive() || SoftPhoneApplication.gsmCallState() == TelephonyManager.CALL_STATE_RINGING) {
                screenOff();
            }
        } else {
            screenOn();
        }
    }

    public void screenOff() {
        if (screenOn) {
            View callActive = findViewById(R.id.callActive);
            if (callActive == null) {
                Log.e("SoftPhoneActivity","callActive not found in screenOff");
            }
            else {
                callActive.setVisibility(View.GONE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // The flag flips even when the view is missing, so a repeated call does nothing until
            // the opposite call is made.
            screenOn = false;
        }
    }

    public void screenOn() {
        if (!screenOn) {
            View callActive = findViewById(R.id.callActive);
            if (callActive == null) {
                Log.e("SoftPhoneActivity","callActive not found in screenOn");
            }
            else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                callActive.setVisibility(View.VISIBLE);
            }
            screenOn = true;
        }
    }


    private static WebView myWebView = null;

    private void refreshWebView() {
        // The layout is only inflated when it changes, so the current content view is not rebuilt
        // on every refresh.
        if (iLastView != R.layout.mf_webview) {
            SoftPhoneActivity.this.setContentView(R.layout.mf_webview);
            iLastView = R.layout.mf_webview;
        }
        myWebView = findViewById(R.id.mf_webview);

        if (myWebView == null) {
            Log.e("SoftPhoneActivity","findViewById mf_webview returned null");
            DBG_LOG("findViewById mf_webview returned null");
            return;
        }

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setDomStorageEnabled(true);

        myWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        myWebView.setWebChromeClient(new WebChromeClient());

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri parsedUri = Uri.parse(url);

                /* banking app schemes are handed to the external app */
                if (parsedUri.getScheme().equals("bunq")
                        || parsedUri.getScheme().equals("nl-asnbank-ideal") || parsedUri.getScheme().equals("intent")
                        || parsedUri.getScheme().equals("nl-regiobank-ideal")
                        || parsedUri.getScheme().equals("nl-snsbank-ideal")
                        || parsedUri.getScheme().equals("triodosmobilebanking")
                        || parsedUri.getScheme().equals("nl.rabobank.ideal")
                        || parsedUri.getScheme().equals("knab-app")
                        || parsedUri.getScheme().equals("shb-nlpriv")
                        || parsedUri.getScheme().equals("moneyougonl")
                        || parsedUri.getScheme().equals("nl.rabobank.ideal")
                        || parsedUri.getScheme().equals("com.ing.mobile")
                        || parsedUri.getScheme().equals("ideal-ing-nl")) {
                    if (myWebView != null) {
                        myWebView.clearSslPreferences();
                        myWebView.clearCache(false);
                    }
                    // An intent: link is opened as the same address over https.
                    if (parsedUri.getScheme().equals("intent")) {
                        parsedUri = Uri.parse(url.replace("intent://", "https://"));
                    }
                    try {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, parsedUri);
                        startActivity(myIntent);
                        // Returning true keeps the WebView from loading the link itself; if no app
                        // takes it, false lets the WebView try.
                        return true;
                    } catch (Exception e) {
                        Log.e("SoftPhoneActivity", "Invalid Banking App "+parsedUri.getScheme().toString());
                    }
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("SoftPhoneActivity", "in onPageFinished " + view.getUrl() + "\n");

                // After each page load, the page's HTML is passed to the HTMLOUT interface.
                myWebView.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }
        });

        myWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                try {

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
                    // Every download is saved as a PDF, whatever type the server reports.
                    request.setMimeType("application/pdf");
                    request.setVisibleInDownloadsUi(true);
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    request.setTitle(fileName);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), "Downloading File", //To notify the Client that the file is being downloaded
                            Toast.LENGTH_LONG).show();
                }
                catch (SecurityException e) {
                    Toast.makeText(getApplicationContext(), "Please grant the storage permission !",
                            Toast.LENGTH_LONG).show();
                }

            }
        });


        // A pending session URL is used once and then cleared, so the next refresh falls back to
        // the default page.
        if (sessionUrl != null) {
            String savedSessionUrl = sessionUrl;
            sessionUrl = null;
            iConnectionState = 2;
            myWebView.loadUrl(savedSessionUrl);
        }
        else {
            myWebView.loadUrl("https://setup.dubline.nl");
        }
    }
    public void reloadWebView(String url) {
        // If the WebView is not built yet, the URL stays in sessionUrl and refreshWebView loads it
        // later.
        sessionUrl = url;
        runOnUiThread(new Runnable() {
            public void run() {
                if (myWebView != null) {
                    myWebView.loadUrl(sessionUrl);
                }
            }
        });

    }
    public void reloadAccountSettingsView(String url) {
        sessionUrl = url;
        runOnUiThread(new Runnable() {
            public void run() {
                // The account settings page builds the WebView first if it does not exist.
                if (myWebView == null) {
                    refreshWebView();
                }
                if (myWebView != null) {
                    myWebView.loadUrl(sessionUrl);
                }
            }
        });

    }


    private void handleDigit(CharSequence digit) {
        String text = et.getText().toString();
        String ednum = text.replaceAll("[^0-9*#+]", "");
        // The 20-digit limit counts only dialable characters (digits, *, # and +), so spaces added
        // by formatting do not count.
        if (ednum.length() >= 20) {
            return; // limit nr of digits that can be dialled
        }

        // The base font size depends on the screen size class: 25.5 for small, 34 for normal, 51
        // for large and 68 for xlarge. Other classes keep the previous value.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            dialledDigitOriginalSize = 25.5F;
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            dialledDigitOriginalSize = 34F;
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            dialledDigitOriginalSize = 51F;
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            dialledDigitOriginalSize = 68F;
        }
        dialledDigitDynamicSize = dialledDigitOriginalSize;    // reset dynamic size to "normal" size

        et.append(digit);
        ednum = et.getText().toString().replaceAll("[ ]", "");
        ednum = check_formatting(ednum);
        et.setText(ednum);
        int dialledLength = ednum.length();

        if (dialledLength == 0) {
            dialledDigitDynamicSize = dialledDigitOriginalSize;
            et.setTextSize(dialledDigitDynamicSize);
        }

        int etTextWidth = et.getWidth();
        Float dialledDigitWidth = et.getPaint().measureText(ednum);

        // The size shrinks 1 unit at a time until the text fits the field width. For example, at
        // size 34 the first step tries 33.
        while (dialledDigitWidth > etTextWidth) {
            dialledDigitDynamicSize = dialledDigitDynamicSize - 1;
            et.setTextSize(dialledDigitDynamicSize);
            dialledDigitWidth = et.getPaint().measureText(ednum);
        }

        // Contacts are only searched once more than two characters are dialled.
        if (dialledLength > 2) {

            ContentResolver cr = context.getContentResolver();

            String [] proj;
            proj = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI, ContactsContract.PhoneLookup.PHOTO_URI};

            Cursor cursor = cr.query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(ednum)),
                    proj,
                    null,
                    null,
                    null);

            try {
                while (cursor.moveToNext()) {
                    String contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    String contactPhotoThumbUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                    String contactPhotoUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_URI));
                    // Without apps there is nowhere to store the match, so rows are skipped.
                    if (SoftphoneDialog.apps == null) {
                        continue;
                    }
                    if (contactName != null) {
                        SoftphoneDialog.apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, ednum, contactName);
                    }
                    SoftphoneDialog.apps.SetPhoto(SoftphoneDialog.iCurrentApp, contactPhotoUri);
                    SoftphoneDialog.apps.SetPhotoThumb(SoftphoneDialog.iCurrentApp, contactPhotoThumbUri);
                    // Only the first matching contact is used.
                    break;
                }
            }
            catch (Exception e) {
                Log.e("SoftPhoneActivity","excep after photo thumb");
            }
            finally {
                cursor.close();
            }

        }
    }


    private void lookupPhoto(RecentCall rci, int iterator) {
        boolean photoFound = false;

        // This all-zero number is shown as unknown and never looked up in contacts.
        if (rci.getNumber().equals("0000000000")) {
            rci.setName(getResources().getString(R.string.unknown_msg));
            rci.setPhoto(null);
            rci.setPhotoThumb(rivBlank6);
            photoFound = true;
        }

        if (!photoFound) {
            // One-entry cache: repeating the last looked-up number skips the contacts query. It is
            // only filled when a thumbnail view was built.
            if (rci.getNumber().equals(lastNumber)) {
                rci.setName(lastLocalContactName);
                rci.setPhoto(lastUri);
                rci.setPhotoThumb(lastRiv);
                photoFound = true;
            }
        }

        if (!photoFound) {
            ContentResolver cr = context.getContentResolver();
            String [] proj;
            proj = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.PHOTO_URI, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI};

            Cursor cursor = cr.query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(rci.getNumber())),
                    proj,
                    null,
                    null,
                    null);

            try {
                while (cursor.moveToNext()) {
                    String contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    // A row without a display name stops the search, and the blank picture is used
                    // instead.
                    if (contactName == null) {
                        break;
                    }
                    rci.setName(contactName);
                    String contactPhotoUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_URI));
                    rci.setPhoto(contactPhotoUri);

                    String contactPhotoThumbUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                    if (contactPhotoThumbUri != null) {
                        Uri photothumburi = Uri.parse(contactPhotoThumbUri);
                        try {
                            RoundedImageView mRivPhoto = new RoundedImageView(context);

                            mRivPhoto.setImageURI(photothumburi);
                            mRivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            mRivPhoto.setCornerRadius(10.0f);
                            mRivPhoto.setBorderWidth(0.0f);
                            mRivPhoto.setBorderColor(Color.DKGRAY);
                            mRivPhoto.mutateBackground(true);
                            mRivPhoto.setOval(true);

                            rci.setPhotoThumb(mRivPhoto);
                            photoFound = true;
                            lastRiv = mRivPhoto;
                            lastUri = contactPhotoUri;
                            lastLocalContactName = new String(contactName);
                            lastNumber = new String(rci.getNumber());

                        }
                        catch (Exception e){
                            Log.d("SoftPhoneActivity", "lookup exc after photo");
                        }
                    }
                    break;
                }
            }
            finally {
                // no contact picture: use one of the blank pictures, picked from the name
                if (!photoFound) {
                    rci.setPhoto(null);

                    // Java's % keeps the sign of the left operand, so a negative getIntPic result
                    // falls to default and gets rivBlank6. For example, 14 % 6 = 2 gives
                    // rivBlank2.
                    int ires = getIntPic(rci.getName()) % rivNum;
                    switch (ires) {
                        case 0:
                            rci.setPhotoThumb(rivBlank0);
                            break;
                        case 1:
                            rci.setPhotoThumb(rivBlank1);
                            break;
                        case 2:
                            rci.setPhotoThumb(rivBlank2);
                            break;
                        case 3:
                            rci.setPhotoThumb(rivBlank3);
                            break;
                        case 4:
                            rci.setPhotoThumb(rivBlank4);
                            break;
                        case 5:
                            rci.setPhotoThumb(rivBlank5);
                            break;
                        default:
                            rci.setPhotoThumb(rivBlank6);
                            break;
                    }
                }
                cursor.close();
            }
        }
    }

    public void updateRecentAdaptor() {
        if (SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog4) {
            Log.e("SoftPhoneActivity", "updateRecentAdaptor " + bRecentAdapterCleared + " size " + SoftphoneDialog.recentCalls.size());
        }

        // Sorting happens on the calling thread before the slow contact lookups, so the list is
        // newest first when it is handed to the UI.
        Collections.sort(SoftphoneDialog.recentCalls, new RecentCallComparator());
        runOnUiThread(new Runnable() {
            public void run() {
                ProgressBar pb = softphoneActivity.findViewById(R.id.progressBarRecent);
                if (pb != null) {
                    pb.setVisibility(View.VISIBLE);
                }
            }
        });
        // Every entry runs a contacts query here, not on the UI thread, while the progress bar is
        // shown.
        for (int i=0; i < SoftphoneDialog.recentCalls.size(); i++) {
            lookupPhoto(SoftphoneDialog.recentCalls.get(i), i);
        }
        runOnUiThread(new Runnable() {
            public void run() {
                ProgressBar pb = softphoneActivity.findViewById(R.id.progressBarRecent);
                if (pb != null) {
                    pb.setVisibility(View.INVISIBLE);
                }
                // addAll appends rather than replaces, so recentActCalls must have been emptied
                // through clearRecentAdaptor first.
                recentActCalls.addAll(SoftphoneDialog.recentCalls);
                RecentListFragment.updateAdaptor();
            }
        });
        // The flag is set before the posted runnable has run, so a clear requested right after
        // still posts a clear.
        bRecentAdapterCleared = false;
    }


    public void clearRecentAdaptor() {
        // The list is only cleared once per fill, but the progress bar is shown every time and
        // stays up until updateRecentAdaptor hides it.
        if (!bRecentAdapterCleared) {
            if (SoftPhoneApplication.bLog2) Log.e("SoftPhoneActivity","clearRecentAdaptor");
            runOnUiThread(new Runnable() {
                public void run() {
                    recentActCalls.clear();
                    RecentListFragment.updateAdaptor();
                }
            });
        }
        bRecentAdapterCleared = true;
        runOnUiThread(new Runnable() {
            public void run() {
                ProgressBar pb = softphoneActivity.findViewById(R.id.progressBarRecent);
                if (pb != null) {
                    pb.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void changeDisplay(int newDisplay) {
        // The keypad cancels any pending delayed switch and changes at once instead of waiting.
        if (newDisplay == (R.layout.phone_keypada)) {
            iLastDisplay = newDisplay;
            if (mHandler != null && timerTask4 != null) {
                mHandler.removeCallbacks(timerTask4);
            }
            timerChangeDisplay();
        }
        else {
            // Other displays are only switched when both the handler and timerTask4 exist;
            // otherwise the request is dropped and iLastDisplay keeps its old value.
            if (mHandler != null && timerTask4 != null) {
                // With more than one entry in apps and none in state 6 or 7, the active-call
                // layout is replaced by the two-call variant.
                if (newDisplay == R.layout.call_active && SoftphoneDialog.apps != null && SoftphoneDialog.apps.GetCount() > 1 && !SoftphoneDialog.apps.GetAnyStates(-1, 6, false) &&
                        !SoftphoneDialog.apps.GetAnyStates(-1, 7, false)) {
                    newDisplay  = R.layout.call_active_x2;
                }
                iLastDisplay = newDisplay;
                // Each request cancels the pending one and re-arms a 120 ms delay, so of several
                // quick requests only the last one takes effect.
                mHandler.removeCallbacks(timerTask4);
                mHandler.postDelayed(timerTask4,120);
            }
        }
    }
}
