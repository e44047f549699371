/*
 * Shows the line-in screen for the current device and sends its start, stop and FM radio commands
 * to the service handler as Message objects. Lifecycle methods fetch that handler and register
 * mActivityHandler in onResume, query properties each time the window gains focus, and gate
 * incoming messages with isViewShown. Device replies arrive on mActivityHandler and update the
 * on/off switch, volume and FM dialog through the same views that user taps change. Tags on two
 * dialog views ("st"/"sp" for the FM switch, "rb"/"lk" for the lock button) hold the FM state that
 * click listeners and replies both read and write.
 */
package com.elsaDex.hbms.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.utils.LittleEndianUtils;
import com.elsaDex.hbms.protocol.utils.PropertyInqCmd;
import com.elsaDex.hbms.protocol.utils.PropertySettingCmd;
import com.elsaDex.hbms.ui.dlg.MessageBox;
import com.elsaDex.hbms.ui.utils.UiTools;
import com.elsaDex.hbms.ui.view.PageGuideView;
import com.elsaDex.hbms.ui.view.VolumeContolView;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;

import java.text.DecimalFormat;

/**
 * Activity driven by horizontal swipes on the line-in toggle views, button clicks and service
 * messages; it keeps no device state of its own beyond flags mirroring the last command or report.
 */
public class LineinPlayingActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
	private ImageView mLineInOnOffStatusIv;
	private TextView  mLineInOnOffStatusTv;
	private ImageView mLineOnWaveStatus;
	private PageGuideView mPageGuideView;
	/**
	 * Taken once from DeviceManager.curDevice in onCreate; every outgoing command is skipped while
	 * it is null.
	 */
	private Device curDevice;
	private HbmsService mHbmsService;
	/**
	 * Service task handler that receives every command; it stays null when no service exists in
	 * onResume, and each send checks it first.
	 */
	private Handler mHbmsServiceHandler;
	
	private boolean mPropertyCmdDispatched = false;
	/**
	 * Mirrors the last line-in state shown, so switchLineplayingStatus redraws and sends only on a
	 * real change.
	 */
	private boolean isLineinPlaying = false;
	/**
	 * True between onResume and onStop; mActivityHandler drops every message while false.
	 */
	private boolean isViewShown = false; 
	
	private MessageBox mTimerNoticeDlg = null;
    private MessageBox mEventNoticeDlg = null;
    
  //  volume control related
    private VolumeContolView mVolumeCntView;
    
    // for sliding object
 	private float touchDownX, touchUpX;
 	
 	/**
 	 * Recreated on every showFmDlg call, so the FM view fields below always point into the newest
 	 * dialog.
 	 */
 	private Dialog fmDialog;
 	private Button fmBtView;
 	private boolean isFMStart;
 	/**
 	 * Last FM on/off state reported by the device; it chooses the switch image when the dialog
 	 * opens.
 	 */
 	private boolean isFmReceivedStart;
 	private View mFmLuancerStatus;
 	private View fm_hz_lock;
 	/**
 	 * Locale.US keeps '.' as the decimal mark, so the text is parsed back by Float.parseFloat;
 	 * 9850 / 100 formats as "98.5".
 	 */
 	private final DecimalFormat NUMBER_DECIMAL = new DecimalFormat("0.0", new java.text.DecimalFormatSymbols(java.util.Locale.US));
 	private TextView mFmLaunchNumberView;
 	
 	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		mActivity = this;
		// The field initializer has already built mActivityHandler, so the base class receives a
		// non-null handler before its own onCreate runs.
		super.mActivityHandler = mActivityHandler;
		super.onCreate(savedInstanceState);
		// A global flag keeps the current orientation fixed; otherwise the sensor decides
		// rotation.
		if (HbmsApplication.orientationLock) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		Misc.v("lifetime", "LineinPlayingActivity  onCreate");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.linein_playing);
		
        curDevice = DeviceManager.curDevice;
        initView();
	}

	private void initView() {
		View back_home = findViewById(R.id.playing_music_list_imgvw_home);
		back_home.setOnClickListener(this);
		View back_playing = findViewById(R.id.playing_music_list_imgvw_audio_source);
		back_playing.setOnClickListener(this);
		mLineInOnOffStatusIv = (ImageView)findViewById(R.id.line_in_onoff_status);
		mLineInOnOffStatusIv.setOnTouchListener(this);
		mLineInOnOffStatusTv = (TextView)findViewById(R.id.line_onoff_status_toggle_bt);
		mLineInOnOffStatusTv.setOnTouchListener(this);
		mLineOnWaveStatus = (ImageView)findViewById(R.id.linein_wave_view);
		mPageGuideView = (PageGuideView)findViewById(R.id.page_guide_view);
	    View lineinPageView = (View)findViewById(R.id.linein_page);
	    
	    // While the page guide menu is closed the touch is consumed; otherwise the first touch
	    // only closes the menu and is passed on.
	    lineinPageView.setOnTouchListener( new View.OnTouchListener() {       
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (mPageGuideView.isItemMenuClosed()) {
					return true;
				} else {
					mPageGuideView.closeItemContainer();
					return false;
				}
			}
		});
		
		if (curDevice != null) {
			mPageGuideView.setDeviceName(curDevice.getDeviceName());
		}
		
		//volume control
	    mVolumeCntView = (VolumeContolView)findViewById(R.id.playing_bar_cnt_volume_pan);
		// The FM button doubles as the frequency display: empty text means FM is off, otherwise it
		// shows "<MHz>\nMHZ".
		fmBtView = (Button)findViewById(R.id.playing_bar_cnt_imgvw_snd);
		fmBtView.setOnClickListener(this);
	}
	
	///////// for FM radio ///////////
	
	private void showFmDlg() {
		// A new dialog is built each time, and its state is seeded from isFmReceivedStart; a later
		// property 15 reply updates it.
		fmDialog = new Dialog(this, android.R.style.Theme_Dialog);
		fmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		fmDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		fmDialog.getWindow().setGravity(Gravity.CENTER);
		fmDialog.getWindow().setWindowAnimations(R.style.main_pop_menu_anim);
		fmDialog.setCanceledOnTouchOutside(false);
		fmDialog.setContentView(R.layout.fm_dlg);
		
		// Keys pressed in the dialog go to the activity's onKeyDown, so its key handling still
		// applies while the dialog is open.
		fmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return onKeyDown(keyCode, event);
            }
        });
		
		// Cast to EditText but stored as TextView; the user types the frequency in MHz here.
		mFmLaunchNumberView = (EditText)fmDialog.findViewById(R.id.fm_launching_hz);
		mFmLaunchNumberView.clearFocus();
		
		mFmLuancerStatus = fmDialog.findViewById(R.id.fm_start_stop);
		if (isFmReceivedStart) {
			mFmLuancerStatus.setTag("st");
			mFmLuancerStatus.setBackgroundResource(R.drawable.popmin_switchg);
		} else {
			mFmLuancerStatus.setTag("sp");
			mFmLuancerStatus.setBackgroundResource(R.drawable.popmin_switchw);
		}
		// "rb" means the recommended frequency is in use and "lk" means the entered frequency is
		// locked; the dialog always opens as "rb".
		fm_hz_lock = fmDialog.findViewById(R.id.fm_mz_lock);
		fm_hz_lock.setTag("rb");		
		
		View startView = fmDialog.findViewById(R.id.start_tv);
		startView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object obj = mFmLuancerStatus.getTag();
				// Starting only applies when the switch shows stopped ("sp"); an empty frequency
				// field only shows a toast.
				if ((obj != null) && obj.equals("sp")) {
					if (TextUtils.isEmpty(mFmLaunchNumberView.getText())) {
						UiTools.ShowToast(LineinPlayingActivity.this, R.string.empty_hz);
						return;
					}
					mFmLuancerStatus.setBackgroundResource(R.drawable.popmin_switchg);
					mFmLuancerStatus.setTag("st");
					isFMStart = true;
					String  hz_str = mFmLaunchNumberView.getText().toString();
					
					if (curDevice != null && (mHbmsServiceHandler != null)) {
						// set fm radio stored hz and enabled status
						int fm_num = Math.round(Float.parseFloat(hz_str) * 100);
						// Property 15 payload is byte 1 followed by the frequency as a
						// little-endian unsigned short; 9850 goes out as 1, then the two bytes of
						// 9850.
						Object object = new PropertySettingCmd(curDevice, 15, Tools.mergeTwoBytesArrays(new byte[] { (byte) 1 }, LittleEndianUtils.ushortToBytes(fm_num)));
						Message.obtain(mHbmsServiceHandler, 43, object).sendToTarget();
					}
					
					fmBtView.setBackgroundResource(R.drawable.control_fm_3);
					fmBtView.setText(hz_str+"\nMHZ");
				}
			}
		});

		View stopView = fmDialog.findViewById(R.id.stop_tv);
		stopView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object obj = mFmLuancerStatus.getTag();
				// Stopping only applies when the switch shows started ("st"); the lock button and
				// entry field are reset along with it.
				if ((obj != null) && obj.equals("st")) {
					
					fm_hz_lock.setTag("rb");
					fm_hz_lock.setBackgroundResource(R.drawable.popmin_bnt_w);
        			((Button)fm_hz_lock).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
        			((Button)fm_hz_lock).setText(R.string.recommend);
					mFmLaunchNumberView.setEnabled(false);
					mFmLuancerStatus.setBackgroundResource(R.drawable.popmin_switchw);
					mFmLuancerStatus.setTag("sp");
					isFMStart = false;
					
					if (curDevice != null && (mHbmsServiceHandler != null)) {
						// set fm radio disabled status
						Object object = new PropertySettingCmd(curDevice, 15, new byte[] {0});
						Message.obtain(mHbmsServiceHandler, 43, object).sendToTarget();
					}
					
					fmBtView.setBackgroundResource(R.drawable.fm_pl_bt_bg);
        			fmBtView.setText("");
        			mFmLaunchNumberView.setText("0.0");
				}
			}
		});
		
		View cancelBt = fmDialog.findViewById(R.id.fm_bt_return);
		cancelBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty button text means FM is off, so the highlight set by onClick is replaced
				// by the idle image before closing.
				String btStr = fmBtView.getText().toString();
    			if (TextUtils.isEmpty(btStr)) {
		        	fmBtView.setBackgroundResource(R.drawable.control_fm_1);
		        }	
				fmDialog.cancel(); 
			}
		});
		
		//fm hz lock
		fm_hz_lock.setOnClickListener(new View.OnClickListener() {
				@Override
			public void onClick(View v) {
				Object obj = mFmLuancerStatus.getTag();
				// The tag was set when the dialog was built, so it is never null here; lock and
				// unlock are ignored while FM is stopped.
				if(!obj.equals("sp")){  //only when FM is turned on
				if ("rb".equals(v.getTag())) {
					String  hz_str = mFmLaunchNumberView.getText().toString();
					if (TextUtils.isEmpty(hz_str)) {
				        UiTools.ShowToast(LineinPlayingActivity.this, R.string.empty_hz);
					} else {
						int fm_num = Math.round(Float.parseFloat(hz_str) * 100);
				        // Only 76.0 to 108.0 MHz is accepted: 98.5 gives 9850 and is sent, 110.0
				        // gives 11000 and only shows a toast.
				        if (fm_num >= 7600 && fm_num <= 10800) {
				        	v.setTag("lk");
				        	fm_hz_lock.setBackgroundResource(R.drawable.popmin_bnt_g);
				        	((Button)fm_hz_lock).setTextColor(getResources().getColor(R.color.hbms_font_color));
				        	((Button)fm_hz_lock).setText(R.string.locked);

				        	// lock fm radio on the entered hz value
				        	if (curDevice != null && (mHbmsServiceHandler != null)) {
								// Lock payload is byte 2 followed by the entered frequency, the
								// same layout as the start command.
								Object object = new PropertySettingCmd(curDevice, 15, Tools.mergeTwoBytesArrays(new byte[] { (byte) 2 }, LittleEndianUtils.ushortToBytes(fm_num)));
								Message.obtain(mHbmsServiceHandler, 43, object).sendToTarget();
							}
				        } else {
				        	UiTools.ShowToast(LineinPlayingActivity.this, R.string.exceed_hz_range);
				        }
					}
				} else {
					// A second tap on a locked button returns to recommended mode, sending byte 3
					// with a zero frequency.
					v.setTag("rb");
					fm_hz_lock.setBackgroundResource(R.drawable.popmin_bnt_w);
					((Button)fm_hz_lock).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
					((Button)fm_hz_lock).setText(R.string.recommend);
					
					// unlock fm radio hz back to recommended
					String  hz_str = mFmLaunchNumberView.getText().toString();
					if (curDevice != null && (mHbmsServiceHandler != null)) {
						Object object = new PropertySettingCmd(curDevice, 15, Tools.mergeTwoBytesArrays(new byte[] { (byte) 3 }, LittleEndianUtils.ushortToBytes(0)));
						Message.obtain(mHbmsServiceHandler, 43, object).sendToTarget();
					}
					
					
				}  
				
				}
			}
		});
		 
		fmDialog.show();
	}
	
	////////////////////////////////

	private void switchLineplayingStatus(boolean lineStatus, boolean shouldCmdSend) {
		// Both branches act only on a change of isLineinPlaying, so repeated swipes or reports in
		// the same direction do nothing.
		if (lineStatus) {
			if (!isLineinPlaying) {
				mLineInOnOffStatusIv.setBackgroundResource(R.drawable.linein_start);
				mLineInOnOffStatusTv.setBackgroundResource(R.drawable.linein_stop_bot);
				mLineInOnOffStatusTv.setText(R.string.linein_stop_text);
				mLineOnWaveStatus.setVisibility(View.VISIBLE);
				// shouldCmdSend is false when the state comes from a device report, so that state
				// is only shown, not sent back; arg1 0 starts line-in.
				if (curDevice != null && (mHbmsServiceHandler != null) && shouldCmdSend) {
					//start sending linein data and playing music immediately
					Message.obtain(mHbmsServiceHandler, 54, 0, 0, curDevice).sendToTarget();				
				}
				isLineinPlaying = true;
			}
		} else {
			if (isLineinPlaying) {
				mLineInOnOffStatusIv.setBackgroundResource(R.drawable.linein_stop);
				mLineInOnOffStatusTv.setBackgroundResource(R.drawable.linein_start_bot);
				mLineInOnOffStatusTv.setText(R.string.linein_start_text);
				mLineOnWaveStatus.setVisibility(View.GONE);
				// arg1 1 is the stop request for the same message 54 that starts line-in.
				if (curDevice != null && (mHbmsServiceHandler != null) && shouldCmdSend) {
					//stop sending linein data and playing music immediately
					Message.obtain(mHbmsServiceHandler, 54, 1, 0, curDevice).sendToTarget();	
				}
				isLineinPlaying = false;
			}
		}
	}
	
	/**
	 * Receives property replies, player task reports and offline or release notices from the
	 * service and application, on the main thread.
	 */
	private Handler mActivityHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (!isViewShown) {
				return;
			}
			
			switch (msg.what)
			{
				case 42: // property response
					{
						int key = msg.arg1;
				        byte[] prop_value = null; 
				        Object obj = msg.obj;
				        // The value is read back from the sending Device by key; a sender that is
				        // not a Device leaves it null and the key is skipped.
				        if( (obj != null) && (obj instanceof Device) ){
				        	Device sender = (Device)obj;						
				        	prop_value = sender.getPropBykey(key);
				        }
						switch(key)
						{
							case 3:
								if(prop_value != null){
									// Property 3 carries the volume in its first byte.
									mVolumeCntView.setCurrentVolume(prop_value[0]);
								}
								break;
							case 15:
							{
								if(prop_value != null){
									// fm_status 0 is off, 1 is on, 2 is on and locked, 3 is on
									// with the recommended frequency; other values change nothing
									// here.
									int fm_status = prop_value[0];
									if (fm_status == 0) {
										isFmReceivedStart = false;
										if (mFmLuancerStatus != null) {
											mFmLuancerStatus.setBackgroundResource(R.drawable.popmin_switchw);
											mFmLuancerStatus.setTag("sp");
										}
										if (fmBtView != null) {
											fmBtView.setText("");
											fmBtView.setBackgroundResource(R.drawable.fm_pl_bt_bg);
										}
										if (mFmLaunchNumberView != null) {
											mFmLaunchNumberView.setEnabled(false);
										}
									} else if (fm_status == 1) {
										isFmReceivedStart = true;
										if (mFmLuancerStatus != null) {
											mFmLuancerStatus.setBackgroundResource(R.drawable.popmin_switchg);
											mFmLuancerStatus.setTag("st");
										}
									} else if (fm_status == 2) {
										if (mFmLuancerStatus != null) {
											mFmLuancerStatus.setBackgroundResource(R.drawable.popmin_switchg);
											mFmLuancerStatus.setTag("st");
										}
										if (fm_hz_lock != null) {
											fm_hz_lock.setTag("lk");
											fm_hz_lock.setBackgroundResource(R.drawable.popmin_bnt_g);
											((Button)fm_hz_lock).setTextColor(getResources().getColor(R.color.hbms_font_color));
								        	((Button)fm_hz_lock).setText(R.string.locked);
										}
										isFmReceivedStart = true;
									} else if (fm_status == 3) {
										if (mFmLuancerStatus != null) {
											mFmLuancerStatus.setBackgroundResource(R.drawable.popmin_switchg);
											mFmLuancerStatus.setTag("st");
										}
										if (fm_hz_lock != null) {
											fm_hz_lock.setTag("rb");
											fm_hz_lock.setBackgroundResource(R.drawable.popmin_bnt_w);
											((Button)fm_hz_lock).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
								        	((Button)fm_hz_lock).setText(R.string.recommend);
										}
										isFmReceivedStart = true;
									}
									
									// A three-byte value also carries the frequency in hundredths
									// of MHz at bytes 1-2; 10110 is shown as "101.1" on both the
									// field and the button.
									if ((fm_status==1 || fm_status==2 || fm_status==3) && (prop_value.length == 3)) {
										int laucherHz  = LittleEndianUtils.bytesToUshort(prop_value, 1);
										if (mFmLaunchNumberView != null) {
											mFmLaunchNumberView.setText(NUMBER_DECIMAL.format((float) laucherHz / 100));
										}
										if (fmBtView != null) {
											fmBtView.setBackgroundResource(R.drawable.control_fm_3);
											fmBtView.setText(NUMBER_DECIMAL.format((float) laucherHz / 100) + "\nMHZ");
										}
									}
								}
								break;
							}
							default:
								break;
						}
						break;
					}	

				case 55: // player task response
					{
						Object tmpObj = msg.obj;
						int subTask = msg.arg1;
						int param = msg.arg2;
						if( (tmpObj != null) && (tmpObj instanceof Device) ){
							// Reports for other devices are ignored; curDevice is dereferenced
							// here without a null check.
							if (curDevice.equals(tmpObj)) {
								switch(subTask) {
									// Sub-tasks 0, 2 and 5 bring the screens for the other task
									// modes to the front when the device switches mode on its own.
									case 0:
										Intent intent5 = new Intent(LineinPlayingActivity.this, PlayingActivity.class);
										intent5.putExtra("is_initiative", false);
										intent5.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
										startActivity(intent5);
										break;
									case 1:
										// param 0 means line-in is now playing and 1 or 2 that it
										// stopped; the UI follows without sending a command back.
										if (param == 0) {
											switchLineplayingStatus(true, false);
											isLineinPlaying = true;
										} else if ((param == 1) || (param == 2)) {
											switchLineplayingStatus(false, false);
											isLineinPlaying = false;
										}
										break;
									case 2:					
										Intent intent3 = new Intent(LineinPlayingActivity.this, RtVoicePlayingActivity.class);
										intent3.putExtra("is_initiative", false);
										intent3.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
										startActivity(intent3);
										break;
									case 3:/* timer report */
										{
											// The timer notice dialog is created once and reused;
											// a report arriving while it is showing leaves ret at
											// -1 and sends nothing.
											if (mTimerNoticeDlg == null) {
												mTimerNoticeDlg = new MessageBox(LineinPlayingActivity.this, 2);
											}
											
											int ret = -1; 
											if (!mTimerNoticeDlg.isShowing()) {
												ret = mTimerNoticeDlg.showStopDialog(R.drawable.ongoing, R.drawable.navicon_timer_2, "", getText(R.string.timer_alarming_status).toString(), "", "");
											}
											
											// A 0 result from the dialog asks the service to move
											// the device to line-in mode.
											if ((ret == 0) && (mHbmsServiceHandler != null)) {
												Message.obtain(mHbmsServiceHandler, 56, PageGuideView.TaskMode.linein.getTaskModeNo(), -100, tmpObj).sendToTarget();
											}
										}
										break;
										
									case 4:
										{
											if (mEventNoticeDlg == null) {
												mEventNoticeDlg = new MessageBox(LineinPlayingActivity.this, 2);
											}
											
											int ret = -1; 
											if (!mEventNoticeDlg.isShowing()) {
												ret = mEventNoticeDlg.showStopDialog(R.drawable.ongoing, R.drawable.navicon_phoneinfo_2, "", getText(R.string.event_alarming_status).toString(), "", "");
											}
											
											// Unlike the timer case, a 0 result here requests the
											// playing task mode.
											if ((ret == 0) && (mHbmsServiceHandler != null)) {
												Message.obtain(mHbmsServiceHandler, 56, PageGuideView.TaskMode.playing.getTaskModeNo(), -100, tmpObj).sendToTarget();
											}
										}
										break;

									case 5:
										Intent intent2 = new Intent(LineinPlayingActivity.this, FmPlayingActivity.class);
										intent2.putExtra("is_initiative", false);
										intent2.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
										startActivity(intent2);
										break;
									default:
										break;
								}
							}
						}
					}
					break;

				case 57: // device offline
					{
						Object tmpObj = msg.obj;
						// The notice is shown when the offline device is the current one or the
						// current one is no longer registered in DeviceManager.
						if((curDevice != null && curDevice.equals(tmpObj)) ||
							(curDevice != null && !DeviceManager.isDeviceExist(curDevice))){
							// The "$" placeholder in the tip text is replaced by the device name.
							String str = getString(R.string.player_offline_tip).replace("$", curDevice.getDeviceName());
							MessageBox msgBox = new MessageBox(LineinPlayingActivity.this, 1);		
							if (msgBox.showYesDialog(str, R.drawable.notice) == 0) {
								Intent intent4 = new Intent(LineinPlayingActivity.this, MainActivity.class);
								intent4.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
								startActivity(intent4);
								LineinPlayingActivity.this.finish();
							}
						}
					}
					break;
				case 64: // player control released
					Object notifyObj = msg.obj;
					// Leaves for the main screen only when the released device is the current one
					// and it is not locked by this client.
					if((notifyObj != null) && curDevice.equals(notifyObj) && (!curDevice.isLockedBySelf())) {
						Intent intent6 = new Intent(LineinPlayingActivity.this, MainActivity.class);
						intent6.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						startActivity(intent6);
						LineinPlayingActivity.this.finish();
	            }
					break;
				// Returns to the main screen unconditionally, without checking the message object.
				case 1300:
					Intent intent7 = new Intent(LineinPlayingActivity.this, MainActivity.class);
					intent7.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startActivity(intent7);
					LineinPlayingActivity.this.finish();
					break;
				default:
					break;
			}
		}
	};
	
    /**
     * Any touch on the line-in toggle views closes an open page guide menu first.
     */
    public void onParentClick(View v)
    {
        if (mPageGuideView != null) {
        	mPageGuideView.closeItemContainer();
        }
    }
    
	@Override
	public void onResume()
	{
		super.onResume();
		Misc.v("lifetime", "LineinPlayingActivity  onResume");
		
		// Registering the handler on each resume makes this screen the receiver of service
		// messages while it is in front.
		mPageGuideView.setCurrentTaskMode(PageGuideView.TaskMode.linein);
		mHbmsService = DeviceManager.getHbmshService();
		((HbmsApplication) getApplication()).set_activity_handler(mActivityHandler);
		if(mHbmsService != null){
			// If no service is found, mHbmsServiceHandler keeps its previous value, which is null
			// on first resume.
			mHbmsServiceHandler = mHbmsService.getHbmsServiceTaskHandler();
			mHbmsService.set_activity_handler(mActivityHandler);
		}
		isViewShown = true;
		mVolumeCntView.resume();
	}
	
	private void dispatchPropertyInqiryCmd() {
		if( (mHbmsServiceHandler != null) && (curDevice != null) ){
			// Properties 3, 12 and 15 are queried; replies come back as message 42, and key 12
			// falls to the default branch there.
			Object object = new PropertyInqCmd(curDevice, new int[]{3, 12, 15});  
			Message.obtain(mHbmsServiceHandler, 41, object).sendToTarget();
		}
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) { 
		super.onWindowFocusChanged(hasFocus); 
		// Each focus gain, including after a dialog closes, requests fresh values so the volume
		// and FM views match the device.
		if (hasFocus) { 
			dispatchPropertyInqiryCmd();
			mPropertyCmdDispatched = true;
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		Misc.v("lifetime", "LineinPlayingActivity  onPause");
		// Paired with the resume call in onResume.
		mVolumeCntView.pause();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		Misc.v("lifetime", "LineinPlayingActivity  onStop");
		// From here on, service messages are ignored until the next onResume.
		isViewShown = false;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Misc.v("lifetime", "LineinPlayingActivity  onDestroy");
		if (mPageGuideView != null) {
			mPageGuideView.freeViewResource();
		}
		// A dialog still showing is dismissed so it does not outlive the activity window.
		if ((fmDialog != null) && fmDialog.isShowing()) {
        	fmDialog.dismiss();
		}
		isViewShown = false;
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
        {
            case R.id.playing_music_list_imgvw_home:
            	// The main screen is brought to the front; this activity is not finished.
            	Intent intent = new Intent(this, MainActivity.class);
            	intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            	startActivity(intent);
            	break;
            case R.id.playing_music_list_imgvw_audio_source:
            	Intent intent5 = new Intent(this, PlayingActivity.class);
            	intent5.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            	if (curDevice != null && (mHbmsServiceHandler != null)) {
					// Asks the service to switch the device to the playing task mode, using the
					// same -100 argument as the other task-switch requests.
					Message.obtain(mHbmsServiceHandler, 56, PageGuideView.TaskMode.playing.getTaskModeNo(), -100, curDevice).sendToTarget();
				}
                break;
            case R.id.playing_bar_cnt_imgvw_snd:
            	Button btView = (Button) v;
	        	String btStr = btView.getText().toString();
	        	// Empty text means FM is off; the highlighted image set here is undone by the
	        	// dialog's return button.
	        	if (btStr.length() == 0) {
	        		v.setBackgroundResource(R.drawable.control_fm_2);
	        	}
	        	
	        	if (mHbmsServiceHandler != null && curDevice != null) {
					// Querying property 15 lets the reply refresh the dialog that opens next.
					Object object = new PropertyInqCmd(curDevice, new int[]{15});
					Message.obtain(mHbmsServiceHandler, 41, object).sendToTarget();
				}
	        	
            	showFmDlg();
                break;
         
           
        }
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction())
		{
	    	case MotionEvent.ACTION_DOWN:
	            // Only the X coordinate is tracked, so a vertical drag never counts as a swipe.
	            touchDownX = event.getRawX();
	            onParentClick(v);
	        	break;
	         case MotionEvent.ACTION_UP:
	            touchUpX = event.getRawX();
	            // A negative delta is a left swipe: -150 starts line-in, +150 stops it, and
	            // anything within 100 pixels does nothing.
	            float rawXPlusValue = touchUpX - touchDownX;
	            if (rawXPlusValue < 0) {
	            	if (Math.abs(rawXPlusValue) > 100) {
	            		switchLineplayingStatus(true, true);
	            	}
	            } else {
	            	if (rawXPlusValue > 100) {
	            		switchLineplayingStatus(false, true);
	            	}
	            }
	        	break;
	         default:
		}
		// Returning true for every event keeps this view receiving the ACTION_UP that ends the
		// swipe.
		return true;
	}
}
