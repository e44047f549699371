/*
 * Lists the player devices sorted by name, opens a player's settings or its name editor, sets date
 * and time on all players, and sends a serial-number activation command. Work goes to the
 * service's task handler as Message objects (codes 41, 43 and 1003), while replies arrive on
 * mUIHandler, which is registered in onCreate and onResume and either rebuilds or redraws the
 * list. mPlayers is one list shared with the adapter, so it is refilled in place rather than
 * replaced. The date/time panel is driven by the selectDate and selectTime flags, and the click
 * handler keeps at most one of them true.
 */
package com.elsaDex.hbms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.utils.HbmsProtocolUtility;
import com.elsaDex.hbms.protocol.utils.LittleEndianUtils;
import com.elsaDex.hbms.protocol.utils.PropertySettingCmd;
import com.elsaDex.hbms.ui.adapter.RoomPlayersAdaper;
import com.elsaDex.hbms.ui.utils.UiTools;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SettingsRoom extends BaseActivity implements View.OnClickListener,
AdapterView.OnItemClickListener {
	private final String TAG = "SettingsRoom";
	/**
	 * The same instance is handed to the adapter, so initViewData clears and refills it instead of
	 * assigning a new list.
	 */
	private ArrayList<Device> mPlayers = new ArrayList<Device>();
	private ListView deviceList;

	private TextView mPlayerCounter;
	private RoomPlayersAdaper adapter;
	
	private Button editBtn;
	
	private HbmsService mHbmsService = null;
	
	private Handler mHbmsServiceHandler = null;
	
	/**
	 * Toggled by the edit button; onItemClick reads it to choose the activity to open.
	 */
	private boolean isDeleteMode = false;
	/**
	 * Set after the first onResume, so property inquiries go out once per activity instance, not
	 * on every return from a child screen.
	 */
	private boolean isPropertyCmdSend = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Misc.v("lifetime","SettingsRoom onCreate()");
		mActivity = this;
		// mUIHandler is built by its field initializer, so it is already non-null when assigned
		// here.
		mActivityHandler = mUIHandler;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The service can be absent; then mHbmsServiceHandler stays null and the activate button
		// sends nothing.
		mHbmsService = DeviceManager.getHbmshService();
		if(mHbmsService != null)
		{
			mHbmsServiceHandler = mHbmsService.getHbmsServiceTaskHandler();
		}
		
		setContentView(R.layout.settings_room);
		
		// initView must run first, because initViewData uses the adapter and mPlayerCounter that
		// initView creates.
		initView();
		initViewData();
	}

	@Override
	public void onStart() {
		super.onStart();
		Misc.v("lifetime","SettingsRoom onStart()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Misc.v("lifetime","SettingsRoom onResume()");	
		((HbmsApplication) getApplication()).set_activity_handler(mUIHandler);
		HbmsService hbmsService = DeviceManager.getHbmshService();
		if(hbmsService != null)
		{
			hbmsService.set_activity_handler(mUIHandler);
		}
		// By now onCreate has filled mPlayers, so the inquiry covers every listed player.
		if(!isPropertyCmdSend)
		{
			dispatchPropertyInquiringCmd();
			isPropertyCmdSend = true;
		}
		// One changed lock flag is enough to redraw the whole list, so the loop stops at the first
		// one.
		for(Device dev:mPlayers)
		{
			if(dev.isLockStatusChanged())
			{
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Misc.v("lifetime","SettingsRoom onPause()");
	}

	public void onStop() {
		super.onStop();
		Misc.v("lifetime","SettingsRoom onStop()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Misc.v("lifetime","SettingsRoom onDestroy()");
	}

	private void initView() {
		View backSettings = findViewById(R.id.settings_room_back_settings);
		backSettings.setOnClickListener(this);
		
		// Builds the clock text shown in the header: hour unpadded, minutes and seconds padded to
		// two digits, e.g. 9:05:07.
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);
        StringBuilder timeTest = new StringBuilder();
        DecimalFormat dformat = new DecimalFormat("00");
        timeTest.append(hour);
        timeTest.append(":");
        timeTest.append(dformat.format(minutes));
        timeTest.append(":");
        timeTest.append(dformat.format(seconds));
        
        TextView dateText = (TextView)findViewById(R.id.dateText);
        // Calendar.MONTH is zero-based, hence the +1 above; the date is unpadded, e.g. 2024-3-9.
        dateText.setText(year+"-"+month + "-"+day);
        TextView timeText = (TextView)findViewById(R.id.timeText);
        timeText.setText(timeTest.toString());
        
		mPlayerCounter = (TextView) findViewById(R.id.settings_room_title_tv_room_device_count);
		deviceList = (ListView) findViewById(R.id.settings_room_device_list);
		// The row layout and view ids are passed in so the adapter can fill name, room and EQ
		// views per row.
		adapter = new RoomPlayersAdaper(this, mPlayers,
				R.layout.settings_room_list_items,
				R.id.settings_room_list_item_device_name,
				R.id.settings_room_list_item_room_name,
				R.id.settings_room_list_item_eq_bt);
		deviceList.setAdapter(adapter);
		deviceList.setOnItemClickListener(this);
		
		editBtn = (Button) findViewById(R.id.editDeviceButton);
		editBtn.setOnClickListener(this);
		editBtn.setTag("n");
		
		dateLayout = (View)findViewById(R.id.date_layout);
        timeLayout = (View)findViewById(R.id.time_layout);
        mDatePick = (DatePicker)findViewById(R.id.sys_date_pick);
        UiTools.DisabledDatePickerInput(mDatePick);
        mDatePickLayout = (View)findViewById(R.id.datePicker1);
        mTimerPick = (TimePicker)findViewById(R.id.sys_time_pick);
        UiTools.DisabledTimePickerInput(mTimerPick);
        mTimePickLayout = (View)findViewById(R.id.timePicker1);
        
        // The time picker starts at the current hour and minute in 24-hour mode.
        mTimerPick.setIs24HourView(true);
        mTimerPick.setCurrentHour(hour);
        mTimerPick.setCurrentMinute(minutes);
        
        dateLayout.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        
        View cancel_bt = (View)findViewById(R.id.btn_datetime_cancel);
      cancel_bt.setOnClickListener(this);
      View ok_bt = (View)findViewById(R.id.btn_datetime_sure);
      ok_bt.setOnClickListener(this);
      
      pickerLayout = (View)findViewById(R.id.PickerLayout);
      
      titleContainerView = (View)findViewById(R.id.settings_room_title_container);
      playerActivateViewContainer = (View)findViewById(R.id.player_activate_view_container);
      
      Button st_bt = (Button)findViewById(R.id.activate_bt);
      final EditText sn_input = (EditText)findViewById(R.id.sn_input_edit_text);
      // The watcher only logs edits; the serial is read when the activate button is pressed.
      sn_input.addTextChangedListener(new TextWatcher(){

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Misc.d("SettingsRoom", "onTextChanged:" + s + "--" + start + "-" + before + "-" + count);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void afterTextChanged(Editable s) {}
    	  
      });
      st_bt.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
    	  String sn_str = sn_input.getText().toString();
    	  // An empty serial only shows a toast; nothing is sent.
    	  if(sn_str.length() == 0)
    	  {
    		  Toast.makeText(SettingsRoom.this, "Sn is empty!", Toast.LENGTH_SHORT).show();
    	  }else
    	  {
    		  if(mHbmsService != null)
    		  {
    			try {
    				// UTF-8 is always supported, so the catch below is only there because
    				// getBytes(String) declares a checked exception.
    				byte[] sn_buffer = sn_input.getText().toString().getBytes("utf-8");
        			
        			byte[] passwd_buffer = "123456".getBytes("utf-8");
        			
					byte[] activateCmd = HbmsProtocolUtility.getActivateSnAndPasswordPropCmd(sn_buffer, passwd_buffer);
					if(mHbmsServiceHandler != null)
	        		{
						// Message 1003 carries the built command array as its obj to the service
						// thread.
						Message.obtain(mHbmsServiceHandler, 
								1003, 
								activateCmd).sendToTarget();
	        		}
				} catch (UnsupportedEncodingException e) {
					Misc.d("SettingsRoom", e.toString());
				}
    			 
    		  }	  
    	  }    	  
      }});
}

    /**
     * Builds a seven-byte time record and sends it as property 4 to each player not locked by
     * someone else. Years before 2000 become 0; e.g. 2024-03-09 14:05:30 gives year byte 24, then
     * 3, 9, 14, 5, 30, using element 0 of each conversion.
     */
    private void doUpdateAllPlayersTime(
    		int year, int month, int day, int hour, int minute, int second)
    {
    	int realYear = 0x0;
    	if(year >= 2000)
    	{
    		realYear = year - 2000;
    	}
    	// leading byte 8, then year since 2000, month, day, hour, minute, second
    	byte[] timeBuffer 
    	= new byte[]{
    			LittleEndianUtils.ubyteToBytes(8)[0],
    			LittleEndianUtils.ubyteToBytes(realYear)[0],
    			LittleEndianUtils.ubyteToBytes(month)[0],
    			LittleEndianUtils.ubyteToBytes(day)[0],
    			LittleEndianUtils.ubyteToBytes(hour)[0],
    			LittleEndianUtils.ubyteToBytes(minute)[0],
    			LittleEndianUtils.ubyteToBytes(second)[0]
    	};
    	
    	Misc.d(TAG, Tools.Byte2HexString(timeBuffer, 0, timeBuffer.length));
    	
    	// Queried again here rather than taken from mPlayers.
    	ArrayList<Device> players = DeviceManager.getAllPlayerDevice(false);

        HbmsService hbmsService = DeviceManager.getHbmshService();
        Handler hl = hbmsService != null ? hbmsService.getHbmsServiceTaskHandler() : null;
        
        if(hl != null)
        {
        	for(Device dev : players)
            {
            	// Unlocked players and players locked by this client pass; players locked by
            	// another client are skipped.
            	if(dev.isLocked()){if(!dev.isLockedBySelf())continue;}
            	PropertySettingCmd cmd = 
            			new PropertySettingCmd(dev, 4, timeBuffer);
            	// One message 43 per player; every command shares the same timeBuffer array.
            	Message.obtain(hl, 
            			43, cmd)
            			.sendToTarget();
            }
        }
    } 
	
	/**
	 * Reloads and re-sorts the shared list in place; called once at creation and again for several
	 * service message codes.
	 */
	private void initViewData() {
		if (!mPlayers.isEmpty())
			mPlayers.clear();
		mPlayers.addAll(DeviceManager.getAllPlayerDevice(false));
        Collections.sort(mPlayers, new Comparator<Device>() {

			@Override
			public int compare(Device lhs, Device rhs) {
				String thisName = lhs.getDeviceName();
				String thatName = rhs.getDeviceName();
				// Case-insensitive, so "alpha", "Beta", "charlie" sort in that order.
				return thisName.compareToIgnoreCase(thatName);
			}
        });
        adapter.setData(mPlayers);
        
        // Counter reads the player count, a space, then the player string resource.
        mPlayerCounter.setText(new StringBuilder()
        .append(mPlayers.size()).append(" ").append(getText(R.string.player))
        .toString());
	}

	/**
	 * Codes 3, 44, 45 and 1002 rebuild the list and counter from DeviceManager; code 64 only
	 * redraws rows from the current data.
	 */
	public class RoomDevHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
			case 44:
			case 45:
			case 1002:
				initViewData();
				break;
			case 64:
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	private RoomDevHandler mUIHandler = new RoomDevHandler();
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings_room_back_settings:
			finish();
			break;
		// While edit mode is on, tapping a player opens its name and room editor, not its settings.
		case R.id.editDeviceButton:
			isDeleteMode = !isDeleteMode;
			v.setSelected(isDeleteMode);
			break;
		case R.id.date_layout:
        	// Tapping date while the date picker is chosen toggles the panel closed or open.
        	if(selectDate && !selectTime){
        		if(pickerLayout.getVisibility() == View.VISIBLE){
        			pickerLayout.setVisibility(View.GONE);
        			dateLayout.setBackgroundResource(R.drawable.edit_two_bt_grey_bg_normal);
        			selectDate = false;
        		}else if(pickerLayout.getVisibility() == View.GONE){
        			pickerLayout.setVisibility(View.VISIBLE);
        			dateLayout.setBackgroundResource(R.drawable.edit_two_bt_pressed);
        			
        			mDatePickLayout.setVisibility(View.VISIBLE);
        			mTimePickLayout.setVisibility(View.INVISIBLE);
        			
        			timeLayout.setBackgroundResource(R.drawable.edit_two_bt_grey_bg_normal);
        			selectDate = true;
        		}
        	}else if(!selectDate && selectTime){
        		dateLayout.setBackgroundResource(R.drawable.edit_two_bt_pressed);
        		timeLayout.setBackgroundResource(R.drawable.edit_two_bt_grey_bg_normal);
        		
        		mDatePickLayout.setVisibility(View.VISIBLE);
    			mTimePickLayout.setVisibility(View.INVISIBLE);
        		
        		selectDate = true;
        		selectTime = false;
        		
    		 }else if(!selectDate && !selectTime){
        		pickerLayout.setVisibility(View.VISIBLE);
        		dateLayout.setBackgroundResource(R.drawable.edit_two_bt_pressed);
        		
        		mDatePickLayout.setVisibility(View.VISIBLE);
    			mTimePickLayout.setVisibility(View.INVISIBLE);
    			
    			timeLayout.setBackgroundResource(R.drawable.edit_two_bt_grey_bg_normal);
        		selectDate = true;
         	}
             break;
       case R.id.time_layout:
       	// Same three cases as the date button, mirrored for the time picker.
       	if(selectTime && !selectDate){
       		if(pickerLayout.getVisibility() == View.VISIBLE){
       			pickerLayout.setVisibility(View.GONE);
       			timeLayout.setBackgroundResource(R.drawable.edit_two_bt_grey_bg_normal);
       			selectTime = false;
       		}else if(pickerLayout.getVisibility() == View.GONE){
       			pickerLayout.setVisibility(View.VISIBLE);
       			timeLayout.setBackgroundResource(R.drawable.edit_two_bt_pressed);
       			dateLayout.setBackgroundResource(R.drawable.edit_two_bt_grey_bg_normal);
       			
       			mDatePickLayout.setVisibility(View.INVISIBLE);
        		mTimePickLayout.setVisibility(View.VISIBLE);
        		mTimerPick.requestFocus();
    			selectTime = true;
       		}
       	}else if(!selectTime && selectDate){
       		timeLayout.setBackgroundResource(R.drawable.edit_two_bt_pressed);
       		
       		mDatePickLayout.setVisibility(View.INVISIBLE);
    		mTimePickLayout.setVisibility(View.VISIBLE);
    		mTimerPick.requestFocus();
    		
       		dateLayout.setBackgroundResource(R.drawable.edit_two_bt_grey_bg_normal);
       		
       		selectDate = false;
       		selectTime = true;
		 }else if(!selectTime && !selectDate){
       		pickerLayout.setVisibility(View.VISIBLE);
       		timeLayout.setBackgroundResource(R.drawable.edit_two_bt_pressed);
       		
       		mDatePickLayout.setVisibility(View.INVISIBLE);
    		mTimePickLayout.setVisibility(View.VISIBLE);
    		mTimerPick.requestFocus();
    		
       		dateLayout.setBackgroundResource(R.drawable.edit_two_bt_grey_bg_normal);
       		
       		selectTime = true;
        	}
            break;
       // Discards the picker values without sending anything and clears both flags.
       case R.id.btn_datetime_cancel:
			pickerLayout.setVisibility(View.GONE);
			timeLayout.setBackgroundResource(R.drawable.edit_two_bt_grey_bg_normal);
       		dateLayout.setBackgroundResource(R.drawable.edit_two_bt_grey_bg_normal);
			selectDate = false;
			selectTime = false;
            break;
       case R.id.btn_datetime_sure:
      	   int year = mDatePick.getYear();
      	   // DatePicker months are zero-based; seconds come from the live clock because the time
      	   // picker has no seconds field.
      	   int month = mDatePick.getMonth() + 1;
      	   int day = mDatePick.getDayOfMonth();
      	   
      	   int hour = mTimerPick.getCurrentHour();
      	   int minutes = mTimerPick.getCurrentMinute();
      	   int seconds = Calendar.getInstance().get(Calendar.SECOND);
      	   
      	   doUpdateAllPlayersTime(year, month, day, hour, minutes, seconds);
      	   
			pickerLayout.setVisibility(View.GONE);
			timeLayout.setBackgroundResource(R.drawable.edit_two_bt_grey_bg_normal);
       		dateLayout.setBackgroundResource(R.drawable.edit_two_bt_grey_bg_normal);
       		
			selectDate = false;
			selectTime = false;
           break;
		default:
			break;
		}
	}
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.settings_room_device_list:
				Device dev = (Device)parent.getAdapter().getItem(position);
				// A player locked by another client shows a toast and opens nothing.
				if(dev.isLocked()){if(!dev.isLockedBySelf()){
					UiTools.ShowToast(this, R.string.locked);
					break;
				}}
				
				Intent intent = new Intent(this, isDeleteMode ? SettingsRoomEdit.class : SettingsDevice.class);
				// SettingsRoomEdit.onCreate reads these two extras to look the device up again.
				intent.putExtra("mac", dev.getDeviceId());
				intent.putExtra("type", dev.getDeviceType());
				startActivity(intent);
			break;
		}

	}

	private View mDatePickLayout;
	private View mTimePickLayout;
    private View timeLayout,dateLayout;
    private View pickerLayout;
    private DatePicker mDatePick;
    private TimePicker mTimerPick;
    /**
     * Which picker is chosen in the panel; both false means none is.
     */
    private boolean selectDate;
    private boolean selectTime;
    
    private PopupWindow activatePopDlg;
    private View titleContainerView;
	private View playerActivateViewContainer;

	/**
	 * Sends three inquiries per player, with arg1 set to 1, 2 and 4, which are the same property
	 * ids used when setting name, room and time, and arg2 255; e.g. 5 players give 15 messages.
	 * Nothing is sent when the service or its handler is missing.
	 */
	private void dispatchPropertyInquiringCmd()
	{
		HbmsService hbmsService = DeviceManager.getHbmshService();
		Handler hl = null;
		if(hbmsService != null)
		{
			hl = hbmsService.getHbmsServiceTaskHandler();
		}
		
		if(hl != null && mPlayers != null)
        {
			for (int i = 0; i < mPlayers.size(); i++) 
			{
				Device player = mPlayers.get(i);
				Message.obtain(hl, 
              			41, 
              			1,
              			255,
              			player).sendToTarget();
				
				Message.obtain(hl, 
						41, 
						2,
						255,
              			player).sendToTarget();
				
				Message.obtain(hl, 
						41, 
						4,
						255,
              			player).sendToTarget();
			}
        }
	}
}
