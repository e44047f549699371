package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elsaDex.shark4_hardstone.R;
import com.elsaDex.stubs.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** The player's FM radio (FmPlayingActivity): switched to from the now-playing page, the device stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class FmScreenTest {
	private PlayingSteps s;
	private DeviceStandIn devices;
	private FmPlayingActivity fm;

	@Before
	public void start() throws Exception {
		s = new PlayingSteps();
		devices = s.devices;
	}

	@After
	public void stop() {
		s.h.stop();
	}

	private void open() throws Exception {
		s.open(PlayingActivity.class);
		fm = s.switchTo(R.id.playing_mode_fm, FmPlayingActivity.class);
	}

	private void click(int id) {
		fm.findViewById(id).performClick();
	}

	private String shown() {
		return ((TextView) fm.findViewById(R.id.hz_number_view)).getText().toString();
	}

	/** Waits until the stand-in player plays FM at that frequency (hundredths of MHz) and the screen has its answer. */
	private void tuned(final int hz) throws Exception {
		s.until("FM on " + hz, new Callable<Boolean>() {
			public Boolean call() {
				int[] t = s.task();
				byte[] seen = s.h.player().getCurTaskModeBuffer();
				return t[0] == 5 && t[1] == 0 && t.length == 3 && t[2] == hz && seen != null && seen.length == 4
						&& ((seen[2] & 0xff) | (seen[3] & 0xff) << 8) == hz && shown().equals(String.format("%.1f", hz / 100f));
			}
		});
		s.h.run(100); // answers to earlier tunes still on their way are shown before the next tap
	}

	/** The stations the stand-in finds, searched from the screen. */
	private void searched() throws Exception {
		click(R.id.hz_search_bt);
		s.until("the found stations on the first page", new Callable<Boolean>() {
			public Boolean call() {
				ViewPager pager = (ViewPager) fm.findViewById(R.id.hz_search_con);
				// Measured and laid out at 480 by 200 on every poll, so the pager builds its first
				// page's buttons before hz_1 is looked up.
				pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
				pager.layout(0, 0, 480, 200);
				Button first = (Button) pager.findViewById(R.id.hz_1);
				return first != null && "88.1".equals(first.getText().toString());
			}
		});
	}

	@Test
	public void plusTunesUpATenth() throws Exception {
		open();
		click(R.id.hz_plus_bt);
		tuned(7610);
		assertEquals("76.1", shown());
		// The second tap steps 10 further, from 7610 to 7620.
		click(R.id.hz_plus_bt);
		tuned(7620);
	}

	@Test
	public void onAPhoneSetToAGermanLocaleTheTransmitterLocksAndFmTunes() throws Exception {
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // decimal comma
		try {
			devices.player.prop.put(15, new byte[] { 1, (byte) 0x7A, 0x26 }); // the transmitter on 98.5 MHz
			PlayingActivity page = s.open(PlayingActivity.class);
			page.findViewById(R.id.playing_bar_cnt_imgvw_snd).performClick();
			// The transmitter dialog opened by the click above.
			final Dialog dlg = ShadowDialog.getLatestDialog();
			s.until("the transmitter's frequency in the dialog", new Callable<Boolean>() {
				public Boolean call() {
					return "st".equals(dlg.findViewById(R.id.fm_start_stop).getTag())
							&& !"0.0".equals(((EditText) dlg.findViewById(R.id.fm_launching_hz)).getText().toString());
				}
			});
			dlg.findViewById(R.id.fm_mz_lock).performClick();
			s.until("the transmitter locked on 98.5 MHz", new Callable<Boolean>() {
				public Boolean call() {
					byte[] v = devices.player.prop.get(15);
					// Locking changes the first byte from 1 to 2 and keeps 9850, low byte first.
					return v.length == 3 && v[0] == 2 && ((v[1] & 0xff) | (v[2] & 0xff) << 8) == 9850;
				}
			});
			dlg.findViewById(R.id.fm_bt_return).performClick();
			fm = s.switchTo(R.id.playing_mode_fm, FmPlayingActivity.class);
			click(R.id.hz_plus_bt);
			// The shown text is not compared here, because "%.1f" follows the default locale and
			// gives "76,1" under Locale.GERMANY.
			s.until("FM on 76.1", new Callable<Boolean>() {
				public Boolean call() {
					byte[] seen = s.h.player().getCurTaskModeBuffer();
					return s.task().length == 3 && s.task()[2] == 7610 && seen != null && seen.length == 4
							&& ((seen[2] & 0xff) | (seen[3] & 0xff) << 8) == 7610;
				}
			});
			s.h.run(100);
		} finally {
			// The default locale is JVM-wide and would otherwise carry into later tests.
			Locale.setDefault(before);
		}
	}

	@Test
	public void searchListsTheStationsAndATapTunesOne() throws Exception {
		open();
		searched();
		assertEquals(View.GONE, fm.findViewById(R.id.hz_search_progress_tip).getVisibility());
		// The fourth found station, which is still on the first page.
		assertEquals("106.1", ((Button) fm.findViewById(R.id.hz_search_con).findViewById(R.id.hz_4)).getText().toString());
		fm.findViewById(R.id.hz_search_con).findViewById(R.id.hz_2).performClick();
		tuned(9350);
		assertEquals("93.5", shown());
	}

	@Test
	public void presetsSaveTuneAndDelete() throws Exception {
		open();
		click(R.id.hz_plus_bt);
		tuned(7610);
		click(R.id.playing_status_control_bar_imgvw_random_set);
		assertEquals(View.VISIBLE, fm.findViewById(R.id.hz_fav_con).getVisibility());
		Button preset = (Button) fm.findViewById(R.id.hz_fav_1);
		// Tapping the empty preset saves the current 76.1.
		preset.performClick();
		assertEquals("76.1", preset.getText().toString());
		click(R.id.hz_plus_bt);
		s.until("FM tuned away from the preset", new Callable<Boolean>() {
			public Boolean call() {
				return s.task().length == 3 && s.task()[2] != 7610;
			}
		});
		preset.performClick();
		tuned(7610);
		// After a long click and then a click, the preset's text is expected to be empty.
		preset.performLongClick();
		preset.performClick();
		assertEquals("", preset.getText().toString());
	}

	@Test
	public void stopPlayAndStepThroughTheStations() throws Exception {
		open();
		searched();
		fm.findViewById(R.id.hz_search_con).findViewById(R.id.hz_1).performClick();
		tuned(8810);
		// Next and last step through the found stations: 88.1, then 93.5, then back to 88.1.
		click(R.id.playing_status_control_bar_imgvw_next);
		tuned(9350);
		click(R.id.playing_status_control_bar_imgvw_last_song);
		tuned(8810);
		click(R.id.playing_status_control_bar_imgvw_stop_playing);
		s.until("FM stopped", new Callable<Boolean>() {
			public Boolean call() {
				return s.task()[0] == 5 && s.task()[1] == 1;
			}
		});
		// A second tap on the same button resumes the last station.
		click(R.id.playing_status_control_bar_imgvw_stop_playing);
		tuned(8810);
	}

	@Test
	public void volumeTransmitterStateAndBackToMusic() throws Exception {
		// the player's FM transmitter runs on 98.5 MHz (started earlier from the now-playing page)
		devices.player.prop.put(15, new byte[] { 1, (byte) 0x7A, 0x26 });
		open();
		final Button transmitter = (Button) fm.findViewById(R.id.playing_bar_cnt_imgvw_snd);
		s.until("the transmitter's frequency on its button", new Callable<Boolean>() {
			public Boolean call() {
				return "98.5\nMHZ".equals(transmitter.getText().toString());
			}
		});
		SeekBar volume = (SeekBar) fm.findViewById(R.id.volume_control_bar_volume);
		volume.setProgress(70);
		// setProgress does not call onStopTrackingTouch, so the test calls it by hand to send the
		// volume.
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		s.until("volume 70", new Callable<Boolean>() {
			public Boolean call() {
				return devices.player.volume() == 70;
			}
		});
		click(R.id.playing_music_list_imgvw_audio_source);
		s.h.follow(PlayingActivity.class);
		assertEquals(0, s.task()[0]);
	}
}
