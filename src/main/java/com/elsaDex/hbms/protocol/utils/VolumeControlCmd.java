/*
 * Holds a volume change for a device and group and turns the volume into its protocol buffer.
 */
package com.elsaDex.hbms.protocol.utils;

import com.elsaDex.hbms.protocol.Device;

public class VolumeControlCmd {
	private Device mDevice;
	private short gpId;
	private short volume;
	
	public VolumeControlCmd(Device dev, short vol, short gpID) {
		this.mDevice = dev;
		this.volume = vol;
		this.gpId = gpID;
	}

	public Device getDevice() {
		return mDevice;
	}

	public void setDevice(Device mDevice) {
		this.mDevice = mDevice;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(short volume) {
		this.volume = volume;
	}
	
	public int getGpId() {
		return gpId;
	}

	public void setGpId(short gpId) {
		this.gpId = gpId;
	}
	
	/**
	 * Only the volume goes into the buffer; the device and group ID travel beside it for the
	 * caller.
	 */
	public byte[] getVolumeCmdPropBufer() {
		byte[] ret = HbmsProtocolUtility.getPlayerVolumeControlProp(volume);
		return ret;
	}
}
