package com.elronix.softphonelib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import dialog.SoftphoneDialog;
import java.io.UnsupportedEncodingException;

public class SoftPhoneActivity extends AppCompatActivity implements Displayable,
                                                   GestureDetector.OnGestureListener,
                                                   SensorEventListener,
                                                   View.OnClickListener,
                                                   View.OnLongClickListener,
									               SeekBar.OnSeekBarChangeListener
{
    static ViewPagerAdapter adapter;
    public static boolean bReconnecting = false;
    public static int iLastDisplay = -1;
    public static int toast1Count = 3;
    public static boolean bUnlocked = false;
    private Context context;
    
    // Maps ST7066 LCD character codes (column 0) to ISO-8859-1 codes (column 1)
    int ST7066_0B_to_UTF8[][];

    private void appsDisplayUpdate()
    {
        if (SoftphoneDialog.apps != null && SoftphoneDialog.apps.GetDisplayUpdate(SoftphoneDialog.iCurrentApp))
        {
            if (SoftphoneDialog.apps.GetAnyStates(SoftphoneDialog.iCurrentApp, 11, false))
            {
                SoftphoneDialog.apps.SetDisplayUpdate(SoftphoneDialog.iCurrentApp, false);
        		int iApp = SoftphoneDialog.apps.GetAppearance(11);
                if (iApp != -1)
        		{
    				String sNumber = SoftphoneDialog.apps.GetNumber(iApp);
    				if (sNumber != null && iLastDisplay == -1 && toast1Count > 0)
    				{
    					Toast.makeText(this, getResources().getString(R.string.press_retrieve) + " " + sNumber, Toast.LENGTH_SHORT).show();
    				}
    			}
            }
            else if (SoftphoneDialog.apps.GetAnyStates(SoftphoneDialog.iCurrentApp, 6, false))
			{
            	int iApp = SoftphoneDialog.apps.GetAppInState(-1, 6, false);
            	if (iApp == -1)
					iApp = SoftphoneDialog.apps.GetAppInState(-1, 6, true);
            	if (iApp != -1)
				{
					// This marks the call as alerted so the toast and notification are raised only
					// once, until the else branch below clears the mark.
					if (SoftphoneDialog.apps.GetAlerted(iApp) == -1)
					{
						SoftphoneDialog.apps.SetAlerted(iApp, true);
						String sNumber = SoftphoneDialog.apps.GetNumber(iApp);
						if (sNumber != null && iLastDisplay == R.layout.call_active)
						{
							if (sNumber.length() == 0)// number not available
							{
								Toast.makeText(this, "Incoming call" , Toast.LENGTH_SHORT).show();
							}
							else
							{
								Toast.makeText(this, "Incoming call from " + sNumber, Toast.LENGTH_SHORT).show();

								NotificationManager om = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								if (om != null)
								{
									String sTitle = SoftPhoneApplication.getAppContext().getDistributorString("app_name");
									NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setContentTitle(sTitle);
									sNumber = "Incoming call from " + sNumber + "; tap to ignore";

									builder.setSmallIcon(R.drawable.dubline_icon);
									builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.dubline_icon));
									builder.setContentText(sNumber);
									builder.setAutoCancel(true);
									builder.setChannelId("NOTIFICATION_WAIT_ID");

									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
											Intent.FLAG_ACTIVITY_CLEAR_TOP |
											Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									intent.putExtra("MDS_Incom", "Ignore");
									intent.setClass(SoftPhoneApplication.getAppContext(), SoftPhoneActivity.class);

									// All three PendingIntents share request code 14. They stay
									// separate because their actions differ, and
									// FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
									PendingIntent pendingIntent = PendingIntent.getActivity(this, 14, intent,
											PendingIntent.FLAG_UPDATE_CURRENT);
									builder.setContentIntent(pendingIntent);

									Intent intentAnswer = new Intent(this, SoftPhoneActivity.class);
									intentAnswer.putExtra("MDS_Incom", "Positive");
									intentAnswer.setAction("Positive");
									PendingIntent answerIntent = PendingIntent.getActivity(this,
											14, intentAnswer, PendingIntent.FLAG_UPDATE_CURRENT);

									Intent intentIgnore = new Intent(this, SoftPhoneActivity.class);
									intentIgnore.putExtra("MDS_Incom", "Negative");
									intentIgnore.setAction("Negative");
									PendingIntent ignoreIntent = PendingIntent.getActivity(this,
											14, intentIgnore, PendingIntent.FLAG_UPDATE_CURRENT);

									builder.addAction(R.drawable.answer_icon,
											getApplicationContext().getString(R.string.answer),
											answerIntent);
									builder.addAction(R.drawable.decline_icon,
											getApplicationContext().getString(R.string.decline),
											ignoreIntent);

									// Id 14 must match the cancel call below, or the notification
									// would stay after the call ends.
									om.notify(14, builder.build());
								}
							}
						}
					}
				}
			}
			else
			{
				// When neither of the checked states is present, any alerted call is unmarked and
				// its notification removed.
				int iApp = SoftphoneDialog.apps.GetAlerted(-1);
				if (iApp != -1)
				{
					SoftphoneDialog.apps.SetAlerted(iApp, false);

					NotificationManager om = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
					if (om != null)
					{
						om.cancel(14);
					}
				}

				if (SoftphoneDialog.apps.GetAllStates(-1, 0))
				{
		            if (SoftphoneDialog.bHoldChange)
		            {
		            	SoftphoneDialog.bHoldChange = false;

		            	if (adapter != null)
		            	{
		                    // The refresh flags are set before notifyDataSetChanged so that every
		                    // page rebuilds its list.
		                    ViewPagerAdapter.bRefreshContacts = true;
		                    ViewPagerAdapter.bRefreshFavourites = true;
		                    ViewPagerAdapter.bRefreshRecents = true;
		                    ViewPagerAdapter.bRefreshUsers = true;

		        			adapter.notifyDataSetChanged();
		            	}
		            }
				}
			}
        }
    }

    @Override
    public void onActivityResult(final int reqCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(reqCode, resultCode, data);
        if (SoftPhoneApplication.bLog2)
        {
            Log.e("SoftPhoneActivity","onActivityResult reqCode " + reqCode + "\n");
        }
        switch (reqCode)
        {
            case 100: // phone number picked
                if (resultCode == RESULT_OK && data != null)
                {
                    Uri uri = data.getData();
                    if (uri != null)
                    {
                        Cursor c = null;
                        try {
                            c = SoftPhoneActivity.this.getContentResolver().query(uri,
                                    new String[]{
                                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                                            ContactsContract.CommonDataKinds.Phone.TYPE},
                                    null, null, null);
                            // Column 0 is NUMBER because it is listed first in the projection.
                            // Only the first row is dialled.
                            if (c != null && c.moveToFirst()) {
                                String num = c.getString(0);
                                dialStr(num);
                            }
                        } finally
                        {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                }
                break;
            case 102:
            {
            	bUnlocked = true;
            	break;
            }
        }
	}

    /**
     * The input is truncated to 20 characters and then padded with one space on each side until it
     * is at least 19 long. For example, 15 characters become 17 and then 19, and 16 become 18 and
     * then 20. An empty string becomes 20 spaces. A null input throws.
     */
    public String getLcdString(String sIn)
    {
        String sOut = sIn;
        if (sOut.length() > 20)
        {
            sOut = sOut.substring(0, 20);
        }
		while (sOut.length() < 19)
		{
		    sOut =" " + sOut +" ";
		}
        return sOut;
    }

    public void receiveApiMsg(byte[] bytes, int iLength)
    {
        getResources();
        int i = 0;
        boolean bUpdate = false, bUpdateLine1 = true;
        
        while (iLength > 0)
        {
            // Every message needs at least a type byte and one more byte, so a short tail ends
            // parsing. This guard is what makes the unchecked bytes[i + 1] reads below stay in
            // range.
            if (i < 0 || i + 1 >= bytes.length)
            {
                break;
            }
            switch (bytes[i])
            {
                case 0x03:
                    switch (bytes[i+1])
                    {
                        case 0:
                        case 3:
                            bReconnecting = true;
                            bUpdate = true;
                            break;
                        case 7:
                            bReconnecting = false;
                            bUpdate = true;
                            break;
                    }
                    iLength -= 2;
                    i += 2;
                    break;
                    
                case 0x05:
                    switch (bytes[i+1])
                    {
                        case 0:
                            goToFront();
                            break;
                        case 4:
                            DBG_LOG("add contact\n");
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClassName(getPackageName(), "com.elronix.softphonelib.SoftPhoneActivity");
                            try
                            {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e)
                            {
                                DBG_LOG("failed to start softphone\n");
                            }
                            break;
                    }
                    iLength -= 2;
                    i += 2;
                    break;

                case 0x06:
                    if (i + 2 >= bytes.length)
                    {
                        iLength = 0;
                        break;
                    }
                    // The length is a 16-bit big-endian value in the two bytes after the type, so
                    // 0x01 0x02 gives 258. The payload starts at i + 3.
                    int iLen = ((bytes[i + 1] & 0xff) * 256) + (bytes[i+2] & 0xff);
                    DBG_LOG("got contact len " + iLen + "\n");
                    // The payload is copied only if it ends inside the array and below offset
                    // 1024. In either case the parser skips the full iLen + 3 bytes.
                    if ((i + iLen + 3) < 1024 && (i + iLen + 3) <= bytes.length)
                    {
                        byte[] buff = new byte[iLen];
                        for (int j = 0; j < iLen; j++)
                        {
                            DBG_LOG(" " + bytes[i + j + 3]);
                            buff[j] = bytes[i + j + 3];
                        }
                        DBG_LOG("\n");
                        DBG_LOG("add contact2\n");
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClassName(getPackageName(), "com.elronix.softphonelib.SoftPhoneActivity");
                        try
                        {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e)
                        {
                            DBG_LOG("failed to start softphone\n");
                        }
                    }
                    iLength -= iLen + 3;
                    i += iLen + 3;
                    break;
                    
                case 0x07:

                    if (i + 5 >= bytes.length)
                    {
                        iLength = 0;
                        break;
                    }
                    // The length byte excludes the type and length bytes. The message must reach
                    // at least i + 5 because the status byte is read there.
                    iLen = bytes[i+1] & 0xff;
                    DBG_LOG("got contact id  status " + bytes[i+5] + "\n");
                    iLength -= iLen + 2;
                    i += iLen + 2;
                    break;

                case (byte)0xf0:
                    if (bytes[i+1] == 1)
                    {
                    	// A value of 1 routes the volume keys to the voice-call stream, and
                    	// anything else returns them to the default.
                    	setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                    }
                    else
                    {
                    	setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                    }
                    iLength -= 2;
                    i += 2;
                    break;

                case (byte)0x08:	/* Message 8 is new voicemail */
	                if (i + 4 >= bytes.length)
	                {
	                    iLength = 0;
	                    break;
	                }
	                // This is a fixed 5-byte message. After advancing, i - 3 and i - 1 point at
	                // the original i + 2 and i + 4.
	                i += 5;
	                iLength -= 5;
	                DBG_LOG("new vm " + bytes[i-3] + " total vm " + bytes[i-1] + "\n");
	                break;

                case (byte)0x09:	/* Message 9 is divert call */
                    iLength -= 2;
                    i += 2;
                    // i has already moved, so i - 1 is the byte that followed the type.
                    DBG_LOG("divert " + bytes[i-1] + "\n");
                    break;
                case (byte)0x0a:	/* Message 0x0a is flip call */
                    iLength -= 2;
                    i += 2;
                    DBG_LOG("flip " + bytes[i-1] + "\n");
                    break;

            case (byte) 0x0b:
                        // The fixed header holds the type at i + 1, the date at i + 2..4, the time
                        // at i + 5..7 and the number length at i + 9. The number itself starts at
                        // i + 10.
                        if (i + 9 >= bytes.length)
                        {
                            iLength = 0;
                            break;
                        }
                        int iType = (int) bytes[i + 1];
                        String sNum = "", sName = "";
                        DBG_LOG("missed call time " + bytes[i + 5] + ":" + bytes[i + 6] + ":" + bytes[i + 7] + " ");
                        DBG_LOG("date " + bytes[i + 2] + ":" + bytes[i + 3] + ":" + bytes[i + 4] + " ");
                        iLen = bytes[i+9] & 0xff;
                        if (i + 10 + iLen > bytes.length)
                        {
                            iLength = 0;
                            break;
                        }

                        if (iLen > 0)
                        {
                    		try
                    		{
                    			sNum = new String(bytes, i+10, iLen, "US-ASCII");
                                DBG_LOG("number " + sNum + " ");

                    		}
                    		catch (UnsupportedEncodingException e)
                    		{
                                e.printStackTrace();
                                DBG_LOG("missed call bad str\n");
                    		}
                        }
                        i += 10 + iLen;
                        iLength -= 10 + iLen;

                        // A second section follows the number. Its length byte is at i + 1, and
                        // the section takes 2 + length bytes in total.
                        if (i + 1 >= bytes.length)
                        {
                            iLength = 0;
                            break;
                        }
                        iLen = bytes[i+1] & 0xff;
                        if (i + 1 + iLen > bytes.length)
                        {
                            iLength = 0;
                            break;
                        }
                        if (iLen > 0)
                        {
                    		try
                    		{
                    			sName = new String(bytes, i+1, iLen, "US-ASCII");
                                DBG_LOG("name " + sName + "\n");
                    		}
                    		catch (UnsupportedEncodingException e)
                    		{
                                e.printStackTrace();
                                DBG_LOG("missed call bad str\n");
                    		}
                        }
                        else
                        {
                            DBG_LOG("\n");
                        }

                        i += 2 + iLen;
                        iLength -= 2 + iLen;
                        break;
                    
            case (byte)0x12:	/* Display text */
                // The length byte counts the whole message, including its 4-byte header, and the
                // text starts at i + 4. A value under 4 is rejected because it would give a
                // negative text length, and a zero would never advance i.
                int iAddLen = bytes[i + 1] & 0xff;
                if (iAddLen < 4 || i + iAddLen > bytes.length)
                {
                    iLength = 0;
                    break;
                }

                // bytes[i + 2] is passed through to giveDisplay unchanged. A display-text message
                // makes the later redraw use doDisplay(false).
                bUpdate = giveDisplay(convertToUtf8(bytes, i + 4, iAddLen - 4), bytes[i + 2]);
                bUpdateLine1 = false;
                iLength -= iAddLen;
                i += iAddLen;
                break;
            
            case (byte)0x83:
                // Here the length byte includes the type and length bytes. A zero would leave i
                // unchanged and loop forever, so parsing stops instead.
                if (bytes[i+1] == 0)
                {
                    iLength = 0;
                    break;
                }
                iLength -= bytes[i+1] & 0xff;
                i += bytes[i+1] & 0xff;
                break;
                
            case 0x04:
                // Unlike 0x83 and 0x21, this length excludes the two header bytes, so 2 is added.
                iLength -= (bytes[i+1] & 0xff) + 2;
                i += (bytes[i+1] & 0xff) + 2;
                break;
                
            case 0x21:
                // Same rule as 0x83: the length counts the header, and zero ends parsing to avoid
                // an endless loop.
                if (bytes[i+1] == 0)
                {
                    iLength = 0;
                    break;
                }
                iLength -= bytes[i+1] & 0xff;
                i += bytes[i+1] & 0xff;
                break;

            // Lengths of unknown types cannot be known, so nothing after them can be parsed.
            default:	/* Unknown message: stop parsing */
                iLength = 0;
                break;
                    
            }
        }
        // Views may only be changed on the UI thread, and runOnUiThread runs the code at once if
        // it is already there. No redraw happens while the inactive or exiting layout is shown.
        if (bUpdate && iLastDisplay != R.layout.inactive && iLastDisplay != R.layout.exiting)
        {
            if (bUpdateLine1)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        doDisplay(true);
                    }
                });
            }
            else
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        doDisplay(false);
                    }
                });
            }
        }
    }

    public void setVolControlStream(int iStream)
    {
        setVolumeControlStream(iStream);
    }

    /**
    * @param bytes    lcd data from model
    * @param iOffset  start in data
    * @param iLength  length in data to use
    * @return string decoded as ISO-8859-1 after mapping through ST7066_0B_to_UTF8
    */
    private String convertToUtf8(byte[] bytes, int iOffset, int iLength)
    {
        for (int i = 0; i < iLength; i++)
        {
            int index = iOffset + i;
            if (bytes[index] < 0)
            {
                // This turns a signed byte into its 128..255 code, for example -2 + 256 = 254.
                int iCode = bytes[index] + 256;
                for (int j = 0; j < ST7066_0B_to_UTF8.length; j++)
                {
                    if (iCode == ST7066_0B_to_UTF8[j][0])
                    {
                        bytes[index] = (byte)(ST7066_0B_to_UTF8[j][1] - 256);
                        break;
                    }
                }
            }
            else
            {
                if (bytes[index] == 0x06)
                {
                    bytes[index] = (byte)0xAB;
                }
            }
        }
		String sResult = "";
		try 
		{
			sResult = new String(bytes, iOffset, iLength, "ISO-8859-1");
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		return sResult;
    }

    /**
     * Each byte gives two lowercase hex digits, with a leading zero below 0x10, so {0x0a, 0xff}
     * becomes "0aff".
     */
    public static String asHex(byte buf[])
    {
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        int i;
        for (i = 0; i < buf.length; i++)
        {
            if (((int) buf[i] & 0xff) < 0x10)
            {
                strbuf.append("0");
            }

            strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
        }
        return strbuf.toString();
    }

    /**
     * The lookup runs only when the number holds nothing but digits and '+'. Otherwise the method
     * returns null without a query. If several rows match, the last row's name wins. A null number
     * throws.
     */
    public String lookupName(String number)
    {
        String name = null;
        if (number.matches("[+0-9]+"))
        {
        	Cursor c = context.getContentResolver().query(
        		 Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
        		 Uri.encode(number)),
        		 new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
        			 			ContactsContract.PhoneLookup._ID },
        		 null,
        		 null,
        		 null);

        	try
        	{
        		while (c.moveToNext())
        		{
        			name = c.getString(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
        		}
        	} 
        	finally
        	{
        		c.close();
        	}
        }
        return name;
    }

}
