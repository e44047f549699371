/*
 * Settings screen that chooses which phone events (calls, SMS, alarms) are pushed to players,
 * which sound each one uses, and which players receive them. onCreate builds the views in initView
 * and then restores saved values in readSettingsParas. The restore step relies on the listeners
 * and the sorted player list that initView sets up. All state lives in the "setting"
 * SharedPreferences through one shared editor, prefs_edit. Song picks from onActivityResult commit
 * at once. The enable flags, sound types and target list are written only when OK passes the
 * checks in writeSettingsParas.
 */
package com.elsaDex.hbms.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.ui.adapter.TimerEditPlayerAdapter;
import com.elsaDex.hbms.ui.utils.UiTools;
import com.elsaDex.hbms.ui.view.PicEditBox;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SettingsMsgPush extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
	/**
	 * Log tag passed to Misc.d when the music library cannot be opened.
	 */
	private final String TAG = "SettingsMsgPush";
	private HbmsApplication mHbmsApp = null;
	private HbmsService mHbmsServie = null;
	private CheckBox call_checked;
	private CheckBox sms_checked;
	private CheckBox alarm_checked;
	private RadioGroup call_radio_gp;
	private RadioButton call_radio_default_music;
	private RadioButton call_radio_local_music;
	private PicEditBox call_audio_input;
	private RadioGroup sms_radio_gp;
	private RadioButton sms_radio_default_music;
	private RadioButton sms_radio_local_music;
	private PicEditBox sms_audio_input;
	private RadioGroup alarm_radio_gp;
	private RadioButton alarm_radio_default_music;
	private RadioButton alarm_radio_local_music;
	private PicEditBox alarm_audio_input;
	/**
	 * Backs the device tab list; its data carries the grouped flag that marks a player as a push
	 * target.
	 */
	private TimerEditPlayerAdapter adapter;
	private ArrayList<Device> allPlayers;
	/**
	 * Both fields point to the private "setting" preferences file; prefs_edit is shared by
	 * writeSettingsParas and onActivityResult, so anything staged on it is written by whichever of
	 * them commits next.
	 */
	private SharedPreferences shared_prefs;
	private SharedPreferences.Editor prefs_edit;
	public final static String KEY_CALL_PUSH_ENABLE = "call_msg_push_enable";
	public final static String KEY_SMS_PUSH_ENABLE = "sms_msg_push_enable";
	public final static String KEY_ALARM_PUSH_ENABLE = "alarm_msg_push_enable";
	/**
	 * The *_AUDIO_TYPE keys hold a boolean, true when the local music button was checked, not a
	 * type code.
	 */
	public final static String KEY_CALL_PUSH_AUDIO_TYPE = "call_msg_push_audio_type";
	public final static String KEY_SMS_PUSH_AUDIO_TYPE = "sms_msg_push_audio_type";
	public final static String KEY_ALARM_PUSH_AUDIO_TYPE = "alarm_msg_push_audio_type";
	public final static String KEY_CALL_PUSH_AUDIO_NAME = "call_msg_push_audio_name";
	public final static String KEY_SMS_PUSH_AUDIO_NAME = "sms_msg_push_audio_name";
	public final static String KEY_ALARM_PUSH_AUDIO_NAME = "alarm_msg_push_audio_name";
	public final static String KEY_CALL_PUSH_AUDIO_ID = "call_msg_push_audio_id";
	public final static String KEY_SMS_PUSH_AUDIO_ID = "sms_msg_push_audio_id";
	public final static String KEY_ALARM_PUSH_AUDIO_ID = "alarm_msg_push_audio_id";
	/**
	 * Not read or written in this class; targets are stored under "target_device_count" and
	 * "target_device_<i>".
	 */
	public final static String KEY_TARGET_PLAYER_MACS = "target_player_macs";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mActivity = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_msg_push);

		shared_prefs = this.getSharedPreferences("setting", MODE_PRIVATE);
		prefs_edit = shared_prefs.edit();
		mHbmsApp = (HbmsApplication) getApplication();
		mHbmsServie = DeviceManager.getHbmshService();
		initView();
		readSettingsParas();
	}
	/**
	 * Message code 64 only redraws the device list from the adapter's current data; other codes
	 * are ignored and a null adapter is skipped.
	 */
	private Handler mUiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 64: {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
				break;
			default:
				break;
			}
			return;
		}
	};

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void onResume() {

		super.onResume();
		// The handler is registered on each resume, with the application and with the service when
		// one exists, so messages reach this screen while it is in front.
		HbmsService mHbmsService = DeviceManager.getHbmshService();
		mHbmsApp.set_activity_handler(this.mUiHandler);
		if (mHbmsService != null) {
			mHbmsService.set_activity_handler(this.mUiHandler);
		}


	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	/**
	 * Runs when OK is tapped: stages the three enable flags and the three sound types, then checks
	 * each enabled event that uses local music. Devices are saved and committed only if all three
	 * checks pass.
	 */
	private void writeSettingsParas() {
		boolean isCallChecked = call_checked.isChecked();
		boolean isSmsChecked = sms_checked.isChecked();
		boolean isAlarmChecked = alarm_checked.isChecked();

		prefs_edit.putBoolean(KEY_CALL_PUSH_ENABLE, isCallChecked);
		prefs_edit.putBoolean(KEY_SMS_PUSH_ENABLE, isSmsChecked);
		prefs_edit.putBoolean(KEY_ALARM_PUSH_ENABLE, isAlarmChecked);

		// Staged before the song check, so a failed check below leaves this value pending in
		// prefs_edit until the next commit.
		prefs_edit.putBoolean(KEY_CALL_PUSH_AUDIO_TYPE, call_radio_gp.getCheckedRadioButtonId() == R.id.select_local_music_radio_bt);

		// Only an enabled event with local music needs a song; the tag must be a non-empty String.
		// For example, call enabled with local music and tag "" gives a toast and a return with
		// nothing committed.
		if (isCallChecked && (call_radio_gp.getCheckedRadioButtonId() == R.id.select_local_music_radio_bt)) {
			boolean isSongSelectForCall = true;
			Object err = call_audio_input.getTag();
			if (err != null && err instanceof String) {
				if (TextUtils.isEmpty((String) err)) {
					isSongSelectForCall = false;
				}
			} else {
				isSongSelectForCall = false;
			}

			if (!isSongSelectForCall) {
				UiTools.ShowToast(this, R.string.no_audio_select_for_call);
				return;
			}
		}

		prefs_edit.putBoolean(KEY_SMS_PUSH_AUDIO_TYPE, sms_radio_gp.getCheckedRadioButtonId() == R.id.sms_select_local_music_radio_bt);
		if (isSmsChecked && (sms_radio_gp.getCheckedRadioButtonId() == R.id.sms_select_local_music_radio_bt)) {
			boolean isSongSelectForSms = true;
			Object err = sms_audio_input.getTag();
			if (err != null && err instanceof String) {
				if (TextUtils.isEmpty((String) err)) {
					isSongSelectForSms = false;
				}
			} else {
				isSongSelectForSms = false;
			}

			if (!isSongSelectForSms) {
				UiTools.ShowToast(this, R.string.no_audio_select_for_sms);
				return;
			}
		}

		// The SMS and alarm blocks repeat the call check with their own radio ids and toast
		// strings.
		prefs_edit.putBoolean(KEY_ALARM_PUSH_AUDIO_TYPE, alarm_radio_gp.getCheckedRadioButtonId() == R.id.alarm_select_local_music_radio_bt);
		Misc.d("dddd", (alarm_radio_gp.getCheckedRadioButtonId() == R.id.alarm_select_local_music_radio_bt) + "");
		if (isAlarmChecked && (alarm_radio_gp.getCheckedRadioButtonId() == R.id.alarm_select_local_music_radio_bt)) {
			boolean isSongSelectForAlarm = true;
			Object err = alarm_audio_input.getTag();
			if (err != null && err instanceof String) {
				if (TextUtils.isEmpty((String) err)) {
					isSongSelectForAlarm = false;
				}
			} else {
				isSongSelectForAlarm = false;
			}

			if (!isSongSelectForAlarm) {
				UiTools.ShowToast(this, R.string.no_audio_select_for_alarm);
				return;
			}
		}

		// Targets are the players whose grouped flag is set in the adapter data, saved as a count
		// plus indexed ids. Three chosen players give target_device_count=3 and keys
		// target_device_0 to target_device_2.
		ArrayList<Device> devs = getSelectedPlayer(adapter.getData());

		prefs_edit.putInt("target_device_count", devs.size());
		for (int i = 0; i < devs.size(); i++) {
			prefs_edit.putString("target_device_" + i, devs.get(i).getDeviceId());
		}
		// Settings are committed before deciding whether to close, so they are saved even when the
		// screen stays open below.
		prefs_edit.commit();
		// With no target players, the screen closes only if every event type is off; otherwise it
		// shows a toast and stays open. devs is never null here because getSelectedPlayer always
		// returns a list.
		if (devs != null && devs.isEmpty()) {
			if (!isAlarmChecked && !isCallChecked && !isSmsChecked) {
				finish();
			} else {
				UiTools.ShowToast(this, R.string.no_player_choozen);
			}
		} else {
			finish();
		}
	}

	/**
	 * Restores the screen from preferences; absent keys read as false, "" or 0. It runs after
	 * initView, so setChecked calls here fire the listeners set there whenever the state actually
	 * changes.
	 */
	private void readSettingsParas() {
		boolean call_push_enabled = shared_prefs.getBoolean(KEY_CALL_PUSH_ENABLE, false);
		call_checked.setChecked(call_push_enabled);
		boolean sms_push_enabled = shared_prefs.getBoolean(KEY_SMS_PUSH_ENABLE, false);
		sms_checked.setChecked(sms_push_enabled);
		boolean alarm_push_enabled = shared_prefs.getBoolean(KEY_ALARM_PUSH_ENABLE, false);
		alarm_checked.setChecked(alarm_push_enabled);

		boolean call_audio_type = shared_prefs.getBoolean(KEY_CALL_PUSH_AUDIO_TYPE, false);
		boolean sms_audio_type = shared_prefs.getBoolean(KEY_SMS_PUSH_AUDIO_TYPE, false);
		boolean alarm_audio_type = shared_prefs.getBoolean(KEY_ALARM_PUSH_AUDIO_TYPE, false);
		// Shared by the three branches; each branch reloads it from its own key before use.
		String local_song_name = "";
		// Radio buttons and song boxes are only set for enabled events; a disabled event keeps the
		// layout's initial radio choice.
		if (call_push_enabled) {
			if (call_audio_type) {
				call_radio_local_music.setChecked(true);
				call_audio_input.setVisibility(View.VISIBLE);
				local_song_name = shared_prefs.getString(KEY_CALL_PUSH_AUDIO_NAME, "");
				call_audio_input.setText(local_song_name);
				// The tag, not the visible text, is what writeSettingsParas checks when deciding
				// whether a song was chosen.
				call_audio_input.setTag(local_song_name);
			} else {
				call_radio_default_music.setChecked(true);
				call_audio_input.setVisibility(View.GONE);
			}
		}

		if (sms_push_enabled) {
			if (sms_audio_type) {
				sms_radio_local_music.setChecked(true);
				sms_audio_input.setVisibility(View.VISIBLE);
				local_song_name = shared_prefs.getString(KEY_SMS_PUSH_AUDIO_NAME, "");
				sms_audio_input.setText(local_song_name);
				sms_audio_input.setTag(local_song_name);
			} else {
				sms_radio_default_music.setChecked(true);
				sms_audio_input.setVisibility(View.GONE);
			}
		}

		if (alarm_push_enabled) {
			if (alarm_audio_type) {
				alarm_radio_local_music.setChecked(true);
				alarm_audio_input.setVisibility(View.VISIBLE);
				local_song_name = shared_prefs.getString(KEY_ALARM_PUSH_AUDIO_NAME, "");
				alarm_audio_input.setText(local_song_name);
				alarm_audio_input.setTag(local_song_name);
			} else {
				alarm_radio_default_music.setChecked(true);
				alarm_audio_input.setVisibility(View.GONE);
			}
		}

		// Rebuilds the saved target id list from the count and indexed keys; a missing entry
		// becomes "".
		int device_count = shared_prefs.getInt("target_device_count", 0);
		ArrayList<String> mMac = new ArrayList<String>();
		for (int i = 0; i < device_count; i++) {
			mMac.add(shared_prefs.getString("target_device_" + i, ""));
		}

		// Marks as grouped each listed player whose id was saved; players not found keep the false
		// flag initView gave them.
		ArrayList<Device> devices = adapter.getData();
		for (int i = 0; i < devices.size(); i++) {
			if (mMac.contains(devices.get(i).getDeviceId())) {
				devices.get(i).setGrouped(true);
			}
		}

	}

	/**
	 * Filters the players the user ticked, keeping their order; null or empty input gives an empty
	 * list, never null.
	 */
	private ArrayList<Device> getSelectedPlayer(ArrayList<Device> allStart) {

		ArrayList<Device> selectPlayer = new ArrayList<Device>();

		if (allStart == null || allStart.isEmpty())
			return selectPlayer;

		for (Device dev : allStart) {
			if (dev.isGrouped()) {
				selectPlayer.add(dev);
			}
		}

		return selectPlayer;

	}

	/**
	 * Wires the buttons, builds the two tabs, looks up the check boxes, radio groups and song
	 * boxes, and fills the device list. All of this has to happen before readSettingsParas runs,
	 * because it uses these fields.
	 */
	private void initView() {
		ImageView back = (ImageView) findViewById(R.id.settings_msg_push_title_back);
		View cancelBt = findViewById(R.id.edit_timer_bt_cancel);
		cancelBt.setOnClickListener(this);
		View okBt = findViewById(R.id.edit_timer_bt_ok);
		okBt.setOnClickListener(this);
		back.setOnClickListener(this);

		final TabHost th = (TabHost) findViewById(android.R.id.tabhost);
		th.setup();
		// Each tab indicator is inflated from the same tabwidget layout; the active tab's title
		// uses the main font color and the other the secondary color.
		final View viewPushType = getLayoutInflater().inflate(R.layout.tabwidget, null);
		((TextView) viewPushType.findViewById(R.id.tab_title)).setText(R.string.push_type);
		((TextView) viewPushType.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(R.color.hbms_font_color));

		viewPushType.setBackgroundResource(R.drawable.tabwidget_msgpush_selector);
		th.addTab(th.newTabSpec("push_type").setIndicator(viewPushType).setContent(R.id.settings_push_msg_tab_content));

		final View viewDevice = getLayoutInflater().inflate(R.layout.tabwidget, null);
		((TextView) viewDevice.findViewById(R.id.tab_title)).setText(R.string.device_list);
		viewDevice.setBackgroundResource(R.drawable.tabwidget_device_selector);

		th.addTab(th.newTabSpec("devicelists").setIndicator(viewDevice)
				.setContent(R.id.settings_push_msg_device_tab_content));

		// Swaps the two title colors on each tab change so the current tab's title is highlighted.
		th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				if (tabId.equals("push_type")) {
					((TextView) viewPushType.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(
							R.color.hbms_font_color));
					((TextView) viewDevice.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(
							R.color.hbms_second_font_color));
				}

				if (tabId.equals("devicelists")) {
					((TextView) viewDevice.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(
							R.color.hbms_font_color));

					((TextView) viewPushType.findViewById(R.id.tab_title)).setTextColor(getResources().getColor(
							R.color.hbms_second_font_color));
				}

			}
		});

		// Opening on the push type tab matches the colors set above, where only that title got the
		// main font color.
		th.setCurrentTabByTag("push_type");
		call_checked = (CheckBox) findViewById(R.id.call_msg_checked);
		call_checked.setOnCheckedChangeListener(this);
		sms_checked = (CheckBox) findViewById(R.id.sms_msg_checked);
		sms_checked.setOnCheckedChangeListener(this);
		alarm_checked = (CheckBox) findViewById(R.id.alarm_msg_checked);
		alarm_checked.setOnCheckedChangeListener(this);

		call_radio_gp = (RadioGroup) findViewById(R.id.call_msg_audio_type);
		call_radio_gp.setOnCheckedChangeListener(this);
		call_radio_default_music = (RadioButton) findViewById(R.id.use_sys_default_radio_bt);
		call_radio_local_music = (RadioButton) findViewById(R.id.select_local_music_radio_bt);

		sms_radio_gp = (RadioGroup) findViewById(R.id.msm_msg_audio_type);
		sms_radio_gp.setOnCheckedChangeListener(this);
		sms_radio_default_music = (RadioButton) findViewById(R.id.msm_use_sys_default_radio_bt);
		sms_radio_local_music = (RadioButton) findViewById(R.id.sms_select_local_music_radio_bt);

		alarm_radio_gp = (RadioGroup) findViewById(R.id.alarm_msg_audio_type);
		alarm_radio_gp.setOnCheckedChangeListener(this);
		alarm_radio_default_music = (RadioButton) findViewById(R.id.alarm_use_sys_default_radio_bt);
		alarm_radio_local_music = (RadioButton) findViewById(R.id.alarm_select_local_music_radio_bt);

		call_audio_input = (PicEditBox) findViewById(R.id.call_msg_audio_select);
		// The right button of each song box goes to onClick, which tells them apart by the box id.
		call_audio_input.setRigthButtonListener(this);
		sms_audio_input = (PicEditBox) findViewById(R.id.sms_msg_audio_select);
		sms_audio_input.setRigthButtonListener(this);
		alarm_audio_input = (PicEditBox) findViewById(R.id.alarm_msg_audio_select);
		alarm_audio_input.setRigthButtonListener(this);

		ListView mDeviceListView = (ListView) findViewById(R.id.msgpush_settings_device_list);

		// Every grouped flag is cleared first, so only ids restored by readSettingsParas start out
		// ticked.
		allPlayers = (ArrayList<Device>) DeviceManager.getAllPlayerDevice(false).clone();
		for (Device player : allPlayers) {
			player.setGrouped(false);
		}

		// Players are listed in ascending order of room name, using String.compareTo, which is
		// case-sensitive.
		Collections.sort(allPlayers, new Comparator<Device>() {
			@Override
			public int compare(Device lhs, Device rhs) {
				return lhs.getDeviceRoomName().compareTo(rhs.getDeviceRoomName());
			}
		});

		adapter = new TimerEditPlayerAdapter(this, allPlayers, R.layout.settings_timer_device_list_item,
				R.id.settings_timer_device_tv_player_name, R.id.settings_timer_device_tv_room_name,
				R.id.settings_timer_device_item_ckbox);
		mDeviceListView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		// The three song-box cases open the music library with the box id as request code.
		// onActivityResult uses that id to pick which box and which preference keys get the
		// result.
		switch (v.getId()) {
			case R.id.call_msg_audio_select:
			case R.id.sms_msg_audio_select:
			case R.id.alarm_msg_audio_select: {
				Intent intent = new Intent(this, MusicLibraryMngActivity.class);
				// The library is opened with this device's MAC as "source-id"; without a service,
				// nothing opens and only a log line is written.
				if (mHbmsServie != null) {
					String localDevID = mHbmsServie.getLocalDeviceMacAddress();
					intent.putExtra("source-id", localDevID);
					intent.putExtra("ph_msg_push", true);
					startActivityForResult(intent, v.getId());
				} else {
					Misc.d(TAG, "Cannot get local device mac");
				}
			}
				break;
			case R.id.edit_timer_bt_cancel:
			case R.id.settings_msg_push_title_back:
				// Cancel and back close the screen without calling writeSettingsParas. Song picks
				// made here were already committed by onActivityResult.
				finish();
				break;
			case R.id.edit_timer_bt_ok:
				writeSettingsParas();
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.call_msg_checked:
				call_radio_gp.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				if (call_radio_gp.getCheckedRadioButtonId() == R.id.select_local_music_radio_bt) {
					call_audio_input.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
				break;
			case R.id.sms_msg_checked:
				sms_radio_gp.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				if (sms_radio_gp.getCheckedRadioButtonId() == R.id.sms_select_local_music_radio_bt) {
					sms_audio_input.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
				break;
			case R.id.alarm_msg_checked:
				alarm_radio_gp.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				if (alarm_radio_gp.getCheckedRadioButtonId() == R.id.alarm_select_local_music_radio_bt) {
					alarm_audio_input.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
				break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (group.getId()) {
			case R.id.call_msg_audio_type:
				if (checkedId == R.id.select_local_music_radio_bt) {
					call_audio_input.setVisibility(View.VISIBLE);
				} else {
					call_audio_input.setVisibility(View.GONE);
				}
				break;
			case R.id.msm_msg_audio_type:
				if (checkedId == R.id.sms_select_local_music_radio_bt) {
					sms_audio_input.setVisibility(View.VISIBLE);
				} else {
					sms_audio_input.setVisibility(View.GONE);
				}
				break;
			case R.id.alarm_msg_audio_type:
				if (checkedId == R.id.alarm_select_local_music_radio_bt) {
					alarm_audio_input.setVisibility(View.VISIBLE);
				} else {
					alarm_audio_input.setVisibility(View.GONE);
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves the saved song as it is. Any other result with no data yields an
		// empty name, which clears the tag and makes the OK check fail for that type.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		// With data absent, the name stays "" and the id stays 0; when data is present but lacks
		// "song_id", the id defaults to 100.
		String songName = "";
		long songID = 0;
		if (data != null) {
			// If the extra is missing this is null, and a null tag also fails the song check in
			// writeSettingsParas.
			songName = data.getStringExtra("song_name");
			songID = data.getLongExtra("song_id", 100);
		}

		switch (requestCode) {
			case R.id.call_msg_audio_select:
				// The picked song is shown, tagged for the OK check and committed right away under
				// the call keys, whether or not OK is later tapped.
				call_audio_input.setText(songName);
				call_audio_input.setTag(songName);
				if (prefs_edit != null) {
					prefs_edit.putString(KEY_CALL_PUSH_AUDIO_NAME, songName);
					prefs_edit.putLong(KEY_CALL_PUSH_AUDIO_ID, songID);
					prefs_edit.commit();
				}
				break;
			case R.id.sms_msg_audio_select:
				sms_audio_input.setText(songName);
				sms_audio_input.setTag(songName);
				if (prefs_edit != null) {
					prefs_edit.putString(KEY_SMS_PUSH_AUDIO_NAME, songName);
					prefs_edit.putLong(KEY_SMS_PUSH_AUDIO_ID, songID);
					prefs_edit.commit();
				}
				break;
			case R.id.alarm_msg_audio_select:
				alarm_audio_input.setText(songName);
				alarm_audio_input.setTag(songName);
				if (prefs_edit != null) {
					prefs_edit.putString(KEY_ALARM_PUSH_AUDIO_NAME, songName);
					prefs_edit.putLong(KEY_ALARM_PUSH_AUDIO_ID, songID);
					prefs_edit.commit();
				}
				break;
		}
	}
}
