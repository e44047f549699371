package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.elsaDex.shark4_hardstone.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** One player's settings (SettingsDevice), reached from the players list. */
public class SettingsDeviceTest extends SettingsScreens {
	private SettingsDevice device;

	@Before
	public void openThePlayer() throws Exception {
		SettingsRoom room = menu(R.id.main_pop_win_bt_players, SettingsRoom.class);
		ListView players = (ListView) room.findViewById(R.id.settings_room_device_list);
		tapRow(players, playerAt(players));
		device = h.follow(SettingsDevice.class);
	}

	private String text(int id) {
		return ((EditText) device.findViewById(id)).getText().toString();
	}

	private void type(int id, String text) {
		((EditText) device.findViewById(id)).setText(text);
	}

	/** A new player name and room go to the player. */
	@Test
	public void renamesThePlayerAndItsRoom() throws Exception {
		assertEquals("Stand-in Player", text(R.id.settings_room_device_name_input));
		assertEquals(h.devices.player.mac, text(R.id.physicalAddressEdit).replace(":", "").toUpperCase());
		type(R.id.settings_room_device_name_input, "Den Player");
		type(R.id.settings_room_room_name_input, "Den");
		device.findViewById(R.id.edit_timer_bt_ok).performClick();
		assertTrue(device.isFinishing());
		h.await("the new names on the player", new Callable<Boolean>() {
			public Boolean call() {
				return "Den Player".equals(h.devices.player.name()) && "Den".equals(h.devices.player.room());
			}
		});
	}

	/** The hotspot is switched off and on, given an SSID and an 8-character password; a shorter one is refused. */
	@Test
	public void setsThePlayersHotspot() throws Exception {
		((TabHost) device.findViewById(android.R.id.tabhost)).setCurrentTabByTag("wifi");
		final CheckBox enable = (CheckBox) device.findViewById(R.id.player_wifi_enable_checkbox);
		h.await("the player's hotspot as it reports it", new Callable<Boolean>() {
			public Boolean call() {
				return enable.isChecked() && "standin-net".equals(text(R.id.wifi_ssid_name));
			}
		});
		enable.performClick();
		assertFalse(device.findViewById(R.id.wifi_ssid_name).isEnabled());
		enable.performClick();
		assertTrue(device.findViewById(R.id.wifi_ssid_name).isEnabled());
		type(R.id.wifi_ssid_name, "HBMS-AP");
		device.findViewById(R.id.wifi_private_info).performClick();
		assertTrue(device.findViewById(R.id.password_input).isEnabled());
		type(R.id.password_input, "1234");
		device.findViewById(R.id.edit_timer_bt_ok).performClick();
		assertEquals("Wifi password length must be 8.", ShadowToast.getTextOfLatestToast());
		assertFalse(device.isFinishing());
		type(R.id.password_input, "12345678");
		device.findViewById(R.id.edit_timer_bt_ok).performClick();
		h.await("the hotspot settings on the player", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Arrays.equals("\u000012345678".getBytes("utf-8"), h.devices.player.prop.get(8));
			}
		});
		assertArrayEquals("\u0001HBMS-AP".getBytes("utf-8"), h.devices.player.prop.get(7));
	}

	/** The player is locked for this phone, then opened again. */
	@Test
	public void locksAndUnlocksThePlayerForThisPhone() throws Exception {
		device.findViewById(R.id.player_private).performClick();
		assertEquals("l", device.findViewById(R.id.device_private_lay).getTag());
		h.await("the lock on the player", new Callable<Boolean>() {
			public Boolean call() {
				return h.devices.player.prop.get(18)[0] == 1;
			}
		});
		assertTrue(h.player().isLockedBySelf());
		device.findViewById(R.id.open).performClick();
		h.await("the player open again", new Callable<Boolean>() {
			public Boolean call() {
				return h.devices.player.prop.get(18)[0] == 0;
			}
		});
		assertFalse(h.player().isLocked());
	}

	/** A soft restart stops what the player plays. */
	@Test
	public void restartsThePlayer() throws Exception {
		h.devices.queue.status = 1;
		h.devices.queue.progress = 42;
		h.run(300);
		assertEquals(42, h.devices.queue.progress);
		device.findViewById(R.id.btnRestart).performClick();
		h.await("the restarted player", new Callable<Boolean>() {
			public Boolean call() {
				return h.devices.queue.status == 0 && h.devices.queue.progress == 0;
			}
		});
	}
}
