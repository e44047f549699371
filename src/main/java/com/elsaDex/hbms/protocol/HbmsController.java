/*
 * Turns decoded protocol notices into shared state and UI messages. Discovery records become
 * Device objects registered through DeviceManager. Play queue, playing status, timer and property
 * notices update per-device or per-group caches in DeviceManager's static maps before posting a
 * numbered message to the current top activity handler or the service handler. Song list pages are
 * written to content providers and grouped by file path, and the final page triggers directory
 * gathering and a completion message to the service task handler. setHbmsApplication must run
 * before any notice that reads preferences, the database or files, and setCurrentActivityHandler
 * picks which screen receives UI messages.
 */
package com.elsaDex.hbms.protocol;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.belvero.datas.AudioSourceData;
import com.belvero.datas.Util;
import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.datapersist.DatabaseTools;
import com.elsaDex.hbms.protocol.datapersist.SongsInfo;
import com.elsaDex.hbms.protocol.utils.EditResCmd;
import com.elsaDex.hbms.protocol.utils.GroupMisc;
import com.elsaDex.hbms.protocol.utils.HbmsProtocolUtility;
import com.elsaDex.hbms.protocol.utils.LittleEndianUtils;
import com.elsaDex.hbms.protocol.utils.MusicFileDownloadJob;
import com.elsaDex.hbms.protocol.utils.PlayingMode;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.hbms.protocol.utils.TimerMisc;
import com.elsaDex.hbms.ui.MainActivity;
import com.elsaDex.hbms.ui.MusicSearchResult;
import com.elsaDex.hbms.ui.MusicSourceMngActivity;
import com.elsaDex.hbms.ui.SettingsRoom;
import com.elsaDex.hbms.ui.utils.MusicSourceType;
import com.elsaDex.hbms.ui.utils.PlayingStatus;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.utils.Misc;
import com.elsaDex.utils.Tools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Keeps little state of its own: the fields below plus DeviceManager statics that other classes
 * also read and write, with no locking in this class. Most notices return early on null devices
 * and report through Handler messages rather than return values.
 */
public class HbmsController implements IController
{
	/**
	 * Callback through which a device joins the keep-alive queue; NoticeOfCmdChannelSetup calls it
	 * once for each successful command channel setup.
	 */
	public interface NotifyToKeepTcpLive
	{
		void addToTcpKeepLiveQueue(Device dev);
	}
	
	/**
	 * Callback that receives download acceptance; note the parameter order puts totalLength before
	 * outPutType, unlike NoticeOfSongDownloadStatus, which reorders them when forwarding.
	 */
	public interface OnSongDownloadAccept
	{
		void songDownloadAccept(Device dev, long songId, long totalLength, int outPutType, int descriptionType);
	}
	
	private final String TAG = "HbmsController";

	/**
	 * Per-device map from song file path to a list of songs, filled by doSongFileDirectoryMap.
	 * doDirGather nests child path entries inside their parent's list.
	 */
	private HashMap<Device, HashMap<String, Object>> mSrcSongDirMap = new HashMap<Device, HashMap<String, Object>>();
	
	/**
	 * Handler of the screen currently in front. Several notices test its runtime class with
	 * instanceof to decide whether that screen should get a message.
	 */
	private Handler mTopActivityHandler ;

	private HbmsApplication mHbmsApp;
	/**
	 * Assigned only in setHbmsApplication; while it is null, song list and search result
	 * persistence is skipped.
	 */
	private NetMusicPersistentUtil netMusicPersistentUtil;

	private OnSongDownloadAccept onSongDownloadAccpet;
	private NotifyToKeepTcpLive tcpKeepLiveNotifier;

	
	/**
	 * The handler may be null; every notice that posts UI messages either checks it or relies on
	 * the surrounding try block.
	 */
	public HbmsController(Handler handle)
	{
		mTopActivityHandler = handle;
	}
	
	public void setCurrentActivityHandler(Handler handle)
	{
		mTopActivityHandler = handle;
	}
	
	public void setKeepTcpKeepLiveInerface(NotifyToKeepTcpLive notifier)
	{
		tcpKeepLiveNotifier = notifier;
	}
	
	public void setOnSongDownloadAcceptInterface(OnSongDownloadAccept onSongDownloadAccept)
	{
		this.onSongDownloadAccpet = onSongDownloadAccept;
	}
	
	/**
	 * Must run before notices that read preferences, the database or files. It also binds the
	 * persistence helper to the same application, so both stay null until this call.
	 */
	public void setHbmsApplication(HbmsApplication hbmsApp)
	{
		mHbmsApp = hbmsApp;
		netMusicPersistentUtil = NetMusicPersistentUtil.getInstance(hbmsApp);
	}
	
	public HbmsApplication getHbmsApplication()
	{
		return mHbmsApp;
	}
	
	@Override
	public void DeviceSearch() 
	{
	}

	/**
	 * Unicasts this app's music server and controller port declarations to a single target. It
	 * returns quietly when wifi is down, the target IP is empty, the port is zero, or the port
	 * equals the broadcast port used by BroadcastLocalDevice.
	 */
	@Override
	public void RetransBroadcastLocalDevice(	DatagramSocket sock,
												String targetIp,
												int targetPort) 
	{
		if(!DeviceManager.wifi_connected)
			return;
		try
		{
			// A new socket is opened when the caller passes none.
			if(sock == null)
			{
				sock = new DatagramSocket();
			}
			if(targetIp == null || targetIp.length() == 0 || targetPort == 0 || targetPort == Config.udpBroadcastPort)
				return;
			
			int srcCmdPort = 0;
			int srcDataPort = 0;
			boolean isLockStatus = false;
			// Ports and lock flag come from the "msv_miscinfo" preferences and default to 5000,
			// 5001 and unlocked when nothing is stored.
			SharedPreferences shared_prefs = mHbmsApp.getSharedPreferences("msv_miscinfo", Context.MODE_PRIVATE);
			srcCmdPort = shared_prefs.getInt("src_cmd_port", 5000);
			srcDataPort = shared_prefs.getInt("src_data_port", 5001);
			
			isLockStatus = shared_prefs.getBoolean("src_lock", false);
			
			// Falls back to the stored "mac" preference; if that is also empty, nothing is sent at
			// all.
			String mac = DeviceManager.getLocalDevicemac();
			if(mac == null)
			{
				mac = shared_prefs.getString("mac", "");
			}
			
			if(mac.length() != 0)
			{
				// The music server declaration carries both source ports and the lock flag; it is
				// sent only when the builder returns a buffer.
				byte[] localNotifyBuffer = HbmsProtocolUtility.getMusicServerDeclaredPortCmd(HbmsProtocolService.getBroadcastPort(),srcCmdPort,srcDataPort, mac,isLockStatus);
				if(localNotifyBuffer!= null)
				{
					DatagramPacket dataPack = new DatagramPacket(	localNotifyBuffer
																	,localNotifyBuffer.length
																	,InetAddress.getByName(targetIp)
																	,targetPort);
					sock.send(dataPack);
				}

				// The controller declaration carries only the broadcast port and MAC. It is built
				// and sent independently, so a null music server buffer does not stop it.
				byte[] controllerNotify = HbmsProtocolUtility.getControllerPortDeclaredPortCmd(HbmsProtocolService.getBroadcastPort(),  mac);
				if(controllerNotify!=null)
				{
					DatagramPacket dataPack =new DatagramPacket(controllerNotify, controllerNotify.length,
																InetAddress.getByName(targetIp),
																targetPort);
					sock.send(dataPack);
				}
			}
		}
		catch (SocketException e)
		{
			// Every failure is logged and swallowed; the caller gets no sign that nothing was
			// sent.
			Misc.e("HbmsController", e.toString());
		} catch (UnknownHostException e)
		{
			Misc.e("HbmsController",e.toString());
		} catch (Exception e)
		{
			Misc.e("HbmsController",e.toString());
		}
	}
	
	/**
	 * Broadcasts the controller and music server declarations to the configured broadcast address
	 * and port. The dev argument only gates the call and is not otherwise used.
	 */
	@Override
	public void BroadcastLocalDevice(Device dev,DatagramSocket mssock) 
	{
		if(dev != null)
		{
			try
			{
				SharedPreferences shared_prefs = mHbmsApp.getSharedPreferences("msv_miscinfo", Context.MODE_PRIVATE);
				int srcCmdPort = shared_prefs.getInt("src_cmd_port", 5000);
				int srcDataPort = shared_prefs.getInt("src_data_port", 5001);
				String mac;
				DatagramPacket controllerNotifyDataPack = null;
				DatagramPacket musicServerNotifyDataPack = null;
				int count = 1;
					mac= DeviceManager.getLocalDevicemac();
					if(mac == null)
					{
						// Second fallback: resolve the local IP to a MAC. If both lookups fail,
						// the method returns before building any packet.
						mac = Tools.getDeviceMacByIp(Tools.getLocalHostIp());
					}
					
					if(mac == null)
					{
						return;
					}

					// The controller declaration passes -1 for both source ports because only the
					// music server declaration advertises command and data ports.
					byte[] controllerNotifyBuffer = HbmsProtocolUtility.getDeclaredAndDisCoveryProtBuffer(  mac
																											,HbmsProtocolService.getBroadcastPort()
																				 							,-1
																				 							,-1
																											,false// an auto declard protocol.
																											,DeviceType.Controller);
					controllerNotifyDataPack  = new DatagramPacket(controllerNotifyBuffer
																	 , controllerNotifyBuffer.length
																	 , InetAddress.getByName (Config.udpBroadcastAddr)
																	 , Config.udpBroadcastPort);
					byte[] musicNotifyBuffer = HbmsProtocolUtility. getDeclaredAndDisCoveryProtBuffer( 	mac
																										 ,HbmsProtocolService.getBroadcastPort()
																		 								 ,srcCmdPort
																		 								 ,srcDataPort
																		 								 ,false  // an auto declard protocol.
																	 				 							 ,DeviceType.MusicServer);
					musicServerNotifyDataPack = new DatagramPacket(	musicNotifyBuffer
																	,musicNotifyBuffer.length
																 	,InetAddress.getByName (Config.udpBroadcastAddr)
					                                                 , Config.udpBroadcastPort);
				// Reuses the caller's socket when given one; otherwise a new socket is opened.
				DatagramSocket sock = null;
				if(mssock != null)
					sock = mssock;
				else
					sock = new DatagramSocket();
				// count is fixed at 1, so each declaration goes out once per call, controller
				// first.
				for(int i = 0; i < count; i++)
				{
					sock.send(controllerNotifyDataPack);
					sock.send(musicServerNotifyDataPack);
					for(int j=0; j<1000; j++); //wait a moment.
				}
			} catch (SocketException e)
				{
				}catch (UnknownHostException e)
				{
					e.printStackTrace();
				}catch(IOException e)
				{
					e.printStackTrace();
				}catch (Exception e)
				{
					e.printStackTrace();
				}
		}
	}

	/**
	 * Parses one discovery record. Layout: a 6-byte MAC, a type flag byte, an optional port block
	 * (a ushort length, then 3-byte entries), an optional ushort that is skipped, then
	 * type-length-value entries. The device is built and registered only when a top handler
	 * exists.
	 */
	@Override
	public void NoticeOfDeviceFetched(byte[] devInfo, String ip) 
	{
		if(mTopActivityHandler == null)
		{
			Misc.d("HbmsController", "NoticeOfDeviceFetched(byte[] devInfo),mActivity handler is null");
		}else if(devInfo != null && devInfo.length >= 7)
		{
			int index = 0;
			// Bytes 0 to 5 become the device ID in MAC form, and the IP comes from the packet
			// sender.
			String deviceID = Tools.dealWithMacAddress(Tools.BytesArrayCopy(devInfo, index, index+6));
			index += 6;

			Device dev = new Device(deviceID,"",ip,null);
			int deviceType = LittleEndianUtils.bytesToUbyte(devInfo, index);
			index++;
			// Flags are tested lowest bit first, so a byte with several bits set takes the first
			// match; for example 0x03 yields Player, not MusicServer. A byte matching none leaves
			// the type unset.
			if((deviceType & 0x01) == 0x01)// 1b Player
			{
				dev.setDeviceType(DeviceType.Player);
			}
			else if((deviceType & 0x02) == 0x02)//10b  Music Server
			{
				dev.setDeviceType(DeviceType.MusicServer);
			}else if((deviceType&0x04) == 0x04)//100b coordinator
			{
				dev.setDeviceType(DeviceType.Coordinator);
			}else if((deviceType&0x08) == 0x08)//1000b adapter
			{
				dev.setDeviceType(DeviceType.Adapter);
			}else if((deviceType&0x10) == 0x10)//10000b controller
			{
				dev.setDeviceType(DeviceType.Controller);
			}else if((deviceType&0x20) == 0x20)//100000b embeded src
			{
				dev.setDeviceType(DeviceType.EmbededSrc);
			}
			// Lock values are collected separately so they can be applied again after
			// dealWithDeviceFoundTask, which may return a different, already known Device
			// instance.
			boolean isLock = false, isLockedBySelf = false;
			if(index < devInfo.length)
			{
						// port declarations: 3 bytes each (type byte + port ushort)
						int portDeclaredLength = LittleEndianUtils.bytesToUshort(devInfo, index );
						index += 2;
						// A zero block length, or one that is not a multiple of three, drops the
						// whole record: the device is never registered and no message is sent. For
						// example, length 9 gives three entries, while length 10 returns.
						if(portDeclaredLength == 0)
							return;
						
						int portDeclaredCount = portDeclaredLength / 3;
						int priDeclareCount = portDeclaredLength%3;
						if(priDeclareCount != 0)
							return;
						for(int i = 0; i < portDeclaredCount; i++)
						{
							int portType = LittleEndianUtils.bytesToUbyte(devInfo,index);
							index++;
							int portValue = LittleEndianUtils.bytesToUshort(devInfo, index);
							index += 2;
							// Port types: 0 is the notify port, 1 and 5 are both the TCP command
							// port, 2 is TCP data, 4 is UDP command and 7 is TCP download. Unknown
							// types are read and skipped.
							if(portType == 0)
							{
								dev.setNotifyPort(portValue);							
							}
							else if(portType == 1)
							{
								dev.setTcpCmdPort(portValue);
							}
							else if(portType == 2)
							{
								dev.setTcpDataPort(portValue);
							}else if(portType == 4)
							{
								dev.setUdpCmdPort(portValue);
							}
							else if(portType == 5)
							{
								dev.setTcpCmdPort(portValue);
							}
							else if(portType == 7)
							{
								dev.setTcpDownloadDataPort(portValue);
							}
							
						}
				if(index < devInfo.length)
				{
					// The value is read only to step past it.
					LittleEndianUtils.bytesToUshort(devInfo, index);
					index += 2;
				}
				int length;
				// Each entry has a type byte and a ushort length, and the loop advances by the
				// length after the body is read. A body longer than the record is still handled by
				// the case code.
				for(; index < devInfo.length; index += length)
				{
					int type = LittleEndianUtils.bytesToUbyte(devInfo, index);
					index++;
					length = -1;
					// The length is read only when more than two bytes remain after the type byte.
					// Otherwise it stays -1 and the loop stops; for example, a trailing type byte
					// followed by two bytes ends parsing.
					if(devInfo.length - index > 2)// only read the length when enough bytes remain
					{
						length = LittleEndianUtils.bytesToUshort(devInfo, index);
						index += 2;
					}
					// A zero length also ends parsing. type comes from an unsigned byte, so only
					// the length part of this test can trigger.
					if(length <= 0 || type < 0)
					{
						break;
					}
					switch(type)
					{
					case 18:
					{
						// lock status followed by the mac of the locking device
						int openStatus = LittleEndianUtils.bytesToUbyte(devInfo, index);
						String mac = Tools.dealWithMacAddress(Tools.BytesArrayCopy(devInfo, index+1, index+7));
						String localMac = DeviceManager.getLocalDevicemac();
						if(localMac == null)
						{
							localMac = Tools.getDeviceMacByIp(Tools.getLocalHostIp());
						}
						
						if(localMac != null)
						{
							if(openStatus == 1)
							{
								if(mac.equalsIgnoreCase(localMac))
								{
									dev.setLockedBySelf(true);
									dev.setLocked(true);
									isLock = true;
									isLockedBySelf = true;
								}else
								{
									dev.setLockedBySelf(false);
									dev.setLocked(true);
									isLock = true;
									isLockedBySelf = false;
								}
							}else if(openStatus == 0)
							{
								dev.setLocked(false);
								dev.setLockedBySelf(false);
								isLock = false;
								isLockedBySelf = false;
							}
						}
						break;
					}
					case 19:
						// Entry 19 only marks that the device reports directory info; that flag is
						// what lets doSongFileDirectoryMap and doDirGather act for this device.
						dev.setHaveDirInfo(true);
						break;
					default:
						break;
					}
				}
			}

			// From here on dev may be the registered instance, so the lock flags are written to
			// that object.
			dev = DeviceManager.dealWithDeviceFoundTask(dev);
			dev.setLocked(isLock);
			dev.setLockedBySelf(isLockedBySelf);
			// Player devices are posted (message 3) only to the two device management handlers,
			// and music servers only to the source management handler. A device with both checks
			// true is tested for both.
			if(dev.isPlayerDevice())
			{
				if(mTopActivityHandler instanceof MainActivity.DevMngHandler 
						|| mTopActivityHandler instanceof SettingsRoom.RoomDevHandler)
				{
					mTopActivityHandler.sendMessageDelayed(Message.obtain(mTopActivityHandler, 3, dev), 0);
				}
			}
			if(dev.isMusicServerDevice())
			{
				if(mTopActivityHandler instanceof MusicSourceMngActivity.MusicSourceMngHandler)
				{
					mTopActivityHandler.sendMessageDelayed(Message.obtain(mTopActivityHandler, 3, dev), 0);
				}
			}
			
			// Lock changes are posted as message 64 whatever the handler's class.
			if(dev.isLockStatusChanged())//some dev lock status changed.
			{
				Message.obtain(mTopActivityHandler, 64, dev).sendToTarget();
			}
		}else
		{
			Misc.d("HbmsController","The para doesn't contain a intact device info. 最少 need 7字节");
		}
	}

	@Override
	public void MusicListFetch() 
	{
	}

	/**
	 * Handles one page of a song list. A page with sequence 0 is also saved as a search result.
	 * When the search result screen is in front, it only gets message 5 and the page is not added
	 * to the device's song list or counted.
	 */
	@Override
	public void NoticeOfMusicListFetched(	int sequence
											,Device dev,DeviceType serviceType
											,ProtocolCmd curCmd
											,long total
											,long offset
											,Song[ ] songs)
	{
		Log.v("lzf", "NoticeOfMusicListFetched...........NoticeOfMusicListFetched");
		if(dev == null)//music server dev should be not null.
			return;
		
		if(sequence == 0 && songs != null && netMusicPersistentUtil != null)
		{
			netMusicPersistentUtil.doPersistMusicSearchResult(songs);
		}
		
		if(	    mTopActivityHandler != null 
				&& mTopActivityHandler instanceof MusicSearchResult.SearchResultHandler )
		{
			Message.obtain(mTopActivityHandler, 5).sendToTarget();
		}else
		{
			// Per-device buffer in DeviceManager.mAllSongs, created on the first page. It is
			// cleared after every page, so it never holds more than the current page.
			ArrayList<Song> ss = DeviceManager.mAllSongs.get(dev);
			if(ss == null)
			{
				ss = new ArrayList<Song>();
				DeviceManager.mAllSongs.put(dev, ss);
			}
			if(songs == null)
				return;
			if(songs.length == 0)
				return;
			// The device's running count is the only record of progress across pages; it is reset
			// to 0 once the total is reached.
			int  curCount = dev.getMusicCurrenSongCount();
			curCount += songs.length;
			dev.setMusicCurrenSongCount(curCount);

			// Both branches do the same work: append the page, hand a shallow copy to the database
			// insert and the page to the directory map, then clear. Passing the clone means
			// ss.clear() cannot empty the list given to the insert.
			if(total > 100)
			{
				for(int i = 0; i < songs.length; i++)
				{
					ss.add(songs[i]);
				}
				if(netMusicPersistentUtil != null)
				{
					netMusicPersistentUtil.doInsertDatabase((ArrayList<Song>) ss.clone());
					netMusicPersistentUtil.doSongFileDirectoryMap(dev, songs);
					Log.v("lzf", "ss.size() > 100 || total - curCount < 100");
				}
				ss.clear();
			}else
			{
				for(int i = 0; i < songs.length; i++)
				{
					ss.add(songs[i]);
				}
				if(netMusicPersistentUtil != null)
				{
					netMusicPersistentUtil.doInsertDatabase((ArrayList<Song>) ss.clone());
					netMusicPersistentUtil.doSongFileDirectoryMap(dev, songs);
					Log.v("lzf", "total<<<<<<<<<100");
				}
				ss.clear();
			}
			// Message 5 is posted with a 10 ms delay once more than 20% has arrived, more than 50
			// songs have arrived, or the total is under 50. For example, total 1000 with count 150
			// gives 0.15, but 150 > 50, so it posts; with total 40, every page posts.
			if(((curCount != 0&&((float)curCount/total)>0.2F)||(curCount>50)||total<50)
					&&mTopActivityHandler != null)
			{
				mTopActivityHandler.sendMessageDelayed(Message.obtain(mTopActivityHandler, 5,dev), 10);
			}
			Log.v("lzf", "total =  "+total+" curCount  "+curCount);
			
			// Overshoot counts as complete; for example, total 120 with count 130 is clamped to
			// 120 and finishes.
			if(curCount > total)
			{
				curCount = (int) total;
			}
			if(total != curCount)
			{
				return;
			}
			// Resetting the counter and the downloading flag lets the next list fetch for this
			// device start again from zero.
			dev.setMusicCurrenSongCount(0);
			ss.clear();
			dev.setSongListDownloading(false); 
			Log.v("lzf", "if(total == curCount)        if(total == curCount)");

			if(netMusicPersistentUtil != null)
			{
				// Directories are nested before the map is written, so the written file holds the
				// gathered tree.
				netMusicPersistentUtil.doDirGather(dev);
				netMusicPersistentUtil.writeDirMap(dev);
			}
			HbmsService hbmsService = DeviceManager.getHbmshService();
			Handler hbmsHandler = null;
			if(hbmsService != null)
			{
				hbmsHandler = hbmsService.getHbmsServiceTaskHandler();
			}
			if(hbmsHandler != null)
			{
				// Message 99 carrying the device tells the service task handler that this device's
				// list is complete.
				Message msg = new Message();
				msg.what = 99;
				msg.obj = dev;
				hbmsHandler.sendMessage(msg);
			}
			
			AudioSourceData.refreshDone = true;
			
			Misc.d(dev.getDeviceType() + dev.getDeviceIp(), "music queue load finish.");
		}
	}

	@Override
	public void MusicQueueFetch() 
	{
		
	}
	
	/**
	 * Inserts each song of a search result page into the search result table, marking favourites
	 * by a database lookup. It does nothing when mUIMissed is set, the page is empty, or no
	 * application is set.
	 */
	private void doPersistMusicSearchResult(Song[] ss)
	{
		if(!HbmsApplication.mUIMissed)
		{
			if(ss == null || ss.length == 0)
				return;
			if(mHbmsApp != null)
			{
				ContentResolver conResolver = mHbmsApp.getContentResolver();
				for(Song song : ss)
				{
					if(DatabaseTools.isFavoriteSong(mHbmsApp, song))
					{
						song.setFavorite(true);
					}
					ContentValues values = new ContentValues();
					values.put("song_id", song.getSongID());
					values.put("source_id", song.getSongSourceID());
					values.put("song_name", song.getSongName());
					values.put("song_artist", song.getArtistName());
					values.put("song_album_name", song.getAlbumName());
					values.put("ip", song.getIpString());
					values.put("is_fav", song.isFavorite());
					values.put("durition", song.getSongDuritionTime());
					conResolver.insert(SongsInfo.SongMisc.CONTENT_URI_SEARCH_RESULT, values);
				}
			}
		}
	}

	
	/**
	 * Serializes the map to a private file named after the device ID, replacing any earlier file;
	 * NoticeOfPropertyInquire key 13 deletes a file of that same name. Failures are only printed.
	 */
	private void writeDirMap(Device dev,HashMap<String, Object> dirMap)
	{
		try
		{
			ObjectOutputStream oout = new ObjectOutputStream(mHbmsApp.openFileOutput(dev.getDeviceId(), Context.MODE_PRIVATE));
			oout.writeObject(dirMap);
			oout.close();
		} catch (FileNotFoundException e)
		{

			e.printStackTrace();
		}catch (IOException e)
		{
			e.printStackTrace();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Folds flat path keys into a tree. Each pass sorts the keys, then moves every direct child
	 * that has no remaining children into its parent's list and removes it from the map. Passes
	 * repeat until one removes nothing, so the deepest levels fold first.
	 */
	private void doDirGather(Device dev,HashMap<String, Object> dirMap)
	{
		if(dev == null || dirMap == null || !dev.isHaveDirInfo())
			return;
		
		// initSize is retaken at the start of each pass and dSize at its end; the loop continues
		// only while a pass shrank the map. dSize starts at 0, so a non-empty map always gets at
		// least one pass.
		int initSize = dirMap.size();
		int dSize = 0;
		while(dSize<initSize)
		{
			initSize = dirMap.size();
			
			Set<String> pathSet = dirMap.keySet();
			String[] pathArray = pathSet.toArray(new String[0]);
			// order paths by the sum of their characters
			Arrays.sort(pathArray,new Comparator<String>()
			{

				@Override
				public int compare(String lhs, String rhs) 
				{
					int lhsNumber = 0;
					int rhsNumber = 0;
					for(char c:lhs.toCharArray())
					{
						lhsNumber += c;
					}
					for(char c:rhs.toCharArray())
					{
					rhsNumber += c;
					}
					return lhsNumber - rhsNumber;
				}
			});
			ArrayList<String> paths = new ArrayList<String>();
			for(int i = 0; i < pathArray.length; i++)
			{
				paths.add(pathArray[i]);
			}
			while(!paths.isEmpty())
			{
				String currentPath = paths.remove(0);
				Iterator<String> si = paths.iterator();
				while(si.hasNext())
				{
					String tmpPath = si.next();
					// direct child directory of currentPath
					if(tmpPath.startsWith(currentPath)
							&& !tmpPath.substring(currentPath.length()+1).contains("\\"))
					{
						Object currentDirChs = dirMap.get(currentPath);
						HashMap<String,Object> thisDirMap = new HashMap<String,Object>();
						thisDirMap.put(tmpPath, dirMap.get(tmpPath));
						// Only leaves move: the child is wrapped in a one-entry map from its path
						// to its song list, appended when the parent's value is a List, and then
						// removed from both the map and the working list.
						if(!isHasSubChildDir(tmpPath,paths))
						{
							if(currentDirChs instanceof List)
								((ArrayList)currentDirChs).add(thisDirMap);
							dirMap.remove(tmpPath);
							si.remove();
						}
					}
				}
			}
			dSize = dirMap.size();
		}

	}
	
	/**
	 * True when any other remaining path starts with path. This is a plain prefix test, so "a\b"
	 * also counts "a\bc" as a child.
	 */
	private boolean isHasSubChildDir(String path,ArrayList<String> paths)
	{
		if(!paths.isEmpty())
		{
			for(String dst:paths)
			{
				if(dst.equals(path))
					continue;
				if(dst.startsWith(path))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Groups a page's songs under their file path in this device's map in mSrcSongDirMap, creating
	 * the map and the per-path list on first use. Songs with an empty path are skipped, and
	 * nothing happens unless discovery flagged the device with entry 19.
	 */
	private void doSongFileDirectoryMap(Device dev, Song[]ss) 
	{
		if(dev == null || ss == null || ss.length == 0 || !dev.isHaveDirInfo())
			return;

		HashMap<String, Object> dirMap = mSrcSongDirMap.get(dev);
		if(dirMap == null)
		{
			dirMap = new HashMap<String, Object>();
			mSrcSongDirMap.put(dev, dirMap);
		}
		for(Song s:ss)
		{
		
			String songPath = s.getSongFilePath();
			if(!TextUtils.isEmpty(songPath))
			{
				Object node = searchSongPathNode(s, dirMap);
				if(node==null)
				{
					node = new ArrayList<Song>();
					dirMap.put(songPath, node);
				}
				((ArrayList)node).add(s);
			}
		}
	}
	
	/**
	 * Returns the list already stored for the song's path, or null when the song, map or path is
	 * missing or the path is not yet a key.
	 */
	private Object searchSongPathNode(Song s,HashMap<String, Object> songMaps)
	{
		Object o = null;
		if(s == null || songMaps == null)
			return null;
		
		String songPath = s.getSongFilePath(); 
		if(!TextUtils.isEmpty(songPath))
		{
			if(songMaps.containsKey(songPath))
			{
				o = songMaps.get(songPath);
			}
		}
		return o;
	}
	
	/**
	 * Inserts each song, with its download flag and path, into its source's song table. Blank
	 * album, title or artist is replaced by a placeholder before insert, and a favourite lookup
	 * sets the flag. The loop stops partway if mUIMissed becomes true.
	 */
	private void doInsertDatabase(ArrayList<Song> ss)
	{
		if(!HbmsApplication.mUIMissed)
		{
			if(ss == null || ss.isEmpty() || mHbmsApp == null)
				return;
			
			ContentResolver conResolver = mHbmsApp.getContentResolver();
			
			for(Song song : ss)
			{
				if(HbmsApplication.mUIMissed)
					break;
				if(song.getAlbumName().trim().equals(""))
					song.setAlbumName("Unknow Album");
				if(song.getSongName().trim().equals(""))
					song.setSongName("Unknow");
				if(song.getArtistName().trim().equals(""))
					song.setArtistName("Unknow Artist");
				if(DatabaseTools.isFavoriteSong(mHbmsApp, song))
				{
					song.setFavorite(true);
				}
				
				ContentValues values = new ContentValues();
				values.put("song_id", song.getSongID());
				values.put("source_id", song.getSongSourceID());
				values.put("song_name", song.getSongName());
				values.put("song_artist", song.getArtistName());
				values.put("song_album_name", song.getAlbumName());
				values.put("ip", song.getIpString());
				values.put("is_fav", song.isFavorite());
				values.put("durition", song.getSongDuritionTime());
				values.put("downloadeds", song.IsDownload());
				values.put("path", song.getSongFilePath());
				// The URI ends with the song's source ID, so songs from one page may go to
				// different source tables.
				conResolver.insert(Uri.parse("content://com.duya.provider.Musicsource/table_song/" + song.getSongSourceID()), values);
			}
		}
	}

	/**
	 * Drops cached albums and songs for the given server ID, then sends message 4 to the service
	 * handler with the MusicServer ordinal, -1000 and the device. The device may be null if it is
	 * not registered as a music server.
	 */
	@Override
	public void NoticeFromMusicServer(String deviceID) 
	{
		Misc.d("NoticeFromMusicServer", "NoticeFromMusicServer method calls ." + deviceID);
		
		if(deviceID == null || mHbmsApp == null)
			return ;
		
		Device dev = DeviceManager.getDeviceByID(deviceID, DeviceType.MusicServer);
		
		Tools.deleteAlbumBySvrMac(deviceID);
		DatabaseTools.deleteCachedSongInDatabase(mHbmsApp, deviceID);
		Handler handle = DeviceManager.getHbmsServiceHandler(); 
		if(handle != null)
		{
			Message.obtain(handle, 4, DeviceType.MusicServer.ordinal(),-1000,dev).sendToTarget();
		}
	}

	@Override
	public void NoticeOfCmdChannelSetup(int status, byte[] authInfo,int handle, Device dev, DeviceType type) {

		// authInfo must not be null, since its length is read for this log before any check.
		Misc.d("HbmsController", "NoticeOfCmdChannelSetup: status =" + status + " handle=" + handle + " Authinfo="+Tools.Byte2HexString(authInfo, 0, authInfo.length));
		if(dev == null)
		{
			Misc.d("HbmsController", "NoticeOfCmdChannelSetup: You should supply a device whitch you connect with .");
			return ;
		}
		if(status == 0)
		{
			// The handle is stored on the device before anyone is notified, so handlers of message
			// 18 see it.
			dev.setHandler(handle);
			Misc.i("HbmsController", "NoticeOfCmdChannelSetup: Set up cmd channel for"+ dev.getDeviceStampString()+"("+type+")  success .");
			
			// dealWithCmdChannelSetUpSuccessTask runs only when both a top handler and the
			// application are set. The device still joins the keep-alive queue when there is no
			// top handler.
			if(mTopActivityHandler != null)
			{
				if(mHbmsApp != null)
				{
					DeviceManager.dealWithCmdChannelSetUpSuccessTask(dev);
				}
				Message.obtain(mTopActivityHandler, 18, dev).sendToTarget();
			}else
			{
				Misc.d("HbmsController", "mCurrentTopActivity is null");
			}

			//add to tcp live notify queue.
			if(tcpKeepLiveNotifier != null)
			{
				tcpKeepLiveNotifier.addToTcpKeepLiveQueue(dev);
			}

		}else
		{
			if(mTopActivityHandler != null)
			{
				// On refusal the screen gets message 10000 with a text, and the device's command
				// channel is closed whether or not a handler exists.
				Message.obtain(mTopActivityHandler, 10000,
						dev.getDeviceStampString()+" "+type+" cmd channel seting up is refused."
						).sendToTarget();				
			}else
			{
				Misc.d("HbmsController", "mCurrentTopActivity is null");
			}
			dev.closeCmdChannel();
		}
	}

	
	/**
	 * Marks a keep-alive reply on the registered instance found via equals, not on the argument,
	 * and resets its sent-packet counter to 0.
	 */
	@Override
	public void NoticeOfCmdChannelPerssist(Device dev, int handle)
	{
		if(dev == null)
			return;
		int index = DeviceManager.mDeviceContainer.indexOf(dev);
		if(index >= 0)
		{
			Device tcpDevice = DeviceManager.mDeviceContainer.get(index);
			tcpDevice.setReceiveTcpKeepLiveRes(true);
			tcpDevice.setSendTcpKeepLivePackTimes((byte) 0);
		}
	}

	/**
	 * Applies incremental player queue edits when the version mark is adjacent to the stored one;
	 * otherwise it asks the service (message 8) for the full queue. Group changes are never edited
	 * locally and always trigger a fetch with the Coordinator ordinal and group ID. Ignored while
	 * mUIMissed is set.
	 */
	@Override
	public void NoticeFromPlayer_PlayingQueueChanged(Device dev,int groupID, int mark, int action,byte[] otherdata) 
	{
		if(HbmsApplication.mUIMissed)
			return;
		if(dev == null )
		{
			return;
		}
		Device deviceByID = DeviceManager.getDeviceByID(dev.getDeviceId(),DeviceType.Player);
		if(deviceByID == null)
		{
			return;
		}
				
		if(groupID == 0)
		{
			ArrayList<SongQueueItem> ss = DeviceManager.mAllSongQueue.get(deviceByID);
			int  curMark = deviceByID.getCurrentPlayerQueueVersion();
			// The mark is stored either way. For example, with stored 7, mark 8 or 6 applies the
			// edit, while mark 10 stores 10 and requests a resync with no UI message.
			if(Math.abs(mark-curMark) != 1)//queue unsynchronized, need to request play queue 
			{
				deviceByID.setCurrentPlayerQueueVersion(mark);
				Misc.d("queue_version", deviceByID.getDeviceIp()+":"+mark+"xxxx");
				HbmsService hbmsService = DeviceManager.getHbmshService();
				Handler hl = null;
				if(hbmsService != null)
				{
					hl = hbmsService.getHbmsServiceTaskHandler();
				}
				if(hl != null && deviceByID != null)
				{
					Message.obtain(hl, 8, DeviceType.Player.ordinal(), 0, deviceByID).sendToTarget();
				}
			}else
			{
				deviceByID.setCurrentPlayerQueueVersion(mark);
				Misc.d("queue_version", deviceByID.getDeviceIp()+":"+mark);
				switch(action)
				{
				case 0:
				{
					// Action 0 replaces the queue. After a skipped ushort come 10-byte entries: a
					// 6-byte source MAC and a 4-byte song ID. A trailing remainder under 10 bytes
					// is ignored; for example, 22 bytes yield two items.
					ArrayList<SongQueueItem> playerQueue = new ArrayList<SongQueueItem>();
					
					int index = 0;
					LittleEndianUtils.bytesToUshort(otherdata, index);
					index += 2;
					while(index + 10 <= otherdata.length)
					{
						SongQueueItem item = new SongQueueItem(	Tools.dealWithMacAddress(Tools.BytesArrayCopy(otherdata, index, index+6)),
																	"",
																	5001,
																	LittleEndianUtils.bytesToUint(otherdata, index+6));
						index+=10;
						playerQueue.add(item);
					}

					// The existing list is changed in place, so anyone holding its reference sees
					// the new content.
					if(ss != null)
					{
						ss.clear();
						ss.addAll(playerQueue);
					}else
					{
						DeviceManager.mAllSongQueue.put(deviceByID, playerQueue);
					}
					break;
				}
				// Action 1 inserts. After the skipped ushort comes a ushort position, then entries
				// in the same 10-byte form. They go in order starting at min(position, size); for
				// example, size 3 with position 5 appends them at 3, 4 and so on.
				case 1:
				{
					int index = 0;
					LittleEndianUtils.bytesToUshort(otherdata, index);
					index += 2;
			
					int addIndex = LittleEndianUtils.bytesToUshort(otherdata, index);
					index += 2;

					ArrayList<SongQueueItem> playerQueue= new ArrayList<SongQueueItem>();
					while(index + 10 <= otherdata.length)
					{
						SongQueueItem item = new SongQueueItem(	Tools.dealWithMacAddress(Tools.BytesArrayCopy(otherdata, index, index+6)),
																	"",
																	5001,
																	LittleEndianUtils.bytesToUint(otherdata, index+6));
						index+=10;
						playerQueue.add(item);
					}
					if(ss != null)
					{
						int insertIndex = Math.min(addIndex, ss.size());
						for(int i = 0; i < playerQueue.size(); i++)
						{
							SongQueueItem s = playerQueue.get(i);
							ss.add(insertIndex+i, s);
						}
					}else
					{
						DeviceManager.mAllSongQueue.put(deviceByID, playerQueue);
					}
					break;
				}
				// Action 2 deletes by 1-based ushort indices, read as count = parameters_length /
				// 2. Each removal applies to the already shortened list, and out-of-range indices
				// are ignored. An empty or missing queue returns without a UI message.
				case 2:
				{
					int index = 0;
					int parameters_length = LittleEndianUtils.bytesToUbyte(otherdata, index);
					index += 2;
					if(ss != null && !ss.isEmpty())
					{
						int indexCount = parameters_length/2;
						for(int i = 0; i < indexCount; i++)
						{
							int delIndex = LittleEndianUtils.bytesToUshort(otherdata, index);
							index += 2;
							if(delIndex <= ss.size() && delIndex >0)
							{
								ss.remove(delIndex-1);
							}
						}
					}else
					{
						return;
					}
					break;
				}
				// Action 3 replaces one item at a zero-based index, checked against the size, with
				// a source MAC and a 4-byte song ID.
				case 3:
				{
					int index = 0;
	
					LittleEndianUtils.bytesToUshort(otherdata,index);
					index += 2;
					int replace_index = LittleEndianUtils.bytesToUshort(otherdata, index);
					index += 2;
					String songSourceId = Tools.dealWithMacAddress(Tools.BytesArrayCopy(otherdata, index, 10));
					index += 6;
					long song_id = LittleEndianUtils.bytesToUint(otherdata, index);
					SongQueueItem sItems = new SongQueueItem(songSourceId, song_id);
					if(ss != null && replace_index < ss.size())
					{
						ss.remove(replace_index);
						ss.add(replace_index, sItems);
					}
					break;
				}
				// Action 4 moves an item using 1-based positions. The item is removed first and
				// then inserted at to-1 in the shortened list; for example, [A,B,C] from 1 to 3
				// becomes [B,C,A].
				case 4:
				{
					int index = 0;
					LittleEndianUtils.bytesToUshort(otherdata, index );
					index += 2;
					int index_from = LittleEndianUtils.bytesToUshort(otherdata, index);
					index += 2;
					int index_to = LittleEndianUtils.bytesToUshort(otherdata, index);
					
					if(ss != null && index_from >= 1 && index_to >= 1
							&& (index_from-1) < ss.size() && (index_to-1) < ss.size())
					{
						SongQueueItem front_item = ss.get(index_from-1);
						ss.remove(index_from-1);
						ss.add(index_to-1, front_item);
					}
					break;
				}
				default:
					break;
				}
				
				// Message 9 carries the action in both arguments so the screen can tell which edit
				// happened.
				if(mTopActivityHandler != null)
				{
					Message.obtain(mTopActivityHandler,  9, action,action,deviceByID
									).sendToTarget();
				}
			}
		}else//group queue refrashed
		{
			ArrayList<SongQueueItem> list = DeviceManager.mAllGroupSongQueue.get(groupID);
			Handler propServieHandler = DeviceManager.getHbmsServiceHandler();
			if(propServieHandler != null) // service may lose
			{
				Message.obtain(propServieHandler,  8, DeviceType.Coordinator.ordinal(), groupID, deviceByID
								).sendToTarget();
			}
			
		}
	}
	

	/**
	 * Stores a full queue reply. Group ID 0 means the player's own queue. The list is copied into
	 * the existing list, or a new one, under the player or the group ID, and only the player case
	 * posts message 9.
	 */
	@Override
	public void NoticeOfPlayingQueueInquire(Device dev,short gpID, ArrayList<SongQueueItem> ss,String ip) 
	{
		Misc.d("NoticeOfPlayingQueueInquire", "NoticeOfPlayingQueueInquireL.Ip =" +ip +(dev == null?"":dev.getDeviceStampString()));
		if(dev == null)
			return ;
		
		if(ss == null)
		{
			Misc.i("NoticeOfPlayingQueueInquire", "NoticeOfPlayingQueueInquire. the response queue is empty.");
			return ;
		}
		
		if(gpID == 0)//player inquire
		{
			Misc.d("NoticeOfPlayingQueueInquire", " whitch player's queue ="+ dev.toString());
			ArrayList<SongQueueItem> ss1 = DeviceManager.mAllSongQueue.get(dev);
			if(ss1 == null)
			{
				ss1 = new ArrayList<SongQueueItem>();
				ss1.addAll(ss);
				DeviceManager.mAllSongQueue.put(dev, ss1);
			}else
			{
				ss1.clear();
				ss1.addAll(ss);
			}
			
			if(mTopActivityHandler != null)
			{
				Message.obtain(mTopActivityHandler, 9, dev).sendToTarget();
			}
			Misc.i("NoticeOfPlayingQueueInquire", 
					dev.getDeviceStampString() +" queue size:" + ss1.size());
		}else	//	group
		{
			ArrayList<SongQueueItem> gpss = DeviceManager.mAllGroupSongQueue.get(gpID);
			if(gpss == null)
			{
				gpss = new ArrayList<SongQueueItem>();
				gpss.addAll(ss);
				DeviceManager.mAllGroupSongQueue.put(Integer.valueOf(gpID), gpss);
			}else
			{
				gpss.clear();
				gpss.addAll(ss);
			}
			
			Misc.i("NoticeOfPlayingQueueInquire", 
					"Group " + gpID +" queue size:" + gpss.size());
		}
	}
	
	@Override
	public void NoticeOfPlayingQueueReplaced(Device dev)
	{
	}
	
	/**
	 * Parses a 7-byte player status: [0] state, [1] loop mode, [2..3] ushort total, [4..5] ushort
	 * current index, [6] progress capped at 100. Other lengths skip parsing but still post message
	 * 15. Ignored while mUIMissed is set.
	 */
	@Override
	public void NoticeFromPlayer_PlayingStatusChanged(String deviceID,byte[] newStatusBuffer)
	{
		if(HbmsApplication.mUIMissed)
			return;
		if(deviceID == null &&  newStatusBuffer == null)
		{
			return;
		}
		if(mHbmsApp == null)
		{
			return ;
		}
		Device player = DeviceManager.getDeviceByID(deviceID,DeviceType.Player);
		if(player != null )
		{
			// Every status notice lowers the player's lost counter.
			player.decreacePlayerLoseCount();
			PlayingStatus status = DeviceManager.curPlayingStatusMap.get(player);
			ArrayList<SongQueueItem> ss = DeviceManager.mAllSongQueue.get(player);
			if(status == null)
			{
				status = new PlayingStatus();
				if(player != null)
					DeviceManager.curPlayingStatusMap.put(player, status);
			}

			if(newStatusBuffer.length == 7)
			{
				status.curPlayingStatus = PlayingStatus.Status.getStatus(newStatusBuffer[0]);
				status.curLoopMode = PlayingMode.Mode.getMode(newStatusBuffer[1]);
				
				status.curProgress = newStatusBuffer[6] > 100 ? 100:newStatusBuffer[6];

				// When byte 2 is zero, the status is stored and the screen is told at once. When
				// no queue is cached, the service is asked (message 8) to fetch it and the screen
				// is not told until later.
				if(ss == null || newStatusBuffer[2] == 0)
				{
					if(newStatusBuffer[2] == 0)//total song is zero, so play queue is empty.
					{
						status.curPlayingStatus = PlayingStatus.Status.getStatus(newStatusBuffer[0]);
						status.curPlayingIndex = LittleEndianUtils.bytesToUshort(newStatusBuffer, 4);
						status.curTotalSongCount = LittleEndianUtils.bytesToUshort(newStatusBuffer, 2);
						if(mTopActivityHandler != null)
							Message.obtain(mTopActivityHandler, 15,player).sendToTarget();
						return ;
					}
					
					Handler propServieHandler = DeviceManager.getHbmsServiceHandler();
					if(propServieHandler != null && player != null)
					{
						Message.obtain(propServieHandler,  8, DeviceType.Player.ordinal(), 0, player).sendToTarget();
	
					}
					return;					
				}
	
				int queueLength = LittleEndianUtils.bytesToUshort(newStatusBuffer, 2);
				int curPlayingIndex = LittleEndianUtils.bytesToUshort(newStatusBuffer, 4);
				status.curPlayingIndex = curPlayingIndex;
				
				int realQueueLength;
				
				// The device's total is used whether or not it matches the cached list length.
				if((realQueueLength = ss.size()) != queueLength )
				{
					status.curTotalSongCount = queueLength;
				}else
				{
					status.curTotalSongCount = queueLength;
				}
			}
					
			if(mTopActivityHandler != null)
			{
				Message.obtain(mTopActivityHandler, 15,player).sendToTarget();
			}
			}
		}
	
	/**
	 * Parses a 5-byte group status: [0] state, [1] loop mode, [2] song count, [3] 1-based current
	 * index, [4] progress capped at 100. A missing or differently sized cached group queue
	 * triggers a fetch through the current coordinator, and the method returns without posting
	 * message 16.
	 */
	@Override
	public void NoticeOfGroupPlayingStatusChanged(int gpID,
			byte[] newStatusBuffer)
	{
		if(!HbmsApplication.mUIMissed)
		{
			Misc.d("GroupPlayingStatusChanged", "NoticeOfGroupPlayingStatusChanged: group ID = " + gpID);
			if(gpID <= 0)
			{
				Misc.d("HbmsController", "NoticeOfGroupPlayingStatusChanged: group ID less than zero ");
				return;
			}
			
			if(newStatusBuffer == null)
			{
				Misc.d("HbmsController", "NoticeOfGroupPlayingStatusChanged: new status buffer is null ");			
				return;
			}
			PlayingStatus status = DeviceManager.curGroupPlayingStatusMap.get(gpID);
			if(status == null)
			{
				status = new PlayingStatus();
				DeviceManager.curGroupPlayingStatusMap.put(gpID, status);
			}
			ArrayList<SongQueueItem> ss = DeviceManager.mAllGroupSongQueue.get(gpID);
			if(newStatusBuffer.length == 5)
			{
				status.curPlayingStatus= PlayingStatus.Status.getStatus(newStatusBuffer[0]);
				status.curLoopMode =PlayingMode.Mode.getMode(newStatusBuffer[1]);
				status.curProgress = (newStatusBuffer[4] > 100)?100:newStatusBuffer[4];
				
				if(ss == null || (ss.size() != newStatusBuffer[2]))
				{
					if(newStatusBuffer[2] != 0)
					{
						Handler propServieHandler = HbmsApplication.getHbmsServiceHandler();
						if(propServieHandler != null && DeviceManager.curCoordinator != null)
						{
							Message.obtain(propServieHandler,  8, DeviceType.Player.ordinal(), gpID, DeviceManager.curCoordinator
									).sendToTarget();
							return;
						}
					}
					return;
				}
				
				// The index is clamped to the count. For example, count 4 with index 6 gives 4, so
				// ss.get(3) is looked up in the database. Index 0 leaves curPlayingSong unchanged.
				if(newStatusBuffer[3] > newStatusBuffer[2])
				{
					newStatusBuffer[3] = newStatusBuffer[2];
				}
				int index = newStatusBuffer[3];
				status.curPlayingIndex = index;
				if(index - 1 >= 0)
				{
					SongQueueItem sqi = ss.get(index-1);
					Song s = DatabaseTools.getSongFromDataBase(mHbmsApp, sqi.getDmsID(), sqi.getSongId());
					status.curPlayingSong = s;
				}
			}

			if(mTopActivityHandler != null)
			{
				Message.obtain(mTopActivityHandler, 16,Integer.valueOf(gpID)).sendToTarget();
			}
		}
	}
	
	/**
	 * Status 0 posts message 11 to the screen. Any other status asks the service (message 8) to
	 * fetch the player's queue again.
	 */
	@Override
	public void NoticeFromPlayer_PlayQueueReplaced(Device player, int statua)
	{
		if(HbmsApplication.mUIMissed)
			return;
		Misc.d("HbmsController", "NoticeFromPlayer_PlayQueueReplaced method call.");
		if(statua == 0)
		{
			if(mTopActivityHandler != null)
			{
				Message.obtain(mTopActivityHandler, 11).sendToTarget();
			}
		}else
		{
			Handler propServieHandler = HbmsApplication.getHbmsServiceHandler();
			if(propServieHandler != null && player != null)
			{
				Message.obtain(propServieHandler,  8, DeviceType.Player.ordinal(), 0, player).sendToTarget();
			}
		}
	
	}

	/**
	 * Marks the song's picture as requested in the database even when no picture arrives. It then
	 * decodes the bytes and caches the bitmap keyed by device ID and song ID, which requires a
	 * non-null dev.
	 */
	@Override	
	public void NoticeOfMusicID3Fetched(Device dev, long songID, byte[] picData)
	{
		Song s = null;
		if(mHbmsApp != null)
		{
			s = DatabaseTools.getSongFromDataBase(mHbmsApp, dev, songID);
		}
		if(s != null && mHbmsApp != null)
		{
			ContentResolver contentResolver = mHbmsApp.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("is_song_pic_req", true);
			Uri update_uri = Uri.parse("content://com.duya.provider.Musicsource/table_song/" + s.getSongSourceID() + "/" + s.getSongID());
			contentResolver.update(update_uri, values, null, null);
		}
		
		Bitmap bitmap = null;
		if(picData != null)
		{
			bitmap = Tools.BytesBufferToBitmap(picData);
		}
		if(bitmap != null && mHbmsApp != null)
		{
			Tools.catcheV2ApicToSdcard(bitmap, dev.getDeviceId(), songID);
		}
	}
	
	@Override
	public void NoticeOfGroupInquire(Device dev,GroupMisc gpInfo) 
	{
		Misc.i("HbmsController", "NoticeOfGroupInquire method call.");
		if(mTopActivityHandler != null)
		{
			Message.obtain(mTopActivityHandler, 22,gpInfo).sendToTarget();
		}
	}

	@Override
	public void NoticeOfTimerInquire(Device dev)
	{
	}

	/**
	 * On success the screen gets message 26 with a text, and the service gets message 21 with the
	 * Coordinator ordinal and group ID. Failure posts message 26 with an empty string.
	 */
	@Override
	public void NoticeOfGroupCreateModify(Device dev, int status, int gpID) 
	{
		if(dev == null)
		{
			return;
		}
		
		if(status == 0)
		{
			if(mTopActivityHandler != null)
			{
				Message.obtain(mTopActivityHandler, 26,"Player group create success.").sendToTarget();
			}
			
			Handler propServieHandler = HbmsApplication.getHbmsServiceHandler();
			if(propServieHandler != null && dev != null)
			{
				Message.obtain(propServieHandler,  21, DeviceType.Coordinator.ordinal(), gpID, dev).sendToTarget();
			}
		}else if(mTopActivityHandler != null)
		{
			Message.obtain(mTopActivityHandler, 26,"").sendToTarget();
		}
	}

	@Override
	public void NoticeOfGroupEditRes(Device dev, int gpID, int opBit, int verMark) {
		
	}

	/**
	 * Asks the service (message 21) to reload the modified group, using the same arguments as a
	 * successful create.
	 */
	@Override
	public void NoticeOfGroupCreateModified(Device dev, int gpID) 
	{
		Misc.d("HbmsController", "NoticeOfGroupCreateModified, gpID=" + gpID);
		if(dev == null )
		{
			return;
		}
		Handler propServieHandler = HbmsApplication.getHbmsServiceHandler();
		if(propServieHandler != null && dev != null)
		{
			Message.obtain(propServieHandler,  21, DeviceType.Coordinator.ordinal(), gpID, dev).sendToTarget();
		}
	}

	@Override
	public void NoticeOfGroupDelete(int gpId)
	{
		Misc.i("HbmsController", "NoticeOfGroupDelete method call.");
		if(mTopActivityHandler != null)
		{
			Message.obtain(mTopActivityHandler, 32,gpId).sendToTarget();
		}
	}
	
	
	
	/**
	 * Timer notices: actions 1 and 3 add or replace, 2 deletes, 4 enables and 5 disables. For 1
	 * and 3 the layout is a mode flag byte, 6 time bytes, a 4-byte hold time, then either a song
	 * list or a frequency, then a UTF-8 name to the end.
	 */
	@Override
	public void NoticeFromPlayer_TimerChanged(String devID,int gpID,int timerID,int action,int mark,byte[] otherdata)
	{
		if(HbmsApplication.mUIMissed)
			return;
		Device player = DeviceManager.getDeviceByID(devID,DeviceType.Player);
		if(player == null)
		{
			return;
		}
		int index = 0;

		switch(action)
		{
		case 1:
		case 3:
			index = 0;
			int modeFlag = LittleEndianUtils.bytesToUbyte(otherdata, index);
			index++;

			byte[] timerBuffer = Tools.BytesArrayCopy(otherdata, index, 7);

			index += 6;
			long holdTime =LittleEndianUtils.bytesToUint(otherdata, index);
			index+=4;
			ArrayList<SongQueueItem> sq = null;
			float hzNum = 0;
			// Bit 0x40 selects the frequency form, a ushort divided by 100 (10110 gives 101.1).
			// Otherwise a count byte is followed by 10-byte entries of MAC and song ID.
			boolean isFmMode = (modeFlag&0x40) == 0x40?true:false;
			if(!isFmMode)
			{
				int songCount = LittleEndianUtils.bytesToUbyte(otherdata, index);
				index++;
				sq = new ArrayList<SongQueueItem>();
				for(int i = 0; i < songCount; i++)
				{
					String mac = Tools.dealWithMacAddress(Tools.BytesArrayCopy(otherdata, index, index+6));
					index+=6;
					
					long songID = LittleEndianUtils.bytesToUint(otherdata, index);
					index+=4;
					
					SongQueueItem sqi = new SongQueueItem(mac, "", 5000, songID);
					sq.add(sqi);
				}
			}else
			{
				hzNum = LittleEndianUtils.bytesToUshort(otherdata, index);
				index += 2;
			}
			String timerName = "";
			if(index > otherdata.length)
			{
				timerName = "Default";
			}else
			{
				try
				{
					timerName = new String(Tools.BytesArrayCopy(otherdata, index, otherdata.length),"utf-8");
				} catch (UnsupportedEncodingException e)
				{
				}
			}
			TimerMisc timer = new TimerMisc(timerName,(short)timerID, (short)gpID, (short)modeFlag);
			timer.setHoldTime(holdTime);
			// Bit 0x20 set means a single run; clear means repeat.
			if((modeFlag&0x20)==0x20)
			{
				timer.setRepeatMode(false);
			}else if((modeFlag&0x20)==0)
			{
				timer.setRepeatMode(true);
			}
			if(isFmMode)
			{
				timer.setTimerAudioType(1);
				timer.setFmHzNumber(hzNum/100);
			}else
			{
				timer.setTimerAudioType(0);
				timer.addSongQueueItem(sq);
			}
			timer.setPlayerID(devID);
			timer.setTimes(timerBuffer);
			// Identity follows TimerMisc.equals. An equal stored timer is replaced at the same
			// position, so list order is kept.
			if(!DeviceManager.mAllTimerContainer.contains(timer))
			{
				DeviceManager.mAllTimerContainer.add(timer);
			}else
			{
				int i = DeviceManager.mAllTimerContainer.indexOf(timer);
				DeviceManager.mAllTimerContainer.remove(timer);
				if(i >= 0)
				{
					DeviceManager.mAllTimerContainer.add(i, timer);
				}
				
			}
			
			if(mTopActivityHandler != null)
			{
				Message.obtain(mTopActivityHandler, 24
									,DeviceManager.getDeviceByID(devID,DeviceType.Player)
								).sendToTarget();
			}
			
			break;
		case 2: 
			// The probe timer carries only the ID fields, enough for equals to find the stored
			// one. timerID 255 then clears the whole container, including other players' timers.
			TimerMisc mokeTimer = new TimerMisc(devID,(short)timerID, (short)gpID);
			
			index = DeviceManager.mAllTimerContainer.indexOf(mokeTimer);
			if(index > -1)
			{
				DeviceManager.mAllTimerContainer.remove(index);
			}
			if(timerID == 255)//if all timer will be clear
			{
				DeviceManager.mAllTimerContainer.clear();
			}
			
			if(mTopActivityHandler != null)
			{
				Message.obtain(mTopActivityHandler, 24
									,DeviceManager.getDeviceByID(devID,DeviceType.Player)
								).sendToTarget();
			}
			break;
		case 4: 
				
			mokeTimer = new TimerMisc(devID,(short)timerID, (short)gpID);
			index = DeviceManager.mAllTimerContainer.indexOf(mokeTimer);
			if(index > -1)
			{
				TimerMisc oldTimerMisc = DeviceManager.mAllTimerContainer.get(index);
				oldTimerMisc.setEnable(true);
			}
			if(mTopActivityHandler != null)
			{
				Message.obtain(mTopActivityHandler, 24
									,DeviceManager.getDeviceByID(devID,DeviceType.Player)
								).sendToTarget();
			}
			break;
		case 5: 
				mokeTimer = new TimerMisc(devID,(short)timerID, (short)gpID);
				index = DeviceManager.mAllTimerContainer.indexOf(mokeTimer);
				if(index > -1)
				{
					TimerMisc oldTimerMisc = DeviceManager.mAllTimerContainer.get(index);
					oldTimerMisc.setEnable(false);
				}
				if(mTopActivityHandler != null)
				{
					Message.obtain(mTopActivityHandler, 24
										,DeviceManager.getDeviceByID(devID,DeviceType.Player)
									).sendToTarget();
				}
			break;
		default:
			break;
		}
	}

	/**
	 * A successful setting asks the service (message 23) to re-read the timer, passing the timerID
	 * and 0xff. The screen gets an EditResCmd as message 28 whatever the status.
	 */
	@Override
	public void NoticeOfTimerSettingRes(Device dev, int status, int timerID,
			int opType) 
	{
		Misc.i("HbmsController", "NoticeOfTimerSettingRes. status="+status+"timerID="+timerID);
		if(status == 0)
		{
			Handler propServieHandler = HbmsApplication.getHbmsServiceHandler();
			if(propServieHandler != null && dev != null)
			{
				Message.obtain(propServieHandler,  23, timerID, 0xff, dev).sendToTarget();				
			}
		}
		if(mTopActivityHandler != null)
		{
			EditResCmd cmd = new EditResCmd(dev, status, opType, 0, timerID);
			Message.obtain(mTopActivityHandler, 28,cmd).sendToTarget();
		}
		
	}

	@Override
	public void NoticeOfTimerInquireRes(Device dev)
	{
		if(mTopActivityHandler != null)
		{
			Message.obtain(mTopActivityHandler, 24
								,dev
							).sendToTarget();
		}
	}

	@Override
	public void NoticeOfRecordStart(Device dev, int status, int songID) 
	{
		// Status and song ID travel as arg1 and arg2, with no object.
		if(mTopActivityHandler != null)
		{
			Message.obtain(mTopActivityHandler, 52,status ,songID).sendToTarget();
		}
		
	}

	@Override
	public void NoticeOfPlayerPlayingTaskChanged(String deviceID,int mode)
	{
		if(deviceID != null&&deviceID.length()!=0)
		{
			Device player = DeviceManager.getDeviceByID(deviceID, DeviceType.Player);
			if(player != null && mTopActivityHandler != null)
			{
				// The mode goes as arg1 with -100 as arg2; unknown IDs are dropped.
				Message.obtain(mTopActivityHandler, 55 ,mode ,-100, player).sendToTarget();
			}
		}
	}

	/**
	 * Only logs the result; the indexOf result is discarded and no key has a case.
	 */
	@Override
	public void NoticeOfPropertySettingsRes(Device dev, int key, int status) 
	{
		if(dev == null)
		{
			return ;
		}
		Misc.v("NoticeOfPropertySettingsRes", "key="+ key +",status="+status);
		
		DeviceManager.mDeviceContainer.indexOf(dev);

		switch(key)
		{
		default:
			break;
		}
	}

	/**
	 * Updates the registered device instance found via equals, choosing the field by property key.
	 * Any exception in a case is caught and logged, so a malformed value fails without notice.
	 */
	@Override
	public void NoticeOfPropertyInquire(Device dev, int key, byte[] values)
	{
		if(values == null || dev == null)
		{
			return;
		}
		Device propDevice = null;
		try
		{

			int devIndex = DeviceManager.mDeviceContainer.indexOf(dev);
			if(devIndex<0)
			{
				Misc.d("device", "property inquiry: no this device.");
				return ;
			}

			propDevice = DeviceManager.mDeviceContainer.get(devIndex);
			
			switch(key)
			{
			case 0:
			{
				// list of supported function types, one byte each
				int index = 0;
				ArrayList<Integer> funcNo = new ArrayList<Integer>();
				
				while( index < values.length)
				{
					int funcType = LittleEndianUtils.bytesToUbyte(values, index);
					index++;
					funcNo.add(Integer.valueOf(funcType));
				}
				propDevice.setFunPropBuffer(funcNo);
				break;
			}
			case 1:
				try
				{
					// Key 1: the name is stored only when non-empty and is decoded as UTF-8 before
					// message 44.
					if(!TextUtils.isEmpty(new String(values)))
					{
						propDevice.setDeviceName(new String(values, "utf-8"));
						Message.obtain(mTopActivityHandler, 44, propDevice).sendToTarget();
					}
				}catch(Exception e)
				{
				}
				break;
				
			case 2:
				try
				{
					String roomName = new String(values, "utf-8");
					propDevice.setDeviceRoomName(roomName);
					Message.obtain(mTopActivityHandler, 45,propDevice
							  ).sendToTarget();
				}catch(Exception e)
				{
				}
								
				break;
			case 3:
				// Key 3 and key 15 store the raw bytes under their key and post message 42 with
				// the key and -100.
				if(propDevice != null)
				{
					propDevice.putProp(3,values);
				}
				if(mTopActivityHandler != null)
				{
					Message.obtain(mTopActivityHandler, 42,
							3,-100,propDevice).sendToTarget();
				}
				break;
			case 4:
				// current device time
				if(values.length == 7)
				{
					int year = (short) values[1];
					if(year < 255)
					{
						year += 2000;
					}
					
					DecimalFormat dfs = new DecimalFormat("00");	
					propDevice.setCurrentTime(year + "-"+dfs.format(values[2]) + "-"+dfs.format(values[3])+" "+dfs.format(values[4])+":"+dfs.format(values[5])+":"+dfs.format(values[6]));
				}
				if(dev.isPlayerDevice())
				{
					Message.obtain(mTopActivityHandler, 1002, dev).sendToTarget();
				}
				break;
			case 7:
			{
				// wifi state and ssid
				byte[] wifi_prop_changed_msg = values;
				Misc.d("HbmsController", Tools.Byte2HexString(wifi_prop_changed_msg, 0, wifi_prop_changed_msg.length));
				SharedPreferences wifi_shared_prefs = mHbmsApp.getSharedPreferences("msv_miscinfo", Context.MODE_PRIVATE);
				// Key 7: the first byte equal to 1 means enabled, and the rest is the UTF-8 SSID,
				// saved under keys prefixed by the device ID.
				if(dev.isPlayerDevice())
				{
					int enable_status = LittleEndianUtils.bytesToUbyte(wifi_prop_changed_msg, 0);
					String wifi_ssid = new String(Tools.BytesArrayCopy(wifi_prop_changed_msg, 1, wifi_prop_changed_msg.length),"utf-8");
					SharedPreferences.Editor edit = wifi_shared_prefs.edit();
					edit.putBoolean(dev.getDeviceId()+"_wifi_state", enable_status==1?true:false);
					edit.putString(dev.getDeviceId()+"_wifi_ssid", wifi_ssid);
					edit.commit();
				}
				if(dev.isPlayerDevice())
				{
					Message.obtain(mTopActivityHandler, 1002, dev).sendToTarget();
				}
				break;
			}
			case 8:
			{
				// wifi encryption type and password
				byte[] wifi_prop_changed_msg = values;
				Misc.d("HbmsController", "wifi security info received, length=" + wifi_prop_changed_msg.length);
				SharedPreferences wifi_shared_prefs = mHbmsApp.getSharedPreferences("msv_miscinfo", Context.MODE_PRIVATE);
				// Key 8: the first byte is the encryption type and the rest is the password, saved
				// as an empty string when only the type byte is present.
				if(dev.isPlayerDevice())
				{
					int wifi_encasu_type = LittleEndianUtils.bytesToUbyte(wifi_prop_changed_msg, 0);
					SharedPreferences.Editor edit = wifi_shared_prefs.edit();
					edit.putInt(dev.getDeviceId()+"_wifi_ancript_type", wifi_encasu_type);
					if(wifi_prop_changed_msg.length > 1)
					{
						String password = new String(Tools.BytesArrayCopy(wifi_prop_changed_msg, 1, wifi_prop_changed_msg.length),"utf-8");
						edit.putString(dev.getDeviceId()+"_wifi_password", password);
					}else
					{
						edit.putString(dev.getDeviceId()+"_wifi_password","");
					}
					edit.commit();
				}
				if(dev.isPlayerDevice())
				{
					Message.obtain(mTopActivityHandler, 1002, dev).sendToTarget();
				}
				break;
			}
			case 9:
			{
				// EQ status
				PlayingStatus playingStatus = DeviceManager.curPlayingStatusMap.get(propDevice);
				if(playingStatus == null)
				{
					PlayingStatus status = new PlayingStatus();
					status.curEQStatusBuffer = values;
					DeviceManager.curPlayingStatusMap.put(propDevice, status);
				}else
				{
					playingStatus.curEQStatusBuffer = values;
				}
				if(dev.isPlayerDevice())
				{
					Message.obtain(mTopActivityHandler, 1002, dev).sendToTarget();
				}
				break;
			}
			case 10:
				// Key 10 posts only its first byte as arg2.
				Message.obtain(mTopActivityHandler, 42,
						10,values[0],dev).sendToTarget();
				break;
			case 12:
				// Key 12: the task mode bytes are stored, and the second byte, or 255 when there
				// is none, goes as arg2.
				if(dev.isPlayerDevice())
				{
					propDevice.setCurTaskModeBuffer(values);
					Message.obtain(mTopActivityHandler, 55,values[0],values.length>1?values[1]:255,propDevice).sendToTarget();
				}
				break;
			case 13:
				// music server song list version, song total and source type
				if(values.length >= 9)
				{
					long versionNumber = LittleEndianUtils.bytesToUint(values, 0);
					long songTotal = LittleEndianUtils.bytesToUint(values, 4);
					int sourceType = LittleEndianUtils.bytesToUbyte(values, 8);
					
					Log.v("lzf", new StringBuilder(".....songTotal...... =  ").append(songTotal).toString());
					
					if(propDevice != null)
					{
						propDevice.setMusicServerConVersion((int)versionNumber);
						propDevice.setMusicServerSongCount((int)songTotal);
						if(sourceType==0)
						{
							propDevice.setMusicServerType(MusicSourceType.FromPCList);
						}
						if(sourceType == 1)
						{
							propDevice.setMusicServerType(MusicSourceType.FromMobileList);	
						}
						Misc.d("version", propDevice.getDeviceName()+"cur:"+versionNumber+":"+songTotal);
					}
					
					if(mHbmsApp != null)
					{
						SharedPreferences sharedPrefs =
								mHbmsApp.getSharedPreferences("msv_miscinfo", Context.MODE_PRIVATE);
						long priVerson =sharedPrefs.getLong(propDevice.getDeviceId() + "_version", -1);
						int priSongCount = sharedPrefs.getInt(propDevice.getDeviceId() + "_total", -1);
						Misc.d("version", propDevice.getDeviceName()+"pri:"+priVerson+":"+priSongCount);
						
						int inDatabaseCount = DatabaseTools.getSongCountInDatabase(mHbmsApp, propDevice);
						Log.v("storege", "version"+propDevice.getDeviceName()+"pri:"+priVerson+":"+priSongCount+" inDatabaseCount:"+inDatabaseCount);
						// Any mismatch with the stored version, stored total or database count
						// drops the cached songs, directory file and albums, then requests a
						// reload. For example, stored 3/500 against incoming 3/500 still reloads
						// when the database holds 480.
						if(    (priVerson != versionNumber)||  (priSongCount != songTotal)
							|| (inDatabaseCount != songTotal)	)
						{
							Log.v("storege", "version"+propDevice.getDeviceName()+"pri:"+priVerson+":"+priSongCount+" inDatabaseCount:"+inDatabaseCount);
							DatabaseTools.deleteCachedSongInDatabase(mHbmsApp, propDevice.getDeviceId());
							
							mHbmsApp.deleteFile(propDevice.getDeviceId());
							
							Tools.deleteAlbumBySvrMac(propDevice.getDeviceId());

							Message.obtain(
									HbmsApplication.getHbmsServiceHandler(),
									4,
									DeviceType.MusicServer.ordinal(),-1000,propDevice).sendToTarget();
							
							propDevice.setSongRequestMark(true);
						}
						
						// The stored version and total are always overwritten, so the next
						// comparison uses these values.
						SharedPreferences.Editor editor = sharedPrefs.edit();
						editor.putLong(propDevice.getDeviceId() + "_version", versionNumber);
						editor.putInt(propDevice.getDeviceId() + "_total", (int)songTotal);
						editor.commit();
					}
				}
				break;
				
			case 14:
				// maximum song count of the player queue
				Log.e("HbmsController", "values = " + Util.Byte2HexString(values, 0, values.length));
				if(propDevice.isPlayerDevice())
				{
					Log.e("HbmsController", "values.length = " + values.length);
					// Key 14: the player's queue limit defaults to 50 and is read as a ushort only
					// when more than two bytes are present.
					int songCount = 50;
					if(values.length > 2)
					{
						songCount = LittleEndianUtils.bytesToUshort(values, 0);
					}
					Log.v("lzf", "Player songCount = " + songCount);
					propDevice.setSongQueueMaxCount(songCount);
				}
				
				break;
			case 15:
				if(propDevice != null)
				{
					propDevice.putProp(15,values);
				}
				if(mTopActivityHandler != null)
				{
					Message.obtain(mTopActivityHandler, 42,
							15,-100,propDevice).sendToTarget();
				}
				break;
			case 18:
				// lock status followed by the mac of the locking device
				if(values == null || values.length <= 0)
					break;
				// Key 18: byte 0 is the status and the rest is the locking MAC. Status 0 clears
				// locked but leaves lockedBySelf as it was. Message 64 carries 18 and the status.
				int openStatus = values[0];
				if(propDevice != null)
				{
					String mac = Tools.dealWithMacAddress(Tools.BytesArrayCopy(values, 1, values.length));
					String localMac = DeviceManager.getLocalDevicemac();
					if(localMac == null)
					{
						localMac = Tools.getDeviceMacByIp(Tools.getLocalHostIp());
					}
					
					if(localMac != null)
					{
						if(openStatus == 1)
						{
							if(localMac != null && localMac.equalsIgnoreCase(mac))
							{
								propDevice.setLockedBySelf(true);
								propDevice.setLocked(true);
								
							}else
							{
								propDevice.setLockedBySelf(false);
								propDevice.setLocked(true);
								
							}
						}else if(openStatus == 0)
						{
							propDevice.setLocked(false);
						}
					}
				}
				Message.obtain(mTopActivityHandler, 
						64, 18
																	,openStatus
																	,propDevice)
																	.sendToTarget();
				break;
			default:
				break;
			}
			
		} catch(Exception e)
		{
			Misc.w("HbmsController", e.toString(),e);
		}
	}
	

	@Override
	public void NoticeOfPlayerFmSearchResult(Device player)
	{
		if(player == null)
			return;
		
		if(mTopActivityHandler != null)
		{
			Message.obtain(mTopActivityHandler, 59,player).sendToTarget();
		}
	}

	@Override
	public void NoticeOfSongDownloadStatus(	Device dev
											,long songID
											,int outPutType
											,long totalLength
											,int descriptionType)
	{
		if(dev == null)
			return ;
		
		// Forwards the notice, moving totalLength before outPutType to match the callback.
		if(onSongDownloadAccpet != null)
		{
			onSongDownloadAccpet.songDownloadAccept(dev, songID, totalLength, outPutType,descriptionType);
		}
	}

	@Override
	public void NoticeOfSongFileDownloadStatus(Device targetDevice
												,String songSvrMac
												,long songID
												,int jobStatus
												,int downloadRate)
	{
		// Records a download progress job on the registered music server with the same ID, looking
		// the song up by server MAC and song ID. Nothing happens if either is missing; otherwise
		// message 68 follows.
		if(targetDevice == null)
			return ;
		Device dev = DeviceManager.getDeviceByID(targetDevice.getDeviceId(), DeviceType.MusicServer);
		Song s = DatabaseTools.getSongFromDataBase(mHbmsApp, songSvrMac, songID);
		if(dev == null || s == null)
			return;

		MusicFileDownloadJob fdJob = new MusicFileDownloadJob(dev, s, jobStatus, downloadRate);
		dev.addMusicFileDownloadJob(fdJob);
		if(mTopActivityHandler != null)
		{
			Message.obtain(mTopActivityHandler, 68,dev).sendToTarget();
		}
	}

	@Override
	public void NoticeOfSongFileDownloadMngRes(Device targetDevice
												,String songSvrMac
												,long songID
												,int action
												,int result)
	{
		// Records the result of a download management action as a job on the music server and
		// posts message 67; it is skipped when the server or song is not found.
		if(targetDevice == null)
			return ;
		Device dev = DeviceManager.getDeviceByID(targetDevice.getDeviceId(), DeviceType.MusicServer);
		Song s = DatabaseTools.getSongFromDataBase(mHbmsApp, songSvrMac, songID);
		if(dev == null || s == null)
			return;

		MusicFileDownloadJob fdJob = new MusicFileDownloadJob(dev, s, action);
		fdJob.setDownLoadJobActionRes(result);
		dev.addMusicFileDownloadJob(fdJob);
		if(mTopActivityHandler!= null)
		{
			Message.obtain(mTopActivityHandler, 67,dev).sendToTarget();
		}
	}

}
