/*
 * Runs one thread per device command channel. It reads TCP bytes, passes them to
 * HbmsProtocolService.parseProtocol, and keeps any unparsed tail to put in front of the next read.
 * Each read also updates the device's keep-alive flags. The loop ends on end of stream, an
 * exception or an interrupt. Every exit from the try then runs the same cleanup: it clears a
 * playing song sourced from this device, removes the device from DeviceManager, and notifies the
 * current activity handler about music server devices.
 */
package com.elsaDex.hbms.protocol;

import android.os.Handler;
import android.os.Message;

import com.elsaDex.hbms.ui.utils.PlayingStatus;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class CmdChannelReadTask extends Thread {
	
	private ProtocolCmd mProCmd;
	private final String TAG = "CmdChannelReadTask";
	private boolean isTaskRunning = false;
	private Socket mSock = null;
	private Device mDev;
	private DeviceType mServiceType ;
	private HbmsProtocolService mProtocolService;
	
	public CmdChannelReadTask(HbmsProtocolService propService , Handler mCurUIHandler , Device dev , DeviceType type,Object... otherinfo){
		if(propService==null&&mCurUIHandler==null&&dev==null&&type==null){
			throw new NullPointerException("On of the parameters is null ..");
		}
		mDev = dev;
		mServiceType = type;
		mProtocolService = propService;
	}
	
	/**
	 * The reading thread passes this command to every later parse, so the most recent one set goes
	 * with each following chunk.
	 */
	public void setCurrentProCmdForReadResponse(ProtocolCmd cmd){
		mProCmd = cmd;
	}

	@Override
	public void run() {
		
		setName(mDev.getDeviceIp()+":"+mServiceType);
		 mSock = mDev.getCmdChannel();
		// A closed or half-shut socket ends the task here, before the try, so the device is not
		// removed and no message is sent.
		if(mSock==null||!mSock.isConnected()||mSock.isClosed()||mSock.isInputShutdown()||mSock.isOutputShutdown()){
			Misc.d(mServiceType+mDev.getDeviceIp(), "CmdChannelReadTask Run: "+mDev.getDeviceStampString()+" socket command channle is invalid.");
			return;
		}
		byte[] lastTimeLeftBuffer = new byte[0];
		int totalCount = 0, curReadCount = 0;
		byte[] buffer = new byte[5120];
		BufferedInputStream bufferInStream = null;
		boolean bIsContinueRead = true;
		InputStream inputs = null;
		StringBuilder devTag = new StringBuilder();
		devTag.append(mServiceType);
		devTag.append(mDev.getDeviceIp());
		try {
			inputs = mSock.getInputStream();
			bufferInStream = new BufferedInputStream(inputs);
			while (bIsContinueRead) {
				// Interruption is only noticed between reads, and the finally block still runs
				// after this return.
				if (Thread.interrupted()) {

					Misc.i(mServiceType+ mDev.getDeviceIp(),
							this.getName() + " is interrupted .");
					isTaskRunning = false;
					return;
				}
				isTaskRunning = true;
				// The flag is cleared before the blocking read and set again only when the read
				// returns, so it reads false while the thread waits for data.
				mDev.setReceiveTcpKeepLiveRes(false);
				curReadCount = bufferInStream.read(buffer);
				totalCount += curReadCount;
				
				if (curReadCount != -1) {
					mDev.setReceiveTcpKeepLiveRes(true);
					// reset TCP keep live counter to 0 when received data from
					// remote device.
					mDev.setSendTcpKeepLivePackTimes(0);
				}
				if (curReadCount > 0) {
					byte[] curReceivedBytes = Tools.BytesArrayCopy(buffer, 0, curReadCount);

					// merge the last left string with current received string.
					byte[] completeProtocolStr = Tools.mergeTwoBytesArrays(lastTimeLeftBuffer, curReceivedBytes);
					// Whatever the parser returns is kept and merged in front of the next chunk.
					// For example, if it returns 30 bytes and the next read brings 70, the parser
					// sees 100 bytes.
					lastTimeLeftBuffer = mProtocolService.parseProtocol(completeProtocolStr, mDev, mServiceType,mProCmd);

					if (mDev.isCoordinatorDevice()) {
						// The raw hex dump is logged only for the coordinator device.
						Misc.i(devTag.toString(), Tools.Byte2HexString(buffer, 0, curReadCount));
					}
				} else if (curReadCount == -1) {
					// A result of -1 means the peer closed the stream. The loop stops and the
					// cleanup below runs.
					Misc.i(devTag.toString(), this.TAG
										+ mDev.getDeviceIp()
										+ "可能被远端关闭"
										+ mDev.getCmdChannel());
					bIsContinueRead = false;
				}

			}

		} catch (IOException ex) {
			Misc.w(devTag.toString(), ex.toString(), ex);
		} catch (Exception ex) {
			Misc.w(devTag.toString(), ex.toString(), ex);
		} finally {
			isTaskRunning = false;
			if (DeviceManager.curDevice != null) {
				PlayingStatus status = DeviceManager.curPlayingStatusMap.get(DeviceManager.curDevice);
				if (status != null) {
					Song curPlaying = status.curPlayingSong;
					// Matches the song's source ID against this device's ID, ignoring case, so
					// only a song served by the lost device is cleared.
					if (curPlaying != null
							&& curPlaying.getSongSourceID().equalsIgnoreCase(
									mDev.getDeviceId())) {
						status.curPlayingSong = null;
					}
				}
			}
			DeviceManager.removeDevice(mDev);
			Misc.d("TCPPULSE","Tcp read thread: Delete device "+mDev.getDeviceStampString());
			Handler hdl = mProtocolService.getCurrentActivityHandler();
			if(hdl!=null&&mDev.isMusicServerDevice())
			{
				// Sends message code 40 with the lost device as its object, and only for music
				// server devices.
				Message.obtain(hdl, 40,mDev).sendToTarget();
			}
			Misc.d("TCPPULSE","Tcp read thread:"+mDev.getDeviceStampString()+"lost,"+"Cur read count = "+curReadCount);
		}
	}
	
	/**
	 * if socket TASK is running,return true 
	 * else return false
	 */
	public boolean isTaskRunning(){
		// True only while the read loop is active. It is false before the first read and after any
		// exit.
		return isTaskRunning;
	}
	
	/**
	 * Get current TASK belong to which device.
	 */
	public Device getCurrentDevice(){
		return mDev;
	}
	
	public Socket getCommandChannelResource(){
		return mSock;
	}
}
