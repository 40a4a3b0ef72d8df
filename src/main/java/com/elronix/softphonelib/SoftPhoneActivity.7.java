package com.elronix.softphonelib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.SensorEventListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import dialog.SoftphoneDialog;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity that serves as the single click, long-click, seek-bar, gesture and sensor listener for
 * its screens. View references are static and are rebound on every layout change.
 */
public class SoftPhoneActivity extends AppCompatActivity
		implements Displayable, GestureDetector.OnGestureListener,
		SensorEventListener, View.OnClickListener, View.OnLongClickListener,
		SeekBar.OnSeekBarChangeListener
{
	public static SoftPhoneActivity softphoneActivity;

	/**
	 * Layout id currently shown, or -1. It is compared before setContentView so the same layout is
	 * not set twice.
	 */
	public static int		iLastView = -1;
	public static boolean	bSuppressSettings = false;
	public static boolean	bLogURL = false;

	Animation scaleUp;
	Animation slideSide;

	static ImageView ivphotoa;
	static ImageView ivphotob;

	static TextView tv5a;
	static TextView tv6a;
	static TextView tv5b;
	static TextView tv6b;

	private static ImageView qualitytag;
	private static Button spkbutton;
	/**
	 * Read when views are rebound to pick the speaker button's background.
	 */
	public static boolean bLoudspeaker = false;
	private static Button mutebutton;
	private static Button keypadbutton;
	private static Button addbutton;

	private static Button swapbutton;
	private static Button transferbutton;
	private static Button conferbutton;
	private static Button unconferbutton;
	private static Button hangupbutton;

	/**
	 * Set to 4 when provisioning data is stored and to 5 once all permissions are granted.
	 */
	public static int iConnectionState = 0;
	private SoftPhoneApplication app;

	RequestQueue ReqQueue;
	String reqURL   ;
	String altReqURL;
	String altReqPair;
	public long provServerId;

	/*
	 * param iLastDisplay - layout id of the screen now shown
	 *
	 * set up references to the screen elements of this layout
	 */
	private void setOnCallViewElements(int iLastDisplay)
	{
		if (SoftPhoneApplication.bLog3)
		{
			if (iLastDisplay == R.layout.calling_active) {
				Log.e("SoftPhoneActivity", "setOnCallViewElements calling_active");
			} else if (iLastDisplay == R.layout.call_active) {
				Log.e("SoftPhoneActivity", "setOnCallViewElements call_active");
			} else if (iLastDisplay == R.layout.call_active_x2) {
				Log.e("SoftPhoneActivity", "setOnCallViewElements call_active_x2");
			} else {
				Log.e("SoftPhoneActivity", "setOnCallViewElements NOT call/calling state");
			}
		}
		ivphotoa = null;
		ivphotob = null;
		spkbutton = null;
		mutebutton = null;
		keypadbutton  = null;
		addbutton = null;
		swapbutton = null;
		transferbutton = null;
		conferbutton = null;
		unconferbutton = null;
		hangupbutton = null;
		qualitytag = null;
		// The calling screen has a photo but no buttons, so every listener block below is skipped.
		if (iLastDisplay == R.layout.calling_active)
		{
			ivphotoa = (ImageView) findViewById(R.id.basea);
			ivphotob = null;
		}
		else if (iLastDisplay == R.layout.call_active_x2)
		{
			ivphotoa = (ImageView) findViewById(R.id.basea);
			ivphotob = (ImageView) findViewById(R.id.basec);
			spkbutton = (Button) findViewById(R.id.speaker1);
			mutebutton = (Button) findViewById(R.id.mute1);
			keypadbutton =  (Button) findViewById(R.id.keypad2);
			swapbutton = (Button) findViewById(R.id.swap);
			transferbutton = (Button) findViewById(R.id.transfer);
			conferbutton = (Button) findViewById(R.id.confer);
			hangupbutton = (Button) findViewById(R.id.hangup);
		}
		else
		{
			ivphotoa = (ImageView) findViewById(R.id.basea);
			spkbutton = (Button) findViewById(R.id.speaker1);
			mutebutton = (Button) findViewById(R.id.mute1);
			keypadbutton =  (Button) findViewById(R.id.keypad2);
			addbutton = (Button) findViewById(R.id.pause);
			unconferbutton = (Button) findViewById(R.id.unconfer);
			hangupbutton = (Button) findViewById(R.id.hangup);
			qualitytag = (ImageView) findViewById(R.id.quality4);
		}

		if(spkbutton != null)
		{
			spkbutton.setOnClickListener(this);
			if (bLoudspeaker)
			{
					spkbutton.setBackgroundResource(R.drawable.speaker_pressed_2x);
			}
			else
			{
				spkbutton.setBackgroundResource(R.drawable.speaker_act);
			}
		}

		if(mutebutton != null)
		{
			mutebutton.setOnClickListener(this);
			if (!SoftphoneDialog.bMuteN)
			{
				mutebutton.setBackgroundResource(R.drawable.mute_act_2x);
			}
			else
			{
				mutebutton.setBackgroundResource(R.drawable.mute_pressed_2x);
			}
		}

		if(keypadbutton != null)
			keypadbutton.setOnClickListener(this);

		if(addbutton != null)
		{
			// The label is not null-checked. A layout with the pause button must also contain
			// pauseText.
			TextView tv = (TextView) findViewById(R.id.pauseText);
			boolean bCanAddCall = false;
			// Adding a call needs GetAllStates(iCurrentApp, 0) to be true and must not be a
			// voicemail call. It is also hidden while in conference.
			if (SoftphoneDialog.apps.GetAllStates(SoftphoneDialog.iCurrentApp, 0) &&
				(!SoftphoneDialog.bVoicemailCall)) {
				bCanAddCall = true;
			}

			if (bCanAddCall)
			{
				boolean bConfer = SoftphoneDialog.apps.GetConfer(SoftphoneDialog.iCurrentApp);

				if (bConfer)
				{
					addbutton.setVisibility(View.GONE);
					tv.setVisibility(View.GONE);
				}
				else
				{
					addbutton.setVisibility(View.VISIBLE);
					tv.setVisibility(View.VISIBLE);
					addbutton.setOnClickListener(this);
					addbutton.setBackgroundResource(R.drawable.add);
					tv.setText(SoftPhoneApplication.getAppContext().getString(R.string.add_call));
				}
			}
			else
			{
				addbutton.setVisibility(View.GONE);
				tv.setVisibility(View.GONE);
			}
		}

		if(swapbutton != null)
		{
			TextView tv = (TextView) findViewById(R.id.swapText);
			// Swap is shown only when GetAllStates is false, the opposite of the add-call rule.
			if (!SoftphoneDialog.apps.GetAllStates(SoftphoneDialog.iCurrentApp, 0))
			{
				swapbutton.setOnClickListener(this);
				swapbutton.setBackgroundResource(R.drawable.swap);
			}
			else
			{
				swapbutton.setVisibility(View.GONE);
				tv.setVisibility(View.GONE);
			}
		}

		if(transferbutton != null)
		{
			TextView tv = (TextView) findViewById(R.id.transferText);
			transferbutton.setOnClickListener(this);
			transferbutton.setBackgroundResource(R.drawable.transfer);
			tv.setText(SoftPhoneApplication.getAppContext().getString(R.string.tran_call));
		}

		if(conferbutton != null)
		{
			TextView tv = (TextView) findViewById(R.id.conferText);
			conferbutton.setOnClickListener(this);
			conferbutton.setBackgroundResource(R.drawable.merge);
			tv.setText(SoftPhoneApplication.getAppContext().getString(R.string.conf_call));
		}

		if(unconferbutton != null)
		{
			TextView tv = (TextView) findViewById(R.id.unconferText);
			// Unmerge is offered only while the current call is in conference.
			if (SoftphoneDialog.apps.GetConfer(SoftphoneDialog.iCurrentApp))
			{
				unconferbutton.setOnClickListener(this);
				unconferbutton.setBackgroundResource(R.drawable.unmerge);
				tv.setText(SoftPhoneApplication.getAppContext().getString(R.string.unconf_call));
			}
			else
			{
				unconferbutton.setVisibility(View.GONE);
				tv.setVisibility(View.GONE);
			}
		}

		if(hangupbutton != null)
		{
			scaleUp = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.zoom_in);
			hangupbutton.startAnimation(scaleUp);
			hangupbutton.setOnClickListener(this);
		}

		// The quality icon is shown only with bLog1. rxQuality 0 to 3 picks that many bars, and
		// any other value, including a negative one, shows four bars.
		if (SoftPhoneApplication.bLog1) {
			if(qualitytag != null) {
				qualitytag.setVisibility(View.VISIBLE);
				switch (SoftphoneDialog.rxQuality) {
					case 0:
						qualitytag.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_cellular_0_bar_black_24dp));
						break;
					case 1:
						qualitytag.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_cellular_1_bar_black_24dp));
						break;
					case 2:
						qualitytag.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_cellular_2_bar_black_24dp));
						break;
					case 3:
						qualitytag.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_cellular_3_bar_black_24dp));
						break;
					default:
						qualitytag.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_cellular_4_bar_black_24dp));
						break;
				}
			}
		}

		// These are looked up for every layout and are null where the layout lacks them.
		tv5a = (TextView) findViewById(R.id.linea);
		tv6a = (TextView) findViewById(R.id.lineb);
		tv5b = (TextView) findViewById(R.id.linec);
		tv6b = (TextView) findViewById(R.id.lined);
	}

	/**
	 * Every id below must exist in the current layout, or findViewById returns null and the call
	 * on it throws. Each button gets its own loaded animation. The field keeps only the last one.
	 */
	private void setDialpadViewElements()
	{
		Button b;

		b = (Button) findViewById(R.id.ddigit1);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigit2);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigit3);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigit4);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigit5);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigit6);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigit7);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigit8);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigit9);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigit0);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigits);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.ddigith);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
		b = (Button) findViewById(R.id.hangup1);
		b.setOnClickListener(this);
		scaleUp = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.zoom_in);
		b.startAnimation(scaleUp);
		b = (Button) findViewById(R.id.keypad4);
		b.setOnClickListener(this);
		slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
		b.startAnimation(slideSide);
	}

	private void setActivateViewElements()
	{
		Button b;
		b = (Button) findViewById(R.id.activateButton);
		b.setOnClickListener(this);
	}

	private void setPairViewElements()
	{
		EditText et = (EditText) findViewById(R.id.pairText);
		et.setHint(getResources().getString(R.string.entercode));
		String language = Locale.getDefault().getDisplayLanguage();
		if (!language.startsWith("Eng")) {
			et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		et.setOnEditorActionListener(
				new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Looked up again by id, so nothing happens if the current layout no
						// longer has the field.
						EditText et = (EditText) findViewById(R.id.pairText);
						if (et == null) {
							return(false);
						}

						// Any editor action resets the size to 28sp, undoing the 20sp set for
						// non-English languages.
						et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);

						switch (actionId) {
							case EditorInfo.IME_ACTION_DONE:
							case EditorInfo.IME_ACTION_GO:
								// Only a code of exactly six characters is acted on. Other lengths
								// are ignored and the keyboard stays open.
								if (et.getText().length() == 6) {
									String pairString = et.getText().toString();
									// These checks are case-sensitive and run before upper-casing.
									// Neither of them sends a request.
									if (pairString.contains("MDSmds")) {
										if (iLastView != R.layout.provisioning2) {
											setContentView(R.layout.provisioning2);
											iLastView = R.layout.provisioning2;
										}
										setPair2ViewElements();
										break;
									}
									if (pairString.contains("MDSMDS")) {
										bLogURL = true;
										et.setText("");
										break;
									}
									// The code is upper-cased only here. Its length is already
									// known to be 6, so substring(0, 3) cannot throw. For example,
									// "ab12cd" becomes "AB12CD" and altString is "AB1".
									pairString = et.getText().toString().toUpperCase();
									String altString = pairString.substring(0, 3);
									// softphoneActivity must already be set when a code is
									// submitted.
									final InputMethodManager inputMgr = (InputMethodManager) SoftPhoneActivity.softphoneActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
									inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
									inputMgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
									int iServerId = SYS_GetServerIdFromProvCode(altString);
									// Any nonzero id sets provServerId to 999. Zero leaves the
									// previous value, which starts at 0.
									if (iServerId != 0) {
										// Clear every reference from the previous layout first.
										// The null checks below then decide which controls the new
										// layout has, and stale views are never touched.
										provServerId = 999;
									}
									// Created once, on the application context, and reused for
									// later codes.
									if (ReqQueue == null) {
										ReqQueue = Volley.newRequestQueue(SoftPhoneApplication.getAppContext());
									}

									// Both URLs and the pair code are kept in fields until a
									// response arrives.
									reqURL = new String("https://prov" + provServerId + ".provision.example?provcode=" + pairString);
									altReqURL = new String("https://prov" + provServerId + ".provision.example?provcode=" + pairString);
									altReqPair = new String(pairString);
									StringRequest sr = new StringRequest(Request.Method.GET,
											reqURL,
											new Response.Listener<String>() {
												@Override
												public void onResponse(String response) {
													stringRequestResponse(response);
												}
											}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {
											stringRequestError(error);
										}
									}
									)
									{
										@Override
										public Map<String, String> getHeaders() {
											Map<String, String> params = new HashMap<>();
											params.put("User-agent", "mdssmartphoneapp");
											return params;
										}
									};
									ReqQueue.add(sr);
								}
								break;
							case EditorInfo.IME_NULL:
								break;
							default:
								Log.e("SoftPhoneActivity", "Invalid EditorActionId " + actionId);
						}
						// Returning false leaves the framework's default handling of the action in
						// place.
						return false;
					}
				});
	}

	/**
	 * Clears the pending request fields before parsing, so a malformed reply still ends the
	 * pending state. If any of serverUrl, regName, regPin, name or number is missing, a
	 * JSONException is thrown and logged, and nothing is stored.
	 */
	void stringRequestResponse(String response)
	{
		reqURL = null;
		altReqURL = null;
		altReqPair = null;
		String ipAddr1 = null;
		String regName = null;
		String regPin = null;
		try
		{
			JSONObject json = new JSONObject(response);
			ipAddr1 = json.getString("serverUrl");
			regName = json.getString("regName");
			regPin = json.getString("regPin");
			// read only to require these keys in the response
			json.getString("name");
			json.getString("number");

			// Without the application object nothing is stored and the connection state stays
			// unchanged.
			if (app != null)
			{
				// Set before the setters are called.
				bSuppressSettings = true;
				app.setIpAddr1(ipAddr1);
				app.setRegName(regName);
				app.setRegPin(regPin);
				// State 4 means the credentials are stored but permissions are still pending.
				// Permissions are requested one at a time in a fixed order (codes 1005 to 1008),
				// and this pass stops at the first one not granted.
				iConnectionState = 4;
				int state = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
				if (state != PackageManager.PERMISSION_GRANTED)
				{
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1005);
				}
				else
				{
					state = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
					if (state != PackageManager.PERMISSION_GRANTED)
					{
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1006);
					}
					else
					{
						state = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
						if (state != PackageManager.PERMISSION_GRANTED)
						{
							ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1007);
						}
						else
						{
							state = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
							if (state != PackageManager.PERMISSION_GRANTED)
							{
								ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1008);
							}
							else
							{
								// Only when all four permissions are already granted does the
								// state reach 5 and the display change.
								iConnectionState = 5;
								changeDisplay(-1);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e("SoftPhoneActivity", "json exception " + e.toString());
		}
	}
}
