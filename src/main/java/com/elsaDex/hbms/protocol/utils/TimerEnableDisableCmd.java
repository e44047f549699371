/*
 * Holds a request to turn a set of timers, chosen by ID, on or off on one device.
 */
package com.elsaDex.hbms.protocol.utils;

import com.elsaDex.hbms.protocol.Device;

public class TimerEnableDisableCmd {
	private int []  mTimerIDs;
	private Device mDevice;
	/**
	 * Defaults to enabling, but the constructor always overwrites it.
	 */
	private boolean enable = true;
	public TimerEnableDisableCmd(int[] timerIDs, Device player, boolean enable) {
		this.mTimerIDs = timerIDs;
		mDevice = player;
		this.enable = enable;
	}
	
	public boolean isEnable() {
		return enable;
	}
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public int[] getTimerIDs() {
		return mTimerIDs;
	}
	public void setTimerIDs(int[] mTimerIDs) {
		this.mTimerIDs = mTimerIDs;
	}
	public Device getPlayer() {
		return mDevice;
	}
	public void setPlayer(Device mDevice) {
		this.mDevice = mDevice;
	}
	
	
}
