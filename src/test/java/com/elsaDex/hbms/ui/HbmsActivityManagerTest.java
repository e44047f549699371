/*
 * Checks that HbmsActivityManager's static activityStack holds one entry for each BaseActivity
 * screen that is created, and that it is emptied both by popAllActivity and by a screen stopping
 * while the app's process is reported as in the background. Screen registers itself the way the
 * app's screens do, so each built controller adds one entry. tearDown clears the shared static
 * stack so that one test's screens never count in the next.
 */
package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HbmsActivityManagerTest {

	/** A screen as the app writes them: mActivity set before BaseActivity.onCreate. */
	public static class Screen extends BaseActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			mActivity = this;
			super.onCreate(savedInstanceState);
		}
	}

	@After
	public void tearDown() {
		// activityStack is static and outlives each test, so it is emptied here; otherwise a later
		// test's size checks would count screens left over from an earlier one.
		HbmsActivityManager.activityStack.clear();
	}

	@Test
	public void quitFinishesEveryStackedScreen() {
		ActivityController<Screen> first = Robolectric.buildActivity(Screen.class).create().start().resume();
		ActivityController<Screen> second = Robolectric.buildActivity(Screen.class).create().start().resume();
		// Two created and resumed screens give exactly two entries, one per create.
		assertEquals(2, HbmsActivityManager.activityStack.size());

		// MainActivity.onBackPressed
		HbmsActivityManager.getScreenManager().popAllActivity();

		// popAllActivity finishes every screen and empties the stack at once, before any screen
		// has reached onDestroy.
		assertTrue(first.get().isFinishing());
		assertTrue(second.get().isFinishing());
		assertEquals(0, HbmsActivityManager.activityStack.size());
		// each onDestroy pops again, from an already empty stack
		second.pause().stop().destroy();
		first.pause().stop().destroy();
		// Still zero: popping from the already empty stack leaves it at zero and throws nothing,
		// or the test would stop here.
		assertEquals(0, HbmsActivityManager.activityStack.size());
	}

	@Test
	public void goingToTheBackgroundFinishesEveryStackedScreen() {
		ActivityController<Screen> first = Robolectric.buildActivity(Screen.class).create().start().resume();
		ActivityController<Screen> second = Robolectric.buildActivity(Screen.class).create().start().resume();
		Context app = RuntimeEnvironment.getApplication();
		// One process entry under the app's own package, marked IMPORTANCE_BACKGROUND, is all the
		// ActivityManager shadow will report, so the app sees itself as out of the foreground.
		RunningAppProcessInfo proc = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		proc.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(proc));

		// Only the second screen stops, yet both must finish: its stop path sees the background
		// process and finishes every stacked screen, the first included.
		second.pause().stop();

		assertTrue(first.get().isFinishing());
		assertTrue(second.get().isFinishing());
		assertEquals(0, HbmsActivityManager.activityStack.size());
	}
}
