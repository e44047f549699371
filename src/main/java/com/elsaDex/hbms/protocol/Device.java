/*
 * Holds the client-side state of one networked device: its identity (id, name, IP, type), the
 * ports for UDP notify and command traffic and for TCP command, data and download traffic, lock
 * and verification flags, cached property bytes, FM search results, music-source counters and a
 * list of download jobs. Other protocol code fills this state through setters and reads it back.
 * The TCP command socket and its read task are stored here, and closeCmdChannel tears both down.
 * equals, hashCode and compareTo all combine the device id, taken without regard to case, with the
 * device type, so a Device can serve as a hash key or as a sorted element. getDeviceProtocolBytes
 * packs the id and type into a 7-byte discovery record.
 */
package com.elsaDex.hbms.protocol;

import android.util.Log;

import com.elsaDex.hbms.protocol.utils.LittleEndianUtils;
import com.elsaDex.hbms.protocol.utils.MusicFileDownloadJob;
import com.elsaDex.hbms.ui.utils.MusicSourceType;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Devices sort first by id, ignoring case, and then by type, so entries with the same id and
 * different types sit next to each other.
 */
public class Device implements Comparable<Device>
{
	private final String TAG = "Device";
	/**
	 * Lock state has three flags: the lock itself, whether this side holds it, and whether the
	 * last setLocked call flipped the value.
	 */
	private boolean isLocked = false;
	private boolean isLockedBySelf = false;
	private boolean isLockStatusChanged = false;
	/* prop cache */
	private Hashtable<Integer, byte[]> mAllDevPropertyBuffer = new Hashtable<Integer, byte[]>();
	/**
	 * Package-private, so classes in this package can read or write it directly, bypassing
	 * getFmModeLastHzNum and setFmModeLastHzNum.
	 */
	int FmModeLastFmNum = 0;
	/**
	 * Starts as the two bytes {0, 1} until setCurTaskModeBuffer replaces it; the array reference
	 * is stored and handed back as is, not copied.
	 */
	private byte[] taskModeBuffer = new byte[] { 0, 1 };
	private String mDeviceIp;
	/* device info */
	private int mDeviceNameInqCount = 0;
	private String mDeviceId;
	private String mDeviceName = "";
	private String mDevceRoomName = "";
	private String mGroupName = "";
	private boolean isGrouped = false;
	private DeviceType mDevieType;
	private long mgroupId;
	/**
	 * Public limits that callers can check against getSendTcpKeepLivePackTimes and
	 * getConnectTimes. MAX_TCP_CONN_TIMES is not final, so a change to it applies to every device
	 * at once.
	 */
	public static final int MAX_TCP_KEEP_LIVE_TIMES = 3;
	public static int MAX_TCP_CONN_TIMES = 5;
	/* UDP notify device port*/
	private int notifyPort = Config.udpBroadcastPort;
	/* UDP command port specified for the device service*/
	private int mUdpCmdPort = 6000;
	/* current Player play List version*/
	private int currentPlayerQueueVersion = 0;
	/* the sn verify flags*/
	private boolean isSnVerified = false;
	/* the passwd verify status*/
	private boolean isPasswdVerified = false;

	/* FM Search Result*/
	private ArrayList<Integer> mFmSrearchResult = new ArrayList<Integer>();

	/* TCP CMD Channel port*/
	private int mTcpCmdPort = 5000;
	/* TCP Data transport port*/
	private int mTcpDataPort = 5001;
	/* music file download port*/
	private int mTcpDownloadDataPort = 5002;
	/* device handler*/
	private int mHandler = -1000;
	/* TCP CMD channel read thread*/
	private CmdChannelReadTask mCmdChannelReadThread;
	/* service port*/
	private int servicePort = -1;
	/* player loseCount Limit*/
	public static final int PlayerMaxLoseCountLimit = 3;

	/**
	 * Set through setReceiveTcpKeepLiveRes, so other code can tell whether a reply to the last
	 * keep-alive packet has come in.
	 */
	private boolean isReceiveTcpKeepLiveRes = false;
	private boolean isWaitingForConnecting = false;
	/**
	 * Function property ids; setFunPropBuffer replaces its contents instead of swapping the list
	 * object.
	 */
	private ArrayList<Integer> funcPropBuffer = new ArrayList<Integer>();

	private int songQueueMaxCount = 0;
	private String mCurrentTime = "";

	/**
	 * Counts of sent keep-alive packets and of connection attempts; the keep-alive count can be
	 * reset through setSendTcpKeepLivePackTimes, but the connection count only goes up.
	 */
	private int tcpKeepLiveTryTimes = 0;
	private int tryConnectTime = 0;

	/* music target server*/
	private MusicSourceType mMusicSourceType = MusicSourceType.FromPCList;
	/**
	 * Both stay at -1 until their setters run, which tells them apart from a real zero version or
	 * song count.
	 */
	private int musicSrcVercion = -1;		// default -1
	private int musicServerSongCount = -1;		// default -1
	private int musicCurrenSongCount = 0;
	/**
	 * A copy-on-write list, so another thread can iterate the jobs while new ones are added
	 * without a ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<MusicFileDownloadJob> musicDownloadJob = new CopyOnWriteArrayList<MusicFileDownloadJob>();
	private boolean isSongSourceRequest = false;
	private boolean isSongListDownloading = false;

	/**
	 * Never drops below zero, because decreacePlayerLoseCount clamps it; callers can compare it
	 * against PlayerMaxLoseCountLimit.
	 */
	private int curPlayerloseCount = 0;

	private Socket mCmdChannel;

	private boolean isHaveDirInfo = false;


	/**
	 * Leaves mDeviceId null, and equals, hashCode, compareTo and toString all need it, so setters
	 * must fill it before the object is used in those ways.
	 */
	public Device()
	{

	}

	/**
	 * Group form: the type stays null and isGrouped stays false, even though a group name is
	 * stored.
	 */
	public Device(String devID, String devName, long groupId, String gpName, String ip) throws Exception
	{
		mDeviceId = devID;
		mDeviceName = devName;
		mGroupName = gpName;
		mDeviceIp = ip;
		mgroupId = groupId;
	}

	public Device(String devID, String devName, String ip, DeviceType type)
	{
		mDeviceId = devID;
		mDeviceName = devName;
		mDevieType = type;
		mDeviceIp = ip;
	}

	public boolean isLocked()
	{
		return isLocked;
	}

	/**
	 * isLockStatusChanged compares against the old value before it is overwritten: locking an
	 * unlocked device sets it to true, and locking it again sets it back to false.
	 */
	public void setLocked(boolean lock)
	{
		if (lock == isLocked)
		{
			isLockStatusChanged = false;
		}
		else
		{
			isLockStatusChanged = true;
		}

		isLocked = lock;
	}

	public boolean isLockedBySelf()
	{
		return isLockedBySelf;
	}

	public void setLockedBySelf(boolean lock)
	{
		isLockedBySelf = lock;
	}

	public boolean isLockStatusChanged()
	{
		return isLockStatusChanged;
	}

	/**
	 * Returns null for a key that has never been stored; the cache is a Hashtable, so its single
	 * get and put calls are synchronized.
	 */
	public byte[] getPropBykey(int key)
	{
		return mAllDevPropertyBuffer.get(key);
	}
	public void putProp(int key, byte[] value)
	{
		mAllDevPropertyBuffer.put(key, value);
	}
	public int getFmModeLastHzNum()
	{
		return FmModeLastFmNum;
	}

	public void setFmModeLastHzNum(int hzNum)
	{
		FmModeLastFmNum = hzNum;
	}



	public void setCurTaskModeBuffer(byte[] taskModeBuffer)
	{
		this.taskModeBuffer = taskModeBuffer;
	}


	public byte[] getCurTaskModeBuffer()
	{
		return taskModeBuffer;
	}

	public String getDeviceIp()
	{
		return mDeviceIp;
	}

	public void setDeviceIp(String mDevIp)
	{
		this.mDeviceIp = mDevIp;
	}

	/**
	 * Counts how many times the device name has been asked for; nothing here resets it.
	 */
	public void incDeviceNameInqCount()
	{
		mDeviceNameInqCount++;
	}

	public int getDeviceNameInqCount()
	{
		return mDeviceNameInqCount;
	}

	public void setDeviceName(String mDeviceName)
	{
		this.mDeviceName = mDeviceName;
	}

	public String getDeviceName()
	{
		return this.mDeviceName;
	}

	public String getDeviceRoomName()
	{
		return mDevceRoomName;
	}

	public void setDeviceRoomName(String name)
	{
		mDevceRoomName = name;
	}

	public void setNotifyPort(int port)
	{
		this.notifyPort = port;
	}

	public int getNotifyPort()
	{
		return notifyPort;
	}

	public void setUdpCmdPort(int port)
	{
		mUdpCmdPort = port;
	}

	public int getUdpCmdPort()
	{
		return mUdpCmdPort;
	}

	/**
	 * set current player play list QueueVersion
	 * @param  versionCode the queue version
	 *
	 * */
	public void setCurrentPlayerQueueVersion(int versionCode)
	{
		this.currentPlayerQueueVersion = versionCode;
	}

	/**
	 * get current player play list QueueVersion
	 *
	 * */
	public int getCurrentPlayerQueueVersion()
	{
		return currentPlayerQueueVersion;
	}

	public boolean isSnVerified()
	{
		return isSnVerified;
	}

	/**
	 * set the sn verify status.
	 * @param status the verify status
	 *
	 * */
	public void setSnVerifiedStatus(boolean status)
	{
		this.isSnVerified = status;
	}

	public boolean isPasswdVerified()
	{
		return isPasswdVerified;
	}

	/**
	 * set the Passwd verify status.
	 * @param status the verify status
	 *
	 * */
	public void setPasswdVerified(boolean status)
	{
		this.isPasswdVerified = status;
	}

	/**
	 * set the Fm result set.
	 * @param hzResult
	 *
	 * */
	public void setPlayerFmHzResult(ArrayList<Integer> hzResult)
	{
		// A null argument empties the list. Otherwise the elements are copied in, so later changes
		// to the caller's list do not reach this one.
		if (null == hzResult)
		{
			mFmSrearchResult.clear();
		}

		if (null != hzResult)
		{
			mFmSrearchResult.clear();
			mFmSrearchResult.addAll(hzResult);
		}
	}

	/**
	 * get the Fm result set
	 * @return  fm result set
	 *
	 * */
	public ArrayList<Integer> getPlayerFmHzResult()
	{
		// Hands out the internal list itself, so callers that change it change the device's stored
		// results.
		return mFmSrearchResult;
	}

	public void setTcpCmdPort(int port)
	{
		this.mTcpCmdPort = port;
	}

	public int getTcpCmdPort()
	{
		return this.mTcpCmdPort;
	}

	public void setTcpDataPort(int port)
	{
		this.mTcpDataPort = port;
	}

	public int getTcpDataPort()
	{
		return this.mTcpDataPort;
	}

	public void setTcpDownloadDataPort(int port)
	{
		this.mTcpDownloadDataPort = port;
	}

	public int getTcpDownloadDataPort()
	{
		return mTcpDownloadDataPort;
	}

	/**
	 * Same replace-in-place rule as the FM results: null clears the list, and anything else
	 * overwrites its contents.
	 */
	public void setFunPropBuffer(ArrayList<Integer> funcAry)
	{
		if ((null == funcAry))
		{
			funcPropBuffer.clear();
		}
		else
		{
			funcPropBuffer.clear();
			funcPropBuffer.addAll(funcAry);
		}
	}

	/**
	 * get Function Property Buffer
	 * @return  Function Property Buffer
	 *
	 * */
	public ArrayList<Integer> getFuncPropBuffer()
	{
		return funcPropBuffer;
	}

	public void setCurrentTime(String time)
	{
		this.mCurrentTime = time;
	}

	public String getCurrentTime()
	{
		return mCurrentTime;
	}

	public void setWaittingForConnectingFlags(boolean flags)
	{
		this.isWaitingForConnecting = flags;
	}


	public boolean isWaitingForConnectting()
	{
		return isWaitingForConnecting;
	}

	public void setReceiveTcpKeepLiveRes(boolean value)
	{
		isReceiveTcpKeepLiveRes = value;
	}

	public boolean getReceiveTcpKeepLiveRes()
	{
		return isReceiveTcpKeepLiveRes;
	}

	/**
	 * Incremented once per keep-alive packet sent; setSendTcpKeepLivePackTimes(0) starts the count
	 * again.
	 */
	public void IncSendTcpKeepLivePackTimes()
	{
		tcpKeepLiveTryTimes++;
	}

	public void setSendTcpKeepLivePackTimes(int i)
	{
		tcpKeepLiveTryTimes = i;
	}

	public int getSendTcpKeepLivePackTimes()
	{
		return tcpKeepLiveTryTimes;
	}

	public void IncConnectTimes()
	{
		this.tryConnectTime++;
	}


	/**
	 * get current device connect times
	 * @return  times
	 *
	 * */
	public int getConnectTimes()
	{
		return this.tryConnectTime;
	}

	public void setSongQueueMaxCount(int songQueueMaxCount)
	{
		this.songQueueMaxCount = songQueueMaxCount;
	}

	public int getSongQueueMaxCount()
	{
		return this.songQueueMaxCount;
	}
	public String getDeviceId()
	{
		return mDeviceId;
	}


	/**
	 * set music source server type
	 * @param type the music source type
	 *
	 * */
	public void setMusicServerType(MusicSourceType type)
	{
		this.mMusicSourceType = type;
	}

	/**
	 * get music source server type
	 *
	 * */
	public MusicSourceType getMusicServerType()
	{
		return this.mMusicSourceType;
	}

	public void setMusicServerConVersion(int version)
	{
		this.musicSrcVercion = version;
	}

	public int getMusicServerConVersion()
	{
		return this.musicSrcVercion;
	}

	public void setMusicServerSongCount(int songCount)
	{
		this.musicServerSongCount = songCount;
	}

	public int getMusicServerSongCount()
	{
		return this.musicServerSongCount;
	}

	public void setMusicCurrenSongCount(int curSongCout)
	{
		this.musicCurrenSongCount = curSongCout;
	}

	public int getMusicCurrenSongCount()
	{
		return this.musicCurrenSongCount;
	}

	/**
	 * add music file download job
	 * @param job the music file download job
	 *
	 * */
	public void addMusicFileDownloadJob(MusicFileDownloadJob job)
	{
		// Null jobs are ignored. A job that matches an existing one under
		// MusicFileDownloadJob.equals is not added again. Instead the stored job keeps its place
		// in the list and takes the incoming rate, status, action and action result. Any other
		// fields of the incoming job are dropped.
		if (null != job)
		{
			if (!this.musicDownloadJob.contains(job))
			{
				musicDownloadJob.add(job);
			}
			else
			{
				int index = this.musicDownloadJob.indexOf(job);
				if (index > -1)
				{
					MusicFileDownloadJob tJob = musicDownloadJob.get(index);
					tJob.setCurrentDownloadRate(job.getCurrentDownloadRate());
					tJob.setDownloadStatus(job.getDownloadStatus());
					tJob.setDownLoadJobAction(job.getDownLoadJobAction());
					tJob.setDownLoadJobActionRes(job.getDownLoadJobActionRes());
				}
			}
		}

	}

	/**
	 * add music file download jobs
	 * @param jobs the music file download jobs
	 *
	 * */
	public void addMusicFileDownloadJobs(ArrayList<MusicFileDownloadJob> jobs)
	{
		// Applies the single-job merge to each element in turn, and does nothing for a null or
		// empty list. If two equal jobs appear in the same batch, the first is added and the
		// second then updates it.
		if (null != jobs && !jobs.isEmpty())
		{
			for (MusicFileDownloadJob job : jobs)
			{
				if (!this.musicDownloadJob.contains(job))
				{
					musicDownloadJob.add(job);
				}
				else
				{
					int index = this.musicDownloadJob.indexOf(job);
					if (index > -1)
					{
						MusicFileDownloadJob tJob = musicDownloadJob.get(index);
						tJob.setCurrentDownloadRate(job.getCurrentDownloadRate());
						tJob.setDownloadStatus(job.getDownloadStatus());
						tJob.setDownLoadJobAction(job.getDownLoadJobAction());
						tJob.setDownLoadJobActionRes(job.getDownLoadJobActionRes());
					}
				}
				
			}
		}

	}


	/**
	 * get current music file download job
	 *
	 * */
	public CopyOnWriteArrayList<MusicFileDownloadJob> getMusicFileDownloadJob()
	{
		return musicDownloadJob;
	}

	public String getDeviceStampString()
	{
		return "ID =" + mDeviceId + ",Service =" + mDevieType + "IP=" + mDeviceIp
				+ "Handle =" + mHandler;
	}

	/**
	 * set the command wait for response.
	 * @param cmd the protocol command
	 *
	 * */
	public void setCurrentProCmdWaitingForResponse(ProtocolCmd cmd)
	{
		// Does nothing until a read task has been set, so the command is not recorded anywhere in
		// that case.
		if (null != mCmdChannelReadThread)
		{
			mCmdChannelReadThread.setCurrentProCmdForReadResponse(cmd);
		}
	}



	/**
	 * close the TCP command channel.
	 *
	 * */
	public void closeCmdChannel()
	{
		// The socket is closed and cleared before the read task is interrupted. Any exception is
		// swallowed, so an exception from close leaves the later steps undone.
		try
		{
			if (null != mCmdChannel)
			{
				Misc.v(this.mDevieType + this.mDeviceIp, "closeCmdChannel:"
						+ this.mCmdChannel);
				mCmdChannel.close();
				mCmdChannel = null;
			}
			if (null != mCmdChannelReadThread)
			{
				mCmdChannelReadThread.interrupt();
				mCmdChannelReadThread = null;
			}

		}
		catch (Exception ex)
		{

		}
	}

	/**
	 * Check if the TCP command channel is setup.
	 *
	 * */
	public boolean isCmdChannelSetUp()
	{
		// Needs all three checks: a non-null socket can be closed already, or it can exist without
		// ever having connected.
		return null != mCmdChannel && !mCmdChannel.isClosed() && mCmdChannel.isConnected();
	}

	/**
	 * set the TCP command channel Read Task.
	 *
	 * */
	public void setCmdChannelReadTask(CmdChannelReadTask thread)
	{
		// The old task is interrupted before it is replaced. Passing the task that is already
		// stored interrupts it and keeps it.
		if (mCmdChannelReadThread != null)
		{
			mCmdChannelReadThread.interrupt();
		}
		this.mCmdChannelReadThread = thread;
	}

	/**
	 * get the TCP command channel Read Task.
	 *
	 * */
	public CmdChannelReadTask getCmdChannelReadTask()
	{
		return this.mCmdChannelReadThread;
	}

	/**
	 * Only stores the reference; a previously stored socket is not closed here.
	 */
	public void setCmdChannel(Socket sock)
	{
		this.mCmdChannel = sock;
	}

	public Socket getCmdChannel()
	{
		return mCmdChannel;
	}

	public void setHandler(int handler)
	{
		this.mHandler = handler;
	}

	public int getHandler()
	{
		return this.mHandler;
	}

	public String getGroupName()
	{
		return mGroupName;
	}

	/**
	 * Storing any name, even an empty one, marks the device as grouped; only setGrouped(false)
	 * clears that flag.
	 */
	public void setGroupName(String mGroupName)
	{
		this.mGroupName = mGroupName;
		this.isGrouped = true;
	}

	public void setDeviceType(DeviceType type)
	{
		mDevieType = type;
	}

	public DeviceType getDeviceType()
	{
		return mDevieType;
	}

	/**
	 * get the Song source request mark.
	 *
	 * */
	public boolean isSongSourceRequest()
	{
		return isSongSourceRequest;
	}

	public void setSongRequestMark(boolean flags)
	{
		this.isSongSourceRequest = flags;
	}

	public boolean isSongListDownloading()
	{
		return isSongListDownloading;
	}

	public void setSongListDownloading(boolean downloading)
	{
		this.isSongListDownloading = downloading;
	}

	public boolean isGrouped()
	{
		return isGrouped;
	}

	public void setGrouped(boolean grouped)
	{
		this.isGrouped = grouped;
	}

	public void increasePlayerloseCount()
	{
		curPlayerloseCount++;
		Log.v("hbms", "curPlayerloseCount++ = " + curPlayerloseCount);
	}

	public void decreacePlayerLoseCount()
	{
		curPlayerloseCount--;
		if (curPlayerloseCount < 0)
		{
			curPlayerloseCount = 0;
		}
	}


	/**
	 * get player device lose count
	 * @return the lose count
	 *
	 * */
	public int getPlayerLoseCount()
	{
		return curPlayerloseCount;
	}

	public boolean isMusicServerDevice()
	{
		// These type checks all return false while the type is still null.
		return DeviceType.MusicServer == mDevieType;
	}

	public boolean isPlayerDevice()
	{
		return DeviceType.Player == mDevieType;
	}

	public boolean isControllerDevice()
	{
		return DeviceType.Controller == mDevieType;
	}

	public boolean isCoordinatorDevice()
	{
		return DeviceType.Coordinator == mDevieType;
	}

	@Override
	public String toString()
	{
		// Calls hashCode, so it has the same need for a non-null device id.
		String ret = "[ID=" + mDeviceId + ",Name =" + mDeviceName + ",IP = "
				+ mDeviceIp + ",Type =" + mDevieType + ",tcpcmdport=" + mTcpCmdPort
				+ ",tcpDataport=" + mTcpDataPort + ",udpport=" + mUdpCmdPort
				+ ",tcpDownloadPort=" + mTcpDownloadDataPort + "hash="
				+ hashCode() + "]";
		return ret;
	}

	public boolean isHaveDirInfo()
	{
		return isHaveDirInfo;
	}

	public void setHaveDirInfo(boolean haveDirInfo)
	{
		this.isHaveDirInfo = haveDirInfo;
	}

	@Override
	public boolean equals(Object o)
	{
		// Two devices are equal when their ids match without regard to case and their types are
		// the same object; for example, ids "AA:BB" and "aa:bb" with the same type are equal.
		if (this == o)
			return true;
		if (o == null)
		{
			return false;
		}
		else
		{
			Device dev = (Device)o;
			return dev.getDeviceId().equalsIgnoreCase(mDeviceId)
					&& dev.getDeviceType() == mDevieType;
		}
	}

	/**
	 * Lowercasing the id with Locale.US keeps the hash in step with the case-insensitive id match
	 * in equals.
	 */
	@Override
	public int hashCode()
	{
		// Needs mDeviceId to be set; the no-argument constructor leaves it unset. An unset type,
		// as left by the group constructor, counts as 0.
		return mDeviceId.toLowerCase(Locale.US).hashCode() * 7
				+ (mDevieType == null ? 0 : mDevieType.hashCode()) * 13;
	}
	/**
	 * Device发现协议解析时,需要使用
	 * (6 bytes MAC address followed by 1 byte device type flags)
	 */ 
	public byte[] getDeviceProtocolBytes()
	{
		// Each type sets one bit: Player sets bit 0 (value 1), MusicServer bit 1 (2), Coordinator
		// bit 2 (4) and Adapter bit 3 (8). Controller or a null type leaves the mask at 0. Because
		// the device has a single type, at most one bit is set.
		int devTypes = 0;		// 表示设备支持的类型
		byte[] ret = new byte[7];

		// The first six bytes of the converted id are copied into indexes 0 to 5 of the result.
		byte[] mac = Tools.dealWithMacAddress(mDeviceId);
		Tools.BytesArrayCopy(mac, 0, 6, ret, 0);

		if(mDevieType == DeviceType.Player)
		{
			devTypes |= (1 << 0);
		}

		if(mDevieType == DeviceType.MusicServer)
		{
			devTypes |= (1 << 1);
		}

		if(mDevieType == DeviceType.Coordinator)
		{
			devTypes |= (1 << 2);
		}

		if(mDevieType == DeviceType.Adapter)
		{
			devTypes |= (1 << 3);
		}

		// The first element of the converted mask goes into index 6. For a MusicServer device the
		// mask is 2, so the last byte of the record is 2.
		Tools.BytesArrayCopy(LittleEndianUtils.ubyteToBytes(devTypes), 0, 1, ret, 6);

		return ret;

	}

	@Override
	public int compareTo(Device another)
	{
		// Ids are compared first. When they match, type ordinals decide, and a null type counts as
		// -1, so it sorts before any real type; for example, an equal id with a null type compared
		// against Player returns -1.
		int res = String.CASE_INSENSITIVE_ORDER.compare(mDeviceId, another.mDeviceId);
		if (res != 0)
		{
			return res;
		}
		int t1 = mDevieType == null ? -1 : mDevieType.ordinal();
		int t2 = another.mDevieType == null ? -1 : another.mDevieType.ordinal();
		return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
	}

}
