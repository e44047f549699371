/*
 * Holds process-wide state for the app. On creation it registers the crash handler and fetches the
 * screen manager, and shStart_service both binds and starts HbmsService. When the binding
 * connects, mConnection stores the service, its task handler and its protocol service in static
 * fields and passes the same three to DeviceManager, so other classes reach them through static
 * getters. A top activity handler set before the connection arrives gets message 1 as a sign that
 * the service is ready.
 */
package com.elsaDex.hbms.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.HbmsProtocolService;
import com.elsaDex.hbms.protocol.datapersist.MusicSourceDbHelper;
import com.elsaDex.hbms.ui.HbmsActivityManager;

public class HbmsApplication extends Application {

	private static final String TAG = "HbmsApplication";

	public static int CONTROLLER_PID = -1;
	public static int MUSIC_SERVER_PID = -1;
	public static Boolean orientationLock = false;
	public static boolean demo = false;

	public static MusicSourceDbHelper mDbHelper;
	/**
	 * Set through set_activity_handler and read by the connection callback and through
	 * getTopActivityHandler; it stays null until some caller sets it.
	 */
	private static Handler mTopActivityHandler = null;
	private static HbmsService mHbmsService = null;
	private static Handler mHbmsServiceHandler = null;
	private static HbmsProtocolService protocolService = null;
	public static boolean mUIMissed = false;

	private boolean mBound = false;
	private HbmsActivityManager activityManager = null;

	public static void setHbmsServiceHandler(Handler hbmsServiceHandler) {
		mHbmsServiceHandler = hbmsServiceHandler;
	}

	public static Handler getHbmsServiceHandler() {
		return mHbmsServiceHandler;
	}

	public static HbmsService getHbmshService() {
		return mHbmsService;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		/**
		 * 注册androi全局异常CrashHandler处理器
		 */
		HbmsCrashHandler crashHandler = HbmsCrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(getApplicationContext());
		// 获取屏幕管理，并初始化
		activityManager = HbmsActivityManager.getScreenManager();

	}

	@Override
	public void onLowMemory() {
		Log.v(TAG, "HbmsApplication onLowMemory");

	}

	@Override
	public void onTerminate() {

		super.onTerminate();
		Log.v(TAG, "application onTerminate");
	}

	// check whether the service is binded success
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.v(TAG, "onServiceConnected");
			// We've bound to HbmsService, cast the IBinder to get the
			// HbmsService instance
			HbmsService.HbmsServiceBinder binder = (HbmsService.HbmsServiceBinder) service;
			mHbmsService = binder.getService();
			mBound = true;

			// Only a handler registered before this callback gets message 1; a handler set later
			// gets no such message.
			if (mTopActivityHandler != null) {
				mTopActivityHandler.sendEmptyMessage(1);
			}

			// These fields and the DeviceManager copies are filled only here, so their getters
			// return null until the service has connected.
			mHbmsServiceHandler = mHbmsService.getHbmsServiceTaskHandler();
			protocolService=mHbmsService.getHbmsProtocolService();
			DeviceManager.setHbmshService(mHbmsService);
			DeviceManager.setHbmsServiceHandler(mHbmsServiceHandler);
			DeviceManager.setHbmsProtocolService(protocolService);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.v(TAG, "onServiceDisconnected");

			// Only the service reference is cleared here; the handler and protocol service stored
			// on connect keep their values, as do the copies given to DeviceManager.
			mHbmsService = null;
			mBound = false;

		}
	};

	public void set_activity_handler(Handler hadler) {
		mTopActivityHandler = hadler;
	}

	public static Handler getTopActivityHandler() {
		return mTopActivityHandler;
	}

	public void shStart_service(Context packageContext) {
		Log.v(TAG, "shStart_service(Context packageContext)");

		// register the service provided by us in hbms
		Intent intent = new Intent(packageContext, HbmsService.class);

		// mBound becomes true as soon as bindService returns true, before onServiceConnected has
		// run.
		if (packageContext.getApplicationContext().bindService(intent,
				mConnection, Context.BIND_AUTO_CREATE)) {
			Log.v(TAG, "bindService ok");
			mBound = true;
		} else {
			Log.v(TAG, "bindService error");
		}

		// Starting the service as well as binding it keeps it running after shStop_service
		// unbinds, until it is stopped by other means.
		packageContext.getApplicationContext().startService(intent);
	}

	public void shStop_service() {
		Log.v(TAG, "shStop_service mBound:" + mBound);
		// The mBound check stops a second call from unbinding a connection that is no longer
		// registered, which unbindService rejects with an IllegalArgumentException.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}

	/**
	 * 获取屏幕管理器
	 */
	public HbmsActivityManager getActivityManager() {

		return activityManager;
	}

	/**
	 * 设置屏幕管理器
	 * 
	 * @param screenManager
	 */
	public void setActivityManager(HbmsActivityManager screenManager) {
		this.activityManager = screenManager;
	}

	public static HbmsProtocolService getHbmsProtocolService() {
		return protocolService;
	}

}
