/*
 * Describes one edit to a device group's song queue: the operation, items to add or insert, IDs to
 * delete, from and to indices for an exchange, and an optional play-after-edit request.
 * getEditQueuePropBufer picks the encoding by operation. totalreplace and add use the caller's
 * handle and sequence and the stored queueVersion. del and exchange ignore those arguments and use
 * the device handler, a newly fetched sequence value and the device's current queue version. When
 * the play flag is set with an index other than -1, a PlaySomeone control for the same group
 * follows the edit bytes.
 */
package com.elsaDex.hbms.protocol.utils;

import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.utils.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @see Does describe the song queue edit
 *
 */
public class SongQueueEditCmd {

	/**
	 * getOpCode supplies the number sent for totalreplace and add; unknow is -1.
	 */
	public enum QueueOperate {
							  totalreplace(0),
							  add(1),
							  del(2),
							  replace(3),
							  exchange(4),
							  unknow(-1);
		private int opCode = -1;
		private QueueOperate(int opCode)
		{
			this.opCode = opCode;
		}
		public int getOpCode()
		{
			return opCode;
		}
	}
	
	private Device mTargetDev;
	private short gpId = 0;
	private List<SongQueueItem> songsQueue = new ArrayList<SongQueueItem>();
	/**
	 * Sent only by the totalreplace and add paths; delete and exchange read the device's current
	 * queue version instead.
	 */
	private int queueVersion = 0;
	private QueueOperate opCode = QueueOperate.unknow;
	/**
	 * Start position for add; totalreplace always sends 0 in its place.
	 */
	private int indexToAddSong = 0;
	private Integer[] songIDDeletedID; // while delete some songs , please insert the ids here;
	/**
	 * Set together by setExchangeToFromIndex, whose arguments come as (to, from) while the command
	 * is built with from before to.
	 */
	private int mMoveToIndex = 0;
	private int mFromIndex = 0;
	private boolean isShouldPlayThisQueue = false;
	private int shouldPlayIndex = -1; // only should play this one.
	
	public SongQueueEditCmd(Device dev , short gpID, QueueOperate opCode, int queueVersion)
	{
		mTargetDev = dev;
		gpId = gpID;
		this.queueVersion = queueVersion;
		this.opCode = opCode;
	}
	
	public QueueOperate getQueueOpCode()
	{
		return opCode;
	}
	
	public void setQueueOpCode(QueueOperate opCode)
	{
		this.opCode  = opCode;
	}
	public void setExchangeToFromIndex(int toIndex , int fromIndex)
	{
		mMoveToIndex = toIndex;
		mFromIndex = fromIndex;
	}
	public void setNeedDelSongIDBuffer(Integer[] buffer)
	{
		songIDDeletedID = buffer;
	}
	
	public Integer[] getNeedDelSongIDBuffer(){
		return songIDDeletedID;
	}
	
	public void setIndexToAddSong(int index)
	{
		indexToAddSong = index;
	}
	
	public Device getDevice() {
		return mTargetDev;
	}
	/**
	 * Writes the same field as setQueueOpCode.
	 */
	public void setOpMode(QueueOperate op)
	{
		opCode = op;
	}
	public QueueOperate getOpMode()
	{
		return opCode;
	}
	public void setDevice(Device mDev) {
		this.mTargetDev = mDev;
	}

	public short getGpId() {
		return gpId;
	}

	public void setGpId(short gpId) {
		this.gpId = gpId;
	}

	public List<SongQueueItem> getSongQueue() {
		return songsQueue;
	}

	/**
	 * A null list makes addSongQueueItem do nothing and getSongQueueItem return null.
	 */
	public void setSongQueue(List<SongQueueItem> songQueue) {
		this.songsQueue = songQueue;
	}
	
	public void addSongQueueItem(SongQueueItem item)
	{
		if(null != songsQueue)
			songsQueue.add(item);
	}
	
	/**
	 * An index at or past the end gives null; for example with three items, i = 3 returns null.
	 */
	public SongQueueItem getSongQueueItem(int i)
	{
		if(null != songsQueue && i< songsQueue.size())
			return songsQueue.get(i);
		else 
			return null;
	}
	
	/**
	 * Builds with the device's current queue version, not the stored queueVersion.
	 */
	public byte[] getQueueExchangeSequenceProp()
	{
		if(null == mTargetDev)
			return null;
		
		else
			return HbmsProtocolUtility.getQueueExchangeSeqCmd(mTargetDev.getHandler(),
					   HbmsProtocolUtility.getSequenceValue(), this.gpId, mTargetDev.getCurrentPlayerQueueVersion(),
					   this.mFromIndex, this.mMoveToIndex);
	}
	
	/**
	 * Builds with the device's current queue version and the stored delete IDs.
	 */
	public byte[] getQueueDelPropBuffer()
	{
		if(null == mTargetDev)
			return null;
		else
			return HbmsProtocolUtility.getQueueItemDeleteCmd(mTargetDev.getHandler(),
					 HbmsProtocolUtility.getSequenceValue(), this.gpId, 
					 mTargetDev.getCurrentPlayerQueueVersion(), this.songIDDeletedID);
	}
	
	public boolean isShoudPlayThisCmdQueue()
	{
		return this.isShouldPlayThisQueue;
	}
	
	/**
	 * An index of -1 stops the play command from being appended even when shouldPlay is true.
	 */
	public void setPlayThisCmdQueue(boolean shouldPlay , int playIndex)
	{
		this.isShouldPlayThisQueue = shouldPlay ;
		this.shouldPlayIndex = playIndex;
	}
	
	public void setIndexShouldToPlay(int index)
	{
		shouldPlayIndex = index;
	}
	
	public int getIndexShouldToPlay()
	{
		return shouldPlayIndex;
	}
	/*
	 * @see If You want to create the CMD, please make sure you have set the QueueOpCode
	 */
	public byte[] getEditQueuePropBufer(int handle, int sequence)
	{
		byte[] ret = null;
		
		switch(opCode)
		{
		case totalreplace:
			// toArray with an empty array returns a new array sized to the list, in list order.
			ret = HbmsProtocolUtility.getQueueEditCmdBuffer(handle, sequence, this.gpId, this.queueVersion,this.opCode.getOpCode(),
					0, this.songsQueue.toArray(new SongQueueItem[0]));
			break;
		case add:
			ret = HbmsProtocolUtility.getQueueEditCmdBuffer(handle, sequence, this.gpId, this.queueVersion, this.opCode.getOpCode(),
					this.indexToAddSong, this.songsQueue.toArray(new SongQueueItem[0]));
			break;
		case del:
			// The handle and sequence arguments are not used here.
			ret = HbmsProtocolUtility.getQueueItemDeleteCmd(mTargetDev.getHandler(),
					 HbmsProtocolUtility.getSequenceValue(), this.gpId, 
					 mTargetDev.getCurrentPlayerQueueVersion(), this.songIDDeletedID);
			break;
		case exchange:
			ret = HbmsProtocolUtility.getQueueExchangeSeqCmd(mTargetDev.getHandler(),
					   HbmsProtocolUtility.getSequenceValue(), this.gpId, mTargetDev.getCurrentPlayerQueueVersion(),
					   this.mFromIndex, this.mMoveToIndex);
			break;
		// replace and unknow land here, and ret stays null before the play step.
		default:
			break;
		}
		
		// With the flag set and a real index, a PlaySomeone command for the queue's group is
		// appended after the edit bytes, so the device receives the edit and then the play in one
		// buffer.
		if(this.isShouldPlayThisQueue && -1 != this.shouldPlayIndex)
		{
			PlayingMode playingMode = new PlayingMode(PlayingMode.PlayingAction.PlaySomeone); 
			playingMode.setSongIndex(shouldPlayIndex);
			PlayingControlCmd playCntCmd = new PlayingControlCmd(this.mTargetDev,playingMode);
			playCntCmd.setGroupID(this.gpId);
			byte[] playCntBuffer = playCntCmd.getPlayingControlCmdProp();
			if(null != playCntBuffer)
			{
				ret = Tools.mergeTwoBytesArrays(ret, playCntBuffer);
			}
		}
		return ret;
	}
}
