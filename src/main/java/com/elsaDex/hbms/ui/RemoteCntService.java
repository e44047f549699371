/*
 * Floating overlay button that stays on top of other apps while this app is in the background.
 * onStartCommand adds the overlay window only when player devices exist; tapping the button opens
 * the device list activity, or stops the service when no devices are left. Dragging moves the
 * window so the point where the finger landed inside the button follows the finger, clamped to the
 * screen, and the last position is kept for the next instance.
 */
package com.elsaDex.hbms.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.ui.utils.PlayingStatus;
import com.elsaDex.shark4_hardstone.R;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

public class RemoteCntService extends Service{
	
	private ViewGroup cntRemoteView;
	private WindowManager wm;
	private WindowManager.LayoutParams wpara;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;
	private boolean isShown = false;
	private float x,y;
	private float mTouchStartX, mTouchStartY;
	/**
	 * Static so the position survives the service being stopped and created again within the same
	 * process.
	 */
	private static int mFloatViewX = 0;
	private static int mFloatViewY = 0;
	private Button mTouchButton;
	
	public RemoteCntService(){}
	
	@Override
	public void onCreate() {
		super.onCreate();
		DisplayMetrics disMetrics = this.getResources().getDisplayMetrics();
		screenHeight = disMetrics.heightPixels;
		screenWidth = disMetrics.widthPixels;
	}

	/**
	 * 生成播放器列表项
	 * 
	 * @param dev
	 */
	private void addPlayerDeviceView(Device dev) {
		if (dev == null){
			return;
		}
		View view = LayoutInflater.from(this).inflate(R.layout.main_device,
				null);
		view.setId(R.id.main_player);
		view.setTag(dev);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// play button tag
		View pauseBt = view.findViewById(R.id.play_pause_bt);
		pauseBt.setTag(PlayingStatus.Status.pause);

		// locked the play button
		View lockBySelfView = view
				.findViewById(R.id.main_player_tv_self_locked);
		View lockByOtherView = view.findViewById(R.id.player_lock_view);
		// The pause button and the self-lock marker show only when the device is unlocked or
		// locked by this client; a device locked by another client hides both.
		if (dev.isLocked()) {
			if (dev.isLockedBySelf()) {
				pauseBt.setVisibility(View.VISIBLE);
				lockBySelfView.setVisibility(View.VISIBLE);
				lockByOtherView.setVisibility(View.INVISIBLE);
			} else {
				pauseBt.setVisibility(View.GONE);
				lockBySelfView.setVisibility(View.GONE);
				lockByOtherView.setVisibility(View.INVISIBLE);
			}
		} else {
			pauseBt.setVisibility(View.VISIBLE);
			lockBySelfView.setVisibility(View.GONE);
			lockByOtherView.setVisibility(View.INVISIBLE);
		}

		// set devive name
		TextView devName = (TextView) view
				.findViewById(R.id.audio_device_name);
		String name = dev.getDeviceName();
		// An empty device name falls back to the device id, and an empty room name below falls
		// back to the IP address.
		if (name.length() == 0)
			name = dev.getDeviceId();
		devName.setText(name);

		// set room name
		TextView roomName = (TextView) view.findViewById(R.id.audio_room_name);
		String name1 = dev.getDeviceRoomName();
		if (name1.length() == 0)
			name1 = dev.getDeviceIp();
		roomName.setText(name1);

		TextView statusLabel = (TextView) view.findViewById(R.id.main_player_tv_playing_status);
		statusLabel.setText("");
		cntRemoteView.addView(view);
	}

	/**
	 * 创建浮动窗口，并设置布局参数
	 * 
	 * @param context
	 */
	private void createView(Context context) {
		cntRemoteView = (ViewGroup) View.inflate(context, R.layout.remote, null);
		mTouchButton =  (Button)cntRemoteView.findViewById(R.id.playing_cnt);
		ViewHelper.setAlpha(mTouchButton, 0.5f);
		// Before layout these sizes are 0, so the touch listener reads them again from the view on
		// each event.
		viewWidth = mTouchButton.getWidth();
		viewHeight = mTouchButton.getHeight();
		cntRemoteView.findViewById(R.id.rm_remote_cnt_view);
		
		mTouchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<Device> mAllDevice = DeviceManager.getAllPlayerDevice(false);
				if(null == mAllDevice || mAllDevice.isEmpty()){
					stopSelf();
				}else{
					Intent intent = new Intent(RemoteCntService.this, RemoteCntActivity.class);
					// A service has no task of its own, so starting an activity from it needs
					// FLAG_ACTIVITY_NEW_TASK.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					startActivity(intent);
				}
			}
		});
		
		mTouchButton.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				viewHeight = v.getHeight();
				viewWidth  = v.getWidth();
				onTouchEvent(v, event);
				// Returning false leaves the event to the button, so a tap without dragging still
				// reaches the click listener.
				return false;
			}
			
		});
		wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		wpara = new WindowManager.LayoutParams();
		wpara.type = LayoutParams.TYPE_PRIORITY_PHONE;
		wpara.format = -2;
		// The overlay neither takes focus nor blocks touches outside its bounds, so the app
		// underneath keeps receiving keys and touches.
		wpara.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_NOT_FOCUSABLE; 
		wpara.gravity = Gravity.LEFT | Gravity.TOP; 
		wpara.x = mFloatViewX; 
		wpara.y = mFloatViewY;
		wpara.width = 150;
		wpara.height = 100;
		wm.addView(cntRemoteView, wpara);
	}
	
	/*
	 *  (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ArrayList<Device> mAllDevice = DeviceManager.getAllPlayerDevice(false);

		if (!mAllDevice.isEmpty())
			createView(RemoteCntService.this);

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// wm is only set once an overlay was added, so a service started with no devices has
		// nothing to remove.
		if (wm != null) {
			wm.removeView(cntRemoteView);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public boolean onTouchEvent(View v, MotionEvent event) {
		x = event.getRawX();
		y = event.getRawY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// getX and getY are relative to the button, giving the offset to subtract from raw
			// screen coordinates while dragging.
			mTouchStartX = event.getX();
			mTouchStartY = event.getY();
			ViewHelper.setAlpha(mTouchButton, 1f);
			break;
		case MotionEvent.ACTION_MOVE:
			updateViewPosition();
			break;
		case MotionEvent.ACTION_UP:
			mTouchStartX = mTouchStartY = 0;
			ViewHelper.setAlpha(mTouchButton, 0.5f);
			break;
		default:
			mTouchStartX = mTouchStartY = 0;
			break;
		}
		return true;
	}
	
	private void updateViewPosition() {
		// Example: a finger at raw x 500 with a start offset of 20 puts the window at 480; on a
		// 1080-pixel-wide screen with a 150-pixel button x is capped at 930.
		int px = (int) (x - mTouchStartX);
		int py = (int) (y - mTouchStartY);
		if(px < 0)
			px = 0;
		if(py < 0)
			py = 0;
		if(py > screenHeight - viewHeight)
			py = screenHeight - viewHeight;
		if(px > screenWidth - viewWidth)
			px = screenWidth - viewWidth;
		wpara.x = mFloatViewX = px;
		wpara.y = mFloatViewY = py;
		wm.updateViewLayout(cntRemoteView, wpara);
	}
}
