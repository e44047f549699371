/*
 * Describes a download-management job for one song on one device: an action code to send, plus
 * status, rate and action result fields that callers fill in. One constructor sets the action and
 * leaves status, rate and result at -1. The other sets status and rate and leaves the action at 0.
 * getDownloadSongCmdBuffer encodes the song's source ID, song ID and action, and uses the device
 * only as a non-null gate. Equality rests on device and song alone, and a null device or song
 * matches only another null.
 */
package com.elsaDex.hbms.protocol.utils;

import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.ui.utils.Song;

public class MusicFileDownloadJob{

	private Device mTargetDevice;
	private Song    mSongNeedDownLoad;
	private int action = 0;
	/**
	 * Each of these three starts at -1 unless a constructor or setter gives it a value.
	 */
	private int jobStatus = -1;
	private int downloadRate = -1;
	private int downloadActionResult = -1;
	
	public MusicFileDownloadJob(Device dev, Song songLocal , int action)
	{
		mTargetDevice = dev;
		mSongNeedDownLoad = songLocal;
		this.action = action;
	}
	
	public MusicFileDownloadJob(Device targetDevice, Song s, int jobStatus, int downloadRate)
    {
    	mTargetDevice = targetDevice;
    	mSongNeedDownLoad = s;
    	this.jobStatus = jobStatus;
    	this.downloadRate = downloadRate;
    }
	
	public void setDownLoadJobActionRes(int actionRes)
	{
		downloadActionResult = actionRes;
	}
	
	public int getDownLoadJobActionRes()
	{
		return downloadActionResult;
	}
	
	public int getCurrentDownloadRate()
	{
		return downloadRate;
	}
	
	public void setCurrentDownloadRate(int rate)
	{
		this.downloadRate = rate;
	}
	
	public void setDownLoadJobAction(int action)
	{
		this.action = action;
	}
	
	public int getDownLoadJobAction()
	{
		return action;
	}
	
	public int getDownloadStatus()
	{
		return jobStatus;
	}
	
	public void setDownloadStatus(int downloadStatus)
	{
		this.jobStatus = downloadStatus;
	}
	

	public void setTargetDevice(Device dev)
	{
		mTargetDevice = dev;
	}
	
	public Device getTargetDevice()
	{
		return mTargetDevice;
	}

	
	public void setSongNeedDownload(Song song)
	{
		mSongNeedDownLoad = song;
	}
	
	public Song getSongNeedToDownLoad()
	{
		return mSongNeedDownLoad;
	}

	
	public byte[] getDownloadSongCmdBuffer()
	{
		if(null != mTargetDevice && null != mSongNeedDownLoad)
		{
			// The device is checked but not encoded; only the song's source ID, song ID and action
			// go into the buffer.
			return HbmsProtocolUtility.getFileDownMngPtlBuffer(mSongNeedDownLoad.getSongSourceID(), mSongNeedDownLoad.getSongID(), action);
		}
		return null;
	}
	
	/**
	 * Sums the hash codes of the two fields equals compares, so jobs that are equal hash alike.
	 */
	public int hashCode()
	{
		return (mTargetDevice.hashCode() + mSongNeedDownLoad.hashCode());
	}
	
	/**
	 * Jobs are equal when their devices and songs are equal. Action, status and
	 * rate are not compared.
	 */
	public boolean equals(Object o)
	{
		boolean result = false;
		if((null != o)&&(o instanceof MusicFileDownloadJob))
		{
			MusicFileDownloadJob fdownloadJob = (MusicFileDownloadJob)o;
			if(sameValue(mTargetDevice, fdownloadJob.mTargetDevice)
					&& sameValue(mSongNeedDownLoad, fdownloadJob.mSongNeedDownLoad))
				result = true;
		}
		return result;
	}

	/**
	 * Two nulls match, a null and a non-null do not, and otherwise the result is a.equals(b).
	 */
	private static boolean sameValue(Object a, Object b)
	{
		return (a == null) ? (b == null) : a.equals(b);
	}
}
