/*
 * List of all player devices shown when the floating remote button is tapped. While in front it
 * stops the floating button service, and when destroyed it starts the service again, so the button
 * and this list replace each other. Devices are sorted by name, and choosing one makes it the
 * current device and opens the playing screen.
 */
package com.elsaDex.hbms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.ui.adapter.RoomPlayersAdaper;
import com.elsaDex.shark4_hardstone.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RemoteCntActivity extends Activity implements OnItemClickListener{
	
	private ListView mDeviceListView;
	private RoomPlayersAdaper adapter;
	private ArrayList<Device> mPlayers = new ArrayList<Device>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rmt_cnt_quit_dlg);
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//开启
		HbmsApplication.mUIMissed=true;
		Intent intent = new Intent(RemoteCntActivity.this,RemoteCntService.class);
		stopService(intent);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		//关闭
		HbmsApplication.mUIMissed=false;
		// Finishing on stop sends this screen to onDestroy, which brings the floating button back.
		this.finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Intent intent = new Intent(RemoteCntActivity.this,RemoteCntService.class);
		startService(intent);
	}
	
	private void initView() {
		mDeviceListView = (ListView) findViewById(R.id.mAll_players_ids);
		adapter = new RoomPlayersAdaper(this, mPlayers, 
				R.layout.settings_room_list_items, 
				R.id.settings_room_list_item_device_name, 
				R.id.settings_room_list_item_room_name, 
				R.id.settings_room_list_item_eq_bt);
		mDeviceListView.setAdapter(adapter);
		adapter.setTopViewMode(true);
		mDeviceListView.setOnItemClickListener(this);
		initViewData();
	}
	
	private void initViewData() {
		// The list is rebuilt from the device manager on each fill, so entries from earlier fills
		// cannot pile up.
		if (!mPlayers.isEmpty())
			mPlayers.clear();
		mPlayers.addAll(DeviceManager.getAllPlayerDevice(false));
		// Sorting ignores case, so "kitchen" comes before "Living"; every device name must be
		// non-null or compareToIgnoreCase throws.
		Collections.sort(mPlayers, new Comparator<Device>(){
			@Override
			public int compare(Device lhs, Device rhs) {
				String thisName = lhs.getDeviceName();
				String thatName = rhs.getDeviceName();
				return thisName.compareToIgnoreCase(thatName);
			}});

		adapter.setData(mPlayers);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Device dev = ((Device)((Adapter)parent.getAdapter()).getItem(position));
		// The choice is shared through the static current-device field, the same one
		// BaseActivity's volume keys read.
		DeviceManager.curDevice = dev;
		Intent intent = new Intent(this,PlayingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);  
		startActivity(intent);		
	}
}
