/*
 * Base for screens that register on a shared activity stack and react when the app leaves the
 * foreground. A subclass assigns mActivity before calling super.onCreate so it is pushed on the
 * stack, and onDestroy pops it again. onStop checks whether the app's process is no longer
 * foreground or visible, or the screen is locked; if so it flags the UI as stale, starts the
 * floating remote service and calls popAllActivity. onKeyDown turns the hardware volume keys into
 * volume property commands for the current device.
 */
package com.elsaDex.hbms.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.utils.LittleEndianUtils;
import com.elsaDex.hbms.protocol.utils.PropertySettingCmd;
import com.elsaDex.utils.Misc;

import java.util.List;

public class BaseActivity extends Activity 
{
	private final String TAG = BaseActivity.class.getSimpleName();
    public HbmsActivityManager mShActivityManager;
    /**
     * Set by subclasses before super.onCreate; while it is null the activity is neither pushed nor
     * popped.
     */
    public Activity mActivity;
    public Handler mActivityHandler;
    
    //onCreate函数中可以获得当前的mActivity实例，通过HbmsActivityManager将mActivity入栈,
    //当取消当前activity的时候，将mActivity出栈
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "MMI Activity=" + this.toString());
        
        if(mShActivityManager== null){
        	mShActivityManager=HbmsActivityManager.getScreenManager();
        }
        if(mActivity!=null)
        	mShActivityManager.pushActivity(mActivity);
        
        // Prints every class name on the shared stack after each creation, which helps trace how
        // deep the stack is.
        for(int i=0;i<HbmsActivityManager.activityStack.size();i++){
        	String activityName=HbmsActivityManager.activityStack.get(i).getClass().getSimpleName();
        	System.out.println("activityName:"+activityName);
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if(mActivityHandler != null){
        	mActivityHandler=null;
        	Misc.d(TAG, mActivityHandler+"");
        }
        
        // This pop matches the push in onCreate, so an activity that never set mActivity leaves
        // the stack unchanged.
        if(mActivity!=null)
        	mShActivityManager.popActivity(mActivity);
        	
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    //功能：当某个activity跳到后台或被挂起的时候，一般有可能是锁屏、点击phione、网络切换时
    //      或者其他不可预测的事件，但只要应用程序切换到后台，mUIMissed标志位设置为true，
    //需要刷新一次ui数据，同时将所有的界面弹出
    @Override
    protected void onStop() {
        super.onStop();
        
        final ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        
        if(activityManager!=null){
            KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(
                    Context.KEYGUARD_SERVICE);
            // Only the entry whose process name equals this package is examined; any importance
            // other than foreground or visible means the app went to the background.
            List<RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            for (RunningAppProcessInfo runningAppProcessInfo : procInfos) {
                if (runningAppProcessInfo.processName.equals(this.getPackageName())) {
                    boolean i = false;
                    if(runningAppProcessInfo.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND && runningAppProcessInfo.importance != RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    	i=true;
                    }
                    // A locked keyguard also counts, so locking the screen while this activity is
                    // on top triggers the same handling as switching apps.
                    final boolean isLockedState = keyguardManager.inKeyguardRestrictedInputMode();
                    Log.v(TAG,"i:"+i+":"+isLockedState);
                    if (i || isLockedState) {
                    	Log.v(TAG,"find it:"+i+":"+isLockedState);
                        HbmsApplication.mUIMissed=true;
                        // The floating remote stands in for the app while it is away; MainActivity
                        // stops it when it comes back.
                        startService(new Intent(this, RemoteCntService.class));
                       HbmsActivityManager.getScreenManager().popAllActivity();
                    }
                }
            }
                     
        }
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts as handled, so volume keys are consumed even when no command is sent, for example
		// in demo mode or without a current device or service handler.
		boolean isProcessed = true;
		final Device curDevice = DeviceManager.curDevice;
		final HbmsService hbmsService = DeviceManager.getHbmshService();
		Handler hbmsHandler = null;
		int oldVolume = 0;
		byte[] newVolume = null;

		if (hbmsService != null)
			hbmsHandler = hbmsService.getHbmsServiceTaskHandler();
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (HbmsApplication.demo == false && curDevice != null && hbmsHandler != null) {
				newVolume = new byte[1];
				// Property key 3 holds the volume in its first byte; stepping by 10 and clamping,
				// a reading of 95 becomes 105 and is cut to 100.
				oldVolume = curDevice.getPropBykey(3)[0];
				oldVolume = oldVolume + 10;
				if (oldVolume > 100) {
					oldVolume = 100;
				}
				LittleEndianUtils.ubyteToBytes(oldVolume, newVolume, 0);
				// The command goes to the service task handler with what 43, the device type
				// ordinal as arg1 and -100 as arg2.
				final PropertySettingCmd propCmd = new PropertySettingCmd(curDevice, 3, newVolume);
				Message.obtain(hbmsHandler,
						43, curDevice.getDeviceType().ordinal(), -100, propCmd)
						.sendToTarget();
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (HbmsApplication.demo == false && curDevice != null && hbmsHandler != null) {
				newVolume = new byte[1];
				oldVolume = curDevice.getPropBykey(3)[0];
				// Mirror of volume up: a reading of 5 minus 10 gives -5, which is clamped to 0.
				oldVolume = oldVolume - 10;
				if (oldVolume < 0) {
					oldVolume = 0;
				}
				LittleEndianUtils.ubyteToBytes(oldVolume, newVolume, 0);
				final PropertySettingCmd propCmd = new PropertySettingCmd(curDevice, 3, newVolume);
				Message.obtain(hbmsHandler,
						43, curDevice.getDeviceType().ordinal(), -100, propCmd)
						.sendToTarget();
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Calls the platform back handling directly, so a subclass override of onBackPressed
			// is bypassed for the hardware key.
			super.onBackPressed();
		} else
			isProcessed = false;
		return isProcessed;
	}
	
}
