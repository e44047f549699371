/*
 * Tests the players list screen opened from the home screen's menu. Before each test, openPlayers
 * opens the screen and keeps it and its device list. The tests find the harness's player by MAC
 * with playerAt, then read or tap its row. They check either the activity that opens next or what
 * the player itself reports: its clock, its names or its activation state.
 */
package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.ui.view.PicEditBox;
import com.elsaDex.shark4_hardstone.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.util.concurrent.Callable;

/** Players and rooms (SettingsRoom), reached from the home screen's menu, with their name and room editor. */
public class SettingsRoomTest extends SettingsScreens {
	private SettingsRoom room;
	private ListView list;

	@Before
	public void openPlayers() throws Exception {
		room = menu(R.id.main_pop_win_bt_players, SettingsRoom.class);
		list = (ListView) room.findViewById(R.id.settings_room_device_list);
	}

	/** Every player with its name, room and clock; a row opens that player's settings. */
	@Test
	public void listsThePlayersWithNameRoomAndClock() throws Exception {
		// The row position is found by MAC rather than assumed, because the list may hold other
		// devices.
		final int at = playerAt(list);
		final View row = row(list, at);
		assertEquals("Stand-in Player", ((TextView) row.findViewById(R.id.settings_room_list_item_device_name)).getText().toString());
		assertEquals("Living room", ((TextView) row.findViewById(R.id.settings_room_list_item_room_name)).getText().toString());
		// The title counts every adapter item, whatever their number, followed by " Player".
		assertEquals(list.getAdapter().getCount() + " Player", ((TextView) room.findViewById(R.id.settings_room_title_tv_room_device_count)).getText().toString());
		// The clock text arrives later than the name, so the row is looked up again each time the
		// condition runs, since the list may have rebuilt its views by then.
		h.await("the player's clock", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ((TextView) row(list, at).findViewById(R.id.settings_room_list_item_player_time)).getText().length() > 0;
			}
		});
		// An unlocked player's lock icon is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.settings_room_list_item_lock).getVisibility());
		tapRow(list, at);
		SettingsDevice device = h.follow(SettingsDevice.class);
		assertEquals("Stand-in Player", ((TextView) device.findViewById(R.id.settings_room_title_tv_room_device)).getText().toString());
	}

	/** The date and time picked go to every player's clock. */
	@Test
	public void setsDateAndTimeOnThePlayers() throws Exception {
		// The date row opens the inline picker layout. Month 0 in updateDate is January, which is
		// checked below as month 1.
		room.findViewById(R.id.date_layout).performClick();
		assertEquals(View.VISIBLE, room.findViewById(R.id.PickerLayout).getVisibility());
		((DatePicker) room.findViewById(R.id.sys_date_pick)).updateDate(2030, 0, 15);
		room.findViewById(R.id.time_layout).performClick();
		assertEquals(View.VISIBLE, room.findViewById(R.id.timePicker1).getVisibility());
		TimePicker time = (TimePicker) room.findViewById(R.id.sys_time_pick);
		time.setCurrentHour(7);
		time.setCurrentMinute(45);
		// Confirming hides the picker layout (GONE) and sends the date and time together, so the
		// player's clock gets both.
		room.findViewById(R.id.btn_datetime_sure).performClick();
		assertEquals(View.GONE, room.findViewById(R.id.PickerLayout).getVisibility());
		LocalDateTime clock = h.await("the player's new clock", new Callable<LocalDateTime>() {
			public LocalDateTime call() {
				LocalDateTime c = h.devices.player.clock();
				return c.getYear() == 2030 ? c : null;
			}
		});
		assertEquals(1, clock.getMonthValue());
		assertEquals(15, clock.getDayOfMonth());
		assertEquals(7, clock.getHour());
		// 46 is accepted as well, because a minute may pass between sending the time and reading
		// it.
		assertTrue(clock.getMinute() == 45 || clock.getMinute() == 46);
	}

	/** A serial number typed in goes to the players, whose licence check refuses it; an empty one is refused at once. */
	@Test
	public void aPlayerRefusesTheActivationOfASerialNumber() throws Exception {
		room.findViewById(R.id.activate_bt).performClick();
		// With the field empty, the button only shows this toast.
		assertEquals("Sn is empty!", ShadowToast.getTextOfLatestToast());
		((EditText) room.findViewById(R.id.sn_input_edit_text)).setText("SN-4711");
		// Typing alone sends nothing: after 300 ms no serial number has reached the players.
		h.run(300);
		assertNull(h.devices.activationSn);
		// marked verified as by an earlier answer, so that the refusal is seen to arrive
		final Device player = h.player();
		// Both flags start true, so the refusal is seen as both turning false.
		player.setSnVerifiedStatus(true);
		player.setPasswdVerified(true);
		room.findViewById(R.id.activate_bt).performClick();
		h.await("the activation refused", new Callable<Boolean>() {
			public Boolean call() {
				return "SN-4711".equals(h.devices.activationSn) && !player.isSnVerified() && !player.isPasswdVerified();
			}
		});
	}

	/** A row's EQ button opens that player's EQ. */
	@Test
	public void aRowsEqButtonOpensThePlayersEq() throws Exception {
		playerRow(list).findViewById(R.id.settings_room_list_item_eq_bt).performClick();
		SettingsEqEdit eq = h.follow(SettingsEqEdit.class);
		assertEquals("Stand-in Player", ((TextView) eq.findViewById(R.id.settings_eq_tv_device_name)).getText().toString());
	}

	/** In edit mode a row opens the name and room editor, whose OK renames the player. */
	@Test
	public void editModeRenamesAPlayerAndItsRoom() throws Exception {
		// The edit button enters edit mode, seen as the button being selected; in that mode a row
		// tap opens the name and room editor instead of the device page.
		room.findViewById(R.id.editDeviceButton).performClick();
		assertTrue(room.findViewById(R.id.editDeviceButton).isSelected());
		tapRow(list, playerAt(list));
		SettingsRoomEdit edit = h.follow(SettingsRoomEdit.class);
		PicEditBox name = (PicEditBox) edit.findViewById(R.id.settings_room_device_name_input);
		assertEquals("Stand-in Player", name.getText());
		name.setText("Kitchen Player");
		((PicEditBox) edit.findViewById(R.id.settings_room_room_name_input)).setText("Kitchen");
		// OK sends both names. The test waits until the player reports them, then checks that the
		// list screen, back on top, shows the new name.
		edit.findViewById(R.id.device_name_edit_bt_ok).performClick();
		h.await("the new names on the player", new Callable<Boolean>() {
			public Boolean call() {
				return "Kitchen Player".equals(h.devices.player.name()) && "Kitchen".equals(h.devices.player.room());
			}
		});
		h.follow(SettingsRoom.class);
		h.shows("Kitchen Player");
	}
}
