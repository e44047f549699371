/*
 * Tests the remaining settings screens: the settings menu and message-push page, the phone's own
 * music server page, About, and the date/time page. Each test starts from the home screen launched
 * by SettingsScreens and opens a screen through the menu or an explicit intent. It then works the
 * screen's widgets and checks the outcome in one of three places: the next activity followed, the
 * app's SharedPreferences files, or what the harness's player reports. Tests that need the phone's
 * music server first call phoneServerFound, which waits until the server is known and its command
 * channel is set up, optionally with a given number of songs in the database.
 */
package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.datapersist.DatabaseTools;
import com.elsaDex.hbms.ui.view.PicEditBox;
import com.elsaDex.shark4_hardstone.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.util.concurrent.Callable;

/** Settings, message push, the phone's music server, About and the date/time page. */
public class SettingsMiscTest extends SettingsScreens {

	/**
	 * Looks the server up by the phone's own MAC address and the MusicServer type. The result can
	 * be null before the server is found, which is why the condition below checks for null first.
	 */
	private Device phoneServer() {
		return DeviceManager.getDeviceByID(DeviceManager.getHbmshService().getLocalDeviceMacAddress(), DeviceType.MusicServer);
	}

	/** Waits until the app has found the phone's own music server (and, if asked, its song list). */
	private void phoneServerFound(final int songs) throws Exception {
		h.await("the phone's music server", new Callable<Boolean>() {
			public Boolean call() {
				Device d = phoneServer();
				// songs == 0 skips the song count, so the rename test needs only the channel while
				// the push test needs exactly 2 songs in the database; otherwise the condition
				// stays false.
				return d != null && d.isCmdChannelSetUp() && (songs == 0 || DatabaseTools.getSongCountInDatabase(h.app, d) == songs);
			}
		});
	}

	/** The settings menu leads to the message-push settings; "check for updates" stays on the menu. */
	@Test
	public void theSettingsMenuOpensMessagePush() throws Exception {
		Setings settings = menu(R.id.main_pop_win_bt_settings, Setings.class);
		h.shows("Phone alerts");
		// After check for updates is tapped and 200 ms have run, the settings screen must still be
		// on top, so this item opens no other screen.
		settings.findViewById(R.id.check_updates).performClick();
		h.run(200);
		assertTrue(h.top() == settings);
		settings.findViewById(R.id.phone_msg_push_settings).performClick();
		h.follow(SettingsMsgPush.class);
	}

	/** Calls are announced on the chosen player with a song picked from the phone, messages with the system sound. */
	@Test
	public void messagePushAnnouncesOnTheChosenPlayer() throws Exception {
		phoneServerFound(2);
		menu(R.id.main_pop_win_bt_settings, Setings.class).findViewById(R.id.phone_msg_push_settings).performClick();
		SettingsMsgPush push = h.follow(SettingsMsgPush.class);
		// Enabling call push shows the audio-type choice, and choosing local music then shows the
		// song box, so these taps must come in this order.
		push.findViewById(R.id.call_msg_checked).performClick();
		assertEquals(View.VISIBLE, push.findViewById(R.id.call_msg_audio_type).getVisibility());
		push.findViewById(R.id.select_local_music_radio_bt).performClick();
		PicEditBox callSong = (PicEditBox) push.findViewById(R.id.call_msg_audio_select);
		assertEquals(View.VISIBLE, callSong.getVisibility());
		// SMS push is switched on without touching its audio type, so the SMS audio-type
		// preference checked below is expected to be false.
		push.findViewById(R.id.sms_msg_checked).performClick();
		callSong.findViewById(R.id.rigth_button).performClick();
		MusicLibraryMngActivity library = h.follow(MusicLibraryMngActivity.class);
		final ListView songs = (ListView) library.findViewById(R.id.music_library_mng_tab_list_songs_con__listvw_songs);
		h.await("the phone's songs", new Callable<Boolean>() {
			public Boolean call() {
				// The adapter count includes header and footer views, so they are subtracted
				// before comparing with the 2 songs.
				return songs.getAdapter() != null && songs.getAdapter().getCount() - songs.getHeaderViewsCount() - songs.getFooterViewsCount() == 2;
			}
		});
		int first = songs.getHeaderViewsCount();
		// Positions given to performItemClick count the headers, so the first song sits at
		// getHeaderViewsCount rather than at 0.
		songs.performItemClick(row(songs, first), first, songs.getItemIdAtPosition(first));
		assertTrue(library.isFinishing());
		// The finished library's result code and intent are handed to the push screen with
		// receiveResult, as the system would deliver them on return.
		shadowOf(push).receiveResult(library.getIntent(), shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
		String song = callSong.getText();
		// The song order is not fixed here, so either name is accepted; whichever was chosen must
		// then appear in the saved preference.
		assertTrue(song, song.equals("Morning") || song.equals("Evening"));
		((TabHost) push.findViewById(android.R.id.tabhost)).setCurrentTabByTag("devicelists");
		// Ticking the player's row on the device tab makes it the only target. It is saved as
		// target_device_count 1, with its MAC under target_device_0.
		playerRow((ListView) push.findViewById(R.id.msgpush_settings_device_list)).findViewById(R.id.settings_timer_device_item_ckbox).performClick();
		push.findViewById(R.id.edit_timer_bt_ok).performClick();
		assertTrue(push.isFinishing());
		// All push settings live in the "setting" preferences file. Each get uses a default
		// opposite to the expected value, so a key that was never written fails its assertion.
		SharedPreferences prefs = h.app.getSharedPreferences("setting", Context.MODE_PRIVATE);
		assertTrue(prefs.getBoolean(SettingsMsgPush.KEY_CALL_PUSH_ENABLE, false));
		assertTrue(prefs.getBoolean(SettingsMsgPush.KEY_CALL_PUSH_AUDIO_TYPE, false));
		assertEquals(song, prefs.getString(SettingsMsgPush.KEY_CALL_PUSH_AUDIO_NAME, ""));
		assertTrue(prefs.getBoolean(SettingsMsgPush.KEY_SMS_PUSH_ENABLE, false));
		assertFalse(prefs.getBoolean(SettingsMsgPush.KEY_SMS_PUSH_AUDIO_TYPE, true));
		assertFalse(prefs.getBoolean(SettingsMsgPush.KEY_ALARM_PUSH_ENABLE, true));
		assertEquals(1, prefs.getInt("target_device_count", 0));
		assertEquals(h.devices.player.mac, prefs.getString("target_device_0", ""));
	}

	/** Backing out of the song picker keeps the song chosen before. */
	@Test
	public void aCancelledSongPickKeepsTheSavedSong() throws Exception {
		// The call song is written with commit before the screen opens, so the push page reads
		// Morning when it is created.
		h.app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
				.putBoolean(SettingsMsgPush.KEY_CALL_PUSH_ENABLE, true)
				.putBoolean(SettingsMsgPush.KEY_CALL_PUSH_AUDIO_TYPE, true)
				.putString(SettingsMsgPush.KEY_CALL_PUSH_AUDIO_NAME, "Morning").commit();
		menu(R.id.main_pop_win_bt_settings, Setings.class).findViewById(R.id.phone_msg_push_settings).performClick();
		SettingsMsgPush push = h.follow(SettingsMsgPush.class);
		PicEditBox callSong = (PicEditBox) push.findViewById(R.id.call_msg_audio_select);
		assertEquals("Morning", callSong.getText());
		callSong.findViewById(R.id.rigth_button).performClick();
		MusicLibraryMngActivity library = h.follow(MusicLibraryMngActivity.class);
		// Backing out returns no picked song, so the box and the saved preference must both still
		// say Morning.
		library.onBackPressed();
		shadowOf(push).receiveResult(library.getIntent(), shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
		assertEquals("Morning", callSong.getText());
		assertEquals("Morning", h.app.getSharedPreferences("setting", Context.MODE_PRIVATE).getString(SettingsMsgPush.KEY_CALL_PUSH_AUDIO_NAME, ""));
	}

	/** The phone's music server is renamed, stopped and started, locked, and set to start by itself. */
	@Test
	public void setsUpThePhonesMusicServer() throws Exception {
		// Only the command channel is needed here, so no song count is awaited.
		phoneServerFound(0);
		SettingsLocalSrc local = menu(R.id.main_pop_win_bt_source, SettingsLocalSrc.class);
		((EditText) local.findViewById(R.id.et_local_name_source_input)).setText("Phone Songs");
		// OK both saves the name and closes the page. The new name must then reach the server
		// object, which is looked up again through phoneServer.
		local.findViewById(R.id.music_library_mng_favorite_edit_bottom_bt_ok).performClick();
		assertTrue(local.isFinishing());
		h.await("the phone's music server renamed", new Callable<Boolean>() {
			public Boolean call() {
				return "Phone Songs".equals(phoneServer().getDeviceName());
			}
		});
		// Following MainActivity brings the home screen back on top, so the menu can reopen the
		// page and show the saved name.
		h.follow(MainActivity.class);
		local = menu(R.id.main_pop_win_bt_source, SettingsLocalSrc.class);
		assertEquals("Phone Songs", ((EditText) local.findViewById(R.id.et_local_name_source_input)).getText().toString());
		// The service state, auto start and lock flags are kept in the "msv_miscinfo" preferences
		// file. The button's tag "s" goes with ServiceStart true, and "p" with false.
		SharedPreferences prefs = h.app.getSharedPreferences("msv_miscinfo", Context.MODE_PRIVATE);
		View startStop = local.findViewById(R.id.local_src_start_stop_bt);
		assertEquals("s", startStop.getTag());
		local.findViewById(R.id.local_src_stop_info).performClick();
		assertEquals("p", startStop.getTag());
		assertFalse(prefs.getBoolean("ServiceStart", true));
		// While the server is stopped, the name field is disabled.
		assertFalse(local.findViewById(R.id.et_local_name_source_input).isEnabled());
		local.findViewById(R.id.local_src_start_info).performClick();
		assertEquals("s", startStop.getTag());
		assertTrue(prefs.getBoolean("ServiceStart", false));
		local.findViewById(R.id.music_source_auto_start_check_box).performClick();
		assertTrue(prefs.getBoolean("src_auto_start", false));
		// Tapping lock sets the layout's tag to "l" and src_lock to true.
		local.findViewById(R.id.svr_private).performClick();
		assertEquals("l", local.findViewById(R.id.device_private_lay).getTag());
		assertTrue(prefs.getBoolean("src_lock", false));
	}

	/** A rescan shows its dialog until the media scanner reports it has finished. */
	@Test
	public void aRescanShowsItsDialogUntilTheScanEnds() throws Exception {
		SettingsLocalSrc local = menu(R.id.main_pop_win_bt_source, SettingsLocalSrc.class);
		local.findViewById(R.id.music_source_mng_title_imgvw_music_source).performClick();
		Dialog scanning = ShadowDialog.getLatestDialog();
		assertTrue(scanning.isShowing());
		// The scanner-finished broadcast does not close the dialog at once. It must still be
		// showing 300 ms later and be closed after 1200 ms more.
		h.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard")));
		h.run(300);
		assertTrue(scanning.isShowing());
		h.run(1200);
		assertFalse(scanning.isShowing());
	}

	/** About shows the app and its version, and its back button leaves it. */
	@Test
	public void aboutShowsTheVersion() throws Exception {
		About about = menu(R.id.main_pop_win_bt_about, About.class);
		h.shows("HBMS");
		h.shows("Software version");
		about.findViewById(R.id.settings_title_imgvw_back).performClick();
		assertTrue(about.isFinishing());
	}

	/** The date/time page opens on today and sends a picked date to the players. */
	@Test
	public void theDateTimePageSetsThePlayersDate() throws Exception {
		// The date/time page is started by an explicit intent from the home screen, not through
		// the menu.
		main.startActivity(new Intent(main, SetingsDateTime.class));
		SetingsDateTime page = h.follow(SetingsDateTime.class);
		LocalDateTime now = LocalDateTime.now();
		PicEditBox date = (PicEditBox) page.findViewById(R.id.setting_date_time_date);
		// The starting text is built with no zero padding on month or day, while a picked date
		// reads padded, as in 2032-06-09 below.
		assertEquals(now.getYear() + "-" + now.getMonthValue() + "-" + now.getDayOfMonth(), date.getText());
		date.findViewById(R.id.rigth_button).performClick();
		View pop = shadowOf(h.app).getLatestPopupWindow().getContentView();
		((DatePicker) pop.findViewById(R.id.sys_date_pick)).updateDate(2032, 5, 9);
		// DatePicker months start at 0, so updateDate(2032, 5, 9) is the ninth of June. The box
		// then reads 2032-06-09, and the player's clock must report month 6.
		pop.findViewById(R.id.btn_datetime_sure).performClick();
		assertEquals("2032-06-09", date.getText());
		h.await("the player's new date", new Callable<Boolean>() {
			public Boolean call() {
				LocalDateTime c = h.devices.player.clock();
				return c.getYear() == 2032 && c.getMonthValue() == 6 && c.getDayOfMonth() == 9;
			}
		});
	}

	/** A time picked first goes to the players with the date picked after it. */
	@Test
	public void aPickedTimeStaysWhenTheDateIsPicked() throws Exception {
		main.startActivity(new Intent(main, SetingsDateTime.class));
		SetingsDateTime page = h.follow(SetingsDateTime.class);
		// Adding 12 hours mod 24 gives an hour that differs from the current one (15 becomes 3, 20
		// becomes 8), so the hour check cannot pass just because the clock already showed it.
		final int hour = (LocalDateTime.now().getHour() + 12) % 24;
		page.findViewById(R.id.setting_date_time_time).findViewById(R.id.rigth_button).performClick();
		View pop = shadowOf(h.app).getLatestPopupWindow().getContentView();
		((TimePicker) pop.findViewById(R.id.sys_time_pick)).setCurrentHour(hour);
		((TimePicker) pop.findViewById(R.id.sys_time_pick)).setCurrentMinute(40);
		pop.findViewById(R.id.btn_datetime_sure).performClick();
		// The date is picked after the time, and the checks below prove the second pick keeps the
		// hour and minute of the first.
		page.findViewById(R.id.setting_date_time_date).findViewById(R.id.rigth_button).performClick();
		pop = shadowOf(h.app).getLatestPopupWindow().getContentView();
		((DatePicker) pop.findViewById(R.id.sys_date_pick)).updateDate(2032, 5, 9);
		pop.findViewById(R.id.btn_datetime_sure).performClick();
		LocalDateTime c = h.await("the player's new date", new Callable<LocalDateTime>() {
			public LocalDateTime call() {
				LocalDateTime c = h.devices.player.clock();
				// The condition gives null until the year has changed, and then the clock holding
				// the new date.
				return c.getYear() == 2032 ? c : null;
			}
		});
		assertEquals(hour, c.getHour());
		// 41 is accepted as well, because the player's clock may pass a minute between being set
		// and being read.
		assertTrue(c.getMinute() == 40 || c.getMinute() == 41);
	}
}
