/*
 * Tests the playlists screen: opening a playlist on its songs, playing a whole playlist, renaming
 * and trimming one in edit mode, picking a song for a new timer, and adding all its songs from one
 * song's menu. savePlaylist writes rows straight into the playlists content provider. playlists
 * waits for the server's songs to reach the database, taps the playlists row and waits for the
 * playlist to show. stored reads the provider back as name:song strings, so edits can be checked
 * where they are kept.
 */
package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.datapersist.DatabaseTools;
import com.elsaDex.hbms.protocol.datapersist.SongsInfo;
import com.elsaDex.hbms.HarnessTest;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.stubs.DeviceStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** My playlists (jobs 35-38): a saved playlist "Evening mix" of River and Meadow on the stand-in server. */
public class MyPlayListMngTest extends HarnessTest {
	private void savePlaylist() {
		// seq numbers the songs in insertion order: River gets play_lists_seq 0 and Meadow gets 1,
		// which is the row order the open playlist test expects.
		int seq = 0;
		// Indexes 0 and 2 of the server's songs are River and Meadow; Harbour, index 1, is left
		// out.
		for (int i : new int[] { 0, 2 }) {
			ContentValues v = Steps.serverSong(h, i);
			v.put("play_lists_name", "Evening mix");
			v.put("play_lists_seq", seq++);
			h.app.getContentResolver().insert(SongsInfo.SongMisc.CONTENT_URI_MYPLAYLIST, v);
		}
	}

	/** The playlists row of the sources screen, once the server's songs are known and the playlist shows. */
	private MyPlayListMngActivity playlists(MusicSourceMngActivity sources) throws Exception {
		// The playlists row is tapped only after the server's full list of three songs is stored
		// in the database.
		h.await("the server's songs", new Callable<Boolean>() {
			public Boolean call() {
				return DatabaseTools.getSongCountInDatabase(h.app, h.server()) == 3;
			}
		});
		Steps.tapRow(h, (ListView) sources.findViewById(R.id.music_source_mng_listvw_music_list), h.app.getString(R.string.my_playlists_title));
		MyPlayListMngActivity pl = h.follow(MyPlayListMngActivity.class);
		final ListView list = list(pl);
		h.await("the playlist", new Callable<Boolean>() {
			public Boolean call() {
				return Steps.rowOf(list, "Evening mix") >= 0;
			}
		});
		return pl;
	}

	private MyPlayListMngActivity playlists() throws Exception {
		savePlaylist();
		return playlists(Steps.sources(h));
	}

	private ListView list(MyPlayListMngActivity pl) {
		return (ListView) pl.findViewById(R.id.music_library_mng_favorite_listvw_music_list);
	}

	/**
	 * Each provider row becomes play_lists_name:song_name, for example "Evening mix:River", and
	 * the cursor is closed once read.
	 */
	private List<String> stored() {
		List<String> rows = new ArrayList<String>();
		Cursor c = h.app.getContentResolver().query(SongsInfo.SongMisc.CONTENT_URI_MYPLAYLIST, null, null, null, null);
		while (c.moveToNext()) rows.add(c.getString(c.getColumnIndex("play_lists_name")) + ":" + c.getString(c.getColumnIndex("song_name")));
		c.close();
		return rows;
	}

	@Test
	public void aPlaylistOpensOnItsSongs() throws Exception {
		MyPlayListMngActivity pl = playlists();
		ListView list = list(pl);
		// Before a playlist is opened the footer counts playlists: one saved playlist gives
		// playlists_count filled with 1.
		assertEquals(String.format(h.app.getString(R.string.playlists_count), 1), Steps.footer(list));
		Steps.tapRow(h, list, "Evening mix");
		// Tapping a playlist turns the same ListView into its song list and shows the title layout
		// holding the playlist's name, so later rowOf calls on list see songs.
		assertEquals(View.VISIBLE, pl.findViewById(R.id.myplay_list_tilte_layout).getVisibility());
		assertEquals("Evening mix", ((EditText) pl.findViewById(R.id.myplay_list_tilte)).getText().toString());
		// River at 0 and Meadow at 1 follow the play_lists_seq values savePlaylist wrote.
		assertEquals(0, Steps.rowOf(list, "River"));
		assertEquals(1, Steps.rowOf(list, "Meadow"));
		assertEquals(String.format(h.app.getString(R.string.song_count), 2), Steps.footer(list));
	}

	@Test
	public void aWholePlaylistPlaysOnAChosenPlayer() throws Exception {
		MyPlayListMngActivity pl = playlists();
		ListView list = list(pl);
		int at = Steps.rowOf(list, "Evening mix");
		// The playlist row is long-pressed by calling the list's long-click listener directly with
		// a row view the adapter builds, which brings up the menu for the whole playlist.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(at, null, list), at, at);
		Steps.tap(h, R.id.bt_playing_now);
		Steps.choose(h, "Stand-in Player");
		h.await("the playlist playing on the player", new Callable<Boolean>() {
			public Boolean call() {
				List<DeviceStandIn.Item> q = h.devices.queue.items;
				// Both songs must be queued in playlist order, River then Meadow, and the status
				// must reach 2.
				return q.size() == 2 && q.get(0).id == h.devices.songs.get(0).id && q.get(1).id == h.devices.songs.get(2).id
						&& h.devices.queue.status == 2;
			}
		});
	}

	@Test
	public void aPlaylistIsRenamedAndLosesASongInEditMode() throws Exception {
		MyPlayListMngActivity pl = playlists();
		ListView list = list(pl);
		Steps.tapRow(h, list, "Evening mix");
		// Edit mode is entered only after the playlist is open. The new name and River's removal
		// are checked after OK is clicked.
		pl.findViewById(R.id.music_library_mng_myplaylist_title_imgvw_edit).performClick();
		EditText name = (EditText) pl.findViewById(R.id.myplay_list_tilte);
		name.setText("Night mix");
		list.getAdapter().getView(Steps.rowOf(list, "River"), null, list).findViewById(R.id.music_library_mng_list_item_imgvw_del).performClick();
		pl.findViewById(R.id.music_library_mng_favorite_edit_bottom_bt_ok).performClick();
		// Storage must hold exactly one row, Meadow under the new name, so the rename reached the
		// song that is left and River's row is gone.
		assertEquals("[Night mix:Meadow]", stored().toString());
		assertEquals(-1, Steps.rowOf(list, "River"));
	}

	@Test
	public void aPlaylistSongIsPickedForANewTimer() throws Exception {
		savePlaylist();
		MyPlayListMngActivity pl = playlists(Steps.newTimerSources(h));
		ListView list = list(pl);
		Steps.tapRow(h, list, "Evening mix");
		// The first tap opens the playlist and the second picks Meadow inside it.
		Steps.tapRow(h, list, "Meadow");
		Steps.tap(h, R.id.two_bt_pop_dlg_first_bt);
		assertEquals(1, DeviceManager.curTimerMusicList.size());
		// Meadow is index 2 of the server's songs.
		assertEquals(h.devices.songs.get(2).id, DeviceManager.curTimerMusicList.get(0).getSongId());
	}
	/** "Add all" on a song of an open playlist, with no player chosen yet, queues every song of the playlist. */
	@Test
	public void addAllFromASongOfThePlaylistQueuesTheWholePlaylist() throws Exception {
		MyPlayListMngActivity pl = playlists();
		ListView list = list(pl);
		Steps.tapRow(h, list, "Evening mix");
		Steps.tapRow(h, list, "River");
		// No player has been chosen yet, so Steps.choose picks it from the list this button brings
		// up before anything is queued.
		Steps.tap(h, R.id.bt_download_tolocal);
		Steps.choose(h, "Stand-in Player");
		h.await("the whole playlist queued on the player", new Callable<Boolean>() {
			public Boolean call() {
				List<DeviceStandIn.Item> q = h.devices.queue.items;
				// Only the queue's contents are checked, not its status: two items, River then
				// Meadow, though only River was tapped.
				return q.size() == 2 && q.get(0).id == h.devices.songs.get(0).id && q.get(1).id == h.devices.songs.get(2).id;
			}
		});
	}
}
