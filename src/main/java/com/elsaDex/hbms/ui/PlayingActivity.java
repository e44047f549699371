/*
 * Drives the music playback screen for one player device or a device group, showing the current
 * song, queue position, progress, loop mode and an FM transmitter dialog. Its state comes from
 * DeviceManager's static maps: the current device, the per-device and per-group playing status,
 * and the song queues. mUiHandler receives event messages and turns them into view updates.
 * Commands go out as Message objects posted to the service task handler, and that handler stays
 * null until onResume fetches it, so any command built before that is dropped. updatePlayingStatus
 * is the single place that renders a PlayingStatus onto the views.
 */
package com.elsaDex.hbms.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.datapersist.DatabaseTools;
import com.elsaDex.hbms.protocol.utils.GetAlbumPictureCmd;
import com.elsaDex.hbms.protocol.utils.GroupMisc;
import com.elsaDex.hbms.protocol.utils.LittleEndianUtils;
import com.elsaDex.hbms.protocol.utils.PlayingControlCmd;
import com.elsaDex.hbms.protocol.utils.PlayingMode;
import com.elsaDex.hbms.protocol.utils.PlayingMode.Mode;
import com.elsaDex.hbms.protocol.utils.PlayingMode.PlayingAction;
import com.elsaDex.hbms.protocol.utils.PropertyInqCmd;
import com.elsaDex.hbms.protocol.utils.PropertySettingCmd;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.hbms.ui.dlg.MessageBox;
import com.elsaDex.hbms.ui.utils.PlayingStatus;
import com.elsaDex.hbms.ui.utils.PlayingStatus.Status;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.hbms.ui.utils.UiTools;
import com.elsaDex.hbms.ui.view.PageGuideView;
import com.elsaDex.hbms.ui.view.PageGuideView.TaskMode;
import com.elsaDex.hbms.ui.view.RotateView;
import com.elsaDex.hbms.ui.view.VolumeContolView;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Acts as the volume control's shake listener, so a shake down or up is replayed as a click on the
 * next or previous button.
 */
public class PlayingActivity extends BaseActivity implements
		VolumeContolView.onShakeDownUpListener {

	private final String TAG = "PlayingActivity";
	/**
	 * Formats FM frequencies to one decimal place with a US locale, so the separator is always a
	 * dot and Float.parseFloat can read the text back; for example, 9850 hundredths becomes
	 * "98.5".
	 */
	private final DecimalFormat NUMBER_DECIMAL = new DecimalFormat("0.0", new java.text.DecimalFormatSymbols(java.util.Locale.US));

	private RotateView mImageViewPlayingDisk = null;
	private ImageView mCulPlayingAlbumPic;

	private View mCurPlayingListBt;
	private View mHomeBt;
	private View mMusicSourceBt;

	private View fm_hz_lock;
	private View mFmLuancerStatus;
	private EditText mFmLaunchNumberView;
	private Dialog fmDialog;
	private TextView mSongDuritionStartTime;
	private TextView mSongDuritionEndTime;

	private Button fmBtView;
	private Button nextView;
	private Button previousView;
	private Button stopView;
	private Button randomView;

	private TextView mNowTotalSongCount;
	private TextView mNowplayingSongName;
	private TextView mNowplayingSongArtist;

	private PageGuideView mPageGuideView;
	private VolumeContolView volumeCnt;
	private DeviceType mServiceType;
	private SeekBar playingProgressBar;
	private int curScreenWidth = -1;

	private HbmsApplication mHbmsApp;
	private HbmsService mHbmsService;
	private Animation rotateAnim = null;
	private Device mCurPlayingDevice;
	private String mDeviceID;
	/**
	 * Makes the queue request (message 8) go out at most once per activity instance; onResume sets
	 * it even when the service handler was null.
	 */
	private boolean isPlayQueueCmdSend = false;
	/**
	 * Points at the shared status object held in DeviceManager's maps, so the local edits made by
	 * the stop, next and previous handlers change that shared entry.
	 */
	private PlayingStatus curPlayingStatus;
	private boolean isPlaying = false;
	/**
	 * Size of the current song queue; zero disables the transport buttons and makes next, previous
	 * and stop return early.
	 */
	private int mQueueLengthCount = 0;

	/**
	 * Task handler of the service; it is null until onResume, and every outgoing command checks it
	 * first.
	 */
	private Handler mHbmsServiceHandler;

	private boolean isVisual = false;
	private boolean isGroupPlaying = false;
	private GroupMisc mCurentGpMisc = null;

	private boolean isPropertySend = false;
	private boolean isFMStart = true;
	/**
	 * Last FM on/off state reported through property 15; showFmDlg uses it to draw the switch when
	 * the dialog opens.
	 */
	private boolean isFmReceivedStart = false;
	
	/**
	 * Created lazily and reused, so each alarm notice shows at most once at a time;
	 * updatePlayingStatus and onDestroy dismiss them.
	 */
	private MessageBox mTimerNoticeDlg = null;
	private MessageBox mEventNoticeDlg = null;

	/**
	 * Timestamp shared by next and previous for their 500 ms click debounce.
	 */
	private long lastSwitchSongTime = 0;
	/**
	 * Handles event messages from the application and the service; msg.what picks the event and
	 * msg.obj usually carries the Device it concerns.
	 */
	private Handler mUiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Because && binds tighter than ||, this fires when the offline device is the current
			// one or when the current device is no longer known to DeviceManager.
			case 57: {// device offline
				Object obj = msg.obj;
				if (mCurPlayingDevice != null && mCurPlayingDevice.equals(obj)
						|| mCurPlayingDevice != null
						&& !DeviceManager.isDeviceExist(mCurPlayingDevice)) {
					String tip = getString(R.string.player_offline_tip).replace(
							"$", mCurPlayingDevice.getDeviceName());
					MessageBox msgBox = new MessageBox(PlayingActivity.this, 1);
					// Navigation home and finish happen only when the dialog returns 0.
					if (msgBox.showYesDialog(tip, R.drawable.notice) == 0) {
						Intent intent = new Intent(PlayingActivity.this,
								MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						startActivity(intent);
						finish();
					}
				}
			}
				break;
			// Refreshes the "index/count" text for the current device only; if the queue for the
			// device is missing, mQueueLengthCount keeps its previous value.
			case 9: {// playing queue update
				Object object = msg.obj;
				Device dev = null;
				if (object != null) {
					if (object instanceof Device) {
						dev = (Device) object;
					}

					if (dev.equals(mCurPlayingDevice)) {
						ArrayList<SongQueueItem> queueItems = DeviceManager.mAllSongQueue
								.get(dev);
						if (queueItems != null) {
							mQueueLengthCount = queueItems.size();
							if (curPlayingStatus != null) {
								mNowTotalSongCount.setText(""
										+ curPlayingStatus.curPlayingIndex
										+ "/" + mQueueLengthCount);
							}

						}
						// An empty queue resets every playback view to its idle state and disables
						// the transport buttons.
						if (mQueueLengthCount == 0) {
							mNowplayingSongName.setText("");
							mNowplayingSongArtist.setText("");
							mNowTotalSongCount.setText("0/0");
							mSongDuritionStartTime.setText("00:00");
							mSongDuritionEndTime.setText("00:00");
							playingProgressBar.setProgress(0);
							mImageViewPlayingDisk.stopRotate();
							mCulPlayingAlbumPic
									.setImageResource(R.drawable.player_album_0);
							changeButtonEnableState(false);
						} else {
							changeButtonEnableState(true);
						}
					}
				}
			}
				break;
			case 15:
			// msg.obj is either a Device, whose status is read from curPlayingStatusMap, or an
			// Integer group id, whose status is read from curGroupPlayingStatusMap; a status for
			// some other device returns early.
			case 16: {// playing status update
				Object object = msg.obj;
				Device dev = null;
				int gpID = -1;
				boolean resultFlag = false;
				if (object != null) {
					if (object instanceof Device) {
						dev = (Device) object;
						resultFlag = true;
						if (!dev.equals(mCurPlayingDevice)) {
							return;
						}
					}
					if (object instanceof Integer) {
						gpID = (Integer) object;
						resultFlag = false;
					}
				}
				if(resultFlag )
					curPlayingStatus = DeviceManager.curPlayingStatusMap.get(dev);
				else
					curPlayingStatus = DeviceManager.curGroupPlayingStatusMap.get(gpID);
				if(mCurPlayingDevice != null && mCurPlayingDevice.equals(dev))
					updatePlayingStatus(curPlayingStatus);
			}
				break;
			// Ignored unless it concerns the current device and that device is not locked by this
			// client; otherwise control falls into the return-to-main case below.
			case 64: {
				Object device = msg.obj;
				if (device == null || mCurPlayingDevice == null || !mCurPlayingDevice.equals(device)
						|| mCurPlayingDevice.isLockedBySelf()) {
					return;
				}
			}
				// falls through: go back to the main page
			case 1300: {
				Intent intent = new Intent(PlayingActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(intent);
				finish();
			}
				break;
			// Logs the attached string at both verbose and info level.
			case 10000: {// debug info
				Object hbmsObject = msg.obj;
				String strInfo = null;
				if (hbmsObject != null) {
					strInfo = (String) hbmsObject;
					Misc.v(TAG, strInfo);
				}
				Misc.i(TAG, strInfo);
				break;
			}

			// Only the current device's work mode matters. Mode 0 re-enables the playback
			// controls; modes 1, 2 and 5 start other playing screens without finishing this one;
			// modes 3 and 4 raise the alarm notice.
			case 55: {// work mode
				Object modeObject = msg.obj;
				int workMode = msg.arg1;
				int icmSessionID = msg.arg2;
				Misc.d("taskmode", workMode + ":" + icmSessionID);
				if (modeObject != null && modeObject instanceof Device) {
					if (mCurPlayingDevice != null && mCurPlayingDevice.equals(modeObject)) {
						switch (workMode) {
						case 0:// music playing
							shieldPlaingModeUI(true);
							break;

						case 1: {// line-in playing
							Intent intent = new Intent(PlayingActivity.this,
									LineinPlayingActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							startActivity(intent);
						}
							break;
						case 2: {// real-time voice
							Intent intent = new Intent(PlayingActivity.this,
									RtVoicePlayingActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							startActivity(intent);
						}
							break;
						case 3: {// timer alarm
							
							// The notice is shown only when it is not already up; otherwise iClick
							// stays -1 and nothing is sent.
							if(null == mTimerNoticeDlg){
								mTimerNoticeDlg = new MessageBox(PlayingActivity.this, 2);
							}
							int iClick = -1;
							if(false == mTimerNoticeDlg.isShowing())
							    iClick = mTimerNoticeDlg.showStopDialog(R.drawable.ongoing, R.drawable.navicon_timer_2, "",
							           getText(R.string.timer_alarming_status).toString(), "",
							           "");
							 // A result of 0 posts message 56 to the service, carrying the playing
							 // task-mode number and the device.
							 if(iClick == 0){
								 if (mHbmsServiceHandler != null) {
										Message.obtain(
												mHbmsServiceHandler,
												56,
												TaskMode.playing.getTaskModeNo(), -100, modeObject).sendToTarget();
							        }
							  }
						}
							break;
						case 4:{// event alarm
							
							if(null == mEventNoticeDlg){
								mEventNoticeDlg = new MessageBox(PlayingActivity.this, 2);
							}
							int iClick = -1;
							// Same flow as the timer alarm, with the event icon and text.
							if(false == mEventNoticeDlg.isShowing()){
							    iClick = mEventNoticeDlg.showStopDialog(R.drawable.ongoing, R.drawable.navicon_phoneinfo_2, "",
							           getText(R.string.event_alarming_status).toString(), "",
							           "");
							}
							 if(iClick == 0){
								 if (mHbmsServiceHandler != null) {
										Message.obtain(
												mHbmsServiceHandler,
												56,
												TaskMode.playing.getTaskModeNo(), -100, modeObject).sendToTarget();
							        }
							  }
						}
						     break;
						case 5: {// FM playing
							Intent intent = new Intent(PlayingActivity.this,
									FmPlayingActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							startActivity(intent);
						}
							break;
						}
					}
				}
			}
				break;

			// arg1 is the property key, and the value bytes are read back from the device that
			// sent the update.
			case 42: {// device property update
				int pros_key = msg.arg1;
				Object proObject = msg.obj;
				Device mProDevice = null;
				byte[] value = null;
				if (proObject != null && proObject instanceof Device) {
					mProDevice = (Device) proObject;
					value = mProDevice.getPropBykey(pros_key);
				}
				switch (pros_key) {
				case 3: {// volume
					if (value != null && value.length != 0) {
						// The volume is the first byte of the value.
						volumeCnt.setCurrentVolume(value[0]);
					}
				}
					break;
				case 15: {// FM launcher
					if (value == null) {
						return;
					}
					// Byte 0 is the FM mode: 0 marks the switch as stopped, 1 started, 2 started
					// and locked, and 3 started with the lock button back on "recommend". The
					// dialog views are null-checked because they exist only after showFmDlg has
					// run.
					int fmModeVal = value[0];
					if (fmModeVal == 0) {
						if (mFmLuancerStatus != null) {
							mFmLuancerStatus
									.setBackgroundResource(R.drawable.popmin_switchw);
							mFmLuancerStatus.setTag("sp");
						}
						isFmReceivedStart = false;
						if (fmBtView != null) {
							fmBtView.setText("");
							fmBtView.setBackgroundResource(R.drawable.fm_pl_bt_bg);
						}
						if (mFmLaunchNumberView != null) {
							mFmLaunchNumberView.setEnabled(false);
						}

					} else if (fmModeVal == 1) {
						if (mFmLuancerStatus != null) {
							mFmLuancerStatus
									.setBackgroundResource(R.drawable.popmin_switchg);
							mFmLuancerStatus.setTag("st");

						}
						isFmReceivedStart = true;
					} else if (fmModeVal == 2) {
						if (mFmLuancerStatus != null) {
							mFmLuancerStatus
									.setBackgroundResource(R.drawable.popmin_switchg);
							mFmLuancerStatus.setTag("st");
						}
						if (fm_hz_lock != null) {
							fm_hz_lock.setTag("lk");
							fm_hz_lock
									.setBackgroundResource(R.drawable.popmin_bnt_g);
							((Button) fm_hz_lock).setTextColor(getResources()
									.getColor(R.color.hbms_font_color));
							((Button) fm_hz_lock).setText(R.string.locked);
						}
						isFmReceivedStart = true;
					} else if (fmModeVal == 3) {
						if (mFmLuancerStatus != null) {
							mFmLuancerStatus
									.setBackgroundResource(R.drawable.popmin_switchg);
							mFmLuancerStatus.setTag("st");

						}

						if (fm_hz_lock != null) {
							fm_hz_lock.setTag("rb");
							fm_hz_lock
									.setBackgroundResource(R.drawable.popmin_bnt_w);
							((Button) fm_hz_lock).setTextColor(getResources()
									.getColor(R.color.hbms_second_font_color));
							((Button) fm_hz_lock).setText(R.string.recommend);
						}
						isFmReceivedStart = true;
					}
					if (fmModeVal == 1 || fmModeVal == 2 || fmModeVal == 3) {
						// When three bytes are present, bytes 1 and 2 hold a little-endian
						// unsigned frequency in hundredths; for example, {1, 0x7A, 0x26} gives
						// 9850, which shows as "98.5" in the dialog and "98.5\nMHZ" on the button.
						if (value.length == 3) {
							int laucherHz = LittleEndianUtils
									.bytesToUshort(value, 1);

							if (mFmLaunchNumberView != null) {
								mFmLaunchNumberView.setText(""
										+ NUMBER_DECIMAL.format((laucherHz / 100f)));
							}
							if (fmBtView != null) {
								fmBtView.setBackgroundResource(R.drawable.control_fm_3);
								fmBtView.setText(NUMBER_DECIMAL
										.format((laucherHz / 100f)) + "\nMHZ");
							}
						}

						// A locked frequency (mode 2) cannot be edited, while modes 1 and 3 allow
						// editing.
						if (mFmLaunchNumberView != null) {
							if (fmModeVal == 2) {
								mFmLaunchNumberView.setEnabled(false);
							} else {
								mFmLaunchNumberView.setEnabled(true);
							}
						}
					}
				}
					break;
			
				}
				break;
			}

			}
		}

	};

	/**
	 * Registers this activity and its handler with the base class before super.onCreate, and picks
	 * a locked or sensor orientation from the application flag. The inquiry at the end of onCreate
	 * needs mHbmsServiceHandler, which is first set in onResume; the inquiry that actually goes
	 * out comes from onWindowFocusChanged.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		mActivity = this;
		mActivityHandler = mUiHandler;

		if(HbmsApplication.orientationLock){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		super.onCreate(savedInstanceState);

		Misc.v("lifetime", "PlayingActivity: onCreate Method call.");
		// request no title view...
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playing_bk);
		mHbmsApp = (HbmsApplication) getApplication();
		Intent intent = getIntent();
		isGroupPlaying = intent.getBooleanExtra("group_play", false);

		
		this.mCurPlayingDevice =  DeviceManager.curDevice;
		if(null != this.mCurPlayingDevice)
			this.mServiceType = this.mCurPlayingDevice.getDeviceType();
		if (isGroupPlaying) {
		    // In group mode the group descriptor is looked up by the current group id, cast to int
		    // for the map key.
		    this.mCurentGpMisc = DeviceManager.mGroupIdDeviceMap.get((int) DeviceManager.curGroupID);
		}
		this.curScreenWidth = PlayingActivity.this.getResources().getInteger(R.integer.screen_size);

		initTitleView();
		initBottomView();
		DispatchPropertyInquiryCmd();
	}

	/**
	 * Binds the header views and navigation buttons, then titles the page with the group name, the
	 * device name, or the device IP when the name is empty.
	 */
	private void initTitleView() {

		mImageViewPlayingDisk = (RotateView) findViewById(R.id.playing_tv_music_imgvw_disc);
		mCulPlayingAlbumPic = (ImageView) findViewById(R.id.playing_tv_music_imgvw_album);

		mCurPlayingListBt = findViewById(R.id.playing_misc_cnt_imgvw_playlist);
		mCurPlayingListBt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(PlayingActivity.this,
						PlayingMusicListActivity.class);
				// NO_HISTORY keeps the queue list screen off the back stack once the user leaves
				// it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				intent.putExtra("group_play", isGroupPlaying);
				startActivity(intent);
			}
		});

		mHomeBt = (View) findViewById(R.id.playing_status_control_title_imgvw_home);
		mHomeBt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(PlayingActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(intent);
			}
		});

		mMusicSourceBt = (View) findViewById(R.id.playing_status_control_title_imgvw_music_source);
		mMusicSourceBt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(PlayingActivity.this,
						MusicSourceMngActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(intent);
			}
		});

		mPageGuideView = (PageGuideView) findViewById(R.id.page_guide_view);

		
		View pageView = (View) findViewById(R.id.playing_page);
		
		// A touch anywhere on the page closes the guide menu if it is open, and the event is
		// always consumed.
		pageView.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				if (!mPageGuideView.isItemMenuClosed()) {
					mPageGuideView.closeItemContainer();
				}
				return true;
			}
		});
		

		if (isGroupPlaying) {
			if (null != this.mCurentGpMisc) {
				this.mPageGuideView.setDeviceName(mCurentGpMisc
						.getName());
			}

		} else {
			if (null != this.mCurPlayingDevice) {
				String deviceName = this.mCurPlayingDevice
						.getDeviceName();
				if (null != deviceName && deviceName.length() != 0) {
					mPageGuideView
							.setDeviceName(mCurPlayingDevice
									.getDeviceName());	
				} else {
					mPageGuideView
							.setDeviceName(mCurPlayingDevice
									.getDeviceIp());	
				}
			}
		}

		mNowTotalSongCount = (TextView) findViewById(R.id.playing_tv_music_playing_nowplaying_name);
		mNowplayingSongName = (TextView) findViewById(R.id.playing_tv_music_name);
		mNowplayingSongArtist = (TextView) findViewById(R.id.playing_tv_music_artist_name);

		// Demo mode fills in placeholder text; updatePlayingStatus then skips clearing it.
		if(HbmsApplication.demo){

			mNowplayingSongName.setText("Song name");
			mNowplayingSongArtist.setText("Artist name");
			mNowTotalSongCount.setText("25/25");
		}
	}

	/**
	 * Turns the playback and FM controls on or off as a group; the work-mode handler calls it with
	 * true for mode 0.
	 */
	private void shieldPlaingModeUI(boolean enable) {
		nextView.setEnabled(enable);
		previousView.setEnabled(enable);
		stopView.setEnabled(enable);
		randomView.setEnabled(enable);
		mMusicSourceBt.setEnabled(enable);
		playingProgressBar.setEnabled(enable);
		fmBtView.setEnabled(enable);
	 
	}

	/**
	 * Builds a new FM dialog on every call and rebinds mFmLaunchNumberView, mFmLuancerStatus and
	 * fm_hz_lock to it, so property-15 updates draw into the latest dialog. The switch tag is "st"
	 * for started and "sp" for stopped, and the lock button tag is "lk" for locked and "rb" for
	 * recommend.
	 */
	private void showFmDlg() {

		this.fmDialog = new Dialog(PlayingActivity.this,
				android.R.style.Theme_Dialog);
		this.fmDialog.getWindow().setWindowAnimations(R.style.main_pop_menu_anim);
		this.fmDialog.setCanceledOnTouchOutside(false);
		this.fmDialog.getWindow().setGravity(Gravity.CENTER);
		this.fmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.fmDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		this.fmDialog.getWindow().setGravity(Gravity.CENTER);
		this.fmDialog.setCanceledOnTouchOutside(false); // 设置点击屏幕Dialog不消失
		this.fmDialog.setContentView(R.layout.fm_dlg);
		mFmLaunchNumberView = (EditText) fmDialog
				.findViewById(R.id.fm_launching_hz);
		mFmLaunchNumberView.clearFocus();
		
		fmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Routes the dialog's key events to the activity's own onKeyDown.
				return onKeyDown(keyCode, event);
			}
		});

		mFmLuancerStatus = this.fmDialog.findViewById(R.id.fm_start_stop);
		if (isFmReceivedStart) {
			mFmLuancerStatus.setTag("st");
			mFmLuancerStatus.setBackgroundResource(R.drawable.popmin_switchg);
		} else {
			mFmLuancerStatus.setTag("sp");
			mFmLuancerStatus.setBackgroundResource(R.drawable.popmin_switchw);
		}
		fm_hz_lock = this.fmDialog.findViewById(R.id.fm_mz_lock);
		// The lock button always starts as "rb"; the property-15 reply to the inquiry sent before
		// the dialog opened can switch it to "lk".
		fm_hz_lock.setTag("rb");
		View startView = this.fmDialog.findViewById(R.id.start_tv);
		startView.setOnClickListener(new View.OnClickListener() {
			// Acts only while stopped and only with a non-empty frequency. It sends property 15 as
			// mode byte 1 followed by the frequency in hundredths, little-endian; for example,
			// "98.5" rounds to 9850. The switch and the FM button change even when no command can
			// be sent.
			public void onClick(View v) {
				Object object = mFmLuancerStatus.getTag();
				if (object != null && object.equals("sp")) {
					String hz_str = mFmLaunchNumberView.getText().toString();
					if (TextUtils.isEmpty(hz_str)) {
						UiTools.ShowToast(PlayingActivity.this,
								R.string.empty_hz);
						return;
					}
					mFmLuancerStatus
							.setBackgroundResource(R.drawable.popmin_switchg);
					mFmLuancerStatus.setTag("st");
					isFMStart = true;

					if (mCurPlayingDevice != null && null != mHbmsServiceHandler) {
						int fm_num = Math.round(Float.parseFloat(hz_str) * 100);
						PropertySettingCmd cmd = new PropertySettingCmd(
								mCurPlayingDevice,
								15,
								Tools.mergeTwoBytesArrays(new byte[] { 1 },
										LittleEndianUtils.ushortToBytes(fm_num)));
						Message.obtain(mHbmsServiceHandler,
								43,
								cmd).sendToTarget();
					}
					fmBtView.setBackgroundResource(R.drawable.control_fm_3);
					fmBtView.setText(hz_str + "\nMHZ");
				}
			}
		});
		View stopView = this.fmDialog.findViewById(R.id.stop_tv);
		stopView.setOnClickListener(new View.OnClickListener() {
			// Acts only while started. It resets the lock button and the input, then sends
			// property 15 as a single zero byte, which is the same mode value that the receive
			// side treats as stopped.
			public void onClick(View v) {
				Object object = mFmLuancerStatus.getTag();
				if (object != null && object.equals("st")) {

					fm_hz_lock.setTag("rb");
					fm_hz_lock
							.setBackgroundResource(R.drawable.popmin_bnt_w);
					((Button) fm_hz_lock).setTextColor(getResources().getColor(
							R.color.hbms_second_font_color));
					((Button) fm_hz_lock).setText(R.string.recommend);
					mFmLaunchNumberView.setEnabled(false);

					mFmLuancerStatus
							.setBackgroundResource(R.drawable.popmin_switchw);
					mFmLuancerStatus.setTag("sp");
					isFMStart = false;
					
					if (mCurPlayingDevice != null && mHbmsServiceHandler != null) {
						PropertySettingCmd cmd = new PropertySettingCmd(
								mCurPlayingDevice,
								15,
								new byte[1]);
						Message.obtain(mHbmsServiceHandler,
								43,
								cmd).sendToTarget();
					}

					fmBtView.setBackgroundResource(R.drawable.fm_pl_bt_bg);
					fmBtView.setText("");
					mFmLaunchNumberView.setText("0.0");
				}
			}
		});
		View cancelBt = this.fmDialog.findViewById(R.id.fm_bt_return);
		cancelBt.setOnClickListener(new OnClickListener() {

			// An empty FM button text means no frequency is running, so the button goes back to
			// its idle image (the FM click showed control_fm_2) before the dialog closes.
			public void onClick(View v) {
				String btStr = fmBtView.getText().toString();
				if (TextUtils.isEmpty(btStr)) {
					fmBtView.setBackgroundResource(R.drawable.control_fm_1);
				}
				fmDialog.cancel();

			}
		});

		fm_hz_lock.setOnClickListener(new OnClickListener() {
			// Works only while the switch is not stopped. From "rb", it accepts 7600 to 10800
			// hundredths (typed 76.00 to 108.00) and sends mode 2 with that frequency. For
			// example, 88.0 gives 8800 and is locked, while 75.9 gives 7590 and is rejected. From
			// "lk", it sends mode 3 with a zero frequency and unlocks the input.
			public void onClick(View v) {
				Object object = mFmLuancerStatus.getTag();
				if (!object.equals("sp")) {
					Object tagObject = v.getTag();
					if ("rb".equals(tagObject)) {
						String hz_str = mFmLaunchNumberView.getText()
								.toString();
						if (TextUtils.isEmpty(hz_str)) {
							UiTools.ShowToast(PlayingActivity.this,
									R.string.empty_hz);
						} else {
							int fm_num = Math.round(Float.parseFloat(hz_str) * 100);
							if (fm_num < 7600 || fm_num > 10800) {
								UiTools.ShowToast(PlayingActivity.this,
										R.string.exceed_hz_range);
							} else {
								v.setTag("lk");
								fm_hz_lock
										.setBackgroundResource(R.drawable.popmin_bnt_g);
								((Button) fm_hz_lock).setTextColor(getResources()
										.getColor(R.color.hbms_font_color));
								((Button) fm_hz_lock).setText(R.string.locked);
								mFmLaunchNumberView.setEnabled(false);
								if (mCurPlayingDevice != null
										&& mHbmsServiceHandler != null) {
									PropertySettingCmd cmd = new PropertySettingCmd(
											mCurPlayingDevice,

											15,
											Tools.mergeTwoBytesArrays(
													new byte[] { 2 },
													LittleEndianUtils
															.ushortToBytes(fm_num)));
									Message
											.obtain(
													mHbmsServiceHandler,
													43,
													cmd).sendToTarget();
								}
							}
						}
					}

					else {
						v.setTag("rb");
						fm_hz_lock
								.setBackgroundResource(R.drawable.popmin_bnt_w);
						((Button) fm_hz_lock).setTextColor(getResources()
								.getColor(R.color.hbms_second_font_color));
						((Button) fm_hz_lock).setText(R.string.recommend);
						mFmLaunchNumberView.setEnabled(true);
						String hz_str = mFmLaunchNumberView.getText()
								.toString();
						if (mCurPlayingDevice != null
								&& mHbmsServiceHandler != null) {
							PropertySettingCmd cmd = new PropertySettingCmd(
									mCurPlayingDevice,
									15,
									Tools.mergeTwoBytesArrays(new byte[] { 3 },
											LittleEndianUtils.ushortToBytes(0)));
							Message
									.obtain(
											mHbmsServiceHandler,
											43,
											cmd).sendToTarget();
						}
					}

				}
			}
		});
		this.fmDialog.show();
	}

	/**
	 * Wires the seek bar, the FM button, the volume pan and the next, previous, stop and loop-mode
	 * buttons.
	 */
	private void initBottomView() {

		mSongDuritionStartTime = (TextView) findViewById(R.id.tv_song_time_start);
		mSongDuritionEndTime = (TextView) findViewById(R.id.tv_song_time_end);
		playingProgressBar = (SeekBar) findViewById(R.id.playing_status_control_bar_progress_bar);
		playingProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// Seeking is sent only when the finger lifts, because onProgressChanged does nothing.
			// The progress is stored in the shared status and sent as a CurPlayProgress rate;
			// updatePlayingStatus reads it as a percent. A coordinator device also tags the
			// command with the current group id.
			public void onStopTrackingTouch(SeekBar seekBar) {

				if (curPlayingStatus != null) {
					curPlayingStatus.curProgress = seekBar.getProgress();
				}
				if (mCurPlayingDevice != null) {
					PlayingMode palyMode = new PlayingMode(
							PlayingAction.CurPlayProgress);
					palyMode.setRate((short) seekBar.getProgress());
					PlayingControlCmd cmd = new PlayingControlCmd(
							mCurPlayingDevice, palyMode);
					if (mCurPlayingDevice.isCoordinatorDevice()) {
						cmd.setGroupID(DeviceManager.curGroupID);
					}
					if (mHbmsServiceHandler != null)
						Message
								.obtain(
										mHbmsServiceHandler,
										14,
										mCurPlayingDevice.getDeviceType()
												.ordinal(), -100, cmd)
								.sendToTarget();
				}

			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				if (!mPageGuideView.isItemMenuClosed()) {
					mPageGuideView.closeItemContainer();
				}
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});

		fmBtView = (Button) findViewById(R.id.playing_bar_cnt_imgvw_snd);
		fmBtView.setOnClickListener(new View.OnClickListener() {

			// While no frequency is shown, the FM button switches to control_fm_2. The click asks
			// the device for property 15, so the reply (message 42) fills the dialog opened right
			// after.
			public void onClick(View v) {
				if (!mPageGuideView.isItemMenuClosed()) {
					mPageGuideView.closeItemContainer();
				}

				String btStr = ((Button) v).getText().toString();
				if (btStr.length() == 0) {
					v.setBackgroundResource(R.drawable.control_fm_2);
				}

				if (mHbmsServiceHandler != null && mCurPlayingDevice != null) {
					PropertyInqCmd cmd1;
					cmd1 = new PropertyInqCmd(mCurPlayingDevice,
							new int[] { 15 });
					Message
							.obtain(mHbmsServiceHandler,
									41,
									cmd1).sendToTarget();
				}

				showFmDlg();
			}
		});

		volumeCnt = (VolumeContolView) findViewById(R.id.playing_bar_cnt_volume_pan);
		volumeCnt.setOnShakeDownUpListener(this);

		nextView = (Button) findViewById(R.id.playing_status_control_bar_imgvw_next);
		nextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!mPageGuideView.isItemMenuClosed()) {
					mPageGuideView.closeItemContainer();
				}
				// A click less than 500 ms after the last one is dropped, and it also moves the
				// timestamp, so taps that keep coming less than 500 ms apart stay ignored.
				long curTime = System.currentTimeMillis();
				if((curTime - lastSwitchSongTime) < 500){
					lastSwitchSongTime = System.currentTimeMillis();
					return;
				}
				lastSwitchSongTime = System.currentTimeMillis();
				if (mQueueLengthCount == 0) {
					return;
				}

				playingProgressBar.setProgress(1);
				PlayingStatus status = getCurrenPlayingStatus();
				ArrayList<SongQueueItem> songQueue = getCurrentPlayingQueue();
				if (null == songQueue || songQueue.isEmpty()) {
					return;
				}

				Song song = null;
				if (null != status) {
					song = status.curPlayingSong;
				}

				if(null != song && null != songQueue){
					// Finds the playing song in the queue through SongQueueItem.equals, using only
					// the song's source id and song id as a probe.
					int index = songQueue.indexOf(new SongQueueItem(song.getSongSourceID(), " ", 5001, song.getSongID()));
		
					if (-1 != index) {
						 // Wraps to the start of the queue; for example, index 4 in a queue of 5
						 // goes to 0.
						 int nextIndex = (index + 1) % songQueue.size();
						 if(nextIndex < songQueue.size()){
							 SongQueueItem queueItem = songQueue.get(nextIndex);
							 Song nextSong = DatabaseTools.getSongFromDataBase(mHbmsApp, queueItem.getDmsID(), queueItem.getSongId());
							 if((null != status) && (null != nextSong)){
								 status.curPlayingSong = nextSong;
								 status.curProgress = 0;
								 // curPlayingIndex is 1-based, so a modulo result of 0 is replaced
								 // by the queue size. For example, in a queue of 5, 4 steps to 5 %
								 // 5 = 0, which becomes 5, and 5 steps to 6 % 5 = 1.
								 if(status.curTotalSongCount != 0){
									 status.curPlayingIndex = ++(status.curPlayingIndex) % status.curTotalSongCount;
								 }else{
									 status.curPlayingIndex = ++(status.curPlayingIndex) % songQueue.size();
								 }
								 if(status.curPlayingIndex == 0){
									 status.curPlayingIndex = songQueue.size();
								 }
								  Misc.d("nextsong",nextSong.toString());
								  // Shows the next song at once; the device's later status update
								  // (message 15 or 16) replaces this local guess.
								  updatePlayingStatus(status);
							   }
						}
					}
				}

				// The Next command is sent even when no local update was possible.
				if (mCurPlayingDevice != null) {
					PlayingMode palyMode = new PlayingMode(PlayingAction.Next);
				
					PlayingControlCmd cmd = new PlayingControlCmd(
							mCurPlayingDevice, palyMode);
					if (mCurPlayingDevice.isCoordinatorDevice()) {
						cmd.setGroupID(DeviceManager.curGroupID);
					}
					if (mHbmsServiceHandler != null)
						Message
								.obtain(
										mHbmsServiceHandler,
										14,
										mCurPlayingDevice.getDeviceType()
												.ordinal(), -100, cmd)
								.sendToTarget();
				}
			}
		});

		previousView = (Button) findViewById(R.id.playing_status_control_bar_imgvw_last_song);
		previousView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!mPageGuideView.isItemMenuClosed()) {
					mPageGuideView.closeItemContainer();
				}
				long curTime = System.currentTimeMillis();
				// Same 500 ms debounce as the next button, sharing lastSwitchSongTime with it.
				if((curTime - lastSwitchSongTime) < 500){
					lastSwitchSongTime = System.currentTimeMillis();
					return;
				}else{
					if (mQueueLengthCount == 0) {
						return;
					}
					playingProgressBar.setProgress(1);

					PlayingStatus status = getCurrenPlayingStatus();
					ArrayList<SongQueueItem> songQueue = getCurrentPlayingQueue();

					Song song = null;
					if (null != status) {
						song = status.curPlayingSong;
					}

					if(null != song && null != songQueue){
						int index = songQueue.indexOf(new SongQueueItem(song.getSongSourceID(), "", 5001, song.getSongID()));

						if (-1 != index) {
							// Java's % keeps the sign, so index 0 gives -1, which is mapped to the
							// last queue item.
							int priIndex = (index - 1) % songQueue.size();
							if(priIndex == -1){
								priIndex = songQueue.size() - 1;
							}
							 if(priIndex >= 0){
								 SongQueueItem queueItem = songQueue.get(priIndex);
								 Song nextSong = DatabaseTools.getSongFromDataBase(mHbmsApp, queueItem.getDmsID(), queueItem.getSongId());
								 if((null != status) && (null != nextSong)){
									 status.curPlayingSong = nextSong;
									 status.curProgress = 0;
									 if(status.curTotalSongCount != 0){
										 // Decrements the 1-based index; reaching 0 wraps to the
										 // queue size. For example, 1 becomes 0 and then 5 in a
										 // queue of 5, while 3 becomes 2.
										 status.curPlayingIndex = --(status.curPlayingIndex) % status.curTotalSongCount;
									 }else{
										 status.curPlayingIndex = --(status.curPlayingIndex) % songQueue.size();
									 }
									 
									 if(status.curPlayingIndex == 0){
										 status.curPlayingIndex = songQueue.size();
									 }
									  Misc.d("prisong",nextSong.toString());
									 updatePlayingStatus(status);
								   }
								}
							}
						}

					if (mCurPlayingDevice != null) {
						PlayingMode palyMode = new PlayingMode(
								PlayingAction.Previous);
					
						PlayingControlCmd cmd = new PlayingControlCmd(
								mCurPlayingDevice, palyMode);
						if (mCurPlayingDevice.isCoordinatorDevice()) {
							cmd.setGroupID(DeviceManager.curGroupID);
						}
						if (mHbmsServiceHandler != null)
							Message.obtain(mHbmsServiceHandler,
									14,
									mCurPlayingDevice.getDeviceType().ordinal(),
									-100, cmd).sendToTarget();
					}
				}
			}
		});

		stopView = (Button) findViewById(R.id.playing_status_control_bar_imgvw_stop_playing);
		// The tag mirrors the icon: Status.playing means the play icon is showing, and
		// Status.pause means the pause icon is showing. changeButtonEnableState uses it to choose
		// the disabled image.
		stopView.setTag(Status.playing);
		stopView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!mPageGuideView.isItemMenuClosed()) {
					mPageGuideView.closeItemContainer();
				}

				if (mQueueLengthCount == 0) {
					return;
				}
				PlayingMode palyMode = null;
				if (curPlayingStatus != null) {
					// Toggles from the shared status and updates it locally before the device
					// confirms. With no known status, a Play command is sent with no view change.
					switch (curPlayingStatus.curPlayingStatus) {
					case playing:
						palyMode = new PlayingMode(PlayingAction.Pause);
						isPlaying = false;
						mImageViewPlayingDisk.stopRotate();
						stopView
								.setBackgroundResource(R.drawable.playing_control_play_bg);
						curPlayingStatus.curPlayingStatus = Status.pause;
						stopView.setTag(Status.playing);
						stopView
								.setBackgroundResource(R.drawable.playing_control_play_bg);
						break;
					case idle:
					case wait:
					case pause:
						palyMode = new PlayingMode(PlayingAction.Play);
						curPlayingStatus.curPlayingStatus = Status.playing;
						stopView
								.setBackgroundResource(R.drawable.playing_control_pause_bg);
						stopView.setTag(Status.pause);
						mImageViewPlayingDisk.startRotate();
						isPlaying = true;
						break;
					}
				} else {
					palyMode = new PlayingMode(PlayingAction.Play);
				}
				if (mCurPlayingDevice != null) {
					PlayingControlCmd cmd = new PlayingControlCmd(
							mCurPlayingDevice, palyMode);
					if (mCurPlayingDevice.isCoordinatorDevice()) {
						cmd.setGroupID(DeviceManager.curGroupID);
					}
					if (mHbmsServiceHandler != null)
						Message.obtain(mHbmsServiceHandler,
										14,
												mServiceType.ordinal(), -100, cmd).sendToTarget();
				}

			}
		});

		randomView = (Button) findViewById(R.id.playing_status_control_bar_imgvw_random_set);
		randomView.setOnClickListener(new View.OnClickListener() {

			// Mode counter local to this listener and starting at 0, so the first click selects
			// Loop, then Random, SingleLoop and Normal in turn. It does not follow the loop mode
			// reported by the device.
			private int mLoopModeCntMode = 0;

			public void onClick(View v) {
				if (!mPageGuideView.isItemMenuClosed()) {
					mPageGuideView.closeItemContainer();
				}

				PlayingMode palyMode = new PlayingMode(
						PlayingAction.PlayingMode);
				mLoopModeCntMode = mLoopModeCntMode + 1;
				if (mLoopModeCntMode % 4 == 0) {
					palyMode.setMode(Mode.Normal);
					randomView.setBackgroundResource(R.drawable.control_order_bt);
				} else if (mLoopModeCntMode % 4 == 1) {
					palyMode.setMode(Mode.Loop);
					randomView.setBackgroundResource(R.drawable.control_cycle_bt);
				} else if (mLoopModeCntMode % 4 == 2) {
					palyMode.setMode(Mode.Random);
					randomView.setBackgroundResource(R.drawable.control_random_bt);
				} else if (mLoopModeCntMode % 4 == 3) {
					palyMode.setMode(Mode.SingleLoop);
					randomView.setBackgroundResource(R.drawable.control_onlyone_bt);
				}

				if (mCurPlayingDevice != null) {
					PlayingControlCmd cmd = new PlayingControlCmd(
							mCurPlayingDevice, palyMode);
					if (mCurPlayingDevice.isCoordinatorDevice()) {
						cmd.setGroupID(DeviceManager.curGroupID);
					}
					if (mHbmsServiceHandler != null)
						Message.obtain(mHbmsServiceHandler,
								14,
								mServiceType.ordinal(), -100, cmd).sendToTarget();
				}
			}
		});
	}

	protected void onStart() {
		super.onStart();
		Misc.v("lifetime", "PlayingActivity: onStart Method call.");

	}

	/**
	 * Refreshes the current device and registers mUiHandler with the application and the service.
	 * If the device has vanished from DeviceManager, nothing else runs; the device is cleared only
	 * when other devices remain. Otherwise it loads the group or player status and queue size,
	 * fetches the service handler, and sends the queue request once.
	 */
	public void onResume() {
		super.onResume();

		Misc.v("lifetime", "PlayingActivity: onResume Method call.");

		mPageGuideView.setCurrentTaskMode(TaskMode.playing);
		this.mHbmsService = DeviceManager.getHbmshService();

		((HbmsApplication) getApplication()).set_activity_handler(mUiHandler);

		this.mCurPlayingDevice = DeviceManager.curDevice;
		if (null != this.mCurPlayingDevice)
			this.mServiceType = this.mCurPlayingDevice.getDeviceType();
		if (this.mCurPlayingDevice != null
				&& !DeviceManager.isDeviceExist(mCurPlayingDevice)) {
			if (!DeviceManager.mDeviceContainer.isEmpty()) {
				mCurPlayingDevice = null;
			}
		} else {
			if(null != mCurPlayingDevice&& mCurPlayingDevice.isCoordinatorDevice()){
				this.curPlayingStatus = DeviceManager.curGroupPlayingStatusMap.get(DeviceManager.curGroupID);
				ArrayList<SongQueueItem> queueItems = DeviceManager.mAllGroupSongQueue
				.get(DeviceManager.curGroupID);
				if (queueItems != null) {
					mQueueLengthCount = queueItems.size();
				}
			}else if(null != mCurPlayingDevice && mCurPlayingDevice.isPlayerDevice()){
				this.curPlayingStatus = DeviceManager.curPlayingStatusMap.get(mCurPlayingDevice);
				ArrayList<SongQueueItem> queueItems = DeviceManager.mAllSongQueue
				.get(mCurPlayingDevice);
				if (queueItems != null) {
					mQueueLengthCount = queueItems.size();
				}
			}

			if (null != mHbmsService) {
				mHbmsService.set_activity_handler(mUiHandler);
				mHbmsServiceHandler = mHbmsService.getHbmsServiceTaskHandler();

				if (mHbmsServiceHandler != null) {
					int gpId = 0;
					if(null != mCurPlayingDevice && !this.isPlayQueueCmdSend ){
						if(this.mCurPlayingDevice.isCoordinatorDevice()){
							gpId = DeviceManager.curGroupID;
						}
						// arg1 is the device type ordinal; arg2 is the current group id for a
						// coordinator device, otherwise 0.
						Message.obtain(mHbmsServiceHandler, 8,
								mServiceType.ordinal(), gpId, mCurPlayingDevice).sendToTarget();
					}
				}
				this.isPlayQueueCmdSend = true;
			} else {
				 Misc.d(TAG, " mHbmsService is null .");
			}
			// Renders whatever status was found, even null, which updatePlayingStatus ignores.
			updatePlayingStatus(this.curPlayingStatus);
			volumeCnt.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Misc.v("lifetime", "PlayingActivity: onPause Method call.");
		mImageViewPlayingDisk.stopRotate();
		// Pairs with volumeCnt.resume in onResume.
		volumeCnt.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Misc.v("lifetime", "PlayingActivity: onStop()  Method call.");
		mImageViewPlayingDisk.stopRotate();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		String dev_mac = savedInstanceState.getString("cur_dev_mac");
		Device curDevice = DeviceManager.getDeviceByID(dev_mac,
				DeviceType.Player);
		if (curDevice != null && DeviceManager.isDeviceExist(curDevice)) {
			String dev_name = curDevice.getDeviceName();
			if (mPageGuideView != null) {
				mPageGuideView.setDeviceName(dev_name);
			}

			String songName = savedInstanceState.getString("cur_song_name");
			String songArtist = savedInstanceState
					.getString("cur_song_artist");
			if (mNowplayingSongName != null) {
				mNowplayingSongName.setText(songName);
			}
			if (mNowplayingSongArtist != null) {
				mNowplayingSongArtist.setText(songArtist);
			}

			int songTotal = savedInstanceState.getInt("cur_playing_total");
			int songIndex = savedInstanceState.getInt("cur_playing_index");
			if (mNowTotalSongCount != null) {
				mNowTotalSongCount.setText(String.valueOf(songIndex) + "/"
						+ String.valueOf(songTotal));
			}
		} else {
			Intent intent = new Intent(PlayingActivity.this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);
			finish();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCurPlayingDevice != null) {
			outState.putString("cur_dev_mac", mCurPlayingDevice.getDeviceId());
		}
		if (curPlayingStatus != null) {
			outState.putInt("cur_playing_volume", curPlayingStatus.curVolume);
			outState.putInt("cur_playing_progress",
					curPlayingStatus.curProgress);
			outState.putInt("cur_playing_total",
					curPlayingStatus.curTotalSongCount);
			outState.putInt("cur_playing_index",
					curPlayingStatus.curPlayingIndex);
			Song song = curPlayingStatus.curPlayingSong;
			if (song != null) {
				outState.putString("cur_song_name", song.getSongName());
				outState.putString("cur_song_artist", song.getArtistName());
				outState.putString("cur_song_source_mac", song
						.getSongSourceID());
				outState.putLong("cur_song_id", song.getSongID());
			}
		}
	}

	public Object onRetainNonConfigurationInstance() {
		return mCurPlayingDevice;
	}

	/**
	 * Each time the window gains focus, the property inquiry is sent again; by then onResume has
	 * normally set the service handler.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasWindowFocus()) {
			isVisual = true;
			DispatchPropertyInquiryCmd();
			isPropertySend = true;
		} else {
			isVisual = false;
		}
	}

	/**
	 * Dialogs still showing are dismissed, so none outlives the activity's window.
	 */
	protected void onDestroy() {
		super.onDestroy();
		Misc.v("lifetime", "PlayingActivity: onDestroy Method call.");
		mImageViewPlayingDisk.stopRotate();
		mUiHandler = null;
		if (this.fmDialog != null && this.fmDialog.isShowing()) {
			this.fmDialog.dismiss();
		}

		if(null != mTimerNoticeDlg && mTimerNoticeDlg.isShowing()){
			mTimerNoticeDlg.dismiss();
		}
		
		if(null != mEventNoticeDlg && mEventNoticeDlg.isShowing()){
			mEventNoticeDlg.dismiss();
		}
		if (mPageGuideView != null) {
			mPageGuideView.freeViewResource();
		}
	}

	public void onParentClick(View v) {
		if (mPageGuideView != null) {
			mPageGuideView.closeItemContainer();
		}
	}

	/**
	 * In group mode, returns the group status for the current group id, or null with a toast when
	 * no coordinator device is set. Otherwise it returns the player status, and only for player
	 * devices.
	 */
	private PlayingStatus getCurrenPlayingStatus() {

		PlayingStatus status = null;
		if (isGroupPlaying) {
			if (mCurPlayingDevice == null) {
				Toast.makeText(PlayingActivity.this, "No coordinators", Toast.LENGTH_SHORT).show();
				status = null;
			} else {
				status = DeviceManager.curGroupPlayingStatusMap
						.get(DeviceManager.curGroupID);
			}
		} else {
			if (mCurPlayingDevice != null && mCurPlayingDevice.isPlayerDevice()) {
				status = DeviceManager.curPlayingStatusMap.get(mCurPlayingDevice);
			}
		}

		return status;

	}

	/**
	 * Same selection as getCurrenPlayingStatus, but over the group and player song queues.
	 */
	private ArrayList<SongQueueItem> getCurrentPlayingQueue() {
		ArrayList<SongQueueItem> songQueue = null;
		if (isGroupPlaying) {
			if (mCurPlayingDevice == null) {
				Toast.makeText(PlayingActivity.this, "No coordinators", Toast.LENGTH_SHORT).show();
				return null;
			} else {
				songQueue = DeviceManager.mAllGroupSongQueue
						.get(DeviceManager.curGroupID);
			}
		} else {
			if (mCurPlayingDevice != null && mCurPlayingDevice.isPlayerDevice()) {
				songQueue = DeviceManager.mAllSongQueue.get(mCurPlayingDevice);
			}
		}
		return songQueue;

	}

	/**
	 * Asks a single player for properties 3, 12 and 15; replies come back as message 42. Group
	 * playback sends nothing.
	 */
	private void DispatchPropertyInquiryCmd() {

		if (!isGroupPlaying) {
			if (mHbmsServiceHandler != null && mCurPlayingDevice != null) {
				PropertyInqCmd cmd1;
				cmd1 = new PropertyInqCmd(mCurPlayingDevice, new int[] {
						3,
						12,
						15 });
				Message.obtain(mHbmsServiceHandler,
						41, cmd1)
						.sendToTarget();
			}
		}
	}

	/**
	 * Checks for a cached cover at <external storage>/hbms/albumpic/<sourceId>_<songId>.png, for
	 * example ".../hbms/albumpic/A1_42.png"; a null song returns false.
	 */
	private boolean isSongAlbumPicExist(Song song) {
	
		boolean exists = false;
		if(null != song){
			String sdcardPath = Environment.getExternalStorageDirectory()
		      .getAbsolutePath();
		      String albumPicPath = sdcardPath + "/hbms/albumpic/"
		      		+song.getSongSourceID()+"_"+song.getSongID()+".png";
		      
		       File file = new File(albumPicPath);
		       if(file.exists()){
		    	   exists = true;  
		       }else{
		    	   exists = false;
		       }
		}
	
		return exists;
	}

	/**
	 * Renders a status onto the screen. It returns early when the device's task-mode buffer says
	 * it is not in playing mode. An empty queue clears the views, except in demo mode, and
	 * disables the buttons; otherwise it draws the counts, progress, loop mode, play state and
	 * current song.
	 */
	private void updatePlayingStatus(PlayingStatus status) {

		if (status != null) {
			if (null != mCurPlayingDevice) {
				byte[] curBuffer = mCurPlayingDevice.getCurTaskModeBuffer();
				if (null != curBuffer
						&& curBuffer[0] != TaskMode.playing.getTaskModeNo()) {
					return;
				}
			}

			if(null != mTimerNoticeDlg && mTimerNoticeDlg.isShowing()){
				mTimerNoticeDlg.dismiss(); 
			}
			if(null != mEventNoticeDlg && mEventNoticeDlg.isShowing()){
				mEventNoticeDlg.dismiss(); 
			}
			if (mQueueLengthCount == 0) {
				if(!HbmsApplication.demo){
					mNowplayingSongName.setText("");
					mNowplayingSongArtist.setText("");
					status.curPlayingSong = null;
					mNowTotalSongCount.setText("0/0");
				}
				playingProgressBar.setProgress(0);
				isPlaying = false;
				mImageViewPlayingDisk.stopRotate();
				changeButtonEnableState(false);
			} else {
				changeButtonEnableState(true);
				mNowTotalSongCount.setText(status.curPlayingIndex + "/"
						+ status.curTotalSongCount);
				playingProgressBar.setProgress(status.curProgress);
				Misc.d("progress", "curProgress="+status.curProgress+"priProgress="+status.priProgress+"startTime="+status.startPlayTimeMs+"songTimeLength="+status.curPlayingSongTimeLength);
				switch (status.curLoopMode) {
				case Normal:
					randomView.setBackgroundResource(R.drawable.control_order_bt);
					break;

				case Loop:
					randomView.setBackgroundResource(R.drawable.control_cycle_bt);
					break;

				case Random:
					randomView.setBackgroundResource(R.drawable.control_random_bt);
					break;

				case SingleLoop:
					randomView.setBackgroundResource(R.drawable.control_onlyone_bt);
					break;

				}
				switch (status.curPlayingStatus) {
				case playing:
					stopView.setBackgroundResource(R.drawable.playing_control_pause_bg);
					stopView.setTag(Status.pause);
					mImageViewPlayingDisk.startRotate();
					isPlaying = true;

					break;
				case idle:
				case wait:
				case pause:
					stopView.setBackgroundResource(R.drawable.playing_control_play_bg);
					stopView.setTag(Status.playing);
					isPlaying = false;
					mImageViewPlayingDisk.stopRotate();
					break;
				}

				Song song = status.curPlayingSong;
	      
				SongQueueItem curSItem = null;
				Device svrDev = null;
				ArrayList<SongQueueItem> ssItem = (null != mCurPlayingDevice && mCurPlayingDevice.isCoordinatorDevice())
						? DeviceManager.mAllGroupSongQueue.get(DeviceManager.curGroupID)
						: DeviceManager.mAllSongQueue.get(mCurPlayingDevice);
		        // curPlayingIndex is 1-based, so values from 0 to the queue size pass, and index 0
		        // falls back to the status song. For example, with 5 items, index 3 reads item 2,
		        // and index 6 skips to the outer else.
		        if (ssItem != null && (status.curPlayingIndex - 1) < ssItem.size() && (status.curPlayingIndex - 1) >= -1) {
		            if ((status.curPlayingIndex - 1) >= 0) {
		              curSItem = (SongQueueItem)ssItem.get(status.curPlayingIndex - 1);
		            }
		            if (curSItem != null)
		              svrDev = DeviceManager.getDeviceByID(curSItem.getDmsID(), DeviceType.MusicServer);
		            else if (song != null)
		              {
		                svrDev = DeviceManager.getDeviceByID(song.getSongSourceID(), DeviceType.MusicServer);
		                curSItem = new SongQueueItem(song.getSongSourceID(), song.getSongID());
		              }
		            if ((song == null) && (curSItem == null)) {
		              return;
		            }
		            // When the queue item differs from the status song, the song is reloaded from
		            // the database, keyed by the server's device id if known, else by the item's
		            // DMS id.
		            if ((song == null) || (!curSItem.equals(song)))
		            {
		              if (svrDev != null) {
		                song = (Song)DatabaseTools.getSongFromDataBase(mHbmsApp, svrDev.getDeviceId(), curSItem.getSongId());
		                status.curPlayingSong = song;
		              } else {
		                song = (Song)DatabaseTools.getSongFromDataBase(mHbmsApp, curSItem.getDmsID(), curSItem.getSongId());
		                status.curPlayingSong = song;
		              }
		            }
		        } else if (song != null){
		        	svrDev = DeviceManager.getDeviceByID(song.getSongSourceID(), DeviceType.MusicServer);
		        }
		        
		        // A song whose music server is unknown is marked offline. A server locked by
		        // another client marks the song private.
		        if (song != null) {
		            if (svrDev != null) {
		              song.setSongOffline(false);

		              if (svrDev.isLocked()) {
		                if (svrDev.isLockedBySelf())
		                  song.setSongPrivate(false);
		                else
		                  song.setSongPrivate(true);
		              }
		              else {
		                song.setSongPrivate(false);
		              }
		            } else {
		              song.setSongOffline(true);
		            }
		          }
		        
		        
				if(null != song){

					// The cover is requested (message 6) at most once per song object, because the
					// thumbnail flag is set even if no request could be sent.
					if (!isSongAlbumPicExist(song)&& !song.isSongThumbnailRequested()) {
					Device srcDevice = DeviceManager.getDeviceByID(song.getSongSourceID(), DeviceType.MusicServer);
					if(null != srcDevice){
						        GetAlbumPictureCmd cmd = new GetAlbumPictureCmd(srcDevice, new long[] { song.getSongID() });
							if (mHbmsServiceHandler != null) {
									Message.obtain(mHbmsServiceHandler, 6, cmd).sendToTarget();
						        }
					}
					song.setSongThumbnaiRequest(true);
				}

					long totalTime = song.getSongDuritionTime();
					// The duration is in seconds and the progress is a percent. For example, 245 s
					// at 40 gives 98 s, which shows as "01:38" of "04:05".
					int curTime = (int) (totalTime * ((float) status.curProgress / 100f));
				
					final DecimalFormat decimalFormat = new DecimalFormat("00");
					mSongDuritionStartTime.setText(decimalFormat.format(curTime / 60) + ":"+ decimalFormat.format(curTime % 60));
					mSongDuritionEndTime.setText(decimalFormat.format(totalTime / 60) + ":"+ decimalFormat.format(totalTime % 60));
					// Offline songs keep their name with an offline label, and private songs show
					// the locked and private labels in place of the name and artist.
					mNowplayingSongName.setText(song.isSongOffline()? song.getSongName():(song.isSongPrivate()?getText(R.string.song_locked):song.getSongName()));
					mNowplayingSongArtist.setText(song.isSongOffline()? getText(R.string.song_offline) :(song.isSongPrivate()?getText(R.string.song_private):song.getArtistName()));

					int album_max_width = getResources().getInteger(R.integer.album_scaled_width);
					Bitmap albumBitmap = Tools.getAlbumPictureFromRmmc(song,album_max_width,album_max_width);
					// Private songs always show the default album image; other songs use the
					// decoded cover when one is available.
					if(song.isSongPrivate()){
						mCulPlayingAlbumPic.setImageResource(R.drawable.player_album_0);
					}else{
						if(albumBitmap != null){
							mCulPlayingAlbumPic.setImageBitmap(albumBitmap);
						}else{
							mCulPlayingAlbumPic.setImageResource(R.drawable.player_album_0);
						}
				  }
				} else {
					mNowplayingSongName.setText("");
					mNowplayingSongArtist.setText("");
				}
			}
		}
	}

	/**
	 * Enables or disables the stop, next and previous buttons and swaps in their greyed images.
	 * The stop image follows its tag, so the disabled icon matches the symbol that was showing.
	 */
	private void changeButtonEnableState(boolean enable) {
		if (stopView != null) {
			stopView.setEnabled(enable);
			Object backIconStatus = stopView.getTag();
			if (backIconStatus != null && backIconStatus instanceof Status) {
				switch ((Status) backIconStatus) {
				case pause:
					if (!enable) {
						stopView.setBackgroundResource(R.drawable.control_pause_3);
					} else {
						stopView.setBackgroundResource(R.drawable.playing_control_pause_bg);
					}
					break;
				case playing:
					if (!enable) {
						stopView.setBackgroundResource(R.drawable.control_play_3);
					} else {
						stopView.setBackgroundResource(R.drawable.playing_control_play_bg);
					}
					break;
				}
			}
		}
		if (nextView != null) {
			nextView.setEnabled(enable);
			if (!enable) {
				nextView.setBackgroundResource(R.drawable.control_next_3);
			} else {
				nextView.setBackgroundResource(R.drawable.playing_control_next_bg);
			}
		}
		if (previousView != null) {
			previousView.setEnabled(enable);
			if (!enable) {
				previousView.setBackgroundResource(R.drawable.control_previous_3);
			} else {
				previousView
						.setBackgroundResource(R.drawable.playing_control_previous_bg);
			}
		}
	}

	/**
	 * Replays a next-button click, so the debounce and queue checks of that button apply.
	 */
	public void onShakeDownHanppened() {
		if (nextView != null) {
			nextView.performClick();
		}

	}

	/**
	 * Replays a previous-button click, with the same checks as a tap on it.
	 */
	public void onShakeUpHanppened() {
		if (previousView != null) {
			previousView.performClick();
		}
	}

}
