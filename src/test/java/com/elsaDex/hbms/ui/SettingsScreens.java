/*
 * Base class for the settings UI tests, run under Robolectric. Before each test, launch starts the
 * harness and the home screen; after each test, stop shuts the harness down, guarded in case the
 * start failed. JUnit runs a superclass's @Before first, so subclass setup runs once main exists.
 * The helpers open a menu item, lay out a list so its rows exist, find the harness's player in a
 * list by MAC, and tap a row.
 */
package com.elsaDex.hbms.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.elsaDex.hbms.AppHarness;
import com.elsaDex.hbms.protocol.Device;
import com.elsaDex.shark4_hardstone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The app started against the stand-ins as a user starts it, with the home screen's menu at hand. */
@RunWith(RobolectricTestRunner.class)
public abstract class SettingsScreens {
	protected AppHarness h;
	protected MainActivity main;

	@Before
	public void launch() throws Exception {
		h = AppHarness.start();
		main = h.launch();
	}

	@After
	public void stop() {
		// h is null if AppHarness.start threw, and then stop is skipped.
		if (h != null) h.stop();
	}

	/** Opens the home screen's menu, taps the item and returns the screen it starts. */
	protected <T extends Activity> T menu(int item, Class<T> screen) throws Exception {
		main.findViewById(R.id.main_bottom_imgvw_pop).performClick();
		// The menu is a popup window, so the item is looked up in the latest popup's content view
		// rather than in the activity.
		shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		return h.follow(screen);
	}

	/** The row of the list at that position, as the list shows it. */
	protected View row(final ListView list, final int position) throws Exception {
		return h.await("row " + position, new Callable<View>() {
			public View call() {
				// A ListView has no child views until it is measured and laid out, so a fixed 480
				// by 800 box makes the rows exist. Children are indexed from the first visible
				// position: position 3 with first visible 0 is child 3, and a row outside the box
				// gives null.
				list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
				list.layout(0, 0, 480, 800);
				return list.getChildAt(position - list.getFirstVisiblePosition());
			}
		});
	}

	/** The position of the stand-in's player in a list of players. */
	protected int playerAt(ListView list) throws Exception {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Only Device items are compared, so headers or other kinds of item in the adapter are
			// skipped.
			if (item instanceof Device && h.devices.player.mac.equals(((Device) item).getDeviceId())) return i;
		}
		throw new AssertionError("the stand-in's player is not listed");
	}

	/** The row of the stand-in's player in a list of players. */
	protected View playerRow(ListView list) throws Exception {
		return row(list, playerAt(list));
	}

	protected void tapRow(ListView list, int position) throws Exception {
		// performItemClick takes the row view, its position and its id, which is what a real tap
		// on the row supplies.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
	}
}
