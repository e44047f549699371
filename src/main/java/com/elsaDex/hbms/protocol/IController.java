/*
 * Declares the callbacks the protocol layer calls on its controller. They cover local-device
 * broadcast and search, music list and queue fetches, and a set of NoticeOf methods that report
 * device, property, queue, timer, group, download and channel events toward the GUI. The interface
 * holds no state, so each implementer decides on threading and on what each notice triggers.
 */
package com.elsaDex.hbms.protocol;

import com.elsaDex.hbms.protocol.utils.GroupMisc;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.hbms.ui.utils.Song;

import java.net.DatagramSocket;
import java.util.ArrayList;

public interface IController {

	/**
	 * Both broadcast methods get their DatagramSocket from the caller instead of owning one.
	 */
	public void BroadcastLocalDevice(Device device , DatagramSocket datagramSocket );
	public void DeviceSearch();
	public void RetransBroadcastLocalDevice(DatagramSocket datagramSocket , final String ip , final int port );

	/**
	 * Description:收到领导报告调查设备护具后，通知GUI
	 * @Param byte[] ：上报设备护具buffer
	 * @Param String : lockStr设备锁信息
	 */
	public void NoticeOfDeviceFetched(byte[] data  ,String lockStr);

	/**
	 * Description：从播放设备调查到属性后，通知gui.
	 * @Param Device: property被修改的设备对象
	 * @Param int : propertytype被设置的property类型码
	 * @param byte []: property对应的byte数组。
	 */
	public void NoticeOfPropertyInquire(Device device , int propType, byte[] xbData);

	/**
	 * Description：播放设备返回开启/停止录音信息后，通知gui.
	 * @Param int : groupId播放设备所在组编号
	 * @param int : status 组录音状态，1录音中，0停止录音
	 */
	public void NoticeOfRecordStart(Device device ,int groupId, int status);
	public void NoticeOfCmdChannelSetup(int status, byte[] data, int dataLen,
			Device sender, DeviceType deviceType);
	/**
	 * Fetched songs arrive as an array, together with the originating ProtocolCmd, the song id and
	 * size, and a byte count.
	 */
	public void NoticeOfMusicListFetched(int byteTransfered ,final Device device,DeviceType deviceType,
			ProtocolCmd pCmd, long songid, long sizeOfSong, Song[] xbSongArray);

	public void NoticeOfSongDownloadStatus(Device device,long totalWritten , int allTotal , long songid ,  int progress);
	public void NoticeFromPlayer_PlayingQueueChanged(Device player , int function , int total , int opeType , byte[] data);
	/**
	 * These player notices name the player by an id string; DeviceManager.getDeviceByID resolves
	 * such an id together with a DeviceType.
	 */
	public void NoticeFromPlayer_PlayingStatusChanged(String deviceid, byte[] data);
	public void NoticeFromPlayer_TimerChanged(String deviceid , int status , int timerid ,int danceid ,int groupid , byte[] data);
	public void NoticeOfSongFileDownloadStatus(Device device, String filePath,
			long totalSize, int status, int progress);
	public void NoticeOfSongFileDownloadMngRes(Device device, String filePath,
											   long totalSize, int opType , int result);

	public void NoticeFromMusicServer(String data);

	/**
	 * Queue results come as a list of SongQueueItem for a short group id, the same width as
	 * DeviceManager.curGroupID.
	 */
	public void NoticeOfPlayingQueueInquire(Device device, short groupID, ArrayList<SongQueueItem> queueItems , String playerID);
    public void MusicQueueFetch();
	public void MusicListFetch();
    
    /**
     * Description：查询成员设备的时钟和录音状态
     */
    public void NoticeOfGroupPlayingStatusChanged(int groupID , byte[] buff);
    
	/**
	 * Description：回应coordiator查询节目定时器
	 * @Param Device: 节目定时器的设备对象
	 */
	public void NoticeOfTimerInquireRes(Device device);

	/**
	 * @Param Device
	 * @Param status：组节目定时器设置状态，1成功，0失败.
	 * @Param int： 组节目定时器标识(id)号.
	 * @Param int： 成员设备代用,0:正常;  <0: 异常
	 */
	public void NoticeOfTimerSettingRes(Device device, int status,int timerId,int result);

	public void NoticeOfTimerInquire(Device device);

	public void NoticeOfGroupDelete(int groupid);

	public void NoticeOfGroupCreateModify(Device device, int groupid, int member);

	public void NoticeOfGroupEditRes(Device device, int type, int groupid,int result);

	public void NoticeOfGroupCreateModified(Device device, int type);

	public void NoticeOfGroupInquire(Device device, GroupMisc gpMisc);

	/**
	 * @param sender :Player Device Request
	 * @param errCode
	 * */
	public void NoticeFromPlayer_PlayQueueReplaced(Device sender, int errCode);

	public void NoticeOfPropertySettingsRes(Device sender, int type, int status);
    public void NoticeOfMusicID3Fetched(Device sender, long songId , byte[] id3Data) ;
    public void NoticeOfPlayerFmSearchResult(Device sender); //fm电台扫描结束

	/**
	 * Names the player by an IP string rather than a Device; DeviceManager.getDeviceByIp resolves
	 * such a string together with a DeviceType.
	 */
	public void NoticeOfPlayerPlayingTaskChanged(String ip , final int detailedType);

	public void NoticeOfCmdChannelPerssist(Device newDevice , int stauts);

	public void NoticeOfPlayingQueueReplaced(Device device);
}
