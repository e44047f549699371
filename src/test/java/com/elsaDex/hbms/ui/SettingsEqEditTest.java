/*
 * Drives a player's EQ screen through its widgets and checks the bytes the player ends up holding.
 * Before each test, openTheEq opens the players list through the menu helper from SettingsScreens
 * and taps the EQ button on the player's row. It then waits until the preset box reads Default and
 * the volume knob reads 30, so every test starts from the same state. The tests move a seek bar,
 * turn a knob with touch events, pick a preset or press reset, and read the player's EQ block back
 * through playerEq.
 */
package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;

import com.elsaDex.hbms.ui.view.EqProgressBar;
import com.elsaDex.hbms.ui.view.PicEditBoxEq;
import com.elsaDex.hbms.ui.view.TouchRotateButton;
import com.elsaDex.shark4_hardstone.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** A player's EQ (SettingsEqEdit), reached from its row in the players list. */
public class SettingsEqEditTest extends SettingsScreens {
	/**
	 * Both fields are assigned in openTheEq before each test, and the tests assume the EQ screen
	 * they point at is still the one shown.
	 */
	private SettingsEqEdit eq;
	private PicEditBoxEq preset;

	@Before
	public void openTheEq() throws Exception {
		SettingsRoom room = menu(R.id.main_pop_win_bt_players, SettingsRoom.class);
		playerRow((ListView) room.findViewById(R.id.settings_room_device_list)).findViewById(R.id.settings_room_list_item_eq_bt).performClick();
		eq = h.follow(SettingsEqEdit.class);
		preset = (PicEditBoxEq) eq.findViewById(R.id.spinner_select_eq);
		// The condition needs both values because the tests compare against them later: a changed
		// volume is judged against this 30, and reset against Default.
		h.await("the player's EQ and volume", new Callable<Boolean>() {
			public Boolean call() {
				return "Default".equals(preset.getText()) && knob(R.id.rotate_bt_volume).getCurrentValue() == 30;
			}
		});
	}

	private TouchRotateButton knob(int id) {
		return (TouchRotateButton) eq.findViewById(id);
	}

	/** A finger turning the knob a quarter turn clockwise, from its top to its right. */
	private void turn(TouchRotateButton knob) {
		// Measuring with zero specs gives the knob a width without a layout pass, and the touch
		// points are derived from that width. For a measured width of 200, c = 100 and r = 80, so
		// the finger goes down at (100, 20) and moves to (180, 100).
		knob.measure(0, 0);
		float c = knob.getMeasuredWidth() / 2f, r = c * 0.8f;
		// All three events share the down time t and come 50 ms apart, in the order a real gesture
		// has: down, move, up.
		long t = SystemClock.uptimeMillis();
		knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c, c - r, 0));
		knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, c + r, c, 0));
		knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, c + r, c, 0));
	}

	/**
	 * Property 9 holds the EQ block as bytes. The tests read index 0 as the preset key (0 after a
	 * custom change, -1 after reset, 6 for Rock), index 1 as the treble and index 11 as the band
	 * of bar 11.
	 */
	private byte[] playerEq() {
		return h.devices.player.prop.get(9);
	}

	/** A band bar, the treble knob and reset each send the EQ block to the player. */
	@Test
	public void barsKnobsAndResetSetThePlayersEq() throws Exception {
		SeekBar high = (SeekBar) eq.findViewById(R.id.eq_setting_bar11).findViewById(R.id.eq_settings_seek_bar);
		high.setProgress(20);
		// The test calls onStopTrackingTouch itself, as a finger lifting off the bar would,
		// because setProgress from code makes no touch.
		shadowOf(high).getOnSeekBarChangeListener().onStopTrackingTouch(high);
		h.await("the custom EQ on the player", new Callable<Boolean>() {
			public Boolean call() {
				return playerEq()[0] == 0 && playerEq()[11] == 20;
			}
		});
		h.await("the custom EQ shown", new Callable<Boolean>() {
			public Boolean call() {
				return "Custom".equals(preset.getText());
			}
		});
		final TouchRotateButton treble = knob(R.id.rotate_bt_treble);
		turn(treble);
		// A nonzero value proves the turn moved the knob before the player is checked. The
		// condition also keeps band 11 at 20, so sending the treble must not overwrite the bar set
		// earlier.
		assertNotEquals(0, treble.getCurrentValue());
		h.await("the treble on the player", new Callable<Boolean>() {
			public Boolean call() {
				return playerEq()[1] == treble.getCurrentValue() && playerEq()[11] == 20;
			}
		});
		eq.findViewById(R.id.eq_reset).performClick();
		// The preset text changes as soon as reset is tapped; the player's block then returns to
		// key -1, treble 0 and band 11 at 15.
		assertEquals("Default", preset.getText());
		h.await("the default EQ on the player", new Callable<Boolean>() {
			public Boolean call() {
				return playerEq()[0] == -1 && playerEq()[1] == 0 && playerEq()[11] == 15;
			}
		});
	}

	/** The preset box lists the presets, and the one chosen goes to the player under its key. */
	@Test
	public void aPresetChosenGoesToThePlayer() throws Exception {
		preset.findViewById(R.id.rigth_button).performClick();
		// Item 5 of the preset dialog is expected to be Rock. The first bar then shows 21, and the
		// player gets key 6 with bands 3 and 4 at 21 and 19.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		assertEquals("Rock", preset.getText());
		assertEquals(21, ((EqProgressBar) eq.findViewById(R.id.eq_setting_bar1)).getCurrentProgressValue());
		h.await("the Rock preset on the player", new Callable<Boolean>() {
			public Boolean call() {
				return playerEq()[0] == 6 && playerEq()[3] == 21 && playerEq()[4] == 19;
			}
		});
	}

	/** The volume knob sets the player's volume. */
	@Test
	public void theVolumeKnobSetsThePlayersVolume() throws Exception {
		final TouchRotateButton volume = knob(R.id.rotate_bt_volume);
		turn(volume);
		// 30 is the volume the setup waited for, so a different value shows the turn took effect;
		// the player must then report that same value.
		assertNotEquals(30, volume.getCurrentValue());
		h.await("the new volume on the player", new Callable<Boolean>() {
			public Boolean call() {
				return h.devices.player.volume() == volume.getCurrentValue();
			}
		});
	}
}
