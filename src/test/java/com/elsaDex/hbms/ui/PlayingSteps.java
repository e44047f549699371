package com.elsaDex.hbms.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.elsaDex.hbms.AppHarness;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.datapersist.DatabaseTools;
import com.elsaDex.hbms.protocol.utils.SongQueueEditCmd;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.hbms.ui.utils.PlayingStatus;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.stubs.DeviceStandIn;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.util.concurrent.Callable;

/** The steps the playing-screen tests share: the app started from the launcher, a queue, and the player's row tapped. */
class PlayingSteps {
	final AppHarness h;
	final DeviceStandIn devices;
	final MainActivity main;
	final SensorManager sensors;
	final Sensor accelerometer;

	PlayingSteps() throws Exception {
		this(null);
	}

	/** playerTask: the task mode the player is already in when the app starts (property 12), or null. */
	PlayingSteps(byte[] playerTask) throws Exception {
		h = AppHarness.start();
		devices = h.devices;
		// Written before launch, so the app sees the player already in that task mode when it
		// first connects.
		if (playerTask != null) devices.player.prop.put(12, playerTask);
		// a phone with an accelerometer, for the shakes
		sensors = (SensorManager) h.app.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is registered before launch, so screens that look up this sensor find
		// one.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// If launch fails, the harness is stopped here, because the caller never receives this
		// object to stop it. A Throwable that is not an Exception is wrapped to fit the
		// constructor's throws clause.
		try {
			main = h.launch();
		} catch (Throwable t) {
			h.stop();
			throw t instanceof Exception ? (Exception) t : new Exception(t);
		}
	}

	void until(String what, Callable<Boolean> condition) throws Exception {
		h.await(what, condition);
	}

	/** The stand-in server's songs put on the player's queue through the app's service, as the library screens put them. */
	Device queued() throws Exception {
		final Device p = h.player();
		until("the player's queue and the server's songs in the app", new Callable<Boolean>() {
			public Boolean call() {
				return DeviceManager.mAllSongQueue.get(p) != null && p.getCurrentPlayerQueueVersion() == devices.queue.version
						&& DatabaseTools.getSongFromDataBase(h.app, devices.server.mac, devices.songs.get(devices.songs.size() - 1).id) != null;
			}
		});
		SongQueueEditCmd cmd = new SongQueueEditCmd(p, (short) 0, SongQueueEditCmd.QueueOperate.totalreplace, p.getCurrentPlayerQueueVersion());
		for (DeviceStandIn.Song s : devices.songs) cmd.addSongQueueItem(new SongQueueItem(devices.server.mac, s.id));
		// The command goes to the service handler as message 10, with the Player type ordinal as
		// arg1.
		Message.obtain(DeviceManager.getHbmsServiceHandler(), 10, DeviceType.Player.ordinal(), 0, cmd).sendToTarget();
		until("the queue on the player and back in the app", new Callable<Boolean>() {
			public Boolean call() {
				return devices.queue.items.size() == devices.songs.size() && DeviceManager.mAllSongQueue.get(p) != null
						&& DeviceManager.mAllSongQueue.get(p).size() == devices.songs.size();
			}
		});
		return p;
	}

	/** The player's row on the home screen tapped. */
	<T extends Activity> T open(Class<T> screen) throws Exception {
		// Returning null keeps the wait going until the home screen has built the player's row.
		View row = h.await("the player's row", new Callable<View>() {
			public View call() {
				ViewGroup rows = (ViewGroup) main.findViewById(R.id.main_device_container);
				for (int i = 0; i < rows.getChildCount(); i++)
					if (rows.getChildAt(i).getId() == R.id.main_player) return rows.getChildAt(i);
				return null;
			}
		});
		row.performClick();
		return h.follow(screen);
	}

	/** The now-playing page of the player, playing the first song of its queue. */
	PlayingActivity playing() throws Exception {
		queued();
		PlayingActivity page = open(PlayingActivity.class);
		page.findViewById(R.id.playing_status_control_bar_imgvw_stop_playing).performClick();
		until("the first song playing", new Callable<Boolean>() {
			public Boolean call() {
				PlayingStatus st = DeviceManager.curPlayingStatusMap.get(h.player());
				return devices.queue.status == 2 && st != null && st.curPlayingIndex == 1;
			}
		});
		return page;
	}

	/** A source picked in the page guide menu of the screen on top; the next screen follows the player's answer. */
	<T extends Activity> T switchTo(int item, Class<T> screen) throws Exception {
		// The menu is opened on the top screen first, so the item view exists when it is clicked.
		h.top().findViewById(R.id.task_mode_top).performClick();
		h.top().findViewById(item).performClick();
		return h.follow(screen);
	}

	/** The screen's window gets the focus, as a phone gives it to the screen in front (some screens ask the player then). */
	void focus(Activity screen) throws Exception {
		((ShadowViewRootImpl) Shadow.extract(screen.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
		// run(0) lets the work posted by the focus change run before the caller checks anything.
		h.run(0);
	}

	/** Task mode and sub-state the stand-in player reports (property 12). */
	int[] task() {
		byte[] t = devices.player.prop.get(12);
		// Bytes 0 and 1 are the mode and sub-state. With four or more bytes, bytes 2 and 3 add a
		// little-endian 16-bit value, so {5,0,0x34,0x12} gives [5,0,4660] and {2,1} gives [2,1].
		return t.length >= 4 ? new int[] { t[0], t[1], (t[2] & 0xff) | (t[3] & 0xff) << 8 } : new int[] { t[0], t[1] };
	}
}
