/*
 * Runs the launcher path: launch must leave MainActivity on top, and the found player's name must
 * then be shown.
 */
package com.elsaDex.hbms.ui;

import static org.junit.Assert.assertTrue;

import com.elsaDex.hbms.HarnessTest;

import org.junit.Test;

/** The launcher path: LoginActivity, a tap, then MainActivity with the players it found. */
public class LauncherTest extends HarnessTest {

	@Test
	public void theSplashLeadsToTheHomeScreenWithThePlayersFound() throws Exception {
		MainActivity main = h.launch();
		assertTrue(h.top() == main);
		h.shows("Stand-in Player");
	}
}
