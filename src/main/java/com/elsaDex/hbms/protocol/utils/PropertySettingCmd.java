/*
 * Holds a property-setting request: the target device, the property key and the raw value bytes.
 * getPropertyrValueBuffer and getPropertyValueBuffer return the same field. getDateTimeBuffer
 * hands out the same seven-byte array each time, so writes through one caller are seen by the
 * next.
 */
package com.elsaDex.hbms.protocol.utils;

import com.elsaDex.hbms.protocol.Device;

public class PropertySettingCmd {
	private String propValue;
	private byte[] propertyValueBuffer = null;
	private byte[] dateTimeBuffer = new byte[7];
	private Device mDevs;
	private int propKey;

	public PropertySettingCmd(Device mDevs,int propKey,byte[] propertyValueBuffer) 
	{
		this.mDevs = mDevs;
		this.propKey = propKey;
		this.propertyValueBuffer = propertyValueBuffer;
	}

	public int getKey() {
		return propKey;
	}

	public String getPropertyValues() {
		return propValue;
	}

	public byte[] getPropertyrValueBuffer() {
		return propertyValueBuffer;
	}

	public Device getTargetDevice() {
		return mDevs;
	}

	public byte[] getDateTimeBuffer() {
		return dateTimeBuffer;
	}

	public byte[] getPropertyValueBuffer() {
		return propertyValueBuffer;
	}

	public void setPropertyValueBuffer(byte[] propertyValueBuffer) {
		this.propertyValueBuffer = propertyValueBuffer;
	}
	
	
}
