package com.belvero.datas;

import android.app.Service;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class SourceService extends Service {

	/**
	 * Shared by every message builder in this class. Each one fills it from index 0, so one
	 * message must be taken out before the next is built.
	 */
	byte[] mbyteCmdSendbuffer = new byte[1024 * 20]; // 数据发送缓冲区

	// tcp server实例
	private SSocket mSocket2cmdTcpServer = null;

	private Handler3 mSocketToAudioSourceHandler;

	private ArrayList<FileDownloadJob> fileDownloadJobs = new ArrayList<FileDownloadJob>();

	public class SvrDevice {
		public String deviceIp;
		public String deviceMac;
		public int tcpDownloadport;// 下载数据端口
		public int tcpCmdPort;// 命令控制端口
		public byte deviceType;
		public int tcpDataPort;
		public String strFrame = null;
		public ISocket mTcpDataChannel;
		public ISocket mTcpCmdChannel;

		@Override
		public boolean equals(Object o) {
			if (o != null && o instanceof SvrDevice) {
				SvrDevice other = (SvrDevice) o;
				// Two devices count as equal exactly when their hash codes match, so this and
				// hashCode must change together.
				return hashCode() == other.hashCode() ? true : false;
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Needs deviceMac and deviceIp non-null, or this throws a NullPointerException.
			return deviceMac.hashCode() * 3 + deviceIp.hashCode() * 7
					+ deviceType * 9 + tcpCmdPort * 11 + tcpDataPort * 13 +

					tcpDownloadport * 15;
		}
	}

	public void decode2CmdProtocol(String cmd, SvrDevice client) {
		// Empty input and headers that cannot be decoded are dropped without a reply.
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

		// The payload starts right after the decoded header.
		int iTemOffset = headInfo.headerLenth;
		int cmd2 = headInfo.cmd;
		switch (cmd2) {
		case 535: { // Cmd_File_status
			Log.d("fanfan", "Cmd_File_status");
			byte status = 0;
			byte StatusEx = 0;
			long songId = 0;
			long FileSize = 0;
			long FileOffSet = 0;
			iCurPos = iTemOffset;
			// The payload needs 14 chars: songId 4, status 1, StatusEx 1, FileSize 4, FileOffSet
			// 4. Shorter input is logged and dropped.
			if (iCurPos < 0 || cmd.length() - iCurPos < 14) {
				Log.v("fanfan", "Cmd_File_status length error:" + cmd.length());
				break;
			}

			// Each char is taken as one byte, lowest byte first: chars 0x01, 0x02, 0x00, 0x00 give
			// 0x0201 = 513.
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
			String fileName = getSongName(client.deviceMac, songId);
			/*
			 * status == 0 传输中, 1 传输结束, 2/3/4 传输失败
			 */
			if (status == 0) {
				if(fdJob != null){
					fdJob.fileSize = FileSize;
					fdJob.songName = fileName.trim();
					fdJob.fileOffset = FileOffSet;
					readSongData(fdJob);
				}
			} else if (status == 1) {
				if(fdJob != null){
					// Tell the controllers before removing the job; once removed, inquiry replies
					// no longer list it.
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
		// Each job entry is 12 bytes (6 MAC, 4 songId, 1 status, 1 rate), so the length is right
		// only while the MAC buffer has 6 bytes. The length counts everything after the two length
		// bytes: 2 + 12 per job. For 3 jobs this gives 38, sent as 0x26, 0x00.
		int len = totalCnl * 12 + 2;
		mbyteCmdSendbuffer[iHeaderLen++] = (byte) (len & 0xff);
		mbyteCmdSendbuffer[iHeaderLen++] = (byte) (len >> 8 & 0xff);
		mbyteCmdSendbuffer[iHeaderLen++] = 25;
		mbyteCmdSendbuffer[iHeaderLen++] = 2;

		// The shared buffer holds 20480 bytes, so more than 1706 jobs after the 5 header bytes
		// would run past its end.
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
				.addJob(32772, client.handle, bytebuffer);
	}

    /**
     * 发送给所有Controller Device端下载状态
     */
	private void sendFileDownloadStatusToAllClient(FileDownloadJob... drJobs) {
		if (drJobs == null || drJobs.length == 0) {
			return;
		}

		int iHeaderLen = 0;
		int i, j;
		byte[] macBuf = null;
		mbyteCmdSendbuffer[iHeaderLen] = 0;
		iHeaderLen++;
		// Fixed length of 14 = 2 + one 12-byte job entry.
		mbyteCmdSendbuffer[iHeaderLen++] = 14;
		mbyteCmdSendbuffer[iHeaderLen++] = 0;
		mbyteCmdSendbuffer[iHeaderLen++] = 25;
		mbyteCmdSendbuffer[iHeaderLen++] = 2;

		for (i = 0; i < drJobs.length; i++) {
			FileDownloadJob fdJob = drJobs[i];
			// 音源mac
			macBuf = Util.dealWithMacAddress(fdJob.svrDevice.deviceMac);
			for (j = 0; j < macBuf.length; j++) {
				mbyteCmdSendbuffer[iHeaderLen++] = macBuf[j];
			}
			// 歌曲id
			mbyteCmdSendbuffer[iHeaderLen++] = (byte) (fdJob.songId & 0xff);
			mbyteCmdSendbuffer[iHeaderLen++] = (byte) (fdJob.songId >> 8 & 0xff);
			mbyteCmdSendbuffer[iHeaderLen++] = (byte) (fdJob.songId >> 16 & 0xff);
			mbyteCmdSendbuffer[iHeaderLen++] = (byte) (fdJob.songId >> 24 & 0xff);
			// 歌曲下载状态
			mbyteCmdSendbuffer[iHeaderLen++] = (fdJob.downloadStatus);

			// 歌曲下载进度
			mbyteCmdSendbuffer[iHeaderLen++] = fdJob.downLoadRate;

			byte[] byteBuffer = Util.mallocBytesFromBytes(mbyteCmdSendbuffer,
					0, iHeaderLen);
			List<ClientInfo> allClientInfo = mSocket2cmdTcpServer.m_ClientList;
			int size = allClientInfo.size();
			for (j = 0; j < size; j++) {
				ClientInfo clinetInfo = allClientInfo.get(j);
				// Only clients of type 16, the controllers, are sent the status. The others are
				// only logged.
				if (clinetInfo.clientType == 16) {
					mSocket2cmdTcpServer.addJob(32772,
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
		// No MAC means nothing to address, so nothing is sent.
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
				mSocket2cmdTcpServer.addJob(32772,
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
		int iLen;
		long int64Var = 0;
		if (fdJob == null) {
			return;
		}

		// Locking on the job makes the check and the setting of isDownloadCmdSend one step, so the
		// request goes out at most once per job.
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
					// Header: flag, 2-byte length, command 21, then 2. Length 14 covers those last
					// 2 bytes plus 12 payload bytes (4 zero, 4 songId, 4 zero).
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
						// The flag is set only after a successful write, so a failed send can be
						// tried again.
						fdJob.isDownloadCmdSend = true;
						if (mSocketToAudioSourceHandler != null) {
							// 下载超时检测
							mSocketToAudioSourceHandler
									.sendMessageDelayed(
											Message.obtain(
													mSocketToAudioSourceHandler,
													1004, fdJob),
											10000L);
						}
					} catch (IOException e) {
						e.printStackTrace();
						// On a write error the command channel is closed and the job is handed
						// back to dispatch; isDownloadCmdSend stays false so it can be resent.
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

private class HeaderInfo {
	int headerLenth;
	int cmd;
	byte flag;
	int seq;
	int handle;
	int lenth;
	
}

}
