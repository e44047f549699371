/*
 * Pairs a target device with an array of property keys to query. The array reference is stored as
 * given, so later changes by the caller show through.
 */
package com.elsaDex.hbms.protocol.utils;

import com.elsaDex.hbms.protocol.Device;

public class PropertyInqCmd 
{
	private Device mDevs;
	private int[] propKeyBuffer;
	
	public PropertyInqCmd(Device device , int[] keyBuffer)
	{
		mDevs = device;
		this.propKeyBuffer = keyBuffer;
	}

	public Device getmDevs() {
		return mDevs;
	}

	public void setmDevs(Device mDevs) {
		this.mDevs = mDevs;
	}

	public int[] getPropKeyBuffer() {
		return propKeyBuffer;
	}

	public void setPropKeyBuffer(int[] propKeyBuffer) {
		this.propKeyBuffer = propKeyBuffer;
	}
}
