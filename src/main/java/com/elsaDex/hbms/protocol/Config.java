/*
 * Holds shared constants: send and wait times, list and ID limits, intent extra keys, charset
 * names, cache and preference names, and UDP broadcast and multicast settings. SONG_FILE_CACHE_DIR
 * is the only field that is not final, so code can assign it at runtime.
 */
package com.elsaDex.hbms.protocol;

public class Config {
	public final static int RUDP_SEND_TIME_OUT = 1000;
	/**
	 * Written as 5 * 1000, the same unit as RUDP_SEND_TIME_OUT, so it is five times that timeout.
	 */
	public final static int RUDP_WAIT_SPLITE_PACK_MAX_TIME = 5 * 1000;
	public final static int MAX_GROUP_ID = 255;
	public final static int SWITCH_SONG_MAX_TIME = 500;
	
	public final static int PLAYER_QUEUE_MAX_LENGTH = 50;
	public static final String MUSIC_SEARCH_TMP_FILE_NAME = "music_search.data";
	/**
	 * Directory for cached song files.
	 */
	public static String SONG_FILE_CACHE_DIR = "";

	public final static String EXTRA_SRC_LOCKED = "src_lock";
	public final static String EXTRA_MAC = "mac";
	public final static String EXTRA_SRC_CMD_PORT = "src_cmd_port";
	public final static String EXTRA_SRC_DATA_PORT = "src_data_port";

	
	public final static String ISO_8895_1 = "ISO-8895-1";
	public final static String UTF_8 = "utf-8";
	public final static String GBK = "gbk";
	public static final String GB2312 = "GB2312";

	
	
    public static final String MusicCacheDirName = "cacheformusic";
    public static final String msc_info_prefs = "msv_miscinfo";
    
    /**
     * ISO-8859-1 maps each byte to exactly one char, while UTF-8 can use several bytes per char.
     */
    public static final String singleCharacterCharset = "ISO-8859-1";
    public static final String doubleCharacterCharset = "UTF-8";


    //broadcast ip:255.255.255.255
    public static final String udpBroadcastAddr="255.255.255.255";
    //multicast ip:235.0.0.1
    public static final String udpMulticastAddr="235.0.0.1";
    /**
     * Broadcast and general UDP traffic share port 4999.
     */
    public static final int udpBroadcastPort=4999;
    public static final int udpPort=4999;
	
}
