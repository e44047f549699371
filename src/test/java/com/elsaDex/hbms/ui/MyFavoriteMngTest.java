/*
 * Tests the favourites screen: listing with a count footer, playing a favourite, removing one in
 * edit mode and choosing one for a new timer. favourite writes rows straight into the favourites
 * content provider. favourites then taps the favourites row on a given sources screen and waits
 * until both River and Meadow show. The rows must be inserted before that navigation so the screen
 * loads them.
 */
package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.widget.ListView;

import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.datapersist.SongsInfo;
import com.elsaDex.hbms.HarnessTest;
import com.elsaDex.shark4_hardstone.R;

import org.junit.Test;

import java.util.concurrent.Callable;

/** Favourites (jobs 31-34): River and Meadow of the stand-in server are favourites. */
public class MyFavoriteMngTest extends HarnessTest {
	private void favourite(int song) {
		// Steps.serverSong builds the column values for the server's song at index song. is_fav is
		// set to true before the row is inserted under the favourites URI.
		ContentValues v = Steps.serverSong(h, song);
		v.put("is_fav", true);
		h.app.getContentResolver().insert(SongsInfo.SongMisc.CONTENT_URI_MYFAVOR, v);
	}

	/** Home, audio source, the favourites row, once River and Meadow show. */
	private MyFavoriteMngActivity favourites(MusicSourceMngActivity sources) throws Exception {
		// Taking the sources screen as an argument lets the same path start from the normal
		// sources screen or from the one Steps.newTimerSources opens.
		Steps.tapRow(h, (ListView) sources.findViewById(R.id.music_source_mng_listvw_music_list), h.app.getString(R.string.my_favorite_title));
		MyFavoriteMngActivity fav = h.follow(MyFavoriteMngActivity.class);
		final ListView list = list(fav);
		h.await("River and Meadow", new Callable<Boolean>() {
			public Boolean call() {
				return Steps.rowOf(list, "River") >= 0 && Steps.rowOf(list, "Meadow") >= 0;
			}
		});
		return fav;
	}

	private ListView list(MyFavoriteMngActivity fav) {
		return (ListView) fav.findViewById(R.id.music_library_mng_favorite_listvw_music_list);
	}

	/**
	 * Indexes 0 and 2 are River and Meadow, so Harbour, at index 1, is never a favourite.
	 */
	private MyFavoriteMngActivity favourites() throws Exception {
		favourite(0);
		favourite(2);
		return favourites(Steps.sources(h));
	}

	@Test
	public void theFavouritesAreListedWithTheirCount() throws Exception {
		MyFavoriteMngActivity fav = favourites();
		assertEquals(-1, Steps.rowOf(list(fav), "Harbour"));
		// The footer must be the fav_count format filled with 2, one for each inserted favourite.
		assertEquals(String.format(h.app.getString(R.string.fav_count), 2), Steps.footer(list(fav)));
	}

	@Test
	public void aFavouritePlaysOnAChosenPlayer() throws Exception {
		MyFavoriteMngActivity fav = favourites();
		Steps.tapRow(h, list(fav), "Meadow");
		Steps.tap(h, R.id.bt_playing_now);
		Steps.choose(h, "Stand-in Player");
		h.await("Meadow playing on the player", new Callable<Boolean>() {
			public Boolean call() {
				return h.devices.queue.items.size() == 1 && h.devices.queue.items.get(0).id == h.devices.songs.get(2).id
						&& h.devices.queue.status == 2;
			}
		});
	}

	@Test
	public void aFavouriteIsRemovedInEditMode() throws Exception {
		MyFavoriteMngActivity fav = favourites();
		ListView list = list(fav);
		// Meadow marked, then the edit cancelled: it stays
		fav.findViewById(R.id.music_library_mng_favorite_title_imgvw_edit).performClick();
		// The delete icon is clicked on a row view the adapter builds fresh, not one attached to
		// the list, so its listener has to act through the adapter's data.
		list.getAdapter().getView(Steps.rowOf(list, "Meadow"), null, list).findViewById(R.id.music_library_mng_myplaylist_list_item_imgvw_del).performClick();
		fav.findViewById(R.id.music_library_mng_favorite_edit_bottom_bt_cancel).performClick();
		fav.findViewById(R.id.music_library_mng_favorite_title_imgvw_edit).performClick();
		list.getAdapter().getView(Steps.rowOf(list, "River"), null, list).findViewById(R.id.music_library_mng_myplaylist_list_item_imgvw_del).performClick();
		// River is marked in a second edit and this time OK confirms it.
		fav.findViewById(R.id.music_library_mng_favorite_edit_bottom_bt_ok).performClick();
		assertEquals(-1, Steps.rowOf(list, "River"));
		// The provider is queried directly to show the removal reached storage: exactly one row,
		// Meadow, must remain.
		Cursor c = h.app.getContentResolver().query(SongsInfo.SongMisc.CONTENT_URI_MYFAVOR, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Meadow", c.getString(c.getColumnIndex("song_name")));
		c.close();
	}

	@Test
	public void aFavouriteIsPickedForANewTimer() throws Exception {
		favourite(0);
		favourite(2);
		// The favourites here are reached from Steps.newTimerSources, and the first button of the
		// two-button dialog puts the tapped song into DeviceManager.curTimerMusicList.
		MyFavoriteMngActivity fav = favourites(Steps.newTimerSources(h));
		Steps.tapRow(h, list(fav), "Meadow");
		Steps.tap(h, R.id.two_bt_pop_dlg_first_bt);
		// Exactly one entry must be in that static list, and its song id must be Meadow's,
		// h.devices.songs.get(2).
		assertEquals(1, DeviceManager.curTimerMusicList.size());
		assertEquals(h.devices.songs.get(2).id, DeviceManager.curTimerMusicList.get(0).getSongId());
	}
}
