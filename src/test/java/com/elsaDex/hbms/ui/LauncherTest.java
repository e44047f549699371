package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertTrue;

import com.elsaDex.hbms.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher path: LoginActivity, a tap, then MainActivity with the players it found. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	private AppHarness h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	@Test
	public void theSplashLeadsToTheHomeScreenWithThePlayersFound() throws Exception {
		h = AppHarness.start();
		MainActivity main = h.launch();
		assertTrue(h.top() == main);
		h.shows("Stand-in Player");
	}
}
