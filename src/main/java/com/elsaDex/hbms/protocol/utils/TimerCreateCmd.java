/*
 * Pairs a timer's settings with the device that should create it, as a plain holder with getters
 * and setters.
 */
package com.elsaDex.hbms.protocol.utils;

import com.elsaDex.hbms.protocol.Device;

public class TimerCreateCmd {
	private TimerMisc mTimerMisc;
	private Device mDevice;
	
	public TimerCreateCmd (TimerMisc gp, Device dev) {
		this.mTimerMisc = gp;
		this.mDevice = dev;
	}

	public TimerMisc getTimerMisc() {
		return mTimerMisc;
	}

	public void setTimerMisc(TimerMisc mTimerMisc) {
		this.mTimerMisc = mTimerMisc;
	}

	public Device getDevice() {
		return mDevice;
	}

	public void setDevice(Device mDevice) {
		this.mDevice = mDevice;
	}
	
}
