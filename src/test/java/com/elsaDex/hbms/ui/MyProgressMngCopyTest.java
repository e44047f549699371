package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;

import com.elsaDex.hbms.AppHarness;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.stubs.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Copies the app asks of the stand-in server. A short song's copy ends at once and leaves the
 * ongoing list; a long one's goes on for seconds, shows as ongoing in My downloads and is cancelled there.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProgressMngCopyTest {
	private AppHarness h;

	@Before
	public void start() throws Exception {
		// a long song on the phone (about 2.4 MB): its copy takes some seconds at the stand-in's pace
		DeviceStandIn.writeMp3(new File(Environment.getExternalStorageDirectory(), "Music/Nocturne.mp3"), "Nocturne", "Phone Artist", "Phone Album", 600, null);
		h = AppHarness.start();
	}

	@After
	public void stop() {
		h.stop();
	}

	/** The library's copy of a song to the stand-in server, as a user asks for it. */
	private void copyToServer(MusicLibraryMngActivity lib, String title) throws Exception {
		Steps.tapRow(h, Steps.songs(lib), title);
		Steps.tap(h, R.id.bt_download_tolocal);
		Steps.choose(h, "Stand-in Server");
	}

	@Test
	public void aCopyToTheServerIsOngoingAndIsCancelled() throws Exception {
		MusicSourceMngActivity sources = Steps.sources(h);
		// Steps.phoneSongs with 3 is called before the phone's row is tapped, so its library opens
		// with the songs listed.
		Steps.phoneSongs(h, 3);
		ListView sourceList = (ListView) sources.findViewById(R.id.music_source_mng_listvw_music_list);
		Steps.tapRow(h, sourceList, h.app.getString(R.string.local_ex) + "(");
		MusicLibraryMngActivity lib = h.follow(MusicLibraryMngActivity.class);
		copyToServer(lib, "Morning");
		// The short copy counts as done when no job is left and the server holds a fourth song.
		h.await("Morning copied", new Callable<Boolean>() {
			public Boolean call() {
				return h.devices.jobs.isEmpty() && h.devices.songs.size() == 4;
			}
		});
		copyToServer(lib, "Nocturne");
		// Nocturne's job must still be listed with status 1, so the screen opened next shows a
		// copy that has not finished.
		h.await("the copy running on the stand-in server", new Callable<Boolean>() {
			public Boolean call() {
				return !h.devices.jobs.isEmpty() && h.devices.jobs.get(0).status == 1;
			}
		});
		// Back returns to the same sources screen, so sourceList, found earlier, is still the list
		// to tap.
		lib.onBackPressed();
		h.follow(MusicSourceMngActivity.class);
		Steps.tapRow(h, sourceList, h.app.getString(R.string.my_download_title));
		MyProgressMngActivity p = h.follow(MyProgressMngActivity.class);
		Steps.tab(p, "upload");
		final ListView ongoing = (ListView) p.findViewById(R.id.music_mng_progress_uploading);
		// The callable returns null while Nocturne has no row, so polling goes on; the result is
		// Nocturne's row index, used for the delete click.
		int at = h.await("Nocturne ongoing", new Callable<Integer>() {
			public Integer call() {
				int i = Steps.rowOf(ongoing, "Nocturne");
				return i < 0 ? null : i;
			}
		});
		// Row 0 must name the target server, the finished Morning must not be listed, and the job
		// must still be at status 1 before the cancel.
		assertTrue(Steps.has(ongoing.getAdapter().getView(0, null, ongoing), "Stand-in Server"));
		assertEquals(-1, Steps.rowOf(ongoing, "Morning"));
		assertEquals(1, h.devices.jobs.get(0).status);
		ongoing.getAdapter().getView(at, null, ongoing).findViewById(R.id.playing_music_list_item_bt_del).performClick();
		h.await("the copy cancelled", new Callable<Boolean>() {
			public Boolean call() {
				return h.devices.jobs.isEmpty() && Steps.rowOf(ongoing, "Nocturne") < 0;
			}
		});
		// h.run(1500) lets time pass after the cancel, so a copy that carried on would have added
		// Nocturne to the server's songs, which the loop rules out.
		h.run(1500);
		for (DeviceStandIn.Song s : h.devices.songs) assertTrue(!"Nocturne".equals(s.title));
	}
}
