/*
 * Exercises the music sources screen: its fixed rows and the servers found, opening a server's
 * library, refreshing a server's song list, searching all sources with a format filter, and the
 * mini player bar. Each test reaches the screen through Steps.sources or, for the mini bar,
 * through the home and playing screens. h.await polls for state that other threads or the devices
 * in h.devices update later. The mini bar test drives the player by posting messages straight to
 * the DeviceManager service handler before checking what the screen shows.
 */
package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.DeviceType;
import com.elsaDex.hbms.protocol.datapersist.DatabaseTools;
import com.elsaDex.hbms.protocol.utils.PlayingControlCmd;
import com.elsaDex.hbms.protocol.utils.PlayingMode;
import com.elsaDex.hbms.protocol.utils.SongQueueEditCmd;
import com.elsaDex.hbms.protocol.utils.SongQueueItem;
import com.elsaDex.hbms.HarnessTest;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.stubs.DeviceStandIn;

import org.junit.Test;

import java.util.concurrent.Callable;

/** Music sources (jobs 15-19), reached from home's audio-source button. */
public class MusicSourceMngTest extends HarnessTest {
	@Test
	public void theSourcesListTheFixedRowsTheServerAndThePhonesOwnServer() throws Exception {
		final ListView list = (ListView) Steps.sources(h).findViewById(R.id.music_source_mng_listvw_music_list);
		// Server rows appear only once they are found, so the test waits for them before asserting
		// positions. The phone's own server is looked up by the local_ex string followed by "(".
		h.await("the stand-in server and the phone's own server", new Callable<Boolean>() {
			public Boolean call() {
				return Steps.rowOf(list, "Stand-in Server") >= 0 && Steps.rowOf(list, h.app.getString(R.string.local_ex) + "(") >= 0;
			}
		});
		// The fixed rows lead the list in this order: favourites at 0, playlists at 1, downloads
		// at 2, then the phone's own server at 3.
		assertEquals(0, Steps.rowOf(list, h.app.getString(R.string.my_favorite_title)));
		assertEquals(1, Steps.rowOf(list, h.app.getString(R.string.my_playlists_title)));
		assertEquals(2, Steps.rowOf(list, h.app.getString(R.string.my_download_title)));
		assertEquals(3, Steps.rowOf(list, h.app.getString(R.string.local_ex) + "("));
	}

	@Test
	public void aServerRowOpensItsLibrary() throws Exception {
		MusicSourceMngActivity sources = Steps.sources(h);
		Steps.tapRow(h, (ListView) sources.findViewById(R.id.music_source_mng_listvw_music_list), "Stand-in Server");
		MusicLibraryMngActivity lib = h.follow(MusicLibraryMngActivity.class);
		assertEquals("Stand-in Server", ((TextView) lib.findViewById(R.id.music_library_mng_title_tv_library_name)).getText().toString());
	}

	@Test
	public void refreshingTheLibrariesFetchesTheServersSongsAgain() throws Exception {
		MusicSourceMngActivity sources = Steps.sources(h);
		// The first song list download must be over before a song is added: three rows in the
		// database for the server and no download in progress. Otherwise a later count of four
		// could not be told apart from that first download.
		h.await("the server's three songs", new Callable<Boolean>() {
			public Boolean call() {
				return DatabaseTools.getSongCountInDatabase(h.app, h.server()) == 3 && !h.server().isSongListDownloading();
			}
		});
		DeviceStandIn.Song lake = new DeviceStandIn.Song();
		lake.id = 4;
		lake.title = "Lake";
		lake.artist = "Other Band";
		lake.album = "Fields";
		lake.path = "/songs/04.mp3";
		lake.seconds = 9;
		// Lake is added only to h.devices.songs, so it reaches the database only through the
		// refresh started below.
		h.devices.songs.add(lake);
		// Clicking the title text brings up a dialog, and its OK button must be tapped before the
		// server's songs are fetched again.
		sources.findViewById(R.id.music_source_mng_title_tv_music_source).performClick();
		Steps.tap(h, R.id.msg_dlg_ok_bt);
		h.await("the server's four songs", new Callable<Boolean>() {
			public Boolean call() {
				return DatabaseTools.getSongCountInDatabase(h.app, h.server()) == 4;
			}
		});
	}

	@Test
	public void aSearchOfAllSourcesKeepsItsWordsAndFormats() throws Exception {
		MusicSourceMngActivity sources = Steps.sources(h);
		sources.findViewById(R.id.music_source_mng_title_bt_search).performClick();
		View pop = Steps.popup(h);
		((EditText) pop.findViewById(R.id.search_con_words_input)).setText("River");
		// The all-sources choice and the mp3 format button are clicked before the search button,
		// so both reach the results screen's intent.
		pop.findViewById(R.id.search_other_con_bt).performClick();
		pop.findViewById(R.id.format_select_mp3).performClick();
		pop.findViewById(R.id.sear_dlg_search).performClick();
		MusicSearchResult result = h.follow(MusicSearchResult.class);
		// The chosen formats travel as a byte array under select_format; with only mp3 picked, the
		// array is the single byte 0.
		assertArrayEquals(new byte[] { 0 }, result.getIntent().getByteArrayExtra("select_format"));
		final ListView songs = Steps.songs(result);
		h.await("River among the results", new Callable<Boolean>() {
			public Boolean call() {
				return Steps.rowOf(songs, "River") >= 0;
			}
		});
	}

	@Test
	public void theMiniBarShowsThePlayersSongPausesItAndOpensItsPage() throws Exception {
		MainActivity main = h.launch();
		final Device player = h.player();
		// Message what 8 is posted with the Player type's ordinal in arg1 and the device as obj.
		// The wait then lasts until DeviceManager.mAllSongQueue holds a queue for the player and
		// the player's queue version equals h.devices.queue.version.
		Message.obtain(DeviceManager.getHbmsServiceHandler(), 8, DeviceType.Player.ordinal(), 0, player).sendToTarget();
		h.await("the player's queue", new Callable<Boolean>() {
			public Boolean call() {
				return DeviceManager.mAllSongQueue.get(player) != null && player.getCurrentPlayerQueueVersion() == h.devices.queue.version;
			}
		});
		// another phone plays River on the player
		SongQueueEditCmd edit = new SongQueueEditCmd(player, (short) 0, SongQueueEditCmd.QueueOperate.totalreplace, player.getCurrentPlayerQueueVersion());
		edit.addSongQueueItem(new SongQueueItem(h.devices.server.mac, h.devices.songs.get(0).id));
		Message.obtain(DeviceManager.getHbmsServiceHandler(), 10, DeviceType.Player.ordinal(), 0, edit).sendToTarget();
		h.await("the queued song", new Callable<Boolean>() {
			public Boolean call() {
				return h.devices.queue.items.size() == 1;
			}
		});
		// A play command is posted with arg2 -100. The wait below for status 2 depends on this
		// command having reached the player.
		Message.obtain(DeviceManager.getHbmsServiceHandler(), 14, DeviceType.Player.ordinal(), -100,
				new PlayingControlCmd(player, new PlayingMode(PlayingMode.PlayingAction.Play))).sendToTarget();

		// Here the sources screen is reached from the playing screen's music source icon rather
		// than from home, so the mini bar is checked on a screen opened after playback began.
		main.findViewById(R.id.main_player).performClick();
		h.follow(PlayingActivity.class).findViewById(R.id.playing_status_control_title_imgvw_music_source).performClick();
		final MusicSourceMngActivity sources = h.follow(MusicSourceMngActivity.class);
		h.await("River on the mini bar", new Callable<Boolean>() {
			public Boolean call() {
				// The song name on the mini bar and the queue status must match in the same poll,
				// since the bar's text is set asynchronously.
				return "River".equals(((TextView) sources.findViewById(R.id.quick_music_cnt_tv_song_name)).getText().toString())
						&& h.devices.queue.status == 2;
			}
		});
		// With the queue at status 2, a click on the mini bar's play image must bring the status
		// to 1, as the next wait requires.
		sources.findViewById(R.id.quick_music_cnt_imgvw_play).performClick();
		h.await("the player paused", new Callable<Boolean>() {
			public Boolean call() {
				return h.devices.queue.status == 1;
			}
		});
		// Tapping the mini bar panel is expected to open PlayingActivity, which h.follow then
		// takes as the next screen.
		sources.findViewById(R.id.music_source_mng_bottom_music_cnt_pan).performClick();
		h.follow(PlayingActivity.class);
	}
}
