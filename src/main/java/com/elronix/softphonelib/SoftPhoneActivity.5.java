package com.elronix.softphonelib;

import static com.elronix.softphonelib.SoftPhoneApplication.calledName;
import static com.elronix.softphonelib.SoftPhoneApplication.calledNumber;
import static com.elronix.softphonelib.SoftPhoneApplication.sMyExtn;
import static dialog.SoftphoneDialog.apps;
import static dialog.SoftphoneDialog.bVoicemailCall;
import static dialog.SoftphoneDialog.iCurrentApp;

import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import dialog.SoftphoneDialog;
import java.util.TimerTask;

/**
 * Call screen. Its views and flags are static fields, so their values persist across instances and
 * between doDisplay calls.
 */
public class SoftPhoneActivity extends AppCompatActivity implements Displayable, GestureDetector.OnGestureListener,
        SensorEventListener, View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Compared with 1200 in doDisplay to decide whether the photo size is capped.
     */
    public static int displayHeight;
    private SoftPhoneApplication app;
    static ImageView ivphotoa, ivphotob;
    private static ImageView qualitytag;
    static TextView tv5a, tv5b, tv6a, tv6b;
    /**
     * Pending-resize flags, set when a text view had zero width and honoured at the start of
     * doDisplay.
     */
    static boolean btv5a, btv5b, btv6a;
    /**
     * Line status text, shown trimmed in tv6a for states 5 and 3.
     */
    public static String linestr2="";
    public static boolean bReconnecting = false;
    private static Handler mHandler;
    public static TimerTask timerTask1;
    /**
     * Layout resource id of the last shown screen, or -1 before any has been shown.
     */
    public static int iLastDisplay=-1;

    // Refreshes the call screen: fills and shrinks the name, status and hold texts to fit, and sets the photos.
    // A text view that has no width yet is marked pending and resized once timerTask1 runs again.
    @Override
    public int doDisplay(boolean wallpaper) {
        if(SoftPhoneApplication.bLog2)
            Log.e("SoftPhoneActivity", "doDisplay "+wallpaper);

        // Starting size by screen size bucket: small 24, large 48, xlarge 60, normal or undefined
        // 32.
        final Float INITIAL_CALLERNAME_TEXT_SIZE;
        if ((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            INITIAL_CALLERNAME_TEXT_SIZE = (float) 24;
        } else if ((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            INITIAL_CALLERNAME_TEXT_SIZE = (float) 48;
        }
        else if ((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            INITIAL_CALLERNAME_TEXT_SIZE = (float) 60;
        } else
            INITIAL_CALLERNAME_TEXT_SIZE = (float) 32;


        // Three quarters of the caller-name size: 24 gives 18, 32 gives 24, 48 gives 36, 60 gives
        // 45.
        final Float INITIAL_OTHERNAME_TEXT_SIZE = INITIAL_CALLERNAME_TEXT_SIZE - INITIAL_CALLERNAME_TEXT_SIZE/4;

        if(btv5a)
        {
            if (tv5a != null) {
                String caller_name = tv5a.getText().toString();
                int available_width = tv5a.getWidth();
                // The first measurement uses the view's current size. textSize only takes effect
                // once the text is found too wide.
                Float textSize = INITIAL_CALLERNAME_TEXT_SIZE;
                Float measuredWidth = tv5a.getPaint().measureText(caller_name);
                if (available_width != 0) {

                    // Shrinks one unit per step for at most 12 steps, so the smallest size reached
                    // is the initial size minus 12, e.g. 32 down to 20. Text still wider than the
                    // view after that is left as it is.
                    for (int i = 0; i < 12; i++) {
                        if (measuredWidth > available_width) {
                            textSize--;
                            tv5a.setTextSize(textSize);
                            measuredWidth = tv5a.getPaint().measureText(caller_name);
                        }
                        else
                            break;
                    }

                }
            }
        }
        if(btv5b)
        {
            if(tv5b!= null) {
                String other_name = tv5b.getText().toString();
                int available_width = tv5b.getWidth();
                Float textSize = INITIAL_OTHERNAME_TEXT_SIZE;
                Float measuredWidth = tv5b.getPaint().measureText(other_name);
                if(available_width!=0) {

                    for (int i = 0; i < 12; i++) {
                        if (measuredWidth > available_width) {
                            textSize--;
                            tv5b.setTextSize(textSize);
                            measuredWidth = tv5b.getPaint().measureText(other_name);
                        }
                        else
                            break;
                    }
                }
            }
        }
        if(btv6a)
        {
            if(tv6a!=null) {
                String statuslocal = tv6a.getText().toString();
                int available_width = tv6a.getWidth();
                Float textSize = INITIAL_CALLERNAME_TEXT_SIZE;
                Float measuredWidth = tv6a.getPaint().measureText(statuslocal);
                if(available_width != 0) {

                    // Status text gets at most 10 one-unit steps, e.g. 48 down to 38 on a large
                    // screen.
                    for (int i = 0; i < 10; i++) {
                        if (measuredWidth > available_width) {
                            textSize--;
                            tv6a.setTextSize(textSize);
                            measuredWidth = tv6a.getPaint().measureText(statuslocal);
                        }
                        else
                            break;
                    }
                }
            }
        }

        if(!wallpaper && tv6a!=null)
        {

            // States 9 and 0 both show the end-of-call text, chosen by whether the call was
            // transferred.
            if ((apps.GetState(iCurrentApp) == 9) || (apps.GetState(iCurrentApp) == 0)) {
                if (!apps.GetTransferred(iCurrentApp))
                    tv6a.setText(app.getString(R.string.cleared));
                else
                    tv6a.setText(app.getString(R.string.transferred));

            } else {
                // iLastDisplay holds the layout resource id last shown. Only the calling_active
                // layout shows the calling text.
                if (iLastDisplay == (R.layout.calling_active)) {
                    String lstrcalling = "";
                    // Only the plain calling text is shown when the called name or number is
                    // missing, or when the called number is the user's own extension. Otherwise
                    // the callingvia text is followed by the name if it has more than 2
                    // characters, else by the number if that has more than 2, else by nothing.
                    if (calledName == null || calledNumber == null)
                        lstrcalling = lstrcalling.concat(getResources().getString(R.string.calling));
                    else {
                        if (!calledNumber.equals(sMyExtn)) {
                            lstrcalling = lstrcalling.concat(getResources().getString(R.string.callingvia));

                            if (calledName.length() > 2)
                                lstrcalling = lstrcalling.concat(" " + calledName);
                            else {
                                if (calledNumber.length() > 2)
                                    lstrcalling = lstrcalling.concat(" " + calledNumber);
                            }
                        }
                        else
                            lstrcalling = lstrcalling.concat(getResources().getString(R.string.calling));

                    }
                    tv6a.setText(lstrcalling);

                    if (apps != null) {
                        lstrcalling=apps.GetNumber(iCurrentApp);
                        check_formatting(lstrcalling);
                    }
                }
                else
                if(((apps.GetState(iCurrentApp) == 5)||(apps.GetState(iCurrentApp) == 3)) && (!apps.GetConfer(iCurrentApp))) {
                    if(bReconnecting)
                    {
                        tv6a.setText(app.getString(R.string.reconnecting2));
                    }
                    else
                    {
                        String statuslocal = linestr2.replaceAll("\\A\\s+","");
                        statuslocal = statuslocal.replaceAll("\\s+\\Z","");
                        tv6a.setText(statuslocal);

                        int available_width=tv6a.getWidth();
                        Float measuredWidth = tv6a.getPaint().measureText(statuslocal);
                        if(available_width != 0)
                        {
                            Float textSize = INITIAL_CALLERNAME_TEXT_SIZE;

                            for(int i=0;i<10;i++)
                            {
                                if(measuredWidth > available_width) {
                                    --textSize;
                                    tv6a.setTextSize(textSize);
                                    measuredWidth = tv6a.getPaint().measureText(statuslocal);
                                }
                                else
                                    break;
                            }
                        }
                        else
                        {
                            btv6a = true;
                            // Removing before posting keeps at most one run of timerTask1 queued
                            // on mHandler, so several zero-width views in the same pass do not
                            // queue extra refreshes.
                            if(mHandler!=null && timerTask1!=null) {
                                mHandler.removeCallbacks(timerTask1);
                                mHandler.postDelayed(timerTask1, 100);
                            }
                        }

                    }
                }
                else {
                    tv6a.setText("");
                }
            }
        }
        // A full refresh runs only for wallpaper calls with no pending caller-name or status
        // resize. While one is pending, only the blocks above run, re-fitting the text already
        // shown, and the flags are then cleared below.
        if(wallpaper && ((!btv5a)&&(!btv6a)))
        {

            String caller_name=null,other_name = null;
            int selected_app=-1;

            if(apps!=null) {
                caller_name=apps.GetName(iCurrentApp);
                if(caller_name==null)
                    caller_name=apps.GetNumber(iCurrentApp);

                // -1 means no call is in state 11. other_name then stays null and tv5b is emptied.
                selected_app = apps.GetAppInState(iCurrentApp, 11, false);
                if(selected_app!=-1) {
                    other_name = apps.GetName(selected_app);
                    if(other_name==null)
                        other_name=apps.GetNumber(selected_app);
                }
            }
            if(tv5a != null) {

                if(bReconnecting)
                {
                    tv5a.setText(app.getString(R.string.reconnecting1));
                }
                else
                {
                    // A conference label replaces the caller name, and the reconnecting text above
                    // takes priority over both.
                    if(apps.GetConfer(iCurrentApp))
                    {
                        tv5a.setText(app.getString(R.string.conferred));
                    }
                    else
                    {
                        if(caller_name!=null)
                            tv5a.setText(caller_name);
                        else
                            tv5a.setText("");
                    }
                }
                // Read back from the view so the measurement is for the text actually shown, which
                // may be a label rather than caller_name.
                String caller_name2 = tv5a.getText().toString();
                // Resetting to the initial size first makes each full refresh fit from the same
                // start. Otherwise it would shrink further from a size left by an earlier call.
                tv5a.setTextSize(INITIAL_CALLERNAME_TEXT_SIZE);
                int available_width = tv5a.getWidth();
                Float textSize = INITIAL_CALLERNAME_TEXT_SIZE;
                Float measuredWidth = tv5a.getPaint().measureText(caller_name2);
                if (available_width != 0) {

                    for (int i = 0; i < 12; i++) {
                        if (measuredWidth > available_width) {
                            textSize--;
                            tv5a.setTextSize(textSize);
                            measuredWidth = tv5a.getPaint().measureText(caller_name2);
                        }
                        else
                            break;
                    }

                }
                else
                {
                    // A width of 0 means the view has not been laid out yet. The flag makes a
                    // later call re-fit this text instead of refilling it.
                    btv5a = true;
                    if(mHandler!=null && timerTask1!=null) {
                        mHandler.removeCallbacks(timerTask1);
                        mHandler.postDelayed(timerTask1, 100);
                    }

                }
            }
            if(tv5b!= null) {
                if(bReconnecting)
                {
                    tv5b.setText("");
                }
                else
                {
                    if(other_name!=null)
                        tv5b.setText(other_name);
                    else
                        tv5b.setText("");

                }
                String other_name2 = tv5b.getText().toString();
                tv5b.setTextSize(INITIAL_OTHERNAME_TEXT_SIZE);
                int available_width = tv5b.getWidth();
                Float textSize = INITIAL_OTHERNAME_TEXT_SIZE;
                Float measuredWidth = tv5b.getPaint().measureText(other_name2);
                if(available_width!=0) {
                    for (int i = 0; i < 12; i++) {
                        if (measuredWidth > available_width) {
                            textSize--;
                            tv5b.setTextSize(textSize);
                            measuredWidth = tv5b.getPaint().measureText(other_name2);
                        }
                        else
                            break;
                    }
                }
                else
                {
                    btv5b = true;
                    if(mHandler!=null && timerTask1!=null) {
                        mHandler.removeCallbacks(timerTask1);
                        mHandler.postDelayed(timerTask1, 100);
                    }

                }
            }

            if(tv6a!= null) {
                if((apps.GetState(iCurrentApp) == 9) || (apps.GetState(iCurrentApp) == 0)) {
                    if (!apps.GetTransferred(iCurrentApp))
                        tv6a.setText(app.getString(R.string.cleared));
                    else
                        tv6a.setText(app.getString(R.string.transferred));

                }
                else
                {
                    if(iLastDisplay==(R.layout.calling_active)) {
                        String lstrcalling = "";
                        if (calledName == null || calledNumber == null)
                            lstrcalling = lstrcalling.concat(getResources().getString(R.string.calling));
                        else {
                            if (!calledNumber.equals(sMyExtn)) {
                                lstrcalling = lstrcalling.concat(getResources().getString(R.string.callingvia));

                                if (calledName.length() > 2)
                                    lstrcalling = lstrcalling.concat(" " + calledName);
                                else {
                                    if (calledNumber.length() > 2)
                                        lstrcalling = lstrcalling.concat(" " + calledNumber);
                                }
                            }
                            else
                                lstrcalling = lstrcalling.concat(getResources().getString(R.string.calling));

                        }
                        tv6a.setText(lstrcalling);

                        if (apps != null) {
                            lstrcalling=apps.GetNumber(iCurrentApp);
                            check_formatting(lstrcalling);
                        }
                    }
                    else
                    if(((apps.GetState(iCurrentApp) == 5)||(apps.GetState(iCurrentApp) == 3)) && (!apps.GetConfer(iCurrentApp))) {
                        if(bReconnecting)
                        {
                            tv6a.setText(app.getString(R.string.reconnecting2));
                        }
                        else
                        {
                            String statuslocal = linestr2.replaceAll("\\A\\s+","");
                            statuslocal = statuslocal.replaceAll("\\s+\\Z","");
                            tv6a.setText(statuslocal);

                            int available_width=tv6a.getWidth();
                            Float measuredWidth = tv6a.getPaint().measureText(statuslocal);
                            if(available_width != 0)
                            {
                                Float textSize = INITIAL_CALLERNAME_TEXT_SIZE;

                                for(int i=0;i<10;i++)
                                {
                                    if(measuredWidth > available_width) {
                                        --textSize;
                                        tv6a.setTextSize(textSize);
                                        measuredWidth = tv6a.getPaint().measureText(statuslocal);
                                    }
                                    else
                                        break;
                                }
                            }
                            else
                            {
                                btv6a = true;
                                if(mHandler!=null && timerTask1!=null) {
                                    mHandler.removeCallbacks(timerTask1);
                                    mHandler.postDelayed(timerTask1, 100);
                                }

                            }

                        }
                    }
                    else {
                        tv6a.setText("");
                    }
                }
            }

            if(tv6b!=null)
            {
                if(bReconnecting)
                {
                    tv6b.setText("...");
                }
                else
                {
                    tv6b.setText(app.getString(R.string.on_hold));
                    tv6a.setTextSize(INITIAL_OTHERNAME_TEXT_SIZE);
                }
            }

            // Single-photo layout. The order is: voicemail icon, then conference icon, then the
            // call's contact thumbnail, then a picture chosen from the caller name. With neither a
            // thumbnail nor a name, the previous image stays.
            if(ivphotoa!=null && ivphotob==null){
                String thumb_uri=null;
                if(bVoicemailCall)
                {
                   ivphotoa.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.voicemail_oncall, null));
                }
                else
                {
                    if(apps.GetConfer(iCurrentApp)) {
                        ivphotoa.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.merge2, null));
                    }
                    else
                    {
                        int appInState = iCurrentApp;
                        thumb_uri=apps.GetPhotoThumbURI(appInState);
                        if(thumb_uri != null) {
                            // setImageURI must run before getDrawable so that the wrapped drawable
                            // is the loaded photo.
                            Uri uri = Uri.parse(thumb_uri);
                            ivphotoa.setImageURI(uri);
                            // This view is not added to any layout here. It only turns the photo
                            // into an oval, bordered drawable that is copied back into ivphotoa.
                            RoundedImageView riv = new RoundedImageView(SoftPhoneApplication.getAppContext());
                            Drawable drawable = ivphotoa.getDrawable();
                            riv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            riv.setCornerRadius(10.0f);
                            riv.setBorderWidth(1.0f);
                            riv.setBorderColor(0xff444444);
                            riv.mutateBackground(true);
                            riv.setImageDrawable(drawable);
                            riv.setOval(true);
                            ivphotoa.setImageDrawable(riv.getDrawable());
                        }
                        else if (caller_name != null) {
                            int resid=getProfileThumb(caller_name);
                            ivphotoa.setImageBitmap(
                            BitmapFactory.decodeResource(getResources(),
                            resid));
                        }
                    }

                }
                // On displays under 1200 high, a photo taller than 140 is capped to 140 by 140.
                // Smaller sizes keep the layout's values.
                if(displayHeight<1200)
                {
                    if(ivphotoa.getLayoutParams().height>140) {
                        ivphotoa.getLayoutParams().height = 140;
                        ivphotoa.getLayoutParams().width = 140;
                    }
                }
            }
            else
            {
                String thumb_uri=null;
                if (ivphotoa != null) {
                    int appInState = iCurrentApp;
                    thumb_uri=apps.GetPhotoThumbURI(appInState);
                    if(thumb_uri != null) {
                        Uri uri = Uri.parse(thumb_uri);
                        ivphotoa.setImageURI(uri);
                        RoundedImageView riv = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        Drawable drawable = ivphotoa.getDrawable();
                        riv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        riv.setCornerRadius(10.0f);
                        riv.setBorderWidth(1.0f);
                        riv.setBorderColor(0xff444444);
                        riv.mutateBackground(true);
                        riv.setImageDrawable(drawable);
                        riv.setOval(true);
                        ivphotoa.setImageDrawable(riv.getDrawable());
                    }
                    else if (caller_name != null) {
                        int resid=getProfileThumb(caller_name);
                        ivphotoa.setImageBitmap(
                        BitmapFactory.decodeResource(getResources(),
                        resid));
                    }
                }
                if (ivphotob != null) {
                    int appInState;
                    if(apps!=null) {
                        appInState = apps.GetAppInState(iCurrentApp, 11, false);
                        thumb_uri = apps.GetPhotoThumbURI(appInState);
                    }
                    else
                        thumb_uri=null;
                    if(thumb_uri != null) {
                        Uri uri = Uri.parse(thumb_uri);
                        ivphotob.setImageURI(uri);

                        RoundedImageView riv = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        Drawable drawable = ivphotob.getDrawable();
                        riv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        riv.setCornerRadius(10.0f);
                        riv.setBorderWidth(1.0f);
                        riv.setBorderColor(0xff444444);
                        riv.mutateBackground(true);
                        riv.setImageDrawable(drawable);
                        riv.setOval(true);
                        ivphotob.setImageDrawable(riv.getDrawable());
                    }
                    else if (other_name != null) {
                        int resid=getProfileThumb(other_name);
                        ivphotob.setImageBitmap(
                        BitmapFactory.decodeResource(getResources(),
                        resid));
                    }
                }
            }


            // doDisplay returns 0 on every path.
            appsDisplayUpdate();
            return 0;
        }
        // Reached by every non-wallpaper call and by wallpaper calls that found a pending resize.
        // Clearing these two flags lets the next wallpaper call do a full refresh. This method
        // does not clear btv5b, so tv5b keeps being re-fitted at the start of each call until
        // other code resets it.
        btv6a = false;
        btv5a = false;
        appsDisplayUpdate();
        return(0);

    }

    /**
     * Shows the receive quality icon only when bLog1 is set. Values 0 to 4 pick that many bars,
     * and any other value shows four bars.
     */
    public void doBars() {

        if(SoftPhoneApplication.bLog1) {
            if (qualitytag != null) {
                qualitytag.setVisibility(View.VISIBLE);
                switch (SoftphoneDialog.rxQuality) {
                    case 0:
                        qualitytag.setImageBitmap(
                                BitmapFactory.decodeResource(getResources(),
                                        R.drawable.ic_signal_cellular_0_bar_black_24dp));
                        break;
                    case 1:
                        qualitytag.setImageBitmap(
                                BitmapFactory.decodeResource(getResources(),
                                        R.drawable.ic_signal_cellular_1_bar_black_24dp));
                        break;
                    case 2:
                        qualitytag.setImageBitmap(
                                BitmapFactory.decodeResource(getResources(),
                                        R.drawable.ic_signal_cellular_2_bar_black_24dp));
                        break;
                    case 3:
                        qualitytag.setImageBitmap(
                                BitmapFactory.decodeResource(getResources(),
                                        R.drawable.ic_signal_cellular_3_bar_black_24dp));
                        break;
                    case 4:
                        qualitytag.setImageBitmap(
                                BitmapFactory.decodeResource(getResources(),
                                        R.drawable.ic_signal_cellular_4_bar_black_24dp));
                        break;
                    default:
                        qualitytag.setImageBitmap(
                                BitmapFactory.decodeResource(getResources(),
                                        R.drawable.ic_signal_cellular_4_bar_black_24dp));
                        break;
                }
            }
        }
    }
}
