package com.elsaDex.misc;

// Calls from SourceService (the music server) back into HbmsService, which registers itself.
interface IMusicServiceCallback {
	void BroadcastMusicServerData(in byte[] data);
	void CmdAndDataMonitorPortChanged(int cmdPort, int dataPort);
	boolean isThatDevice(String ip, int deviceType);
	String getDeviceIp(String deviceMac, int deviceType);
	int getDeviceTcpCmdPort(String deviceMac, int deviceType);
	int getDeviceTcpDataPort(String deviceMac, int deviceType);
	int getDeviceTcpDownloadPort(String deviceMac, int deviceType);
	String getSongName(String deviceMac, long songId);
}
