/*
 * Builds binary command frames as byte arrays for a device protocol, one static method per
 * command, with multi-byte fields written through LittleEndianUtils. Most frames start with a type
 * byte (0, 2, 6 or 7), then a ushort length counting everything after the first three bytes, then
 * a ushort command code and the payload. The MP3 ID3 and data transfers use a second layout:
 * marker bytes 0xAB 0xCD, a ushort length of everything after the first four bytes, a fixed ushort
 * 2, a subcode, and 4-byte handle, sequence and id fields. getPropertyBuffer builds
 * key/length/value lists that the music server declaration embeds, and
 * getDeclaredAndDisCoveryProtBuffer joins a declaration frame with a discovery frame. Apart from
 * the sequence counter, the methods keep no state; each returns a new array, or null when a
 * required input is missing.
 */
package com.elsaDex.hbms.protocol.utils;

import android.util.Log;

import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.utils.Tools;

import java.util.ArrayList;

/**
 * 协议工具类<br>
 * 
 * note: 要组装一条命令,需要组装命令的数据,内容<br>
 * 
 * 
 */
public class HbmsProtocolUtility {

	/**
	 * Hands out sequence numbers from a static counter shared by every caller, starting at 10:
	 * each call returns the current value and then increments it. When the counter has reached
	 * Integer.MAX_VALUE it is reset to 10, so after MAX_VALUE - 1 is returned the next call
	 * returns 10 again. Each value is logged before it is returned.
	 */
	public static int getSequenceValue() {
		if(mSequence<Integer.MAX_VALUE){
			Log.v("kmw", "kmw "+new Integer(mSequence).toString());
			return mSequence++;
		}else{
			mSequence = 10;
			return mSequence++;
		}
	}

	/**
	 * Next value getSequenceValue returns; being static, it is shared by the whole process.
	 */
	private static int mSequence = 10;

	// each entry: key (1 byte), value length (2 bytes), value
	public static byte[] getPropertyBuffer(int[] key, byte[][] propValue) {

		// Returns null unless both arrays are non-empty and of equal length, since each key pairs
		// with the value at the same index.
		if (key == null || key.length < 1 || propValue == null
				|| propValue.length < 1 || propValue.length != key.length) {

			return null;
		}

		// Each entry costs 3 fixed bytes (a key byte and a 2-byte length) plus its value; keys
		// {18, 19} with values of 7 and 1 bytes give 6 + 8 = 14.
		int totalLength = key.length + (key.length * 2);
		for (int i = 0; i < key.length; i++) {

			totalLength += propValue[i].length;

		}

		byte[] ret = new byte[totalLength];
		int index = 0;
		for (int i = 0; i < key.length; i++) {

			// The key gets one byte of room and the length two, so the index moves by 1, then 2,
			// then by the value size.
			LittleEndianUtils.ubyteToBytes(key[i], ret, index);
			index++;
			LittleEndianUtils.ushortToBytes(propValue[i].length, ret,
					index);
			index += 2;

			Tools.BytesArrayCopy(propValue[i], 0, propValue[i].length, ret,
					index);

			index += propValue[i].length;
		}

		return ret;
	}

	// ================== Music Server ================

	// user to declare it'service and port
	public static byte[] getMusicServerDeclaredPortCmd(int notifyport,
			int cmdPort, int cmdDataPort, String mMac, boolean isLocked) {
		// A null or empty MAC string yields null before anything else is built.
		if (mMac == null || mMac.length() == 0)
			return null;

		int index = 0;
		byte[] buf;

		byte[] macBuffer = Tools.dealWithMacAddress(mMac);

		// use property to tell player info
		byte[] lockProperty = getPropertyBuffer(
				new int[] { 18, 19 },
				new byte[][] {
						Tools.mergeTwoBytesArrays(
								(isLocked) ? new byte[] { (byte) 0x1 }
										: new byte[1], macBuffer),
						new byte[] { (byte) 1 } });
		// The 40 fixed bytes are the 5-byte header, the 6-byte MAC, a 15-byte port block (key,
		// length, four 3-byte entries) and a 14-byte device block. With a 6-byte MAC, property 18
		// holds the lock flag followed by the MAC (7 bytes) and property 19 holds one byte, so
		// lockProperty is 14 bytes and the frame is 54.
		int totalLength = lockProperty.length + 40;

		buf = new byte[totalLength];

		LittleEndianUtils.ubyteToBytes(0, buf, index);
		index++;

		// The length field covers everything after the type byte and the field itself, hence total
		// minus 3.
		LittleEndianUtils.ushortToBytes(totalLength - (1 + 2), buf,
				index);
		index += 2;

		// Code 258 is shared with getControllerPortDeclaredPortCmd and with the device response in
		// getDevDiscoveryAndItsResBytes.
		LittleEndianUtils.ushortToBytes(258, buf, index);
		index += 2;

		Tools.BytesArrayCopy(macBuffer, 0, macBuffer.length, buf, index);
		// The index always advances 6 here, so the layout depends on dealWithMacAddress returning
		// exactly six bytes.
		index += 6;

		// user to tell other notification port
		LittleEndianUtils.ubyteToBytes(2, buf, index);
		index++;
		// Block length 12 counts the four 3-byte entries that follow, each an id byte and a ushort
		// port.
		LittleEndianUtils.ushortToBytes(8 + 2 + 2, buf, index);
		index += 2;
		// notification port.
		LittleEndianUtils.ubyteToBytes(0, buf, index);
		index++;
		LittleEndianUtils.ushortToBytes(notifyport, buf, index);
		index += 2;
		// cmd port.
		LittleEndianUtils.ubyteToBytes(1, buf, index);
		index++;
		LittleEndianUtils.ushortToBytes(cmdPort, buf, index);
		index += 2;

		// data port.
		LittleEndianUtils.ubyteToBytes(2, buf, index);
		index++;
		LittleEndianUtils.ushortToBytes(cmdDataPort, buf, index);
		index += 2;

		// download port.
		LittleEndianUtils.ubyteToBytes(7, buf, index);
		index++;
		// Entry id 7 carries the same cmdDataPort value as the data port entry.
		LittleEndianUtils.ushortToBytes(cmdDataPort, buf, index);
		index += 2;

		// user to tell the information about the device.
		LittleEndianUtils.ushortToBytes(lockProperty.length + 12,
				buf, index);
		index += 2;
		// The ushort just written is the length of this device block after its own two bytes (1 +
		// 2 + 4 + 4 + 1 = 12) plus the property list. Sub-entry 13 has a 9-byte value: two zero
		// uints and the byte 1.
		LittleEndianUtils.ubyteToBytes(13, buf, index);
		index++;
		LittleEndianUtils.ushortToBytes(9, buf, index);
		index += 2;
		LittleEndianUtils.uintToBytes(0L, buf, index);
		index += 4;
		LittleEndianUtils.uintToBytes(0L, buf, index);
		index += 4;

		LittleEndianUtils.ubyteToBytes(1, buf, index);
		index++;

		// The property list goes last, so its variable size never moves the fixed offsets before
		// it.
		Tools.BytesArrayCopy(lockProperty, 0, lockProperty.length, buf, index);

		return buf;

	}

	// controller port notify.
	public static byte[] getControllerPortDeclaredPortCmd(int notifyport,
			String mMac) {
		// A null or empty MAC string yields null.
		if (mMac == null || mMac.length() == 0)
			return null;
		int index = 0;
		// 17 bytes: the 5-byte header, the 6-byte MAC, then one entry with key 16, length 3 and a
		// value made of id byte 0 and the notify port.
		int totalLength = 1 + 2 + 14;
		byte[] buf;

		buf = new byte[totalLength];

		LittleEndianUtils.ubyteToBytes(0, buf, index);
		index++;

		LittleEndianUtils.ushortToBytes(totalLength - (1 + 2), buf,
				index);
		index += 2;

		// user request command.
		LittleEndianUtils.ushortToBytes(258, buf, index);
		index += 2;

		// value
		// mac address.
		byte[] macBuffer = Tools.dealWithMacAddress(mMac);
		Tools.BytesArrayCopy(macBuffer, 0, macBuffer.length,//start,end,
				buf, index);//dist array,dist start index.
		index += 6;

		// user to tell notification port of controller
		LittleEndianUtils.ubyteToBytes(16, buf, index);
		index++;
		LittleEndianUtils.ushortToBytes(1 + 2, buf, index);
		index += 2;
		// value
		LittleEndianUtils.ubyteToBytes(0, buf, index);
		index++;
		// This write fills bytes 15 and 16, the end of the 17-byte buffer, so the index is not
		// advanced afterwards.
		LittleEndianUtils.ushortToBytes(notifyport, buf, index);

		return buf;
	}

	/**
	 * Sends two frames in one buffer: a declaration chosen by device type, followed by a 17-byte
	 * discovery frame. Only Controller and MusicServer are handled; any other type returns null.
	 */
	public static byte[] getDeclaredAndDisCoveryProtBuffer(String localMac,
			int notifyPort, int srcCmdPort, int srcDataPort,
			boolean srcisLocked, DeviceType deviceType) {

		// Discovery layout: type 0, length 14, code 257, a zero uint at 5, the notify port at 9
		// and the local MAC at 11.
		byte[] discoveryBuffer = new byte[1 + 2 + 2 + 4 + 2 + 6];

		discoveryBuffer[0] = 0;

		LittleEndianUtils.ushortToBytes(discoveryBuffer.length - 3,
				discoveryBuffer, 1);
		LittleEndianUtils.ushortToBytes(257, discoveryBuffer, 3);

		LittleEndianUtils.uintToBytes(0L, discoveryBuffer, 5);

		LittleEndianUtils.ushortToBytes(notifyPort, discoveryBuffer, 9);

		byte[] macBuffer = Tools.dealWithMacAddress(localMac);
		Tools.BytesArrayCopy(macBuffer, 0, macBuffer.length,
				discoveryBuffer, 11);

		byte[] proBuffer = null;
		if (deviceType == DeviceType.Controller) {

			// The declaration is passed to mergeTwoBytesArrays first and the discovery frame
			// second.
			byte[] controllerNotifyBuffer = HbmsProtocolUtility
					.getControllerPortDeclaredPortCmd(notifyPort, localMac);
			proBuffer = Tools.mergeTwoBytesArrays(controllerNotifyBuffer,
					discoveryBuffer);

		} else if (deviceType == DeviceType.MusicServer) {

			byte[] musicServerNotifyBuffer = HbmsProtocolUtility
					.getMusicServerDeclaredPortCmd(notifyPort, srcCmdPort,
							srcDataPort, localMac, srcisLocked);
			proBuffer = Tools.mergeTwoBytesArrays(
					musicServerNotifyBuffer,
					Tools.BytesArrayCopy(discoveryBuffer, 0,
							discoveryBuffer.length));
		}

		return proBuffer;
	}

	/**
	 * With disc true it builds an 11-byte discovery request and ignores dev. With disc false it
	 * wraps dev.getDeviceProtocolBytes() in a code-258 response. A false flag with a null device
	 * prints a message and returns null.
	 */
	public static byte[] getDevDiscoveryAndItsResBytes(boolean disc, Device dev) {

		byte[] ret = null;

		if (!disc && dev == null) {

			System.out.println("You must give a Device  object .");

		} else {

			if (disc) {

				// discovery dev.
				ret = new byte[1 + 2 + 2 + 4 + 2];

				// Request: type 0, length 8, code 257, a zero uint at 5 and a zero port at 9,
				// which matches the first 11 bytes of the discovery frame in
				// getDeclaredAndDisCoveryProtBuffer except for the port and the missing MAC.
				ret[0] = 0;
				LittleEndianUtils.ushortToBytes(ret.length - 3, ret, 1);

				LittleEndianUtils.ushortToBytes(257, ret, 3);

				LittleEndianUtils.uintToBytes(0L, ret, 5);

				LittleEndianUtils.ushortToBytes(0, ret, 9);

			} else {

				// return protocol itsres.
				ret = new byte[1 + 2 + 2 + dev.getDeviceProtocolBytes().length];

				ret[0] = 0;

				// the 4-byte length is partly overwritten by the command code
				LittleEndianUtils
						.uintToBytes(
								2 + dev.getDeviceProtocolBytes().length, ret,
								1);

				LittleEndianUtils.ushortToBytes(258, ret, 3);

				// getDeviceProtocolBytes is called for the buffer size, the length and the copy,
				// so it must report the same array length each time.
				Tools.BytesArrayCopy(dev.getDeviceProtocolBytes(), 0,
						dev.getDeviceProtocolBytes().length, ret, 5);
			}

		}

		return ret;
	}

	/**
	 * conn true builds a connect request (code 259) carrying authInfo. False builds the response
	 * (code 260): a status byte, authInfo, then the handle. A null authInfo prints a message and
	 * returns null in either case.
	 */
	public static byte[] getConnDevAndItsResBytes(boolean conn,
			byte[] authInfo, int handle, int status) {

		byte[] ret = null;

		if (authInfo == null) {

			System.out.println(" Your must supply  connecting authinfo.");

		} else {

			if (conn) {

				ret = new byte[1 + 2 + 2 + authInfo.length];

				ret[0] = 0;

				LittleEndianUtils.ushortToBytes(
						2 + authInfo.length, ret, 1);

				LittleEndianUtils.ushortToBytes(259, ret, 3);

				// This uses the class's own BytesArrayCopy, where the third argument is an end
				// index; with start 0 it equals the length.
				BytesArrayCopy(authInfo, 0, authInfo.length, ret, 5);

			} else {

				// The response size is 8 plus the auth bytes (header 5, status 1, handle 2); 16
				// auth bytes give 24 bytes and a length field of 21.
				ret = new byte[1 + 2 + 2 + 1 + authInfo.length + 2//HANDLE
				];

				ret[0] = 0;

				LittleEndianUtils.ushortToBytes(3 + 2
				// HANDLE.length
						+ authInfo.length, ret, 1);

				LittleEndianUtils.ushortToBytes(260, ret, 3);

				LittleEndianUtils.ubyteToBytes(status, ret, 5);

				Tools.BytesArrayCopy(authInfo, 0, authInfo.length,
						ret, 6);

				// The handle goes right after the variable auth data, at offset 6 +
				// authInfo.length.
				LittleEndianUtils.ushortToBytes(handle, ret, authInfo.length + 6);

			}
		}

		return ret;
	}

	/**
	 * Request (261) and response (262) share one 7-byte layout: type byte 2, length 4 and the
	 * handle at 5.
	 */
	public static byte[] getCmdChannelPersistCmd(boolean req, int handle) {

		byte[] ret = new byte[1 + 2 + 2 + 2];

		ret[0] = 2;

		LittleEndianUtils.ushortToBytes(2 + 2, ret, 1);

		if (req) {

			LittleEndianUtils.ushortToBytes(261, ret, 3);
		} else {

			LittleEndianUtils.ushortToBytes(262, ret, 3);
		}

		LittleEndianUtils.ushortToBytes(handle, ret, 5);
		return ret;
	}

	// -------------------------- play queue ----------------------------

	public static byte[] getPlayerQueueInq(int handle, int sequence, short gpID) {

		// This 10-byte header recurs in the queue, timer and search frames: type 6, length, code,
		// handle at 5, sequence at 7 and a group id byte at 9. The inquiry is that header alone
		// with code 769.
		byte[] ret = new byte[1 + 2 + 2 + 2 + 2 + 1];
		ret[0] = 6;
		LittleEndianUtils.ushortToBytes(7, ret, 1);
		LittleEndianUtils.ushortToBytes(769, ret, 3);
		LittleEndianUtils.ushortToBytes(handle, ret, 5);
		LittleEndianUtils.ushortToBytes(sequence, ret, 7);
		LittleEndianUtils.ubyteToBytes(gpID, ret, 9);
		return ret;
	}

	public static byte[] getPlayerQueueInqRes(int handle, int sequence,
			short gpID, SongQueueItem[] ss) {

		byte[] ret = null;
		if (ss == null) {
			return ret;
		}

		// Each item gets a fixed slot of SongQueueItem.getSongMiscLength() bytes; with two items
		// and an L-byte slot the frame is 2L + 10 bytes and the length field 2L + 7.
		ret = new byte[ss.length * SongQueueItem.getSongMiscLength() + 10];
		ret[0] = 6;
		LittleEndianUtils.ushortToBytes(
				ss.length * SongQueueItem.getSongMiscLength() + 7, ret, 1);
		LittleEndianUtils.ushortToBytes(770, ret, 3);
		LittleEndianUtils.ushortToBytes(handle, ret, 5);
		LittleEndianUtils.ushortToBytes(sequence, ret, 7);
		LittleEndianUtils.ubyteToBytes(gpID, ret, 9);
		int index = 10;
		for (int i = 0; i < ss.length; i++) {
			byte[] buf = ss[i].getSongQueueItemPropBuffer();
			Tools.BytesArrayCopy(buf, 0, buf.length, ret, index);
			// Stepping by the fixed slot instead of buf.length puts item i at 10 + i * L, however
			// many bytes the previous copy wrote.
			index += SongQueueItem.getSongMiscLength();
		}
		return ret;
	}

	// action 2: delete the songs at the given queue indexes
	public static byte[] getQueueItemDeleteCmd(int handle, int sequence,
			short gpID, int queueVerion, Integer[] songIndex) {

		byte[] ret = null;
		// A null or empty index list returns null.
		if (songIndex == null || songIndex.length == 0) {
			return ret;
		}

		// After the header come the queue version at 10, action byte 2 at 12, a ushort byte count
		// at 13, then one ushort per index from 15. Three indexes give 21 bytes and a length field
		// of 18.
		ret = new byte[songIndex.length * 2 + 15];
		int index = 0;
		ret[index] = 6;
		index++;
		LittleEndianUtils.ushortToBytes(songIndex.length * 2 + 12, ret, index);
		index += 2;
		LittleEndianUtils.ushortToBytes(771, ret, index);
		index += 2;
		LittleEndianUtils.ushortToBytes(handle, ret, index);
		index += 2;
		LittleEndianUtils.ushortToBytes(sequence, ret, index);
		index += 2;
		LittleEndianUtils.ubyteToBytes(gpID, ret, index);
		index++;
		LittleEndianUtils.ushortToBytes(queueVerion, ret, index);
		index += 2;
		LittleEndianUtils.ubyteToBytes(2, ret, index);
		index++;
		LittleEndianUtils.ushortToBytes(songIndex.length * 2, ret, index);
		index += 2;
		for (int i = 0; i < songIndex.length; i++) {
			// Each Integer is unboxed here, so a null element throws NullPointerException.
			LittleEndianUtils.ushortToBytes(songIndex[i], ret, index);
			index += 2;
		}
		return ret;
	}

	// action 4: swap two queue positions
	public static byte[] getQueueExchangeSeqCmd(int handle, int sequence,
			short gpID, int queueVerion, int fromIndex, int toIndex) {

		// Fixed 19 bytes: header, version at 10, action 4 at 12, a payload length of 4 at 13, then
		// the from and to positions at 15 and 17. Code 771 is shared with the delete and edit
		// frames, and the action byte tells them apart.
		byte[] ret = new byte[19];
		int index = 0;
		ret[index] = 6;
		index++;
		LittleEndianUtils.ushortToBytes(16, ret, index);
		index += 2;
		LittleEndianUtils.ushortToBytes(771, ret, index);
		index += 2;
		LittleEndianUtils.ushortToBytes(handle, ret, index);
		index += 2;
		LittleEndianUtils.ushortToBytes(sequence, ret, index);
		index += 2;
		LittleEndianUtils.ubyteToBytes(gpID, ret, index);
		index++;
		LittleEndianUtils.ushortToBytes(queueVerion, ret, index);
		index += 2;
		LittleEndianUtils.ubyteToBytes(4, ret, index);
		index++;
		LittleEndianUtils.ushortToBytes(4, ret, index);
		index += 2;
		LittleEndianUtils.ushortToBytes(fromIndex, ret, index);
		index += 2;
		LittleEndianUtils.ushortToBytes(toIndex, ret, index);
		return ret;
	}

	// action 0 appends the songs, action 1 inserts them at addToIndex
	public static byte[] getQueueEditCmdBuffer(int handle, int sequence,
			short gpID, int queueVersion, int action, int addToIndex,
			SongQueueItem[] songs) {

		// A null song array returns null. action must be 0 or 1; any other value leaves ret null,
		// and the write to ret[0] throws NullPointerException.
		if (songs == null) {
			return null;
		}

		byte[] ret = null;
		if (action == 0) {
			ret = new byte[songs.length * SongQueueItem.getSongMiscLength() + 15];
		} else if (action == 1) {
			// Action 1 needs two more bytes for the insert position. With 3 songs and an L-byte
			// slot, action 0 gives 3L + 15 bytes and action 1 gives 3L + 17.
			ret = new byte[songs.length * SongQueueItem.getSongMiscLength() + 17];
		}
		ret[0] = 6;
		if (action == 0) {
			LittleEndianUtils.ushortToBytes(
					songs.length * SongQueueItem.getSongMiscLength() + 12, ret, 1);
		} else if (action == 1) {
			LittleEndianUtils.ushortToBytes(
					songs.length * SongQueueItem.getSongMiscLength() + 14, ret, 1);
		}
		LittleEndianUtils.ushortToBytes(771, ret, 3);
		LittleEndianUtils.ushortToBytes(handle, ret, 5);
		LittleEndianUtils.ushortToBytes(sequence, ret, 7);
		LittleEndianUtils.ubyteToBytes(gpID, ret, 9);
		LittleEndianUtils.ushortToBytes(queueVersion, ret, 10);
		LittleEndianUtils.ubyteToBytes(action, ret, 12);
		int index = 13;
		if (action == 1) {
			// For action 1 the byte count at 13 includes the 2-byte position, which sits at 15, so
			// songs start at 17. For action 0 songs start at 15.
			LittleEndianUtils.ushortToBytes(
					songs.length * SongQueueItem.getSongMiscLength() + 2, ret, 13);
			index += 2;
			LittleEndianUtils.ushortToBytes(addToIndex, ret, index);
			index += 2;
		} else if (action == 0) {
			LittleEndianUtils.ushortToBytes(
					songs.length * SongQueueItem.getSongMiscLength(), ret, index);
			index += 2;
		}
		for (SongQueueItem s : songs) {
			// A null item stops the filling and returns the frame as built so far, with the
			// remaining slots left zero.
			if (s == null) {
				return ret;
			}
			byte[] buf = s.getSongQueueItemPropBuffer();
			Tools.BytesArrayCopy(buf, 0, buf.length, ret, index);
			index += SongQueueItem.getSongMiscLength();
		}
		return ret;
	}

	// -------------------------- timer ----------------------------------

	public static byte[] getTimerInquireReq(int handle, int sequence, short gpID) {

		// Timer inquiry is the bare 10-byte header with code 775.
		byte[] ret = new byte[1 + 2 + 2 + 2 + 2 + 1];
		ret[0] = 6;
		LittleEndianUtils.ushortToBytes(7, ret, 1);
		LittleEndianUtils.ushortToBytes(775, ret, 3);
		LittleEndianUtils.ushortToBytes(handle, ret, 5);
		LittleEndianUtils.ushortToBytes(sequence, ret, 7);
		LittleEndianUtils.ubyteToBytes(gpID, ret, 9);
		return ret;
	}

	public static byte[] getTimerCreateCmd(int handle, int seq, TimerMisc timer) {

		byte[] ret = null;
		if (timer == null) {
			return ret;
		}

		// The prop buffer length goes in a 4-byte field at 9 and the data from 13, so the frame is
		// length + 13 bytes with a length field of length + 10. These timer frames carry no group
		// id byte.
		byte[] timerMiscBuf = timer.getTimerPropBuffer();
		ret = new byte[timerMiscBuf.length + 13];
		ret[0] = 6;
		LittleEndianUtils.ushortToBytes(timerMiscBuf.length + 10, ret, 1);
		LittleEndianUtils.ushortToBytes(777, ret, 3);
		LittleEndianUtils.ushortToBytes(handle, ret, 5);
		LittleEndianUtils.ushortToBytes(seq, ret, 7);
		LittleEndianUtils.uintToBytes(timerMiscBuf.length, ret, 9);
		Tools.BytesArrayCopy(timerMiscBuf, 0, timerMiscBuf.length, ret, 13);
		return ret;
	}

	public static byte[] getTimerEnableDiableCmd(int handle, int seq,
			int action, int[] timerID) {

		byte[] ret = null;
		if (timerID == null || timerID.length == 0) {
			return ret;
		}

		// One byte per timer id follows the action byte at 9; three ids give 13 bytes and a length
		// field of 10.
		ret = new byte[timerID.length + 10];
		ret[0] = 6;
		LittleEndianUtils.ushortToBytes(timerID.length + 7, ret, 1);
		LittleEndianUtils.ushortToBytes(782, ret, 3);
		LittleEndianUtils.ushortToBytes(handle, ret, 5);
		LittleEndianUtils.ushortToBytes(seq, ret, 7);
		LittleEndianUtils.ubyteToBytes(action, ret, 9);
		int index = 10;
		for (int i = 0; i < timerID.length; i++) {
			LittleEndianUtils.ubyteToBytes(timerID[i], ret, index);
			index++;
		}
		return ret;
	}

	public static byte[] gettimerModyfyRequest(int handle, int seq,
			TimerMisc timer) {

		byte[] ret = null;
		if (timer == null) {
			return ret;
		}

		// Same layout as getTimerCreateCmd, with code 778 instead of 777.
		byte[] timerMiscBuf = timer.getTimerPropBuffer();
		ret = new byte[timerMiscBuf.length + 13];
		ret[0] = 6;
		LittleEndianUtils.ushortToBytes(timerMiscBuf.length + 10, ret, 1);
		LittleEndianUtils.ushortToBytes(778, ret, 3);
		LittleEndianUtils.ushortToBytes(handle, ret, 5);
		LittleEndianUtils.ushortToBytes(seq, ret, 7);
		LittleEndianUtils.uintToBytes(timerMiscBuf.length, ret, 9);
		Tools.BytesArrayCopy(timerMiscBuf, 0, timerMiscBuf.length, ret, 13);
		return ret;
	}

	public static byte[] gettimerDeleteCmd(int handle, int seq, short timerID) {

		// The timer id takes the byte slot at 9 that queue frames use for the group id.
		byte[] ret = new byte[1 + 2 + 2 + 2 + 2 + 1];
		ret[0] = 6;
		LittleEndianUtils.ushortToBytes(7, ret, 1);
		LittleEndianUtils.ushortToBytes(779, ret, 3);
		LittleEndianUtils.ushortToBytes(handle, ret, 5);
		LittleEndianUtils.ushortToBytes(seq, ret, 7);
		LittleEndianUtils.ubyteToBytes(timerID, ret, 9);
		return ret;
	}

	// -------------------------- mp3 ----------------------------------

	public static byte[] getMp3ListReq1(int handle, int sequence) {

		// Header only: type 6, length 6, code 540, handle and sequence.
		byte[] ret = new byte[1 + 2 + 2 + 2 + 2];
		ret[0] = 6;
		LittleEndianUtils.ushortToBytes(6, ret, 1);
		LittleEndianUtils.ushortToBytes(540, ret, 3);
		LittleEndianUtils.ushortToBytes(handle, ret, 5);
		LittleEndianUtils.ushortToBytes(sequence, ret, 7);
		return ret;
	}

	public static byte[] getMp3ListReqAndRes(boolean req, int handle,
			int sequence, long songTotal, long songOffset, long songId,
			byte[] songId3Data) {

		byte[] ret = null;

		// Only the response needs ID3 data; without it a message is printed and null returned.
		if (!req && songId3Data == null) {

			System.out.println("You  must supply the MP3 ID3V1 Data.");
			return ret;
		}
		if (req) {

			ret = new byte[1 + 2 + 2 + 2 + 2];
			ret[0] = 6;
			LittleEndianUtils.ushortToBytes(6, ret, 1);
			LittleEndianUtils.ushortToBytes(513, ret, 3);
			LittleEndianUtils.ushortToBytes(handle, ret, 5);
			LittleEndianUtils.ushortToBytes(sequence, ret, 7);

		} else {

			// The response starts with type 7 and puts its code at 5, leaving bytes 3 and 4 zero.
			// Then come handle at 7, sequence at 9, total at 11, offset at 15, song id at 19 and
			// the ID3 data from 23.
			ret = new byte[songId3Data.length + 23];
			ret[0] = 7;
			LittleEndianUtils.ushortToBytes(songId3Data.length + 18, ret, 1);
			LittleEndianUtils.ushortToBytes(514, ret, 5);
			LittleEndianUtils.ushortToBytes(handle, ret, 7);
			LittleEndianUtils.ushortToBytes(sequence, ret, 9);
			LittleEndianUtils.uintToBytes(songTotal, ret, 11);
			LittleEndianUtils.uintToBytes(songOffset, ret, 15);
			LittleEndianUtils.uintToBytes(songId, ret, 19);
			Tools.BytesArrayCopy(songId3Data, 0, songId3Data.length, ret, 23);
		}

		return ret;
	}

	/**
	 * Marker framing with subcode 3 for the request (20 bytes, length 16) and 4 for the response.
	 * Handle, sequence and id are 4-byte fields at 8, 12 and 16. A response with null data throws
	 * NullPointerException at data.length.
	 */
	public static byte[] getMp3ID3V1ReqAndRes(boolean req, long handle,
			long sequence, long id, byte[] data) {

		byte[] ret = null;

		if (req) {

			ret = new byte[1 + 1 + 2 + 2 + 2 + 4 + 4 + 4];

			ret[0] = (byte) 0xAB;
			ret[1] = (byte) 0xCD;
			LittleEndianUtils.ushortToBytes(ret.length - 4/* 16 */,
					ret, 2);
			LittleEndianUtils.ushortToBytes(2, ret, 4);
			LittleEndianUtils.ushortToBytes(3, ret, 6);
			LittleEndianUtils.uintToBytes(handle, ret, 8);
			LittleEndianUtils.uintToBytes(sequence, ret, 12);
			LittleEndianUtils.uintToBytes(id, ret, 16);

		} else {

			// The response appends data from offset 20, so 100 data bytes give 120 in total and a
			// length field of 116.
			ret = new byte[1 + 1 + 2 + 2 + 2 + 4 + 4 + 4 + data.length];

			ret[0] = (byte) 0xAB;
			ret[1] = (byte) 0xCD;
			LittleEndianUtils.ushortToBytes(ret.length - 4, ret, 2);
			LittleEndianUtils.ushortToBytes(2, ret, 4);
			LittleEndianUtils.ushortToBytes(4, ret, 6);
			LittleEndianUtils.uintToBytes(handle, ret, 8);
			LittleEndianUtils.uintToBytes(sequence, ret, 12);
			LittleEndianUtils.uintToBytes(id, ret, 16);
			BytesArrayCopy(data, 0, data.length, ret, 20);

		}

		return ret;
	}

	/**
	 * Marker framing again. Request subcode 5 adds a 4-byte offset at 20 and a ushort limit at 24
	 * (26 bytes). Response subcode 6 puts the remaining count at 20 and the data from 24.
	 */
	public static byte[] getMp3ID3V2ReqAndRes(boolean req, long handle,
			long sequence, long id, long offset, int limits, long remain,
			byte[] data) {
		byte[] ret = null;
		if (req) {

			ret = new byte[1 + 1 + 2 + 2 + 2 + 4 + 4 + 4 + 4 + 2];
			ret[0] = (byte) 0xAB;
			ret[1] = (byte) 0xCD;
			LittleEndianUtils.ushortToBytes(ret.length - 4, ret, 2);
			LittleEndianUtils.ushortToBytes(2, ret, 4);
			LittleEndianUtils.ushortToBytes(5, ret, 6);
			LittleEndianUtils.uintToBytes(handle, ret, 8);
			LittleEndianUtils.uintToBytes(sequence, ret, 12);
			LittleEndianUtils.uintToBytes(id, ret, 16);
			LittleEndianUtils.uintToBytes(offset, ret, 20);
			LittleEndianUtils.ushortToBytes(limits, ret, 24);

		} else {

			ret = new byte[1 + 1 + 2 + 2 + 2 + 4 + 4 + 4 + 4 + data.length];
			ret[0] = (byte) 0xAB;
			ret[1] = (byte) 0xCD;
			LittleEndianUtils.ushortToBytes(ret.length - 4, ret, 2);
			LittleEndianUtils.ushortToBytes(2, ret, 4);
			LittleEndianUtils.ushortToBytes(6, ret, 6);
			LittleEndianUtils.uintToBytes(handle, ret, 8);
			LittleEndianUtils.uintToBytes(sequence, ret, 12);
			LittleEndianUtils.uintToBytes(id, ret, 16);
			LittleEndianUtils.uintToBytes(remain, ret, 20);
			BytesArrayCopy(data, 0, data.length, ret, 24);
		}

		return ret;
	}

	/**
	 * This overload uses the type-6 framing with code 515. A request lists each song id as 4 bytes
	 * from offset 9, so two ids give 17 bytes. A request without ids, or a response without data,
	 * prints a message and returns null.
	 */
	public static byte[] getMp3ID3V2ReqAndRes(boolean req, int handle,
			int sequnce, long[] reqsongIDs, int responseSongID, byte[] idv2data) {

		byte[] ret = null;

		if (req && reqsongIDs == null) {

			System.out.println("You  must supply the Mp3 Songs ID List.");

			return null;
		}

		if (!req && idv2data == null) {

			System.out.println("You  must supply the ID3 V2 List.");

			return null;
		}

		if (req) {

			ret = new byte[1 + 2 + 2 + 2 + 2 + reqsongIDs.length * 4];

			ret[0] = 6;

			// the 4-byte length is partly overwritten by the command code
			LittleEndianUtils.uintToBytes(
					2 + 2 + 2 + reqsongIDs.length * 4, ret, 1);

			LittleEndianUtils.ushortToBytes(515, ret, 3);

			LittleEndianUtils.ushortToBytes(handle, ret, 5);

			LittleEndianUtils.ushortToBytes(sequnce, ret, 7);

			int curOffset = 9;

			for (int i = 0; i < reqsongIDs.length; i++) {

				LittleEndianUtils.uintToBytes(reqsongIDs[i], ret, curOffset);
				curOffset += 4;
			}

		}

		return ret;
	}

	/**
	 * Request subcode 7 asks for a chunk of song id at 16, with a 4-byte offset at 20 and a ushort
	 * limit at 24. The response, subcode 8, writes the offset at 20 and the data from 24.
	 */
	public static byte[] getMp3DataReqAndRes(boolean req, long handle,
			long sequence, long id, long offset, int limit, long remain,
			byte[] data) {

		byte[] ret = null;

		if (req) {

			ret = new byte[1 + 1 + 2 + 2 + 2 + 4 + 4 + 4 + 4 + 2];

			ret[0] = (byte) 0xAB;
			ret[1] = (byte) 0xCD;
			LittleEndianUtils.ushortToBytes(ret.length - 4, ret, 2);
			LittleEndianUtils.ushortToBytes(2, ret, 4);
			LittleEndianUtils.ushortToBytes(7, ret, 6);
			LittleEndianUtils.uintToBytes(handle, ret, 8);
			LittleEndianUtils.uintToBytes(sequence, ret, 12);
			LittleEndianUtils.uintToBytes(id, ret, 16);
			LittleEndianUtils.uintToBytes(offset, ret, 20);
			LittleEndianUtils.ushortToBytes(limit, ret, 24);

		} else {

			ret = new byte[1 + 1 + 2 + 2 + 2 + 4 + 4 + 4 + 4 + data.length];

			LittleEndianUtils.ushortToBytes(ret.length - 4, ret, 2);

			LittleEndianUtils.ushortToBytes(2, ret, 4);
			LittleEndianUtils.ushortToBytes(8, ret, 6);
			LittleEndianUtils.uintToBytes(handle, ret, 8);
			LittleEndianUtils.uintToBytes(sequence, ret, 12);
			LittleEndianUtils.uintToBytes(id, ret, 16);
			LittleEndianUtils.uintToBytes(offset, ret, 20);
			BytesArrayCopy(data, 0, data.length, ret, 24);
		}

		return ret;
	}

	// ---------------------------- fm -----------------------------------

	public static byte[] getFmSearchCmd(int actionState) {

		// FM search: code 1793 with one action-state byte.
		byte[] ret = new byte[1 + 2 + 2 + 1];
		ret[0] = 0;
		LittleEndianUtils.ushortToBytes(3, ret, 1);
		LittleEndianUtils.ushortToBytes(1793, ret, 3);
		LittleEndianUtils.ubyteToBytes(actionState, ret, 5);
		return ret;
	}

	/**
	 * FM play: code 1795, with the radio value as a ushort at 5.
	 */
	public static byte[] getFmPlayCmd(int radioHz) {

		byte[] ret = new byte[1 + 2 + 2 + 2];
		ret[0] = 0;
		LittleEndianUtils.ubyteToBytes(4, ret, 1);
		LittleEndianUtils.ushortToBytes(1795, ret, 3);
		LittleEndianUtils.ushortToBytes(radioHz, ret, 5);

		return ret;
	}

	// ------------------- do action type --------------------------

	public static byte[] getSwitchPlayingTaskCmd(int taskMode) {

		// Code 1296 with one task-mode byte.
		byte[] ret = new byte[1 + 2 + 2 + 1];

		ret[0] = 0;

		LittleEndianUtils.ushortToBytes(3, ret, 1);

		LittleEndianUtils.ushortToBytes(1296, ret, 3);

		LittleEndianUtils.ubyteToBytes(taskMode, ret, 5);

		return ret;
	}

	// ------------------------- recored rt cmd -------------------------

	// boolean start.
	public static byte[] getRecordStartStopCmd(boolean s)  {

		// Start sends code 529 with a payload byte of 1; stop sends code 531 with no payload.
		byte[] ret = null;

		if (s) {

			ret = new byte[1 + 2 + 2 + 1];
			ret[0] = 0;
			LittleEndianUtils.ushortToBytes(3, ret, 1);
			LittleEndianUtils.ushortToBytes(529, ret, 3);
			LittleEndianUtils.ubyteToBytes(1, ret, 5);

		} else {

			ret = new byte[1 + 2 + 2];

			ret[0] = 0;
			LittleEndianUtils.ushortToBytes(2, ret, 1);
			LittleEndianUtils.ushortToBytes(531, ret, 3);

		}

		return ret;
	}

	// --------------------- on line voice player ---------------

	public static byte[] getRtVoiceStartPlayCmd(RtOnLineScrPlayCmd miscCmd) {

		byte[] ret = null;

		// A null command object returns null.
		if (miscCmd == null) {

			return ret;
		}

		// 15 bytes: the MAC of miscCmd at 5 and the song id as 4 bytes at 11.
		ret = new byte[1 + 2 + 2 + 6 + 4];

		ret[0] = 0;

		LittleEndianUtils.ushortToBytes(2 + 6 + 4, ret, 1);

		LittleEndianUtils.ushortToBytes(1289, ret, 3);

		byte[] macBuffer = Tools.dealWithMacAddress(miscCmd.getMac());
		Tools.BytesArrayCopy(macBuffer, 0, macBuffer.length, ret, 5);

		LittleEndianUtils.uintToBytes(miscCmd.getSongID(), ret, 11);

		return ret;
	}

	/**
	 * Produces the same 5-byte frame, code 1292, as getFmStopPlayCmd and
	 * getLineInCntCommand(true).
	 */
	public static byte[] getRtvoiceStopPlayCmd() {

		byte[] ret = null;

		ret = new byte[1 + 2 + 2];

		ret[0] = 0;
		LittleEndianUtils.ushortToBytes(2, ret, 1);

		LittleEndianUtils.ushortToBytes(1292, ret, 3);

		return ret;
	}

	/**
	 * Byte for byte the same as getRtvoiceStopPlayCmd.
	 */
	public static byte[] getFmStopPlayCmd() {

		byte[] ret = null;

		ret = new byte[1 + 2 + 2];

		ret[0] = 0;
		LittleEndianUtils.ushortToBytes(2, ret, 1);

		LittleEndianUtils.ushortToBytes(1292, ret, 3);

		return ret;
	}

	// serial number in a 16-byte field, followed by the password
	public static byte[] getActivateSnAndPasswordPropCmd(byte[] sn,
			byte[] password) {

		byte[] ret = null;

		// A null serial number or password returns null.
		if (sn == null || password == null) {

			return ret;
		}

		// 27 bytes: the 5-byte header, a 16-byte serial field at 5 and 6 bytes for the password at
		// 21. A shorter serial leaves its field zero-padded, and longer inputs do not fit.
		ret = new byte[27];
		int index = 0;

		ret[index] = 0;
		index++;

		LittleEndianUtils.ushortToBytes(24, ret, index);
		index += 2;

		LittleEndianUtils.ushortToBytes(269, ret, index);
		index += 2;

		Tools.BytesArrayCopy(sn, 0, sn.length, ret, index);
		index += 16;

		Tools.BytesArrayCopy(password, 0,
				password.length, ret, index);
		return ret;
	}
	
	/**
	 * Code 270 with no payload.
	 */
	public static byte[] getPlayerRSTCmd(){
		
		byte[] ret=new byte[1+2+2];
		int index=0;
		
		ret[index]=0;
		index++;
		LittleEndianUtils.ushortToBytes(2, ret, index);
		index+=2;
		
		LittleEndianUtils.ushortToBytes(270, ret, index);
		
		return ret;
	}

	/**
	 * Code 271 with no payload; the length 1 + 1 is the usual 2.
	 */
	public static byte[] getPlayerHotStartPropCmd() {

		byte[] ret = new byte[1 + 2 + 2];
		int index = 0;
		ret[index] = 0;
		index++;
		LittleEndianUtils.ushortToBytes(1 + 1, ret, index);
		index += 2;
		LittleEndianUtils.ushortToBytes(271, ret, index);
		return ret;
	}

	public static byte[] getLineInCntCommand(boolean pause){
		byte[] ret =null;
		// pause true sends code 1292, false sends 1290, with no payload either way.
		if(pause){
			ret=new byte[1+2+2];
			
			ret[0]=0;
			LittleEndianUtils.ushortToBytes(2,ret,1);
			LittleEndianUtils.ushortToBytes(1292,ret,3);
			
		}else{
			
			ret=new byte[1+2+2];
			ret[0]=0;
			LittleEndianUtils.ushortToBytes(2,ret,1);
			LittleEndianUtils.ushortToBytes(1290,ret,3);
		}
		return ret;
	}
	
	public static byte[] getTimeSettingCmd(String macs,int key,byte[] time){
		
		byte[] ret=null;
		// The MAC string must be exactly 12 characters; otherwise null is returned.
		if(macs==null||time==null||macs.length()!=12)  return ret;
		
		byte[] macBuffer=Tools.dealWithMacAddress(macs);
		// MAC at 5, key byte at 11, time bytes from 12. The length field counts 2 + 6 + 1 +
		// time.length.
		ret=new byte[1+2+2+6+1+time.length];
		ret[0]=0;
		LittleEndianUtils.ushortToBytes(time.length+9, ret, 1);
		LittleEndianUtils.ushortToBytes(265, ret, 3);
		
		Tools.BytesArrayCopy(macBuffer, 0, macBuffer.length, ret, 5);
		
		LittleEndianUtils.ubyteToBytes(key, ret, 11);
		Tools.BytesArrayCopy(time, 0, time.length, ret, 12);
		return ret;
	}
	
	public static byte[] getPropertySettingCmd(String macs,int key,byte[] value){
		
		byte[] ret=null;
		if(macs==null||value==null||macs.length()!=12) return ret;
		
		// Any exception while building makes the method return null.
		try{
			ret=new byte[1+2+2+1+2+value.length];
			ret[0]=0;
			LittleEndianUtils.ushortToBytes(value.length+5, ret, 1);
			LittleEndianUtils.ushortToBytes(265, ret, 3);
			
			// The value length is written as one byte at 6 with byte 7 left zero, and the value
			// follows from 8.
			LittleEndianUtils.ubyteToBytes(key, ret, 5);
			LittleEndianUtils.ubyteToBytes(value.length, ret, 6);//value length.
			Tools.BytesArrayCopy(value, 0, value.length, ret, 8);
		}catch(Exception e){
			ret=null;
		}
		return ret;
	}
	
	/**
	 * Code 1281: group id at 5, then the control bytes from 6; a null buffer returns null.
	 */
	public static byte[] getPlayerModeControlProp(short gpID,byte[] cntBuffer){
		
		byte[] ret=null;
		if(cntBuffer==null){
			return ret;
		}
		ret=new byte[1+2+2+1+cntBuffer.length];
		ret[0]=0;
		LittleEndianUtils.ushortToBytes(1+2+cntBuffer.length, ret, 1);
		LittleEndianUtils.ushortToBytes(1281, ret, 3);
		LittleEndianUtils.ubyteToBytes(gpID, ret, 5);
		Tools.BytesArrayCopy(cntBuffer, 0,cntBuffer.length, ret, 6);
		return ret;
	}
	
	/**
	 * Code 1284 with the volume as one byte.
	 */
	public static byte[] getPlayerVolumeControlProp(short volume){
		
		byte[] ret=new byte[1+2+2+1];
		ret[0]=0;
		LittleEndianUtils.ushortToBytes(1+2, ret, 1);
		LittleEndianUtils.ushortToBytes(1284,ret,3);
		LittleEndianUtils.ubyteToBytes(volume,ret,5);
		return ret;
	}
	
	/**
	 * Code 1285 with the track as one byte.
	 */
	public static byte[] getPlayerTrackControlProp(short track){
		
		byte[] ret=new byte[1+2+2+1];
		ret[0]=0;
		LittleEndianUtils.ushortToBytes(1+2, ret, 1);
		LittleEndianUtils.ushortToBytes(1285,ret,3);
		LittleEndianUtils.ubyteToBytes(track,ret,5);
		return ret;
	}
	
	/**
	 * Code 1286 with treble, mode and bass in one byte each at 5, 6 and 7.
	 */
	public static byte[] getPlayerEQControlProp(short treb, short mod,
			short bass) {
		byte[] ret = new byte[1 + 2 + 2 + 3];
		ret[0] = 0;
		LittleEndianUtils.ushortToBytes((2 + 3), ret, 1);
		LittleEndianUtils.ushortToBytes(1286, ret, 3);
		LittleEndianUtils.ubyteToBytes(treb, ret, 5);
		LittleEndianUtils.ubyteToBytes(mod, ret, 6);
		LittleEndianUtils.ubyteToBytes(bass, ret, 7);
		return ret;
	}
	
	/**
	 * Code 1287: event type at 5, alarm id at 6, tip message from 7.
	 */
	public static byte[] getDefaultEventPropCmd(int eventType,int alarmID,byte[] tipMsgBuffer){
		byte[] ret=null;
		// A null tip message yields null; an empty one (an alarm's) is sent as it is.
		if(tipMsgBuffer==null){
			return ret;
		}
		
		ret=new byte[1+2+2+1+1+tipMsgBuffer.length];
		
		ret[0]=0;
		LittleEndianUtils.ushortToBytes(2+1+1+tipMsgBuffer.length, ret, 1);
		LittleEndianUtils.ushortToBytes(1287, ret, 3);
		LittleEndianUtils.ubyteToBytes(eventType, ret, 5);
		
		LittleEndianUtils.ubyteToBytes(alarmID, ret, 6);
		
		Tools.BytesArrayCopy(tipMsgBuffer, 0, tipMsgBuffer.length, ret, 7);
		
		return ret;
	}
	
	//srcID is a mac address.
	public static byte[] getEventPropCmd(int eventType,String srcID,long songID,byte[] tipMsgBuffer){
		// Code 1288: event type at 5, source MAC at 6, song id as 4 bytes at 12, tip message from
		// 16.
		byte[] ret=null;
		// A null or empty source id or a null tip message yields null.
		if(srcID==null||srcID.length()==0||tipMsgBuffer==null){
			return ret;
		}
		
		ret=new byte[1+2+2+1+6+4+tipMsgBuffer.length];
		ret[0]=0;
		LittleEndianUtils.ushortToBytes(2+1+6+4+tipMsgBuffer.length, ret, 1);
		LittleEndianUtils.ushortToBytes(1288, ret, 3);
		LittleEndianUtils.ubyteToBytes(eventType, ret, 5);
		byte[] srcBuffer=Tools.dealWithMacAddress(srcID);
		Tools.BytesArrayCopy(srcBuffer, 0, srcBuffer.length, ret, 6);
		LittleEndianUtils.uintToBytes(songID, ret, 12);
		Tools.BytesArrayCopy(tipMsgBuffer, 0, tipMsgBuffer.length, ret, 16);
		
		return ret;
	}
	
	/**
	 * Code 524. Each condition is a ushort key, a ushort value length and the value, so the two 2n
	 * terms add 4 fixed bytes per condition. One condition with a 5-byte value gives 9 condition
	 * bytes, 18 in total and a length field of 15.
	 */
	public static byte[] getSongSearchCmd(int handle,int sequence,int[] conditionKey,byte[][] conditionValue){
		byte[] ret=null;
		if(conditionKey==null||conditionKey.length==0||conditionValue==null||conditionValue.length==0||conditionKey.length!=conditionValue.length){
			return ret;
		}
		
		final int condition_key_value_count_byte_length=conditionKey.length*2;
		final int condition_key_value_length=conditionKey.length*2;
		int search_con_value_length=condition_key_value_count_byte_length+condition_key_value_length;
		
		for(int i=0,tmpSize=conditionValue.length;i<tmpSize;i++){
			search_con_value_length+=conditionValue[i].length;
		}
		
		ret=new byte[search_con_value_length+9];
		ret[0]=6;
		LittleEndianUtils.ushortToBytes(search_con_value_length+6,ret,1);
		LittleEndianUtils.ushortToBytes(524,ret,3);
		LittleEndianUtils.ushortToBytes(handle,ret,5);
		LittleEndianUtils.ushortToBytes(sequence,ret,7);
		int index=9;
		for(int i=0,tmpSize=conditionValue.length;i<tmpSize;i++){
			LittleEndianUtils.ushortToBytes(conditionKey[i],ret,index);
			index+=2;
			LittleEndianUtils.ushortToBytes(conditionValue[i].length,ret,index);
			index+=2;
			Tools.BytesArrayCopy(conditionValue[i],0,conditionValue[i].length,ret,index);
			index+=conditionValue[i].length;
		}
		
		return ret;
	}
	
	/**
	 * Same layout as getSongSearchCmd but with code 513, which getMp3ListReqAndRes also uses for
	 * its request.
	 */
	public static byte[] getDefaultSongSearchCmd(int handle,int sequence,int[] conditionKey,byte[][] conditionValue){
		byte[] ret=null;
		if(conditionKey==null||conditionKey.length==0||conditionValue==null||conditionValue.length==0||conditionKey.length!=conditionValue.length){
			return ret;
		}
		
		final int condition_key_value_count_byte_length=conditionKey.length*2;
		final int condition_key_value_length=conditionKey.length*2;
		int search_con_value_length=condition_key_value_count_byte_length+condition_key_value_length;
		
		for(int i=0,tmpSize=conditionValue.length;i<tmpSize;i++){
			search_con_value_length+=conditionValue[i].length;
		}
		
		ret=new byte[search_con_value_length+9];
		ret[0]=6;
		LittleEndianUtils.ushortToBytes(search_con_value_length+6,ret,1);
		LittleEndianUtils.ushortToBytes(513,ret,3);
		LittleEndianUtils.ushortToBytes(handle,ret,5);
		LittleEndianUtils.ushortToBytes(sequence,ret,7);
		int index=9;
		for(int i=0,tmpSize=conditionValue.length;i<tmpSize;i++){
			LittleEndianUtils.ushortToBytes(conditionKey[i],ret,index);
			index+=2;
			LittleEndianUtils.ushortToBytes(conditionValue[i].length,ret,index);
			index+=2;
			Tools.BytesArrayCopy(conditionValue[i],0,conditionValue[i].length,ret,index);
			index+=conditionValue[i].length;
		}
		
		return ret;
	}
	
	public static byte[] getSongV1HeadDownloadReq(int handle,int sequence,Long[] songIDS){
		byte[] ret=null;
		// A null or empty id array returns null.
		if(songIDS==null||songIDS.length==0) return ret;
		
		// Code 526, with each id as 4 bytes from 9; a null Long element throws
		// NullPointerException at longValue.
		ret=new byte[1+2+2+2+2+songIDS.length*4];
		ret[0]=6;
		LittleEndianUtils.ushortToBytes(2+2+2+songIDS.length*4,ret,1);
		LittleEndianUtils.ushortToBytes(526, ret,3);
		LittleEndianUtils.ushortToBytes(handle, ret,5);
		LittleEndianUtils.ushortToBytes(sequence, ret,7);
		
		for(int i=0;i<songIDS.length;i++){
			
			LittleEndianUtils.uintToBytes(songIDS[i].longValue(), ret, i*4+9);
		}
		
		return ret;
	}

	public static byte[] getSongDownLoadProcCmd(int handle,int sequence,long songID,int offset){
		// 17 bytes, code 533: song id at 9 and offset at 13.
		byte[] ret=new byte[1+2+2+2+2+4+4];
		int index=0;
		ret[index]=6;
		index++;
		LittleEndianUtils.ushortToBytes(2+2+2+4+4,ret,index);
		index+=2;
		LittleEndianUtils.ushortToBytes(533, ret,index);
		index+=2;
		LittleEndianUtils.ushortToBytes(handle, ret,index);
		index+=2;
		LittleEndianUtils.ushortToBytes(sequence, ret,index);
		index+=2;
		LittleEndianUtils.uintToBytes(songID, ret,index);
		index+=4;
		LittleEndianUtils.uintToBytes(offset, ret,index);
		return ret;
	}
	public static byte[] cancelSongDownLoadProcCmd(int handle,int sequence){
		// Cancel reuses code 533 with only handle and sequence (9 bytes, length 6), so the shorter
		// length sets it apart from getSongDownLoadProcCmd.
		byte[] ret=new byte[1+2+2+2+2];
		int index=0;
		ret[index]=6;
		index++;
		LittleEndianUtils.ushortToBytes(6,ret,index);
		index+=2;
		LittleEndianUtils.ushortToBytes(533, ret,index);
		index+=2;
		LittleEndianUtils.ushortToBytes(handle, ret,index);
		index+=2;
		LittleEndianUtils.ushortToBytes(sequence, ret,index);
		return ret;
	}
	
	public static byte[] getFileDownloadJobInqCmd(){
		// Code 536 with no payload.
		byte[] ret =new byte[1+2+2];
		ret[0]=0;
		LittleEndianUtils.ushortToBytes(2, ret,1);
		LittleEndianUtils.ushortToBytes(536, ret,3);
		return ret;
	}
	public static byte[] getFileDownMngPtlBuffer(String songSvrMac,long songID, int action){
		
		// 16 bytes: MAC at 5, song id at 11, action at 15. System.arraycopy copies exactly six
		// bytes and throws IndexOutOfBoundsException if the MAC buffer is shorter.
		byte[] ret =new byte[1+2+2+6+4+1];
		ret[0]=0;
		LittleEndianUtils.ushortToBytes(2+6+4+1, ret,1);
		LittleEndianUtils.ushortToBytes(538, ret,3);
		
		byte[] maBuffer=Tools.dealWithMacAddress(songSvrMac);
		
		System.arraycopy(maBuffer, 0, ret, 5, 6);
		LittleEndianUtils.uintToBytes(songID,ret,11);
		LittleEndianUtils.ubyteToBytes(action, ret,15);
		
		return ret;
	}

	public static byte[] getGroupCreateReqCmd(int handle,int seq,GroupMisc gp){
		
		byte[] ret=null;
		// A null group returns null; otherwise the group's prop buffer follows code 1025 from
		// offset 5.
		if(gp==null) return ret;
		
		final byte[] gpMiscBuf=gp.getGroupPropBuffer();

		ret=new byte[1+2+2+gpMiscBuf.length];
		ret[0]=0;
		LittleEndianUtils.ushortToBytes(2+gpMiscBuf.length, ret,1);
		LittleEndianUtils.ushortToBytes(1025, ret,3);
		Tools.BytesArrayCopy(gpMiscBuf, 0,gpMiscBuf.length, ret, 5);
		return ret;
	}
	public static byte[] getGroupModifyReq(GroupMisc gp){
		
		byte[] ret=null;
		// Same layout as the create request, with code 1026.
		if(gp==null) return ret;
		
		final byte[] gpMiscBuffer=gp.getGroupPropBuffer();
		ret=new byte[1+2+2+gpMiscBuffer.length];
		ret[0]=0;
		LittleEndianUtils.ushortToBytes(2+gpMiscBuffer.length,ret,1);
		LittleEndianUtils.ushortToBytes(1026, ret,3);
		Tools.BytesArrayCopy(gpMiscBuffer,0, gpMiscBuffer.length, ret, 5);
		return ret;
	}
	public static byte[] getgroupInquireReq(short gpID){
		
		byte[] ret=null;
		// Code 1029 with the group id as one byte.
		ret=new byte[1+2+2+1];
		ret[0]=0;
		LittleEndianUtils.ushortToBytes(2+1,ret,1);
		LittleEndianUtils.ushortToBytes(1029, ret,3);
		LittleEndianUtils.ubyteToBytes(gpID, ret,5);
		return ret;
	}
	public static byte[] getgroupDeleteReq(short gpID){
		// Code 1031 with the group id as one byte.
		byte[] ret=new byte[1+2+2+1];
		ret[0]=0;
		LittleEndianUtils.ushortToBytes(2+1,ret,1);
		LittleEndianUtils.ushortToBytes(1031,ret,3);
		LittleEndianUtils.ubyteToBytes(gpID, ret,5);
		return ret;
	}
	public static byte[] getPropertyInquireCmd(String mac,int[] keys){
		byte[] ret=null;
		// Null or empty keys or MAC return null; the frame holds code 263 and then one byte per
		// key.
		if(keys==null||keys.length==0||mac==null||mac.length()==0){
			return ret;
		}
		
		ret=new byte[1+2+2+ keys.length];
		ret[0]=0;
		LittleEndianUtils.ushortToBytes(2+keys.length, ret, 1);
		LittleEndianUtils.ushortToBytes(263, ret, 3);
		
		int index=5;
		for(int key:keys){
			LittleEndianUtils.ubyteToBytes(key, ret, index);
			index++;
		}
		
		return ret;
	}

	// copies source[start, end) into dist starting at begin
	public static void BytesArrayCopy(byte[] source, int start, int end,
			byte[] dist, int begin) {
		// end is an exclusive index, not a count, so callers pass 0 and the length. There is no
		// bounds check: dist needs room for end - start bytes from begin, or
		// ArrayIndexOutOfBoundsException is thrown.
		for (int i = start; i < end; i++) {
			dist[begin++] = source[i];
		}
	}

	/**
	 * Builds a group with player ids "123456789120" and "123456789121", then constructs a
	 * GroupCreateCmd and a create frame, discarding both results.
	 */
	public static void main(String[] argv){
		
		final ArrayList<String> playerIds=new ArrayList<String>();
		for(int i=0;i<2;i++){
			playerIds.add("12345678912"+i);
		}
		GroupMisc gpMisc=new GroupMisc((short)0,"123456",(short)6,(short)0);
		gpMisc.addPlayerIds(playerIds);
		
		new GroupCreateCmd(gpMisc,null);
		
		getGroupCreateReqCmd(257, 772, gpMisc);
		 
	}

}
