/*
 * Edits one player's device name and room name. onCreate looks the device up from the "mac" and
 * "type" extras sent by SettingsRoom, and the two input boxes start from its current values. OK
 * sends each value as its own property-setting command to the service task handler and then
 * closes. If no device matches, the boxes are not filled, and OK only updates the title and
 * closes.
 */
package com.elsaDex.hbms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.utils.PropertySettingCmd;
import com.elsaDex.hbms.ui.view.PicEditBox;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;

public class SettingsRoomEdit extends BaseActivity implements View.OnClickListener {
	private final String TAG = "SettingsRoomEdit"; 
	PicEditBox mDeviceNameInputView = null;
	PicEditBox mRoomNameInputView = null;
	TextView mDeviceNameView;
	Device deviceEdit = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mActivity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_room_device_edit);
		Intent intent = getIntent();
		String mac = intent.getStringExtra("mac");
		DeviceType type = (DeviceType)intent.getSerializableExtra("type");
		deviceEdit = DeviceManager.getDeviceByID(mac, type);
		Misc.v(TAG, mac + ":" + type);
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// An unresolved device passes an empty string, which updateDeviceNameUI ignores.
		updateDeviceNameUI(deviceEdit != null?deviceEdit.getDeviceName():"");
	}
	
	private void updateDeviceNameUI(String name)
	{
		// Null or empty names leave the previous title text in place.
		if (name != null && name.length() != 0)
			mDeviceNameView.setText(name);
	}
	
	private void initView() {
		ImageView back = (ImageView) findViewById(R.id.setings_room_device_imgvw_back);
		back.setOnClickListener(this);
		
		mDeviceNameInputView = (PicEditBox) findViewById(R.id.settings_room_device_name_input);
		mRoomNameInputView = (PicEditBox) findViewById(R.id.settings_room_room_name_input);
		if (deviceEdit != null) {
			mDeviceNameInputView.setText(deviceEdit.getDeviceName());
			mRoomNameInputView.setText(deviceEdit.getDeviceRoomName());
		}
		
		mDeviceNameView = (TextView) findViewById(R.id.settings_room_title_tv_room_device);
		Button cancelBt = (Button) findViewById(R.id.device_name_edit_bt_cancel);
		cancelBt.setOnClickListener(this);
		Button okBt = (Button) findViewById(R.id.device_name_edit_bt_ok);
		okBt.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) {
		case R.id.setings_room_device_imgvw_back:
			finish();
			break;
		case R.id.device_name_edit_bt_cancel:
			// Restores the shown values to the device's stored names before closing, so no edit is
			// kept.
			if (deviceEdit != null) {
				mDeviceNameInputView.setText(deviceEdit.getDeviceName());
				mRoomNameInputView.setText(deviceEdit.getDeviceRoomName());
				mDeviceNameView.setText(deviceEdit.getDeviceName());
			}
			finish();
			break;
		case R.id.device_name_edit_bt_ok:
			// The first empty field shows a toast and keeps the screen open so the user can
			// correct it.
			String devName = mDeviceNameInputView.getText();
			if(devName.length() == 0)
			{
				Toast.makeText(this, "Device name is empty.", 
    					Toast.LENGTH_SHORT).show();
				break;
			}
			
			String roomName = mRoomNameInputView.getText();
			if(roomName.length() == 0)
			{
				Toast.makeText(this, "Room name is empty.",
    					Toast.LENGTH_SHORT).show();
				break;
			}
			
			// The title changes at once, before the device confirms the new name.
			updateDeviceNameUI(devName);
			
			Handler hl =  DeviceManager.getHbmshService().getHbmsServiceTaskHandler();
			
			if(hl != null && deviceEdit != null)
			{
				try{
					// Property 1 carries the name and property 2 the room, both as UTF-8 bytes,
					// sent in that order with message 43, the same code used for the time update.
					PropertySettingCmd cmd = 
							new PropertySettingCmd(deviceEdit, 
									1, devName.getBytes("utf-8"));
					PropertySettingCmd cmd2 = 
							new PropertySettingCmd(deviceEdit, 
									2, roomName.getBytes("utf-8"));
					Message.obtain(hl, 
        			43, cmd).sendToTarget();
					Message.obtain(hl, 
			        			43, cmd2).sendToTarget();
				}catch(Exception e){}
				
			}
			// Closes whether or not the commands were sent.
			finish();
			break;
		default:
			break;
		}
	}
}
