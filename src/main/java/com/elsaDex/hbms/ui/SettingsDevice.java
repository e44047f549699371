/*
 * Edits one device chosen by the "mac" and "type" intent extras: its name and room, its lock
 * state, and its Wi-Fi switch, SSID and password. onCreate looks the device up through
 * DeviceManager. initView then wires two tabs and the click handlers and fills them through
 * updateUiData, which runs again whenever uIHandler receives message 1002. Wi-Fi values are kept
 * per device in the "msv_miscinfo" preferences, keyed by the device id plus "_wifi_state",
 * "_wifi_ssid" or "_wifi_password". Changes leave the screen as PropertySettingCmd objects sent
 * with code 43 to the service task handler, and two view tags carry the lock and share choices
 * between clicks.
 */
package com.elsaDex.hbms.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.utils.PropertySettingCmd;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;
import com.nineoldandroids.view.ViewHelper;

public class SettingsDevice extends BaseActivity implements OnClickListener {
	private final String TAG = "SettingsDevice";
	private EditText mDeviceNameInputView = null;
	private EditText mRoomNameInputView = null;
	private Button mEditButton;// edit device name        
	private LinearLayout mShareLayout;
	boolean isSetShare;
	private EditText passwordEdit;
	private EditText physicalAddressEdit;
	/**
	 * The device being edited, or null when DeviceManager finds no match; with null the fields
	 * stay empty and no command is sent from any path.
	 */
	private Device deviceEdit;
	private View openimgView;
	private View privateViews;
	private TextView openTextView;
	private TextView lockTextView;
	private View deviceLock;
	private SharedPreferences shared_prefs;
	private CheckBox wifiEnableCheck;
	private EditText wifiSSIDName;
	private View setShareAndPassword;
	private TextView wifiOpenInfo;
	private TextView wifiPrivateInfo;
	private EditText passwordInputText;
	/**
	 * Mirrors the stored "_wifi_state" flag. It is set only in the non-null device branch of
	 * updateUiData and lets the OK handler choose between sending SSID and password or switching
	 * Wi-Fi off.
	 */
	private boolean isWifiFuncEnable = false;
	/**
	 * True while the password option is selected (tag "p"); the OK handler then requires an
	 * 8-character password.
	 */
	private boolean isWifiHavePassword = false;
	private Button mInputButton;
	private ImageView backImageView;
	private HbmsApplication hbmsApp;

	/**
	 * Receives notifications on the main thread once onResume has registered it with the
	 * application and the service.
	 */
	private Handler uIHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			// device deleted
			case 64: {
				if (msg.obj != null) {
					if (deviceEdit != null && deviceEdit.equals(msg.obj)) {
						SettingsDevice.this.finish();
					}
				}
			} break;
			// ui data changed
			case 1002:
				// Reloads all fields, which also replaces any name or room text that was typed but
				// not yet saved.
				updateUiData();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both are assigned before super.onCreate, so they are already set when the base class's
		// onCreate runs.
		mActivity = this;
	    mActivityHandler = uIHandler;
		super.onCreate(savedInstanceState);
		if (HbmsApplication.orientationLock) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}		
		setContentView(R.layout.settings_device);
		hbmsApp = (HbmsApplication)getApplication();
		Intent intent = getIntent();
		String strMac = intent.getStringExtra("mac");
		DeviceType type = (DeviceType) intent.getSerializableExtra("type");
		// Lookup keyed by both the MAC string and the device type; it may return null.
		deviceEdit = DeviceManager.getDeviceByID(strMac,type);
		Misc.v(TAG, strMac+":"+type);
		// The same preferences file is read by updateUiData and the tab listener and written by
		// the checkbox listener and the OK handler.
		shared_prefs = getSharedPreferences("msv_miscinfo", Context.MODE_PRIVATE);
		initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Restores full opacity on the share-and-password block, undoing any dimming from the
		// Wi-Fi tab or updateUiData.
		ViewHelper.setAlpha(setShareAndPassword, 1.0f);
	}
    

	@Override
	protected void onResume() {
		super.onResume();
		HbmsApplication hbmsApp = (HbmsApplication)getApplication();
		// Registered on each resume, so the application and, when it exists, the service deliver
		// their UI messages to this screen's handler.
		hbmsApp.set_activity_handler(uIHandler);
		if (DeviceManager.getHbmshService() != null) {
			DeviceManager.getHbmshService().set_activity_handler(uIHandler);
		}
	}

	private void initView() {
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before addTab when the TabHost is found by id rather than hosted by a
		// TabActivity.
		tabHost.setup();
		final View viewArtist = getLayoutInflater().inflate(R.layout.tabwidget,
				null);
		((TextView) viewArtist.findViewById(R.id.tab_title))
				.setText(R.string.basic);
		((TextView) viewArtist.findViewById(R.id.tab_title))
				.setTextColor(getResources().getColor(R.color.hbms_font_color));
		viewArtist.setBackgroundResource(R.drawable.tabwidget_basic_selector);
		// The tab tags "basic" and "wifi" given here are the ids that the tab-change listener
		// compares against.
		tabHost.addTab(tabHost.newTabSpec("basic").setIndicator(viewArtist)
				.setContent(R.id.basic_info));
		final View viewDevice = getLayoutInflater().inflate(
				R.layout.tabwidget, null);
		((TextView) viewDevice.findViewById(R.id.tab_title))
				.setText(R.string.wifi);
		viewDevice.setBackgroundResource(R.drawable.tabwidget_wifi_selector);
		tabHost.addTab(tabHost.newTabSpec("wifi").setIndicator(viewDevice)
				.setContent(R.id.wifi_info_settings));

		openimgView = (View) findViewById(R.id.open_img);
		privateViews = (View) findViewById(R.id.private_img);
		openTextView = (TextView) findViewById(R.id.open_info);
		lockTextView = (TextView) findViewById(R.id.lock_info);
		deviceLock = (View) findViewById(R.id.device_private_lay);
		findViewById(R.id.settings_room_title_tv_room_device_count).setVisibility(View.GONE);
		TextView playerName = (TextView) findViewById(R.id.settings_room_title_tv_room_device);
		View openView = (View) findViewById(R.id.open);
		openView.setOnClickListener(this);
		View privateView = (View) findViewById(R.id.player_private);
		privateView.setOnClickListener(this);
		// "o" marks the device as open and "l" as locked. The click cases read this tag to decide
		// whether to switch, and updateUiData resets it from the device's isLocked.
		deviceLock.setTag("o");
		physicalAddressEdit = (EditText) findViewById(R.id.physicalAddressEdit);
		if(null != deviceEdit){
			String mac = deviceEdit.getDeviceId();
			physicalAddressEdit.setText(mac);
			playerName.setText(deviceEdit.getDeviceName());
		}

		this.mDeviceNameInputView = (EditText) findViewById(R.id.settings_room_device_name_input);
		this.mRoomNameInputView = (EditText) findViewById(R.id.settings_room_room_name_input);
		this.mEditButton = (Button) findViewById(R.id.editDeviceButton);
		this.mEditButton.setVisibility(View.GONE);
		View btnOk = findViewById(R.id.edit_timer_bt_ok);
		btnOk.setOnClickListener(this);
		View btnCancel = findViewById(R.id.edit_timer_bt_cancel);
		btnCancel.setOnClickListener(this);
		View btnRestart = findViewById(R.id.btnRestart);
		btnRestart.setOnClickListener(this);
		backImageView = (ImageView) findViewById(R.id.settings_room_back_settings);
		backImageView.setOnClickListener(this);
		
		wifiEnableCheck = (CheckBox) findViewById(R.id.player_wifi_enable_checkbox);
		wifiSSIDName = (EditText) findViewById(R.id.wifi_ssid_name);
		setShareAndPassword = findViewById(R.id.wifi_share_password_set);
		passwordInputText = (EditText) findViewById(R.id.password_input);
		wifiOpenInfo = (TextView) findViewById(R.id.wifi_open_info);
		wifiOpenInfo.setOnClickListener(this);
		wifiPrivateInfo = (TextView) findViewById(R.id.wifi_private_info);
		wifiPrivateInfo.setOnClickListener(this);
		// "s" marks the open (no password) Wi-Fi option and "p" the password option. The two Wi-Fi
		// info clicks flip it, and updateUiData resets it from whether a stored password exists.
		setShareAndPassword.setTag("s");
		// Default before any stored data is read; updateUiData replaces it when a device was
		// found.
		isWifiHavePassword = true;
		backImageView.setImageResource(R.drawable.home_bt_bg);
		// Each toggle is saved at once rather than on OK, and the follow-up updateUiData enables
		// or dims the Wi-Fi controls to match.
		wifiEnableCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (shared_prefs != null && deviceEdit != null) {
					Editor edit = shared_prefs.edit();
					edit.putBoolean(deviceEdit.getDeviceId()+"_wifi_state", isChecked);
					edit.commit();
				}
				// When a device is present, updateUiData calls setChecked with the value just
				// committed, which is unchanged, so this listener does not fire again.
				updateUiData();
			}
		});
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals("basic")) {
					((TextView) viewArtist.findViewById(R.id.tab_title))
							.setTextColor(getResources().getColor(
									R.color.hbms_font_color));
					((TextView) viewDevice.findViewById(R.id.tab_title))
							.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
					ViewHelper.setAlpha(setShareAndPassword, 1.0f);
				}
				if (tabId.equals("wifi")) {
					((TextView) viewDevice.findViewById(R.id.tab_title))
							.setTextColor(getResources().getColor(
									R.color.hbms_font_color));
					((TextView) viewArtist.findViewById(R.id.tab_title))
							.setTextColor(getResources().getColor(
									R.color.hbms_second_font_color));
					// Read straight from preferences, so a freshly toggled checkbox is already
					// reflected; with no device the state counts as off.
					boolean wifi_state = deviceEdit != null && shared_prefs.getBoolean(new StringBuilder(
							String.valueOf(deviceEdit.getDeviceId())).append(
									"_wifi_state").toString(), false);
					// Only dims and disables here; the basic tab restores opacity, and
					// updateUiData restores both when the stored state is on.
					if (!wifi_state) {
						setShareAndPassword.setEnabled(false);
						ViewHelper.setAlpha(setShareAndPassword, 0.5f);
					}

				}
				if (tabId.equals("src")) {
					((TextView) viewDevice.findViewById(R.id.tab_title))
							.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
					((TextView) viewArtist.findViewById(R.id.tab_title))
							.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
				}
			}
		});

		// Runs after the checkbox listener is attached, so a stored true state fires that listener
		// once while loading; it rewrites the same value and reloads the fields again.
		this.updateUiData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRestart:
			// The service and its task handler may be absent; if either is missing, or there is no
			// device, the restart request is dropped.
			Handler taskHandler01 = DeviceManager.getHbmshService() != null
					? DeviceManager.getHbmshService().getHbmsServiceTaskHandler() : null;
			if((null != taskHandler01)&&(deviceEdit != null)){
				
				// Message code 62 carries the device object itself rather than a
				// PropertySettingCmd.
				Message.obtain(taskHandler01, 62, deviceEdit).sendToTarget();
			}
			break;
		case R.id.open:
			if (deviceEdit == null) break;
			// The view state changes only when the tag says locked; on a device that is already
			// open, the command below is still sent again.
			Object tags = deviceLock.getTag();
			boolean locked = false;
			if("l".equals(tags)){
				deviceLock.setTag("o");
				locked = false;	
				deviceEdit.setLocked(false);
				deviceEdit.setLockedBySelf(false);
				deviceLock.setBackgroundResource(R.drawable.source_star);
				openimgView.setBackgroundResource(R.drawable.min_unlock1);
				privateViews.setBackgroundResource(R.drawable.min_lock2);
				openTextView.setTextColor(getResources().getColor(R.color.hbms_font_color));
				lockTextView.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
			}
			Handler taskhandler = DeviceManager.getHbmshService() != null
					? DeviceManager.getHbmshService().getHbmsServiceTaskHandler() : null;
			// The MAC of this phone is found from its local IP, or else from DeviceManager, and
			// goes after the flag byte in the property 18 payload; with no MAC found, no command
			// is sent.
			String mac = Tools.getDeviceMacByIp(Tools.getLocalHostIp());
			if(mac == null){
				mac = DeviceManager.getLocalDevicemac();
			}
			if (mac != null && mac.length() != 0) {
				
				byte macLen[] = new byte[1];
				// locked is never set true in this case, so the flag byte stays 0, the value sent
				// for unlocking.
				if(locked){
					macLen[0] = 1;
				}
				// The payload is the one flag byte followed by the bytes returned by
				// dealWithMacAddress.
				byte[] macByte = Tools.mergeTwoBytesArrays(macLen, Tools.dealWithMacAddress(mac));
				// property 18: lock state
				PropertySettingCmd cmd = new PropertySettingCmd(deviceEdit, 18,macByte);
				// Once a MAC is found, the device object is updated even if no task handler exists
				// to send the command.
				deviceEdit.setLockedBySelf(locked);
				deviceEdit.setLocked(locked);
				if(taskhandler != null){
					Message.obtain(taskhandler,
							43, cmd).sendToTarget();
				}
			}
			break;
		case R.id.player_private:
			if (deviceEdit == null) break;
			Object tag = deviceLock.getTag();
			boolean lock = false;
			// Locking happens only from the open state; lock becomes true, so the flag byte sent
			// below becomes 1.
			if("o".equals(tag)){
				deviceLock.setTag("l");
				lock = true;
				deviceEdit.setLocked(true);
				deviceEdit.setLockedBySelf(true);
				deviceLock.setBackgroundResource(R.drawable.source_stop);
				openimgView.setBackgroundResource(R.drawable.min_unlock2);
				privateViews.setBackgroundResource(R.drawable.min_lock1);
				openTextView.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
				lockTextView.setTextColor(getResources().getColor(R.color.hbms_font_color));
			}
			Handler taskhandler1 = DeviceManager.getHbmshService() != null
					? DeviceManager.getHbmshService().getHbmsServiceTaskHandler() : null;
			// Same MAC lookup and payload layout as the open case: one flag byte, then the
			// processed MAC.
			String mac1 = Tools.getDeviceMacByIp(Tools.getLocalHostIp());
			if(mac1 == null){
				mac1 = DeviceManager.getLocalDevicemac();
			}
			if (mac1 != null && mac1.length() != 0) {
				
				byte macLen[] = new byte[1];
				if(lock){
					macLen[0] = 1;
				}
				byte[] macByte = Tools.mergeTwoBytesArrays(macLen, Tools.dealWithMacAddress(mac1));
				PropertySettingCmd cmd = new PropertySettingCmd(deviceEdit, 18,macByte);
				deviceEdit.setLockedBySelf(lock);
				deviceEdit.setLocked(lock);
				if(taskhandler1 != null){
					Message.obtain(taskhandler1,
							43, cmd).sendToTarget();
				}
			}
			break;
		case R.id.wifi_open_info:
			Object obj = setShareAndPassword.getTag();
			// Switching to the open option clears and disables the password field and drops the
			// password requirement; it does nothing if the option is already open.
			if("p".equals(obj)){
				setShareAndPassword.setTag("s");
				setShareAndPassword.setBackgroundResource(R.drawable.source_star);
				passwordInputText.setEnabled(false);
				passwordInputText.setText("");
				wifiOpenInfo.setTextColor(getResources().getColor(R.color.hbms_font_color));
				wifiPrivateInfo.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
				isWifiHavePassword = false;
			}
			
			break;
		case R.id.wifi_private_info:
			Object obj1 = setShareAndPassword.getTag();
			// Switching to password mode enables the field and makes the OK handler require
			// exactly 8 characters.
			if("s".equals(obj1)){
				setShareAndPassword.setTag("p");
				setShareAndPassword.setBackgroundResource(R.drawable.source_stop);
				passwordInputText.setEnabled(true);
				wifiOpenInfo.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
				wifiPrivateInfo.setTextColor(getResources().getColor(R.color.hbms_font_color));
				isWifiHavePassword = true;
			}
			
			break;

		case R.id.local_src_start_stop_bt:
			if (isSetShare) {
				isSetShare = false;
				mShareLayout.setBackgroundResource(R.drawable.source_stop);
				passwordEdit.setBackgroundResource(R.drawable.set_input_5);
			} else {
				isSetShare = true;
				mShareLayout.setBackgroundResource(R.drawable.source_star);
				passwordEdit.setBackgroundResource(R.drawable.set_input_1);
			}

			break;
		case R.id.settings_room_back_settings: {
			// Back closes without sending anything; only the checkbox state has already been
			// saved.
			this.finish();
		}
			break;
		// Name and room are sent before any Wi-Fi check, so a later SSID or password error still
		// leaves them sent. Any validation failure breaks out and keeps the screen open.
		case R.id.edit_timer_bt_ok: {
			String device = mDeviceNameInputView.getText().toString();
			if (device.length() == 0) {
				Toast.makeText(this, "Device name is empty.",
						Toast.LENGTH_SHORT).show();
				break;
			}
			String room = mRoomNameInputView.getText().toString();
			if (room.length() == 0) {
				Toast.makeText(this, "Room name is empty.",
						Toast.LENGTH_SHORT).show();
				break;
			}
			Handler taskHandler = DeviceManager.getHbmshService() != null
					? DeviceManager.getHbmshService().getHbmsServiceTaskHandler() : null;
			if ((null != taskHandler) && deviceEdit != null) {
				try {
					// property 1: device name, property 2: room name
					PropertySettingCmd cmd = new PropertySettingCmd(
							deviceEdit, 1,
							device.getBytes("utf-8"));
					PropertySettingCmd cmd2 = new PropertySettingCmd(
							deviceEdit,
							2,
							room.getBytes("utf-8"));
					Message.obtain(
							taskHandler,
							43,
							cmd).sendToTarget();
					Message.obtain(
							taskHandler,
							43,
							cmd2).sendToTarget();
				} catch (Exception e) {
					Misc.d(TAG, e.toString());
				}

			}
			String ssid = wifiSSIDName.getText().toString();
			String password = passwordInputText.getText().toString();
			// Changes made through this editor are saved only by the commit calls further down;
			// paths that break before reaching them discard the pending SSID and state.
			Editor edit = shared_prefs.edit();
			if(isWifiFuncEnable){
				// isWifiFuncEnable is only true after updateUiData found a device, so deviceEdit
				// is non-null here.
				edit.putBoolean(deviceEdit.getDeviceId()+"_wifi_state", true);
				edit.putString(deviceEdit.getDeviceId()+"_wifi_ssid", ssid);
				try {
					byte ssidByte[] = ssid.getBytes("utf-8");
					// The limit counts UTF-8 bytes: 19 ASCII characters pass, while 10 characters
					// of two bytes each (20 bytes) are rejected.
					if(ssid.length() == 0 || (ssidByte.length > 19)){
						Toast.makeText(this, "SSID is empty or length bigger than 19.", Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (Exception e) {
					Misc.d(TAG, e.toString());
				}
			}else{
				try {
					if((null != taskHandler) && (deviceEdit != null)){
						// Turning Wi-Fi off commits the state, sends property 7 with flag byte 0
						// plus the SSID (for "Home": 0 followed by four letter bytes) and closes
						// the screen without checking the password.
						edit.putBoolean(deviceEdit.getDeviceId()+"_wifi_state", false);
						edit.commit();
						byte wifiState[] = new byte[1];
						byte ssidByte[] = ssid.getBytes("utf-8");
						wifiState[0] = 0;
						byte contant[] = Tools.mergeTwoBytesArrays(wifiState, ssidByte);
						// property 7: wifi state and ssid
						PropertySettingCmd cmd = new PropertySettingCmd(
								deviceEdit,
								7,
								contant);
						Message.obtain(
								taskHandler,
								43,
								cmd).sendToTarget();
						this.finish();
						break;
					}
				} catch (Exception e) {
					Misc.d(TAG, e.toString());
				}
			}
			// The length is counted in chars, not bytes; with the open option selected the check
			// is skipped.
			if(isWifiHavePassword && (password.length() != 8)){
				Toast.makeText(this, "Wifi password length must be 8.", Toast.LENGTH_SHORT).show();
				break;
			}
			
			if((null != taskHandler) && (deviceEdit != null)){
				try {
					// With Wi-Fi on, the property 7 payload is flag byte 1 followed by the SSID in
					// UTF-8; for example, "Home" gives 5 bytes.
					if(isWifiFuncEnable){
						byte wifiStateBit[] = new byte[1];
						wifiStateBit[0] = 1;
						byte ssidByte1[] = ssid.getBytes("utf-8");
					    byte wifiState1[] = Tools.mergeTwoBytesArrays(wifiStateBit, ssidByte1);
						
						PropertySettingCmd cmd = new PropertySettingCmd(
								deviceEdit,
								7,
								wifiState1);
						if(null != taskHandler){
							Message.obtain(
									taskHandler,
									43,
									cmd).sendToTarget();
						}
					}
					
					// The password is stored and sent trimmed. The property 8 payload is a 0 byte
					// followed by the password bytes, for example 9 bytes for an 8-character ASCII
					// password.
					edit.putString(deviceEdit.getDeviceId()+"_wifi_password",password.trim());
					byte wifiPasswordBit[] = new byte[1];
				    wifiPasswordBit[0] = 0;
				    byte ssidByte2[] = password.trim().getBytes("utf-8");
				    byte wifiState2[] = Tools.mergeTwoBytesArrays(wifiPasswordBit, ssidByte2);
				    // property 8: wifi password
				    PropertySettingCmd cmd = new PropertySettingCmd(
				    		deviceEdit, 8, wifiState2);
					if(null != taskHandler){
						Message.obtain(taskHandler, 43, cmd).sendToTarget();
					}
					// This single commit saves the Wi-Fi state, SSID and password together.
					edit.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Also reached when no task handler exists; then nothing was sent or committed, and
			// the screen still closes.
			this.finish();
		}
			break;
		case R.id.edit_timer_bt_cancel: {
			this.finish();
		}
			break;
		}
	}
	/** @note update data on ui activity. */
	private void updateUiData() {
		// With no device nothing is loaded, so the fields keep their layout defaults and
		// isWifiFuncEnable stays false.
		if (null != deviceEdit ) {
			//room and name
			mDeviceNameInputView.setText(deviceEdit.getDeviceName());
			mRoomNameInputView.setText(deviceEdit.getDeviceRoomName());
			physicalAddressEdit.setText(deviceEdit.getDeviceId());
			//wifi data
			boolean wifi_state = shared_prefs.getBoolean(new StringBuilder(String.valueOf(deviceEdit.getDeviceId()))
			.append("_wifi_state").toString(), false);
			String ssids = shared_prefs.getString(new StringBuilder(String.valueOf(deviceEdit.getDeviceId()))
			.append("_wifi_ssid").toString(), "");
			String password = shared_prefs.getString(new StringBuilder(String.valueOf(deviceEdit.getDeviceId())).append(
			"_wifi_password").toString(), "");
			wifiEnableCheck.setChecked(wifi_state);
			wifiSSIDName.setText(ssids);
			passwordInputText.setText(password);
			boolean isWifiPasswordMark = false;
			// An empty stored password selects the open option (tag "s") and a non-empty one
			// selects the password option (tag "p"), so the share choice follows from the stored
			// password alone.
			if(password.length() == 0){
				isWifiHavePassword = false;
				isWifiPasswordMark = true;
				setShareAndPassword.setTag("s");
				setShareAndPassword.setBackgroundResource(R.drawable.source_star);
				passwordInputText.setEnabled(false);
			}else{
				isWifiPasswordMark = false;
				setShareAndPassword.setTag("p");
				setShareAndPassword.setBackgroundResource(R.drawable.source_stop);
				passwordInputText.setEnabled(true);
				isWifiHavePassword = true;
			}
			// When stored Wi-Fi is off, the whole Wi-Fi block is disabled and dimmed and
			// isWifiFuncEnable is cleared, which routes OK to the Wi-Fi-off command.
			if(wifi_state){
				wifiSSIDName.setEnabled(true);
				setShareAndPassword.setEnabled(true);
				ViewHelper.setAlpha(setShareAndPassword, 1.0f);
				wifiOpenInfo.setEnabled(true);
				wifiPrivateInfo.setEnabled(true);
				// With Wi-Fi on, the password field's enabled state follows the share choice made
				// just above.
				if(isWifiPasswordMark){
					passwordInputText.setEnabled(false);
				}else{
					passwordInputText.setEnabled(true);
				}
				isWifiFuncEnable = true;
			}else{
				setShareAndPassword.setEnabled(false);
				wifiOpenInfo.setEnabled(false);
				wifiPrivateInfo.setEnabled(false);
				ViewHelper.setAlpha(setShareAndPassword, 0.5f);
				passwordInputText.setEnabled(false);
				wifiSSIDName.setEnabled(false);
				isWifiFuncEnable = false;
			}
			
			// The lock visuals and tag come from the device's isLocked, which the lock click cases
			// also update, so a reload keeps them in step.
			boolean lock = deviceEdit.isLocked();
			if(lock){
				deviceLock.setBackgroundResource(R.drawable.source_stop);
				deviceLock.setTag("l");
				openimgView.setBackgroundResource(R.drawable.min_unlock2);
				privateViews.setBackgroundResource(R.drawable.min_lock1);
				openTextView.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
				lockTextView.setTextColor(getResources().getColor(R.color.hbms_font_color));
			}else{
				deviceLock.setBackgroundResource(R.drawable.source_star);
				openimgView.setBackgroundResource(R.drawable.min_unlock1);
				privateViews.setBackgroundResource(R.drawable.min_lock2);
				deviceLock.setTag("o");
				openTextView.setTextColor(getResources().getColor(R.color.hbms_font_color));
				lockTextView.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
			}
		}
	}
}
