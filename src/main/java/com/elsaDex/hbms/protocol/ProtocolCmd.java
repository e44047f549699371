/*
 * Maps protocol command names to their numeric codes and back, grouped by high byte: 0x01 device
 * and channel, 0x02 music lists and downloads, 0x03 play queue and timers, 0x04 player groups,
 * 0x05 playing status, and 0x07 FM. NonProtocolCmd stands for any unknown code. Each constant also
 * carries a handle and a sequence number that callers set. Because each enum constant is a single
 * shared instance, a value set on a command is seen by every user of that command until it is set
 * again.
 */
package com.elsaDex.hbms.protocol;

/**
 * 设备通信协议命令号定义
 * */
public enum ProtocolCmd {
	/**
	 * 协议命令定义
	 * */
	DeviceInquire(0x0101), DeviceInquireRes(0x0102), CmdChannelSetup(0x0103), CmdChannelSetupRes(
			0x0104), CmdChannelPersist(0x0105), CmdChannelPersistRes(0x0106), PropertyInquire(
			0x0107), PropertyInquireRes(0x0108), PropertySetting(0x0109), PropertySettingRes(
			0x010A), PropertyChangeNotice(0x010B), PlayerActivatedStatusNotice(
			0x010C), PlayerActivateCmd(0x010D), FactoryStateReset(0x010E), DeviceHotRestart(
			0x010F),

	// Row Music Info Relatived Protocol Commands
	Mp3ListInquire(0x0201), Mp3ListInquire1(0x021C), Mp3ListInquireRes(0x0202), Mp3ListInquireRes1(
			0x021D), Mp3IDV2DataRequire(0x0203), Mp3IDV2DataRequireRes(0x0204), RecordDownloadStartotice(
			0x0212), MusicServerChangsNotice(0x209),

	// Network Music Relatived Protocol Commands
	SongInquireReq(0x020C), SongInquireRes(0x020D), SongV1HeadReq(0x020E), SongV1HeadRes(
			0x020F), SongDownLoadReq(0x0215), SongDownLoadCancel(0x0216), SongDownLoadTransferRes(
			0x0217), DownloadFileListInqCmd(0x0218), DownloadFileListInqResCmd(
			0x0219), DownloadJobMngCmd(0x021A), DownloadJobMngResCmd(0x021B),

	// PlayQueue Relatived Protocol Commands
	PlayerPlayQueueInquire(0x0301), PlayerPlayQueueInquireRes(0x0302), PlayerPlayQueueReplace(
			0x0303), PlayerPlayQueueReplaceRes(0x0304), PlayerPlayQueueTotalChangedNotice(
			0x0305), PlayerPlayQueueChangedNotice(0x0306),

	// Timer Relatived Protocol Commands
	TimerInquire(0x0307), TimerInquireRes(0x0308), TimerAddedReq(0x0309), TimerAlterReq(
			0x030A), TimerDeleteReq(0x30B), TimerSettingRes(0x030C), TimerChangedNotice(
			0x030D),

	PlayerPlayingTaskChangedNotice(0x0316),

	// PlayerGroup Relatived Protocol Commands
	PlayerGroupBuildup(0x0401), PlayerGroupAlter(0x0402), PlayerGroupSettingsRes(
			0x0403), PlayerGroupSettingsFailsRes(0x0404), PlayerGroupInqire(
			0x0405), PlayerGroupInqireRes(0x0406), PlayerGroupDelete(0x0407), PlayerGroupDeleteRes(
			0x0408), PlayerGroupEditRes(0x0409),

	// Player Status Relatived Commandss
	PlayingStatusControl(0x0501), PlayingStatusNotice(0x0502), PlayerGroupsPlayingStatusNotice(
			0x0503), VolumeControl(0x0504), SoundTrackSet(0x0505), PlayerEQAdjust(
			0x0506), EventNotifyDefualt(0x0507), EventNotify(0x0508),

	// Fm RX Relatived Commands
	FmSearch(0x0701), FmSearchResult(0x0702), FmPlayCmd(0x0703),

	NonProtocolCmd(-1000);

	/**
	 * Handle and sequence stay at -1 until setHandleAndSenquence is called.
	 */
	private int mCmd = -1;
	private int mHandle = -1;
	private int mSequence = -1;

	ProtocolCmd(int cmd) {
		mCmd = cmd;
	}

	public static int FORMAT_SEARCH_CONDITION_KEY = 4;

	public void setHandleAndSenquence(int handle, int sequence) {
		this.mHandle = handle;
		this.mSequence = sequence;
	}

	public int getHandle() {
		return this.mHandle;
	}

	public int getSequence() {
		return this.mSequence;
	}

	public int getCmdNum() {
		return this.mCmd;
	}

	/**
	 * Linear scan over all constants. A code matching none, such as 0x0600, yields NonProtocolCmd
	 * rather than null, and passing -1000 yields NonProtocolCmd through its own code.
	 */
	public static ProtocolCmd getCmd(int cmd) {
		for (ProtocolCmd c : ProtocolCmd.values()) {
			if (cmd == c.getCmdNum()) {
				return c;
			}
		}
		return ProtocolCmd.NonProtocolCmd;
	}

	/**
	 * Static form of getCmdNum, and a null argument throws NullPointerException.
	 */
	public static int getCmdNum(ProtocolCmd proCmd) {
		return proCmd.getCmdNum();
	}
}
