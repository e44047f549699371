/*
 * Shows and edits the settings of the phone's own music server: its display name, whether it runs,
 * whether it starts automatically, whether it is open or private, and a manual media rescan.
 * onCreate looks up the local device, builds the rescan progress dialog, wires the views in
 * initView and registers a receiver for media-scanner broadcasts. onStop unregisters that receiver
 * and onRestart registers it again. Button taps change the screen at once, then send property
 * commands to the service's task handler as message 43. The chosen state is stored in the
 * "msv_miscinfo" preferences through the shared editor.
 */
package com.elsaDex.hbms.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belvero.datas.AudioSourceData;
import com.belvero.datas.SourceService;
import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.utils.PropertySettingCmd;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;
import com.nineoldandroids.view.ViewHelper;

import java.io.UnsupportedEncodingException;

public class SettingsLocalSrc extends BaseActivity implements OnClickListener{
    private EditText sourceNameInput;
    private TextView openTextView;
    private TextView lockTextView;
    private TextView startView;
    private TextView stopView;
    private View privateViews;
    private View openimgView;
    private View lockCntView;
    private View openCntView;
    private View svrRefresh;
    private View deviceLock;
    private View startStopBt;
    private CheckBox checkBox;
    /**
     * The local music-server device, found by the local MAC address; null when the service was not
     * available in onCreate or no such device is known, and every use checks for that.
     */
    private Device mLocalDevice;
    private SharedPreferences shared_prefs;
    /**
     * Editor shared by all handlers; each change is written with commit(), which writes
     * synchronously.
     */
    private Editor edit;
    private ProgressDialog mRefreshDlg;
	
    /**
     * Set from the "ServiceStart" preference and changed by the start and stop taps; a rename is
     * sent to the device only while it is true.
     */
    private boolean isLocalServerStarted = false;

    /**
     * Tracks registration so onStop unregisters only a registered receiver and onRestart does not
     * register it twice.
     */
    private boolean receiverRegistered = false;
    
	/**
	 * Drives the rescan dialog: the started broadcast resets its message and the finished
	 * broadcast closes it.
	 */
	private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
 
            if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action))
            {
                Misc.d("refresh", "android.intent.action.MEDIA_SCANNER_STARTED");

                if (mRefreshDlg != null)
                {
                	mRefreshDlg.setMessage(getText(R.string.is_scanning));
                }
            }
            else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action))
        	{
                Misc.d("refresh", "android.intent.action.MEDIA_SCANNER_FINISHED");

                // The dismissal runs one second after the finished broadcast, on uiHandler, so the
                // dialog stays briefly visible even when the scan ends quickly.
                uiHandler.postDelayed(new Runnable()
				{

					@Override
					public void run()
					{
		                mRefreshDlg.dismiss();
		                
					}}, 1000);
        	}
        }
    };
    
	private Handler uiHandler = new Handler();
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{  
		Misc.v("lifetime", "SettingsLocalSrc onCreate()");
		
		// Set before super.onCreate, so the base activity can already use it while it is being
		// created.
		mActivity = this;

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_local_src_mng);

		// The service is fetched twice, once for the null check and once for the MAC address.
		mLocalDevice = DeviceManager.getHbmshService() == null ? null : DeviceManager.getDeviceByID(
				DeviceManager.getHbmshService().getLocalDeviceMacAddress(),
				DeviceType.MusicServer);

    	// Created once here and reused by every refresh tap; it cannot be dismissed by touching
    	// outside it.
    	mRefreshDlg = new ProgressDialog(this);
    	mRefreshDlg.setCanceledOnTouchOutside(false);
    	mRefreshDlg.setMessage(getText(R.string.is_scanning));
    	mRefreshDlg.setProgressStyle(android.R.style.Widget_ProgressBar);
        
		initView();
		
        registerScanReceiver();
        
        Misc.d("refresh", "Broadcast  receive is  regested.");

	}
	
	/**
	 * Reads the stored settings and sets the initial state of every control; it needs mLocalDevice
	 * to have been looked up first.
	 */
	private void initView()
	{
		shared_prefs = getSharedPreferences("msv_miscinfo", Context.MODE_PRIVATE);
		edit = shared_prefs.edit();
		
		sourceNameInput = (EditText)findViewById(R.id.et_local_name_source_input);
		sourceNameInput.setClickable(true);
		
		String localSvrName;

		// The device's own name wins and is cached under "local_svr_name"; when the device is
		// missing or has an empty name, the cached name is shown, or "Local" if none was ever
		// saved.
		if (mLocalDevice != null)
		{
			localSvrName = mLocalDevice.getDeviceName();
			if (TextUtils.isEmpty(localSvrName))
			{
				localSvrName = shared_prefs.getString("local_svr_name", "Local");
			}
			else
			{
				edit.putString("local_svr_name", localSvrName);
				edit.commit();
			}
		}
		else
		{
			localSvrName = shared_prefs.getString("local_svr_name", "Local");
		}
		sourceNameInput.setText(localSvrName);
		
		svrRefresh = findViewById(R.id.music_source_mng_title_imgvw_music_source);
		svrRefresh.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v)
			{
				// Asks SourceService, with the action "StartupReceiver", to rescan the media;
				// userRefresh marks the scan as started by the user.
				Intent intentMicService = new Intent(getApplicationContext(), SourceService.class);
				Bundle bundle = new Bundle();
				bundle.putString("Action", "StartupReceiver");
				intentMicService.putExtras(bundle);
				getApplicationContext().startService(intentMicService);	
				AudioSourceData.userRefresh = true;
				// Shown until the scanner's finished broadcast dismisses it.
				mRefreshDlg.show();
			}});
		
		View backView = findViewById(R.id.settings_local_src_title_imgvw_back);
    	View cancelBt = findViewById(R.id.music_library_mng_favorite_edit_bottom_bt_cancel);
    	cancelBt.setOnClickListener(this);
    	View okBt = findViewById(R.id.music_library_mng_favorite_edit_bottom_bt_ok);
    	okBt.setOnClickListener(this);
		backView.setOnClickListener(this);
		startStopBt = findViewById(R.id.local_src_start_stop_bt);
		// Tag "s" means started and "p" means stopped; the start and stop handlers read this tag
		// rather than the boolean field. It is set again just below from the stored preference.
		startStopBt.setTag("s");
		
		startView = (TextView)findViewById(R.id.local_src_start_info);
		startView.setOnClickListener(this);
		
		stopView = (TextView)findViewById(R.id.local_src_stop_info);
		stopView.setOnClickListener(this);
		
		deviceLock = findViewById(R.id.device_private_lay);
		openimgView = findViewById(R.id.open_img);
		privateViews = findViewById(R.id.private_img);
		openTextView = (TextView)findViewById(R.id.open_info);
		lockTextView = (TextView)findViewById(R.id.lock_info);
        
		openCntView = findViewById(R.id.open);
		openCntView.setOnClickListener(this);
		lockCntView = findViewById(R.id.svr_private);
		lockCntView.setOnClickListener(this);

     	checkBox = (CheckBox)findViewById(R.id.music_source_auto_start_check_box);
     	boolean isAutoStart = shared_prefs.getBoolean("src_auto_start", false);
		checkBox.setChecked(isAutoStart);
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				edit.putBoolean("src_auto_start", isChecked);
				edit.commit();
			}});
     	
		// The start/stop state comes from the last stored result, not from the service. While
		// stopped, the name, auto-start, lock and refresh controls are disabled.
		boolean isServiceStart = shared_prefs.getBoolean("ServiceStart", false);
		isLocalServerStarted = isServiceStart;
		if (isServiceStart)
		{
			startStopBt.setTag("s");
			startStopBt.setBackgroundResource(R.drawable.source_star);
			startView.setTextColor(getResources().getColor(R.color.hbms_font_color));
			stopView.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
	    	sourceNameInput.setEnabled(true);
	     	checkBox.setEnabled(true);
	     	openCntView.setEnabled(true);
	     	lockCntView.setEnabled(true);
	     	svrRefresh.setEnabled(true);
		}
		else
		{
			startStopBt.setTag("p");
			startStopBt.setBackgroundResource(R.drawable.source_stop);
			startView.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
			stopView.setTextColor(getResources().getColor(R.color.hbms_font_color));
	    	sourceNameInput.setEnabled(false);
	     	checkBox.setEnabled(false);
	     	openCntView.setEnabled(false);
	     	lockCntView.setEnabled(false);
	     	svrRefresh.setEnabled(false);
		}
		
		// The lock view's tag is "l" for private and "o" for open. Its starting value comes from
		// the device itself, not from the stored "src_lock" preference.
		if (mLocalDevice != null && mLocalDevice.isLocked())
		{
			deviceLock.setTag("l");
			deviceLock.setBackgroundResource(R.drawable.source_stop);
			openimgView.setBackgroundResource(R.drawable.min_unlock2);
			privateViews.setBackgroundResource(R.drawable.min_lock1);
			openTextView.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
			lockTextView.setTextColor(getResources().getColor(R.color.hbms_font_color));
		}
		else
		{
			deviceLock.setTag("o");
			deviceLock.setBackgroundResource(R.drawable.source_star);
			openimgView.setBackgroundResource(R.drawable.min_unlock1);
			privateViews.setBackgroundResource(R.drawable.min_lock2);
			openTextView.setTextColor(getResources().getColor(R.color.hbms_font_color));
			lockTextView.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Misc.v("lifetime", "SettingsLocalSrc onDestroy()");
		
		Log.v("lzf", "SettingsLocalSrc onDestroy()");
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (!receiverRegistered)
		{
			registerScanReceiver();
		}
	}

	/**
	 * The filter declares the "file" data scheme because the scanner broadcasts carry a file URI.
	 * An intent that has data does not match a filter with no data scheme, so without it neither
	 * action would be delivered.
	 */
	private void registerScanReceiver()
	{
		IntentFilter intentFiler = new IntentFilter();
        
        intentFiler.addDataScheme("file");
        
        intentFiler.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFiler.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        
        registerReceiver(intentReceiver, intentFiler);
        receiverRegistered = true;
	}

	@Override
	protected void onResume()
    {
		super.onResume();
		Misc.v("lifetime", "SettingsLocalSrc onResume()");
    }
	
	@Override
	protected void onStop()
	{
		super.onStop();
        Misc.v("lifetime", "SettingsLocalSrc onStop()");

        // the receiver is registered in onCreate and again in onRestart; only a registered receiver is unregistered here
        if (receiverRegistered)
        {
            unregisterReceiver(intentReceiver);
            receiverRegistered = false;

            Misc.d("refresh", "Broadcast  receive is  unregested.");
        }
	}

    public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Every button on the screen is handled here, chosen by view ID.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.music_library_mng_favorite_edit_bottom_bt_cancel: 
		case R.id.settings_local_src_title_imgvw_back:
			finish();
			break;
	    case R.id.music_library_mng_favorite_edit_bottom_bt_ok:
            // An empty name shows a toast and leaves the screen open; any other name closes the
            // screen whether or not a command was sent.
            String sourceName = sourceNameInput.getText().toString();
            if (TextUtils.isEmpty(sourceName))
            {
                Toast.makeText(this, "Empty name!", Toast.LENGTH_SHORT).show();
                break;
            }
            Handler hl = DeviceManager.getHbmshService() != null
                    ? DeviceManager.getHbmshService().getHbmsServiceTaskHandler() : null;
            // A rename is sent only when the device exists, the server is marked started and the
            // name differs from the device's current one. For example, changing "Local" to
            // "Kitchen" sends property 1 with the five UTF-8 bytes of "Kitchen".
            if (mLocalDevice != null) {
                if (isLocalServerStarted) {
                    if (!sourceName.equals(mLocalDevice.getDeviceName())) {
                        PropertySettingCmd cmd;
                        try {
                            // property 1 is the device name; task 43 sends the command to the device
                            cmd = new PropertySettingCmd(mLocalDevice,
                                    1, sourceName.getBytes("utf-8"));
                            if (hl != null) {
                                Message.obtain(hl, 43, cmd).sendToTarget();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            finish();
			break;
		// Switches the view to open when it shows private ("l"); an already open view is left as
		// it is, but the command is still sent.
		case R.id.open:
			// Stays false on this path, so property 18 is sent as the single byte 0 and "src_lock"
			// is stored as false.
			boolean isLocked = false;
			if ("l".equals(deviceLock.getTag()))
			{
				deviceLock.setTag("o");
				deviceLock.setBackgroundResource(R.drawable.source_star);
				openimgView.setBackgroundResource(R.drawable.min_unlock1);
				privateViews.setBackgroundResource(R.drawable.min_lock2);
				openTextView.setTextColor(getResources().getColor(R.color.hbms_font_color));
				lockTextView.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
			}

	        Handler hl2 = DeviceManager.getHbmshService() != null
	        		? DeviceManager.getHbmshService().getHbmsServiceTaskHandler() : null;
	        if (hl2 != null && mLocalDevice != null)
	        {
	        	// The device object is changed only when both the handler and the device exist;
	        	// the preference below is written in every case.
	        	mLocalDevice.setLocked(isLocked);
	        	mLocalDevice.setLockedBySelf(isLocked);

		        // property 18 is the lock state
		        PropertySettingCmd cmd = new PropertySettingCmd(mLocalDevice, 18, 
        				isLocked == true ? new byte[]{1} : new byte[1]);
		        if (hl2 != null) {
		            Message.obtain(hl2, 43, cmd).sendToTarget();
		        }
	        }
			edit.putBoolean("src_lock", isLocked);
			edit.commit();
			break;
		// Acts only when the tag is "p" (stopped). The controls are enabled before the service is
		// asked to start.
		case R.id.local_src_start_info:
            HbmsService hbmsService = DeviceManager.getHbmshService();
			if (startStopBt.getTag().equals("p"))
			{
				ViewHelper.setAlpha(deviceLock, 1.0f);
		    	sourceNameInput.setEnabled(true);
		     	checkBox.setEnabled(true);
		     	openCntView.setEnabled(true);
		     	lockCntView.setEnabled(true);
		     	svrRefresh.setEnabled(true);

                if (hbmsService != null) {
                    // The button and "ServiceStart" follow the service's result. When it reports
                    // failure, they go back to stopped, so the stored value matches what the
                    // service said.
                    if (hbmsService.startMusicServerService()) {
                        startStopBt.setBackgroundResource(R.drawable.source_star);
                        startStopBt.setTag("s");
                        startView
                                .setTextColor(getResources().getColor(R.color.hbms_font_color));
                        stopView.setTextColor(getResources().getColor(
                                R.color.hbms_second_font_color));
                        edit.putBoolean("ServiceStart", true);
                    } else {
                        startStopBt.setBackgroundResource(R.drawable.source_stop);
                        startStopBt.setTag("p");
                        startView.setTextColor(getResources().getColor(
                                R.color.hbms_second_font_color));
                        stopView.setTextColor(getResources().getColor(R.color.hbms_font_color));
                        edit.putBoolean("ServiceStart", false);
                    }
                }
                isLocalServerStarted = true;
		        edit.commit();
			}
			break;
		// Acts only when the tag is "s" (started). The screen switches to stopped before the
		// service is called.
		case R.id.local_src_stop_info:
            hbmsService = DeviceManager.getHbmshService();
			if (startStopBt.getTag().equals("s"))
			{
				ViewHelper.setAlpha(deviceLock, 0.5f);
		    	sourceNameInput.setEnabled(false);
		     	checkBox.setEnabled(false);
		     	openCntView.setEnabled(false);
		     	lockCntView.setEnabled(false);
		     	svrRefresh.setEnabled(false);
		     	
				startStopBt.setBackgroundResource(R.drawable.source_stop);
				startStopBt.setTag("p");
				startView.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
				stopView.setTextColor(getResources().getColor(R.color.hbms_font_color));

                if (hbmsService != null) {
                    // When the service reports it could not stop, the button and stored flag go
                    // back to started. With no service, the screen stays stopped and
                    // "ServiceStart" is not written.
                    if (hbmsService.stopMusicServerService()) {
                        startStopBt.setBackgroundResource(R.drawable.source_stop);
                        startStopBt.setTag("p");
                        startView.setTextColor(getResources().getColor(
                                R.color.hbms_second_font_color));
                        stopView.setTextColor(getResources().getColor(R.color.hbms_font_color));
                        edit.putBoolean("ServiceStart", false);
                    } else {
                        startStopBt.setBackgroundResource(R.drawable.source_star);
                        startStopBt.setTag("s");
                        startView
                                .setTextColor(getResources().getColor(R.color.hbms_font_color));
                        stopView.setTextColor(getResources().getColor(
                                R.color.hbms_second_font_color));
                        edit.putBoolean("ServiceStart", true);
                    }
                }
                isLocalServerStarted = false;
		        edit.commit();
			}
			break;
		// Makes the server private: an open view ("o") is switched to private, and property 18 is
		// sent with the byte 1.
		case R.id.svr_private:
			boolean isLocked2 = true;
			if ("o".equals(deviceLock.getTag()))
			{
				deviceLock.setTag("l");
				deviceLock.setBackgroundResource(R.drawable.source_stop);
				openimgView.setBackgroundResource(R.drawable.min_unlock2);
				privateViews.setBackgroundResource(R.drawable.min_lock1);
				openTextView.setTextColor(getResources().getColor(R.color.hbms_second_font_color));
				lockTextView.setTextColor(getResources().getColor(R.color.hbms_font_color));
				isLocked2 = true;
			}
	        // This handler gets the service from HbmsApplication, while the open, start and stop
	        // handlers get it from DeviceManager.
	        Handler hl3 = HbmsApplication.getHbmshService() != null
	        		? HbmsApplication.getHbmshService().getHbmsServiceTaskHandler() : null;
	        if (hl3 != null && mLocalDevice != null)
	        {
	        	mLocalDevice.setLocked(isLocked2);
	        	mLocalDevice.setLockedBySelf(isLocked2);

		        PropertySettingCmd cmd = new PropertySettingCmd(mLocalDevice, 18, 
		        		isLocked2 == true ? new byte[]{1} : new byte[1]);
		        if (hl3 != null) {
		            Message.obtain(hl3, 43, cmd).sendToTarget();
		        }
	        }
			
			// Stores the private state even when no command could be sent because the handler or
			// the device was missing.
			edit.putBoolean("src_lock", isLocked2);
			edit.commit();
			break;
		}
	}
}
