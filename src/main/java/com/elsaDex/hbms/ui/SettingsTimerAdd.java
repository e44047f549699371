/*
 * Runs the screen that creates a new timer or edits a stored one for one or more player devices.
 * One tab holds the name, start time, hold time, weekdays or a single date, and the audio source;
 * the other lists players to tick. onCreate reads the timer index and edit flag, and onResume
 * looks up the stored timer, registers mHandler and refills the fields through initTimerData.
 * Popups and checkboxes write into shared fields, and in edit mode also into the stored TimerMisc.
 * The OK button turns these fields into add, modify or delete messages for the service's task
 * handler, then waits up to ten seconds for a result on mHandler.
 */
package com.elsaDex.hbms.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.utils.EditResCmd;
import com.elsaDex.hbms.protocol.utils.LittleEndianUtils;
import com.elsaDex.hbms.protocol.utils.TimerCreateCmd;
import com.elsaDex.hbms.protocol.utils.TimerMisc;
import com.elsaDex.hbms.ui.adapter.TimerEditPlayerAdapter;
import com.elsaDex.hbms.ui.utils.HbmsTimer;
import com.elsaDex.hbms.ui.utils.UiTools;
import com.elsaDex.hbms.ui.view.PicEditBox;
import com.elsaDex.hbms.ui.view.WeekPickView;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class SettingsTimerAdd extends BaseActivity 
	implements OnClickListener, OnCheckedChangeListener{
	private PicEditBox mTimerNameInputView = null;
	private PicEditBox mStartTimeInputView = null;
	private PicEditBox mHoldTimeInputView = null;
	private WeekPickView mWeekPickupView = null;
	private TextView mTimerAudioTypeView = null;
	private CheckBox mMusicSourceCheckBox = null;
	private CheckBox mFmSourceCheckBox = null;
	/**
	 * Popup for both the start and hold time pickers; a new one is built only when none is
	 * showing.
	 */
	private PopupWindow startTimePopWindow;
	private PopupWindow holdTimePopWindow;
	/**
	 * Popup for the single-date picker; the only-once click listener closes it if it is already
	 * open.
	 */
	private PopupWindow selectPopupWindow;
	private TimerEditPlayerAdapter adapter = null;
	/**
	 * Date for an only-once timer. mMonth is 1-based, as stored from DatePicker.getMonth()+1. All
	 * three stay 0 until a date is confirmed, cancelled or loaded from an edited timer.
	 */
	private int mYear = 0;
	private int mMonth = 0;
	private int mDay = 0;
	/**
	 * Start time on a 24-hour clock; in create mode, 00:00 is treated by initTimerData as not yet
	 * chosen.
	 */
	private int mStartHour = 0;
	private int mStartMinute = 0;
	/**
	 * Hold duration as hours and minutes, sent to the device as seconds: hours*3600 + minutes*60.
	 */
	private int mHoldHours = 0;
	private int mHoldMinutes = 0;
	/**
	 * Position in DeviceManager.mAllHbmsTimer, or -1 when the intent carries none; onResume
	 * ignores it when out of range.
	 */
	private int curTimerIndex = 0;	//用于编辑模式
	private boolean isEditMode = false;
	/**
	 * Entry being edited, taken from the shared timer list in onResume; for a multi-group timer it
	 * is the first entry. The pickers, checkboxes and FM result write their changes straight into
	 * this object.
	 */
	private TimerMisc curEditTimerMisc;
	private HbmsTimer curEditHbmsTimer;
	
	private ProgressDialog progressDlg = null;
	/**
	 * Set true only by a success result in create mode; the timeout message checks it before
	 * warning.
	 */
	private boolean isTimerCreateSuccess = false;
    /**
     * Local message code for the ten-second timeout posted to mHandler after commands are sent.
     */
    private final int MSG_MCD_TIMER_CREATE_RES = 10005;
	
	/**
	 * Sorted copy of the player list shown in the device tab; a device's grouped flag marks it as
	 * ticked.
	 */
	private ArrayList<Device> allPlayers = null;
	
	/**
	 * True from the end of onResume until onStop; the only-once listeners check it so that state
	 * restored during initTimerData does not open the date picker.
	 */
	private boolean isActivityShowing = false;
	
	/**
	 * Exactly one of the two audio flags is true at a time, kept so by onCheckedChanged; music is
	 * the default.
	 */
	private boolean isAudioTypeFm = false;
	private boolean isAudioTypeMusic = true;
	/**
	 * FM frequency chosen for the timer; 0 means none has been chosen, and in create mode it
	 * blocks OK.
	 */
	private float mSelectHzNumber = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    mActivity = this;
	    super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_timer_add); 
        Intent intent = getIntent();
        
        // Timestamp used only to log how long view setup takes.
        Long curTime = System.currentTimeMillis();
        Misc.v("debug", "" + curTime);
        // -1 means no stored timer, so onResume leaves curEditTimerMisc and curEditHbmsTimer null.
        curTimerIndex = intent.getIntExtra("timer_index", -1);
        isEditMode = intent.getBooleanExtra("timer_edit", false);
        
        
        initView();
        // initView builds the tabs and buttons; initTabcontentView binds the form fields and
        // builds allPlayers and the adapter, which initTimerData in onResume needs.
        initTabcontentView();
        
        Misc.v("debug", System.currentTimeMillis()-curTime + "");
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		((HbmsApplication)getApplication()).set_activity_handler(mHandler);
		HbmsService hbmsService = DeviceManager.getHbmshService();
		if (hbmsService != null) {
			hbmsService.set_activity_handler(mHandler);
		}
		
		// The stored timer is looked up again on every resume; the range check keeps an index of
		// -1 or a stale index from reading the list.
		if (curTimerIndex >= 0 && curTimerIndex < DeviceManager.mAllHbmsTimer.size()) {
			curEditHbmsTimer = DeviceManager.mAllHbmsTimer.get(curTimerIndex);
			if (curEditHbmsTimer.isMuiltibleMode()) {
				curEditTimerMisc = curEditHbmsTimer.getAllTimerMiscInfo().get(0); //多分组模式，取第一个
			} else {
				curEditTimerMisc = curEditHbmsTimer.getTimerMiscInfo();
			}
		}
		// Runs before isActivityShowing becomes true, so a check change fired while fields are
		// filled does not open the date picker.
		initTimerData(isEditMode);
		isActivityShowing = true;
	}
	@Override
	protected void onStop() {
		super.onStop();
		isActivityShowing = false;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	private  void initView() {
		ImageView back = (ImageView)findViewById(R.id.settings_timer_add_title_back);
		back.setOnClickListener(this);
		// setup() has to run before addTab when the TabHost is found by id rather than hosted by a
		// TabActivity.
		TabHost th = (TabHost)findViewById(android.R.id.tabhost);
		th.setup();

		// timer settings tab
		final View viewArtist = getLayoutInflater().inflate(R.layout.tabwidget, null);
		((TextView)viewArtist.findViewById(R.id.tab_title)).setText(R.string.timer_setings);
		((TextView)viewArtist.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_font_color));
		viewArtist.setBackgroundResource(R.drawable.tabwidget_timer_selector);

		TabSpec timersettings = th.newTabSpec("timersettings");
		timersettings.setIndicator(viewArtist);
		timersettings.setContent(R.id.settings_timer_add_timer_tab_content);
		th.addTab(timersettings);

		// device list tab
		final View viewDevice = getLayoutInflater().inflate(R.layout.tabwidget, null);
		((TextView)viewDevice.findViewById(R.id.tab_title)).setText(R.string.device_list);
		viewDevice.setBackgroundResource(R.drawable.tabwidget_device_selector);

		TabSpec devicelists = th.newTabSpec("devicelists");
		devicelists.setIndicator((viewDevice));
		devicelists.setContent(R.id.settings_timer_add_device_tab_content);
		th.addTab(devicelists);
		
		//创建和取消按钮
		Button cancelBt = (Button)findViewById(R.id.edit_timer_bt_cancel);
		cancelBt.setOnClickListener(this);
		Button okBt = (Button)findViewById(R.id.edit_timer_bt_ok);
		okBt.setOnClickListener(this);
		
		// Swaps the title colours so the selected tab uses the main font colour and the other uses
		// the secondary one.
		th.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if(tabId.equals("timersettings")){
					((TextView)viewArtist.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_font_color));
					((TextView)viewDevice.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
				}
				if(tabId.equals("devicelists")){
					((TextView)viewDevice.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_font_color));
					((TextView)viewArtist.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_second_font_color));
				}
			}
		});
	}

	/**
	 * Binds the form views and their listeners and builds the device list; it has to run before
	 * initTimerData, which reads allPlayers and adapter.
	 */
	private void initTabcontentView() {
		
		//定时器名称编辑框
		mTimerNameInputView = (PicEditBox)findViewById(R.id.timer_edit_name_edittext);
		
		//定时器开始时间
		mStartTimeInputView = (PicEditBox)findViewById(R.id.timer_edit_start_time_edittext);
		// onClick handles the ids of the two time boxes by opening the time popup for the start or
		// the hold time.
		mStartTimeInputView.setRigthButtonListener(this);
		
		//定时器持续时间
		mHoldTimeInputView = (PicEditBox)findViewById(R.id.timer_edit_hold_time_edittext);
		mHoldTimeInputView.setRigthButtonListener(this);
		
		mWeekPickupView = (WeekPickView)findViewById(R.id.timer_edit_week_pickup_pickview);
		// When the only-once option turns on, create mode opens the date picker at once. Edit mode
		// opens it only if the stored timer has no only-once date yet, so an existing date is
		// kept.
		mWeekPickupView.setOnOnlyonceChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isActivityShowing) {
					if (isEditMode) {
						if (curEditTimerMisc != null) {
							String str = curEditTimerMisc.getOnlyOnceTime();
							if (TextUtils.isEmpty(str)) {
								showDatePickSys();
							}
						}
					} else {
						showDatePickSys();
					}
				}
			}
		});
		// Clicking the shown date toggles the date popup: a click while it is open closes it.
		mWeekPickupView.setOnOnlyonceClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isActivityShowing) {
					if (selectPopupWindow != null && selectPopupWindow.isShowing()) {
						selectPopupWindow.dismiss();
					} else {
						showDatePickSys();
					}
				}
			}
		});
		
		mTimerAudioTypeView = (TextView)findViewById(R.id.tiemr_music_source_type_view);
		mTimerAudioTypeView.setOnClickListener(this);
		
		mMusicSourceCheckBox = (CheckBox)findViewById(R.id.settings_timer_edit_chk_box_musicsrc);
		mMusicSourceCheckBox.setOnCheckedChangeListener(this);
		mFmSourceCheckBox = (CheckBox)findViewById(R.id.settings_timer_edit_chk_box_fmradio);
		mFmSourceCheckBox.setOnCheckedChangeListener(this);
		
		ListView mDeviceListView = (ListView)findViewById(R.id.timer_settings_device_list);
		// The clone copies the list but not the Device objects, so clearing the grouped flag here
		// also clears it on the shared devices. Every player starts unticked.
		allPlayers = (ArrayList<Device>)DeviceManager.getAllPlayerDevice(false).clone();
		for (Device player : allPlayers) {
			player.setGrouped(false);
		}
		// Sorted by room name so the device tab lists players by room; String.compareTo is
		// case-sensitive.
		Collections.sort(allPlayers, new Comparator<Device>() {
			@Override
			public int compare(Device lhs, Device rhs) {
				return lhs.getDeviceRoomName().compareTo(rhs.getDeviceRoomName());
			}
		});
		adapter = new TimerEditPlayerAdapter(
				this,
				allPlayers,
				R.layout.settings_timer_device_list_item,
				R.id.settings_timer_device_tv_player_name,
				R.id.settings_timer_device_tv_room_name,
				R.id.settings_timer_device_item_ckbox
			);
		mDeviceListView.setAdapter(adapter);
	}
	
	/**
	 * Fills the form. In edit mode it copies everything from the stored entry; in create mode it
	 * fills only what is still blank, using the clock time read at the top.
	 */
	public void initTimerData(boolean editMode) {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int mins = calendar.get(Calendar.MINUTE);
		// If edit mode was requested but no stored timer was found, nothing is filled.
		if (editMode) {
			if (curEditTimerMisc != null) {
				mYear = curEditTimerMisc.getStartTimeYear();
				mMonth = curEditTimerMisc.getStartTimeMonth();
				mDay = curEditTimerMisc.getStartTimeDay();
				mStartHour = curEditTimerMisc.getStartTimeHour();
				mStartMinute = curEditTimerMisc.getStartTimeMinutes();
				
				mTimerNameInputView.setText(curEditTimerMisc.getTimerName());
				mStartTimeInputView.setText(curEditTimerMisc.getStartTime());
				
				// Hold time is stored in seconds. For example, 5400 gives 5400/3600 = 1 hour and
				// 5400%3600/60 = 30 minutes, shown as 01:30.
				long holdTime = curEditTimerMisc.getHoldTime();
				DecimalFormat decimalFormat = new DecimalFormat("00");
				mHoldHours = (int) (holdTime / 3600);
				mHoldMinutes = (int) (holdTime % 3600 / 60);
				mHoldTimeInputView.setText(
						decimalFormat.format(mHoldHours) + ":" + 
								decimalFormat.format(mHoldMinutes));
								
				// A timer either repeats on chosen weekdays or runs once on a stored date, and the
				// week view is switched to match.
				if (curEditTimerMisc.isRepeatMode()) {
					mWeekPickupView.setRepeateMode(true);
					mWeekPickupView.setValue(curEditTimerMisc.getRepeatModeWeeksValue());
				} else {
					mWeekPickupView.setOnlyonceMode(true);
					mWeekPickupView.setOnlyOnceModeDateTime(curEditTimerMisc.getOnlyOnceTime());
				}
				// Audio type 0 is a song queue and 1 is FM. The setChecked calls here also fire
				// onCheckedChanged, which sets the same flags.
				if (curEditTimerMisc.getTimerAudioType() == 0) {
					mTimerAudioTypeView.setText(String.format(getResources().getText(R.string.song_count_tip).toString(), 
							curEditTimerMisc.getTimerSongQueueList().size()));
					mMusicSourceCheckBox.setChecked(true);
					mFmSourceCheckBox.setChecked(false);
					isAudioTypeMusic = true;
		 			isAudioTypeFm = false;
				} else if (curEditTimerMisc.getTimerAudioType() == 1) {
					mTimerAudioTypeView.setText("FM " + curEditTimerMisc.getFmHzNumber() + " MHZ");
					mSelectHzNumber = curEditTimerMisc.getFmHzNumber();
					mMusicSourceCheckBox.setChecked(false);
					mFmSourceCheckBox.setChecked(true);
					isAudioTypeMusic = false;
		 			isAudioTypeFm = true;
				}
				// Single-group timer: only players whose ID matches the entry's player ID,
				// ignoring case, are ticked, and the adapter is told which row is current.
				if(curEditHbmsTimer == null || !curEditHbmsTimer.isMuiltibleMode()){
					//单独分组信息
					String playerID = curEditTimerMisc.getPlayerID();
					for (int i=0; i<allPlayers.size(); i++) {
						if (allPlayers.get(i).isPlayerDevice() && 
								playerID.equalsIgnoreCase(allPlayers.get(i).getDeviceId())) {
							allPlayers.get(i).setGrouped(true);
							adapter.setSelectCurrentItem(i);
						} else {
							allPlayers.get(i).setGrouped(false);
						}
					}
					adapter.setData(allPlayers);
				}else{
					// Multi-group timer: every player that has its own entry in the timer is
					// ticked; the rest keep the flag cleared in initTabcontentView.
					if(curEditHbmsTimer.isMuiltibleMode()){
						ArrayList<TimerMisc> allTimerMiscInfo = curEditHbmsTimer.getAllTimerMiscInfo();
						for (int i=0; i<allPlayers.size(); i++) {
							for(TimerMisc timerMisc : allTimerMiscInfo){
								if(timerMisc.getPlayerID().equalsIgnoreCase(allPlayers.get(i).getDeviceId())){
									allPlayers.get(i).setGrouped(true);
								}
							}
						}
					}
					adapter.setData(allPlayers);
				}
			}
		} else {
			DecimalFormat format = new DecimalFormat("00");
			// initTimerData runs on every resume, so a start time already picked in create mode is
			// kept when returning from the music or FM list. A start of 00:00 counts as not set and
			// is replaced by the current time.
			if (mStartHour == 0 && mStartMinute == 0) {
				mStartTimeInputView.setText(format.format(hour)+":"+format.format(mins));
				mStartHour = hour;
				mStartMinute = mins;
			} else {
				mStartTimeInputView.setText(format.format(mStartHour)+":"+format.format(mStartMinute));
			}
			// Likewise a hold time of 00:00 counts as not set.
			if (mHoldHours == 0 && mHoldMinutes == 0) {
				mHoldTimeInputView.setText(format.format(0)+":"+format.format(0));
				mHoldHours = 0;
				mHoldMinutes = 0;
			} else {
				mHoldTimeInputView.setText(format.format(mHoldHours)+":"+format.format(mHoldMinutes));
			}
			// In create mode, the song count comes from the shared list that the music screen
			// fills.
			if (isAudioTypeMusic)
				mTimerAudioTypeView.setText(String.format(getResources().getText(R.string.song_count_tip).toString(),
						DeviceManager.curTimerMusicList.size()));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.edit_timer_bt_cancel:
				finish();
				break;
			case R.id.edit_timer_bt_ok:
				String timerName = mTimerNameInputView.getText();
				// Each check below that fails shows a toast and breaks out, leaving the screen
				// open with nothing sent.
				if (timerName.length() == 0) {
					UiTools.ShowToast(this, R.string.timer_no_name);
					break;
				}
				// Mode flags start at 0x10, bit 0x20 marks an only-once timer and bit 0x40 marks
				// FM. For example, an only-once FM timer ends with 0x10|0x20|0x40 = 0x70, and a
				// repeating music timer with 0x10.
				short ModeFlags = (short) 0x10; //Hbms flags init
				boolean repeatMode = mWeekPickupView.isRepeatMode();
				if (repeatMode) {
					// A repeating timer needs at least one weekday ticked; an all-false array is
					// rejected.
					ModeFlags &= 0xFFDF; //time represent
					boolean[] value = mWeekPickupView.getValue();
					boolean[] cvalue = new boolean[7];
					Arrays.fill(cvalue, false);
					if (Arrays.equals(value, cvalue)) {
						UiTools.ShowToast(this, R.string.timer_no_select_week_days);
						break;
					}
				} else {
					ModeFlags |= 0x20; //only once
				}
				// Edit mode reuses the stored timer ID and group ID so the device changes the
				// existing timer; create mode sends 0 for both.
				TimerMisc timerMisc = null;
				if (isEditMode) {
					timerMisc = new TimerMisc(timerName, 
							curEditTimerMisc.getTimerID(),
							curEditTimerMisc.getGpID(), 
							ModeFlags);
				} else {
					timerMisc = new TimerMisc(timerName, (short) 0, (short) 0, ModeFlags);
				}
				timerMisc.setHoldTime(mHoldHours * 3600 + mHoldMinutes*60);
				// The audio bits change after the TimerMisc was built, so the setModeFlags call
				// below is what stores them.
				if (isAudioTypeMusic)  { 
					ModeFlags &= 0xFFBF; //music
		 			timerMisc.setTimerAudioType(0);
				}
				if (isAudioTypeFm) {
		 			ModeFlags |= 0x40; //fm
		 			timerMisc.setTimerAudioType(1);
		 			timerMisc.setFmHzNumber(mSelectHzNumber);
				}
				
				timerMisc.setModeFlags(ModeFlags);
				// Repeating timers carry a weekday mask plus time, and only-once timers a full
				// date plus time; seconds are always 0.
				if (repeatMode) {
					timerMisc.setTimes(getRepeatModeTimeBuffer(mWeekPickupView.getValue(), mStartHour,
							mStartMinute, 0));
				} else {
					timerMisc.setTimes(getCurTimerBuffer(mYear, mMonth, mDay, mStartHour, mStartMinute, 0));
				}
				// Edit mode checks the songs and frequency held in the stored entry, which the
				// music screen and onActivityResult update. Create mode checks the shared music
				// list and mSelectHzNumber.
				if (isEditMode) {	
					if (isAudioTypeMusic) {
						if (curEditTimerMisc.getTimerMusicListQueueSize() == 0) {
							UiTools.ShowToast(this, R.string.timer_no_music_select);
							break;
						}
						timerMisc.addSongQueueItem(curEditTimerMisc.getTimerSongQueueList());
					}
					if (isAudioTypeFm) {
						if (curEditTimerMisc.getFmHzNumber() == 0) {
							UiTools.ShowToast(this, R.string.timer_no_fm_select);
							break;
						}
						timerMisc.setFmHzNumber(curEditTimerMisc.getFmHzNumber());
					}
				} else {
					if (isAudioTypeMusic) {
						if (DeviceManager.curTimerMusicList.size() == 0) {
							UiTools.ShowToast(this, R.string.timer_no_music_select);
							break;
						}
						timerMisc.addSongQueueItem(DeviceManager.curTimerMusicList);
					}
					if (isAudioTypeFm) {
						if (mSelectHzNumber == 0) {
							UiTools.ShowToast(this, R.string.timer_no_fm_select);
							break;
						}
						timerMisc.setFmHzNumber(mSelectHzNumber);
					}
				}
				
				// Without the service or its task handler, OK does nothing.
				HbmsService hbmsService = DeviceManager.getHbmshService();
				if (hbmsService == null || hbmsService.getHbmsServiceTaskHandler() == null) {
					break;
				}
				Handler hl = hbmsService.getHbmsServiceTaskHandler();
				TimerCreateCmd cmd = null;
				ArrayList<Device> selectPlayer = getSelectedPlayer(adapter.getData());   
				 
				// Only create mode demands a ticked player. In edit mode an empty selection is
				// allowed, and for a multi-group timer it leads to every entry being deleted
				// below.
				if (!isEditMode && selectPlayer.isEmpty()) {
		 			UiTools.ShowToast(this, R.string.timer_player_no_select_tip);
		 			break;
				} 
				
				// Players locked by another client, not by this one, are dropped from the
				// selection without a message.
				ArrayList<Device> lockedPlayer = new ArrayList<Device>();
				for (Device dev : selectPlayer) {
					if (dev.isLocked() && (!dev.isLockedBySelf())) {
						lockedPlayer.add(dev);
					}
				}
				selectPlayer.removeAll(lockedPlayer);
				// If nothing remains, a single-group timer closes the screen without sending
				// anything. A multi-group timer carries on so the delete loop below still runs for
				// all its entries, with finish() already requested.
				if (selectPlayer.isEmpty()) {
					finish();
					if (curEditHbmsTimer == null || !curEditHbmsTimer.isMuiltibleMode()) break;
				}
				if (curEditHbmsTimer == null || !curEditHbmsTimer.isMuiltibleMode())	{//单独分组信息
					// One command goes to each selected device, each carrying the same TimerMisc
					// with its player ID set just before. A coordinator is addressed through
					// DeviceManager.curCoordinator, and other device kinds get no command.
					for (Device dev : selectPlayer) {
						timerMisc.setPlayerID(dev.getDeviceId());
						cmd = null;
						if (dev.isPlayerDevice()) {
							cmd = new TimerCreateCmd(timerMisc, dev);
						} else if (dev.isCoordinatorDevice()) {
							cmd = new TimerCreateCmd(timerMisc, DeviceManager.curCoordinator);
						}
		 				if (hl != null && cmd != null) {
		 					if (isEditMode) { //modify timer hander
		 						Message.obtain(hl, 33, cmd).sendToTarget();
		 					} else { // add timer hander
		 						Message.obtain(hl, 27, cmd).sendToTarget();
		 					}
		 				}
						 
					}
					// The progress dialog stays until a result arrives on mHandler as message 28
					// or the ten-second timeout fires.
					showProgressDlg();
					mHandler.sendEmptyMessageDelayed(MSG_MCD_TIMER_CREATE_RES, 10000);
					
					Misc.d("timer_add", mStartHour+":"+mStartMinute+","+mHoldHours+":"+mHoldMinutes+mYear+":"+mMonth+":"+mDay+"repeate:"+Arrays.toString(mWeekPickupView.getValue()));
				}else{	// 是多组信息
					// Each selected player is matched against the timer's existing entries. A
					// match is modified with its own IDs and songs, a new player gets the shared
					// TimerMisc as an add, and entries whose player is no longer selected are
					// deleted.
					ArrayList<TimerMisc> timerMiscs = curEditHbmsTimer.getAllTimerMiscInfo();
					for (Device dev : selectPlayer) {
						int index = isThisPlayerInTimerQueue(dev, timerMiscs);
						if(index != -1){//该创建新的也刚好存在，应该是修改
							// ModeFlags already holds the audio bits here. The song queue is the
							// entry's own, while an FM frequency comes from mSelectHzNumber.
							TimerMisc micInfo = new TimerMisc(timerName, timerMiscs.get(index).getTimerID(), timerMiscs.get(index).getGpID(), ModeFlags);
							if(isAudioTypeMusic){
								micInfo.addSongQueueItem(timerMiscs.get(index).getTimerSongQueueList());
								micInfo.setTimerAudioType(0);
							}else if(isAudioTypeFm){
								micInfo.setFmHzNumber(mSelectHzNumber);
								micInfo.setTimerAudioType(1);
							}
							if(repeatMode){
								micInfo.setTimes(getRepeatModeTimeBuffer(mWeekPickupView.getValue(), mStartHour,
										mStartMinute, 0));
							}else{
								micInfo.setTimes(getCurTimerBuffer(mYear, mMonth, mDay, mStartHour, mStartMinute, 0));
							}
							micInfo.setHoldTime(mHoldHours * 3600 + mHoldMinutes*60);
							
							TimerCreateCmd modifyCmd = new TimerCreateCmd(micInfo, dev);
							// A modify is sent only in edit mode; otherwise a matched entry gets
							// no command.
							if(isEditMode){ //modify timer hander
								Message.obtain(hl, 33, modifyCmd).sendToTarget();
							}
						}else{//新建
							TimerCreateCmd createCmd = new TimerCreateCmd(timerMisc, dev);
			 				Message.obtain(hl, 27, createCmd).sendToTarget(); // add timer hander
						}
						
					}
					
					//不存在的该删除
					ArrayList<String> selectedDevIDs = getDeviceIDs(selectPlayer);
					// Delete messages carry 0 in arg1, the timer ID in arg2 and the player Device
					// as the object; entries whose player DeviceManager no longer knows are
					// skipped.
					for (TimerMisc tmInfo : timerMiscs) {
						if (!selectedDevIDs.contains(tmInfo.getPlayerID())) {
							Device player = DeviceManager.getDeviceByID(tmInfo.getPlayerID(), DeviceType.Player);
							if (player != null) {
								Message.obtain(hl, 35, 
										0, tmInfo.getTimerID(), player).sendToTarget(); // delete timer
							}
						}
					}
					// With no selected players only deletes were sent, so no progress dialog or
					// timeout is started.
					if (selectPlayer.isEmpty()) break;
					showProgressDlg();
					mHandler.sendEmptyMessageDelayed(MSG_MCD_TIMER_CREATE_RES, 10000);
				}
				break;
			case R.id.timer_edit_start_time_edittext:
				showTimerStartWindowSys(true);
				break;
			case R.id.timer_edit_hold_time_edittext:
				showTimerStartWindowSys(false);
				break;
			case R.id.settings_timer_add_title_back:
				finish();
				break;
			case R.id.tiemr_music_source_type_view:
				// The FM list needs the ticked players' IDs and returns a result keyed by the FM
				// checkbox id, handled in onActivityResult. The music list returns no result; its
				// choice is read back from the shared list by initTimerData on resume.
				if (isAudioTypeFm) {
					ArrayList<Device> selectDev = getSelectedPlayer(adapter.getData());
					if (selectDev == null || selectDev.isEmpty()) {
						Toast.makeText(this, "Please select a player!", Toast.LENGTH_SHORT).show();
						break;
					}
					Intent intent = new Intent(this, SettingsTimerFmHzList.class);
					intent.putExtra("timer_index", curTimerIndex);
					intent.putExtra("timer_edit", isEditMode);
					String player_ids[] = new String[selectDev.size()];
					for (int i=0; i<selectDev.size(); i++) { //取选中播放器的id
						player_ids[i] = selectDev.get(i).getDeviceId();
					}
					intent.putExtra("player_ids", player_ids);
					intent.putExtra("cur_hz", mSelectHzNumber);
					startActivityForResult(intent, R.id.settings_timer_edit_chk_box_fmradio);
				} else if (isAudioTypeMusic) {
					Intent intent = new Intent(this, SettingsTimerMusicList.class);
					intent.putExtra("timer_index", curTimerIndex);
					intent.putExtra("timer_edit", isEditMode);
					startActivity(intent);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Collects the device IDs in list order; a null list gives null.
	 */
	private ArrayList<String> getDeviceIDs(ArrayList<Device> devs) {
		if (devs == null) {
			return null;
		}
		
		ArrayList<String> ids = new ArrayList<String>();
		for (Device dev : devs) {
			ids.add(dev.getDeviceId());
		}
		return ids;
	}
	
	/**
	 * Returns the position of the first entry whose player ID equals the device's ID ignoring
	 * case. Returns -1 when there is no match or when either argument is null.
	 */
	private int isThisPlayerInTimerQueue(Device device, ArrayList<TimerMisc> tmInfos) {
		int ret = -1;
		if (device==null || tmInfos==null) return ret;
		
		for (TimerMisc tInfo : tmInfos) {
			if (device.getDeviceId().equalsIgnoreCase(tInfo.getPlayerID())) {
				ret = tmInfos.indexOf(tInfo);
				break;
			}
		}
		
		return ret;
	}
	/**
	 * Returns the devices whose grouped flag is set, which is how the device tab marks a ticked
	 * player; a null list gives null.
	 */
	private ArrayList<Device> getSelectedPlayer(ArrayList<Device> allStart){
		ArrayList<Device> selectPlayer = null;
		if (allStart == null) {
			return null;
		}
		selectPlayer = new ArrayList<Device>();
		for(Device dev : allStart){
			if(dev.isGrouped()){
				selectPlayer.add(dev);
			}
		}
		return selectPlayer;
	}
	
	/**
	 * Builds the 7-byte time field for a repeating timer. Byte 2 is a weekday mask with bit i set
	 * when value[i] is true, bytes 3 to 5 hold hour, minute and second, and bytes 0, 1 and 6 stay
	 * 0. For example, value[0] and value[2] true give a mask of 0x05. Fewer than seven flags gives
	 * null.
	 */
	private byte[] getRepeatModeTimeBuffer(boolean[] value, int hour, int minute, int second) {
		byte[] ret = null;
		
		if (value == null || value.length < 7 ) {
			return ret;
		}
		ret = new byte[7];
		
		int timeValue = 0;
		if (value[0]) {
			timeValue |= 0x01;
		} else {
			timeValue &= 0xFE;
		}
		if (value[1]) {
			timeValue |= 0x02;
		} else {
			timeValue &= 0xFD;
		}
		if (value[2]) {
			timeValue |= 0x04;
		} else {
			timeValue &= 0xFB;
		}
		if (value[3]) {
			timeValue |= 0x08;
		} else {
			timeValue &= 0xF7;
		}
		if (value[4]) {
			timeValue |= 0x10;
		} else {
			timeValue &= 0xEF;
		}
		if (value[5]) {
			timeValue |= 0x20;
		} else {
			timeValue &= 0xDF;
		}
		if (value[6]) {
			timeValue |= 0x40;
		} else {
			timeValue &= 0xBF;
		}
		ret[2] = (byte) (timeValue);
		ret[3] = LittleEndianUtils.ubyteToBytes(hour)[0];
		ret[4] = LittleEndianUtils.ubyteToBytes(minute)[0];
		ret[5] = LittleEndianUtils.ubyteToBytes(second)[0];
		
		return ret;
	}
	
	/**
	 * Builds the 6-byte only-once time field: year as an offset from 2000, then the 1-based month,
	 * day, hour, minute and second. Each is element 0 of what LittleEndianUtils.ubyteToBytes
	 * returns. A year of 2000 + n becomes n, which the date popup keeps non-negative.
	 */
	private byte[] getCurTimerBuffer(int year, int month, int day, int hour, int minute, int second) {
		int realYear = year - 2000;
		byte[] timeBuffer = new byte[] {
				LittleEndianUtils.ubyteToBytes(realYear)[0], 
				LittleEndianUtils.ubyteToBytes(month)[0], 
				LittleEndianUtils.ubyteToBytes(day)[0], 
				LittleEndianUtils.ubyteToBytes(hour)[0],
				LittleEndianUtils.ubyteToBytes(minute)[0], 
				LittleEndianUtils.ubyteToBytes(second)[0]}; 
		return timeBuffer;
	}
	
	/**
	 * Shows the shared time popup for the start time when start is true, otherwise for the hold
	 * time; nothing happens if the popup is already open. The clock time read on opening is what
	 * cancel restores in create mode.
	 */
	private void showTimerStartWindowSys(final boolean start) {
        if (startTimePopWindow == null || !startTimePopWindow.isShowing())
        {
            Calendar calendar = Calendar.getInstance();
            final int hour = calendar.get(Calendar.HOUR_OF_DAY);
            final int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            // 获取PopopWindow布局文件
            View view = LayoutInflater.from(this).inflate(R.layout.pickstarthold_layout_sys, null);
            startTimePopWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
            		LayoutParams.WRAP_CONTENT, true);
            TextView title = (TextView)view.findViewById(R.id.datepicker_title);
            if (start) {
            	title.setText(R.string.timer_edit_start_time_tip_msg);
            } else {
            	title.setText(R.string.timer_edit_hold_time_tip_msg);
            }
            
            final TimePicker timePicker = (TimePicker)view.findViewById(R.id.sys_time_pick);
            timePicker.requestFocus();
           
            UiTools.DisabledTimePickerInput(timePicker);
            timePicker.setIs24HourView(true);
            // Create mode opens the start picker on the current hour and the hold picker on 00:00;
            // edit mode overrides both with the stored values.
            timePicker.setCurrentHour(hour);
            if (!start) {
            	timePicker.setCurrentHour(0);
            	timePicker.setCurrentMinute(0);
            }
            if (isEditMode) {
            	if (start) {
            		timePicker.setCurrentHour(mStartHour);
            		timePicker.setCurrentMinute(mStartMinute);
            	} else {
            		timePicker.setCurrentHour(mHoldHours);
            		timePicker.setCurrentMinute(mHoldMinutes);
            	}
            }
            Button btn_sure = (Button) view.findViewById(R.id.btn_datetime_sure);
            Button btn_cancel = (Button) view.findViewById(R.id.btn_datetime_cancel);
            // 确定键监听器
            btn_sure.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View arg0)
                {
                    DecimalFormat decimal=new DecimalFormat("00");
                    if (start) {
	                    mStartHour = timePicker.getCurrentHour();
	            		mStartMinute = timePicker.getCurrentMinute();
	            		mStartTimeInputView.setText(
	            				decimal.format(mStartHour)+":"+decimal.format(mStartMinute));
	            		// In edit mode the change is also written into the stored entry at once,
	            		// before OK is pressed.
	            		if (isEditMode && curEditTimerMisc != null) {
	            			curEditTimerMisc.setStartTimeHour(mStartHour);
	            			curEditTimerMisc.setStartTimeMinutes(mStartMinute);
	            		}
                    } else {
                    	mHoldHours = timePicker.getCurrentHour();
                    	mHoldMinutes = timePicker.getCurrentMinute();
                    	mHoldTimeInputView.setText(
	            				decimal.format(mHoldHours)+":"+decimal.format(mHoldMinutes));
                    	if (isEditMode && curEditTimerMisc != null) {
                    		// Stored in seconds, the same unit OK sends: 2 h 15 m gives 2*3600 +
                    		// 15*60 = 8100.
                    		curEditTimerMisc.setHoldTime(
                    				mHoldHours * 3600 + mHoldMinutes*60);
                    	}
                    }
            		startTimePopWindow.dismiss();
                }
            });
            
            btn_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					startTimePopWindow.dismiss();
					// Cancel in create mode resets the field being edited, the start to the time
					// this window opened or the hold to zero, and shows it.
					if (!isEditMode) {
						DecimalFormat decimal = new DecimalFormat("00");
						if (start) {
							mStartHour = hour;
							mStartMinute = minute;
							mStartTimeInputView.setText(decimal.format(mStartHour)+":"+decimal.format(mStartMinute));
						} else {
							mHoldHours = 0;
							mHoldMinutes = 0;
							mHoldTimeInputView.setText(decimal.format(0)+":"+decimal.format(0));
						}
					}
				}
           	});
            
            startTimePopWindow.setOutsideTouchable(true);
            startTimePopWindow.setBackgroundDrawable(null);
            startTimePopWindow.setAnimationStyle(R.style.main_pop_menu_anim);
            startTimePopWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM, -20, 0);
            startTimePopWindow.update();
            
        }
    }
	
	/**
	 * Shows the date popup for an only-once timer unless it is already open. The picker starts on
	 * today, except in edit mode for a non-repeating timer, where it starts on the stored date.
	 * Confirm stores the chosen date; cancel in create mode resets it to today.
	 */
	private void showDatePickSys() {
        if (selectPopupWindow == null || !selectPopupWindow.isShowing())
        {
            Calendar calendar = Calendar.getInstance();
            final int year = calendar.get(Calendar.YEAR);
            // Calendar months count from 0, so 1 is added to store them 1-based like mMonth; the
            // picker is given month-1 back.
            final int month = calendar.get(Calendar.MONTH) + 1;
            final int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            // 获取PopopWindow布局文件
            View view = LayoutInflater.from(this).inflate(R.layout.pickerdate_layout_sys, null);
            selectPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, true);

            final DatePicker datePicker = (DatePicker)view.findViewById(R.id.sys_date_pick);
            UiTools.DisabledDatePickerInput(datePicker);
            if (isEditMode) {
            	
            	if (curEditTimerMisc != null) {
            		if (curEditTimerMisc.isRepeatMode()) {
            			datePicker.init(year, month-1, day, null);
            		} else {
            			datePicker.init(mYear, mMonth-1, mDay, null);
            		}
            	} 
            } else {
            	datePicker.init(year, month-1, day, null);
            }
            datePicker.requestFocus();
            Button btn_sure = (Button) view.findViewById(R.id.btn_datetime_sure);
            Button btn_cancel = (Button) view.findViewById(R.id.btn_datetime_cancel);
            final DecimalFormat decimal=new DecimalFormat("00");
            // 确定键监听器
            btn_sure.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View arg0)
                {
            		mYear = datePicker.getYear();
            		mMonth = datePicker.getMonth()+1;
            		mDay = datePicker.getDayOfMonth();
            		// A year before the current one is raised to the current year, and any year
            		// below 2000 to 2000, so getCurTimerBuffer never gets a negative offset; month
            		// and day are not clamped.
            		if (mYear < year) {
            			mYear = year;
            		}
            		if (mYear < 2000) {
            			mYear = 2000;
            		}
            		mWeekPickupView.setDateTimeViewText(
            				mYear + "-" + decimal.format(mMonth) + "-" + decimal.format(mDay));
            		// Edit mode also writes the date into the stored entry right away.
            		if (isEditMode && curEditTimerMisc != null) {
            			curEditTimerMisc.setStartTimeYear(mYear);
            			curEditTimerMisc.setStartTimeDay(mDay);
            			curEditTimerMisc.setStartTimeMonth(mMonth);
            		}
                	selectPopupWindow.dismiss();
                }
            });
            
            btn_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					selectPopupWindow.dismiss();
					// In edit mode, cancel leaves the earlier date in place.
					if (!isEditMode) {
						mYear = year;
						mMonth = month;
						mDay = day;
		        		mWeekPickupView.setDateTimeViewText(
		        				mYear + "-" + decimal.format(mMonth) + "-" + decimal.format(mDay));
					}
				}
           	});
            
            selectPopupWindow.setOutsideTouchable(true);
            selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            selectPopupWindow.setAnimationStyle(R.style.main_pop_menu_anim);
            selectPopupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM, -20, 0);
            
        }
    }
	
	/**
	 * A new dialog is created on each call. Touching outside does not close it; mHandler closes it
	 * on a result or on timeout.
	 */
	private void showProgressDlg() {
		progressDlg = new ProgressDialog(this);
		progressDlg.setCanceledOnTouchOutside(false);
		progressDlg.setMessage(getText(R.string.timer_cmd_send_ongoing));
		progressDlg.show();
	}

	/**
	 * Keeps the two source checkboxes exclusive, so one is always selected. Checking one unchecks
	 * the other, and unchecking one checks the other. For example, ticking FM unchecks music,
	 * whose false branch calls setChecked(true) on FM, which is already checked and fires nothing
	 * more.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.settings_timer_edit_chk_box_musicsrc:
			if (isChecked) {
				mFmSourceCheckBox.setChecked(false);
				isAudioTypeFm = false;
	 			isAudioTypeMusic = true;
				if (isEditMode && curEditTimerMisc != null) {
					// Edit mode records the type in the stored entry and shows that entry's song
					// count; create mode shows the count of the shared music list.
					curEditTimerMisc.setTimerAudioType(0);
					mTimerAudioTypeView.setText(String.format(getResources().getText(R.string.song_count_tip).toString(), 
							curEditTimerMisc.getTimerSongQueueList().size()));
				} else {
					mTimerAudioTypeView.setText(String.format(getResources().getText(R.string.song_count_tip).toString(), 
							DeviceManager.curTimerMusicList.size()));
				}
			} else {
				mFmSourceCheckBox.setChecked(true);
			}
			break;
		case R.id.settings_timer_edit_chk_box_fmradio:
			if (isChecked) {
				mMusicSourceCheckBox.setChecked(false);
				isAudioTypeFm = true;
	 			isAudioTypeMusic = false;
	 			
	 			if (isEditMode && curEditTimerMisc != null) {
	 				curEditTimerMisc.setTimerAudioType(1);
	 				mTimerAudioTypeView.setText("FM " + curEditTimerMisc.getFmHzNumber() + " MHZ");
	 			} else { 
	 				mTimerAudioTypeView.setText(R.string.add_fm_radio);
	 			}
			} else {
				mMusicSourceCheckBox.setChecked(true);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Handles the FM list result: the display string and frequency come from the returned intent,
	 * and a null intent leaves the previous choice.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case R.id.settings_timer_edit_chk_box_fmradio:
			if (data != null) {
				String hz_number = data.getStringExtra("hz_number_str");
				mTimerAudioTypeView.setText(hz_number);
				// A missing float extra gives 0, which OK treats as no frequency chosen.
				mSelectHzNumber = data.getFloatExtra("hz_number", 0);
				if (isEditMode && curEditTimerMisc != null) {
					curEditTimerMisc.setFmHzNumber(mSelectHzNumber);
				}
			}
			break;
		default:
			break;
		}
	};
 
	/**
	 * Receives messages from the service and application once onResume registers it. Message 28
	 * carries an EditResCmd result, MSG_MCD_TIMER_CREATE_RES is the local timeout, and 64 asks the
	 * device list to redraw.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 28: // timer add/edit result
				Object obj = msg.obj;
				if (obj != null) {
					// The first result with an object closes the screen, whatever its status,
					// after removing the pending timeout.
					EditResCmd resCmd = (EditResCmd) obj;
					int status = resCmd.getStatus();
					// 0: success, 1: fail
					if (status == 0) {
						if (isEditMode) {
							Toast.makeText(SettingsTimerAdd.this,
									R.string.timer_modify_success, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(SettingsTimerAdd.this,
									R.string.timer_create_success, Toast.LENGTH_SHORT).show();
							isTimerCreateSuccess = true;
						}
					} else if (status == 1) { 
						if (isEditMode) {
							Toast.makeText(SettingsTimerAdd.this, 
									R.string.timer_modify_fail, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(SettingsTimerAdd.this, 
									R.string.timer_create_fail, Toast.LENGTH_SHORT).show();
						}
						isTimerCreateSuccess = false;
					}
					if (progressDlg != null && progressDlg.isShowing()) {
						progressDlg.dismiss();
					}
					mHandler.removeMessages(MSG_MCD_TIMER_CREATE_RES);
					finish();
				}
				break;
				
			 case MSG_MCD_TIMER_CREATE_RES:
				 // The timeout only warns and closes the dialog; the screen stays open.
				 if (!isTimerCreateSuccess) {
					 if (isEditMode) {
						 Toast.makeText(SettingsTimerAdd.this, 
								 R.string.timer_modify_timeout, Toast.LENGTH_SHORT).show();
					 } else {
						 Toast.makeText(SettingsTimerAdd.this, 
								 R.string.timer_create_timeout, Toast.LENGTH_SHORT).show();
					 }
					 if (progressDlg != null && progressDlg.isShowing()) {
							progressDlg.dismiss();
					}
				 }
				 break;
				
			case 64: // refresh the device list
				if (adapter != null) {
					// The adapter holds allPlayers, so redrawing picks up flag changes on those
					// devices.
					adapter.notifyDataSetChanged();
				}
				break;
				
			default:
				break;
			}
		}
	};

}
