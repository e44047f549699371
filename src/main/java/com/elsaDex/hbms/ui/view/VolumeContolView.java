/*
 * Turns the volume bar, the mute and EQ buttons, and shake gestures into volume property commands
 * posted to the service's task handler. Dragging the seek bar starts a runnable that resends the
 * progress every 200 ms until release, when a final command is sent and the mute state is updated.
 * The device, the handler, the previous volume and the mute flag are static, so all instances
 * share them and each two-argument constructor replaces them. resume and pause forward to the
 * shake listener.
 */
package com.elsaDex.hbms.ui.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.utils.LittleEndianUtils;
import com.elsaDex.hbms.protocol.utils.PropertySettingCmd;
import com.elsaDex.hbms.ui.SettingsEqEdit;
import com.elsaDex.hbms.ui.utils.ShakeListener;
import com.elsaDex.shark4_hardstone.R;

public class VolumeContolView extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, ShakeListener.OnShakeListener{
	
	private SeekBar mVolumeSeekBar;
	private Button mMuteButton;
	private Button mEqButton;
	private ShakeListener mShakeListener;
	
	private Context context;
	/**
	 * Copied from DeviceManager in the constructor and shared by every instance; when it is null,
	 * no command is sent.
	 */
	private static Device curDevice = null;
	private static Handler mHbmsServiceHandler = null;
	private static int previousVolume = 0;
	private static int curVolume = 0;
	private static Boolean mutePress = false;
	
	/**
	 * Latest seek-bar progress, written by onProgressChanged and read by the repeating runnable.
	 */
	int volumeProgress;
	private Handler volumeHandler = new Handler();
	/**
	 * Guards against posting the runnable twice if tracking starts again before it stops.
	 */
	boolean isNeedStartVolumeRunnable;
	// Resends the volume every 200 ms while the seek bar is being dragged
	private Runnable volumeRunnable = new Runnable() {

		@Override
		public void run() {
			sendSetVolumeCmd(volumeProgress);
			volumeHandler.postDelayed(this, 200);
		}
	};
	
	
	private onShakeDownUpListener mOnShakeDownUpListener;
	
	public static interface onShakeDownUpListener {
    	public void onShakeDownHanppened();
    	public void onShakeUpHanppened();
    }
	
	/**
	 * A null listener is ignored, so once set the listener cannot be cleared here.
	 */
	public void setOnShakeDownUpListener(onShakeDownUpListener listener) {
    	if( listener != null) {
    		mOnShakeDownUpListener = listener;
    	}
    }
	
	public VolumeContolView(Context context) {
		super(context);
	}
	
	public VolumeContolView(Context context,AttributeSet atrSet) {
		super(context,atrSet);
		
		mShakeListener=new ShakeListener(context);
		mShakeListener.setOnShakeListener(this);
		
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.playing_status_control_volume_cnt_pan,this);
		
		this.context = context;
		mMuteButton = (Button)findViewById(R.id.volume_control_bar_bt_mute);
		mMuteButton.setOnClickListener(this);
		
		mEqButton = (Button)findViewById(R.id.volume_control_bar_eq);
		mEqButton.setOnClickListener(this);
		
		mVolumeSeekBar = (SeekBar)findViewById(R.id.volume_control_bar_volume);
		mVolumeSeekBar.setOnSeekBarChangeListener(this);
		
		curDevice = DeviceManager.curDevice;
		HbmsService hbmsService = DeviceManager.getHbmshService();
		if( hbmsService != null ) {
			mHbmsServiceHandler = hbmsService.getHbmsServiceTaskHandler();
		}
	}
	
	private void sendSetVolumeCmd(int volume) {
		if(curDevice == null)
			return;
		
		byte[] propBuffer = null;
		// Coordinator devices get a two-byte payload of volume followed by the current group ID;
		// other devices get the volume byte alone. Both go out as property 3 in message 43, with
		// the device type ordinal as arg1.
		if( curDevice.isCoordinatorDevice() ) {
			propBuffer = new byte[2];
			LittleEndianUtils.ubyteToBytes(volume, propBuffer, 0); 
			LittleEndianUtils.ubyteToBytes(DeviceManager.curGroupID, propBuffer, 1);
		} else {
			propBuffer = new byte[1];
			LittleEndianUtils.ubyteToBytes(volume, propBuffer,0); 
		}
		PropertySettingCmd propCmd = new PropertySettingCmd(curDevice, 3, propBuffer);
		if( mHbmsServiceHandler != null )
			Message.obtain(mHbmsServiceHandler, 43, curDevice.getDeviceType().ordinal(), -100, propCmd).sendToTarget();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId())  {
		case R.id.volume_control_bar_bt_mute:
			// For example, pressing mute at progress 40 sends 0 and stores 40, and the next press
			// sends 40 and clears the flag.
			if (mutePress == false) {
				if (curDevice != null && mHbmsServiceHandler != null)
					sendSetVolumeCmd(0);
				
				previousVolume = mVolumeSeekBar.getProgress();
				mutePress = true;
			} else if (mutePress == true) {
				if (curDevice != null && mHbmsServiceHandler != null )
					sendSetVolumeCmd(previousVolume);
				mutePress = false;
			}
			// If the bar was at 0 when mute was pressed, the flag is cleared again and volume 20
			// is sent instead.
			if (mutePress == true && previousVolume == 0) {
				mutePress = false;
				if (curDevice != null && mHbmsServiceHandler != null)
					sendSetVolumeCmd(20);
			}

			break;
		case R.id.volume_control_bar_eq:
			// Opens the EQ editor, passing the host context's class name as parent_token.
			Intent intent = new Intent(context, SettingsEqEdit.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intent.putExtra("parent_token", context.getClass().getName());
			context.startActivity(intent);
			break;
		}
	}

	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// This also fires for programmatic changes such as setCurrentVolume, because fromUser is
		// not checked.
		volumeProgress = progress;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if( !isNeedStartVolumeRunnable ) {
			isNeedStartVolumeRunnable = true;
			// post runs the runnable on the next loop pass, and it then reschedules itself every
			// 200 ms.
			volumeHandler.post(volumeRunnable);
		}
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The repeat is stopped before the final send, so the released position is the last
		// command issued.
		volumeHandler.removeCallbacks(volumeRunnable);
		isNeedStartVolumeRunnable = false;
		sendSetVolumeCmd(seekBar.getProgress());
		// Releasing at 0 counts as muted, with the remembered volume 0, and the mute icon is
		// switched to match.
		if (seekBar.getProgress() == 0) {
			mutePress = true;
			previousVolume = seekBar.getProgress();
			mMuteButton.setBackgroundResource(R.drawable.quickvol_mute_2);
		} else {
			mutePress = false;
			mMuteButton.setBackgroundResource(R.drawable.quick_vol_cnt_mute_bg);
		}
	}

	/**
	 * Updates only the bar and the mute icon; no command is sent.
	 */
	public void setCurrentVolume(int volume) {
		curVolume = volume;
		mVolumeSeekBar.setProgress(volume);
		if (curVolume == 0) {
			mMuteButton.setBackgroundResource(R.drawable.quickvol_mute_2);
		} else {
			mMuteButton.setBackgroundResource(R.drawable.quick_vol_cnt_mute_bg);
		}
	}

	@Override
    public void onShake(String ori) {
		
        if(curDevice != null) {
            byte[] volB = curDevice.getPropBykey(3);
            if( volB != null && volB.length > 0 ) {
            	// The first byte of property 3 is read as a signed Java byte.
            	int currentVolue = volB[0];
                if("left".equals(ori)){
                    // A left shake lowers the volume by 10 with a floor of 0 (35 becomes 25, 7
                    // becomes 0), and a right shake raises it by 10 with a cap of 100 (95 becomes
                    // 100).
                    currentVolue = currentVolue>=10?currentVolue-=10:0;
                }else if("right".equals(ori)){
                    currentVolue+=10;
                    currentVolue = currentVolue>100?100:currentVolue;
                }
                // Any other orientation, including up and down, resends the stored volume
                // unchanged.
                sendSetVolumeCmd(currentVolue);
            }
        }
        if ("down".equals(ori)) {
        	if( mOnShakeDownUpListener != null ) {
        		mOnShakeDownUpListener.onShakeDownHanppened();
        	}
        } else if ("up".equals(ori)) {
        	if( mOnShakeDownUpListener != null ) {
        		mOnShakeDownUpListener.onShakeUpHanppened();
        	}
        }
    }
	
	/**
	 * Starts or stops shake detection; mShakeListener is null only for views built with the
	 * one-argument constructor.
	 */
	public void resume() {
        if(mShakeListener != null) {
            mShakeListener.resume();
        }
    }
    public void pause() {
        if(mShakeListener != null) {
            mShakeListener.pause();
        }
    }
}
