/*
 * Gives each Robolectric test a freshly started AppHarness in h and stops it after the test.
 */
package com.elsaDex.hbms;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app on its host: a fresh AppHarness for each test, stopped after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class HarnessTest {
	protected AppHarness h;

	@Before
	public void startHarness() throws Exception {
		h = AppHarness.start();
	}

	@After
	public void stopHarness() {
		// h stays null when start threw, since JUnit builds a new instance for each test.
		if (h != null) h.stop();
	}
}
