/*
 * Searches through the UI from the library and source screens. searchLibrary opens the library,
 * taps its search button, fills and submits the pop-up through search, then follows to
 * MusicSearchResult. awaitRows waits until a ListView shows the given titles. The tests then check
 * the rows, and h.devices' queue whenever a result is sent to a player.
 */
package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elsaDex.hbms.HarnessTest;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.shark4_hardstone.R;

import org.junit.Test;

import java.util.concurrent.Callable;

/** Search results (jobs 28-30), from a search of the stand-in server's library or of all sources. */
public class MusicSearchResultTest extends HarnessTest {
	/** Types the words in the search pop-up shown last, picks the field and searches. */
	private void search(String words, int field) {
		// field is the id of the option that picks what the words are matched against, such as
		// R.id.search_con_artist or R.id.search_con_song.
		View pop = Steps.popup(h);
		((EditText) pop.findViewById(R.id.search_con_words_input)).setText(words);
		pop.findViewById(field).performClick();
		pop.findViewById(R.id.sear_dlg_search).performClick();
	}

	private void awaitRows(final ListView list, final String... titles) throws Exception {
		h.await("the rows " + java.util.Arrays.toString(titles), new Callable<Boolean>() {
			public Boolean call() {
				// Every title needs a row, and Steps.rowOf gives a negative index for a missing
				// one, so a single absent title keeps the wait going.
				for (String t : titles) if (Steps.rowOf(list, t) < 0) return false;
				return true;
			}
		});
	}

	private MusicSearchResult searchLibrary(String words, int field) throws Exception {
		MusicLibraryMngActivity lib = Steps.library(h);
		lib.findViewById(R.id.music_library_mng_title_bt_search).performClick();
		search(words, field);
		return h.follow(MusicSearchResult.class);
	}

	@Test
	public void anArtistSearchShowsTheArtistHisAlbumsAndSongs() throws Exception {
		MusicSearchResult result = searchLibrary("Stand-in", R.id.search_con_artist);
		awaitRows((ListView) result.findViewById(R.id.music_library_mng_tab_list_artist_con_artist_listvw_artist), "Stand-in Band");
		awaitRows((ListView) result.findViewById(R.id.music_library_mng_tab_list_album_con__listvw_album), "Loopback");
		ListView songs = Steps.songs(result);
		awaitRows(songs, "River", "Harbour");
		// -1 means no row, so "Meadow" is not among the results.
		assertEquals(-1, Steps.rowOf(songs, "Meadow"));
	}

	@Test
	public void aResultPlaysOnAChosenPlayer() throws Exception {
		MusicSearchResult result = searchLibrary("Harbour", R.id.search_con_song);
		Steps.tapRow(h, Steps.songs(result), "Harbour");
		Steps.tap(h, R.id.bt_playing_now);
		Steps.choose(h, "Stand-in Player");
		h.await("Harbour playing on the player", new Callable<Boolean>() {
			public Boolean call() {
				// The queue must hold exactly one item, the library's second song, with status 2.
				return h.devices.queue.items.size() == 1 && h.devices.queue.items.get(0).id == h.devices.songs.get(1).id
						&& h.devices.queue.status == 2;
			}
		});
	}

	@Test
	public void replacingTheQueueWithASongOfAServerGoneOfflineLeavesTheQueue() throws Exception {
		MusicSearchResult result = searchLibrary("Harbour", R.id.search_con_song);
		Steps.tapRow(h, Steps.songs(result), "Harbour");
		Steps.tap(h, R.id.bt_repalce_cur_playlist);
		Steps.tapRow(h, (ListView) Steps.dialog().findViewById(R.id.single_choice_player_device_list), "Stand-in Player");
		// The server is removed after the player is chosen but before OK, so the replace has no
		// source to play from.
		DeviceManager.removeDevice(h.server());
		Steps.tap(h, R.id.single_choice_player_bt_ok);
		h.run(1000);
		// After a second of run time the queue is still empty and the result screen is still open.
		assertTrue(h.devices.queue.items.isEmpty());
		assertFalse(result.isFinishing());
	}

	@Test
	public void theResultsScreenSearchesAgain() throws Exception {
		MusicSourceMngActivity sources = Steps.sources(h);
		int phone = Steps.phoneRow(h, sources);
		ListView rows = (ListView) sources.findViewById(R.id.music_source_mng_listvw_music_list);
		// Clicks the phone's row through its adapter view, which opens that source's library.
		rows.performItemClick(rows.getAdapter().getView(phone, null, rows), phone, phone);
		h.follow(MusicLibraryMngActivity.class).findViewById(R.id.music_library_mng_title_bt_search).performClick();
		search("Morning", R.id.search_con_song);
		MusicSearchResult result = h.follow(MusicSearchResult.class);
		ListView songs = Steps.songs(result);
		awaitRows(songs, "Morning");
		// the song plays, and the playing page opened from the mini bar is left again
		Steps.tapRow(h, songs, "Morning");
		Steps.tap(h, R.id.bt_playing_now);
		Steps.choose(h, "Stand-in Player");
		// The mini bar opens PlayingActivity; backing out returns to the result screen, whose same
		// songs list must then show the new search instead of the old one.
		result.findViewById(R.id.music_source_mng_bottom_music_cnt_pan).performClick();
		h.follow(PlayingActivity.class).onBackPressed();
		h.follow(MusicSearchResult.class).findViewById(R.id.music_source_mng_title_bt_search).performClick();
		search("Evening", R.id.search_con_song);
		awaitRows(songs, "Evening");
		assertEquals(-1, Steps.rowOf(songs, "Morning"));
	}
}
