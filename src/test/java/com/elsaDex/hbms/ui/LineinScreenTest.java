/*
 * Checks the line-in page's swipe control against the device's task state. From the playing page
 * the test switches to LineinPlayingActivity, waits for line-in to run, then swipes right to stop
 * it and left to start it again. swipe sends a down and an up at the same height 200 ms apart, so
 * only the x direction counts. lineIn waits until task()[0] is 1 and task()[1] equals the
 * requested sub: 0 for playing, 1 for stopped.
 */
package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elsaDex.shark4_hardstone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Line-in (LineinPlayingActivity): switched to from the now-playing page, the device stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class LineinScreenTest {
	private PlayingSteps s;

	@Before
	public void start() throws Exception {
		s = new PlayingSteps();
	}

	@After
	public void stop() {
		s.h.stop();
	}

	private static void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// A down at fromX and an up at toX with no moves between; fromX below toX makes a right
		// swipe.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 40, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, toX, 40, 0));
	}

	private void lineIn(final int sub) throws Exception {
		s.until("line-in " + (sub == 0 ? "playing" : "stopped"), new Callable<Boolean>() {
			public Boolean call() {
				return s.task()[0] == 1 && s.task()[1] == sub;
			}
		});
	}

	@Test
	public void swipesStopAndStartLineIn() throws Exception {
		s.open(PlayingActivity.class);
		LineinPlayingActivity page = s.switchTo(R.id.playing_mode_linein, LineinPlayingActivity.class);
		lineIn(0);
		s.focus(page);
		final TextView hint = (TextView) page.findViewById(R.id.line_onoff_status_toggle_bt);
		s.until("the page showing line-in playing", new Callable<Boolean>() {
			public Boolean call() {
				return hint.getText().toString().equals(hint.getContext().getString(R.string.linein_stop_text));
			}
		});
		View status = page.findViewById(R.id.line_in_onoff_status);
		swipe(status, 100, 300); // right: stop
		lineIn(1);
		// After the stop, the hint offers start and the wave view is gone at once.
		assertEquals(page.getString(R.string.linein_start_text), hint.getText().toString());
		assertEquals(View.GONE, page.findViewById(R.id.linein_wave_view).getVisibility());
		swipe(status, 300, 100); // left: start
		lineIn(0);
		final View wave = page.findViewById(R.id.linein_wave_view);
		// The wave only returns once the page catches up with the device, so it is awaited rather
		// than asserted.
		s.until("the page showing the wave", new Callable<Boolean>() {
			public Boolean call() {
				return wave.getVisibility() == View.VISIBLE;
			}
		});
	}
}
