/*
 * Describes one playback control action with its optional song index, rate and loop mode, and
 * encodes it as a byte property. getPlayingControlPropBuffer writes a one-byte action code and
 * then the parameters that action needs. Mode.getMode maps the numbers 0 to 3 onto modes, and the
 * encoder writes the same numbers back, so the two agree for those four modes.
 */
package com.elsaDex.hbms.protocol.utils;

public class PlayingMode {

	public enum PlayingAction{
						Pause,
						Play,
						Stop,
						Previous,
						Next,
						PlaySomeone,
						CurPlayProgress,
						PlayingMode,
						Unknow}
	public enum Mode{
		Normal,
		Loop,
		Random,
		SingleLoop,
		Unknow;
		/**
		 * Any number outside 0 to 3 becomes Unknow; for example getMode(2) gives Random and
		 * getMode(7) gives Unknow.
		 */
		public static Mode getMode(int mode){
			
			Mode mode1;
			switch(mode){
			
			case 0:
				mode1 = Mode.Normal;
			break;
			case 1:
				mode1 = Mode.Loop;
				break;
			case 2:
				mode1 = Mode.Random;
				break;
			case 3:
				mode1 = Mode.SingleLoop;
				break;
			default:
				mode1 = Mode.Unknow;
				break;
			}
			
			
			
			return mode1;
		}
	}
	
	private PlayingAction action;
	private int songIndex; // if the action is play some one, this song index should be set;
	private short rate;//playing rate.
	private Mode mode;
	public PlayingMode(PlayingAction action)
	{
		this.action = action;
	}
	
	public PlayingAction getAction()
	{
		return action;
	}
	
	public void setAction(PlayingAction action)
	{
		this.action = action;
	}

	public int getSongIndex() {
		return songIndex;
	}

	public void setSongIndex(int songIndex) {
		this.songIndex = songIndex;
	}

	public short getRate() {
		return rate;
	}

	public void setRate(short rate) {
		this.rate = rate;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}



	/**
	 * The first byte is the action's position plus one, Pause 1 through PlayingMode 8; a null
	 * action or Unknow gives null.
	 */
	public byte[] getPlayingControlPropBuffer()
	{
		byte[] tmp = null;
		if(null == action)
			return null;
		switch(action)
		{
		case Pause:
			tmp = new byte[1];
			tmp[0] = 1;
			break;
		case Play:
			tmp = new byte[1];
			tmp[0] = 2;
			break;
		case Stop:
			tmp = new byte[1];
			tmp[0] = 3;
			break;
		case Previous:
			tmp = new byte[1];
			tmp[0] = 4;
			break;
		case Next:
			tmp = new byte[1];
			tmp[0] = 5;
			break;
		case PlaySomeone: // 0x0006
			tmp = new byte[3];
			tmp[0] = 6;
			// Index goes in bytes 1 and 2, little-endian; for example index 300 (0x012C) gives
			// 0x2C then 0x01.
			LittleEndianUtils.ushortToBytes(songIndex, tmp, 1);
			break;
		case CurPlayProgress: // 0x0007
			tmp = new byte[4];
			tmp[0] = 7;
			// Bytes 1 and 2 get -1 instead of songIndex; only one byte of the short rate is
			// written, at byte 3.
			LittleEndianUtils.ushortToBytes(-1, tmp, 1);
			LittleEndianUtils.ubyteToBytes(rate, tmp, 3);
			break;
		case PlayingMode://0x0008
			// Five bytes: code 8, -1 in bytes 1 to 3, then the mode number in byte 4.
			tmp = new byte[5];
			tmp[0] = 8;
			LittleEndianUtils.ushortToBytes(-1, tmp, 1);
			LittleEndianUtils.ubyteToBytes(-1, tmp, 3);
			short tmpMode = -1;
			// Uses the same numbers Mode.getMode reads, so Loop is written as 1; Unknow takes the
			// default branch and -1 is written.
			switch(mode)
			{
			case Normal:
				tmpMode = 0;
				break;
			case Loop:
				tmpMode = 1;
				break;
			case Random:
				tmpMode = 2;
				break;
			case SingleLoop:
				tmpMode = 3;
				break;
			default:
				break;
			}
			LittleEndianUtils.ubyteToBytes(tmpMode, tmp, 4);
			break;
		// Unknow reaches here and tmp stays null.
		default:
			break;
		}
		return tmp;
	}
}
