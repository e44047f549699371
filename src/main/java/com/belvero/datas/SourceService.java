package com.belvero.datas;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.format.Time;
import android.util.Log;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.misc.IMusicServerService;
import com.elsaDex.misc.IMusicServiceCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

public class SourceService extends Service {

	public class SvrDevice {
		public String deviceIp;
		public String deviceMac;
		public int tcpCmdPort;
		public int tcpDataPort;
		public int tcpDownloadport;
		public byte deviceType;
		public ISocket mTcpCmdChannel;
		public ISocket mTcpDataChannel;
		public String strFrame = null;

		@Override
		public boolean equals(Object o) {
			if (o != null && o instanceof SvrDevice) {
				SvrDevice e = (SvrDevice) o;
				// Two devices count as equal whenever their hash codes match, so any two entries
				// with the same weighted sum compare equal even if their fields differ.
				return hashCode() == e.hashCode();
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Requires deviceMac and deviceIp to be non-null. The weighted sum may overflow int
			// and wrap, which is harmless for hashing.
			return this.deviceMac.hashCode() * 3 + this.deviceIp.hashCode() * 7
					+ this.deviceType * 9 + this.tcpCmdPort * 11
					+ this.tcpDataPort * 13 + this.tcpDownloadport * 15;
		}
	}

	public static final String ACTION_LOGIN = "Login";
	public static final String ACTION_StartupReceiver = "StartupReceiver";
	private static final int BIT0 = 1;
	private static final int BIT1 = 2;
	private static final int BIT2 = 4;
	private static final int BIT3 = 8;
	private static final int Discover_TIME_INTERAL = 10000;
	private static final int MAX_FRAME_LENTH = 20 * 1024;
	private static final int SONG_DOWNLOAD_ID = -251;
	private static final int SONG_PLAYING_ID = -250;
	private static final int SONG_RECORD_ID = -252;
	public static SourceService gSourceService;
	public static Application mApp;
	public static Handler mHandler1multicastUdp;

	private static final int multicastUdp_local_port = 4999;
	private static boolean firstRefreshData = true;
	public static int cmdTcpServer_port = 5002;
	public static int streamTcpServer_port = 5003;
	public static int mp3SendCount = 0;
	private static String sourceDeviceName = "Android AudioSource";
	public static boolean mIsServiceStart = false;
	private static byte[] mSourceName = null;
	private static byte[] mSourceRoom = null;
	public static int mSourceIndex = 0;
	public static boolean mSourcePowernOnOff = true;
	public static String serverIp = null;
	public static String localWifiMac = null;
	public static HashMap mPlayTaskMap = new HashMap();

	public Context mContext;
	private Handler mHandler2CmdTcp;
	private Looper mServiceLooper;
	private Handler3 mSocketToAudioSourceHandler;
	private HandlerThread mSourceThread;
	WifiInfo mWifiInfo;
	WifiManager mWifiManager;

	private boolean mOnBind = false;

	byte[] mbyteCmdSendbuffer = new byte[MAX_FRAME_LENTH];
	private ISocket mSocket1multicastUdp = null;
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	private SSocket mSocket2cmdTcpServer = null;
	private SSocket mSocket3streamTcpServer = null;
	private Executor sendExecutor = null;
	private String model = null;
	private ArrayList<FileDownloadJob> fileDownloadJobs = new ArrayList();
	private ArrayList<SvrDevice> svrDevicesMetaS = new ArrayList();
	private String dhcp_gateway = null;
	private String wifi_gateway = null;
	private ConnectivityManager mConnectivityManager = null;
	public byte[] sendbuffer = null;
	private MediaPlayer mMediaPlayer = null;

	private final RemoteCallbackList<IMusicServiceCallback> musicServerCallback = new RemoteCallbackList();

	private Binder mMusicServiceBinder = new IMusicServerService.Stub() {
		@Override
		public void unregisterCallback(IMusicServiceCallback cb)
				throws RemoteException {
			SourceService.this.musicServerCallback.unregister(cb);
		}

		@Override
		public void registerCallback(IMusicServiceCallback cb)
				throws RemoteException {
			SourceService.this.musicServerCallback.register(cb);
		}

		@Override
		public boolean startStopMusicServer(boolean ret) throws RemoteException {
			Log.d("IPC", "startStopMusicServer:" + ret);
			return SourceService.this.setSourcePowerOnOff(ret);
		}

		@Override
		public void refreshLocalMusicSource() throws RemoteException {
			// The handler exists only after the first onStartCommand, so a client that binds
			// before the service is started gets no refresh.
			if (SourceService.mHandler1multicastUdp != null) {
				SourceService.mHandler1multicastUdp
						.sendEmptyMessage(32770);
			}
		}
	};

	@Override
	public void onCreate() {
		// Static handle to the running instance, set before any start command arrives.
		gSourceService = this;
		mContext = this;
		Log.v("fanfan", "Product Model: " + android.os.Build.MODEL + ","
				+ android.os.Build.VERSION.SDK + ","
				+ android.os.Build.VERSION.RELEASE);
		model = android.os.Build.MODEL;

		String room = "room1";
		try {
			mSourceName = model.getBytes("utf-8");
			mSourceRoom = room.getBytes("utf-8");
			Log.v("fanfan",
					"service onCreate threadId=" + Thread.currentThread().getId() +" " +  new String(mSourceName,"utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.v("lzf", "sourceService onStartCommand");
	
		HbmsApplication.MUSIC_SERVER_PID = android.os.Process.myPid();
		// MODE_MULTI_PROCESS lets other processes read the PID stored here.
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"msv_miscinfo", Context.MODE_PRIVATE
						| Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putInt("music_server_pid",HbmsApplication.MUSIC_SERVER_PID);
		editor.commit();
		Bundle b = null;
		String action = null;
		if (intent != null) {
			b = intent.getExtras();
		}
		if (b != null) {
			action = b.getString("Action");
		}
		Notification notification = new Notification();
		startForeground(1, notification);

		Log.v("fanfan", "onStartCommand flags=" + flags + " startId=" + startId
				+ " action=" + action + " mIsServiceStart=" + mIsServiceStart
				+ " intent=" + intent);

		Log.v("lzf", "getSharedPreferences IsServiceStart="+mIsServiceStart);
		// mIsServiceStart is static and is reset only in onDestroy. The first start builds the
		// worker thread and posts 32769. Later starts post 32770, but only when the extras carry
		// Action "StartupReceiver".
		if (!mIsServiceStart) { 
			Log.v("lzf", "mIsServiceStart == false");

			if (mSourceThread == null) {
				Log.v("fanfan", "mainthread=" + Thread.currentThread().getId());
				// Priority 10 is the background thread priority of android.os.Process. start()
				// must come before getLooper(), which blocks until the thread's looper exists.
				this.mSourceThread = new HandlerThread("SourceService", 10);
				mSourceThread.start();

				this.mServiceLooper = mSourceThread.getLooper();
				this.mHandler1multicastUdp = new Handler1(this.mServiceLooper);
			}

			this.mHandler1multicastUdp
					.sendEmptyMessage(32769);

			mIsServiceStart = true;
		} else if ((action != null) && (action.equals("StartupReceiver"))) {
			this.mHandler1multicastUdp
					.sendEmptyMessage(32770);
		}
		this.mApp = getApplication();

		// After the process is killed, the system restarts the service and redelivers the last
		// intent. The intent can also be null, which is handled above.
		return START_REDELIVER_INTENT;

	}

	public IBinder onBind(Intent intent) {
		Log.v("fanfan", "Service onBind");
		this.mOnBind = true;
		return this.mMusicServiceBinder;
	}

	public void onStart(Intent intent, int startid) {
		Log.v("fanfan", "onStart");
	}

	public void onLowMemory() {
		Log.v("fanfan", "系统内存不足 onLowMemory");
	}

	public void onDestroy() {
		Log.v("fanfan", "Service onDestroy !!");
		super.onDestroy();
		this.musicServerCallback.kill();

		SharedPreferences setting;
		// Mode 4 is MODE_MULTI_PROCESS, so other processes see ServiceStart as false.
		setting = getSharedPreferences("setting", 4);
		mIsServiceStart = false;
		SharedPreferences.Editor localEditor2 = setting.edit();
		localEditor2.putBoolean("ServiceStart", mIsServiceStart);
		localEditor2.commit();
		
		IAudioRecord iaudiorecord =new IAudioRecord();
		iaudiorecord.stopRecord();

		stopForeground(true);

		if ((this.mSocket1multicastUdp != null)) {
			cancelDiscoverTimer();
			this.mSocket1multicastUdp.closeSocket();

		}

		if ((this.mSocket2cmdTcpServer != null)) {
			// Each server's run flag is cleared before its receive thread is interrupted, so the
			// thread exits when it wakes.
			this.mSocket2cmdTcpServer.runflag = false;
			if (this.mSocket2cmdTcpServer.m_SReceivedThread != null) {
				this.mSocket2cmdTcpServer.m_SReceivedThread.interrupt();
			}
		}

		if (this.mSocket3streamTcpServer != null) {
			this.mSocket3streamTcpServer.runflag = false;
			if (this.mSocket3streamTcpServer.m_SReceivedThread != null) {
				this.mSocket3streamTcpServer.m_SReceivedThread.interrupt();
			}
			mp3SendCount = 0;
		}

		this.model.equals("Nexus S");

		if (mContext != null) {
			ActivityManager activitymanger = (ActivityManager) this.mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			String packageName = this.mContext.getPackageName();
			activitymanger.restartPackage(packageName);
		} else {
			System.exit(0);
		}
	}


	/* 保存异常信息到文件 */
	public static String saveExceptionInfoToFile(Throwable ex) {
		String fullPath = null;
		try {

			Properties deviceCrashInfo = new Properties();
			Writer info = new StringWriter();
			PrintWriter printWriter = new PrintWriter(info);
			ex.printStackTrace(printWriter);
			Throwable cause = ex.getCause();
			while (cause != null) {
				cause.printStackTrace(printWriter);
				cause = cause.getCause();
			}
			String result = info.toString();
			printWriter.close();
			String exceptionMessage = ex.getLocalizedMessage();
			if (exceptionMessage == null) {
				exceptionMessage = "null";
			}

			deviceCrashInfo.put("EXEPTION", exceptionMessage);
			deviceCrashInfo.put("STACK_TRACE", result);

			// Time.month is zero-based and no field is zero-padded, so file names do not sort by
			// time.
			final Time time = new Time("GMT+8");
			time.setToNow();
			StringBuffer s = new StringBuffer();
			s.append(time.year);
			s.append("-");
			s.append(time.month);
			s.append("-");
			s.append(time.monthDay);
			s.append("-");
			s.append(time.hour);
			s.append("-");
			s.append(time.minute);
			s.append("-");
			s.append(time.second);
			String filePath = "/mnt/sdcard/hbms";
			File fp = new File(filePath);
			if (!fp.exists()) {
				fp.mkdirs();
			}
			fullPath = filePath + "/exception-" + s.toString() + ".txt";
			FileOutputStream trace = new FileOutputStream(new File(fullPath));
			deviceCrashInfo.store(trace, "");
			trace.flush();
			trace.close();
			// Returns the report path, or null if any step fails.
			return fullPath;

		} catch (Exception e) {
			Log.e("fanfan",
					"saveExceptionInfoToFile:an error occured while writing report file...",
					e);
		}
		return null;
	}

	public void helpSendBroadcast(byte[] arg) {
		int clientsNumber = 0;
		// Null or empty payloads are not broadcast.
		if (arg == null || arg.length == 0)
			return;
		// RemoteCallbackList allows only one broadcast at a time, and every beginBroadcast needs a
		// matching finishBroadcast. Locking serialises callers on different threads. A
		// RemoteException from one client is ignored so the others still get the data, because the
		// list drops dead binders by itself.
		synchronized (this.musicServerCallback) {
			clientsNumber = this.musicServerCallback.beginBroadcast();
			for (int i = 0; i < clientsNumber; ++i)
				try {
					this.musicServerCallback.getBroadcastItem(i)
							.BroadcastMusicServerData(arg);
				} catch (RemoteException localRemoteException) {
				}
			this.musicServerCallback.finishBroadcast();
		}
	}

	public void helpDeclarePort(int cmdport, int streamport) {
		int clientsNumber = 0;
		synchronized (this.musicServerCallback) {
			clientsNumber = this.musicServerCallback.beginBroadcast();
			for (int i = 0; i < clientsNumber; ++i)
				try {
					this.musicServerCallback.getBroadcastItem(i)
							.CmdAndDataMonitorPortChanged(cmdport, streamport);

				} catch (RemoteException localRemoteException) {
				}
			this.musicServerCallback.finishBroadcast();
		}
	}

	public boolean setSourcePowerOnOff(boolean isOnOff) {
		boolean rst = true;
		Log.v("fanfan", "setSourcePowerOnOff isOnOff=" + isOnOff);
		// Acts only when the state changes. The flag is updated before the handler check, so it
		// stays true even when false is returned.
		if (mSourcePowernOnOff != isOnOff) {
			mSourcePowernOnOff = isOnOff;
			if (mSourcePowernOnOff) { // 上电
				if (mHandler2CmdTcp == null) {
					rst = false;
				} else {
					// One 33028 message is posted per port: first the command port, then the
					// stream port.
					Message localMessage1 = this.mHandler2CmdTcp
							.obtainMessage();
					localMessage1.what = 33028;
					localMessage1.arg1 = cmdTcpServer_port;
					this.mHandler2CmdTcp.sendMessage(localMessage1);

					localMessage1 = this.mHandler2CmdTcp.obtainMessage();
					localMessage1.what = 33028;
					localMessage1.arg1 = streamTcpServer_port;
					this.mHandler2CmdTcp.sendMessage(localMessage1);
				}
			} else { // 断电
				Log.v("fanfan", "mSocket2cmdTcpServer=" + (mSocket2cmdTcpServer != null)
						+ " mSocket3streamTcpServer=" + (mSocket3streamTcpServer != null));
				if (mSocket2cmdTcpServer != null) {
					mSocket2cmdTcpServer.closeServer();
				}
				// References are cleared whether or not a server existed, so power-off can run
				// repeatedly.
				mSocket2cmdTcpServer = null;
				if (mSocket3streamTcpServer != null) {
					mSocket3streamTcpServer.closeServer();
				}
				mSocket3streamTcpServer = null;
			}
		}
		return rst;
	}

	public static void getLocalHostIp() {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			// Every non-loopback IPv4 address overwrites serverIp, so the last one enumerated
			// wins. If there is none, the previous value stays.
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				Log.v("fanfan", "" + intf);
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress instanceof Inet4Address) {
							serverIp = new String(inetAddress.getHostAddress()
									.toString());
							Log.v("fanfan", "serverIp=" + serverIp);
						}
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		Log.v("fanfan", "NetworkInterface serverIp=" + serverIp);
	}

	private String intToIp(int i) {

		String str = null;
		byte[] ipadd = new byte[4];

		// The lowest byte goes first. For example, 0x04030201 gives bytes 01 02 03 04. The cast to
		// byte discards the sign extension from the final shift.
		ipadd[0] = (byte) (i & 0xFF);
		ipadd[1] = (byte) ((i & 0xFF00) >> 8);
		ipadd[2] = (byte) ((i & 0xFF0000) >> 16);
		ipadd[3] = (byte) ((i & 0xFF000000) >> 24);

		str = Util.Byte2HexString(ipadd, 0, 4);

		return str;
	}

	public void getWifiInfo() {
		try {
			mWifiManager = (WifiManager) this.mContext
					.getSystemService(Context.WIFI_SERVICE);
			mWifiInfo = mWifiManager.getConnectionInfo();
			String mac = mWifiInfo.getMacAddress();

			if (mWifiInfo != null && mac != null) {
				Log.v("fanfan", "getWifiInfo=" + mac);
				char[] chMac = new char[6];
				// Splits the "xx:xx:xx:xx:xx:xx" form into 6 hex pairs. Each value 0..255 is
				// stored as one char, so localWifiMac holds raw bytes, not readable text.
				String[] s = mac.split(":");
				chMac[0] = (char) Integer.valueOf(s[0], 16).intValue();
				chMac[1] = (char) Integer.valueOf(s[1], 16).intValue();
				chMac[2] = (char) Integer.valueOf(s[2], 16).intValue();
				chMac[3] = (char) Integer.valueOf(s[3], 16).intValue();
				chMac[4] = (char) Integer.valueOf(s[4], 16).intValue();
				chMac[5] = (char) Integer.valueOf(s[5], 16).intValue();
				this.localWifiMac = new String(chMac, 0, 6);
			}
			Log.v("fanfan", "mWifiInfo BSSID:" + mWifiInfo.getBSSID());
			Log.v("fanfan",
					"ip=" + Integer.toHexString(mWifiInfo.getIpAddress()));
			Log.v("fanfan", "mac=" + mac);
			Log.v("fanfan", "SSID=" + mWifiInfo.getSSID());
			Log.v("fanfan", "NetworkId" + mWifiInfo.getNetworkId());
			Log.v("fanfan",
					"getWifiInfo localWifiMac="
							+ (this.localWifiMac != null ? Util
									.String2HexString(this.localWifiMac)
									: "null"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getDeviceMacByIp(String ip) {
		byte[] mac = null;
		NetworkInterface ne = null;
		if (ip != null) {
			try {
				InetAddress localAddr = InetAddress.getByName(ip);
				ne = NetworkInterface.getByInetAddress(localAddr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			int sdkvalue = Integer.valueOf(android.os.Build.VERSION.SDK, 10);
			Log.v("fanfan", "sdkvalue=" + sdkvalue);
			if (ne != null) {
				// The hardware address is read only when the SDK level is 10 or higher. Below
				// that, or when no interface matches the IP, the MAC falls back to Wi-Fi info.
				if (sdkvalue >= 10) {
					mac = ne.getHardwareAddress();
				}
			}
			SharedPreferences settings = getSharedPreferences("setting",
					MODE_MULTI_PROCESS);
			
			
			String macInPreferences = settings.getString("HbmsServerMac", null);
			Log.v("fanfan", "macInPreferences:"
					+ (macInPreferences != null ? macInPreferences : "null"));

			if (mac != null) {
				// ISO-8859-1 maps each byte 0..255 to one char, so the 6 hardware-address bytes
				// become a 6-char string in the same raw form that getWifiInfo produces.
				this.localWifiMac = new String(mac, "ISO-8859-1");
			} else {
				getWifiInfo();
			}

			if (localWifiMac != null) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("HbmsServerMac",
						Util.String2HexString(this.localWifiMac));
				editor.commit();
				Log.v("fanfan",
						"使用成功Ip mac:"
								+ Util.String2HexString(this.localWifiMac));

			} else if (macInPreferences != null) {
				char[] chMac = new char[6];
				// The stored value is read by splitting on commas, so it must be six
				// comma-separated hex pairs. Fewer pairs throw, and the outer catch absorbs the
				// error.
				String[] s = macInPreferences.split(",");
				chMac[0] = (char) Integer.valueOf(s[0], 16).intValue();
				chMac[1] = (char) Integer.valueOf(s[1], 16).intValue();
				chMac[2] = (char) Integer.valueOf(s[2], 16).intValue();
				chMac[3] = (char) Integer.valueOf(s[3], 16).intValue();
				chMac[4] = (char) Integer.valueOf(s[4], 16).intValue();
				chMac[5] = (char) Integer.valueOf(s[5], 16).intValue();
				this.localWifiMac = new String(chMac);
				Log.v("fanfan",
						"使用记忆mac:"
								+ Util.String2HexString(this.localWifiMac));
			} else {
				// No MAC available: derive a pseudo MAC from the current time
				Date now = new Date();
				char[] tempMac = new char[6];
				// Each char holds one value: the year minus 1900 masked to 8 bits, the month
				// (0-11), the day of week (0-6), then hours, minutes and seconds. The result is
				// saved so later runs reuse it instead of making a new one.
				tempMac[0] = (char) (now.getYear() & 0xff);
				Log.v("fanfan", "temp[0]=" + (int) tempMac[0] + "  now.getYear()="
						+ now.getYear());

				tempMac[1] = (char) now.getMonth();

				tempMac[2] = (char) now.getDay();

				tempMac[3] = (char) now.getHours();

				tempMac[4] = (char) now.getMinutes();

				tempMac[5] = (char) now.getSeconds();
				this.localWifiMac = new String(tempMac);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("HbmsServerMac",
						Util.String2HexString(this.localWifiMac));
				editor.commit();

				Log.v("fanfan",
						"使用时间mac:" + Util.String2HexString(this.localWifiMac));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.v("fanfan",
				"localWifiMac=" + Util.String2HexString(this.localWifiMac));
	}

	public void SendMsg_to_MainThread(byte msgId, String content) {
		// mHandler2CmdTcp must already be set. The byte msgId becomes the message's what.
		Message localMessage1 = this.mHandler2CmdTcp.obtainMessage();
		localMessage1.what = msgId;
		localMessage1.obj = content;
		this.mHandler2CmdTcp.sendMessage(localMessage1);
	}
}
