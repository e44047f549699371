/*
 * Identifies a song by the DMS ID it comes from plus its song ID, carrying the DMS address and
 * port as extra data. It packs that identity into the 10-byte record that TimerMisc places in its
 * timer buffer. Equality and hashing use only the DMS ID, compared case-insensitively, and the
 * song ID.
 */
package com.elsaDex.hbms.protocol.utils;

import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.utils.Tools;

import java.io.Serializable;
import java.util.Locale;

public class SongQueueItem implements Serializable {
	
	/**
	 * serializable
	 */
	private static final long serialVersionUID = 5537497668083732409L;
	
	private String mDmsID;
	private String mDmsIp;
	private int mDmsPort; 
	private long mSongId;
	public SongQueueItem(String dmsId, String dmsIp, int dmsPort, long songId) {
		this.mDmsID = dmsId;
		this.mDmsIp = dmsIp;
		this.mDmsPort = dmsPort;
		this.mSongId = songId;
	}
	
	/**
	 * Leaves the address null and the port 0; equals, hashCode and the byte record never read
	 * them.
	 */
	public SongQueueItem(String dmsID, long songID) {
		this.mDmsID = dmsID;
		this.mSongId = songID;
	}
	
	
	
	public static int getSongMiscLength() {
		return 10;
	}
	
	public String getDmsID() {
		return mDmsID;
	}
	
	public void setDmsID(String dmsID) {
		this.mDmsID = dmsID;
	}
	
	public String getDmsIp() {
		return mDmsIp;
	}
	
	public void setDmsIp(String dmsIp) {
		this.mDmsIp = dmsIp;
	}
	
	public int getDmsPort() {
		return mDmsPort;
	}
	
	public void setDmsPort(int port) {
		this.mDmsPort = port;
	}
	
	public long getSongId() {
		return mSongId;
	}
	
	public void setSongId(long songId) {
		this.mSongId = songId;
	}
	
	@Override
	public String toString() {
		return new StringBuilder(String.valueOf(mDmsID)).append(":").append(mDmsIp).append(":").append(mDmsPort).append(":").append(mSongId).toString();
		
	}
	
	@Override
	public boolean equals(Object o) {
		if (o != null) {
			if (o instanceof SongQueueItem) {
				SongQueueItem item = (SongQueueItem) o;
				// A Song with the same source ID and song ID also counts as equal to this item.
				if (item.getDmsID().equalsIgnoreCase(this.mDmsID) && item.getSongId() == this.mSongId)
					return true;
			}
			
			if (o instanceof Song) {
				Song item = (Song) o;
				if (item.getSongSourceID().equalsIgnoreCase(this.mDmsID) 
						&& item.getSongID() == this.mSongId)
					return true;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Folding case with the root locale keeps hashes equal for IDs that equalsIgnoreCase
		// accepts, e.g. "AB" and "ab".
		return (mDmsID == null ? 0 : mDmsID.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode()) * 7 + Long.valueOf(mSongId).hashCode() * 11;
	}
	

	public byte[] getSongQueueItemPropBuffer() {
		byte[] ret = null;
		
		// Returns null for a null or empty DMS ID; otherwise the converted ID fills the record
		// from offset 0 and the song ID is written from offset 6.
		if (mDmsID != null && mDmsID.length() != 0) {
			ret = new byte[getSongMiscLength()];
			byte[] macAddr = Tools.dealWithMacAddress(mDmsID);
			Tools.BytesArrayCopy(macAddr, 0, macAddr.length, ret, 0);
			LittleEndianUtils.uintToBytes(mSongId, ret, 6);
		}
		return ret;
	}
}
