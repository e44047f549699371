/*
 * Holds the parameters for a play request to a player device: the source address as an IP string
 * and port, the online song ID, and a MAC string. Only getters and setters are defined here, and
 * nothing is encoded into bytes.
 */
package com.elsaDex.hbms.protocol.utils;

import com.elsaDex.hbms.protocol.Device;

public class RtOnLineScrPlayCmd 
{
	private Device player;
	private String srcIp;
	private int srcPort;
	// indicate the current online song id
	private int songID; 
	// Rt's mac address.
	private String mac;

	public RtOnLineScrPlayCmd(Device player, String srcIp, int srcPort,int songID) {
		super();
		this.player = player;
		this.srcIp = srcIp;
		this.srcPort = srcPort;
		this.songID = songID;
	}
	
	/**
	 * The constructor does not take the MAC, so it stays null until this is called.
	 */
	public void setMac(String mac)
	{
		this.mac = mac;
	}
	public String getMac()
	{
		return mac;
	}
	public Device getPlayer() {
		return player;
	}

	public void setPlayer(Device player) {
		this.player = player;
	}

	public String getSrcIp() {
		return srcIp;
	}

	public void setSrcIp(String srcIp) {
		this.srcIp = srcIp;
	}

	public int getSrcPort() {
		return srcPort;
	}

	public void setSrcPort(int srcPort) {
		this.srcPort = srcPort;
	}

	public int getSongID() {
		return songID;
	}

	public void setSongID(int songID) {
		this.songID = songID;
	}


}
