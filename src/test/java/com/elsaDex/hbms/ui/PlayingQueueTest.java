package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.hbms.protocol.datapersist.SongsInfo;
import com.elsaDex.hbms.ui.adapter.QueueListItemAdapter;
import com.elsaDex.hbms.ui.dlg.SingleChoiceQueueListDialog;
import com.elsaDex.hbms.ui.utils.Song;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.stubs.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The play queue (PlayingMusicListActivity): opened from the now-playing page, the device stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class PlayingQueueTest {
	private PlayingSteps s;
	private DeviceStandIn devices;
	private PlayingMusicListActivity queue;
	private ListView list;

	@Before
	public void start() throws Exception {
		s = new PlayingSteps();
		devices = s.devices;
		s.playing().findViewById(R.id.playing_misc_cnt_imgvw_playlist).performClick();
		queue = s.h.follow(PlayingMusicListActivity.class);
		list = (ListView) queue.findViewById(R.id.playing_music_list_listview);
		// Waits for the three queued songs, so every test begins with a filled adapter, and the
		// helpers that read list and adapter() can be used.
		rows(3);
	}

	@After
	public void stop() {
		s.h.stop();
	}

	private QueueListItemAdapter adapter() {
		return (QueueListItemAdapter) list.getAdapter();
	}

	/** Waits for that many rows and gives their song names. */
	private List<String> rows(final int n) throws Exception {
		// The condition is polled until the adapter count equals n. Reading getData() only
		// afterwards avoids comparing a half-loaded list.
		s.until(n + " rows", new Callable<Boolean>() {
			public Boolean call() {
				return adapter().getCount() == n;
			}
		});
		List<String> names = new ArrayList<String>();
		for (Song song : adapter().getData()) names.add(song.getSongName());
		return names;
	}

	private void click(int id) {
		queue.findViewById(id).performClick();
	}

	/** The row view of that position as the list shows it. */
	private View row(int position) {
		// Measuring and laying the list out at an exact 480x600 makes it create child views for
		// its rows. Without this, getChildAt could return null and the clicks and touch
		// coordinates below would have no view.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 600);
		// getChildAt counts from the first visible row. With nothing scrolled, position 2 gives
		// child 2. A row outside the 600-pixel height gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	@Test
	public void showsTheQueueAndJumpsToATappedSong() throws Exception {
		assertEquals("[River, Harbour, Meadow]", rows(3).toString());
		// The label shows the playing song's 1-based number over the queue length.
		assertEquals("1/3", ((TextView) queue.findViewById(R.id.tv_queue_length)).getText().toString());
		assertEquals(0, adapter().getCurrentPlayingIndex());
		// Position 2 and id 2 select the third row, Meadow.
		list.performItemClick(row(2), 2, 2);
		s.until("the third song playing", new Callable<Boolean>() {
			public Boolean call() {
				return devices.queue.index == 3 && devices.queue.status == 2;
			}
		});
		assertEquals(2, adapter().getCurrentPlayingIndex());
	}

	@Test
	public void editModeDeletesAndReorders() throws Exception {
		click(R.id.playing_music_list_bottom_bar_bt_imgbt_edit);
		View del = row(2).findViewById(R.id.playing_music_list_item_bt_del);
		assertEquals(View.VISIBLE, del.getVisibility());
		assertEquals(View.GONE, row(0).findViewById(R.id.playing_music_list_item_bt_del).getVisibility()); // the playing row stays
		del.performClick();
		s.until("Meadow off the player's queue and the app's copy of it", new Callable<Boolean>() {
			public Boolean call() {
				return devices.queue.items.size() == 2 && DeviceManager.mAllSongQueue.get(s.h.player()).size() == 2;
			}
		});
		s.h.run(300); // the list reloads the changed queue
		assertEquals("[River, Harbour]", rows(2).toString());
		// River dragged by its move button onto Harbour's place
		View move = row(0).findViewById(R.id.playing_music_list_item_bt_move_cnt);
		// The move button's bounds are converted into list coordinates, so the touch lands on it.
		// below is the vertical centre of Harbour's row.
		Rect r = new Rect(0, 0, move.getWidth(), move.getHeight());
		((ViewGroup) list).offsetDescendantRectToMyCoords(move, r);
		int below = row(1).getTop() + row(1).getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// Down on the move button, a move to Harbour's centre 300 ms later, and up at 600 ms, all
		// dispatched to the list as one drag gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, r.centerX(), below, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, r.centerX(), below, 0));
		s.until("Harbour first on the player", new Callable<Boolean>() {
			public Boolean call() {
				// Songs are compared by id. devices.songs index 1 is Harbour.
				return devices.queue.items.get(0).id == devices.songs.get(1).id;
			}
		});
		assertEquals("[Harbour, River]", rows(2).toString());
		// A second tap on edit leaves edit mode, which hides the delete buttons again.
		click(R.id.playing_music_list_bottom_bar_bt_imgbt_edit);
		assertEquals(View.GONE, row(1).findViewById(R.id.playing_music_list_item_bt_del).getVisibility());
	}

	@Test
	public void emptiesTheQueue() throws Exception {
		click(R.id.playing_music_list_bottom_bar_bt_empty);
		s.until("an empty queue on the player", new Callable<Boolean>() {
			public Boolean call() {
				return devices.queue.items.isEmpty();
			}
		});
		// With no songs, the empty tip shows, the play button is gone and the label reads 0/0.
		assertEquals(View.VISIBLE, queue.findViewById(R.id.empty_queue_tip_msg_tv).getVisibility());
		assertEquals(View.GONE, queue.findViewById(R.id.playing_music_list_bottom_bar_bt_play).getVisibility());
		assertEquals("0/0", ((TextView) queue.findViewById(R.id.tv_queue_length)).getText().toString());
	}

	@Test
	public void refreshFetchesTheQueueThePlayerHolds() throws Exception {
		// another phone took the last song off the player
		devices.queue.items.remove(2);
		// The app's copy still holds three songs here. Only the refresh makes it ask the player,
		// and rows(2) waits for the reload.
		click(R.id.playing_music_list_bottom_bar_bt_imgbt_refresh);
		assertEquals("[River, Harbour]", rows(2).toString());
	}

	@Test
	public void savesTheQueueAsAPlaylist() throws Exception {
		click(R.id.playing_music_list_bottom_bar_bt_imgbt_edit);
		click(R.id.playing_music_list_bottom_bar_bt_imgbt_refresh); // "save" in edit mode
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof SingleChoiceQueueListDialog);
		((EditText) dlg.findViewById(R.id.queue_list_save_dlg_title_playlist_name)).setText("Evening mix");
		dlg.findViewById(R.id.queue_list_save_dlg_save).performClick();
		// Saving closes the dialog right away.
		assertTrue(!dlg.isShowing());
		// The playlist rows are selected by name and ordered by play_lists_seq, so the saved list
		// is compared in queue order.
		Cursor c = queue.getContentResolver().query(SongsInfo.SongMisc.CONTENT_URI_MYPLAYLIST, new String[] { "song_name" },
				"play_lists_name=?", new String[] { "Evening mix" }, "play_lists_seq");
		List<String> saved = new ArrayList<String>();
		while (c.moveToNext()) saved.add(c.getString(0));
		c.close();
		assertEquals("[River, Harbour, Meadow]", saved.toString());
	}
}
