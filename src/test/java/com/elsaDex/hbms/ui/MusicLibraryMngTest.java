/*
 * Exercises MusicLibraryMngActivity for the server's source. The tests browse by song, artist,
 * album and folder, send songs to the player's queue, mark favourites, copy a song to the phone,
 * select several songs, search, and pick songs for a message push or a timer. Most navigation goes
 * through Steps, while queue and awaitQueue turn the device's queue item ids back into song
 * titles, so expected queues are written as lists of titles. Tests that need the home screen
 * launch it themselves; the rest start from Steps.library.
 */
package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.datapersist.SongsInfo;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.hbms.protocol.utils.TimerMisc;
import com.elsaDex.hbms.ui.utils.HbmsTimer;
import com.elsaDex.hbms.HarnessTest;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.stubs.DeviceStandIn;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The library of one music source (jobs 20-27): home, audio source, the stand-in server's row. */
public class MusicLibraryMngTest extends HarnessTest {
	private ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	@Test
	public void theLibraryShowsSongsArtistsAlbumsAndFolders() throws Exception {
		MusicLibraryMngActivity lib = Steps.library(h);
		ListView songs = Steps.songs(lib);
		assertTrue(Steps.rowOf(songs, "Harbour") >= 0 && Steps.rowOf(songs, "Meadow") >= 0);
		// The server offers three songs, so the footer is song_count formatted with 3.
		assertEquals(String.format(h.app.getString(R.string.song_count), 3), Steps.footer(songs));

		Steps.tab(lib, "artists");
		// Artist, then album, narrows the songs: Fields by Other Band holds Meadow, while River is
		// absent and rowOf gives -1 for it.
		Steps.tapRow(h, list(lib, R.id.music_library_mng_tab_list_artist_con_artist_listvw_artist), "Other Band");
		Steps.tapRow(h, list(lib, R.id.music_library_mng_tab_list_artist_con_artist_listvw_album), "Fields");
		ListView artistSongs = list(lib, R.id.music_library_mng_tab_list_artist_con_artist_listvw_songs);
		assertEquals(View.VISIBLE, artistSongs.getVisibility());
		assertTrue(Steps.rowOf(artistSongs, "Meadow") >= 0);
		assertEquals(-1, Steps.rowOf(artistSongs, "River"));

		Steps.tab(lib, "albums");
		// Album Loopback holds River and Harbour but not Meadow.
		Steps.tapRow(h, list(lib, R.id.music_library_mng_tab_list_album_con__listvw_album), "Loopback");
		ListView albumSongs = list(lib, R.id.music_library_mng_tab_list_album_con__listvw_songs);
		assertTrue(Steps.rowOf(albumSongs, "River") >= 0 && Steps.rowOf(albumSongs, "Harbour") >= 0);
		assertEquals(-1, Steps.rowOf(albumSongs, "Meadow"));

		Steps.tab(lib, "dir");
		final ListView dirs = list(lib, R.id.music_library_mng_tab_list_dir);
		// The folder row is found by its label, dir_song_count formatted with 3 and 0.
		Steps.tapRow(h, dirs, String.format(h.app.getString(R.string.dir_song_count), 3, 0));
		h.await("the folder's songs", new Callable<Boolean>() {
			public Boolean call() {
				// The folder's songs replace the rows in the same list, so the wait is on that
				// list's contents.
				return Steps.rowOf(dirs, "River") >= 0 && Steps.rowOf(dirs, "Meadow") >= 0;
			}
		});
	}

	/**
	 * Maps each queue item to the title of the song with the same id, in queue order; an item with
	 * no matching song is left out.
	 */
	private List<String> queue() {
		List<String> q = new ArrayList<String>();
		for (DeviceStandIn.Item i : h.devices.queue.items) {
			for (DeviceStandIn.Song s : h.devices.songs) if (s.id == i.id) q.add(s.title);
		}
		return q;
	}

	private void awaitQueue(final String what) throws Exception {
		h.await("the player's queue " + what, new Callable<Boolean>() {
			public Boolean call() {
				// Compares List.toString output such as [River, Harbour], so both order and count
				// matter.
				return queue().toString().equals(what);
			}
		});
	}

	@Test
	public void aSongPlaysNowOnAChosenPlayerThenIsQueuedAndReplaced() throws Exception {
		MusicLibraryMngActivity lib = Steps.library(h);
		ListView songs = Steps.songs(lib);
		Steps.tapRow(h, songs, "River");
		Steps.tap(h, R.id.bt_playing_now);
		// Play now asks for a player first; choosing it replaces the queue with River and starts
		// playback.
		Steps.choose(h, "Stand-in Player");
		awaitQueue("[River]");
		h.await("River playing", new Callable<Boolean>() {
			public Boolean call() {
				return h.devices.queue.status == 2;
			}
		});
		Steps.tapRow(h, songs, "Harbour");
		// Adding appends Harbour after River.
		Steps.tap(h, R.id.bt_add_to_playlist);
		awaitQueue("[River, Harbour]");
		Steps.tapRow(h, songs, "Meadow");
		// Replacing empties the queue down to the one chosen song.
		Steps.tap(h, R.id.bt_repalce_cur_playlist);
		awaitQueue("[Meadow]");
	}

	@Test
	public void aSongBecomesAFavourite() throws Exception {
		MusicLibraryMngActivity lib = Steps.library(h);
		ListView songs = Steps.songs(lib);
		Steps.tapRow(h, songs, "River");
		Steps.tap(h, R.id.bt_add_to_myfavorite);
		// Favourites are read straight from the content provider; exactly one row named River
		// shows the song was stored once.
		Cursor c = h.app.getContentResolver().query(SongsInfo.SongMisc.CONTENT_URI_MYFAVOR, null, "song_name=?", new String[] { "River" }, null);
		assertEquals(1, c.getCount());
		c.close();
		int at = Steps.rowOf(songs, "River");
		// A fresh row view from the adapter carries the favourite mark.
		assertEquals(View.VISIBLE, songs.getAdapter().getView(at, null, songs).findViewById(R.id.music_library_mng_list_item_songs_imgvw_favorite).getVisibility());
		Steps.tapRow(h, songs, "River");
		// The song's dialog now shows the favourited text on the favourite button.
		assertEquals(h.app.getString(R.string.pop_dlg_favorited), ((TextView) Steps.dialog().findViewById(R.id.bt_add_to_myfavorite)).getText().toString());
	}

	@Test
	public void aServerSongIsCopiedToThePhonesOwnServer() throws Exception {
		MusicLibraryMngActivity lib = Steps.library(h);
		Steps.phoneSongs(h);
		Steps.tapRow(h, Steps.songs(lib), "River");
		Steps.tap(h, R.id.bt_download_tolocal);
		ListView servers = (ListView) Steps.dialog().findViewById(R.id.single_choice_player_device_list);
		// Only one target server is offered.
		assertEquals(1, servers.getAdapter().getCount());
		Steps.tapRow(h, servers, "");
		Steps.tap(h, R.id.single_choice_player_bt_ok);
		final File copy = new File(Environment.getExternalStorageDirectory(), "hbms/cache/River.mp3");
		h.await("River copied to the phone", new Callable<Boolean>() {
			public Boolean call() {
				// The copy is complete when its length equals that of 01.mp3 in serverSongs; a
				// partial file would be shorter.
				return copy.length() == new File(h.serverSongs, "01.mp3").length();
			}
		});
	}

	@Test
	public void severalSongsAreChosenAndReplaceTheQueue() throws Exception {
		MusicLibraryMngActivity lib = Steps.library(h);
		ListView songs = Steps.songs(lib);
		int river = Steps.rowOf(songs, "River");
		// The long-click listener is called directly with a row view built from the adapter, which
		// switches the list into multi-select and shows the bottom bar.
		songs.getOnItemLongClickListener().onItemLongClick(songs, songs.getAdapter().getView(river, null, songs), river, river);
		assertEquals(View.VISIBLE, lib.findViewById(R.id.music_lib_mng_bottom_mult).getVisibility());
		for (String title : new String[] { "River", "Meadow" }) {
			int at = Steps.rowOf(songs, title);
			// The checkboxes only show in multi-select mode, so each one is checked for visibility
			// before its click.
			CheckBox box = (CheckBox) songs.getAdapter().getView(at, null, songs).findViewById(R.id.music_library_mng_list_item_songs_checkbox);
			assertEquals(View.VISIBLE, box.getVisibility());
			box.performClick();
		}
		lib.findViewById(R.id.music_library_mng_favorite_edit_bottom_bt_ok).performClick();
		// With several songs chosen, the dialog shows the count, 2, in place of a song name.
		assertEquals(String.format(h.app.getString(R.string.song_count_tip), 2),
				((TextView) Steps.dialog().findViewById(R.id.cur_selected_song_name)).getText().toString());
		Steps.tap(h, R.id.bt_repalce_cur_playlist);
		Steps.choose(h, "Stand-in Player");
		awaitQueue("[River, Meadow]");
		// afterwards a single tap on a song opens its dialog again
		Steps.tapRow(h, songs, "Meadow");
		// Seeing the single title again shows that multi-select ended with the replace.
		assertEquals("Meadow", ((TextView) Steps.dialog().findViewById(R.id.cur_selected_song_name)).getText().toString());
	}

	@Test
	public void aSearchOfThisSourceShowsItsResults() throws Exception {
		MusicLibraryMngActivity lib = Steps.library(h);
		lib.findViewById(R.id.music_library_mng_title_bt_search).performClick();
		View pop = Steps.popup(h);
		((EditText) pop.findViewById(R.id.search_con_words_input)).setText("Harb");
		pop.findViewById(R.id.sear_dlg_search).performClick();
		MusicSearchResult result = h.follow(MusicSearchResult.class);
		// The search is scoped to this source by source-id, the server's mac.
		assertEquals(h.devices.server.mac, result.getIntent().getStringExtra("source-id"));
		final ListView songs = Steps.songs(result);
		h.await("Harbour among the results", new Callable<Boolean>() {
			public Boolean call() {
				return Steps.rowOf(songs, "Harbour") >= 0;
			}
		});
		// River does not match Harb and must not be listed.
		assertEquals(-1, Steps.rowOf(songs, "River"));
	}

	@Test
	public void aPhoneSongIsPickedForTheCallMessagePush() throws Exception {
		MainActivity main = h.launch();
		Steps.phoneSongs(h);
		main.findViewById(R.id.main_bottom_imgvw_pop).performClick();
		Steps.popup(h).findViewById(R.id.main_pop_win_bt_settings).performClick();
		h.follow(Setings.class).findViewById(R.id.phone_msg_push_settings).performClick();
		h.follow(SettingsMsgPush.class).findViewById(R.id.call_msg_audio_select).findViewById(R.id.rigth_button).performClick();
		MusicLibraryMngActivity lib = h.follow(MusicLibraryMngActivity.class);
		Steps.tapRow(h, Steps.songs(lib), "Morning");
		// In pick mode a tap returns the song instead of opening a dialog: the library finishes
		// with RESULT_OK, the title, and the phone's own mac as the source.
		assertTrue(lib.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(lib).getResultCode());
		assertEquals("Morning", shadowOf(lib).getResultIntent().getStringExtra("song_name"));
		assertEquals(DeviceManager.getLocalDevicemac(), shadowOf(lib).getResultIntent().getStringExtra("song_source_id"));
	}

	@Test
	public void aSongIsPickedForANewTimer() throws Exception {
		MusicSourceMngActivity sources = Steps.newTimerSources(h);
		Steps.tapRow(h, (ListView) sources.findViewById(R.id.music_source_mng_listvw_music_list), "Stand-in Server");
		MusicLibraryMngActivity lib = h.follow(MusicLibraryMngActivity.class);
		Steps.tapRow(h, Steps.songs(lib), "River");
		Steps.tap(h, R.id.two_bt_pop_dlg_first_bt);
		// Picking for a new timer leaves exactly the first server song in
		// DeviceManager.curTimerMusicList.
		assertEquals(1, DeviceManager.curTimerMusicList.size());
		assertEquals(h.devices.songs.get(0).id, DeviceManager.curTimerMusicList.get(0).getSongId());
	}

	/** In edit mode "replace" fills the timer that is open (its index counts grouped timers), not another. */
	@Test
	public void replacingTheSongsOfAnOpenTimerLeavesTheOtherTimersAlone() throws Exception {
		MainActivity main = h.launch();
		String player = h.devices.player.mac;
		// Two timers for the same player, each starting with the same kept song.
		TimerMisc first = new TimerMisc(player, (short) 1, (short) 0), second = new TimerMisc(player, (short) 2, (short) 0);
		SongQueueItem kept = new SongQueueItem(h.devices.server.mac, h.devices.songs.get(1).id);
		first.AddSongQueueItem(kept);
		second.AddSongQueueItem(kept);
		DeviceManager.mAllTimerContainer.add(first);
		DeviceManager.mAllTimerContainer.add(second);
		// the timers screen lists them grouped, here the second one first
		ArrayList<HbmsTimer> shown = new ArrayList<HbmsTimer>();
		// They are listed second first, so row 0 is the second timer.
		for (TimerMisc t : new TimerMisc[] { second, first }) {
			HbmsTimer ht = new HbmsTimer(t, "", "", h.app);
			ht.addTimerMiscInMultiMode(t);
			ht.setMultibleMode(true);
			shown.add(ht);
		}
		// The grouped list is handed to DeviceManager, so timer_index 0 refers to its row 0.
		DeviceManager.shuffleHbmsAllTimer(shown);
		// the music list of the timer opened from row 0 opens the sources, as its source button does
		main.startActivity(new Intent(main, MusicSourceMngActivity.class).putExtra("timer_music_mode", true)
				.putExtra("timer_index", 0).putExtra("timer_edit", true));
		MusicSourceMngActivity sources = h.follow(MusicSourceMngActivity.class);
		Steps.tapRow(h, (ListView) sources.findViewById(R.id.music_source_mng_listvw_music_list), "Stand-in Server");
		MusicLibraryMngActivity lib = h.follow(MusicLibraryMngActivity.class);
		Steps.tapRow(h, Steps.songs(lib), "River");
		// The second dialog button replaces the open timer's songs.
		Steps.tap(h, R.id.two_bt_pop_dlg_second_bt);
		// Only the second timer, at row 0, gets the first server song; the first timer keeps its
		// single kept item.
		assertEquals(1, second.getTimerSongQueueList().size());
		assertEquals(h.devices.songs.get(0).id, second.getTimerSongQueueList().get(0).getSongId());
		assertEquals(1, first.getTimerSongQueueList().size());
		assertEquals(kept, first.getTimerSongQueueList().get(0));
	}
}
