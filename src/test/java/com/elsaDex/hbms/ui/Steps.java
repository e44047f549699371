/*
 * Helpers for the UI tests that walk the app through AppHarness the way a user would. Each step
 * clicks a view and then takes the screen that opened from h.follow, one activity at a time. Where
 * the app fills a screen later, the step hands h.await a Callable that returns null or false until
 * the screen is ready. The step then uses whatever that Callable finally returns, such as a row
 * position. Rows are found by the text their adapter's views show, never by a fixed position.
 * Dialogs and pop-ups are whichever one Robolectric recorded last.
 */
package com.elsaDex.hbms.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.elsaDex.hbms.AppHarness;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.datapersist.DatabaseTools;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.stubs.DeviceStandIn;

import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** What a user does on the music screens: open the sources from home, tap list rows and dialog buttons. */
final class Steps {
	private Steps() {
	}

	/** Home, then the title's audio-source button. */
	static MusicSourceMngActivity sources(AppHarness h) throws Exception {
		MainActivity main = h.launch();
		main.findViewById(R.id.main_title_imgvw_audio_source).performClick();
		return h.follow(MusicSourceMngActivity.class);
	}

	/** Waits for the phone's own music server on the sources list. */
	static int phoneRow(AppHarness h, MusicSourceMngActivity sources) throws Exception {
		final ListView list = (ListView) sources.findViewById(R.id.music_source_mng_listvw_music_list);
		// The phone's own server row is matched by the local_ex label followed by an opening
		// parenthesis. A row that shows the label without a "(" after it never matches.
		final String phone = h.app.getString(R.string.local_ex) + "(";
		return h.await("the phone's own music server", new Callable<Integer>() {
			public Integer call() {
				int i = rowOf(list, phone);
				// Returning null keeps h.await waiting. Position 0 is a valid row, which is why
				// rowOf uses -1 and not 0 for "not found".
				return i < 0 ? null : i;
			}
		});
	}

	/** Waits until the phone's own music server has listed its two songs to the app. */
	static void phoneSongs(AppHarness h) throws Exception {
		phoneSongs(h, 2);
	}

	static void phoneSongs(final AppHarness h, final int count) throws Exception {
		h.await("the phone's songs", new Callable<Boolean>() {
			public Boolean call() {
				// The server is looked up again by the local MAC on every poll, because it may not
				// be registered yet. A null device keeps the wait going. The song count must equal
				// count exactly, so a library holding more songs than expected never ends the
				// wait.
				Device phone = DeviceManager.getDeviceByID(DeviceManager.getLocalDevicemac(), DeviceType.MusicServer);
				return phone != null && DatabaseTools.getSongCountInDatabase(h.app, phone) == count;
			}
		});
	}

	/** Sources, then the stand-in music server's row, once its songs are in the library. */
	static MusicLibraryMngActivity library(final AppHarness h) throws Exception {
		MusicSourceMngActivity sources = sources(h);
		// The music server's row is picked by the name it shows, not by its position in the list.
		tapRow(h, (ListView) sources.findViewById(R.id.music_source_mng_listvw_music_list), "Stand-in Server");
		final MusicLibraryMngActivity lib = h.follow(MusicLibraryMngActivity.class);
		// Waiting for the "River" row means the caller never gets a library whose song list is
		// still empty.
		h.await("the server's songs in the library", new Callable<Boolean>() {
			public Boolean call() {
				return rowOf(songs(lib), "River") >= 0;
			}
		});
		return lib;
	}

	/** Opens a tab as a tap on its indicator does. */
	static void tab(Activity a, String tag) {
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
	}

	static ListView songs(Activity lib) {
		return (ListView) lib.findViewById(R.id.music_library_mng_tab_list_songs_con__listvw_songs);
	}

	/** The list position whose row shows that text, or -1. */
	static int rowOf(ListView list, String text) {
		ListAdapter a = list.getAdapter();
		if (a == null) return -1;
		for (int i = 0; i < a.getCount(); i++) {
			// Rows the adapter reports as disabled are skipped, so a disabled header or footer
			// never matches. getView is called without a convertView, so a fresh row is built for
			// each check. has() then searches that row's whole view tree for a TextView containing
			// the text. A partial match counts, and the first matching position wins.
			if (a.isEnabled(i) && has(a.getView(i, null, list), text)) return i;
		}
		return -1;
	}

	/** The counter text in the list's footer (list_footer). */
	static String footer(ListView list) {
		ListAdapter a = list.getAdapter();
		// This takes the adapter's last position to be the footer row holding tv_counter, so it
		// relies on the footer being added last.
		View v = a.getView(a.getCount() - 1, null, list);
		return ((TextView) v.findViewById(R.id.tv_counter)).getText().toString();
	}

	/** Waits for a row with that text and taps it. */
	static void tapRow(AppHarness h, final ListView list, final String text) throws Exception {
		int at = h.await("a row \"" + text + "\"", new Callable<Integer>() {
			public Integer call() {
				int i = rowOf(list, text);
				return i < 0 ? null : i;
			}
		});
		// The view passed in is a fresh row built by the adapter, not the child that is on screen.
		// A listener therefore gets the right position and id but a different view object.
		list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
	}

	static String texts(View v) {
		// A TextView gives only its own text. Any other view that is not a ViewGroup gives an
		// empty string. A group joins its children's texts depth-first, putting '|' after each
		// child, so nesting shows as runs of '|'.
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i))).append('|');
		return b.toString();
	}

	static boolean has(View v, String text) {
		// The search is depth-first and stops at the first TextView whose text contains the
		// string. The text is compared case-sensitively, as String.contains does.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (has(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	static Dialog dialog() {
		// Robolectric keeps the most recently shown dialog. This gives null when no dialog has
		// been shown yet.
		return ShadowDialog.getLatestDialog();
	}

	/** Taps a button of the dialog shown last. */
	static void tap(AppHarness h, int id) throws Exception {
		dialog().findViewById(id).performClick();
		// After the click, the harness runs the app for 100 ms, so that whatever the button
		// started has happened before the next step.
		h.run(100);
	}

	/** Picks the named device in the single-choice dialog shown last, and confirms it. */
	static void choose(AppHarness h, String device) throws Exception {
		// Call this while the device chooser is the last dialog shown. The device's row is awaited
		// by its name, and OK is pressed only once that row has been tapped.
		tapRow(h, (ListView) dialog().findViewById(R.id.single_choice_player_device_list), device);
		tap(h, R.id.single_choice_player_bt_ok);
	}

	/** A song of the stand-in server, with the columns the app's favourites and playlists keep of it. */
	static ContentValues serverSong(AppHarness h, int song) {
		// song is an index into the harness device list's songs. The MAC is the music server's, so
		// the values match what that server reports for the song.
		DeviceStandIn.Song s = h.devices.songs.get(song);
		ContentValues v = new ContentValues();
		v.put("song_id", s.id);
		v.put("source_id", h.devices.server.mac);
		v.put("song_name", s.title);
		v.put("song_album_name", s.album);
		v.put("song_artist", s.artist);
		v.put("ip", "127.0.0.1");
		return v;
	}

	/** Home, menu, timers, a new timer's music list, then its music-source button: the sources in timer mode. */
	static MusicSourceMngActivity newTimerSources(AppHarness h) throws Exception {
		MainActivity main = h.launch();
		// Each screen is taken from h.follow before its button is clicked. The chain is: the main
		// pop-up menu, SettingsTimer, SettingsTimerAdd, SettingsTimerMusicList, and finally the
		// sources screen.
		main.findViewById(R.id.main_bottom_imgvw_pop).performClick();
		popup(h).findViewById(R.id.main_pop_win_bt_timers).performClick();
		h.follow(SettingsTimer.class).findViewById(R.id.timer_edit_img_add).performClick();
		h.follow(SettingsTimerAdd.class).findViewById(R.id.tiemr_music_source_type_view).performClick();
		h.follow(SettingsTimerMusicList.class).findViewById(R.id.timer_music_list_imgvw_music_source).performClick();
		return h.follow(MusicSourceMngActivity.class);
	}

	/** The content of the pop-up shown last (the search pop-up). */
	static View popup(AppHarness h) {
		// The latest pop-up window is kept on the application's shadow. When no pop-up has been
		// shown, this returns null instead of a view.
		PopupWindow p = shadowOf(h.app).getLatestPopupWindow();
		return p == null ? null : p.getContentView();
	}
}
