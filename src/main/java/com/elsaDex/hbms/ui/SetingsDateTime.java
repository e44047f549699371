/*
 * Activity screen that lets the user pick a new date or time and sends it to every player device.
 * onCreate sets orientation and layout, then initView wires the back button and both edit boxes to
 * onClick and fills the six date/time fields from the phone clock. onClick opens a popup picker.
 * Confirming stores the picked values and calls doUpdateAllPlayersTime, which packs a 7-byte
 * payload and posts one message per player to the service task handler. The six m-fields are
 * shared state: a date confirm resends the stored time, and a time confirm resends the stored
 * date.
 */
package com.elsaDex.hbms.ui;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.utils.LittleEndianUtils;
import com.elsaDex.hbms.protocol.utils.PropertySettingCmd;
import com.elsaDex.hbms.ui.view.PicEditBox;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SetingsDateTime extends BaseActivity implements OnClickListener{
	
	private final String TAG = "SetingsDateTime";
	
	/**
	 * Holds only the most recently created popup; each picker call replaces it, and the
	 * sure/cancel listeners dismiss whatever it references when clicked.
	 */
	private PopupWindow selectPopupWindow = null;
	private View ancorView = null;
	
	/**
	 * mMonth is 1-based (Calendar.MONTH + 1), so March is stored and sent as 3.
	 */
	private int mYear = 0, mMonth = 0, mDay = 0;

	/**
	 * mHour is 0–23, taken from HOUR_OF_DAY or from a picker set to 24-hour view.
	 */
	private int mHour = 0, mMinute = 0, mSeconds = 0;
	
	private PicEditBox mDateInput;
	private PicEditBox mTimeInput;
	
	private int CurScreenSize = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		mActivity = this;
		super.onCreate(savedInstanceState);
		if(HbmsApplication.orientationLock){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_date_time);
		CurScreenSize  = getResources().getInteger(R.integer.screen_size);
		initView();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	private void initView()
	{
		View back_up = findViewById(R.id.settings_title_imgvw_back);
		back_up.setOnClickListener(SetingsDateTime.this);
		
		ancorView = findViewById(R.id.pop_window_ancor);
		
		mDateInput = (PicEditBox)findViewById(R.id.setting_date_time_date);;
		// onClick tells date from time by the ids setting_date_time_date and
		// setting_date_time_time, so these boxes must keep those ids.
		mDateInput.setRigthButtonListener(SetingsDateTime.this);
		mTimeInput = (PicEditBox)findViewById(R.id.setting_date_time_time);;
		mTimeInput.setRigthButtonListener(SetingsDateTime.this);
		
		initCurrentDateTime();
	}

	
	/**
	 * Reads one Calendar snapshot so all six fields agree; the initial text is unpadded, e.g.
	 * month 3 day 5 shows as "-3-5" and time as "9 : 7 ", unlike the padded picker results.
	 */
	private void initCurrentDateTime() 
	{
		final Calendar cal_DateInstance = Calendar.getInstance();
		mYear = cal_DateInstance.get(Calendar.YEAR);
		mMonth = cal_DateInstance.get(Calendar.MONTH) + 1;
		mDay = cal_DateInstance.get(Calendar.DAY_OF_MONTH);
		
		mHour = cal_DateInstance.get(Calendar.HOUR_OF_DAY);
		mMinute = cal_DateInstance.get(Calendar.MINUTE);
		mSeconds = cal_DateInstance.get(Calendar.SECOND);
		
		mDateInput.setText(String.format("%d-%d-%d", cal_DateInstance.get(Calendar.YEAR), 
							cal_DateInstance.get(Calendar.MONTH) + 1,
							cal_DateInstance.get(Calendar.DAY_OF_MONTH)));
		
		mTimeInput.setText(String.format("%d : %d ", cal_DateInstance.get(Calendar.HOUR_OF_DAY), 
												   cal_DateInstance.get(Calendar.MINUTE)));
		
		
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.settings_title_imgvw_back:
			finish();
			break;
		case R.id.setting_date_time_date:
			showDatePickerDialogSys();
			break;
		case R.id.setting_date_time_time:
			showTimePickerDialogSys();
			break;
		default:
			break;
		
		}
	}
	
	
	/**
	 * Every value is packed by taking the first byte of ubyteToBytes, so each must fit 0–255; the
	 * year is sent as an offset, e.g. 2025 becomes 25, while a year of 2000 or earlier leaves -1.
	 */
	private void doUpdateAllPlayersTime(int year, int month, int day, int hour, int minute, int second)
	{
		// the device expects the year as an offset from 2000
		int year_t = -1;
		if(year > 2000) {
			year_t = year - 2000; 
		}
		
		
		byte[] playerTime = new byte[7]; // cmd id, year, month, day, hour, minute, second
		// cmd id
		playerTime[0] = LittleEndianUtils.ubyteToBytes(8)[0];
		// year
		playerTime[1] = LittleEndianUtils.ubyteToBytes(year_t)[0];
		// month
		playerTime[2] = LittleEndianUtils.ubyteToBytes(month)[0];
		// day
		playerTime[3] = LittleEndianUtils.ubyteToBytes(day)[0];
		// hour
		playerTime[4] = LittleEndianUtils.ubyteToBytes(hour)[0];
		// minute
		playerTime[5] = LittleEndianUtils.ubyteToBytes(minute)[0];
		// second
		playerTime[6] = LittleEndianUtils.ubyteToBytes(second)[0];
				
		// Logs the payload in hex before it is sent.
		Misc.d(TAG, Tools.Byte2HexString(playerTime, 0, playerTime.length));
		// for each players
		ArrayList<Device> players = DeviceManager.getAllPlayerDevice(false);
		// send cmd to service instance
		Handler hl = DeviceManager.getHbmshService() != null
				? DeviceManager.getHbmshService().getHbmsServiceTaskHandler() : null;
		// Without a running service or handler, the loop is skipped and nothing is sent, with no
		// message to the user.
		if(hl != null)
		{
			for(Device dev : players)
			{
				
				// All commands share the same playerTime array instance.
				PropertySettingCmd cmd = new PropertySettingCmd(dev, 
						                                               4,
																	   playerTime);
				
				// Queues message 43 on the service handler thread, so sending happens after this
				// method returns.
				Message.obtain(hl, 43, cmd).sendToTarget();
			}
		}
	}
	 
	
	/**
	 * The popup is created focusable, so it takes key and touch input until dismissed.
	 */
	private void showDatePickerDialogSys() 
	{
		Calendar calendar = Calendar.getInstance();
		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = calendar.get(Calendar.MINUTE);
		final int second = calendar.get(Calendar.SECOND);
		View dateView = (View) LayoutInflater.from(this).inflate(R.layout.pickerdate_layout_sys, null);
		selectPopupWindow = new PopupWindow(dateView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		final DatePicker datePicker = (DatePicker) dateView.findViewById(R.id.sys_date_pick);
		Button btn_sure = (Button) dateView.findViewById(R.id.btn_datetime_sure);
		Button btn_cancel = (Button) dateView.findViewById(R.id.btn_datetime_cancel);
		
		btn_sure.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Pads to two digits, e.g. 5 becomes "05".
				DecimalFormat format = new DecimalFormat("00");
				mYear = datePicker.getYear();
				mMonth = datePicker.getMonth() + 1;
				mDay = datePicker.getDayOfMonth();
				mDateInput.setText(new StringBuilder().append(mYear).append("-")
															     .append(format.format(mMonth)).append("-")
															     .append(format.format(mDay)).toString());
				
				// The time sent with a new date is the one from initCurrentDateTime or from the
				// last confirmed time pick.
				doUpdateAllPlayersTime(mYear, mMonth, mDay, mHour, mMinute, mSeconds);
				selectPopupWindow.dismiss();
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				selectPopupWindow.dismiss();
			}
		});
		// A non-null background lets outside touches and the back key dismiss the popup on older
		// platform versions.
		selectPopupWindow.setOutsideTouchable(true);
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Anchored to the decor view at the bottom, shifted 20 pixels left.
		selectPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, -20, 0);		
	}
	
	private void showTimePickerDialogSys() 
	{
		Calendar calendar = Calendar.getInstance();
		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = calendar.get(Calendar.MINUTE);
		final int second = calendar.get(Calendar.SECOND);
		
		View timeView = (View) LayoutInflater.from(this).inflate(R.layout.pickstarthold_layout_sys, null);
		selectPopupWindow = new PopupWindow(timeView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		final TimePicker timePicker = (TimePicker) timeView.findViewById(R.id.sys_time_pick);
		// The hour is set explicitly to the current hour in 24-hour form before showing.
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hour);
		Button btn_sure = (Button) timeView.findViewById(R.id.btn_datetime_sure);
		Button btn_cancel = (Button) timeView.findViewById(R.id.btn_datetime_cancel);
		
		btn_sure.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				DecimalFormat format = new DecimalFormat("00");
				mHour = timePicker.getCurrentHour();
				mMinute = timePicker.getCurrentMinute();
				// Seconds come from the clock when the popup was opened, not when it is confirmed.
				mSeconds = second;
				
				mTimeInput.setText(new StringBuilder().append(mHour).append(":")
													  .append(format.format(mMinute)).toString());
				
				// The date sent is the one from initCurrentDateTime or from the last confirmed
				// date pick.
				doUpdateAllPlayersTime(mYear, mMonth, mDay, mHour, mMinute, mSeconds);
				selectPopupWindow.dismiss();
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				selectPopupWindow.dismiss();
			}
		});
		selectPopupWindow.setOutsideTouchable(true);
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		selectPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, -20, 0);		
	}

}
