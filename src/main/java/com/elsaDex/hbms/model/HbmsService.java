/*
 * Keeps the app's network side running in the background. It owns the protocol service, a handler
 * thread that handles outbound device commands one at a time, timers for device discovery and TCP
 * keep-alive, and the song download workers. Screens bind through HbmsServiceBinder and call
 * set_activity_handler, which starts the UDP/RUDP receive threads and both timers; they then post
 * MSG_SEND_* messages to the handler from getHbmsServiceTaskHandler. ServiceHandler builds a
 * protocol buffer for each message and writes it either to a coordinator or music server's TCP
 * command channel, or to a player by RUDP through HbmsProtocolService. Song downloads share one
 * locked task list and are chained one per device through a data-socket thread and a reader
 * thread. A bound local music server service reports its ports through a callback, which registers
 * the phone itself as a music server device.
 */
package com.elsaDex.hbms.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.belvero.datas.SourceService;
import com.belvero.datas.Util;
import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.app.IntentRecever;
import com.elsaDex.hbms.app.SettingsContentObserver;
import com.elsaDex.hbms.protocol.Config;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.HbmsController;
import com.elsaDex.hbms.protocol.HbmsProtocolService;
import com.elsaDex.hbms.protocol.IController;
import com.elsaDex.hbms.protocol.ProtocolCmd;
import com.elsaDex.hbms.protocol.datapersist.DatabaseTools;
import com.elsaDex.hbms.protocol.utils.EQControlCmd;
import com.elsaDex.hbms.protocol.utils.EventNoticeCmd;
import com.elsaDex.hbms.protocol.utils.GetAlbumPictureCmd;
import com.elsaDex.hbms.protocol.utils.GroupCreateCmd;
import com.elsaDex.hbms.protocol.utils.GroupMisc;
import com.elsaDex.hbms.protocol.utils.HbmsProtocolUtility;
import com.elsaDex.hbms.protocol.utils.LittleEndianUtils;
import com.elsaDex.hbms.protocol.utils.MusicDownloadCmd;
import com.elsaDex.hbms.protocol.utils.MusicFileDownloadJob;
import com.elsaDex.hbms.protocol.utils.PlayingControlCmd;
import com.elsaDex.hbms.protocol.utils.PlayingMode;
import com.elsaDex.hbms.protocol.utils.PropertyInqCmd;
import com.elsaDex.hbms.protocol.utils.PropertySettingCmd;
import com.elsaDex.hbms.protocol.utils.RtOnLineScrPlayCmd;
import com.elsaDex.hbms.protocol.utils.SongQueueEditCmd;
import com.elsaDex.hbms.protocol.utils.SourceSearchCmd;
import com.elsaDex.hbms.protocol.utils.TimerCreateCmd;
import com.elsaDex.hbms.protocol.utils.TimerEnableDisableCmd;
import com.elsaDex.hbms.protocol.utils.TimerMisc;
import com.elsaDex.hbms.protocol.utils.VolumeControlCmd;
import com.elsaDex.hbms.ui.MainActivity;
import com.elsaDex.hbms.ui.MusicSearchResult;
import com.elsaDex.hbms.ui.utils.PlayingStatus;
import com.elsaDex.hbms.ui.utils.ShakeListener;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.hbms.ui.utils.UiTools;
import com.elsaDex.misc.IMusicServerService;
import com.elsaDex.misc.IMusicServiceCallback;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Central service of the app. It owns the protocol service, the device
 * discovery and TCP keep-alive daemons, the command channels to the devices
 * and the song downloads.
 */
public class HbmsService extends Service implements HbmsController.NotifyToKeepTcpLive,
		HbmsController.OnSongDownloadAccept, ShakeListener.OnShakeListener,
		SettingsContentObserver.SystemRingeVolumeChanged {
	/**
	 * HbmsService log Tag.
	 */
	private final String TAG = "HbmsService";

	/**
	 * Set from getApplication in onCreate, then handed to the controller and used for the song
	 * database lookup in getSongName.
	 */
	private HbmsApplication mHbmsApp;

	/**
	 * Handler of the screen currently in front, set by set_activity_handler. It stays null until a
	 * screen registers, so every post to it is guarded; service-side errors reach it as
	 * MSG_CODE_TO_CUR_ACTIVITY with the error text as obj.
	 */
	private Handler mTopActivityHandler = null;
	public final static int MSG_CODE_TO_CUR_ACTIVITY = 10000;

	/**
	 * onBind always returns this same binder; mBinded is true from onBind until onUnbind.
	 */
	private final Binder mBinder = new HbmsServiceBinder();
	private boolean mBinded = false;

	/**
	 * HBMS protocol service.
	 */
	private HbmsProtocolService mProtocolService = null;
	/**
	 * The looper of this thread runs ServiceHandler, so every MSG_SEND_* message is handled in
	 * posting order on one thread. A blocking socket write or connect delays every later command.
	 * onDestroy quits the looper and nulls both fields, which is why posting code checks
	 * mServiceThreadHandler for null.
	 */
	private HandlerThread mHbmsServiceTaskThread = null;
	private Handler mServiceThreadHandler = null;

	/**
	 * Timer, task and flag for the periodic local device broadcast. The flag records that the task
	 * is already scheduled, because scheduling one TimerTask twice throws IllegalStateException.
	 */
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	private boolean isTimerTaskScheduled = false;

	/**
	 * Discovery daemon state. StartDevicesScanningDeamon creates all three lazily and
	 * CancelDeviceDiscovertDeamon discards them, so the next start builds a new Timer; a cancelled
	 * Timer cannot take new tasks.
	 */
	private Timer mDeviceScanningTimer = null;
	private TimerTask mDeviceScanningTimerTask = null;
	private boolean isDeviceScanningTimerTaskSchedualed = false;

	/**
	 * Keep-alive daemon state, managed like the discovery fields by startTcpKeepLiveTask and
	 * cancelTcpKeepLiveTimer.
	 */
	private Timer mTcpKeepLiveTimer = null;
	private TimerTask mTcpLiveTimerTask = null;
	private boolean isTcpLiveTimerTaskScheduled = false;

	private static final int Discover_TIME_INTERAL = 10000; /*
															 * broadcast
															 * timer cycle
															 * times
															 */
	private Random randomCycle = new Random(System.currentTimeMillis());
	/**
	 * Counts 2-second discovery ticks. It is compared modulo 3 against a random 0..2 value and
	 * wraps to 0 after passing 10000.
	 */
	private int deviceScanningCycle = 0;
	/**
	 * Shows and updates every download notification, keyed by the hashCode of the download task.
	 */
	private NotificationManager nm = null;
	/**
	 * Create Service Success Message Code.
	 */
	public final static int MSG_SERVICE_CREATE_SUCCESS = 1;

	/**
	 * Send broadcast data msg.
	 */
	public final static int MSG_SEND_BROADCAST_DATA = 1003;
	public final static int MSG_UPDATE_DEVICE_PROPERTY = 1002;
	/**
	 * Music library refresh done message.
	 */
	public final static int REFRESH_DATA_DONE = 99;
	/**
	 * Music Server Lost Connection Message Code
	 */
	public final static int MSG_CODE_MUSIC_SERVER_LOSE_CONNECT = 40;
	/**
	 * Shares the value 57 with MSG_SEND_TIMER_ENABLE_DISABLE. This one goes to the screen handler
	 * with the lost Device as obj, the other is handled only by ServiceHandler, so the two never
	 * meet in one switch.
	 */
	public final static int MSG_CODE_PLAYER_OFFLINE = 57;

	/**
	 * Posted by the discovery timer to ServiceHandler. When the device management screen is in
	 * front, it is passed on to that screen's handler unchanged.
	 */
	public final static int MSG_DEVICE_DEAMON_LOOP_HAPPEN = 1001;

	/**
	 * Messages of broadcasting device search command
	 */
	public final static int MSG_SEND_CMD_DEVICE_SEARCH = 2;
	public final static int MSG_REV_CMD_DEVICE_SEARCH_RES = 3;

	/**
	 * Messages of Music List Fetch
	 */
	public final static int MSG_SEND_CMD_MUSIC_LIST_FETCH = 4;
	public final static int MSG_REV_CMD_MUSIC_LIST_FETCH_RES = 5;

	/**
	 * messages of get album picture
	 */
	public final static int MSG_SEND_CMD_MUSIC_ID3V2_FETCH = 6;
	public final static int MSG_REV_CMD_MUSIC_ID3V2_FETCH_RES = 7;

	/**
	 * Messages of Music Player Fetch
	 */
	public final static int MSG_SEND_CMD_PLAYER_PLAYING_QUEUE_FETCH = 8;
	public final static int MSG_REV_CMD_PLAYER_PLAYING_QUEUE_FETCH_RES = 9;
	public final static int MSG_SEND_CMD_PLAYER_QUEUE_REPLACED = 10;
	public final static int MSG_RES_CMD_PLAYER_QUEUE_REPLACED_RES = 11;
	public final static int MSG_REV_CMD_MUSIC_SOURCE_HAVE_CHANGES = 12;
	public final static int MSG_REV_CMD_PLAYER_PLAYING_QUEUE_REPLACE_NOTICE = 13;

	public final static int MSG_SEND_CMD_PLAYER_STATUS_CONTROL = 14;
	public final static int MSG_REV_CMD_PLAYER_STATUS_CHANGED = 15;
	public final static int MSG_REV_CMD_GROUP_PLAYER_STATUS_CHANGED = 16;

	/**
	 * Messages of set up cmd channel between controller and player device
	 */
	public final static int MSG_SEND_CMD_CHANNEL_SET_UP = 17;
	public final static int MSG_REV_CMD_CHANNEL_SET_UP_RES = 18;

	public final static int MSG_SEND_CMD_CHANNEL_PERSIST = 19;
	public final static int MSG_REV_CMD_CHANNEL_PERSIST_RES = 20;

	public final static int MSG_SEND_CMD_GROUP_INQUIRE = 21;
	public final static int MSG_REV_CMD_GROUP_INQUIRE_RES = 22;
	public final static int MSG_SEND_CMD_TIMER_INQUIRE = 23;
	public final static int MSG_REV_CMD_TIMER_INQUIRE_RES = 24;
	public final static int MSG_SEND_CMD_GROUP_CREATE = 25;
	public final static int MSG_REV_CMD_GROUP_CREATE_RES = 26;
	public final static int MSG_SEND_CMD_TIMER_CREATE = 27;
	public final static int MSG_REV_CMD_TIMER_CREATE_RES = 28;
	public final static int MSG_SEND_CMD_GROUP_MODIFY = 29;
	public final static int MSG_REV_CMD_GROUP_MODIFY = 30;
	public final static int MSG_SEND_CMD_GROUP_DEL = 31;
	public final static int MSG_REV_CMD_GROUP_DEL_RES = 32;
	public final static int MSG_REV_CMD_GROUP_EDIT_RES = 50;

	/**
	 * Messages of modify timer
	 */
	public final static int MSG_SEND_CMD_TIMER_MODIFY = 33;
	public final static int MSG_REV_CMD_TIMER_MODIFY_RES = 34;

	public final static int MSG_SEND_CMD_TIMER_DEl = 35;
	public final static int MSG_REV_CMD_TIMER_DEl_RES = 36;

	public final static int MSG_SEND_CMD_VOL = 37;
	public final static int MSG_SEND_CMD_TRACK = 38;

	public final static int MSG_SEND_EQ = 39;

	public final static int MSG_SEND_RT_START_STOP = 51;
	public final static int MSG_REV_RT_START_RECORD_SUCCESS = 52;
	public final static int MSG_REV_FM_SEARCH_RESULT = 59;
	public static final int MSG_REV_DEVICE_LOCKED = 64;

	public final static int MSG_SEND_RT_VOICE_START_PLAY = 53;
	public final static int MSG_SEND_LINE_CONTROL_CMD = 54;
	public final static int MSG_REV_CUR_PLAYING_TASK_RES = 55;
	public final static int MSG_SEND_TASK_SWITCh_CMD = 56;
	public final static int MSG_SEND_TIMER_ENABLE_DISABLE = 57;
	public final static int MSG_SEND_FM_SEARCH_PLAY_CMD = 58;
	public final static int MSG_SEND_EVENT_NOTICE_CMD = 60;
	public final static int MSG_SEND_MUSIC_SEARCH_CMD = 61;

	public final static int MSG_SEND_SOFT_RESTART = 62;

	public final static int MSG_SEND_FACTORY_RESET = 63;

	/**
	 * MSG_SEND_SONG_DOWNLOAD carries either a MusicDownloadCmd (tracked, notified, streamed) or a
	 * MusicFileDownloadJob (command written once). MSG_SEND_SONG_DOWNLOAD_TIMEOUT is posted by the
	 * service to itself 10 s after each download command.
	 */
	public final static int MSG_SEND_SONG_DOWNLOAD = 65;
	public final static int MSG_SEND_SONG_DOWNLOAD_INQ = 66;
	public final static int MSG_REV_SONG_DOWNLOAD_RES = 67;
	public final static int MSG_SEND_SONG_DOWNLOAD_TIMEOUT = 1004;
	public final static int MSG_REV_SONG_DOWNLOAD_INQ_RES = 68;
	/**
	 * Replaced in onCreate by the result of getLocalDeviceMacAddress.
	 */
	public static String mWifiMac = "aabbccddeeff";
	public static String mCurTime = "123456";
	/**
	 * Snapshot of all cached players taken by the STOP_PLAY event. curPlayingDevs keeps only those
	 * that were playing, and RESTART_PLAY resumes exactly those.
	 */
	private static ArrayList<Device> curDevs;
	/**
	 * Null until the local music server reports its ports through CmdAndDataMonitorPortChanged;
	 * setUpCmdChannelForLocalMusicServer does nothing before then.
	 */
	private static Device localMusicDevice = null;
	private static ArrayList<Device> curPlayingDevs;
	/**
	 * Counts fallback daemon rounds in ServiceHandler. On the third round the cached device
	 * container is cleared and the count starts over.
	 */
	public static int searchTimerRounds = 0;

	/**
	 * Static flag that no code in this class reads or writes.
	 */
	public static boolean searchButtonStart = false;

	/**
	 * All device properties category message.
	 */
	public final static int MSG_SEND_PROPERTY_INQ_CMD = 41;
	public final static int MSG_REV_PROPERTY_INQ_RES = 42;
	public final static int MSG_SEND_PROPERY_SET_CMD = 43;
	public final static int MSG_REV_PROPERTY_DEVICE_NAME = 44;
	public final static int MSG_REV_PROPERTY_ROOM_NAME = 45;
	public final static int MSG_REV_PROPERTY_TIME_CHANGED = 46;

	public final static int SUPPLICANT_CONNECTION_CHANGE_ACTION = 69;
	public final static int SUPPLICANT_NOT_CONNECTION_CHANGE_ACTION = 70;

	/**
	 * mMuiltiWifiLock is acquired so the Wi-Fi interface delivers multicast discovery traffic.
	 * onUnbind releases it and nulls it, and onStartCommand acquires a new one when it is null.
	 */
	private WifiManager.WifiLock mWifiLock;
	private WifiManager.MulticastLock mMuiltiWifiLock;
	private WifiManager wifiService;
	private AudioManager mAudioManager;
	private ComponentName receiverComponent;
	private PowerManager.WakeLock mWakeLock;
	private SettingsContentObserver mSettingsContentOberver;

	/**
	 * Pending and running download tasks for all devices. It is touched by download threads, the
	 * handler thread and controller callbacks, so every access locks the list itself. A task
	 * leaves the list when it finishes, fails or times out, and the next task for the same device
	 * is started at that point.
	 */
	ArrayList<MusicDownloadCmd> songDownLoadCmd = new ArrayList<MusicDownloadCmd>();

	/**
	 * Called when the screen turns off, so shake gestures control playback while no screen of the
	 * app is in use.
	 */
	public void resumeShakeListenerSensor() {
		mSensorShakeListener.resume();
	}

	public void pauseShakeListenerSensor() {
		mSensorShakeListener.pause();
	}

	/**
	 * Re-adds the local music device and refreshes its IP before running the found-device task,
	 * because the phone's address may have changed since the port callback built the device.
	 */
	public void setUpCmdChannelForLocalMusicServer() {
		if (localMusicDevice != null) {
			DeviceManager.AddDevice(localMusicDevice);
			localMusicDevice.setDeviceIp(Tools.getLocalHostIp());
			DeviceManager.dealWithDeviceFoundTask(localMusicDevice);
		}
	}

	public boolean isMusicServiceRegestered() {
		return isMusicServiceRegestered;
	}

	/**
	 * The result is kept in musicServerStart, which decides whether BroadcastDeviceSearchCmd also
	 * announces the phone as a music server. Returns false without touching the flag when the
	 * service is not bound or the remote call fails.
	 */
	public boolean startMusicServerService() {
		if (mMusicService != null) {
			try {
				musicServerStart = mMusicService.startStopMusicServer(true);
				return musicServerStart;
			} catch (RemoteException e) {
				Misc.v(TAG, e.toString());
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * A true result from the remote call means the server stopped, so the flag becomes false and
	 * true is returned. A false result means it is still running, so the flag stays true and false
	 * is returned.
	 */
	public boolean stopMusicServerService() {
		if (mMusicService != null) {
			try {
				if (musicServerStart = mMusicService
						.startStopMusicServer(false)) {
					musicServerStart = false;
					return true;
				} else {
					musicServerStart = true;
					return false;
				}
			} catch (RemoteException e) {
				Misc.v(TAG, e.toString());
				return false;
			}
		} else {
			return false;
		}

	}

	/**
	 * Binds SourceService. isMusicServiceRegestered becomes true only in onServiceConnected, after
	 * the callback is registered, not at this call.
	 */
	public void regesterMusicServerService() {
		if (!isMusicServiceRegestered)
			bindService(new Intent(this, SourceService.class),
					mMusicServiceConnection, Context.BIND_AUTO_CREATE);
	}

	public void unregesterMusicServerService() {
		if (isMusicServiceRegestered)
			unbindService(mMusicServiceConnection);
	}

	/**
	 * Forwards the rescan request to the bound music service; it only logs when the service is not
	 * bound and swallows any failure.
	 */
	public void refreshLocalMusicSource() {
		try {
			if (mMusicService != null) {
				mMusicService.refreshLocalMusicSource();
			} else {
				Misc.d("download", "Music service is null");
			}
		} catch (Exception e) {
			Misc.v(TAG, e.toString());
		}
	}

	/**
	 * Entry point each screen calls when it comes to the front. It rewires the protocol service
	 * and controller to the new handler, restarts any receive or RUDP send thread that is not
	 * running, then starts discovery and keep-alive.
	 */
	public void set_activity_handler(Handler topActHand) {
		mTopActivityHandler = topActHand;
		// a screen of the app shows: its own shake handling is used, not the service's.
		pauseShakeListenerSensor();
		mProtocolService.setCurrentActivityHandler(mTopActivityHandler);
		if (!mProtocolService.isUdpReceiveThreadRunning()) {
			mProtocolService.startUdpReceveThread();
		}

		if (!mProtocolService.isRUdpReceiveThreadRunning()) {
			mProtocolService.startRudpReceiveThread();
		}
		if (!mProtocolService.isRudpTaskRunnning()) {
			mProtocolService.initializeRudpSendTaskThreadBool();
		}
		((HbmsController) mController).setCurrentActivityHandler(mTopActivityHandler);
		// Both daemons start here rather than in onCreate, so discovery and keep-alive begin only
		// once a screen has registered. Repeat calls do nothing extra because each start method
		// checks its scheduled flag.
		StartDevicesScanningDeamon();
		startTcpKeepLiveTask();
	}

	public Handler getCurrentActivityHandler() {
		return mTopActivityHandler;
	}

	public HbmsService() {
		super();
	}

	@Override
	public void onCreate() {
		// Setup order matters. The handler thread must exist before SettingsContentObserver
		// receives mServiceThreadHandler, and the controller must be wired into the protocol
		// service before its TCP read thread factory is initialised.
		Misc.v("lifetime", "HbmsService onCreate.");
		nm = (NotificationManager) HbmsService.this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		mSensorShakeListener = new ShakeListener(this);
		mSensorShakeListener.setOnShakeListener(this);

		// Screen on/off broadcasts switch the shake sensor; see mHbmsBroadcastReceive.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.SCREEN_OFF");
		intentFilter.addAction("android.intent.action.SCREEN_ON");
		registerReceiver(mHbmsBroadcastReceive, intentFilter);
		
		mHbmsServiceTaskThread = new HandlerThread("HbmsService");
		mHbmsServiceTaskThread.start();
		mServiceThreadHandler = new ServiceHandler(mHbmsServiceTaskThread
				.getLooper());

		mProtocolService = new HbmsProtocolService();
		mProtocolService.start();

		mHbmsApp = (HbmsApplication) getApplication();
		// Wires the controller back to the service: keep-alive registration arrives through
		// addToTcpKeepLiveQueue and download acceptance through songDownloadAccept.
		mController = new HbmsController(null);
		((HbmsController) mController).setKeepTcpKeepLiveInerface(this);
		((HbmsController) mController).setOnSongDownloadAcceptInterface(this);
		((HbmsController) mController).setHbmsApplication(mHbmsApp);
		mProtocolService.setControllerInterface(mController);
		mProtocolService.initTcpReadThreadFactory();

		wifiService = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// The multicast lock is taken before any discovery traffic, otherwise multicast replies
		// from devices could be filtered by the Wi-Fi driver.
		if (wifiService != null) {
			mMuiltiWifiLock = wifiService.createMulticastLock("1");
			mMuiltiWifiLock.acquire();
		}
		// Reads or derives the local MAC here; it is used later in every discovery announcement
		// and command channel setup.
		mWifiMac = getLocalDeviceMacAddress();
		startMusicServerService();
		regesterMusicServerService();

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		receiverComponent = new ComponentName(this, IntentRecever.class);
		// The media button receiver is registered only if audio focus is granted now;
		// afChangeListener registers or removes it as focus later changes.
		int result = mAudioManager.requestAudioFocus(afChangeListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			mAudioManager.registerMediaButtonEventReceiver(receiverComponent);
		}
		
		// Watches all system settings so that a change of system volume is mirrored to the current
		// device through onSystemRingeVolumeChanged.
		mSettingsContentOberver = new SettingsContentObserver(HbmsService.this,mServiceThreadHandler);
		mSettingsContentOberver.setSystemRingeVolumeChangedListener(HbmsService.this);
		getApplicationContext().getContentResolver().registerContentObserver(
		        Settings.System.CONTENT_URI, true,mSettingsContentOberver);

	}

	public Handler getHbmsServiceTaskHandler() {
		return mServiceThreadHandler;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on every startService. It re-creates the multicast lock if onUnbind released it.
		// START_STICKY asks the system to restart the service after it is killed.
		Log.v("lzf", "onStartCommand:mMuiltiWifiLock=" + (mMuiltiWifiLock != null)
				+ " mWifiLock=" + (mWifiLock != null));
		wifiService = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wifiService != null && mMuiltiWifiLock == null) {
			mMuiltiWifiLock = wifiService.createMulticastLock("1");
			mMuiltiWifiLock.acquire();
		}
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v("lifetime", "Service onBind");
		mBinded = true;
		return mBinder;
	}

	public IController getController() {
		return mController;
	}

	public HbmsProtocolService getHbmsProtocolService() {
		return mProtocolService;
	}

	/**
	 * Null or empty data is ignored, and so is any call before onCreate has built the protocol
	 * service.
	 */
	public void sendBroadcastData(byte[] data) {
		if (data != null && data.length != 0 && mProtocolService != null) {
			mProtocolService.sendBroadcastData(data);
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Stops the daemons and releases network resources when the last client unbinds. The
		// socket is closed under the service lock because BroadcastByteBuffer and
		// BroadcastDeviceSearchCmd synchronize on the same object. Returning true makes the system
		// call onRebind on a later bind.
		Log.v("lifetime", "HbmsService onUnbind");
		mBinded = false;
		cancelHbmsServiceDeamon();
		if (mMuiltiWifiLock != null) {
			mMuiltiWifiLock.release();
			mMuiltiWifiLock = null;
		}
		synchronized (this) {
			if (multiSendSocket != null) {
				multiSendSocket.close();
				multiSendSocket = null;
			}
		}
		return true;
	}

	/**
	 * Stops TCP reading, both timers and the download executor. An ExecutorService cannot be
	 * restarted after shutdown, and mTcpDownLoadService is created only once with the service.
	 */
	public void cancelHbmsServiceDeamon() {
		if (mProtocolService != null) {
			mProtocolService.shutDownTcpReadThreadFactory();
		}
		CancelDeviceDiscovertDeamon();
		cancelTcpKeepLiveTimer();

		if (mTcpDownLoadService != null) {
			mTcpDownLoadService.shutdown();
			mTcpDownLoadService.shutdownNow();
		}
	}

	/**
	 * Stops the RUDP receive thread and send pool and the TCP readers, but leaves the timers and
	 * the plain UDP receiver running; startHbmsServiceUdpTcpSrc brings them back.
	 */
	public void cancelHbmsServiceUdpTcpSrc() {
		if (mProtocolService != null) {
			mProtocolService.setRudpReceivingThreadQuitFlags(true);
			mProtocolService.cancelRudpTaskThreadPool();
			mProtocolService.shutDownTcpReadThreadFactory();
		}
	}

	public void startHbmsServiceUdpTcpSrc() {
		if (!mProtocolService.isUdpReceiveThreadRunning()) {
			mProtocolService.startUdpReceveThread();
		}
		if (!mProtocolService.isRUdpReceiveThreadRunning()) {
			mProtocolService.startRudpReceiveThread();
		}
		if (!mProtocolService.isRudpTaskRunnning()) {
			mProtocolService.initializeRudpSendTaskThreadBool();
		}

		// Three search messages are queued, so the announcement goes out three times in a row;
		// each is handled by BroadcastDeviceSearchCmd on the service thread.
		Message.obtain(mServiceThreadHandler, MSG_SEND_CMD_DEVICE_SEARCH)
				.sendToTarget();
		Message.obtain(mServiceThreadHandler, MSG_SEND_CMD_DEVICE_SEARCH)
				.sendToTarget();
		Message.obtain(mServiceThreadHandler, MSG_SEND_CMD_DEVICE_SEARCH)
				.sendToTarget();
		Log.v("lzf", "start good");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Misc.d("lifetime", "HbmsService onDestroy()");
		// The looper is quit first, so no new commands are handled while sockets and timers are
		// being closed below.
		if (mHbmsServiceTaskThread != null) {
			Looper loop = mHbmsServiceTaskThread.getLooper();
			if (loop != null) {
				loop.quit();
			}
			mHbmsServiceTaskThread = null;
			mServiceThreadHandler = null;
		}

		cancelBroadcastLocalDeviceTimer();
		cancelHbmsServiceDeamon();
		mProtocolService.setUdpReceivingThreadQuitFlags(true);
		synchronized (this) {
			if (multiSendSocket != null) {
				multiSendSocket.close();
				multiSendSocket = null;
			}
		}
		// Unbinds the music service unconditionally, since onCreate always bound it.
		unbindService(mMusicServiceConnection);
		if (mSensorShakeListener != null) {
			mSensorShakeListener.pause();
		}
		unregisterReceiver(mHbmsBroadcastReceive);
		mAudioManager.unregisterMediaButtonEventReceiver(receiverComponent);
		getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentOberver);
	}

	public String getLocalDeviceMacAddress() {
		// Order of sources: a persisted value first; otherwise the Wi-Fi MAC, uppercased and with
		// colons removed (e.g. "0a:1b:2c:3d:4e:5f" becomes "0A1B2C3D4E5F"); otherwise a lookup by
		// the local IP. A freshly found value is persisted, so later calls hit the stored copy.
		// The result is null only when every source fails.
		String retMac = GetPersistLocalMacAddress();
		if (retMac == null || retMac.length() == 0) {
			try {
				if (wifiService != null) {
					WifiInfo wifiInfo = wifiService.getConnectionInfo();
					retMac = wifiInfo.getMacAddress();
					retMac = retMac.toUpperCase();
				}
			} catch (Exception e) {
				Misc.e(TAG, e.toString());
			}

			if (retMac != null) {
				retMac = retMac.replace(":", "");
				persistLocalMacAddress(retMac);
			} else {
				String tmpMac = Tools.getDeviceMacByIp(Tools.getLocalHostIp());
				if (tmpMac != null && tmpMac.length() != 0) {
					retMac = tmpMac;
					persistLocalMacAddress(retMac);
				}
			}
		}
		return (retMac == null) ? null : retMac.toUpperCase();
	}

	/**
	 * Persist the local mac address.
	 * 
	 * @param mac
	 */
	private void persistLocalMacAddress(String mac) {
		if (mac != null && mac.length() != 0) {
			SharedPreferences shared_prefs = getSharedPreferences(
					"msv_miscinfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = shared_prefs.edit();
			edit.putString("mac", mac.toUpperCase(Locale.CHINA));

			edit.commit();
		}
	}

	/**
	 * 获取本地的macAddress。
	 * 
	 * @return
	 */
	private String GetPersistLocalMacAddress() {
		// Returns an empty string when nothing was stored, which getLocalDeviceMacAddress treats
		// as missing.
		SharedPreferences shared_prefs = getSharedPreferences("msv_miscinfo",
				Context.MODE_PRIVATE);
		return shared_prefs.getString("mac", "");
	}

	/**
	 * In all-device mode the search goes to every known music server that has an open command
	 * channel, each with its own handle. An IOException on one device is caught inside the loop,
	 * so the rest still receive the search. Otherwise only the target device is used, and only if
	 * its channel is up.
	 */
	private void sendSongSearchCmd(SourceSearchCmd search) {
		if (search != null) {
			if (search.isTargetAllDeviceMode()) {
				ArrayList<Device> allSrcDevice = DeviceManager
						.getAllMusicServerDevice(false);
				for (Device dev : allSrcDevice) {
					if (dev.isCmdChannelSetUp()) {
						try {
							byte[] cmd = HbmsProtocolUtility
									.getDefaultSongSearchCmd(
											dev.getHandler(),
											0,
											search.getSearchConditionKey(),
											search.getSearchConditionValues());
							Socket sock = dev.getCmdChannel();
							OutputStream os = sock.getOutputStream();
							if (cmd != null) {
								os.write(cmd);
								Misc.d(
										dev.getDeviceType() + dev.getDeviceIp(),
										"Song search cmd"
												+ dev.getDeviceStampString()
												+ ":"
												+ Tools.Byte2HexString(cmd, 0,
														cmd.length));
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
				}
			} else {
				Device dev = search.getTargetDevice();
				if (dev != null && dev.isCmdChannelSetUp()) {
					try {
						byte[] cmd = HbmsProtocolUtility
								.getDefaultSongSearchCmd(dev.getHandler(), 0,
										search.getSearchConditionKey(),
										search.getSearchConditionValues());
						Socket sock = dev.getCmdChannel();
						OutputStream os = sock.getOutputStream();
						if (cmd != null) {
							os.write(cmd);
							Misc.d(
									dev.getDeviceType() + dev.getDeviceIp(),
									"Song search cmd:"
											+ Tools.Byte2HexString(cmd, 0,
													cmd.length));
						}
					} catch (IOException e) {
						Misc.e(TAG, e.toString(), e);
					}
				}
			}

		}
	}

	/**
	 * Event notices go only to player devices, and only by RUDP; a null buffer or a non-player
	 * target sends nothing.
	 */
	private void sendEventNoticeCmd(EventNoticeCmd cmd) {
		if (cmd != null) {
			byte[] cmdBuffer = cmd.getEventNoticePropCmd();
			if (cmdBuffer != null) {
				Device dev = cmd.getCmdTargetDevice();
				if (dev != null && dev.isPlayerDevice()
						&& mProtocolService != null) {
					mProtocolService.SendHbmsRudpPack(cmdBuffer, 0,
							cmdBuffer.length, dev.getDeviceIp(),
							dev.getUdpCmdPort(), false);
				}
			}
		}
	}

	/**
	 * Sends the player hot-start command by RUDP; non-player devices are ignored.
	 */
	private void setSoftRestartCmd(Device player) {
		if (player != null && player.isPlayerDevice()) {
			byte[] cmdBuffer = HbmsProtocolUtility.getPlayerHotStartPropCmd();
			if (cmdBuffer != null && mProtocolService != null) {
				mProtocolService.SendHbmsRudpPack(cmdBuffer, 0,
						cmdBuffer.length, player.getDeviceIp(),
						player.getUdpCmdPort(), false);
			}
		}
	}

	/**
	 * Called by the controller when a device accepts a download and reports the file length. The
	 * matching task gets the length, its reader thread is started and it is marked in process. A
	 * task already in process is skipped, so a repeated acceptance does not start a second reader.
	 */
	@Override
	public void songDownloadAccept(Device dev, long songID, long length,
			int format, int status) {
		if (dev != null) {
			MusicDownloadCmd cursongDownLoadCmd = getSongDownloadTask(dev,
					songID);
			if (cursongDownLoadCmd != null
					&& !cursongDownLoadCmd.isSongDownloadProcess()) {
				Misc.d("download", "file length:" + length);
				cursongDownLoadCmd.setSongTotalLength(length);
				readSongData(cursongDownLoadCmd);
				cursongDownLoadCmd.setSongDownloadProcess(true);
			}
		}
	}

	/**
	 * Matches a task by device equality and song ID. A null device or a negative ID returns null
	 * without searching.
	 */
	private MusicDownloadCmd getSongDownloadTask(Device dev, long songID) {
		if (dev != null && songID >= 0) {
			synchronized (songDownLoadCmd) {
				for (MusicDownloadCmd cmd : songDownLoadCmd) {
					Device tmpDev = cmd.getTargetDevice();
					Song song = cmd.getSongNeedToDownLoad();
					if (tmpDev != null && song != null && tmpDev.equals(dev)
							&& (songID == song.getSongID())) {
						return cmd;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first task for the device that is either reading data or still setting up its
	 * data channel, i.e. the one that holds the device right now.
	 */
	private MusicDownloadCmd getCurrentDownloadTask(Device dev) {
		if (dev != null) {
			synchronized (songDownLoadCmd) {
				for (MusicDownloadCmd cmd : songDownLoadCmd) {
					Device sDev = cmd.getTargetDevice();
					if (sDev.equals(dev)
							&& (cmd.isSongDownloadProcess() || cmd
									.isSetupDataChannelTaskRunning())) {
						return cmd;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first task for the device in insertion order, whatever its state. After a task
	 * is removed, this picks the next one to start.
	 */
	private MusicDownloadCmd getDownloadTask(Device dev) {
		if (dev != null) {
			synchronized (songDownLoadCmd) {
				for (MusicDownloadCmd cmd : songDownLoadCmd) {
					Device sDev = cmd.getTargetDevice();
					if (sDev.equals(dev)) {
						return cmd;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Writes the download-job inquiry on the command channel; write failures are only logged.
	 */
	private void sendFileDownloadJobInqCmd(Device dev) {
		if (dev != null && dev.isCmdChannelSetUp()) {
			Socket sock = dev.getCmdChannel();
			byte[] inqBuffer = HbmsProtocolUtility.getFileDownloadJobInqCmd();
			OutputStream outs;
			try {
				outs = sock.getOutputStream();
				outs.write(inqBuffer);
			} catch (Exception e) {
				Misc.e("download", "HbmsService.sendFileDownloadJobInq:"
						+ e.toString());
			}
		}
	}

	/**
	 * A MusicFileDownloadJob is written once on the command channel. It gets no notification, is
	 * not kept in songDownLoadCmd and has no timeout.
	 */
	private void dispatchFileDownloadJob(MusicFileDownloadJob fdJob) {
		if (fdJob != null) {
			Device targetDevice = fdJob.getTargetDevice();
			if (targetDevice != null && targetDevice.isCmdChannelSetUp()) {
				byte[] cmdBuffer = fdJob.getDownloadSongCmdBuffer();
				if (cmdBuffer != null) {
					Socket cmdSock = targetDevice.getCmdChannel();
					try {
						OutputStream outs = cmdSock.getOutputStream();
						outs.write(cmdBuffer);
						Misc.d("download", fdJob
								.getSongNeedToDownLoad().toString());
						Misc.d(
								"download",
								" to " + targetDevice.getDeviceIp() + ":"
										+ Tools.Byte2HexString(cmdBuffer, 0,
												cmdBuffer.length));
					} catch (Exception e) {
						Misc.e("download",
								"HbmsService.dispatchFileDownloadJob:"
										+ e.toString());
					}

				}
			}
		}
	}

	/**
	 * Queues a download and starts it at once if the device is idle. Each queued task gets its own
	 * progress notification.
	 */
	private void sendSongDownLoadCmd(MusicDownloadCmd musicDownloadCmd) {
		if (musicDownloadCmd != null) {
			Device targetDevice = musicDownloadCmd.getTargetDevice();
			MusicDownloadCmd curDnTask = getCurrentDownloadTask(targetDevice);
			// A request equal to the task the device is already busy with is refused with a toast.
			if (curDnTask == null || !curDnTask.equals(musicDownloadCmd)) {
				showSongDownloadNotification(musicDownloadCmd);
				synchronized (songDownLoadCmd) {
					songDownLoadCmd.add(musicDownloadCmd);
				}
				if (targetDevice != null && targetDevice.isCmdChannelSetUp()) {
					try {
						if (!musicDownloadCmd.equals(curDnTask)) {
							// The data channel is opened only when the device has no active task
							// or its last one finished. Otherwise the task waits in the list until
							// the chain in readSongData, the setup failure path or the timeout
							// handler picks it up.
							if (curDnTask == null
									|| curDnTask.isDownloadFinished()) {
								setupDataStreamingChannel(musicDownloadCmd);
								musicDownloadCmd.setDataChannelTaskRunningFlag(true);
							}
						}
					} catch (Exception e) {
						Misc.e("download",
								"write download cmd:" + e.toString(), e);
					}
				} else {
					// Without a command channel the notification is switched to a full bar with a
					// failure text at once.
					Notification notification = notificationArray
							.get(musicDownloadCmd.hashCode());
					if (notification != null) {
						notification.contentView.setProgressBar(
								R.id.song_download_progress, 100, 100, false);
						notification.contentView.setTextViewText(
								R.id.tv_progress, "  download fail!");
						nm.notify(musicDownloadCmd.hashCode(), notification);
					}
				}
			} else {
				UiTools.ShowToast(this,
						"This song downloading is already begining.");
			}
		}
	}

	/**
	 * Runs on its own thread because the connect can block for up to 5 s. The data socket is
	 * opened first and stored on the task, and only then is the download command written on the
	 * command channel. This way the data connection already exists when the device starts sending.
	 */
	private void setupDataStreamingChannel(final MusicDownloadCmd downLoadJob) {
		if (downLoadJob != null) {
			new Thread() {
				public void run() {
					Device targetDevice = downLoadJob.getTargetDevice();
					Song song = downLoadJob.getSongNeedToDownLoad();
					boolean isOk = false;
					if (targetDevice != null && song != null) {
						int dataPort = targetDevice.getTcpDataPort();
						try {
							Socket sock = new Socket();
							InetSocketAddress sockAddress = new InetSocketAddress(
									targetDevice.getDeviceIp(), dataPort);
							sock.connect(sockAddress, 5000);
							// A 10 s read timeout makes readSongData fail with an exception rather
							// than hang when the device stops sending.
							sock.setSoTimeout(10000);
							Misc.d("download", song.getSongName()
									+ " down load channel setup ok.");
							InputStream dataIn = sock.getInputStream();
							downLoadJob.setSongDataInputStream(dataIn);
							downLoadJob.setSongDataSocket(sock);
							byte[] songDownloadCmdBuffer = downLoadJob
									.getDownloadSongCmdBuffer();
							if (targetDevice.isCmdChannelSetUp()) {
								Socket datasock = targetDevice.getCmdChannel();
								OutputStream os = datasock.getOutputStream();
								os.write(songDownloadCmdBuffer);
								// If no acceptance arrives within 10 s, the timeout message marks
								// the task failed and moves on to the next task for this device.
								if (mServiceThreadHandler != null) {
									mServiceThreadHandler.sendMessageDelayed(
											Message.obtain(
													mServiceThreadHandler,
													MSG_SEND_SONG_DOWNLOAD_TIMEOUT,
													downLoadJob), 10000);
								}
								Misc.d("download",
										"Write song download cmd:"
												+ Tools.Byte2HexString(
														songDownloadCmdBuffer,
														0,
														songDownloadCmdBuffer.length));
								isOk = true;
							} else {
								Misc.d("download", "target device haven't cmd channel.");
							}

						} catch (Exception e) {
							Misc.e("download",
									"set up data channel:" + e.toString(), e);
							isOk = false;
						}
						// On failure the task's notification shows failure, the task is dropped
						// and the next waiting task for the same device is started. This keeps one
						// device's queue from stalling after a bad connection.
						Notification notification = notificationArray
								.get(downLoadJob.hashCode());
						if (notification != null && !isOk) {
							notification.contentView.setProgressBar(
									R.id.song_download_progress, 100, 100,
									false);
							notification.contentView.setTextViewText(
									R.id.tv_progress, song.getSongName()
											+ " download fail!");
							nm.notify(downLoadJob.hashCode(), notification);
							synchronized (songDownLoadCmd) {
								songDownLoadCmd.remove(downLoadJob);
							}
							MusicDownloadCmd nextDonCmd = getDownloadTask(downLoadJob.getTargetDevice());
							if (nextDonCmd != null && !nextDonCmd.isSongDownloadProcess()) {
								setupDataStreamingChannel(nextDonCmd);
							}
						}
					}
				};
			}.start();
		}
	}

	/**
	 * Streams the song from the task's data socket into a cache file on its own thread and updates
	 * the notification as it goes. It then removes the task and starts the next one for the same
	 * device. The thread is named after the task hash to tell parallel downloads apart in logs.
	 */
	private void readSongData(final MusicDownloadCmd downLoadJob) {
		if (downLoadJob != null) {
			Thread downloadThread = new Thread() {
				public void run() {
					setName("download" + downLoadJob.hashCode());
					File songDir = new File(
							Environment.getExternalStorageDirectory()
									+ "/hbms/cache/");
					if (!songDir.exists()) {
						songDir.mkdirs();
					}
					int totalLen = 0;
					Song song = downLoadJob.getSongNeedToDownLoad();
					String ext = Tools.getSongFormatExtention(song);
					boolean isDownloadSuccess = false;
					Notification notification = notificationArray
							.get(downLoadJob.hashCode());
					File songcacheFile = null;
					long totalLength = 0;
					try {
						// The file name is song name, underscore, song ID and extension. The
						// canonical path must stay inside the cache folder, so a song name
						// containing "../" that resolves elsewhere fails with an IOException
						// before any file is opened.
						File candidateFile = new File(songDir.getAbsolutePath()
								+ "/" + song.getSongName() + "_"
								+ song.getSongID() + "." + ext);
						String cacheDirPath = songDir.getCanonicalPath()
								+ File.separator;
						if (!candidateFile.getCanonicalPath().startsWith(
								cacheDirPath)) {
							throw new IOException(
									"Song file path outside cache folder: "
											+ song.getSongName());
						}
						songcacheFile = candidateFile;
						downLoadJob.setDownloadSavePath(songcacheFile
								.getAbsolutePath());
						FileOutputStream fout = new FileOutputStream(
								songcacheFile);
						InputStream dataIn = downLoadJob.getSongInputStream();
						byte[] dataBuf = new byte[1024 * 20];
						totalLength = downLoadJob.getSongDownloadTotalLength();
						long totalLengthBk = totalLength;
						int curProcess = 0;
						int pLastProcess = 0;
						Misc.d("download", "Read song data begining.");
						// Reading ends at end of stream or when exactly the reported length has
						// been read. Ending at the length matters because the device may keep the
						// socket open after the last byte.
						while (dataIn != null) {
							int rLen = dataIn.read(dataBuf);
							if (rLen == -1) {
								break;
							} else if (rLen > 0) {
								totalLen += rLen;
								fout.write(dataBuf, 0, rLen);
								totalLength -= (long) rLen;
								if (0 == totalLength) {
									break;
								}
								if (notification != null) {
									// Progress is in whole percent of the reported length. For
									// example, 5000 of 20000 bytes gives 25. The notification is
									// updated only when progress has moved more than 5 points
									// since the last update, which limits notify calls to roughly
									// 20 per download.
									curProcess = (int) (((float) totalLen / (float) totalLengthBk) * (float) 100);
									if ((curProcess - pLastProcess) > 5) {
										notification.contentView
												.setProgressBar(
														R.id.song_download_progress,
														100, curProcess, false);
										notification.contentView.setTextViewText(
														R.id.tv_progress,
														totalLen + "/"
																+ totalLengthBk);
										nm.notify(downLoadJob.hashCode(),
												notification);
										pLastProcess = curProcess;
										Misc.d(
												"download",
												"curRead:"
														+ rLen
														+ "total read:"
														+ totalLen
														+ "curDmPercent:"
														+ curProcess);
									}
								}

							} else {
								continue;
							}
						}
						// Reached for both end of stream and full length, so a stream that ends
						// early is also counted as finished and successful.
						downLoadJob.setDownloadFinished(true);
						fout.flush();
						fout.close();
						dataIn.close();
						isDownloadSuccess = true;
						Misc.d("download",
								"Cancel download nitification id:"
										+ downLoadJob.hashCode());
						Misc.d("download", song.getSongName()
								+ "Read total length:" + totalLen
								+ "file length:" + totalLengthBk);
					} catch (Exception e) {
						Misc.e("download", "read data" + e.toString(), e);
						isDownloadSuccess = false;
						// A failed download deletes its partial file so the cache never holds a
						// truncated song.
						if (songcacheFile != null) {
							songcacheFile.delete();
						}
					}
					if (notification != null) {
						notification.contentView.setProgressBar(
								R.id.song_download_progress, 100, 100, false);
						notification.contentView.setTextViewText(
								R.id.tv_progress, song.getSongName()
										+ (isDownloadSuccess ? " download success!"
												: "  download fail!"));
						nm.notify(downLoadJob.hashCode(), notification);
					}
					// A successful download removes its notification and is handed to the media
					// scanner so the song shows up in other apps.
					if (isDownloadSuccess) {
						nm.cancel(downLoadJob.hashCode());
						new MediaScannerNotifier(HbmsService.this, downLoadJob)
								.connect();
					}
					synchronized (songDownLoadCmd) {
						songDownLoadCmd.remove(downLoadJob);
					}
					// Starts the next queued task for this device unless it is already reading.
					// This chain is how queued downloads run one after another per device.
					MusicDownloadCmd nextDonCmd = getDownloadTask(downLoadJob
							.getTargetDevice());
					if (nextDonCmd != null
							&& !nextDonCmd.isSongDownloadProcess()) {
						setupDataStreamingChannel(nextDonCmd);
					}
				};
			};
			downloadThread.start();
		}
	}

	/**
	 * Download notifications keyed by task hashCode, the same ID used with nm. Entries are added
	 * here and never removed in this class.
	 */
	private SparseArray<Notification> notificationArray = new SparseArray<Notification>();

	/**
	 * Builds the progress notification before any data flows and stores it in notificationArray,
	 * so the setup, reader and timeout paths can update the same notification. Tapping it fires an
	 * intent carrying the source device ID and music server type.
	 */
	private void showSongDownloadNotification(MusicDownloadCmd downloadTask) {
		if (downloadTask != null) {
			Song song = downloadTask.getSongNeedToDownLoad();
			Device dev = downloadTask.getTargetDevice();
			if (song != null) {
				Notification notification = new Notification(
						R.drawable.audio_device, song.getSongName(),
						System.currentTimeMillis());
				// Overrides the icon passed to the constructor; the status bar shows this one.
				notification.icon = R.drawable.source_music_2;
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("source-id", dev.getDeviceId());
				intent.putExtra("source_type", dev.getMusicServerType());
				PendingIntent pIntent = PendingIntent.getActivity(this, 0,
						intent, 0);
				notification.contentIntent = pIntent;
				notification.contentView = new RemoteViews(getApplication()
						.getPackageName(), R.layout.songdownload_rm_view);
				notification.contentView.setProgressBar(
						R.id.song_download_progress, 100, 0, false);
				notification.contentView.setTextViewText(R.id.tv_song_name,
						song.getSongName() + "(" + dev.getDeviceName() + ")");
				notification.contentView.setTextViewText(R.id.tv_progress,
						"Waiting ...");
				nm.notify(downloadTask.hashCode(), notification);
				notificationArray.put(downloadTask.hashCode(), notification);
				Misc.d("download", "Notification ID:"
						+ downloadTask.hashCode());
			}
		}
	}

	private void sendID3RequestCommandToMusicServer(Device dev,
			DeviceType type, long[] songIds) {
		// The command is recorded on the device as waiting for a response, with its handle and
		// sequence, so the reply can be matched to it. Only an open command channel is used;
		// otherwise the closed state is logged.
		if (dev != null || type != null) {
			if (dev.isCmdChannelSetUp()) {
				Socket sock = dev.getCmdChannel();
				try {
					OutputStream out = sock.getOutputStream();
					int handle = dev.getHandler();
					int sequnece = HbmsProtocolUtility.getSequenceValue();
					ProtocolCmd cmd = ProtocolCmd.Mp3ListInquire;
					cmd.setHandleAndSenquence(handle, sequnece);
					dev.setCurrentProCmdWaitingForResponse(cmd);
					byte[] buf = HbmsProtocolUtility.getMp3ID3V2ReqAndRes(true,
							handle, sequnece, songIds, -1000, null);
					if (null != out) {
						out.write(buf);
					}
				} catch (IOException e) {
					Misc.d(type + dev.getDeviceIp(), e.toString(), e);
				} catch (Exception e) {
					Misc.d(TAG, e.toString(), e);
				}
			} else {
				Misc.d(TAG, dev.getDeviceStampString() + type
						+ " cmd channel is closed.");
			}
		}
	}

	private void sendSongListCommandToMusicServer(Device dev, DeviceType type) {
		Misc.d(TAG, "sendSongListCommandToMusicServer method call. dev =" + dev);
		// Devices that report directory info get the first-page request; others get the full list
		// request with -1 ranges. The device is then flagged as downloading its song list, and the
		// keep-alive task skips pings to it while that flag is set.
		if (dev != null || type != null) {
			if (dev.isCmdChannelSetUp()) {
				Socket sock = dev.getCmdChannel();
				try {
					OutputStream out = sock.getOutputStream();
					int handle = dev.getHandler();
					int sequnece = HbmsProtocolUtility.getSequenceValue();
					ProtocolCmd cmd = ProtocolCmd.Mp3ListInquire;
					cmd.setHandleAndSenquence(handle, sequnece);
					dev.setCurrentProCmdWaitingForResponse(cmd);
					byte[] buf;
					if (dev.isHaveDirInfo())
						buf = HbmsProtocolUtility.getMp3ListReq1(handle,
								sequnece);
					else
						buf = HbmsProtocolUtility.getMp3ListReqAndRes(true,
								handle, sequnece, -1L, -1L, -1L, null);
					out.write(buf);
					dev.setSongListDownloading(true);
					Misc.d(dev.getDeviceType() + dev.getDeviceIp(),
							"Music List Inquire cmd to "
									+ dev.getDeviceStampString() + ":"
									+ Tools.Byte2HexString(buf, 0, buf.length));
				} catch (IOException e) {
					Misc.d(type + dev.getDeviceIp(), e.toString(), e);
				}
			}
		}
	}

	/**
	 * Inquire the play queue.
	 * 
	 * 
	 * @param dev
	 * @param type
	 * @param gpID
	 */
	private void sendPlayQueueInuireCmd(Device dev, DeviceType type,
			short gpID, Object... otherinfo) {

		if (dev != null) {
			byte[] buf = HbmsProtocolUtility.getPlayerQueueInq(
					dev.getHandler(), 0, gpID);
			// Routing shared by most send methods here: coordinators receive the buffer on their
			// TCP command channel, players receive it by RUDP on their UDP command port, and any
			// other device type gets nothing.
			if (dev.isCoordinatorDevice()) {
				if (dev.isCmdChannelSetUp()) {
					Socket sock = dev.getCmdChannel();
					try {
						OutputStream out = sock.getOutputStream();
						out.write(buf);
						Misc.v(
								dev.getDeviceType() + dev.getDeviceIp(),
								"sendPlayQueueInuireCmd to dev"
										+ dev.getDeviceStampString() + ":"
										+ Tools.Byte2HexString(buf, 0,
												buf.length));
					} catch (IOException e) {
						Misc.v(TAG, e.toString(), e);
					}
				} else {
					Misc.d(TAG, "sendPlayQueueInuireCmd: dev "
							+ dev.getDeviceStampString()
							+ "Cmd channel is closed.");
				}
			} else if (dev.isPlayerDevice() && mProtocolService != null) {
				mProtocolService.SendHbmsRudpPack(buf, 0, buf.length,
						dev.getDeviceIp(), dev.getUdpCmdPort(), false);
			}
		}
	}

	private void sendTimerDeleteCmd(Device dev, DeviceType type, short timerID) {
		if (dev != null) {
			// The buffer is built before routing with a new sequence value, so each delete gets
			// its own sequence even if it is never sent.
			byte[] buf = HbmsProtocolUtility.gettimerDeleteCmd(
					dev.getHandler(), HbmsProtocolUtility.getSequenceValue(),
					timerID);
			if (dev.isCoordinatorDevice()) {
				if (dev.isCmdChannelSetUp()) {
					Socket sock = dev.getCmdChannel();
					try {
						OutputStream out = sock.getOutputStream();
						out.write(buf);
						Misc.v(
								dev.getDeviceType() + dev.getDeviceIp(),
								"sendTimerInuireCmd to dev"
										+ dev.getDeviceStampString() + ":"
										+ Tools.Byte2HexString(buf, 0,
												buf.length));
					} catch (IOException e) {
						Misc.v(TAG, e.toString(), e);
					}
				} else {
					Misc.d(TAG, "sendPlayQueueInuireCmd: dev "
							+ dev.getDeviceStampString()
							+ "Cmd channel is closed.");
				}
			} else if (dev.isPlayerDevice() && mProtocolService != null) {
				mProtocolService.SendHbmsRudpPack(buf, 0, buf.length,
						dev.getDeviceIp(), dev.getUdpCmdPort(), false);
			}
		}
	}

	/**
	 * @param dev
	 * @param type
	 * @param timerID
	 * @param otherinfo
	 */
	private void sendTimerInuireCmd(Device dev, DeviceType type, short timerID,
			Object... otherinfo) {
		if (dev != null) {
			// Same routing as sendPlayQueueInuireCmd; timerID selects which timer is inquired.
			byte[] buf = HbmsProtocolUtility.getTimerInquireReq(
					dev.getHandler(),
					HbmsProtocolUtility.getSequenceValue(), timerID);
			if (dev.isCoordinatorDevice()) {
				if (dev.isCmdChannelSetUp()) {
					Socket sock = dev.getCmdChannel();
					try {
						OutputStream out = sock.getOutputStream();
						out.write(buf);
						Misc.v(
								dev.getDeviceType() + dev.getDeviceIp(),
								"sendTimerInuireCmd to dev"
										+ dev.getDeviceStampString() + ":"
										+ Tools.Byte2HexString(buf, 0,
												buf.length));
					} catch (IOException e) {
						Misc.v(TAG, e.toString(), e);
					}
				} else {
					Misc.d(TAG, "sendPlayQueueInuireCmd: dev "
							+ dev.getDeviceStampString()
							+ "Cmd channel is closed.");
				}
			} else if (dev.isPlayerDevice() && mProtocolService != null) {
				mProtocolService.SendHbmsRudpPack(buf, 0, buf.length,
						dev.getDeviceIp(), dev.getUdpCmdPort(), false);
			}
		}

	}

	private void sendGroupCreateCmd(Device dev, DeviceType type,
			GroupMisc gpMisc, Object... otherinfo) {
		// Group creation is sent only to coordinators over TCP; players are ignored.
		if (dev != null && gpMisc != null) {
			if (dev.isCoordinatorDevice()) {
				if (dev.isCmdChannelSetUp()) {
					Socket sock = dev.getCmdChannel();
					try {
						OutputStream out = sock.getOutputStream();
						byte[] buf = HbmsProtocolUtility
								.getGroupCreateReqCmd(
										dev.getHandler(),
										HbmsProtocolUtility.getSequenceValue(),
										gpMisc);
						out.write(buf);
						Misc.v(
								dev.getDeviceType() + dev.getDeviceIp(),
								"sendGroupCreateCmd to dev"
										+ dev.getDeviceStampString() + ":"
										+ Tools.Byte2HexString(buf, 0,
												buf.length));
					} catch (IOException e) {
						Misc.v(TAG, e.toString(), e);
					}
				} else {
					Misc.d(TAG, "sendPlayQueueInuireCmd: dev "
							+ dev.getDeviceStampString()
							+ "Cmd channel is closed.");
				}
			}
		}
	}

	/**
	 * inquire the group information.
	 * 
	 * 
	 * @param dev
	 *            : one device
	 * @param type
	 * @param gpID
	 *            : group Id.
	 * @param otherinfo
	 */
	private void sendGroupInquireCmd(Device dev, DeviceType type, short gpID,
			Object... otherinfo) {
		// Only coordinators hold groups, so other device types are skipped without logging.
		if (dev != null) {
			if (dev.isCoordinatorDevice()) {
				if (dev.isCmdChannelSetUp()) {
					Socket sock = dev.getCmdChannel();
					try {
						OutputStream out = sock.getOutputStream();
						byte[] buf = HbmsProtocolUtility.getgroupInquireReq(gpID);
						out.write(buf);
						Misc.d(
								dev.getDeviceType() + dev.getDeviceIp(),
								"sendGroupInquireCmd to dev "
										+ dev.getDeviceStampString() + ":"
										+ Tools.Byte2HexString(buf, 0,
												buf.length));
					} catch (IOException e) {
						Misc.v(TAG, e.toString(), e);
					}
				} else {
					Misc.d(TAG, "sendGroupInquireCmd: dev "
							+ dev.getDeviceStampString()
							+ "Cmd channel is closed.");
				}
			}
		}
	}

	/**
	 * Delete the specify GroupId.
	 * 
	 * @param dev
	 *            one coordinator device.
	 * @param gpID
	 *            : delete group id.
	 */
	private void sendGroupDeleteCmd(Device dev, short gpID) {
		// Coordinator-only like the other group commands; gpID is the group to remove.
		if (dev != null) {
			if (dev.isCoordinatorDevice()) {
				if (dev.isCmdChannelSetUp()) {
					Socket sock = dev.getCmdChannel();
					try {
						OutputStream out = sock.getOutputStream();
						byte[] buf = HbmsProtocolUtility.getgroupDeleteReq(gpID);
						out.write(buf);
						Misc.d(
								dev.getDeviceType() + dev.getDeviceIp(),
								"sendGroupDeleteCmd to dev "
										+ dev.getDeviceStampString() + ":"
										+ Tools.Byte2HexString(buf, 0,
												buf.length));
					} catch (IOException e) {
						Misc.v(TAG, e.toString(), e);
					}
				} else {
					Misc.d(TAG, "sendGroupDeleteCmd: dev "
							+ dev.getDeviceStampString()
							+ "Cmd channel is closed.");
				}
			}
		}
	}

	private void sendGroupModifyCmd(Device dev, GroupMisc gpMisc) {
		// Sends the modified group description to a coordinator; a null gpMisc sends nothing.
		if (dev != null && gpMisc != null) {
			if (dev.isCoordinatorDevice()) {
				if (dev.isCmdChannelSetUp()) {
					Socket sock = dev.getCmdChannel();
					try {
						OutputStream out = sock.getOutputStream();
						byte[] buf = HbmsProtocolUtility.getGroupModifyReq(gpMisc);
						out.write(buf);
						Misc.v(
								dev.getDeviceType() + dev.getDeviceIp(),
								"sendGroupModifyCmd to dev"
										+ dev.getDeviceStampString() + ":"
										+ Tools.Byte2HexString(buf, 0,
												buf.length));
					} catch (IOException e) {
						Misc.v(TAG, e.toString(), e);
					}
				} else {
					Misc.d(TAG, "sendGroupModifyCmd: dev "
							+ dev.getDeviceStampString()
							+ "Cmd channel is closed.");
				}
			}
		}
	}

	private void sendTimerDisableEnableCmd(Device dev,
			TimerEnableDisableCmd cmd) {
		// Enable is sent as 1 and disable as 0, together with all timer IDs from the command, in
		// one RUDP packet to a player; other device types are ignored.
		if (dev != null && cmd != null) {
			byte[] buf = HbmsProtocolUtility.getTimerEnableDiableCmd(
					dev.getHandler(), HbmsProtocolUtility.getSequenceValue(),
					cmd.isEnable() ? 1 : 0, cmd.getTimerIDs());
			if (dev.isPlayerDevice() && mProtocolService != null) {
				mProtocolService.SendHbmsRudpPack(buf, 0, buf.length,
						dev.getDeviceIp(), dev.getUdpCmdPort(), false);
			}
		}

	}

	private void sendTimerCreateCmd(Device dev, DeviceType type,
			TimerMisc timerMisc, boolean edit, Object... otherinfo) {
		if (dev != null && timerMisc != null) {
			byte[] buf;
			// The edit flag chooses between the create request and the modify request; routing
			// afterwards is the same.
			if (!edit) {
				buf = HbmsProtocolUtility.getTimerCreateCmd(dev.getHandler(),
						HbmsProtocolUtility.getSequenceValue(), timerMisc);
			} else {
				buf = HbmsProtocolUtility.gettimerModyfyRequest(dev.getHandler(),
						HbmsProtocolUtility.getSequenceValue(), timerMisc);
			}
			if (dev.isCoordinatorDevice()) {
				if (dev.isCmdChannelSetUp()) {
					Socket sock = dev.getCmdChannel();
					try {
						OutputStream out = sock.getOutputStream();
						out.write(buf);
						Misc.v(dev.getDeviceType() + dev.getDeviceIp(),
								"sendTimerCreateCmd to dev"
										+ dev.getDeviceStampString() + ":"
										+ Tools.Byte2HexString(buf, 0, buf.length));
					} catch (IOException e) {
						Misc.v(TAG, e.toString(), e);
					}
				} else {
					Misc.d(TAG, "sendTimerCreateCmd: dev "
							+ dev.getDeviceStampString() 
							+ "Cmd channel is closed.");
				}
			} else if (dev.isPlayerDevice() && mProtocolService != null) {
				mProtocolService.SendHbmsRudpPack(buf, 0, buf.length,
						dev.getDeviceIp(), dev.getUdpCmdPort(), false);
			}
		}

	}

	private void sendVolumeControlCmd(Device dev, DeviceType type,
			VolumeControlCmd cmd) {
		if (dev != null && cmd != null) {
			// The volume is cast to short before encoding, so the command's int value must fit in
			// 16 bits.
			byte[] buf = HbmsProtocolUtility.getPlayerVolumeControlProp((short) cmd
					.getVolume());
			if (dev.isCoordinatorDevice()) {
				if (dev.isCmdChannelSetUp()) {
					Socket sock = dev.getCmdChannel();
					try {
						OutputStream out = sock.getOutputStream();
						out.write(buf);
						Misc.v(
								dev.getDeviceType() + dev.getDeviceIp(),
								"sendVolumeControlCmd to dev"
										+ dev.getDeviceStampString() + ":"
										+ Tools.Byte2HexString(buf, 0,
												buf.length));
					} catch (IOException e) {
						Misc.v(TAG, e.toString(), e);
					}
				} else {
					Misc.d(TAG, "sendTimerCreateCmd: dev "
							+ dev.getDeviceStampString()
							+ "Cmd channel is closed.");
				}
			} else if (dev.isPlayerDevice() && mProtocolService != null) {
				mProtocolService.SendHbmsRudpPack(buf, 0, buf.length,
						dev.getDeviceIp(), dev.getUdpCmdPort(), false);
			}
		}

	}

	private void sendTrackControlCmd(Device dev, DeviceType type, short track) {
		if (dev != null) {
			// Track value comes from msg.arg2 cast to short in ServiceHandler.
			byte[] buf = HbmsProtocolUtility.getPlayerTrackControlProp(track);
			if (dev.isCoordinatorDevice()) {
				if (dev.isCmdChannelSetUp()) {
					Socket sock = dev.getCmdChannel();
					try {
						OutputStream out = sock.getOutputStream();
						out.write(buf);
						Misc.v(
								dev.getDeviceType() + dev.getDeviceIp(),
								"sendVolumeControlCmd to dev"
										+ dev.getDeviceStampString() + ":"
										+ Tools.Byte2HexString(buf, 0,
												buf.length));
					} catch (IOException e) {
						Misc.v(TAG, e.toString(), e);
					}
				} else {
					Misc.d(TAG, "sendTimerCreateCmd: dev "
							+ dev.getDeviceStampString()
							+ "Cmd channel is closed.");
				}
			} else if (dev.isPlayerDevice() && mProtocolService != null) {
				mProtocolService.SendHbmsRudpPack(buf, 0, buf.length,
						dev.getDeviceIp(), dev.getUdpCmdPort(), false);
			}
		}
	}

	/**
	 * Send EQ control cmd to the player.
	 * 
	 * @param dev
	 * @param type
	 * @param cmd
	 */
	private void sendEQControlCmd(Device dev, DeviceType type,
			EQControlCmd cmd) {
		// Same routing, but the RUDP send passes true as its last argument, as the playing-control
		// and live-voice sends do.
		if (dev != null && cmd != null) {
			byte[] buf = cmd.getEQControlPropBuf();
			if (dev.isCoordinatorDevice()) {
				if (dev.isCmdChannelSetUp()) {
					Socket sock = dev.getCmdChannel();
					try {
						OutputStream out = sock.getOutputStream();
						out.write(buf);
						Misc.v(
								dev.getDeviceType() + dev.getDeviceIp(),
								"sendEQControlCmd to dev"
										+ dev.getDeviceStampString() + ":"
										+ Tools.Byte2HexString(buf, 0,
												buf.length));
					} catch (IOException e) {
						Misc.v(TAG, e.toString(), e);
					}
				} else {
					Misc.d(TAG, "sendTimerCreateCmd: dev "
							+ dev.getDeviceStampString()
							+ "Cmd channel is closed.");
				}

			} else if (dev.isPlayerDevice() && mProtocolService != null) {
				mProtocolService.SendHbmsRudpPack(buf, 0, buf.length,
						dev.getDeviceIp(), dev.getUdpCmdPort(), true);
			}
		}
	}

	private void sendPlayerQueueEditCmd(Device dev, DeviceType type,
			SongQueueEditCmd cmd) {
		if (dev != null && cmd != null) {
			// The buffer uses the device handle and a new sequence value; a null buffer means the
			// edit produced nothing, and no send happens.
			byte[] buf = cmd.getEditQueuePropBufer(dev.getHandler(),
					HbmsProtocolUtility.getSequenceValue());
			if (buf != null) {
				if (dev.isCoordinatorDevice()) {
					if (dev.isCmdChannelSetUp()) {
						Socket sock = dev.getCmdChannel();
						OutputStream out;
						try {
							out = sock.getOutputStream();
							out.write(buf);
						} catch (IOException e) {
							Misc.d(TAG, e.toString(), e);
						}
					} else {
						Misc.d(TAG, "sendPlayerQueueEditCmd: dev "
								+ dev.getDeviceStampString()
								+ "Cmd channel dosen't setup.");
					}
				} else if (dev.isPlayerDevice() && mProtocolService != null) {
					mProtocolService.SendHbmsRudpPack(buf, 0, buf.length,
							dev.getDeviceIp(), dev.getUdpCmdPort(), false);
				}
			}
		}
	}

	private void sendPlayerModeControlCmd(Device dev, DeviceType type,
			PlayingControlCmd playMode, Object... otherinfo) {
		// The command object builds its own buffer; routing is the same as the EQ command,
		// including the true flag on RUDP.
		if (dev != null && playMode != null) {
			byte[] buf = playMode.getPlayingControlCmdProp();
			if (dev.isCoordinatorDevice()) {
				if (dev.isCmdChannelSetUp()) {
					Socket sock = dev.getCmdChannel();
					try {
						OutputStream out = sock.getOutputStream();
						out.write(buf);
						Misc.v(
								dev.getDeviceType() + dev.getDeviceIp(),
								"sendPlayerModeConttolCmd to dev"
										+ Tools.Byte2HexString(buf, 0,
												buf.length));
					} catch (IOException e) {
						Misc.v(TAG, e.toString(), e);
					}
				} else {
					Misc.d(TAG, "sendPlayerModeConttolCmd: dev "
							+ dev.getDeviceStampString()
							+ "Cmd channel is closed.");
				}
			} else if (dev.isPlayerDevice() && mProtocolService != null) {
				mProtocolService.SendHbmsRudpPack(buf, 0, buf.length,
						dev.getDeviceIp(), dev.getUdpCmdPort(), true);
			}
		}
	}

	private void sendPropertyInquiringCmd(Device dev, int[] key) {
		// Unlike most commands, music servers also take property inquiries over TCP here. Players
		// use RUDP and the buffer is logged in hex first.
		if (dev != null) {
			byte[] cmd = HbmsProtocolUtility.getPropertyInquireCmd(
					dev.getDeviceId(), key);
			if (dev.isMusicServerDevice() || dev.isCoordinatorDevice()) {
				if (dev.isCmdChannelSetUp()) {
					Socket sock = dev.getCmdChannel();
					try {
						OutputStream out = sock.getOutputStream();
						out.write(cmd);
						Misc.d(dev.getDeviceType() + dev.getDeviceIp(),
								Tools.Byte2HexString(cmd, 0, cmd.length));
					} catch (IOException ioe) {
						Misc.e(TAG, "sendPropertyInquiringCmd:" + ioe);
					}
				}
			} else if (dev.isPlayerDevice() && mProtocolService != null) {
				Log.e(TAG, "cmd = "
						+ Util.Byte2HexString(cmd, 0, cmd.length));
				mProtocolService.SendHbmsRudpPack(cmd, 0, cmd.length,
						dev.getDeviceIp(), dev.getUdpCmdPort(), false);
			}
		}
	}

	private void sendPropertySetingCmd(PropertySettingCmd cmdObj) {
		// Key and value buffer go into one setting command addressed by device ID. Coordinators
		// and music servers get it over TCP, players by RUDP.
		if (cmdObj != null) {
			Device dev = cmdObj.getTargetDevice();
			if (dev != null) {
				byte[] buf = HbmsProtocolUtility.getPropertySettingCmd(
						dev.getDeviceId(), cmdObj.getKey(),
						cmdObj.getPropertyrValueBuffer());
				if (dev.isCoordinatorDevice() || dev.isMusicServerDevice()) {
					if (dev.isCmdChannelSetUp()) {
						Socket sock = dev.getCmdChannel();
						try {
							OutputStream out = sock.getOutputStream();
							out.write(buf);
							Misc.v(
									dev.getDeviceType() + dev.getDeviceIp(),
									"sendGroupModifyCmd to dev"
											+ dev.getDeviceStampString() + ":"
											+ Tools.Byte2HexString(buf, 0,
													buf.length));
						} catch (IOException ioE) {
							Misc.e(TAG, "setPropertySetingCmd:" + ioE);
						}
					}
				} else if (dev.isPlayerDevice() && mProtocolService != null) {
					mProtocolService.SendHbmsRudpPack(buf, 0, buf.length,
							dev.getDeviceIp(), dev.getUdpCmdPort(), false);
				}
			}
		}
	}

	private void sendSwitchRtVoiceTaskMode(Device dev, int mode) {
		// Switches a player's playing task mode by RUDP; mode comes from msg.arg2.
		if (dev != null) {
			byte[] buf = HbmsProtocolUtility.getSwitchPlayingTaskCmd(mode);
			if (mProtocolService != null) {
				mProtocolService.SendHbmsRudpPack(buf, 0, buf.length,
						dev.getDeviceIp(), dev.getUdpCmdPort(), true);
			}
		}
	}

	private void sendRtSSCmd(Device dev, boolean start) {
		// Record start/stop goes only to music servers with an open command channel.
		if (dev != null) {
			byte[] cmd = HbmsProtocolUtility.getRecordStartStopCmd(start);
			if (cmd != null && dev.isMusicServerDevice()) {
				if (dev.isCmdChannelSetUp()) {
					Socket sock = dev.getCmdChannel();
					try {
						OutputStream out = sock.getOutputStream();
						out.write(cmd);
						Misc.v(dev.getDeviceType() + dev.getDeviceIp(),
								"sendRtSSCmd " + Tools.Byte2HexString(cmd, 0, cmd.length));
					} catch (IOException ioe) {
						Misc.e(TAG, "sendRtSSCmd:" + ioe);
					}
				}
			}
		}
	}

	private void sendRtVoiceStartPlaying(RtOnLineScrPlayCmd cmd) {
		// Live-voice playback starts on players only. The RUDP packet is built from the whole
		// RtOnLineScrPlayCmd.
		if (cmd != null) {
			Device player = cmd.getPlayer();
			byte[] cmdBuffer = HbmsProtocolUtility.getRtVoiceStartPlayCmd(cmd);
			if (player != null && player.isPlayerDevice()
					&& mProtocolService != null) {
				mProtocolService.SendHbmsRudpPack(cmdBuffer, 0,
						cmdBuffer.length, player.getDeviceIp(),
						player.getUdpCmdPort(), true);
			}
		}
	}

	private void sendRtVoiceStopPlaying(Device player) {
		// Sends the live-voice stop command by RUDP to a player device.
		if (player != null) {
			byte[] cmdBuffer = HbmsProtocolUtility.getRtvoiceStopPlayCmd();
			if (player != null && player.isPlayerDevice()
					&& mProtocolService != null) {
				mProtocolService.SendHbmsRudpPack(cmdBuffer, 0,
						cmdBuffer.length, player.getDeviceIp(),
						player.getUdpCmdPort(), true);
			}
		}
	}

	private void sendLineInCommand(Device player, boolean pause) {
		// Sent by RUDP to any device passed in, without a player check; pause chooses which
		// line-in command is built.
		if (player != null) {
			byte[] cmdBuffer = HbmsProtocolUtility.getLineInCntCommand(pause);
			if (mProtocolService != null) {
				mProtocolService.SendHbmsRudpPack(cmdBuffer, 0,
						cmdBuffer.length, player.getDeviceIp(),
						player.getUdpCmdPort(), true);
			}
		}
	}

	private void sendSwitchLineInTaskMode(Device player, int mode) {
		// Same buffer as sendSwitchRtVoiceTaskMode; both switch the player's task mode.
		if (player != null) {
			byte[] cmdBuffer = HbmsProtocolUtility.getSwitchPlayingTaskCmd(mode);
			if (mProtocolService != null) {
				mProtocolService.SendHbmsRudpPack(cmdBuffer, 0,
						cmdBuffer.length, player.getDeviceIp(),
						player.getUdpCmdPort(), true);
			}
		}
	}

	private void sendFmSearchPlayCmd(Device player, int mode,
			int searchModeOrHz) {
		if (player != null) {
			byte[] cmd = null;
			if (mode == 0) {//searchMode
				cmd = HbmsProtocolUtility.getFmSearchCmd(searchModeOrHz);
			} else if (mode == 1) {
				cmd = HbmsProtocolUtility.getFmPlayCmd(searchModeOrHz);
			} else if (mode == 2) {//stopFM
				cmd = HbmsProtocolUtility.getFmStopPlayCmd();
			}
			if (mProtocolService != null) {
				mProtocolService.SendHbmsRudpPack(cmd, 0, cmd.length,
						player.getDeviceIp(), player.getUdpCmdPort(), false);
			}
		}

	}

	/**
	 * One-shot discovery on a new thread using a multicast socket joined to the discovery group.
	 * The while loop runs once because flags is cleared at its end. TTL 1 keeps the packet on the
	 * local network segment. The group is always left and the socket closed in finally.
	 */
	private void sendDeviceSearchCmd() {
		Misc.i(TAG, "sendDeviceSearchCmd() method call.");
		new Thread() {
			public void run() {
				boolean flags = true;
				while (flags) {
					MulticastSocket ms = null;
					InetAddress gp = null;
					try {
						ms = new MulticastSocket(Config.udpBroadcastPort);
						ms.setLoopbackMode(true);
						ms.setTimeToLive(1); /*
											 * setting UDP Packet time to
											 * Live.
											 */
						gp = Inet4Address.getByName(Config.udpBroadcastAddr);
						ms.joinGroup(gp);
						byte[] searchDevCmd = HbmsProtocolUtility
								.getDevDiscoveryAndItsResBytes(true, null);
						DatagramPacket sendData = new DatagramPacket(
								searchDevCmd, 0, searchDevCmd.length, gp,
								Config.udpBroadcastPort);
						Misc.i(
								TAG,
								"Device Serach Command Send:"
										+ Tools.Byte2HexString(searchDevCmd, 0,
												searchDevCmd.length));
						for (int i = 0; i < 1; i++) {
							ms.send(sendData);
						}
					} catch (SocketException e) {
						Misc.e(TAG, e.toString(), e);
						if (mTopActivityHandler != null) {
							Message.obtain(mTopActivityHandler,
									MSG_CODE_TO_CUR_ACTIVITY, e.toString());
						}
					} catch (IOException e) {
						Misc.e(TAG, e.toString(), e);
						if (mTopActivityHandler != null) {
							Message.obtain(mTopActivityHandler,
									MSG_CODE_TO_CUR_ACTIVITY, e.toString());
						}
					} finally {
						if (ms != null) {
							try {
								ms.leaveGroup(gp);
								ms.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					flags = false;
				}
			};
		}.start();
	}

	/**
	 * Shared UDP send socket for announcements, guarded by the service lock. The port starts at
	 * 4998 and moves up by 2 whenever binding fails.
	 */
	private DatagramSocket multiSendSocket = null;
	private int multiCastSendPort = 4998;

	/**
	 * Sends raw data three times to the discovery address, which the system property
	 * hbms.discovery.address can override, falling back to Config.udpBroadcastAddr. Nothing is
	 * sent while DeviceManager reports Wi-Fi as not connected, or for null or empty data. Unlike
	 * BroadcastDeviceSearchCmd, the socket is kept open for the next call.
	 */
	public synchronized void BroadcastByteBuffer(byte[] data) {
		if (DeviceManager.wifi_connected) {
			if (data!=null && data.length!=0) {
				try {
					if (multiSendSocket == null || multiSendSocket.isClosed()) {
						// Binds to the local IP when one is known, else to any address. A
						// BindException moves to the next port, e.g. 4998, 5000, 5002, until a
						// bind works; other errors are logged and the loop tries again on the same
						// port.
						while (multiCastSendPort <= 65553) {
							try {
								String localIp = Tools.getLocalHostIp();
								if (localIp != null) {
									InetAddress localAddress = InetAddress
											.getByName(Tools.getLocalHostIp());
									multiSendSocket = new DatagramSocket(
											multiCastSendPort, localAddress);
								} else {
									multiSendSocket = new DatagramSocket(
											multiCastSendPort);
								}
								break;
							} catch (BindException bindE) {
								multiCastSendPort += 2;
							} catch (Exception e) {
								Misc.e(TAG, e.toString());
								Tools.saveExceptionInfoToFile(e);
							}
						}
					}

					DatagramPacket dataPack = new DatagramPacket(data,
							data.length, InetAddress
									.getByName(System.getProperty("hbms.discovery.address", Config.udpBroadcastAddr)), Config.udpBroadcastPort);
					for (int i = 0; i < 3; i++) {
						multiSendSocket.send(dataPack);
						Misc.d(
								"UDP",
								Tools.Byte2HexString(data, 0, data.length));
					}
				} catch (SocketException sock) {
					sock.printStackTrace();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					Tools.saveExceptionInfoToFile(e);
				}
			}
		}
	}

	/**
	 * Announces this phone as a controller and, while the local music server is started, also as a
	 * music server. The music server announcement carries its command and data ports and the lock
	 * state saved under "src_lock". The send socket is bound for each call and closed in finally,
	 * so every announcement starts from a fresh bind.
	 */
	private synchronized void BroadcastDeviceSearchCmd() {
		if (DeviceManager.wifi_connected) {
			try {
				if (multiSendSocket == null || multiSendSocket.isClosed()) {
					while (multiCastSendPort <= 65553) {
						try {
							String localIp = Tools.getLocalHostIp();
							if (localIp != null) {
								InetAddress localAddress = InetAddress
										.getByName(Tools.getLocalHostIp());
								multiSendSocket = new DatagramSocket(
										multiCastSendPort, localAddress);
							} else {
								multiSendSocket = new DatagramSocket(
										multiCastSendPort);
							}
							break;
						} catch (BindException bindE) {
							multiCastSendPort += 2;
						} catch (Exception e) {
							Misc.e(TAG, e.toString());
							Tools.saveExceptionInfoToFile(e);
						}
					}
				}

				// If no MAC can be found, nothing is announced, because both announcement buffers
				// are built from it.
				String localMac = getLocalDeviceMacAddress();
				if (localMac == null) {
					localMac = Tools.getDeviceMacByIp(Tools.getLocalHostIp());
				}
				if (localMac != null) {
					byte[] controllerNotifyBuffer = HbmsProtocolUtility
							.getDeclaredAndDisCoveryProtBuffer(localMac,
									HbmsProtocolService.getBroadcastPort(), -1,
									-1, false, DeviceType.Controller);
					DatagramPacket controllerNotifyDataPack = new DatagramPacket(
							controllerNotifyBuffer,
							controllerNotifyBuffer.length,
							InetAddress.getByName(System.getProperty("hbms.discovery.address", Config.udpBroadcastAddr)),
							Config.udpBroadcastPort);
					SharedPreferences shared_prefs = getSharedPreferences(
							"msv_miscinfo", Context.MODE_PRIVATE);
					boolean isLockStatus = shared_prefs.getBoolean("src_lock",
							false);

					byte[] musicNotifyBuffer = HbmsProtocolUtility
							.getDeclaredAndDisCoveryProtBuffer(localMac,
									HbmsProtocolService.getBroadcastPort(),
									mMusicserverCmdPort, mMusicserverDataPort,
									isLockStatus, DeviceType.MusicServer);
					DatagramPacket musicServerNotifyDataPack = new DatagramPacket(
							musicNotifyBuffer, musicNotifyBuffer.length,
							InetAddress.getByName(System.getProperty("hbms.discovery.address", Config.udpBroadcastAddr)),
							Config.udpBroadcastPort);

					for (int i = 0; i < 1; i++) {
						multiSendSocket.send(controllerNotifyDataPack);
						if (musicServerStart) {
							multiSendSocket.send(musicServerNotifyDataPack);
						}
					}
				}
			} catch (SocketException sock) {
				sock.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (multiSendSocket != null) {
						multiSendSocket.close();
						multiSendSocket = null;
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Opens a device's TCP command channel on a new thread. The device's monitor plus the waiting
	 * flag ensure only one connect attempt per device at a time. The first bytes sent are the
	 * connect request built from the local MAC and the current time. After that the socket is
	 * stored on the device and the protocol service waits for the reply.
	 */
	private void DoCommandChannelSetUp(final Device dev, final DeviceType devtype,
			final Object... otherinfo) {
		synchronized (dev) {
			if (dev != null) {
				if (!dev.isCmdChannelSetUp() && !dev.isWaitingForConnectting()) {
					dev.setWaittingForConnectingFlags(true);
					new Thread() {
						public void run() {
							setName("tcp stp" + ":" + dev.getDeviceIp());
							byte[] cmdbuffer = HbmsProtocolUtility
									.getConnDevAndItsResBytes(true, Tools
											.mergeTwoBytesArrays(Tools
													.dealWithMacAddress(getLocalDeviceMacAddress()), Tools
													.dealWithCurTime(System
															.currentTimeMillis())), -1000, 0);
							dev.IncConnectTimes();
							String ip = dev.getDeviceIp();
							int port = dev.getTcpCmdPort();
							
							if (devtype == DeviceType.Coordinator) {
								Misc.d(TAG, "Coordinator" + dev.getDeviceIp());
							}
							
							// A device that reported port 0 gets no connect attempt.
							if (port != 0) {
								boolean flags = true;
								while (flags) {
									try {
										InetSocketAddress sockAddress = new InetSocketAddress(
												ip, port);
										Socket sock = new Socket();
										dev.setWaittingForConnectingFlags(true);
										// Waits up to 10 s for the TCP connect. A refusal or I/O
										// error clears the waiting flag and ends the thread, so a
										// later MSG_SEND_CMD_CHANNEL_SET_UP can try again.
										sock.connect(sockAddress, 10000);
										if (sock.isConnected()) {
											dev.setWaittingForConnectingFlags(false);
											OutputStream out = sock
													.getOutputStream();
											out.write(cmdbuffer);
											dev.setCmdChannel(sock);
											Misc.d(
													devtype + dev.getDeviceIp(),
													"DoCommandChannelSetUp:"
															+ dev.getDeviceIp()
															+ ":"
															+ dev.getCmdChannel());
											if (mProtocolService != null) {
												mProtocolService
														.waitForReadCmdChannelResponse(
																dev, devtype,
																otherinfo);
											} else {
												Log.i(TAG
														+ devtype
														+ dev.getDeviceIp(),
														"DoCommandChannelSetUp: Send CmdChannel setup to "
																+ dev.getDeviceStampString()
																+ " is null .");
											}
										}
									} catch (ConnectException e) {
										Misc.e(
												TAG + devtype + dev.getDeviceIp() + devtype,
												e.toString());
										dev.setWaittingForConnectingFlags(false);
										return;
									} catch (IOException e) {
										Misc.e(TAG + devtype
												+ dev.getDeviceIp(),
												"DoCommandChannelSetUp"
														+ e.toString());
										dev.setWaittingForConnectingFlags(false);
										return;
									} catch (Exception e) {
										Misc.e(TAG + devtype
												+ dev.getDeviceIp(),
												"DoCommandChannelSetUp"
														+ e.toString());
										dev.setWaittingForConnectingFlags(false);
									}
									flags = false;
								}
							}

						};
					}.start();
				} else {
					
					Misc.i(dev.getDeviceType() + dev.getDeviceIp(),
							"DoCommandChannelSetUp:" + dev.getDeviceIp() + " cmd channel is exist or waiting ...");
					
				}
			}
		}
	}

	/**
	 * cancel device scanning daemon.
	 */
	private void CancelDeviceDiscovertDeamon() {
		// The Timer is discarded as well as the task, since neither can be scheduled again after
		// cancel; the flag reset lets StartDevicesScanningDeamon build and schedule new ones.
		if (mDeviceScanningTimer != null) {
			mDeviceScanningTimer.cancel();
			mDeviceScanningTimer = null;
			isDeviceScanningTimerTaskSchedualed = false;
		}
		if (mDeviceScanningTimerTask != null) {
			mDeviceScanningTimerTask.cancel();
			mDeviceScanningTimerTask = null;
		}
	}

	/**
	 * Start the device scanning daemon. Every two seconds it randomly posts a
	 * device daemon loop message to the service thread.
	 */
	private void StartDevicesScanningDeamon() {

		if (mDeviceScanningTimer == null) {
			mDeviceScanningTimer = new Timer("DevicesScanningDeamon");
		}
		if (mDeviceScanningTimerTask == null) {
			mDeviceScanningTimerTask = new TimerTask() {
				public void run() {
					deviceScanningCycle++;
					if (deviceScanningCycle % 3 == randomCycle.nextInt(3)) {
						if (mServiceThreadHandler != null) {
							mServiceThreadHandler
									.sendEmptyMessage(MSG_DEVICE_DEAMON_LOOP_HAPPEN);
						}
					}
					if (deviceScanningCycle > 10000) {
						deviceScanningCycle = 0;
					}
				};

			};
		}
		if (!isDeviceScanningTimerTaskSchedualed) {
			mDeviceScanningTimer.schedule(mDeviceScanningTimerTask, 0, 2000);
			isDeviceScanningTimerTaskSchedualed = true;
		}
	}

	/**
	 * Same teardown as the discovery daemon, for the keep-alive timer.
	 */
	private void cancelTcpKeepLiveTimer() {
		if (mTcpKeepLiveTimer != null) {
			mTcpKeepLiveTimer.cancel();
			mTcpKeepLiveTimer = null;
			isTcpLiveTimerTaskScheduled = false;
		}

		if (mTcpLiveTimerTask != null) {
			mTcpLiveTimerTask.cancel();
			mTcpLiveTimerTask = null;
		}
	}

	/**
	 * Devices whose command channel the controller asked to keep alive. It is a Vector because the
	 * controller adds devices while the timer thread walks and trims it.
	 */
	private Vector<Device> needTcpKeepLiveDeviceContainer = new Vector<Device>();

	/**
	 * Duplicates are ignored, so a device is pinged once per round however often it is added.
	 */
	@Override
	public void addToTcpKeepLiveQueue(Device dev) {
		if (dev != null && !needTcpKeepLiveDeviceContainer.contains(dev)) {
			needTcpKeepLiveDeviceContainer.add(dev);
		}
	}

	/**
	 * Every 5 s, each device in the queue is pinged over its command channel unless it is
	 * downloading its song list. Each ping increments the device's ping count and clears its
	 * response flag. Once three or more pings have gone out and the flag is still false, the
	 * device is removed from DeviceManager, the screen gets a lost-connection message and the
	 * device leaves the queue. A device without a socket is removed at once.
	 */
	private void startTcpKeepLiveTask() {
		if (mTcpKeepLiveTimer == null) {
			mTcpKeepLiveTimer = new Timer("TcpKeepLive");
		}
		if (mTcpLiveTimerTask == null) {
			mTcpLiveTimerTask = new TimerTask() {

				@Override
				public void run() {
					try {
						ArrayList<Device> sockClosedDevice = new ArrayList<Device>();
						for (int i = 0; i < needTcpKeepLiveDeviceContainer
								.size(); i++) {
							Device dev = needTcpKeepLiveDeviceContainer.get(i);
							if (dev.getSendTcpKeepLivePackTimes() >= 3) {
								if (!dev.getReceiveTcpKeepLiveRes()) {
									if (mTopActivityHandler != null) {
										Message.obtain(mTopActivityHandler,
												MSG_CODE_MUSIC_SERVER_LOSE_CONNECT,
												dev).sendToTarget();
									}
									DeviceManager.removeDevice(dev);
									sockClosedDevice.add(dev);
									Misc.d("TCPPULSE",
											"Tcp pulse deamon:"
													+ dev.getDeviceStampString()
													+ "lost");
								}
							} else {
								if (!dev.isSongListDownloading()) {
									Socket sock = dev.getCmdChannel();
									if (sock != null) {
										try {
											OutputStream outS = sock
													.getOutputStream();
											for (int n = 0; n < 1; n++) {
												outS.write(HbmsProtocolUtility
														.getCmdChannelPersistCmd(
																true, dev.getHandler()));
												// The 1 s sleep per ping runs on the timer thread,
												// so a round over n devices takes at least n
												// seconds.
												Thread.sleep(1000);
											}
											dev.IncSendTcpKeepLivePackTimes();
											dev.setReceiveTcpKeepLiveRes(false);
										} catch (IOException e) {
											dev.IncSendTcpKeepLivePackTimes();
											dev.setReceiveTcpKeepLiveRes(false);
										} catch (InterruptedException e) {
										}
									} else {
										DeviceManager.removeDevice(dev);
										sockClosedDevice.add(dev);
									}
								}
							}
						}
						needTcpKeepLiveDeviceContainer
								.removeAll(sockClosedDevice);
					} catch (Exception e) {
						Misc.e("tcp_pulse", e.toString());
					}
				}
			};
		}
		if (!isTcpLiveTimerTaskScheduled) {
			mTcpKeepLiveTimer.schedule(mTcpLiveTimerTask, 0, 5000);
			isTcpLiveTimerTaskScheduled = true;
		}
	}

	/**
	 * Broadcasts a music server description of this phone through the controller every 10 s,
	 * starting after 10 s. The synchronized block locks the TimerTask, not the service.
	 */
	private void startBroadcastLocalDeviceTimer() {
		if (mTimer == null) {
			mTimer = new Timer("BroadcastLocalDeviceTimer");
		}
		if (mTimerTask == null) {
			mTimerTask = new TimerTask() {

				@Override
				public void run() {
					synchronized (this) {
						if (mController != null) {
							mController
									.BroadcastLocalDevice(new Device(
											getLocalDeviceMacAddress(),
											getLocalDeviceMacAddress(), "",
											DeviceType.MusicServer),
											mProtocolService.MsSock);
						}
					}
				}
			};
		}
		if (!isTimerTaskScheduled) {
			mTimer.scheduleAtFixedRate(mTimerTask, 10000, 10000);
			isTimerTaskScheduled = true;
		}
	}

	/**
	 * Cancels and discards the local broadcast timer and task; onDestroy calls this before the
	 * other daemons are stopped.
	 */
	private void cancelBroadcastLocalDeviceTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
			isTimerTaskScheduled = false;
		}

		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	/**
	 * Fixed pool of three threads, shut down in cancelHbmsServiceDeamon and never recreated.
	 */
	ExecutorService mTcpDownLoadService = Executors.newFixedThreadPool(3);

	/**
	 * Runs on mHbmsServiceTaskThread. Each case reads the target from msg.obj; for many cases arg1
	 * carries the DeviceType ordinal and arg2 a group, timer or track value. A case that returns
	 * early skips super.handleMessage.
	 */
	private class ServiceHandler extends Handler {

		ServiceHandler(Looper threadLooper) {
			super(threadLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEND_CMD_DEVICE_SEARCH:
				Misc.i(TAG, "MSG_SEND_CMD_DEVICE_SEARCH Accept.");
				BroadcastDeviceSearchCmd();
				break;
			case MSG_SEND_CMD_MUSIC_LIST_FETCH: {
				Misc.i(TAG, "MSG_SEND_CMD_MUSIC_LIST_FETCH  Accept.");
				Object obj = msg.obj;
				if (null == obj) {
					Misc.d(TAG,
							"MSG_SEND_CMD_CHANNEL_SET_UP: Not supply a device");
				} else {
					Device dev = (Device) obj;
					int serviceTypeOrder = msg.arg1;
					// arg1 is the ordinal of the DeviceType; orders above the number of types are
					// logged and the request is dropped.
					if (serviceTypeOrder > DeviceType.values().length) {
						Misc.d(TAG, "The Service Type Requested on "
								+ dev.getDeviceStampString()
								+ "is out of all service type.");
					} else {
						DeviceType serviceType = DeviceType
								.getDeviceTypeByOrder(serviceTypeOrder);
						// The list is requested only over an existing command channel; otherwise
						// the screen is told the channel is closed.
						if (dev.isCmdChannelSetUp()) {
							sendSongListCommandToMusicServer(dev, serviceType);
						} else {
							if (mTopActivityHandler != null) {
								Message.obtain(
										mTopActivityHandler,
										MSG_CODE_TO_CUR_ACTIVITY,
										dev.getDeviceStampString() + serviceType
												+ "Cmd channel  is closed.")
										.sendToTarget();
							}
							Misc.d(serviceType + dev.getDeviceIp(),
									dev.getDeviceStampString() + serviceType
											+ "Cmd channel  is closed.");
						}

					}
				}
				break;
			}

			case MSG_SEND_CMD_MUSIC_ID3V2_FETCH: {
				Object obj = msg.obj;
				if (null == obj) {
					Misc.d(TAG,
							"MSG_SEND_CMD_CHANNEL_SET_UP: Not supply a GetAlbumPictureCmd");
					return;
				}
				Device dev = null;
				DeviceType serviceType = null;
				GetAlbumPictureCmd cmd = null;
				// Only GetAlbumPictureCmd carries the device and song IDs; its device type is used
				// as the service type.
				if (obj instanceof GetAlbumPictureCmd) {
					cmd = (GetAlbumPictureCmd) obj;
					dev = cmd.getDevice();
					if (null == dev) {
						return;
					}
					serviceType = dev.getDeviceType();

				}
				long[] ids = cmd.getSongIDs();

				if (dev.isCmdChannelSetUp()) {
					sendID3RequestCommandToMusicServer(dev, serviceType, ids);
				} else {
					if (mTopActivityHandler != null) {
						Message.obtain(
								mTopActivityHandler,
								MSG_CODE_TO_CUR_ACTIVITY,
								dev.getDeviceStampString() + serviceType
										+ "Cmd channel  is closed.")
								.sendToTarget();
					}
					Misc.d(serviceType + dev.getDeviceIp(),
							dev.getDeviceStampString() + serviceType
									+ "Cmd channel  is closed.");
				}
				break;
			}
			case MSG_SEND_CMD_PLAYER_PLAYING_QUEUE_FETCH: {
				Misc.i(TAG,
						"MSG_SEND_CMD_PLAYER_PLAYING_QUEUE_FETCH  Accept.");
				Object obj = msg.obj;
				if (null == obj) {
					Misc.d(TAG,
							"MSG_SEND_CMD_PLAYER_PLAYING_QUEUE_FETCH: Not supply a device");
				} else {
					Device dev = (Device) obj;
					int serviceTypeOrder = msg.arg1;
					if (serviceTypeOrder > DeviceType.values().length) {
						Misc.d(TAG, "The Service Type Requested on "
								+ dev.getDeviceStampString()
								+ "is out of all service type.");
					} else {
						DeviceType serviceType = DeviceType
								.getDeviceTypeByOrder(serviceTypeOrder);
						// arg2 carries the group ID, narrowed to short.
						sendPlayQueueInuireCmd(dev, serviceType, (short) msg.arg2);
					}

				}
				break;
			}
			case MSG_SEND_CMD_PLAYER_QUEUE_REPLACED: {
				Misc.i(TAG, "MSG_SEND_CMD_PLAYER_QUEUE_REPLACED Accept...");
				Log.v("lzf", "MSG_SEND_CMD_PLAYER_QUEUE_REPLACED Accept...");
				Object obj = msg.obj;
				if (null == obj) {
					Misc.d(TAG,
							"MSG_SEND_CMD_TRACK: Not supply a SongQueueEditCmd");
					Log.v("lzf", "MSG_SEND_CMD_TRACK: Not supply a SongQueueEditCmd");
				} else {
					SongQueueEditCmd cmd = (SongQueueEditCmd) obj;
					Device dev = cmd.getDevice();
					int serviceTypeOrder = msg.arg1;
					if (serviceTypeOrder > DeviceType.values().length) {
						Misc.d(TAG, "The Service Type Requested on "
								+ dev.getDeviceStampString()
								+ "is out of all service type.");
						Log.v("lzf", "The Service Type Requested on "
								+ dev.getDeviceStampString()
								+ "is out of all service type.");
					} else {
						DeviceType serviceType = DeviceType
								.getDeviceTypeByOrder(serviceTypeOrder);
						sendPlayerQueueEditCmd(dev, serviceType, cmd);
					}
				}
				break;
			}

			case MSG_SEND_CMD_PLAYER_STATUS_CONTROL: {
				Misc.i(TAG, "MSG_SEND_CMD_PLAYER_STATUS_CONTROL  Accept.");
				Object obj = msg.obj;
				if (null == obj) {
					Misc.d(TAG,
							"MSG_SEND_CMD_PLAYER_STATUS_CONTROL: Not supply a PlayingControlCmd");
				} else {
					PlayingControlCmd cmd = (PlayingControlCmd) obj;
					Device dev = cmd.getDevice();
					int serviceTypeOrder = msg.arg1;
					if (serviceTypeOrder > DeviceType.values().length) {
						Misc.d(TAG, "The Service Type Requested on "
								+ dev.getDeviceStampString()
								+ "is out of all service type.");
					} else {
						DeviceType serviceType = DeviceType
								.getDeviceTypeByOrder(serviceTypeOrder);
						sendPlayerModeControlCmd(dev, serviceType, cmd);
					}
				}
				break;
			}
			case MSG_SEND_CMD_CHANNEL_SET_UP: {
				Misc.i(TAG, "MSG_SEND_CMD_CHANNEL_SET_UP Accept.");
				Object obj = msg.obj;
				if (null == obj) {
					Misc.d(TAG,
							"MSG_SEND_CMD_CHANNEL_SET_UP: Not supply a device");
					return;
				} else {
					Device dev = (Device) obj;
					DeviceType serviceType = dev.getDeviceType();
					// A device locked by another controller gets no command channel, so this app
					// does not take it over.
					if (dev.isLocked() && !dev.isLockedBySelf())
						return;
					// DoCommandChannelSetUp also checks its waiting flag, so repeated setup
					// messages for one device start at most one connect.
					if (!dev.isCmdChannelSetUp()) {
						DoCommandChannelSetUp(dev, serviceType,
								ProtocolCmd.CmdChannelSetup);
					}

				}
				break;
			}
			case MSG_SEND_CMD_CHANNEL_PERSIST:
				Misc.i(TAG, "MSG_SEND_CMD_CHANNEL_PERSIST Accept.");
				break;
			case MSG_SEND_CMD_GROUP_INQUIRE: {
				Misc.i(TAG, "MSG_SEND_CMD_GROUP_INQUIRE  Accept.");
				Object obj = msg.obj;
				if (null == obj) {
					Misc.d(TAG,
							"MSG_SEND_CMD_GROUP_INQUIRE: Not supply a device");
				} else {
					Device dev = (Device) obj;
					DeviceType serviceType = dev.getDeviceType();
					sendGroupInquireCmd(dev, serviceType, (short) msg.arg2);
				}
				break;
			}

			case MSG_SEND_CMD_TIMER_INQUIRE: {
				Misc.i(TAG, "MSG_SEND_CMD_TIMER_INQUIRE  Accept.");
				Object obj = msg.obj;
				if (null == obj) {
					Misc.d(TAG,
							"MSG_SEND_CMD_TIMER_INQUIRE: Not supply a device");
				} else {
					Device dev = (Device) obj;
					sendTimerInuireCmd(dev, dev.getDeviceType(),
							(short) msg.arg2);
				}
				break;
			}
			case MSG_SEND_CMD_GROUP_CREATE: {
				Misc.i(TAG, "MSG_SEND_CMD_GROUP_CREATE  Accept.");
				Object obj = msg.obj;
				if (null == obj) {
					Misc.d(TAG,
							"MSG_SEND_CMD_GROUP_CREATE: Not supply a GroupCreateCmd");
				} else {
					GroupCreateCmd cmd = (GroupCreateCmd) obj;
					GroupMisc gpMisc = cmd.getGpMisc();
					Device dev = cmd.getDevice();
					DeviceType serviceType = dev.getDeviceType();
					sendGroupCreateCmd(dev, serviceType, gpMisc);
				}
				break;
			}

			case MSG_SEND_CMD_TIMER_CREATE: {
				Misc.i(TAG, "MSG_SEND_CMD_TIMER_CREATE  Accept.");
				Object obj = msg.obj;
				if (null == obj) {
					Misc.d(TAG,
							"MSG_SEND_CMD_TIMER_CREATE: Not supply a TimerCreateCmd");
				} else {
					TimerCreateCmd cmd = (TimerCreateCmd) obj;
					TimerMisc timerMisc = cmd.getTimerMisc();
					Device dev = cmd.getDevice();
					int serviceTypeOrder = msg.arg1;
					if (serviceTypeOrder > DeviceType.values().length) {
						Misc.d(TAG, "The Service Type Requested on "
								+ dev.getDeviceStampString()
								+ "is out of all service type.");
					} else {
						DeviceType serviceType = DeviceType
								.getDeviceTypeByOrder(serviceTypeOrder);
						sendTimerCreateCmd(dev, serviceType, timerMisc, false);
					}
				}
				break;
			}
			case MSG_SEND_CMD_GROUP_MODIFY: {
				Misc.i(TAG, "MSG_SEND_CMD_GROUP_MODIFY  Accept.");
				Object obj = msg.obj;
				if (null == obj) {
					Misc.d(TAG,
							"MSG_SEND_CMD_GROUP_MODIFY: Not supply a GroupCreateCmd");
				} else {
					GroupCreateCmd cmd = (GroupCreateCmd) obj;
					GroupMisc gpMisc = cmd.getGpMisc();
					Device dev = cmd.getDevice();
					sendGroupModifyCmd(dev, gpMisc);
				}
				break;
			}

			case MSG_SEND_CMD_GROUP_DEL: {
				Object obj = msg.obj;
				Device corDev = null;
				int gpID = 0;
				if (null == obj || !(obj instanceof Device)) {
					return;
				} else {
					corDev = (Device) obj;
					// The group ID comes in arg1 here, unlike the inquire case which uses arg2.
					gpID = msg.arg1;
					sendGroupDeleteCmd(corDev, (short) gpID);
				}
				break;
			}

			case MSG_SEND_CMD_TIMER_MODIFY: {
				Misc.i(TAG, "MSG_SEND_CMD_TIMER_MODIFY  Accept.");
				Object obj = msg.obj;
				if (null == obj) {
					Misc.d(TAG,
							"MSG_SEND_CMD_TIMER_MODIFY: Not supply a TimerCreateCmd");
				} else {
					TimerCreateCmd cmd = (TimerCreateCmd) obj;
					TimerMisc timerMisc = cmd.getTimerMisc();
					Device dev = cmd.getDevice();
					int serviceTypeOrder = msg.arg1;
					if (serviceTypeOrder > DeviceType.values().length) {
						Misc.d(TAG, "The Service Type Requested on "
								+ dev.getDeviceStampString()
								+ "is out of all service type.");
					} else {
						DeviceType serviceType = DeviceType
								.getDeviceTypeByOrder(serviceTypeOrder);
						// Timer modify reuses the create path with edit set to true.
						sendTimerCreateCmd(dev, serviceType, timerMisc, true);
					}
				}
				break;
			}

			case MSG_SEND_CMD_TIMER_DEl: {
				Object obj = msg.obj;

				if (null == obj) {
					Misc.d(TAG,
							"MSG_SEND_CMD_TIMER_INQUIRE: Not supply a device");
				} else {
					Device dev = (Device) obj;
					sendTimerDeleteCmd(dev, dev.getDeviceType(),
							(short) msg.arg2);
				}
				break;
			}
			case MSG_SEND_CMD_VOL: {
				Misc.i(TAG, "MSG_SEND_CMD_VOL  Accept.");
				Object obj = msg.obj;
				if (null == obj) {
					Misc.d(TAG,
							"MSG_SEND_CMD_VOL: Not supply a Device");
				} else {
					VolumeControlCmd cmd = (VolumeControlCmd) obj;
					Device dev = cmd.getDevice();
					int serviceTypeOrder = msg.arg1;
					if (serviceTypeOrder > DeviceType.values().length) {
						Misc.d(TAG, "The Service Type Requested on "
								+ dev.getDeviceStampString()
								+ "is out of all service type.");
					} else {
						DeviceType serviceType = DeviceType
								.getDeviceTypeByOrder(serviceTypeOrder);
						sendVolumeControlCmd(dev, serviceType, cmd);
					}
				}
				break;
			}
			case MSG_SEND_CMD_TRACK: {
				Misc.i(TAG, "MSG_SEND_CMD_TRACK  Accept.");
				Object obj = msg.obj;
				if (null == obj) {
					Misc.d(TAG,
							"MSG_SEND_CMD_TRACK: Not supply a Device");
				} else {
					Device dev = (Device) obj;
					int serviceTypeOrder = msg.arg1;
					if (serviceTypeOrder > DeviceType.values().length) {
						Misc.d(TAG, "The Service Type Requested on "
								+ dev.getDeviceStampString()
								+ "is out of all service type.");
					} else {
						DeviceType serviceType = DeviceType
								.getDeviceTypeByOrder(serviceTypeOrder);
						sendTrackControlCmd(dev, serviceType,
								(short) msg.arg2);
					}
				}
				break;

			}
			case MSG_SEND_EQ: {
				Misc.i(TAG, "MSG_SEND_EQ  Accept.");
				Object obj = msg.obj;
				if (null == obj) {
					Misc.d(TAG,
							"MSG_SEND_CMD_TRACK: Not supply a EQControlCmd");
				} else {
					EQControlCmd eqControlCmd = (EQControlCmd) obj;
					Device dev = eqControlCmd.getDevice();
					int serviceTypeOrder = msg.arg1;
					if (serviceTypeOrder > DeviceType.values().length) {
						Misc.d(TAG, "The Service Type Requested on "
								+ dev.getDeviceStampString()
								+ "is out of all service type.");
					} else {
						DeviceType serviceType = DeviceType
								.getDeviceTypeByOrder(serviceTypeOrder);
						sendEQControlCmd(dev, serviceType, eqControlCmd);
					}
				}
				break;
			}
			// Shows a short toast naming the device whose music library refresh is done; obj must
			// be that Device.
			case REFRESH_DATA_DONE: {
				Device dev1 = (Device) msg.obj;
				Log.v("lzf", "mUIHandler REFRESH DATA DONE");
				Toast.makeText(getApplicationContext(),
						dev1.getDeviceName() + " 音乐库已更新完成",
						Toast.LENGTH_SHORT).show();
				break;
			}
			case MSG_SEND_PROPERTY_INQ_CMD: {
				Misc.i(TAG, "MSG_SEND_PROPERTY_INQ_CMD Accept...");
				Object obj = msg.obj;
				if (obj != null) {
					if (obj instanceof PropertyInqCmd) {
						PropertyInqCmd cmd = (PropertyInqCmd) obj;
						Device dev = cmd.getmDevs();
						Log.e(TAG, "PropertyInqCmd dev isplayerDevice " + dev.isPlayerDevice());
						// For players, property key 14 is added to the requested keys; e.g. {3, 5}
						// becomes {3, 5, 14}. Other devices get the keys unchanged.
						if (dev.isPlayerDevice()) {
							int[] copyArr = new int[cmd.getPropKeyBuffer().length + 1];
							System.arraycopy(cmd.getPropKeyBuffer(), 0, copyArr, 0, cmd.getPropKeyBuffer().length);
							copyArr[copyArr.length - 1] = 14;
							for (int key : copyArr) {
								Log.e(TAG, "key = " + key);
							}
							sendPropertyInquiringCmd(dev, copyArr);
						} else {
							sendPropertyInquiringCmd(dev, cmd.getPropKeyBuffer());
						}
					} else if (obj instanceof Device) {
						Device dev = (Device) obj;
						// A bare Device as obj asks for the single property key in arg1.
						sendPropertyInquiringCmd(dev, new int[] { msg.arg1 });
					}
				}
				break;
			}
			case MSG_SEND_PROPERY_SET_CMD: {
				Misc.i(TAG, "MSG_SEND_PROPERY_SET_CMD Accept...");
				Object obj = msg.obj;
				if (obj != null && obj instanceof PropertySettingCmd) {
					PropertySettingCmd propCmd = (PropertySettingCmd) obj;
					sendPropertySetingCmd(propCmd);
				}
				break;
			}
			case MSG_SEND_RT_START_STOP: {
				Misc.i(TAG, "MSG_SEND_RT_START_STOP Accept...");
				Object obj = msg.obj;
				if (obj != null && obj instanceof Device) {
					// arg1 0 starts recording, 1 stops it, 2 switches the live-voice task mode to
					// arg2.
					if (msg.arg1 == 0) {
						sendRtSSCmd((Device) obj, true);
					} else if (msg.arg1 == 1) {
						sendRtSSCmd((Device) obj, false);
					} else if (msg.arg1 == 2) {
						sendSwitchRtVoiceTaskMode((Device) obj, msg.arg2);
					}
				}
				break;
			}
			case MSG_SEND_RT_VOICE_START_PLAY: {
				Misc.i(TAG, "MSG_SEND_RT_VOICE_START_PLAY Accept...");
				Object obj = msg.obj;
				if (obj == null) {
					return;
				} else if (obj instanceof RtOnLineScrPlayCmd) {
					RtOnLineScrPlayCmd cmd = (RtOnLineScrPlayCmd) obj;
					sendRtVoiceStartPlaying(cmd);
				} else if (obj instanceof Device) {
					if (msg.arg1 == 1) {
						sendRtVoiceStopPlaying((Device) obj);
					}
				}
				break;
			}
			case MSG_SEND_LINE_CONTROL_CMD: {
				Object obj = msg.obj;
				if (obj != null && obj instanceof Device) {
					Device dev1 = (Device) obj;
					// arg1 0 sends line-in with pause false, 1 with pause true, 2 switches the
					// task mode to arg2.
					if (msg.arg1 == 0) {
						sendLineInCommand(dev1, false);
					} else if (1 == msg.arg1) {
						sendLineInCommand(dev1, true);
					} else if (2 == msg.arg1) {
						sendSwitchLineInTaskMode(dev1, msg.arg2);
					}
				}
				break;
			}
			case MSG_SEND_TASK_SWITCh_CMD: {
				Object obj = msg.obj;
				int taskMode = msg.arg1;
				if (obj != null && obj instanceof Device) {
					Device dev1 = (Device) obj;
					sendSwitchLineInTaskMode(dev1, taskMode);
				}
				break;
			}
			case MSG_SEND_TIMER_ENABLE_DISABLE: {
				Misc.i(TAG, "MSG_SEND_TIMER_ENABLE_DISABLE  Accept.");
				Object obj = msg.obj;
				if (obj != null && obj instanceof TimerEnableDisableCmd) {
					TimerEnableDisableCmd cmd = (TimerEnableDisableCmd) obj;
					sendTimerDisableEnableCmd(cmd.getPlayer(), cmd);
				}
				break;
			}
			
			case MSG_SEND_FM_SEARCH_PLAY_CMD: {
				Object obj = msg.obj;
				if (obj != null && obj instanceof Device) {
					Device dev1 = (Device) obj;
					sendFmSearchPlayCmd(dev1, msg.arg1, msg.arg2);
				}
				break;
			}
			case MSG_SEND_EVENT_NOTICE_CMD: {
				Object obj = msg.obj;
				// The service's own task handler is fetched through DeviceManager so the pause and
				// play commands below are queued as separate messages behind this one.
				Handler mHbmsServiceHandler = DeviceManager.getHbmshService().getHbmsServiceTaskHandler();
				if (obj != null && obj instanceof EventNoticeCmd) {
					EventNoticeCmd cmd = (EventNoticeCmd) obj;
					sendEventNoticeCmd(cmd);
				}
				// STOP_PLAY pauses every player whose stored status is playing and marks it
				// paused. It keeps curPlayingDevs as the list of those players, so RESTART_PLAY
				// can resume exactly them.
				if (obj.equals("STOP_PLAY")) {
					PlayingMode palyMode = new PlayingMode(
							PlayingMode.PlayingAction.Pause);
					if (curDevs != null)
						curDevs.clear();
					if (curPlayingDevs != null)
						curPlayingDevs.clear();
					curDevs = DeviceManager.getAllPlayerDevice(true);
					curPlayingDevs = (curDevs == null) ? null
							: new ArrayList<Device>(curDevs);
					int j = 0;
					if (curDevs != null) {
						for (int i = 0; i < curDevs.size(); i++) {
							Log.v("lzf",
									"Stop_Player cur all player = "
											+ curDevs.get(i).getDeviceName());
							PlayingStatus curPlayingStatus = DeviceManager.curPlayingStatusMap
									.get(curDevs.get(i));
							if (curPlayingStatus.curPlayingStatus
									.equals(PlayingStatus.Status.playing)) {
								curPlayingStatus.curPlayingStatus = PlayingStatus.Status.pause;
								PlayingControlCmd cmd = new PlayingControlCmd(
										curDevs.get(i), palyMode);
								DeviceType mServiceType = curDevs.get(i)
										.getDeviceType();
								Log.v("lzf",
										"cur all player = ++ "
												+ curDevs.get(i).getDeviceName()
												+ " ++ is playing!!!");
								if (null != mHbmsServiceHandler) {
									Message.obtain(mHbmsServiceHandler,
											MSG_SEND_CMD_PLAYER_STATUS_CONTROL,
											mServiceType.ordinal(), -100, cmd)
											.sendToTarget();
								}
							} else {
								Log.v("lzf",
										"cur all player = "
												+ curDevs.get(i)
														.getDeviceName()
												+ " is pause!!!...." + j);
								// j counts devices already removed, so i - j is the current index
								// in the shrinking copy. For [A paused, B playing, C paused]: i=0
								// removes index 0 giving [B, C], j=1; i=1 keeps B; i=2 removes
								// index 1 giving [B].
								if (i - j >= 0)
									curPlayingDevs.remove(i - j);
								j++;
							}
						}
					}
					Log.v("lzf", "STOP_PLAY!!!");
				}
				// Resumes the players saved by STOP_PLAY, marking each as playing before its Play
				// command is queued.
				if (obj.equals("RESTART_PLAY")) {
					PlayingMode palyMode = new PlayingMode(
							PlayingMode.PlayingAction.Play);
					if (curPlayingDevs != null) {
						for (int i = 0; i < curPlayingDevs.size(); i++) {
							PlayingStatus curPlayingStatus = DeviceManager.curPlayingStatusMap
									.get(curPlayingDevs.get(i));
							curPlayingStatus.curPlayingStatus = PlayingStatus.Status.playing;
							Log.v("lzf",
									"Restart_Player cur all player = "
											+ curPlayingDevs.get(i)
													.getDeviceName());
							PlayingControlCmd cmd = new PlayingControlCmd(
									curPlayingDevs.get(i), palyMode);
							DeviceType mServiceType = curPlayingDevs.get(i)
									.getDeviceType();
							if (null != mHbmsServiceHandler) {
								Message.obtain(mHbmsServiceHandler,
										MSG_SEND_CMD_PLAYER_STATUS_CONTROL,
										mServiceType.ordinal(), -100, cmd)
										.sendToTarget();
							}
						}
					}
					Log.v("lzf", "restart_play ===");
				}
				break;
			}
			case MSG_SEND_MUSIC_SEARCH_CMD: {
				// Spins until the search result screen sets its finish flag, so results are never
				// sent before that screen can receive them. The service thread does nothing else
				// while it spins.
				while (MusicSearchResult.MusicSearchOcreateFinish == false) {

				}
				Object obj = msg.obj;
				if (obj != null && obj instanceof SourceSearchCmd) {
					SourceSearchCmd cmd = (SourceSearchCmd) obj;
					sendSongSearchCmd(cmd);
				}
				break;
			}
			case MSG_SEND_SOFT_RESTART: {
				Object obj = msg.obj;
				if (obj != null && obj instanceof Device) {
					Device dev1 = (Device) obj;
					setSoftRestartCmd(dev1);
				}
				break;
			}
			case MSG_SEND_SONG_DOWNLOAD: {
				Object cmdObj = msg.obj;
				if (cmdObj != null) {
					if (cmdObj instanceof MusicDownloadCmd) {
						MusicDownloadCmd musicDownloadCmd = (MusicDownloadCmd) cmdObj;
						// Tracked download with notification, queue and timeout.
						sendSongDownLoadCmd(musicDownloadCmd);	
					} else if (cmdObj instanceof MusicFileDownloadJob) {
						MusicFileDownloadJob fdJob = (MusicFileDownloadJob) cmdObj;
						dispatchFileDownloadJob(fdJob);
					}
				}
				break;
			}
			case MSG_SEND_SONG_DOWNLOAD_INQ: {
				Object obj = msg.obj;
				if (obj != null) {
					Device dev1 = (Device) obj;
					sendFileDownloadJobInqCmd(dev1);
				}
				break;
			}
			case MSG_SEND_SONG_DOWNLOAD_TIMEOUT: {
				Object obj = msg.obj;
				if (obj != null && obj instanceof MusicDownloadCmd) {
					MusicDownloadCmd downJob = (MusicDownloadCmd) obj;
					// A task that already started reading is left alone. Only tasks still waiting
					// for acceptance are failed, removed and replaced by the next task for the
					// same device.
					if (!downJob.isSongDownloadProcess()) {
						Notification notification = notificationArray.get(downJob.hashCode());
						if (notification != null) {
							notification.contentView.setProgressBar(
									R.id.song_download_progress, 100, 100, false);
							notification.contentView.setTextViewText(
									R.id.tv_progress, "download fail!");
							nm.notify(downJob.hashCode(), notification);
							synchronized (songDownLoadCmd) {
								songDownLoadCmd.remove(downJob);
							}
							MusicDownloadCmd nextDonCmd = getDownloadTask(downJob.getTargetDevice());
							if (nextDonCmd != null && !nextDonCmd.isSongDownloadProcess()) {
								setupDataStreamingChannel(nextDonCmd);
							}
						}
					}
				}
				break;
			}
			case MSG_SEND_BROADCAST_DATA: {
				Object obj = msg.obj;
				if (obj != null && obj instanceof byte[]) {
					byte[] data = (byte[]) obj;
					BroadcastByteBuffer(data);
				}
				break;
			}
			case MSG_DEVICE_DEAMON_LOOP_HAPPEN:
				// In demo mode the daemon does nothing, not even broadcast.
				if (HbmsApplication.demo) {
					return;
				}
				// When the device management screen is in front, it handles the loop itself.
				// Otherwise this service ages players: each player not seen in the cached
				// container has its lose count increased, and above 3, so on the fourth miss, it
				// is removed and the screen is told it is offline.
				if (mTopActivityHandler != null && mTopActivityHandler instanceof MainActivity.DevMngHandler) {
					mTopActivityHandler.sendEmptyMessage(MSG_DEVICE_DEAMON_LOOP_HAPPEN);
				} else {
					searchTimerRounds++;
					ArrayList<Device> catchedPlayers = DeviceManager.getAllPlayerDevice(true);
					ArrayList<Device> allPlayer = DeviceManager.getAllPlayerDevice(false);
					if (catchedPlayers != null && !catchedPlayers.isEmpty()) {
						for (int i = 0; i < allPlayer.size(); i++) {
							Device player = allPlayer.get(i);
							if (!catchedPlayers.contains(player)) {
								int index = DeviceManager.mDeviceContainer
										.indexOf(player);
								if (index > -1) {
									Device dev = DeviceManager.mDeviceContainer
											.get(index);
									dev.increasePlayerloseCount();
									if (dev.getPlayerLoseCount() > 3) {
										DeviceManager.removePlayerDevice(dev);
										if (mTopActivityHandler != null) {
											Message.obtain(mTopActivityHandler,
													MSG_CODE_PLAYER_OFFLINE, dev)
													.sendToTarget();
										}
									}
								}
							}
						}
						if (searchTimerRounds >= 3) {
							DeviceManager.mDeviceContainerCached.clear();
							searchTimerRounds = 0;
						}
					} else {
						// With no cached players at all, every known player counts as missed for
						// this round.
						for (int i = 0; i < allPlayer.size(); i++) {
							Device dev = allPlayer.get(i);
							dev.increasePlayerloseCount();
							if (dev.getPlayerLoseCount() > 3) {
								DeviceManager.removePlayerDevice(dev);
								if (mTopActivityHandler != null) {
									Message.obtain(mTopActivityHandler,
											MSG_CODE_PLAYER_OFFLINE, dev)
											.sendToTarget();
								}
							}
						}
					}
				}
				// The discovery announcement goes out on every daemon loop, whichever branch ran
				// above.
				BroadcastDeviceSearchCmd();
				break;

			}
			super.handleMessage(msg);
		}

	}

	private IMusicServerService mMusicService;
	/**
	 * Command and data ports of the local music server, defaulting to 5002 and 5003 until the
	 * service reports its own. They are volatile because the binder thread writes them and the
	 * service thread reads them for announcements.
	 */
	private volatile int mMusicserverCmdPort = 5002;
	private volatile int mMusicserverDataPort = 5003;
	private boolean isMusicServiceRegestered = false;
	private IController mController;
	/**
	 * Starts true, so the phone is announced as a music server until a start or stop call reports
	 * otherwise.
	 */
	private boolean musicServerStart = true;

	private ServiceConnection mMusicServiceConnection = new ServiceConnection() {

		// Drops the callback and clears the registered flag when the music service goes away.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (mMusicService != null) {
				try {
					mMusicService.unregisterCallback(mMusicServiceCallback);
					mMusicServiceCallback = null;
					isMusicServiceRegestered = false;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The callback is registered right after binding; the registered flag is set only if
			// that remote call succeeds.
			mMusicService = IMusicServerService.Stub.asInterface(service);
			try {
				mMusicService.registerCallback(mMusicServiceCallback);
				isMusicServiceRegestered = true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Calls from the music server service arrive here on binder threads. It asks about known
	 * devices and their ports, and reports its own ports and broadcast data.
	 */
	private IMusicServiceCallback mMusicServiceCallback = new IMusicServiceCallback.Stub() {

		@Override
		public boolean isThatDevice(String ip, int deviceType) throws RemoteException {
			DeviceType devType = DeviceType.getDeviceTypeByType(deviceType);
			Device dev = DeviceManager.getDeviceByIp(ip, devType);
			if (dev!=null) {
				return true;
			}
			return false;
		}

		@Override
		public void CmdAndDataMonitorPortChanged(int mCmdMonPort,
				int mDatMonPort) throws RemoteException {
			// Builds the local music server device from the new ports and registers it. It also
			// runs the found-device task for it and for a controller device at the same IP. The
			// ports are persisted under "src_cmd_port" and "src_data_port".
			mMusicserverCmdPort = mCmdMonPort;
			mMusicserverDataPort = mDatMonPort;
			localMusicDevice = new Device(getLocalDeviceMacAddress(), "",
					Tools.getLocalHostIp(), DeviceType.MusicServer);
			localMusicDevice.setTcpCmdPort(mMusicserverCmdPort);
			localMusicDevice.setTcpDataPort(mMusicserverDataPort);
			localMusicDevice.setHaveDirInfo(true);
			Log.v("localMusicDevice", "localMusicDevice = "
					+ localMusicDevice);
			Device test=DeviceManager.AddDevice(localMusicDevice);
			Log.v("localMusicDevice", "localMusicDevice device = "
					+ test);
			DeviceManager.dealWithDeviceFoundTask(localMusicDevice);
			DeviceManager.dealWithDeviceFoundTask(new Device(getLocalDeviceMacAddress(), "",
					Tools.getLocalHostIp(), DeviceType.Controller));
			SharedPreferences shared_prefs = getSharedPreferences(
					"msv_miscinfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = shared_prefs.edit();
			edit.putInt("src_cmd_port", mMusicserverCmdPort);
			edit.putInt("src_data_port", mMusicserverDataPort);
			edit.commit();
			shared_prefs = getSharedPreferences("msv_miscinfo",
					Context.MODE_PRIVATE);
			Misc.d("MusicService", "cmdPort=" + mMusicserverCmdPort
					+ "dataPort=" + mMusicserverDataPort);
		}

		@Override
		public void BroadcastMusicServerData(byte[] data) throws RemoteException {
			// Runs the broadcast on the binder thread; it waits on the service lock if an
			// announcement is in progress.
			BroadcastByteBuffer(data);
		}

		@Override
		public int getDeviceTcpCmdPort(String deviceMac, int deviceType)
				throws RemoteException {
			// Returns -1 for an empty MAC, a negative type or an unknown device; the port lookups
			// below follow the same rule.
			int port = -1;
			if (deviceMac != null && !TextUtils.isEmpty(deviceMac)
					&& deviceType >= 0) {
				DeviceType devType = DeviceType.getDeviceTypeByType(deviceType);
				Device svrDevice = DeviceManager
						.getDeviceByID(deviceMac, devType);
				if (svrDevice != null) {
					port = svrDevice.getTcpCmdPort();
				}
			}
			return port;
		}

		@Override
		public String getDeviceIp(String deviceMac, int deviceType)
				throws RemoteException {
			// Returns null instead of -1 when the device is unknown.
			String deviceIp = null;
			if (deviceMac != null && !TextUtils.isEmpty(deviceMac)
					&& deviceType >= 0) {
				DeviceType devType = DeviceType.getDeviceTypeByType(deviceType);
				Device svrDevice = DeviceManager
						.getDeviceByID(deviceMac, devType);
				if (svrDevice != null) {
					deviceIp = svrDevice.getDeviceIp();
				}
			}
			return deviceIp;
		}

		@Override
		public int getDeviceTcpDataPort(String deviceMac, int deviceType)
				throws RemoteException {
			int port = -1;
			if (deviceMac != null && !TextUtils.isEmpty(deviceMac)
					&& deviceType >= 0) {
				DeviceType devType = DeviceType.getDeviceTypeByType(deviceType);
				Device svrDevice = DeviceManager
						.getDeviceByID(deviceMac, devType);
				if (svrDevice != null) {
					port = svrDevice.getTcpDataPort();
				}
			}
			return port;
		}

		@Override
		public int getDeviceTcpDownloadPort(String deviceMac, int deviceType)
				throws RemoteException {
			int port = -1;
			if (deviceMac != null && !TextUtils.isEmpty(deviceMac)
					&& deviceType >= 0) {
				DeviceType devType = DeviceType.getDeviceTypeByType(deviceType);
				Device svrDevice = DeviceManager
						.getDeviceByID(deviceMac, devType);
				if (svrDevice != null) {
					port = svrDevice.getTcpDownloadDataPort();
				}
			}
			return port;
		}

		@Override
		public String getSongName(String deviceMac, long songId)
				throws RemoteException {
			// Builds "name.extension" from the song database row, with the extension taken from
			// the song ID. Returns null for an empty MAC or an unknown song.
			String songFileName = null;
			if (!TextUtils.isEmpty(deviceMac)) {
				Song song = DatabaseTools.getSongFromDataBase(
						mHbmsApp, deviceMac, songId);
				if (song != null) {
					songFileName = new StringBuilder(String.valueOf(song.getSongName()))
							.append(".").append(Tools.getSongFormatExtention(songId)).toString();
				}
			}
			return songFileName;
		}
	};

	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		// On focus gain the media button receiver is registered again. On permanent loss it is
		// removed and focus is abandoned, so buttons then go to the app that took focus. Transient
		// losses change nothing.
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				mAudioManager.registerMediaButtonEventReceiver(receiverComponent);
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				mAudioManager.unregisterMediaButtonEventReceiver(receiverComponent);
				mAudioManager.abandonAudioFocus(afChangeListener);
			}
		};
	};
	
	/**
	 * Created in onCreate; paused while a screen is shown and resumed when the screen turns off.
	 */
	private ShakeListener mSensorShakeListener;
	
	@Override
	public void onShake(String ori) {
		Device curDevice = DeviceManager.curDevice;
		if (curDevice!=null) {
			if (!curDevice.isLocked()||curDevice.isLockedBySelf()) {
				mSensorShakeListener.resume();
				if ("left".equals(ori) || "right".equals(ori)) {
					byte[] volB = curDevice.getPropBykey(3);
					if (volB != null && volB.length > 0) {
						// The stored property byte is read as a signed Java byte, so this uses
						// values 0..100 as stored.
						int currentVolue = volB[0];
						if ("left".equals(ori)) {
							if (currentVolue >= 10) {
								currentVolue = currentVolue - 10;
							} else {
								currentVolue = 0;
							}
						} else if ("right".equals(ori)) {
							currentVolue = currentVolue + 10;
							if (currentVolue > 100) {
								currentVolue = 100;
							}
						}

						byte[] propBuffer = new byte[1];
						LittleEndianUtils.ubyteToBytes(
								currentVolue, propBuffer, 0);
						PropertySettingCmd propCmd = new PropertySettingCmd(
								curDevice, 3, propBuffer);
						if (mServiceThreadHandler != null) {
							Message.obtain(mServiceThreadHandler,
									HbmsService.MSG_SEND_PROPERY_SET_CMD,
									curDevice.getDeviceType().ordinal(),
									-100, propCmd).sendToTarget();
							// The new value is stored locally right away, so the next shake starts
							// from it without waiting for the device to report back.
							curDevice.putProp(3, propBuffer);
						}
					}

				} else if ("down".equals(ori)) {
					PlayingMode palyMode = new PlayingMode(
							PlayingMode.PlayingAction.Next);
					PlayingControlCmd cmd = new PlayingControlCmd(curDevice,
							palyMode);
					if (curDevice.isCoordinatorDevice()) {
						cmd.setGroupID(DeviceManager.curGroupID);
					}
					if (null != mServiceThreadHandler) {
						Message.obtain(mServiceThreadHandler,
								MSG_SEND_CMD_PLAYER_STATUS_CONTROL,
								curDevice.getDeviceType().ordinal(), -100, cmd)
								.sendToTarget();
					}
				} else if ("up".equals(ori)) {
					PlayingMode palyMode = new PlayingMode(
							PlayingMode.PlayingAction.Previous);
					PlayingControlCmd cmd = new PlayingControlCmd(curDevice,
							palyMode);
					if (curDevice.isCoordinatorDevice()) {
						cmd.setGroupID(DeviceManager.curGroupID);
					}
					if (null != mServiceThreadHandler) {
						Message.obtain(mServiceThreadHandler,
								MSG_SEND_CMD_PLAYER_STATUS_CONTROL,
								curDevice.getDeviceType().ordinal(), -100, cmd)
								.sendToTarget();
					}
				}
			}
		} else {
			mSensorShakeListener.pause();
		}
	}
	
	/**
	 * Returned by onBind; screens call getService to reach this instance directly.
	 */
	public class HbmsServiceBinder extends Binder {
		public HbmsService getService() {
			return HbmsService.this;
		}
	}

	private BroadcastReceiver mHbmsBroadcastReceive = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Misc.d("IntentRecever", "HbmsService:" + intent.getAction());
			if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
				resumeShakeListenerSensor();
			}
			if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
				// Pauses the sensor on screen-on unless HbmsApplication.mUIMissed is set.
				if (!HbmsApplication.mUIMissed) {
					pauseShakeListenerSensor();
				}
			}
		}
	};
	
	@Override
	public void onSystemRingeVolumeChanged(int volume,int streamingType) {
		Device curDevice = DeviceManager.curDevice;
		if (curDevice==null) {
			Misc.d("volume", "no current device.");
			return;
		}
		if (!curDevice.isLocked()||curDevice.isLockedBySelf()) {

			float volumeBase=15;
			if (streamingType==AudioManager.STREAM_MUSIC) {
				Log.v("lzf", "Max volume = ");
				volumeBase = 15f;
			}
			int currentVolue = (int) ((volume / volumeBase) * 100);

			byte[] propBuffer = new byte[1];
			LittleEndianUtils.ubyteToBytes(
					currentVolue, propBuffer, 0);
			PropertySettingCmd propCmd = new PropertySettingCmd(
					curDevice, 3, propBuffer);
			Log.v("lzf","currentVolue = "+currentVolue);
			if (mServiceThreadHandler != null) {
				Message.obtain(mServiceThreadHandler,
						HbmsService.MSG_SEND_PROPERY_SET_CMD,
						curDevice.getDeviceType().ordinal(),
						-100, propCmd).sendToTarget();
				curDevice.putProp(3, propBuffer);
			}
		}
	}

}
