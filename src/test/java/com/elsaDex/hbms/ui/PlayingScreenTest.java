package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elsaDex.hbms.ui.utils.PlayingStatus;
import com.elsaDex.hbms.ui.view.RotateView;
import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.stubs.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Now playing (PlayingActivity): the player's row tapped on the home screen, the device stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class PlayingScreenTest {
	private PlayingSteps s;
	private DeviceStandIn devices;
	private PlayingActivity page;

	@Before
	public void start() throws Exception {
		s = new PlayingSteps();
		devices = s.devices;
		page = s.playing();
	}

	@After
	public void stop() {
		// s is null when the PlayingSteps constructor threw. That constructor already stops its
		// own harness, so only a finished setup is stopped here.
		if (s != null) s.h.stop();
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheSongThePlayerPlays() throws Exception {
		s.h.shows("River");
		s.h.shows("Stand-in Band");
		assertEquals("1/3", text(R.id.playing_tv_music_playing_nowplaying_name));
		assertEquals("00:15", text(R.id.tv_song_time_end));
		// The disc image is checked to be a RotateView, so the page's spinning disc is in place.
		assertTrue(page.findViewById(R.id.playing_tv_music_imgvw_disc) instanceof RotateView);
	}

	@Test
	public void pausePlayNextPreviousAndSeek() throws Exception {
		final Button play = (Button) page.findViewById(R.id.playing_status_control_bar_imgvw_stop_playing);
		play.performClick();
		// The same button toggles. Status 1 is paused, and 2 is playing again.
		s.until("the player paused", new Callable<Boolean>() {
			public Boolean call() {
				return devices.queue.status == 1;
			}
		});
		// The tag keeps the status the button now offers, which is playing while the player is
		// paused.
		assertEquals(PlayingStatus.Status.playing, play.getTag()); // the play icon shows
		play.performClick();
		s.until("the player playing again", new Callable<Boolean>() {
			public Boolean call() {
				return devices.queue.status == 2;
			}
		});
		page.findViewById(R.id.playing_status_control_bar_imgvw_next).performClick();
		s.until("the second song", new Callable<Boolean>() {
			public Boolean call() {
				return devices.queue.index == 2;
			}
		});
		s.h.shows("Harbour");
		s.h.run(600); // taps closer than 500 ms are dropped
		page.findViewById(R.id.playing_status_control_bar_imgvw_last_song).performClick();
		s.until("the first song again", new Callable<Boolean>() {
			public Boolean call() {
				return devices.queue.index == 1;
			}
		});
		SeekBar bar = (SeekBar) page.findViewById(R.id.playing_status_control_bar_progress_bar);
		// setProgress alone sends nothing. The listener's onStopTrackingTouch is called as a
		// finger lift would call it, and the app sends the 60 as a percentage.
		bar.setProgress(60);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		s.until("the song played from 60 %", new Callable<Boolean>() {
			public Boolean call() {
				return devices.queue.progress == 60;
			}
		});
	}

	@Test
	public void playModeGoesOrderLoopRandomSingle() throws Exception {
		Button mode = (Button) page.findViewById(R.id.playing_status_control_bar_imgvw_random_set);
		// The player starts in mode 0. Each click moves to the next mode, 1, 2, 3, and then wraps
		// to 0. want is final so the anonymous condition can read it.
		for (final int want : new int[] { 1, 2, 3, 0 }) {
			mode.performClick();
			s.until("play mode " + want, new Callable<Boolean>() {
				public Boolean call() {
					return devices.queue.mode == want;
				}
			});
		}
	}

	@Test
	public void volumeSliderAndMute() throws Exception {
		SeekBar volume = (SeekBar) page.findViewById(R.id.volume_control_bar_volume);
		volume.setProgress(40);
		// As with the progress bar, the volume goes to the player only when tracking stops.
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		s.until("volume 40", new Callable<Boolean>() {
			public Boolean call() {
				return devices.player.volume() == 40;
			}
		});
		Button mute = (Button) page.findViewById(R.id.volume_control_bar_bt_mute);
		// Muting sets the player's volume to 0. The second click restores the 40 set before.
		mute.performClick();
		s.until("muted", new Callable<Boolean>() {
			public Boolean call() {
				return devices.player.volume() == 0;
			}
		});
		mute.performClick();
		s.until("volume 40 again", new Callable<Boolean>() {
			public Boolean call() {
				return devices.player.volume() == 40;
			}
		});
	}

	@Test
	public void aDownwardShakeSkipsToTheNextSong() throws Exception {
		// Four accelerometer readings alternate y between +20 and -20 with gravity on z, 150 ms
		// apart in real time. Together they form the downward shake that should skip to the next
		// song.
		for (int k = 0; k < 4; k++) {
			shadowOf(s.sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(s.accelerometer, new float[] { 0f, k % 2 == 0 ? 20f : -20f, 9.8f }).build());
			Thread.sleep(150);
		}
		s.until("the second song", new Callable<Boolean>() {
			public Boolean call() {
				return devices.queue.index == 2;
			}
		});
	}

	@Test
	public void fmTransmitterStartsLocksAndStops() throws Exception {
		final Button fm = (Button) page.findViewById(R.id.playing_bar_cnt_imgvw_snd);
		fm.performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.fm_launching_hz)).setText("76.2");
		dlg.findViewById(R.id.start_tv).performClick();
		s.until("the transmitter on 76.2 MHz", new Callable<Boolean>() {
			public Boolean call() {
				byte[] v = devices.player.prop.get(15);
				// Property 15 is three bytes: 1 for on, then the frequency in hundredths of a MHz,
				// low byte first. 76.2 MHz gives 7620, stored as 0xC4, 0x1D.
				return v != null && v.length == 3 && v[0] == 1 && ((v[1] & 0xff) | (v[2] & 0xff) << 8) == 7620;
			}
		});
		s.until("the button showing the frequency", new Callable<Boolean>() {
			public Boolean call() {
				return "76.2\nMHZ".equals(fm.getText().toString());
			}
		});
		Button lock = (Button) dlg.findViewById(R.id.fm_mz_lock);
		lock.performClick();
		assertEquals(page.getString(R.string.locked), lock.getText().toString());
		s.until("the frequency locked", new Callable<Boolean>() {
			public Boolean call() {
				// Locking changes only the first byte of property 15, to 2.
				return devices.player.prop.get(15)[0] == 2;
			}
		});
		dlg.findViewById(R.id.stop_tv).performClick();
		s.until("the transmitter off", new Callable<Boolean>() {
			public Boolean call() {
				// Stopping leaves a single 0 byte, and the button's frequency text is cleared.
				return devices.player.prop.get(15).length == 1 && devices.player.prop.get(15)[0] == 0;
			}
		});
		assertEquals("", fm.getText().toString());
	}

	@Test
	public void anEmptyTransmitterFrequencyIsNotStarted() throws Exception {
		Button fm = (Button) page.findViewById(R.id.playing_bar_cnt_imgvw_snd);
		fm.performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.fm_launching_hz)).setText("");
		dlg.findViewById(R.id.start_tv).performClick();
		// The toast has its own layout, so its text is read from R.id.android_toast_tip_msg and
		// not from the plain toast text.
		assertEquals(page.getString(R.string.empty_hz),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.android_toast_tip_msg)).getText().toString());
		assertEquals("", fm.getText().toString());
	}

	@Test
	public void theMenuSwitchesThePlayerToFm() throws Exception {
		FmPlayingActivity fm = s.switchTo(R.id.playing_mode_fm, FmPlayingActivity.class);
		assertEquals(5, s.task()[0]);
		assertEquals(page.getString(R.string.fm_radio), ((TextView) fm.findViewById(R.id.page_guide_mode_name)).getText().toString());
	}

	@Test
	public void opensTheQueueHomeAndTheSources() throws Exception {
		page.findViewById(R.id.playing_misc_cnt_imgvw_playlist).performClick();
		s.h.follow(PlayingMusicListActivity.class);
		s.h.top().findViewById(R.id.playing_music_list_bottom_bar_bt_imgbt_back).performClick();
		// Back from the queue returns to the same now-playing page, so page can still be used for
		// the home button.
		s.h.follow(PlayingActivity.class);
		page.findViewById(R.id.playing_status_control_title_imgvw_home).performClick();
		s.h.follow(MainActivity.class);
		// The home screen is in front now, so the player's row is tapped again to reach a page
		// with the sources button.
		s.open(PlayingActivity.class).findViewById(R.id.playing_status_control_title_imgvw_music_source).performClick();
		s.h.follow(MusicSourceMngActivity.class);
	}

	@Test
	public void aPlayerLockedByAnotherPhoneSendsTheScreenHome() throws Exception {
		// another phone takes the player: the player announces it locked with that phone's MAC
		devices.player.prop.put(18, new byte[] { 1, 0x02, 0x11, 0x22, 0x33, 0x44, 0x55 });
		s.h.follow(MainActivity.class);
		assertTrue(page.isFinishing());
	}
}
