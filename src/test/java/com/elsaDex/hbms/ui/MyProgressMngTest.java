/*
 * Tests My downloads: a song found in hbms/cache is listed and can be played or deleted, and a
 * transfer waiting on the server shows in the upload tab and can be cancelled. start writes
 * River.mp3 into that cache before the harness starts and keeps its File, so the delete test can
 * check the disk. downloads opens the screen once the phone's songs are listed, and downloaded
 * waits for River's row.
 */
package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.elsaDex.hbms.AppHarness;
import com.elsaDex.hbms.protocol.DeviceManager;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.stubs.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.concurrent.Callable;

/** My downloads (jobs 39-41): River was copied to the phone before (it lies in hbms/cache). */
@RunWith(RobolectricTestRunner.class)
public class MyProgressMngTest {
	private AppHarness h;
	/**
	 * The River.mp3 written in start; the delete test checks that this file is gone afterwards.
	 */
	private File river;

	@Before
	public void start() throws Exception {
		river = DeviceStandIn.writeMp3(new File(Environment.getExternalStorageDirectory(), "hbms/cache/River.mp3"), "River", "Stand-in Band", "Loopback", 15, null);
		h = AppHarness.start();
	}

	@After
	public void stop() {
		h.stop();
	}

	/** Home, audio source, "My downloads", once the phone's own server has listed its songs. */
	private MyProgressMngActivity downloads() throws Exception {
		MusicSourceMngActivity sources = Steps.sources(h);
		// Waiting for the phone's three songs first means Morning can later be found in the
		// phone's song table.
		Steps.phoneSongs(h, 3);
		Steps.tapRow(h, (ListView) sources.findViewById(R.id.music_source_mng_listvw_music_list), h.app.getString(R.string.my_download_title));
		return h.follow(MyProgressMngActivity.class);
	}

	private ListView downloaded(MyProgressMngActivity p) throws Exception {
		final ListView list = (ListView) p.findViewById(R.id.music_library_mng_favorite_listvw_music_list);
		h.await("River among the downloaded songs", new Callable<Boolean>() {
			public Boolean call() {
				return Steps.rowOf(list, "River") >= 0;
			}
		});
		return list;
	}

	@Test
	public void aDownloadedSongIsListedAndPlays() throws Exception {
		ListView list = downloaded(downloads());
		// Morning is a phone song but not in hbms/cache, so it must not be listed among the
		// downloads.
		assertEquals(-1, Steps.rowOf(list, "Morning"));
		Steps.tapRow(h, list, "River");
		Steps.tap(h, R.id.bt_playing_now);
		Steps.choose(h, "Stand-in Player");
		h.await("the phone's River playing on the player", new Callable<Boolean>() {
			public Boolean call() {
				// The queued item must carry the phone's own mac, compared without regard to case,
				// which shows the phone's copy of River is played and not the server's.
				return h.devices.queue.items.size() == 1 && h.devices.queue.items.get(0).mac.equalsIgnoreCase(DeviceManager.getLocalDevicemac())
						&& h.devices.queue.status == 2;
			}
		});
	}

	@Test
	public void aDownloadedSongIsDeleted() throws Exception {
		ListView list = downloaded(downloads());
		Steps.tapRow(h, list, "River");
		Steps.tap(h, R.id.bt_delete);
		// Deleting must remove the file from disk as well as the row from the list.
		assertFalse(river.exists());
		assertEquals(-1, Steps.rowOf(list, "River"));
	}

	@Test
	public void aWaitingTransferIsListedAndCancelled() throws Exception {
		MyProgressMngActivity p = downloads();
		// another phone asked the stand-in server to copy the phone's Morning; it has not started
		Cursor c = h.app.getContentResolver().query(Uri.parse("content://com.duya.provider.Musicsource/table_song/" + DeviceManager.getLocalDevicemac()),
				null, "song_name=?", new String[] { "Morning" }, null);
		c.moveToFirst();
		long morning = c.getLong(c.getColumnIndex("song_id"));
		c.close();
		// The Job constructor taking a mac and a song id is reached through reflection with
		// setAccessible. Added straight to h.devices.jobs, the job is a transfer the app never
		// started itself.
		Constructor<DeviceStandIn.Job> job = DeviceStandIn.Job.class.getDeclaredConstructor(String.class, long.class);
		job.setAccessible(true);
		h.devices.jobs.add(job.newInstance(DeviceManager.getLocalDevicemac(), morning));
		Steps.tab(p, "upload");
		final ListView ongoing = (ListView) p.findViewById(R.id.music_mng_progress_uploading);
		Steps.tapRow(h, ongoing, "Morning");
		assertTrue(Steps.has(ongoing.getAdapter().getView(0, null, ongoing), "Stand-in Server"));
		ongoing.getAdapter().getView(Steps.rowOf(ongoing, "Morning"), null, ongoing).findViewById(R.id.playing_music_list_item_bt_del).performClick();
		// The cancel must both empty h.devices.jobs and drop the Morning row from the list.
		h.await("the transfer cancelled", new Callable<Boolean>() {
			public Boolean call() {
				return h.devices.jobs.isEmpty() && Steps.rowOf(ongoing, "Morning") < 0;
			}
		});
	}
}
