/*
 * Applies a device attribute value received from the protocol to a Device, chosen by the attribute
 * key.
 */
package com.elsaDex.hbms.protocol;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

/**
 * 通信协议处理相关工具类
 * */
public class ProtocolTools {

	/**
	 * 处理设备属性
	 * */
	public static void dealWithDeviceAttribution(int key, byte[] valueBuffer,
			Device targetDevie) {
		if (valueBuffer == null || targetDevie == null) {
			return;
		}
		// Key 1 sets the device name and key 2 the room name, both decoded as UTF-8. Key 4 sets
		// the current time, and any other key is ignored.
		switch (key) {
		case 1:
			String devName = null;
			try {
				devName = new String(valueBuffer, "utf-8");
				targetDevie.setDeviceName(devName);
			} catch (UnsupportedEncodingException e) {
			}
			break;
		case 2:
			String roomName = null;
			try {
				roomName = new String(valueBuffer, "utf-8");
				targetDevie.setDeviceRoomName(roomName);
			} catch (UnsupportedEncodingException e) {
			}
			break;
		case 4:
			// The time needs exactly seven bytes. Byte 0 is not read, and bytes 1 to 6 give year,
			// month, day, hour, minute and second, each padded to two digits, so a month byte of 3
			// prints as 03.
			if (valueBuffer.length == 7) {
				int year = valueBuffer[1];
				// 年份字节按相对2000年的偏移处理
				if (year < 0xff) {
					year += 2000;
				}
				DecimalFormat d = new DecimalFormat("00");
				targetDevie.setCurrentTime(year + "-"
						+ d.format(valueBuffer[2]) + "-"// month should display
														// "01" not "1".
						+ d.format(valueBuffer[3]) + " "
						+ d.format(valueBuffer[4]) + ":"
						+ d.format(valueBuffer[5]) + ":"
						+ d.format(valueBuffer[6]));
			}
			break;
		}
	}

}
