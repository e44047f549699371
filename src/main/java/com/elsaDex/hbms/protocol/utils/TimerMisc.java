/*
 * Models one timer of a player: its IDs, mode flags, start time, name, hold time and either a song
 * list or an FM frequency, and serializes all of it into a protocol byte buffer. The start time is
 * a raw byte array read and written in place by the date accessors; in repeat mode its day slot
 * holds a weekday bitmask instead. The enabled state is kept both as a boolean and as bit 0x10 of
 * the mode flags, and setEnable updates both. Songs are SongQueueItem records that
 * getTimerPropBuffer packs after the fixed header.
 */
package com.elsaDex.hbms.protocol.utils;

import android.content.Context;

import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.utils.Tools;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;

public class TimerMisc implements Cloneable{
	private String mPlayerID = "";
	private short mTimerID;
	private short mGpID;
	private short mModeFlags;
	/**
	 * Start time bytes: [0] year minus 2000, [1] month, [2] day or weekday mask, [3] hour, [4]
	 * minute; the readers that check length expect at least 6 bytes, and the buffer layout
	 * reserves 6.
	 */
	private byte [] mTime;
	private String mTimerName = "";
	private long mHoldTime = 0;
	private float mFmHzNumber = 0f;
	/**
	 * TYPE_MUSIC_SOURCE_AUDIO uses the song list; TYPE_MUSIC_SOURCE_FM uses mFmHzNumber instead.
	 */
	private int timerMusicSourceType = 0;
	
	public static final int TYPE_MUSIC_SOURCE_AUDIO = 0;
	public static final int TYPE_MUSIC_SOURCE_FM = 1;
	
	private boolean isRepeatMode = false;
	private boolean isEnabled = false;
	private ArrayList<SongQueueItem> mSongQueueLists = new ArrayList<SongQueueItem>();
	
	
	/**
	 * create a new timer item; bit 0x10 of the mode flags marks it enabled
	 */
	public TimerMisc (String timerName, short timerID, short gpID, short mod) {
		this.mTimerID = timerID;
		this.mGpID = gpID;
		mModeFlags = mod;
		mTimerName  = timerName;
		if ((mModeFlags & 0x10) == 0x10) {
			isEnabled = true;
		} else {
			isEnabled = false;
		}
		
	}
	/**
	 * create a new timer item for a player
	 */
	public TimerMisc (String playerID, short timerID, short gpID) {
		mPlayerID = playerID;
		this.mTimerID = timerID;
		this.mGpID = gpID;
	}
	
	public void setFmHzNumber(float number) {
		this.mFmHzNumber = number;
	}
	
	public float getFmHzNumber() {
		return mFmHzNumber;
	}
	
	public int getTimerAudioType() {
		return timerMusicSourceType;
	}
	
	public void setTimerAudioType(int type) {
		this.timerMusicSourceType = type;
	}
	
	public void setHoldTime(long time) {
		this.mHoldTime = time;
	}
	
	public long getHoldTime() {
		return mHoldTime;
	}
	
	
	/**
	 * The year is stored as a signed byte offset from 2000, so only years 1872 to 2127 survive a
	 * set followed by a get.
	 */
	public int getStartTimeYear() {
		return mTime[0] + 2000;
	}
	
	public void setStartTimeYear(int year) {
		mTime[0] = (byte) (year - 2000);
	}
	
	public void setStartTimeMonth(int month) {
		mTime[1] = (byte) month;
	}
	
	public int getStartTimeMonth() {
		return mTime[1];
	}
	
	public int getStartTimeDay() {
		return mTime[2];
	}
	
	public void setStartTimeDay(int day) {
		mTime[2] = (byte) day;
	}
	
	public int getStartTimeHour () {
		return mTime[3];
	}
	
	public void setStartTimeHour(int hour) {
		mTime[3] = (byte) hour;
	}
	
	public int getStartTimeMinutes() {
		return mTime[4];
	}
	
	public void setStartTimeMinutes(int minu) {
		mTime[4] = (byte) minu;
	}
	
	public void setEnable(boolean enable) {
		// Keeps bit 0x10 of the mode flags in step with the boolean, since the flags, not the
		// boolean, go into getTimerPropBuffer.
		isEnabled = enable;
		if (enable){
			this.mModeFlags |= 0x10;
		}
		else {
			this.mModeFlags &= 0xef;
		}
	}
	
	public boolean isEnabled(){
		return isEnabled;
	}
	public boolean isRepeatMode(){
		return isRepeatMode;
	}
	public String getTimerName(){
		return mTimerName;
	}
	
	public void setRepeatMode(boolean mode) {
		isRepeatMode = mode;
	}
	
	/**
	 * @return for each day of the week (sunday first) whether the repeating timer is on
	 */
	public boolean []  getRepeatModeWeeksValue() {
		boolean [] value = new boolean[7];		
		if (isRepeatMode) {
			// In repeat mode the day byte is a bitmask, bit 0 Sunday to bit 6 Saturday; e.g. 0x41
			// sets value[0] and value[6]. Outside repeat mode all seven stay false.
			int weekDays = this.mTime[2];
			
			//sunday
			if ((weekDays & (1 << 0)) == (1 << 0)){
				value[0] = true;
			} else {
				value[0] = false;
			}
			
			//monday
			if ((weekDays & (1 << 1)) == (1 << 1)) {
				value[1] = true;
			} else {
				value[1] = false;
			}
			
			//tuesday
			if ((weekDays & (1 << 2)) == (1 << 2)) {
				value[2] = true;
			} else {
				value[2] = false;
			}
			
			//wednesday
			if ((weekDays & (1 << 3)) == (1 << 3)) {
				value[3] = true;
			} else {
				value[3] = false;
			}
			
			//thursday
			if ((weekDays & (1 << 4)) == (1 << 4)) {
				value[4] = true;
			} else {
				value[4] = false;
			}
			
			
			//friday
			if ((weekDays & (1 << 5)) == (1 << 5)) {
				value[5] = true;
			} else {				
				value[5] = false;
			}			
			
			
			
			//saturday
			if ((weekDays & (1 << 6)) == (1 << 6)) {
				value[6] = true;
			} else {
				value[6] = false;
			}
		}
		
		return value;
	}
	
	public void setPlayerID(String id) {
		mPlayerID = id;
	}

	/**
	 * what time and what event
	 * @return when event which time
	 */
	public String getWhenWhat() {	
		String ret = null;
		// Returns null if the start time is missing or short; otherwise hour 7, minute 5 and the
		// name Wake give "07:05  Wake".
		if (mTime == null || mTime.length < 6)	{
			return ret;
		}
		
		int hour = mTime[3];
		int minutes = mTime[4];
		
		DecimalFormat f = new DecimalFormat("00");
		
		ret = f.format(hour) + ":" + f.format(minutes);
			
		ret = ret + "  " + this.mTimerName;
		return ret;
	}
	/**
	 * 
	 * @return start time
	 */
	public String getStartTime() {
		int hour = mTime[3];
		int mins = mTime[4];
		DecimalFormat f = new DecimalFormat("00");
		return f.format(hour) + ":" + f.format(mins);
	}
	
	public String getOnlyOnceTime() {
		// Returns an empty string for repeating timers; otherwise the year, then month and day
		// padded to two digits, joined by dashes.
		String ret = "";
		if (!isRepeatMode){
			int year = mTime[0] + 2000;
			int month = mTime[1];
			int day = mTime[2];
			DecimalFormat f = new DecimalFormat("00");
			ret = year + "-" + f.format(month) + "-" + f.format(day);
		}
		
		
		return ret;
	}
	
	/**
	 * 
	 * @return the repeat weekdays, or the date of a one-time timer
	 */
	public String  getReadableStartTime(Context context) {
		String ret = null;
		if (mTime == null || mTime.length < 6) {
			return ret;
		}
		StringBuilder time = new StringBuilder();
		// Repeating timers list day names after the "every" text in Sunday-first bit order, e.g.
		// mask 0x22 gives Monday then Friday; one-time timers give the date as getOnlyOnceTime
		// does.
		if (isRepeatMode) {
			time.append(context.getText(R.string.every).toString());
			int weekDays = this.mTime[2];
			//sunday
			if ((weekDays & (1 << 0)) == (1 << 0)){
				time.append(" " + context.getText(R.string.sunday).toString());
			}
			
			//monday
			if ((weekDays & (1 << 1)) == (1 << 1)) {
				time.append(" " + context.getText(R.string.monday).toString());
			}
			
			//tuesday
			if ((weekDays & (1 << 2)) == (1 << 2)) {
				time.append(" " + context.getText(R.string.tuesday).toString());
			}
			
			//wednesday
			if ((weekDays & (1 << 3)) == (1 << 3)) {
				time.append(" " + context.getText(R.string.wednesday).toString());
			}
			
			//thursday
			if ((weekDays & (1 << 4)) == (1 << 4)) {
				time.append(" " + context.getText(R.string.thursday).toString());
			}
			
			
			//friday
			if ((weekDays & (1 << 5)) == (1 << 5)) {
				time.append(" " + context.getText(R.string.friday).toString());
			}			
			
			
			
			//saturday
			if ((weekDays & (1 << 6)) == (1 << 6)) {
				time.append(" " + context.getText(R.string.saturday).toString());
			}

			
		} else {
			int year = mTime[0] + 2000;
			int month = mTime[1];
			int day = mTime[2];
			DecimalFormat f = new DecimalFormat("00");
			time.append(year + "-" + f.format(month) + "-" + f.format(day));
		}
		
		
		ret = time.toString();
		return ret;
	}
	
	public String getPlayerID() {
		return mPlayerID;
	}
	
	public short getTimerID() {
		return mTimerID;
	}
	
	public void setTimerID(short timerID) {
		this.mTimerID = timerID;
	}
	
	public short getGpID(){
		return mGpID;
	}
	
	public void setGpID(short gpId) {
		this.mGpID = gpId;
	}
	

	public short getModeFlags() {
		return mModeFlags;
	}
	
	public void setModeFlags(short modeFlags) {
		this.mModeFlags = modeFlags;
	}
	
	/**
	 * compares the timers without their timer IDs
	 */
	public boolean isSameTimerExeptiionTimerID(TimerMisc another) {
		if (another != null) {
			// The fields compared depend on this timer's source type, and any other type never
			// matches. Song lists must hold equal items in the same order, judged by
			// SongQueueItem.equals.
			if (this.timerMusicSourceType == TimerMisc.TYPE_MUSIC_SOURCE_AUDIO) {
				if (this.mModeFlags == another.getModeFlags() && this.mTimerName.equals(another.getTimerName()) 
						&& Arrays.equals(this.mTime, another.mTime)&& this.mSongQueueLists.equals(another.mSongQueueLists) ) {
				return true;
				}
			}
			else if (this.timerMusicSourceType == TimerMisc.TYPE_MUSIC_SOURCE_FM) {
				if (this.mModeFlags == another.getModeFlags() && this.mTimerName.equals(another.getTimerName())
						&& Arrays.equals(this.mTime, another.mTime) && this.mFmHzNumber == another.getFmHzNumber()) {
					return true;
				}
			}
			
		}
		return false;
	}
	
	public void addSongQueueItem(ArrayList<SongQueueItem> songQueues) {
		if (songQueues != null) {
			// Appends without the duplicate check that AddSongQueueItem applies.
			this.mSongQueueLists.addAll(songQueues);
		}
	}
	
	
	public void emptyTimerQueueItem() {
		this.mSongQueueLists.clear();
	}
	
	public void AddSongQueueItem(SongQueueItem songQueueItem) {
		// Skips items already present by SongQueueItem.equals, that is, the same DMS ID ignoring
		// case and the same song ID.
		if (songQueueItem != null && !this.mSongQueueLists.contains(songQueueItem))
		this.mSongQueueLists.add(songQueueItem);
	}
	
	public void DeleteSongQueueItem(SongQueueItem songQueueItem) {
		if (songQueueItem != null) 
		this.mSongQueueLists.remove(songQueueItem);
	}
	
	/**
	 * Stores the array itself, so later writes through the date setters change the caller's array
	 * too.
	 */
	public void setTimes(byte[] time) {
		this.mTime = time;
	}
	
	@Override
	public Object clone() {
		// The copy shares the time array and the song items with this timer but gets its own song
		// list; setEnable re-applies bit 0x10 from the enabled flag.
		TimerMisc timermisc = new TimerMisc(this.mTimerName, this.mTimerID, this.mGpID, this.mModeFlags);
		timermisc.setTimes(this.mTime);
		timermisc.addSongQueueItem(this.mSongQueueLists);
		timermisc.setPlayerID(this.mPlayerID);
		timermisc.setRepeatMode(this.isRepeatMode);
		timermisc.setEnable(this.isEnabled);
		timermisc.setHoldTime(this.mHoldTime);
		timermisc.setTimerAudioType(this.timerMusicSourceType);
		timermisc.setFmHzNumber(this.mFmHzNumber);
		return timermisc;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o != null) {
			TimerMisc mTimerMisc = (TimerMisc) o;
			// Identity is the timer ID, group ID and player ID only; name, time and songs are
			// ignored here, unlike in isSameTimerExeptiionTimerID.
			if (this.mTimerID == mTimerMisc.getTimerID() && this.mGpID == mTimerMisc.getGpID() && this.mPlayerID.equals(mTimerMisc.getPlayerID()))
				return true;
		}
		return false;
	}
	
	
	/**
	 * 
	 * @return how many songs in timer list 
	 */
	public int getTimerMusicListQueueSize() {
		return mSongQueueLists.size();
	}
	
	public ArrayList<SongQueueItem> getTimerSongQueueList () {
		// Returns the live list, so changes made through it affect this timer.
		return this.mSongQueueLists;
	}

	public byte[] getTimerPropBuffer() {
		byte[] ret = null;
		if (mSongQueueLists == null)	
			return ret;
		byte[] timerName = null;
		int timerNameLen = 0;
		try {
			timerName =  mTimerName.getBytes("utf-8");
			timerNameLen = timerName.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Layout: byte 0 timer ID, bytes 1-4 CRC, 5 group ID, 6 mode flags, 7-12 start time, 13-16
		// hold time. After that, audio timers put the song count in byte 17 and 10-byte song
		// records from byte 18, while FM timers put the frequency in bytes 17-18. The UTF-8 name
		// comes last. E.g. an audio timer with 2 songs and a 4-byte name needs 18 + 20 + 4 = 42
		// bytes.
		if (timerMusicSourceType == 0) {
			ret = new byte[18 + mSongQueueLists.size() * SongQueueItem.getSongMiscLength() + timerNameLen];
		}
		else if (timerMusicSourceType == 1) {
			ret = new byte[19 + timerNameLen];
		}
		
		
		   
		
		LittleEndianUtils.ubyteToBytes(mTimerID, ret, 0);
		LittleEndianUtils.ubyteToBytes(mGpID, ret, 5);
		LittleEndianUtils.ubyteToBytes(mModeFlags, ret, 6);
		
		Tools.BytesArrayCopy(mTime, 0, mTime.length, ret, 7);
		LittleEndianUtils.uintToBytes(mHoldTime, ret, 13);
		int index = -1;
		
		if (timerMusicSourceType == 1) {
			index = 17;
			// The frequency is written as hundredths in an unsigned short, e.g. 98.5 becomes 9850;
			// the cast truncates any further digits.
			LittleEndianUtils.ushortToBytes((short)(mFmHzNumber * 100), ret, index);
			index += 2;
		}
		
		if (timerMusicSourceType == 0) {
			LittleEndianUtils.ubyteToBytes(mSongQueueLists.size(), ret, 17);
			index = 18;
			for (SongQueueItem item : mSongQueueLists) {
				Tools.BytesArrayCopy(item.getSongQueueItemPropBuffer(), 0, SongQueueItem.getSongMiscLength(), ret, index);
				index += SongQueueItem.getSongMiscLength();
			}
 		}
		Tools.BytesArrayCopy(timerName, 0, timerName.length, ret, index);
		// CRC over everything from offset 5, stored at offset 1
		CRC32 crc = new CRC32();
		// The checksum is written last, and its own bytes 1-4 lie outside the summed range, so it
		// does not depend on itself.
		crc.update(Tools.BytesArrayCopy(ret, 5, ret.length));
		long crc32 = crc.getValue();
		LittleEndianUtils.uintToBytes(crc32, ret, 1);
		return ret;
	}
	
	
}
