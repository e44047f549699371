/*
 * Holds process-wide static state for discovered devices: a live list and a cached list of Device
 * objects, per-device and per-group song queues, timers, group maps and playing status, plus the
 * service, handler and protocol service supplied from outside. Discovery feeds
 * dealWithDeviceFoundTask, which registers the device through AddDevice. For a music server or
 * coordinator whose command channel is down, it then posts message code 17 to the service handler;
 * for a player it calls initRudpBuffer instead. Once a channel is up,
 * dealWithCmdChannelSetUpSuccessTask posts follow-up messages. Lookups copy matching devices into
 * new lists under the container lock, and removals prune both lists and reset queues and status.
 */
package com.elsaDex.hbms.protocol;

import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.hbms.protocol.utils.GroupMisc;
import com.elsaDex.hbms.protocol.utils.PropertyInqCmd;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.hbms.protocol.utils.TimerMisc;
import com.elsaDex.hbms.ui.utils.HbmsTimer;
import com.elsaDex.hbms.ui.utils.PlayingStatus;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.utils.Misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

/**
 * Description：全局变量，控制全局操作。
 */
public class DeviceManager {
	private static final String TAG = "DeviceManager";
	public static final int WIFI_CONNECTIVITY_LOST = 1300;
	/**
	 * Set to the coordinator whose command channel last came up in
	 * dealWithCmdChannelSetUpSuccessTask.
	 */
	public static Device curCoordinator=null;
	/**
	 * getCurrentPlayingStatus picks by this device's type: a coordinator reads
	 * curGroupPlayingStatusMap at curGroupID, and a player reads curPlayingStatusMap under itself.
	 */
	public static Device curDevice = null;
    /**
     * Widened to int when used as the SparseArray key in getCurrentPlayingStatus.
     */
    public static short curGroupID = 0;
	private static HbmsService mHbmsService = null;
	/**
	 * Target for every message this class posts; the music-server paths skip posting while it is
	 * null.
	 */
	private static Handler mHbmsServiceHandler;
	public static boolean wifi_connected=true;
	public static HashMap<Device, ArrayList<Song>> mAllSongs = new HashMap<Device, ArrayList<Song>>();
	public static Hashtable<Device, ArrayList<SongQueueItem>> mAllSongQueue = new Hashtable<Device, ArrayList<SongQueueItem>>();
	public static Vector<Device> mAllTcpDevices = new Vector<Device>();
	public static  SparseArray<ArrayList<SongQueueItem>> mAllGroupSongQueue = new SparseArray<ArrayList<SongQueueItem>>();
    public static Vector<TimerMisc> mAllTimerContainer = new Vector<TimerMisc>(); //all TimerMisc for all player device.
    public static ArrayList<SongQueueItem> curTimerMusicList = new ArrayList<SongQueueItem>();
    /**
     * produceUniqueGroupID draws new ids that are not yet keys of this map.
     */
    public static Hashtable<Integer, GroupMisc> mGroupIdDeviceMap = new Hashtable<Integer, GroupMisc>();//.用来储存同一个分组号所对应的所有玩家设备设备;在添加成员时用到
    /**
     * removePlayerDevice blanks the song and progress of a player's entry but leaves the entry in
     * the map.
     */
    public static HashMap<Device , PlayingStatus> curPlayingStatusMap = new HashMap<Device, PlayingStatus>();
    public static  SparseArray<PlayingStatus> curGroupPlayingStatusMap = new SparseArray<PlayingStatus>();

	/**
	 * Live device list; the lookups, removeDevice and AddDevice's merge all lock on it, and
	 * callers get back the Device instances stored here.
	 */
	public static Vector<Device> mDeviceContainer = new Vector<Device>();
	/**
	 * Filled by AddDevice; removePlayerDevice leaves it untouched, so it can still hold players
	 * that have left the live list until removeDevice or removeAllReceivedDevice drops them.
	 */
	public static Vector<Device> mDeviceContainerCached = new Vector<Device>();
	public static ArrayList<HbmsTimer> mAllHbmsTimer = new ArrayList<HbmsTimer>();

	private static HbmsProtocolService protocolService;

	/**
	 * Replaces the contents in place rather than the reference, so code holding mAllHbmsTimer sees
	 * the new timers; a null argument makes addAll throw after the list is already cleared.
	 */
	public static void shuffleHbmsAllTimer(ArrayList<HbmsTimer> hbmsTimer) {
		DeviceManager.mAllHbmsTimer.clear();// clear it first,for it is static.
		DeviceManager.mAllHbmsTimer.addAll(hbmsTimer);
	}

	public static HbmsService getHbmshService() {
		return mHbmsService;
	}

	public static void setHbmshService(HbmsService hbmsService) {
		mHbmsService = hbmsService;
	}

	public static void setHbmsServiceHandler(Handler handler) {
		mHbmsServiceHandler = handler;
	}

	public static Handler getHbmsServiceHandler() {
		return mHbmsServiceHandler;
	}

	public static void setHbmsProtocolService(HbmsProtocolService proService) {
		DeviceManager.protocolService = proService;
	}

	public HbmsProtocolService getHbmsProtocolService() {
		return protocolService;
	}

	/**
	 * Returns null until setHbmshService has supplied a service.
	 */
	public static String getLocalDevicemac() {
		String mac = null;
		if (mHbmsService != null) {
			mac = mHbmsService.getLocalDeviceMacAddress();
		}
		return mac;
	}

	/**
	 * A null device or negative timerID does nothing. Timer id 0xff removes every TimerMisc whose
	 * player id equals the device id ignoring case; any other id removes the first entry equal to
	 * a TimerMisc built from device id, timer id and group id, so matching follows TimerMisc's own
	 * equality.
	 */
	public static void DeleteTimerByID(Device dev, int timerID, int groupID) {
		if (dev != null && timerID >= 0) {
			if (timerID == 0xff) {//delete all timers under player dev.
				// Matches are gathered first and removed in one removeAll, so the index loop never
				// skips elements shifted down by a removal.
				ArrayList<TimerMisc> delTimer = new ArrayList<TimerMisc>();
				for (int i = 0; i < mAllTimerContainer.size(); i++) {
					if (mAllTimerContainer.get(i).getPlayerID().equalsIgnoreCase((dev.getDeviceId()))) {
						delTimer.add(mAllTimerContainer.get(i));
					}
				}
				mAllTimerContainer.removeAll(delTimer);
				return;
			}

			// Both ids are cast to short, so values above 32767 wrap; for example, 40000 becomes
			// -25536.
			mAllTimerContainer.remove(new TimerMisc(dev.getDeviceId(), (short) timerID ,(short)groupID));
		}
	}

	/**
	 * True reads the cached list, false the live list, each under its lock. The
	 * result is always a new list, empty when nothing matches.
	 */
	public static ArrayList<Device> getAllPlayerDevice(boolean fromLoopCatched) {
		ArrayList<Device> ret = new ArrayList<Device>();
		if (fromLoopCatched) {
			if (!mDeviceContainerCached.isEmpty()) {
				Device dev;
				synchronized (mDeviceContainerCached) {
					for (int i = 0; i < mDeviceContainerCached.size(); i++) {
						dev = mDeviceContainerCached.get(i);
						if (dev != null && dev.isPlayerDevice())
							ret.add(dev);
					}
				}
			}
		} else {
			if (!mDeviceContainer.isEmpty()) {
				synchronized (mDeviceContainer) {
					Device dev;
					for (int i = 0; i < mDeviceContainer.size(); i++) {
						dev = mDeviceContainer.get(i);
						if (dev != null && dev.isPlayerDevice())
							ret.add(dev);
					}
				}

			}
		}
		return ret;
	}

	/**
	 * Merges both lists. Cached players come first in cached order, followed by live players not
	 * already present by equals; for example, cached [A] and live [B, A] give [A, B].
	 */
	public static ArrayList<Device> getAllPlayerDevice() {
		ArrayList<Device> ret = new ArrayList<Device>();
		Device dev;
		int i;
		if (!mDeviceContainerCached.isEmpty()) {
			synchronized (mDeviceContainerCached) {
				for (i = 0; i < mDeviceContainerCached.size(); i++) {
					dev = mDeviceContainerCached.get(i);
					if (dev != null && dev.isPlayerDevice())
						ret.add(dev);
				}
			}
		}

		if (!mDeviceContainer.isEmpty()) {
			synchronized (mDeviceContainer) {
				for (i = 0; i < mDeviceContainer.size(); i++) {
					dev = mDeviceContainer.get(i);
					if (dev != null && dev.isPlayerDevice()
							&& !(ret.contains(dev)))
						ret.add(dev);
				}
			}
		}
		return ret;
	}

	/**
	 * When an equal device is already live, its stored instance gets the fresh addresses and is
	 * returned in place of dev; the caller sets its lock flags, so a lock change is detected. Callers
	 * must use the return value. The cached list keeps whichever instance was added first.
	 */
	public static Device AddDevice(final Device dev) {
		if (dev == null)
			return null;
		if (!mDeviceContainerCached.contains(dev))
			mDeviceContainerCached.add(dev);

		synchronized (mDeviceContainer) {
			if (!(mDeviceContainer.contains(dev))) {
				mDeviceContainer.add(dev);
				Misc.i("DeviceFound",dev.toString());
			} else {
				int index = mDeviceContainer.indexOf(dev);
				if (-1 != index) {
					Device device = mDeviceContainer.get(index);
					if (dev.isPlayerDevice()) {
						device.setDeviceIp(dev.getDeviceIp());
						device.setUdpCmdPort(dev.getUdpCmdPort());
					}

					if (dev.isMusicServerDevice()) {
						device.setTcpCmdPort(dev.getTcpCmdPort());
						device.setTcpDataPort(dev.getTcpDataPort());
					}
					return device;
				}
			}
		}
		return dev;
	}

	/**
	 * Takes from the live list only those music servers whose command channel is already set up.
	 */
	public static ArrayList<Device> getCmdChnlOkAllMusicServerDevice() {
		ArrayList<Device> ret = new ArrayList<Device>();

		if (!mDeviceContainer.isEmpty()) {
			Device dev;
			synchronized (mDeviceContainer) {
				for (int i = 0; i < mDeviceContainer.size(); i++) {
					dev = mDeviceContainer.get(i);
					if (dev != null && dev.isMusicServerDevice()
							&& dev.isCmdChannelSetUp())
						ret.add(dev);
				}
			}
		}
		return ret;
	}

	/**
	 * Chooses the list as getAllPlayerDevice(boolean) does, but keeps music servers.
	 */
	public static ArrayList<Device> getAllMusicServerDevice(boolean fromloopCatched) {
		ArrayList<Device> ret = new ArrayList<Device>();
		if (fromloopCatched) {
			if (!mDeviceContainerCached.isEmpty()) {
				Device dev;
				synchronized (mDeviceContainerCached) {
					for (int i = 0; i < mDeviceContainerCached.size(); i++) {
						dev = mDeviceContainerCached.get(i);
						if (dev != null && dev.isMusicServerDevice()){
                        ret.add(dev);
                    }
					}
				}
			}
		} else {
			if (!mDeviceContainer.isEmpty()) {
				synchronized (mDeviceContainer) {
				Device dev;
				for (int i = 0; i < mDeviceContainer.size(); i++) {
					dev = mDeviceContainer.get(i);
					if (dev != null && dev.isMusicServerDevice()){
                        ret.add(dev);
                    }
				}
				}
			}
		}
		return ret;
	}

	/**
	 * Chooses the list in the same way for coordinators; the live branch takes the lock before its
	 * emptiness check.
	 */
	public static ArrayList<Device> getCoordinatorDevice(boolean fromLoopcatched) {
		ArrayList<Device> ret = new ArrayList<Device>();
		if (fromLoopcatched) {
			if (!mDeviceContainerCached.isEmpty()) {
				Device dev;
				synchronized (mDeviceContainerCached) {
					for (int i = 0; i < mDeviceContainerCached.size(); i++) {
						dev = mDeviceContainerCached.get(i);
						if (dev != null && dev.isCoordinatorDevice())
							ret.add(dev);
					}
				}
			}
		} else {
			synchronized (mDeviceContainer) {
				if (!mDeviceContainer.isEmpty()) {
					Device dev;
					for (int i = 0; i < mDeviceContainer.size(); i++) {
						dev = mDeviceContainer.get(i);
						if (dev != null && dev.isCoordinatorDevice())
							ret.add(dev);
					}
				}
			}
		}

		return ret;
	}

	/**
	 * True when dev is non-null and equal to an entry in either list.
	 */
	public static boolean isDeviceExist(Device dev) {
		return !(dev == null || !(mDeviceContainer.contains(dev) || mDeviceContainerCached
				.contains(dev)));
	}

	/**
	 * Description：携带配置信息从管理设备处获得的设备，可以加入到设备列表；和MusicServices相关
	 * @return null 失败，否则 设备已经加入
	 */
	public static Device dealWithDeviceFoundTask(Device dev) {
		// Locks the passed device, so found-tasks for one device run one at a time while different
		// devices proceed; the lock stays on this instance even when AddDevice returns another
		// one.
		synchronized (dev != null ? dev : DeviceManager.class) {
			if (dev == null) {
				Misc.i(TAG,
						"dealWithDeviceFoundTask(): Para dev is null .");
                return null ;
			} else {
                // Reassigned so the later checks and the return use the stored instance, with its
                // own channel and lock state.
                dev = AddDevice(dev);

                if (dev.isMusicServerDevice() || dev.isCoordinatorDevice()) {
                    // Posts code 17 only when the channel is down, no connect is pending, and the
                    // device is unlocked or locked by this side; a device locked by another side
                    // gets nothing posted.
                    if (!dev.isCmdChannelSetUp() && !dev.isWaitingForConnectting()
                            && !(dev.isLocked() && !dev.isLockedBySelf())) {
                        if (mHbmsServiceHandler != null)
                            Message.obtain(mHbmsServiceHandler,
                                    17, dev).sendToTarget();
                    }
                } else if (dev.isPlayerDevice()) {
                    if (protocolService != null)
                        protocolService.initRudpBuffer(dev);
                }
                return dev;
            }
		}
	}


    /**
     * A music server whose channel is set up gets, through the handler, a PropertyInqCmd for
     * property ids 1 and 13 as code 41, followed by code 66. A coordinator gets codes 21 and 23
     * with arg1 set to the Coordinator ordinal, 2, and arg2 set to 0xff, and then becomes
     * curCoordinator.
     */
    public static void dealWithCmdChannelSetUpSuccessTask(Device dev){
        if (dev != null) {
            if (dev.isMusicServerDevice() && dev.isCmdChannelSetUp()) {
                if(mHbmsServiceHandler!=null){
                    PropertyInqCmd nameInq = new PropertyInqCmd(dev,new int[]{1, 13});
                    Message.obtain(mHbmsServiceHandler,
                            41, nameInq).sendToTarget();
                    Message.obtain(mHbmsServiceHandler, 66 , dev).sendToTarget();
                }
            } else if (dev.isCoordinatorDevice()) {
                Message.obtain(mHbmsServiceHandler, 21,
                        DeviceType.Coordinator.ordinal() , 0xff , dev)
                        .sendToTarget();
                Message.obtain(mHbmsServiceHandler,
                        23, DeviceType.Coordinator.ordinal(),
                        0xff,
                        dev).sendToTarget();
                curCoordinator = dev;
            }
        }
    }

	public static void removeAllReceivedDevice() {
		ArrayList<Device> musicServer = getAllMusicServerDevice(false);
		for (int i = 0; i < musicServer.size(); i++) {
			musicServer.get(i).closeCmdChannel();
		}
		ArrayList<Device> cordServer = getCoordinatorDevice(false);
		for (int i = 0; i < cordServer.size(); i++) {
			cordServer.get(i).closeCmdChannel();
		}

		// Players go through removePlayerDevice first, so their queues are dropped and status
		// entries blanked before the lists are cleared.
		ArrayList<Device> allPlayers = getAllPlayerDevice(false);
		for (int i = 0; i < allPlayers.size(); i++) {
			removePlayerDevice(allPlayers.get(i));
		}
		mDeviceContainer.clear();
		mDeviceContainerCached.clear();
        mAllGroupSongQueue.clear();
        mAllHbmsTimer.clear();
        mAllTimerContainer.clear();
        mAllSongQueue.clear();
	}

	/**
	 * Returns the first live device whose id matches ignoring case and whose type is equal, or
	 * null when none does; the cached list is not searched.
	 */
	public static Device getDeviceByID(String id, DeviceType serviceType) {
		Device tempDev = null;
		synchronized (mDeviceContainer) {
			for (int i = 0; i < DeviceManager.mDeviceContainer.size(); i++) {
				tempDev = DeviceManager.mDeviceContainer.get(i);
				if (tempDev.getDeviceId().equalsIgnoreCase(id)
						&& tempDev.getDeviceType().equals(serviceType)) {
					return tempDev;
				}
			}
		}
		return null;
	}

	public static Device getDeviceByIp(String ip, DeviceType type) {
		// Rejects a null or empty ip and a null type up front; after that the ip must match
		// exactly, case included.
		if (ip == null || ip.length() == 0 || type == null) {
			return null;
		}
		Device dev;
		synchronized (mDeviceContainer) {
			for (int i = 0; i < mDeviceContainer.size(); i++) {
				dev = mDeviceContainer.get(i);
				if (dev.getDeviceIp().equals(ip)
						&& type == dev.getDeviceType())
					return dev;
			}
		}
		return null;
	}

	/**
	 * Acts only on players: it drops the player from the live list and from its song queue, and
	 * blanks the song and progress of its playing status. The cached list and the status entry
	 * stay.
	 */
	public static void removePlayerDevice(Device player) {
		if (player != null && player.isPlayerDevice()) {
			mDeviceContainer.remove(player);
            mAllSongQueue.remove(player);
            PlayingStatus playStatus = curPlayingStatusMap.get(player);
            if(playStatus != null){
                playStatus.curPlayingSong = null;
                playStatus.curProgress = 0 ;
            }
		}
	}

	/**
	 * Description：产生一个唯一的组编号.
	 */
	public static int produceUniqueGroupID() {
		// Draws from 0 to 254, since nextInt(0xff) excludes 0xff, and redraws while the value is
		// already a group id key; it never produces 0xff.
		Set<Integer> allGpIds = mGroupIdDeviceMap.keySet();
		int ret = 0;
		Random rand = new Random();
		ret = rand.nextInt(0xff);
		while (allGpIds.contains(ret)){
            ret = rand.nextInt(0xff);
        }
		return ret;
	}

	/**
	 * Description：从设备列表清除一个设备。如果为音乐服务设备，关闭命令通道。
	 * @param device
	 */
	public static void removeDevice(Device device) {
		if (device != null) {
			// Every removal happens under the live-list lock; for players, removePlayerDevice also
			// clears the song queue and blanks the status.
			synchronized (mDeviceContainer) {
				if (device.isMusicServerDevice() || device.isCoordinatorDevice()) {
					device.closeCmdChannel();
				}
				mDeviceContainer.remove(device);//重复移除
				if (device.isPlayerDevice() ){
					removePlayerDevice(device);
                }
				mDeviceContainerCached.remove(device);
			}
		}
	}

    /**
     * Null when curDevice is null, is neither a coordinator nor a player, or has no status entry
     * yet.
     */
    public static PlayingStatus getCurrentPlayingStatus(){
        PlayingStatus playingStatus = null ;
        if(curDevice != null){
            if(curDevice.isCoordinatorDevice()){
                playingStatus = curGroupPlayingStatusMap.get(curGroupID);
            }else if(curDevice.isPlayerDevice()){
                playingStatus = curPlayingStatusMap.get(curDevice);
            }
        }
        return playingStatus ;
    }
}
