package com.belvero.datas;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.misc.IMusicServerService;
import com.elsaDex.misc.IMusicServiceCallback;
import com.elsaDex.utils.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

import junit.framework.Assert;
import org.json.JSONStringer;

public class SourceService extends Service {

	/**
	 * A remote source device that songs are downloaded from. getSvrDeviceByID fills it in from the
	 * answers of the bound callbacks and keeps it in svrDevicesMetaS, so its command channel
	 * survives between lookups. dispatchFileDownloadJob creates mTcpCmdChannel; the data channel
	 * of each download is stored on its FileDownloadJob.
	 */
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
				// Two devices count as equal when their hash values match. Lookups such as
				// contains and indexOf on svrDevicesMetaS and fileDownloadJobs therefore go by
				// MAC, IP, type and ports only; the channel fields and strFrame play no part.
				return hashCode() == e.hashCode();
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Needs deviceMac and deviceIp to be non-null, or the call throws
			// NullPointerException; getSvrDeviceByID sets both before any lookup. The weighted sum
			// may wrap around in int arithmetic.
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
	/**
	 * Size of the shared send buffer: 20 × 1024 = 20480 bytes. Every reply frame built in
	 * mbyteCmdSendbuffer must fit in it, which is why the JSON list sender checks pos +
	 * listInfo.length before copying.
	 */
	private static final int MAX_FRAME_LENTH = 20 * 1024;
	private static final int SONG_DOWNLOAD_ID = -251;
	private static final int SONG_PLAYING_ID = -250;
	private static final int SONG_RECORD_ID = -252;
	/**
	 * Set in onCreate and read by the static SendMsgToService, which posts through this instance's
	 * command handler; calls made before onCreate find it null.
	 */
	public static SourceService gSourceService;
	public static Application mApp;
	/**
	 * Static, so that the binder, the discovery timer and MediaScannerNotifier, a static nested
	 * class, can all post to it. It is assigned in the first onStartCommand and runs on the
	 * service HandlerThread's looper.
	 */
	public static Handler mHandler1multicastUdp;

	/**
	 * Local port for the discovery ISocket that is built in message
	 * Util.Error_Code_Service_CreateSuccess.
	 */
	private static final int multicastUdp_local_port = 4999;
	private static boolean firstRefreshData = true;
    /**
     * The port numbers are mutable statics. Case Util.MSG_SSocket_Error_Ind compares its arg1
     * against their current values.
     */
	public static int cmdTcpServer_port = 5002;
	public static int streamTcpServer_port = 5003;
	public static int mp3SendCount = 0;
	private static String sourceDeviceName = "Android AudioSource";
	public static boolean mIsServiceStart = false;
	/**
	 * Holds the UTF-8 bytes of the device model from onCreate until an attribute-set command
	 * replaces them. getInquriyRsp sends these bytes as TLV type 1 and sends mSourceRoom as type
	 * 2.
	 */
	private static byte[] mSourceName = null;
	private static byte[] mSourceRoom = null;
	/**
	 * Sent as the first four bytes, low byte first, of the TLV type 13 value in getInquriyRsp.
	 */
	public static int mSourceIndex = 0;
	/**
	 * Starts true. setSourcePowerOnOff tears down or rebuilds the two TCP servers only when the
	 * requested value differs from this one.
	 */
	public static boolean mSourcePowernOnOff = true;
	/**
	 * Filled by getLocalHostIp; a null value after startup makes Handler1 kill the process.
	 */
	public static String serverIp = null;
	/**
	 * Six chars, each holding one MAC byte as a value from 0 to 255. sendDiscoverRsp and
	 * sendMediaChanged send nothing unless it has exactly six chars.
	 */
	public static String localWifiMac = null;

	public Context mContext;
	/**
	 * Created in Util.Error_Code_Service_CreateSuccess and replaced whenever the command server is
	 * rebuilt. It receives the events of both TCP servers. SendMsg_to_MainThread, SendMsgToService
	 * and the stream threads built in doPlayTask also post through it.
	 */
	private Handler mHandler2CmdTcp;
	private Looper mServiceLooper;
	/**
	 * Built on first need by dispatchFileDownloadJob on the same looper as the command handling,
	 * so its messages and the command messages are handled one at a time. It receives the ISocket
	 * events of command and data connections to other source devices, and the 10-second download
	 * timeouts.
	 */
	private Handler3 mSocketToAudioSourceHandler;
	private HandlerThread mSourceThread;
	WifiInfo mWifiInfo;
	WifiManager mWifiManager;

	private boolean mOnBind = false;

	/**
	 * Shared scratch buffer for outgoing frames. Each builder writes from index 0 and hands the
	 * first i bytes to Util.mallocBytesFromBytes before queuing, so two builders running on
	 * different threads would overwrite each other's bytes. sendFileDownCmd also writes this
	 * buffer straight to a socket.
	 */
	byte[] mbyteCmdSendbuffer = new byte[MAX_FRAME_LENTH];
	private ISocket mSocket1multicastUdp = null;
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	private SSocket mSocket2cmdTcpServer = null;
	private SSocket mSocket3streamTcpServer = null;
	private Executor sendExecutor = null;
	private String model = null;
	/**
	 * Download jobs in arrival order. getNextFileDownloadJob takes the first job of a device, so
	 * this order decides which song is fetched next. Lookups use equals, which for FileDownloadJob
	 * compares hash values built from the device and the song id.
	 */
	private ArrayList<FileDownloadJob> fileDownloadJobs = new ArrayList<FileDownloadJob>();
	/**
	 * Every SvrDevice resolved so far. getSvrDeviceByID returns the stored instance when an equal
	 * one exists, so its mTcpCmdChannel is reused and not lost.
	 */
	private ArrayList<SvrDevice> svrDevicesMetaS = new ArrayList<SvrDevice>();
	private String dhcp_gateway = null;
	private String wifi_gateway = null;
	private ConnectivityManager mConnectivityManager = null;
	/**
	 * Holds the array given to sendMp3FileToMultiClient; the sending thread reads it from this
	 * field when it runs.
	 */
	public byte[] sendbuffer = null;
	private MediaPlayer mMediaPlayer = null;

	/**
	 * Callbacks of bound processes. The broadcast loops lock this list because RemoteCallbackList
	 * allows only one broadcast at a time, with each beginBroadcast matched by a finishBroadcast.
	 */
	private final RemoteCallbackList<IMusicServiceCallback> musicServerCallback = new RemoteCallbackList<IMusicServiceCallback>();

	/**
	 * Calls on this binder arrive on binder threads. refreshLocalMusicSource therefore hands the
	 * work to Handler1 by message, so the refresh runs on the service looper.
	 */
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
			// Returns false only when turning the source on before the command handler exists; see
			// setSourcePowerOnOff.
			return SourceService.this.setSourcePowerOnOff(ret);
		}

		@Override
		public void refreshLocalMusicSource() throws RemoteException {
			// Does nothing until the first onStartCommand has created Handler1.
			if (SourceService.mHandler1multicastUdp != null) {
				SourceService.mHandler1multicastUdp
						.sendEmptyMessage(Util.Error_Code_Service_MEDIA_SCANNER_FINISHED);
			}
		}
	};

	@Override
	public void onCreate() {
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
	
		// The process id goes into multi-process shared preferences under music_server_pid, where
		// the app's other processes can read it.
		HbmsApplication.MUSIC_SERVER_PID = android.os.Process.myPid();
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
		// startForeground needs a notification, so an empty Notification object is passed with id
		// 1.
		Notification notification = new Notification();
		startForeground(1, notification);

		Log.v("fanfan", "onStartCommand flags=" + flags + " startId=" + startId
				+ " action=" + action + " mIsServiceStart=" + mIsServiceStart
				+ " intent=" + intent);

		Log.v("lzf", "getSharedPreferences IsServiceStart="+mIsServiceStart);
		// mIsServiceStart is static and is reset only in onDestroy. The first start builds the
		// worker thread and posts Util.Error_Code_Service_CreateSuccess. Later starts post
		// Util.Error_Code_Service_MEDIA_SCANNER_FINISHED, but only when the extras carry
		// Action "StartupReceiver".
		if (!mIsServiceStart) { 
			Log.v("lzf", "mIsServiceStart == false");

			if (mSourceThread == null) {
				Log.v("fanfan", "mainthread=" + Thread.currentThread().getId());
				this.mSourceThread = new HandlerThread("SourceService", 10);
				mSourceThread.start();

				this.mServiceLooper = mSourceThread.getLooper();
				// Assigns the static handler through this. The handler is created only once, while
				// mSourceThread is still null.
				this.mHandler1multicastUdp = new Handler1(this.mServiceLooper);
			}

			this.mHandler1multicastUdp
					.sendEmptyMessage(Util.Error_Code_Service_CreateSuccess);

			mIsServiceStart = true;
		} else if ((action != null) && (action.equals("StartupReceiver"))) {
			this.mHandler1multicastUdp
					.sendEmptyMessage(Util.Error_Code_Service_MEDIA_SCANNER_FINISHED);
		}
		// Stores the Application in a static field on every start command.
		this.mApp = getApplication();

		// START_REDELIVER_INTENT makes the system restart the service after it is killed and
		// deliver the last intent again, so the action extra is seen once more on restart.
		return START_REDELIVER_INTENT;

	}

	/**
	 * Every bind gets the same binder object.
	 */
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

	/**
	 * Tears down in this order: the callbacks are killed, the ServiceStart flag is saved as false,
	 * recording stops, the discovery timer and the UDP socket close, and both TCP server threads
	 * are told to stop. Then the package is restarted through ActivityManager, or the process
	 * exits if there is no context.
	 */
	public void onDestroy() {
		Log.v("fanfan", "Service onDestroy !!");
		super.onDestroy();
		this.musicServerCallback.kill();

		SharedPreferences setting;
		setting = getSharedPreferences("msv_miscinfo", Context.MODE_MULTI_PROCESS);
		// Resetting the static flag lets the next onStartCommand in this process run the full
		// startup again.
		mIsServiceStart = false;
		SharedPreferences.Editor editor = setting.edit();
		editor.putBoolean("ServiceStart", mIsServiceStart);
		editor.commit();
		
		IAudioRecord iaudiorecord =new IAudioRecord();
		iaudiorecord.stopRecord();

		stopForeground(true);

		if ((this.mSocket1multicastUdp != null)) {
			cancelDiscoverTimer();
			this.mSocket1multicastUdp.closeSocket();

		}

		// Each server thread is stopped by clearing runflag and interrupting its receive thread;
		// the server objects themselves stay referenced here.
		if ((this.mSocket2cmdTcpServer != null)) {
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
			// The count of recording hand-offs made by doPlayTask is reset together with the
			// stream server.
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
		// Writes the exception message and the stack traces of the exception and each cause into a
		// Properties file under /mnt/sdcard/hbms. Returns the file's path, or null if writing
		// fails; the error handlers of Handler1 and Handler2 call it.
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
			// A Properties value cannot be null, so a missing message is stored as the text null.
			if (exceptionMessage == null) {
				exceptionMessage = "null";
			}

			deviceCrashInfo.put("EXEPTION", exceptionMessage);
			deviceCrashInfo.put("STACK_TRACE", result);

			// The file name is made of the GMT+8 clock fields joined by dashes, with no zero
			// padding and with the month counted from 0, as Time keeps it. Two reports in the same
			// second get the same file name.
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
			// Properties.store escapes the values and writes a comment line and a date line before
			// them.
			deviceCrashInfo.store(trace, "");
			trace.flush();
			trace.close();
			return fullPath;

		} catch (Exception e) {
			Log.e("fanfan",
					"saveExceptionInfoToFile:an error occured while writing report file...",
					e);
		}
		return null;
	}

	/**
	 * Hands a frame to every registered callback. A null or empty array is dropped. A callback
	 * that throws RemoteException, such as one whose process died, is skipped, and the others
	 * still receive the frame.
	 */
	public void helpSendBroadcast(byte[] arg) {
		int clientsNumber = 0;
		if (arg == null || arg.length == 0)
			return;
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

	/**
	 * Tells every registered callback the command and stream ports. It is called once both servers
	 * report a successful bind, at startup and after a rebuild.
	 */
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

	/**
	 * Acts only when the requested state differs from mSourcePowernOnOff. Turning on posts one
	 * rebuild message per server to Handler2. Turning off closes both servers and sets them to
	 * null; the Handler2 cases that need a server return early while they are null. The flag is
	 * changed even when false is returned.
	 */
	public boolean setSourcePowerOnOff(boolean isOnOff) {
		boolean rst = true;
		Log.v("fanfan", "setSourcePowerOnOff isOnOff=" + isOnOff);
		if (mSourcePowernOnOff != isOnOff) {
			mSourcePowernOnOff = isOnOff;
			if (mSourcePowernOnOff) { // 上电
				if (mHandler2CmdTcp == null) {
					rst = false;
				} else {
					// One Util.MSG_SSocket_Error_Ind message is posted per port: first the command
					// port, then the stream port.
					Message msg = this.mHandler2CmdTcp
							.obtainMessage();
					msg.what = Util.MSG_SSocket_Error_Ind;
					msg.arg1 = cmdTcpServer_port;
					this.mHandler2CmdTcp.sendMessage(msg);

					msg = this.mHandler2CmdTcp.obtainMessage();
					msg.what = Util.MSG_SSocket_Error_Ind;
					msg.arg1 = streamTcpServer_port;
					// The first message replaces mHandler2CmdTcp while it rebuilds the command
					// server, so the stream server rebuilt by this second message gets the new
					// handler. Both messages run on the same looper in the order they were posted.
					this.mHandler2CmdTcp.sendMessage(msg);
				}
			} else { // 断电
				Log.v("fanfan", "mSocket2cmdTcpServer=" + (mSocket2cmdTcpServer != null)
						+ " mSocket3streamTcpServer=" + (mSocket3streamTcpServer != null));
				if (mSocket2cmdTcpServer != null) {
					mSocket2cmdTcpServer.closeServer();
				}
				mSocket2cmdTcpServer = null;
				if (mSocket3streamTcpServer != null) {
					mSocket3streamTcpServer.closeServer();
				}
				mSocket3streamTcpServer = null;
			}
		}
		return rst;
	}

	/**
	 * Picks the address the servers announce. The system property wins when set. Otherwise every
	 * interface is walked and each non-loopback IPv4 address overwrites serverIp, so the last one
	 * found is kept. If none is found, serverIp keeps its earlier value.
	 */
	public static void getLocalHostIp() {
		// A run on one machine names the address to serve on.
		if (System.getProperty("hbms.local.address") != null) {
			serverIp = System.getProperty("hbms.local.address");
			return;
		}
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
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

	/**
	 * Splits the int into four bytes, lowest first, and formats them with Util.Byte2HexString; for
	 * example 0x0A0B0C0D gives the bytes 0D, 0C, 0B, 0A in that order.
	 */
	private String intToIp(int i) {

		String str = null;
		byte[] ipadd = new byte[4];

		ipadd[0] = (byte) (i & 0xFF);
		ipadd[1] = (byte) ((i & 0xFF00) >> 8);
		ipadd[2] = (byte) ((i & 0xFF0000) >> 16);
		ipadd[3] = (byte) ((i & 0xFF000000) >> 24);

		str = Util.Byte2HexString(ipadd, 0, 4);

		return str;
	}

	/**
	 * Fills localWifiMac from the Wi-Fi MAC text, turning each colon-separated hex field into one
	 * char; for example the field 1b becomes char 27. Text with fewer than six fields throws, the
	 * exception is only logged, and localWifiMac is left unchanged.
	 */
	public void getWifiInfo() {
		try {
			mWifiManager = (WifiManager) this.mContext
					.getSystemService(Context.WIFI_SERVICE);
			mWifiInfo = mWifiManager.getConnectionInfo();
			String mac = mWifiInfo.getMacAddress();

			if (mWifiInfo != null && mac != null) {
				Log.v("fanfan", "getWifiInfo=" + mac);
				char[] chMac = new char[6];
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

	/**
	 * Sets localWifiMac from the first source that yields one: the hardware address of the
	 * interface holding ip (API level 10 and up), then the Wi-Fi MAC from getWifiInfo, then the
	 * MAC saved under HbmsServerMac, and last a value made from the clock. A MAC from the first
	 * two sources or from the clock is saved back to the preferences, so a later start without
	 * network access reuses it.
	 */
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
			// Build.VERSION.SDK is parsed as a decimal API level; the interface hardware address
			// is read only at level 10 or higher.
			int sdkvalue = Integer.valueOf(android.os.Build.VERSION.SDK, 10);
			Log.v("fanfan", "sdkvalue=" + sdkvalue);
			if (ne != null) {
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
				// ISO-8859-1 maps each byte from 0 to 255 to the char of the same value, so
				// localWifiMac gets six chars, the same form the other sources produce.
				this.localWifiMac = new String(mac, "ISO-8859-1");
			} else {
				getWifiInfo();
			}

			// localWifiMac may also still hold a value from an earlier call, because getWifiInfo
			// leaves it unchanged when it fails.
			if (localWifiMac != null) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("HbmsServerMac",
						Util.String2HexString(this.localWifiMac));
				editor.commit();
				Log.v("fanfan",
						"使用成功Ip mac:"
								+ Util.String2HexString(this.localWifiMac));

			} else if (macInPreferences != null) {
				// The saved text is split on commas into six hex fields. Fewer fields throw, the
				// exception is caught below, and localWifiMac stays null.
				char[] chMac = new char[6];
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
				// The clock-based bytes are, as java.util.Date reports them: the year since 1900
				// masked to 8 bits, the month counted from 0, the day of the week, the hour, the
				// minute and the second. Only the year needs masking, because the other fields are
				// all below 256.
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

	/**
	 * Posts to mHandler2CmdTcp, whose looper is the service HandlerThread and not the main thread.
	 * The byte id becomes msg.what and the text becomes msg.obj. Throws NullPointerException if
	 * called before startup has created the handler.
	 */
	public void SendMsg_to_MainThread(byte msgId, String content) {
		Message msg = this.mHandler2CmdTcp.obtainMessage();
		msg.what = msgId;
		msg.obj = content;
		this.mHandler2CmdTcp.sendMessage(msg);
	}

    /**
     * Splits a client's incoming text into whole frames and passes each one to decode2CmdProtocol.
     * The chars of an unfinished frame are kept in client.strFrame and put in front of the next
     * call's text. A frame is one flag char, a 2-char length (4 chars when flag bit 0 is set, low
     * byte first), then that many further chars. For example, 12 chars whose first frame has flag
     * 0 and length 7 yield one frame ending at 3 + 7 = 10, and the 2 leftover chars are saved.
     */
    private void handleCmdMsg(ClientInfo client, String msg) {

        if (msg == null || msg.length() <= 0)
            return;
        int datalenth, cmdlen;
        String data;
        int indexSJL_FixHeadBegin = 0; // 线程数据中的 “固定头部”开始位子
        int indexSJL_Data = 0;
        int indexFrameEnd = 0;
        // 先拼包
        if (client.strFrame != null) {
            if (client.strFrame.length() > 100) {
                Log.v("kiki", "拼包累计数据过大>100，可能有问题 无法处理了");
            }
            data = client.strFrame + msg;// 这里要可以优化 可能会在某些时候耗资源
        } else {
            data = msg;
        }
        datalenth = data.length();
        // At the start of each pass, indexSJL_FixHeadBegin and indexSJL_Data both point at the
        // start of the next frame.
        while (indexSJL_Data < datalenth) {
            // Fewer than 5 chars left cannot hold a flag, a 2-char length and a 2-char command, so
            // the rest is saved for the next call. At this point indexSJL_Data still equals the
            // start of the frame.
            if (datalenth < indexSJL_Data + 1 + 2 + 2) {
                Log.v("kiki", "张三头信息长度 datalenth " + datalenth + "< "
                        + indexSJL_Data + " +1+2+2");
                client.strFrame = null;
                client.strFrame = data.substring(indexSJL_Data, datalenth);
                return;
            }
            indexSJL_Data += 1; // 指向了message.length

            // Bit 0 of the flag selects the 4-char length. The length counts the chars after the
            // length field, so the frame ends at indexSJL_Data + cmdlen.
            if ((((int) data.charAt(indexSJL_FixHeadBegin)) & 1) == 1) {
                cmdlen = ((int) (data.charAt(indexSJL_Data++))) // 获取报文长度
                        | (((int) (data.charAt(indexSJL_Data++))) << 8)//
                        | (((int) (data.charAt(indexSJL_Data++))) << 16)//
                        | (((int) (data.charAt(indexSJL_Data++))) << 24);
                indexFrameEnd = indexSJL_Data + cmdlen;
                // An incomplete frame is saved from its flag char, not from its length field, so
                // the next call parses it from its start.
                if (datalenth < indexSJL_Data + cmdlen) {
                    Log.v("kiki", "张三目标需求长度 " + datalenth
                            + "< " + indexSJL_Data + "+" + cmdlen );
                    client.strFrame = null;
                    client.strFrame = data.substring(indexSJL_FixHeadBegin,
                            datalenth);
                    return;
                }
            } else {
                cmdlen = ((int) (data.charAt(indexSJL_Data++))) // 获取报文长度
                        | (((int) (data.charAt(indexSJL_Data++))) << 8);
                indexFrameEnd = indexSJL_Data + cmdlen;
                if (datalenth < indexSJL_Data + cmdlen) {
                    Log.v("kiki", "张三目标需求长度 " + datalenth
                            + "< " + indexSJL_Data + "+" + cmdlen);
                    client.strFrame = null;
                    client.strFrame = data.substring(indexSJL_FixHeadBegin,
                            datalenth);
                    return;
                }
            }
            decode2CmdProtocol(data.substring(indexSJL_FixHeadBegin,
                    indexFrameEnd), client);
            indexSJL_FixHeadBegin = indexFrameEnd;
            indexSJL_Data = indexFrameEnd;
        }
        // Reached only when the text ended exactly on a frame boundary, so nothing is carried
        // over.
        client.strFrame = null;
    }

    /**
     * Needs onCreate and startup to have run, because it goes through gSourceService and that
     * instance's command handler.
     */
    public static void SendMsgToService(int msg) {
        gSourceService.mHandler2CmdTcp.sendEmptyMessage(msg);
    }

    /**
     * 便于停止广播接收的定时器启动
     */

    private void startDiscoverTimer() {

        // 必须存在
        if (mTimer == null) {
            // The timer and its task are created once and reused until cancelDiscoverTimer clears
            // them. Scheduling the same TimerTask a second time throws IllegalStateException, so
            // this must not run again before a cancel.
            mTimer = new Timer();
        }

        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {

                @Override
                public void run() {
                    synchronized (this) {
                        mHandler1multicastUdp
                                .sendEmptyMessage(Util.Discover_Send_Timer);
                    }
                }
            };
        }

        if (mTimerTask != null) {
            // The first run comes after 10 seconds, then one every 10 seconds at a fixed rate;
            // each run makes Handler1 send two discovery answers.
            mTimer.scheduleAtFixedRate(mTimerTask, 10000, 10000);
        }
    }

    /**
     * Cancels both the timer and its task and drops them, so a later startDiscoverTimer builds
     * fresh ones.
     */
    private void cancelDiscoverTimer() {
        if (mTimer != null) {
            Log.v("kiki", "cancelDiscoverTimer");
            mTimer.cancel();
            mTimerTask.cancel();
            mTimer = null;
            mTimerTask = null;
        }
    }

    /**
     * Writes a slice of the file to the first client of the stream server only, using a single
     * channel write that may send fewer bytes than asked. Returns the count written; an
     * IOException is logged and 0 is returned. Throws when the stream server has no clients, and
     * the junit asserts throw AssertionFailedError on a null file, client or channel.
     */
    public int sendMp3File(byte[] file, int offset, int length) {
        int realwrite = 0;

        ClientInfo client = mSocket3streamTcpServer.m_ClientList.get(0);

        Assert.assertTrue(file != null);
        Assert.assertTrue(client != null);
        Assert.assertTrue(client.client_channel != null);
        Log.v("kiki", "sendMp3File handle=" + client.handle);
        ByteBuffer mybuffer = ByteBuffer.wrap(file, offset, length);
        try {
            realwrite = client.client_channel.write(mybuffer);
            if (realwrite < length) {
                Log.v("kiki", "写失败了" + realwrite + "<" + length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mybuffer.flip();

        return realwrite;
    }

    /**
     * Sends one file to every stream client in round robin, at most 512000 bytes per client per
     * pass. Progress is kept in each client's fileOffset, and the loop runs until every client's
     * offset reaches the file size. With full writes, a 1,200,000-byte file reaches each client as
     * 512000, 512000 and 176000 bytes over three passes.
     */
    public void sendMp3FileInBackGround(byte[] file) {
        int logsize;

        int realwrite;
        int i, filesize, samplesize;
        int tryCount = 0;
        boolean isCompleted = false;

        filesize = file.length;
        samplesize = 512000;
        Log.v("kiki", "sendMp3FileToMultiClient file=" + filesize
                + ";thread=" + Thread.currentThread().getId());
        do {
            for (i = 0; i < mSocket3streamTcpServer.m_ClientList.size(); i++) {
                ClientInfo client = mSocket3streamTcpServer.m_ClientList.get(i);
                if (client.fileOffset == filesize)
                    continue;
                // logsize is the smaller of one slice and what remains; a client already at the
                // end is skipped.
                if (client.fileOffset + samplesize <= filesize)
                    logsize = samplesize;
                else
                    logsize = filesize - client.fileOffset;
                ByteBuffer mybuffer = ByteBuffer.wrap(file,
                        client.fileOffset, logsize);
                try {
                    realwrite = client.client_channel.write(mybuffer);
                    client.fileOffset += realwrite;
                } catch (IOException e) {
                    e.printStackTrace();
                    // A client whose write fails gets no more of the file, so the others can finish.
                    client.fileOffset = filesize;
                }
                mybuffer.flip();

            }
            tryCount++;
            // A pass counts as complete only when no client is short of the end of the file.
            isCompleted = true;
            // 1，判断任务是否全部完成,

            for (i = 0; i < mSocket3streamTcpServer.m_ClientList.size(); i++) {
                ClientInfo client = mSocket3streamTcpServer.m_ClientList.get(i);
                if (client.fileOffset < filesize) {
                    isCompleted = false;
                }
            }
        } while (!isCompleted);
        // 2, 清理数据
        for (i = 0; i < mSocket3streamTcpServer.m_ClientList.size(); i++) {
            ClientInfo client = mSocket3streamTcpServer.m_ClientList.get(i);
            // Offsets are reset so that the next file starts at 0 for every client.
            client.fileOffset = 0;
        }

        Log.v("kiki", "sendMp3FileToMultiClient 发送成功");
    }

    /**
     * Stores the file in sendbuffer and sends it once, on a new thread, through
     * sendMp3FileInBackGround. If the thread is interrupted before its loop starts, it skips the
     * send.
     */
    public void sendMp3FileToMultiClient(byte[] file) {
        sendbuffer = file;
        new Thread() {
            public void run() {
                boolean isFine = true;

                while (isFine) {
                    if (isInterrupted()) { // 线程是否要退出
                        isFine = false;
                        continue;
                    }

                    sendMp3FileInBackGround(sendbuffer);
                    isFine = false;

                }
            }
        }.start();
    }

    /**
     * Reads a frame header from bytes starting at offset: the flag, a 2-byte length (4 bytes when
     * flag bit 0 is set) and a 2-byte command, then a 2-byte handle if bit 1 is set and a 2-byte
     * sequence if bit 2 is set, all low byte first. For bytes 06 04 00 02 01 05 00 07 00, the flag
     * 6 adds handle 5 and sequence 7, the command is 0x0102, and the body starts at 9. Returns
     * null when msglenth is too short for the fields the flag announces.
     */
    private HeaderInfo decodeHeader(byte[] msg, int offset, int msglenth) {
        int i = offset;
        int xcmdLenth;
        HeaderInfo head = new HeaderInfo();
        byte[] data = msg;
        int len = msglenth;
        byte flag = (byte) (data[i++] & 0xff);
        head.flag = flag;

        if ((flag & 1) == 1) {
            // The minimums 7 and 5 cover the flag, the length field and the command for the two
            // sizes of length field.
            if (len < 7)
                return null;
            xcmdLenth = (data[i++] & 0xff) //
                    | ((data[i++] & 0xff) << 8) //
                    | ((data[i++] & 0xff) << 16) //
                    | ((data[i++] & 0xff) << 24);
            head.lenth = xcmdLenth;
        } else {
            if (len < 5)
                return null;
            xcmdLenth = (data[i++] & 0xff) // 获取报文长度 2字节
                    | ((data[i++] & 0xff) << 8);
            head.lenth = xcmdLenth;
        }
        xcmdLenth = (data[i++] & 0xff) //
                | ((data[i++] & 0xff) << 8);
        head.cmd = xcmdLenth;

        if ((flag & 2) == 2) {
            if (len < i + 2)
                return null;
            xcmdLenth = (data[i++] & 0xff) //
                    | ((data[i++] & 0xff) << 8);
            head.handle = xcmdLenth;
        }

        if ((flag & 4) == 4) {
            if (len < i + 2)
                return null;
            xcmdLenth = (data[i++] & 0xff) //
                    | ((data[i++] & 0xff) << 8);
            head.seq = xcmdLenth;
        }

        // headerLenth is the index just past the header fields, where the body starts.
        head.headerLenth = i;
        return head;

    }

    /**
     * Same layout as the byte version, read from text with one char per byte. Only the first nine
     * chars are copied, which is enough for a flag, a 2-char length, the command, a handle and a
     * sequence.
     */
    private HeaderInfo decodeHeader(String msg) {
        int i, xcmdLenth, len;
        HeaderInfo head = null;
        char[] data;

        if (msg.length() < 9)
            len = msg.length();
        else
            len = 9;
        data = new char[len];
        msg.getChars(0, len, data, 0);

        i = 0;
        // len is reset to the full text length for the checks below, while the reads still come
        // from the copied chars.
        len = msg.length();
        head = new HeaderInfo();

        byte flag = (byte) (data[i++] & 0xff);
        head.flag = flag;

        if ((flag & 1) == 1) {
            if (len < 5)
                return null;
            xcmdLenth = (data[i++]) //
                    | ((data[i++]) << 8 //
                    | ((data[i++]) << 16) //
                    | ((data[i++]) << 24));
            head.lenth = xcmdLenth;
        } else {
            if (len < 3)
                return null;
            xcmdLenth = ((data[i++])) // 获取报文长度 2字节
                    | ((data[i++]) << 8);
            head.lenth = xcmdLenth;
        }

        // Text too short for the command field gives null, as do the failed handle and sequence
        // checks.
        if (len < i + 2) {
            head = null;
        } else {
            xcmdLenth = ((data[i++])) //
                    | ((data[i++]) << 8);
            head.cmd = xcmdLenth;

            if ((flag & 2) == 2) {
                if (len < i + 2)
                    return null;

                xcmdLenth = ((data[i++])) //
                        | ((data[i++]) << 8);
                head.handle = xcmdLenth;
            }

            if ((flag & 4) == 4) {
                if (len < i + 2)
                    return null;

                xcmdLenth = ((data[i++])) //
                        | ((data[i++]) << 8);
                head.seq = xcmdLenth;
            }

            head.headerLenth = i;
        }
        return head;
    }

    /**
     * Builds the discovery answer as text: flag 0, length 9, command bytes 2 and 1, the six MAC
     * chars and one id byte 2, 12 chars in all; the length 9 counts command 2 + MAC 6 + id 1.
     * Nothing is sent while localWifiMac is not exactly six chars or the discovery socket does not
     * exist.
     */
    public void sendDiscoverRsp() {
        char[] rspMsg = new char[255];
        int i = 0;

        rspMsg[i++] = 0;// 主帧标志
        int lengthPosition = i;
        rspMsg[i++] = 0;// 主帧长度
        rspMsg[i++] = 0;
        rspMsg[i++] = 2;// 命令 0x0102
        rspMsg[i++] = 1;

        if (localWifiMac != null && localWifiMac.length() == 6) {
            Assert.assertTrue(!(localWifiMac.length() != 6));
        } else {
            return;
        }

        localWifiMac.getChars(0, 6, rspMsg, i);
        i += 6;
        rspMsg[i++] = 2;// 机器ID

        rspMsg[lengthPosition++] = 9;// 主帧长度
        rspMsg[lengthPosition++] = 0;

        String outmsg = null;
        outmsg = new String(rspMsg, 0, i);
        if (mSocket1multicastUdp != null) {
            mSocket1multicastUdp.Send(outmsg);
        }

    }


    /**
     * Tells command clients that the song list changed: flag 0, length 8 (command 2 + MAC 6), then
     * the MAC, 11 bytes in all. ISO-8859-1 turns each char into one byte. Only clients marked with
     * clientType 16 receive it, through sendToAllClient.
     */
    public void sendMediaChanged() {
        char[] rspMsg = new char[255];
        int i = 0;

        rspMsg[i++] = 0;// 主帧标志
        int lengthPosition = i;
        rspMsg[i++] = 0;// 主帧长度
        rspMsg[i++] = 0;
        rspMsg[i++] = 9;// 命令 0x0209
        rspMsg[i++] = 2;

        if (localWifiMac != null && localWifiMac.length() == 6) {
            Log.v("tmp", "sendMediaChanged--------");
            Assert.assertTrue(!(localWifiMac.length() != 6));
        } else {
            return;
        }

        localWifiMac.getChars(0, 6, rspMsg, i);
        i += 6;
        rspMsg[lengthPosition++] = 8;// 主帧长度
        rspMsg[lengthPosition++] = 0;

        String outmsg = null;
        outmsg = new String(rspMsg, 0, i);
        byte[] buff = null;
        try {
            buff = outmsg.getBytes("ISO-8859-1");
            sendToAllClient(buff);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles a datagram from the discovery socket. Fewer than 5 bytes or an unreadable header are
     * ignored. Only the discovery request gets an answer, and that answer is sent twice back to
     * back.
     */
    public void decode1MulticastProtocol(byte[] msg) {
        if (msg.length < 5)
            return;

        int i = 0;
        HeaderInfo head = decodeHeader(msg, 0, msg.length);

        if (head == null) {
            return;
        }
        i = head.headerLenth;

        switch (head.cmd) {
            case Util.Cmd_discover_req:
                sendDiscoverRsp();
                sendDiscoverRsp();
                break;

            default:
                break;
        }

    }

    /**
     * Queues one frame for every command client whose clientType is 16. The command handlers set
     * that value for clients that send socket-create, attribute, list, search or download
     * commands. The same array is queued for each of them, and the loop holds the server's monitor
     * while it walks m_ClientList.
     */
    public void sendToAllClient(byte[] buff) {
        if (mSocket2cmdTcpServer != null && mSocket2cmdTcpServer.m_ClientList != null) {
            synchronized (mSocket2cmdTcpServer) {
                for (ClientInfo client : mSocket2cmdTcpServer.m_ClientList) {
                    if (client.clientType == 16) {
                        mSocket2cmdTcpServer.addJob(
                                Util.SSocket_Send_Msg,
                                client.handle, buff);
                    }
                }
            }

        } else {
            Log.v("kiki", "不用通知，因m_ClientList==null");
        }
    }


    /**
     * Answers a socket-create request: flag 0, the length, command bytes 4 and 1, the 12 auth
     * chars echoed back as ISO-8859-1 bytes, result 0 and the client handle. The frame is 20
     * bytes, so the length field is 20 − 3 = 17, the bytes after the flag and the length. Auth
     * text that is not exactly 12 chars long gets no reply.
     */
    public void sendCreateSocketRsp(String authinfo, ClientInfo client) {

        int i = 0;
        int lengthPosition = 0; //保存数据长度所在的位置，方便下面的修改

        // 主帧标志
        mbyteCmdSendbuffer[i++] = 0;

        // 主帧长度
        lengthPosition = i;
        mbyteCmdSendbuffer[i++] = 0; // 下面二位是数据长度，这里先空着
        mbyteCmdSendbuffer[i++] = 0;

        // 命令 0x0104
        mbyteCmdSendbuffer[i++] = 4;
        mbyteCmdSendbuffer[i++] = 1;

        // 验证字符串
        if (authinfo != null && authinfo.length() == 12) {
        } else {
            return;
        }

        byte[] auths = null;
        try {
            auths = authinfo.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        for (int j = 0; j < auths.length; j++) {
            mbyteCmdSendbuffer[i++] = auths[j];
        }

        // 返回结果 成功
        mbyteCmdSendbuffer[i++] = 0;

        // 文件描述符
        mbyteCmdSendbuffer[i++] = (byte) (client.handle & 0xff);
        mbyteCmdSendbuffer[i++] = (byte) (client.handle >> 8);

        mbyteCmdSendbuffer[lengthPosition++] = (byte) ((i - 3) & 0xff);
        mbyteCmdSendbuffer[lengthPosition++] = (byte) ((i - 3) >> 8);

        //删除无用数据
        byte[] bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, i);

        // Queued with insertJob and true, like the other immediate replies; the list replies use
        // addJob.
        mSocket2cmdTcpServer.insertJob(
                Util.SSocket_Send_Msg, client.handle,
                bytebuffer, true);
    }

    /**
     * Answers a keep-alive. Flag 2 marks a handle after the command, so the frame is the flag,
     * length 4, command bytes 6 and 1, and the handle: 7 bytes. It is queued through insertJob
     * with false.
     */
    public void sendSocketKeepAliveRsp(ClientInfo client) {
        int i = 0;
        int lengthPosition = 0;

        // 主帧标志
        mbyteCmdSendbuffer[i++] = 2;

        // 主帧长度
        lengthPosition = i;
        mbyteCmdSendbuffer[i++] = 0; // 下面二位是数据长度，这里先空着
        mbyteCmdSendbuffer[i++] = 0;

        // 命令 0x0106

        mbyteCmdSendbuffer[i++] = 6;
        mbyteCmdSendbuffer[i++] = 1;

        // 文件描述符
        mbyteCmdSendbuffer[i++] = (byte) (client.handle & 0xff);
        mbyteCmdSendbuffer[i++] = (byte) (client.handle >> 8);

        mbyteCmdSendbuffer[lengthPosition++] = (byte) ((i - 3) & 0xff);
        mbyteCmdSendbuffer[lengthPosition++] = (byte) ((i - 3) >> 8);

        // 删除无效数据
        byte[] bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, i);
        mSocket2cmdTcpServer.insertJob(
                Util.SSocket_Send_Msg, client.handle,
                bytebuffer, false);
    }

	/**
	 * Sends the song list as JSON, 50 songs per pack. Each pack is one frame of type 29 carrying
	 * total and offset, queued as job Util.SSocket_Send_Msg.
	 */
	private void sendMp3ID3V1JsonRsp(ClientInfo client,ArrayList<AudioSourceData.Song> songlist ) {
		// Nothing is sent to a client without an open channel. A non-empty list goes out in packs
		// of PerPackMaxNS1 = 50 songs, one frame each; 120 songs make (120 + 49) / 50 = 3 packs,
		// with offsets 0, 50 and 100.
		if ( client == null || client.client_channel == null)
			return;

		int pos = 0;
		int FrameLenth_index = 0;
		int PerPackMaxNS1 = 50;
		
		if (songlist == null || songlist.isEmpty()) {
			//发送 songlist 空
			Json rpt = new Json();
			rpt.add("total",0);
			rpt.add("offset",0);
			rpt.add("list", "[]");
			
			// Flag 6 marks both a handle and a sequence, so the header is the flag, the length,
			// command bytes 29 and 2, the handle and the client's last sequence: 9 bytes before
			// the JSON text.
			mbyteCmdSendbuffer[pos++] = (byte)6;
			FrameLenth_index = pos;
			mbyteCmdSendbuffer[pos++] = (byte)0;
			mbyteCmdSendbuffer[pos++] = (byte)0;
			mbyteCmdSendbuffer[pos++] = (byte)29;
			mbyteCmdSendbuffer[pos++] = (byte)2;
            mbyteCmdSendbuffer[pos++] = (byte) (client.handle & 0xFF);
            mbyteCmdSendbuffer[pos++] = (byte) (client.handle >> 8);
            int seqtemp = client.seq;
            mbyteCmdSendbuffer[pos++] = (byte) (seqtemp & 0xff);
            mbyteCmdSendbuffer[pos++] = (byte) (seqtemp >> 8);

			byte[] listInfo = rpt.toString().getBytes();

			System.arraycopy(listInfo, 0, mbyteCmdSendbuffer, pos, listInfo.length);
			pos += listInfo.length;

			// The length field counts everything after itself: pos − 1 − 2.
			mbyteCmdSendbuffer[FrameLenth_index]   = (byte)((pos-1-2)&0xFF);
			mbyteCmdSendbuffer[FrameLenth_index+1] = (byte)(((pos-1-2)&0xFF00)>>8);

            byte[] bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, pos);
            mSocket2cmdTcpServer.addJob(Util.SSocket_Send_Msg, client.handle, bytebuffer);
			
			return;
		}
		
		int total = songlist.size();
		
		for (int pack_no = 0; pack_no < ((total + PerPackMaxNS1 - 1) / PerPackMaxNS1); pack_no++) {
			try {
				JSONStringer jsonRpt = new JSONStringer();
				jsonRpt.object().key("total").value(total).key("offset").value(pack_no * PerPackMaxNS1)
			    .key("list").array();
			    
			    for (int i = (pack_no * PerPackMaxNS1); i < ((pack_no + 1) * PerPackMaxNS1) && i < total; i++) {
			        AudioSourceData.Song s = songlist.get(i);
			        
			        // duration is text, divided by 1000 with integer division, so 185999 becomes
			        // 185. Text that is not a number throws, and the catch below drops the whole
			        // pack.
			        int durationmills = Integer.valueOf(s.duration).intValue();
			        durationmills = durationmills / 1000;
			        jsonRpt.object()
			            .key("id").value(s.songId)
			            .key("title").value(s.Title)
			            .key("artist").value(s.Artist)
			            .key("album").value(s.Ablum)
			            .key("format").value(s.mimetype)
			            .key("path").value(s.filePath)
			            .key("duration").value(durationmills)
			            .key("downloaded").value(s.isDownloaded).endObject();
			    }
			    
			    jsonRpt.endArray();
			    jsonRpt.endObject();
			    
			    mbyteCmdSendbuffer[pos++] = (byte)6;
				FrameLenth_index = pos;
				mbyteCmdSendbuffer[pos++] = (byte)0;
				mbyteCmdSendbuffer[pos++] = (byte)0;
				mbyteCmdSendbuffer[pos++] = (byte)29;
				mbyteCmdSendbuffer[pos++] = (byte)2;
				mbyteCmdSendbuffer[pos++] = (byte) (client.handle & 0xFF);
				mbyteCmdSendbuffer[pos++] = (byte) (client.handle >> 8);
	            int tempseq = client.seq;
	            mbyteCmdSendbuffer[pos++] = (byte) (tempseq & 0xff);
	            mbyteCmdSendbuffer[pos++] = (byte) (tempseq >> 8);
			    
			    
			    byte[] listInfo = null;
				try {
	            	listInfo = jsonRpt.toString().getBytes("utf-8");
				} catch (Exception e) {
	            	e.printStackTrace();
	            }

				// A pack whose JSON would not fit in the 20480-byte buffer is left out without
				// notice. pos is reset in either case, so the next pack starts at index 0.
				if (listInfo != null && pos + listInfo.length <= mbyteCmdSendbuffer.length) {
					System.arraycopy(listInfo, 0, mbyteCmdSendbuffer, pos, listInfo.length);
					pos += listInfo.length;
					
					mbyteCmdSendbuffer[FrameLenth_index]   = (byte)((pos-FrameLenth_index-2)&0xFF);
					mbyteCmdSendbuffer[FrameLenth_index+1] = (byte)(((pos-FrameLenth_index-2)&0xFF00)>>8);
	
	                byte[] bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, pos);
	                mSocket2cmdTcpServer.addJob(Util.SSocket_Send_Msg, client.handle, bytebuffer);
				}
				
				pos = 0;
			
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} 
    }
	
	/**
	 * Sends the song list in binary form, one frame with command bytes 2 and 2 per song, and
	 * queues each pack as one job. A song frame holds 9 header bytes, the total (4), the song's
	 * index (4), the song id (4) and 128 bytes of song.id3v1: 149 bytes, with length field 146. A
	 * pack of 100 takes 14900 of the buffer's 20480 bytes.
	 */
	public void sendMp3ID3V1Rsp(ClientInfo client, ArrayList<AudioSourceData.Song> songlist) {
		int index = 0;
		final int PerPackMaxNS1 = 100; 
		
		int total = 0;
		if (songlist != null) { 
			total = songlist.size();
		}
		// An empty or null list still gets one frame: the header, total 0 and eight zero bytes
		// where the index and id would be, 21 bytes with length 18.
		if(songlist == null || total == 0) {
			//发送 songlist 空
			mbyteCmdSendbuffer[index++] = (byte)6;
			int FrameLenth_index = index;
			mbyteCmdSendbuffer[index++] = (byte)0;             //长度
			mbyteCmdSendbuffer[index++] = (byte)0;             //长度
			mbyteCmdSendbuffer[index++] = (byte)2;
			mbyteCmdSendbuffer[index++] = (byte)2;
            mbyteCmdSendbuffer[index++] = (byte) (client.handle & 0xFF);
            mbyteCmdSendbuffer[index++] = (byte) (client.handle >> 8);
            int seqtemp = client.seq;
            mbyteCmdSendbuffer[index++] = (byte) (seqtemp & 0xff);
            mbyteCmdSendbuffer[index++] = (byte) (seqtemp >> 8);
            mbyteCmdSendbuffer[index++] = (byte) (total & 0xff);
            mbyteCmdSendbuffer[index++] = (byte) (total >> 8);
            mbyteCmdSendbuffer[index++] = (byte) (total >> 16);
            mbyteCmdSendbuffer[index++] = (byte) (total >> 24);
            mbyteCmdSendbuffer[index++] = (byte) 0;
            mbyteCmdSendbuffer[index++] = (byte) 0;
            mbyteCmdSendbuffer[index++] = (byte) 0;
            mbyteCmdSendbuffer[index++] = (byte) 0;
            mbyteCmdSendbuffer[index++] = (byte) 0;
            mbyteCmdSendbuffer[index++] = (byte) 0;
            mbyteCmdSendbuffer[index++] = (byte) 0;
            mbyteCmdSendbuffer[index++] = (byte) 0;
			mbyteCmdSendbuffer[FrameLenth_index]   = (byte)((index-FrameLenth_index-2)&0xFF);
			mbyteCmdSendbuffer[FrameLenth_index+1] = (byte)(((index-FrameLenth_index-2)&0xFF00)>>8);
	
            byte[] bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, index);
            mSocket2cmdTcpServer.addJob(Util.SSocket_Send_Msg, client.handle, bytebuffer);
            
			return;
		}
		
		// each pack holds up to PerPackMaxNS1 frames back to back in the send buffer
		for (int pack_no = 0; pack_no < ((total + PerPackMaxNS1 - 1) / PerPackMaxNS1); pack_no++) {
			for (int i = (pack_no * PerPackMaxNS1); i < ((pack_no + 1) * PerPackMaxNS1) && i < total; i++) {
				AudioSourceData.Song song = songlist.get(i);
				// A null song ends the method, so the pack being built is never queued and later
				// packs are skipped.
				if (song == null) {
					return;
				}
				if (index >= mbyteCmdSendbuffer.length) {
					Log.v("listdebug","出错了 index=" + index + " mbyteCmdSendbuffer.length=" + mbyteCmdSendbuffer.length + " p=" + pack_no);
				}
				
				mbyteCmdSendbuffer[index++] = (byte)6;
				int FrameLenth_index = index;
				mbyteCmdSendbuffer[index++] = (byte)0;             //长度
				mbyteCmdSendbuffer[index++] = (byte)0;             //长度
				mbyteCmdSendbuffer[index++] = (byte)2;
				mbyteCmdSendbuffer[index++] = (byte)2;
	            mbyteCmdSendbuffer[index++] = (byte) (client.handle & 0xFF);
	            mbyteCmdSendbuffer[index++] = (byte) (client.handle >> 8);
	            int seqtemp = client.seq;
	            mbyteCmdSendbuffer[index++] = (byte) (seqtemp & 0xff);
	            mbyteCmdSendbuffer[index++] = (byte) (seqtemp >> 8);
	            mbyteCmdSendbuffer[index++] = (byte) (total & 0xff);
	            mbyteCmdSendbuffer[index++] = (byte) (total >> 8);
	            mbyteCmdSendbuffer[index++] = (byte) (total >> 16);
	            mbyteCmdSendbuffer[index++] = (byte) (total >> 24);
	            mbyteCmdSendbuffer[index++] = (byte) (i & 0xff);
	            mbyteCmdSendbuffer[index++] = (byte) (i >> 8);
	            mbyteCmdSendbuffer[index++] = (byte) (i >> 16);
	            mbyteCmdSendbuffer[index++] = (byte) (i >> 24);
	            mbyteCmdSendbuffer[index++] = (byte) (song.songId & 0xff);
	            mbyteCmdSendbuffer[index++] = (byte) (song.songId >> 8);
	            mbyteCmdSendbuffer[index++] = (byte) (song.songId >> 16);
	            mbyteCmdSendbuffer[index++] = (byte) (song.songId >> 24);
	            // song.id3v1 must hold at least 128 bytes, or arraycopy throws.
	            System.arraycopy(song.id3v1, 0, mbyteCmdSendbuffer, index, 128);
	            index += 128;
				mbyteCmdSendbuffer[FrameLenth_index]   = (byte)((index-FrameLenth_index-2)&0xFF);
				mbyteCmdSendbuffer[FrameLenth_index+1] = (byte)(((index-FrameLenth_index-2)&0xFF00)>>8);
			}
			
            byte[] bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, index);
            mSocket2cmdTcpServer.addJob(Util.SSocket_Send_Msg, client.handle, bytebuffer);
            index = 0;
		} 
	}

	/**
	 * Answers a search with the ids of the matching songs, 4 bytes each, low byte first, after a
	 * 9-byte header with command bytes 0x0D and 2. A null list gives just the header, with length
	 * 6. After the 9 header bytes, the 20480-byte buffer holds at most 5117 ids.
	 */
	public void sendMp3SearchRsp(ClientInfo client, ArrayList<AudioSourceData.Song> songlist)
	{
		AudioSourceData.Song song;
		
		int index=0;
		int FrameLenth_index=0; //记录总长度地址
		
		mbyteCmdSendbuffer[index]=(byte) 0x06;
		index++;
		FrameLenth_index = index;
		
		mbyteCmdSendbuffer[index]=(byte) 0x00;
		index++;
		
		mbyteCmdSendbuffer[index]=(byte) 0x00;
		index++;

		mbyteCmdSendbuffer[index]=(byte) 0x0D;
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)0x02;
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)((client.handle)&0xff);
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((client.handle)>>8);
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)((client.seq)&0xff);
		index++;	
		mbyteCmdSendbuffer[index]=(byte)((client.seq)>>8);
		index++;
		
		if(songlist!=null){
			for(int songindex=0;songindex<songlist.size();songindex++)
			{
				song = songlist.get(songindex);
				mbyteCmdSendbuffer[index]=(byte)((byte)(song.songId&0xff));
				index++;		
				mbyteCmdSendbuffer[index]=(byte)((byte)(song.songId>>8));
				index++;		
				mbyteCmdSendbuffer[index]=(byte)((byte)(song.songId>>16));
				index++;		
				mbyteCmdSendbuffer[index]=(byte)((byte)(song.songId>>24));
				index++;						
			}
		}				
		
		//填充长度
		mbyteCmdSendbuffer[FrameLenth_index] = (byte)((index-1-2)&0xff);
		FrameLenth_index++;
		mbyteCmdSendbuffer[FrameLenth_index] = (byte)(((index-1-2)&0xff00)>>8);
		FrameLenth_index++;
		
		// 添加到发送任务序列
		byte[] bytebuffer ;
		bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, index);
		mSocket2cmdTcpServer.addJob(Util.SSocket_Send_Msg, client.handle, bytebuffer);		
	}
	public void sendStreamOperationRsp(ClientInfo client,long songid,int status,
		int type,int totalSize)
	{
		// The length is the constant 0x10 = 16 because every field has a fixed size: command 2,
		// handle 2, sequence 2, song id 4, status 1, type 1, total size 4. The frame is 19 bytes,
		// and the casts cut status, type and each size byte to 8 bits.
		int index=0;
		int FrameLenth_index=0; //记录总长度地址
		
		mbyteCmdSendbuffer[index]=(byte) 0x06;
		index++;
		FrameLenth_index = index;
		
		mbyteCmdSendbuffer[index]=(byte) 0x00;
		index++;
		
		mbyteCmdSendbuffer[index]=(byte) 0x00;
		index++;

		mbyteCmdSendbuffer[index]=(byte) 0x07;
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)0x02;//protocol
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)((client.handle)&0xff);//handle
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((client.handle)>>8);
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)((client.seq)&0xff);//seq
		index++;	
		mbyteCmdSendbuffer[index]=(byte)((client.seq)>>8);
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)((byte)(songid&0xff));//songid
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xff00)>>8));
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xff0000)>>16));
		index++;		
		// Masking with 0xffff000000L and shifting by 24 leaves bytes 3 and 4 of songid; the byte
		// cast keeps byte 3.
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xffff000000L)>>24));
		index++;							

		mbyteCmdSendbuffer[index]=(byte)(status);//status
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)(type);//type
		index++;
		

		mbyteCmdSendbuffer[index]=(byte)((totalSize)&0xff);//totalsize
		index++;		
		mbyteCmdSendbuffer[index]=(byte)(((totalSize)&0xff00)>>8);
		index++;
		mbyteCmdSendbuffer[index]=(byte)(((totalSize)&0xff0000)>>16);
		index++;
		mbyteCmdSendbuffer[index]=(byte)(((totalSize)&0xff000000)>>24);
		index++;

		//填充长度
		mbyteCmdSendbuffer[FrameLenth_index] = (byte)0x10;
		FrameLenth_index++;
		mbyteCmdSendbuffer[FrameLenth_index] = (byte)0x00;
		FrameLenth_index++;
				
		// 添加到发送任务序列
		byte[] bytebuffer ;
		bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, index);
		mSocket2cmdTcpServer.insertJob(Util.SSocket_Send_Msg, client.handle, bytebuffer,true);		
	}

	public void sendStreamStatusRsp(ClientInfo client,long songid,
		int status,int totalSize,int sendSize)
	{
		// Flag 0 leaves out the handle and the sequence, so the fixed length is 0x0f = 15: command
		// 2, song id 4, status 1, total 4, sent 4. The frame is 18 bytes.
		int index=0;
		int FrameLenth_index=0; //记录总长度地址
		
		mbyteCmdSendbuffer[index]=(byte) 0x00;
		index++;
		FrameLenth_index = index;
		
		mbyteCmdSendbuffer[index]=(byte) 0x00;
		index++;
		
		mbyteCmdSendbuffer[index]=(byte) 0x00;
		index++;

		mbyteCmdSendbuffer[index]=(byte) 0x08;
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)0x02;//protocol
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xff)));//songid
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xff00)>>8));
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xff0000)>>16));
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xffff000000L)>>24));
		index++;							

		mbyteCmdSendbuffer[index]=(byte)(status);//status
		index++;
		

		mbyteCmdSendbuffer[index]=(byte)((totalSize)&0xff);//totalsize
		index++;		
		mbyteCmdSendbuffer[index]=(byte)(((totalSize)&0xff00)>>8);
		index++;
		mbyteCmdSendbuffer[index]=(byte)(((totalSize)&0xff0000)>>16);
		index++;
		mbyteCmdSendbuffer[index]=(byte)(((totalSize)&0xff000000)>>24);
		index++;

		mbyteCmdSendbuffer[index]=(byte)((sendSize)&0xff);//sendsize
		index++;		
		mbyteCmdSendbuffer[index]=(byte)(((sendSize)&0xff00)>>8);
		index++;
		mbyteCmdSendbuffer[index]=(byte)(((sendSize)&0xff0000)>>16);
		index++;
		mbyteCmdSendbuffer[index]=(byte)(((sendSize)&0xff000000)>>24);
		index++;
		
		//填充长度
		mbyteCmdSendbuffer[FrameLenth_index] = (byte)0x0f;
		FrameLenth_index++;
		mbyteCmdSendbuffer[FrameLenth_index] = (byte)0x00;
		FrameLenth_index++;
				
		// 添加到发送任务序列
		byte[] bytebuffer ;
		bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, index);
		mSocket2cmdTcpServer.insertJob(Util.SSocket_Send_Msg, client.handle, bytebuffer,true);		
	}	
	public void sendFileStatusRsp(ClientInfo client,long songid,int status,int audiotype,
		int totalSize,int sendSize)
	{
		// Same fields as the stream operation reply plus a 4-byte sent size, so the fixed length
		// is 0x14 = 20: command 2, handle 2, sequence 2, song id 4, status 1, audio type 1, total
		// 4, sent 4.
		int index=0;
		int FrameLenth_index=0; //记录总长度地址
		
		mbyteCmdSendbuffer[index]=(byte) 0x06;
		index++;
		FrameLenth_index = index;
		
		mbyteCmdSendbuffer[index]=(byte) 0x00;
		index++;
		
		mbyteCmdSendbuffer[index]=(byte) 0x00;
		index++;

		mbyteCmdSendbuffer[index]=(byte) 0x17;
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)0x02;//protocol
		index++;

		mbyteCmdSendbuffer[index]=(byte)((client.handle)&0xff);//handle
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((client.handle)>>8);
		index++;
		
		mbyteCmdSendbuffer[index]=(byte)((client.seq)&0xff);//seq
		index++;	
		mbyteCmdSendbuffer[index]=(byte)((client.seq)>>8);
		index++;		
		
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xff)));//songid
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xff00)>>8));
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xff0000)>>16));
		index++;		
		mbyteCmdSendbuffer[index]=(byte)((byte)((songid&0xffff000000L)>>24));
		index++;							

		mbyteCmdSendbuffer[index]=(byte)(status);//status
		index++;

		mbyteCmdSendbuffer[index]=(byte)(audiotype);//audiotype
		index++;
		

		mbyteCmdSendbuffer[index]=(byte)((totalSize)&0xff);//totalsize
		index++;		
		mbyteCmdSendbuffer[index]=(byte)(((totalSize)&0xff00)>>8);
		index++;
		mbyteCmdSendbuffer[index]=(byte)(((totalSize)&0xff0000)>>16);
		index++;
		mbyteCmdSendbuffer[index]=(byte)(((totalSize)&0xff000000)>>24);
		index++;

		mbyteCmdSendbuffer[index]=(byte)((sendSize)&0xff);//sendsize
		index++;		
		mbyteCmdSendbuffer[index]=(byte)(((sendSize)&0xff00)>>8);
		index++;
		mbyteCmdSendbuffer[index]=(byte)(((sendSize)&0xff0000)>>16);
		index++;
		mbyteCmdSendbuffer[index]=(byte)(((sendSize)&0xff000000)>>24);
		index++;
			
		//填充长度
		mbyteCmdSendbuffer[FrameLenth_index] = (byte)0x14;
		FrameLenth_index++;
		mbyteCmdSendbuffer[FrameLenth_index] = (byte)0x00;
		FrameLenth_index++;
				
		// 添加到发送任务序列
		byte[] bytebuffer ;
		bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, index);
		mSocket2cmdTcpServer.insertJob(Util.SSocket_Send_Msg, client.handle, bytebuffer,true);		
	}	

    /**
     * Reply with command 0x20B: a header with handle and sequence, one result byte and a 4-byte
     * song id. The frame is 14 bytes, so the length is 14 − 3 = 11. Only the low byte of
     * u32appresult is sent.
     */
    public void sendStreamInquiryRsp(ClientInfo clientinfo,int u32appresult,int songID)
    {
		int ptr = 0;
		mbyteCmdSendbuffer[ptr++] = 6;
		int FrameLenth_index = ptr;
		mbyteCmdSendbuffer[ptr++] = 0;
		mbyteCmdSendbuffer[ptr++] = 0;

		int msgID = 0x20b;
		mbyteCmdSendbuffer[ptr++] = (byte)((msgID)&0xFF);
		mbyteCmdSendbuffer[ptr++] = (byte)((msgID)>>8);

		mbyteCmdSendbuffer[ptr++] = (byte)((clientinfo.handle)&0xFF);	//mobile handle
		mbyteCmdSendbuffer[ptr++] = (byte)((clientinfo.handle)>>8);	//mobile handle

		mbyteCmdSendbuffer[ptr++] = (byte)((clientinfo.seq)&0xFF);
		mbyteCmdSendbuffer[ptr++] = (byte)((clientinfo.seq)>>8);

		mbyteCmdSendbuffer[ptr++] = (byte)(u32appresult&0xFF);
		//Return the ID of the new playing in the inquiry
		mbyteCmdSendbuffer[ptr++] = (byte)((songID)&0xFF);
		mbyteCmdSendbuffer[ptr++] = (byte)((songID&0xFF00)>>8);
		mbyteCmdSendbuffer[ptr++] = (byte)((songID&0xFF0000)>>16);
		mbyteCmdSendbuffer[ptr++] = (byte)((songID&0xFF000000)>>24);

		mbyteCmdSendbuffer[FrameLenth_index++] = (byte)((ptr-3)&0xFF);
		mbyteCmdSendbuffer[FrameLenth_index++] = (byte)((ptr-3)>>8);

		byte[] bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, ptr);
		mSocket2cmdTcpServer.insertJob(Util.SSocket_Send_Msg, clientinfo.handle, bytebuffer, true);
    }

	/**
	 * Same 14-byte layout as sendStreamInquiryRsp, with command 0x212 and the voice index in place
	 * of the song id.
	 */
	public void sendRTVoiceRsp(ClientInfo clientinfo,int u32appresult,int Voiceindex)
	{
		int ptr = 0;
		mbyteCmdSendbuffer[ptr++] = 6;
		int FrameLenth_index = ptr;
		mbyteCmdSendbuffer[ptr++] = 0;
		mbyteCmdSendbuffer[ptr++] = 0;

		int msgID = 0x212;
		mbyteCmdSendbuffer[ptr++] = (byte)((msgID)&0xFF);
		mbyteCmdSendbuffer[ptr++] = (byte)((msgID)>>8);

		mbyteCmdSendbuffer[ptr++] = (byte)((clientinfo.handle)&0xFF);	//mobile handle
		mbyteCmdSendbuffer[ptr++] = (byte)((clientinfo.handle)>>8);	//mobile handle

		mbyteCmdSendbuffer[ptr++] = (byte)((clientinfo.seq)&0xFF);
		mbyteCmdSendbuffer[ptr++] = (byte)((clientinfo.seq)>>8);

		mbyteCmdSendbuffer[ptr++] = (byte)(u32appresult&0xFF);
		//voice index
		mbyteCmdSendbuffer[ptr++] = (byte)((Voiceindex)&0xFF);
		mbyteCmdSendbuffer[ptr++] = (byte)((Voiceindex&0xFF00)>>8);
		mbyteCmdSendbuffer[ptr++] = (byte)((Voiceindex&0xFF0000)>>16);
		mbyteCmdSendbuffer[ptr++] = (byte)((Voiceindex&0xFF000000)>>24);

		mbyteCmdSendbuffer[FrameLenth_index++] = (byte)((ptr-3)&0xFF);
		mbyteCmdSendbuffer[FrameLenth_index++] = (byte)((ptr-3)>>8);

		byte[] bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, ptr);
		mSocket2cmdTcpServer.insertJob(Util.SSocket_Send_Msg, clientinfo.handle, bytebuffer, true);
	}

    /**
     * Builds the attribute reply without queuing it: a flag-0 header, then one TLV entry per
     * requested type with a 1-byte type and a 2-byte length. Type 0 gives three fixed bytes, types
     * 1 and 2 the source name or the room, and type 13 a 9-byte value made of mSourceIndex,
     * AudioSourceData.totalSongs and a byte 1; other types add nothing. With types 1 and 13 and a
     * 3-byte name, the frame is 5 + 6 + 12 = 23 bytes, with length 20. attr must not be null.
     */
    public byte[] getInquriyRsp(ClientInfo clientinfo,int status,ArrayList<TlvAttr> attr)
    {
    	int FrameLenth_index;
    	int cmdIndex;
		int ptr = 0;

		mbyteCmdSendbuffer[ptr++] = 0;
		FrameLenth_index = ptr;
		mbyteCmdSendbuffer[ptr++] = 0;
		mbyteCmdSendbuffer[ptr++] = 0;

	    // Only Util.Cmd_attribute_get_req and Util.Cmd_attribute_set_req get a reply, as 0x108
	    // and 0x10B. Any other status returns null before anything is added to the body.
	    if(status==Util.Cmd_attribute_get_req)
	    	cmdIndex=0x108;
	    else if(status==Util.Cmd_attribute_set_req)
			cmdIndex=0x10B;
		else
			return null;

		mbyteCmdSendbuffer[ptr++] = (byte)(cmdIndex&0xFF);
		mbyteCmdSendbuffer[ptr++] = (byte)(cmdIndex>>8);

		for(TlvAttr one : attr)
		{
			switch(one.type)
			{
				case 0:
					mbyteCmdSendbuffer[ptr++] = (byte)((one.type));	//TYPE 0
					mbyteCmdSendbuffer[ptr++] = (byte)3;
					mbyteCmdSendbuffer[ptr++] = (byte)0;
					mbyteCmdSendbuffer[ptr++] = (byte)1;
					mbyteCmdSendbuffer[ptr++] = (byte)2;
					mbyteCmdSendbuffer[ptr++] = (byte)0x0d;
				break;
				case 1:
				case 2:
					byte [] inputName;

					if (one.type == 1) {    //Send source name
						inputName = mSourceName;
					} else {    //Send room name
						inputName = mSourceRoom;
					}
					mbyteCmdSendbuffer[ptr++] = (byte)((one.type));	//TYPE 1:name  2:room
					// Only names up to 65535 bytes fit in the two length bytes.
					mbyteCmdSendbuffer[ptr++] = (byte)(inputName.length&0xFF);
					mbyteCmdSendbuffer[ptr++] = (byte)(inputName.length>>8);
					System.arraycopy(inputName,0,mbyteCmdSendbuffer,ptr,inputName.length);
					ptr+=inputName.length;
				break;
				case 13:
					mbyteCmdSendbuffer[ptr++] = 13;
					mbyteCmdSendbuffer[ptr++] = 9;
					mbyteCmdSendbuffer[ptr++] = 0;

					mbyteCmdSendbuffer[ptr++] = (byte)((mSourceIndex)&0xFF);
					mbyteCmdSendbuffer[ptr++] = (byte)((mSourceIndex)>>8);
					mbyteCmdSendbuffer[ptr++] = (byte)((mSourceIndex)>>16);
					mbyteCmdSendbuffer[ptr++] = (byte)((mSourceIndex)>>24);

					mbyteCmdSendbuffer[ptr++] = (byte)((AudioSourceData.totalSongs)&0xFF);
					mbyteCmdSendbuffer[ptr++] = (byte)((AudioSourceData.totalSongs)>>8);
					mbyteCmdSendbuffer[ptr++] = (byte)((AudioSourceData.totalSongs)>>16);
					mbyteCmdSendbuffer[ptr++] = (byte)((AudioSourceData.totalSongs)>>24);
					mbyteCmdSendbuffer[ptr++] = 1;
				break;
			}
		}

		mbyteCmdSendbuffer[FrameLenth_index++] = (byte)((ptr-3)&0xFF);
		mbyteCmdSendbuffer[FrameLenth_index++] = (byte)((ptr-3)>>8);

		byte[] abm = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0, ptr);

		return abm;
    }

	/**
	 * Dispatches one whole command frame from a command client by its command id. The header's
	 * sequence is stored in client.seq before anything else, because the reply builders echo
	 * client.seq; a frame without a sequence field stores 0. Many branches also mark the client
	 * with clientType 16, which sendToAllClient and the download reports check.
	 */
	public void decode2CmdProtocol(String msg,ClientInfo client) {
		HeaderInfo head = decodeHeader(msg);
		if (head == null){
			Log.v("fanfan", "出错了 decodeHeader==null");
			return;
		}
		int index = head.headerLenth;//取头，指向text
		client.seq = head.seq;
		if(head.cmd != Util.Cmd_socket_keepalive_req){
			Log.v("fanfan", "decode2CmdProtocol handle="+client.handle+" cmd=0x"+Integer.toHexString(head.cmd)
				+":"+Util.getMsgString(head.cmd)+" index="+index);
		}
		
		switch(head.cmd)
		{
		case Util.Cmd_socket_create_req:
		{	
			// The create reply needs at least 12 body chars. The whole rest of the body is passed
			// on, so a body longer than 12 gets no reply from sendCreateSocketRsp, though the
			// client is still marked.
			if(msg.length() >= index + 12){
				String authinfo = msg.substring(index,msg.length());
				sendCreateSocketRsp(authinfo,client);
			    	client.clientType = 16;
			}
			break;
		}
		 //心跳包信息
		case Util.Cmd_socket_keepalive_req:
			{
				sendSocketKeepAliveRsp(client);
			}
			break;	
		case Util.Cmd_attribute_get_req:
		{
				Log.e("SourceService", "msg = "+Util.String2HexString(msg));
				// For this command, decodeTlv reads each body char as a requested type with no
				// length or value.
				ArrayList<TlvAttr> attr = decodeTlv(msg,head.cmd,index,0);
				Log.v("SourceService", "Cmd_attribute_get_req 属性查询失败? attr="+(attr!=null));
				if (attr != null){
					// getInquriyRsp returns a frame for this command, so sendbuffer is non-null
					// here.
					byte[] sendbuffer = getInquriyRsp(client,Util.Cmd_attribute_get_req,attr);
					Log.e("SourceService", "sendBuffer = "+Util.Byte2HexString(sendbuffer, 0, sendbuffer.length));
					client.clientType = 16;
					mSocket2cmdTcpServer.insertJob(Util.SSocket_Send_Msg,client.handle,sendbuffer,true);
				}
			}
			break;
		//设置新的编号和机房编号
		case Util.Cmd_attribute_set_req:
			{
				String newName = null, roomNum=null;
				// A set request gives each TLV a 1-char type and a 2-char length. Type 1 replaces
				// the source name, type 2 replaces the room, and other types are ignored.
				client.clientType = 16;
				ArrayList<TlvAttr> attr = decodeTlv(msg,head.cmd,index,0);
				if (null == attr){
					break;
				}
				for(TlvAttr one : attr){
					switch (one.type) {						
						case 1:{
							newName = one.value;
							// Each char is cut to its low 8 bits, so text that carries one char
							// per byte is stored back byte for byte.
							mSourceName = new byte[newName.length()];
							for (int j = 0; j< newName.length(); j++){
								mSourceName[j] = (byte) newName.charAt(j);
							}
							try {
								Log.v("fanfan", "设置了新名字:"+new String(mSourceName,"utf-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							break;
						}
						case 2:{
							roomNum = one.value;
							mSourceRoom = new byte[roomNum.length()];
							for (int j = 0; j< roomNum.length(); j++){
								mSourceRoom[j] = (byte) roomNum.charAt(j);
							}
							break;
						}
						default:
							break;
					};
				}	
				//广播上编号已经发生变化了,需要再发一次编号上去
				byte[] msgsend = getInquriyRsp(client,Util.Cmd_attribute_set_req,attr);
				// The reply to the set request goes out three ways: to every marked command
				// client, as a datagram on the discovery socket, and to the bound callbacks.
				sendToAllClient(msgsend);	
				if (mSocket1multicastUdp != null){
					mSocket1multicastUdp.SendUdp(msgsend);
				}
				helpSendBroadcast(msgsend);
			}
			break;
		case Util.Cmd_ID3V1_req:
			// An empty body asks for the whole list. Otherwise the body holds TLV filters read by
			// decodeTlvEx: type 1 is the title, 2 the artist, 3 the album, and 4 gives raw bytes
			// passed as the type filter. A body that fails to parse gets no reply.
			if(index == msg.length()){
				//获取全部列表
				sendMp3ID3V1Rsp(client,AudioSourceData.songlist);
			}else{
				ArrayList<TlvAttr> attrs = decodeTlvEx(msg,index,0);
				if (attrs != null){
					String keyTitle=null;
					String keyArtist = null;
					String keyAlbum = null;
					byte[] type=null;
					for(int i=0; i<attrs.size(); i++){
						TlvAttr tlv = attrs.get(i);
						if (tlv.type ==  1){
							keyTitle = tlv.value;
						}else if (tlv.type ==  2){
							keyArtist = tlv.value;
						}else if (tlv.type ==  3){
							keyAlbum = tlv.value;
						}else if (tlv.type ==  4){
							type = tlv.bValue;
						}
					}
					ArrayList<AudioSourceData.Song> songlist = AudioSourceData.songSearch(keyTitle,keyArtist,keyAlbum,type);
					client.clientType = 16;
					sendMp3ID3V1Rsp(client,songlist);
				}
			}	
			break;
		case Util.Cmd_ID3V2_req:
		{
			// Each requested song id is 4 chars, low byte first. Trailing chars short of 4 are
			// ignored, so a 10-char body gives 2 ids.
			int songcount = (msg.length() - index)/4;
			if (songcount > 0){
				int[] songs = new int[songcount];
				for(int j=0; j<songcount && msg.length() >= index+4; j++){
					// The chars are added rather than or-ed, which gives the same value as long as
					// each char is below 256.
					songs[j] = (int)( msg.charAt(index) + (msg.charAt(index+1)<<8) + (msg.charAt(index+2)<<16) + (msg.charAt(index+3)<<24));
					int tempseq = client.seq;
					// 除最后一首外都带上后续标志
					if (j+1 < songcount){
						tempseq |= 0x8000;
					}
					// Each id becomes its own job on the command server with the adjusted
					// sequence, so for 3 ids the sequences are seq|0x8000, seq|0x8000 and seq.
					mSocket2cmdTcpServer.addJob(Util.SSocket_Send_SongID3V2,client.handle,tempseq,songs[j]);
					index += 4;
					client.clientType = 16;
				}
			}
		}
		break;
		case Util.Cmd_Mp3_Stream_get:
		case Util.Cmd_File_get:
		{
			// Body: a 4-char song id, then one rate char for a stream request; a file request
			// skips four chars instead.
			if(msg.length() >= index+4){
				int songid = (int)( msg.charAt(index) + (msg.charAt(index+1)<<8) + (msg.charAt(index+2)<<16) + (msg.charAt(index+3)<<24));
				index += 4;
				int rate = 0;
				if(head.cmd == Util.Cmd_Mp3_Stream_get){
					rate = msg.charAt(index++);
				}else{
					index += 4;
				}
				// Any sending to this player's address on the stream server is stopped first, and
				// the player's stream connection is then found by the same address.
				mSocket3streamTcpServer.stopSendAll(client.remoteIp);
				ClientInfo streamclient = mSocket3streamTcpServer.get_ClientInfo(client.remoteIp);
				if(streamclient != null){
					if (null == streamclient.mCStreamThread){
						Log.v("fanfan", "------------->get song1: 找到stream="+streamclient.handle+" 无thread(新建发送thread)");
					}else{
						Log.v("fanfan", "------------->get song2: 找到stream="+streamclient.handle+" 有thread(清除task，中断thread;重建发送thread)");
						Log.v("fanfan", "中断：threadid="+streamclient.mCStreamThread.getId()+" handle="+streamclient.handle+" song="+streamclient.mCStreamThread.mSong.songId);
						// A running stream thread is stopped through its run flag and an
						// interrupt, and its task is dropped before the new one is stored.
						mPlayTaskMap.remove(client.remoteIp);
						streamclient.mCStreamThread.mRunflag = false;
						streamclient.mCStreamThread.interrupt();
						streamclient.mCStreamThread = null;
					}
					// task.mThread is set after doPlayTask, because doPlayTask creates the thread
					// and stores it on streamclient.
					PlayTask task = new PlayTask(client.remoteIp, songid, rate);
					task.mType  = (head.cmd == Util.Cmd_File_get) ? 1 : 0;
					mPlayTaskMap.put(client.remoteIp,task);
					doPlayTask(streamclient,songid,task);
					task.mThread = streamclient.mCStreamThread;
				}else{
					Log.v("fanfan", "------------->get song:找不到stream,不需要中断 ");
					// With no stream connection yet, the task waits in mPlayTaskMap under the
					// player's address; case Util.SSocket_Socket_New_Client in Handler2 starts it
					// when that connection arrives.
					PlayTask task = new PlayTask(client.remoteIp, songid, rate);
					task.mType  = (head.cmd == Util.Cmd_File_get) ? 1 : 0;
					mPlayTaskMap.put(client.remoteIp,task);
				}
			}
		}
		break;
		case Util.Cmd_Mp3_Stream_cancel:
		case Util.Cmd_File_cancel:
		{
			// Cancel stops the thread for this address and sets its status to 2; nothing is sent
			// back here.
			ClientInfo streamclient = mSocket3streamTcpServer.get_ClientInfo(client.remoteIp);
			if(streamclient != null){
				if(streamclient.mCStreamThread != null){
					streamclient.mCStreamThread.mStreamStatus = 2;
					streamclient.mCStreamThread.mRunflag = false;
					streamclient.mCStreamThread.interrupt();
					streamclient.mCStreamThread = null;
				}
			}else{
				Log.v("fanfan", "	error 找不到流通道");
			}
		}
		break;
		case Util.Cmd_Mp3_Stream_Status_Inquiry_req:
		{
			 // The reply carries the status of the player's stream. For song id -252 the status is
			 // 0 while recording and 1 otherwise; for other songs it is the thread's
			 // mStreamStatus, or 1 when there is no thread. With no stream connection the reply is
			 // 3 with song id 0. The stream client is also marked with clientType 1.
			 ClientInfo streamclient = mSocket3streamTcpServer.get_ClientInfo(client.remoteIp);
			 if (streamclient != null){
				 streamclient.clientType = 1;
				 int songid = streamclient.mSongid;
				 if (songid == -252){
					 IAudioRecord audioRecord = new IAudioRecord();
					 Log.v("fanfan", "mStreamStatus="+audioRecord.isRecording);
					 sendStreamInquiryRsp(client,(audioRecord.isRecording==true)?0:1,songid);
				 }else{
					 if (streamclient.mCStreamThread != null){
						 Log.v("fanfan", "mStreamStatus="+streamclient.mCStreamThread.mStreamStatus);
						 sendStreamInquiryRsp(client,streamclient.mCStreamThread.mStreamStatus,songid);
					 }else{
						 Log.v("fanfan", "mStreamStatus  mCStreamThread == null");
						 sendStreamInquiryRsp(client,1,songid);
					 }
				 }
			 }else{
				 Log.v("fanfan", "mStreamStatus =FAILED 因为找不到数据流通道");
				 sendStreamInquiryRsp(client,3,0);
			 }
			break;
		}
		case Util.Cmd_Mp3_Search_req:
		{
			ArrayList<TlvAttr> attrs = decodeTlvEx(msg,index,0);
			if (attrs != null){
				String keyTitle=null;
				String keyArtist = null;
				String keyAlbum = null;
				byte[] type=null;
				for(int i=0; i<attrs.size(); i++){
					TlvAttr tlv = attrs.get(i);
					if (tlv.type ==  1){
						keyTitle = tlv.value;
					}else if (tlv.type ==  2){
						keyArtist = tlv.value;
					}else if (tlv.type ==  3){
					    keyAlbum = tlv.value;
					}else if (tlv.type ==  4){
						type = tlv.bValue;
					}
				}
				ArrayList<AudioSourceData.Song> songlist = AudioSourceData.songSearch(keyTitle,keyArtist,keyAlbum,type);
				sendMp3SearchRsp(client,songlist);
				client.clientType = 16;
			}
		}
		break;
		case Util.Cmd_AudioRecord_start_req:
		{
			// The first body char is the type, and only type 1 starts recording; the reply result
			// is 1 when startRecord returns -1, else 0. An empty body throws
			// StringIndexOutOfBoundsException, which Handler2 catches and logs.
			int type = msg.charAt(index);
			int id = -252;
			if (type == 1){
				IAudioRecord audioRecord = new IAudioRecord();
				IAudioRecord.mSourceServiceCmdHandler=mHandler2CmdTcp;
				IAudioRecord.mRecordClient = client;
				int ret = audioRecord.startRecord();
				sendRTVoiceRsp(client,(ret == -1)? 1 : 0,id);
			}
		}
		 break;
		case Util.Cmd_AudioRecord_stop_req:
		{
			IAudioRecord audioRecord = new IAudioRecord();
			audioRecord.stopRecord();
		}
		 break;
		// Command values 65534 and 65535 stop recording, or start it and attach this command
		// client's own channel and address as the player.
		case 65534:
		{
			IAudioRecord audioRecord = new IAudioRecord();
			audioRecord.stopRecord();
		}
		 break;
		case 65535:
		{
			IAudioRecord audioRecord = new IAudioRecord();
			IAudioRecord.mSourceServiceCmdHandler=mHandler2CmdTcp;
			IAudioRecord.mRecordClient = client;
			audioRecord.startRecord();			
			audioRecord.setPlayClient(client.client_channel,client.remoteIp);
		}
		 break;	 
		case Util.Cmd_File_Download_job_inq:
			client.clientType = 16;
			sendFileDownInquiryRsp(client);
			break;
		case Util.Cmd_File_Download_job_mng:
			client.clientType = 16;
			// Each entry is 11 chars: a 6-char source MAC, a 4-char song id and a 1-char action, 0
			// to add and 1 to delete. A 22-char body gives two entries, and spare chars are
			// ignored.
			int downCount = (msg.length()-index)/11;
			if(downCount > 0) {
				SvrDevice svrDevice = null;
				String svrMac;
				long songID;
				byte action;
				String songMac = null;
				for(int i=0;i<downCount;i++) {
					svrMac = msg.substring(index, index+6);//根据协议服务器的MAC地址
					index +=6;	
					try {
						songMac = Util.dealWithMacAddress(svrMac.getBytes("ISO-8859-1"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// getSvrDeviceByID asks the bound callbacks for the device's address and
					// ports; null means that no callback knew the device.
					svrDevice = getSvrDeviceByID(songMac,2);//根据MAC地址获取设备
					songID = ((long)msg.charAt(index) 
							| ((long)msg.charAt(index+1)<<8)
							| ((long)msg.charAt(index+2)<<16)
							| ((long)msg.charAt(index+3)<<24));
					index += 4;
					action = (byte) msg.charAt(index);
					index++;
					FileDownloadJob job = new FileDownloadJob();
					job.svrDevice = svrDevice;
					job.songId = songID;
					job.downLoadRate = 0;
					job.songMac = songMac;
					// With no device the job cannot run, so the clients are told result 3 for the
					// requested action.
					if (svrDevice == null)
					{
						if (action==0){
							job.action = FileDownloadAction.add;
						}else if (1==action){
							job.action = FileDownloadAction.del;
						}
						job.fileDownloadActiontRes = 3;
						/* 因为设备为空,所以不能执行下载,但要向客户端回传下载信息.*/
						sendFileDownloadJobOptResToAllCnlClient(job);
						
					} else {
						
						// A new job is appended, dispatched and reported with result 0. A job
						// equal to one already queued is reported with result 2, and the queued
						// job is dispatched again unless it is both setting up its data channel
						// and downloading.
						if (action==0){
							job.action = FileDownloadAction.add;
							
							if (!fileDownloadJobs.contains(job)){
								fileDownloadJobs.add(job);
								job.isDownloadCmdSend = false;
								dispatchFileDownloadJob(job);
								
								job.fileDownloadActiontRes = 0;
								sendFileDownloadJobOptResToAllCnlClient(job);
							}else{
								job.fileDownloadActiontRes = 2;
								// 该歌曲已在下载队列中
								int inx = fileDownloadJobs.indexOf(job);
								FileDownloadJob oldJob = fileDownloadJobs.get(inx);
								if (!oldJob.isSetupDataChannelRunning || !oldJob.isDownloadInProcess){
									dispatchFileDownloadJob(oldJob);
								}
								/* 已经在下载中，回传一次结果*/
								sendFileDownloadJobOptResToAllCnlClient(job);
							}
						}
						else if (1==action){
							job.action = FileDownloadAction.del;
							// Deleting closes the job's data socket and, when no job for that
							// device remains, the device's command channel, then reports result 0.
							// A delete for a job that is not queued is also reported as 0.
							int fdIndex = fileDownloadJobs.indexOf(job);
							if (fdIndex>-1) {
								FileDownloadJob delFdJob = fileDownloadJobs.remove(fdIndex);
								delFdJob.action = FileDownloadAction.del;
								SvrDevice csvrDevice = delFdJob.svrDevice;
								//1,关闭在下载的那个socket。
								ISocket idsock =  delFdJob.dataSocket;
								if (idsock != null){			
									idsock.closeSocket();
								}
								//查看在队列中的同机下载任务.
								ArrayList<FileDownloadJob> thisSvrRDfJobs = this.getAllFileDownloadJobsBySvrDevice(delFdJob.svrDevice);
								// The starting value -1 counts as no jobs left when the list is
								// null, which happens once fileDownloadJobs is empty.
								int sameSvrDownloadJobCount = -1;
								if (thisSvrRDfJobs != null){
									sameSvrDownloadJobCount = thisSvrRDfJobs.size();
								}
								/* 该服务器已没有下载任务时关闭其命令通道*/
								if (sameSvrDownloadJobCount < 1){
									ISocket icmdsock = csvrDevice.mTcpCmdChannel;
									if (icmdsock != null){						
										icmdsock.closeSocket();
									}
								}
								/*发出一个取消的事件*/
								delFdJob.fileDownloadActiontRes = 0;
								sendFileDownloadJobOptResToAllCnlClient(delFdJob);
								
							}else {
								job.fileDownloadActiontRes = 0;
								sendFileDownloadJobOptResToAllCnlClient(job);
							}
						}
						Log.d("fanfan", "song_opt_mng:" + songMac+":"+songID+":"+FileDownloadAction.getAction(action));
					}
				}
			}		
			break;
		case Util.Cmd_ID3V1_req_1:
		{
			Log.v("lzf", " Mp3列表ID3V1请求, Json       ");
			// Same request forms as Util.Cmd_ID3V1_req, answered as JSON text by
			// sendMp3ID3V1JsonRsp.
			if(index == msg.length()){
				//获取全部列表
				sendMp3ID3V1JsonRsp(client,AudioSourceData.songlist);
			}else{
				ArrayList<TlvAttr> attrs = decodeTlvEx(msg,index,0);
				if (attrs != null){
					String keyTitle=null;
					String keyArtist = null;
					String keyAlbum = null;
					byte[] type=null;
					for(int i=0; i<attrs.size(); i++){
						TlvAttr tlv = attrs.get(i);
						if (tlv.type ==  1){
							keyTitle = tlv.value;
						}else if (tlv.type ==  2){
							keyArtist = tlv.value;
						}else if (tlv.type ==  3){
							keyAlbum = tlv.value;
						}else if (tlv.type ==  4){
							type = tlv.bValue;
						}
					}
					ArrayList<AudioSourceData.Song> songlist = AudioSourceData.songSearch(keyTitle,keyArtist,keyAlbum,type);
					client.clientType = 16;
					sendMp3ID3V1JsonRsp(client,songlist);
				}
			}
		}
		break;
		default:
			break;
		}
	}

	/**
	 * Handles frames read from another source device's command channel; only the file status
	 * command is acted on. Its body is 14 chars: song id 4, status 1, extra status 1, file size 4
	 * and file offset 4, numbers low byte first. Status 0 starts the data read with the size and
	 * the song name, 1 marks the job done, and 2 to 4 mark it failed; both end states are reported
	 * to the command clients and drop the job.
	 */
	public void decode2CmdProtocol(String cmd, SvrDevice client) {
		if (TextUtils.isEmpty(cmd)) {
			return;
		}

		HeaderInfo headInfo = decodeHeader(cmd);
		if (headInfo == null) {
			Log.v("fanfan", "出错了 decodeHeader==null");
			return;
		}
		int iCurPos;
		byte temp8Var = 0;
		long temp32Var, temp32Var2;

		int iTemOffset = headInfo.headerLenth;
		int cmd2 = headInfo.cmd;
		switch (cmd2) {
		case Util.Cmd_File_status: {
			Log.d("fanfan", "Cmd_File_status");
			byte status = 0;
			byte StatusEx = 0;
			long songId = 0;
			long FileSize = 0;
			long FileOffSet = 0;
			iCurPos = iTemOffset;
			if (iCurPos < 0 || cmd.length() - iCurPos < 14) {
				Log.v("fanfan", "Cmd_File_status length error:" + cmd.length());
				break;
			}

			temp32Var = (long) cmd.charAt(iCurPos);
			temp32Var2 = (long) cmd.charAt(iCurPos + 1) << 8;
			temp32Var |= temp32Var2;
			temp32Var2 = (long) cmd.charAt(iCurPos + 2) << 16;
			temp32Var |= temp32Var2;
			temp32Var2 = (long) cmd.charAt(iCurPos + 3) << 24;
			temp32Var |= temp32Var2;
			iCurPos += 4;
			songId = temp32Var;

			temp8Var = (byte) cmd.charAt(iCurPos++);
			status = temp8Var;
			temp8Var = (byte) cmd.charAt(iCurPos++);
			StatusEx = temp8Var;
			temp32Var = (long) cmd.charAt(iCurPos);
			temp32Var2 = (long) cmd.charAt(iCurPos + 1) << 8;
			temp32Var |= temp32Var2;
			temp32Var2 = (long) cmd.charAt(iCurPos + 2) << 16;
			temp32Var |= temp32Var2;
			temp32Var2 = (long) cmd.charAt(iCurPos + 3) << 24;
			temp32Var |= temp32Var2;
			iCurPos += 4;
			FileSize = temp32Var;
			temp32Var = (long) cmd.charAt(iCurPos);
			temp32Var2 = (long) cmd.charAt(iCurPos + 1) << 8;
			temp32Var |= temp32Var2;
			temp32Var2 = (long) cmd.charAt(iCurPos + 2) << 16;
			temp32Var |= temp32Var2;
			temp32Var2 = (long) cmd.charAt(iCurPos + 3) << 24;
			temp32Var |= temp32Var2;
			iCurPos += 4;
			FileOffSet = temp32Var;

			FileDownloadJob fdJob = getFileDownloadJobBySongID(client,
					songId);
			// The song name comes from the bound callbacks, looked up by the device MAC and the
			// song id.
			String fileName = getSongName(client.deviceMac, songId);
			/*
			 * status == 0 传输中, 1 传输结束, 2/3/4 传输失败
			 */
			if (status == 0) {
				if(fdJob != null){
					fdJob.fileSize = FileSize;
					fdJob.songName = fileName.trim();
					fdJob.fileOffset = FileOffSet;
					// readSongData returns at once when the job is already reading, so a repeated
					// status 0 does not start a second read.
					readSongData(fdJob);
				}
			} else if (status == 1) {
				if(fdJob != null){
					fdJob.downloadStatus = 2;
					fdJob.downLoadRate = 100;
					fdJob.isDownloadInProcess = false;
					sendFileDownloadStatusToAllClient(fdJob);
					fileDownloadJobs.remove(fdJob);
				}
			} else if (status == 2 || status == 3 || status == 4) {
				if(fdJob != null){
					fdJob.downloadStatus = 3;
					fdJob.downLoadRate = 0;
					fdJob.isDownloadInProcess = false;
					sendFileDownloadStatusToAllClient(fdJob);
					fileDownloadJobs.remove(fdJob);
				}
			}
			Log.d("fanfan", "accept_status:" + songId + ":" + status);
		}
			break;
		default:
			break;
		}
	}

    /**
     * Lists every queued download: flag 0, a length of 12 per job plus 2 for the command, command
     * bytes 25 and 2, then for each job the device MAC from Util.dealWithMacAddress, the song id
     * (4), the status (1) and the progress (1). Three jobs give length 3 × 12 + 2 = 38 and 41
     * bytes in all, which assumes a 6-byte MAC.
     */
    private void sendFileDownInquiryRsp(ClientInfo client) {
		if (client == null) {
			return;
		}
		int i = 0;
		int j = 0;
		int iHeaderLen = 0;
		byte[] macBuf = null;
		byte[] bytebuffer = null;

		mbyteCmdSendbuffer[iHeaderLen] = 0;
		iHeaderLen++;
		int totalCnl = fileDownloadJobs.size();
		int len = totalCnl * 12 + 2;
		mbyteCmdSendbuffer[iHeaderLen++] = (byte) (len & 0xff);
		mbyteCmdSendbuffer[iHeaderLen++] = (byte) (len >> 8 & 0xff);
		mbyteCmdSendbuffer[iHeaderLen++] = 25;
		mbyteCmdSendbuffer[iHeaderLen++] = 2;

		for (i = 0; i < totalCnl; i++) {
			FileDownloadJob job = fileDownloadJobs.get(i);
			// 音源mac
			macBuf = Util.dealWithMacAddress(job.svrDevice.deviceMac);

			for (j = 0; j < macBuf.length; j++) {
				mbyteCmdSendbuffer[iHeaderLen++] = macBuf[j];
			}

			// 歌曲id
			mbyteCmdSendbuffer[iHeaderLen++] = (byte) (job.songId & 0xff);
			mbyteCmdSendbuffer[iHeaderLen++] = (byte) (job.songId >> 8 & 0xff);
			mbyteCmdSendbuffer[iHeaderLen++] = (byte) (job.songId >> 16 & 0xff);
			mbyteCmdSendbuffer[iHeaderLen++] = (byte) (job.songId >> 24 & 0xff);

			// 歌曲下载状态
			mbyteCmdSendbuffer[iHeaderLen++] = (job.downloadStatus);

			// 歌曲下载进度
			mbyteCmdSendbuffer[iHeaderLen++] = job.downLoadRate;

		}

		bytebuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0,
				iHeaderLen);
		mSocket2cmdTcpServer
				.addJob(Util.SSocket_Send_Msg, client.handle, bytebuffer);
	}

    /**
     * 发送给所有Controller Device端下载状态
     */
	private void sendFileDownloadStatusToAllClient(FileDownloadJob... drJobs) {
		// Each job is reported in its own 19-byte frame: flag 0, length 14, command bytes 25 and
		// 2, the MAC, the song id, the status and the progress. The frame is queued to every
		// command client with clientType 16; download threads call this too.
		if (drJobs == null || drJobs.length == 0) {
			return;
		}

		int iHeaderLen = 0;
		int i, j;
		byte[] macBuf = null;
		// Download threads report too, so the frame is built in an array of its own and not in
		// the buffer that the service looper's replies share.
		byte[] frame = new byte[MAX_FRAME_LENTH];
		frame[iHeaderLen] = 0;
		iHeaderLen++;
		frame[iHeaderLen++] = 14;
		frame[iHeaderLen++] = 0;
		frame[iHeaderLen++] = 25;
		frame[iHeaderLen++] = 2;

		for (i = 0; i < drJobs.length; i++) {
			FileDownloadJob fdJob = drJobs[i];
			// Each job goes out in a frame of its own, after the same 5 header bytes.
			iHeaderLen = 5;
			// 音源mac
			macBuf = Util.dealWithMacAddress(fdJob.svrDevice.deviceMac);
			for (j = 0; j < macBuf.length; j++) {
				frame[iHeaderLen++] = macBuf[j];
			}
			// 歌曲id
			frame[iHeaderLen++] = (byte) (fdJob.songId & 0xff);
			frame[iHeaderLen++] = (byte) (fdJob.songId >> 8 & 0xff);
			frame[iHeaderLen++] = (byte) (fdJob.songId >> 16 & 0xff);
			frame[iHeaderLen++] = (byte) (fdJob.songId >> 24 & 0xff);
			// 歌曲下载状态
			frame[iHeaderLen++] = (fdJob.downloadStatus);

			// 歌曲下载进度
			frame[iHeaderLen++] = fdJob.downLoadRate;

			byte[] byteBuffer = Util.mallocBytesFromBytes(frame,
					0, iHeaderLen);
			List<ClientInfo> allClientInfo = mSocket2cmdTcpServer.m_ClientList;
			int size = allClientInfo.size();
			for (j = 0; j < size; j++) {
				ClientInfo clinetInfo = allClientInfo.get(j);
				if (clinetInfo.clientType == 16) {
					mSocket2cmdTcpServer.addJob(Util.SSocket_Send_Msg,
							clinetInfo.handle, byteBuffer);
					Log.d("fanfan",
							"download:send (download status) to "
									+ clinetInfo.remoteIp + ":"
									+ Util.Byte2HexString(byteBuffer, 0, byteBuffer.length));
				} else {
					Log.d("fanfan", "download:(download status)" + clinetInfo.remoteIp
							+ ":not a controller device.");
				}
			}
		}
	}

    /**
     * 发送给所有Controller Device端下载任务操作结果
     */
    private void sendFileDownloadJobOptResToAllCnlClient(FileDownloadJob fdJobs) {
		// Reports the result of an add or delete to every command client with clientType 16 in a
		// 19-byte frame; the length 14 covers command 2, MAC 6, song id 4, action 1 and result 1.
		// A job without songMac is not reported, and job.action must be set.
		if (fdJobs == null || TextUtils.isEmpty(fdJobs.songMac)) {
			return;
		}

		int iHeaderLen = 0;
		int i;
		byte[] macBuf = null;
		mbyteCmdSendbuffer[iHeaderLen] = 0;
		iHeaderLen++;
		mbyteCmdSendbuffer[iHeaderLen++] = 14;
		mbyteCmdSendbuffer[iHeaderLen++] = 0;
		mbyteCmdSendbuffer[iHeaderLen++] = 27;
		mbyteCmdSendbuffer[iHeaderLen++] = 2;

		// 音源mac
		macBuf = Util.dealWithMacAddress(fdJobs.songMac);
		for (i = 0; i < macBuf.length; i++) {
			mbyteCmdSendbuffer[iHeaderLen++] = macBuf[i];
		}
		// 歌曲id
		mbyteCmdSendbuffer[iHeaderLen++] = (byte) (fdJobs.songId & 0xff);
		mbyteCmdSendbuffer[iHeaderLen++] = (byte) (fdJobs.songId >> 8 & 0xff);
		mbyteCmdSendbuffer[iHeaderLen++] = (byte) (fdJobs.songId >> 16 & 0xff);
		mbyteCmdSendbuffer[iHeaderLen++] = (byte) (fdJobs.songId >> 24 & 0xff);
		// 歌曲action
		mbyteCmdSendbuffer[iHeaderLen++] = (byte) fdJobs.action.value;
		// 操作结果
		mbyteCmdSendbuffer[iHeaderLen++] = fdJobs.fileDownloadActiontRes;

		byte[] byteBuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer, 0,
				iHeaderLen);
		List<ClientInfo> allClientInfo = mSocket2cmdTcpServer.m_ClientList;
		int size = allClientInfo.size();
		for (i = 0; i < size; i++) {
			ClientInfo clinetInfo = allClientInfo.get(i);
			if (clinetInfo.clientType == 16) {
				mSocket2cmdTcpServer.addJob(Util.SSocket_Send_Msg,
						clinetInfo.handle, byteBuffer);
				Log.d("fanfan", "download:send(job opt) to"
						+ clinetInfo.remoteIp + ":"
						+ Util.Byte2HexString(byteBuffer, 0, byteBuffer.length));
			} else {
				Log.d("fanfan",
						"download:(job opt)" + clinetInfo.remoteIp
								+ ":not a controller device.");
			}
		}
	}

    /**
     * 向音源设备发送文件下载命令，已发送过则跳过。
     */
    private void sendFileDownCmd(FileDownloadJob fdJob) {
		// Sends the download request for one job straight on the device's command socket, not
		// through a send queue, and only once per job. The 17-byte frame is flag 6, length 14,
		// command bytes 21 and 2, a zero handle and sequence, the 4-byte song id and four zero
		// bytes. After the write, a 10-second timeout message carrying the job is posted to
		// Handler3.
		int iLen;
		long int64Var = 0;
		if (fdJob == null) {
			return;
		}

		// Locking the job makes the check and the setting of isDownloadCmdSend one step. The lock
		// is reentrant, so the dispatch call on the IOException path may come back here on the
		// same thread.
		synchronized (fdJob) {
			if (fdJob.isDownloadCmdSend) {
				// 不需要重复发送下载请求
				return;
			}
			SvrDevice SvrDevice = fdJob.svrDevice;
			if (SvrDevice != null) {
				ISocket cmdSock = SvrDevice.mTcpCmdChannel;
				if (cmdSock != null && cmdSock.isSocketValid()) {
					iLen = 0;
					mbyteCmdSendbuffer[iLen++] = 0x6;
					mbyteCmdSendbuffer[iLen++] = 14;
					mbyteCmdSendbuffer[iLen++] = 0;
					mbyteCmdSendbuffer[iLen++] = 0x15;// 21

					mbyteCmdSendbuffer[iLen++] = 0x02;
					for (int f = 0; f < 4; f++) {
						mbyteCmdSendbuffer[iLen++] = 0x00;
					}

					int64Var = fdJob.songId;
					mbyteCmdSendbuffer[iLen++] = (byte) (int64Var & 0xff);
					mbyteCmdSendbuffer[iLen++] = (byte) (int64Var >> 8 & 0xff);
					mbyteCmdSendbuffer[iLen++] = (byte) (int64Var >> 16 & 0xff);
					mbyteCmdSendbuffer[iLen++] = (byte) (int64Var >> 24 & 0xff);

					mbyteCmdSendbuffer[iLen++] = 0x00;
					mbyteCmdSendbuffer[iLen++] = 0x00;
					mbyteCmdSendbuffer[iLen++] = 0x00;
					mbyteCmdSendbuffer[iLen++] = 0x00;

					Socket sock = cmdSock.getSocket();
					OutputStream outs = null;
					try {
						outs = sock.getOutputStream();
						outs.write(mbyteCmdSendbuffer, 0, iLen);
						
						Log.d("fanfan",
								"download:,send to >>" + SvrDevice.deviceIp + ":"
										+ Util.Byte2HexString(mbyteCmdSendbuffer, 0, iLen));
						fdJob.isDownloadCmdSend = true;
						if (mSocketToAudioSourceHandler != null) {
							// 下载超时检测
							mSocketToAudioSourceHandler
									.sendMessageDelayed(
											Message.obtain(
													mSocketToAudioSourceHandler,
													Util.MSG_SEND_SONG_DOWNLOAD_TIMEOUT, fdJob),
											10000L);
						}
					} catch (IOException e) {
						// A failed write closes the command channel and dispatches the job again,
						// which builds a new channel and counts toward the job's dispatch limit.
						e.printStackTrace();
						fdJob.svrDevice.mTcpCmdChannel.closeSocket();
						dispatchFileDownloadJob(fdJob);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (cmdSock != null) {
					Socket sock = cmdSock.getSocket();
					Log.d("fanfan","download:" + sock.hashCode() + "sendFileDownCmd" + sock.isConnected());
				}
			}
		}
	}

	/**
	 * Returns null for a null socket or an empty job list, and otherwise a list that may be empty;
	 * a socket not marked as a command channel matches no job.
	 */
	private ArrayList<FileDownloadJob> getAllFileDownloadJobsByCmdSock(ISocket isock) {
		if (isock == null)
			return null;
		ArrayList<FileDownloadJob> mfds = null;
		if (!this.fileDownloadJobs.isEmpty()) {
			mfds = new ArrayList<FileDownloadJob>();
			int jobsAllSize = fileDownloadJobs.size();
			for (int i = 0; i < jobsAllSize; i++) {
				FileDownloadJob fDownloadJob = fileDownloadJobs.get(i);
				SvrDevice svrDevice = fDownloadJob.svrDevice;
				if (svrDevice == null) {
					continue;
				}
				if (isock.isTcpCmdChannel()) {
					ISocket socki = svrDevice.mTcpCmdChannel;
					if (isock.equals(socki)) {
						mfds.add(fDownloadJob);
					}
				}
			}
		}
		return mfds;
	}

	/**
	 * Returns null when the job list is empty and a possibly empty list otherwise, so callers must
	 * check both.
	 */
	private ArrayList<FileDownloadJob> getAllFileDownloadJobsBySvrDevice(SvrDevice svrDevice) {
		if (svrDevice == null) {
			return null;
		}
		ArrayList<FileDownloadJob> mfds = null;
		if (!this.fileDownloadJobs.isEmpty()) {
			mfds = new ArrayList<FileDownloadJob>();
			for (int i = 0; i < this.fileDownloadJobs.size(); i++) {
				FileDownloadJob fDownloadJob = this.fileDownloadJobs.get(i);
				SvrDevice dev = fDownloadJob.svrDevice;
				if (svrDevice.equals(dev))
					mfds.add(fDownloadJob);
			}
		}
		return mfds;
	}


	/**
	 * Returns the first job for this device and song id, or null.
	 */
	private FileDownloadJob getFileDownloadJobBySongID(SvrDevice svrDevice, long songID) {
		if (svrDevice == null)
			return null;
		FileDownloadJob mfds = null;
		if (!this.fileDownloadJobs.isEmpty()) {
			for (int i = 0; i < this.fileDownloadJobs.size(); i++) {
				FileDownloadJob fDownloadJob = this.fileDownloadJobs.get(i);
				SvrDevice dev = fDownloadJob.svrDevice;
				if (svrDevice.equals(dev) && songID == fDownloadJob.songId) {
					mfds = fDownloadJob;
					break;
				}
			}
		}
		return mfds;
	}

	/**
	 * Takes the device's first job in list order, so the jobs of one device run in the order they
	 * were added.
	 */
	private FileDownloadJob getNextFileDownloadJob(SvrDevice svrDevice) {
		if (svrDevice == null)
			return null;
		FileDownloadJob mfds = null;
		if (!this.fileDownloadJobs.isEmpty()) {
			for (int i = 0; i < this.fileDownloadJobs.size(); i++) {
				FileDownloadJob fDownloadJob = this.fileDownloadJobs.get(i);
				SvrDevice dev = fDownloadJob.svrDevice;
				if (svrDevice.equals(dev)) {
					mfds = fDownloadJob;
					break;
				}
			}
		}
		return mfds;
	}

	/**
	 * The device's current job is the first one that is downloading or setting up its data
	 * channel; null means the device has no current job.
	 */
	private FileDownloadJob getCurrentFileDownloadJob(SvrDevice svrDevice) {
		FileDownloadJob mfds = null;
		if (null == svrDevice) {
			return null;
		} else {
			int totalJobSize = fileDownloadJobs.size();
			for (int i = 0; i < totalJobSize; i++) {
				FileDownloadJob job = fileDownloadJobs.get(i);
				if (svrDevice.equals(job.svrDevice)) {
					if (job.isDownloadInProcess || job.isSetupDataChannelRunning) {
						mfds = job;
						break;
					}
				}
			}
		}
		return mfds;
	}

	/**
	 * Closes the command channel of every known device that has no queued job, so idle devices
	 * hold no connection.
	 */
	private void releaseSvrDeviceCmdChannel() {
		for (SvrDevice svr : this.svrDevicesMetaS) {
			ArrayList<FileDownloadJob> jobs = getAllFileDownloadJobsBySvrDevice(svr);
			if ((jobs == null || jobs.isEmpty()) && svr.mTcpCmdChannel != null) {
				svr.mTcpCmdChannel.closeSocket();
			}
		}
	}

	private FileDownloadJob getFileDownloadJobByDataSock(ISocket isock) {
		FileDownloadJob ret = null;
		if (null == isock) {
			return ret;
		} else {
			int totalJobSize = fileDownloadJobs.size();
			for (int i = 0; i < totalJobSize; i++) {
				FileDownloadJob job = fileDownloadJobs.get(i);
				if (isock.equals(job.dataSocket)) {
					ret = job;
					break;
				}
			}
		}
		return ret;

	}

	/**
	 * Moves a job one step forward. It makes sure the device has a command channel, then either
	 * sends the download command for the device's current job or opens a data channel for this
	 * job. Connection results come back to Handler3, which calls this again or sends the command.
	 * A job with no device, no address or a negative port is only logged.
	 */
	private void dispatchFileDownloadJob(FileDownloadJob job) {
		if (null == job) {
			Log.d("jdoe", "download:dispatchFileDownloadJob: job is null");
		} else if (null == job.svrDevice) {
			Log.d("jdoe", "download:dispatchFileDownloadJob: job svr device is null");
		} else if (TextUtils.isEmpty(job.svrDevice.deviceIp) || job.svrDevice.tcpCmdPort < 0
				|| job.svrDevice.tcpDownloadport < 0) {
			Log.d("jdoe",
					"download:dispatchFileDownloadJob: job svr device ip or tcp cmd port or tcp data invalide.");
		} else {
			SvrDevice svrDevice = job.svrDevice;
			// Handler3 uses the service HandlerThread's looper, so mSourceThread must already be
			// running.
			if (null == mSocketToAudioSourceHandler) {
				mSocketToAudioSourceHandler = new Handler3(mSourceThread.getLooper());
			}
			// dispatchCount is checked before it is raised, so the first four calls go ahead; the
			// fifth sees 4, and the job is failed, reported and removed.
			if (job.dispatchCount > 3) {// if this job can't been dispatch more
										// than three times, we should
										// drop it.
				job.downloadStatus = 3;
				job.downLoadRate = 0;
				sendFileDownloadStatusToAllClient(job);
				if (job.downloadWorkThread != null) {
					job.downloadWorkThread.interrupt();
					job.downloadWorkThread = null;
				}
				fileDownloadJobs.remove(job);
			} else {
				job.dispatchCount++;
				ISocket CmdISock = svrDevice.mTcpCmdChannel;
				boolean shouldCreateCmdISock = false;
				if (null == CmdISock) {
					shouldCreateCmdISock = true;
				} else {
					Socket CmdSocket = CmdISock.getSocket();
					if (null == CmdSocket) {
						shouldCreateCmdISock = true;
					} else {
						if (CmdSocket.isClosed()) {
							shouldCreateCmdISock = true;
						}
					}
				}
				// The new ISocket reports to Handler3, whose Util.MSG_CreateSocket_Success case
				// resumes the device's job once the channel is up.
				if (shouldCreateCmdISock) {
					ISocket toSvrCmdSocket = new ISocket(this, 0, svrDevice.deviceIp, svrDevice.tcpCmdPort,
							mSocketToAudioSourceHandler);
					toSvrCmdSocket.setTcpCmdChannel(true);
					svrDevice.mTcpCmdChannel = toSvrCmdSocket;
				}
				FileDownloadJob curFdJob = getCurrentFileDownloadJob(svrDevice);

				// While the device's current job is this job, or another job that is not yet
				// finished, no new data channel is opened; the current job only gets its command
				// if it has not been sent. Otherwise this job opens its data channel and becomes
				// the current one through isSetupDataChannelRunning.
				if (job.equals(curFdJob) || (curFdJob != null && !curFdJob.isDownloadFinished)) {
					if (null != curFdJob) {
						if (!curFdJob.isDownloadCmdSend) {
							sendFileDownCmd(curFdJob);
						}
					}
				} else {
					ISocket toSvrDataSocket = new ISocket(this, 0, svrDevice.deviceIp, svrDevice.tcpDownloadport,
							mSocketToAudioSourceHandler);
					toSvrDataSocket.setTcpDataChannel(true);
					job.dataSocket = toSvrDataSocket;
					job.isSetupDataChannelRunning = true;
				}
				// Idle command channels of all devices are closed on every dispatch.
				releaseSvrDeviceCmdChannel();
			}
		}
	}

	/**
	 * Starts a worker thread that reads the song from the job's data socket into the cache folder
	 * on external storage. The thread reports progress and the final state to the command clients,
	 * then hands the clean-up to the service looper. A job that is already reading is left alone.
	 */
	private void readSongData(final FileDownloadJob downLoadJob) {
		if (downLoadJob == null) {
			return;
		}
		if (downLoadJob.isDownloadInProcess)
			return;

		Thread downloadThread = new Thread() {
			@Override
			public void run() {
				this.setName("download" + downLoadJob.hashCode());
				File songDir = new File(Environment.getExternalStorageDirectory() + "/hbms/cache/");
				boolean isDownloadSuccess = false;
				if (!songDir.exists()) {
					songDir.mkdirs();
				}
				File file = null;
				try {
					File target = new File(songDir.getAbsolutePath() + "/" + downLoadJob.songName);
					// The canonical path must stay inside the cache directory. A song name that
					// resolves elsewhere, for example through .., throws before any file is
					// opened, and the job ends as failed.
					if (!target.getCanonicalPath().startsWith(songDir.getCanonicalPath() + File.separator)) {
						throw new IOException("song file path outside cache directory: " + downLoadJob.songName);
					}
					file = target;
					downLoadJob.setFileLocalCachePath(file.toString());
					FileOutputStream fout = new FileOutputStream(file);
					ISocket datasock = downLoadJob.dataSocket;
					// With no data socket, the thread opens one, closes the empty file it just
					// created and returns, skipping both the report and the follow-up post.
					if (null == datasock) {
						downLoadJob.isDownloadInProcess = false;
						downLoadJob.dataSocket = new ISocket(SourceService.this, 0, downLoadJob.svrDevice.deviceIp,
								downLoadJob.svrDevice.tcpDownloadport, mSocketToAudioSourceHandler);
						if (null != fout) {
							fout.close();
						}
						return;
					}
					Socket sock = null;
					// The wait is woken by Handler3, which calls notifyAll on the socket when it
					// connects. The check and the wait run under the socket's monitor, so that
					// wake-up cannot fall between them.
					synchronized (datasock) {
						sock = datasock.getSocket();
						if (sock != null && !sock.isConnected()) {
							datasock.wait();
						}
					}

					InputStream dataIn = datasock.getSocket().getInputStream();
					byte[] dataBuf = new byte[20480];
					int rLen = 0;
					int totalLen = 0;
					int curProcess = 0;
					int lastProcess = 0;
					long totalLength = downLoadJob.fileSize;
					long totalLengthBk = downLoadJob.fileSize;
					downLoadJob.isDownloadInProcess = true;
					Log.d("jdoe", "download:Read " + downLoadJob.songName + " data begining.");
					// Reads until the end of the stream, or until exactly fileSize bytes have
					// arrived.
					while (dataIn != null && (rLen = dataIn.read(dataBuf)) != -1) {
						totalLen += rLen;
						fout.write(dataBuf, 0, rLen);
						totalLength -= rLen;
						if (0 == totalLength) {
							break;
						}
						// Progress in whole percent is reported each time it gains more than 5
						// points. For a 1,000,000-byte file, 60,000 bytes read gives 6 and a
						// report, and the next report comes at 12 percent.
						curProcess = (int) ((float) totalLen / totalLengthBk * 100);
						if ((curProcess - lastProcess) > 5) {
							lastProcess = curProcess;
							downLoadJob.downloadStatus = 1;
							downLoadJob.downLoadRate = (byte) curProcess;
							sendFileDownloadStatusToAllClient(downLoadJob);
							Log.d("jdoe", "download:curRead:" + rLen + "total read:" + totalLen + "curDmPercent:"
									+ curProcess);
						}
					}
					downLoadJob.isDownloadFinished = true;
					isDownloadSuccess = true;
					fout.flush();
					fout.close();
					dataIn.close();
					downLoadJob.dataSocket.closeSocket();
					Misc.d("jdoe", "download:" + downLoadJob.songName + "Read total length:" + totalLen
							+ "file length:" + totalLengthBk);
				} catch (Exception e) {
					Log.e("jdoe", "download:read data" + e.toString(), e);
					isDownloadSuccess = false;
				}
				// On success, the job is reported as status 2 at 100 percent and the file goes to
				// the media scanner. On failure, it is reported as status 3 and any partial file
				// is deleted.
				if (isDownloadSuccess) {
					downLoadJob.downloadStatus = 2;
					downLoadJob.downLoadRate = (byte) 100;
					sendFileDownloadStatusToAllClient(downLoadJob);
					new MediaScannerNotifier(SourceService.this, downLoadJob).connect();
				} else {
					downLoadJob.downloadStatus = 3;
					sendFileDownloadStatusToAllClient(downLoadJob);
					if (null != file) {
						file.delete();
					}
				}
				// The finished or failed job leaves the list first, so the next lookup finds the
				// following job for the same device. That job is skipped if its data channel is
				// already being set up. The job list belongs to the service looper, which handles
				// the commands, so this runs there.
				mSocketToAudioSourceHandler.post(new Runnable() {
					public void run() {
						fileDownloadJobs.remove(downLoadJob);
						FileDownloadJob nextDonCmd = getNextFileDownloadJob(downLoadJob.svrDevice);
						if (null != nextDonCmd && !nextDonCmd.isSetupDataChannelRunning) {
							dispatchFileDownloadJob(nextDonCmd);
						}
					}
				});
			}
		};
		downloadThread.start();
		downLoadJob.downloadWorkThread = downloadThread;
	}

	/**
	 * Returns the last device whose command channel equals sock, or null.
	 */
	private SvrDevice getSvrDeviceByCmdSock(ISocket sock) {

		SvrDevice device = null;
		if (sock == null) {
			return device;
		} else {
			int allSvrDevices = svrDevicesMetaS.size();
			for (int i = 0; i < allSvrDevices; i++) {
				SvrDevice dev = svrDevicesMetaS.get(i);
				ISocket dsock = dev.mTcpCmdChannel;
				if (dsock != null && dsock.equals(sock)) {
					device = dev;
				}
			}
		}
		return device;
	}

	/**
	 * Matches by the command channel's hash code, which Handler3 gets in msg.arg2 along with
	 * received data; the first match wins.
	 */
	private SvrDevice getSvrDeviceByCmdSockHashCode(int cmdHashCode) {
		SvrDevice ret = null;
		int allSvrDevices = svrDevicesMetaS.size();
		for (int i = 0; i < allSvrDevices; i++) {
			SvrDevice dev = svrDevicesMetaS.get(i);
			ISocket dsock = dev.mTcpCmdChannel;
			if (dsock == null)
				continue;
			int dsockHashCode = dsock.hashCode();
			if (dsockHashCode == cmdHashCode) {
				ret = dev;
				break;
			}
		}
		return ret;
	}

	/**
	 * Asks each bound callback for the address and ports of the device with this id and type, and
	 * skips answers with a null address or a negative port. Each valid answer becomes a SvrDevice;
	 * it is replaced by the stored equal instance when svrDevicesMetaS already has one, and added
	 * to the list otherwise. Returns the last valid answer, or null.
	 */
	private SvrDevice getSvrDeviceByID(String id, int deviceType) {

		SvrDevice svrDevice = null;
		try {
			synchronized (this.musicServerCallback) {
				int clientsNumber = musicServerCallback.beginBroadcast();
				try {
					for (int i = 0; i < clientsNumber; i++) {
						String ipStr = musicServerCallback.getBroadcastItem(i).getDeviceIp(id, deviceType);
						int tcpCmdPort = musicServerCallback.getBroadcastItem(i).getDeviceTcpCmdPort(id, deviceType);
						int tcpDataPort = musicServerCallback.getBroadcastItem(i).getDeviceTcpDataPort(id, deviceType);
						int tcpDownloadPort = musicServerCallback.getBroadcastItem(i).getDeviceTcpDownloadPort(id,
								deviceType);
						if (ipStr == null || tcpCmdPort < 0 || tcpDataPort < 0 || tcpDownloadPort < 0)
							continue;
						svrDevice = new SvrDevice();
						svrDevice.deviceIp = ipStr;
						svrDevice.deviceMac = id;
						svrDevice.deviceType = (byte) deviceType;
						svrDevice.tcpCmdPort = tcpCmdPort;
						svrDevice.tcpDataPort = tcpDataPort;
						svrDevice.tcpDownloadport = tcpDownloadPort;
						// Reusing the stored instance keeps its command channel and the links that
						// queued jobs hold to it.
						if (this.svrDevicesMetaS.contains(svrDevice)) {
							int index = this.svrDevicesMetaS.indexOf(svrDevice);
							svrDevice = null;
							svrDevice = this.svrDevicesMetaS.get(index);
						} else
							this.svrDevicesMetaS.add(svrDevice);
					}
				} finally {
					this.musicServerCallback.finishBroadcast();
				}
			}
		} catch (RemoteException e) {
			String s = "getSvrDeviceByID:" + e.toString();
			Log.d("jdoe", s);
		} catch (Exception e) {
			String s = "getSvrDeviceByID:" + e.toString();
			Log.d("jdoe", s);
		}
		return svrDevice;
	}

	/**
	 * Asks every bound callback for the song's name; the last callback's answer wins, even if it
	 * is null. An empty MAC gives null at once.
	 */
	private String getSongName(String svrMac, long songID) {
		String songName = null;

		if (TextUtils.isEmpty(svrMac)) {
			return songName;
		}

		synchronized (this.musicServerCallback) {
			try {
				int n = this.musicServerCallback.beginBroadcast();
				for (int i = 0; i < n; i++) {
					songName = musicServerCallback.getBroadcastItem(i).getSongName(svrMac, songID);
				}
			} catch (RemoteException e) {
				String s = "getSongName()" + e.toString();
				Log.d("jdoe", s);
			} catch (Exception e) {
				String s = "getSongName()" + e.toString();
				Log.d("jdoe", s);
			}
			this.musicServerCallback.finishBroadcast();
		}
		return songName;
	}

	/**
	 * The last callback's answer decides, and an empty address gives false.
	 */
	private boolean isThatDevice(String ip, int type) {
		boolean isDevice = false;

		if (TextUtils.isEmpty(ip)) {
			return false;
		}

		synchronized (this.musicServerCallback) {
			int svrServiceClient = musicServerCallback.beginBroadcast();
			for (int i = 0; i < svrServiceClient; i++) {
				try {
					isDevice = musicServerCallback.getBroadcastItem(i).isThatDevice(ip, type);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		this.musicServerCallback.finishBroadcast();
		return isDevice;
	}

	/**
	 * Plays a local file through one reused MediaPlayer. reset clears the previous source, and
	 * prepare blocks until the file is ready; any error is only logged.
	 */
	private void startMediaPlay(String path) {
		if (null == mMediaPlayer)
			mMediaPlayer = new MediaPlayer();
		mMediaPlayer.reset();

		try {
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			Log.v("jdoe", "phone本地播放:" + path);
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Needs a player made by startMediaPlay. Afterwards the field is null, so a later start builds
	 * a new player.
	 */
	private void stopMediaPlay() {
		this.mMediaPlayer.stop();
		this.mMediaPlayer.release();
		this.mMediaPlayer = null;
	}

	// Type and length are both two chars, low byte first; type 4 keeps the raw bytes.
	private ArrayList<TlvAttr> decodeTlvEx(String rawBodyString, int begin, int length) {
		// A length of 0 or less means the rest of the text. For example, the chars 1, 0, 3, 0, a,
		// b, c give one entry of type 1, length 3 and value abc. The entry's chars become bytes
		// through their low 8 bits and, except for type 4, are decoded as UTF-8. A truncated entry
		// or an empty result gives null.
		if (length <= 0) {
			length = rawBodyString.length() - begin;
		}
		ArrayList<TlvAttr> ret = new ArrayList<TlvAttr>();
		for (int i = begin; i < begin + length;) {
			if (i + 2 > rawBodyString.length()) {
				return null;
			}
			int type = (int) rawBodyString.charAt(i);
			int type2 = (int) rawBodyString.charAt(i + 1);
			type |= (type2 << 8);
			i += 2;

			if (i + 2 > rawBodyString.length()) {
				return null;
			}
			int lenth = (int) rawBodyString.charAt(i);
			int lenth2 = (int) rawBodyString.charAt(i + 1);
			lenth |= (lenth2 << 8);
			i += 2;

			if (i + lenth > rawBodyString.length()) {
				return null;
			}

			byte[] bTemp = new byte[lenth];
			// String.getBytes(int, int, byte[], int) keeps only the low 8 bits of each char.
			rawBodyString.getBytes(i, i + lenth, bTemp, 0);

			TlvAttr attr;
			if (type == 4) {
				attr = new TlvAttr(type, lenth, null, bTemp);
				i += lenth;
			} else {
				String temp = null;
				try {
					temp = new String(bTemp, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				i += lenth;
				attr = new TlvAttr(type, lenth, temp, null);
			}

			ret.add(attr);
		}
		if (ret.size() == 0) {
			ret = null;
		}
		return ret;
	}

	// Type is one char, length two chars low byte first; command Util.Cmd_attribute_get_req
	// carries types only.
	private ArrayList<TlvAttr> decodeTlv(String rawBodyString, int cmd, int begin, int length) {
		// Reads TLV entries from begin to the end of the text when length is 0 or less; each value
		// is the raw substring of lenth chars. A truncated entry or no entries at all gives null,
		// so an attribute request with an empty body gets no reply.
		if (length <= 0) {
			length = rawBodyString.length() - begin;
		}
		ArrayList<TlvAttr> ret = new ArrayList<TlvAttr>();
		for (int i = begin; i < begin + length;) {
			if (i + 1 > rawBodyString.length()) {
				return null;
			}
			int type = (int) rawBodyString.charAt(i);
			++i;
			// For command Util.Cmd_attribute_get_req every char is a type with no length or value.
			if (cmd == Util.Cmd_attribute_get_req) {
				TlvAttr attr = new TlvAttr(type, 0, null, null);
				ret.add(attr);
			} else {

				if (i + 1 > rawBodyString.length()) {
					return null;
				}
				if (i + 2 > rawBodyString.length()) {
					return null;
				}
				int lenth = (int) rawBodyString.charAt(i);
				int lenth2 = (int) rawBodyString.charAt(i + 1);
				lenth |= (lenth2 << 8);
				i += 2;
				if (i + lenth > rawBodyString.length()) {
					return null;
				}
				TlvAttr attr = new TlvAttr(type, lenth, rawBodyString.substring(i, i + lenth), null);
				i += lenth;
				ret.add(attr);
			}
		}
		if (ret.size() == 0) {
			ret = null;
		}
		return ret;
	}

	/**
	 * Starts sending a song to a player's stream connection; a rate outside 0 to 99 does nothing.
	 * Song id -252 hands the connection to IAudioRecord and counts it in mp3SendCount. Any other
	 * id builds a CStreamThread with the song, rate, connection, selector and command handler,
	 * records the thread and the song id on the stream client, and starts it. An unknown song id
	 * does nothing.
	 */
	private void doPlayTask(ClientInfo streamclient, int songid, PlayTask cmd) {
		if (cmd.mRate < 0 || cmd.mRate >= 100) {
			return;
		}
		if (streamclient != null) {
			Log.v("fanfan", "streamclient " + streamclient.remoteIp + "\t" + streamclient.remotePort + " rate="
					+ cmd.mRate);

			// song id -252 hands the channel to the audio recorder instead of a file stream
			if (songid == -252) {
				IAudioRecord air = new IAudioRecord();
				air.setPlayClient(streamclient.client_channel, streamclient.remoteIp);
				streamclient.mSongid = songid;
				++mp3SendCount;
			} else {
				AudioSourceData.Song songinfo = AudioSourceData.getSongById(songid);
				Log.v("fanfan", "songid=" + songid + " song=" + (songinfo != null));
				if (songinfo == null) {
					return;
				}
				Log.v("fanfan", "sendExecutor.execute 1");

				CStreamThread worker = new CStreamThread(songinfo, cmd.mRate, mHandler2CmdTcp);
				worker.setName("CStreamThread-" + songinfo);
				worker.setPriority(Thread.MAX_PRIORITY);

				worker.remoteIp = streamclient.remoteIp;
				worker.handle = streamclient.handle;
				worker.port = streamclient.remotePort;

				// Needs the stream server built in message Util.Error_Code_Service_CreateSuccess
				// before any play task runs.
				worker.mSSocketHandler = mSocket3streamTcpServer.ssocketMainHandler;

				worker.mContext = mContext;
				worker.selector = streamclient.selector;

				worker.client_channel = streamclient.client_channel;
				worker.mTask = cmd;
				worker.mStreamType = cmd.mType;
				
				// The thread is stored on the stream client before it starts, so the cancel and
				// status commands find it at once.
				streamclient.mCStreamThread = worker;
				streamclient.mSongid = songid;
				
				worker.start();

				Log.v("fanfan", "sendExecutor.execute 2:threadid:" + worker.getId() + " handle=" + streamclient.handle
						+ " songid=" + songinfo.songId);

			}

			model.equals("Nexus S");
		} else {
			Log.v("fanfan", "\terror 找不到流通道.");
		}


	}

	/**
	 * Action codes of the download-management command; value is the byte sent back in the job
	 * result frame.
	 */
	enum FileDownloadAction {
		add(0),
		del(1),
		unknow(-1);

		int value;

		FileDownloadAction(int value) {
			this.value = value;
		}

		/**
		 * Codes other than 0 and 1 map to unknow.
		 */
		public static FileDownloadAction getAction(int action) {
			FileDownloadAction result;
			switch (action) {
				case 0:
					result = add;
					break;
				case 1:
					result = del;
					break;
				default:
					result = unknow;
					break;
			}
			return result;
		}
	}

	/**
	 * State of one song download from another source device. downloadStatus is set to 1 while
	 * reading, 2 when done and 3 on failure, with downLoadRate in percent. The booleans record
	 * whether the data channel is being set up, whether the command was sent, whether data is
	 * being read, and whether the read has finished.
	 */
	public class FileDownloadJob {
		/**
		 * Bytes per job entry in the inquiry reply: MAC 6, song id 4, status 1, progress 1.
		 */
		private static final int EACH_JOB_PTL_LENGTH = 12;
		FileDownloadAction action;
		private ISocket dataSocket;
		private byte downLoadRate;
		private byte downloadStatus;
		private long fileOffset;
		private long fileSize;
		private String localCachePath;
		private long songId;
		private String songMac;
		private String songName;
		private SvrDevice svrDevice;
		private boolean isSetupDataChannelRunning = false;
		private boolean isDownloadFinished = false;
		private boolean isDownloadInProcess = false;
		private boolean isDownloadCmdSend = false;
		private Thread downloadWorkThread = null;
		private int dispatchCount = 0;
		private byte fileDownloadActiontRes = 0;

		public void setFileLocalCachePath(String path) {
			localCachePath = path;
		}

		public String getFileLocalCachePath() {
			return localCachePath;
		}

		@Override
		public int hashCode() {
			// Needs a non-null svrDevice; only the low 32 bits of 5 × songId are kept.
			return svrDevice.hashCode() * 3 + (int) (5L * songId);
		}

		@Override
		public boolean equals(Object o) {
			// Jobs count as equal when their hash values match, so a job for the same device and
			// song equals one already queued. contains, indexOf and remove on fileDownloadJobs
			// rely on this.
			if (o == null || !(o instanceof FileDownloadJob)) {
				return false;
			}
			FileDownloadJob job = (FileDownloadJob) o;
			return job.hashCode() == hashCode();
		}
	}

	/**
	 * Handles startup, song-list refreshes and the discovery socket on the service looper. An
	 * exception in any case is logged and written to a report file by saveExceptionInfoToFile.
	 */
	private class Handler1 extends Handler {
		public Handler1(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {

				switch (msg.what) {
					// The startup order matters: song data is loaded, the address and MAC are
					// found, and the discovery socket is opened. Only then are Handler2 and both
					// TCP servers built, before the first discovery answer is sent.
					case Util.Error_Code_Service_CreateSuccess: {
						Log.v("lzf", "mainthreadHandler Error_Code_Service_CreateSuccess " + Thread.currentThread()
							.getId());
						try {
							AudioSourceData.refreshData(mContext);
							// 获得设备ip地址
							{
								getLocalHostIp();

								getDeviceMacByIp(serverIp);

								// Without an address the process is killed; a missing MAC only
								// clears mIsServiceStart, and startup goes on.
								if (serverIp == null) {
									android.os.Process.killProcess(android.os.Process.myPid());
									System.exit(0);
									break;
								}

								if (localWifiMac == null) {
									mIsServiceStart = false;
									Log.v("fanfan",
											"出错了 serverIp＝＝null return! " + "serverIp=" + (serverIp != null)
													+ " mac=" + (localWifiMac == null ? false
													: true));
									Log.v("fanfan", "仍然启动SourceService 由hbms controller判断");
								}
							}

							// The discovery socket is made once. Its destination is a fixed
							// broadcast address unless the property names another, and its events
							// come back to this handler.
							if (mSocket1multicastUdp == null) mSocket1multicastUdp = new ISocket(SourceService.this, 3, System.getProperty("hbms.discovery.address", "255.255.255.255"), multicastUdp_local_port, mHandler1multicastUdp);
							Log.v("fanfan", "mSocket1multicastUdp=" + mSocket1multicastUdp);

							mServiceLooper = mSourceThread.getLooper();
							mHandler2CmdTcp = new Handler2(mServiceLooper);
							// createSendThread is called for the command server only.
							mSocket2cmdTcpServer = new SSocket(cmdTcpServer_port, mHandler2CmdTcp);
							mSocket2cmdTcpServer.createSendThread();
							
							mSocket3streamTcpServer = new SSocket(streamTcpServer_port, mHandler2CmdTcp);

							// The ports are announced to the bound callbacks only when both
							// servers have bound.
							if (mSocket2cmdTcpServer.isBindOk && mSocket3streamTcpServer.isBindOk) {
								helpDeclarePort(cmdTcpServer_port, streamTcpServer_port);
							}

							sendDiscoverRsp();

						} catch (Exception e) {
							e.printStackTrace();
							Log.v("fanfan", "出大错了######### 音源启动出错");
							Log.v("fanfan", "继续启动!!");
							// On any failure the looper thread sleeps one second and posts this
							// message again, so startup is retried until it succeeds.
							Thread.sleep(1000);
							SourceService.mHandler1multicastUdp.sendEmptyMessage(Util.Error_Code_Service_CreateSuccess);
						}
					}
					break;
					case Util.Error_Code_Service_MEDIA_SCANNER_FINISHED:
						// A change notice goes to the command clients when the refresh reports a
						// change or the user asked for one; the user flag is then cleared.
						boolean refreshSuccess = AudioSourceData.refreshData(mContext);
						if (refreshSuccess || AudioSourceData.userRefresh) {
							AudioSourceData.userRefresh = false;
							sendMediaChanged();
						}
						break;
					case Util.Discover_Send_Timer:
						sendDiscoverRsp();
						sendDiscoverRsp();
						break;
					// The discovery socket's state becomes 1 once it is created and 0 after a
					// disconnect, which also clears its runflag.
					case Util.MSG_CreateSocket_Success: {
						mSocket1multicastUdp.m_state = 1;
						break;
					}
					case Util.MSG_DisConnect_Ind: {
						mSocket1multicastUdp.m_state = 0;
						mSocket1multicastUdp.runflag = false;
						break;
					}
					case Util.MSG_Received_NewData: {
						// Message Util.MSG_Received_NewData must carry an ISocket.UdpMessage in obj.
						ISocket.UdpMessage udpmsg = (ISocket.UdpMessage) msg.obj;
						byte[] tempBuffer = udpmsg.mBuffer;
						decode1MulticastProtocol(tempBuffer);
						break;
					}
					default:
						break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Log.v("fanfan", "##########出大错了 Handler1 异常  e=" + e.toString());
				saveExceptionInfoToFile(e);
			}
		}
	}

    /**
     * Handles the events of the command server, the stream server and the stream threads, all on
     * the service looper. A player's stream connection is paired with its command connection by
     * remote address, so both must come from the same address.
     */
    private class Handler2 extends Handler {
        public Handler2(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {

            try {
                // Frequent messages are left out of the log.
                if (msg.what != Util.MSG_MMI_Stream_Send_Wait && msg.what != Util.Cmd_socket_keepalive_req
                        && msg.what != Util.MSG_Received_NewData) {
                    Log.v("srcsvc", "命令通道 what=0x" + Integer.toHexString(msg.what) + ":"
                            + Util.getMsgString(msg.what) + " thread:"
                            + Thread.currentThread().getId());
                }

                ClientInfo client;
                ClientInfo streamclient;
                CStreamThread streamThread;
                Selector selector;
                SocketChannel channel;
                SelectionKey key;
                int errorCode;
                String playerip;
                switch (msg.what) {
                    // A new stream connection resumes any task that waited for it in mPlayTaskMap,
                    // or restarts a task whose old thread lost its connection. With no task,
                    // nothing happens until a get command arrives.
                    case Util.SSocket_Socket_New_Client: {

                        if (mSocket2cmdTcpServer == null
                                || mSocket3streamTcpServer == null) {
                            Log.v("srcsvc", "音源服务已经停止 " + (mSocket2cmdTcpServer != null) + " "
                                    + (mSocket3streamTcpServer != null));
                            return;
                        }
                        client = (ClientInfo) msg.obj;
                        String ip = client.remoteIp;
                        final PlayTask task = (PlayTask) mPlayTaskMap.get(ip);

                        if (task != null) {

                            // a pending task for the recording is not resent
                            if (task.mSongid == -252) {
                                Log.v("srcsvc", "------------->stream2 数据流通道先建立，之前是录音, 不做断连重发操作.");
                                break;
                            }
                            Log.v("srcsvc", "Stream任务 " + task.mIp + " " + task.mSongid
                                    + " " + task.mRate);

                            mSocket3streamTcpServer.stopSendAll(ip);

                            CStreamThread thread = task.mThread;

                            streamclient = mSocket3streamTcpServer
                                    .get_ClientInfo(task.mIp);
                            if (thread != null) {
                                Log.v("srcsvc", "------------->stream3=" + streamclient.handle
                                        + " 有task，有thread，stream中断，继续发送，替换掉通道."
                                        + task.mRate + "%");
                                doPlayTask(streamclient, task.mSongid, task);
                                streamclient.mCStreamThread.needWait = true;
                                task.mThread = streamclient.mCStreamThread;// 更新thread
                            } else {
                                Log.v("srcsvc", "------------->stream2="
                                        + streamclient.handle
                                        + " 有task，无thread，新建thread开始发送.(getsong比stream先到)");
                                doPlayTask(streamclient, task.mSongid, task);
                                task.mThread = streamclient.mCStreamThread;// 更新thread
                            }

                            // This flag marks the stream as resumed after a reconnect. While it is
                            // set, the Util.MSG_MMI_Stream_Send_Accept branch below sends no
                            // stream-operation reply for this channel.
                            streamclient.mCStreamThread.isStreamInterruptedReSend = true;// 更新状态

                        } else {
                            Log.v("srcsvc", "------------->stream1 数据流通道先建立，正常，没有任务.");
                        }

                    }
                        break;
                    // msg.arg1 is the handle of the command client that sent the text in msg.obj.
                    // handleCmdMsg needs the ClientInfo because it keeps that client's partial
                    // frame.
                    case Util.MSG_Received_NewData: {
                        if (mSocket2cmdTcpServer == null) {
                            Log.v("srcsvc", "音源服务已经停止 mSocket2cmdTcpServer");
                            return;
                        }
                        client = mSocket2cmdTcpServer.get_ClientInfo(msg.arg1);
                        if (client == null) {
                            Log.v("srcsvc", "出错了 找不到client handle=" + msg.arg1);
                            return;
                        }
                        String cmd4sock = (String) msg.obj;
                        handleCmdMsg(client, cmd4sock);
                    }
                        break;
                    case Util.MSG_MMI_Stream_Send_Wait: {
                        // switch the stream channel's interest back to writing
                        streamThread = (CStreamThread) msg.obj;
                        selector = streamThread.selector;
                        channel = streamThread.client_channel;
                        // Reading interestOps first throws CancelledKeyException if the key was
                        // cancelled. After OP_WRITE is set, the selector is woken so that the
                        // changed interest takes effect.
                        key = channel.keyFor(selector);
                        if (key != null) {
                            key.interestOps();
                            key.interestOps(SelectionKey.OP_WRITE);
                            selector.wakeup();
                        }
                    }
                        break;
                    case Util.MSG_MMI_Stream_SendEnd_Ind:
                    case Util.MSG_MMI_Stream_Send_Accept:
                    case Util.MSG_MMI_Stream_Send_Fail:
                    case Util.MSG_MMI_Stream_Sending_Ind: {
                        // arg1 holds an error code, arg2 the file flag and obj the stream thread.
                        // The reply goes to the command connection that has the same address as
                        // the thread's player.
                        errorCode = msg.arg1;
                        // 1 means a file transfer, otherwise a stream
                        int rate = msg.arg2;
                        streamThread = (CStreamThread) msg.obj;
                        playerip = streamThread.remoteIp;

                        if (streamThread == null || playerip == null) {
                            Log.v("srcsvc", "取消传输 找不到媒体流线程 和 remoteIp");
                            break;
                        }
                        // A normal end removes the player's task even when the servers are gone.
                        if (msg.what == Util.MSG_MMI_Stream_SendEnd_Ind) {
                            Log.v("srcsvc", "..............play end:正常结束，清除task");
                            mPlayTaskMap.remove(playerip);
                        }

                        if (mSocket2cmdTcpServer == null
                                || mSocket3streamTcpServer == null) {
                            Log.v("srcsvc", "音源服务已经停止 " + (mSocket2cmdTcpServer != null) + " "
                                    + (mSocket3streamTcpServer != null));
                            return;
                        }
                        streamclient = mSocket3streamTcpServer
                                .get_ClientInfo(playerip);
                        if (streamclient == null) {
                            Log.v("srcsvc", "取消传输 找不到媒体流通道 playerip=" + playerip);
                            break;
                        }

                        client = mSocket2cmdTcpServer.get_ClientInfo(playerip);
                        if (client == null) {
                            Log.v("srcsvc", "取消传输 找不到命令通道 playerip=" + playerip);
                            break;
                        }

                        AudioSourceData.Song currentSong = streamThread.mSong;

                        if (streamThread != null && currentSong != null) {
                            if (msg.what == Util.MSG_MMI_Stream_Send_Accept) {
                                // After a reconnect, the accept message sends no new operation
                                // reply.
                                if (!streamclient.mCStreamThread.isStreamInterruptedReSend) {
                                    if (rate == 1) {
                                        sendFileStatusRsp(client,
                                                currentSong.songId, 0,
                                                (currentSong != null ? currentSong.mimetype : 0),
                                                streamThread.mFilesize,
                                                streamThread.mStreamDataOffset);

                                    } else {
                                        // For a stream, the announced size is the file size minus
                                        // the ID3v2 tag and 128 bytes; a 5,000,000-byte file with
                                        // a 4,096-byte tag announces 4,995,776.
                                        sendStreamOperationRsp(client,
                                                currentSong.songId, 0, (currentSong != null ? currentSong.mimetype : 0),
                                                streamThread.mFilesize
                                                        - streamThread.mTagID3V2Lenth
                                                        - 128);
                                    }
                                }
                            }

                            else if (msg.what == Util.MSG_MMI_Stream_Sending_Ind) {
                                if (rate == 1) {
                                    sendFileStatusRsp(
                                            client,
                                            currentSong.songId,
                                            0,
                                            (currentSong != null ? currentSong.mimetype : 0),
                                            streamThread.mFilesize, streamThread.mStreamDataOffset);
                                } else {
                                    sendStreamStatusRsp(client,
                                            currentSong.songId, 0,
                                            streamThread.fullStreamSize,
                                            (streamThread.mStreamDataOffset - streamThread.mTagID3V2Lenth));
                                }
                            }

                            // 传输完毕
                            else if (msg.what == Util.MSG_MMI_Stream_SendEnd_Ind) {
                                if (rate == 1) {
                                    sendFileStatusRsp(
                                            client,
                                            currentSong.songId,
                                            1,
                                            (currentSong != null ? currentSong.mimetype : 0),
                                            streamThread.mFilesize, streamThread.mStreamDataOffset);
                                } else {
                                    sendStreamStatusRsp(client,
                                            currentSong.songId, 1,
                                            streamThread.mSstreamDataLenth,
                                            streamThread.mSstreamDataLenth);
                                }
                            }

                        }
                    }
                        break;
                    // arg1 names the port whose server is rebuilt. Rebuilding the command server
                    // also replaces this handler, so the new server, and any stream server rebuilt
                    // later, send their events to the new handler.
                    case Util.MSG_SSocket_Error_Ind: {
                        int tag = msg.arg1;
                        if (tag == cmdTcpServer_port) {
                            mHandler2CmdTcp = new Handler2(mServiceLooper);
                            mSocket2cmdTcpServer = new SSocket(
                                    cmdTcpServer_port, mHandler2CmdTcp);
                            mSocket2cmdTcpServer.createSendThread();
                        } else if (tag == streamTcpServer_port) {
                            mSocket3streamTcpServer = new SSocket(
                                    streamTcpServer_port, mHandler2CmdTcp);
                        }

                        Log.v("srcsvc", tag + "重建");

                        if ((mSocket2cmdTcpServer != null)
                                && mSocket2cmdTcpServer.isBindOk
                                && (mSocket3streamTcpServer != null)
                                && mSocket3streamTcpServer.isBindOk) {

                            helpDeclarePort(cmdTcpServer_port,
                                    streamTcpServer_port);
                        }
                    }
                        break;
                    case Util.MSG_MMI_RTvoice_Record_Ind:
                        errorCode = msg.arg1;
                        Log.v("srcsvc", "error=" + errorCode);
                        ClientInfo roundInfo = (ClientInfo) msg.obj;
                        if (roundInfo != null
                                && roundInfo.client_channel != null) {
                            // Any nonzero error is reported as 1. The song id -252 is the same
                            // value that marks a recording task in case Util.SSocket_Socket_New_Client.
                            sendRTVoiceRsp(roundInfo, errorCode == 0 ? 0 : 1,
                                    -252);
                        }
                        // Error -2 also stops recording.
                        if (errorCode == -2) {
                            IAudioRecord atoRecord = new IAudioRecord();
                            atoRecord.stopRecord();
                        }
                        Log.v("srcsvc", "MSG_MMI_RTvoice_Record_Ind:error=" + errorCode
                                + " mp3SendCount=" + mp3SendCount);
                        if (errorCode == -1) {
                            if (mp3SendCount == 0) {
                                model.equals("Nexus S");
                            }
                        }
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);

            } catch (Exception e) {
                e.printStackTrace();
                Log.v("srcsvc", "##########出大错了 音源服务 Handler2 异常  e=" + e.toString());
                saveExceptionInfoToFile(e);
            }

        }

    }

    /**
     * Handles connections to other source devices for downloads: channel set-up, incoming frames,
     * disconnects, connect timeouts and the per-job download timeout. It runs on the service
     * looper, like the command handling that edits the same job list.
     */
    private class Handler3 extends Handler {
        public Handler3(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {

            switch (msg.what) {
                case Util.MSG_CreateSocket_Success: {
                    final ISocket sock = (ISocket) msg.obj;
                    if (sock.isTcpCmdChannel()) {// 命令通道创建receviedThread 开始处理命令

                        // A receive thread is started on a command channel as soon as the channel
                        // connects.
                        sock.createReceivedTcpThread();
                        SvrDevice device = getSvrDeviceByCmdSock(sock);
                        if (device == null) {
                            break;
                        }

                        // If the device has a current job, its command is sent when its data
                        // channel is up and the command is not yet sent; otherwise the job is
                        // dispatched again. With no current job, the device's first queued job is
                        // dispatched.
                        FileDownloadJob job = getCurrentFileDownloadJob(device);
                        if (job != null) {
                            ISocket dataSock = job.dataSocket;
                            if (dataSock != null && dataSock.isSocketValid()
                                    && job.isDownloadCmdSend == false) {
                                sendFileDownCmd(job);
                            } else {
                                dispatchFileDownloadJob(job);
                            }
                        } else {
                            ArrayList<FileDownloadJob> jobs = getAllFileDownloadJobsBySvrDevice(device);
                            if (jobs != null && jobs.isEmpty() == false) {
                                job = jobs.get(0);
                                dispatchFileDownloadJob(job);
                            }
                        }

                    }
                    if (sock.isTcpDataChannel()) {// 数据通道唤醒数据传输线程

                        // Wakes the download thread that waits on this socket in readSongData.
                        synchronized (sock) {
                            sock.notifyAll();
                        }

                        FileDownloadJob job = getFileDownloadJobByDataSock(sock);
                        if (job != null) {
                            SvrDevice device = job.svrDevice;

                            // The command goes out only when the command channel is up and neither
                            // the read nor the command has started.
                            if (device.mTcpCmdChannel != null
                                    && device.mTcpCmdChannel.isSocketValid()
                                    && !job.isDownloadInProcess && !job.isDownloadCmdSend) {
                                sendFileDownCmd(job);
                            }
                        }
                    }

                }
                    break;
                case Util.MSG_Received_NewData: {
                    try {
                        Object obj = msg.obj;
                        // arg2 carries the hash code of the command channel that read the bytes,
                        // which is used to find its device. ISO-8859-1 turns each byte into one
                        // char for the text-based decoder.
                        int sockHashCode = msg.arg2;

                        byte[] content = (byte[]) obj;
                        ByteBuffer bBuffer = ByteBuffer.wrap(content);
                        SvrDevice device = getSvrDeviceByCmdSockHashCode(sockHashCode);

                        String content_str = Charset.forName("ISO-8859-1").decode(bBuffer)
                                .toString();
                        decode2CmdProtocol(content_str, device);
                    } catch (Exception e) {
                        Log.v("srcdl", "出打错了 Handler3 MSG_Received_NewData");
                        e.printStackTrace();
                    }

                }
                    break;
                case Util.MSG_DisConnect_Ind: {
                    final ISocket sock = (ISocket) msg.obj;
                    if (sock.isTcpCmdChannel()) {
                        final ArrayList<FileDownloadJob> fdownJob = getAllFileDownloadJobsByCmdSock(sock);

                        if (fdownJob != null) {
                            ArrayList<FileDownloadJob> fileDownLoadJobs2Remove = new ArrayList<FileDownloadJob>();

                            for (FileDownloadJob job : fdownJob) {
                                // Jobs that already sent their command and are reading keep going
                                // over their data channel. The others are failed, reported
                                // together and removed.
                                if (job.isDownloadCmdSend
                                        && job.isDownloadInProcess) {
                                    continue;
                                }
                                job.downloadStatus = 3;
                                job.downLoadRate = 0;
                                fileDownLoadJobs2Remove.add(job);
                            }
                            sendFileDownloadStatusToAllClient(fileDownLoadJobs2Remove
                                    .toArray(new FileDownloadJob[0]));
                            fileDownloadJobs.removeAll(fileDownLoadJobs2Remove);
                        }
                    }
                }
                    break;
                case Util.MSG_ConnectSocket_Timeout: {

                    final ISocket isock = (ISocket) msg.obj;
                    if (isock.isTcpCmdChannel()) {
                        final ArrayList<FileDownloadJob> fdownJob = getAllFileDownloadJobsByCmdSock(isock);
                        // A connect timeout marks the jobs failed and reports them, but leaves
                        // them queued.
                        if (fdownJob == null) break;
                        for (FileDownloadJob job : fdownJob) {
                            job.downloadStatus = 3;
                            job.downLoadRate = 0;
                        }
                        sendFileDownloadStatusToAllClient(fdownJob
                                .toArray(new FileDownloadJob[0]));
                    }
                    if (isock.isTcpDataChannel()) {
                        final FileDownloadJob job = getFileDownloadJobByDataSock(isock);
                        if (job != null) {
                            job.downloadStatus = 3;
                            job.downLoadRate = 0;
                            sendFileDownloadStatusToAllClient(job);
                        }
                    }
                }
                    break;
                case Util.MSG_SEND_SONG_DOWNLOAD_TIMEOUT: {
                    Object obj = msg.obj;
                    if (obj != null && obj instanceof FileDownloadJob) {
                        FileDownloadJob job = (FileDownloadJob) obj;
                        // The timeout acts only if the command was sent and reading has not begun
                        // by then. The job is failed and its socket closed, its thread is
                        // interrupted, and the job is removed; then the device's next job that is
                        // not reading is dispatched.
                        if (job.isDownloadInProcess == false && job.isDownloadCmdSend) {

                            job.downloadStatus = 3;
                            job.downLoadRate = 0;
                            sendFileDownloadStatusToAllClient(job);
                            final String TAG = "download";
                            Log.d(TAG, job.songName + " download timeout .");

                            final ISocket dSock = job.dataSocket;
                            if (dSock != null) {
                                dSock.closeSocket();
                            }

                            if (job.downloadWorkThread != null) {
                                job.downloadWorkThread.interrupt();
                                job.downloadWorkThread = null;
                            }

                            fileDownloadJobs.remove(job);

                            final SvrDevice svrDevice = job.svrDevice;

                            final FileDownloadJob nextJob = getNextFileDownloadJob(svrDevice);
                            if (nextJob != null
                                    && nextJob.isDownloadInProcess == false) {
                                dispatchFileDownloadJob(nextJob);
                            }
                        }
                    }
                }
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Scans one downloaded file. connect starts the connection, onMediaScannerConnected asks for a
     * scan of the job's cached path, and onScanCompleted asks Handler1 to refresh the song list
     * and then disconnects. Being static, the class reaches Handler1 through the static field.
     */
    private static class MediaScannerNotifier implements
            MediaScannerConnection.MediaScannerConnectionClient {
        private final String TAG = "download";
        private Context mContext;
        private MediaScannerConnection mMediaConnection;
        private FileDownloadJob mMusicDownLoadJob;

        public MediaScannerNotifier(Context context, FileDownloadJob downLoadJob) {
            mContext = context;
            mMusicDownLoadJob = downLoadJob;
            mMediaConnection = new MediaScannerConnection(context, this);
        }

        public void connect() {
            if (mMediaConnection != null) {
                mMediaConnection.connect();
            }
        }

        @Override
        public void onMediaScannerConnected() {
            String path = null;

            if (mMusicDownLoadJob != null) {
                path = mMusicDownLoadJob.getFileLocalCachePath();
                if (path != null && !TextUtils.isEmpty(path)
                        && mMediaConnection != null
                        && mMediaConnection.isConnected()) {
                    mMediaConnection.scanFile(path, null);
                }
            }
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            Log.d("srcsvc", "Scanning finished:" + path + ":" + uri);

            if (mHandler1multicastUdp != null) {
                mHandler1multicastUdp
                        .sendEmptyMessage(Util.Error_Code_Service_MEDIA_SCANNER_FINISHED);
            }

            if (mMediaConnection != null) {
                mMediaConnection.disconnect();
            }
        }
    }

    /**
     * Play tasks keyed by the player's address, one per address. Get commands write an entry; a
     * normal end or a new get for the same address removes it; a new stream connection reads it.
     */
    public static HashMap mPlayTaskMap = new HashMap<String, PlayTask>();

    /**
     * A requested play for one player. doPlayTask checks that mRate lies in 0 to 99, mType is 1
     * for a file request and 0 for a stream, and mThread points at the thread serving the task.
     */
    public class PlayTask {
        public String mIp;
        public int mSongid;
        public int mRate;
        public int mType;
        public CStreamThread mThread;

        public PlayTask(String ip, int songid, int rate) {
            mIp = ip;
            mSongid = songid;
            mRate = rate;
            mType = 0;
        }
    }

    /*
     * 保存信头信息
     */
    private class HeaderInfo {
        byte flag;
        int cmd;
        int handle;
        int seq;
        /**
         * Value of the frame's length field: the number of bytes after that field.
         */
        int lenth;
        /**
         * Index just past the header, where the body begins.
         */
        int headerLenth;
    }

    /*
     * 保存每个TLV属性
     */
    private class TlvAttr {
        /**
         * Text values go in value; decodeTlvEx keeps the raw bytes of type 4 in bValue instead.
         */
        public int type;
        public int lenth;
        public String value;
        public byte[] bValue;

        public TlvAttr() {

        }

        public TlvAttr(int t, int l, String v, byte[] b) {
            type = t;
            lenth = l;
            value = v;
            bValue = b;
        }
    }
}
