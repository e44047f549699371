/*
 * Drives MainActivity through AppHarness, with DeviceStandIn answering for the player, server and
 * coordinator, and checks both what the home screen shows and what its controls send to the
 * devices. Each test begins in launch, which registers an accelerometer before the harness starts
 * the app and then opens the home screen; stop ends the harness and resets the static orientation
 * lock. The helpers shownRow, row, menuItem and toast read the screen back, and queued fills the
 * player's queue through the app's own service handler so that playback tests start from a known
 * queue. Device-side checks read fields of devices, and app-side checks read DeviceManager's
 * static state.
 */
package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvero.datas.SourceService;
import com.elsaDex.hbms.AppHarness;
import com.elsaDex.hbms.app.HbmsApplication;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.utils.SongQueueEditCmd;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.stubs.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** The home screen (MainActivity): reached from the launcher with the device stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	private AppHarness h;
	private MainActivity main;
	/**
	 * The device side, read back to see which commands reached the player, its queue and the
	 * groups.
	 */
	private DeviceStandIn devices;
	private SensorManager sensors;
	private Sensor accelerometer;

	@Before
	public void launch() throws Exception {
		// a phone with an accelerometer, for the shake, from before the app's services start
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The same Sensor object is kept so the shake test can build events for exactly the sensor
		// the app's listeners are registered on.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		h = AppHarness.start();
		devices = h.devices;
		main = h.launch();
	}

	@After
	public void stop() {
		h.stop();
		// orientationLock is a static flag on HbmsApplication, so a test that toggles it would
		// otherwise carry the lock into the next test.
		HbmsApplication.orientationLock = false;
	}

	/** The player's row as the screen shows it now (rows are rebuilt when the network changes), or null. */
	private View shownRow() {
		// The row is found again among the container's direct children on every call rather than
		// kept, because a rebuilt row is a new view and an old reference would point at a detached
		// one.
		ViewGroup rows = (ViewGroup) main.findViewById(R.id.main_device_container);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (rows.getChildAt(i).getId() == R.id.main_player) return rows.getChildAt(i);
		return null;
	}

	private View row() throws Exception {
		// The callable returns null until a row is shown, so the awaited value is the current row,
		// looked up afresh on each call.
		return h.await("the player's row", new Callable<View>() {
			public View call() {
				return shownRow();
			}
		});
	}

	private View menuItem(int id) {
		// The popup only exists once the bottom menu button has been clicked, so every lookup
		// opens it first and then searches the latest popup's content for the id.
		main.findViewById(R.id.main_bottom_imgvw_pop).performClick();
		return shadowOf(h.app).getLatestPopupWindow().getContentView().findViewById(id);
	}

	private static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// Reads the message from the app's own toast layout id; with no toast at all the result is
		// null.
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.android_toast_tip_msg)).getText().toString();
	}

	/** The player's queue set to the stand-in server's songs through the app's service, as the library screens set it. */
	private void queued() throws Exception {
		final Device p = h.player();
		h.await("the player's queue", new Callable<Boolean>() {
			public Boolean call() {
				// The queue is ready once the app holds one for this player and the player's known
				// queue version matches the device's, because the edit command below is built on
				// that version.
				return DeviceManager.mAllSongQueue.get(p) != null && p.getCurrentPlayerQueueVersion() == devices.queue.version;
			}
		});
		// A totalreplace edit built on the current version and listing every song of devices.songs
		// by the server's mac and the song's id, so the whole queue becomes the server's songs in
		// their order.
		SongQueueEditCmd cmd = new SongQueueEditCmd(p, (short) 0, SongQueueEditCmd.QueueOperate.totalreplace, p.getCurrentPlayerQueueVersion());
		for (DeviceStandIn.Song s : devices.songs) cmd.addSongQueueItem(new SongQueueItem(devices.server.mac, s.id));
		// Sent as a Message to the service's handler, with the player type's ordinal as arg1 and
		// the command as obj, so the service and not the test talks to the device.
		Message.obtain(DeviceManager.getHbmsServiceHandler(), 10, DeviceType.Player.ordinal(), 0, cmd).sendToTarget();
		h.await("the queue on the player", new Callable<Boolean>() {
			public Boolean call() {
				// Done once the device holds one queue item for each song.
				return devices.queue.items.size() == devices.songs.size();
			}
		});
	}

	@Test
	public void homeStartsTheMusicServerAndConnectsTheController() throws Exception {
		// SourceService got its start command (it runs in the foreground from then on)
		assertNotNull(shadowOf(SourceService.gSourceService).getLastForegroundNotification());
		// getBoolean defaults to false, so a missing ServiceStart key fails this check just as a
		// false value does.
		assertTrue(h.app.getSharedPreferences("msv_miscinfo", Context.MODE_PRIVATE).getBoolean("ServiceStart", false));
		// HbmsService is bound and reports to this screen
		assertNotNull(DeviceManager.getHbmsServiceHandler());
		// An identity check: the handler the application reports to must be this screen's own
		// mUiHandler, so that service reports reach it.
		assertTrue(HbmsApplication.getTopActivityHandler() == main.mUiHandler);
		assertTrue(DeviceManager.getHbmshService().getHbmsProtocolService().isUdpReceiveThreadRunning());
	}

	@Test
	public void aFoundPlayerIsListedWithItsRoom() throws Exception {
		h.shows("Living room");
		View row = row();
		assertEquals("Stand-in Player", ((TextView) row.findViewById(R.id.audio_device_name)).getText().toString());
		assertEquals("Living room", ((TextView) row.findViewById(R.id.audio_room_name)).getText().toString());
		// The count and its label share one TextView, separated by a newline; with one player
		// found it reads 1, then Player.
		assertEquals("1\nPlayer", ((TextView) main.findViewById(R.id.single_device_misc_info)).getText().toString());
		// The no-player tip is hidden once a player is listed.
		assertEquals(View.GONE, main.findViewById(R.id.tv_no_player_tip).getVisibility());
	}

	@Test
	public void aPlayerRowOpensItsPlayingPage() throws Exception {
		row().performClick();
		h.follow(PlayingActivity.class);
		// Clicking the row makes that player DeviceManager.curDevice and opens PlayingActivity for
		// it alone.
		assertEquals(devices.player.mac, DeviceManager.curDevice.getDeviceId());
		// The default here is true, so a missing group_play extra fails the check as surely as a
		// true one.
		assertFalse(h.top().getIntent().getBooleanExtra("group_play", true));
	}

	@Test
	public void playAndPauseFromTheRow() throws Exception {
		queued();
		// The same button both plays and pauses; status 2 is what the await calls playing and
		// status 1 what it calls paused.
		row().findViewById(R.id.play_pause_bt).performClick();
		h.await("the player playing", new Callable<Boolean>() {
			public Boolean call() {
				return devices.queue.status == 2;
			}
		});
		// The row is looked up again for the second click, in case it was rebuilt in the meantime.
		row().findViewById(R.id.play_pause_bt).performClick();
		h.await("the player paused", new Callable<Boolean>() {
			public Boolean call() {
				return devices.queue.status == 1;
			}
		});
	}

	@Test
	public void stopAllPausesAPlayingPlayer() throws Exception {
		queued();
		row().findViewById(R.id.play_pause_bt).performClick();
		h.await("the player playing", new Callable<Boolean>() {
			public Boolean call() {
				return devices.queue.status == 2;
			}
		});
		// Stop all acts from the bottom bar without touching the row, and ends at the same status
		// 1 as the row's own pause.
		main.findViewById(R.id.main_bottom_imgbt_stopall).performClick();
		h.await("the player paused by stop all", new Callable<Boolean>() {
			public Boolean call() {
				return devices.queue.status == 1;
			}
		});
	}

	@Test
	public void roomsViewFoldsAndPlaysARoom() throws Exception {
		// Waits for the player's row first, so the player is known before its room is looked for.
		row();
		// the room's view is built once the player's room is known: a new room view blanks the rooms count
		final View head = h.await("the player's room", new Callable<View>() {
			public View call() {
				View v = main.findViewById(R.id.audio_devices_group_head);
				// The head is returned only once it exists and names Living room, so the awaited
				// value is the built room view.
				return v != null && "Living room".equals(((TextView) v.findViewById(R.id.main_tv_dev_gp_name)).getText().toString()) ? v : null;
			}
		});
		// Switching to the rooms view hides the single-player row and shows the room head with its
		// own count.
		main.findViewById(R.id.single_group_switch_bt).performClick();
		assertEquals(View.GONE, row().getVisibility());
		// The room count uses the same count, newline, label form as the players: one room gives
		// 1, then Room.
		assertEquals("1\nRoom", ((TextView) main.findViewById(R.id.group_device_misc_info)).getText().toString());
		assertTrue(head.isShown());
		assertEquals("Living room", ((TextView) head.findViewById(R.id.main_tv_dev_gp_name)).getText().toString());
		View members = main.findViewById(R.id.audio_group_device_container);
		// The fold button hides the room's member container while the head stays shown.
		main.findViewById(R.id.group_folder_cmt).performClick();
		assertEquals(View.GONE, members.getVisibility());
		// Tapping the head opens the playing page for the whole room; the default of false means
		// only an intent that sets group_play passes.
		head.performClick();
		h.follow(PlayingActivity.class);
		assertTrue(h.top().getIntent().getBooleanExtra("group_play", false));
	}

	@Test
	public void aRoomsEditButtonCreatesAGroupOnTheCoordinator() throws Exception {
		// Group editing goes through the coordinator, so the test waits until curCoordinator is
		// set and its command channel is up.
		h.await("the coordinator", new Callable<Boolean>() {
			public Boolean call() {
				return DeviceManager.curCoordinator != null && DeviceManager.curCoordinator.isCmdChannelSetUp();
			}
		});
		row();
		main.findViewById(R.id.single_group_switch_bt).performClick();
		main.findViewById(R.id.main_img_bt_dev_gp_edit).performClick();
		// The first dialog is titled with the player's name, and its first button leads on to the
		// group editor.
		Dialog pick = ShadowDialog.getLatestDialog();
		assertEquals("Stand-in Player", ((TextView) pick.findViewById(R.id.two_bt_pop_dlg_title)).getText().toString());
		pick.findViewById(R.id.two_bt_pop_dlg_first_bt).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.gp_mng_title_et_name)).setText("Party");
		((CheckBox) edit.findViewById(R.id.gp_mng_title_all_chk_box)).setChecked(true);
		// With the name typed and every player checked, the group button sends the new group to
		// the coordinator.
		edit.findViewById(R.id.gp_mng_img_bt_group).performClick();
		DeviceStandIn.Group g = h.await("the group on the coordinator", new Callable<DeviceStandIn.Group>() {
			public DeviceStandIn.Group call() {
				// The callable returns null while the device holds no group, so the wait ends with
				// the first group it creates.
				return devices.groups.isEmpty() ? null : devices.groups.values().iterator().next();
			}
		});
		assertEquals("Party", g.name());
		// Checking all puts the only player, identified by its mac, into the group.
		assertEquals(Arrays.asList(devices.player.mac), g.members);
	}

	@Test
	public void volumeKeysAndMenuMuteSetEveryPlayer() throws Exception {
		final Device p = h.player();
		h.await("the player's volume", new Callable<Boolean>() {
			public Boolean call() {
				// The key is pressed only after the app knows the volume (prop 3, per the await),
				// so the step is added to a known 30.
				return p.getPropBykey(3) != null;
			}
		});
		// onKeyDown is called directly rather than dispatched; one volume-up adds 10, so 30
		// becomes 40.
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		h.await("volume 30 + 10", new Callable<Boolean>() {
			public Boolean call() {
				return devices.player.volume() == 40;
			}
		});
		// Mute from the menu sets the volume on the device itself to 0.
		menuItem(R.id.playing_status_control_bar_bt_mute).performClick();
		h.await("volume 0", new Callable<Boolean>() {
			public Boolean call() {
				return devices.player.volume() == 0;
			}
		});
	}

	/** A second player on 127.0.0.2 is a player of its own, its answers filed under it; the volume keys set each one's volume. */
	@Test
	public void aSecondPlayerOnItsOwnAddressIsAPlayerOfItsOwn() throws Exception {
		final DeviceStandIn.Player second = devices.addPlayer("Stand-in Player 2", "Bedroom");
		// The second player starts at 50 while the first has 30, so the two expected results
		// differ and each player must get its own step.
		second.prop.put(3, new byte[] { 50 });
		final Device p = h.player();
		Device q = h.await("both players' volumes", new Callable<Device>() {
			public Device call() {
				Device d = DeviceManager.getDeviceByID(second.mac, DeviceType.Player);
				// The second Device is returned only once it exists and both players' volumes are
				// known.
				return d != null && d.getPropBykey(3) != null && p.getPropBykey(3) != null ? d : null;
			}
		});
		// Separate addresses show that the second player is a Device of its own and was not merged
		// into the first.
		assertEquals("127.0.0.2", q.getDeviceIp());
		assertEquals("127.0.0.1", p.getDeviceIp());
		// The volume is the first byte of the property: 50 and 30, as each device was set up.
		assertEquals(50, q.getPropBykey(3)[0]);
		assertEquals(30, p.getPropBykey(3)[0]);
		// One key press steps every player: 50 becomes 60 and 30 becomes 40.
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		h.await("volumes 30 + 10 and 50 + 10", new Callable<Boolean>() {
			public Boolean call() {
				return devices.player.volume() == 40 && second.volume() == 60;
			}
		});
	}

	@Test
	public void aShakeSkipsToTheNextSong() throws Exception {
		queued();
		// The index before the shake, so the check can require a move of exactly one.
		int before = devices.queue.index;
		// a downward shake, with a current player that the background service's own shake would also skip
		DeviceManager.curDevice = h.player();
		// Five readings alternate between +20 and -20 on the y axis with gravity on z; the sleeps
		// space them by 150 ms of real time rather than looper time.
		for (int k = 0; k < 5; k++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, k % 2 == 0 ? 20f : -20f, 9.8f }).build());
			Thread.sleep(150);
		}
		h.await("the next song playing", new Callable<Boolean>() {
			public Boolean call() {
				return devices.queue.status == 2;
			}
		});
		h.run(1000);
		// Exactly one step forward: a skip from both the screen's and the service's shake handling
		// would give before + 2.
		assertEquals(before + 1, devices.queue.index);
	}

	@Test
	public void joinAWifiNetworkWithItsPassword() throws Exception {
		WifiManager wifi = (WifiManager) h.app.getSystemService(Context.WIFI_SERVICE);
		// A WPA2 network and an open one; the open one comes second in the scan yet must be listed
		// first.
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Home", "00:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
				ShadowScanResult.newInstance("audioplay_shark_1", "00:00:00:00:00:02", "[ESS]", -60, 2437)));
		main.findViewById(R.id.switch_wifi_btn).performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.switch_wifi_lv);
		// populateItems makes the ListView build its child rows, so getChildAt works without a
		// layout pass.
		shadowOf(list).populateItems();
		// the speakers' networks come first
		assertEquals("audioplay_shark_1", ((TextView) list.getChildAt(0).findViewById(R.id.switch_wifi_list_name)).getText().toString());
		// Row 1 is then Home, the protected network, which asks for a password.
		shadowOf(list).performItemClick(1);
		Dialog password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.edit_text_input_password)).setText("secret");
		password.findViewById(R.id.input_ok_btn).performClick();
		WifiConfiguration home = null;
		// SSIDs and keys are stored in double quotes, as WifiConfiguration holds them; if no
		// network named Home was added, home stays null and the next line throws.
		for (WifiConfiguration c : wifi.getConfiguredNetworks()) if ("\"Home\"".equals(c.SSID)) home = c;
		assertEquals("\"secret\"", home.preSharedKey);
		assertTrue(shadowOf(wifi).isNetworkEnabled(home.networkId));
	}

	@Test
	public void theMenuOpensEachScreen() throws Exception {
		int[] items = { R.id.main_pop_win_bt_fav, R.id.main_pop_win_bt_playlists, R.id.main_pop_win_bt_players, R.id.main_pop_win_bt_source,
				R.id.main_pop_win_bt_settings, R.id.main_pop_win_bt_about };
		Class<?>[] screens = { MyFavoriteMngActivity.class, MyPlayListMngActivity.class, SettingsRoom.class, SettingsLocalSrc.class,
				Setings.class, About.class };
		// items and screens are paired by index, so each menu entry must start exactly the class
		// at the same position; getNextStartedActivity consumes each start, so every round reads a
		// new one.
		for (int k = 0; k < items.length; k++) {
			menuItem(items[k]).performClick();
			assertEquals(screens[k].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// The timers entry is checked separately: the popup must still be showing before the
		// click, and SettingsTimer is then followed through the harness.
		View timers = menuItem(R.id.main_pop_win_bt_timers);
		assertTrue(shadowOf(h.app).getLatestPopupWindow().isShowing());
		timers.performClick();
		h.follow(SettingsTimer.class);
	}

	@Test
	public void quitClosesEveryScreenAndStopsTheServices() throws Exception {
		// Opens the playing page and returns home, so that two screens are stacked when quit is
		// chosen.
		row().performClick();
		PlayingActivity playing = h.follow(PlayingActivity.class);
		playing.findViewById(R.id.playing_status_control_title_imgvw_home).performClick();
		h.follow(MainActivity.class);
		menuItem(R.id.main_pop_win_bt_quit).performClick();
		assertTrue(main.isFinishing());
		assertTrue(playing.isFinishing());
		assertTrue(HbmsActivityManager.activityStack.isEmpty());
		Intent stopped;
		// Walks the stopped-services queue until SourceService's intent or the end; other stopped
		// services are skipped, and null means SourceService was never stopped.
		do {
			stopped = shadowOf(h.app).getNextStoppedService();
		} while (stopped != null && !SourceService.class.getName().equals(stopped.getComponent().getClassName()));
		assertNotNull(stopped);
		// An empty getAllPlayerDevice(false) shows that the player list was cleared on quit.
		assertTrue(DeviceManager.getAllPlayerDevice(false).isEmpty());
	}

	@Test
	public void orientationLockTogglesForEveryScreen() throws Exception {
		Button lock = (Button) main.findViewById(R.id.orientation_lock_btn);
		// The first click sets the static lock, locks this screen's orientation and turns the
		// button text red.
		lock.performClick();
		assertTrue(HbmsApplication.orientationLock);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, main.getRequestedOrientation());
		assertEquals(Color.RED, lock.getCurrentTextColor());
		// The second click clears the lock and hands the orientation back to the sensor.
		lock.performClick();
		assertFalse(HbmsApplication.orientationLock);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
	}

	@Test
	public void theTitleOpensTheMusicSources() throws Exception {
		main.findViewById(R.id.main_title_imgvw_audio_source).performClick();
		// is_from_main_page defaults to false, so only an intent that sets it passes.
		assertTrue(h.follow(MusicSourceMngActivity.class).getIntent().getBooleanExtra("is_from_main_page", false));
	}

	@Test
	public void aPlayerLockedByAnotherPhoneCannotBeOpenedOrPlayed() throws Exception {
		row();
		// Prop 18 is changed on the device side only, so the check has to wait for the app to show
		// the lock mark.
		devices.player.prop.put(18, new byte[] { 1, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f });
		View row = h.await("the lock mark", new Callable<View>() {
			public View call() {
				View r = shownRow();
				// The row is looked up afresh on each call, since rows are rebuilt.
				return r != null && r.findViewById(R.id.player_lock_view).getVisibility() == View.VISIBLE ? r : null;
			}
		});
		// A locked row hides play/pause, and a click starts no activity and only shows the Locked
		// toast.
		assertEquals(View.GONE, row.findViewById(R.id.play_pause_bt).getVisibility());
		row.performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("Locked", toast());
	}

	@Test
	public void aPlayerMissingFromMoreThanThreeScanRoundsIsDropped() throws Exception {
		row();
		// With devices.silent set, the player is expected to go unanswered in the rounds that
		// follow.
		devices.silent = true;
		// the service's scan rounds, as HbmsService posts them to this screen
		for (int k = 0; k < 8; k++) main.mUiHandler.sendEmptyMessage(MainActivity.MSG_DEVICE_DEAMON_LOOP_HAPPEN);
		h.await("the row gone", new Callable<Boolean>() {
			public Boolean call() {
				return shownRow() == null;
			}
		});
		// The offline toast names the player, and the no-player tip comes back once the last row
		// is gone.
		assertEquals("Player Stand-in Player is offline", toast());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_no_player_tip).getVisibility());
	}
}
