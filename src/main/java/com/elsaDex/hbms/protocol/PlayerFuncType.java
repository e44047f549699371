/*
 * Maps player functions (codes 1 to 12) and decoder formats a source supports (codes 128 to 141)
 * to their integer codes, with a reverse lookup from a code back to its constant.
 */
package com.elsaDex.hbms.protocol;

/**
 * Enumeration of Player Function.
 * 
 */
public enum PlayerFuncType {

	/**
	 * 播放器功能类型定义
	 * */
	Timer(1), GroupPlay(2), LineIn(3), RTVoice(4), EQ(5), LocalMusicSvr(6), LANMusicSvr(
			7), InternetMusicSvr(8), LocalRadio(9), InternetRadio(10), FmRx(11), FmTx(
			12),

	/**
	 * 音源设备的支持解码类型定义
	 * */
	Mp3(128), Wma(129), Wav(130), Mod(131), Ra(132), Cd(133), Aac(134), Mid(
			135), Ogg(136), Md(137), M4a(138), Asf(139), Flac(140), Ape(141);

	private int funcNo = -1;

	PlayerFuncType(int funcNo) {
		this.funcNo = funcNo;
	}

	/**
	 * 获取方法号
	 */
	public int getFuncNo() {
		return this.funcNo;
	}

	/**
	 * 根据方法号获取对应的PlayerFuncType,没有匹配时返回null
	 */
	public PlayerFuncType getPlayerFuncTypeByNo(int no) {
		// Scans every constant and returns the match, or null when no constant has that code.
		// Codes are distinct, so at most one matches.
		PlayerFuncType funcType = null;
		for (int i = 0; i < PlayerFuncType.values().length; i++) {
			if (no == PlayerFuncType.values()[i].getFuncNo()) {
				funcType = PlayerFuncType.values()[i];
			}
		}
		return funcType;
	}
}
