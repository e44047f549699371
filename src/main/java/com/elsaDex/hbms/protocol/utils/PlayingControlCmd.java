/*
 * Pairs a player device with a PlayingMode and a group ID, and turns them into a player-control
 * property. getPlayingControlCmdProp hands the group ID and the mode's action bytes to the
 * protocol utility. The device is stored but not encoded.
 */
package com.elsaDex.hbms.protocol.utils;

import com.elsaDex.hbms.protocol.Device;

public class PlayingControlCmd {
	private Device mPlayer;
	private PlayingMode mPlayingMode;
	// Group the playing control command is addressed to.
	private short mGroupID = 0;
	public PlayingControlCmd(Device playerDevice , PlayingMode mode)
	{
		mPlayer = playerDevice;
		mPlayingMode = mode;
	}
	
	public void setGroupID(short gpID)
	{
		mGroupID = gpID;
	}
	
	public short getGroupID()
	{
		return mGroupID;
	}
	
	public Device getDevice() {
		return mPlayer;
	}

	public void setDevice(Device mPlayer) {
		this.mPlayer = mPlayer;
	}

	public PlayingMode getPlayingMode() {
		return mPlayingMode;
	}

	public void setPlayingMode(PlayingMode mPlayingMode) {
		this.mPlayingMode = mPlayingMode;
	}

	public byte[] getPlayingControlCmdProp()
	{
		// Without a mode there is no action to encode, so the result is null.
		if(null == mPlayingMode)
			return null;
		else 
			return HbmsProtocolUtility.getPlayerModeControlProp(mGroupID,
					       mPlayingMode.getPlayingControlPropBuffer());
	}
}
