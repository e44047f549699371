/*
 * Turns system broadcasts into actions on the hbms service and its devices. Wi-Fi and connectivity
 * broadcasts either clear all device state through removeAllReceivedDevice or start the service's
 * network channels. Phone-call, SMS and alarm broadcasts build one EventNoticeCmd per target
 * player listed in the "setting" preferences and post each one to the service task handler under
 * code 60. Media-button presses become volume and playback commands for DeviceManager.curDevice.
 * All shared state is static in DeviceManager and HbmsApplication, and while the service is not
 * connected its handler is null, so those messages are dropped.
 */
package com.elsaDex.hbms.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.utils.EventNoticeCmd;
import com.elsaDex.hbms.protocol.utils.LittleEndianUtils;
import com.elsaDex.hbms.protocol.utils.PlayingControlCmd;
import com.elsaDex.hbms.protocol.utils.PlayingMode;
import com.elsaDex.hbms.protocol.utils.PropertySettingCmd;
import com.elsaDex.hbms.ui.view.PageGuideView;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

//接受由系统发出的广播
public class IntentRecever extends BroadcastReceiver {

	
    /**
     * Static so the count carries over between broadcasts even when each broadcast is delivered to
     * a new receiver instance.
     */
    private static int mMediaButtonActionCounter = 0;
	
	public IntentRecever() {
	}
	
	/**
	 * Clears DeviceManager's received devices, both song queues, both playing-status maps and the
	 * device cache. It then posts code 1300 to the top activity and cancels the service's UDP/TCP
	 * work. The notice is skipped when the handler is null, and the cancel is skipped when the
	 * service is null.
	 */
	private void removeAllReceivedDevice()
	{
        Handler handle=HbmsApplication.getTopActivityHandler();

		DeviceManager.removeAllReceivedDevice();
		DeviceManager.mAllSongQueue.clear();
	    DeviceManager.mAllGroupSongQueue.clear();
	    DeviceManager.curPlayingStatusMap.clear();
	   
		DeviceManager.curGroupPlayingStatusMap.clear();
		DeviceManager.mDeviceContainerCached.clear();

	    if(handle!=null)
		{
			Message.obtain(handle,1300).sendToTarget();
		}
	    
	    HbmsService hbmsService=DeviceManager.getHbmshService();
	    if(hbmsService!=null)
		{
			hbmsService.cancelHbmsServiceUdpTcpSrc();
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		Misc.v("IntentRecever", intent.getAction());
		// The "setting" preferences hold the push flags, audio choices and target device list read
		// by the call, SMS and alarm branches below.
		SharedPreferences mySharedPreferences= context.getSharedPreferences("setting", Context.MODE_PRIVATE);        
        
		Handler handle = HbmsApplication.getTopActivityHandler();

		if (intent.getAction().equals(
				"android.net.wifi.NETWORK_IDS_CHANGED")) {
			
			removeAllReceivedDevice();

		}

		// A connected network info posts code 69 to the top activity and sets up the local music
		// server command channel. Anything else, including a missing extra, posts code 70 and
		// clears all devices.
		if (intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {

			NetworkInfo netInfo = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (netInfo != null && netInfo.isConnected()) {

				if (handle != null) {
					
					Log.v("lzf", "WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION123");

					Message.obtain(handle, 69).sendToTarget();
				}

				HbmsService hbms = DeviceManager.getHbmshService();
				if (hbms != null) {
					hbms.setUpCmdChannelForLocalMusicServer();
				}

			} else {

				if (handle != null) {

					Log.v("lzf", "WifiManager.SUPPLICANT_NOT 111111");

					Message.obtain(handle, 70).sendToTarget();
				}
				removeAllReceivedDevice();
			}

		}
		
		// This test matches the same action as the block above, so a connected STATE_CHANGE sets
		// up the command channel a second time and a disconnect clears the devices a second time.
		if (intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
		    NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		    if (netInfo != null && netInfo.isConnected()) {
		        
		        HbmsService hbms = DeviceManager.getHbmshService();
		        if(hbms!=null){
		            hbms.setUpCmdChannelForLocalMusicServer();
		        }
		        
		    }else{
				removeAllReceivedDevice();
		    }
		    
		}

		if (intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")) {
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);
			// Only WIFI_STATE_DISABLING acts; every other state falls through, including the
			// WIFI_STATE_UNKNOWN default used when the extra is missing.
			switch (wifiState) {

			case WifiManager.WIFI_STATE_DISABLING:
				removeAllReceivedDevice();
				break;
			}
		}
		
		// wifi_connected follows the active network of any type. A connected network starts the
		// service's UDP/TCP work, while a null or unconnected one clears all devices and sets the
		// flag to false.
		if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = conn.getActiveNetworkInfo();
            if (activeInfo != null) {  
            	
            	HbmsService hbmsService=DeviceManager.getHbmshService();
                if (activeInfo.isConnected()) 
                {
                	DeviceManager.wifi_connected=true;
                	if(hbmsService!=null)
                	{
                		hbmsService.startHbmsServiceUdpTcpSrc();
                	}
                   
                } 
                else    
                {
                	removeAllReceivedDevice();
                	DeviceManager.wifi_connected=false;
                }
            } 
            else //disconnected
            {
                removeAllReceivedDevice();
                DeviceManager.wifi_connected=false;
            }
            
		}
		
		if(intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){  
			
            String incomingNumber = null;  
            String pm = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            Misc.i("msg_push","PhoneState: "+pm);
            Log.v("lzf", "msg_push PhoneState"+pm);
            HbmsService hbmsService=DeviceManager.getHbmshService();
            // hbmsHandler stays null while the service is not bound, and every post below checks
            // for that and drops the message.
            Handler hbmsHandler=null;
            if(hbmsService!=null)
            {
            	hbmsHandler=hbmsService.getHbmsServiceTaskHandler();
            }
            boolean call_tip_mark=false;
            boolean call_audio_type=false;
            long call_audio_id=0;
            call_tip_mark=mySharedPreferences.getBoolean("call_msg_push_enable", false);
            // incomingNumber  
            incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER); 
            Misc.i("msg_push","PhoneState: "+pm+"Number = " 
                    + incomingNumber);  
            
            // Going off hook is only logged.
            if (pm.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            	Log.v("lzf", "+++phone offhook++++");
            } 
            
            // Going idle asks the service to resume playback with the string "RESTART_PLAY", sent
            // under code 60, the same code that carries EventNoticeCmd objects.
            if (pm.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
            	Log.v("lzf", "+++phone idle++++");
				String resume_cmd = "RESTART_PLAY";
				if (hbmsHandler != null) {
					Message.obtain(hbmsHandler,
							60, resume_cmd)
							.sendToTarget();
				}

            } 
            // Ringing is acted on only when the caller number is present.
            if (mySharedPreferences != null && incomingNumber!=null && pm.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)==true) { 
            	Log.v("lzf", "+++phone ringing++++");
                if (call_tip_mark==true)  
                {
                	call_audio_type=mySharedPreferences.getBoolean("call_msg_push_audio_type", false);
                	call_audio_id=mySharedPreferences.getLong("call_msg_push_audio_id", 0);
                	// Targets are stored as target_device_count plus keys target_device_0 to
                	// target_device_(count-1). For example, a count of 2 reads target_device_0 and
                	// target_device_1. An ID not found as a Player device is skipped without
                	// notice.
                	ArrayList<Device> devs = new ArrayList<Device>();
                	int device_count=mySharedPreferences.getInt("target_device_count", 0);
                	String mac = "";
                	EventNoticeCmd cmd;
                	for(int i=0;i<device_count;i++)
                	{
                		String device_mac=mySharedPreferences.getString("target_device_"+i, "");
                		Device dev=DeviceManager.getDeviceByID(device_mac,DeviceType.Player);
                		if(dev!=null)
                		{
                			devs.add(dev);
                		}
                	}
                	for(int i=0;i<devs.size();i++)
                	{
                		// With the audio flag set, the notice carries call_audio_id as a local
                		// song and this phone's MAC as its source; otherwise the command is built
                		// with a final argument of true and no song. The value 1 marks a call
                		// here, against 2 for SMS and 3 for alarms below.
                		if(call_audio_type==true)
                		{
                			cmd=new EventNoticeCmd(devs.get(i),1,incomingNumber.getBytes(),false);
                			cmd.setLocalSongID(call_audio_id);
                			// The MAC is looked up from the local IP first, then from
                			// DeviceManager.getLocalDevicemac().
                			mac=Tools.getDeviceMacByIp(Tools.getLocalHostIp());
                			if (mac==null)
                			{
                				mac=DeviceManager.getLocalDevicemac();
                			}
                			if (mac==null)
                			{
                				// This return leaves onReceive entirely, so the remaining target
                				// devices get no notice and the log line after the loop is
                				// skipped.
                				return;
                			}
                			cmd.setLocalSrcID(mac);
                		}
                		else
                		{
                			cmd=new EventNoticeCmd(devs.get(i),1,incomingNumber.getBytes(),true);
                		}
                		if(hbmsHandler!=null)
                		{
                			Message.obtain(hbmsHandler, 60,cmd).sendToTarget();
                		}
                	}
                	
                }
                else //not enable call_tip
                {

                	// When call push is disabled, a ringing phone instead asks the service to stop
                	// playback.
                	String stop_cmd = "STOP_PLAY";
                	if (hbmsHandler != null) {
                	Message.obtain(hbmsHandler,
                				60,
                				stop_cmd).sendToTarget();
                	}

                }
                Misc.d("event","call enable:"+call_tip_mark+",audio type:"+call_audio_type+",audio id:"+call_audio_id);
            }  
        }  
		
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {  
            SmsManager.getDefault();  
            Bundle bundle = intent.getExtras();  
            String msg = "";  
            String to = "";
            if (bundle != null) {  
                // 获取消息  
                Object[] pdus = (Object[]) bundle.get("pdus");  
                SmsMessage[] messages = new SmsMessage[pdus.length];  
                for (int i = 0; i < pdus.length; i++) {  
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);  
                }  
                for (SmsMessage message : messages) {  
                    // msg and to are overwritten for each message, so the final log shows only the
                    // last one.
                    msg = message.getMessageBody();  
                    to = message.getOriginatingAddress();  
                    if (mySharedPreferences!= null) {  
                        boolean sms_tip_mark=mySharedPreferences.getBoolean("sms_msg_push_enable", false);
                        boolean sms_audio_type=false;
                        long sms_audio_id=0;
                        EventNoticeCmd cmd=null;
                        if (sms_tip_mark==true)  
                        {
                        	// sms_audio_type is read only when SMS push is enabled. Otherwise no
                        	// target is read, and no notice is sent.
                        	sms_audio_type=mySharedPreferences.getBoolean("sms_msg_push_audio_type", false);
                        	
                        }
                        ArrayList<Device> devs = new ArrayList<Device>();
                        // With push disabled the count is forced to 0, so both loops are skipped
                        // and nothing is sent.
                        int device_count=sms_tip_mark ? mySharedPreferences.getInt("target_device_count", 0) : 0;
                        for(int i=0;i<device_count;i++)
                        {
                        	String device_mac=mySharedPreferences.getString("target_device_"+i, "");
                        	Device dev=DeviceManager.getDeviceByID(device_mac,DeviceType.Player);                 	
                        	if(dev!=null)
                        	{
                        		devs.add(dev);
                        	}
                        	else
                        	{
                        		// The SMS path shows a toast for each missing target, while the
                        		// call and alarm paths skip missing targets silently.
                        		Toast.makeText(context, "Target player offline!", Toast.LENGTH_SHORT).show();
                        	}
                        }
                        for(int i=0;i<devs.size();i++)
                        {
                        	if(sms_audio_type==true)
                        	{
                        		sms_audio_id=mySharedPreferences.getLong("sms_msg_push_audio_id", 0);                        		
                        		cmd=new EventNoticeCmd(devs.get(i),2,to.getBytes(),false);
                        		cmd.setLocalSongID(sms_audio_id);
                        		// Unlike the call path, there is no fallback MAC and no early
                        		// return; the lookup result is passed on whatever it is.
                        		cmd.setLocalSrcID(Tools.getDeviceMacByIp(Tools.getLocalHostIp()));
                        	}
                        	else
                        	{
                        		try {
                        			// The sender is encoded as UTF-8 here, while the audio branch
                        			// above uses the platform default charset.
                        			cmd=new EventNoticeCmd(devs.get(i),2,to.getBytes("utf-8"),true);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
                        	}
                        	// The service and its handler are looked up again for each target
                        	// device, so a service that disconnects mid-loop stops the remaining
                        	// posts.
                        	HbmsService hbmsService=DeviceManager.getHbmshService();
                        	Handler hbmsHandler=null;
                        	if(hbmsService!=null)
                        	{
                        		hbmsHandler=hbmsService.getHbmsServiceTaskHandler();
                        	}
                        	if(hbmsHandler!=null)
                        	{
                        		Message.obtain(hbmsHandler, 60,cmd).sendToTarget();
                        	}   	
                        }  
                        Misc.d("event","sms enable:"+sms_tip_mark+",audio type:"+sms_audio_type+",audio id:"+sms_audio_id);
                    }  
                }  
            }  
            Misc.d("msg_push","msg="+msg+"to="+to);  
        } 
		
		// Alarm notices use event type 3 with an empty payload, so they carry nothing but the
		// optional local song.
		if(intent.getAction().equals("com.android.alarmclock.ALARM_ALERT"))
		{
			Misc.d("alarm","alarm received :"+intent);
			if (mySharedPreferences!= null) {  
                boolean sms_tip_mark=mySharedPreferences.getBoolean("alarm_msg_push_enable", false);
                boolean sms_audio_type=false;
                long sms_audio_id=0;
                ArrayList<Device> devs = new ArrayList<Device>();
                int device_count=sms_tip_mark ? mySharedPreferences.getInt("target_device_count", 0) : 0;
                for(int i=0;i<device_count;i++)
		            {
		            	String device_mac=mySharedPreferences.getString("target_device_"+i, "");
		            	Device dev=DeviceManager.getDeviceByID(device_mac,DeviceType.Player);
		            	if(dev!=null)
		            	{
		            		devs.add(dev);
		            	}
		            }
		            	EventNoticeCmd cmd = null;
		            	for(int i=0;i<devs.size();i++)
		            	{
		            		// The audio flag is read again for each device and gives the same
		            		// value every time, because the preferences are not changed inside the
		            		// loop.
		            		if (sms_tip_mark==true)
		            		{
		            			sms_audio_type=mySharedPreferences.getBoolean("alarm_msg_push_audio_type", false);
		            		}
		            		if(sms_audio_type==true)
		            		{
		            			sms_audio_id=mySharedPreferences.getLong("alarm_msg_push_audio_id", 0);                        		
		            			cmd=new EventNoticeCmd(devs.get(i),3,"".getBytes(),false);
		            			cmd.setLocalSongID(sms_audio_id);
		            			cmd.setLocalSrcID(Tools.getDeviceMacByIp(Tools.getLocalHostIp()));
		            		}
		            		else
		            		{
		            			cmd=new EventNoticeCmd(devs.get(i),3,"".getBytes(),true);
		            		}
		            		HbmsService hbmsService=DeviceManager.getHbmshService();
		            		Handler hbmsHandler=null;
		            		if(hbmsService!=null)
		            		{
		            			hbmsHandler=hbmsService.getHbmsServiceTaskHandler();
		            		}
		            		if(hbmsHandler!=null)
		            		{
		            			Message.obtain(hbmsHandler, 60,cmd).sendToTarget();
		            		}   	
		            	}
                    Misc.d("event","sms enable:"+sms_tip_mark+",audio type:"+sms_audio_type+",audio id:"+sms_audio_id);
            }  
		}
		if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)){
			// The first press raises the counter to 1 and is handled. The duplicate raises it to 2
			// and is dropped with a reset to 0, and the next press starts the cycle again at 1.
			mMediaButtonActionCounter++;
			// 每按一次键可能收到两次相同的广播，每第二次的广播被舍弃
			if(mMediaButtonActionCounter >= 2)
			{
				mMediaButtonActionCounter = 0;
				return;
			}

			KeyEvent keyEvent = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			Device curDevice=DeviceManager.curDevice;
		    HbmsService hbmsService=DeviceManager.getHbmshService();
			Handler	hbmsHandler=null;
			if(hbmsService!=null)
			{
				hbmsHandler=hbmsService.getHbmsServiceTaskHandler();
			}
			if(curDevice!=null)
			{
				byte[] curBuffer=curDevice.getCurTaskModeBuffer();
				// && binds tighter than ||, so the key is ignored when the task-mode buffer exists
				// and its first byte is not the playing mode, or when the device is locked by
				// someone else. A null buffer alone does not block the key.
				if(curBuffer!=null && curBuffer[0]!=PageGuideView.TaskMode.playing.getTaskModeNo()
						|| (curDevice.isLocked() && !curDevice.isLockedBySelf()))
				{
					return;
				}
			}
			// Key codes other than the four below are ignored.
			switch (keyEvent.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if(curDevice!=null&&hbmsHandler!=null)
				{
					byte[] propBuffer=new byte[1];
					// Property 3 is read from its first byte and raised by 10, then capped at 100;
					// for example, 95 becomes 105 and then 100. The value is written as one
					// unsigned byte and posted under code 43, with the device type ordinal as arg1
					// and -100 as arg2.
					int curV= curDevice.getPropBykey(3)[0];
					curV=curV+10;
					if(curV>100)
					{
						curV=100;
					}
		            Log.v("lzf", "curV = "+curV);
					LittleEndianUtils.ubyteToBytes(curV, propBuffer, 0);
					PropertySettingCmd propCmd =new PropertySettingCmd(curDevice,3,propBuffer);
					Message.obtain(hbmsHandler,43,curDevice.getDeviceType().ordinal(),-100,propCmd).sendToTarget();
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if(curDevice!=null && hbmsHandler!=null)
				{
					byte[] propBuffer=new byte[1];
					int curV= curDevice.getPropBykey(3)[0];
					// The value is floored at 0, so 5 becomes -5 and then 0.
					curV=curV-10;
					if(curV<0)
					{
						curV=0;
					}
					
					LittleEndianUtils.ubyteToBytes(curV, propBuffer, 0);
					PropertySettingCmd propCmd =new PropertySettingCmd(curDevice,3,propBuffer);
					Message.obtain(hbmsHandler,43,curDevice.getDeviceType().ordinal(),-100,propCmd).sendToTarget();
				}
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT://下一首
				if(curDevice!=null && hbmsHandler!=null)
				{
					// Next and previous travel as PlayingControlCmd under code 14, with the same
					// arg1 and arg2 as the volume commands.
					PlayingMode palyMode=new PlayingMode(PlayingMode.PlayingAction.Next);
					PlayingControlCmd cmd=new PlayingControlCmd(curDevice, palyMode);
					if(hbmsHandler!=null)
					{
						Message.obtain(hbmsHandler,14,curDevice.getDeviceType().ordinal(),-100,cmd).sendToTarget();
					}
				}
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS://上一首
				if(curDevice!=null&&hbmsHandler!=null)
				{
					PlayingMode palyMode=new PlayingMode(PlayingMode.PlayingAction.Previous);
					PlayingControlCmd cmd=new PlayingControlCmd(curDevice, palyMode);
					if(hbmsHandler!=null)
					{
						Message.obtain(hbmsHandler,14,curDevice.getDeviceType().ordinal(),-100,cmd).sendToTarget();
					}
				}
				break;
			}
		}
	}
	
	 /** 
    * 返回intent的短信对象数组 
    *  
    * @param intent the {@link Intent} 
    *  
    * @return the SmsMessage[] built from the intent's "pdus" extra 
    */  
    public static final SmsMessage[] getMessagesFromIntent(Intent intent)  
    {  
        // Get the SMS message passed in  
        Object[] messages = (Object[]) intent.getSerializableExtra("pdus");  
          
        // The "pdus" extra is read as a Serializable and each element is cast to a byte array. An
        // element that is not a byte array throws ClassCastException, and an empty array gives an
        // empty result.
        byte[][] pduObjs = new byte[messages.length][];  
          
        for (int i = 0; i < messages.length; i++) {  
            pduObjs[i] = (byte[]) messages[i];  
        }  
        byte[][] pdus = new byte[pduObjs.length][];  
        int pduCount = pdus.length;  
        SmsMessage[] msgs = new SmsMessage[pduCount];  
        for (int i = 0; i < pduCount; i++) {  
            pdus[i] = pduObjs[i];  
            msgs[i] = SmsMessage.createFromPdu(pdus[i]);  
        }  
        return msgs;  
    } 
	
	 
}
