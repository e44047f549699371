package com.elsaDex.hbms.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belvero.datas.SourceService;
import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.model.HbmsService;
import com.elsaDex.stubs.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.elsaDex.hbms.protocol.utils.PropertyInqCmd;
import com.elsaDex.hbms.protocol.utils.SongQueueEditCmd;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's HbmsService, bound through HbmsApplication as the app binds it, with a screen
 * handler as MainActivity sets it, talking on 127.0.0.1 to the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppAgainstStandIn {
	protected DeviceStandIn standIn;
	protected HbmsService service;
	protected Handler serviceHandler;
	protected Application app;
	/** Messages the app sent to its top screen. */
	protected final List<Message> ui = new CopyOnWriteArrayList<Message>();
	protected final Handler screen = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			// The looper recycles m once handleMessage returns, so a copy is kept.
			ui.add(Message.obtain(m));
		}
	};
	private ServiceController<HbmsService> controller;

	/** Songs the stand-in music server holds. */
	protected int songCount() {
		return 3;
	}

	/** Their length in seconds. */
	protected int songSeconds() {
		return 30;
	}

	@Before
	public void startAppAndStandIn() throws Exception {
		System.setProperty("hbms.discovery.address", "127.0.0.1");
		System.setProperty("hbms.local.address", "localhost");
		File songs = Files.createTempDirectory("songs").toFile();
		for (int i = 0; i < songCount(); i++) {
			// Names run 000.mp3, 001.mp3 and so on, and artists alternate between "Artist 0" and
			// "Artist 1" by i % 2.
			DeviceStandIn.writeMp3(new File(songs, String.format("%03d.mp3", i)), "Song " + i, "Artist " + i % 2, "Album", songSeconds(), null);
		}
		app = RuntimeEnvironment.getApplication();
		// one Application per process in the app, one per test here: its persistence singleton must not keep an earlier test's
		java.lang.reflect.Field single = NetMusicPersistentUtil.class.getDeclaredField("instance");
		single.setAccessible(true);
		single.set(null, null);
		// From here on, Robolectric's bindService returns false for SourceService.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, SourceService.class));
		controller = Robolectric.buildService(HbmsService.class).create();
		Intent bind = new Intent(app, HbmsService.class);
		// Hands this controller's binder to any bind of this intent, so the shStart_service call
		// below reaches this service instance; it must come before that call.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, HbmsService.class), controller.get().onBind(bind));
		((HbmsApplication) app).shStart_service(app);
		// Runs the queued bind callback, after which DeviceManager returns the service.
		idle();
		service = DeviceManager.getHbmshService();
		serviceHandler = service.getHbmsServiceTaskHandler();
		await("the app's notify listener", () -> service.getHbmsProtocolService().isUdpReceiveThreadRunning());
		standIn = new DeviceStandIn(songs, 0).announceOnlyTo(HbmsProtocolService.getBroadcastPort()).start();
		((HbmsApplication) app).set_activity_handler(screen);
		// The application and the service each hold their own screen handler; both are pointed at
		// the test's handler.
		service.set_activity_handler(screen);
		Message.obtain(serviceHandler, 2).sendToTarget();
	}

	@After
	public void stopAppAndStandIn() {
		service.cancelHbmsServiceUdpTcpSrc();
		controller.destroy();
		if (standIn != null) standIn.stop();
		// Tries at most three times; if the third attempt also fails, the exception is swallowed
		// and the lists may keep entries.
		for (int i = 0; i < 3; i++) {
			try {
				DeviceManager.removeAllReceivedDevice();
				break;
			} catch (RuntimeException e) {
				// the app's readers still drop closed channels from the same lists
			}
		}
		// These fields are static and outlive the Application, so they are reset for the next
		// test.
		DeviceManager.curCoordinator = null;
		DeviceManager.mAllSongs.clear();
		DeviceManager.curPlayingStatusMap.clear();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition gives a non-null, non-false value, at most 15 s. */
	protected static <T> T await(String what, Callable<T> condition) throws Exception {
		// The deadline is 15000 ms of wall-clock time. Each round idles the main looper, checks
		// the condition, then sleeps 50 ms so the app's other threads can progress.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			T v = condition.call();
			// A Boolean false counts as "not yet", so Callable<Boolean> conditions keep waiting;
			// any other non-null value, such as a found Device, is returned.
			if (v != null && !Boolean.FALSE.equals(v)) return v;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
		return null;
	}

	/** The player once it has answered the property inquiry MainActivity sends for a found player with no name yet. */
	protected Device player() throws Exception {
		return await("the player's name", new Callable<Device>() {
			// Time of the last inquiry, so a new one goes out at most every 500 ms while the name
			// stays empty.
			long asked;
			public Device call() {
				Device d = DeviceManager.getDeviceByID(standIn.player.mac, DeviceType.Player);
				// A null device keeps the wait going; a device with a non-empty name ends it.
				if (d == null || d.getDeviceName().length() > 0) return d;
				if (System.currentTimeMillis() - asked > 500) {
					asked = System.currentTimeMillis();
					send(41, 0, 0, new PropertyInqCmd(d, new int[] { 1, 2, 3, 12 }));
				}
				return null;
			}
		});
	}

	/** The music server once its channel is up and its song list is in the app's database. */
	protected Device musicServer() throws Exception {
		return await("the music server's song list", new Callable<Device>() {
			public Device call() {
				Device d = DeviceManager.getDeviceByID(standIn.server.mac, DeviceType.MusicServer);
				// The server counts as ready only with its command channel up, no song list
				// download running and exactly songCount() songs stored for it in the app's
				// database.
				return d != null && d.isCmdChannelSetUp() && !d.isSongListDownloading()
						&& com.elsaDex.hbms.protocol.datapersist.DatabaseTools.getSongCountInDatabase(RuntimeEnvironment.getApplication(), d) == songCount() ? d : null;
			}
		});
	}

	protected Device coordinator() throws Exception {
		return await("the coordinator", new Callable<Device>() {
			public Device call() {
				Device d = DeviceManager.getDeviceByID(standIn.coordinator.mac, DeviceType.Coordinator);
				return d != null && d.isCmdChannelSetUp() ? d : null;
			}
		});
	}

	protected void send(int what, int arg1, int arg2, Object obj) {
		Message.obtain(serviceHandler, what, arg1, arg2, obj).sendToTarget();
	}

	/** The player, once the app has fetched its (empty) queue as MainActivity does when a player is found. */
	protected Device knownQueue() throws Exception {
		final Device player = player();
		musicServer();
		send(8, DeviceType.Player.ordinal(), 0, player);
		await("the player's queue", new Callable<Boolean>() {
			public Boolean call() {
				return DeviceManager.mAllSongQueue.get(player) != null && player.getCurrentPlayerQueueVersion() == standIn.queue.version;
			}
		});
		return player;
	}

	protected void replaceQueue(Device player, int... songs) throws Exception {
		SongQueueEditCmd cmd = new SongQueueEditCmd(player, (short) 0, SongQueueEditCmd.QueueOperate.totalreplace, player.getCurrentPlayerQueueVersion());
		for (int s : songs) cmd.addSongQueueItem(new SongQueueItem(standIn.server.mac, songId(s)));
		send(10, DeviceType.Player.ordinal(), 0, cmd);
		assertEquals(songs.length, appQueue(player, songs.length).size());
	}

	protected List<Long> appQueue(final Device player, final int size) throws Exception {
		return await("the app's queue of " + size, new Callable<List<Long>>() {
			public List<Long> call() {
				List<SongQueueItem> q = DeviceManager.mAllSongQueue.get(player);
				if (q == null || q.size() != size || standIn.queue.items.size() != size) return null;
				List<Long> ids = new ArrayList<Long>();
				for (SongQueueItem i : q) ids.add(i.getSongId());
				return ids;
			}
		});
	}

	protected long songId(int i) {
		DeviceStandIn.Song s = standIn.songs.get(i);
		assertNotNull(s);
		return s.id;
	}
}
