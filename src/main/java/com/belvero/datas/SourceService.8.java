package com.belvero.datas;
import android.app.Service;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import com.elsaDex.misc.IMusicServiceCallback;
import com.elsaDex.utils.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;

public class SourceService extends Service {
	private ArrayList<FileDownloadJob> fileDownloadJobs = new ArrayList<FileDownloadJob>();
	private ArrayList<SvrDevice> svrDevicesMetaS = new ArrayList<SvrDevice>();
	private MediaPlayer mMediaPlayer = null;
	private HandlerThread mSourceThread;
	private Handler3 mSocketToAudioSourceHandler;
	private final RemoteCallbackList<IMusicServiceCallback> musicServerCallback = new RemoteCallbackList<IMusicServiceCallback>();

	public class SvrDevice {
		public String deviceIp;
		public String deviceMac;
		public byte deviceType;
		public ISocket mTcpCmdChannel;
		public ISocket mTcpDataChannel;
		public int tcpCmdPort;
		public int tcpDataPort;
		public int tcpDownloadport;
		public String strFrame = null;

		// two devices are treated as equal when their hash codes match
		@Override
		public boolean equals(Object obj) {
			boolean isEqual = false;
			if (obj != null && obj instanceof SvrDevice) {
				SvrDevice svrDevice = (SvrDevice) obj;
				if (hashCode() == svrDevice.hashCode()) {
					isEqual = true;
				}
			}
			return isEqual;
		}

		@Override
		public int hashCode() {
			// Equality rests on this weighted sum, so every field here defines device identity,
			// while the socket fields and strFrame do not. deviceMac and deviceIp must be non-null
			// or this throws. Example: deviceType 2 adds 18 and tcpCmdPort 100 adds 1100.
			return deviceMac.hashCode() * 3 + deviceIp.hashCode() * 7 + deviceType * 9 + tcpCmdPort * 11
					+ tcpDataPort * 13 + tcpDownloadport * 15;
		}
	}

	/**
	 * Returns null for a null socket or an empty job list, and an empty list when nothing matches.
	 * Only a socket flagged as a command channel can match.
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
	 * The next job is the first one in list order for the device.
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
	 * A job counts as current while downloading or while its data channel is being set up. The
	 * first such job in list order is returned.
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
			if (null == mSocketToAudioSourceHandler) {
				mSocketToAudioSourceHandler = new Handler3(mSourceThread.getLooper());
			}
			// Counts 0 to 3 still dispatch, so a job gets four attempts. On the fifth it is
			// reported with the same status 3 the download thread uses on failure, and then
			// removed.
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
				// The command channel is reused unless it is missing, has no socket, or its socket
				// is closed.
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
				if (shouldCreateCmdISock) {
					ISocket toSvrCmdSocket = new ISocket(this, 0, svrDevice.deviceIp, svrDevice.tcpCmdPort,
							mSocketToAudioSourceHandler);
					toSvrCmdSocket.setTcpCmdChannel(true);
					svrDevice.mTcpCmdChannel = toSvrCmdSocket;
				}
				FileDownloadJob curFdJob = getCurrentFileDownloadJob(svrDevice);

				// Only one job per device may own a data channel. If one is active, at most its
				// download command is sent; otherwise this job opens its data socket.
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
				// Closes the command channel of every device that has no jobs left.
				releaseSvrDeviceCmdChannel();
			}
		}
	}

	private void readSongData(final FileDownloadJob downLoadJob) {
		if (downLoadJob == null) {
			return;
		}
		// Prevents a second reader thread for a job that is already downloading.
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
					// Canonical paths resolve "..", so a songName such as "../x" that would land
					// outside the cache directory is rejected before any file is opened.
					if (!target.getCanonicalPath().startsWith(songDir.getCanonicalPath() + File.separator)) {
						throw new IOException("song file path outside cache directory: " + downLoadJob.songName);
					}
					file = target;
					downLoadJob.setFileLocalCachePath(file.toString());
					FileOutputStream fout = new FileOutputStream(file);
					ISocket datasock = downLoadJob.dataSocket;
					// With no data socket, a new one is created and the thread exits without
					// reporting status, so the job stays in the list.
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
					// Blocks on the ISocket monitor until notified, but only while a socket exists
					// and is not yet connected.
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
					while (dataIn != null && (rLen = dataIn.read(dataBuf)) != -1) {
						totalLen += rLen;
						fout.write(dataBuf, 0, rLen);
						totalLength -= rLen;
						// Stops as soon as exactly fileSize bytes have arrived; otherwise reading
						// continues to end of stream.
						if (0 == totalLength) {
							break;
						}
						// Percent of fileSize read so far, e.g. 512000 of 2048000 bytes gives 25.
						// Progress is sent only after a gain of more than 5 points, which keeps
						// client updates few.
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
				// already being set up.
				fileDownloadJobs.remove(downLoadJob);
				FileDownloadJob nextDonCmd = getNextFileDownloadJob(downLoadJob.svrDevice);
				if (null != nextDonCmd && !nextDonCmd.isSetupDataChannelRunning) {
					dispatchFileDownloadJob(nextDonCmd);
				}
			}
		};
		downloadThread.start();
		// Stored after start so that dispatch can interrupt this thread when it drops the job.
		downLoadJob.downloadWorkThread = downloadThread;
	}

	private SvrDevice getSvrDeviceByCmdSock(ISocket sock) {

		SvrDevice device = null;
		if (sock == null) {
			return device;
		} else {
			int allSvrDevices = svrDevicesMetaS.size();
			// There is no break, so if several devices share the socket, the last one wins.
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
	 * Matches on the ISocket hash code alone, for callers that hold only that number.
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

	private SvrDevice getSvrDeviceByID(String id, int deviceType) {

		SvrDevice svrDevice = null;
		try {
			synchronized (this.musicServerCallback) {
				int clientsNumber = musicServerCallback.beginBroadcast();
				// Every registered client is queried, and the last one that returns a usable ip
				// and non-negative ports decides the result.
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
					// contains and indexOf go through equals, so a matching device already in the
					// list is reused and keeps its open command channel.
					if (this.svrDevicesMetaS.contains(svrDevice)) {
						int index = this.svrDevicesMetaS.indexOf(svrDevice);
						svrDevice = null;
						svrDevice = this.svrDevicesMetaS.get(index);
					} else
						this.svrDevicesMetaS.add(svrDevice);
				}
				// Every beginBroadcast must be paired with finishBroadcast before the next
				// broadcast can begin.
				this.musicServerCallback.finishBroadcast();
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

	private String getSongName(String svrMac, long songID) {
		String songName = null;

		if (TextUtils.isEmpty(svrMac)) {
			return songName;
		}

		synchronized (this.musicServerCallback) {
			try {
				// The answer from the last client overwrites earlier ones, even when it is null.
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

	private boolean isThatDevice(String ip, int type) {
		boolean isDevice = false;

		if (TextUtils.isEmpty(ip)) {
			return false;
		}

		synchronized (this.musicServerCallback) {
			int svrServiceClient = musicServerCallback.beginBroadcast();
			// As in getSongName, only the last client's answer is kept.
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

	private void startMediaPlay(String path) {
		if (null == mMediaPlayer)
			mMediaPlayer = new MediaPlayer();
		// reset returns the player to its idle state, so setDataSource is allowed whatever state a
		// previous play left it in.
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
	 * Requires a player to exist. After release, the field is cleared so that startMediaPlay
	 * builds a new one.
	 */
	private void stopMediaPlay() {
		this.mMediaPlayer.stop();
		this.mMediaPlayer.release();
		this.mMediaPlayer = null;
	}

}
