package com.elronix.softphonelib;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import java.util.HashMap;
import java.util.Map;

public class SoftPhoneActivity extends AppCompatActivity  implements Displayable,
        SensorEventListener,
        GestureDetector.OnGestureListener,
        View.OnClickListener,
        View.OnLongClickListener,
        SeekBar.OnSeekBarChangeListener
{
    public static SoftPhoneActivity softphoneActivity;

    public static int iConnectionState = 0;

    public static boolean bLogURL = false;

    public static boolean bSearchUse = false;
    public static boolean bSearchCon = false;

    public static boolean bSuppressSettings = false;

    Animation scaleUp;
    Animation slideDown;
    Animation slideSide;

    public static EditText et;
    public static Button vbutton;

    public static Toolbar myToolbar;

    RequestQueue ReqQueue;
    String reqURL;
    String altReqURL;
    String altReqPair;
    public long provServerId;

    private SoftPhoneApplication app;

    static ViewPager pager;
    static ViewPagerAdapter adapter;
    static SlidingTabLayout tabs;

    public static int iPagerPrimaryPosition;

    public void stringRequestError(VolleyError er)
    {
        String newMessage = null;

        if ( er.getMessage() != null ) {
            if ( altReqURL == null ) {
                if ( er.getMessage().contains("SSLHandshakeException") )
                    newMessage = new String(
                            "Pairing Failed - please check your network connection and/or firewall & try again.");
                else
                    newMessage = new String("Pairing Failed - please check your pairing code & try again.");
                if ( bLogURL )
                    newMessage = newMessage.concat("\n" + er.getMessage());
            }
        } else {
            newMessage = new String("Pairing Failed - please check your pairing code & try again.");
            if ( bLogURL )
                newMessage = newMessage.concat("\nUNKNOWN ERROR for url (" + reqURL +")");
            altReqURL = null;
            altReqPair = null;
        }

        reqURL = null;
        // Is the altURL and no subjectAltNames for an IP URL
        if ( altReqURL != null ) {
            int iStart = 0, iEnd = 0, iDeltaNames = 0;

            iDeltaNames = er.getMessage().lastIndexOf("subjectAltNames");
            if ( iDeltaNames != -1 ) {
                iStart = er.getMessage().indexOf('[', iDeltaNames);
                iEnd = er.getMessage().indexOf(']', iStart);
                if ( iStart != -1 && iEnd != -1 ) {
                    int iDot = er.getMessage().indexOf('.',iStart);
                    int ii = iDot + 1;
                    while ( ii <= iEnd ) {
                        if ( er.getMessage().charAt(ii) == ',' || er.getMessage().charAt(ii) == ']' ) {
                            --ii;
                            break;
                        }
                        ++ii;
                    }
                    if ( ii != iEnd && ii > iDot )
                        reqURL = new String("https://prov" + provServerId + er.getMessage().substring(iDot, ii + 1) + "?provcode=" + altReqPair);
                }
            }
            if ( reqURL != null ) {
                StringRequest stringRequest = new StringRequest(Request.Method.GET,
                        reqURL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                stringRequestResponse(response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                stringRequestError(error);
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("User-agent", "mdssmartphoneapp");
                        return params;
                    }
                };
                altReqURL = null;
                altReqPair = null;
                ReqQueue.add(stringRequest);
                return;
            }

            // No SubjectAltNames for URL
            if ( er.getMessage().contains("SSLHandshakeException") )
                newMessage = new String("Pairing Failed - please check your network connection and/or firewall & try again.");
            else
                newMessage = new String("Pairing Failed - please check your pairing code & try again.");
            if ( bLogURL )
                newMessage = newMessage.concat("\n" + er.getMessage());
            altReqURL = null;
            altReqPair = null;
        }

        if ( newMessage != null )
            Toast.makeText(this, newMessage, Toast.LENGTH_LONG).show();
        logout();
    }

    private void setPair2ViewElements() {
        EditText pwd_et = (EditText) findViewById(R.id.pairPwd);

        pwd_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                EditText urlEt = (EditText) findViewById(R.id.pairURL);
                String sipAddr = urlEt.getText().toString().trim();
                EditText nameEt = (EditText) findViewById(R.id.pairName);
                String regName = nameEt.getText().toString().trim();
                EditText pwdEt = (EditText) findViewById(R.id.pairPwd);
                String regPIN = pwdEt.getText().toString().trim();

                if ((urlEt.getText().length() < 10) || (nameEt.getText().length() < 4) || (pwdEt.getText().length() < 4))
                    return false;

                if (((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO)) && app != null) {
                    bSuppressSettings = true;
                    app.setIpAddr1(sipAddr);
                    app.setRegName(regName);
                    app.setRegPin(regPIN);
                    iConnectionState = 4;

                    // Request the first missing permission; continue only once all are granted
                    if (ContextCompat.checkSelfPermission(softphoneActivity,
                            Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(softphoneActivity,
                                new String[]{Manifest.permission.READ_CONTACTS},
                                1005);
                    } else if (ContextCompat.checkSelfPermission(softphoneActivity,
                            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(softphoneActivity,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                1006);
                    } else if (ContextCompat.checkSelfPermission(softphoneActivity,
                            Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(softphoneActivity,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                1007);
                    } else if (ContextCompat.checkSelfPermission(softphoneActivity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(softphoneActivity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1008);
                    } else {
                        iConnectionState = 5;
                        changeDisplay(-1);
                    }
                }
                return true;
            }
        });
    }

    private void setKeypadViewElements() {
        // Set toolbar layout
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);

        if (myToolbar != null) {
            myToolbar.setTitle(SoftPhoneApplication.sTitle);
            ImageView imageView;
            imageView = (ImageView) myToolbar.findViewById(R.id.logoXmarks);
            if (imageView != null) {
                imageView.setVisibility(View.VISIBLE);
            }
            imageView = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
            if (imageView != null) {
                if (SoftPhoneApplication.bDND) {
                    imageView.setVisibility(View.VISIBLE);
                }
                else {
                    imageView.setVisibility(View.GONE);
                }
            }
        }
        else {
            Log.e("SoftPhoneActivity", "myToolbar null in setKeypadViewElements\n");
        }

        et = (EditText) findViewById(R.id.linenum);
        et.setShowSoftInputOnFocus(false);

        slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        et.startAnimation(slideDown);

        vbutton = (Button) findViewById(R.id.backspace);
        vbutton.setOnClickListener(this);
        vbutton.setOnLongClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        vbutton.startAnimation(slideSide);

        Button button = (Button) findViewById(R.id.digit1);
        button.setOnClickListener(this);
        button.setOnLongClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);
        button = (Button) findViewById(R.id.digit2);
        button.setOnClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.digit3);
        button.setOnClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.digit4);
        button.setOnClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.digit5);
        button.setOnClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.digit6);
        button.setOnClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.digit7);
        button.setOnClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.digit8);
        button.setOnClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.digit9);
        button.setOnClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.digit0);
        button.setOnClickListener(this);
        button.setOnLongClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.digits);
        button.setOnClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.digith);
        button.setOnClickListener(this);

        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        button.startAnimation(slideSide);

        button = (Button) findViewById(R.id.makecall);
        button.setOnClickListener(this);

        scaleUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
        button.startAnimation(scaleUp);

        button = (Button) findViewById(R.id.keypad3);
        button.setOnClickListener(this);

        scaleUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
        button.startAnimation(scaleUp);
    }

    private void setMainViewElements() {
        int iyyy = 0;

        String Titles[] = new String[4];   // This will contain the titles of the tab_view
        Titles[iyyy++] = getResources().getString(R.string.favs);
        Titles[iyyy++] = getResources().getString(R.string.recents);
        Titles[iyyy++] = getResources().getString(R.string.contacts);

        if (SoftPhoneApplication.bLog)  Log.e("SoftPhoneActivity", "setMainViewElements");

        SoftPhoneActivity.bSearchCon = false;
        SoftPhoneActivity.bSearchUse = false;

        // Set toolbar layout
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);

        if (myToolbar != null) {
            setSupportActionBar(myToolbar);
            myToolbar.setTitle(SoftPhoneApplication.sTitle);
            this.setTitle(SoftPhoneApplication.sTitle);
            ImageView imageView;
            imageView = (ImageView) myToolbar.findViewById(R.id.logoXmarks);
            if (imageView != null)
                imageView.setVisibility(View.VISIBLE);
            imageView = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
            if (imageView != null) {
                if (SoftPhoneApplication.bDND) {
                    imageView.setVisibility(View.VISIBLE);
                }
                else {
                    imageView.setVisibility(View.GONE);
                }
            }
        }
        else {
            Log.e("SoftPhoneActivity", "myToolbar null in setMainViewElements\n");
        }

        // Initializing the ViewPagerAdapter and Passing Fragment Manager, Titles fot the Tabs and Number Of Tabs.
        // An existing adapter is reused.
        if ( adapter == null ) {
            adapter = new ViewPagerAdapter(getSupportFragmentManager(), Titles, 3);
            Log.d("SoftPhoneActivity", "get new adapter");
        } else
            Log.d("SoftPhoneActivity", "do not get new adapter");

        // Assigning ViewPager View and setting the adapter
        pager = (ViewPager) findViewById(R.id.pager);
        while ( pager == null ) {
            DBG_LOG("pager wait...\n");
            Log.e("SoftPhoneActivity", "pager wait...");
            try {
                Thread.sleep(200L);
            } catch (InterruptedException ie) {
                DBG_LOG("caught pager sleep\n");
            }
            pager = (ViewPager) findViewById(R.id.pager);
        }
        pager.setAdapter(adapter);
        pager.setCurrentItem(iPagerPrimaryPosition);

        // Assigning the Sliding Tab Layout View
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        while ( tabs == null ) {
            DBG_LOG("tabs wait...\n");
            Log.e("SoftPhoneActivity", "tabs wait...");
            try {
                Thread.sleep(200L);
            } catch (InterruptedException ie) {
                DBG_LOG("caught tabs sleep\n");
            }
            tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        }
        tabs.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tab_view Space Evenly in Available width

        // Setting the ViewPager For the SlidingTabsLayout
        tabs.setViewPager(pager);

        Log.d("SoftPhoneActivity", "iPagerPrimaryPosition " + iPagerPrimaryPosition);

        try {
            et = (EditText) findViewById(R.id.linenum);
            if (et != null)
                et.setShowSoftInputOnFocus(false);
        } catch (Exception e) {
            Log.e("SoftPhoneActivity", "setMainViewElements Exception " + e.getMessage() + "\n");
            e.printStackTrace();
        }

        if (SoftPhoneApplication.bLog)  Log.e("SoftPhoneActivity", "exit setMainViewElements\n");
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
