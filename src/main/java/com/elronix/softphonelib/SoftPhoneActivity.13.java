package com.elronix.softphonelib;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import dialog.SoftphoneDialog;

public class SoftPhoneActivity extends AppCompatActivity implements Displayable,
														GestureDetector.OnGestureListener,
														SensorEventListener,
														View.OnClickListener,
														View.OnLongClickListener,
														SeekBar.OnSeekBarChangeListener
{
	static ViewPagerAdapter adapter;
	public static int iPagerPrimaryPosition;

	public static int iLastDisplay = -1;
	public static int iLastView = -1;
	public static  SoftPhoneActivity softphoneActivity = null;

	private static EditText mSearchEt;
	public static boolean bSearchCon;
	public static boolean bSearchUse;
	
	private static View activityRootView;
	private static boolean bKeyboardOpened;
	
	private static boolean bRefreshPosition;
	

	//lookup keys used when searching the favourites, recents, contacts and users lists
	public static String sRecentLookupKey = null;
	public static String sUsersLookupKey = null;
	public static String sContactLookupKey = null;
	public static String sFavouriteLookupKey = null;
	static SoftphoneDialog dialog_2;
	public static int memoryClass = 0;
	public static int memoryLimit = 148;
	boolean slidePermission = false;
	boolean firstCheck = false;
	Animation fadeLeftAnim, fadeRightAnim;
	ImageView callArrowLeft, callArrowRight, rejectCallTarget, acceptCallTarget, acceptCallHovered, rejectCallHovered;

	Drawable incomingCallButton;

	static SoftphoneApi dialog1;

	SeekBar sb;

	/**
	 * Selects and fills the screen for iLastDisplay. View work is posted with runOnUiThread, so
	 * the method can be called from a non-UI thread. Every branch ends with doDisplay(true) after
	 * its view elements are set.
	 */
	public void timerChangeDisplay()
	{
		// When the active-call screen is requested while more than one call exists and no call is
		// in state 6 or 7, the two-call layout is shown instead. This rewrite happens before
		// logging, so the log shows the layout actually used.
		if(SoftphoneDialog.apps != null && iLastDisplay ==  R.layout.call_active && SoftphoneDialog.apps.GetCount() > 1 && (SoftphoneDialog.apps.GetAnyStates(-1, 6, false) == false) && (SoftphoneDialog.apps.GetAnyStates(-1, 7, false) == false)) //multiple calls but none on hold
			iLastDisplay = R.layout.call_active_x2;
		
	
		// The per-layout trace is written only when one of the three log flags is on.
		if(SoftPhoneApplication.bLog ||  SoftPhoneApplication.bLog2 ||  SoftPhoneApplication.bLog3 )
			switch(iLastDisplay)
			{
			case -1: Log.e("SM","changeDisplay IDLE"); DBG_LOG("changeDisplay IDLE\n"); break;
			case R.layout.inactive: Log.e("SM","changeDisplay inactive"); DBG_LOG("changeDisplay inactive\n"); break;
			case R.layout.exiting:Log.e("SM","changeDisplay exiting"); DBG_LOG("changeDisplay exiting\n"); break;
			case R.layout.call_active:Log.e("SM","changeDisplay call_active"); DBG_LOG("changeDisplay call_active\n"); break;
			case R.layout.calling_active:Log.e("SM","changeDisplay calling_active"); DBG_LOG("changeDisplay calling_active\n"); break;
			case R.layout.call_stats:Log.e("SM","changeDisplay call_stats"); DBG_LOG("changeDisplay call_stats\n"); break;
			case R.layout.calling_waiting:Log.e("SM","changeDisplay calling_waiting"); DBG_LOG("changeDisplay calling_waiting\n"); break;
			case R.layout.phone_keypada:Log.e("SM","changeDisplay phone_keypada"); DBG_LOG("changeDisplay phone_keypada\n"); break;
			case R.layout.call_active_x2:Log.e("SM","changeDisplay call_active_x2"); DBG_LOG("changeDisplay call_active_x2\n"); break;
			default:Log.e("SM","changeDisplay " + iLastDisplay);  DBG_LOG("changeDisplay " + iLastDisplay + "\n");break;  
			}  
		bRefreshPosition = true;

		
		switch(iLastDisplay)
		{
			case -1: //IDLE state
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// All four lists are flagged for refresh before the adapter is notified,
						// so each fragment reloads on the rebuild.
						ViewPagerAdapter.bRefreshContacts = true;
						ViewPagerAdapter.bRefreshFavourites = true;
						ViewPagerAdapter.bRefreshRecents = true;
						ViewPagerAdapter.bRefreshUsers = true;
						if(SoftPhoneActivity.adapter != null)
						{
							Log.d("SoftPhoneActivity","contact3 adapterDataSetChanged");
							SoftPhoneActivity.adapter.notifyDataSetChanged();
						}
						
						
						// setContentView rebuilds every view. Each case inflates only when
						// iLastView differs, and refreshes the existing views otherwise. iLastView
						// must be updated with every inflate, or the next call re-inflates or
						// skips wrongly.
						if(iLastView != R.layout.white_main_keypad)
						{
							SoftPhoneActivity.this.setContentView(R.layout.white_main_keypad);
							iLastView = R.layout.white_main_keypad;
						}
						
						setMainViewElements();
						
						doDisplay(true);	
						
						activityRootView = findViewById(R.id.mainLayout);
						
						if(activityRootView != null)
							activityRootView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() 
			    		{ 
							@Override
							public void onGlobalLayout() 
							{
								Rect r = new Rect();
								//r will be populated with the coordinates of the area of the view that is still visible.
								activityRootView.getWindowVisibleDisplayFrame(r);

								// The keyboard counts as open when the hidden part of the root
								// view is more than 15% of its height. For example, with a root
								// height of 2000 and r.bottom of 1600, the difference is 400. That
								// is above 300, so the keyboard is open.
								int heightDiff = activityRootView.getRootView().getHeight() - r.bottom;
								if (heightDiff > activityRootView.getRootView().getHeight() * 0.15)
								{ // if more than 15% of the screen, its probably a keyboard...
									bKeyboardOpened = true;
								}
								else
									bKeyboardOpened = false;
							}
						});
						
						
					}
				});
				return;
			}
			case R.layout.call_stats:
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(iLastView != R.layout.call_stats)
						{
							SoftPhoneActivity.this.setContentView(R.layout.call_stats);
							iLastView = R.layout.call_stats;
						}
						
						doDisplay(true);
						
						TextView statsText = (TextView) findViewById(R.id.statsText);
						// Stats are written only when dialog_2 is set. Otherwise the text view
						// keeps its layout default.
						if(statsText != null && dialog_2 != null)
						{
							statsText.setText("Call Stats\n\n"
									+ "rtp rx " + SoftphoneDialog.iRtpRXDPackets + "\n"
									+ "rtp tx " + SoftphoneDialog.iRtpTXDPackets + "\n"
									+ "rtp rx dump " + dialog_2.rtp_dump + "\n"
									+ "rtp rx early " + dialog_2.rtp_early + "\n"
									+ "rtp rx late " + dialog_2.rtp_late + "\n"
									+ "rtp rx skip range " + dialog_2.rtp_skip + "\n"
									+ "rtp rx resync " + dialog_2.rtp_resync + "\n"
									+ "rtp rx buffer full " + dialog_2.rtp_full + "\n"
									+ "rtp rx buffer overwrite " + dialog_2.rtp_ovr + "\n"
									+ "spkr drops " + dialog_2.spkr_drop + "\n"
									+ "audio thread ovr " + dialog_2.threada_ovr + "\n"
									+ "rtp thread ovr " + dialog_2.threadr_ovr + "\n"
									+ "thread max " + dialog_2.thread_max + "\n"
									+ "thread min " + dialog_2.thread_min + "\n"
									+ "time0      " + dialog_2.maxTime0 + "\n"
									+ "time1      " + dialog_2.maxTime1 + "\n"
									+ "time2      " + dialog_2.maxTime2 + "\n"
									+ "jBuf " + dialog_2.iJitterBufferSize + " (" + dialog_2.iJitterBufferMin + ")\n");
						}
					}
				});
				return;
			}
			case R.layout.calling_waiting:
			{
				if(iLastView != R.layout.calling_waiting)
				{
					// Devices whose memoryClass is below memoryLimit (148) get the low-memory
					// layout. memoryClass starts at 0, so this layout is used until it is set.
					// Both variants record calling_waiting in iLastView, so a later request does
					// not inflate again.
					if (memoryClass >= memoryLimit)
					{
						setContentView(R.layout.calling_waiting);
					} else
					{
						setContentView(R.layout.calling_waiting_lowmem);
					}
					iLastView = R.layout.calling_waiting;
				}
				return;
			}
			case R.layout.dialpada:
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(iLastView != R.layout.dialpada)
						{
							SoftPhoneActivity.this.setContentView(R.layout.dialpada);
							iLastView = R.layout.dialpada;
						}
						
						setDialpadViewElements();
						
						doDisplay(true);
					}
				});
				return;
			}
			case R.layout.exiting:
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(iLastView != R.layout.exiting)
						{
							SoftPhoneActivity.this.setContentView(R.layout.exiting);
							iLastView = R.layout.exiting;
						}
						
						doDisplay(true);
					}
				});
				return;
			}
			case R.layout.inactive:
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(iLastView != R.layout.inactive)
						{
							SoftPhoneActivity.this.setContentView(R.layout.inactive);
							iLastView = R.layout.inactive;
						}
						
						setActivateViewElements();
						
						doDisplay(true);
					}
				});
				return;
			}
			case R.layout.provisioning:
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(iLastView != R.layout.provisioning)
						{
							SoftPhoneActivity.this.setContentView(R.layout.provisioning);
							iLastView = R.layout.provisioning;
						}
						
						setPairViewElements();
					
				
						doDisplay(true);
					}
				});
				return;
				
			}
			case R.layout.phone_keypada: //keypad
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						
						// The soft keyboard is hidden before the layout changes, because the
						// search field it belongs to may be replaced.
						if(bKeyboardOpened == true)
						{
							InputMethodManager imm = (InputMethodManager)softphoneActivity.getSystemService( Context.INPUT_METHOD_SERVICE );
	
							imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
							
							if(mSearchEt != null)
								imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0); 
							bKeyboardOpened = false;
						}
						
						// Leaving a search restores the search icon in the action bar and clears
						// both search flags. Otherwise the keyboard action bar stays in place over
						// the keypad.
						if(bSearchCon == true || bSearchUse == true)
						{
							softphoneActivity.runOnUiThread(new Runnable()
							{
										     
										      public void run()
										      {
										  		 	softphoneActivity.getSupportActionBar().setDisplayShowCustomEnabled(false);
										    	  	softphoneActivity.getSupportActionBar().setCustomView(R.layout.search_icon); //remove old kbd action bar
										    	  	
										      } 	
									    });
						        	  			
							bSearchCon = false;
							bSearchUse = false;
							
							Log.d("SoftPhoneActivity","bSearch false 3");
						}
						
						// Marks the current app's display as needing an update before the keypad
						// is shown.
						if(SoftphoneDialog.apps != null)
							SoftphoneDialog.apps.SetDisplayUpdate(SoftphoneDialog.iCurrentApp, true);
							
						if(iLastView != R.layout.phone_keypada)
						{
							SoftPhoneActivity.this.setContentView(R.layout.phone_keypada);
							iLastView = R.layout.phone_keypada;
						}
						setKeypadViewElements();
						
						
					
						doDisplay(true);
					}
				});
				return;
			}						  
			default:
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if(bKeyboardOpened == true)
						{
							InputMethodManager imm = (InputMethodManager)softphoneActivity.getSystemService( Context.INPUT_METHOD_SERVICE );
	
							imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
							
							if(mSearchEt != null)
								imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0); 
							bKeyboardOpened = false;
						}
					
					// Pager positions 0 to 3 are favourites, recents, contacts and users. Only the
					// visible page's lookup key is cleared and its list told to return, and only
					// when a search key was set.
					if(iPagerPrimaryPosition == 0 && sFavouriteLookupKey != null)
					{
						sFavouriteLookupKey = null;
						FavouriteListFragment.bReturn = true;
						if(SoftPhoneActivity.adapter != null)
						{
							Log.d("SoftPhoneActivity","fav adapterDataSetChanged");
							SoftPhoneActivity.adapter.notifyDataSetChanged();
						}
					}
					else if(iPagerPrimaryPosition == 1 && sRecentLookupKey != null)
					{
						sRecentLookupKey = null;
						RecentListFragment.bReturn = true;
						if(SoftPhoneActivity.adapter != null)
						{
							Log.d("SoftPhoneActivity","recent adapterDataSetChanged");
							SoftPhoneActivity.adapter.notifyDataSetChanged();
						}
					}
					else if(iPagerPrimaryPosition == 2 && sContactLookupKey != null)
					{
						sContactLookupKey = null;
						ContactListFragment.bReturn = true;
						if(SoftPhoneActivity.adapter != null)
						{
							Log.d("SoftPhoneActivity","contact adapterDataSetChanged");
							SoftPhoneActivity.adapter.notifyDataSetChanged();
						}
					}

					else if(iPagerPrimaryPosition == 3 && sUsersLookupKey != null)
					{
						sUsersLookupKey = null;
						UsersListFragment.bReturn = true;
						if(SoftPhoneActivity.adapter != null)
						{
							Log.d("SoftPhoneActivity","users adapterDataSetChanged");
							SoftPhoneActivity.adapter.notifyDataSetChanged();
						}
					}

							// Any other display value ends up on the calling, waiting, two-call or
							// single active-call layout. Unknown values get call_active.
							if(iLastDisplay == R.layout.calling_active)
							{
							if(iLastView != R.layout.calling_active)
							{
							SoftPhoneActivity.this.setContentView(R.layout.calling_active);
							iLastView = R.layout.calling_active;
							} 

							acceptCallTarget = (ImageView) findViewById(R. id.answeraim);
							acceptCallHovered = (ImageView) findViewById(R. id.answeraimHover);
							rejectCallTarget = (ImageView)findViewById(R. id.rejectaimaim);
							rejectCallHovered = (ImageView)findViewById(R. id.rejectaimaimHover);
							callArrowLeft = (ImageView)findViewById(R. id.leftarrow);
							callArrowRight = (ImageView)findViewById(R. id.rightarrow);

							// The thumb drawable is kept in a field so the listener can change the
							// alpha of the same drawable the bar draws.
							incomingCallButton = getResources(). getDrawable( R.drawable.seekbarthumb);

							sb = (SeekBar)findViewById( R.id.myseek);
							sb.setThumb( incomingCallButton);
							fadeLeftAnim = AnimationUtils.loadAnimation( getApplicationContext(), R.anim.leftarrowanim);
							callArrowLeft.startAnimation(fadeLeftAnim);
							fadeRightAnim = AnimationUtils.loadAnimation( getApplicationContext(), R.anim.rightarrowanim);
							callArrowRight.startAnimation(fadeRightAnim);

							sb.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
							{
							@Override
							public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromTouch)
							{ 

							// The first progress event of a drag decides whether the slide counts.
							// Only a start strictly between 40 and 60 enables it. Any other start
							// locks the thumb at 50 until release.
							int progress1 = seekBar1.getProgress();

							// a slide only counts when it starts from the middle of the bar
							if ( firstCheck == false )
							{
							if(progress1 > 40 && progress1 < 60)
							{
							slidePermission = true;
							firstCheck = true;
								
							acceptCallTarget.setVisibility( View.VISIBLE);
							rejectCallTarget.setVisibility( View.VISIBLE);

							callArrowLeft.clearAnimation();
							callArrowRight.clearAnimation();

							callArrowLeft.setVisibility( View.GONE);
							callArrowRight.setVisibility( View.GONE);

						    } else
							{
							slidePermission = false;
							// firstCheck is set even on a rejected start, so later events in the
							// same drag skip the check and keep snapping back to 50.
							firstCheck = true;
							sb.setPressed( false);
							}

						   }

						if(!slidePermission )
						{
							seekBar1.setProgress( 50);
							sb.setPressed( false);

						}
						else
						{
						   // While sliding, progress at or below 30 snaps to 10 and shows the
						   // hovered reject target. Progress at or above 70 snaps to 90 and shows
						   // the hovered accept target. Setting the thumb alpha to 0 hides it
						   // while it sits on a target.
						   if(seekBar1.getProgress() <= 30)
						   {
			
				             incomingCallButton.setAlpha( 0);
							 rejectCallTarget.setVisibility( View.GONE);
							 rejectCallHovered.setVisibility( View.VISIBLE);
							 seekBar1.setProgress( 10);

						  } else if(seekBar1.getProgress() >= 70)
						  {
			
	            			 incomingCallButton.setAlpha( 0);
							 acceptCallTarget.setVisibility( View.GONE);
							 acceptCallHovered.setVisibility( View.VISIBLE);
							 seekBar1.setProgress( 90);

					         } else
					         {
								acceptCallTarget.setVisibility( View.VISIBLE);
								acceptCallHovered.setVisibility ( View.GONE);
								rejectCallTarget.setVisibility( View.VISIBLE);
								rejectCallHovered.setVisibility( View.GONE);
								incomingCallButton.setAlpha( 255);
						 	}

						  }

							
						}
	
					    @Override
						public void onStartTrackingTouch(SeekBar arg0){
					
					    }
						
						@Override
						public void onStopTrackingTouch(SeekBar seekBar1)
						{
							// A command is sent only on release below 20 or above 80. These can
							// only be reached through the snaps to 10 and 90. For example, a drag
							// from 50 to 25 snaps to 10, and releasing there sends command 18.
							// Releasing at 45 sends nothing.
							if ( seekBar1.getProgress()  < 20 )
							{
	                                dialog1.doCommand( 18);
							} else if ( seekBar1.getProgress()  > 80 )
							{
	                             dialog1.doCommand( 16);
						    } 

							// Every gesture ends by resetting the bar to 50 and clearing both
							// flags. The next touch must then start near the middle again.
							seekBar1.setProgress( 50);
							firstCheck = false;
							slidePermission = false;
							acceptCallTarget.setVisibility(View.GONE);
							rejectCallTarget.setVisibility(View.GONE);
							callArrowLeft.setVisibility( View.VISIBLE);
							callArrowRight.setVisibility( View.VISIBLE);
							fadeLeftAnim = AnimationUtils.loadAnimation( getApplicationContext(), R.anim.leftarrowanim);
							callArrowLeft.startAnimation(fadeLeftAnim);
							fadeRightAnim = AnimationUtils.loadAnimation( getApplicationContext(), R.anim.rightarrowanim);
							callArrowRight.startAnimation(fadeRightAnim);

						 }
						  
						});


						} else if ( iLastDisplay == R.layout.calling_waiting)
						{
	    				if(iLastView != R.layout.calling_waiting)
			             {
							 if (memoryClass >= memoryLimit)
							 {
								 SoftPhoneActivity.this.setContentView(R.layout.calling_waiting);
							 } else
							 {
								 SoftPhoneActivity.this.setContentView(R.layout.calling_waiting_lowmem);
							 }

							 iLastView = R.layout.calling_waiting;
	
						  }

						} else if(iLastDisplay == R.layout.call_active_x2)
						 {
							if(iLastView != R.layout.call_active_x2)
							{
								SoftPhoneActivity.this.setContentView(R.layout.call_active_x2);
								iLastView = R.layout.call_active_x2;
							}

						} else
						{
							if (iLastView != R.layout.call_active)
							{
								SoftPhoneActivity.this.setContentView(R.layout.call_active);
								iLastView = R.layout.call_active;
							}
						}

						setOnCallViewElements(iLastDisplay);

						doDisplay(true);
					}
				});
				break;
			}
		}
	}
	
}
