/*
 * Holds one song download request for one device, together with the transfer state that callers
 * attach to it: progress flags, total length, save path, data stream and socket.
 * getDownloadSongCmdBuffer builds the protocol bytes from the device handler, a sequence value,
 * the song ID and the offset. Equality and hash code depend only on device and song, so two
 * commands for the same song on the same device match whatever their offset or progress. Every
 * flag and resource is a plain field that only callers set and read, and this class never changes
 * them itself.
 */
package com.elsaDex.hbms.protocol.utils;

import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.ui.utils.Song;

import java.io.InputStream;
import java.net.Socket;

/**
 * 
 * @see Does describe musci downLoad protocol and download parameters
 *
 */
public class MusicDownloadCmd
{
	private Device mTargetDevice;
	private Song    mSongNeedDownLoad;
	/**
	 * Passed unchanged as the last argument of the download command, so a new offset must be set
	 * before getDownloadSongCmdBuffer is called for it to reach the bytes.
	 */
	private int mOffset = 0;
	/**
	 * Only the setters below change these three flags.
	 */
	private boolean isSongDownloadProcessing = false;
	private boolean isDownloadFinished = false;
	private boolean isSetupDataChannelTaskRunning = false;
	private long songTotalLength = 0;
	private String mDownloadSavePath;
	private InputStream songInputStream;
	private Socket dataSocket;
	public MusicDownloadCmd(Device dev , Song songLocal, int offSet)
	{
		mTargetDevice = dev;
		mSongNeedDownLoad = songLocal;
		this.mOffset = offSet;
	}
	
	public void setDownLoadOffset(int offset)
	{
		mOffset = offset;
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
			// Fetched on every call rather than stored, so each buffer carries the value the
			// utility returns at that moment.
			int seqValue = HbmsProtocolUtility.getSequenceValue();
			return HbmsProtocolUtility.getSongDownLoadProcCmd(mTargetDevice.getHandler(), seqValue, mSongNeedDownLoad.getSongID(), mOffset);
		}
		// With no device or no song there is nothing to send, and callers get null.
		return null;
	}
	
	/**
	 * Adds the two hash codes of the same fields equals compares, so equal commands always hash
	 * alike.
	 */
	public int hashCode()
	{
		return (mTargetDevice.hashCode() + mSongNeedDownLoad.hashCode());
	}
	
	public void setSongDataInputStream(InputStream songIn)
	{
		songInputStream = songIn;
	}
	
	public InputStream getSongInputStream()
	{
		return songInputStream;
	}
	
	public void setSongDataSocket(Socket sock)
	{
		dataSocket = sock;
	}
	
	public Socket getSongDataSocket()
	{
		return dataSocket;
	}
	
	/**
	 * Offset, flags, length, path, stream and socket are ignored, so a restarted download of the
	 * same song matches the earlier command.
	 */
	public boolean equals(Object o)
	{
		if((null != o)&&(o instanceof MusicDownloadCmd))
		{
			MusicDownloadCmd songDownloadCmd = (MusicDownloadCmd)o;
			if(mTargetDevice.equals(songDownloadCmd.getTargetDevice()) 
					&& mSongNeedDownLoad.equals(songDownloadCmd.getSongNeedToDownLoad()))
				return true;
		}
		return false;
	}
	

	public boolean isSongDownloadProcess()
	{
		return isSongDownloadProcessing;
	}

	public void setSongDownloadProcess(boolean isSongProcessing)
	{
		this.isSongDownloadProcessing = isSongProcessing;
	}
	
	public boolean isDownloadFinished()
	{
		return isDownloadFinished;
	}
	
	public void setDownloadFinished(boolean finished)
	{
		isDownloadFinished = finished;
	}
	
	public boolean isSetupDataChannelTaskRunning()
	{
		return isSetupDataChannelTaskRunning;
	}
	
	public void setDataChannelTaskRunningFlag(boolean running)
	{
		isSetupDataChannelTaskRunning = running;
	}
	
	public void setSongTotalLength(long downLoadTotalLength)
	{
		songTotalLength = downLoadTotalLength;
	}
	
	public long getSongDownloadTotalLength()
	{
		return songTotalLength;
	}
	
	public void setDownloadSavePath(String path)
	{
		mDownloadSavePath = path;
	}
	
	public String getSongDownloadPath()
	{
		return mDownloadSavePath;
	}
}
