/*
 * Receives device traffic on a UDP broadcast socket and on a reliable-UDP (RUDP) socket, decodes
 * the length-prefixed protocol frames, and passes the results to an IController callback. start()
 * runs UdpMulticastReceiveTask and RudpReadTask on single-thread executors. Broadcast datagrams go
 * straight to parseProtocol. RUDP datagrams go through decodeDataPackage, which reassembles split
 * packages in each device's DeviceRudpBufferMisc before calling parseProtocol, which then
 * dispatches to one of the two parseCommand overloads. Outgoing RUDP data goes through
 * SendHbmsRudpPack, which splits it into segments, queues them for resending and sends any pending
 * acks in the same datagram, while two timers resend unacked data and flush acks. initRudpBuffer
 * must run for a device's IP before RUDP traffic with it is sent or accepted.
 */
package com.elsaDex.hbms.protocol;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.protocol.utils.GroupMisc;
import com.elsaDex.hbms.protocol.utils.HbmsProtocolUtility;
import com.elsaDex.hbms.protocol.utils.LittleEndianUtils;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.hbms.protocol.utils.TimerMisc;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 设备协议服务：UDP 广播接收、RUDP 数据收发以及设备命令通道读取线程的管理。
 *
 */
public class HbmsProtocolService {

	private String TAG = "HbmsProtocolService";
	/**
	 * Starting broadcast port; static and raised by 2 on each bind failure in
	 * UdpMulticastReceiveTask, so after binding it holds the port actually in use, for every
	 * instance.
	 */
	private static int mBroadcastPort = 4998;
	/**
	 * Starting RUDP port; static and raised by 3 on each failed bind in RudpReadTask, for at most
	 * five attempts.
	 */
	private static int UDPPORT = 7001;
	private InetAddress UdpGroup = null;
	/**
	 * Bound by UdpMulticastReceiveTask and closed by the quit-flag setters; it stays null until
	 * the receive task has bound a port.
	 */
	public DatagramSocket MsSock = null;
	private Handler mCurrentActivityHandler = null;
	/**
	 * Stored as the inverse of the argument to setThreadQuitFlags.
	 */
	private boolean mThreadQuitFlag = true;
	/**
	 * The receive loop runs while this is true; setUdpReceivingThreadQuitFlags stores the inverse
	 * of its argument, so passing true asks the loop to stop.
	 */
	private boolean mUdpRevThreadQuitFlags = true;
	/**
	 * Same inverted convention as the UDP flag; RudpReadTask polls it only between receives, so
	 * closing udpSocket is what ends a blocked receive.
	 */
	private boolean mRudpRevThreadQuitFlags = true;
	private IController mController;
	/**
	 * Single-thread pools, so at most one task of each kind runs at a time; the setters null these
	 * after shutdownNow, and the start methods recreate them.
	 */
	private ExecutorService udpReceiveTaskRuner = Executors.newFixedThreadPool(1);
	private ExecutorService RudpReceiveTaskRuner = Executors.newFixedThreadPool(1);
	private ExecutorService RudpSendThreadBool = Executors.newFixedThreadPool(1);
	/**
	 * Holds the CmdChannelReadTask instances started by waitForReadCmdChannelResponse, one per
	 * device.
	 */
	private ExecutorService musicSourceMngThreadBool = Executors.newCachedThreadPool(new HbmsThreadFactory());
	/**
	 * RUDP socket bound by RudpReadTask; SendUdp reuses it while it is open, so replies leave from
	 * the same port the devices send to.
	 */
	private DatagramSocket udpSocket;
	/**
	 * Assigned nowhere in this class.
	 */
	private String localDeviceIp = "";
	private boolean isUdpReceiveThreadRunning = false;
	private boolean isRudpReceiveThreadRunning = false;
	/**
	 * First byte of every RUDP frame; decodeDataPackage branches on these values: 0 data, 1 ack, 2
	 * notify.
	 */
	private static final int ACK_FRAME_MARK = 1;
	private static final int DATA_FRAME_MARK = 0;
	private static final int NOTIFY_FRAME_MARK = 2;
	/**
	 * Maximum payload bytes per RUDP segment; for example 1201 bytes are sent as segments of 500,
	 * 500 and 201.
	 */
	private static final int SINGLECAST_PACK_LENTH = 500;
	/**
	 * Flag masks for the low bits of a protocol frame's head byte, as tested in parseProtocol.
	 */
	private static final int BIT0 = 1;
	private static final int BIT1 = 2;
	private static final int firstDataFrameMark = 8;
	private static final int midDataFrameMark = 4;
	private static final int lastDataFrameMark = BIT1;
	private static final int singleDataFrameMark = 14;
	/**
	 * Per-device RUDP state keyed by IP string; the receive task, both timers and SendHbmsRudpPack
	 * all look devices up here, and an entry exists only between initRudpBuffer and
	 * freeRudpBuffer.
	 */
	private HashMap<String, DeviceRudpBufferMisc> buffer = new HashMap<String, DeviceRudpBufferMisc>();
	// buffer and ack send timer
	private Timer sendAckTimer = null;
	private TimerTask sendAckTimerTask = null;
	/**
	 * Guards against scheduling the same TimerTask twice, which java.util.Timer rejects with
	 * IllegalStateException.
	 */
	private boolean isRudpAckSendTimerScheduled = false;
	// resend timer
	private Timer resendDataTimer = null;
	private TimerTask resendDataTimerTask = null;
	/**
	 * Same guard for the resend timer; StopRetransferTimer clears it so a later start can schedule
	 * a fresh task.
	 */
	private boolean isRetransferTimerScheduled = false;

	/**
	 * Returns the broadcast port, which reflects any increments made while binding.
	 */
	public static  int getBroadcastPort() {
		return mBroadcastPort;
	}

	/**
	 * Stops the broadcast receive executor and the RUDP send executor and closes both sockets;
	 * closing a socket makes a blocked receive() throw, which is what ends the receive loops. The
	 * RUDP receive executor and both timers keep running; setRudpReceivingThreadQuitFlags stops
	 * those.
	 */
	public void setThreadQuitFlags(boolean flags) {
		Log.d(TAG, "setThreadQuitFlags(boolean flags) falgs=" + flags);
		mThreadQuitFlag = !flags;

		if (udpReceiveTaskRuner != null) {
			udpReceiveTaskRuner.shutdownNow();
			udpReceiveTaskRuner = null;
		}

		if (RudpSendThreadBool != null) {
			RudpSendThreadBool.shutdownNow();
			RudpSendThreadBool = null;
		}
		if (MsSock != null) {
			MsSock.close();
			MsSock = null;
		}
		if (udpSocket != null) {
			udpSocket.close();
			udpSocket = null;
		}
	}

	/**
	 * Send a broadcast UDP datapack
	 *
	 * @param data
	 */
	public void sendBroadcastData(byte[] data) {
		// Silently drops empty input, and drops anything sent before the receive task has bound
		// MsSock or after it was closed.
		if (data == null || data.length == 0 || MsSock == null || MsSock.isClosed()) {
			return;
		}
		DatagramPacket dataPack = new DatagramPacket(data, data.length);
		try {
			MsSock.send(dataPack);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * shutdownNow only interrupts the thread, and a thread blocked in DatagramSocket.receive does
	 * not wake on interrupt, so closing MsSock below is what actually ends the task. Clearing the
	 * running flag lets startUdpReceveThread submit a fresh task.
	 */
	public void setUdpReceivingThreadQuitFlags(boolean flags) {
		Log.d(TAG, "setUdpReceivingThreadQuitFlags(boolean flags) falgs=" + flags);
		mUdpRevThreadQuitFlags = !flags;
		if (udpReceiveTaskRuner != null) {
			udpReceiveTaskRuner.shutdownNow();
			udpReceiveTaskRuner = null;
			isUdpReceiveThreadRunning = false;
		}

		if (MsSock != null) {
			MsSock.close();
			MsSock = null;
		}
	}

	/**
	 * Also stops the ack and resend timers, so no per-device queue is processed once the RUDP
	 * socket is gone.
	 */
	public void setRudpReceivingThreadQuitFlags(boolean flags) {
		Log.d(TAG, "setRudpReceivingThreadQuitFlags(boolean flags) falgs=" + flags);
		mRudpRevThreadQuitFlags = !flags;
		if (RudpReceiveTaskRuner != null) {
			RudpReceiveTaskRuner.shutdownNow();
			RudpReceiveTaskRuner = null;
			isRudpReceiveThreadRunning = false;
		}
		if (udpSocket != null) {
			udpSocket.close();
			udpSocket = null;
		}
		StopSendRudpAckTimer();
		StopRetransferTimer();
	}

	/**
	 * shutdown, unlike shutdownNow, lets tasks already queued finish; isRudpTaskRunnning reports
	 * false from here until initializeRudpSendTaskThreadBool recreates the pool.
	 */
	public void cancelRudpTaskThreadPool() {
		if (RudpSendThreadBool != null) {
			RudpSendThreadBool.shutdown();
			RudpSendThreadBool = null;
		}
	}

	public void initializeRudpSendTaskThreadBool() {
		if (RudpSendThreadBool == null) {
			RudpSendThreadBool = Executors.newFixedThreadPool(1);
		}
	}

	public boolean isRudpTaskRunnning() {
		return RudpSendThreadBool != null && !RudpSendThreadBool.isShutdown();
	}

	public void setCurrentActivityHandler(Handler handle) {
		mCurrentActivityHandler = handle;
	}

	public Handler getCurrentActivityHandler() {
		return mCurrentActivityHandler;
	}

	/**
	 * Recreates the executor if a quit setter discarded it, and submits a task only when none is
	 * marked running; the running flag is set by the task itself once it reaches its receive loop.
	 */
	public void startUdpReceveThread() {
		Log.d(TAG, "startUdpReceveThread() method call.");
		if (udpReceiveTaskRuner == null) {
			udpReceiveTaskRuner = Executors.newFixedThreadPool(1);
		}
		if (!isUdpReceiveThreadRunning()) {
			udpReceiveTaskRuner.execute(new UdpMulticastReceiveTask());
			// Set after submitting; the task reads this flag only after it has bound its socket.
			mUdpRevThreadQuitFlags = true;
		}
	}

	/**
	 * Create a new Cached Thread Pool to hold and manage the device command
	 * channel read tasks (<code>CmdChannelReadTask</code>).
	 *
	 */
	public void initTcpReadThreadFactory() {
		// A pool recreated here uses the default thread factory, not the HbmsThreadFactory used by
		// the field initializer.
		if (musicSourceMngThreadBool == null) {
			musicSourceMngThreadBool = Executors.newCachedThreadPool();
		}
	}

	/**
	 * Shut down the command channel read thread pool and close the sockets of
	 * the read tasks that never started.
	 */
	public void shutDownTcpReadThreadFactory() {
		if (musicSourceMngThreadBool != null) {
			// shutdownNow interrupts running tasks and returns those that never started; those
			// tasks would never close their own sockets, so they are closed here.
			List<Runnable> waitingRunThread = musicSourceMngThreadBool.shutdownNow();
			for (Runnable run : waitingRunThread) {
				if (run instanceof CmdChannelReadTask) {
					CmdChannelReadTask cmdReadChannel = (CmdChannelReadTask) run;
					Socket sock = cmdReadChannel.getCommandChannelResource();
					try {
						sock.close();
						cmdReadChannel.interrupt();
					} catch (Exception e) {
						Misc.w(TAG, e.toString(), e);
					}

				}
			}
			// Nulled so that waitForReadCmdChannelResponse recreates the pool on its next call.
			musicSourceMngThreadBool = null;
		}
	}

	/**
	 * Starting the timers here, not in the task, ties ack flushing and resending to the RUDP
	 * receiver; the scheduled flags make repeated calls harmless.
	 */
	public void startRudpReceiveThread() {
		Log.d(TAG, "startRudpReceiveThread() method call.");
		if (RudpReceiveTaskRuner == null) {
			RudpReceiveTaskRuner = Executors.newFixedThreadPool(1);
		}
		if (!isRUdpReceiveThreadRunning()) {
			RudpReceiveTaskRuner.execute(new RudpReadTask());
			mRudpRevThreadQuitFlags = true;
		}

		StartSendRudpAckTimer();
		StartRetransferTimer();
	}

	public void start() {
		Log.d(TAG, "start() method call.");
		startUdpReceveThread();
		startRudpReceiveThread();
	}

	/**
	 * Splits a buffer into protocol frames and dispatches each one; returns the unconsumed tail
	 * that starts at an incomplete frame's head byte, or null when every frame was consumed. A
	 * frame is a head byte, a 2- or 4-byte little-endian length, a 2-byte cmd, an optional 2-byte
	 * handle, an optional 2-byte sequence, then the body.
	 */
	public byte[] parseProtocol(byte[] prop, Object... otherinfo) {
		byte[] ret = null;
		Device svrDev = null;

		if (prop == null) {
			Misc.d(TAG, "prop is null .");
		} else {
			// Anything shorter than five bytes cannot hold a head byte, a 2-byte length and a cmd,
			// so it is returned whole as the remainder.
			if (prop.length >= 5) {
				if (otherinfo != null && otherinfo.length != 0) {
					if (otherinfo[0] instanceof Device) {
						svrDev = (Device) otherinfo[0];
					}
				}
				int index = 0;
				int handle = -1;
				int sequence = -1;
				while (index < prop.length) {

					int index1 = index;

					// Only the low three bits matter: bit 0 clear means a 2-byte length, bit 1
					// means a handle field, bit 2 means a sequence field.
					short head = (short) (0x07 & (prop[index1++]));

					boolean twoByteBodyLength = (head & BIT0) == 0 ? true : false;
					boolean haveHandleField = (head & BIT1) == BIT1 ? true : false;
					boolean haveSequenceField = (head & BIT1 << 1) == BIT1 << 1 ? true : false;

					long length = -1;
					byte lengthSize = -1;
					if (twoByteBodyLength) {
						// The length field is cut off, so the remainder starts again at the head
						// byte (index1 - 1).
						if (index1 + 2 > prop.length) {
							// keep the incomplete rest for the next round
							ret = Tools.BytesArrayCopy(prop, index1 - 1, prop.length);
							break;
						}
						length = LittleEndianUtils.bytesToUshort(prop, index1);
						index1 += 2;
						lengthSize = 2;
					} else {
						if (index1 + 4 > prop.length) {
							ret = Tools.BytesArrayCopy(prop, index1 - 1, prop.length);
							break;
						}
						length = LittleEndianUtils.bytesToUint(prop, index1);
						index1 += 4;
						lengthSize = 4;
					}
					// A length under 2 cannot even cover the cmd; the remainder is returned from
					// this frame's head byte, one byte plus the length field back.
					if (length < 2) {
						ret = Tools.BytesArrayCopy(prop, index1 - lengthSize - 1, prop.length);
						break;
					}

					// The frame claims more bytes than are left; the remainder is kept from the
					// head byte so that no partial frame is dispatched.
					if (prop.length < index1 + length) {// recheck if leaving
						// buffer is enough
						ret = Tools.BytesArrayCopy(prop, index1 - lengthSize - 1, prop.length);
						break;
					}

					if (index1 + 2 > prop.length) {
						// Here index1 sits just past the length field, so the head byte is 3 bytes
						// back for a 2-byte length and 5 bytes back for a 4-byte length.
						ret = Tools.BytesArrayCopy(prop, twoByteBodyLength ? index1 - 3 : index1 - 5, prop.length);
						break;
					}
					int cmd = LittleEndianUtils.bytesToUshort(prop, index1);
					index1 += 2;

					if (haveHandleField) {
						if (index1 + 2 > prop.length) {

							// index1 is now past the cmd as well, so the head byte is 2 bytes
							// further back than above.
							ret = Tools.BytesArrayCopy(prop, twoByteBodyLength ? index1 - 5 : index1 - 7, prop.length);
							break;
						}
						handle = LittleEndianUtils.bytesToUshort(prop, index1);
						index1 += 2;
					}

					if (haveSequenceField) {
						if (index1 + 2 > prop.length) {
							if (haveHandleField) {
								// Past cmd and handle, the head byte is 7 or 9 bytes back; without
								// a handle it is 5 or 7.
								ret = Tools.BytesArrayCopy(prop, twoByteBodyLength ? index1 - 7 : index1 - 9, prop.length);
							} else {
								ret = Tools.BytesArrayCopy(prop, twoByteBodyLength ? index1 - 5 : index1 - 7, prop.length);
							}

							break;
						}
						sequence = LittleEndianUtils.bytesToUshort(prop, index1);
						index1 += 2;
					}

					// With both fields present, length covers cmd, handle, sequence and body, so
					// the body is length - 6 bytes. For example head 0x06 with length 10 gives a
					// 4-byte body, and the next frame starts 13 bytes after this head byte.
					if (handle != -1 && sequence != -1) {
						parseCommand(cmd, handle, sequence, Tools.BytesArrayCopy(prop, index1, (int) (index1 + length - 6)), otherinfo);
						index = (int) (index1 + (length - 6));
					} else {
						// This cmd is dispatched with its own two cmd bytes as the parameter, and
						// parsing continues right after the cmd, whatever the length field says.
						if (cmd == 0x0106) {
							parseCommand(cmd, Tools.BytesArrayCopy(prop, index1 - 2, index1), otherinfo);
							index = index1; // this cmd carries no data besides
							// the cmd itself
						} else {
							// Otherwise the body is taken as length - 2 bytes starting after the
							// last header field read.
							parseCommand(cmd, Tools.BytesArrayCopy(prop, index1, (int) (index1 + length - 2)), otherinfo);
							index = (int) (index1 + (length - 2));
						}

					}
					// Reset for each frame so that one frame's handle or sequence is never applied
					// to the next.
					handle = -1;
					sequence = -1;
				}
			} else {
				Misc.d(TAG, "The Protocol buffer prop  length is less 5.");
				ret = Tools.BytesArrayCopy(prop, 0, prop.length);
			}
		}
		return ret;
	}

	/**
	 * Handles frames that carried a handle and sequence field. otherinfo[0] may be a sender IP
	 * string, which is resolved trying a MusicServer first and then a Player, or a Device;
	 * otherinfo[1] a DeviceType and otherinfo[2] a ProtocolCmd. An index error from a shorter
	 * otherinfo is caught, so the entries read before it still apply.
	 */
	public void parseCommand(int cmd, int handle, int sequence, byte[] para, Object... otherinfo) {
		if (para == null) {
			Misc.d(TAG, "paseCommand(int cmd, int handle, int sequence, byte[] para),Cmd para is null");
		} else {
			Device dev = null;
			DeviceType serviceType = null;
			ProtocolCmd curCmd = null;
			String ip = "";

			if (otherinfo != null && otherinfo.length != 0) {
				try {
					if (otherinfo[0] instanceof String) {
						ip = (String) otherinfo[0];
						Device svrDev = DeviceManager.getDeviceByIp(ip, DeviceType.MusicServer);
						if (svrDev == null) {
							svrDev = DeviceManager.getDeviceByIp(ip, DeviceType.Player);
						}
						dev = svrDev;
					}
					if (otherinfo[0] instanceof Device) {
						dev = (Device) otherinfo[0];
					}
					if (otherinfo[1] instanceof DeviceType) {
						serviceType = (DeviceType) otherinfo[1];
					}
					if (otherinfo[2] instanceof ProtocolCmd) {
						curCmd = (ProtocolCmd) otherinfo[2];
					}
				} catch (Exception e) {
					// missing otherinfo entries are ignored
				}
			}

			switch (ProtocolCmd.getCmd(cmd)) {

			case Mp3ListInquireRes: {
				// Needs the 4-byte song total and the 4-byte offset before any record.
				if (para.length < 8) {
					Misc.d(TAG, "CmdChannelSetupRes: 回应报文错误,长度不对. cur length is " + para.length);
					break;
				}
				long songTotal = LittleEndianUtils.bytesToUint(Tools.BytesArrayCopy(para, 0, 4));
				long songOffset = LittleEndianUtils.bytesToUint(Tools.BytesArrayCopy(para, 4, 8));
				Song ss;

				byte[] ID3V1Data;
				Song[] retArry = null;
				long songID;
				ArrayList<Song> ss2 = new ArrayList<Song>();
				// each entry: 4 bytes song id + 128 bytes ID3V1 data
				for (int index = 8; index < para.length; index += 128) {
					songID = LittleEndianUtils.bytesToUint(Tools.BytesArrayCopy(para, index, index + 4));
					index += 4;
					ID3V1Data = Tools.BytesArrayCopy(para, index, index + 128);
					ss = Tools.getSongByIDV1Data(ID3V1Data);
					if (ss == null) {
						break;
					}

					ss.setSongID(songID);
					// dev is dereferenced here, so this response needs a device resolved from
					// otherinfo.
					ss.setIpString(dev.getDeviceIp());
					ss.setSongSourceID(dev.getDeviceId());
					ss2.add(ss);
				}
				retArry = ss2.toArray(new Song[0]);
				if (mController != null) {
					mController.NoticeOfMusicListFetched(sequence, dev, serviceType, curCmd, songTotal, songOffset, retArry);
				}
				break;
			}
			case Mp3ListInquireRes1: {
				Log.v("dev_log", "Mp3ListInquireRes1 = = ");
				String songListInfo = null;
				try {
					// The body is a UTF-8 JSON object with total, offset and a list of song
					// objects whose fields are all optional.
					songListInfo = new String(para, "utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				if (!TextUtils.isEmpty(songListInfo)) {
					// Every forward slash becomes an escaped backslash before the text goes to
					// Tools.replaceEscapeCharacter and the JSON tokenizer.
					songListInfo = Tools.replaceEscapeCharacter(songListInfo.replace("/", "\\\\"));
					try {
						JSONObject songLists = (JSONObject) new JSONTokener(songListInfo).nextValue();
						int total = songLists.getInt("total");
						int offset = songLists.getInt("offset");
						ArrayList<Song> songs = new ArrayList<Song>();
						JSONArray ss = null;
						if (songLists.has("list")) {
							ss = songLists.getJSONArray("list");
						}
						for (int i = 0; i < ss.length(); i++) {
							if (!ss.isNull(i)) {
								JSONObject jsong = ss.getJSONObject(i);
								long songId = -1;
								if (jsong.has("id")) {
									songId = LittleEndianUtils.bytesToUint(LittleEndianUtils.uintToBytes(jsong.getLong("id")));
								}
								Song s = new Song(songId, dev.getDeviceId());
								if (jsong.has("title")) {
									s.setSongName(jsong.getString("title"));
								}
								if (jsong.has("album")) {
									s.setAlbumName(jsong.getString("album"));
								}
								if (jsong.has("artist")) {
									s.setArtistName(jsong.getString("artist"));
								}
								if (jsong.has("format")) {
									s.setSongFormat(jsong.getInt("format"));
								}
								if (jsong.has("duration")) {
									s.setSongDuritionTime(jsong.getLong("duration"));
								}
								if (jsong.has("path")) {
									String songPath = jsong.getString("path");
									// Keeps only the directory part, up to the last backslash; for
									// example a\b\c.mp3 becomes a\b.
									songPath = songPath.substring(0, songPath.lastIndexOf("\\"));
									s.setSongFilePath(songPath);
								}
								if (jsong.has("downloaded")) {
									s.SetIsDownload(jsong.getBoolean("downloaded"));
								}
								songs.add(s);
							}
						}

						if (mController != null) {
							mController.NoticeOfMusicListFetched(sequence, dev, serviceType, curCmd, total, offset, songs.toArray(new Song[0]));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
			case NonProtocolCmd: {
				Misc.d(TAG, "NonProtocolCmd : Receive a cmd that wasn't be recognized. cmd =" + cmd);
				break;
			}
			case PlayerPlayQueueInquire: {
				SongQueueItem[] ss = new SongQueueItem[2];
				for (int i = 0; i < 2; i++) {
					ss[i] = new SongQueueItem("123456789123", "192.168.137.1", 5001, 1000L);
				}
				byte[] buf = HbmsProtocolUtility.getPlayerQueueInqRes(handle, sequence, (short) 0, ss);
				SendHbmsRudpPack(buf, 0, buf.length, ip, 6000, false);
				break;
			}
			case PlayerPlayQueueInquireRes: {
				// Body layout: byte 0 group id, bytes 1-2 queue version, then 10-byte items.
				if (para.length >= 1) {
					short gpID = (short) (para[0] & 0xff);
					int version_id = LittleEndianUtils.bytesToUshort(para, 1);
					if (dev != null) {
						// The version is stored on the Player entry that has the same device id as
						// the sender.
						Device svrDevice = DeviceManager.getDeviceByID(dev.getDeviceId(), DeviceType.Player);
						if (svrDevice != null) {
							svrDevice.setCurrentPlayerQueueVersion(version_id);
							Misc.d("queue_version", "" + svrDevice.getDeviceIp() + ":" + version_id);
						}
					}
					ArrayList<SongQueueItem> playerQueue = new ArrayList<SongQueueItem>();
					// each item: 6 bytes mac + 4 bytes song id
					for (int index = 3; index < para.length; index += 10) {
						SongQueueItem item = new SongQueueItem(Tools.dealWithMacAddress(Tools.BytesArrayCopy(para, index, index + 6)), "", 5001, LittleEndianUtils.bytesToUint(para, index + 6));
						playerQueue.add(item);
					}

					if (mController != null) {
						mController.NoticeOfPlayingQueueInquire(dev, gpID, playerQueue, ip);
					}
				}
				break;
			}
			case PlayerPlayQueueReplaceRes: {
				if (para.length >= 2) {
					// Only the status byte is passed on; the flag in byte 0 is read but not used.
					int playerFlag = LittleEndianUtils.bytesToUbyte(para, 0);
					int status = LittleEndianUtils.bytesToUbyte(para, 1);

					if (mController != null) {
						mController.NoticeFromPlayer_PlayQueueReplaced(dev, status);
					}
				}
				break;
			}
			/**
			 * 定时器设定回应
			 */
			case TimerSettingRes: {
				// A 1-byte body carries only a status, so the timer id and operation type stay -1.
				if (para.length < 1) {
					Misc.d(TAG, "TimerSettingRes: 回应报文错误,长度不对. cur length is " + para.length);
					break;
				}
				int status = -1;
				int timerID = -1;
				int opType = -1;
				if (para.length < 2) {
					status = LittleEndianUtils.bytesToUbyte(para, 0);
				} else {
					// Otherwise status, timer id and operation type come from bytes 0, 1 and 2.
					status = LittleEndianUtils.bytesToUbyte(para, 0);
					timerID = LittleEndianUtils.bytesToUbyte(para, 1);
					opType = LittleEndianUtils.bytesToUbyte(para, 2);
				}

				if (mController != null) {
					mController.NoticeOfTimerSettingRes(dev, status, timerID, opType);
				}
				break;
			}
			case TimerInquireRes: {

				// A short body is only logged; a read past the end inside the loop is caught below
				// and ends processing of the remaining records.
				if (para.length < 10) {
					Misc.d(TAG, "TimerInquireRes: 回应报文错误,长度不对. cur length is " + para.length);
				}
				try {

					// TimerData
					int index = 0;
					// The body holds timer records back to back. Each has a 4-byte record length,
					// timer id, 4 ignored bytes, group id, mode flag, 6 time bytes and a 4-byte
					// hold time, then either a song list or an FM frequency, then the name.
					while (index < para.length) {
						long timerLength = LittleEndianUtils.bytesToUint(para, index);
						index += 4;
						int timerID = LittleEndianUtils.bytesToUbyte(para, index);
						index += +1;
						LittleEndianUtils.bytesToUint(para, index);
						index += 4;
						int groupID = LittleEndianUtils.bytesToUbyte(para, index);
						index += 1;
						int modeFlag = LittleEndianUtils.bytesToUbyte(para, index);// modeFlag
						index += 1;

						byte[] timerBuffer = Tools.BytesArrayCopy(para, index, index += 6);

						long holdTime = LittleEndianUtils.bytesToUint(para, index);
						index += 4;

						// Mode flag bit 0x40 selects FM playback; bit 0x20 set means the timer
						// does not repeat.
						boolean isFmMode = (modeFlag & 0x40) == 0x40 ? true : false;

						int timerNameLength = 0;
						int hzNum = 0;
						ArrayList<SongQueueItem> sq = new ArrayList<SongQueueItem>();
						if (!isFmMode) {
							// song play mode

							// 歌曲数量
							int songCount = LittleEndianUtils.bytesToUbyte(para, index);
							index += 1;
							for (int i = 0; i < songCount; i++) {
								String mac = Tools.dealWithMacAddress(Tools.BytesArrayCopy(para, index, index += 6));
								long songID = LittleEndianUtils.bytesToUint(para, index);
								index += 4;
								SongQueueItem sqi = new SongQueueItem(mac, "", 5000, songID);
								sq.add(sqi);
							}

							// The name length is whatever the record length leaves over; for
							// example a 40-byte record with 2 songs has a name of 40 - (20 + 18) =
							// 2 bytes.
							timerNameLength = (int) (timerLength - (songCount * 10 + 18));

						} else {
							// fm play mode
							hzNum = LittleEndianUtils.bytesToUshort(para, index);// Hz*100
							index += 2;
							// An FM record has a fixed 19-byte overhead, so for example a 25-byte
							// record carries a 6-byte name.
							timerNameLength = (int) (timerLength - 19);
						}

						String timerName;
						// If the fields already ran past the end of the body, the name falls back
						// to "Default".
						if (index > para.length) {
							timerName = "Default";
						} else {

							timerName = new String(Tools.BytesArrayCopy(para, index, timerNameLength + index), "utf-8");
						}
						index += timerNameLength;

						TimerMisc timer = new TimerMisc(timerName, (short) timerID, (short) groupID, (short) modeFlag);
						timer.setHoldTime(holdTime);
						if ((modeFlag & 0x20) == 0x20) {
							timer.setRepeatMode(false);
						} else if ((modeFlag & 0x20) == 0x00) {
							timer.setRepeatMode(true);
						}

						// dev is dereferenced, so this response needs a resolved device.
						timer.setPlayerID(dev.getDeviceId());

						if (!isFmMode) {
							timer.addSongQueueItem(sq);
							timer.setTimerAudioType(0);
						} else {
							timer.setFmHzNumber(hzNum / 100.0f);
							timer.setTimerAudioType(1);
						}

						timer.setTimes(timerBuffer);

						// A timer that is already present, by TimerMisc.equals, is replaced at the
						// same index, so the list order is kept.
						if (!DeviceManager.mAllTimerContainer.contains(timer)) {
							DeviceManager.mAllTimerContainer.add(timer);
						} else {
							int i = DeviceManager.mAllTimerContainer.indexOf(timer);
							DeviceManager.mAllTimerContainer.remove(timer);
							if (i >= 0) {
								DeviceManager.mAllTimerContainer.add(i, timer);
							}
						}

						if (mController != null) {
							// The controller is notified once per record, not once per response.
							mController.NoticeOfTimerInquireRes(dev);
						}
					}
				} catch (Exception e) {
					Misc.v("TimerInquireRes", e.toString(), e);
				}
				break;
			}
			/**
			 * 录音开始通知报文解析
			 */
			case RecordDownloadStartotice: {
				// Needs a status byte followed by a 4-byte song id, which is narrowed to int for
				// the callback.
				if (para.length >= 5) {
					int status = LittleEndianUtils.bytesToUbyte(para, 0);
					long songID = LittleEndianUtils.bytesToUint(para, 1);

					if (mController != null) {
						mController.NoticeOfRecordStart(dev, status, (int) songID);
					}
				}
				break;
			}

			case Mp3IDV2DataRequireRes: {
				// The first 4 bytes are the song id; everything after them is decoded as ID3v2
				// data.
				if (para.length >= 4) {
					long songId = LittleEndianUtils.bytesToUint(Tools.BytesArrayCopy(para, 0, 4));
					if (mController != null) {
						mController.NoticeOfMusicID3Fetched(dev, songId, Tools.decodeID3V2(Tools.BytesArrayCopy(para, 4, para.length)));
					} else {
						Misc.d(TAG, "Mp3IDV2DataRequireRes: mController is null.");
					}
				}
				break;
			}
			/**
			 * response to the song id gotten from Device. after receive the
			 * response ,this interface will assemble the download cmd and send
			 * to device.
			 */
			case SongInquireRes: {

				// The body is a list of 4-byte song ids; they are turned straight into a download
				// request for the same ids.
				ArrayList<Long> songIDs = new ArrayList<Long>();

				int index = 0;
				while (index < para.length) {
					long id = LittleEndianUtils.bytesToUint(para, index);
					index += 4;
					songIDs.add(id);
				}

				// The request goes out over the device's TCP command channel, reusing this
				// response's sequence number, and only once that channel is set up.
				if (dev != null && dev.isCmdChannelSetUp()) {
					try {
						byte[] cmdBuffer = HbmsProtocolUtility.getSongV1HeadDownloadReq(dev.getHandler(), sequence, songIDs.toArray(new Long[0]));
						OutputStream os = dev.getCmdChannel().getOutputStream();
						if (cmdBuffer != null) {
							os.write(cmdBuffer);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}

			case SongDownLoadTransferRes: {
				if (para == null || para.length < 14) {
					Misc.d(TAG, "TimerSettingRes: 回应报文错误,长度不对. cur length is " + para.length);
				}
				Misc.d("download", "Down load Response:" + Tools.Byte2HexString(para, 0, para.length));
				// SongDownloadRes
				int index = 0;
				long songID = LittleEndianUtils.bytesToUint(para, index);
				index += 4;
				int format = LittleEndianUtils.bytesToUbyte(para, index);
				index += 1;
				int playerModel = LittleEndianUtils.bytesToUbyte(para, index);
				index += 1;
				long stereo = LittleEndianUtils.bytesToUint(para, index);
				index += 4;
				long sampleRate = LittleEndianUtils.bytesToUint(para, index);
				index += 4;
				break;
			}

			default:

				break;
			}
		}
	}

	/**
	 * process the device send back parameter
	 *
	 * @param cmd
	 * @param para
	 * @param otherinfo
	 */
	public void parseCommand(int cmd, byte[] para, Object... otherinfo) {
		// Handles frames without handle and sequence fields. It reads otherinfo the same way as
		// the other overload, except that an IP string is resolved trying a Player first and then
		// a MusicServer.
		if (para == null) {
			Misc.d(TAG, "parseCommand(int cmd, byte[] para),Cmd para is null ");
		} else {
			Device dev = null;
			DeviceType serviceType = null;
			ProtocolCmd curCmd = null;
			String ip = "";

			if (otherinfo != null && otherinfo.length != 0) {
				try {
					if (otherinfo[0] instanceof String) {
						ip = (String) otherinfo[0];
						Device svrDev = DeviceManager.getDeviceByIp(ip, DeviceType.Player);
						if (svrDev == null) {
							svrDev = DeviceManager.getDeviceByIp(ip, DeviceType.MusicServer);
						}
						dev = svrDev;
					}
					if (otherinfo[0] instanceof Device) {
						dev = (Device) otherinfo[0];
					}
					if (otherinfo[1] instanceof DeviceType) {
						serviceType = (DeviceType) otherinfo[1];
					}
					if (otherinfo[2] instanceof ProtocolCmd) {
						curCmd = (ProtocolCmd) otherinfo[2];
					}
				} catch (Exception e) {
					// missing otherinfo entries are ignored
				}
			}

			switch (ProtocolCmd.getCmd(cmd)) {
			case DeviceInquire: {
				// Body: a 4-byte IP and a 2-byte port; only when both are nonzero is the
				// controller asked to announce the local device to that address over the RUDP
				// socket.
				if (para.length >= 6) {
					long ipInt = LittleEndianUtils.bytesToUint(para, 0);
					int portInt = LittleEndianUtils.bytesToUshort(para, 4);
					if (ipInt != 0 && portInt != 0 && mController != null) {
						mController.RetransBroadcastLocalDevice(udpSocket, Tools.TransBytesIptoString(Tools.BytesArrayCopy(para, 0, 4)), portInt);
					}
				}
				break;
			}
			case DeviceInquireRes: {
				// Passes the raw body and otherinfo[0] as text; the broadcast receive task
				// supplies the sender IP there.
				if (otherinfo != null && otherinfo.length != 0) {
					if (mController != null) {
						mController.NoticeOfDeviceFetched(para, otherinfo[0].toString());
					}
					break;
				}
				Misc.d(TAG, "Device Ip 地址没有提供.");
				break;
			}
			case CmdChannelSetupRes: {
				// A 15-byte body is passed on as bytes 0-11 as one buffer, byte 12 as an unsigned
				// value and bytes 13-14 as an unsigned short.
				if (para.length < 15) {
					Misc.d(TAG, "CmdChannelSetupRes: 回应报文错误,长度不对. need 15 bytes");
					break;
				}
				// Needs at least otherinfo[0] and [1], the device and its service type.
				if (otherinfo != null && otherinfo.length >= 2) {
					if (mController != null) {
						mController.NoticeOfCmdChannelSetup(LittleEndianUtils.bytesToUbyte(new byte[] { para[12] }), Tools.BytesArrayCopy(para, 0, 12), LittleEndianUtils.bytesToUshort(Tools.BytesArrayCopy(para, 13, 15)), dev, serviceType);
					}
					break;
				}
				Misc.i(TAG, "TCP 报文解析，The device android ProtocolCmd object don't supply");
				break;
			}
			case CmdChannelPersistRes: {
				if (para.length < 2) {
					Misc.d(TAG, "CmdChannelPersistRes: 回应报文错误,长度不对. need 2 bytes");
					break;
				}
				if (mController != null) {
					mController.NoticeOfCmdChannelPerssist(dev, LittleEndianUtils.bytesToUshort(para));
				}
				break;
			}
			case NonProtocolCmd: {
				Misc.d(TAG, "NonProtocolCmd : Receive a cmd that wasn't be recognized. cmd =" + cmd);
				break;
			}
			case FmSearchResult: {
				// Body: a 6-byte player MAC followed by 2-byte frequencies. The controller is
				// called even when no Player matches the MAC, and then receives null.
				if (para.length < 8) {
					Misc.d(TAG, "FmSearchResult: 回应报文错误,长度不对.At least need 8");
					break;
				}

				int index = 0;
				String player_mac = Tools.dealWithMacAddress(Tools.BytesArrayCopy(para, index, index += 6));
				ArrayList<Integer> hzNumber = new ArrayList<Integer>();
				while (index < para.length) {
					int hz = LittleEndianUtils.bytesToUshort(para, index);
					index += 2;
					hzNumber.add(hz);

				}
				Device player = DeviceManager.getDeviceByID(player_mac, DeviceType.Player);
				if (player != null) {
					player.setPlayerFmHzResult(hzNumber);
				}
				if (mController != null) {
					mController.NoticeOfPlayerFmSearchResult(player);
				}

				break;
			}
			case PlayerGroupsPlayingStatusNotice: {
				if (para.length < 6) {
					Misc.d(TAG, "PlayingStatusNotice: 回应报文错误,长度不对. Need 6 bytes");
					break;
				}
				if (mController != null) {
					// Byte 0 is the group id; the rest goes to the controller unparsed.
					byte gp_id = para[0];
					mController.NoticeOfGroupPlayingStatusChanged(gp_id, Tools.BytesArrayCopy(para, 1, para.length));
				}
				break;
			}
			case PlayingStatusNotice: {
				// While HbmsApplication.mUIMissed is set, these notices are dropped without any
				// parsing.
				if (!HbmsApplication.mUIMissed) {
					if (para.length < 11) {
						Misc.d(TAG, "PlayingStatusNotice: 回应报文错误,长度不对. Need 11 bytes");
						break;
					}

					if (mController != null) {
						// The first 6 bytes identify the player; the status bytes after them are
						// passed on unparsed.
						String playerID = Tools.dealWithMacAddress(Tools.BytesArrayCopy(para, 0, 6));
						mController.NoticeFromPlayer_PlayingStatusChanged(playerID, Tools.BytesArrayCopy(para, 6, para.length));
					} else {
						Misc.d(TAG, "PlayingStatusNotice : IController is null.");
					}
				}
				break;
			}
			case PlayerGroupSettingsFailsRes: {
				int status = LittleEndianUtils.bytesToUbyte(para, 0);
				break;
			}
			case PlayerGroupSettingsRes: {
				if (para.length < 2) {
					Misc.d("PlayerGroupSettingsRes", "PlayerGroupSettingsRes: 回应报文错误,长度不对.");
					break;
				}

				int status = LittleEndianUtils.bytesToUbyte(para, 0);
				int gpID = LittleEndianUtils.bytesToUbyte(para, 1);
				if (mController != null) {
					mController.NoticeOfGroupCreateModify(dev, status, gpID);
				}

				break;
			}
			case PlayerGroupInqireRes: {
				// Body: group id, mode flags, name size, the name, then 6-byte player MACs.
				if (para.length < 3) {
					Misc.d(TAG, "PlayerGroupInqireRes: 回应报文错误,长度不对.");
					break;
				}

				int index = 0;
				short gpId = (short) LittleEndianUtils.bytesToUbyte(new byte[] { para[index++] });
				short modFlags = (short) LittleEndianUtils.bytesToUbyte(new byte[] { para[index++] });
				short nameSize = (short) LittleEndianUtils.bytesToUbyte(new byte[] { para[index++] });
				String name = null;
				try {
					// The name is taken from offset 3 up to nameSize + 3.
					name = new String(Tools.BytesArrayCopy(para, index, nameSize + 3), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				index = nameSize + 3;
				byte[] leftBuf = Tools.BytesArrayCopy(para, index, para.length);
				GroupMisc gpMisc = new GroupMisc(gpId, name, nameSize, modFlags);
				// Player ids are added only when the remainder is a non-empty multiple of 6; for
				// example name size 4 with a 19-byte body leaves 12 bytes, so MACs are read at 7
				// and 13.
				if (leftBuf.length != 0 && leftBuf.length % 6 == 0) {
					for (; index < para.length; index += 6) {
						gpMisc.addPlayerId(Tools.dealWithMacAddress(Tools.BytesArrayCopy(para, index, index + 6)));
					}
				}
				if (mController != null) {
					mController.NoticeOfGroupInquire(dev, gpMisc);
				}
				break;
			}

			case PlayerGroupDeleteRes: {
				if (para.length >= 1) {
					int status = LittleEndianUtils.bytesToUbyte(para, 0);
					if (mController != null) {
						mController.NoticeOfGroupDelete(status);
					}
				}
				break;
			}
			case PlayerGroupEditRes: {
				Misc.d("PlayerGroupEditRes", "PlayerGroupEditRes:" + Tools.Byte2HexString(para, 0, para.length));
				if (para.length < 4) {
					Misc.d("PlayerGroupEditRes", "PlayerGroupEditRes: 回应报文错误,长度不对.");
					break;
				}

				int status = LittleEndianUtils.bytesToUbyte(para, 0);
				int gpID = LittleEndianUtils.bytesToUbyte(para, 1);
				int modeFlag = LittleEndianUtils.bytesToUshort(para, 2);

				break;
			}
			case PlayerPlayingTaskChangedNotice: {
				if (para.length < 7) {
					Log.v(TAG, "PropertyInquireRes: 回应报文错误,长度不对.At least need 7");
					break;
				}

				String playerId = Tools.dealWithMacAddress(Tools.BytesArrayCopy(para, 0, 6));
				int gpId = LittleEndianUtils.bytesToUbyte(para, 6);

				break;
			}

			/**
			 * timer change notice from device
			 */
			case TimerChangedNotice: {
				// Body: 6-byte player MAC, group id, timer id, action, then an optional 2-byte
				// mark (-1 when absent) and an optional trailing buffer (null when absent).
				if (para.length < 9) {
					Misc.d(TAG, "TimerChangedNotice: 回应报文错误,长度不对. Need 9 bytes");
					break;
				}
				int index = 0;
				String playerID = Tools.dealWithMacAddress(Tools.BytesArrayCopy(para, index, index += 6));
				int gpId = LittleEndianUtils.bytesToUbyte(para, index);
				index++;
				int timerID = LittleEndianUtils.bytesToUbyte(para, index);
				index++;
				int action = LittleEndianUtils.bytesToUbyte(para, index);
				index++;
				int mark = -1;
				if (index < para.length) {
					mark = LittleEndianUtils.bytesToUshort(para, index);
					index += 2;
				}

				byte[] otherBuffer = null;
				if (index < para.length) {
					otherBuffer = Tools.BytesArrayCopy(para, index, para.length);
				}

				if (mController != null) {
					mController.NoticeFromPlayer_TimerChanged(playerID, gpId, timerID, action, mark, otherBuffer);
				}
				break;
			}

			/**
			 * device query property response
			 */
			case PropertyInquireRes: {
				// The body is a list of key-length-value entries: a 1-byte key, a 2-byte length
				// and the value. For example 01 02 00 AA BB is key 1 with value AA BB.
				if (para.length < 3) {
					Misc.d(TAG, "PropertyInquireRes: 回应报文错误,长度不对.At least need 3");
					break;
				}

				int index = 0;
				while (index < para.length) {
					int index1 = index;
					int propKey = -1;
					int propLength = -1;
					try {
						propKey = LittleEndianUtils.bytesToUbyte(para, index1++);

						propLength = LittleEndianUtils.bytesToUshort(para, index1);
						index = (index1 + 2);
						// Zero-length entries are skipped; index has already moved past their
						// 3-byte header.
						if (propLength == 0) {
							continue;
						}
					} catch (Exception e) {
						index = index1;
						continue;
					}

					try {
						if (mController != null) {
							Log.e(TAG, "propKey = " + propKey);
							// Each entry is passed to the controller separately, together with its
							// key.
							mController.NoticeOfPropertyInquire(dev, propKey, Tools.BytesArrayCopy(para, index, index + propLength));
						}
						index += propLength;

					} catch (Exception e) {

					}
				}
				break;
			}
			/**
			 * device property change notice
			 */
			case PropertyChangeNotice: {
				// Same entry format as PropertyInquireRes, passed to the same callback, but
				// parsing stops at the first zero-length entry.
				if (para.length < 3) {
					Misc.d(TAG, "PropertyChangeNotice: 回应报文错误,长度不对.At least need 3");
					break;
				}

				int index = 0;
				int propKey, propLength;

				// When otherinfo resolved nothing, the Player registered at the sender IP is used.
				if (dev == null && ip != null) {
					dev = DeviceManager.getDeviceByIp(ip, DeviceType.Player);
				}
				while (index < para.length) {
					int index1 = index;
					propKey = LittleEndianUtils.bytesToUbyte(para, index1++);
					propLength = LittleEndianUtils.bytesToUshort(para, index1);
					if (propLength == 0) {
						break;
					}

					index = (index1 + 2);

					if (mController != null) {
						mController.NoticeOfPropertyInquire(dev, propKey, Tools.BytesArrayCopy(para, index, index + propLength));
					}
					index += propLength;
				}
				break;
			}
			case PlayerActivatedStatusNotice: {
				int index = 0;
				int authState = LittleEndianUtils.bytesToUbyte(para, index);
				index++;
				// The state byte sets two flags: 0 both verified, 1 only the password, 2 only the
				// serial number, 3 neither; any other value leaves the device unchanged.
				switch (authState) {
				case 0:
					if (dev != null) {
						dev.setPasswdVerified(true);
						dev.setSnVerifiedStatus(true);
					}
					break;
				case 1:
					if (dev != null) {
						dev.setPasswdVerified(true);
						dev.setSnVerifiedStatus(false);
					}
					break;
				case 2:
					if (dev != null) {
						dev.setPasswdVerified(false);
						dev.setSnVerifiedStatus(true);
					}
					break;
				case 3:
					if (dev != null) {
						dev.setPasswdVerified(false);
						dev.setSnVerifiedStatus(false);
					}
					break;
				default:
					break;
				}

				// skip 16 bytes that are not used here
				index += 16;

				ArrayList<Integer> funcTypeAry = new ArrayList<Integer>();
				// Every remaining nonzero byte is recorded as a function type; an empty list
				// leaves the device's previous list in place.
				for (; index < para.length; index++) {
					int funcType = LittleEndianUtils.bytesToUbyte(para, index);
					if (funcType > 0) {
						funcTypeAry.add(funcType);
					}
				}
				if (!funcTypeAry.isEmpty() && dev != null) {
					dev.setFunPropBuffer(funcTypeAry);
				}
				break;
			}

			/**
			 * 录音开始通知报文解析
			 */
			case RecordDownloadStartotice: {
				// Same layout as in the other overload: a status byte, then a 4-byte song id.
				if (para.length < 5) {
					Misc.d(TAG, "PropertyInquireRes: 回应报文错误,长度不对.At least need 5");
					break;
				}
				int status = LittleEndianUtils.bytesToUbyte(para, 0);
				long songID = LittleEndianUtils.bytesToUint(para, 1);

				if (mController != null) {
					mController.NoticeOfRecordStart(dev, status, (int) songID);
				}
				break;
			}

			/**
			 * playing queue change notice
			 */
			case PlayerPlayQueueChangedNotice: {
				// Body: group id, 2-byte queue version, action byte, then a change buffer passed
				// on unparsed.
				if (para.length < 4) {
					Misc.d(TAG, "PlayerPlayQueueChangedNotice: 回应报文错误,长度不对 .At lest need 4 bytes ");
					break;
				}

				int index = 0;
				int gp_id = LittleEndianUtils.bytesToUbyte(para, index);
				int version = LittleEndianUtils.bytesToUshort(para, index += 1);
				int action = LittleEndianUtils.bytesToUbyte(para, index += 2);
				index += 1;

				if (mController != null) {
					mController.NoticeFromPlayer_PlayingQueueChanged(dev, gp_id, version, action, Tools.BytesArrayCopy(para, index, para.length));
				}
				break;
			}

			case MusicServerChangsNotice: {
				if (para.length < 6) {
					Misc.d(TAG, "MusicServerChangsNotice: 回应报文错误,长度不对.need 6 bytes ");
					break;
				}

				if (mController != null) {
					// The whole body is treated as the server's MAC address.
					mController.NoticeFromMusicServer(Tools.dealWithMacAddress(para));
				}
				break;
			}

			case DownloadJobMngResCmd: {
				Misc.d("download", "DownloadJobMngResCmd:" + Tools.Byte2HexString(para, 0, para.length));
				if (para.length < 12) {
					break;
				}

				// each job: 6 bytes mac, 4 bytes song id, 1 byte action, 1 byte result
				int jobSize = para.length / 12;

				int index = 0;
				for (int i = 0; i < jobSize; i++) {
					String playerID = Tools.dealWithMacAddress(Tools.BytesArrayCopy(para, index, index += 6));
					long songID = LittleEndianUtils.bytesToUint(para, index);
					index += 4;
					int opartion = LittleEndianUtils.bytesToUbyte(para, index);
					index++;
					int result = LittleEndianUtils.bytesToUbyte(para, index);
					index++;
					if (mController != null) {
						mController.NoticeOfSongFileDownloadMngRes(dev, playerID, songID, opartion, result);
					}
				}

				break;

			}

			case DownloadFileListInqResCmd: {
				Misc.d("download", "DownloadFileListInqResCmd:" + Tools.Byte2HexString(para, 0, para.length));
				if (para.length < 12) {
					break;
				}
				// each job: 6 bytes mac, 4 bytes song id, 1 byte status, 1 byte rate
				int remainingJobSize = para.length / 12;
				int index = 0;
				for (; 0 < remainingJobSize--;) {

					String playerID = Tools.dealWithMacAddress(Tools.BytesArrayCopy(para, index, (index += 6)));
					long songID = LittleEndianUtils.bytesToUint(para, index);
					index += 4;
					int downloadStatus = LittleEndianUtils.bytesToUbyte(para, index);
					index += 1;
					int progressRate = LittleEndianUtils.bytesToUbyte(para, index);
					index += 1;

					if (mController != null) {
						mController.NoticeOfSongFileDownloadStatus(dev, playerID, songID, downloadStatus, progressRate);
					}
				}
				break;
			}

			default:
				break;
			}
		}
	}

	/**
	 * config a controller for Interface callback invocation
	 *
	 * @param controller
	 *            a object instance of implement IController
	 */
	public void setControllerInterface(IController controller) {
		// A null controller is logged and ignored, so the previous controller stays in place.
		if (controller == null) {
			Misc.d(TAG, "setControllerInterface(IController),controller is null");
		} else {
			mController = controller;
		}
	}

	public IController getControllerInterface() {
		return mController;
	}

	public boolean isUdpReceiveThreadRunning() {
		return isUdpReceiveThreadRunning;
	}

	public boolean isRUdpReceiveThreadRunning() {
		return isRudpReceiveThreadRunning;
	}

	public void waitForReadCmdChannelResponse(Device dev, DeviceType serviceType, Object... otherinfo) {
		if (dev == null) {
			Misc.d(TAG, "waitForReadCmdChannelResponse: dev is  " + dev);
		} else {
			Misc.d(serviceType + dev.getDeviceIp(), "waitForReadCmdChannelRespons: Socket:" + dev.getCmdChannel());
			CmdChannelReadTask task = dev.getCmdChannelReadTask();
			// At most one read task runs per device; a finished or never-started task is replaced.
			if (task != null && task.isAlive()) {
				Misc.d(serviceType + dev.getDeviceIp(), "waitForReadCmdChannelResponse:The Device(" + dev.getDeviceStampString() + ") Cmd Channel read Thread already running. ");
			} else {
				CmdChannelReadTask newTask = new CmdChannelReadTask(this, null, dev, serviceType, otherinfo);
				if (musicSourceMngThreadBool == null) {
					initTcpReadThreadFactory();
				}
				// Called just before execute, so the value is set before the pool creates any
				// thread for this task.
				HbmsThreadFactory.setCurrentDevice(dev);
				musicSourceMngThreadBool.execute(newTask);
				// Stored on the device so that the next call can see whether its reader is still
				// alive.
				dev.setCmdChannelReadTask(newTask);
			}
		}
	}

	private class UdpMulticastReceiveTask implements Runnable {
		/**
		 * Holds the unparsed tail that parseProtocol returned for the latest datagram.
		 */
		byte[] lastRemainingProtText = null;

		@Override
		public void run() {
			Thread.currentThread().setName("UdpMulticastReceiveTask");
			byte[] buf = null;

			DatagramPacket data = null;
			try {
				String ipp = null;
				if (Thread.interrupted()) {
					isUdpReceiveThreadRunning = false;
					return;
				}

				// bind the broadcast port, moving on to the next one while it is taken
				while (true) {
					try {
						// Binds to the address from the system property hbms.local.address, or to
						// the wildcard address, and moves up 2 ports whenever the port is taken:
						// for example 4998 taken means 5000 is tried next. It gives up once the
						// port passes 65535.
						if (mBroadcastPort > 65535) {
							return;
						} else {
							MsSock = new DatagramSocket(new java.net.InetSocketAddress(System.getProperty("hbms.local.address", "0.0.0.0"), mBroadcastPort));
						}
					} catch (BindException e) {
						mBroadcastPort += 2;
						continue;
					}
					if (!mUdpRevThreadQuitFlags) {
						Misc.i("UDP", "Thread " + Thread.currentThread().getName() + " will quit.");
						isUdpReceiveThreadRunning = false;
						mUdpRevThreadQuitFlags = false;
					}
					// Datagrams longer than 1024 bytes are truncated by DatagramSocket.receive.
					buf = new byte[1024];
					data = new DatagramPacket(buf, buf.length);
					while (mUdpRevThreadQuitFlags) {
						isUdpReceiveThreadRunning = true;
						// setData resets the packet length to the whole buffer; otherwise each
						// receive would be limited to the size of the previous datagram.
						data.setData(buf);
						MsSock.receive(data);

						ipp = data.getAddress().getHostAddress();
						// a packet from a known player lowers its lose count
						for (int ij = 0; ij < DeviceManager.mDeviceContainer.size(); ij++) {
							if (ipp.equals(DeviceManager.mDeviceContainer.get(ij).getDeviceIp())) {
								Device dev_m = DeviceManager.getDeviceByIp(ipp, DeviceType.Player);
								if (dev_m != null) {
									dev_m.decreacePlayerLoseCount();
								}
							}
						}
						// Only the bytes actually received are parsed; the sender IP becomes
						// otherinfo[0] for parseCommand.
						byte[] buf2 = Tools.BytesArrayCopy(buf, 0, data.getLength());
						try {
							lastRemainingProtText = parseProtocol(buf2, ipp);
						} catch (Exception e) {
							Misc.e(TAG, e.toString(), e);
						}
					}
					return;
				}

			} catch (UnknownHostException e) {
				Misc.e("UDP", e.toString(), e);
				mUdpRevThreadQuitFlags = false;
				isUdpReceiveThreadRunning = false;
			} catch (IOException e) {
				Misc.d("UDP", e.toString(), e);
				mUdpRevThreadQuitFlags = false;
				isUdpReceiveThreadRunning = false;
			} catch (Exception e) {
				Misc.e("UDP", e.toString(), e);
				mUdpRevThreadQuitFlags = false;
				isUdpReceiveThreadRunning = false;
			} finally {
				// Closing here frees the port when the loop ends or fails.
				if (MsSock != null)
					MsSock.close();
			}
		}

	}

	/**
	 * Receives RUDP data packages from the players.
	 */
	private class RudpReadTask implements Runnable {

		@Override
		public void run() {
			// Binds the RUDP port, moving up 3 ports after each failure, for example 7001 then
			// 7004, and stops after the fifth failure. After that udpSocket stays null and the
			// first receive throws, which the catch below turns into a stopped task.
			Thread.currentThread().setName("RudpReadTask");
			int currentRevCount = 0;
			byte[] buf = null;
			DatagramPacket data = null;
			if (Thread.currentThread().isInterrupted()) {
				isRudpReceiveThreadRunning = false;
				return;
			}
			// bind the RUDP port, trying up to 5 ports
			while (true) {
				try {
					udpSocket = new DatagramSocket(new java.net.InetSocketAddress(System.getProperty("hbms.local.address", "0.0.0.0"), UDPPORT));
					break;
				} catch (SocketException e) {
					UDPPORT += 3;
					currentRevCount++;
					if (currentRevCount == 5) {
						Misc.d(TAG, e.toString(), e);
						break;
					}
					continue;
				}
			}
			if (!mRudpRevThreadQuitFlags) {
				Misc.i("RUDP", "Thread " + Thread.currentThread().getName() + " will quit.");
				isRudpReceiveThreadRunning = false;
				mRudpRevThreadQuitFlags = false;
			}

			try {
				// RUDP datagrams are read into 5 KB, so they can be much larger than broadcast
				// datagrams.
				buf = new byte[5 * 1024];
				data = new DatagramPacket(buf, buf.length);

				while (mRudpRevThreadQuitFlags) {
					Misc.d("RUDP", Thread.currentThread().getName() + ": Waiting for Rudp  data Receiving ...");
					isRudpReceiveThreadRunning = true;
					// A new packet for each datagram starts every receive with the full buffer
					// length.
					data = new DatagramPacket(buf, buf.length);

					udpSocket.receive(data);
					String ip = data.getAddress().getHostAddress();
					ByteBuffer buffer = ByteBuffer.wrap(data.getData(), 0, data.getLength());
					try {
						// Datagrams from IPs without an initRudpBuffer entry get a null state and
						// are ignored; the source port is passed along so that reassembly acks go
						// back to the sender's port.
						decodeDataPackage(HbmsProtocolService.this.buffer.get(ip), buffer, data.getPort());
					} catch (Exception e) {
						Misc.d("RUDP", e.toString(), e);
					}
				}
			} catch (IOException e) {
				Misc.d("RUDP", e.toString());
				mRudpRevThreadQuitFlags = false;
				isRudpReceiveThreadRunning = false;
			} catch (Exception e) {
				Misc.d("RUDP", e.toString());
				mRudpRevThreadQuitFlags = false;
				isRudpReceiveThreadRunning = false;
			} finally {
				try {
					// Nulling the socket makes SendUdp fall back to a new socket while no receiver
					// is bound.
					if (udpSocket != null) {
						udpSocket.close();
						udpSocket = null;
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Creates state only when the IP has none, so calling again keeps the sequence counter and the
	 * queues; the player's UDP command port is where the timers send acks and resends.
	 */
	public void initRudpBuffer(Device player) {
		if (player != null) {
			DeviceRudpBufferMisc miscBuffer = buffer.get(player.getDeviceIp());
			if (miscBuffer == null) {
				miscBuffer = new DeviceRudpBufferMisc(player.getDeviceIp(), new Hashtable<Long, DataPackage>(), new Hashtable<Long, DataPackage>(), new byte[1024 * 10], player.getUdpCmdPort());
				buffer.put(player.getDeviceIp(), miscBuffer);
			}

		}

	}

	/**
	 * Removing the entry also drops that device's pending resends and any unfinished reassembly.
	 */
	public void freeRudpBuffer(String ip) {
		if (ip != null && !TextUtils.isEmpty(ip)) {
			buffer.remove(ip);
		}
	}

	/**
	 * Per-device RUDP state: sendQueue holds outgoing data frames until acked or abandoned,
	 * rcvQueue holds incoming frames until acked or reassembled, and mSequence is the next
	 * outgoing sequence number.
	 */
	private class DeviceRudpBufferMisc {
		String ip;
		Hashtable<Long, DataPackage> sendQueue;
		Hashtable<Long, DataPackage> rcvQueue;
		long mSequence = 0;
		private int playerServicePort = 0;

		public DeviceRudpBufferMisc(String ip, Hashtable<Long, DataPackage> snd, Hashtable<Long, DataPackage> rcv, byte[] rcvBuffer, int port) {
			this.ip = ip;
			this.sendQueue = snd;
			this.rcvQueue = rcv;
			this.playerServicePort = port;
		}

		public int getRudpDataPort() {
			return playerServicePort;
		}

		/**
		 * The parts of a split package have consecutive sequence numbers, so a part with sequence
		 * s and frame index f out of n means the package spans s - f up to s - f + n - 1. For
		 * example s 105, f 2, n 4 checks 103 to 105 and then 106. Negative arguments give false.
		 */
		public boolean isAllSplitedDatapackReceived(long curDataPackSequence, int curFrameIndex, int splitePackageLength) {
			if (curDataPackSequence >= 0 && curFrameIndex >= 0 && splitePackageLength >= 0) {
				synchronized (rcvQueue) {

					for (long i = curDataPackSequence - curFrameIndex; i <= curDataPackSequence; i++) {
						if (rcvQueue.get(i) == null) {
							return false;
						}
					}

					for (long i = curDataPackSequence + 1; i <= ((splitePackageLength - 1) - curFrameIndex + curDataPackSequence); i++) {
						if (rcvQueue.get(i) == null) {
							return false;
						}
					}
				}
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * One RUDP frame, kept with its header. For outgoing frames isAcked means the peer
	 * acknowledged it; for incoming frames it and isAckSend are set once this side has sent the
	 * ack.
	 */
	private class DataPackage {
		private long sequence;
		private byte[] data;
		private int target_port = 6000;
		private boolean isAcked = false;
		private long dataSendTime;
		private long dataReceiveTime;
		private boolean isAckSend = false;
		private int resendCount = 0;
		private boolean isSplitePackage = false;

		public DataPackage(byte[] data, int target_port, long sequence) {
			this.data = data;
			this.target_port = target_port;
			this.sequence = sequence;
		}

		/**
		 * @return whether this data package is one part of a split package;
		 *         such parts are kept in the received buffer until merged.
		 */
		public boolean isSplitePackage() {
			return isSplitePackage;
		}

		public void setSplitePackageMark(boolean mark) {
			isSplitePackage = mark;
		}

		public synchronized void increaseResendCount() {
			resendCount++;
		}

		public int getResendCount() {
			return resendCount;
		}

		public boolean isAckSend() {
			return isAckSend;
		}

		public void setAckSend(boolean ack) {
			isAckSend = ack;
		}

		/**
		 * Used while reassembling a split package to join the payloads without their headers.
		 */
		public byte[] getRudpData() {
			// [0]--帧标记
			// [2-3]--分包总数
			// [4-7]--序列号
			// [8-9]--当前分包序号
			// [10-11]--当前包长度
			// [12-]--数据
			return data != null ? Tools.BytesArrayCopy(data, 12, data.length) : null;
		}

		public byte[] getRudpPackage() {
			return data;
		}

		public void setSequence(long sequence) {
			this.sequence = sequence;
		}

		public long getSequence() {
			return sequence;
		}

		public boolean isAcked() {
			return isAcked;
		}

		public void setAcked(boolean isAcked) {
			this.isAcked = isAcked;
		}

		public void setDataSendTime(long sendTime) {
			dataSendTime = sendTime;
		}

		public long getDataSendTime() {
			return dataSendTime;
		}

		public void setDataReceiveTime(long rcvTime) {
			dataReceiveTime = rcvTime;
		}

		public long getDataReceiveTime() {
			return dataReceiveTime;
		}

		@Override
		public String toString() {
			return "acksend=" + isAcked + Arrays.toString(getRudpPackage());
		}

	}

	/**
	 * Splits the first count bytes of buffer into segments of at most 500 bytes, each with its own
	 * consecutive sequence number. Data frames get a 12-byte header and go into sendQueue for
	 * resending; notify frames (isNonAckCmd) get a 4-byte header and are never resent. Does
	 * nothing unless initRudpBuffer ran for ip.
	 */
	public void SendHbmsRudpPack(byte[] buffer, int offset, int count, String ip, int port, boolean isNonAckCmd) {
		Log.v("dev_log", "SendHbmsRudpPack count=" + count);
		if (buffer == null || buffer.length == 0) {
			return;
		}
		DeviceRudpBufferMisc devMisc = this.buffer.get(ip);
		if (devMisc == null) {
			Misc.d("RUDP", "SendHbmsRudpPack(),ip=" + ip + ",related buffer is null");
			return;
		}

		boolean splitMode = false;

		int splitModeTotalPackageNumber = 1;
		int currentFrameIndex = 0;
		int tcp_packageHeadLength = 12;
		int tcp_nonAckPackageHeadLength = 4;
		if (count > SINGLECAST_PACK_LENTH) {
			// Rounds up: 1200 bytes give 2 full segments plus one of 200, so 3 frames with indices
			// 0, 1 and 2.
			splitModeTotalPackageNumber = count / SINGLECAST_PACK_LENTH + (count % SINGLECAST_PACK_LENTH > 0 ? 1 : 0);
			splitMode = true;
		}

		int index = 0;
		while (index < count) {
			boolean isEnd = false;
			// The segment holding the last bytes gets the remaining length; every other segment
			// gets a full 500.
			if (count <= index + SINGLECAST_PACK_LENTH) {
				isEnd = true;
			}
			int segmentLenth = (isEnd ? count - index : SINGLECAST_PACK_LENTH);
			DataPackage dataPack;
			if (isNonAckCmd) {
				byte[] packbuffer = new byte[segmentLenth + tcp_nonAckPackageHeadLength];

				/**
				 * [0]--NOTIFY_FRAME_MARK [2-3]--长度 [4-]--数据
				 */

				int index2 = 0;
				LittleEndianUtils.ubyteToBytes(NOTIFY_FRAME_MARK, packbuffer, index2);
				index2 += 2;
				// An unsplit frame records count; a split one records this segment's own length.
				LittleEndianUtils.ushortToBytes(splitMode ? isEnd ? count - index : SINGLECAST_PACK_LENTH : count, packbuffer, index2);
				index2 += 2;

				for (int j = 0; j < segmentLenth;) {
					packbuffer[j + tcp_nonAckPackageHeadLength] = buffer[index++];
					j++;
				}

				dataPack = new DataPackage(packbuffer, port, devMisc.mSequence);
				dataPack.setDataSendTime(System.currentTimeMillis());
			} else {
				byte[] packbuffer = new byte[segmentLenth + tcp_packageHeadLength];

				/**
				 * [0]--DATA_FRAME_MARK [2-3]--分包总数 [4-7]--序列号 [8-9]--当前分包序号 [10-11]--当前包长度 [12-]--数据
				 */

				int index1 = 0;
				LittleEndianUtils.ubyteToBytes(DATA_FRAME_MARK, packbuffer, index1);
				index1 += 2;
				LittleEndianUtils.ushortToBytes(splitMode ? splitModeTotalPackageNumber : 1, packbuffer, index1);
				index1 += 2;
				LittleEndianUtils.uintToBytes(devMisc.mSequence, packbuffer, index1);
				index1 += 4;
				LittleEndianUtils.ushortToBytes(currentFrameIndex, packbuffer, index1);
				index1 += 2;
				LittleEndianUtils.ushortToBytes(splitMode ? isEnd ? count - index : SINGLECAST_PACK_LENTH : count, packbuffer, index1);
				index1 += 2;

				for (int j = 0; j < segmentLenth;) {
					packbuffer[j + tcp_packageHeadLength] = buffer[index++];
					j++;
				}

				dataPack = new DataPackage(packbuffer, port, devMisc.mSequence);
				dataPack.setDataSendTime(System.currentTimeMillis());

				// push data into send queue
				devMisc.sendQueue.put(devMisc.mSequence, dataPack);
			}

			Log.v("RUDP", "SendHbmsRudpPack  seq =" + Long.toHexString(devMisc.mSequence) + ",Ip=" + ip + "count=" + count);
			// Consecutive segments of one call get consecutive sequence numbers, which the
			// receiver's reassembly relies on.
			devMisc.mSequence = devMisc.mSequence == -268435457L ? 1 : devMisc.mSequence + 1;
			currentFrameIndex += 1;

			// Each segment is sent at once, with any pending acks for this device in the same
			// datagram.
			dispatchSendJob(devMisc, dataPack);
		}
	}

	/**
	 * A datagram may hold several frames back to back, for example an ack frame followed by a data
	 * frame, so frames are read until the buffer is used up. Every frame starts with a 1-byte mark
	 * and one unused byte; any other mark value advances just those two bytes.
	 */
	private void decodeDataPackage(DeviceRudpBufferMisc misc, ByteBuffer remaingBuffer, int port) {
		if (misc != null) {
			int lenth = remaingBuffer.remaining();
			byte[] data = new byte[lenth];
			remaingBuffer.get(data, 0, lenth);
			// Under 4 bytes there is no room for even a mark and a length.
			if (data.length < 4) {
				Misc.d("RUDP", "decodeDataPackage() data length error ,length = " + data.length);
				return;
			}

			int index = 0;
			while (index < data.length) {
				// frame mark followed by one unused byte
				int head = LittleEndianUtils.bytesToUbyte(data, index);
				index += 2;

				if (head == 0) {
					int totalFrame = LittleEndianUtils.bytesToUshort(data, index);
					index += 2;
					long data_sequence = LittleEndianUtils.bytesToUint(data, index);
					index += 4;
					int curFrameIndex = LittleEndianUtils.bytesToUshort(data, index);
					index += 2;
					int payload_length = LittleEndianUtils.bytesToUshort(data, index);
					index += 2;
					// A header that does not fit its declared sizes drops the rest of the
					// datagram, including any frames after it.
					if (totalFrame < 1 || curFrameIndex >= totalFrame || index + payload_length > data.length) {
						Misc.d("RUDP", "decodeDataPackage() frame header error, totalFrame = " + totalFrame + ", curFrameIndex = " + curFrameIndex + ", payload length = " + payload_length);
						return;
					}
					// The stored copy keeps its 12-byte header so that getRudpData can strip it
					// during reassembly.
					DataPackage dataPack = new DataPackage(Tools.BytesArrayCopy(data, index - 12, index + payload_length), port, data_sequence);
					dataPack.setDataReceiveTime(System.currentTimeMillis());

					synchronized (misc.rcvQueue) {
						// Stored even when it is parsed at once, so the ack timer sees it and acks
						// it; an unsplit frame is then removed by that timer.
						misc.rcvQueue.put(data_sequence, dataPack);
						if (totalFrame == 1) {
							dataPack.setSplitePackageMark(false);
							parseProtocol(Tools.BytesArrayCopy(data, index, index + payload_length), DeviceManager.getDeviceByIp(misc.ip, DeviceType.Player));

							// skip the package payload
							index += payload_length;
							continue;
						}

						// A split part stays in rcvQueue until the whole package is reassembled or
						// the ack timer drops it after 5 seconds.
						dataPack.setSplitePackageMark(true);
						/***
						 * check whether all package have received from
						 * device
						 */

						if (misc.isAllSplitedDatapackReceived(data_sequence, curFrameIndex, totalFrame)) {
							ArrayList<Long> needDelRcvPack = new ArrayList<Long>();

							// A TreeSet keeps the ack sequences unique and sorted.
							TreeSet<Long> needAuckedPack = new TreeSet<Long>();
							// split packages have continuous sequence numbers
							long i;
							byte[] mergeBuffer = new byte[0];
							// merge current data package
							boolean isMergeFailed = false;
							// The parts are joined in frame order: first those up to the current
							// frame, then those after it.
							for (i = (data_sequence - curFrameIndex); i <= data_sequence; i++) {
								DataPackage dataPac = misc.rcvQueue.get(i);
								needDelRcvPack.add(i);
								if (dataPac == null) {
									Misc.e(TAG, "merge received data package, the sequence number " + i + " not exist.");
									isMergeFailed = true;
									break;
								}
								mergeBuffer = Tools.mergeTwoBytesArrays(mergeBuffer, dataPac.getRudpData());
								if (!dataPac.isAcked) {
									needAuckedPack.add(i);
								}
							}
							// and merge last data packages

							for (i = (data_sequence + 1); i <= (((totalFrame - 1) - curFrameIndex) + data_sequence); i++) {
								DataPackage dataPac = misc.rcvQueue.get(i);
								needDelRcvPack.add(i);
								if (dataPac == null) {
									Misc.e(TAG, "merge received data package, the sequence number " + i + " not exist.");
									isMergeFailed = true;
									break;
								}
								mergeBuffer = Tools.mergeTwoBytesArrays(mergeBuffer, dataPac.getRudpData());
								dataPac.isAcked = false;
							}

							if (!isMergeFailed) {
								parseProtocol(mergeBuffer, DeviceManager.getDeviceByIp(misc.ip, DeviceType.Player));

								// send ack back
								byte[] ackBuffer = getAckDataAck(needAuckedPack);
								if (ackBuffer != null) {
									// The reassembly ack goes to this datagram's source port, not
									// to the port registered for the device.
									SendUdp(ackBuffer, misc.ip, port, false);
								}
								// Parts are removed only after a successful merge; otherwise they
								// wait for the ack timer's 5-second limit.
								for (Long seq : needDelRcvPack) {
									misc.rcvQueue.remove(seq);
								}
							}
						}
					}
					index += payload_length;
				} else if (head == 1) {
					int payload_length = LittleEndianUtils.bytesToUshort(data, index);
					index += 2;
					// Each ack is a 4-byte sequence number; payload length 8 means two acks. Min
					// with the bytes left keeps reads inside a truncated datagram.
					int ackCount = Math.min(payload_length, data.length - index) / 4;
					for (int i = 0; i < ackCount; i++) {
						long ack_seq = LittleEndianUtils.bytesToUint(data, index);
						index += 4;
						DataPackage dpack = (DataPackage) misc.sendQueue.get(ack_seq);
						if (dpack != null) {
							dpack.setAcked(true);
						}
						Misc.d("RUDP", misc.ip + "   ack_seq=" + Long.toHexString(ack_seq));
						// Removing the entry is what stops the resend timer from sending that
						// frame again.
						misc.sendQueue.remove(ack_seq);
					}
				} else if (head == 2) {

					int payload_length = LittleEndianUtils.bytesToUshort(data, index);
					index += 2;
					// Notify frames are skipped as a whole; their payload is not parsed.
					index += payload_length;
				}
			}
		}
	}

	private void StartRetransferTimer() {
		if (resendDataTimer == null) {
			resendDataTimer = new Timer();
		}
		if (resendDataTimerTask == null) {
			// Every 500 ms, each unacked frame in every sendQueue whose send time is over a second
			// old is resent to the device's registered port. The send time is never refreshed, so
			// such a frame is resent on up to three consecutive ticks and then dropped on the next
			// one.
			resendDataTimerTask = new TimerTask() {
				@Override
				public void run() {

					try {
						Set<String> allPlayerRudpMiscBuffer = buffer.keySet();
						for (String playerIP : allPlayerRudpMiscBuffer) {
							DeviceRudpBufferMisc playerRudpMisc = buffer.get(playerIP);
							if (playerRudpMisc != null) {
								synchronized (playerRudpMisc.sendQueue) {
									Set<Long> sendKeySet = playerRudpMisc.sendQueue.keySet();
									if (sendKeySet.isEmpty()) {
										continue;
									}

									ArrayList<Long> needDelArray = new ArrayList<Long>();
									for (long key : sendKeySet) {

										DataPackage sendData = playerRudpMisc.sendQueue.get(key);
										if (sendData == null) {
											continue;
										}
										long timeElapse = System.currentTimeMillis() - sendData.getDataSendTime();
										if (timeElapse > 1000) {

											int curResendCount = sendData.getResendCount();
											if (curResendCount < 3) {
												boolean sendMark = !sendData.isAcked();
												if (sendMark) {
													SendUdp(sendData.getRudpPackage(), playerIP, playerRudpMisc.getRudpDataPort(), true);
													sendData.increaseResendCount();
												}
											} else {
												needDelArray.add(key);
											}
										}
									}

									for (long key : needDelArray) {
										playerRudpMisc.sendQueue.remove(key);
									}
									needDelArray.clear();
								}

							}
						}

					} catch (Exception e) {
						Misc.e("resend", e.toString());
					}
				}
			};
		}
		if (resendDataTimer != null && resendDataTimerTask != null) {
			if (!isRetransferTimerScheduled) {
				resendDataTimer.schedule(resendDataTimerTask, 0, 500);
				isRetransferTimerScheduled = true;
			}
		}
	}

	private void StopRetransferTimer() {
		// A cancelled Timer cannot be reused, so both objects are discarded and the scheduled flag
		// is cleared for the next start.
		if (resendDataTimer != null) {
			resendDataTimer.cancel();
			resendDataTimer = null;
		}
		if (resendDataTimerTask != null) {
			resendDataTimerTask.cancel();
			resendDataTimerTask = null;
		}
		isRetransferTimerScheduled = false;
	}

	/**
	 * this timer sends the acks of received data packages every 50 ms
	 */
	private void StartSendRudpAckTimer() {
		// On each tick every device's unacked received frames are acked in one ack frame to the
		// registered port. Unsplit frames are then removed, and split parts stay for reassembly
		// unless they are older than 5 seconds.
		if (sendAckTimer == null) {
			sendAckTimer = new Timer();
		}
		if (sendAckTimerTask == null) {
			sendAckTimerTask = new TimerTask() {
				@Override
				public void run() {
					String[] allPlayerIP = null;
					try {
						Set<String> allPlayerBufferKey = buffer.keySet();
						allPlayerIP = allPlayerBufferKey.toArray(new String[0]);
						for (String ip : allPlayerIP) {
							DeviceRudpBufferMisc playerBufferMisc = buffer.get(ip);
							if (playerBufferMisc != null) {
								synchronized (playerBufferMisc.rcvQueue) {
									if (playerBufferMisc.rcvQueue.size() != 0) {
										Set<Long> needAckKeySet = new TreeSet<Long>();
										Set<Long> rcvDataKey = playerBufferMisc.rcvQueue.keySet();
										Set<Long> needRmvKeySet = new TreeSet<Long>();
										for (long key : rcvDataKey) {
											DataPackage dpack = playerBufferMisc.rcvQueue.get(key);
											if (dpack != null) {
												if (!dpack.isAckSend) {
													needAckKeySet.add(dpack.getSequence());
													dpack.setAckSend(true);
													dpack.setAcked(true);
												}
												// clean the awaiting buffer
												if (!dpack.isSplitePackage()) {
													needRmvKeySet.add(dpack.getSequence());
												}

												// drop split parts that waited too long
												long timeElapse = System.currentTimeMillis() - dpack.getDataReceiveTime();
												if (dpack.isSplitePackage() && timeElapse > 5 * 1000) {
													needRmvKeySet.add(dpack.getSequence());
												}
											}
										}

										byte[] ackBuffer = getAckDataAck(needAckKeySet);
										if (ackBuffer != null && ackBuffer.length != 0) {

											SendUdp(ackBuffer, ip, playerBufferMisc.getRudpDataPort(), false);
										}

										for (Long seq : needRmvKeySet) {
											playerBufferMisc.rcvQueue.remove(seq);
										}
									}
								}
							}
						}
					} catch (Exception e) {
						Misc.d("ack", e.toString());
					}
				}
			};
		}
		if (sendAckTimer != null && sendAckTimerTask != null) {
			if (!isRudpAckSendTimerScheduled) {
				sendAckTimer.schedule(sendAckTimerTask, 0, 50);
				isRudpAckSendTimerScheduled = true;
			}
		}
	}

	/**
	 * Builds one ack frame, or returns null for an empty or null set. For the set {7, 3} the frame
	 * is 12 bytes: the mark, a byte count of 8, then sequences 3 and 7.
	 */
	private byte[] getAckDataAck(Set<Long> keyList) {

		byte[] ackBuffer = null;
		if (keyList != null && !keyList.isEmpty()) {
			ackBuffer = new byte[4 + (keyList.size()) * 4];

			//			[0] = ACK_FRAME_MARK
			//			[2-3] = AckCount * 4(ack id is 4 byte)
			//			[4-] = ack sequence data
			int index = 0;
			LittleEndianUtils.ubyteToBytes(ACK_FRAME_MARK, ackBuffer, index);
			index += 2;
			LittleEndianUtils.ushortToBytes(keyList.size() * 4, ackBuffer, index);
			index += 2;
			ArrayList<Long> keyListSnd = new ArrayList<Long>(keyList);
			// The sequences are always written in ascending order, whatever order the set gives.
			Collections.sort(keyListSnd);
			for (Long key : keyListSnd) {
				LittleEndianUtils.uintToBytes(key, ackBuffer, index);
				index += 4;
			}
		}
		return ackBuffer;
	}

	/**
	 * Mirrors StopRetransferTimer: the next StartSendRudpAckTimer builds a new Timer and task.
	 */
	private void StopSendRudpAckTimer() {
		if (sendAckTimer != null) {
			sendAckTimer.cancel();
			sendAckTimer = null;
		}
		if (sendAckTimerTask != null) {
			sendAckTimerTask.cancel();
			sendAckTimerTask = null;
		}
		isRudpAckSendTimerScheduled = false;
	}

	/**
	 * 
	 * @param misc
	 * @param data
	 * @param port
	 * @return the offset behind the first data package, or -1 when misc or
	 *         data is missing or data is shorter than 12 bytes
	 */
	private int dealWithDataPackage(DeviceRudpBufferMisc misc, byte data[], int port) {
		if (misc != null && data != null) {
			int index = 0;
			boolean sendAck = false;

			if (data.length < 12) {
				Misc.d("RUDP", "receive data length less than 12");
				return -1;
			} else {
				synchronized (misc.rcvQueue) {

					long dsequence = LittleEndianUtils.bytesToUint(data, index);
					index += 4;
					int frameCount = LittleEndianUtils.bytesToUshort(data, index);
					index += 2;
					int curFrameIndex = LittleEndianUtils.bytesToUbyte(data, index);
					index += 2;
					int payload_length = LittleEndianUtils.bytesToUbyte(data, index);
					index += 4;
					DataPackage dataPack = new DataPackage(Tools.BytesArrayCopy(data, 0, payload_length + 12), port, dsequence);
					dataPack.setAckSend(sendAck);
					misc.rcvQueue.put(dsequence, dataPack);

					int dataPackageOffset = payload_length + 12;
					if (1 == frameCount) {
						dataPack.setSplitePackageMark(false);
						try {
							parseProtocol(Tools.BytesArrayCopy(data, dataPackageOffset, data.length), DeviceManager.getDeviceByIp(misc.ip, DeviceType.Player));
						} catch (Exception e) {
						}

					} else {

						dataPack.setSplitePackageMark(true);
						/**
						 * check whether all package have received from device
						 *
						 */
						if (misc.isAllSplitedDatapackReceived(dsequence, curFrameIndex, frameCount)) {
							ArrayList<Long> needDelRcvPack = new ArrayList<Long>();
							byte[] mergeBuffer = new byte[0];

							boolean isMergeFailed = false;

							long i;
							// merge current data package

							for (i = dsequence - curFrameIndex; i <= dsequence; i++) {
								DataPackage dataPac = misc.rcvQueue.get(i);
								needDelRcvPack.add(i);
								if (dataPac == null) {
									Misc.e(TAG, "merge received data package, the sequence number " + i + " not exist.");
									isMergeFailed = true;
									break;
								}
								mergeBuffer = Tools.mergeTwoBytesArrays(mergeBuffer, dataPac.getRudpData());
							}
							// and merge last data packages

							for (i = dsequence + 1; i <= ((frameCount - 1) - curFrameIndex + dsequence); i++) {
								DataPackage dataPac = misc.rcvQueue.get(i);
								needDelRcvPack.add(i);
								if (dataPac == null) {
									Misc.e(TAG, "merge received data package, the sequence number " + i + " not exist.");
									isMergeFailed = true;
									break;
								}
								mergeBuffer = Tools.mergeTwoBytesArrays(mergeBuffer, dataPac.getRudpData());
							}

							if (!isMergeFailed) {
								parseProtocol(mergeBuffer, DeviceManager.getDeviceByIp(misc.ip, DeviceType.Player));
								for (Long seq : needDelRcvPack) {
									misc.rcvQueue.remove(seq);
								}
							}

						}
					}
					return dataPackageOffset;
				}
			}
		} else {
			return -1;
		}
	}

	private void SendUdp(byte[] buffer, String ip, int port, boolean resend) {
		// Nothing is sent while DeviceManager.wifi_connected is false or without a target IP.
		if (DeviceManager.wifi_connected && buffer != null && ip != null && ip.length() != 0) {
			DatagramSocket ds;
			try {
				// Reusing the bound RUDP socket means the device sees this side's receive port as
				// the source; without it a new socket is opened on a system-chosen port.
				if (udpSocket != null) {
					ds = udpSocket;
				} else {
					ds = new DatagramSocket();
				}

				if (ds != null && !ds.isClosed()) {
					DatagramPacket dp = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(ip), port);
					ds.send(dp);
				}
			} catch (UnknownHostException e) {
				Misc.e(TAG, e.toString(), e);
			} catch (SocketException e) {
				Misc.e(TAG, e.toString(), e);
			} catch (IOException e) {
				Misc.e(TAG, e.toString(), e);
			} catch (Exception e) {
				Misc.e(TAG, e.toString(), e);
			}

		}

	}

	/**
	 * Sends the data package together with the acks of the received packages
	 * that are not acked yet.
	 */
	private void dispatchSendJob(DeviceRudpBufferMisc misc, DataPackage data) {
		// Sends the data frame in the same datagram as an ack for every received frame that has
		// not been acked yet, to the port given by the caller rather than the registered one.
		// Already acked unsplit frames are removed from rcvQueue along the way.
		if (misc != null && data != null) {

			// The keys are copied to an array first so that removing entries inside the loop does
			// not disturb the iteration.
			Set<Long> rcvDataKey = misc.rcvQueue.keySet();
			Long[] rcvKeyArray = rcvDataKey.toArray(new Long[0]);
			Set<Long> needAckKeySet = new TreeSet<Long>();
			for (int i = 0; i < rcvKeyArray.length && i <= rcvKeyArray.length; i++) {
				DataPackage dpack = misc.rcvQueue.get(rcvKeyArray[i]);
				if (dpack != null) {
					if (!dpack.isAckSend) {
						needAckKeySet.add(rcvKeyArray[i]);
						dpack.setAckSend(true);
						dpack.setAcked(true);
					} else {
						// clean the awaiting buffer
						if (!dpack.isSplitePackage) {
							misc.rcvQueue.remove(rcvKeyArray[i]);
						}
					}
				}
			}

			byte[] ackBuffer = getAckDataAck(needAckKeySet);

			SendUdp(Tools.mergeTwoBytesArrays(ackBuffer, data.getRudpPackage()), misc.ip, data.target_port, false);
		} else {
			return;
		}
	}
}
