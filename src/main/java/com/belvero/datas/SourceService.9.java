package com.belvero.datas;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class SourceService extends Service {

	static public Handler mHandler1multicastUdp;

	private String model = null;

	private SSocket mSocket2cmdTcpServer = null;
	private SSocket mSocket3streamTcpServer = null;
	private ISocket mSocket1multicastUdp = null;

	private HandlerThread mSourceThread;
	private Looper mServiceLooper;

	private Handler mHandler2CmdTcp;

	public Context mContext;

	public class SvrDevice {
		public String deviceIp;
		public String deviceMac;
		public byte deviceType;
		public int tcpCmdPort;
		public int tcpDataPort;
		public int tcpDownloadport;
		public ISocket mTcpCmdChannel;
		public ISocket mTcpDataChannel;
		public String strFrame = null;

		@Override
		public int hashCode() {
			// Reads deviceMac and deviceIp, so both must be set before a device is hashed,
			// compared or put in a hashed collection.
			return deviceMac.hashCode() * 3 + deviceIp.hashCode() * 7
					+ deviceType * 9 + tcpCmdPort * 11 + tcpDataPort * 13
					+ tcpDownloadport * 15;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof SvrDevice)) {
				return false;
			}
			SvrDevice cmdr = (SvrDevice) o;
			// Devices count as equal whenever their combined hash values match.
			return hashCode() == cmdr.hashCode();
		}
	}

	public static int cmdTcpServer_port = 5002;
	public static int streamTcpServer_port = 5003;

	public static int mp3SendCount = 0;
	public static boolean mIsServiceStart = false;

	public static String serverIp = null;
	public static String localWifiMac = null;

	private class TlvAttr {
		public int type;
		public int lenth;
		public String value;
		public byte[] bValue;

		public TlvAttr() {

		}

		public TlvAttr(int t, int l, String v, byte[] bv) {
			type = t;
			lenth = l;
			value = v;
			bValue = bv;
		}
	}

	// Type and length are both two chars, low byte first; type 4 keeps the raw bytes.
	private ArrayList<TlvAttr> decodeTlvEx(String rawBodyString, int begin, int length) {
		// A length of zero or less means read to the end of the string.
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
			// Example: chars 0x04, 0x00 give type 4, and chars 0x03, 0x00 then give length 3.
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
			// This getBytes overload keeps only the low 8 bits of each char.
			rawBodyString.getBytes(i, i + lenth, bTemp, 0);

			TlvAttr attr;
			if (type == 4) {
				attr = new TlvAttr(type, lenth, null, bTemp);
				i += lenth;
			} else {
				String temp = null;
				try {
					// Other types decode those same low bytes as UTF-8; on failure the value stays
					// null.
					temp = new String(bTemp, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				i += lenth;
				attr = new TlvAttr(type, lenth, temp, null);
			}

			ret.add(attr);
		}
		// Callers get null both for malformed input and for an empty range, never an empty list.
		if (ret.size() == 0) {
			ret = null;
		}
		return ret;
	}

	// Type is one char, length two chars low byte first; command 263 carries types only.
	private ArrayList<TlvAttr> decodeTlv(String rawBodyString, int cmd, int begin, int length) {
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
			// For command 263 every char is a type with no length or value.
			if (cmd == 263) {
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
				// The value keeps the raw chars and is not decoded as UTF-8.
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

	public class PlayTask {
		public String mIp;
		public int mSongid;
		public int mRate;
		public CStreamThread mThread;
		public int mType;

		public PlayTask(String ip, int songid, int rate) {
			mIp = ip;
			mSongid = songid;
			mRate = rate;
			mType = 0;
		}
	}

	private void doPlayTask(ClientInfo streamclient, int songid, PlayTask cmd) {
		// Rates outside 0 to 99 are dropped with no reply and no thread started.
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
				++mp3SendCount;
			} else {
				// An unknown song id returns before any worker exists, so the client keeps no
				// stream thread.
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

				// Needs the stream server built in message 32769 before any play task runs.
				worker.mSSocketHandler = mSocket3streamTcpServer.ssocketMainHandler;

				worker.mContext = mContext;
				worker.selector = streamclient.selector;

				worker.client_channel = streamclient.client_channel;
				worker.mTask = cmd;
				worker.mStreamType = cmd.mType;
				
				// The worker is attached to the client before it starts, so the client already
				// holds it once the thread runs.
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

	enum FileDownloadAction {
		add(0),
		del(1),
		unknow(-1);

		int value;

		FileDownloadAction(int value) {
			this.value = value;
		}

		/**
		 * Any value other than 0 or 1 maps to unknow.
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

	public class FileDownloadJob {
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
			// Requires svrDevice to be set; the long product is cut to its low 32 bits, so songId
			// 1 adds 5.
			return svrDevice.hashCode() * 3 + (int) (5L * songId);
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof FileDownloadJob)) {
				return false;
			}
			FileDownloadJob job = (FileDownloadJob) o;
			// Jobs count as equal whenever their hash values match.
			return job.hashCode() == hashCode();
		}
	}

	private class Handler1 extends Handler {
		public Handler1(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {

				switch (msg.what) {
					case 32769: {
						Log.v("lzf", "mainthreadHandler Error_Code_Service_CreateSuccess " + Thread.currentThread()
							.getId());
						try {
							AudioSourceData.refreshData(mContext);
							// 获得设备ip地址
							{
								getLocalHostIp();

								getDeviceMacByIp(serverIp);

								// Without a local IP the whole process is ended rather than
								// serving.
								if (serverIp == null) {
									android.os.Process.killProcess(android.os.Process.myPid());
									System.exit(0);
									break;
								}

								// A missing MAC is only logged; startup goes on.
								if (localWifiMac == null) {
									mIsServiceStart = false;
									Log.v("fanfan",
											"出错了 serverIp＝＝null return! " + "serverIp=" + (serverIp != null)
													+ " mac=" + (localWifiMac == null ? false
													: true));
									Log.v("fanfan", "仍然启动SourceService 由hbms controller判断");
								}
							}

							Log.v("fanfan", "mSocket1multicastUdp=" + mSocket1multicastUdp);

							// getLooper blocks until mSourceThread has prepared its looper, and
							// gives null if that thread was never started.
							mServiceLooper = mSourceThread.getLooper();
							mHandler2CmdTcp = new Handler2(mServiceLooper);
							// Both servers post to the same handler, so command and stream events
							// are handled on one looper.
							mSocket2cmdTcpServer = new SSocket(cmdTcpServer_port, mHandler2CmdTcp);
							mSocket2cmdTcpServer.createSendThread();
							
							mSocket3streamTcpServer = new SSocket(streamTcpServer_port, mHandler2CmdTcp);

							// Ports are announced only when both servers bound.
							if (mSocket2cmdTcpServer.isBindOk && mSocket3streamTcpServer.isBindOk) {
								helpDeclarePort(cmdTcpServer_port, streamTcpServer_port);
							}

							sendDiscoverRsp();

						} catch (Exception e) {
							e.printStackTrace();
							Log.v("fanfan", "出大错了######### 音源启动出错");
							Log.v("fanfan", "继续启动!!");
							// A startup failure sleeps this handler's thread for one second and
							// reposts itself, so startup retries with no limit.
							Thread.sleep(1000);
							SourceService.mHandler1multicastUdp.sendEmptyMessage(32769);
						}
					}
					break;
					case 32770:
						boolean refreshSuccess = AudioSourceData.refreshData(mContext);
						if (refreshSuccess || AudioSourceData.userRefresh) {
							// The user flag is cleared so one request sends one change notice.
							AudioSourceData.userRefresh = false;
							sendMediaChanged();
						}
						break;
					case 32777:
						sendDiscoverRsp();
						sendDiscoverRsp();
						break;
					case 33024: {
						mSocket1multicastUdp.m_state = 1;
						break;
					}
					case 33025: {
						mSocket1multicastUdp.m_state = 0;
						// Stopping also clears runflag.
						mSocket1multicastUdp.runflag = false;
						break;
					}
					case 33026: {
						// Message 33026 must carry an ISocket.UdpMessage in obj.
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
}
