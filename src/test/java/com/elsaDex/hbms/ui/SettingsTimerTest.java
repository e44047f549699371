/*
 * Drives the timer screens from the home menu and checks what reaches h.devices.player, whose
 * timers list holds each timer as a raw byte buffer. playerHolds seeds that list, and openTimers
 * opens SettingsTimer and waits for the row count. A test then taps rows, pop-ups and pickers and
 * reads both the screen text and fixed offsets of the player's buffer: byte 6 holds state bits,
 * and the bytes after it hold days and time. The FM timers here keep the hold time at offsets 13
 * to 16, the frequency at 17 to 18 and the name from 19, while the music timer keeps a song count
 * at 17 followed by the server MAC.
 */
package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.utils.TimerMisc;
import com.elsaDex.hbms.ui.utils.MusicSource;
import com.elsaDex.hbms.ui.view.PicEditBox;
import com.elsaDex.shark4_hardstone.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** Timers (SettingsTimer, SettingsTimerAdd, SettingsTimerFmHzList, SettingsTimerMusicList) from the home screen's menu. */
public class SettingsTimerTest extends SettingsScreens {
	/**
	 * Both set by openTimers, which a test has to call before touching either.
	 */
	private SettingsTimer timers;
	private ListView list;

	/** A weekday FM timer (Mon-Fri 07:30, half an hour, 93.5 MHz) that the player already holds. */
	private void playerHolds(int id, String name) {
		// 0x50 is the state byte that byte 6 of the buffer shows later; the list shows it as a
		// checked, running timer.
		TimerMisc t = new TimerMisc(name, (short) id, (short) 0, (short) 0x50);
		// Audio type 1 goes with the FM frequency, and setHoldTime(1800) is the half hour.
		t.setTimerAudioType(1);
		t.setFmHzNumber(93.5f);
		t.setHoldTime(1800);
		// 0x3e sets bits 1 to 5, the Mon-Fri of this timer; 7 and 30 are the hour and minute.
		t.setTimes(new byte[] { 0, 0, 0x3e, 7, 30, 0 });
		h.devices.player.timers.add(t.getTimerPropBuffer());
	}

	private void openTimers(final int rows) throws Exception {
		timers = menu(R.id.main_pop_win_bt_timers, SettingsTimer.class);
		list = (ListView) timers.findViewById(R.id.settings_room_timer_list);
		// Waits until the adapter shows exactly rows entries, so 0 waits for an empty list.
		h.await(rows + " timers listed", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == rows;
			}
		});
	}

	private byte[] playerTimer(int index) {
		return h.devices.player.timers.get(index);
	}

	private String nameOf(byte[] t, int at) throws Exception {
		// Decodes from offset at to the buffer's end as UTF-8, so the name has to be the last
		// field.
		return new String(Arrays.copyOfRange(t, at, t.length), "utf-8");
	}

	/** Sets the time picker that the tapped box's button pops up, and confirms it. */
	private void pickTime(PicEditBox box, int hour, int minute) {
		box.findViewById(R.id.rigth_button).performClick();
		// The picker lives in the latest popup window Robolectric records, not in the activity's
		// views.
		View pop = shadowOf(h.app).getLatestPopupWindow().getContentView();
		((TimePicker) pop.findViewById(R.id.sys_time_pick)).setCurrentHour(hour);
		((TimePicker) pop.findViewById(R.id.sys_time_pick)).setCurrentMinute(minute);
		pop.findViewById(R.id.btn_datetime_sure).performClick();
	}

	/** The timers of all players are listed with their time, name and state. */
	@Test
	public void listsThePlayersTimers() throws Exception {
		playerHolds(1, "Wake");
		openTimers(1);
		View row = row(list, 0);
		// Hour and minute from the buffer, two spaces, then the name.
		assertEquals("07:30  Wake", ((TextView) row.findViewById(R.id.settings_timer_list_item_timer_when_what)).getText().toString());
		assertTrue(((CheckBox) row.findViewById(R.id.settings_timer_list_item_chk_box)).isChecked());
		assertEquals("1 timers", ((TextView) timers.findViewById(R.id.settings_timer_tv_timer_count)).getText().toString());
	}

	/** A timer is switched off on its player. */
	@Test
	public void switchesATimerOff() throws Exception {
		playerHolds(1, "Wake");
		openTimers(1);
		row(list, 0).findViewById(R.id.settings_timer_list_item_chk_box).performClick();
		h.await("the timer off on the player", new Callable<Boolean>() {
			public Boolean call() {
				// Bit 0x10 of the state byte is cleared once the timer is off.
				return (playerTimer(0)[6] & 0x10) == 0;
			}
		});
	}

	/** A timer of a player locked by another phone stays as it is; one this phone locked can be switched. */
	@Test
	public void onlyThePhoneHoldingTheLockSwitchesATimer() throws Exception {
		playerHolds(1, "Wake");
		openTimers(1);
		h.player().setLocked(true);
		h.player().setLockedBySelf(false);
		row(list, 0).findViewById(R.id.settings_timer_list_item_chk_box).performClick();
		h.run(500);
		// With the lock held by another phone, the state byte is still 0x50 after the tap.
		assertEquals(0x50, playerTimer(0)[6]);
		h.player().setLockedBySelf(true);
		// Two taps follow; the wait only checks that the player ends with the on bit cleared.
		row(list, 0).findViewById(R.id.settings_timer_list_item_chk_box).performClick();
		row(list, 0).findViewById(R.id.settings_timer_list_item_chk_box).performClick();
		h.await("the timer off on the player", new Callable<Boolean>() {
			public Boolean call() {
				return (playerTimer(0)[6] & 0x10) == 0;
			}
		});
	}

	/** In edit mode a row's delete removes that timer, and "delete all" the rest. */
	@Test
	public void deletesOneTimerThenAll() throws Exception {
		playerHolds(1, "Wake");
		playerHolds(2, "Nap");
		openTimers(2);
		timers.findViewById(R.id.settings_timer_bt_edit).performClick();
		// Edit mode shows the bottom bar, which is gone again once no timer is left.
		assertEquals(View.VISIBLE, timers.findViewById(R.id.settings_timer_bottom).getVisibility());
		row(list, 0).findViewById(R.id.settings_timer_list_item_del).performClick();
		h.await("one timer left on the player", new Callable<Boolean>() {
			public Boolean call() {
				return h.devices.player.timers.size() == 1;
			}
		});
		h.await("the deletion confirmed", new Callable<Boolean>() {
			public Boolean call() {
				return "Timer deleted".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The empty button deletes every remaining timer.
		timers.findViewById(R.id.timer_edit_img_empty).performClick();
		h.await("no timer left on the player", new Callable<Boolean>() {
			public Boolean call() {
				return h.devices.player.timers.isEmpty();
			}
		});
		assertEquals(View.GONE, timers.findViewById(R.id.settings_timer_bottom).getVisibility());
	}

	/** A timer opened from the list is renamed, moved to one date and a new start time. */
	@Test
	public void editsATimerToPlayOnceOnADate() throws Exception {
		playerHolds(1, "Wake");
		openTimers(1);
		tapRow(list, 0);
		final SettingsTimerAdd add = h.follow(SettingsTimerAdd.class);
		PicEditBox name = (PicEditBox) add.findViewById(R.id.timer_edit_name_edittext);
		assertEquals("Wake", name.getText());
		assertEquals("FM 93.5 MHZ", ((TextView) add.findViewById(R.id.tiemr_music_source_type_view)).getText().toString());
		name.setText("Wake up");
		add.findViewById(R.id.settings_timer_edit_chk_box_only).performClick();
		// Ticking play-once pops a date picker; DatePicker months count from 0, so 2 is March.
		View pop = shadowOf(h.app).getLatestPopupWindow().getContentView();
		((DatePicker) pop.findViewById(R.id.sys_date_pick)).updateDate(2031, 2, 2);
		pop.findViewById(R.id.btn_datetime_sure).performClick();
		assertEquals("2031-03-02", ((TextView) add.findViewById(R.id.only_once_date_time)).getText().toString());
		pickTime((PicEditBox) add.findViewById(R.id.timer_edit_start_time_edittext), 6, 40);
		add.findViewById(R.id.edit_timer_bt_ok).performClick();
		h.await("the changed timer on the player", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return nameOf(playerTimer(0), 19).equals("Wake up");
			}
		});
		byte[] t = playerTimer(0);
		// 0x50 became 0x70: making the timer play-once adds bit 0x20, and the on bit stays set.
		assertEquals(0x70, t[6]);
		// Year minus 2000, month, day, hour and minute, then a zero byte: 31, 3, 2, 6, 40, 0 for
		// 2031-03-02 06:40.
		assertArrayEquals(new byte[] { 31, 3, 2, 6, 40, 0 }, Arrays.copyOfRange(t, 7, 13));
		// 93.5 MHz is kept as 9350 = 0x2486, low byte first.
		assertArrayEquals(new byte[] { (byte) 0x86, 0x24 }, Arrays.copyOfRange(t, 17, 19));
		h.await("the change confirmed", new Callable<Boolean>() {
			public Boolean call() {
				return add.isFinishing() && "Timer changed".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** A new FM timer's station is chosen from those its players found, and the player gets it. */
	@Test
	public void choosesTheStationOfANewFmTimer() throws Exception {
		// Copies the stations on air into the found list, which gives the 4 stations expected
		// below.
		h.devices.fmFound = h.devices.fmOnAir.clone();
		openTimers(0);
		timers.findViewById(R.id.settings_timer_bt_edit).performClick();
		timers.findViewById(R.id.timer_edit_img_add).performClick();
		final SettingsTimerAdd add = h.follow(SettingsTimerAdd.class);
		((PicEditBox) add.findViewById(R.id.timer_edit_name_edittext)).setText("Night");
		// on the hour: only 00:00 is "not set"
		pickTime((PicEditBox) add.findViewById(R.id.timer_edit_start_time_edittext), 7, 0);
		pickTime((PicEditBox) add.findViewById(R.id.timer_edit_hold_time_edittext), 1, 0);
		// a start pick opened and cancelled leaves the hold as picked
		add.findViewById(R.id.timer_edit_start_time_edittext).findViewById(R.id.rigth_button).performClick();
		shadowOf(h.app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_datetime_cancel).performClick();
		pickTime((PicEditBox) add.findViewById(R.id.timer_edit_start_time_edittext), 7, 0);
		add.findViewById(R.id.mon_view).performClick();
		add.findViewById(R.id.settings_timer_edit_chk_box_fmradio).performClick();
		((TabHost) add.findViewById(android.R.id.tabhost)).setCurrentTabByTag("devicelists");
		playerRow((ListView) add.findViewById(R.id.timer_settings_device_list)).findViewById(R.id.settings_timer_device_item_ckbox).performClick();
		add.findViewById(R.id.tiemr_music_source_type_view).performClick();
		final SettingsTimerFmHzList fm = h.follow(SettingsTimerFmHzList.class);
		h.await("the player's stations", new Callable<Boolean>() {
			public Boolean call() {
				return fm.getListAdapter().getCount() == 4;
			}
		});
		// The list writes two spaces after FM, and the edit screen shows the same once a station
		// is chosen, while a timer loaded from the player showed one space.
		assertEquals("FM  93.5 MHZ", fm.getListAdapter().getItem(1));
		fm.getListView().performItemClick(row(fm.getListView(), 1), 1, 1);
		fm.findViewById(R.id.timer_fm_list_bt_ok).performClick();
		// Robolectric does not pass the result back by itself, so fm's result code and intent are
		// handed to add here.
		shadowOf(add).receiveResult(fm.getIntent(), shadowOf(fm).getResultCode(), shadowOf(fm).getResultIntent());
		assertEquals("FM  93.5 MHZ", ((TextView) add.findViewById(R.id.tiemr_music_source_type_view)).getText().toString());
		h.follow(SettingsTimerAdd.class).findViewById(R.id.edit_timer_bt_ok).performClick();
		h.await("the new timer on the player", new Callable<Boolean>() {
			public Boolean call() {
				return h.devices.player.timers.size() == 1;
			}
		});
		byte[] t = playerTimer(0);
		assertEquals("Night", nameOf(t, 19));
		// The new repeating FM timer that is switched on gets 0x50, the same byte as the seeded
		// ones.
		assertEquals(0x50, t[6]);
		// 0x02 is Monday alone, the one day tapped, then 7 and 0 for 07:00.
		assertArrayEquals(new byte[] { 0x02, 7, 0 }, Arrays.copyOfRange(t, 9, 12));
		// The one-hour hold: 3600 = 0x0E10, low byte first.
		assertArrayEquals(new byte[] { 0x10, 0x0E, 0, 0 }, Arrays.copyOfRange(t, 13, 17));
		assertArrayEquals(new byte[] { (byte) 0x86, 0x24 }, Arrays.copyOfRange(t, 17, 19));
	}

	/** A new timer's music list is built from a music server's songs, and the player's new timer plays it. */
	@Test
	public void buildsTheMusicListOfANewTimer() throws Exception {
		openTimers(0);
		timers.findViewById(R.id.settings_timer_bt_edit).performClick();
		timers.findViewById(R.id.timer_edit_img_add).performClick();
		SettingsTimerAdd add = h.follow(SettingsTimerAdd.class);
		add.findViewById(R.id.tiemr_music_source_type_view).performClick();
		SettingsTimerMusicList music = h.follow(SettingsTimerMusicList.class);
		music.findViewById(R.id.timer_music_list_imgvw_music_source).performClick();
		MusicSourceMngActivity sources = h.follow(MusicSourceMngActivity.class);
		ListView sourceList = (ListView) sources.findViewById(R.id.music_source_mng_listvw_music_list);
		int at = -1;
		// Finds the first source whose device id equals the server's MAC, ignoring case; at stays
		// -1 if none matches.
		for (int i = 0; i < sourceList.getAdapter().getCount() && at < 0; i++) {
			Object item = sourceList.getAdapter().getItem(i);
			if (item instanceof MusicSource && h.devices.server.mac.equalsIgnoreCase(((MusicSource) item).getDeviceID())) at = i;
		}
		tapRow(sourceList, at);
		MusicLibraryMngActivity library = h.follow(MusicLibraryMngActivity.class);
		final ListView songs = (ListView) library.findViewById(R.id.music_library_mng_tab_list_songs_con__listvw_songs);
		h.await("the server's songs", new Callable<Boolean>() {
			public Boolean call() {
				// Counts only data rows, the server's three songs, without header and footer
				// views.
				return songs.getAdapter() != null && songs.getAdapter().getCount() - songs.getHeaderViewsCount() - songs.getFooterViewsCount() == 3;
			}
		});
		// Position of the first song, directly after the headers.
		int first = songs.getHeaderViewsCount();
		songs.performItemClick(row(songs, first), first, songs.getItemIdAtPosition(first));
		// The dialog's first button puts the song on DeviceManager.curTimerMusicList.
		ShadowDialog.getLatestDialog().findViewById(R.id.two_bt_pop_dlg_first_bt).performClick();
		assertEquals(1, DeviceManager.curTimerMusicList.size());
		library.onBackPressed();
		// The home button leads back to SettingsTimerMusicList, which then counts the one chosen
		// song.
		sources.findViewById(R.id.music_source_mng_title_imgvw_home).performClick();
		h.follow(SettingsTimerMusicList.class);
		assertEquals("1 songs selected", ((TextView) music.findViewById(R.id.settings_timer_music_count)).getText().toString());
		music.findViewById(R.id.timer_music_list_bt_ok).performClick();
		h.follow(SettingsTimerAdd.class);
		assertEquals("1 songs selected", ((TextView) add.findViewById(R.id.tiemr_music_source_type_view)).getText().toString());
		((PicEditBox) add.findViewById(R.id.timer_edit_name_edittext)).setText("Songs");
		// Sunday alone becomes the timer's day.
		add.findViewById(R.id.sun_view).performClick();
		((TabHost) add.findViewById(android.R.id.tabhost)).setCurrentTabByTag("devicelists");
		playerRow((ListView) add.findViewById(R.id.timer_settings_device_list)).findViewById(R.id.settings_timer_device_item_ckbox).performClick();
		add.findViewById(R.id.edit_timer_bt_ok).performClick();
		h.await("the new timer on the player", new Callable<Boolean>() {
			public Boolean call() {
				return h.devices.player.timers.size() == 1;
			}
		});
		byte[] t = playerTimer(0);
		// The music timer carries only the on bit, 0x10.
		assertEquals(0x10, t[6]);
		// One song, followed at offsets 18 to 23 by the six MAC bytes of its server, compared as
		// upper-case hex.
		assertEquals(1, t[17]);
		assertEquals(h.devices.server.mac, String.format("%02X%02X%02X%02X%02X%02X", t[18], t[19], t[20], t[21], t[22], t[23]));
	}
}
