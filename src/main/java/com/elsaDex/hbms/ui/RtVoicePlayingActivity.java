/*
 * Runs the real-time voice page for the current device, plus a pop-up dialog that starts, stops
 * and locks the device's FM launcher frequency. Device events arrive on mUiHandler, which onResume
 * registers with the application and the service. They cover property changes (volume, FM status),
 * play-status changes that open other playing pages or flip the voice views, recording results,
 * offline and lock notices, and a self-posted one-second timer tick. User actions travel the other
 * way, as Messages posted to the service task handler. switchRtVoiceplayingStatus keeps the voice
 * views, the flags and the stop commands in step. The service handler is fetched only in onResume,
 * so until then the null checks skip every command.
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
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.utils.LittleEndianUtils;
import com.elsaDex.hbms.protocol.utils.PropertyInqCmd;
import com.elsaDex.hbms.protocol.utils.PropertySettingCmd;
import com.elsaDex.hbms.protocol.utils.RtOnLineScrPlayCmd;
import com.elsaDex.hbms.ui.dlg.MessageBox;
import com.elsaDex.hbms.ui.utils.UiTools;
import com.elsaDex.hbms.ui.view.PageGuideView;
import com.elsaDex.hbms.ui.view.VolumeContolView;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;

import java.text.DecimalFormat;

/**
 * Real-time voice page of the current device, with the FM launcher dialog.
 */
public class RtVoicePlayingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Formats FM frequencies with one decimal place and US symbols, so the separator is always a
     * dot whatever the device locale; 8750 hundredths gives 87.5, printed as "87.5".
     */
    private final DecimalFormat NUMBER_DECIMAL = new DecimalFormat("0.0", new java.text.DecimalFormatSymbols(java.util.Locale.US));
    // fm view
    private View mFmLuancerStatus;
    /**
     * This field, mFmLuancerStatus and fm_hz_lock are looked up only when showFmDlg builds the
     * dialog, so they stay null until the first dialog opens; the property handler null-checks
     * them for that reason. fmBtView comes from initView instead.
     */
    private TextView mFmLaunchNumberView;
    private Button fmBtView;
    /**
     * A new dialog is built on every open; onDestroy dismisses it if it is still showing.
     */
    private Dialog fmDialog;
    /**
     * Tag "rb" means the recommend state and "lk" means locked; the tag picks which FM status
     * value a click on this button sends.
     */
    private View fm_hz_lock;
    // Vol
    private VolumeContolView mVolumeCntView;
    // Real time voice.
    private View mRtVoiceCntView;
    /**
     * These views are found in initView, and switchRtVoiceplayingStatus uses them without null
     * checks; it runs only from handler messages and clicks, after onCreate.
     */
    private ImageView mMicStatusView;
    private ImageView mRtVoiceStatusView;
    private TextView mRtVoiceTimingView;
    private TextView mRtOpTipStatusView;
    // content
    private PageGuideView mPageGuideView;
    /**
     * what code of the self-posted timer tick; it shares the handler switch with the service codes
     * 42, 52, 55, 57, 64 and 1300, so it must differ from all of them.
     */
    private final int MSG_UPDATE_RECORDING_TIME = 1200;
    // Recording timing count.
    private int mRecordTotalTime = 0;
    // Whether real time voice is recording.
    private boolean isStartRecording = false;
    // Whether start recording command has been sent.
    private boolean isRtVoiceStartCmdSend = false;
    private boolean isRtVoicePlaying = false;
    // Whether rv-voice playing is setup passively.
    private boolean isPassiveSetupRTVoice = false;
    /**
     * True from onResume to onStop; while false the UI handler drops every message, including the
     * timer tick.
     */
    private boolean isViewShown = false;
    /**
     * Never set in the shown code, so it stays false; when true, a successful recording start
     * would not send the online play command.
     */
    private boolean isGroupPlaying;
    /**
     * Follows the device's FM reports: status 1, 2 or 3 sets it and 0 clears it; showFmDlg uses it
     * to pick the switch's starting look.
     */
    private boolean isFmReceivedStart;
    private boolean isFMStart;

	/**
	 * Created in the constructor and handed to the base class, the application and the service as
	 * the page's event sink.
	 */
	private Handler mUiHandler;
	/**
	 * Taken from the service in each onResume; every command from this page is posted here.
	 */
	private Handler mHbmsServiceHandler;
	private HbmsService mHbmsService;
	
	/**
	 * Captured once from DeviceManager.curDevice in onCreate; later changes to the manager's
	 * current device are not picked up by this instance.
	 */
	private Device curDevice;
	/**
	 * Both alarm dialogs are created lazily and reused, so a repeat alarm while one is showing
	 * does not stack a second dialog.
	 */
	private MessageBox mTimerNoticeDlg = null;
	private MessageBox mEventNoticeDlg = null;
	private boolean mPropertyCmdDispatched;
	
	/**
	 * The handler is built here, before onCreate, because onCreate hands it to the base class as
	 * mActivityHandler; the no-argument Handler binds to the constructing thread's Looper.
	 */
	public RtVoicePlayingActivity() {
    	mRecordTotalTime = 0;
    	isStartRecording = false;
    	isRtVoiceStartCmdSend = false;
    	isRtVoicePlaying = false;
    	isPassiveSetupRTVoice = false;
    	isViewShown = false;
    	mTimerNoticeDlg = null;
    	mEventNoticeDlg = null;
		mUiHandler = new Handler() {
        	@Override
            public void handleMessage(Message msg) 
        	{
        		// Between onStop and onResume nothing is updated; a timer tick that lands here is
        		// not rescheduled, so the tick chain ends.
        		if (!isViewShown)
        			return;
        		switch (msg.what) {
        		case 42:	// device property changed
        			// arg1 holds the property id and obj the device whose stored bytes are read;
        			// if obj is not a Device, data stays null and cases 15 and 3 do nothing.
        			final int property_id = msg.arg1;
        			Device device = null;
        			byte[] data = null;
        			if((msg.obj != null) && (msg.obj instanceof Device)) {
        				device = (Device)msg.obj;
        				data = device.getPropBykey(property_id);
        			} 
        			switch (property_id) {
        			case 15:	// FM launcher status and frequency
        				int fm_status = 0;
        				int fm_hz = 0;
        				if (data != null) {
        					// data[0] is the status, and a 3-byte payload adds a little-endian
        					// frequency in hundredths of MHz; for example {1, 0x2E, 0x22} gives
        					// status 1 and 0x222E = 8750, shown as "87.5".
        					fm_status = data[0];
        					if (fm_status == 0) {	// stop
        						isFmReceivedStart = false;
        						if (mFmLuancerStatus != null) {
        							mFmLuancerStatus.setBackgroundResource(R.drawable.popmin_switchw);
            						mFmLuancerStatus.setTag("sp");
        						}
    							if (fmBtView != null) {
    								fmBtView.setText("");
    								fmBtView.setBackgroundResource(R.drawable.fm_pl_bt_bg);
    							}
    							if (mFmLaunchNumberView != null)
    								mFmLaunchNumberView.setEnabled(false);
    						} else if (fm_status == 1) { // start
    							isFmReceivedStart = true;
        						if (mFmLuancerStatus != null) {
        							mFmLuancerStatus.setBackgroundResource(R.drawable.popmin_switchg);
            						mFmLuancerStatus.setTag("st");
        						}
        					} else if (fm_status == 2) { //start lock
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
    						} else if (fm_status == 3) { // start recommend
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
        					// The frequency is refreshed only for the started states and only for
        					// exactly 3 bytes; a 1-byte report still moves the switch but leaves
        					// the shown number alone.
        					if (fm_status == 1 || fm_status == 2 || fm_status == 3) {
        						if (data.length == 3) {
        							fm_hz = LittleEndianUtils.bytesToUshort(data, 1);
        							if (mFmLaunchNumberView != null)
        								mFmLaunchNumberView.setText(NUMBER_DECIMAL.format((float)fm_hz / 100));
        							if (fmBtView != null) {
    									fmBtView.setBackgroundResource(R.drawable.control_fm_3);
    									fmBtView.setText(NUMBER_DECIMAL.format((float)fm_hz / 100) + "\nMHZ");
    								}
        						}
        						// A locked frequency (status 2) disables editing so it cannot be
        						// changed in the dialog; status 1 and 3 enable it again.
        						if (mFmLaunchNumberView != null) {
									if (fm_status == 2)
										mFmLaunchNumberView.setEnabled(false);
		    						else 
		    							mFmLaunchNumberView.setEnabled(true);
        							if (mFmLaunchNumberView != null) {
										if (fm_status == 2)
											mFmLaunchNumberView.setEnabled(false);
			    						else 
			    							mFmLaunchNumberView.setEnabled(true);
        							}
        						}
        					}
        				}
            			break;
        			case 3:	// volume
            			if (data != null)
            				mVolumeCntView.setCurrentVolume((int)data[0]);
            			break;
        			default:
        				break;
        			}
            		break;
            	case 55:	// play status changed
            		Object sender = msg.obj;
            		final int media_module_id = msg.arg1;
            		final int play_status = msg.arg2;
            		// Play-status changes from any device other than the current one are ignored.
            		if( (sender == null) || !(sender instanceof Device) || 
            				!curDevice.equals((Device)sender) )
            			break;
            		switch (media_module_id) {
            		case 3:	// timer alarm
            			if (mTimerNoticeDlg == null)
        					mTimerNoticeDlg = new MessageBox(RtVoicePlayingActivity.this, 2);
            			int btn = -1;
            			// btn stays -1 when the notice is already showing, so no second command is
            			// sent; a return of 0 posts message 56 with the voice task mode number,
            			// the same message the audio-source button posts with the playing mode.
            			if (!mTimerNoticeDlg.isShowing())
            				btn = mTimerNoticeDlg.showStopDialog(R.drawable.ongoing, R.drawable.navicon_timer_2, 
                                "", getText(R.string.timer_alarming_status).toString(), 
                                "","");
            			if (btn == 0 && mHbmsServiceHandler != null)
        					Message.obtain(mHbmsServiceHandler, 56, 
        							PageGuideView.TaskMode.voice.getTaskModeNo(), -100, sender)
        					.sendToTarget();
            			break;
            		case 4:	// event alarm
            			if (mEventNoticeDlg == null)
            				mEventNoticeDlg = new MessageBox(RtVoicePlayingActivity.this, 2);
            			int btn2 = -1;
            			if (!mEventNoticeDlg.isShowing())
            				btn2 = mEventNoticeDlg.showStopDialog(R.drawable.ongoing, R.drawable.navicon_phoneinfo_2, 
            						"", getText(R.string.event_alarming_status).toString(), "", "");
            			if (btn2 == 0 && mHbmsServiceHandler != null)
        					Message.obtain(mHbmsServiceHandler, 56, 
        							PageGuideView.TaskMode.voice.getTaskModeNo(), -100, sender).sendToTarget();
            			break;
            		// Music, line-in and FM playback each open their own page and pass
            		// is_initiative false, the same extra this activity reads into
            		// isPassiveSetupRTVoice in onCreate.
            		case 0: {	// music playback
            			Intent intent = new Intent(RtVoicePlayingActivity.this, PlayingActivity.class);
            			intent.putExtra("is_initiative", false);
            			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            			startActivity(intent);
            			break;
            		}
            		case 1: {	// line-in playback
            			Intent lineinIntent = new Intent(RtVoicePlayingActivity.this, LineinPlayingActivity.class);
            			lineinIntent.putExtra("is_initiative", false);
            			lineinIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            			startActivity(lineinIntent);
            			break;
            		}
            		case 5: {	// fm playback
            			Intent fmIntent = new Intent(RtVoicePlayingActivity.this, FmPlayingActivity.class);
            			fmIntent.putExtra("is_initiative", false);
            			fmIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            			startActivity(fmIntent);
            			break;
            		}
            		case 2:	// real-time voice
            			Misc.d("rt_voice", "" + play_status);
            			// With status 0, the cases are: not recording and not passive shows
            			// talking without commands, not recording and passive shows stopped and
            			// sends stop commands, recording and passive shows talking. Recording
            			// without passive changes nothing. Status 1 or 2 resets the views and
            			// sends stop commands only if recording.
            			if (play_status == 0) {
            				if (!isStartRecording && !isPassiveSetupRTVoice)
            					switchRtVoiceplayingStatus(true, false);
            				if (!isStartRecording && isPassiveSetupRTVoice)
            					switchRtVoiceplayingStatus(false, true);
            				if (isStartRecording && isPassiveSetupRTVoice)
            					switchRtVoiceplayingStatus(true, false);
            			} else if (play_status == 1 || play_status == 2) {
            				if (isStartRecording) {
            					switchRtVoiceplayingStatus(false, true);
            					isStartRecording = false;
            				} else
            					switchRtVoiceplayingStatus(false, false);
            			}
            			break;
            		default:
                    	break;
            		}
            		break;
            	case 52:	// recording start / stop result
            	{
            		// arg1 is the result (0 started, 1 stopped) and arg2 is a source id passed on
            		// to the online play command.
            		final int ret = msg.arg1;
            		final int src_id = msg.arg2;
            		if (ret == 0) {
        				Device local_server = DeviceManager.getDeviceByID(
        						DeviceManager.getHbmshService().getLocalDeviceMacAddress(), 
        						DeviceType.MusicServer);
        				// The play command goes out once per session: isRtVoiceStartCmdSend
        				// latches true, and only the talk button or a stop result clears it.
        				// Without a local server no command is sent and no tick starts, but
        				// isStartRecording still becomes true.
        				if (!isGroupPlaying && mHbmsServiceHandler != null &&
        						curDevice != null && !isRtVoiceStartCmdSend) {
        					if (local_server != null) {
        						// The command carries the current device, the local server's IP,
        						// port 5001 and the source id, and then the server's id as its
        						// MAC.
        						RtOnLineScrPlayCmd cmd = new RtOnLineScrPlayCmd(curDevice, local_server.getDeviceIp(), 
            							5001, src_id);
        						cmd.setMac(local_server.getDeviceId());
        						Message.obtain(mHbmsServiceHandler, 53, cmd)
        						.sendToTarget();
        						// The first tick is due one second after the play command; each
        						// tick reschedules the next while recording lasts.
        						mUiHandler.sendMessageDelayed(Message.obtain(mUiHandler, MSG_UPDATE_RECORDING_TIME), 1000);
        						isRtVoiceStartCmdSend = true;
        					}
        				}
        				isStartRecording = true;
            		} else if (1 == ret) {
            			// On a stop result the pending tick is cancelled and the flags are cleared
            			// so the next start resends the play command; then the device is told to
            			// stop playing (53 with arg1 1).
            			mUiHandler.removeMessages(MSG_UPDATE_RECORDING_TIME);
            			isStartRecording = false;
            			isRtVoiceStartCmdSend = false;
            			if (curDevice != null)
            				Message.obtain(mHbmsServiceHandler, 53, 1, -100, curDevice).sendToTarget();
            		}
            	}
            		break;
            	case MSG_UPDATE_RECORDING_TIME:
            		// The count is in seconds; 125 ticks gives minute 2, second 5, shown as
            		// "02'05\"". Minutes are not wrapped at 60, so 3725 shows "62'05\"".
            		mRecordTotalTime++;
            		final int second_i = mRecordTotalTime % 60;
    				final int minute_i = mRecordTotalTime / 60;
    				final int hour_i = mRecordTotalTime / 3600;
    				final DecimalFormat format = new DecimalFormat("00");
    				if (isStartRecording) {
    					// Inside the handler, this is mUiHandler itself, so the tick re-posts to
    					// the same queue that removeMessages clears.
    					sendMessageDelayed(Message.obtain(this, MSG_UPDATE_RECORDING_TIME), 1000);
		        		if (mRtVoiceTimingView != null)
		        			mRtVoiceTimingView.setText(format.format(minute_i) 
			        				+ "'" + format.format(second_i) + "\"");
    				} else {
    					// If recording stopped between ticks, the views are reset here without
    					// commands, which also ends the tick chain.
    					switchRtVoiceplayingStatus(false, false);
    				}
            		break;
            	case 57:	// device offline
            		Object tmp_dev = msg.obj;
            		// && binds tighter than ||, so the notice shows when the offline device is the
            		// current one or when the current device no longer exists in the manager.
            		if (curDevice != null && curDevice.equals(tmp_dev)
            				|| (curDevice != null && !DeviceManager.isDeviceExist(curDevice))) {
            			// The "$" in the string resource is replaced by the device's name.
            			String message = getString(R.string.player_offline_tip).replace(
        						"$", curDevice.getDeviceName());
        				MessageBox dlg = new MessageBox(RtVoicePlayingActivity.this, 1);
        				int ret = dlg.showYesDialog(message, R.drawable.notice);
        				// Only a return of 0 from the dialog leaves the page, bringing the main
        				// page forward and finishing this one.
        				if (ret == 0) {
        					Intent intent = new Intent(RtVoicePlayingActivity.this, MainActivity.class);
        					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        					startActivity(intent);
        					finish();
        				}
            		}
        			break;
            	case 64:	// device locked by another client
            		Object isLocked = msg.obj;
            		// It acts only when the lock notice is for the current device and that device
            		// is not locked by this client; then it falls through to case 1300.
            		if (isLocked == null || !curDevice.equals(isLocked)
            				|| curDevice.isLockedBySelf())
            			break;
            		// falls through
            	case 1300:	// return to launcher page
            		Intent intent = new Intent(RtVoicePlayingActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startActivity(intent);
					finish();
            		break;
            	default:
                    break;
            	}           	
        	}
        };
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The handler already exists from the constructor; both fields are set before
		// super.onCreate is called.
		mActivity = this;
		mActivityHandler = mUiHandler;
        super.onCreate(savedInstanceState);
        if (HbmsApplication.orientationLock)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		else 
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        Misc.v("lifetime", "RtVoicePlayingActivity onCreate");
        // The Android window feature has to be requested before setContentView or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rtvoice_playing);
        curDevice = DeviceManager.curDevice;
        final Intent intent = getIntent();
        // A missing extra counts as false, so a plain launch is not treated as passive.
        isPassiveSetupRTVoice = intent.getBooleanExtra("is_initiative", false);
        
    	initView();
    }
	
	private void initView() {
    	View mHomeView = findViewById(R.id.playing_music_list_imgvw_home);
    	mHomeView.setOnClickListener(this);
    	View mPlayingView = findViewById(R.id.playing_music_list_imgvw_audio_source);
    	mPlayingView.setOnClickListener(this);
    	mPageGuideView = (PageGuideView)findViewById(R.id.page_guide_view);
    	if (curDevice != null)
    		mPageGuideView.setDeviceName(curDevice.getDeviceName());
    	View mRootView = findViewById(R.id.rtvoice_page);
    	// If the page menu was open, a touch on the background closes it and returns false (not
    	// consumed); otherwise the touch is consumed.
    	mRootView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isClose = true;
				if(!mPageGuideView.isItemMenuClosed()) {
					mPageGuideView.closeItemContainer();
					isClose = false;
				}
				return isClose;
			}
		});
    	
    	mRtVoiceStatusView = (ImageView)findViewById(R.id.rt_play_bt);
    	mRtVoiceCntView = findViewById(R.id.rt_play_mask_bt);
    	// The mask view keeps its own "st"/"sp" tag for onClick; it starts as null, so the first
    	// click takes the start branch.
    	mRtVoiceCntView.setOnClickListener(this);
        
        fmBtView = (Button) findViewById(R.id.playing_bar_cnt_imgvw_snd);
        fmBtView.setOnClickListener(this);
        
        mMicStatusView = (ImageView)findViewById(R.id.rt_misc_state_label);
        mRtOpTipStatusView = (TextView)findViewById(R.id.rt_state_lebel);
        mRtVoiceTimingView = (TextView)findViewById(R.id.rt_timing_status_view);
        
        mVolumeCntView = (VolumeContolView)findViewById(R.id.playing_bar_cnt_volume_pan);
    }
    
    private void showFmDlg() {
        fmDialog = new Dialog(this, android.R.style.Theme_Dialog);
        fmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fmDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        Window window = fmDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.main_pop_menu_anim);
        fmDialog.setCanceledOnTouchOutside(false);
        fmDialog.setContentView(R.layout.fm_dlg);
        // Dialog key events are forwarded to the activity's onKeyDown, so keys behave as they do
        // on the page.
        fmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return onKeyDown(keyCode, event);
            }
        });

        mFmLaunchNumberView = (EditText) fmDialog.findViewById(R.id.fm_launching_hz);
        mFmLaunchNumberView.clearFocus();
        mFmLuancerStatus = fmDialog.findViewById(R.id.fm_start_stop);
        // The switch starts from the last reported status; the query that onClick sends before
        // opening can update it once the answer arrives.
        if (isFmReceivedStart) {
        	mFmLuancerStatus.setTag("st");
        	mFmLuancerStatus.setBackgroundResource(R.drawable.popmin_switchg);
        } else {
        	mFmLuancerStatus.setTag("sp");
        	mFmLuancerStatus.setBackgroundResource(R.drawable.popmin_switchw);
        }
        fm_hz_lock = fmDialog.findViewById(R.id.fm_mz_lock);
		// The lock button always opens in the recommend state, until a status 2 report marks it
		// locked.
		fm_hz_lock.setTag("rb");
        View startView = fmDialog.findViewById(R.id.start_tv);
        startView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	Object fm_svc_status = mFmLuancerStatus.getTag();
				// Start acts only from the stopped "sp" tag; empty or non-numeric text fails
				// parseFloat and shows the empty-frequency toast.
				if (fm_svc_status != null && fm_svc_status.equals("sp")) {
	            	String hz_str = mFmLaunchNumberView.getText().toString();
	            	float fm_mhz;
	            	try {
	            		fm_mhz = Float.parseFloat(hz_str);
	            	} catch (NumberFormatException e) {
	            		UiTools.ShowToast(RtVoicePlayingActivity.this, R.string.empty_hz);
	            		return;
	            	}
					mFmLuancerStatus.setBackgroundResource(R.drawable.popmin_switchg);
	            	mFmLuancerStatus.setTag("st");
	            	isFMStart = true;
	            	if (curDevice != null && mHbmsServiceHandler != null) {
	        			// MHz text becomes hundredths, so "87.5" gives 8750. Empty or
	        			// non-numeric text was rejected above.
	        			int fm_num = Math.round(fm_mhz * 100);
	        			// The payload is status 1 followed by the frequency as a little-endian
	        			// unsigned short: 87.5 gives 8750 = 0x222E, so {1, 0x2E, 0x22}.
	        			PropertySettingCmd cmd = new PropertySettingCmd(curDevice, 
	        					15, 
	        					Tools.mergeTwoBytesArrays(new byte[] {1}, LittleEndianUtils.ushortToBytes(fm_num)));
	        			// Message 43 carries property setting commands, and 41 carries property
	        			// inquiries.
	        			Message.obtain(mHbmsServiceHandler, 43, 
	        					cmd).sendToTarget();
	        		}
					fmBtView.setBackgroundResource(R.drawable.control_fm_3);
            		// The button shows the text exactly as typed, so "87.50" reads "87.50\nMHZ"
            		// until a device report rewrites it as "87.5".
            		fmBtView.setText(hz_str + "\nMHZ");
				}
            }
        });

        View stopView = fmDialog.findViewById(R.id.stop_tv);
        stopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Object fm_svc_status = mFmLuancerStatus.getTag();
            	// Stop acts only from the started "st" tag; it resets the lock to recommend,
            	// disables input and sends a single zero byte as the status, with no frequency.
            	if (fm_svc_status != null && fm_svc_status.equals("st")) {	// start status
            		fm_hz_lock.setTag("rb");
            		fm_hz_lock.setBackgroundResource(R.drawable.popmin_bnt_w);
					((Button)fm_hz_lock).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
					((Button)fm_hz_lock).setText(R.string.recommend);
            		mFmLaunchNumberView.setEnabled(false);
            		mFmLuancerStatus.setBackgroundResource(R.drawable.popmin_switchw);
					mFmLuancerStatus.setTag("sp");
					isFMStart = false;
					if (curDevice != null && mHbmsServiceHandler != null) {
	        			PropertySettingCmd cmd = new PropertySettingCmd(curDevice, 
	        					15, new byte[1]);
	        			Message.obtain(mHbmsServiceHandler, 43, 
	        					cmd).sendToTarget();
	        		}
	            	fmBtView.setBackgroundResource(R.drawable.fm_pl_bt_bg);
	            	fmBtView.setText("");
					// The number resets to "0.0" and the launcher button loses its text; that
					// empty text is what marks FM as not running elsewhere.
					mFmLaunchNumberView.setText("0.0");
            	}
            }
        });

        View cancelBt = fmDialog.findViewById(R.id.fm_bt_return);
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	String btStr = fmBtView.getText().toString();
            	// Empty button text means no frequency is running, so closing restores the idle
            	// icon that onClick swapped for control_fm_2.
            	if (TextUtils.isEmpty(btStr)) {
            		fmBtView.setBackgroundResource(R.drawable.control_fm_1);
            	}
            	fmDialog.cancel();
            }
        });
        
        fm_hz_lock.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Lock clicks are ignored while the launcher is stopped.
				if (mFmLuancerStatus.getTag().equals("sp")) //stop
					return;
				if ("rb".equals(v.getTag())) {		// lock it
					String hz_str = mFmLaunchNumberView.getText().toString();
					if (TextUtils.isEmpty(hz_str)) {
						UiTools.ShowToast(RtVoicePlayingActivity.this, R.string.empty_hz);
						return;
					}
					// Text becomes hundredths, so the accepted range is 76.00 to 108.00 MHz;
					// "108.05" gives 10805 and is rejected with a toast.
					int fm_num = Math.round(Float.parseFloat(hz_str) * 100);
					if (fm_num < 7600 || fm_num > 10800) {
						UiTools.ShowToast(RtVoicePlayingActivity.this, R.string.exceed_hz_range);
						return;
					}
					v.setTag("lk");
					fm_hz_lock.setBackgroundResource(R.drawable.popmin_bnt_g);
					((Button)fm_hz_lock).setTextColor(getResources().getColor(R.color.hbms_font_color));
					((Button)fm_hz_lock).setText(R.string.locked);
					if (curDevice != null && mHbmsServiceHandler != null) {
	        			PropertySettingCmd cmd = new PropertySettingCmd(curDevice, 
	        					15, 
	        					Tools.mergeTwoBytesArrays(new byte[] {2}, LittleEndianUtils.ushortToBytes(fm_num)));
	        			Message.obtain(mHbmsServiceHandler, 43, 
	        					cmd).sendToTarget();
	        		}
				} else {
					// Unlocking sends status 3 with frequency 0, whatever the text field holds.
					v.setTag("rb");		// recommend
					fm_hz_lock.setBackgroundResource(R.drawable.popmin_bnt_w);
					((Button)fm_hz_lock).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
					((Button)fm_hz_lock).setText(R.string.recommend);
					String hz_str = mFmLaunchNumberView.getText().toString();
					if (curDevice != null && mHbmsServiceHandler != null) {
						PropertySettingCmd cmd = new PropertySettingCmd(curDevice, 
	        					15, 
	        					Tools.mergeTwoBytesArrays(new byte[] {3}, LittleEndianUtils.ushortToBytes(0)));
	        			Message.obtain(mHbmsServiceHandler, 43, 
	        					cmd).sendToTarget();
	        		}
				}
			}
		});
        fmDialog.show();
    }

    @Override
    public void onClick(View view) {
    	switch (view.getId()) {
        // The home button brings the main page forward without finishing this one.
        case R.id.playing_music_list_imgvw_home:
        	final Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);
        	break;
        case R.id.playing_music_list_imgvw_audio_source:	// switch to playing task
        	final Intent intent_playing = new Intent(this, PlayingActivity.class);
        	intent_playing.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			// The audio-source button posts message 56 with the playing task mode number for the
			// current device.
			if (curDevice != null && mHbmsServiceHandler != null)
				Message.obtain(mHbmsServiceHandler, 56, 
						PageGuideView.TaskMode.playing.getTaskModeNo(), -100, curDevice).sendToTarget();
        	break;
        case R.id.playing_bar_cnt_imgvw_snd:
        	String btStr = ((Button)view).getText().toString();
        	// Empty text means FM is not running, so the button shows its pressed-idle icon while
        	// the dialog is open.
        	if (btStr.length() == 0)
        		view.setBackgroundResource(R.drawable.control_fm_2);
        	if (mHbmsServiceHandler != null && curDevice != null) {
				// Asks for property 15 so the dialog's switch, lock and number follow the device
				// once the answer comes back.
				PropertyInqCmd cmd = new PropertyInqCmd(curDevice, new int[] {15});
				Message.obtain(mHbmsServiceHandler, 41, cmd).sendToTarget();
			}
			if(!mPageGuideView.isItemMenuClosed())
				mPageGuideView.closeItemContainer();
            showFmDlg();
        	break;
        case R.id.rt_play_mask_bt:
        	// Any click on the talk button also closes the page menu first.
        	onParentClick(view);
        	final Object status = view.getTag();
        	// For "st", talking was started here: the stop commands are sent, the tick is
        	// cancelled and the counter is reset.
        	if ("st".equals(status)) {	// should stop real time voice playing.
        		switchRtVoiceplayingStatus(false, true);
        		mUiHandler.removeMessages(MSG_UPDATE_RECORDING_TIME);
        		view.setTag("sp");
        		mRecordTotalTime = 0;
        		isRtVoicePlaying = false;
        		isPassiveSetupRTVoice = false;
        	} else {
        		// Starting sends the recording start (51 with arg1 0) to the local server and
        		// clears isRtVoiceStartCmdSend, so the next success result sends the play command
        		// once.
        		switchRtVoiceplayingStatus(true, true);
        		view.setTag("st");
        		isRtVoiceStartCmdSend = false;
        		isRtVoicePlaying = true;
        		isPassiveSetupRTVoice = true;
        	}
        	break;
        }
    }
    
    public void onParentClick(View view) {
    	if (mPageGuideView != null)
    		mPageGuideView.closeItemContainer();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Paused here and resumed in onResume, so the volume view's work runs only while the page
    	// is visible.
    	mVolumeCntView.pause();
    	Misc.v("lifetime", "RtVoicePlayingActivity onPause");
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		Misc.v("lifetime", "RtVoicePlayingActivity onDestroy");
		// release recording resource.
		stopRecordingProcess();
		// Dismissed here so the dialog's window does not outlive the activity.
		if (fmDialog != null && fmDialog.isShowing())
			fmDialog.dismiss();
	}

	@Override
    public void onResume() {
        super.onResume();
        Misc.v("lifetime", "RtVoicePlayingActivity onResume");
		mPageGuideView.setCurrentTaskMode(PageGuideView.TaskMode.voice);
		mHbmsService = DeviceManager.getHbmshService();
		((HbmsApplication)getApplication()).set_activity_handler(mUiHandler);
		if (mHbmsService != null) {
			mHbmsServiceHandler = mHbmsService.getHbmsServiceTaskHandler();
			mHbmsService.set_activity_handler(mUiHandler);
		}
		if (mPageGuideView != null)
			mPageGuideView.freeViewResource();
		// Set last, so no queued message is handled before the service handler is in place.
		isViewShown = true;
		mVolumeCntView.resume();
    }
    
    private void dispatchPropertyInqiryCmd() {
    	if (mHbmsServiceHandler != null && curDevice != null) {
			// Asks for properties 3, 12 and 15; the handler's message 42 updates views for 3 and
			// 15.
			PropertyInqCmd cmd = new PropertyInqCmd(curDevice, new int [] {3, 12, 15} );
			Message.obtain(mHbmsServiceHandler, 41, cmd).sendToTarget();
		}
    }

	@Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        super.onWindowFocusChanged(hasFocus);
        // Runs every time the window regains focus, including after the FM dialog closes, so the
        // page state follows the device.
        if (hasWindowFocus()) {
        	dispatchPropertyInqiryCmd();
        	mPropertyCmdDispatched = true;
		}
 
      }
	
	@Override
	protected void onStop() {
		super.onStop();
		Misc.v("lifetime", "RtVoicePlayingActivity onStop");
		// Handler messages stop being processed from here on.
		isViewShown = false;
		// If still recording, the local server is told to stop recording (51 with arg1 1).
		// isStartRecording is left set, so onDestroy's stopRecordingProcess sends its own stop
		// commands.
		if (isStartRecording) {
			Device local_server = null;
			if (mHbmsService != null) {
				local_server = DeviceManager.getDeviceByID(mHbmsService.getLocalDeviceMacAddress(), 
						DeviceType.MusicServer);
			}
			if (local_server != null && mHbmsServiceHandler != null)
				Message.obtain(mHbmsServiceHandler, 51, 
	    				1, -100, local_server).sendToTarget();
		}
	}

	private void stopRecordingProcess() {
		Device local_server = null;
		if (mHbmsService != null) {
			local_server = DeviceManager.getDeviceByID(mHbmsService.getLocalDeviceMacAddress(), 
					DeviceType.MusicServer);
		}
		// The flag is cleared before the commands, so a second call sends nothing; the local
		// server stops recording and the device stops playing (53 with arg1 1).
		if (isStartRecording) {
			isStartRecording = false;
			if (mHbmsServiceHandler != null && local_server != null)
				Message.obtain(mHbmsServiceHandler, 51, 
		    				1, -100, local_server).sendToTarget();
			if (mHbmsServiceHandler != null && curDevice != null)
				Message.obtain(mHbmsServiceHandler, 53, 
		    				1, -100, curDevice).sendToTarget();
		}
	}

	/**
	 * Switches the voice views between talking and stopped state.
	 * @param status true for talking, false for stopped
	 * @param shouldSendCmd whether the matching recording / playing commands are sent
	 */
	private void switchRtVoiceplayingStatus(boolean status, boolean shouldSendCmd) {
		// The local server is looked up on each call by this phone's MAC among MusicServer
		// devices; if none is found, the views still change but no recording command is sent.
		Device local_server = null;
		if (mHbmsService != null) {
			local_server = DeviceManager.getDeviceByID(mHbmsService.getLocalDeviceMacAddress(), 
					DeviceType.MusicServer);
		}
		if (status) {
			mRtVoiceStatusView.setImageResource(R.drawable.voice_talk_bg);
			mRtVoiceStatusView.setTag("st");
			mMicStatusView.setImageResource(R.drawable.voice_talk_mic);
			mRtOpTipStatusView.setText(R.string.rt_voice_click_to_stop);
			// Starting only asks for recording (51 with arg1 0); the online play command follows
			// later from a success result in case 52.
			if (local_server != null && mHbmsServiceHandler != null && shouldSendCmd)
				Message.obtain(mHbmsServiceHandler, 51, 
	    				0, -100, local_server).sendToTarget();
		} else {
			// Stopping resets the counter, the recording flag and the pending tick, so a later
			// start counts from zero.
			mRecordTotalTime = 0;
			isStartRecording = false;
			mUiHandler.removeMessages(MSG_UPDATE_RECORDING_TIME);
			mRtVoiceStatusView.setImageResource(R.drawable.voice_stop_bg);
			mMicStatusView.setImageResource(R.drawable.voice_stop_mic);
			mRtOpTipStatusView.setText(R.string.rt_voice_click_to_start);
			mRtVoiceTimingView.setText("00'00\"");
			mRtVoiceStatusView.setTag("sp");
			// With commands on, the recording stop goes to the local server and then the play stop
			// goes to the current device.
			if (local_server != null && mHbmsServiceHandler != null && shouldSendCmd)
				Message.obtain(mHbmsServiceHandler, 51, 
	    				1, -100, local_server).sendToTarget();
			if (curDevice != null && mHbmsServiceHandler != null && shouldSendCmd)
				Message.obtain(mHbmsServiceHandler, 53, 
	    				1, -100, curDevice).sendToTarget();
		}
	}
}
